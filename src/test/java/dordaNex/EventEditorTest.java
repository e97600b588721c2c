/*
 * GUI tests that drive the event and segment editors in the running window `gui`, from the menus
 * and by double-clicks on the drawn diagram. After each action they check the event data, the
 * rows, the menus and the saved files. Each Swing action is wrapped in onEdt. Buttons are pressed
 * through invokeLater, so that a message they open can be answered with answer(). idle() is called
 * before the results are read. Most tests open SAMPLE and depend on its names and counts, and
 * several save and reopen to check what survives the file round trip.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The jobs of the event and segment editors, run from the Edit menu and the diagram. */
class EventEditorTest extends GuiTest {
	/**
	 * An image file that exists under the project's resources, picked as an icon. Its absolute
	 * path is the description the reloaded icons are expected to carry.
	 */
	private static final File ICON = new File("src/main/resources/icons/blank_16.png").getAbsoluteFile();

	private EventData events() {
		return gui.getInput().getEventData();
	}

	private Event ev(String name) {
		return events().getEventByName(name);
	}

	private int rowOf(Event e) {
		return gui.getRowData().getRowOfEvent(e);
	}

	/**
	 * Looks only at the direct components of each top-level menu, so items inside nested submenus
	 * are not found. A missing item throws an AssertionError that names the text, so a renamed
	 * item fails at once.
	 */
	private JMenuItem item(String text) {
		for (int i = 0; i < gui.getJMenuBar().getMenuCount(); i++) {
			for (Component c : gui.getJMenuBar().getMenu(i).getMenuComponents()) {
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
					return (JMenuItem) c;
				}
			}
		}
		throw new AssertionError(text);
	}

	/** Chooses the menu item and waits for its editor of a new event. */
	private EventEditor newEditor(String command) {
		menu(gui, command);
		// Polls on the event thread up to 200 times, 50 ms apart (about ten seconds), for a
		// showing EventEditor marked NEW. The first match is returned, so only one new-event
		// editor should be open at a time.
		for (int i = 0; i < 200; i++) {
			EventEditor found = onEdt(() -> Arrays.stream(Window.getWindows())
					.filter(w -> w.isShowing() && w instanceof EventEditor && ((EventEditor) w).isNew == CommonEditor.NewObject.NEW)
					.map(w -> (EventEditor) w).findFirst().orElse(null));
			if (found != null) {
				return found;
			}
			sleep(50);
		}
		throw new AssertionError("No editor for " + command);
	}

	/** Save As to a new file (saveAs would race on the file appearing). */
	private void save(File f) {
		menu(gui, "Save As ...");
		chooseFile(f);
		// The confirmation must be answered with OK before the file counts as written, and its
		// text shows whether the write succeeded.
		assertEquals("Output File: Data written to file", answer(JOptionPane.OK_OPTION));
	}

	private EventEditor editor(Event e) {
		onEdt(() -> gui.showEventEditor(e));
		// Reads back the editor that showEventEditor attached to the event; the cast expects it to
		// be an EventEditor.
		return (EventEditor) e.getEditor();
	}

	/** Types the name (null keeps it) and the dates, in the order early start, late start, early end, late end. */
	private void fill(EventEditor ed, String name, String... dates) {
		onEdt(() -> {
			if (name != null) {
				ed.nameField.setText(name);
			}
			for (int i = 0; i < dates.length; i++) {
				ed.dateFields[i].setText(dates[i]);
			}
		});
	}

	/** Presses the button later on the event thread, so a dialog it opens can be answered. */
	private void press(JButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/**
	 * Only for buttons that open no dialog; idle lets the click finish on the event queue before
	 * the test reads any state.
	 */
	private void pressAndWait(JButton b) {
		press(b);
		idle();
	}

	/**
	 * Sends a MOUSE_CLICKED event with a click count of 2 straight to the time panel, at the
	 * centre of the given bounds. The bounds only exist after a paint, so the callers paint first.
	 */
	private void doubleClick(Rectangle2D b) {
		TimePanel tp = gui.getTimePanel();
		onEdt(() -> tp.dispatchEvent(new MouseEvent(tp, MouseEvent.MOUSE_CLICKED, 0, 0,
				(int) b.getCenterX(), (int) b.getCenterY(), 2, false)));
	}

	/**
	 * Counts the showing windows of a type; the tests use it to prove that a second double-click
	 * opened no extra editor.
	 */
	private long showing(Class<?> type) {
		return onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && type.isInstance(w)).count());
	}

	@Test
	void newItemsFromNewFileAreDrawnInPlaceAndSetTheMenus() {
		menu(gui, "New File ...");
		// idle lets the empty data be in place before the first new editor is asked for.
		idle();
		EventEditor ed = newEditor("New Timeline ...");
		fill(ed, "Canal", "1800-01-01", "", "1850-12-31", "");
		pressAndWait(ed.buttonOK);
		Event canal = ev("Canal");
		// The first timeline in an empty file gets row index 0.
		assertEquals(0, rowOf(canal));
		// After OK the editor is closed and detached from the event.
		assertNull(canal.getEditor());
		assertFalse(onEdt(ed::isShowing));
		assertTrue(item("New Timeline Event ...").isEnabled());
		// one event is not enough for a connection
		assertFalse(item("New Connection ...").isEnabled());

		ed = newEditor("New Timeline Event ...");
		fill(ed, "Lock", "1820-06-01");
		pressAndWait(ed.buttonOK);
		Event lock = ev("Lock");
		assertSame(canal, lock.getEventTimeline());
		assertEquals(Arrays.asList(lock), canal.getListOfTlEvents(false));
		assertTrue(item("New Connection ...").isEnabled());

		ed = newEditor("New General Event ...");
		fill(ed, "Drought", "1830-01-01");
		pressAndWait(ed.buttonOK);
		// the canal's row has no room in 1830, so the first fit is a new row
		assertEquals(1, rowOf(ev("Drought")));

		ed = newEditor("New Untimed Event ...");
		fill(ed, "Tale");
		// Apply keeps the editor open. The untimed event now exists, so Delete becomes enabled.
		pressAndWait(ed.buttonApply);
		assertSame(ev("Tale"), events().getListOfUntimedEvents(false).get(0));
		assertTrue(ed.buttonDelete.isEnabled());
		// a second Apply does not add it twice
		pressAndWait(ed.buttonOK);
		// The four events are Canal, Lock, Drought and Tale, so the second press added no copy of
		// Tale.
		assertEquals(4, events().getTotalNumberOfEvents());

		// Painting computes the name bounds and positions checked below.
		paint(gui);
		for (String name : new String[] {"Canal", "Lock", "Drought", "Tale"}) {
			assertNotNull(ev(name).getNameBounds(), name);
		}
		// The later date is drawn further right, row 1 is drawn below row 0, and the untimed event
		// is drawn above the timed rows.
		assertTrue(lock.getPositionX() > canal.getPositionX());
		assertTrue(ev("Drought").getPositionY() > canal.getPositionY());
		assertTrue(ev("Tale").getPositionY() < canal.getPositionY());
	}

	@Test
	void doubleClickOpensOneEditorPerItemAndEditsShowOnTheDiagram() {
		open(gui, SAMPLE);
		paint(gui);
		String[] names = {"Mill Company", "First mill built", "Great Flood", "Old song"};
		for (String name : names) {
			// The first double-click opens an editor; the second must bring back the same one, so
			// there is one editor per item.
			doubleClick(ev(name).getNameBounds());
			CommonEditor first = ev(name).getEditor();
			assertTrue(first instanceof EventEditor, name);
			doubleClick(ev(name).getNameBounds());
			assertSame(first, ev(name).getEditor());
		}
		assertEquals(names.length, showing(EventEditor.class));
		Segment seg = ev("Mill Company").getTlSegmentList().getASegment(0);
		doubleClick(seg.getNameBounds());
		SegmentEditor segEd = seg.getEditor();
		assertNotNull(segEd);
		doubleClick(seg.getNameBounds());
		assertSame(segEd, seg.getEditor());
		assertEquals(1, showing(SegmentEditor.class));

		Event flood = ev("Great Flood");
		double x = flood.getPositionX();
		EventEditor ed = (EventEditor) flood.getEditor();
		// Renames the event, sets the early start to 1890 and clears the late start; the end
		// fields are left as they are.
		fill(ed, "Big Flood", "1890-01-01", "");
		pressAndWait(ed.buttonOK);
		paint(gui);
		assertSame(flood, ev("Big Flood"));
		// The same object is now found under the new name, and after a repaint the later start
		// moves it to the right.
		assertTrue(flood.getPositionX() > x);
	}

	@Test
	void deleteTakesTheTimelineEventsAndConnectionsWithIt() throws Exception {
		open(gui, SAMPLE);
		Event mill = ev("Mill Company");
		Event child = ev("First mill built");
		EventEditor childEd = editor(child);
		// Also opens a connection editor, so the delete below is seen to close it too.
		onEdt(() -> gui.showConnectionEditor(gui.getInput().getConnections().getConnection(0)));
		EventEditor ed = editor(mill);

		press(ed.buttonDelete);
		// Answering NO to the question, which counts the dependent items, removes nothing and
		// leaves the editor attached.
		assertTrue(answer(JOptionPane.NO_OPTION).contains("1 timeline event(s) and 2 connection(s)"));
		idle();
		assertEquals(8, events().getTotalNumberOfEvents());
		assertSame(ed, mill.getEditor());

		press(ed.buttonDelete);
		answer(JOptionPane.YES_OPTION);
		idle();
		assertNull(ev("Mill Company"));
		assertNull(ev("First mill built"));
		// Two events are gone (the company and its timeline event), so 8 becomes 6, and both
		// connections are gone as well.
		assertEquals(6, events().getTotalNumberOfEvents());
		assertEquals(0, gui.getInput().getConnections().getNumberOfConnections());
		// The row data reports -1 for an event it no longer holds.
		assertEquals(-1, rowOf(mill));
		assertFalse(onEdt(childEd::isShowing));
		assertNull(child.getEditor());
		assertEquals(0, showing(ConnectionEditor.class) + showing(EventEditor.class));

		// the railway's editor deletes its selected timeline event
		Event rail = ev("Railway Line");
		EventEditor railEd = editor(rail);
		// The first JTable in the panel lists the railway's timeline events, and row 0 is its only
		// one.
		JTable table = find(railEd.tlEventsPanel, JTable.class).get(0);
		assertTrue(railEd.deleteTlEventsButton.isEnabled());
		onEdt(() -> table.setRowSelectionInterval(0, 0));
		pressAndWait(railEd.deleteTlEventsButton);
		assertNull(ev("Station opened"));
		assertEquals(0, rail.getTlEventList().getTotalNumberOfEvents());
		// With the list now empty, the delete button for timeline events is disabled again.
		assertFalse(railEd.deleteTlEventsButton.isEnabled());

		// With no timeline events left, this delete asks no question, so pressAndWait is enough.
		pressAndWait(railEd.buttonDelete);
		assertNull(ev("Railway Line"));
		// No timeline is left, so no timeline event can be created.
		assertFalse(item("New Timeline Event ...").isEnabled());

		File out = tmp.resolve("deleted.json").toFile();
		save(out);
		open(gui, out);
		// 8 − 2 (mill and child) − 1 (station) − 1 (railway) = 4 survive the save and reopen.
		assertEquals(4, events().getTotalNumberOfEvents());
		assertNotNull(ev("River Town"));
	}

	@Test
	void saveAndReopenKeepsEveryField() {
		open(gui, SAMPLE);
		EventEditor ed = editor(ev("Railway Line"));
		fill(ed, "Rail", "1849-01-01", "1849-06-01", "1950-01-01", "1951-01-01");
		// Collects the Choose buttons in the order find returns them. The checks after reload show
		// that choose[1] sets the end icon and leaves the start icon empty.
		JButton[] choose = find(ed, JButton.class).stream().filter(b -> "Choose ...".equals(b.getText()))
				.toArray(JButton[]::new);
		press(choose[1]);
		chooseFile(ICON);
		idle();
		pressAndWait(ed.buttonOK);

		ed = editor(ev("Station opened"));
		EventEditor tlEvEd = ed;
		// Moves the timeline event to another timeline, chosen by its name.
		onEdt(() -> tlEvEd.timelineField.setSelectedItem("Mill Company"));
		pressAndWait(ed.buttonOK);

		ed = editor(ev("River Town"));
		EventEditor geEd = ed;
		onEdt(() -> geEd.asTitleBox.setSelected(false));
		press(find(ed, JButton.class).stream().filter(b -> "Choose ...".equals(b.getText())).findFirst().get());
		chooseFile(ICON);
		idle();
		pressAndWait(ed.buttonOK);

		ed = editor(ev("Old song"));
		EventEditor unEd = ed;
		// An untimed event may have a line break in its name; a timeline name with one is refused
		// further down.
		fill(ed, "Old\nsong");
		onEdt(() -> {
			unEd.sequenceField.setValue(0);
			// the description box of the MetaData tab
			find(unEd, JTextArea.class).get(1).setText("Sung at the mill.");
		});
		pressAndWait(ed.buttonOK);

		File out = tmp.resolve("edited.json").toFile();
		save(out);
		open(gui, out);
		Dates d = ev("Rail").getDates();
		assertEquals(LocalDate.of(1849, 1, 1), d.getEarlyStartDate());
		assertEquals(LocalDate.of(1849, 6, 1), d.getLateStartDate());
		assertEquals(LocalDate.of(1950, 1, 1), d.getEarlyEndDate());
		assertEquals(LocalDate.of(1951, 1, 1), d.getLateEndDate());
		assertEquals(ICON.getPath(), ev("Rail").getEndIcon().getDescription());
		assertNull(ev("Rail").getIcon());
		// The edited railway keeps row index 1.
		assertEquals(1, rowOf(ev("Rail")));
		assertSame(ev("Mill Company"), ev("Station opened").getEventTimeline());
		// Mill Company now holds its own timeline event plus the station.
		assertEquals(2, ev("Mill Company").getTlEventList().getTotalNumberOfEvents());
		// Once the station has moved away, the railway's list reads null after the reload.
		assertNull(ev("Rail").getTlEventList());
		assertFalse(ev("River Town").getAsTitle());
		assertEquals(ICON.getPath(), ev("River Town").getIcon().getDescription());
		assertEquals(0, ev("Old\nsong").getSequence());
		assertEquals("Grey", ev("Old\nsong").getColor());
		assertEquals("Sung at the mill.", ev("Old\nsong").getDescription());
	}

	@Test
	void badNamesAndDatesAreRefusedAndNothingChanges() {
		open(gui, SAMPLE);
		Event flood = ev("Great Flood");
		EventEditor ed = editor(flood);
		// Each case holds a name, an early start and a fragment of the expected message; the other
		// three dates are blanked.
		String[][] cases = {
				{"", "1840-03-01", "must not be empty"},
				{"   ", "1840-03-01", "must not be empty"},
				{"Mill Company", "1840-03-01", "already used by TIMELINE"},
				{"Flood", "1850-13-45", "Invalid earliest start date"},
				{"Flood", "", "earliest start date is required"},
		};
		for (String[] c : cases) {
			fill(ed, c[0], c[1], "", "", "");
			press(ed.buttonOK);
			String msg = answer(JOptionPane.OK_OPTION);
			// The message is passed as the failure text, so a mismatch shows what was actually
			// said.
			assertTrue(msg.contains(c[2]), msg);
		}
		// Each date is before the one it must follow: late start 1840-02-01 < early start
		// 1840-03-01, early end 1830 < the start, and late end 1829 < early end 1830. All three
		// errors come back in one message.
		fill(ed, "Flood", "1840-03-01", "1840-02-01", "1830-01-01", "1829-01-01");
		press(ed.buttonApply);
		String msg = answer(JOptionPane.OK_OPTION);
		assertTrue(msg.contains("latest start must not be before"), msg);
		assertTrue(msg.contains("end must not be before the start"), msg);
		assertTrue(msg.contains("latest end must not be before"), msg);
		idle();
		assertEquals("Great Flood", flood.getName());
		// The flood still has its sample values: a late start of 1840-03-20 and no early end.
		assertEquals(LocalDate.of(1840, 3, 20), flood.getDates().getLateStartDate());
		assertNull(flood.getDates().getEarlyEndDate());
		assertTrue(onEdt(ed::isShowing));

		EventEditor tlEd = editor(ev("Railway Line"));
		fill(tlEd, "Rail\nway", "1850-01-01", "", "", "");
		press(tlEd.buttonOK);
		msg = answer(JOptionPane.OK_OPTION);
		// A timeline needs an end date and a single-line name, and both errors are reported
		// together.
		assertTrue(msg.contains("single line") && msg.contains("earliest end date is required"), msg);

		// a refused new event is not added
		EventEditor newEd = newEditor("New General Event ...");
		// The early start "1850-1-1" is followed by an early end of 1849-12-31, which lies before
		// it, so the event is refused.
		fill(newEd, "Storm", "1850-1-1", "", "1849-12-31");
		press(newEd.buttonOK);
		answer(JOptionPane.OK_OPTION);
		idle();
		assertNull(ev("Storm"));
		assertEquals(8, events().getTotalNumberOfEvents());
	}

	@Test
	void rowsAreChosenOrFirstFitAndFollowRowMoves() {
		open(gui, SAMPLE);
		Event flood = ev("Great Flood");
		EventEditor ed = editor(flood);
		// The field counts rows from 1 while rowOf counts from 0: field 3 is index 2, and field 2
		// below gives index 1.
		assertEquals(3, ed.rowField.getValue());
		assertFalse(ed.firstFitBox.isSelected());
		// the mill company's row has no room in 1840
		onEdt(() -> ed.rowField.setValue(1));
		press(ed.buttonApply);
		assertTrue(answer(JOptionPane.OK_OPTION).contains("Row 1 has no room"));
		idle();
		assertEquals(2, rowOf(flood));
		onEdt(() -> ed.rowField.setValue(2));
		pressAndWait(ed.buttonApply);
		assertEquals(1, rowOf(flood));
		// Row index 1 now holds two events, one of them the flood.
		assertEquals(2, gui.getRowData().getRowByIndex(1).getNumberOfEvents());

		// a row move in the row editor shows in the open editor
		onEdt(() -> gui.getRowData().moveUp(1));
		assertEquals(1, ed.rowField.getValue());
		assertEquals(0, rowOf(flood));

		// first fit: the first row with room, or a new row when none has room
		onEdt(() -> gui.getRowData().getRowByIndex(2).setKeepRowEmpty(true));
		EventEditor newEd = newEditor("New General Event ...");
		assertTrue(newEd.firstFitBox.isSelected());
		fill(newEd, "Fair", "1880-06-01");
		pressAndWait(newEd.buttonOK);
		assertEquals(3, rowOf(ev("Fair")));
		assertEquals(4, gui.getRowData().getSize());
		assertTrue(ev("Fair").getFirstFit());
	}

	@Test
	void segmentsAreAddedEditedAndDeleted() {
		open(gui, SAMPLE);
		Event mill = ev("Mill Company");
		EventEditor ed = editor(mill);
		// The new-segment button opens a SegmentEditor, which is fetched by its window type.
		pressAndWait(ed.newSegmentButton);
		SegmentEditor segEd = waitForWindow(SegmentEditor.class);
		onEdt(() -> {
			segEd.textField.setText("Decline");
			segEd.lineField.setValue(3);
			// dateFields[0] is the earliest start and dateFields[2] the earliest end, which is the
			// date the error names.
			segEd.dateFields[0].setText("1901-01-01");
			segEd.dateFields[2].setText("1850-13-45");
		});
		press(segEd.buttonOK);
		assertTrue(answer(JOptionPane.OK_OPTION).contains("Invalid earliest end date"));
		idle();
		// The refused segment is not added, and Delete stays disabled because it does not exist
		// yet.
		assertEquals(2, mill.getTlSegmentList().getNumberOfSegments());
		assertFalse(segEd.buttonDelete.isEnabled());

		onEdt(() -> segEd.dateFields[2].setText("1905-01-01"));
		pressAndWait(segEd.buttonOK);
		// The segment is added last, at index 2, and its editor is released.
		assertEquals(3, mill.getTlSegmentList().getNumberOfSegments());
		Segment seg = mill.getTlSegmentList().getASegment(2);
		assertEquals("Decline", seg.getText());
		assertEquals(3, seg.getLine());
		assertEquals(LocalDate.of(1905, 1, 1), seg.getDates().getEarlyEndDate());
		assertNull(seg.getEditor());
		// The event editor's segment list is refreshed to three entries.
		assertEquals(3, ed.segmentField.getModel().getSize());

		paint(gui);
		doubleClick(seg.getNameBounds());
		SegmentEditor openEd = seg.getEditor();
		assertNotNull(openEd);
		onEdt(() -> openEd.textField.setText("Late years"));
		pressAndWait(openEd.buttonApply);
		assertEquals("Late years", seg.getText());
		// Deleting from the segment editor asks no question; the list falls back to two entries.
		pressAndWait(openEd.buttonDelete);
		assertEquals(2, mill.getTlSegmentList().getNumberOfSegments());
		assertNull(seg.getEditor());
		assertEquals(2, ed.segmentField.getModel().getSize());
	}
}
