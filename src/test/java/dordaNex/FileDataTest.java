/*
 * Tests reading history files through InputFileJSON and the look-ups on EventData and
 * ConnectionData. Some tests build a reader with reader() and call readDataFile on the event
 * thread, checking its result, the data it collected and its getProblems list. Others go through
 * Open File and Save As in the running window and check what the program holds afterwards. write
 * wraps the given members in the CDdata root object, so each test writes only the part it checks.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules under reading and writing a history file, and the look-ups on its data. */
class FileDataTest extends GuiTest {

	/**
	 * READ is used with a null PreferencesImport and IMPORT with a new one; the main window's
	 * preferences, master tags and row data are always passed in.
	 */
	private InputFileJSON reader(InputFileJSON.ReadImport mode, PreferencesImport pi) {
		return new InputFileJSON(gui, gui.getPreferences(), pi, gui.getMasterTags(), gui.getRowData(), mode);
	}

	private File write(String name, String cdData) throws Exception {
		File f = tmp.resolve(name).toFile();
		// Example: write("x.json", "\"events\": []") writes {"CDdata": {"events": []}}.
		Files.writeString(f.toPath(), "{\"CDdata\": {" + cdData + "}}");
		return f;
	}

	@Test
	void unreadableInputIsRefusedBeforeAnythingChanges() throws Exception {
		// A marker that each refused read must leave unchanged.
		gui.setIntroText("kept");
		File notJson = tmp.resolve("a.json").toFile();
		// Ends mid-object, so the text is not valid JSON.
		Files.writeString(notJson.toPath(), "{\"CDdata\": {\"intro\": ");
		File noRoot = tmp.resolve("b.json").toFile();
		// Valid JSON, but without the CDdata root.
		Files.writeString(noRoot.toPath(), "{\"other\": {\"intro\": {\"introduction\": \"x\"}}}");
		// missing.json is never created.
		for (File f : new File[] {notJson, noRoot, tmp.resolve("missing.json").toFile()}) {
			// A new reader for each file, so one refusal cannot affect the next.
			InputFileJSON in = onEdt(() -> reader(InputFileJSON.ReadImport.READ, null));
			assertFalse(onEdt(() -> in.readDataFile(f.getPath())), f.getName());
		}
		assertEquals("kept", gui.getIntroText());
	}

	@Test
	void badItemsAreLeftOutAndTheRestIsRead() throws Exception {
		// Nine items are bad: the segment without an end, NoEnd, BadDate, the unknown type, the
		// empty name, the second T, Orphan, the connection to Gone and the ZIGZAG line type. The
		// last connection is valid.
		File f = write("bad.json", "\"events\": ["
				+ "{\"type\":\"TIMELINE\",\"name\":\"T\",\"earlyStartDate\":\"1800-01-01 AD\",\"earlyEndDate\":\"1850-01-01 AD\","
				+ "\"segments\":[{\"text\":\"ok\",\"earlyStartDate\":\"1800-01-01\",\"earlyEndDate\":\"1810-01-01\"},"
				+ "{\"text\":\"no end\",\"earlyStartDate\":\"1800-01-01\"}]},"
				+ "{\"type\":\"TIMELINE\",\"name\":\"NoEnd\",\"earlyStartDate\":\"1800-01-01\"},"
				+ "{\"type\":\"GENERAL_EVENT\",\"name\":\"BadDate\",\"earlyStartDate\":\"1850-13-45\"},"
				+ "{\"type\":\"SOMETHING\",\"name\":\"X\",\"earlyStartDate\":\"1800-01-01\"},"
				+ "{\"type\":\"GENERAL_EVENT\",\"name\":\"\",\"earlyStartDate\":\"1800-01-01\"},"
				+ "{\"type\":\"GENERAL_EVENT\",\"name\":\"T\",\"earlyStartDate\":\"1800-01-01\"},"
				+ "{\"type\":\"TIMELINE_EVENT\",\"name\":\"Orphan\",\"earlyStartDate\":\"1800-01-01\",\"timeline\":\"Gone\"},"
				+ "{\"type\":\"TIMELINE_EVENT\",\"name\":\"Child\",\"earlyStartDate\":\"1801-01-01\",\"timeline\":\"T\"},"
				+ "{\"type\":\"UNTIMED\",\"name\":\"U\",\"earlyStartDate\":\"1800-01-01\"}],"
				+ "\"connections\": [{\"sourceEvent\":\"T\",\"destinationEvent\":\"Gone\"},"
				+ "{\"sourceEvent\":\"T\",\"destinationEvent\":\"Child\",\"lineType\":\"ZIGZAG\"},"
				+ "{\"sourceEvent\":\"T\",\"destinationEvent\":\"Child\",\"sourceEarlyDate\":\"1805-02-03\"}]");
		InputFileJSON in = onEdt(() -> reader(InputFileJSON.ReadImport.READ, null));
		assertTrue(onEdt(() -> in.readDataFile(f.getPath())));
		EventData ed = in.getEventData();
		// Only the three good events remain, in their order in the file.
		assertEquals(List.of("T", "Child", "U"), ed.getListOfAllEvents(false).stream().map(Event::getName).toList());
		Event t = ed.getEventByName("T");
		assertEquals(1, t.getTlSegmentList().getNumberOfSegments());
		// A kept segment must point back to its timeline.
		assertSame(t, t.getTlSegmentList().getASegment(0).getTimeline());
		Event child = ed.getEventByName("Child");
		// Child and T must be linked in both directions.
		assertSame(t, child.getEventTimeline());
		assertSame(child, t.getTlEventList().getEventByIndex(0));
		assertNull(ed.getEventByName("U").getDates().getEarlyStartDate(), "untimed events have no dates");
		assertEquals(1, in.getConnections().getNumberOfConnections());
		// The connection keeps its own source date, parsed into a LocalDate.
		assertEquals(LocalDate.of(1805, 2, 3), in.getConnections().getConnection(0).getDates().getSrcEarlyDate());
		// One problem for each of the nine bad items listed above.
		assertEquals(9, in.getProblems().size());
	}

	@Test
	void importReadsItsOwnPaletteAndLeavesTheOpenFileAlone() throws Exception {
		open(gui, SAMPLE);
		int rows = gui.getRowData().getSize();
		int tags = gui.getMasterTags().getSize();
		String intro = gui.getIntroText();
		// Everything the import holds differs from the open sample: a left margin of 99, a palette
		// colour Teal, another intro, a new tag and a row 7.
		File f = write("imp.json", "\"preferences\": {\"marginLeft\": 99, \"palette\": [{\"name\":\"Teal\",\"colour\":\"0xff008080\"}]},"
				+ "\"intro\": {\"introduction\": \"other\"},"
				+ "\"events\": [{\"type\":\"GENERAL_EVENT\",\"name\":\"E\",\"colour\":\"Teal\",\"earlyStartDate\":\"1700-01-01\",\"row\":7,\"tags\":[\"newtag\"]}],"
				+ "\"rows\": [{\"rowIndex\":\"7\",\"keepEmpty\":\"true\"}]");
		PreferencesImport pi = new PreferencesImport();
		InputFileJSON in = onEdt(() -> reader(InputFileJSON.ReadImport.IMPORT, pi));
		assertTrue(onEdt(() -> in.readDataFile(f.getPath())));
		// Teal comes from the import's own palette, held by the reader, and is not added to the
		// program's preferences.
		assertTrue(in.getPalette().paletteColorExists("Teal"));
		assertFalse(gui.getPreferences().getPalette().paletteColorExists("Teal"));
		// 50 is the open file's margin; the imported 99 is not applied.
		assertEquals(50, gui.getPreferences().getMarginLeft());
		// Rows, tags and intro of the open file stay as they were.
		assertEquals(rows, gui.getRowData().getSize());
		assertEquals(tags, gui.getMasterTags().getSize());
		assertEquals(intro, gui.getIntroText());
		// The imported event still carries its own tag.
		assertTrue(in.getEventData().getEventByName("E").getTags().tagExists("newtag"));
	}

	@Test
	void rowsAreRebuiltAndEventsWithoutARowGoToTheFirstFreeOne() throws Exception {
		// A names row 2; B and C name no row. Row 0 is kept empty and row 1 is not.
		File f = write("rows.json", "\"events\": ["
				+ "{\"type\":\"GENERAL_EVENT\",\"name\":\"A\",\"earlyStartDate\":\"1700-01-01\",\"row\":2},"
				+ "{\"type\":\"GENERAL_EVENT\",\"name\":\"B\",\"earlyStartDate\":\"1700-01-01\"},"
				+ "{\"type\":\"GENERAL_EVENT\",\"name\":\"C\",\"earlyStartDate\":\"1700-06-01\"}],"
				+ "\"rows\": [{\"rowIndex\":\"0\",\"keepEmpty\":\"true\"},{\"rowIndex\":\"1\",\"keepEmpty\":\"false\"}]");
		open(gui, f);
		RowData rd = gui.getRowData();
		EventData ed = gui.getInput().getEventData();
		assertTrue(rd.getRowByIndex(0).getKeepRowEmpty());
		assertEquals(2, rd.getRowOfEvent(ed.getEventByName("A")));
		// Row 0 is kept empty, so B goes to row 1, the first free one.
		assertEquals(1, rd.getRowOfEvent(ed.getEventByName("B")));
		// C is within the minimum gap of B and of A, so a new row is made for it
		assertEquals(3, rd.getRowOfEvent(ed.getEventByName("C")));
	}

	@Test
	void everythingWrittenIsReadBack() throws Exception {
		File icon = tmp.resolve("flag.png").toFile();
		// The path is relative, so the test must run from the project folder.
		Files.copy(Paths.get("src/main/resources/icons/blank_16.png"), icon.toPath());
		open(gui, SAMPLE);
		Event tl = gui.getInput().getEventData().getEventByName("Railway Line");
		javax.swing.ImageIcon ii = new javax.swing.ImageIcon(icon.getPath());
		tl.setIcon(ii);
		tl.setEndIcon(ii);
		Filter filter = new Filter("transport only");
		TagList t = new TagList();
		t.addTag("transport");
		filter.addStage(new Filter.Stage(t));
		gui.getSavedFilterData().addFilter(filter);
		gui.getHTMLDialog().setHTMLPrimaryPath("/some/where");
		File out = tmp.resolve("out.json").toFile();
		// out.json does not exist yet, so saveAs answers only the result message.
		saveAs(gui, out);
		open(gui, out);
		EventData ed = gui.getInput().getEventData();
		Event back = ed.getEventByName("Railway Line");
		// The icon's description holds the path it was loaded from, which the file stores.
		assertEquals(icon.getPath(), back.getIcon().getDescription());
		assertEquals(icon.getPath(), back.getEndIcon().getDescription());
		assertEquals(16, back.getIcon().getIconWidth());
		assertEquals("transport only", gui.getSavedFilterData().getSavedFilterByIndex(0).getName());
		assertEquals("transport", gui.getSavedFilterData().getSavedFilterByIndex(0).getFilterStageSaved(0).getTags().getTagByIndex(0));
		assertTrue(Files.readString(out.toPath()).contains("\"primaryPath\":\"/some/where\""));
		Event mill = ed.getEventByName("Mill Company");
		// These values come from the sample file and must survive the save and reopen.
		assertEquals(LocalDate.of(1822, 6, 1), mill.getDates().getLateStartDate());
		assertEquals("Expansion", mill.getTlSegmentList().getASegment(1).getText());
		assertEquals(2, mill.getTlSegmentList().getASegment(1).getLine());
		assertEquals("Grey", mill.getTlSegmentList().getASegment(1).getColorOuterEnd());
		assertEquals("Mill records", mill.getLinks().get(0).getText());
		assertTrue(ed.getEventByName("River Town").getAsTitle());
		assertEquals(2, ed.getEventByName("Old song").getSequence());
		// A connection's ID is source name, destination name and a number, joined by hyphens.
		Connection cn = gui.getInput().getConnections().getConnectionByID("Mill Company-Railway Line-1");
		assertTrue(cn.getCurve() && cn.getArrowForward() && cn.getShowAtSrc());
		assertEquals(0.4, cn.getBezCtrlPoint().getY());
		assertEquals("Flour went out by train.", cn.getDescription());
		assertEquals("A small invented history of a river town.", gui.getIntroText());
		assertEquals(3, gui.getMasterTags().getSize());
	}

	@Test
	void earliestAndLatestDatesSkipUntimedAndFallBackWhenEmpty() {
		EventData ed = new EventData();
		// An empty EventData still gives two ordered fall-back dates, while an empty
		// ConnectionData gives null.
		assertTrue(ed.getEarliestStartDate().isBefore(ed.getLatestEndDate()));
		ConnectionData cd = new ConnectionData();
		assertNull(cd.getEarliestStartDate());
		// The untimed event has only null dates; the earliest and latest dates must skip it rather
		// than fail.
		Event u = new Event(CommonData.EventType.UNTIMED, "u", "Black", 0, new Dates(null, null, null, null), null, null, null);
		Event g = new Event(CommonData.EventType.GENERAL_EVENT, "g", "Black", 0,
				new Dates(LocalDate.of(1700, 1, 1), LocalDate.of(1705, 1, 1), null, null), null, null, null);
		Event t = new Event(CommonData.EventType.TIMELINE, "t", "Black", 0,
				new Dates(LocalDate.of(1710, 1, 1), null, LocalDate.of(1720, 1, 1), LocalDate.of(1722, 1, 1)), null, null, null);
		// Added with the untimed event first and the earliest event last, so the result does not
		// come from the first or last event.
		ed.addEvent(u);
		ed.addEvent(t);
		ed.addEvent(g);
		assertEquals(LocalDate.of(1700, 1, 1), ed.getEarliestStartDate());
		// The latest end, 1722, is t's late end date.
		assertEquals(LocalDate.of(1722, 1, 1), ed.getLatestEndDate());
		assertEquals(LocalDate.of(1705, 1, 1), g.getDates().getRealEndDate(), "no end: the late start");
		// The connection's own dates, 1690 and 1730, lie outside both events' dates and still
		// decide the connection range.
		Connection c = new Connection("1", "", "Black", g, null, LocalDate.of(1690, 1, 1), t, LocalDate.of(1730, 1, 1), null,
				Connection.LineType.DIRECT, Connection.DashType.PLAIN, Connection.FwdArrow.NO_FWD_ARROW,
				Connection.BckArrow.NO_BCK_ARROW, Connection.Curve.STRAIGHT, new java.awt.geom.Point2D.Double(0, 0),
				Connection.ShowNameAtSrc.NO_NAME_AT_SRC, null, Connection.ShowNameAtDst.NO_NAME_AT_DST, null);
		cd.addConnection(c);
		assertEquals(LocalDate.of(1690, 1, 1), cd.getEarliestStartDate());
		assertEquals(LocalDate.of(1730, 1, 1), cd.getLatestEndDate());
	}

	@Test
	void lookUpsFindByExactNameAndIdAndSortInPlace() {
		open(gui, SAMPLE);
		EventData ed = gui.getInput().getEventData();
		// Names match exactly: lower case does not find Mill Company.
		assertNull(ed.getEventByName("mill company"));
		assertEquals(2, ed.getNumberOfTimelines());
		assertEquals(6, ed.getNumberOfEventsOnly());
		assertEquals("Legend of the miller", ed.getListOfUntimedEvents(false).get(0).getName());
		List<Event> untimed = ed.getListOfUntimedEvents(true);
		assertEquals("Legend of the miller", untimed.get(0).getName());
		// Sorts the list given, in place.
		EventData.sortEventsBySequence(untimed);
		assertEquals(List.of(1, 2), untimed.stream().map(Event::getSequence).toList());
		ConnectionData cd = gui.getInput().getConnections();
		// The sample has one connection between these two events, so number 2 does not exist.
		Connection unnamed = cd.getConnectionByID("Great Flood-First mill built-1");
		assertNotNull(unnamed);
		assertNull(cd.getConnectionByID("Great Flood-First mill built-2"));
		cd.sortConnectionsByName();
		// After sorting, the connection with the empty name comes first in the data itself.
		assertSame(unnamed, cd.getConnection(0), "sorted in place, the empty name first");
		assertTrue(cd.deleteConnection(unnamed));
		// Deleting again returns false because the connection is already gone.
		assertFalse(cd.deleteConnection(unnamed));
	}
}
