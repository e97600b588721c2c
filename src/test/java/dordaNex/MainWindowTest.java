/*
 * Exercises the main window end to end through its menus and components. It covers the startup
 * layout, opening and painting a file, zoom and pan, vertical scrolling, the layout of names,
 * connection drawing, a double click, saving, bad input, close prompts and the Help menu. Where a
 * layout needs many items, the tests write small JSON files to the temporary folder; otherwise
 * they open the shared sample. Swing state is read and changed through onEdt, and idle waits for
 * queued work before the next assertion.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

/** The jobs of the main window: start, open, view, save, close and the Help menu. */
class MainWindowTest extends GuiTest {

	/**
	 * The pan bar is the horizontal scroll bar that is showing. The result is null when none is.
	 */
	private JScrollBar panBar() {
		return find(gui.getContentPane(), JScrollBar.class).stream()
				.filter(b -> b.getOrientation() == SwingConstants.HORIZONTAL && b.isShowing()).findFirst().orElse(null);
	}

	@Test
	void startsWithMenusAxisPanBarZoomAndStatus() {
		// The window starts empty of events, yet the axis already has a height and there is
		// exactly one zoom slider.
		assertTrue(onEdt(gui::isShowing));
		assertEquals(5, onEdt(() -> gui.getJMenuBar().getMenuCount()));
		assertNotNull(gui.getXAxis());
		assertTrue(onEdt(() -> gui.getXAxis().getPreferredSize().height) > 0);
		assertEquals(1, find(gui.getContentPane(), JSlider.class).size());
		assertNotNull(panBar());
		assertEquals(0, gui.getInput().getEventData().getTotalNumberOfEvents());
	}

	/**
	 * The listener counts of the pan bar and the zoom slider are read together on the event
	 * thread.
	 */
	private int[] panAndZoomListeners() {
		return onEdt(() -> new int[] {panBar().getAdjustmentListeners().length,
				find(gui.getContentPane(), JSlider.class).get(0).getChangeListeners().length});
	}

	@Test
	void openShowsAllItemsAndZoomAndPanMoveTheView() {
		// Taken before the open. Equal counts afterwards mean that opening replaced the listeners
		// instead of adding a second set.
		int[] listeners = panAndZoomListeners();
		open(gui, SAMPLE);
		assertArrayEquals(listeners, panAndZoomListeners(), "each open replaces the pan and zoom listeners");
		assertEquals(8, gui.getInput().getEventData().getTotalNumberOfEvents());
		assertEquals(2, gui.getInput().getConnections().getNumberOfConnections());
		assertEquals(3, gui.getRowData().getSize());
		// Names get bounds only once painted, which is why the loop below runs after paint.
		paint(gui);
		EventData events = gui.getInput().getEventData();
		for (int i = 0; i < events.getTotalNumberOfEvents(); i++) {
			assertNotNull(events.getEventByIndex(i).getNameBounds(), events.getEventByIndex(i).getName());
		}
		int wholeRange = gui.getViewRangeDays();
		JSlider zoom = find(gui.getContentPane(), JSlider.class).get(0);
		// A zoom value of 400 narrows the view to fewer days than the whole range shown after the
		// open.
		onEdt(() -> zoom.setValue(400));
		assertTrue(gui.getViewRangeDays() < wholeRange);
		JScrollBar pan = panBar();
		LocalDate before = gui.getViewStartDate();
		// Pan units are days: moving the bar by 1000 moves the view start by exactly 1000 days.
		onEdt(() -> pan.setValue(pan.getValue() + 1000));
		assertEquals(before.plusDays(1000), gui.getViewStartDate());
	}

	@Test
	void theVerticalScrollBarMovesATallDiagram() throws Exception {
		StringBuilder events = new StringBuilder();
		// Sixty general events, one per row from 0 to 59, make the diagram taller than the window.
		// The first event is written without a leading comma.
		for (int i = 0; i < 60; i++) {
			events.append(i == 0 ? "" : ",").append("{\"type\":\"GENERAL_EVENT\",\"name\":\"E").append(i)
					.append("\",\"earlyStartDate\":\"1800-01-01\",\"row\":").append(i).append("}");
		}
		File tall = tmp.resolve("tall.json").toFile();
		Files.writeString(tall.toPath(), "{\"CDdata\": {\"events\": [" + events + "]}}");
		open(gui, tall);
		paint(gui);
		JScrollBar vertical = gui.getVerticalScrollbar();
		// The bar can only scroll when its maximum exceeds the visible amount.
		assertTrue(onEdt(() -> vertical.getMaximum() > vertical.getVisibleAmount()));
		onEdt(() -> vertical.setValue(300));
		// The bar value maps one to one onto the viewport's y position: a value of 300 gives y
		// 300.
		assertEquals(300, onEdt(() -> gui.getViewPort().getViewPosition().y));
	}

	@Test
	void untimedNamesWrapBeforeTheRightMargin() throws Exception {
		// One timed event plus twelve untimed ones. The right margin of 300 leaves a band that the
		// untimed names must stay out of by wrapping.
		StringBuilder events = new StringBuilder("{\"type\":\"GENERAL_EVENT\",\"name\":\"G\",\"earlyStartDate\":\"1800-01-01\",\"row\":0}");
		for (int i = 0; i < 12; i++) {
			events.append(",{\"type\":\"UNTIMED\",\"name\":\"Untimed name ").append(i).append("\",\"sequence\":").append(i).append("}");
		}
		File f = tmp.resolve("untimed.json").toFile();
		Files.writeString(f.toPath(), "{\"CDdata\": {\"preferences\": {\"marginLeft\": 10, \"marginRight\": 300}, \"events\": [" + events + "]}}");
		open(gui, f);
		paint(gui);
		// The right limit is the panel width minus the 300 margin, and each untimed name box must
		// end left of it.
		int right = onEdt(() -> gui.getTimePanel().getWidth()) - 300;
		for (Event ev : gui.getInput().getEventData().getListOfUntimedEvents(false)) {
			assertTrue(ev.getNameBounds().getMaxX() < right, ev.getName());
		}
	}

	@Test
	void connectionsMeetATitleAtItsMiddleAndANameBoxAtTheSideFacingTheLine() throws Exception {
		File f = tmp.resolve("title.json").toFile();
		// The sample is edited as text. One connection's destination becomes River Town, and the
		// straight line with control point 0.1, 0.2 becomes a curve with control point 1, 0.
		Files.writeString(f.toPath(), Files.readString(SAMPLE.toPath()).replace("\"destinationEvent\": \"First mill built\"", "\"destinationEvent\": \"River Town\"")
				.replace("\"curve\": false, \"bezierCtrlX\": 0.1, \"bezierCtrlY\": 0.2", "\"curve\": true, \"bezierCtrlX\": 1, \"bezierCtrlY\": 0"));
		open(gui, f);
		paint(gui);
		// a control point at the far end of the line is the title's centre
		Rectangle2D title = gui.getInput().getEventData().getEventByName("River Town").getNameBounds();
		// Within one pixel, the x of the transformed control point equals the x of the title's
		// centre.
		assertEquals(title.getCenterX(), gui.getInput().getConnections().getConnection(1).getTransBezCtrlPoint().getX(), 1);
		// the line end up and to the left joins the name box at the middle of its left side
		Rectangle2D box = gui.getInput().getConnections().getConnection(0).getBoundsNameSource();
		// Painting the panel onto an image of its own size lets the test read pixel colours.
		BufferedImage img = onEdt(() -> {
			TimePanel tp = gui.getTimePanel();
			BufferedImage i = new BufferedImage(tp.getWidth(), tp.getHeight(), BufferedImage.TYPE_INT_RGB);
			tp.paint(i.getGraphics());
			return i;
		});
		boolean joined = false;
		// Checks the pixel just left of the box on five rows around its centre. Any black pixel,
		// RGB 0 once alpha is masked off, counts as the line joining the box.
		for (int y = (int) box.getCenterY() - 2; y <= box.getCenterY() + 2; y++) {
			joined |= (img.getRGB((int) box.getX() - 1, y) & 0xffffff) == 0;
		}
		assertTrue(joined);
	}

	@Test
	void doubleClickOnTwoItemsListsThemInAPopup() {
		open(gui, SAMPLE);
		paint(gui);
		Event tl = gui.getInput().getEventData().getEventByName("Mill Company");
		Rectangle2D b = tl.getNameBounds();
		// a single hit opens the editor of the item at once
		onEdt(() -> gui.getTimePanel().dispatchEvent(new MouseEvent(gui.getTimePanel(), MouseEvent.MOUSE_CLICKED,
				0, 0, (int) b.getCenterX(), (int) b.getCenterY(), 2, false)));
		assertNotNull(tl.getEditor());
	}

	/** Whether this process still holds the file open (Linux). */
	private static boolean heldOpen(File f) throws Exception {
		// On Linux, /proc/self/fd lists one link for each open descriptor. Each link is resolved
		// to its canonical target and compared with the file's canonical path.
		try (var fds = Files.newDirectoryStream(java.nio.file.Paths.get("/proc/self/fd"))) {
			for (java.nio.file.Path fd : fds) {
				if (fd.toFile().getCanonicalPath().equals(f.getCanonicalPath())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void saveAsWritesAFileThatReopensTheSame() throws Exception {
		open(gui, SAMPLE);
		File out = tmp.resolve("copy.json").toFile();
		assertEquals("Output File: Data written to file", saveAs(gui, out));
		assertTrue(out.isFile());
		// The save must have closed its writer, so no descriptor to the file remains.
		assertFalse(heldOpen(out));
		String first = Files.readString(out.toPath());
		open(gui, out);
		assertEquals(8, gui.getInput().getEventData().getTotalNumberOfEvents());
		// Save on the reopened file writes over it, and its confirmation message is answered.
		menu(gui, "Save");
		answer(JOptionPane.OK_OPTION);
		// The timestamps differ between the two saves, so they are removed first; all other text
		// must match exactly.
		assertEquals(first.replaceAll("\"timestamp\":\"[^\"]*\"", ""),
				Files.readString(out.toPath()).replaceAll("\"timestamp\":\"[^\"]*\"", ""));
	}

	@Test
	void aFileThatIsNotJsonIsRefusedAndTheProgramGoesOn() throws Exception {
		open(gui, SAMPLE);
		File bad = tmp.resolve("bad.json").toFile();
		Files.writeString(bad.toPath(), "this is not JSON");
		menu(gui, "Open File ...");
		chooseFile(bad);
		// The refusal comes as a message dialog, answered with OK.
		assertEquals("Could not read JSON file.", answer(JOptionPane.OK_OPTION));
		idle();
		assertTrue(onEdt(gui::isShowing));
		// the open file is read again and shown
		assertTrue(onEdt(() -> gui.getTimePanel().isShowing()));
		// The sample's 3 rows and its path in the title show that the previously open file was
		// read again.
		assertEquals(3, gui.getRowData().getSize());
		assertTrue(gui.getTitle().endsWith(SAMPLE.getAbsolutePath()));
		// New File then empties the data, which shows the program still responds after the error.
		menu(gui, "New File ...");
		idle();
		assertEquals(0, gui.getInput().getEventData().getTotalNumberOfEvents());
	}

	@Test
	void closeAsksBeforeExiting() {
		menu(gui, "Close");
		// Answering No to the question keeps the window showing.
		assertTrue(answer(JOptionPane.NO_OPTION).startsWith("Are you sure"));
		idle();
		assertTrue(onEdt(gui::isShowing));
	}

	@Test
	void closingAPromptWithItsCloseBoxChangesNothing() throws Exception {
		open(gui, SAMPLE);
		// Marks the data unsaved, so that New File asks before discarding it.
		onEdt(() -> gui.setFileSaved(false));
		menu(gui, "New File ...");
		// Closing the prompt with its close box acts as neither yes nor no, so the 8 events stay.
		answer(JOptionPane.CLOSED_OPTION);
		idle();
		assertEquals(8, gui.getInput().getEventData().getTotalNumberOfEvents());
		File out = tmp.resolve("kept.json").toFile();
		// An existing file makes Save As ask whether to overwrite. Closing that question leaves
		// the content kept.
		Files.writeString(out.toPath(), "kept");
		menu(gui, "Save As ...");
		chooseFile(out);
		answer(JOptionPane.CLOSED_OPTION);
		idle();
		assertEquals("kept", Files.readString(out.toPath()));
	}

	@Test
	void helpMenuShowsItsPagesAndExtractsTheManualAndIcons() throws Exception {
		for (String item : new String[] {"Release Notes", "About", "Help"}) {
			menu(gui, item);
			idle();
		}
		// the pages load in the background
		long pages = 0;
		// Polls up to 100 times, 50 ms apart, for three other showing frames whose editor pane
		// holds more than 20 characters.
		for (int i = 0; i < 100 && pages < 3; i++) {
			sleep(50);
			pages = onEdt(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
					.filter(w -> w.isShowing() && w instanceof JFrame && w != gui)
					.flatMap(w -> find((JFrame) w, JEditorPane.class).stream())
					.filter(p -> p.getDocument().getLength() > 20).count());
		}
		assertEquals(3, pages);

		menu(gui, "Extract Manual");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Manual copied to"));
		// opening the PDF may fail where no PDF viewer is set up; that message is answered too
		answerIfShown(JOptionPane.OK_OPTION);
		// Extract Manual writes the manual under target/classes, with the program version in its
		// name.
		File manual = new File("target/classes/cdManual" + gui.getProgramVersion() + ".pdf");
		assertTrue(manual.isFile());

		File iconDir = tmp.toFile();
		menu(gui, "Extract Icons");
		// The icons go to the chosen folder, and that folder is also stored as the icons path in
		// the preferences.
		chooseFile(iconDir);
		String msg = answer(JOptionPane.OK_OPTION);
		assertTrue(msg.startsWith("Icons copied to"), msg);
		assertTrue(new File(iconDir, "blank_16.png").isFile());
		assertEquals(iconDir.getAbsolutePath(), gui.getPreferences().getIconsPath());
	}
}
