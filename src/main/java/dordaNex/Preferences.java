/*
 * Holds every drawing, report and file setting twice: as stored fields, which the getters, toJSON
 * and readJSON use, and as one Swing control per field in a tabbed window. loadControls copies the
 * stored values into the controls. okApply checks every number field, then copies the controls
 * back, marks the file unsaved and redraws through ourGUI. Cancel and closing the window call
 * loadControls to drop edits not yet applied. The palette is the exception: Add and Change Colour
 * edit the stored Palette at once and refresh its table.
 */
package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * The settings window (Program > Preferences) and the store of every drawing, report and file
 * setting. TimePanel reads the getters on every paint. The settings are saved in the file.
 */
class Preferences extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * The main window. okApply and the palette edits mark its file unsaved through it, and redraw
	 * asks it for the time panel, the range and the pan limits.
	 */
	protected CDgui ourGUI;

	/**
	 * The stored settings, used by the getters, toJSON and readJSON. The controls below reach them
	 * only through okApply and are refilled from them by loadControls.
	 */
	private int marginLeft, marginRight, marginTop, marginBottom, marginInner;
	private int rowMinYGap, rowMinXGap;
	private boolean showRowNos;
	private int timelineThickness;
	private boolean timelineShowAges;
	private float eventThickness;
	private boolean stackEvents;
	/**
	 * toJSON writes this by its constant name and readJSON reads it back with optEnum, so renaming
	 * an Align constant makes older files keep the current alignment.
	 */
	private TimePanel.Align eventAlign;
	private Font timeAxisFont, tlNameFont, tlAgeFont, tlSegmentFont, eventNameFont, titlesFont,
			rowLabelsFont, connectionFont, untimedNameFont;
	private boolean curveConnections;
	/**
	 * These are fractions of the line length, going by the control tips: 0.1 along and 0.2 across
	 * by default.
	 */
	private double bezierCtrlX, bezierCtrlY;
	private int waveAmplitude, waveLength, helixAmplitude, helixPitch;
	private int arrowLength, arrowTail, arrowWidth;
	/**
	 * Dash lengths in pixels; okApply refuses a typed value at or below 0 before anything is
	 * stored.
	 */
	private float dotMark, dotGap, dashMark, dashGap, dotDashMark1, dotDashGap1, dotDashMark2, dotDashGap2;
	private boolean missingDescription, missingLinks, missingTags, missingCnName, missingEmptyRows, missingStats;
	/**
	 * Connections with fewer tags than this are reported. With the default 1, only connections
	 * without any tag fall under it.
	 */
	private int missingCnTags;
	private boolean savePrefs, logToConsole;
	/**
	 * Starts as the user's home folder. resetToDefaults leaves it alone, so only OK, Apply,
	 * readJSON and setIconsPath replace it.
	 */
	private String iconsPath = System.getProperty("user.home");
	/**
	 * resetToDefaults and readJSON replace the whole object, while addColor and changeColor edit
	 * it in place. After a replacement, palettePanel must be refreshed before it shows the new
	 * palette.
	 */
	private Palette palette;

	// The controls, one per setting. OK and Apply store them; Cancel shows the stored values again.
	/** Number fields that OK and Apply check: whole numbers, decimals and dash lengths (above 0). */
	private ArrayList<JTextField> wholeFields = new ArrayList<JTextField>();
	/**
	 * addNumber fills these lists while the constructor builds the groups. okApply parses exactly
	 * the fields in them, so a number field left out of every list is never checked before it is
	 * parsed.
	 */
	private ArrayList<JTextField> decimalFields = new ArrayList<JTextField>();
	private ArrayList<JTextField> dashFields = new ArrayList<JTextField>();
	/**
	 * Read once, when the window is built. It must stay declared above the FontControls fields, as
	 * must wholeFields, because field initializers run in textual order and the FontControls
	 * constructor uses both.
	 */
	private String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	/**
	 * The column count only sets the preferred width, not how much text a field accepts.
	 */
	private JTextField marginLeftField = new JTextField(5);
	private JTextField marginRightField = new JTextField(5);
	private JTextField marginTopField = new JTextField(5);
	private JTextField marginBottomField = new JTextField(5);
	private JTextField marginInnerField = new JTextField(5);
	private JTextField rowMinYGapField = new JTextField(5);
	private JTextField rowMinXGapField = new JTextField(5);
	private JCheckBox showRowNosBox = new JCheckBox();
	private JTextField timelineThicknessField = new JTextField(5);
	private JCheckBox timelineShowAgesBox = new JCheckBox();
	private JTextField eventThicknessField = new JTextField(5);
	private JCheckBox stackEventsBox = new JCheckBox();
	/**
	 * Offers every Align constant, in declaration order.
	 */
	private JComboBox<TimePanel.Align> eventAlignCombo = new JComboBox<TimePanel.Align>(TimePanel.Align.values());
	/**
	 * Each one builds its own family, style and size controls and adds its size field to
	 * wholeFields when constructed.
	 */
	private FontControls timeAxisControls = new FontControls("Time axis");
	private FontControls tlNameControls = new FontControls("Timeline names");
	private FontControls tlAgeControls = new FontControls("Ages");
	private FontControls tlSegmentControls = new FontControls("Segments");
	private FontControls eventNameControls = new FontControls("Event names");
	private FontControls titlesControls = new FontControls("Titles");
	private FontControls rowLabelsControls = new FontControls("Row numbers");
	private FontControls connectionControls = new FontControls("Connection names");
	private FontControls untimedNameControls = new FontControls("Untimed events");
	private JCheckBox curveConnectionsBox = new JCheckBox();
	private JTextField bezierCtrlXField = new JTextField(5);
	private JTextField bezierCtrlYField = new JTextField(5);
	private JTextField waveAmplitudeField = new JTextField(5);
	private JTextField waveLengthField = new JTextField(5);
	private JTextField helixAmplitudeField = new JTextField(5);
	private JTextField helixPitchField = new JTextField(5);
	private JTextField arrowLengthField = new JTextField(5);
	private JTextField arrowTailField = new JTextField(5);
	private JTextField arrowWidthField = new JTextField(5);
	private JTextField dotMarkField = new JTextField(5);
	private JTextField dotGapField = new JTextField(5);
	private JTextField dashMarkField = new JTextField(5);
	private JTextField dashGapField = new JTextField(5);
	private JTextField dotDashMark1Field = new JTextField(5);
	private JTextField dotDashGap1Field = new JTextField(5);
	private JTextField dotDashMark2Field = new JTextField(5);
	private JTextField dotDashGap2Field = new JTextField(5);
	private JCheckBox missingDescriptionBox = new JCheckBox();
	private JCheckBox missingLinksBox = new JCheckBox();
	private JCheckBox missingTagsBox = new JCheckBox();
	private JCheckBox missingCnNameBox = new JCheckBox();
	private JTextField missingCnTagsField = new JTextField(5);
	private JCheckBox missingEmptyRowsBox = new JCheckBox();
	private JCheckBox missingStatsBox = new JCheckBox();
	private JCheckBox savePrefsBox = new JCheckBox();
	private JCheckBox logToConsoleBox = new JCheckBox();
	/**
	 * Can be typed into by hand as well as filled through Browse; okApply stores whatever text it
	 * holds.
	 */
	private JTextField iconsPathField = new JTextField(30);
	private JButton iconsBrowseButton = new JButton("Browse ...");
	/** Swatch and name of each palette colour, in palette order; nothing is selected at first. */
	private PaletteColorPanel palettePanel = new PaletteColorPanel(new Palette(), "");
	/**
	 * addColor trims its text and clears it after a colour has been added.
	 */
	private JTextField newColorNameField = new JTextField(15);
	private JButton addColorButton = new JButton("Add ...");
	private JButton changeColorButton = new JButton("Change Colour ...");
	private JButton buttonOK = new JButton("OK");
	private JButton buttonCancel = new JButton("Cancel");
	private JButton buttonApply = new JButton("Apply");
	/**
	 * One border object shared by every panel that group() makes.
	 */
	private LineBorder panelsBorder = new LineBorder(Color.lightGray, 3);

	/**
	 * Builds the window with the default settings. No file or time panel exists yet.
	 * @param mainGUI main window
	 */
	Preferences(CDgui mainGUI) {
		ourGUI = mainGUI;
		setTitle("Preferences");
		// The window is hidden rather than disposed, so the same window, with its stored settings
		// and controls, is shown again each time it opens.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Closing the window drops the changes not yet applied, as Cancel does.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				loadControls();
			}
		});

		// Each group is a GridBag panel. Every addNumber or addControl call appends one
		// label-and-control line, in the order written here.
		JPanel margins = group("Margins");
		addNumber(margins, "Left", marginLeftField, wholeFields, "Pixels left of the diagram");
		addNumber(margins, "Right", marginRightField, wholeFields, "Pixels right of the diagram");
		addNumber(margins, "Top", marginTopField, wholeFields, "Pixels above the first row");
		addNumber(margins, "Bottom", marginBottomField, wholeFields, "Pixels below the time axis");
		addNumber(margins, "Inner", marginInnerField, wholeFields, "Pixels inside the name boxes");
		JPanel rows = group("Rows");
		addNumber(rows, "Gap between rows", rowMinYGapField, wholeFields, "Pixels between two rows");
		addNumber(rows, "Gap in a row (days)", rowMinXGapField, wholeFields,
				"Days kept free between two events placed in the same row");
		addControl(rows, "Show row numbers", showRowNosBox, "Draw the row numbers at the left");

		JPanel timelines = group("Timelines and Events");
		addNumber(timelines, "Timeline thickness", timelineThicknessField, wholeFields, "Pixels");
		addControl(timelines, "Show ages", timelineShowAgesBox, "Draw the ages above timelines and segments");
		// okApply parses this as a double and stores it narrowed to float, so 1.5 is kept and
		// shown back as 1.5.
		addNumber(timelines, "Event line thickness", eventThicknessField, decimalFields, "Pixels");
		addControl(timelines, "Stack events", stackEventsBox,
				"Move overlapping timeline event names down");
		addControl(timelines, "Event name alignment", eventAlignCombo, "Alignment of names with several lines");

		JPanel fonts = group("Fonts");
		// Every font line shares this tip; the FontControls panel itself is the control on the
		// line.
		String fontTip = "Family, style and size";
		addControl(fonts, "Time axis", timeAxisControls, fontTip);
		addControl(fonts, "Timeline names", tlNameControls, fontTip);
		addControl(fonts, "Ages", tlAgeControls, fontTip);
		addControl(fonts, "Segments", tlSegmentControls, fontTip);
		addControl(fonts, "Event names", eventNameControls, fontTip);
		addControl(fonts, "Titles", titlesControls, fontTip);
		addControl(fonts, "Row numbers", rowLabelsControls, fontTip);
		addControl(fonts, "Connection names", connectionControls, fontTip);
		addControl(fonts, "Untimed events", untimedNameControls, fontTip);

		JPanel curves = group("New Connections");
		addControl(curves, "Curved", curveConnectionsBox, "New connections are curved");
		// These are decimal fields: negative values pass the check, and only text that is not a
		// number is refused.
		addNumber(curves, "Bézier control X", bezierCtrlXField, decimalFields,
				"Control point along the line, in line lengths");
		addNumber(curves, "Bézier control Y", bezierCtrlYField, decimalFields,
				"Control point across the line, in line lengths");
		JPanel lines = group("Lines and Arrows");
		addNumber(lines, "Wave amplitude", waveAmplitudeField, wholeFields, "Pixels");
		addNumber(lines, "Wave length", waveLengthField, wholeFields, "Pixels");
		addNumber(lines, "Helix amplitude", helixAmplitudeField, wholeFields, "Pixels");
		addNumber(lines, "Helix pitch", helixPitchField, wholeFields, "Pixels");
		addNumber(lines, "Arrow length", arrowLengthField, wholeFields, "Pixels");
		addNumber(lines, "Arrow tail", arrowTailField, wholeFields, "Pixels");
		addNumber(lines, "Arrow half width", arrowWidthField, wholeFields, "Pixels");
		JPanel dashes = group("Dashes");
		String dashTip = "Pixels, above 0";
		// okApply refuses these dash fields unless they are above 0, unlike the other decimal
		// fields.
		addNumber(dashes, "Dot mark", dotMarkField, dashFields, dashTip);
		addNumber(dashes, "Dot gap", dotGapField, dashFields, dashTip);
		addNumber(dashes, "Dash mark", dashMarkField, dashFields, dashTip);
		addNumber(dashes, "Dash gap", dashGapField, dashFields, dashTip);
		addNumber(dashes, "Dot-dash first mark", dotDashMark1Field, dashFields, dashTip);
		addNumber(dashes, "Dot-dash first gap", dotDashGap1Field, dashFields, dashTip);
		addNumber(dashes, "Dot-dash second mark", dotDashMark2Field, dashFields, dashTip);
		addNumber(dashes, "Dot-dash second gap", dotDashGap2Field, dashFields, dashTip);

		JPanel missing = group("Missing MetaData Report");
		addControl(missing, "Missing descriptions", missingDescriptionBox, "Report items without a description");
		addControl(missing, "Missing links", missingLinksBox, "Report items without links, and duplicate links");
		addControl(missing, "Missing tags", missingTagsBox, "Report items without tags");
		addControl(missing, "Unnamed connections", missingCnNameBox, "Report connections without a name");
		addNumber(missing, "Connections with fewer tags than", missingCnTagsField, wholeFields, "0 reports none");
		addControl(missing, "Empty rows", missingEmptyRowsBox, "Report the empty rows");
		addControl(missing, "Statistics", missingStatsBox, "Count the items with missing metadata");

		JPanel general = group("General");
		addControl(general, "Save preferences in the file", savePrefsBox,
				"Write these settings into the file when it is saved");
		addControl(general, "Log to console", logToConsoleBox, "Copy log lines to the console");
		// Zero gaps keep the field and its Browse button together as one control on the line.
		JPanel icons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		icons.add(iconsPathField);
		icons.add(iconsBrowseButton);
		addControl(general, "Icons folder", icons, "Folder searched for icons that are not found by their path");
		iconsBrowseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser starts in the folder typed in the field.
				JFileChooser iconsChooser = new JFileChooser(iconsPathField.getText());
				iconsChooser.setDialogTitle("Icons Folder");
				iconsChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				// Only an approved choice changes the field. The stored path still waits for OK or
				// Apply.
				if (iconsChooser.showOpenDialog(Preferences.this) == JFileChooser.APPROVE_OPTION) {
					iconsPathField.setText(iconsChooser.getSelectedFile().getAbsolutePath());
				}
			}
		});

		// The palette is changed at once: a colour added here can be chosen in the editors.
		JPanel paletteButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		paletteButtons.add(new JLabel("New colour name:"));
		newColorNameField.setToolTipText("Name of the colour to add");
		paletteButtons.add(newColorNameField);
		addColorButton.setToolTipText("Choose the new colour and add it to the palette");
		paletteButtons.add(addColorButton);
		changeColorButton.setToolTipText("Choose another colour for the selected name");
		paletteButtons.add(changeColorButton);
		addColorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addColor();
			}
		});
		changeColorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeColor();
			}
		});
		// No OK-bound control lives on this tab: the palette table fills the centre and the add
		// and change buttons sit below it.
		JPanel paletteTab = new JPanel(new BorderLayout());
		paletteTab.add(palettePanel, BorderLayout.CENTER);
		paletteTab.add(paletteButtons, BorderLayout.PAGE_END);

		buttonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// OK closes only when okApply stored everything. After a refusal the window stays
				// open and the typed values remain for correction.
				if (okApply()) {
					setVisible(false);
				}
			}
		});
		buttonApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Apply stores and redraws but leaves the window open. Its result is not needed
				// here, because okApply has already shown any refusal.
				okApply();
			}
		});
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The stored values go back into the controls before the window hides, so the next
				// opening shows no discarded edits. Palette edits made meanwhile stay.
				loadControls();
				setVisible(false);
			}
		});
		JPanel okPanel = new JPanel();
		okPanel.add(buttonOK);
		okPanel.add(buttonCancel);
		okPanel.add(buttonApply);

		JTabbedPane tabbedPane = new JTabbedPane();
		// The Layout tab stacks margins and rows, and Connections stacks three groups; tab() keeps
		// each tab's groups at the top.
		tabbedPane.addTab("Layout", tab(margins, rows));
		tabbedPane.addTab("Timelines and Events", tab(timelines));
		tabbedPane.addTab("Fonts", tab(fonts));
		tabbedPane.addTab("Connections", tab(curves, lines, dashes));
		tabbedPane.addTab("Reports", tab(missing));
		tabbedPane.addTab("General", tab(general));
		tabbedPane.addTab("Palette", paletteTab);
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
		add(okPanel, BorderLayout.PAGE_END);

		// Fills the stored values, the controls and the palette table before pack sizes the window
		// to its contents. The redraw is skipped because okApply is not involved.
		resetToDefaults();
		pack();
	}

	/** Family, style and size of one font. */
	private class FontControls extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Lists this machine's font families. showFont may append a family that a file names but
		 * this machine lacks.
		 */
		private JComboBox<String> family = new JComboBox<String>(new DefaultComboBoxModel<String>(fontFamilies));
		/** Indexed by the Font style: PLAIN, BOLD, ITALIC, BOLD + ITALIC. */
		private JComboBox<String> style = new JComboBox<String>(new String[] {"Plain", "Bold", "Italic", "Bold Italic"});
		/**
		 * This field is in wholeFields, so okApply checks the size as a whole number before
		 * chosenFont parses it.
		 */
		private JTextField size = new JTextField(3);

		FontControls(String label) {
			// No gaps, so the three controls read as one unit on their Fonts line.
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			// Sized by this text, rather than by measuring every family name for every layout.
			family.setPrototypeDisplayValue("Family name of a font");
			// This name appears in okApply's error list, e.g. "Time axis font size: not a whole
			// number."
			size.setName(label + " font size");
			wholeFields.add(size);
			add(family);
			add(style);
			add(size);
		}
		/**
		 * loadControls calls this for each of the nine fonts.
		 */
		void showFont(Font f) {
			// A family this machine lacks (from another machine's file) is kept as it is.
			if (((DefaultComboBoxModel<String>) family.getModel()).getIndexOf(f.getName()) < 0) {
				family.addItem(f.getName());
			}
			family.setSelectedItem(f.getName());
			// Font styles run from 0 to 3 (PLAIN, BOLD, ITALIC, BOLD|ITALIC), so the style is also
			// the combo index. For example, BOLD|ITALIC = 3 selects "Bold Italic".
			style.setSelectedIndex(f.getStyle());
			size.setText(String.valueOf(f.getSize()));
		}
		/**
		 * whole() throws on a size that is not a whole number, so this is only called after
		 * okApply's checks have passed.
		 */
		Font chosenFont() {
			return new Font((String) family.getSelectedItem(), style.getSelectedIndex(), whole(size));
		}
	}

	/** A titled group of labelled controls, one per line. */
	private JPanel group(String title) {
		JPanel group = new JPanel(new GridBagLayout());
		group.setBorder(new TitledBorder(panelsBorder, title, TitledBorder.LEFT, TitledBorder.TOP));
		return group;
	}

	/** Adds a line to the group: the label on the left, the control on the right. */
	private void addControl(JPanel group, String label, JComponent control, String tip) {
		JLabel name = new JLabel(label + ": ", SwingConstants.RIGHT);
		name.setToolTipText(tip);
		control.setToolTipText(tip);
		GridBagConstraints c = new GridBagConstraints();
		// Each line adds two components, so half the count is the next row. Before the third line
		// the panel holds 4 components, which gives gridy 2.
		c.gridy = group.getComponentCount() / 2;
		c.insets = new Insets(1, 5, 1, 5);
		// Labels line up on the right edge of their column, next to the controls.
		c.anchor = GridBagConstraints.LINE_END;
		group.add(name, c);
		// The control goes in column 1 and gets all the extra width. It is anchored at the start
		// and, with the default fill, is not stretched.
		c.gridx = 1;
		c.weightx = 1;
		c.anchor = GridBagConstraints.LINE_START;
		group.add(control, c);
	}

	/** A tab holding the groups one under the other, at its top. */
	private static JPanel tab(JComponent... groups) {
		Box box = Box.createVerticalBox();
		for (JComponent group : groups) {
			box.add(group);
		}
		JPanel tab = new JPanel(new BorderLayout());
		// PAGE_START keeps the stacked groups at their preferred height at the top, rather than
		// spread over a tall tab.
		tab.add(box, BorderLayout.PAGE_START);
		return tab;
	}

	/** Adds a number field, checked by OK and Apply as a number of that kind. */
	private void addNumber(JPanel group, String label, JTextField field, ArrayList<JTextField> kind, String tip) {
		// okApply uses this name as the start of the field's error line.
		field.setName(label);
		kind.add(field);
		addControl(group, label, field, tip);
	}

	/**
	 * Trims before parsing, so " 12 " reads as 12; any other text that is not an integer throws
	 * NumberFormatException.
	 */
	private static int whole(JTextField field) {
		return Integer.parseInt(field.getText().trim());
	}

	/**
	 * Trims as whole() does, and accepts any form Double.parseDouble takes, such as "2.5" or
	 * "1e1".
	 */
	private static double decimal(JTextField field) {
		return Double.parseDouble(field.getText().trim());
	}

	/** Shows the stored settings in the controls; the palette table has its own refresh. */
	private void loadControls() {
		// Copies each stored setting into its control. Numbers become text: marginLeft 50 shows as
		// "50", and the float dotMark 1 as "1.0".
		marginLeftField.setText(String.valueOf(marginLeft));
		marginRightField.setText(String.valueOf(marginRight));
		marginTopField.setText(String.valueOf(marginTop));
		marginBottomField.setText(String.valueOf(marginBottom));
		marginInnerField.setText(String.valueOf(marginInner));
		rowMinYGapField.setText(String.valueOf(rowMinYGap));
		rowMinXGapField.setText(String.valueOf(rowMinXGap));
		showRowNosBox.setSelected(showRowNos);
		timelineThicknessField.setText(String.valueOf(timelineThickness));
		timelineShowAgesBox.setSelected(timelineShowAges);
		eventThicknessField.setText(String.valueOf(eventThickness));
		stackEventsBox.setSelected(stackEvents);
		eventAlignCombo.setSelectedItem(eventAlign);
		// showFont may add an unknown family to a combo, so loading a file's fonts can lengthen
		// the family lists.
		timeAxisControls.showFont(timeAxisFont);
		tlNameControls.showFont(tlNameFont);
		tlAgeControls.showFont(tlAgeFont);
		tlSegmentControls.showFont(tlSegmentFont);
		eventNameControls.showFont(eventNameFont);
		titlesControls.showFont(titlesFont);
		rowLabelsControls.showFont(rowLabelsFont);
		connectionControls.showFont(connectionFont);
		untimedNameControls.showFont(untimedNameFont);
		curveConnectionsBox.setSelected(curveConnections);
		bezierCtrlXField.setText(String.valueOf(bezierCtrlX));
		bezierCtrlYField.setText(String.valueOf(bezierCtrlY));
		waveAmplitudeField.setText(String.valueOf(waveAmplitude));
		waveLengthField.setText(String.valueOf(waveLength));
		helixAmplitudeField.setText(String.valueOf(helixAmplitude));
		helixPitchField.setText(String.valueOf(helixPitch));
		arrowLengthField.setText(String.valueOf(arrowLength));
		arrowTailField.setText(String.valueOf(arrowTail));
		arrowWidthField.setText(String.valueOf(arrowWidth));
		dotMarkField.setText(String.valueOf(dotMark));
		dotGapField.setText(String.valueOf(dotGap));
		dashMarkField.setText(String.valueOf(dashMark));
		dashGapField.setText(String.valueOf(dashGap));
		dotDashMark1Field.setText(String.valueOf(dotDashMark1));
		dotDashGap1Field.setText(String.valueOf(dotDashGap1));
		dotDashMark2Field.setText(String.valueOf(dotDashMark2));
		dotDashGap2Field.setText(String.valueOf(dotDashGap2));
		missingDescriptionBox.setSelected(missingDescription);
		missingLinksBox.setSelected(missingLinks);
		missingTagsBox.setSelected(missingTags);
		missingCnNameBox.setSelected(missingCnName);
		missingCnTagsField.setText(String.valueOf(missingCnTags));
		missingEmptyRowsBox.setSelected(missingEmptyRows);
		missingStatsBox.setSelected(missingStats);
		savePrefsBox.setSelected(savePrefs);
		logToConsoleBox.setSelected(logToConsole);
		iconsPathField.setText(iconsPath);
	}

	/**
	 * OK and Apply: checks every number first and stores nothing when one is refused. Otherwise
	 * stores all controls, redraws the diagram and marks the file unsaved, since the settings are
	 * saved in it.
	 * @return whether the settings were stored
	 */
	private boolean okApply() {
		// Collects every problem into one message, one per line, instead of stopping at the first.
		String errorMsg = "";
		for (JTextField f : wholeFields) {
			try {
				// Parsed only as a test; the value is read again below once all fields have
				// passed.
				whole(f);
			} catch (NumberFormatException n) {
				errorMsg = errorMsg + "\n" + f.getName() + ": not a whole number.";
			}
		}
		for (JTextField f : decimalFields) {
			try {
				decimal(f);
			} catch (NumberFormatException n) {
				errorMsg = errorMsg + "\n" + f.getName() + ": not a number.";
			}
		}
		// A dash array of zero lengths cannot be drawn.
		for (JTextField f : dashFields) {
			try {
				// The check is written as !(x > 0) so that NaN, which compares false, is refused
				// along with 0 and negative values.
				if (!(decimal(f) > 0)) {
					errorMsg = errorMsg + "\n" + f.getName() + ": must be more than 0.";
				}
			} catch (NumberFormatException n) {
				errorMsg = errorMsg + "\n" + f.getName() + ": not a number.";
			}
		}
		if (!errorMsg.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"Please correct the following errors or cancel the changes:" + errorMsg);
			// Nothing has been stored yet, so a refusal leaves every setting as it was.
			return false;
		}
		// From here on every parse succeeds, since each field read below is in one of the checked
		// lists.
		marginLeft = whole(marginLeftField);
		marginRight = whole(marginRightField);
		marginTop = whole(marginTopField);
		marginBottom = whole(marginBottomField);
		marginInner = whole(marginInnerField);
		rowMinYGap = whole(rowMinYGapField);
		rowMinXGap = whole(rowMinXGapField);
		showRowNos = showRowNosBox.isSelected();
		timelineThickness = whole(timelineThicknessField);
		timelineShowAges = timelineShowAgesBox.isSelected();
		// Parsed as a double, then narrowed to float for storage.
		eventThickness = (float) decimal(eventThicknessField);
		stackEvents = stackEventsBox.isSelected();
		eventAlign = (TimePanel.Align) eventAlignCombo.getSelectedItem();
		timeAxisFont = timeAxisControls.chosenFont();
		tlNameFont = tlNameControls.chosenFont();
		tlAgeFont = tlAgeControls.chosenFont();
		tlSegmentFont = tlSegmentControls.chosenFont();
		eventNameFont = eventNameControls.chosenFont();
		titlesFont = titlesControls.chosenFont();
		rowLabelsFont = rowLabelsControls.chosenFont();
		connectionFont = connectionControls.chosenFont();
		untimedNameFont = untimedNameControls.chosenFont();
		curveConnections = curveConnectionsBox.isSelected();
		bezierCtrlX = decimal(bezierCtrlXField);
		bezierCtrlY = decimal(bezierCtrlYField);
		waveAmplitude = whole(waveAmplitudeField);
		waveLength = whole(waveLengthField);
		helixAmplitude = whole(helixAmplitudeField);
		helixPitch = whole(helixPitchField);
		arrowLength = whole(arrowLengthField);
		arrowTail = whole(arrowTailField);
		arrowWidth = whole(arrowWidthField);
		dotMark = (float) decimal(dotMarkField);
		dotGap = (float) decimal(dotGapField);
		dashMark = (float) decimal(dashMarkField);
		dashGap = (float) decimal(dashGapField);
		dotDashMark1 = (float) decimal(dotDashMark1Field);
		dotDashGap1 = (float) decimal(dotDashGap1Field);
		dotDashMark2 = (float) decimal(dotDashMark2Field);
		dotDashGap2 = (float) decimal(dotDashGap2Field);
		missingDescription = missingDescriptionBox.isSelected();
		missingLinks = missingLinksBox.isSelected();
		missingTags = missingTagsBox.isSelected();
		missingCnName = missingCnNameBox.isSelected();
		missingCnTags = whole(missingCnTagsField);
		missingEmptyRows = missingEmptyRowsBox.isSelected();
		missingStats = missingStatsBox.isSelected();
		savePrefs = savePrefsBox.isSelected();
		logToConsole = logToConsoleBox.isSelected();
		// Stored exactly as typed, surrounding spaces included.
		iconsPath = iconsPathField.getText();
		// The stored values are shown as they are kept, e.g. "7" for "007".
		loadControls();
		ourGUI.setFileSaved(false);
		redraw();
		return true;
	}

	/** Redraws the diagram with the settings; margins change the range and the pan limits. */
	private void redraw() {
		// This is null until a time panel exists; then only the stored values change.
		TimePanel timePanel = ourGUI.getTimePanel();
		if (timePanel != null) {
			ourGUI.setRange();
			ourGUI.panLimits();
			timePanel.revalidate();
			timePanel.repaint();
		}
	}

	/** Adds a colour under the typed name, which must be new, in a colour the user chooses. */
	private void addColor() {
		// The name is trimmed, so " Teal " and "Teal" are the same name. Empty and existing names
		// are refused, which keeps the names in the palette unique.
		String name = newColorNameField.getText().trim();
		if (name.isEmpty() || palette.paletteColorExists(name)) {
			JOptionPane.showMessageDialog(this, "Type a name that is not in the palette yet.");
			return;
		}
		// The chooser starts on grey. showDialog returns null when the user cancels, and then
		// nothing changes.
		Color color = JColorChooser.showDialog(this, "Colour " + name, Color.gray);
		if (color != null) {
			// The colour is appended after the existing ones, so index 0, the colour of new items,
			// stays the same.
			palette.addColorToPalette(new PaletteColor(name, color));
			newColorNameField.setText("");
			paletteChanged();
		}
	}

	/** Gives the colour selected in the table another colour. */
	private void changeColor() {
		// Looks up the selected name in the palette. A name the palette lacks, such as the empty
		// name selected at first, gives null.
		PaletteColor pc = palette.getPaletteColorByName(palettePanel.getSelectedColorName());
		if (pc == null) {
			JOptionPane.showMessageDialog(this, "Select the colour to change.");
			return;
		}
		// The chooser starts on the entry's current colour.
		Color color = JColorChooser.showDialog(this, "Colour " + pc.getName(), pc.getColor());
		if (color != null) {
			// Changes the entry in place, so from now on any lookup of this name through the
			// palette returns the new colour.
			pc.setColor(color);
			paletteChanged();
		}
	}

	/** The palette is kept in the file, and the diagram shows the colours. */
	private void paletteChanged() {
		// Rebuilds the table so it shows the new or changed swatch, keeping the current selection.
		updatePaletteAfterRead();
		// Cancel does not undo this: palette edits take effect and mark the file unsaved at once.
		ourGUI.setFileSaved(false);
		if (ourGUI.getTimePanel() != null) {
			ourGUI.getTimePanel().repaint();
		}
	}

	/**
	 * Every setting back to its default, with a new default palette. The icons folder belongs to
	 * this machine and is kept.
	 */
	public void resetToDefaults() {
		marginLeft = 50;
		marginRight = 50;
		marginTop = 20;
		marginBottom = 20;
		marginInner = 3;
		rowMinYGap = 5;
		// 365 days are kept free between two events in the same row.
		rowMinXGap = 365;
		showRowNos = false;
		timelineThickness = 5;
		timelineShowAges = true;
		eventThickness = 1.0f;
		stackEvents = true;
		eventAlign = TimePanel.Align.CENTRE;
		timeAxisFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		tlNameFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
		tlAgeFont = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
		tlSegmentFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		eventNameFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		titlesFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
		rowLabelsFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		connectionFont = new Font(Font.SANS_SERIF, Font.ITALIC, 10);
		untimedNameFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		curveConnections = false;
		bezierCtrlX = 0.1;
		bezierCtrlY = 0.2;
		waveAmplitude = 5;
		waveLength = 10;
		helixAmplitude = 5;
		helixPitch = 10;
		arrowLength = 20;
		arrowTail = 5;
		arrowWidth = 6;
		// All dash defaults are above 0, as okApply requires of typed values.
		dotMark = 1;
		dotGap = 3;
		dashMark = 6;
		dashGap = 4;
		dotDashMark1 = 1;
		dotDashGap1 = 3;
		dotDashMark2 = 6;
		dotDashGap2 = 3;
		missingDescription = true;
		missingLinks = true;
		missingTags = true;
		missingCnName = true;
		missingEmptyRows = true;
		missingStats = true;
		missingCnTags = 1;
		savePrefs = true;
		logToConsole = false;
		// A fresh palette object, so any edits made to the previous one are dropped.
		palette = Palette.makeDefault();
		// The controls are refilled first, then the palette table, which loadControls does not
		// touch.
		loadControls();
		updatePaletteAfterRead();
	}

	/**
	 * Called after the palette was changed from outside (file read, import): the window shows the
	 * palette again. The data is not changed.
	 */
	public void updatePaletteAfterRead() {
		// Passes reselect false, so the selected colour name is kept. If the new palette lacks
		// that name, no row is selected but the name stays, and changeColor then asks for a
		// selection.
		palettePanel.updatePaletteTable(palette, false, null);
	}

	/** Writes the "preferences" object into the open root object. */
	public void toJSON(JSONWriter w) {
		// Scalars are written first, then the nine fonts as nested objects, then the palette
		// array. The final endObject closes only the preferences object.
		w.key("preferences").object()
			.key("marginLeft").value(marginLeft).key("marginRight").value(marginRight)
			.key("marginTop").value(marginTop).key("marginBottom").value(marginBottom)
			.key("marginInner").value(marginInner)
			.key("rowMinXGap").value(rowMinXGap).key("rowMinYGap").value(rowMinYGap)
			.key("showRowNos").value(showRowNos)
			.key("timelineThickness").value(timelineThickness).key("timelineShowAges").value(timelineShowAges)
			.key("eventThickness").value(eventThickness).key("stackEvents").value(stackEvents)
			.key("eventAlign").value(eventAlign.name())
			.key("curveConnections").value(curveConnections)
			.key("bezierCtrlX").value(bezierCtrlX).key("bezierCtrlY").value(bezierCtrlY)
			.key("waveAmplitude").value(waveAmplitude).key("waveLength").value(waveLength)
			.key("helixAmplitude").value(helixAmplitude).key("helixPitch").value(helixPitch)
			.key("arrowLength").value(arrowLength).key("arrowTail").value(arrowTail)
			.key("arrowWidth").value(arrowWidth)
			.key("dotMark").value(dotMark).key("dotGap").value(dotGap)
			.key("dashMark").value(dashMark).key("dashGap").value(dashGap)
			.key("dotDashMark1").value(dotDashMark1).key("dotDashGap1").value(dotDashGap1)
			.key("dotDashMark2").value(dotDashMark2).key("dotDashGap2").value(dotDashGap2)
			.key("missingDescription").value(missingDescription).key("missingLinks").value(missingLinks)
			.key("missingTags").value(missingTags).key("missingCnName").value(missingCnName)
			.key("missingCnTags").value(missingCnTags).key("missingEmptyRows").value(missingEmptyRows)
			.key("missingStats").value(missingStats)
			.key("savePrefs").value(savePrefs).key("logToConsole").value(logToConsole)
			.key("iconsPath").value(iconsPath);
		// Each font becomes {name, style, size}, the shape that fontFromJSON reads back.
		fontToJSON(w, "timeAxisFont", timeAxisFont);
		fontToJSON(w, "tlNameFont", tlNameFont);
		fontToJSON(w, "tlAgeFont", tlAgeFont);
		fontToJSON(w, "tlSegmentFont", tlSegmentFont);
		fontToJSON(w, "eventNameFont", eventNameFont);
		fontToJSON(w, "titlesFont", titlesFont);
		fontToJSON(w, "rowLabelsFont", rowLabelsFont);
		fontToJSON(w, "connectionFont", connectionFont);
		fontToJSON(w, "untimedNameFont", untimedNameFont);
		// Only the key is written here; Palette.toJSON then writes the array value after it.
		w.key("palette");
		palette.toJSON(w);
		w.endObject();
	}

	private static void fontToJSON(JSONWriter w, String key, Font f) {
		// The style is the Font int, so BOLD|ITALIC is written as 3.
		w.key(key).object().key("name").value(f.getName()).key("style").value(f.getStyle())
			.key("size").value(f.getSize()).endObject();
	}

	/** Reads the "preferences" object; a missing key keeps the current value. */
	public void readJSON(JSONObject p) {
		// Each opt call defaults to the current value, so a key that is missing, or that cannot be
		// read as that type, leaves its setting unchanged.
		marginLeft = p.optInt("marginLeft", marginLeft);
		marginRight = p.optInt("marginRight", marginRight);
		marginTop = p.optInt("marginTop", marginTop);
		marginBottom = p.optInt("marginBottom", marginBottom);
		marginInner = p.optInt("marginInner", marginInner);
		rowMinXGap = p.optInt("rowMinXGap", rowMinXGap);
		rowMinYGap = p.optInt("rowMinYGap", rowMinYGap);
		showRowNos = p.optBoolean("showRowNos", showRowNos);
		timelineThickness = p.optInt("timelineThickness", timelineThickness);
		timelineShowAges = p.optBoolean("timelineShowAges", timelineShowAges);
		eventThickness = p.optFloat("eventThickness", eventThickness);
		stackEvents = p.optBoolean("stackEvents", stackEvents);
		// Matches the constant name that toJSON writes; an unknown name keeps the current
		// alignment.
		eventAlign = p.optEnum(TimePanel.Align.class, "eventAlign", eventAlign);
		curveConnections = p.optBoolean("curveConnections", curveConnections);
		bezierCtrlX = p.optDouble("bezierCtrlX", bezierCtrlX);
		bezierCtrlY = p.optDouble("bezierCtrlY", bezierCtrlY);
		waveAmplitude = p.optInt("waveAmplitude", waveAmplitude);
		waveLength = p.optInt("waveLength", waveLength);
		helixAmplitude = p.optInt("helixAmplitude", helixAmplitude);
		helixPitch = p.optInt("helixPitch", helixPitch);
		arrowLength = p.optInt("arrowLength", arrowLength);
		arrowTail = p.optInt("arrowTail", arrowTail);
		arrowWidth = p.optInt("arrowWidth", arrowWidth);
		dotMark = p.optFloat("dotMark", dotMark);
		dotGap = p.optFloat("dotGap", dotGap);
		dashMark = p.optFloat("dashMark", dashMark);
		dashGap = p.optFloat("dashGap", dashGap);
		dotDashMark1 = p.optFloat("dotDashMark1", dotDashMark1);
		dotDashGap1 = p.optFloat("dotDashGap1", dotDashGap1);
		dotDashMark2 = p.optFloat("dotDashMark2", dotDashMark2);
		dotDashGap2 = p.optFloat("dotDashGap2", dotDashGap2);
		missingDescription = p.optBoolean("missingDescription", missingDescription);
		missingLinks = p.optBoolean("missingLinks", missingLinks);
		missingTags = p.optBoolean("missingTags", missingTags);
		missingCnName = p.optBoolean("missingCnName", missingCnName);
		missingCnTags = p.optInt("missingCnTags", missingCnTags);
		missingEmptyRows = p.optBoolean("missingEmptyRows", missingEmptyRows);
		missingStats = p.optBoolean("missingStats", missingStats);
		savePrefs = p.optBoolean("savePrefs", savePrefs);
		logToConsole = p.optBoolean("logToConsole", logToConsole);
		iconsPath = p.optString("iconsPath", iconsPath);
		timeAxisFont = fontFromJSON(p, "timeAxisFont", timeAxisFont);
		tlNameFont = fontFromJSON(p, "tlNameFont", tlNameFont);
		tlAgeFont = fontFromJSON(p, "tlAgeFont", tlAgeFont);
		tlSegmentFont = fontFromJSON(p, "tlSegmentFont", tlSegmentFont);
		eventNameFont = fontFromJSON(p, "eventNameFont", eventNameFont);
		titlesFont = fontFromJSON(p, "titlesFont", titlesFont);
		rowLabelsFont = fontFromJSON(p, "rowLabelsFont", rowLabelsFont);
		connectionFont = fontFromJSON(p, "connectionFont", connectionFont);
		untimedNameFont = fontFromJSON(p, "untimedNameFont", untimedNameFont);
		// The palette object is replaced only when the file holds a non-empty, readable palette.
		palette = readPalette(p, palette);
		// The palette table is not refreshed here. updatePaletteAfterRead must follow before the
		// palette tab shows the new palette.
		loadControls();
	}

	/** The palette of a preferences object, or the given one when there is none or it is empty. */
	static Palette readPalette(JSONObject p, Palette current) {
		// optJSONArray gives null when the key is missing or its value is not an array.
		JSONArray array = p.optJSONArray("palette");
		if (array != null) {
			Palette read = Palette.fromJSON(array);
			// An array in which Palette.fromJSON skipped every entry, e.g. because all the names
			// are empty, counts as no palette, so the current palette and its index 0 colour are
			// kept.
			if (read.getSize() > 0) {
				return read;
			}
		}
		return current;
	}

	private static Font fontFromJSON(JSONObject p, String key, Font current) {
		// When the key is missing or not an object, the current font is kept.
		JSONObject f = p.optJSONObject(key);
		if (f == null) {
			return current;
		}
		// Each part falls back on its own. For example, {"size":14} over SansSerif Bold 12 gives
		// SansSerif Bold 14.
		return new Font(f.optString("name", current.getName()), f.optInt("style", current.getStyle()),
				f.optInt("size", current.getSize()));
	}

	public int getMarginLeft() {
		return marginLeft;
	}
	public int getMarginRight() {
		return marginRight;
	}
	public int getMarginTop() {
		return marginTop;
	}
	public int getMarginBottom() {
		return marginBottom;
	}
	public int getMarginInner() {
		return marginInner;
	}
	public int getRowMinYGap() {
		return rowMinYGap;
	}
	/** Days kept free between two events in a row. */
	public int getRowMinXGap() {
		return rowMinXGap;
	}
	public boolean getShowRowNosChoice() {
		return showRowNos;
	}
	public int getTimelineThickness() {
		return timelineThickness;
	}
	public boolean getTimelineShowAgesChoice() {
		return timelineShowAges;
	}
	public float getEventThickness() {
		return eventThickness;
	}
	public boolean getStackEvents() {
		return stackEvents;
	}
	public TimePanel.Align getEventAlign() {
		return eventAlign;
	}
	public Font getTimeAxisFont() {
		return timeAxisFont;
	}
	public Font getTlNameFont() {
		return tlNameFont;
	}
	public Font getTlAgeFont() {
		return tlAgeFont;
	}
	public Font getTlSegmentFont() {
		return tlSegmentFont;
	}
	public Font getEventNameFont() {
		return eventNameFont;
	}
	public Font getTitlesFont() {
		return titlesFont;
	}
	public Font getRowLabelsFont() {
		return rowLabelsFont;
	}
	public Font getConnectionFont() {
		return connectionFont;
	}
	public Font getUntimedNameFont() {
		return untimedNameFont;
	}
	public boolean getCurveConnectionsChoice() {
		return curveConnections;
	}
	public double getBezierCtrlX() {
		return bezierCtrlX;
	}
	public double getBezierCtrlY() {
		return bezierCtrlY;
	}
	public int getWaveAmplitude() {
		return waveAmplitude;
	}
	public int getWaveLength() {
		return waveLength;
	}
	public int getHelixAmplitude() {
		return helixAmplitude;
	}
	public int getHelixPitch() {
		return helixPitch;
	}
	public int getArrowLength() {
		return arrowLength;
	}
	public int getArrowTail() {
		return arrowTail;
	}
	/** Half the width of an arrow head. */
	public int getArrowWidth() {
		return arrowWidth;
	}
	/**
	 * A value typed in the window reaches here only if it is above 0.
	 */
	public float getNewDotMark() {
		return dotMark;
	}
	public float getNewDotGap() {
		return dotGap;
	}
	public float getNewDashMark() {
		return dashMark;
	}
	public float getNewDashGap() {
		return dashGap;
	}
	public float getNewDotDashMark1() {
		return dotDashMark1;
	}
	public float getNewDotDashGap1() {
		return dotDashGap1;
	}
	public float getNewDotDashMark2() {
		return dotDashMark2;
	}
	public float getNewDotDashGap2() {
		return dotDashGap2;
	}
	public boolean getMissingDescription() {
		return missingDescription;
	}
	public boolean getMissingLinks() {
		return missingLinks;
	}
	public boolean getMissingTags() {
		return missingTags;
	}
	public boolean getMissingCnName() {
		return missingCnName;
	}
	/** Connections with fewer tags than this are reported; 0 reports none. */
	public int getMissingCnTags() {
		return missingCnTags;
	}
	public boolean getMissingEmptyRows() {
		return missingEmptyRows;
	}
	public boolean getMissingStats() {
		return missingStats;
	}
	public boolean getSavePrefsChoice() {
		return savePrefs;
	}
	public boolean getLogToConsole() {
		return logToConsole;
	}
	public String getIconsPath() {
		return iconsPath;
	}
	/**
	 * The field is updated too; otherwise the next OK or Apply would read the old field text back
	 * over this path.
	 */
	public void setIconsPath(String path) {
		iconsPath = path;
		iconsPathField.setText(path);
	}
	/**
	 * Returns the live palette, not a copy, so changes made through it appear in toJSON. A
	 * reference held across readJSON or resetToDefaults points to the palette that was replaced.
	 */
	public Palette getPalette() {
		return palette;
	}
}
