/*
 * Drives the Preferences window from the Program menu. Tests type into its named text fields,
 * press OK, Apply or Cancel, and add a palette colour. They then check the stored values, the
 * redraw, the round trip through a file and the reset by New File. prefs is the GUI's Preferences
 * object, taken before each test; because that object is the window, field and paletteRows search
 * it directly. written serializes the current settings through toJSON, so whole sets can be
 * compared with JSONObject.similar against OTHER or the defaults.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringWriter;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.json.JSONWriter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Program > Preferences: the settings edited, applied to the diagram and kept in the file. */
class PreferencesTest extends GuiTest {
	/** Every setting away from its default. */
	private static final String OTHER = "{\"marginLeft\":61,\"marginRight\":62,\"marginTop\":23,\"marginBottom\":24,"
			+ "\"marginInner\":4,\"rowMinXGap\":100,\"rowMinYGap\":7,\"showRowNos\":true,\"timelineThickness\":8,"
			+ "\"timelineShowAges\":false,\"eventThickness\":2.5,\"stackEvents\":false,\"eventAlign\":\"LEFT\","
			+ "\"curveConnections\":true,\"bezierCtrlX\":0.3,\"bezierCtrlY\":0.4,\"waveAmplitude\":6,\"waveLength\":11,"
			+ "\"helixAmplitude\":7,\"helixPitch\":12,\"arrowLength\":21,\"arrowTail\":9,\"arrowWidth\":8,\"dotMark\":1.5,"
			+ "\"dotGap\":2.5,\"dashMark\":7,\"dashGap\":5,\"dotDashMark1\":2,\"dotDashGap1\":4,\"dotDashMark2\":8,"
			+ "\"dotDashGap2\":4.5,\"missingDescription\":false,\"missingLinks\":false,\"missingTags\":false,"
			+ "\"missingCnName\":false,\"missingCnTags\":3,\"missingEmptyRows\":false,\"missingStats\":false,"
			+ "\"savePrefs\":true,\"logToConsole\":true,\"iconsPath\":\"/tmp/icons\","
			+ "\"timeAxisFont\":{\"name\":\"Serif\",\"style\":1,\"size\":13},\"tlNameFont\":{\"name\":\"Monospaced\",\"style\":2,\"size\":14},"
			+ "\"tlAgeFont\":{\"name\":\"Serif\",\"style\":3,\"size\":8},\"tlSegmentFont\":{\"name\":\"Dialog\",\"style\":1,\"size\":11},"
			+ "\"eventNameFont\":{\"name\":\"Serif\",\"style\":0,\"size\":15},\"titlesFont\":{\"name\":\"Dialog\",\"style\":0,\"size\":20},"
			+ "\"rowLabelsFont\":{\"name\":\"Monospaced\",\"style\":1,\"size\":9},\"connectionFont\":{\"name\":\"Serif\",\"style\":0,\"size\":12},"
			+ "\"untimedNameFont\":{\"name\":\"Dialog\",\"style\":2,\"size\":13},"
			+ "\"palette\":[{\"name\":\"Black\",\"colour\":\"0xff000000\"},{\"name\":\"Teal\",\"colour\":\"0xff008080\"}]}";
	/**
	 * The window object itself: it is searched for controls and read for the stored values.
	 */
	private Preferences prefs;

	@BeforeEach
	void start() {
		prefs = gui.getPreferences();
	}

	private Preferences openWindow() {
		menu(gui, "Preferences");
		return waitForWindow(Preferences.class);
	}

	private JTextField field(String name) {
		// Fields are found by component name. An unknown name makes get throw
		// NoSuchElementException.
		return find(prefs, JTextField.class).stream().filter(f -> name.equals(f.getName())).findFirst().get();
	}

	private void type(String name, String text) {
		onEdt(() -> field(name).setText(text));
	}

	/** Presses the button later on the event thread, so a dialog it opens can be answered. */
	private static void press(Container c, String text) {
		AbstractButton b = find(c, AbstractButton.class).stream().filter(x -> text.equals(x.getText())).findFirst().get();
		// invokeLater returns at once, which leaves the test thread free to answer any modal
		// dialog the click opens. A click made inside onEdt would block until that dialog closed.
		SwingUtilities.invokeLater(b::doClick);
	}


	/**
	 * File > Save As to a new file. GuiTestSupport.saveAs looks for the file after approving the
	 * chooser, so it can take the saved message for the overwrite question.
	 */
	private void saveNew(File f) {
		menu(gui, "Save As ...");
		chooseFile(f);
		assertEquals("Output File: Data written to file", answer(JOptionPane.OK_OPTION));
	}

	/**
	 * Wraps the toJSON output in an outer object, as in a saved file, and returns its preferences
	 * member.
	 */
	private JSONObject written() {
		StringWriter out = new StringWriter();
		JSONWriter w = new JSONWriter(out).object();
		prefs.toJSON(w);
		w.endObject();
		return new JSONObject(out.toString()).getJSONObject("preferences");
	}

	private int paletteRows() {
		// The row count of the first table in the window, the palette list.
		return onEdt(() -> find(prefs, JTable.class).get(0).getRowCount());
	}

	@Test
	void okRedrawsWithTheSettingsTheFileKeepsThemAndNewFileResetsThem() {
		open(gui, SAMPLE);
		paint(gui);
		Event ev = gui.getInput().getEventData().getEventByName("First mill built");
		// Height of a painted name before the font size is changed.
		double nameHeight = ev.getNameBounds().getHeight();
		openWindow();
		type("Left", "80");
		type("Event names font size", "16");
		type("Timeline thickness", "9");
		type("Arrow length", "30");
		// OK stores the values, hides the window and marks the data unsaved.
		press(prefs, "OK");
		idle();
		assertFalse(onEdt(prefs::isVisible));
		assertTrue(unsaved(gui));
		assertEquals(80, prefs.getMarginLeft());
		assertEquals(16, prefs.getEventNameFont().getSize());
		assertEquals(9, prefs.getTimelineThickness());
		assertEquals(30, prefs.getArrowLength());
		paint(gui);
		assertTrue(ev.getNameBounds().getHeight() > nameHeight);
		// The left margin of 80 puts the timeline's name at x 80 or beyond.
		assertTrue(gui.getInput().getEventData().getEventByName("Mill Company").getNameBounds().getX() >= 80);

		File out = tmp.resolve("prefs.json").toFile();
		// The settings are saved in the file. New File resets the margin to 50, and reopening the
		// file restores 80.
		saveNew(out);
		menu(gui, "New File ...");
		idle();
		assertEquals(50, prefs.getMarginLeft());
		open(gui, out);
		assertEquals(80, prefs.getMarginLeft());
		assertEquals(16, prefs.getEventNameFont().getSize());
		assertEquals(9, prefs.getTimelineThickness());
		assertEquals(30, prefs.getArrowLength());

		menu(gui, "New File ...");
		idle();
		assertEquals(50, prefs.getMarginLeft());
		// The defaults after New File are margin 50, event name size 11, timeline thickness 5 and
		// arrow length 20, and the Left field shows 50 as well.
		assertEquals(11, prefs.getEventNameFont().getSize());
		assertEquals(5, prefs.getTimelineThickness());
		assertEquals(20, prefs.getArrowLength());
		assertEquals("50", onEdt(() -> field("Left").getText()));
	}

	@Test
	void aColourAddedInPreferencesCanBeChosenInAnEditorAtOnce() {
		open(gui, SAMPLE);
		openWindow();
		AbstractButton add = find(prefs, AbstractButton.class).stream().filter(b -> "Add ...".equals(b.getText()))
				.findFirst().get();
		// The name field sits in the same container as the Add button.
		JTextField name = find(add.getParent(), JTextField.class).get(0);
		onEdt(() -> name.setText("Red"));
		// Red is already in the palette, so adding it is refused with a message.
		press(prefs, "Add ...");
		assertEquals("Type a name that is not in the palette yet.", answer(JOptionPane.OK_OPTION));
		onEdt(() -> name.setText("Teal"));
		press(prefs, "Add ...");
		JColorChooser chooser = waitFor(JColorChooser.class);
		Color teal = new Color(0x008080);
		onEdt(() -> chooser.setColor(teal));
		press(SwingUtilities.getWindowAncestor(chooser), "OK");
		idle();
		// The palette had eight rows, and Teal makes nine.
		assertEquals(9, paletteRows());
		assertTrue(unsaved(gui));

		menu(gui, "New Connection ...");
		ConnectionEditor editor = waitForWindow(ConnectionEditor.class);
		// Sends the activation a window gets when focused. After it, the editor's palette table
		// holds Teal at index 8, its last row.
		onEdt(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_ACTIVATED)));
		// the user picks the new colour in the editor's palette table
		javax.swing.JTable table = find(editor.colorPanel, javax.swing.JTable.class).get(0);
		onEdt(() -> table.setRowSelectionInterval(8, 8));
		assertEquals(teal, onEdt(() -> editor.colorPanel.getSelectedPaletteColor().getColor()));
	}

	@Test
	void aValueThatIsNotANumberOrADashOfNoLengthIsRefusedAndCancelShowsTheStoredValues() {
		open(gui, SAMPLE);
		openWindow();
		type("Left", "80");
		// 4o and x are not numbers, and a dash gap of 0 has no length. Left = 80 is valid.
		type("Arrow length", "4o");
		type("Bézier control X", "x");
		type("Dash gap", "0");
		press(prefs, "Apply");
		String msg = answer(JOptionPane.OK_OPTION);
		assertTrue(msg.contains("Arrow length") && msg.contains("Bézier control X") && msg.contains("Dash gap"), msg);
		assertFalse(msg.contains("Left"), msg);
		// One bad value refuses the whole Apply. Even the valid Left is not stored, and nothing is
		// marked unsaved.
		idle();
		assertEquals(50, prefs.getMarginLeft());
		assertEquals(20, prefs.getArrowLength());
		assertEquals(4f, prefs.getNewDashGap());
		assertFalse(unsaved(gui));
		// Cancel puts the stored values back into the fields, so 50 and 20 replace the typed 80
		// and 4o.
		press(prefs, "Cancel");
		idle();
		assertEquals("50", onEdt(() -> field("Left").getText()));
		assertEquals("20", onEdt(() -> field("Arrow length").getText()));
	}

	@Test
	void defaultsAreTheDocumentedOnes() {
		JSONObject d = written();
		JSONObject expected = new JSONObject("{\"marginLeft\":50,\"marginRight\":50,\"marginTop\":20,\"marginBottom\":20,"
				+ "\"marginInner\":3,\"rowMinXGap\":365,\"rowMinYGap\":5,\"showRowNos\":false,\"timelineThickness\":5,"
				+ "\"timelineShowAges\":true,\"eventThickness\":1,\"stackEvents\":true,\"eventAlign\":\"CENTRE\","
				+ "\"curveConnections\":false,\"bezierCtrlX\":0.1,\"bezierCtrlY\":0.2,\"waveAmplitude\":5,\"waveLength\":10,"
				+ "\"helixAmplitude\":5,\"helixPitch\":10,\"arrowLength\":20,\"arrowTail\":5,\"arrowWidth\":6,\"dotMark\":1,"
				+ "\"dotGap\":3,\"dashMark\":6,\"dashGap\":4,\"dotDashMark1\":1,\"dotDashGap1\":3,\"dotDashMark2\":6,"
				+ "\"dotDashGap2\":3,\"missingDescription\":true,\"missingLinks\":true,\"missingTags\":true,"
				+ "\"missingCnName\":true,\"missingCnTags\":1,\"missingEmptyRows\":true,\"missingStats\":true,"
				+ "\"savePrefs\":true,\"logToConsole\":false}");
		// Only the keys of expected are copied from the written object. Fonts, the palette and the
		// icons path are therefore checked separately below.
		JSONObject written = new JSONObject(d, expected.keySet().toArray(new String[0]));
		assertTrue(expected.similar(written), written.toString());
		assertEquals("SansSerif", prefs.getTitlesFont().getName());
		assertEquals(16, prefs.getTitlesFont().getSize());
		assertEquals("Black", prefs.getPalette().getColorName(0));
		assertEquals(System.getProperty("user.home"), prefs.getIconsPath());
	}

	@Test
	void everySettingRoundTripsThroughTheFileAndTheControls() {
		open(gui, SAMPLE);
		JSONObject other = new JSONObject(OTHER);
		// Settings are loaded on the event thread, since prefs is a Swing window.
		onEdt(() -> prefs.readJSON(other));
		File out = tmp.resolve("all.json").toFile();
		saveNew(out);
		menu(gui, "New File ...");
		idle();
		// New File brings back the default palette of eight colours. Opening the saved file then
		// restores its two.
		assertEquals(8, paletteRows());
		open(gui, out);
		assertTrue(other.similar(written()), written().toString());
		assertEquals(2, paletteRows());
		// every control shows its setting: Apply stores them unchanged
		openWindow();
		// Apply with no edits must store the same values. This holds only if every control shows
		// exactly its setting, fractions such as 2.5 included.
		press(prefs, "Apply");
		idle();
		assertTrue(other.similar(written()), written().toString());
	}
}
