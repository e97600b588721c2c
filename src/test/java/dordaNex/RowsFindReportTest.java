/*
 * Drives the timeline GUI through its row editor, introduction editor, Find window, missing
 * metadata report and Close Editor Windows menu entry, then checks model state, painted pixels,
 * dialog texts and exported HTML. Every test starts from the sample file opened before it. Buttons
 * are clicked later on the event thread and the test thread then waits for idle, so a modal dialog
 * opened by a click can still be answered from the test. Saves and exports go through menu, file
 * chooser and dialog answers in a fixed order, into fresh files under the temporary directory.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Edit Rows, Edit Introduction, Find, the Missing MetaData report and Close Editor Windows. */
class RowsFindReportTest extends GuiTest {

	@BeforeEach
	void start() {
		// Reopening the sample before each test gives every test the same three rows and events,
		// whatever the previous test changed or saved.
		open(gui, SAMPLE);
	}

	private Event ev(String name) {
		return gui.getInput().getEventData().getEventByName(name);
	}

	private int rowOf(String name) {
		// Row indices are zero-based here, while editor titles count from one: index 3 shows as
		// "row 4".
		return gui.getRowData().getRowOfEvent(ev(name));
	}


	/** Clicks the button later on the event thread, so the dialogs it opens can be answered. */
	private static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		// A direct doClick on this thread would block until any modal dialog it opens is closed,
		// so the click is queued and idle() waits for the queue to drain first.
		SwingUtilities.invokeLater(b::doClick);
		idle();
	}

	private static void set(Container c, String text, boolean on) {
		AbstractButton b = button(c, text);
		// Unlike click, this only changes the selection state; no action event is fired, so
		// options are set without running a search or any other action.
		onEdt(() -> b.setSelected(on));
	}

	private void doubleClick(java.awt.Component c, Rectangle2D b, int count) {
		// A single MOUSE_CLICKED event at the centre of the bounds carries the click count, so
		// count 2 stands for a double-click and count 1 for a single click; it is dispatched
		// synchronously on the event thread.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, (int) b.getCenterX(),
				(int) b.getCenterY(), count, false)));
	}

	/** The result table as "type|name|found in" lines after Search. */
	private static List<String> search(Find f, String text) {
		// The first text field is taken as the search field and the first table as the result
		// table.
		JTextField field = find(f, JTextField.class).get(0);
		onEdt(() -> field.setText(text));
		click(f, "Search");
		JTable t = find(f, JTable.class).get(0);
		return onEdt(() -> {
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < t.getRowCount(); i++) {
				// The third column holds the match codes, each followed by a space, so a name
				// match reads "TIMELINE|Mill Company|N ".
				rows.add(t.getValueAt(i, 0) + "|" + t.getValueAt(i, 1) + "|" + t.getValueAt(i, 2));
			}
			return rows;
		});
	}

	/** Whether the diagram draws the red Find frame at the top edge of these bounds. */
	private boolean redFrameAt(Rectangle2D b) {
		return onEdt(() -> {
			TimePanel tp = gui.getTimePanel();
			// The panel is painted into an offscreen RGB image rather than read from the screen,
			// so the check does not depend on window stacking.
			BufferedImage img = new BufferedImage(tp.getWidth(), tp.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			tp.paint(g);
			g.dispose();
			// Scans the pixel column at the horizontal centre from four pixels above the top edge
			// down to the edge itself: for y = 100 it checks rows 96 to 100. Only a strong red
			// counts, meaning red above 200 with green and blue both below 80.
			for (int y = (int) b.getY() - 4; y <= b.getY(); y++) {
				Color c = new Color(img.getRGB((int) b.getCenterX(), y));
				if (c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Save As to a new file. GuiTestSupport.saveAs asks f.exists() after the chooser, which races
	 * with the save itself for a new file.
	 */
	private void saveNew(File f) {
		menu(gui, "Save As ...");
		chooseFile(f);
		// A new file raises no overwrite question, so the next dialog must be the confirmation
		// that the data was written.
		assertEquals("Output File: Data written to file", answer(JOptionPane.OK_OPTION));
	}

	/** View > Missing MetaData Report, exported through its Export button. */
	private String report() throws Exception {
		menu(gui, "Missing MetaData Report");
		ReportMissing r = waitForWindow(ReportMissing.class);
		// The nanoTime name makes each export go to a new file, so no overwrite question appears
		// between the chooser and the write.
		File out = tmp.resolve("report" + System.nanoTime() + ".html").toFile();
		click(r, "Export");
		chooseFile(out);
		// The export has to finish before the window is disposed and the file is read.
		idle();
		onEdt(r::dispose);
		return Files.readString(out.toPath());
	}

	/** Opens a copy of the sample with each pair of strings replaced. */
	private void openChanged(String... pairs) throws Exception {
		String text = Files.readString(SAMPLE.toPath());
		for (int i = 0; i < pairs.length; i += 2) {
			// Pairs are (search, replacement). Each search text must occur in the sample, or the
			// test fails with that text as its message, and every occurrence of it is replaced.
			assertTrue(text.contains(pairs[i]), pairs[i]);
			text = text.replace(pairs[i], pairs[i + 1]);
		}
		File f = tmp.resolve("changed" + System.nanoTime() + ".json").toFile();
		Files.writeString(f.toPath(), text);
		open(gui, f);
	}

	@Test
	void editRowsNumbersMovesKeepsEmptyDeletesAndTheFileKeepsTheRows() {
		paint(gui);
		// Row number bounds are only set by a paint made while the row editor is open.
		assertNull(gui.getRowData().getRowByIndex(0).getNameBounds());
		menu(gui, "Edit Rows ...");
		RowEditor ed = waitForWindow(RowEditor.class);
		paint(gui);
		assertNotNull(gui.getRowData().getRowByIndex(0).getNameBounds());

		click(ed, "Insert");
		// The new row goes in at index 0, which pushes Mill Company from row 0 to row 1.
		assertEquals(4, gui.getRowData().getSize());
		assertEquals(1, rowOf("Mill Company"));
		// The new row is empty, so flagging it is allowed; Move Down then swaps it with Mill
		// Company's row.
		click(ed, "Keep row empty");
		click(ed, "Move Down");
		assertEquals(0, rowOf("Mill Company"));
		assertEquals(2, rowOf("Railway Line"));
		click(ed, "Sort All by Start Date");
		// Sorting puts Great Flood and River Town together on row 1 and leaves the row kept empty
		// last, at index 3.
		assertEquals(List.of(0, 1, 1, 2), List.of(rowOf("Mill Company"), rowOf("Great Flood"), rowOf("River Town"),
				rowOf("Railway Line")));
		assertTrue(gui.getRowData().getRowByIndex(3).getKeepRowEmpty());

		File out = tmp.resolve("rows.json").toFile();
		saveNew(out);
		// Reopening the saved file shows that both the row count and the keep-empty flag survive a
		// save.
		open(gui, out);
		assertEquals(4, gui.getRowData().getSize());
		assertTrue(gui.getRowData().getRowByIndex(3).getKeepRowEmpty());
		assertEquals(2, rowOf("Railway Line"));

		// a double-click on a row number offers that row to the row editor
		menu(gui, "Edit Rows ...");
		RowEditor ed2 = waitForWindow(RowEditor.class);
		paint(gui);
		// A double-click on the row number of index 3 makes that row the editor's current row.
		doubleClick(gui.getTimePanel(), gui.getRowData().getRowByIndex(3).getNameBounds(), 2);
		idle();
		assertEquals("Row Editor: row 4", onEdt(ed2::getTitle));
		// The row kept empty holds nothing, so Delete is not refused here.
		click(ed2, "Delete");
		assertEquals(3, gui.getRowData().getSize());
		assertEquals(2, rowOf("Railway Line"));
	}

	@Test
	void rowEditorRefusesFilledRowsWrapsMovesTellsOpenEditorsAndShowsEachRowsFlag() {
		menu(gui, "Edit Rows ...");
		RowEditor ed = waitForWindow(RowEditor.class);
		String refusal = "Row Editor: You must delete all timelines and events from the row";
		// Row 0 holds events, so setting the flag is refused, and neither the row nor the check
		// box may keep it.
		click(ed, "Keep row empty");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith(refusal));
		idle();
		assertFalse(gui.getRowData().getRowByIndex(0).getKeepRowEmpty());
		assertFalse(onEdt(button(ed, "Keep row empty")::isSelected));
		click(ed, "Delete");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith(refusal));
		assertEquals(3, gui.getRowData().getSize());

		// an open editor of an event in a row that moves is told; the top row wraps to the bottom
		int[] told = {0};
		// An editor for Railway Line whose setRowChanges only counts its calls.
		onEdt(() -> new EventEditor(gui, ev("Railway Line"), gui.getInput().getEventData(),
				gui.getInput().getConnections(), CommonEditor.NewObject.EXISTING) {
			private static final long serialVersionUID = 1L;

			@Override
			public void setRowChanges() {
				told[0]++;
			}
		});
		// Reset after construction so only calls caused by Move Up are counted.
		told[0] = 0;
		click(ed, "Move Up");
		// Moving the top row up wraps it to the bottom: Mill Company goes from 0 to 2 and the
		// other two rows each move up by one.
		assertEquals(List.of(2, 0, 1), List.of(rowOf("Mill Company"), rowOf("Railway Line"), rowOf("Great Flood")));
		assertTrue(told[0] > 0);
		assertEquals("Row Editor: row 3", onEdt(ed::getTitle));

		// inserting above a row kept empty shows the flag of the new row
		set(ed, "below", true);
		click(ed, "Insert");
		JSpinner spinner = find(ed, JSpinner.class).get(0);
		// Selects row 4, the row just inserted below, which is the last one, and flags it as kept
		// empty.
		onEdt(() -> spinner.setValue(4));
		click(ed, "Keep row empty");
		set(ed, "above", true);
		click(ed, "Insert");
		// Inserting above row 4 puts the new row at index 3 and pushes the flagged row to index 4,
		// so the check box must show the new row's flag, which is off.
		assertTrue(gui.getRowData().getRowByIndex(4).getKeepRowEmpty());
		assertFalse(gui.getRowData().getRowByIndex(3).getKeepRowEmpty());
		assertFalse(onEdt(button(ed, "Keep row empty")::isSelected));
	}

	@Test
	void rowEditorSortsOnlyRowsWithEventsAndKeepsTheLastRow() {
		menu(gui, "New File ...");
		menu(gui, "New General Event ...");
		EventEditor ee = waitForWindow(EventEditor.class);
		onEdt(() -> {
			ee.dateFields[0].setText("1850-01-01");
			ee.buttonOK.doClick();
		});
		menu(gui, "Edit Rows ...");
		RowEditor ed = waitForWindow(RowEditor.class);
		AbstractButton sort = button(ed, "Sort All by Start Date");
		click(ed, "Insert");
		// Sorting is enabled while some row holds an event.
		assertTrue(onEdt(sort::isEnabled));
		Event ev = ev("New Event");
		onEdt(() -> gui.showEventEditor(ev));
		// Deleting the only event leaves no row with events, so sorting is disabled after the next
		// insert.
		onEdt(() -> ((EventEditor) ev.getEditor()).buttonDelete.doClick());
		click(ed, "Insert");
		assertFalse(onEdt(sort::isEnabled));
		click(ed, "Delete");
		click(ed, "Delete");
		assertEquals(1, gui.getRowData().getSize());
		// With one row left, Delete is disabled.
		assertFalse(onEdt(button(ed, "Delete")::isEnabled));
	}

	@Test
	void editIntroductionEditsBothTextsAndTheFileKeepsThem() {
		menu(gui, "Edit Introduction ...");
		IntroEditor ie = waitForWindow(IntroEditor.class);
		// The first cascade place; read from the screen, as X11 may report a shown window at 0,0 for a moment
		Rectangle2D screen = gui.getWindowManager().getCurrentScreenBounds();
		// The first cascade place is the screen's top-right corner: the screen's right edge minus
		// the editor's width, at the screen's top.
		Point firstPlace = onEdt(() -> new Point((int) screen.getMaxX() - ie.getWidth(), (int) screen.getY()));
		List<JTextArea> areas = find(ie, JTextArea.class);
		assertEquals("A small invented history of a river town.", onEdt(() -> areas.get(0).getText()));
		onEdt(() -> areas.get(0).setText("Cancelled"));
		click(ie, "Cancel");
		// Cancel discards the change made in the text area.
		assertEquals("A small invented history of a river town.", gui.getIntroText());

		menu(gui, "Edit Introduction ...");
		IntroEditor ie2 = waitForWindow(IntroEditor.class);
		List<JTextArea> areas2 = find(ie2, JTextArea.class);
		onEdt(() -> {
			areas2.get(0).setText("First line\nSecond line");
			areas2.get(1).setText("Dates from parish books.");
		});
		click(ie2, "OK");
		assertFalse(onEdt(ie2::isDisplayable));
		// OK, like Cancel, frees the editor's cascade place
		menu(gui, "Edit Introduction ...");
		IntroEditor ie3 = waitForWindow(IntroEditor.class);
		// Polls for up to 100 times 50 ms, five seconds, while the window manager places the
		// window.
		for (int i = 0; i < 100 && !firstPlace.equals(onEdt(() -> ie3.getLocation())); i++) {
			sleep(50);
		}
		assertEquals(firstPlace, onEdt(() -> ie3.getLocation()));
		click(ie3, "Cancel");
		File out = tmp.resolve("intro.json").toFile();
		saveNew(out);
		open(gui, out);
		// A newline in the introduction text survives saving and reopening.
		assertEquals("First line\nSecond line", gui.getIntroText());
		menu(gui, "Edit Introduction ...");
		List<JTextArea> shown = find(waitForWindow(IntroEditor.class), JTextArea.class);
		assertEquals("First line\nSecond line", onEdt(() -> shown.get(0).getText()));
		assertEquals("Dates from parish books.", onEdt(() -> shown.get(1).getText()));
	}

	@Test
	void findListsGoesThereWithHighlightAndEditorShowsHtmlAndSaysWhenNothingMatches() throws Exception {
		paint(gui);
		menu(gui, "Find ...");
		Find f = waitForWindow(Find.class);
		// Matching ignores case by default, so "mill" finds "Mill Company" by its name, code N.
		assertEquals(List.of("TIMELINE|Mill Company|N ", "TIMELINE_EVENT|First mill built|N ",
				"UNTIMED|Legend of the miller|N "), search(f, "mill"));

		Event built = ev("First mill built");
		Rectangle2D bounds = built.getNameBounds();
		// No frame is drawn before Go there.
		assertFalse(redFrameAt(bounds));
		set(f, "Open Editor", true);
		JTable t = find(f, JTable.class).get(0);
		onEdt(() -> t.setRowSelectionInterval(1, 1));
		// A single click on the selected second result, with Open Editor checked, sets it up for
		// Go there.
		doubleClick(t, t.getCellRect(1, 1, true), 1);
		click(f, "Go there");
		// Bounds are read again because Go there may scroll or redraw the diagram.
		assertTrue(redFrameAt(built.getNameBounds()));
		assertNotNull(built.getEditor());

		click(f, "View HTML");
		FindHTML html = waitForWindow(FindHTML.class);
		JEditorPane pane = find(html, JEditorPane.class).get(0);
		String text = onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
		assertTrue(text.contains("Legend of the miller"), text);
		assertTrue(text.contains("TIMELINE_EVENT"), text);

		JLabel none = onEdt(() -> find(f, JLabel.class).stream().filter(l -> "None found".equals(l.getText())).findFirst().get());
		// The "None found" label stays hidden until a search finds nothing, and View HTML is then
		// disabled.
		assertFalse(onEdt(none::isVisible));
		assertEquals(List.of(), search(f, "no such thing"));
		assertTrue(onEdt(none::isVisible));
		assertFalse(onEdt(button(f, "View HTML")::isEnabled));

		set(f, "Regular Expression", true);
		// An invalid regular expression is reported on the console, so System.out is swapped for a
		// buffer and restored in finally, even when the assertion fails.
		PrintStream old = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			assertEquals(List.of(), search(f, "mill("));
		} finally {
			System.setOut(old);
		}
		// The pattern follows the message text with no space in between.
		assertTrue(console.toString().contains("Syntax error in find pattern regular expressionmill("));
		assertTrue(onEdt(none::isVisible));
	}

	@Test
	void findMatchesNamesTagsDescriptionsColoursConnectionEndsRegexCaseAndUmlauts() throws Exception {
		openChanged("\"Old song\"", "\"Müllers Lied\"");
		menu(gui, "Find ...");
		Find f = waitForWindow(Find.class);
		// With the Umlauts option on, which is the default, "muellers" matches the name "Müllers
		// Lied".
		assertEquals(List.of("UNTIMED|Müllers Lied|N "), search(f, "muellers"));
		set(f, "Umlauts", false);
		assertEquals(List.of(), search(f, "muellers"));
		set(f, "Case sensitive", true);
		assertEquals(List.of(), search(f, "MILL COMPANY"));
		assertEquals(1, search(f, "Mill Company").size());
		set(f, "Case sensitive", false);
		set(f, "Regular Expression", true);
		// The regular expression also ignores case unless Case sensitive is checked, so "MILL.*"
		// finds the same timeline.
		assertEquals(List.of("TIMELINE|Mill Company|N "), search(f, "mill.*"));
		assertEquals(List.of("TIMELINE|Mill Company|N "), search(f, "MILL.*"));
		set(f, "Regular Expression", false);

		set(f, "Name", false);
		set(f, "Tags", true);
		// Codes name the matched field: T for tags, D for description, Te for the introduction
		// text, C for colour, and Cs and Cd for a connection's source and destination names.
		assertEquals(List.of("CONNECTION|grain by rail: Mill Company -> Railway Line :1|T ", "TIMELINE|Railway Line|T ",
				"TIMELINE_EVENT|Station opened|T "), search(f, "transport"));
		set(f, "Tags", false);
		set(f, "Description", true);
		assertEquals(List.of("CONNECTION|grain by rail: Mill Company -> Railway Line :1|D ",
				"TIMELINE_EVENT|Station opened|D "), search(f, "train"));
		assertEquals(List.of("INTRODUCTION||Te "), search(f, "approximate"));
		set(f, "Description", false);
		set(f, "Color", true);
		assertEquals(List.of("CONNECTION|Great Flood -> First mill built :1|C ", "GENERAL_EVENT|Great Flood|C ",
				"SEGMENT|Expansion (in Mill Company)|C "), search(f, "green"));
		set(f, "Color", false);
		List<JCheckBox> boxes = find(f, JCheckBox.class);
		JCheckBox src = boxes.stream().filter(b -> b.getText().equals("Source")).findFirst().get();
		JCheckBox dst = boxes.stream().filter(b -> b.getText().equals("Destination")).findFirst().get();
		// With only Source checked, "flood" matches the connection whose source is Great Flood.
		onEdt(() -> src.setSelected(true));
		assertEquals(List.of("CONNECTION|Great Flood -> First mill built :1|Cs "), search(f, "flood"));
		onEdt(() -> dst.setSelected(true));
		// With both ends checked, "i" matches both ends of the first connection (Mill Company,
		// Railway Line) but only the destination of the second (First mill built), since Great
		// Flood has no "i".
		assertEquals(List.of("CONNECTION|grain by rail: Mill Company -> Railway Line :1|Cs Cd ",
				"CONNECTION|Great Flood -> First mill built :1|Cd "), search(f, "i"));
	}

	@Test
	void missingMetaDataReportListsGapsAndItsContentsLinksAllLeadToSections() throws Exception {
		String html = report();
		// Each contents link href="#x" must have a matching anchor name="x", and there must be
		// nine links.
		Matcher links = Pattern.compile("href=\"#([^\"]+)\"").matcher(html);
		int n = 0;
		while (links.find()) {
			n++;
			assertTrue(html.contains("name=\"" + links.group(1) + "\""), links.group(1));
		}
		assertEquals(9, n);
		// Each heading lists the missing fields of one object; Station opened has nothing missing,
		// so it gets no heading.
		assertTrue(html.contains("<h3>Old song</h3>\n\nDescription<br>\nLinks<br>\nTags<br>"), html);
		assertTrue(html.contains("<h3>Railway Line</h3>\n\nLinks<br>"), html);
		assertTrue(html.contains("<h3>Great Flood -> First mill built :1</h3>\n\nName<br>"), html);
		assertFalse(html.contains("<h3>Station opened</h3>"), html);
	}

	@Test
	void reportChecksFollowThePreferencesAndFindDuplicatesEmptyRowsAndUnknownFilterTags() throws Exception {
		// Inserts preferences before the intro key, a second link with the same URL as an existing
		// one, two row entries, and a filter whose tags include one, "gone", that nothing uses.
		openChanged("\"intro\":", "\"preferences\": {\"missingCnTags\": 3}, \"intro\":",
				"\"text\": \"Timetable\"}", "\"text\": \"Timetable\"}, {\"url\": \"https://example.org/station\", \"text\": \"Again\"}",
				"\"rows\": [", "\"filters\": [{\"name\": \"Old\", \"stages\": [{\"tags\": [\"industry\", \"gone\"]}]}], "
						+ "\"rows\": [{\"rowIndex\": \"3\", \"keepEmpty\": \"true\"}, {\"rowIndex\": \"4\", \"keepEmpty\": \"false\"}, ");
		String html = report();
		// The preference of 3 makes connections with fewer than three tags report their tags.
		assertTrue(html.contains("Less than 3 Tags: industry, transport"), html);
		assertTrue(html.contains("TIMELINE_EVENT Station opened:  Text: Again URL: https://example.org/station."), html);
		assertTrue(html.contains("<span style=\"color:green\">4</span> <span style=\"color:red\">5</span>"), html);
		assertTrue(html.contains("<h3>Filter: Old</h3>\n\nTags: gone"), html);
		assertTrue(html.contains("2 untimed events.<br>\n\n1 timelines.<br>\n\n5 events.<br>\n\n2 connections.<br>\n\n"
				+ "1 filters with unused tags."), html);

		openChanged("\"intro\":", "\"preferences\": {\"missingLinks\": false, \"missingTags\": false, "
				+ "\"missingCnName\": false, \"missingEmptyRows\": false, \"missingStats\": false}, \"intro\":");
		html = report();
		assertTrue(html.contains("<h3>Old song</h3>\n\nDescription<br>\n\n<h3>"), html);
		assertTrue(html.contains("<h3>Great Flood -> First mill built :1</h3>\n\nDescription<br>\n\n<h2>"), html);
		assertFalse(html.contains("Railway Line"), html);
		for (String gone : new String[] {"DuplicateLinks", "EmptyRows", "FilterswithUnusedTags", "Statistics"}) {
			assertFalse(html.contains("toc_" + gone), gone);
		}
	}

	/**
	 * Export over an existing file with the question closed by its close box keeps the file. Export
	 * to /dev/full, where writes fail as on a full disk, tells the user and closes the file. Then
	 * the window's close box disposes the window.
	 */
	static void exportRefusalsAndCloseBox(java.awt.Window win, java.nio.file.Path dir) throws Exception {
		File old = dir.resolve("old.html").toFile();
		Files.writeString(old.toPath(), "old");
		click(win, "Export");
		chooseFile(old);
		// Closing the overwrite question with its close box counts as a refusal, so the existing
		// file keeps its content.
		answer(JOptionPane.CLOSED_OPTION);
		idle();
		assertEquals("old", Files.readString(old.toPath()));
		click(win, "Export");
		// Writes to /dev/full fail as on a full disk; it exists, so the overwrite question is
		// answered Yes first.
		chooseFile(new File("/dev/full"));
		answer(JOptionPane.YES_OPTION);
		String msg = answerIfShown(JOptionPane.OK_OPTION);
		assertTrue(msg != null && msg.startsWith("Output File: IO Exception writing file"), msg);
		// No descriptor under /proc/self/fd may still point at /dev/full, which shows that the
		// failed output was closed.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals("/dev/full", fd.getCanonicalPath());
		}
		// A WINDOW_CLOSING event stands for the close box, which must dispose the window.
		onEdt(() -> win.dispatchEvent(new java.awt.event.WindowEvent(win, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertFalse(onEdt(win::isDisplayable));
	}

	@Test
	void findAndReportExportsOverwriteOnlyOnYesAndTellAFullDisk() throws Exception {
		menu(gui, "Find ...");
		// A search with results comes first, because View HTML is disabled when nothing is found.
		search(waitForWindow(Find.class), "mill");
		click(waitForWindow(Find.class), "View HTML");
		exportRefusalsAndCloseBox(waitForWindow(FindHTML.class), tmp);
		menu(gui, "Missing MetaData Report");
		exportRefusalsAndCloseBox(waitForWindow(ReportMissing.class), tmp);
	}

	@Test
	void closeEditorWindowsClosesTheOpenEditors() {
		Connection cn = gui.getInput().getConnections().getConnection(0);
		Event flood = ev("Great Flood");
		onEdt(() -> {
			gui.showConnectionEditor(cn);
			gui.showEventEditor(flood);
		});
		CommonEditor cnEd = cn.getEditor();
		CommonEditor evEd = flood.getEditor();
		assertTrue(onEdt(cnEd::isShowing));
		assertTrue(onEdt(evEd::isShowing));
		menu(gui, "Close Editor Windows");
		idle();
		// Closing the editors also clears each object's link to its editor.
		assertNull(cn.getEditor());
		assertNull(flood.getEditor());
		assertFalse(onEdt(cnEd::isDisplayable));
		assertFalse(onEdt(evEd::isDisplayable));
	}
}
