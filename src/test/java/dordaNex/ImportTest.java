/*
 * Drives the Import from File menu against a fixed JSON file, on top of the sample opened before
 * each test, through the ImportSelector window and the log window it leaves. importAll is the
 * shared path: it opens the menu, chooses the file, ticks the named options, presses Select All
 * and Import, then returns the log text. The tests check what lands in the event data, the rows,
 * the connections, the palette and the tags. They also check how an existing name, a selection
 * list rebuilt during import, the log export and a non-JSON file are handled.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** File > Import from File, through ImportSelector as the user works it. */
class ImportTest extends GuiTest {
	/**
	 * Fixed import source for every test here. The names, colours, tags and counts in the
	 * assertions come from its content, so changing the file changes them.
	 */
	private static final File IMPORT = new File("src/test/resources/import.json");

	/**
	 * Every test imports onto the opened sample. The counts below rest on it: 8 events before
	 * import and 12 after the merged save.
	 */
	@BeforeEach
	void start() {
		open(gui, SAMPLE);
	}

	/** Opens the selector on the import file, sets the options named, selects all and imports. */
	private String importAll(String... options) {
		menu(gui, "Import from File ...");
		chooseFile(IMPORT);
		ImportSelector sel = waitForWindow(ImportSelector.class);
		// The whole click sequence runs as one task on the event thread, so the options are set
		// before Select All and Import read them.
		onEdt(() -> {
			// First pass ticks only the buttons whose text is one of the given options. With no
			// options nothing is ticked, so colours and tags missing from the program are not
			// created.
			for (AbstractButton b : find(sel.getContentPane(), AbstractButton.class)) {
				if (java.util.Arrays.asList(options).contains(b.getText())) {
					b.setSelected(true);
				}
			}
			// Second pass clicks Select All and Import in the component order that find returns
			// them.
			for (AbstractButton b : find(sel.getContentPane(), AbstractButton.class)) {
				if (b.getText().equals("Select All") || b.getText().equals("Import")) {
					b.doClick();
				}
			}
		});
		// Waits for the import's queued work before looking for the log window.
		idle();
		LogScrollPane log = waitForWindow(LogScrollPane.class);
		// The log's text is read on the event thread from the first editor pane of the log window.
		return onEdt(() -> find(log.getContentPane(), JEditorPane.class).get(0).getText());
	}

	@Test
	void chosenItemsAreAddedToNewRowsLoggedAndSaved() throws Exception {
		// Row count before the import. The import adds two rows: the timeline Canal at index rows
		// and the general event Fire at rows + 1.
		int rows = gui.getRowData().getSize();
		String log = importAll("Colours", "Tags");
		EventData ed = gui.getInput().getEventData();
		Event canal = ed.getEventByName("Canal");
		assertNotNull(canal);
		assertEquals(1, canal.getTlSegmentList().getNumberOfSegments());
		// The timeline-event is linked both ways: it points to its timeline, and it is first in
		// the timeline's event list.
		assertSame(canal, ed.getEventByName("Lock built").getEventTimeline());
		assertSame(ed.getEventByName("Lock built"), canal.getTlEventList().getEventByIndex(0));
		assertNotNull(ed.getEventByName("Ghost story"));
		assertEquals(rows + 2, gui.getRowData().getSize(), "the timeline and the general event get new rows");
		assertEquals(rows, gui.getRowData().getRowOfEvent(canal));
		assertEquals(rows + 1, gui.getRowData().getRowOfEvent(ed.getEventByName("Fire")));
		// The imported connection's destination must be the imported Canal object itself, as
		// assertSame checks identity.
		Connection cn = gui.getInput().getConnections().getConnectionByID("Fire-Canal-1");
		assertSame(canal, cn.getDestEvent());
		assertTrue(log.contains("Timeline: Canal imported"));
		assertTrue(log.contains("Connection: Fire-Canal-1 imported"));
		assertTrue(gui.getPreferences().getPalette().paletteColorExists("Plum"));
		// Saving and reopening checks that the merged data survives the file format, with 12
		// events and 3 connections in all.
		File out = tmp.resolve("merged.json").toFile();
		saveAs(gui, out);
		open(gui, out);
		assertEquals(12, gui.getInput().getEventData().getTotalNumberOfEvents());
		assertEquals(3, gui.getInput().getConnections().getNumberOfConnections());
		assertTrue(gui.getInput().getEventData().getEventByName("Canal").getTags().tagExists("w3"));
	}

	@Test
	void missingColoursAndTagsAreDroppedWhenNotToBeCreated() {
		// No options ticked, so colours and tags that the palette and master tags lack are not
		// created.
		importAll();
		Event canal = gui.getInput().getEventData().getEventByName("Canal");
		assertFalse(gui.getPreferences().getPalette().paletteColorExists("Teal"));
		// The event keeps the colour name even though the palette does not hold it.
		assertEquals("Teal", canal.getColor(), "drawn in the default colour");
		// all four tags are missing; none may be skipped
		assertTrue(canal.getTags().isEmpty(), canal.getTags().getTagsAsString());
		assertFalse(gui.getMasterTags().tagExists("water"));
		// The connection's tags are dropped as well as the event's.
		assertEquals(0, gui.getInput().getConnections().getConnectionByID("Fire-Canal-1").getTags().getSize());
	}

	@Test
	void anExistingNameIsReportedOrMerged() {
		// First import without options: the clash with the sample's Great Flood is only logged,
		// and the stored description is kept.
		String log = importAll();
		Event flood = gui.getInput().getEventData().getEventByName("Great Flood");
		assertTrue(log.contains("Event already exists: Great Flood"));
		assertEquals("The river rose over the lower town.", flood.getDescription());
		// Second import, with Descriptions and Links ticked, merges the two. The imported text is
		// appended after a newline, and the link list ends with a single entry.
		importAll("Descriptions", "Links");
		assertEquals("The river rose over the lower town.\nTold differently here.", flood.getDescription());
		assertEquals("https://example.org/flood", flood.getLinks().get(0).getURL());
		assertEquals(1, flood.getLinks().size());
	}

	@Test
	void selectAllReachesEveryBoxOfAListRebuiltAfterAnImport() {
		menu(gui, "Import from File ...");
		chooseFile(IMPORT);
		ImportSelector sel = waitForWindow(ImportSelector.class);
		// All steps run in one event-thread task, so the list is rebuilt between the clicks with
		// no wait by the test.
		onEdt(() -> {
			// the timeline only, without its timeline-event, which the rebuilt list then leaves out
			find(sel.getContentPane(), JCheckBox.class).stream().filter(b -> b.getText().isEmpty()).findFirst().get().setSelected(true);
			// Importing while the selector is still open rebuilds its list. The Include button
			// then changes the list again before Select All.
			button(sel.getContentPane(), "Import").doClick();
			button(sel.getContentPane(), "Include Timelines' Timeline-Events").doClick();
			button(sel.getContentPane(), "Select All").doClick();
		});
		// Every unlabeled checkbox must be ticked. This shows that Select All acts on the boxes of
		// the rebuilt list.
		assertTrue(find(sel.getContentPane(), JCheckBox.class).stream()
				.filter(b -> b.getText().isEmpty()).allMatch(AbstractButton::isSelected));
	}

	@Test
	void theLogExportOverwritesOnlyOnYesAndTellsAFullDisk() throws Exception {
		importAll();
		// The export checks are shared with other log and report windows and are carried out by
		// the helper in RowsFindReportTest.
		RowsFindReportTest.exportRefusalsAndCloseBox(waitForWindow(LogScrollPane.class), tmp);
	}

	@Test
	void aFileThatIsNotJsonIsRefused() throws Exception {
		File bad = tmp.resolve("bad.json").toFile();
		// The content is not JSON; the .json ending of the name does not get it accepted.
		Files.writeString(bad.toPath(), "<xml/>");
		menu(gui, "Import from File ...");
		chooseFile(bad);
		assertEquals("Could not read JSON Import file.", answer(JOptionPane.OK_OPTION));
		// The refusal leaves the sample's 8 events as they were.
		assertEquals(8, gui.getInput().getEventData().getTotalNumberOfEvents());
	}
}
