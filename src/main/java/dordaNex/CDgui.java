package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * All access to the GUI flows through this class.  It builds and manages the
 * menu and the main window (but not the menu dialog panels) and anything on
 * the main window.  This includes the bottom panel with the scroll bar.
 * 
 * This class extends JFrame so that it has all the menu and window
 * functionality that brings in.
 */
class CDgui extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * The program version, displayed in the title bar.
	 */
	private final String programVersion = "11.02";
	/**
	 * The human-readable name of the program.
	 */
	private final String programName = "Cultural Dynamics";
	/**
	 * The starting point of the main plot.
	 */
	private static final Point INITIAL_LOCATION = new Point(0, 0);
	/**number of ticks on year axis*/
	private static final int N_AXIS_TICKS = 10;
	/**
	 * The default magnification.
	 */
	private static final double INITIAL_XMAG = 1.0;
	/**
	 * The default starting date.
	 */
	private static final LocalDate INITIAL_START_DATE = LocalDate.of(1600, 1, 1);
	/**
	 * The default ending date.
	 */
	private static final LocalDate INITIAL_END_DATE = LocalDate.of(1900, 1, 1);
	/**
	 * The default size of the visible range in days. It is overwritten once
	 * the range of the file is known.
	 */
	private static final int INITIAL_VIEW_RANGE = 365;
	/**
	 * The maximum value of the magnification slider. Slider values are positive
	 * integers.
	 */
	private static final int INITIAL_MAX_MAG_SLIDER = 500;
	/**The distance to offset the release notes window across from the left*/
	private static final int OFFSET_X_REL_NOTES = 100;
	/**The distance to offset the release notes window down from the top*/
	private static final int OFFSET_Y_REL_NOTES = 100;
	/**The default size of the release notes window*/
	private static final Dimension INITIAL_REL_NOTES_SIZE = new Dimension(700, 600);
	/**The distance to offset the about window across from the left*/
	private static final int OFFSET_X_ABOUT = 80;
	/**The distance to offset the about window down from the top*/
	private static final int OFFSET_Y_ABOUT = 80;
	/**The default size of the about window*/
	private static final Dimension INITIAL_ABOUT_SIZE = new Dimension(600, 400);
	/**The distance to offset the help window across from the left*/
	private static final int OFFSET_X_HELP = 60;
	/**The distance to offset the help window down from the top*/
	private static final int OFFSET_Y_HELP = 60;
	/**The default size of the help window*/
	private static final Dimension INITIAL_HELP_SIZE = new Dimension(550, 350);
	/**The confirmation message for exiting when the file has been saved*/
	private static String exitDialog1 = "Are you sure you want to close this program?\n";
	/**The confirmation message for exiting when there are unsaved changes*/
	private static String exitDialog2 = "There are unsaved changes - are you sure you want to close this program?\n";
	/**Confirmation of starting a new file*/
	private static String newSureDialog = "Data has not been saved. Are you sure you want to discard it and start a new history?";
	/**Confirmation of opening a different file*/
	private static String openSureDialog = "Data has not been saved. Are you sure you want to discard it and open a different file?";
	/**Confirmation of overwriting a file in a Save As*/
	private static String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";
	/**
	 * The string displaying the file path of the input and default output file.
	 */
	private String filePath = "";
	/**			The string displaying the file path of the input and default output directory.*/
	private String fileDir = "";
	/**
	 * Empty if the code source cannot be turned into a URI.
	 */
	private String jarPath = "";
	/**The directory used when opening a file*/
	private String openRoot = "";
	/**
	 * False once anything changes. It decides which exit prompt is shown and whether Open or New
	 * asks before discarding data.
	 */
	private boolean fileSaved = true;
	/**The file opened as the main event source*/
	private InputFileJSON inputFileJSON;
	/**Backup during a file open*/
	private InputFileJSON oldInputFileJSON;
	/**
	 * Empty until the first import. A failed read restores the previous value.
	 */
	private String importPath = "";
	private String importDir = "";
	/**
	 * The last file read for import, handed to ImportSelector.
	 */
	private InputFileJSON importFileJSON;
	/**Backup during a file import*/
	private InputFileJSON oldImportFileJSON;
	/**
	 * Replaced on each import.
	 */
	private PreferencesImport prefsImport;
	private JMenuItem itemPrefs = new JMenuItem("Preferences");
	private JMenuItem itemClose = new JMenuItem("Close");
	private JMenuItem itemNewFile = new JMenuItem("New File ...");
	private JMenuItem itemOpen = new JMenuItem("Open File ...");
	private JMenuItem itemImport = new JMenuItem("Import from File ...");
	private JMenuItem itemSave = new JMenuItem("Save");
	private JMenuItem itemSaveAs = new JMenuItem("Save As ...");
	private JMenuItem itemExportImage = new JMenuItem("Export Image ...");
	private JMenuItem itemExportHTML = new JMenuItem("Export HTML ...");
	private JMenuItem itemNewTimeline = new JMenuItem("New Timeline ...");
	private JMenuItem itemNewTimelineEvent = new JMenuItem("New Timeline Event ...");
	private JMenuItem itemNewGeneralEvent = new JMenuItem("New General Event ...");
	private JMenuItem itemNewConnection = new JMenuItem("New Connection ...");
	private JMenuItem itemNewUntimed = new JMenuItem("New Untimed Event ...");
	private JMenuItem itemEditRows = new JMenuItem("Edit Rows ...");
	private JMenuItem itemEditIntro = new JMenuItem("Edit Introduction ...");
	private JMenuItem itemFilter = new JMenuItem("Filter ...");
	private JMenuItem itemFind = new JMenuItem("Find ...");
	private JMenuItem itemCloseEditors = new JMenuItem("Close Editor Windows");
	private JMenuItem itemListTags = new JMenuItem("Cross-Reference Report");
	private JMenuItem itemListAll = new JMenuItem("Summary Report");
	private JMenuItem itemListMissing = new JMenuItem("Missing MetaData Report");
	private JMenuItem itemAbout = new JMenuItem("About");
	private JMenuItem itemRelNotes = new JMenuItem("Release Notes");
	private JMenuItem itemHelp = new JMenuItem("Help");
	private JMenuItem itemManual = new JMenuItem("Extract Manual");
	private JMenuItem itemIcons = new JMenuItem("Extract Icons");
	/**
	 * Shown inside the Save As chooser and cleared on every Open or New.
	 */
	private JCheckBox filterSaveAs = new JCheckBox("Filtered Extract");
	/** The number of ticks in the x axis */
	private int nTicks = N_AXIS_TICKS;
	/**
	 * The x magnification (we need this for both the zoom and the amount to pan).
	 */
	private double xMag = INITIAL_XMAG;
	/**
	 * Shown after filterTitle. setFilterStatus sets it, and null becomes "Off".
	 */
	private String filterStatusString = "Off";
	/**Date of earliest event or connection start*/
	private LocalDate rangeStart = INITIAL_START_DATE;
	/**Date of latest event or connection end*/
	private LocalDate rangeEnd = INITIAL_END_DATE;
	/**Year of the earliest start date*/
	private int startYear = rangeStart.getYear();
	/**Year of the latest end date*/
	private int endYear = rangeEnd.getYear();
	/**Number of days visible in the graph window*/
	private int viewRangeDays = INITIAL_VIEW_RANGE;
	/**
	 * The visible span in years, formatted by panLimits.
	 */
	private String viewRangeYears = "";
	/**Maximum zoom level*/
	private int maxZoom = endYear - startYear;
	/**
	 * The slider's top value. The zoom formula uses it in a logarithm, so it must stay above 1.
	 */
	private int maxMagSlider = INITIAL_MAX_MAG_SLIDER;

	private JLabel xMagLabel = new JLabel("Zoom", SwingConstants.LEFT);
	/**
	 * Slider position 0 means no zoom. The value is turned into xMag in the slider listener.
	 */
	private JSlider xMagSlider = new JSlider(0, maxMagSlider, 0);
	private JLabel panScrollLabel = new JLabel("Pan", SwingConstants.LEFT);
	/**
	 * These starting numbers are replaced by panLimits. The value is the number of days after
	 * rangeStart.
	 */
	private JScrollBar panScrollbar = new JScrollBar(SwingConstants.HORIZONTAL, 0, 10, 0, 100);
	/**The pan bar's and the slider's listeners, replaced by each openFile*/
	private AdjustmentListener panListener;
	private ChangeListener xMagListener;
	/**Date where the viewed segment starts per pan position*/
	private LocalDate viewStartDate = INITIAL_START_DATE;
	/**
	 * The vertical scroll bar of the timeline scroll panel, we need it as well
	 * as its scroll pane.
	 */
	private JScrollBar timeVerticalScrollbar;
	/**Text for the bottom status bar display*/
	private JLabel unsavedChanges = new JLabel("");
	/**Text for the bottom status bar display*/
	private final String unsavedString = "Unsaved Changes";
	private String rangeTitle = " Range: ";
	private String rangeUnits = " years";
	private String filterTitle = " Filter: ";
	private JLabel rangeStatus = new JLabel(rangeTitle + viewRangeYears, SwingConstants.LEFT);
	private JLabel filterStatus = new JLabel(filterTitle + "none", SwingConstants.LEFT);
	/**Formatting for numbers displayed in the bottom status bar*/
	private NumberFormat decimalFormat;
	/**Reference to the main window.*/
	private CDgui mainWindow;
	/**
	 * The panel that will contain the graphics of all events and connections.
	 * It is created in openFile and need not be final.
	 */
	private TimePanel openTimePanel = null;
	// The scroll pane that will contain the open time panel, we need it so
	// that we can remove it when opening a new data file.
	private JScrollPane timeScrollPane = null;
	/**
	 * The viewport of timeScrollPane, replaced for each file in openFile.
	 */
	private FloaterViewPort timePort = null;
	/**The preferences window*/
	private Preferences prefsWindow;
	/**The export window*/
	private ExportDialog exportImageWindow;
	/**Export as HTML window*/
	private ExportHTML exportHTMLWindow;
	/**The Find window*/
	private Find findWindow;
	/**Whether the find window has been placed on the screen*/
	private boolean findPlaced = false;
	/**
	 * Rebuilt in initialise so it always edits the current ourRowData.
	 */
	private RowEditor rowEditor;
	/**
	 * Replaced on every New or Open. Readers and the row editor share it.
	 */
	private RowData ourRowData;
	/**Whether editing typology rows*/
	private boolean editingRows = false;
	/**
	 * Keeps its placement across files. fileNewOpen resets its content.
	 */
	private FilterEditor ourFilterEditor;
	/**Whether the Filter window has been placed on the screen*/
	private boolean filterPlaced = false;
	/**All the filter data access flows through here*/
	private SavedFilterData ourSavedFilterData = new SavedFilterData();
	/**Positions the editor and dialog windows*/
	private WindowManager windowManager;
	/**
	 * The same panel as openTimePanel once openFile has run.
	 */
	private TimePanel timePanel;
	private XAxisPanel ourXAxis;
	/**
	 * Cleared by initialise on every New or Open.
	 */
	private String introText = "";
	private String techText = "";
	/**Handle on the Introduction editor window*/
	private IntroEditor ourIntroEditor = null;
	/**The list dialog for all items*/
	private ReportSummary listAllWin;
	/**List of all tags in the file*/
	private TagList masterTagList = new TagList();
	/**The Connection that is currently selected and has the Bezier control point displayed*/
	private Connection selectedCn = null;
	/**Old click points for moving a name in a connection*/
	private int cnNameOldAbsX, cnNameOldAbsY;
	/**Old connection name label positions for moving a name in a connection*/
	private double cnNameOldRelX, cnNameOldRelY;
	/**Whether a connection's source name was clicked*/
	private boolean srcClicked = false;
	/**Whether a connection's name (source or destination) was clicked*/
	private boolean anyClicked = false;
	/**Whether a connection's Bezier control point was clicked*/
	private boolean bezClicked = false;
	/**String used to separate list items in the popup menus*/
	private String popupListSep = ";";
	/**Listener for the popup menus shown on double-click*/
	private PopupListener popupMenuListener = new PopupListener();
	/**Listener for the popup menus on curved connections*/
	private SubmenuListener submenuListener = new SubmenuListener();

	/**
	 * Constructor for the main window object. Sets up initial size, position
	 * and content.
	 *
	 */
	public CDgui() {

		// *******************************
		//
		// constructor CDgui
		//
		// *******************************

		super();
		// Anonymous listeners below use mainWindow, because this inside them refers to the
		// listener.
		mainWindow = this; // need good local reference to
		setTitle("Cultural Dynamics " + getProgramVersion());
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // so user can cancel
		setLayout(new BorderLayout());

		decimalFormat = new DecimalFormat("#.###");
		decimalFormat = NumberFormat.getInstance(Locale.getDefault());
		// Uses the default locale, with up to three decimals and none when the value is whole. In
		// an English locale, 6500/365 gives "17.808" and 3650/365 gives "10".
		decimalFormat.setMaximumFractionDigits(3);
		decimalFormat.setMinimumFractionDigits(0);

		windowManager = new WindowManager(mainWindow);

		// Initialise but don't display the preferences dialog, the export
		// dialog and the find dialog
		prefsWindow = new Preferences(this);
		prefsWindow.setResizable(true);
		prefsWindow.setVisible(false);
		exportImageWindow = new ExportDialog(this);
		exportImageWindow.setResizable(true);
		exportImageWindow.setVisible(false);
		exportHTMLWindow = new ExportHTML(this);
		exportHTMLWindow.setResizable(true);
		exportHTMLWindow.setVisible(false);
		findWindow = new Find(this);
		findPlaced = false;
		findWindow.setResizable(true);
		findWindow.setVisible(false);
		ourRowData = new RowData();
		ourRowData.insertRow(new Row(), 0); // Need one row for new file
		// The row editor holds this RowData, and initialise replaces both together.
		rowEditor = new RowEditor(this, 0, ourRowData);
		rowEditor.setResizable(true);
		rowEditor.setVisible(false);

		filePath = "";
		// An empty path builds empty data and the time panel. setRange, panLimits and
		// openTimePanel below depend on them.
		openFile("");
		// initialise the magnification and slider position and filter status
		xMag = INITIAL_XMAG;
		filterStatus.setText(filterTitle + filterStatusString);
		nTicks = N_AXIS_TICKS;
		xMagSlider.setPaintTicks(false);
		xMagSlider.setPaintLabels(false);
		xMagSlider.setLabelTable(null);
		xMagSlider.setMajorTickSpacing(0);
		xMagSlider.setMinorTickSpacing(0);
		xMagSlider.setSnapToTicks(false);
		xMagSlider.setValue(0);
		setRange();
		panLimits(); // for initial range
		openTimePanel.revalidate();
		openTimePanel.repaint();

		setLocation(INITIAL_LOCATION);
		Rectangle2D screen = windowManager.getCurrentScreenBounds();
		// The frame takes two thirds of the screen width and the full height. A 1920x1080 screen
		// gives 1280x1080.
		int width = (int) screen.getWidth() * 2 / 3;
		int height = (int) screen.getHeight();
		setSize(new Dimension(width, height));
		setPreferredSize(new Dimension(width, height));
		ourFilterEditor = new FilterEditor(this);
		ourFilterEditor.setVisible(false);

		unsavedChanges.setForeground(Color.red);
		//
		// handle event when close button is pressed, put up dialog to confirm
		// before quitting
		//
		getMainWindow().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				mainWindow.toFront();
				String exitDialog = exitDialog1;
				if (!fileSaved) {
					exitDialog = exitDialog2;
				}
				final int closeSelection = JOptionPane.showConfirmDialog(getMainWindow(), exitDialog,
						"Close Program?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Only an explicit Yes exits. No leaves the program running.
				if (closeSelection == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
			}
		}); // windowadapter

		try {
			// getJarPath returns this path. It stays empty if the location cannot be turned into a
			// URI.
			jarPath = new File(TimePanel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		} catch (URISyntaxException e) {
			JOptionPane.showMessageDialog(this, "CDGUI Exception getting jar path\n" + e.getMessage());
		}

		setVisible(true);

		// Now set up menus on the main window
		final JMenuBar mainMenu = new JMenuBar();
		final JMenu menuProgram = new JMenu("Program");

		menuProgram.add(itemPrefs);
		itemPrefs.addActionListener(this);
		menuProgram.add(itemClose);
		itemClose.addActionListener(this);

		final JMenu menuFile = new JMenu("File");
		menuFile.add(itemNewFile);
		itemNewFile.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		itemNewFile.addActionListener(this);
		menuFile.add(itemOpen);
		itemOpen.addActionListener(this);
		menuFile.add(itemImport);

		itemImport.addActionListener(this);
		// itemOpen keyboard shortcut is Control-O or command-O on the Mac
		if (System.getProperty("os.name", "").toUpperCase().startsWith("MAC")) {
			// Mac is VK_META
			itemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.META_DOWN_MASK));
		} else {
			itemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
		}
		menuFile.add(itemSave);
		// itemSave keyboard shortcut is Control-S
		itemSave.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		itemSave.addActionListener(this);
		menuFile.add(itemSaveAs);
		if (System.getProperty("os.name", "").toUpperCase().startsWith("MAC")) {
			// Mac is VK_META and VK_SHIFT
			itemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.META_DOWN_MASK
					| InputEvent.SHIFT_DOWN_MASK));
		} else {
			itemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK
					| InputEvent.SHIFT_DOWN_MASK));
		}
		itemSaveAs.addActionListener(this);
		menuFile.addSeparator();
		menuFile.add(itemExportImage);
		itemExportImage.addActionListener(this);
		menuFile.add(itemExportHTML);
		itemExportHTML.addActionListener(this);

		final JMenu menuEdit = new JMenu("Edit");
		menuEdit.add(itemNewTimeline);
		itemNewTimeline.addActionListener(this);
		menuEdit.add(itemNewTimelineEvent);
		itemNewTimelineEvent.addActionListener(this);
		menuEdit.add(itemNewGeneralEvent);
		itemNewGeneralEvent.addActionListener(this);
		menuEdit.add(itemNewConnection);
		itemNewConnection.addActionListener(this);
		menuEdit.add(itemNewUntimed);
		itemNewUntimed.addActionListener(this);
		menuEdit.addSeparator();
		menuEdit.add(itemEditRows);
		itemEditRows.addActionListener(this);
		menuEdit.add(itemEditIntro);
		itemEditIntro.addActionListener(this);

		final JMenu menuView = new JMenu("View");
		menuView.add(itemFilter);
		itemFilter.addActionListener(this);
		menuView.add(itemFind);
		// itemFind keyboard shortcut is Control-F
		itemFind.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		itemFind.addActionListener(this);
		menuView.addSeparator();
		menuView.add(itemCloseEditors);
		itemCloseEditors.addActionListener(this);
		menuView.addSeparator();
		menuView.add(itemListAll);
		itemListAll.addActionListener(this);
		menuView.add(itemListTags);
		itemListTags.addActionListener(this);
		menuView.add(itemListMissing);
		itemListMissing.addActionListener(this);
		menuView.addSeparator();

		//
		// Set the possible menu actions
		//
		// Menus disabled until a file is created or opened
		itemNewTimeline.setEnabled(false);
		itemNewTimelineEvent.setEnabled(false);
		itemNewGeneralEvent.setEnabled(false);
		itemNewConnection.setEnabled(false);
		itemNewUntimed.setEnabled(false);
		itemEditRows.setEnabled(false);
		itemEditIntro.setEnabled(false);
		itemImport.setEnabled(false);
		itemSave.setEnabled(false);
		itemSaveAs.setEnabled(false);
		itemExportImage.setEnabled(false);
		itemExportHTML.setEnabled(false);
		//
		// Data menus depend on inputFileJSON !=null
		itemFilter.setEnabled(false);
		itemFind.setEnabled(false);
		itemCloseEditors.setEnabled(false);
		itemListTags.setEnabled(false);
		itemListAll.setEnabled(false);
		itemListMissing.setEnabled(false);

		final JMenu menuHelp = new JMenu("Help");
		menuHelp.add(itemRelNotes);
		itemRelNotes.addActionListener(this);
		menuHelp.add(itemAbout);
		itemAbout.addActionListener(this);
		menuHelp.add(itemHelp);
		itemHelp.addActionListener(this);
		menuHelp.add(itemManual);
		itemManual.addActionListener(this);
		menuHelp.add(itemIcons);
		itemIcons.addActionListener(this);

		//
		// Tooltips
		//
		itemPrefs.setToolTipText("Open the preferences window");
		itemClose.setToolTipText("Close the program");
		itemNewFile.setToolTipText("Create a new file");
		itemNewTimeline.setToolTipText("Create a new time line");
		itemNewTimelineEvent.setToolTipText("Create new event associated with a time line");
		itemNewGeneralEvent.setToolTipText("Create new general event");
		itemNewConnection.setToolTipText("Create new connection");
		itemNewUntimed.setToolTipText("Create a new untimed event independent of the timeline");
		itemEditRows.setToolTipText("Open the row editor");
		itemEditIntro.setToolTipText("Edit overall introductory text of the file");
		itemOpen.setToolTipText("Select a JSON file for processing");
		itemImport.setToolTipText("Import selected items from another file");
		itemSave.setToolTipText("Save to the input file");
		itemSaveAs.setToolTipText("Select and save to output file");
		itemExportImage.setToolTipText("Export the diagram to graphics files");
		itemExportHTML.setToolTipText("Export the graphics and descriptions as an HTML website");
		itemFilter.setToolTipText("Filter the display");
		
		itemListTags.setToolTipText("Show a formatted list of all the tags per item and items that use each tag."); 
		itemListAll.setToolTipText("Show a formatted list of all items.");
		itemListMissing.setToolTipText("Show a formatted list of items with missing metadata"); 
		itemFind.setToolTipText("Find an item on the diagram");
		itemCloseEditors.setToolTipText("Close all open editor windows");
		itemRelNotes.setToolTipText("Display the changes made in all versions of the program");
		itemAbout.setToolTipText("Display information about the program");
		itemHelp.setToolTipText("Display help information");
		itemManual.setToolTipText("Extract the user manual PDF to the location "
		+ "of the jar file or your home folder on your disc and then opens it");
		itemIcons.setToolTipText("Extract some basic icons to your disc, OVERWRITES existing files!");
		filterSaveAs.setToolTipText("If this is checked only the filtered events and connections will be saved. "
				+ "Preferences, Introduction and Filters will not be saved.");

		mainMenu.add(menuProgram);
		mainMenu.add(menuFile);
		mainMenu.add(menuEdit);
		mainMenu.add(menuView);
		mainMenu.add(menuHelp);
		setJMenuBar(mainMenu);
	}

	/**
	 * Dispatches on the menu item text, so each case label must match its item's label exactly. A
	 * renamed item falls through to the default message. Any Throwable from a case is shown in a
	 * dialog with its stack trace instead of escaping the event thread.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// This responds to any menu item selection
		String actionCommand = e.getActionCommand();

		Event newEvent; // used for new timeline and other events.
		EventEditor newEventEditor;
		Connection newConnection;
		ConnectionEditor newConnectionEditor;

		try {
			switch (actionCommand) {
			case "Preferences":
				windowManager.positionWindow(prefsWindow, WindowManager.ScreenSide.TOP_RIGHT);
				break;
			case "Export Image ...":
				exportImageWindow.setTimePanel(openTimePanel);
				windowManager.positionWindow(exportImageWindow, WindowManager.ScreenSide.CASCADE_TR);
				break;
			case "Export HTML ...":
				windowManager.positionWindow(exportHTMLWindow, WindowManager.ScreenSide.CASCADE_TR);
				break;
			case "Open File ...":
				// The discard prompt appears only when there are unsaved changes.
				if ((openTimePanel != null) && !fileSaved) {
					final int openSureSelection = JOptionPane.showConfirmDialog(getMainWindow(), openSureDialog,
							"Open File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (openSureSelection != JOptionPane.YES_OPTION) {
						break;
					}
				}
				//save file path and the input file object in case open fails
				String oldFilePath = filePath;
				oldInputFileJSON = inputFileJSON;
				openRoot = "";
				// The chooser starts in the folder of the last opened file, or in the home folder
				// before any file.
				if (fileDir.equals("")) {
					openRoot = System.getProperty("user.home");
				} else {
					openRoot = fileDir;
				}
				JFileChooser openChooser = new JFileChooser(openRoot);
				openChooser.setDialogTitle("Open an Existing File");
				int openChoice = openChooser.showOpenDialog(getMainWindow());
				if (openChoice != JFileChooser.APPROVE_OPTION) {
					break;
				}
				File chosenOpenFile = openChooser.getSelectedFile();
				filePath = chosenOpenFile.getAbsolutePath();
				fileDir = chosenOpenFile.getParent();
				windowManager.resetWindows(); // do this before memory freed by initialise
				initialise();
				// Only a successful read enables the data menus and resets the filtered Save As
				// choice.
				if (openFile(filePath)) {
					setTitle("Cultural Dynamics " + getProgramVersion() + " " + filePath);
					itemNewTimeline.setEnabled(true);
					itemNewTimelineEvent.setEnabled(true);
					itemNewGeneralEvent.setEnabled(true);
					itemNewConnection.setEnabled(true);
					itemNewUntimed.setEnabled(true);
					itemEditRows.setEnabled(true);
					itemEditIntro.setEnabled(true);
					itemImport.setEnabled(true);
					itemSave.setEnabled(true);
					itemSaveAs.setEnabled(true);
					itemExportImage.setEnabled(true);
					itemExportHTML.setEnabled(true);
					itemFilter.setEnabled(true);
					itemFind.setEnabled(true);
					itemCloseEditors.setEnabled(true);
					itemListTags.setEnabled(true);
					itemListAll.setEnabled(true);
					itemListMissing.setEnabled(true);
					filterSaveAs.setSelected(false);
				} else {
					// A failed read puts back the previous path and data object. initialise has
					// already cleared the window, rows and preferences, so that file is read again.
					filePath = oldFilePath;
					inputFileJSON = oldInputFileJSON;
					initialise();
					if (openFile(filePath) && !filePath.equals("")) {
						setTitle("Cultural Dynamics " + getProgramVersion() + " " + filePath);
					}
				}
				openTimePanel.revalidate();
				openTimePanel.repaint();
				break;
			case "New File ...":
				if ((openTimePanel != null) && !fileSaved) {
					final int newSureSelection = JOptionPane.showConfirmDialog(getMainWindow(),
							newSureDialog, "New File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (newSureSelection != JOptionPane.YES_OPTION) {
						break;
					}
				}
				windowManager.resetWindows(); // do this before memory freed by initialise
				initialise();
				filePath = "";
				// An empty path makes openFile start with empty data.
				openFile(filePath);
				// Now turn on enough menu items for them to get going again
				itemNewTimeline.setEnabled(true);
				itemNewGeneralEvent.setEnabled(true);
				itemEditRows.setEnabled(true);
				itemEditIntro.setEnabled(true);
				itemImport.setEnabled(true);
				itemSave.setEnabled(false);
				itemSaveAs.setEnabled(true);
				itemExportImage.setEnabled(true);
				itemExportHTML.setEnabled(true);
				filterSaveAs.setSelected(false);
				xMag = INITIAL_XMAG;
				filterStatus.setText(filterTitle + filterStatusString);
				nTicks = N_AXIS_TICKS;
				xMagSlider.setValue(0);
				setRange();
				panLimits(); // for initial range
				openTimePanel.revalidate();
				openTimePanel.repaint();
				break;
			//close the program using the Close menu item. Note that the close box
			// method does not call this code but the windowClosing method above
			case "Close":
				// put up dialog to confirm
				final String exitDialog;
				if (fileSaved) {
					exitDialog = exitDialog1;
				} else {
					exitDialog = exitDialog2;
				}
				final int closeSelection = JOptionPane.showConfirmDialog(getMainWindow(), exitDialog,
						"Close Program?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (closeSelection == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
				break;
			case "Missing MetaData Report":
				ReportMissing missingWin = new ReportMissing(this);
				windowManager.positionWindow(missingWin, WindowManager.ScreenSide.CASCADE_TL);
				break;
			case "Find ...":
				// Find and Filter are placed once. After that they reopen wherever the user left
				// them.
				if (!findPlaced) {
					windowManager.positionWindow(findWindow, WindowManager.ScreenSide.BOTTOM_RIGHT);
					findPlaced = true;
				}
				findWindow.setVisible(true);
				break;
			case "Summary Report":
				listAllWin = new ReportSummary(this);
				windowManager.positionWindow(listAllWin, WindowManager.ScreenSide.CASCADE_TL);
				break;
			case "Cross-Reference Report":
				ReportXref xRefWindow = new ReportXref(this);
				windowManager.positionWindow(xRefWindow, WindowManager.ScreenSide.CASCADE_TL);
				break;
			case "Import from File ...":
				//save file path and the input file object in case open fails
				String oldImportPath = importPath;
				oldImportFileJSON = importFileJSON;
				String ourImportRoot = "";
				// The import chooser starts in the last import folder, then the open file's
				// folder, then home.
				if (importDir.equals("")) {
					if (fileDir.equals("")) {
						ourImportRoot = System.getProperty("user.home");
					} else {
						ourImportRoot = fileDir;
					}
				} else {
					ourImportRoot = importDir;
				}
				JFileChooser importChooser = new JFileChooser(ourImportRoot);
				importChooser.setDialogTitle("Import from an Existing File");
				int importChoice = importChooser.showOpenDialog(getMainWindow());
				if (importChoice != JFileChooser.APPROVE_OPTION) {
					break;
				}
				File chosenImportFile = importChooser.getSelectedFile();
				importPath = chosenImportFile.getAbsolutePath();
				importDir = chosenImportFile.getParent();
				if (importPath != "") {
					// Each import gets a fresh PreferencesImport, reachable through
					// getPrefsImport.
					prefsImport = new PreferencesImport();
					importFileJSON = new InputFileJSON(this, prefsWindow, prefsImport, 
							masterTagList, ourRowData,InputFileJSON.ReadImport.IMPORT);
					// A failed read restores the previous import path and object and opens no
					// selector.
					if (!importFileJSON.readDataFile(importPath)) {
						JOptionPane.showMessageDialog(this, "Could not read JSON Import file.");
						importPath = oldImportPath;
						importFileJSON = oldImportFileJSON;
						break;
					}
					JFrame importFrame = new ImportSelector(this, importFileJSON);
					windowManager.positionWindow(importFrame, WindowManager.ScreenSide.CASCADE_TR);
				}
				break;
			case "New Timeline ...":
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot create new time line "
							+ "if no file is open");
					break;
				}
				newEvent = new Event(CommonData.EventType.TIMELINE, "New Timeline", 
						prefsWindow.getPalette().getColorName(0), 0,
						new Dates(null,null,null,null), null, 
						null, null);
				newEventEditor = new EventEditor(mainWindow, newEvent,
						inputFileJSON.getEventData(), inputFileJSON.getConnections(), 
						CommonEditor.NewObject.NEW);
				windowManager.positionWindow(newEventEditor, WindowManager.ScreenSide.CASCADE_TR);
				itemNewTimelineEvent.setEnabled(true);
				itemNewGeneralEvent.setEnabled(true);
				itemNewConnection.setEnabled(true);
				itemNewUntimed.setEnabled(true);
				itemSaveAs.setEnabled(true);
				itemExportImage.setEnabled(true);
				itemFilter.setEnabled(true);
				itemFind.setEnabled(true);
				itemCloseEditors.setEnabled(true);
				itemListTags.setEnabled(true);
				itemListAll.setEnabled(true);
				itemListMissing.setEnabled(true);
				break;
			case "New Timeline Event ...":
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot create new event "
							+ "if no file is open");
					break;
				}
				// A timeline event needs a timeline to attach to.
				final int numberOfTimelines = inputFileJSON.getEventData().getNumberOfTimelines(); 
				if (numberOfTimelines == 0) {
					JOptionPane.showMessageDialog(this, "Cannot create new timeline event "
							+ "if no timeline exists.");
					break;
				}
				newEvent = new Event(CommonData.EventType.TIMELINE_EVENT, "New Event", 
						prefsWindow.getPalette().getColorName(0), 0,
						new Dates(null,null,null,null), null, 
						null, null);
				newEventEditor = new EventEditor(this, newEvent, 
						inputFileJSON.getEventData(),inputFileJSON.getConnections(), 
						CommonEditor.NewObject.NEW);
				windowManager.positionWindow(newEventEditor, WindowManager.ScreenSide.CASCADE_TR);
				itemNewTimelineEvent.setEnabled(true);
				itemNewGeneralEvent.setEnabled(true);
				itemNewConnection.setEnabled(true);
				itemNewUntimed.setEnabled(true);
				itemFilter.setEnabled(true);
				itemFind.setEnabled(true);
				itemCloseEditors.setEnabled(true);
				itemListTags.setEnabled(true);
				itemListAll.setEnabled(true);
				itemListMissing.setEnabled(true);
				break;
			case "New General Event ...":
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot create new event "
							+ "if no file is open");
					break;
				}
				// A general event belongs to no timeline, so its timeline is null
				newEvent = new Event(CommonData.EventType.GENERAL_EVENT, "New Event", 
						prefsWindow.getPalette().getColorName(0), 0, 
						new Dates(null, null, null, null), null, 
						null, null);
				newEventEditor = new EventEditor(this, newEvent,
						inputFileJSON.getEventData(), inputFileJSON.getConnections(), 
						CommonEditor.NewObject.NEW);
				windowManager.positionWindow(newEventEditor, WindowManager.ScreenSide.CASCADE_TR);
				itemNewTimeline.setEnabled(true);
				itemNewTimelineEvent.setEnabled(true);
				itemNewConnection.setEnabled(true);
				itemNewUntimed.setEnabled(true);
				itemSaveAs.setEnabled(true);
				itemExportImage.setEnabled(true);
				itemFilter.setEnabled(true);
				itemFind.setEnabled(true);
				itemCloseEditors.setEnabled(true);
				itemListTags.setEnabled(true);
				itemListAll.setEnabled(true);
				itemListMissing.setEnabled(true);
				break;
			case "New Untimed Event ...":
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot create new untimed event "
							+ "if no file is open");
					break;
				}
				newEvent = new Event(CommonData.EventType.UNTIMED, "New Untimed", 
						prefsWindow.getPalette().getColorName(0), 0,
						new Dates(null,null,null,null), null, 
						null, null);
				newEventEditor = new EventEditor(this, newEvent,
						inputFileJSON.getEventData(), inputFileJSON.getConnections(), 
						CommonEditor.NewObject.NEW);
				windowManager.positionWindow(newEventEditor, WindowManager.ScreenSide.CASCADE_TR);
				itemNewTimeline.setEnabled(true);
				itemNewTimelineEvent.setEnabled(true);
				itemNewConnection.setEnabled(true);
				itemNewUntimed.setEnabled(true);
				itemSaveAs.setEnabled(true);
				itemExportImage.setEnabled(true);
				itemFilter.setEnabled(true);
				itemFind.setEnabled(true);
				itemCloseEditors.setEnabled(true);
				itemListTags.setEnabled(true);
				itemListAll.setEnabled(true);
				itemListMissing.setEnabled(true);
				break;
			case "New Connection ...":
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot create new connection "
							+ "if no file is open");
					break;
				}
				// At least two timelines and events combined are needed. For example, one timeline
				// plus one event is enough.
				final int numberOfObjects = inputFileJSON.getEventData().getNumberOfTimelines() 
						+ inputFileJSON.getEventData().getNumberOfEventsOnly();
				final int minObj = 2;
				if (numberOfObjects < minObj) {
					JOptionPane.showMessageDialog(this, "At least two timelines and/or "
							+ "events are needed for a connection.");
					break;
				}
				// The new connection starts between the events at index 0 and 1 as placeholders,
				// with the default Bezier control point from Preferences.
				newConnection = new Connection("", "", prefsWindow.getPalette().getColorName(0), 
						inputFileJSON.getEventData().getEventByIndex(0), null, null, 
						inputFileJSON.getEventData().getEventByIndex(1), null, null, 
						Connection.LineType.DIRECT, Connection.DashType.PLAIN,
						Connection.FwdArrow.NO_FWD_ARROW, Connection.BckArrow.NO_BCK_ARROW, 
						Connection.Curve.STRAIGHT,
						new Point2D.Double(prefsWindow.getBezierCtrlX(),
						prefsWindow.getBezierCtrlY()), Connection.ShowNameAtSrc.NO_NAME_AT_SRC, 
						Connection.INITIAL_CON_NAME_SRC, 
						Connection.ShowNameAtDst.NO_NAME_AT_DST, 
						Connection.INITIAL_CON_NAME_DST);
				newConnectionEditor = new ConnectionEditor(this, newConnection, 
						inputFileJSON.getEventData(), inputFileJSON.getConnections(), 
						CommonEditor.NewObject.NEW);
				windowManager.positionWindow(newConnectionEditor, WindowManager.ScreenSide.CASCADE_TR);
				itemFilter.setEnabled(true);
				itemFind.setEnabled(true);
				itemCloseEditors.setEnabled(true);
				itemListTags.setEnabled(true);
				itemListAll.setEnabled(true);
				itemListMissing.setEnabled(true);
				break;
			case "Edit Rows ...":
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot edit rows if no file is open");
					break;
				}
				// Opening the row editor also turns on row numbers in the display.
				windowManager.positionWindow(rowEditor, WindowManager.ScreenSide.TOP_RIGHT);
				setEditingRows(true);
				break;
			case "Edit Introduction ..." :
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this, "Cannot edit introduction if no file is open");
					break;
				}
				showIntroEditor();
				break;
			case "Filter ...":
				if (!filterPlaced) {
					windowManager.positionWindow(ourFilterEditor, WindowManager.ScreenSide.TOP_RIGHT);
					filterPlaced = true;
				}
				ourFilterEditor.setVisible(true);
				break;
			case "Close Editor Windows":
				//set the handles to all editors to null.
				for (int i = 0; i < inputFileJSON.getEventData().getTotalNumberOfEvents(); i++) {
					Event ev = inputFileJSON.getEventData().getEventByIndex(i);
					if (ev.getEditor() != null) {
							ev.getEditor().dispose();
							ev.setEditor(null);
							windowManager.closeWindow();
					}
				}
				for (int i = 0; i < inputFileJSON.getConnections().getNumberOfConnections(); i++) {
					Connection cn = inputFileJSON.getConnections().getConnection(i);
					if (cn.getEditor() != null) {
						cn.getEditor().dispose();
						cn.setEditor(null);
						windowManager.closeWindow();
					}		
				}
				break;
			case "Save As ...":
				//file is set to savefile in the code below
				if (inputFileJSON == null) {
					JOptionPane.showMessageDialog(this , "There is nothing to save!");
					break;
				}
				JPanel saveFilterPanel = new JPanel();
				saveFilterPanel.setLayout(new FlowLayout());
				saveFilterPanel.add(filterSaveAs);
				try {
					String outfolderPath = System.getProperty("user.home");
					// Save As starts from the current file's path, or home when there is none.
					if (!filePath.equals("")) {
						outfolderPath = filePath;
					}
					JFileChooser outFileChooser = new JFileChooser(outfolderPath); 
					outFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
					outFileChooser.setDialogTitle("Save to File");
					outFileChooser.setApproveButtonText("Save");
					outFileChooser.setSelectedFile(new File("newfile.json"));
					outFileChooser.setFileFilter(new FileNameExtensionFilter("json file", "json"));
					outFileChooser.setAccessory(saveFilterPanel);
					final int outfolderChoice = outFileChooser.showSaveDialog(this);
					String filename = null;
					if (outfolderChoice == JFileChooser.APPROVE_OPTION) {
						filename = outFileChooser.getSelectedFile().toString();
						// The extension test is case-sensitive. "history" becomes "history.json",
						// and "a.JSON" becomes "a.JSON.json".
						if (!filename.endsWith(".json")) {
							filename += ".json";
						}
						File saveFile = new File(filename);
						outfolderPath = saveFile.getAbsolutePath();
						OutputFile fileToSave = new OutputFile();
						// Only an existing file prompts. Answering No, or closing the prompt, leaves
						// the data and the unsaved flag as they were.
						if (saveFile.exists()) {
							final int newOverwriteSelection = JOptionPane.showConfirmDialog(getMainWindow(),
									newOverwriteDialog, "That File Already Exists - overwrite it?",
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
							if (newOverwriteSelection != JOptionPane.YES_OPTION) {
								break;
							}
						}

						// All three steps run even if an earlier one fails. The file counts as
						// saved, and its path is adopted, only when all three succeed.
						final boolean saveAsResult1 = OutputFile.CreateOutFile(saveFile, this);
						final boolean saveAsResult2 = fileToSave.OpenFileForWrite(saveFile, mainWindow);
						final boolean saveAsResult3 = fileToSave.writeJSONdata(
								inputFileJSON.getEventData(), inputFileJSON.getConnections(),
								this);
						if (saveAsResult1 && saveAsResult2 && saveAsResult3) {
							fileSaved = true; // false if not saved properly
							unsavedChanges.setText("");      // empty = OK
							// Later plain Saves write to this path and title.
							filePath = outfolderPath;
							setTitle("Cultural Dynamics " + getProgramVersion() + " " + filePath);
							itemSave.setEnabled(true); //in case it was off initially
						}
					}

					break;
				} catch (final Throwable unforeseen) {
					JOptionPane.showMessageDialog(this,
							"Unhandled Error in file save!\n" + displayError(unforeseen));
					fileSaved = false;
					unsavedChanges.setText(unsavedString);
					break;
				}
			case "Save":
				if (filePath != "") {
					if (inputFileJSON == null) {
						JOptionPane.showMessageDialog(this , "There is nothing to save!");
						break;
					}
					OutputFile outFile = new OutputFile();
					File saveFile = new File(filePath);
					// Save writes over the path set by Open or Save As. With no path it sends the
					// user to Save As instead.
					final boolean saveResult1 = outFile.OpenFileForWrite(saveFile, this);
					final boolean saveResult2 = outFile.writeJSONdata(inputFileJSON.getEventData(),
							inputFileJSON.getConnections(), this);
					if (saveResult1 && saveResult2) {
						fileSaved = true; // false if not saved properly
						unsavedChanges.setText("");      // empty = OK
						setTitle("Cultural Dynamics " + getProgramVersion() + " " + filePath);
					}
				} else {
					JOptionPane.showMessageDialog(this,"CDGUI No file chosen - Use Save As");
				}
				break;
			case "Release Notes":
				// Each selection builds a new frame. Closing it only hides it, and closeWindows
				// disposes it later.
				final JFrame relNotesFrame = new JFrame();
				relNotesFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				JEditorPane relNotesPane = new JEditorPane();
				relNotesPane.setEditable(false);
				relNotesPane.setContentType("text/html");
				URL relNotesURL = getClass().getClassLoader().getResource("relnotes.html");
				// A missing resource still opens the frame, empty, after the message.
				if (relNotesURL != null) {
					try {
						relNotesPane.setPage(relNotesURL);
					} catch (final IOException rne) {
						rne.printStackTrace();
					}
				} else {
					JOptionPane.showMessageDialog(getMainWindow(), "Release Notes file not found");
				}
				final JScrollPane relNotesScrollPane = new JScrollPane(relNotesPane);
				relNotesFrame.setLocation(
						getMainWindow().getX() + OFFSET_X_REL_NOTES,
						getMainWindow().getY() + OFFSET_Y_REL_NOTES);
				relNotesFrame.add(relNotesScrollPane);
				relNotesScrollPane.setPreferredSize(INITIAL_REL_NOTES_SIZE);
				relNotesFrame.setSize(INITIAL_REL_NOTES_SIZE);
				relNotesFrame.setVisible(true);
				break;
			case "About":
				final JFrame aboutFrame = new JFrame();
				aboutFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				final JEditorPane aboutPane = new JEditorPane();
				aboutPane.setEditable(false);
				aboutPane.setContentType("text/html");
				aboutPane.addHyperlinkListener(new HyperlinkListener() {
					@Override
					public void hyperlinkUpdate(HyperlinkEvent hle) {
						// Only clicks open the link in the system browser. Hover events are
						// ignored.
						if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
							Desktop desktop = Desktop.getDesktop();
							try {
								desktop.browse(hle.getURL().toURI());
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				});
				URL aboutURL = getClass().getClassLoader().getResource("about.html");
				if (aboutURL != null) {
					try {
						aboutPane.setPage(aboutURL);
					} catch (final IOException rne) {
						rne.printStackTrace();
					}
				} else {
					JOptionPane.showMessageDialog(getMainWindow(), "About file not found");
				}
				// The program and Java versions appear in the border title of the About pane.
				String versionText = "Program Version: " + getProgramVersion() + " Java Version: "
						+ System.getProperty("java.version");
				final JScrollPane aboutScrollPane = new JScrollPane(aboutPane);
				TitledBorder aboutBorder = new TitledBorder(
						new LineBorder(Color.lightGray, 3), versionText, TitledBorder.LEFT,
						TitledBorder.TOP);
				aboutScrollPane.setBorder(aboutBorder);
				aboutFrame.add(aboutScrollPane);
				aboutScrollPane.setPreferredSize(INITIAL_ABOUT_SIZE);
				aboutFrame.setSize(INITIAL_ABOUT_SIZE);
				aboutFrame.setLocation(
						getMainWindow().getX() + OFFSET_X_ABOUT,
						getMainWindow().getY() + OFFSET_Y_ABOUT);
				aboutFrame.setVisible(true);
				break;
			case "Help":
				final JFrame helpFrame = new JFrame();
				helpFrame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
				final JEditorPane helpPane = new JEditorPane();
				helpPane.setEditable(false);
				helpPane.setContentType("text/html");
				URL helpURL = getClass().getClassLoader().getResource("help.html");
				if (helpURL != null) {
					try {
						helpPane.setPage(helpURL);
					} catch (final IOException rne) {
						rne.printStackTrace();
					}
				} else {
					JOptionPane.showMessageDialog(getMainWindow(), "Help file not found");
				}
				final JScrollPane helpScrollPane = new JScrollPane(helpPane);
				helpScrollPane.setPreferredSize(INITIAL_HELP_SIZE);
				helpFrame.add(helpScrollPane);
				helpFrame.setPreferredSize(INITIAL_HELP_SIZE);
				helpFrame.setSize(INITIAL_HELP_SIZE);
				helpFrame.setLocation(
						getMainWindow().getX() + OFFSET_X_HELP,
						getMainWindow().getY() + OFFSET_Y_HELP);
				helpFrame.setVisible(true);
				break;
			case "Extract Manual" :
				File manualFile = null;
				boolean manualOK = false;
				// This local jarPath hides the jarPath field inside this case.
				java.nio.file.Path manualPath, jarPath;
				String jarPathString;
				jarPath = Paths.get(CDgui.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				jarPathString = jarPath.toString();
				// Running from a jar, the manual goes next to the jar. Running from a class
				// folder, it goes into that folder.
				if (jarPathString.endsWith(".jar")) {
					jarPathString = jarPath.getParent().toString();
				}
				// The file name includes the version. With "11.02" it is cdManual11.02.pdf, so
				// each version gets its own copy.
				jarPathString = jarPathString + File.separator + "cdManual" + programVersion + ".pdf";
				jarPath = Paths.get(jarPathString);
				InputStream manualStream = getClass().getResourceAsStream("manual.pdf");
				if (manualStream != null) {      
					try {
						Files.copy(manualStream, jarPath ,StandardCopyOption.REPLACE_EXISTING);
						JOptionPane.showMessageDialog(getMainWindow(), "Manual copied to " 
								+ jarPath.toString() + "\nWill now open PDF");
						manualFile = jarPath.toFile();
						manualOK = true;
					} catch (final IOException exc1) {
						JOptionPane.showMessageDialog(getMainWindow(), 
								"Manual file could not be written to location of jar file");
						// If the jar folder is not writable, the same file name is tried in the
						// user's home folder.
						try {
							manualPath = Paths.get(System.getProperty("user.home") 
									+ File.separator + "cdManual" + programVersion + ".pdf");
							Files.copy(manualStream, manualPath ,StandardCopyOption.REPLACE_EXISTING);
							JOptionPane.showMessageDialog(getMainWindow(), 
									"Manual copied to " + manualPath.toString() + "\nWill now open PDF");
							manualFile = manualPath.toFile();
							manualOK = true;
						} catch (final IOException exc2) {
							JOptionPane.showMessageDialog(getMainWindow(), 
									"Manual file could not be written to user folder - see Help");
						}
					}
					manualStream.close();
				} else {
					JOptionPane.showMessageDialog(getMainWindow(), "Manual file not found in jar file");
				}
				// The PDF is opened only after a successful copy. Without desktop support it is
				// copied but not opened.
				if (manualOK) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().open(manualFile);
						} catch (final IOException | IllegalArgumentException exd) {
							JOptionPane.showMessageDialog(getMainWindow(), 
									"Cannot open user manual PDF file in desktop");
						}
					}
				}
				break;
			case "Extract Icons" :
				
				boolean iconsOK = false;
				String iconBrowsePath = prefsWindow.getIconsPath();
				File iconBrowseDir = new File(iconBrowsePath);
				// A stored icons path that no longer exists falls back to the home folder as the
				// starting point.
				if (!iconBrowseDir.exists()) {
					iconBrowsePath = System.getProperty("user.home");
				}
			   	JFileChooser iconDirChooser = new JFileChooser(iconBrowsePath); 
			   	iconDirChooser.setDialogTitle("Folder to Extract Icons  - will overwrite existing!");
			   	iconDirChooser.setApproveButtonText("Select and Go");
				iconDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			   	int iconDirChoice = iconDirChooser.showOpenDialog(this);
				if (iconDirChoice == JFileChooser.APPROVE_OPTION) {
				   	File chosenDir = iconDirChooser.getSelectedFile();
				   	String newIconsPath = chosenDir.getAbsolutePath();	
					URL iconsURL = getClass().getClassLoader().getResource("icons");
					if (iconsURL != null) {
						// Each file in the icons resource folder is copied under its own name,
						// replacing any file with that name in the chosen folder.
						// From a packaged jar the folder is listed through the jar's own file system.
						try (java.nio.file.FileSystem jarFileSystem = iconsURL.getProtocol().equals("jar")
								? java.nio.file.FileSystems.newFileSystem(iconsURL.toURI(), java.util.Collections.emptyMap()) : null;
								DirectoryStream<java.nio.file.Path> iconsDirStream = 
								Files.newDirectoryStream(java.nio.file.Paths.get(iconsURL.toURI()))) {
							for (java.nio.file.Path p : iconsDirStream) {
								String nextFile = p.toString();
								System.out.println(nextFile + " to " + java.nio.file.Paths.get(newIconsPath + File.separator 
										+ p.getFileName()));
								Files.copy(p, java.nio.file.Paths.get(newIconsPath + File.separator + p.getFileName()), 
										java.nio.file.StandardCopyOption.REPLACE_EXISTING);
							}
						} catch (Throwable dirStreamError ) {
							JOptionPane.showMessageDialog(getMainWindow(), 
									"Directory Stream Error!\n" + dirStreamError);
							break;
						}
						iconsOK = true;
					} else {
						JOptionPane.showMessageDialog(getMainWindow(), "Icons folder not found in jar file");
					}
					// Preferences point at the new folder only after every icon was copied.
					if (iconsOK) {
						prefsWindow.setIconsPath(newIconsPath);
						JOptionPane.showMessageDialog(getMainWindow(),
								"Icons copied to " + newIconsPath + " and set in Preferences");
					}
				}
				break;
			default:
				JOptionPane.showMessageDialog(getMainWindow(), "cdGUI: "
						+ "Menu Item Listener called with invalid menu.");
				break;  
			}
		} catch (final Throwable unforeseen) {
			JOptionPane.showMessageDialog(getMainWindow(), "Unhandled Error!\n" + displayError(unforeseen));
		}
	}

	/**
	 * This can be invoked as New File or Open a file. It closes any existing
	 * windows and resets everything to the startup state.
	 */
	private void initialise() {
		// Editors must be closed first, while inputFileJSON still holds the old data that
		// closeWindows walks.
		closeWindows();
		getContentPane().removeAll();
		// remember if there are unsaved changes and stop checking
		fileSaved = true;
		unsavedChanges.setText("");
		// remove intro text data
		introText = "";
		techText = "";
		// Title will be set after test of file open
		setTitle("Cultural Dynamics " + getProgramVersion() + " (no file open)");
		// Preferences return to defaults before the next openFile reads the new file.
		prefsWindow.resetToDefaults();
		ourFilterEditor.fileNewOpen();
		findWindow.clearLists();
		// The RowEditor holds the RowData it was built with, so both are replaced together. This
		// must happen before openFile, which passes ourRowData to the reader.
		ourRowData = new RowData();
		rowEditor.dispose();
		rowEditor = new RowEditor(this, 0, ourRowData);
		rowEditor.setResizable(true);
		rowEditor.setVisible(false);
		editingRows = false;
		// HTML export returns to the home folder and no subfolders for each new or opened file.
		getHTMLDialog().setHTMLPrimaryPath(System.getProperty("user.home"));
		getHTMLDialog().setHTMLSubdirs(false);
	}

	/**
	 * Open the file. If there is nothing to open a new instance of
	 * TimePanel needs to do the initialisation.
	 * @param filePathIn File path name.
	 * @return Whether the file open succeeded.
	 */
	private boolean openFile(final String filePathIn) {
		// Tags are cleared before the reader, which receives masterTagList, is created, so tags
		// from the previous file are not kept.
		masterTagList.initialiseList();
		inputFileJSON = new InputFileJSON(this, prefsWindow, null,
				masterTagList, ourRowData, InputFileJSON.ReadImport.READ);
		// An empty path skips reading and leaves empty data for a new file. A read failure returns
		// before any display state changes.
		if ((filePathIn != "") && !inputFileJSON.readDataFile(filePathIn)) {
			JOptionPane.showMessageDialog(this, "Could not read JSON file.");
			return false;
		}
		//initialise things dependent on the data file
		xMag = INITIAL_XMAG;
		filterStatus.setText(filterTitle + filterStatusString);
		nTicks = N_AXIS_TICKS;
		xMagSlider.setValue(0);
		setRange();
		panLimits(); // for initial range
		// The content pane is rebuilt from scratch for every file.
		getContentPane().removeAll();
		// The time panel is created anew for each file.
		timePanel = new TimePanel(this, inputFileJSON.getConnections(), nTicks);
		openTimePanel = timePanel;
		// Scroll panes for the time lines. This needs to be recreated each
		// time the displayed information changes.
		timeScrollPane = new JScrollPane();
		// Horizontal movement goes only through the pan bar and zoom slider, so the scroll pane
		// never shows its own horizontal bar.
		timeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		timeScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		timePort = new FloaterViewPort(this, timePanel);
		timePanel.setOpaque(false);
		timeScrollPane.setViewport(timePort); // before setViewportView
		timeScrollPane.setViewportView(timePanel);
		// A vertical page step is half the frame height at open time. For example, 1080 gives 540.
		timeScrollPane.getVerticalScrollBar().setBlockIncrement(getHeight() / 2);
		timeScrollPane.setBorder(null);
		timeVerticalScrollbar = timeScrollPane.getVerticalScrollBar();
		timePort.setVisible(true);
		timeScrollPane.addComponentListener(new ComponentAdapter() {
			// This is called on end of resize
			@Override
			public void componentResized(ComponentEvent componentEvent) {
				// Any change of view first clears the Find highlight.
				openTimePanel.setFound(null, TimePanel.HighlightEnd.SRC); //clear
				// autoscale the panel
				mainWindow.setPreferredSize(new Dimension(mainWindow.getWidth(),
						mainWindow.getHeight()));
				timePanel.setWidth(componentEvent.getComponent().getWidth());
			}
		});
		timeVerticalScrollbar
				.addAdjustmentListener(new AdjustmentListener() {
					// Called on change in the vertical scroll bar
					@Override
					public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
						openTimePanel.setFound(null, TimePanel.HighlightEnd.SRC); //clear
						// panPosition is the time offset from the start date in days
						int panPosition = panScrollbar.getValue();
						// Vertical scrolling also refreshes viewStartDate from the pan bar, by the
						// same rule as the pan listener.
						viewStartDate = rangeStart.plusDays(panPosition);
						timePanel.revalidate();
						timePanel.repaint();
					}
				});
		// The pan bar and the slider last for the program's life, so the previous file's listeners
		// are removed first.
		panScrollbar.removeAdjustmentListener(panListener);
		panListener = new AdjustmentListener() {
			// Called on change in the pan scroll bar
			@Override
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				openTimePanel.setFound(null, TimePanel.HighlightEnd.SRC); //clear
				// panPosition is the time offset from the start date in days
				int panPosition = panScrollbar.getValue();
				viewStartDate = rangeStart.plusDays(panPosition);
				timePanel.revalidate();
				timePanel.repaint();
			}
		};
		panScrollbar.addAdjustmentListener(panListener);
		// Listen for change in slider in terms of the abstract integer value
		xMagSlider.removeChangeListener(xMagListener);
		xMagListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				openTimePanel.setFound(null, TimePanel.HighlightEnd.SRC); //clear
				// linear magnification version
				xMag = Math.max((xMagSlider.getValue() 
						* maxZoom) / maxMagSlider, 1);
				// Log magnification version
				double logVal = Math.log10(Math.max(maxMagSlider - xMagSlider.getValue(), 1));
				// Log zoom: xMag = maxZoom - log10(maxMagSlider - value) * maxZoom /
				// log10(maxMagSlider), never below 1. With maxMagSlider 500 and maxZoom 300,
				// slider values 0, 250, 450, 490 and 500 give xMag 1, about 33, about 111, about
				// 189 and 300. Most of the zoom therefore comes in the last part of the slider's
				// travel.
				xMag = Math.max(maxZoom - (logVal * maxZoom) / (Math.log10(maxMagSlider)), 1);
				// The panel needs to be redrawn after a zoom.
				panLimits();
				timePanel.repaint();
				// Also the scrollbar limits change, so that needs to be
				// repainted.
				panScrollbar.repaint();
			}
		};
		xMagSlider.addChangeListener(xMagListener);

		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);

		// These are Left-aligned labels for the scrollbar and slider
		JPanel panScrollLabelPanel = new JPanel(flowLayout);
		panScrollLabelPanel.add(panScrollLabel);
		JPanel xMagLabelPanel = new JPanel(flowLayout);
		xMagLabelPanel.add(xMagLabel);

		// The scrollbar and slider lie in boxes arranged vertically

		Box sliderBox = Box.createVerticalBox();
		sliderBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		sliderBox.add(panScrollLabelPanel);
		panScrollLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panScrollbar.setBackground(Color.WHITE);
		sliderBox.add(panScrollbar);
		sliderBox.add(xMagLabelPanel);
		sliderBox.add(xMagSlider);

		MouseHandler ourMouseHandler = new MouseHandler();
		timePanel.addMouseListener(ourMouseHandler);
		timePanel.addMouseMotionListener(ourMouseHandler);

		Box statusBox = Box.createHorizontalBox();
		statusBox.add(rangeStatus);
		statusBox.add(filterStatus);
		statusBox.add(Box.createHorizontalGlue());
		statusBox.add(unsavedChanges);
		statusBox.add(Box.createHorizontalGlue());
		sliderBox.add(statusBox);
		//needed for both XAxis and grid calculations to handshake
		//in pixel and date space
		ourXAxis = new XAxisPanel(this, timePanel);
		Box bottomBox = Box.createVerticalBox();
		bottomBox.add(ourXAxis);
		bottomBox.add(sliderBox);
		add(timeScrollPane, BorderLayout.CENTER);
		add(bottomBox, BorderLayout.SOUTH);
		// pack lays out the rebuilt content. The constructor resizes the frame afterwards.
		pack(); // lay out the window
		return true;
	}

	/**
	 * This is a convenient way to create popup menu items.
	 * @param name The menu item name.
	 * @param l The listener.
	 * @param c The key that triggers the listener when clicked.
	 * @return The created menu item.
	 */ 
	private JMenuItem listenedMenuItem(String name, SubmenuListener l, String c) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(l);
		// The command is name, separator, then key. For example, "Curve" with ID "C12" gives
		// "Curve;C12", which SubmenuListener splits again.
		item.setActionCommand(name + popupListSep + c);
		return item;
	}

	/**
	 * This sets the state of the Bezier controls back to default and
	 * deselects the selected connection.
	 */
	private void bezCtrlOff() {
		bezClicked = false;
		if (selectedCn != null) {
			selectedCn.setCnSelected(false);
			selectedCn = null;
		}
	}
	/**Called every time the file is reloaded or the time line contents change.
	   In some cases a new file is selected.*/
	public void setRange() {
		//first get min,max of events, then compare to min,max of connections
		//if they are outside current range widen it.
		rangeStart = inputFileJSON.getEventData().getEarliestStartDate();
		if ((inputFileJSON.getConnections().getNumberOfConnections() != 0) && 
				(inputFileJSON.getConnections().getEarliestStartDate() != null) && 
				(inputFileJSON.getConnections().getEarliestStartDate().isBefore(rangeStart))) {
			rangeStart =  inputFileJSON.getConnections().getEarliestStartDate();
		}
		rangeEnd = inputFileJSON.getEventData().getLatestEndDate();
		if ((inputFileJSON.getConnections().getNumberOfConnections() != 0) && 
				(inputFileJSON.getConnections().getLatestEndDate() != null) && 
				(inputFileJSON.getConnections().getLatestEndDate().isAfter(rangeEnd))) {
			rangeEnd =  inputFileJSON.getConnections().getLatestEndDate();
		}
		double pxPerDay;
		int width = getWidth() - prefsWindow.getMarginLeft()	
				- prefsWindow.getMarginRight();
		pxPerDay = (double) width / (ChronoUnit.DAYS.between(rangeStart, rangeEnd));
		pxPerDay = Math.min(pxPerDay, 1);
		//Need a year before first event tick
		rangeStart = rangeStart.withMonth(1).withDayOfMonth(1);
		rangeStart = rangeStart.minusYears(1);
		//move range end to after last event tick
		if ((rangeStart.getYear() < 0) && (rangeEnd.getYear() > 0) &&
				(rangeEnd.isBefore(Utils.MAX_DATE.minusYears(1)))) {
			rangeEnd = rangeEnd.plusYears(1);
		}
		    // The end snaps to 31 December and moves one year on. For example, 1720-07-04
		    // becomes 1721-12-31.
		    rangeEnd = rangeEnd.withMonth(12).withDayOfMonth(31);
		    rangeEnd = rangeEnd.plusYears(1);
		// Maximum zoom equals the number of years in the padded range, and is at least 1. For a
		// range from 1650 to 1720 it is 1721 - 1649 = 72.
		maxZoom = Math.max(rangeEnd.getYear() - rangeStart.getYear(), 1);
		// Keeps the current zoom within the new maximum when a smaller file or an edit shrinks the
		// range.
		if (xMag > maxZoom) {
			xMag = maxZoom;
		}
		// viewRangeYears is the value panLimits last computed. Callers therefore follow setRange
		// with panLimits.
		rangeStatus.setText(rangeTitle + viewRangeYears);
		xMagSlider.revalidate();
		xMagSlider.repaint();
	}

	/**
	 * Calculates the limits on panning in the graph window. 
	 * The actual offset is in days, which the status bar displays as
	 * years. The main graphics translate to days using the known start date
	 * of the displayed range.
	 */
	public void panLimits() {
		final long range = ChronoUnit.DAYS.between(rangeStart, rangeEnd);
		// Visible span in days is the whole range divided by the zoom, rounded up. For example,
		// 26000 days at xMag 4 gives 6500 days, shown as "17.808 years" in an English locale.
		// Because xMag is never below 1, this never exceeds the range.
		viewRangeDays = (int) Math.ceil(range / xMag);
		viewRangeYears = decimalFormat.format(viewRangeDays / 365.0) 
				+ rangeUnits;
		rangeStatus.setText(rangeTitle + viewRangeYears);
		final int panScrollVisible = viewRangeDays;
		final int panScrollEnd = (int) range;
		final int panScrollStart = 0;
		// Page clicks on the pan bar move half a view, and arrow clicks move one day.
		panScrollbar.setBlockIncrement(panScrollVisible / 2);
		panScrollbar.setUnitIncrement(1);
		//pan Position is latched to the start of the range or end minus visible
		final int panScrollCurrent =  Math.min(panScrollbar.getValue(),
				panScrollEnd - panScrollVisible);
		// viewStartDate is always rangeStart plus the clamped pan value. The two listeners and
		// showPosition keep the same rule.
		viewStartDate = rangeStart.plusDays(panScrollCurrent);
		// JScrollBar.setValues takes value, extent, min and max in that order. The extent is the
		// visible days, so the thumb width shows the zoom.
		panScrollbar .setValues(panScrollCurrent, panScrollVisible, panScrollStart, panScrollEnd);

		panScrollbar.repaint();
	}

	/**
	 * Return a handle on the main window.
	 *
	 * @return The main window.
	 */
	public JFrame getMainWindow() {
		return this;
	}

public InputFileJSON getInput(){
		return inputFileJSON;
	}
	/**
	 * Enable New Timeline Event only when a timeline exists and New Connection
	 * only when there are at least two events.
	 */
	public void menuLogic() {

		// New Timeline Event needs a timeline, and New Connection needs at least two events.
		if (inputFileJSON.getEventData().getNumberOfTimelines() == 0) {
			itemNewTimelineEvent.setEnabled(false);
		} else {
			itemNewTimelineEvent.setEnabled(true);
		}
		if (inputFileJSON.getEventData().getTotalNumberOfEvents() < 2) {
			itemNewConnection.setEnabled(false);
		} else {
			itemNewConnection.setEnabled(true);
		}
	}
	public void menusAfterImport() {
        //set the available menu items
		itemNewTimeline.setEnabled(true);
		itemNewTimelineEvent.setEnabled(true);
		itemNewGeneralEvent.setEnabled(true);
		itemNewConnection.setEnabled(true);
		itemNewUntimed.setEnabled(true);
		itemEditRows.setEnabled(true);
		itemEditIntro.setEnabled(true);
		itemImport.setEnabled(true);
		itemSaveAs.setEnabled(true);
		itemExportImage.setEnabled(true);
		itemExportHTML.setEnabled(true);
		itemFilter.setEnabled(true);
		itemFind.setEnabled(true);
		itemCloseEditors.setEnabled(true);
		itemListTags.setEnabled(true);
		itemListAll.setEnabled(true);
		itemListMissing.setEnabled(true);
	}
	public String getJarPath() {
		return jarPath;
	}
	
	/**
	 * @param early The earlier date.
	 * @param late The later date, may be null.
	 * @return The later date if it is set, otherwise the earlier date.
	 */
	public LocalDate getLaterDate(LocalDate early, LocalDate late) {
		LocalDate result = early;
		if (late != null) {
			result = late;
		}
		return result;
	}
	
	/**
	 * Utility to display a Java exception error in a dialog box
	 * 
	 * @param t - Throwable error
	 * @return - error message as a Java style stack trace
	 */
	public String displayError(final Throwable t) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    String stackTrace = sw.toString();
	    // Stack trace lines are joined with "\n" on every platform. On Windows, "\r\n" becomes
	    // "\n".
	    return stackTrace.replace(System.getProperty("line.separator"), "\n");
	}
	
	private void closeWindows() {

		// Before any data exists there are no editors to close.
		if (inputFileJSON != null) {
			if (ourIntroEditor != null) {
					ourIntroEditor.dispose();
					ourIntroEditor = null;
			}
			Event tmpEv = null;
			for (int i = 0; i < inputFileJSON.getEventData().getTotalNumberOfEvents(); i++) {
				tmpEv = inputFileJSON.getEventData().getEventByIndex(i);
				// Segment editors belong to timelines, so they are closed through each timeline's
				// segment list.
				if (tmpEv.getEventType().equals(CommonData.EventType.TIMELINE) && tmpEv.getTlSegmentList() != null) {
					for (int j = 0; j < tmpEv.getTlSegmentList().getNumberOfSegments(); j++) {
						if (tmpEv.getTlSegmentList().getASegment(j).getEditor() != null) {
							tmpEv.getTlSegmentList().getASegment(j).getEditor().dispose();
						}
					}
				}
				if (tmpEv.getEditor() != null) { 
					if (inputFileJSON.getEventData().getEventByIndex(i).getEditor() != null) {
							inputFileJSON.getEventData().getEventByIndex(i).getEditor().dispose();
					}
				}
			}
			for (int i = 0; i < inputFileJSON.getConnections().getNumberOfConnections(); i++) {
				if (inputFileJSON.getConnections().getConnection(i).getEditor() != null) {
					inputFileJSON.getConnections().getConnection(i).getEditor().dispose();
				}
			}
			// Every other ownerless window is disposed, including the Release Notes, About and
			// Help frames.
			Window[] children = getOwnerlessWindows();
			for (Window w : children) {
				if (w != this) {
					w.dispose();
				}
			}
		}
	}

	public String getProgramVersion() {
		return programVersion;
	}
	public String getProgramMajorVersion() {
		// The first two characters of the version: "11.02" gives "11".
		return programVersion.substring(0,2);
	}
	public String getProgramName() {
		return programName;
	}
	public String getOpenFile() {
		return filePath;
	}
	public InputFileJSON getImportFile () {
		return importFileJSON;
	}
	/**
	 * The single place where the saved flag and the red status text are kept in step.
	 */
	public void setFileSaved(boolean s) {
		fileSaved = s;
		if (s) {
			unsavedChanges.setText("");
		} else {
			unsavedChanges.setText(unsavedString);
		}
	}
	public WindowManager getWindowManager() {
		return windowManager;
	}
	public Preferences getPreferences() {
		return prefsWindow;
	}
	public PreferencesImport getPrefsImport() {
		return prefsImport;
	}
	public ExportDialog getExportDialog() {
		return exportImageWindow;
	}
	public ExportHTML getHTMLDialog() {
		return exportHTMLWindow;
	}
	public FilterEditor getFilterEditor() {
		return ourFilterEditor;
	}
	public RowData getRowData() {
		return ourRowData;
	}
	/**Start/Stop button, show row numbers in display */
	public void setEditingRows(boolean editing) {
		editingRows = editing;
		// Repainting shows or hides the row numbers immediately.
		openTimePanel.repaint();
	}
	/**Used to show row numbers in display */
	public boolean getEditingRows() {
		return editingRows;
	}
	public TimePanel getTimePanel() {
		return openTimePanel;
	}
	public XAxisPanel getXAxis() {
		return ourXAxis;
	}
	public JScrollPane getTimeScrollPane() {
		return timeScrollPane;
	}
	public LocalDate getRangeStart() {
		return rangeStart;
	}
	
	public LocalDate getRangeEnd() {
		return rangeEnd;
	}
	
	/**
	 * Whole days from rangeStart up to, but not including, rangeEnd.
	 */
	public int getRangeDays() {
		return (int) ChronoUnit.DAYS.between(rangeStart,rangeEnd);
	}
	/** Returns the date where the panel starts */
	public LocalDate getViewStartDate() {
		return viewStartDate;
	}
	public int getViewRangeDays() {
		return viewRangeDays;
	}
	/** Returns the date where the panel ends */
	public LocalDate getViewEndDate() {
		// End of the visible window, viewRangeDays after its start.
		return viewStartDate.plusDays(viewRangeDays);
	}
	public void setViewportTopLeft() {
		timePort.setViewPosition(new Point(0,0));
	}
	public void setViewPortTop() {
		timePort.setViewPosition(new Point(timePort.getX(),0));
	}
	public FloaterViewPort getViewPort() {
		return timePort;
	}
	/**Returns the actual JScrollBar*/
	public JScrollBar getVerticalScrollbar() {
		return timeVerticalScrollbar;
	}
	public void showPosition (LocalDate x, int y) {
		// Centres y vertically. For example, y 1200 with 600 visible sets the scroll value to 900.
		timeScrollPane.getVerticalScrollBar().setValue(y - timeScrollPane.getVerticalScrollBar().getVisibleAmount() / 2);
		if (x != null) { //from find
			// When a date is given, it is put at the left edge of the view.
			long inc = ChronoUnit.DAYS.between(rangeStart, x);
			panScrollbar.setValue((int) inc);
			viewStartDate = rangeStart.plusDays(inc);
		}
		// panLimits then pulls the view back if that date is too close to rangeEnd to fill the
		// view.
		panLimits();
		openTimePanel.revalidate();
		openTimePanel.repaint();
	}
	public void showSegmentEditor(Segment sg) {
		//there can be only one editor per segment
		if (sg.getEditor() != null) {
			sg.getEditor().toFront();
		} else {
			SegmentEditor sgEditWindow = new SegmentEditor(mainWindow, 
					sg, 	sg.getTimeline(), openTimePanel, CommonEditor.NewObject.EXISTING);
			windowManager.positionWindow(sgEditWindow, WindowManager.ScreenSide.CASCADE_TR);
		}
	}
	public void showEventEditor(Event ev) {
		//there can be only one editor per event
		if (ev.getEditor() != null) {
			ev.getEditor().toFront();
		} else { 
			EventEditor evEditWindow = new EventEditor(mainWindow, ev,
					inputFileJSON.getEventData(),inputFileJSON.getConnections(), 
					CommonEditor.NewObject.EXISTING);
			windowManager.positionWindow(evEditWindow, WindowManager.ScreenSide.CASCADE_TR); 
		}
	}
	public void showConnectionEditor (Connection cn) {
		if (cn.getEditor() != null) {
			cn.getEditor().toFront();
		} else {
			ConnectionEditor cnEditWindow = new ConnectionEditor(mainWindow,
					cn, inputFileJSON.getEventData(), inputFileJSON.getConnections(), CommonEditor.NewObject.EXISTING);
			windowManager.positionWindow(cnEditWindow, WindowManager.ScreenSide.CASCADE_TR); 
		}
	}
	/**Opens the Introduction Editor*/
	public void showIntroEditor() {
		if (ourIntroEditor == null) {
			ourIntroEditor = new IntroEditor(this);
			windowManager.positionWindow(ourIntroEditor, WindowManager.ScreenSide.CASCADE_TR);
		} else {
			ourIntroEditor.toFront();
		}
	}
	/**Returns handle on the summary report window*/
	public ReportSummary getSummaryWindow() {
		return listAllWin;
	}
	public void setFilterStatus(String filter) {
		// A null filter shows as "Off".
		if (filter != null) {
			filterStatusString = filter;
		} else {
			filterStatusString = "Off";
		}
		filterStatus.setText(filterTitle + filterStatusString);
	}
	
	public SavedFilterData getSavedFilterData() {
		return ourSavedFilterData;
	}
	public String getIntroText() {
		return introText;
	}
	public void setIntroText(String introText) {
			this.introText = introText;
	}
	public String getTechText() {
		return techText;
	}
	public void setTechText(String techText) {
		this.techText = techText;
	}
	public boolean getFilterSaveAs() {
		return filterSaveAs.isSelected();
	}
	/**Clears the handle on the Introduction editor*/
	public void closeIntroEditor() {
		// Lets showIntroEditor build a new editor the next time it is called.
		ourIntroEditor = null;
	}
	public TagList getMasterTags() {
		return masterTagList;
	}
	/*
	 * Listener for popup menu items. The menu item contains a handle on
	 * the clicked item and opening it uses the same code as a regular
	 * double-click activation of the item.
	 */
	private class PopupListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			PopupMenuItem item = (PopupMenuItem) e.getSource();
			openEditor(item);
		}
	}
	/**
	 * This handles the popup submenu listener for connections on the 
	 * UI Edit and Curve
	 *
	 */
	private class SubmenuListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			// The -1 limit keeps trailing empty parts. parts[1] is the text between the first and
			// second separator, so an ID containing ";" is cut at that point.
			String[] parts = command.split(popupListSep,-1);
			//test if it is a connection
			Connection ourCn = inputFileJSON.getConnections().getConnectionByID(parts[1]);
			if (ourCn == null) { 
				System.out.println("Null connection in CDgui submenuListener");
				return;
			}
			switch (parts[0]) {
			case "Edit":
			    showOrOpenCn(ourCn);
			    break;
			case "Curve":
				ourCn.setCnSelected(true);
				// Curve marks the connection selected so its Bezier control point can be dragged.
				// bezCtrlOff later cancels the selection.
				selectedCn = ourCn; //use this to cancel selection in bezCtrlOff
				timePanel.repaint();
				break;
			default:
				System.out.println("Bad command " + ourCn.getName());
				break;
			}
		}
	}
	public void showOrOpenCn(Connection cn) {
		//if editor exists pop it to top
		if (cn.getEditor() != null) {
			cn.getEditor().toFront();
		} else {
			ConnectionEditor cnEditWindow = new ConnectionEditor(mainWindow,
					cn, inputFileJSON.getEventData(), inputFileJSON.getConnections(), 
					CommonEditor.NewObject.EXISTING);
			windowManager.positionWindow(cnEditWindow, WindowManager.ScreenSide.CASCADE_TR);
		}
	}
	public void showOrOpenEv(Event ev) {
		//there can be only one editor per event
		if (ev.getEditor() != null) {
			ev.getEditor().toFront();
		} else { 
			EventEditor evEditWindow = new EventEditor(mainWindow, ev,
					inputFileJSON.getEventData(),inputFileJSON.getConnections(), 
					CommonEditor.NewObject.EXISTING);
			windowManager.positionWindow(evEditWindow, WindowManager.ScreenSide.CASCADE_TR); 
		}
	}
	
	/**
	 * Opens the editor for the selected timeline event, segment, connection
	 * or row in the typology.
	 * @param item The menu item.
	 */
	private void openEditor(PopupMenuItem item) {
		// open the editor matching the type of the item
		PopupMenuItem.ClickedType type = item.getType();
		switch (type) {
		case EVENT:                            // item starts "Event:" or "General Event:"
			// Find the corresponding event editor, if it exists
			Event selectedEvent = item.getEv();
			if (selectedEvent.getEditor() != null) {
				// the event editor for this event has already been created. Pop it to top.
				selectedEvent.getEditor().toFront();
			} else {
				// OK create a new editor
				EventEditor evEditWindow = new EventEditor(mainWindow, selectedEvent,
						inputFileJSON.getEventData(), inputFileJSON.getConnections(), 
						CommonEditor.NewObject.EXISTING);
				windowManager.positionWindow(evEditWindow, WindowManager.ScreenSide.CASCADE_TR);
			}
			break;
		case CONNECTION:                        // item starts "Connection:"
			Connection selectedConnection = item.getCn();
			showOrOpenCn(selectedConnection);
			break;
		case SEGMENT:                        	// item starts "Segment:"
			// Find the corresponding segment editor, if it exists and pop it up
			Segment selectedSegment = item.getSeg();
			Event tmpEvent = selectedSegment.getTimeline();
			if (selectedSegment.getEditor() != null) {
				selectedSegment.getEditor().toFront();
			} else { // the editor for this segment has not been created yet. Do it now.
				SegmentEditor segEditWindow = new SegmentEditor(mainWindow, 
						selectedSegment, 	tmpEvent, timePanel, CommonEditor.NewObject.EXISTING);
				windowManager.positionWindow(segEditWindow, WindowManager.ScreenSide.CASCADE_TR);
			}
			break;
		case ROW:
			int row = item.getRow();
			// The popup row index is 0-based and goes straight to the row editor.
			rowEditor.setRow(row);
			windowManager.positionWindow(rowEditor, WindowManager.ScreenSide.TOP_RIGHT);
			rowEditor.setVisible(true);
			break;
		default:
			JOptionPane.showMessageDialog(getMainWindow(), "Unknown type in popup menu listener");
			break;
  		}
  }
  /**
   * This Listener checks for double clicks and then 
   * presents a popup menu of any clicked recognised objects.
   */
  private class MouseHandler extends MouseAdapter {
	  /**
	   * The last drag position clamped to the panel limits. mouseReleased reuses it.
	   */
	  private double limitedX, limitedY;
	  /**
	   * Distances subtracted from the drag limits so the dragged item stays fully inside them.
	   * They are set in mousePressed.
	   */
	  private double offsetLeft, offsetRight, offsetTop, offsetBottom;
	  /**
	   * Set by mouseDragged and reset on every press and release, so a click without movement
	   * changes nothing.
	   */
	  private boolean mouseDragged;

	  @Override
	  public void mouseClicked(MouseEvent c) {
		  //now check for clicked objects
		  if (c.getClickCount() == 2) {
			  ArrayList<PopupMenuItem> clickedList = new ArrayList<>();
			  boolean clickedEvent = false;
			  boolean clickedConnection = false;
			  boolean clickedSegment = false;
			  // Rows can be picked only while row numbers are drawn, either by preference or while
			  // editing rows.
			  if (prefsWindow.getShowRowNosChoice() || getEditingRows()) {
			  for (int i = 0; i < ourRowData.getSize(); i++) {
				  Row tmpRow = ourRowData.getRowByIndex(i);
				  if (tmpRow.isClickedRow(c.getX(), c.getY())) {
					  PopupMenuItem tmpItem = new PopupMenuItem(PopupMenuItem.ClickedType.ROW,
					"Row: " + (i + 1), null, null, null, i);
					  clickedList.add(tmpItem);
					  bezCtrlOff();
				  }
			  }
		  } 		
		  
			  for (int i = 0; i < inputFileJSON.getEventData().getTotalNumberOfEvents(); i++) {
				  Event tmpEvent = inputFileJSON.getEventData().getEventByIndex(i);
				  // Hidden events are not clickable, even if their bounds contain the point.
				  clickedEvent = tmpEvent.isClicked(c.getX(), c.getY()) && tmpEvent.isShown();
				  if (clickedEvent) {
					  PopupMenuItem tmpItem = new PopupMenuItem(PopupMenuItem.ClickedType.EVENT,
					tmpEvent.getEventTypeAsName() + ": " + tmpEvent.getName(), tmpEvent, null, null, 0);
					  clickedList.add(tmpItem);
					  bezCtrlOff();
				  }
				  // Segments are tested only on shown timelines.
				  if (tmpEvent.getEventType().equals(CommonData.EventType.TIMELINE) && tmpEvent.isShown()) {
					  SegmentList tmpSegList = tmpEvent.getTlSegmentList();
					  if (tmpSegList != null) {
						  for (int j = 0; j < tmpSegList.getNumberOfSegments(); j++) {
							  Segment tmpSegment = tmpSegList.getASegment(j);
							  clickedSegment = tmpSegment.isClickedSegment(c.getX(), c.getY())
						&& tmpSegment.getTimeline().isShown();
							  if (clickedSegment) {
								  PopupMenuItem tmpItem = new PopupMenuItem(PopupMenuItem.ClickedType.SEGMENT,
						"Segment: " + tmpSegment.getTimeline().getName() + "-" + tmpSegment.getText(),
						null, null, tmpSegment, 0);
								  clickedList.add(tmpItem);
								  bezCtrlOff();
							  }
						  }
					  }
				  }
			  }

			  for (int i = 0; i < inputFileJSON.getConnections().getNumberOfConnections(); i++) {
				  Connection tmpConnection = inputFileJSON.getConnections().getConnection(i);
				  // A connection is hit by its line or by either name label, and only while it is
				  // shown.
				  clickedConnection = tmpConnection.isShown()
	  && (tmpConnection.isClickedConnection(c.getX(), c.getY())
	  || tmpConnection.isClickedSrcName(c.getX(), c.getY())
	  || tmpConnection.isClickedDstName(c.getX(), c.getY()));
				  if (clickedConnection) {
					  PopupMenuItem cnItem = new PopupMenuItem(PopupMenuItem.ClickedType.CONNECTION,
			"Connection: " + tmpConnection.getID(), null, tmpConnection, null, 0);
					  bezCtrlOff();
					  clickedList.add(cnItem);
				  }
			  }
			  // A single hit opens its editor directly. A curved connection still gets the Edit or
			  // Curve choice first.
			  if (clickedList.size() == 1) {
				  //a single curved connection still gets the Edit/Curve choice
				  if (clickedList.get(0).getType().equals(PopupMenuItem.ClickedType.CONNECTION) 
						  && clickedList.get(0).getCn().getCurve()){
					  JPopupMenu clickPopup = new JPopupMenu();
					  clickPopup.add(listenedMenuItem("Edit", submenuListener, clickedList.get(0).getCn().getID()));
					  clickPopup.add(listenedMenuItem("Curve", submenuListener, clickedList.get(0).getCn().getID()));
					  clickPopup.show(c.getComponent(), c.getX(), c.getY());	
					} else {
					  openEditor(clickedList.get(0));
					  bezCtrlOff();
				  }
			  } else {
				  // more than 1 item clicked, create a popup menu listing them all
				  final JPopupMenu clickPopup = new JPopupMenu();
				  // Curved connections become Edit and Curve submenus labelled by getNiceID. Other
				  // hits are listed as items that open their editor.
				  for (int i = 0; i < clickedList.size(); i++) {
					  if (clickedList.get(i).getType().equals(PopupMenuItem.ClickedType.CONNECTION) 
							  && clickedList.get(i).getCn().getCurve()) {
						JMenu cnMenu = new JMenu(clickedList.get(i).getCn().getNiceID());
						cnMenu.add(listenedMenuItem("Edit", submenuListener, clickedList.get(i).getCn().getID()));
						cnMenu.add(listenedMenuItem("Curve", submenuListener, clickedList.get(i).getCn().getID()));
						clickPopup.add(cnMenu);
					  } else {
					  clickPopup.add(clickedList.get(i));
					  clickedList.get(i).addActionListener(popupMenuListener);
				  }
				  }
				  clickPopup.show(c.getComponent(), c.getX(), c.getY());
			  }
		  } else { //deselect bez ctrl
			bezCtrlOff();
			timePanel.repaint();
		  }
	  }
/**
 * On mouse press check whether the Bezier control point of a selected
 * connection or one of the name labels of a connection has been clicked.
 * Then store that fact and its old position in case the drag gets canceled.
 */
	  @Override
	  public void mousePressed(MouseEvent c) {
		  Connection tmpConnection = null;
		  // Every press starts with no name, Bezier or drag state, so nothing carries over from an
		  // earlier gesture.
		  srcClicked = false;
		  anyClicked = false;
		  bezClicked = false;
		  mouseDragged = false;
		  for (int i = 0; i < inputFileJSON.getConnections().getNumberOfConnections(); i++) {
			  tmpConnection = inputFileJSON.getConnections().getConnection(i);
			  // A selected connection's Bezier control point takes priority over name labels. The
			  // first hit sets up the drag and returns before the label search.
			  if (tmpConnection.getCnSelected() && tmpConnection.isClickedBez(c.getX(), c.getY())) {
				   selectedCn = tmpConnection;
				  bezClicked = true;
				   timePanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
				   //Adjust bounds to cursor position - put control point under click
				   offsetLeft = 5.0;
				   offsetRight = -5.0;
				   offsetTop = 5.0;
				   offsetBottom = -5.0;
				   timePanel.repaint();
				   return;
			  } 
		  }
		  for (int i = 0; i < inputFileJSON.getConnections().getNumberOfConnections(); i++) {
			  tmpConnection = inputFileJSON.getConnections().getConnection(i);
		  //If we've clicked a name we select it and record its position
			  if (tmpConnection.isClickedSrcName(c.getX(), c.getY()) && tmpConnection.isShown()) {
				  srcClicked = true;
				  anyClicked = true;
			  }
			  // The destination test runs after the source test. If both labels of one connection
			  // are under the click, the destination is dragged.
			  if (tmpConnection.isClickedDstName(c.getX(), c.getY()) && tmpConnection.isShown()) {
				  srcClicked = false;
				  anyClicked = true;
			  }
			  // The search stops at the first connection with a clicked label. bezCtrlOff first
			  // clears any earlier curve selection and its Bezier state.
			  if (anyClicked) {
				  bezCtrlOff();
				  break;
			  }
			  // Cleared on every miss, so after the loop tmpConnection is non-null only when a
			  // label was hit.
			  tmpConnection = null;
		  } // for loop
		  if (tmpConnection != null) {
				  selectedCn = tmpConnection;
				  cnNameOldAbsX = c.getX();
				  cnNameOldAbsY = c.getY();
				  //The offsets keep the whole label inside the limits of the panel
				  //while it is dragged
				  if (anyClicked) {
					  Rectangle2D bounds;
					  if (srcClicked) {
						  bounds = selectedCn.getBoundsNameSource();
						  selectedCn.setSrcNameSelected(true);
						  cnNameOldRelX = selectedCn.getPosNameSource().getX();
						  cnNameOldRelY = selectedCn.getPosNameSource().getY();
					  } else {
						  bounds = selectedCn.getBoundsNameDestination();
						  selectedCn.setDstNameSelected(true);
						  cnNameOldRelX = selectedCn.getPosNameDestination().getX();
						  cnNameOldRelY = selectedCn.getPosNameDestination().getY();
					  }
					  // These are the distances from the click to each label edge, so the whole
					  // label stays inside the limits while dragging. For example, with bounds 100
					  // to 160, a click at 130 and a left margin of 50, the drag stops at x 80 and
					  // the label edge stops at 50.
					  offsetLeft = c.getX() - bounds.getMinX();
					  offsetRight = bounds.getMaxX() - c.getX();
					  offsetTop = c.getY() - bounds.getMinY();
					  offsetBottom = bounds.getMaxY() - c.getY();
				  }
				  timePanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
				  timePanel.repaint();
		  }
	  }
/**
 * This limits the drag of the selected object and it forbids it from going off
 * the left hand and right hand bounds of the panel. This is independent of
 * the scrolling but allows it as well.
 */
	  @Override
	  public void mouseDragged(MouseEvent c) {
		  // Dragging does something only while a connection is selected, either by pressing on it
		  // or through Curve.
		  if (selectedCn != null) {
			  mouseDragged = true;
			  Rectangle2D view = getViewPort().getViewRect();
				double leftX = prefsWindow.getMarginLeft() + offsetLeft;
				// The right limit excludes the vertical scroll bar width, so a label cannot be
				// dragged under the bar.
				double rightX = timePanel.getWidth()
			- getTimeScrollPane().getVerticalScrollBar().getWidth()
			- prefsWindow.getMarginRight() - offsetRight;
				// The vertical limits follow the visible part of the view, not the whole panel, so
				// the drag cannot go beyond what is on screen.
				double topY = view.getMinY() + prefsWindow.getMarginTop() + offsetTop;
				double bottomY = view.getMaxY() - offsetBottom;
				limitedX = c.getX();
				limitedY = c.getY();
				limitedX = Math.max(limitedX, leftX); //Limit to left panel
				limitedX = Math.min(limitedX, rightX); //Limit to right panel
				limitedY = Math.max(limitedY, topY);  //click drag up to title
				limitedY = Math.min(limitedY, bottomY); //bottom of redraw display
				if (anyClicked) {
					if (srcClicked) {
						// New label position = old relative position + (clamped mouse - press
						// point). For example, old (20,-10), pressed at (300,200) and dragged to
						// (340,190) gives (60,-20).
						selectedCn.setPosNameSource (
							new Point2D.Double(limitedX - cnNameOldAbsX + cnNameOldRelX,
							limitedY - cnNameOldAbsY + cnNameOldRelY)); 
					} else {	
						selectedCn.setPosNameDestination (
							new Point2D.Double(limitedX - cnNameOldAbsX + cnNameOldRelX,
							limitedY - cnNameOldAbsY + cnNameOldRelY));    
					} //if else
					timePanel.repaint();
				} //if
			}
		}
/**
 * If a connection name has been dragged store its new position, or if the
 * Bezier control point has been dragged set the new control point.
 */
	  @Override
	  public void mouseReleased(MouseEvent c) {
		  //don't do this clear the cn here or pop up will fail
		  if (anyClicked) {    
			  if (selectedCn != null) {
				  // Moving a label counts as a change only if a drag happened. A plain press and
				  // release leaves the file saved.
				  if (mouseDragged) {
					  if (srcClicked) {
						selectedCn.setPosNameSource (
							  new Point2D.Double(limitedX - cnNameOldAbsX + cnNameOldRelX,
									  limitedY - cnNameOldAbsY + cnNameOldRelY));
					  } else {
						  selectedCn.setPosNameDestination (
							  new Point2D.Double(limitedX - cnNameOldAbsX + cnNameOldRelX,
									  limitedY - cnNameOldAbsY + cnNameOldRelY));
					  }
					  setFileSaved(false);
				  }
			  } // null if
		  } else if (bezClicked && mouseDragged) {
			  // After a drag the control point goes to the last clamped drag position, and the file
			  // is marked unsaved. A plain press and release leaves it where it was.
			  timePanel.setNewBezCtrlPoint(selectedCn, new Point2D.Double(limitedX,limitedY));
			  setFileSaved(false);
		  }
          // The label selection flags are cleared. selectedCn itself stays set so a Curve
          // selection survives the release.
          if (selectedCn != null) {
			  selectedCn.setSrcNameSelected(false);
			  selectedCn.setDstNameSelected(false);
          }
          timePanel.repaint();
          mouseDragged = false;
		  timePanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
   }
}
