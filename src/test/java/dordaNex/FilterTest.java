/*
 * Tests the filter editor against the sample file. saved() adds filters to the saved filter data
 * as a loaded file would; the editor's buttons then choose, load and switch them on. shown()
 * collects the names of events and connections marked shown, status reads the status-bar label
 * beginning " Filter: ", rowsShown the row flags and diagram the painted pixels, so each hide
 * option can be compared as a whole drawing. Save As with the Filtered Extract box is driven here,
 * because the shared saveAs does not fit a new file.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** View > Filter: stages of tags, the hide options, saved filters and the filtered Save As. */
class FilterTest extends GuiTest {
	/**
	 * Every event and connection name in the sample; "" is the connection with no name. A TreeSet
	 * compares equal regardless of order.
	 */
	private static final Set<String> ALL = names("Mill Company", "Railway Line", "First mill built", "Station opened",
			"Great Flood", "River Town", "Legend of the miller", "Old song", "grain by rail", "");
	private FilterEditor editor;

	@BeforeEach
	void start() {
		open(gui, SAMPLE);
	}

	private static Set<String> names(String... n) {
		return new TreeSet<>(Arrays.asList(n));
	}

	/** Puts a filter with these stages among the saved ones, as a file with filters would. */
	private void saved(String name, String[]... stages) {
		Filter f = new Filter(name);
		// Each array becomes one stage, and its tags are the choices within that stage.
		for (String[] tags : stages) {
			TagList t = new TagList();
			Arrays.stream(tags).forEach(t::addTag);
			f.addStage(new Filter.Stage(t));
		}
		gui.getSavedFilterData().addFilter(f);
	}

	/** View > Filter ... */
	private void showEditor() {
		menu(gui, "Filter ...");
		editor = waitForWindow(FilterEditor.class);
	}

	private void click(String text) {
		onEdt(() -> find(editor, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.get().doClick());
	}

	@SuppressWarnings("unchecked")
	private JComboBox<String> savedList() {
		// The first combo box is taken to be the list of saved filters.
		return find(editor, JComboBox.class).get(0);
	}

	/** Chooses a saved filter, loads it into the stages and turns the filter on. */
	private void apply(String name) {
		onEdt(() -> savedList().setSelectedItem(name));
		click("Load");
		click("Filter On");
	}

	private Set<String> shown() {
		Set<String> result = new TreeSet<>();
		gui.getInput().getEventData().getListOfAllEvents(false).stream().filter(Event::isShown)
				.forEach(e -> result.add(e.getName()));
		gui.getInput().getConnections().getConnections().stream().filter(Connection::isShown)
				.forEach(c -> result.add(c.getName()));
		return result;
	}

	private String status() {
		return onEdt(() -> find(gui.getContentPane(), JLabel.class).stream().map(JLabel::getText)
				.filter(t -> t != null && t.startsWith(" Filter: ")).findFirst().get());
	}

	private List<Boolean> rowsShown() {
		List<Boolean> result = new ArrayList<>();
		// One flag per row, in index order.
		for (int i = 0; i < gui.getRowData().getSize(); i++) {
			result.add(gui.getRowData().getRowByIndex(i).isShown());
		}
		return result;
	}

	/** The pixels of the diagram as drawn now. */
	private int[] diagram() {
		return onEdt(() -> {
			TimePanel tp = gui.getTimePanel();
			BufferedImage img = new BufferedImage(tp.getWidth(), tp.getHeight(), BufferedImage.TYPE_INT_RGB);
			tp.paint(img.getGraphics());
			// The image's own pixel array, so Arrays.equals compares drawings pixel by pixel.
			return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		});
	}

	/**
	 * Save As to a new file, with or without the Filtered Extract box ticked in the chooser. (The
	 * shared saveAs asks whether the file exists while the program may already be writing it.)
	 */
	private String saveAsNew(File f, boolean filtered) {
		menu(gui, "Save As ...");
		JFileChooser chooser = waitFor(JFileChooser.class);
		onEdt(() -> find(chooser, JCheckBox.class).stream().filter(b -> b.getText().equals("Filtered Extract"))
				.findFirst().get().setSelected(filtered));
		chooseFile(f);
		return answer(JOptionPane.OK_OPTION);
	}

	@Test
	void oneTagShowsOnlyItsItemsFindItalicisesTheOthersAndOffShowsAll() {
		saved("mill", new String[] {"industry"});
		showEditor();
		apply("mill");
		// Only the items tagged industry remain shown.
		assertEquals(names("Mill Company", "First mill built", "grain by rail"), shown());
		assertEquals(" Filter: mill", status());

		menu(gui, "Find ...");
		Find find = waitForWindow(Find.class);
		onEdt(() -> find(find, JTextField.class).get(0).setText("Flood"));
		onEdt(() -> find(find, JButton.class).stream().filter(b -> b.getText().equals("Search")).findFirst().get()
				.doClick());
		JTable table = find(find, JTable.class).get(0);
		// Find lists a hidden item in italics.
		assertEquals("<html><i>Great Flood</i></html>", onEdt(() -> table.getValueAt(0, 1)));

		click("Filter Off");
		assertEquals(ALL, shown());
		assertEquals(" Filter: Off", status());
	}

	@Test
	void hideEmptyRowsConnectionsAndConnectionNamesEachChangeTheDiagram() {
		saved("flood", new String[] {"nature"});
		showEditor();
		int[] plain = diagram();
		click("Hide connection names");
		int[] noNames = diagram();
		assertFalse(Arrays.equals(plain, noNames));
		// Each option is clicked again to undo it, so every drawing is compared with the
		// unfiltered one.
		click("Hide connection names");
		click("Hide all connections");
		int[] noConnections = diagram();
		assertFalse(Arrays.equals(plain, noConnections));
		assertFalse(Arrays.equals(noNames, noConnections));
		click("Hide all connections");
		// hiding empty rows takes effect only while the filter is on
		click("Hide empty rows");
		// Hide empty rows changes nothing while the filter is off.
		assertEquals(List.of(true, true, true), rowsShown());
		apply("flood");
		int[] hidden = diagram();
		// With the flood filter only row 2 still holds a shown item.
		assertEquals(List.of(false, false, true), rowsShown());
		click("Hide empty rows");
		assertEquals(List.of(true, true, true), rowsShown());
		assertFalse(Arrays.equals(hidden, diagram()));
	}

	@Test
	void aSavedFilterComesBackWithTheFileAndNewFileClearsIt() {
		// Two stages, loaded, renamed to rail and saved, then the original deleted, so only rail
		// is left.
		saved("seed", new String[] {"industry", "transport"}, new String[] {"transport"});
		showEditor();
		onEdt(() -> savedList().setSelectedItem("seed"));
		click("Load");
		onEdt(() -> find(editor, JTextField.class).get(0).setText("rail"));
		click("Save Filter");
		onEdt(() -> savedList().setSelectedItem("seed"));
		click("Delete");
		click("Filter On");
		File out = tmp.resolve("filters.json").toFile();
		saveAsNew(out, false);

		open(gui, out);
		// The filter was on at saving, but the reopened file starts with it off.
		assertEquals(" Filter: Off", status());
		assertEquals(ALL, shown());
		showEditor();
		assertEquals(1, onEdt(() -> savedList().getItemCount()));
		apply("rail");
		// a tag of each stage: transport is in both
		assertEquals(names("Railway Line", "Station opened", "grain by rail"), shown());

		menu(gui, "New File ...");
		idle();
		// New File drops every saved filter.
		assertEquals(0, gui.getSavedFilterData().getNumFilters());
		showEditor();
		assertEquals(0, onEdt(() -> savedList().getItemCount()));
	}

	@Test
	void filteredSaveAsWritesOnlyTheShownItems() throws Exception {
		saved("flood", new String[] {"nature"});
		showEditor();
		apply("flood");
		File out = tmp.resolve("extract.json").toFile();
		assertEquals("Output File: FILTERED DATA ONLY written to file", saveAsNew(out, true));
		// The written file names the filter that made the extract.
		assertTrue(Files.readString(out.toPath()).contains("\"filter\":\"Filter flood\""));
		open(gui, out);
		assertEquals(names("Great Flood", "Legend of the miller"), shown());

		// with no filter on a filtered save still has a filter to name, and writes everything
		open(gui, SAMPLE);
		File all = tmp.resolve("all.json").toFile();
		// The same message is shown when no filter is on.
		assertEquals("Output File: FILTERED DATA ONLY written to file", saveAsNew(all, true));
		open(gui, all);
		assertEquals(ALL, shown());
	}

	@Test
	void stagesMeetEveryStageByAnyOfItsTagsAndEmptyStagesMatchAll() {
		saved("either", new String[] {"industry", "nature"});
		// The second stage has no tags.
		saved("empty second", new String[] {"nature"}, new String[] {});
		saved("nobody", new String[] {"no such tag"});
		showEditor();
		// the fresh editor has one stage with no tag chosen
		click("Filter On");
		assertEquals(ALL, shown());
		assertEquals(" Filter: Unnamed", status());
		apply("either");
		assertEquals(names("Mill Company", "First mill built", "grain by rail", "Great Flood", "Legend of the miller"),
				shown());
		apply("empty second");
		assertEquals(names("Great Flood", "Legend of the miller"), shown());
		click("Hide empty rows");
		apply("nobody");
		// No item carries this tag, and Hide empty rows, still on from above, hides every row.
		assertEquals(names(), shown());
		assertEquals(List.of(false, false, false), rowsShown());
	}
}
