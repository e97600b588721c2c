/*
 * Drives the connection editor, link editor, tag selector and palette colour panel through the
 * live main window, by sending mouse events to the time panel and clicking widgets on the Swing
 * event thread through onEdt. Most tests open the sample file first, then read the model behind
 * the window after each action. Modal dialogs are opened by a click queued with invokeLater, so
 * the test thread stays free to find the dialog and answer it. One test saves and reopens the file
 * to check that every edit made in the editor survives the round trip.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Connection editing through CDgui and ConnectionEditor, and the rules of its widgets. */
class ConnectionEditorTest extends GuiTest {



	/**
	 * Dispatches one mouse event straight to the time panel with button 1, zero time and zero
	 * modifiers, so no key is held; the coordinates are truncated to whole pixels.
	 */
	private void mouse(int id, double x, double y, int clicks) {
		TimePanel tp = gui.getTimePanel();
		onEdt(() -> tp.dispatchEvent(new MouseEvent(tp, id, 0, 0, (int) x, (int) y, clicks, false, MouseEvent.BUTTON1)));
	}

	/** Double-clicks the centre of the box and picks that item of the popup menu. */
	private void popup(Rectangle2D b, String item) {
		// The double click opens the popup menu, and every window is searched for the item because
		// the popup is not part of the main window's tree; only a showing item whose parent is a
		// popup menu counts, so a menu bar item with the same text is skipped, and get() throws
		// when none is showing.
		mouse(MouseEvent.MOUSE_CLICKED, b.getCenterX(), b.getCenterY(), 2);
		JMenuItem mi = onEdt(() -> Arrays.stream(Window.getWindows()).flatMap(w -> find(w, JMenuItem.class).stream())
				.filter(m -> m.isShowing() && m.getParent() instanceof JPopupMenu && item.equals(m.getText()))
				.findFirst().get());
		onEdt(() -> mi.doClick());
	}

	/** Clicks the button later, for it opens a modal dialog, and returns that dialog. */
	private static LinkEditor openLinks(AbstractButton b) {
		// Clicking on the event thread and waiting there would block until the modal dialog
		// closed, so the click is queued and this thread waits for the dialog to appear.
		SwingUtilities.invokeLater(b::doClick);
		return waitForWindow(LinkEditor.class);
	}

	/**
	 * Fills the first two text fields, link text then URL, and presses the named button in one
	 * event-thread step; Remove is passed empty strings, since its row is selected beforehand.
	 */
	private static void link(LinkEditor le, String text, String url, String action) {
		onEdt(() -> {
			List<JTextField> f = find(le.getContentPane(), JTextField.class);
			f.get(0).setText(text);
			f.get(1).setText(url);
			button(le.getContentPane(), action).doClick();
		});
	}

	/** Presses the button later and answers the message it shows. */
	private static String refused(AbstractButton b) {
		// answer presses OK on the message the queued click shows and returns the message text,
		// which the callers search for the expected error.
		SwingUtilities.invokeLater(b::doClick);
		return answer(JOptionPane.OK_OPTION);
	}

	@Test
	void newConnectionJoinsTheChosenEventsAndSaveAndReopenKeepAllOfIt() {
		open(gui, SAMPLE);
		menu(gui, "New Connection ...");
		ConnectionEditor ed = waitForWindow(ConnectionEditor.class);
		// Combo boxes run source event, destination event, line type, dash type; text fields 0, 2
		// and 3 are the earliest source start and the two destination dates, and field 1, the
		// latest source start, is left empty so it reads back as null.
		onEdt(() -> {
			ed.nameField.setText("salt trade");
			List<JComboBox> combos = find(ed, JComboBox.class);
			combos.get(0).setSelectedItem("Railway Line");
			combos.get(1).setSelectedItem("Mill Company");
			combos.get(2).setSelectedItem("WAVY");
			combos.get(3).setSelectedItem("DOT");
			List<JTextField> f = find(ed, JTextField.class);
			f.get(0).setText("1860-1-1");
			f.get(2).setText("1862-5-1");
			f.get(3).setText("1862-5-31");
			button(ed, "Forward Arrow").doClick();
			button(ed, "Source").setSelected(true);
			button(ed, "Destination").setSelected(true);
			// Row 3 of the colour table reads back as Red after the save; ticking nature and
			// adding trade gives the tags nature, trade, and trade also joins the master list.
			find(ed.colorPanel, JTable.class).get(0).setRowSelectionInterval(3, 3);
			button(ed.mainTagsPanel, "nature").doClick();
			find(ed.mainTagsPanel, JTextField.class).get(0).setText("trade");
			button(ed.mainTagsPanel, "Add Tag").doClick();
			find(ed, JTextArea.class).get(1).setText("Salt came up the line.");
		});
		LinkEditor le = openLinks(button(ed, "Edit"));
		link(le, "Salt tax", "https://example.org/salt", "Add");
		link(le, "Freight", "https://example.org/freight", "Add");
		onEdt(() -> button(le.getContentPane(), "OK").doClick());
		// idle runs before OK so that the link dialog, closed by a queued click, has returned to
		// the connection editor first.
		idle();
		onEdt(() -> ed.buttonOK.doClick());

		assertFalse(ed.isShowing());
		assertTrue(unsaved(gui));
		EventData events = gui.getInput().getEventData();
		// The sample holds two connections, so the new one is index 2; after reopening it is found
		// by the ID built from its two event names and an index.
		Connection cn = gui.getInput().getConnections().getConnection(2);
		assertSame(events.getEventByName("Railway Line"), cn.getSourceEvent());
		assertSame(events.getEventByName("Mill Company"), cn.getDestEvent());
		// The click path is checked only after a paint, which fills it in.
		paint(gui);
		assertNotNull(cn.getClickPath());

		File out = tmp.resolve("out.json").toFile();
		saveAs(gui, out);
		open(gui, out);
		cn = gui.getInput().getConnections().getConnectionByID("Railway Line-Mill Company-1");
		assertEquals("salt trade", cn.getName());
		assertEquals(LocalDate.of(1860, 1, 1), cn.getDates().getSrcEarlyDate());
		assertNull(cn.getDates().getSrcLateDate());
		assertEquals(LocalDate.of(1862, 5, 1), cn.getDates().getDstEarlyDate());
		assertEquals(LocalDate.of(1862, 5, 31), cn.getDates().getDstLateDate());
		assertEquals(Connection.LineType.WAVY, cn.getLineType());
		assertEquals(Connection.DashType.DOT, cn.getDashType());
		// Only the forward arrow was pressed and both show checkboxes were ticked, so the back
		// arrow must stay off.
		assertTrue(cn.getArrowForward() && !cn.getArrowBack() && cn.getShowAtSrc() && cn.getShowAtDst());
		assertEquals("Red", cn.getColor());
		assertEquals("nature, trade", cn.getTags().getTagsAsString());
		assertTrue(gui.getMasterTags().tagExists("trade"));
		assertEquals("Salt came up the line.", cn.getDescription());
		// Links are joined as URL then text, in the order they were added, so a lost or reordered
		// link fails this one comparison.
		assertEquals("https://example.org/salt Salt tax https://example.org/freight Freight",
				cn.getLinks().stream().map(l -> l.getURL() + " " + l.getText()).reduce((a, b) -> a + " " + b).get());
	}

	@Test
	void doubleClickEditOpensOneEditorAndApplyDeleteAndCancelDoTheirJobs() {
		open(gui, SAMPLE);
		paint(gui);
		ConnectionData cns = gui.getInput().getConnections();
		Connection cn = cns.getConnection(0);
		Rectangle2D label = cn.getBoundsNameSource();
		popup(label, "Edit");
		ConnectionEditor ed = waitForWindow(ConnectionEditor.class);
		// A second Edit on the same label must bring back the open editor, not make another: one
		// editor shows and the connection still points to it.
		popup(label, "Edit");
		idle();
		assertEquals(1, Arrays.stream(Window.getWindows()).filter(w -> w instanceof ConnectionEditor && w.isShowing()).count());
		assertSame(ed, cn.getEditor());

		JTextArea description = find(ed, JTextArea.class).get(1);
		onEdt(() -> {
			description.setText("Flour and bran.");
			// Apply writes the description and keeps the window open, and the file becomes
			// unsaved.
			ed.buttonApply.doClick();
		});
		assertTrue(ed.isShowing());
		assertEquals("Flour and bran.", cn.getDescription());
		assertTrue(unsaved(gui));

		// the link editor's Cancel, then the editor's OK, leave the links as they were
		cn.getLinks().add(new Link("https://example.org/mill", "Mill"));
		// Cancel clears the connection's editor reference, so the next Edit builds a new window,
		// which starts with the link added straight to the model.
		onEdt(() -> ed.buttonCancel.doClick());
		assertNull(cn.getEditor());
		popup(label, "Edit");
		ConnectionEditor ed2 = waitForWindow(ConnectionEditor.class);
		LinkEditor le = openLinks(button(ed2, "Edit"));
		onEdt(() -> find(le.getContentPane(), JTable.class).get(0).setRowSelectionInterval(0, 0));
		// Row 0 is removed in the link editor, but its Cancel, followed by the connection editor's
		// Cancel with a new name typed, must leave both the link and the name as they were.
		link(le, "", "", "Remove");
		onEdt(() -> button(le.getContentPane(), "Cancel").doClick());
		idle();
		onEdt(() -> {
			ed2.nameField.setText("renamed");
			ed2.buttonCancel.doClick();
		});
		assertEquals("grain by rail", cn.getName());
		popup(label, "Edit");
		ConnectionEditor ed3 = waitForWindow(ConnectionEditor.class);
		// A plain OK from a fresh editor carries the links over unchanged: the one link added
		// above.
		onEdt(() -> ed3.buttonOK.doClick());
		assertEquals(1, cn.getLinks().size());

		popup(label, "Edit");
		ConnectionEditor ed4 = waitForWindow(ConnectionEditor.class);
		// Delete closes the editor and takes the connection out of the data, leaving the sample's
		// other connection.
		onEdt(() -> ed4.buttonDelete.doClick());
		assertFalse(ed4.isShowing());
		assertEquals(1, cns.getNumberOfConnections());
		assertFalse(cns.getConnections().contains(cn));
	}

	@Test
	void curveShowsTheControlPointAndDraggingItOrANameLabelMovesThem() {
		open(gui, SAMPLE);
		paint(gui);
		Connection cn = gui.getInput().getConnections().getConnection(0);
		Rectangle2D label = cn.getBoundsNameSource();
		// Curve selects the connection; after the next paint getTransBezCtrlPoint gives the drawn
		// control point, while getBezCtrlPoint is the stored value.
		popup(label, "Curve");
		assertTrue(cn.getCnSelected());
		paint(gui);
		Point2D.Double ctrl = cn.getTransBezCtrlPoint();
		Point2D.Double oldBez = cn.getBezCtrlPoint();
		// a press and release without a move leaves the point, and the file saved
		mouse(MouseEvent.MOUSE_PRESSED, ctrl.getX() + 2, ctrl.getY() + 2, 1);
		mouse(MouseEvent.MOUSE_RELEASED, ctrl.getX() + 2, ctrl.getY() + 2, 1);
		assertEquals(oldBez, cn.getBezCtrlPoint());
		assertFalse(unsaved(gui));
		// Dragging from the same spot 60 across and 50 down changes the stored point, and after a
		// repaint the drawn point sits at the drop position within one pixel.
		double x = ctrl.getX() + 60, y = ctrl.getY() + 50;
		mouse(MouseEvent.MOUSE_PRESSED, ctrl.getX() + 2, ctrl.getY() + 2, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, x, y, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
		assertNotEquals(oldBez, cn.getBezCtrlPoint());
		assertTrue(unsaved(gui));
		paint(gui);
		// the point is drawn where it was dropped
		assertEquals(x, cn.getTransBezCtrlPoint().getX(), 1);
		assertEquals(y, cn.getTransBezCtrlPoint().getY(), 1);

		// Dragging the source name label by 40 and 30 moves its stored position by exactly the
		// mouse offset.
		Point2D.Double pos = cn.getPosNameSource();
		label = cn.getBoundsNameSource();
		mouse(MouseEvent.MOUSE_PRESSED, label.getCenterX(), label.getCenterY(), 1);
		mouse(MouseEvent.MOUSE_DRAGGED, label.getCenterX() + 40, label.getCenterY() + 30, 1);
		mouse(MouseEvent.MOUSE_RELEASED, label.getCenterX() + 40, label.getCenterY() + 30, 1);
		assertEquals(new Point2D.Double(pos.getX() + 40, pos.getY() + 30), cn.getPosNameSource());
	}

	@Test
	void fewerThanTwoEventsWrongOrderOrBadDatesAndSelfConnectionsAreRefused() {
		// A new file has no events, so New Connection shows only a message and no editor.
		menu(gui, "New File ...");
		menu(gui, "New Connection ...");
		assertEquals("At least two timelines and/or events are needed for a connection.", answer(JOptionPane.OK_OPTION));

		open(gui, SAMPLE);
		menu(gui, "New Connection ...");
		ConnectionEditor ed = waitForWindow(ConnectionEditor.class);
		List<JTextField> f = find(ed, JTextField.class);
		onEdt(() -> {
			// A latest source start of 1859 before an earliest of 1860 is refused on OK.
			f.get(0).setText("1860-5-1");
			f.get(1).setText("1859-1-1");
		});
		assertTrue(refused(ed.buttonOK).contains("latest source start date must be after earliest"));
		onEdt(() -> {
			f.get(1).setText("");
			// Month 13, day 45 is no date, and Apply refuses it just as OK does.
			f.get(2).setText("1862-13-45");
		});
		assertTrue(refused(ed.buttonApply).contains("Invalid earliest destination start date"));
		onEdt(() -> {
			f.get(2).setText("");
			// With the destination set to the same event as the source, the connection is refused
			// as one to itself.
			find(ed, JComboBox.class).get(1).setSelectedItem("Mill Company");
		});
		assertTrue(refused(ed.buttonOK).contains("Cannot connect event to itself"));
		// After three refusals the editor is still open and the sample still has its two
		// connections.
		idle();
		assertTrue(ed.isShowing());
		assertEquals(2, gui.getInput().getConnections().getNumberOfConnections());
	}

	@Test
	void bezierFieldsReadBackInACommaLocaleAndARefusedApplyChangesNothing() {
		Locale old = Locale.getDefault();
		// Under a German locale the default decimal sign is a comma; the Bézier fields must still
		// read back what they show, so an Apply with untouched fields keeps 0.3 and 0.4 exactly.
		Locale.setDefault(Locale.GERMANY);
		try {
			open(gui, SAMPLE);
			Connection cn = gui.getInput().getConnections().getConnection(0);
			onEdt(() -> gui.showOrOpenCn(cn));
			ConnectionEditor ed = waitForWindow(ConnectionEditor.class);
			// Text field 4 is the Bézier control X.
			JTextField x = find(ed, JTextField.class).get(4);
			onEdt(() -> ed.buttonApply.doClick());
			assertEquals(new Point2D.Double(0.3, 0.4), cn.getBezCtrlPoint());
			// 0.3a is refused with the field named in the message, and the stored point keeps its
			// value.
			onEdt(() -> x.setText("0.3a"));
			assertTrue(refused(ed.buttonApply).contains("Invalid number in Bézier Control X"));
			idle();
			assertEquals(new Point2D.Double(0.3, 0.4), cn.getBezCtrlPoint());
			// a typed value outlives the window losing and regaining focus
			onEdt(() -> {
				x.setText("0.7");
				gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_ACTIVATED));
				ed.dispatchEvent(new WindowEvent(ed, WindowEvent.WINDOW_ACTIVATED));
				ed.buttonApply.doClick();
			});
			assertEquals(0.7, cn.getBezCtrlPoint().getX());
		} finally {
			// The default locale is restored even when an assertion fails, so later tests run
			// under their usual locale.
			Locale.setDefault(old);
		}
		// a refused Apply onto a pair that has index 1 leaves the index alone
		Connection flood = gui.getInput().getConnections().getConnection(1);
		onEdt(() -> gui.showOrOpenCn(flood));
		// The editor is read straight from the connection, since showOrOpenCn has already run on
		// the event thread.
		ConnectionEditor ed2 = (ConnectionEditor) flood.getEditor();
		onEdt(() -> {
			List<JComboBox> combos = find(ed2, JComboBox.class);
			// The events are swapped together with an unreadable start date, so the Apply is
			// refused on the date and nothing of the edit is written.
			combos.get(0).setSelectedItem("Mill Company");
			combos.get(1).setSelectedItem("Railway Line");
			find(ed2, JTextField.class).get(0).setText("xx");
		});
		assertTrue(refused(ed2.buttonApply).contains("Invalid earliest source start date"));
		assertEquals("1", flood.getIndex());
	}

	@Test
	void tagSelectorTicksTheItemsTagsAndDefinesNewOnesOnce() {
		open(gui, SAMPLE);
		TagList item = new TagList();
		item.addTag("industry");
		// The selector ticks the caller's tags: industry on, nature off.
		TagSelector ts = onEdt(() -> new TagSelector(gui, item, TagSelector.AllowDefine.DEFINE));
		assertTrue(button(ts, "industry").isSelected());
		assertFalse(button(ts, "nature").isSelected());
		JTextField newTag = find(ts, JTextField.class).get(0);
		// Industry is unticked and nature ticked; " trade " is trimmed and defined by Enter,
		// transport by the button, and trade typed again adds nothing since both lists hold it.
		onEdt(() -> {
			button(ts, "industry").doClick();
			button(ts, "nature").doClick();
			newTag.setText(" trade ");
			newTag.postActionEvent();
			newTag.setText("transport");
			button(ts, "Add Tag").doClick();
			newTag.setText("trade");
			newTag.postActionEvent();
		});
		assertEquals("nature, trade, transport", ts.getNewTagList().getTagsAsString());
		// Transport was already in the master list, so only trade is appended there, while the
		// item gets both.
		assertEquals("industry, transport, nature, trade", gui.getMasterTags().getTagsAsString());
		// Each call returns a new copy, so adding x to one leaves the selector's list unchanged.
		ts.getNewTagList().addTag("x");
		assertFalse(ts.getNewTagList().tagExists("x"));

		// a tag added elsewhere shows up on the next update, keeping the ticks
		gui.getMasterTags().addTag("river");
		// Rebuilding the boxes shows river unticked and keeps trade ticked.
		onEdt(() -> ts.updateAvailableTags());
		assertFalse(button(ts, "river").isSelected());
		assertTrue(button(ts, "trade").isSelected());

		// Without DEFINE there is no text field, and there is one box per master tag: five, after
		// trade and river joined.
		TagSelector choose = onEdt(() -> new TagSelector(gui, new TagList(), TagSelector.AllowDefine.NO_DEFINE));
		assertTrue(find(choose, JTextField.class).isEmpty());
		assertEquals(5, find(choose, JCheckBox.class).size());
	}

	@Test
	void aColourNotInThePaletteIsKeptUntilAnotherIsChosen() {
		open(gui, SAMPLE);
		Connection cn = gui.getInput().getConnections().getConnection(0);
		// Mauve is not in the palette, and Apply must keep the name rather than swap in a palette
		// colour.
		cn.setColor("Mauve");
		onEdt(() -> gui.showOrOpenCn(cn));
		ConnectionEditor ed = waitForWindow(ConnectionEditor.class);
		onEdt(() -> ed.buttonApply.doClick());
		assertEquals("Mauve", cn.getColor());

		Palette p = Palette.makeDefault();
		PaletteColorPanel pcp = onEdt(() -> new PaletteColorPanel(p, "Mauve"));
		JTable table = find(pcp, JTable.class).get(0);
		// A panel given an unknown name selects no row.
		assertEquals(-1, table.getSelectedRow());
		// Row 3 of the default palette is Red.
		onEdt(() -> table.setRowSelectionInterval(3, 3));
		assertSame(p.getPaletteColorByName("Red"), pcp.getSelectedPaletteColor());
		// the palette was edited: Red is gone but stays chosen, and comes back selected
		Palette q = new Palette();
		q.addColorToPalette(new PaletteColor("Blue", Color.BLUE));
		// q holds only Blue; with true and Red passed, Red stays the choice though no row shows
		// it.
		onEdt(() -> pcp.updatePaletteTable(q, true, "Red"));
		assertEquals("Red", pcp.getSelectedPaletteColor().getName());
		assertEquals(-1, table.getSelectedRow());
		// With false the passed name is not taken: the earlier choice Red comes back selected at
		// row 3; with true, Blue becomes the choice, at row 5.
		onEdt(() -> pcp.updatePaletteTable(p, false, "Blue"));
		assertEquals(3, table.getSelectedRow());
		onEdt(() -> pcp.updatePaletteTable(p, true, "Blue"));
		assertEquals("Blue", pcp.getSelectedColorName());
		assertEquals(5, table.getSelectedRow());
	}

	@Test
	void linkEditorWritesItsEditsInPlaceOnOkOnly() {
		ArrayList<Link> links = new ArrayList<>(List.of(new Link("u1", "t1"), new Link("u2", "t2")));
		// The same list is edited three times, ended by closing the window, Cancel and OK; the
		// first two must leave it unchanged, so the OK run starts from the original two links.
		for (String end : new String[] {"close", "Cancel", "OK"}) {
			AtomicReference<String> result = new AtomicReference<>();
			// The editor is built in a queued task because its constructor returns only once the
			// modal window closes; the test thread finds the window meanwhile.
			SwingUtilities.invokeLater(() -> result.set(new LinkEditor(gui, links).getResult()));
			LinkEditor le = waitForWindow(LinkEditor.class);
			JTable table = find(le.getContentPane(), JTable.class).get(0);
			// Add t3, change row 0 to t1b, remove row 1 (t2): the table keeps two rows, while the
			// caller's list still has t2 until OK.
			link(le, "t3", "u3", "Add");
			onEdt(() -> table.setRowSelectionInterval(0, 0));
			link(le, "t1b", "u1b", "Change");
			onEdt(() -> table.setRowSelectionInterval(1, 1));
			link(le, "", "", "Remove");
			assertEquals(2, table.getRowCount());
			assertEquals("t2", links.get(1).getText());
			onEdt(() -> {
				if (end.equals("close")) {
					le.dispatchEvent(new WindowEvent(le, WindowEvent.WINDOW_CLOSING));
				} else {
					button(le.getContentPane(), end).doClick();
				}
			});
			// Polls up to 100 times at 20 ms, about two seconds, for the queued task to store the
			// result.
			for (int i = 0; i < 100 && result.get() == null; i++) {
				sleep(20);
			}
			if (end.equals("OK")) {
				assertEquals("OK", result.get());
				// After OK the first link is replaced by t1b, t2 is gone and t3 follows it.
				assertEquals("t1b u1b t3 u3", links.get(0).getText() + " " + links.get(0).getURL() + " "
						+ links.get(1).getText() + " " + links.get(1).getURL());
				assertEquals(2, links.size());
			} else {
				// Closing the window reports the same Cancel result as the button, and the
				// caller's links stay as they were.
				assertSame("Cancel", result.get());
				assertEquals("t1 t2", links.get(0).getText() + " " + links.get(1).getText());
			}
		}
	}
}
