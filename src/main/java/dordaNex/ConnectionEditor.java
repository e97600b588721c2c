package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/*
 * Used to change the properties of a Connection
 */


class ConnectionEditor extends CommonEditor {

	private static final long serialVersionUID = 1L;
	/**
	 * The anonymous listeners use this field to reach the frame, since "this" inside them refers
	 * to the listener.
	 */
	private ConnectionEditor ourFrame;
	private Preferences ourPrefs;
	private TimePanel ourTimePanel;
	private ConnectionData ourConnections;
	private List<Event> eventList;

	private JTabbedPane tabbedPane = new JTabbedPane();

	// Name input and color palette are moved to Common Editor

	// May need control for different types of label/placement
	private JLabel cnLabelPositions = new JLabel("Show at:");
	private JCheckBox cnShowLabelAtSrc = new JCheckBox("Source");
	private JCheckBox cnShowLabelAtDst = new JCheckBox("Destination");

	// event source
	private String cnNewIndex; // new combo index name
	private Connection.LineType cnNewLineType; // new line type
	private Connection.DashType cnNewDashType;
	/**
	 * Null until the source combo first fires (on window activation or a pick); srcDstLogic and okApply use it.
	 */
	private Event cnNewSrcEvent; // new source event
	private Event cnNewDstEvent; // target event
	/**
	 * Appended to every invalid-date message.
	 */
	private String cnCorrectDate = "Use yyyy-mm-dd, yyyy-mm-dd CE, yyyy-mm-dd BCE.";

	private JComboBox<String> cnSrcEventField = new JComboBox<>();
	private JComboBox<String> cnDstEventField = new JComboBox<>();
	private JLabel cnSrcEarlyDateLabel = new JLabel("Earliest: ", SwingConstants.RIGHT);
	private JTextField cnSrcEarlyDateField = new JTextField(12);
	private JLabel cnDstEarlyDateLabel = new JLabel("Earliest: ", SwingConstants.RIGHT);
	private JTextField cnDstEarlyDateField = new JTextField(12);
	private JLabel cnSrcLateDateLabel = new JLabel("Latest: ", SwingConstants.RIGHT);
	private JTextField cnSrcLateDateField = new JTextField(12);
	private JLabel cnDstLateDateLabel = new JLabel("Latest: ", SwingConstants.RIGHT);
	private JTextField cnDstLateDateField = new JTextField(12);
	private JLabel cnLineTypeLabel = new JLabel("Line Type: ", SwingConstants.RIGHT);
	private JComboBox<String> cnLineTypeField = new JComboBox<>();
	private JLabel cnDashTypeLabel = new JLabel("Dash Type: ", SwingConstants.RIGHT);
	private JComboBox<String> cnDashTypeField = new JComboBox<>();
	private JCheckBox cnArrowForward = new JCheckBox("Forward Arrow");
	private JCheckBox cnArrowBack = new JCheckBox("Back Arrow");
	private JCheckBox cnCurveChoice = new JCheckBox("Curve");
	private JLabel cnBezCtrlXLabel = new JLabel("Bézier Control X:");
	private JTextField cnBezCtrlX = new JTextField(5);
	private JLabel cnBezCtrlYLabel = new JLabel("Bézier Control Y:");
	private JTextField cnBezCtrlY = new JTextField(5);
	private Point2D.Double cnShownBezCtrl; // control point last shown in or saved from the two fields

	private NumberFormat decimalFormat;

	/**
	 * Construct frame used to change connection properties.
	 * 
	 * @param mainGUI   main window
	 * @param ourData   a connection's data
	 * @param allEvents all the events in this file
	 * @param cnData    all connection data
	 * @param isNewCn   NEW if a newly created connection
	 */
	ConnectionEditor(CDgui mainGUI, Connection ourData, EventData allEvents, ConnectionData cnData,
			NewObject isNewCn) {
		super(mainGUI, ourData);
		ourFrame = this;
		ourPrefs = ourGUI.getPreferences();
		ourConnections = cnData;
		isNew = isNewCn;
		eventList = allEvents.getListOfAllEvents(true);
		ourTimePanel = mainGUI.getTimePanel();

		// Needed below for control point of curves
		// Full int + max 3 fraction digits
		decimalFormat = new DecimalFormat("#.###");
		// This replaces the pattern format above with a number format that keeps between 1 and 3
		// fraction digits: 2 shows as "2.0", 0.12345 as "0.123". The point and no grouping are
		// used in every locale, since okApply reads the fields back with Double.valueOf.
		decimalFormat = NumberFormat.getInstance(Locale.ROOT);
		decimalFormat.setMaximumFractionDigits(3);
		decimalFormat.setMinimumFractionDigits(1);
		decimalFormat.setGroupingUsed(false);

		// Let user reselect current color
		// Must be in constructor
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Clearing the editor link lets makeUniqueIndex treat this connection like any
				// other once the window is gone.
				ourData.setEditor(null);
				ourGUI.getWindowManager().closeWindow();
			}

			@Override
			public void windowActivated(WindowEvent wa) {
				// Refreshed on each activation so palette changes made in preferences appear while
				// this editor is open.
				colorPanel.updatePaletteTable(ourPrefs.getPalette(), true, colorPanel.getSelectedColorName());

				// In case events added or deleted or name changed since last activated
				Event selectedEv = null;
				// Use previous selection if not null
				if (cnNewSrcEvent != null) {
					// A pending, unsaved choice takes priority over the stored event, so
					// refreshing the list does not discard it.
					selectedEv = cnNewSrcEvent;
				} else {
					selectedEv = ourData.getSourceEvent();
				}
				Utils.updateCombos(eventList, selectedEv, cnSrcEventField);

				if (cnNewDstEvent != null) {
					selectedEv = cnNewDstEvent;
				} else {
					selectedEv = ourData.getDestEvent();
				}
				Utils.updateCombos(eventList, selectedEv, cnDstEventField);

				// Bézier control point if changed by drag since last shown or saved; values typed
				// meanwhile are kept otherwise
				if (ourData.getBezCtrlPoint() != cnShownBezCtrl) {
					cnShownBezCtrl = ourData.getBezCtrlPoint();
					cnBezCtrlX.setText(decimalFormat.format(ourData.getBezCtrlPoint().getX()));
					cnBezCtrlY.setText(decimalFormat.format(ourData.getBezCtrlPoint().getY()));
				}

				// Recomputed on each activation because other connections may have taken or
				// released an index meanwhile.
				cnNewIndex = makeUniqueIndex(cnNewSrcEvent, cnNewDstEvent);
				ourFrame.setTitle("Connection Editor: " + ourData.getNiceID());
				ourFrame.repaint();
				mainTagsPanel.updateAvailableTags();
				ourEditorFrame.revalidate();
			}
		});

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		// Initialize error count. Used across panels
		errorCount = 0; // prevents stale error count (?)

		/*
		 * --- Create panels for each entity---
		 * ------------------------------------------------
		 */
		/*
		 * NAME TYPE, LABEL, main COLOR PANEL
		 * -----------------------------------------------------
		 */

		String cnLabelPosTip = "Select where to show the connection label.";
		cnLabelPositions.setToolTipText(cnLabelPosTip);
		cnShowLabelAtSrc.setToolTipText(cnLabelPosTip);
		cnShowLabelAtDst.setToolTipText(cnLabelPosTip);
		// namePanel in Common Editor
		namePanel.add(cnLabelPositions);
		namePanel.add(cnShowLabelAtSrc);
		namePanel.add(cnShowLabelAtDst);
		// Sets the initial enable state; the focus listener below repeats it whenever the name
		// field loses focus.
		cnShowLabelLogic();
		nameField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent f) {
			} // ignore

			@Override
			public void focusLost(FocusEvent f) {
				cnShowLabelLogic();
			}
		});

		// This runs after cnShowLabelLogic, so the stored choices are applied after the enable
		// state was set from the initial name.
		cnShowLabelAtSrc.setSelected(ourData.getShowAtSrc());
		cnShowLabelAtDst.setSelected(ourData.getShowAtDst());

		/*
		 * EVENT TIMING
		 * --------------------------------------------------------------------
		 */

		// Source and destination logic are separate
		// In any cases dates must:
		// 1. make sense: both included, both different events
		// 2. order: early must be before late (or equal)

		// Borders for source and destination panels
		LineBorder cnPanelsBorder = new LineBorder(Color.lightGray, 3);

		// 1 - Source
		FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
		// Source event
		JPanel cnSourceEventPanel = new JPanel(flowLayoutLeft);
		cnSrcEventField.setToolTipText("Select the event from which the connection comes");
		cnSourceEventPanel.add(cnSrcEventField);
		// Source dates
		JPanel cnSourceDatesPanel = new JPanel(flowLayoutLeft);
		cnSrcEarlyDateLabel.setToolTipText("The earliest or exact date for the connection");
		cnSourceDatesPanel.add(cnSrcEarlyDateLabel);
		cnSrcEarlyDateField.setToolTipText("The earliest or exact date for the connection");
		cnSourceDatesPanel.add(cnSrcEarlyDateField);
		cnSrcLateDateLabel.setToolTipText("The latest date for the connection if not exactly known");
		cnSourceDatesPanel.add(cnSrcLateDateLabel);
		cnSrcLateDateField.setToolTipText("The latest date for the connection if not exactly known");
		cnSourceDatesPanel.add(cnSrcLateDateField);
		// All together
		Box cnSourcePanel = Box.createVerticalBox();
		TitledBorder cnSourcePanelTitle = new TitledBorder(cnPanelsBorder, "Source",
				TitledBorder.LEFT, TitledBorder.TOP);
		cnSourcePanel.setBorder(cnSourcePanelTitle);
		cnSourcePanel.add(cnSourceEventPanel);
		cnSourcePanel.add(cnSourceDatesPanel);

		// 2 - Destination
		// Destination event
		JPanel cnDestEventPanel = new JPanel(flowLayoutLeft);
		cnDestEventPanel.add(cnDstEventField);
		JPanel cnDestDatesPanel = new JPanel(flowLayoutLeft);
		// Destination dates
		cnDstEarlyDateLabel.setToolTipText("The earliest or exact date for the connection");
		cnDestDatesPanel.add(cnDstEarlyDateLabel);
		cnDstEarlyDateField.setToolTipText("The earliest or exact date for the connection");
		cnDestDatesPanel.add(cnDstEarlyDateField);
		cnDstLateDateLabel.setToolTipText("The latest date for the connection if not exactly known");
		cnDestDatesPanel.add(cnDstLateDateLabel);
		cnDstLateDateField.setToolTipText("The latest date for the connection if not exactly known");
		cnDestDatesPanel.add(cnDstLateDateField);
		// All together
		Box cnDestPanel = Box.createVerticalBox();
		TitledBorder cnDestPanelTitle = new TitledBorder(cnPanelsBorder, "Destination",
				TitledBorder.LEFT, TitledBorder.TOP);
		cnDestPanel.setBorder(cnDestPanelTitle);
		cnDestPanel.add(cnDestEventPanel);
		cnDestPanel.add(cnDestDatesPanel);

		Utils.updateCombos(eventList, ourData.getSourceEvent(), cnSrcEventField);
		Utils.updateCombos(eventList, ourData.getDestEvent(), cnDstEventField);
		// Add listener now that set
		if (allEvents.getTotalNumberOfEvents() != 0) {
			cnSrcEventField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int cnNewSrcEventIndex = cnSrcEventField.getSelectedIndex();
					cnNewSrcEvent = eventList.get(cnNewSrcEventIndex);
					// Turn off source date entry if needed
					srcDstLogic();
				}
			});
			cnDstEventField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int cnNewDstEventIndex = cnDstEventField.getSelectedIndex();
					cnNewDstEvent = eventList.get(cnNewDstEventIndex);
					srcDstLogic();
				}
			});
		}

		// defaults
		if (ourData.getDates().getSrcEarlyDate() != null) {
			cnSrcEarlyDateField.setText(Utils.dayFormatter.format(ourData.getDates().getSrcEarlyDate()));
		}
		if (ourData.getDates().getSrcLateDate() != null) {
			cnSrcLateDateField.setText(Utils.dayFormatter.format(ourData.getDates().getSrcLateDate()));
		}
		if (ourData.getDates().getDstEarlyDate() != null) {
			cnDstEarlyDateField.setText(Utils.dayFormatter.format(ourData.getDates().getDstEarlyDate()));
		}
		if (ourData.getDates().getDstLateDate() != null) {
			cnDstLateDateField.setText(Utils.dayFormatter.format(ourData.getDates().getDstLateDate()));
		}

		// If only year, convert to date with beginning of year for earliest and end of
		// year for latest if blank
		cnSrcEarlyDateField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent f) {
			} // ignore

			@Override
			public void focusLost(FocusEvent f) {
				String eStart = cnSrcEarlyDateField.getText();
				String eStartYear = cnSrcEarlyDateField.getText();
				// Year-only input expands to the whole year, but only when the latest field is
				// empty, so a latest date the user typed is never overwritten. Example: "1850"
				// becomes "1850-01-01" to "1850-12-31". Only exactly four characters count as a
				// year.
				if (!eStart.isEmpty() && eStart.length() == 4 && cnSrcLateDateField.getText().isEmpty()) {
					cnSrcEarlyDateField.setText(eStartYear + "-01-01");
					cnSrcLateDateField.setText(eStartYear + "-12-31");
				} else if (!eStart.isEmpty() && eStart.length() == 7 && cnSrcLateDateField.getText().isEmpty()) {
					// The fixed substrings assume the "yyyy-mm" layout: year in characters 0 to 3,
					// month in 5 and 6.
					String mString = cnSrcEarlyDateField.getText().substring(5, 7);
					eStartYear = cnSrcEarlyDateField.getText().substring(0, 4);
					int ultimo = 0;
					try {
						int y = Integer.parseInt(eStartYear);
						int m = Integer.parseInt(mString);
						YearMonth yearMonthObject = YearMonth.of(y, m);
						ultimo = yearMonthObject.lengthOfMonth();
					} catch (NumberFormatException | DateTimeException n) {
						JOptionPane.showMessageDialog(ourGUI,
								"Connection Editor: invalid month or year in source timeline start date field");
					}
					cnSrcEarlyDateField.setText(eStart + "-01");
					cnSrcLateDateField.setText(eStart + "-" + String.valueOf(ultimo));
				}
			}
		});

		cnDstEarlyDateField.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent f) {
				// default to source values if empty
				if (cnDstEarlyDateField.getText().isEmpty()) {
					cnDstEarlyDateField.setText(cnSrcEarlyDateField.getText());
				}
				if (cnDstLateDateField.getText().isEmpty()) {
					cnDstLateDateField.setText(cnSrcLateDateField.getText());
				}
			}

			@Override
			public void focusLost(FocusEvent f) {
				String eStart = cnDstEarlyDateField.getText();
				String eStartYear = cnDstEarlyDateField.getText();
				// Same expansion as for the source: "1850" becomes "1850-01-01" to "1850-12-31"
				// when the latest field is empty.
				if (!eStart.isEmpty() && eStart.length() == 4 && cnDstLateDateField.getText().isEmpty()) {
					cnDstEarlyDateField.setText(eStartYear + "-01-01");
					cnDstLateDateField.setText(eStartYear + "-12-31");
				} else if (!eStart.isEmpty() && eStart.length() == 7 && cnDstLateDateField.getText().isEmpty()) {
					String mString = cnDstEarlyDateField.getText().substring(5, 7);
					eStartYear = cnDstEarlyDateField.getText().substring(0, 4);
					int ultimo = 0;
					try {
						int y = Integer.parseInt(eStartYear);
						int m = Integer.parseInt(mString);
						YearMonth yearMonthObject = YearMonth.of(y, m);
						ultimo = yearMonthObject.lengthOfMonth();
					} catch (NumberFormatException | DateTimeException n) {
						JOptionPane.showMessageDialog(ourGUI,
								"Connection Editor: invalid month or year in destination timeline start date field");
					}
					cnDstEarlyDateField.setText(eStart + "-01");
					cnDstLateDateField.setText(eStart + "-" + String.valueOf(ultimo));
				}
			}
		});

		// Initialize
		srcDstLogic();

		/*
		 * LINE TYPE, DASHES/DOTS, ARROWHEADS, CURVE
		 * ---------------------------------------
		 */

		// Line types
		Connection.LineType[] lineTypeValues = Connection.LineType.values();
		// Names are built in enum declaration order, so a combo index equals the enum ordinal.
		// Both the ordinal-based initial selection and the lookup in the listener depend on this.
		String[] cnLineTypes = new String[lineTypeValues.length];
		for (int i = 0; i < lineTypeValues.length; i++) {
			cnLineTypes[i] = lineTypeValues[i].toString();
		}
		Connection.LineType cnOldLineType = ourData.getLineType();
		int cnOldLineTypeIdx = cnOldLineType.ordinal();
		cnLineTypeField.setModel(new DefaultComboBoxModel<>(cnLineTypes));
		// The listener is attached before setSelectedIndex below, because JComboBox fires an
		// action event on setSelectedIndex. That event seeds cnNewLineType with the stored type.
		// If the order were swapped, cnNewLineType could stay null and okApply would write a null
		// line type.
		cnLineTypeField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This has to be captured here because passed to okApply
				int cnNewLineTypeIndex = cnLineTypeField.getSelectedIndex();
				cnNewLineType = lineTypeValues[cnNewLineTypeIndex];
			}
		});
		cnLineTypeField.setSelectedIndex(cnOldLineTypeIdx);
		JPanel cnLineTypePanel = new JPanel(flowLayoutLeft);
		cnLineTypeLabel.setToolTipText("How should the line look?");
		cnLineTypePanel.add(cnLineTypeLabel);
		cnLineTypeField.setToolTipText("How should the line look?");
		cnLineTypePanel.add(cnLineTypeField);

		// Dash types
		Connection.DashType[] dashTypeValues = Connection.DashType.values();
		String[] cnDashTypes = new String[dashTypeValues.length];
		for (int i = 0; i < dashTypeValues.length; i++) {
			cnDashTypes[i] = dashTypeValues[i].toString();
		}
		Connection.DashType cnOldDashType = ourData.getDashType();
		int cnOldDashTypeIdx = cnOldDashType.ordinal();
		cnDashTypeField.setModel(new DefaultComboBoxModel<>(cnDashTypes));
		// Attached before setSelectedIndex for the same reason as the line type listener. The
		// initial selection seeds cnNewDashType with the stored dash type.
		cnDashTypeField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int cnNewDashTypeIndex = cnDashTypeField.getSelectedIndex();
				cnNewDashType = dashTypeValues[cnNewDashTypeIndex];
			}
		});
		cnDashTypeField.setSelectedIndex(cnOldDashTypeIdx);
		JPanel cnDashTypePanel = new JPanel(flowLayoutLeft);
		cnDashTypeLabel.setToolTipText("Select dashes and/or dots for line.");
		cnDashTypePanel.add(cnDashTypeLabel);
		cnDashTypeField.setToolTipText("Select dashes and/or dots for line.");
		cnDashTypePanel.add(cnDashTypeField);

		// Put line type and dash combos on top of each other
		Box cnLineDashPanel = Box.createVerticalBox();
		cnLineDashPanel.add(cnLineTypePanel);
		cnLineDashPanel.add(cnDashTypePanel);

		// Arrowheads
		JPanel cnArrowsPanel = new JPanel(new GridLayout(2, 1));
		cnArrowForward.setToolTipText("Filled arrow forwards to destination");
		cnArrowsPanel.add(cnArrowForward);
		cnArrowForward.setSelected(ourData.getArrowForward());
		cnArrowBack.setToolTipText("Open arrow backwards to source");
		cnArrowsPanel.add(cnArrowBack);
		cnArrowBack.setSelected(ourData.getArrowBack());

		// Initial curve status
		if (isNew.equals(NewObject.NEW)) {
			ourData.setCurve(ourPrefs.getCurveConnectionsChoice());
			ourData.setBezCtrlPt(new Point2D.Double(
					ourPrefs.getBezierCtrlX(), ourPrefs.getBezierCtrlY()));
		}
		// The box is set before its item listener is added below, so curveBoxLogic is called
		// explicitly afterwards to match the label colours.
		cnCurveChoice.setSelected(ourData.getCurve());
		cnCurveChoice.setToolTipText("Make connection lines curved");
		cnBezCtrlX.setEnabled(ourData.getCurve());
		cnBezCtrlY.setEnabled(ourData.getCurve());
		cnBezCtrlX.setToolTipText("X coordinate of control point for curves");
		cnBezCtrlY.setToolTipText("Y coordinate of control point for curves");

		cnBezCtrlX.setText(decimalFormat.format(ourData.getBezCtrlPoint().getX()));
		cnBezCtrlY.setText(decimalFormat.format(ourData.getBezCtrlPoint().getY()));
		JPanel cnBezXPanel = new JPanel(flowLayoutLeft);
		cnBezXPanel.add(cnBezCtrlXLabel);
		cnBezXPanel.add(cnBezCtrlX);
		JPanel cnBezYPanel = new JPanel(flowLayoutLeft);
		cnBezYPanel.add(cnBezCtrlYLabel);
		cnBezYPanel.add(cnBezCtrlY);
		Box cnBezierPanel = Box.createVerticalBox();
		cnBezierPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		cnBezierPanel.add(cnBezXPanel);
		cnBezierPanel.add(cnBezYPanel);
		cnCurveChoice.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				curveBoxLogic();
			}
		});

		Box cnLineConfigPanel = Box.createHorizontalBox();
		TitledBorder cnLineConfigPanelTitle = new TitledBorder(cnPanelsBorder, "Line Type", TitledBorder.LEFT,
				TitledBorder.TOP);
		cnLineConfigPanel.setBorder(cnLineConfigPanelTitle);
		cnLineConfigPanel.add(cnLineDashPanel);
		cnLineConfigPanel.add(cnArrowsPanel);
		cnLineConfigPanel.add(cnCurveChoice);
		cnLineConfigPanel.add(cnBezierPanel);
		// This syncs the label colours with the checkbox state set above.
		curveBoxLogic(); // sets enable state

		// OK and Apply listeners. Need two button names
		buttonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ok) {
				// The common okApply() runs first so its problems are counted in errorCount and
				// appended to errorMsg. okApply(ourData) then shows one combined message.
				okApply();
				okApply(ourData);

				// The connection is added and the window closed only with zero errors. Otherwise
				// it stays open for correction, while the filter, range, limits and repaint below
				// still run.
				if (errorCount == 0) {
					if (isNew.equals(NewObject.NEW)) {
						ourConnections.addConnection(ourData);
						ourData.setEditor(ourEditor);
					}
					ourEditorFrame.dispose();
					ourData.setEditor(null);
					ourGUI.getWindowManager().closeWindow();
					ourGUI.setFileSaved(false);
				}
				ourGUI.getFilterEditor().doFilter(); // reapply current tag filter to data
				ourGUI.setRange(); // update rangeStart and rangeEnd
				ourGUI.panLimits(); // update global limits
				ourTimePanel.repaint();
			}
		});
		buttonApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ok) {
				okApply();
				okApply(ourData);

				if (errorCount == 0) {
					if (isNew.equals(NewObject.NEW)) {
						ourConnections.addConnection(ourData);
						ourData.setEditor(ourEditor);
						// After the first successful Apply the connection is in the data. Marking
						// it EXISTING keeps a later Apply or OK from adding it a second time.
						isNew = NewObject.EXISTING;
						buttonDelete.setEnabled(true);
					}
					ourGUI.setFileSaved(false); // data has changed
					ourEditor.setTitle("Connection Editor: " + ourData.getNiceID());
				}
				// In case, e.g. name changed
				ourGUI.getFilterEditor().doFilter(); // reapply current tag filter to data
				ourGUI.setRange(); // update rangeStart and rangeEnd
				ourGUI.panLimits(); // update global limits
				ourTimePanel.repaint();
			}
		});

		// if this is a new connection, then the Delete button should be disabled
		// - if we come in from clicking "New Connection" - then disabled is true
		// - if we come in from double-clicking a connection - then disabled is false
		if (isNew.equals(NewObject.NEW)) {
			buttonDelete.setEnabled(false);
		} else {
			buttonDelete.setEnabled(true);
		}
		buttonDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent del) {
				// If removal fails the editor stays open and the data is unchanged.
				if (!ourConnections.deleteConnection(ourData)) {
					JOptionPane.showMessageDialog(ourEditorFrame,
							"Connection Editor: Failed to remove connection");
				} else {
					ourEditorFrame.dispose();
					ourData.setEditor(null);
					ourGUI.getWindowManager().closeWindow();
					// Otherwise still there in date range?
					mainGUI.setRange();
					mainGUI.panLimits();
					ourTimePanel.repaint();
					ourGUI.setFileSaved(false);
				}
			}
		});

		Box generalTab = Box.createVerticalBox();
		// nameTypeBox
		generalTab.add(namePanel);
		// event source/dest boxes
		generalTab.add(cnSourcePanel);
		generalTab.add(cnDestPanel);
		generalTab.add(cnLineConfigPanel); // arrows and curves
		generalTab.add(colorPanel);

		// OK and Cancel buttons are separate
		// Add button
		JPanel okPanel = new JPanel();
		okPanel.add(buttonOK);
		okPanel.add(buttonCancel);
		okPanel.add(buttonDelete);
		okPanel.add(buttonApply);

		// Tabbed frame
		tabbedPane.addTab("Data", null, generalTab, "General connection data");
		tabbedPane.addTab("MetaData", null, metaDataPanel, "Connection metadata");

		// Existing connections open on the metadata tab, new ones on the data tab.
		if (isNew.equals(NewObject.NEW)) {
			tabbedPane.setSelectedComponent(generalTab);
		} else {
			tabbedPane.setSelectedComponent(metaDataPanel);
		}

		// Dimensions
		JPanel allPane = new JPanel();
		allPane.setLayout(new BorderLayout());
		JScrollPane allScroll = new JScrollPane(allPane);
		allPane.add(tabbedPane, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(allScroll, BorderLayout.CENTER);
		add(okPanel, BorderLayout.PAGE_END);
		setTitle("Connection Editor: " + ourData.getNiceID());
		pack();
		toFront();
	}

	/**
	 * Handle okApply action Make the changes in the connection and check for errors
	 * Separated so that Apply to other connections (based on tags input) can work
	 * too
	 * 
	 * @param ourCn the data
	 */
	private void okApply(Connection ourCn) {
		// First the connections up top so error check right
		// either the same as before or a new combination
		cnNewIndex = makeUniqueIndex(cnNewSrcEvent, cnNewDstEvent);

		// Set the source/destination selections and check for errors:
		if (cnSrcEventField.getSelectedIndex() == cnDstEventField.getSelectedIndex()) {
			errorMsg = errorMsg + "\nConnection Editor: Cannot connect event to itself.";
			errorCount++;
		}

		// Name, color done in common routine

		// Start/end dates of animated connection lines
		LocalDate cnNewSrcEarlyDate = null;
		LocalDate cnNewSrcLateDate = null;
		// An empty field means no date, which is stored as null and is not an error.
		if (!cnSrcEarlyDateField.getText().equals("")) {
			try {
				cnNewSrcEarlyDate = LocalDate.parse(cnSrcEarlyDateField.getText(), Utils.dayFormatter);
			} catch (DateTimeParseException f) {
				cnNewSrcEarlyDate = null;
			}
			if (cnNewSrcEarlyDate == null) {
				errorMsg = errorMsg + "\nConnection Editor: Invalid earliest source start date.\n" + cnCorrectDate;
				errorCount++;
				cnNewSrcEarlyDate = null;
			}
		}
		if (!cnSrcLateDateField.getText().equals("")) {
			try {
				cnNewSrcLateDate = LocalDate.parse(cnSrcLateDateField.getText(), Utils.dayFormatter);
			} catch (DateTimeParseException f) {
				cnNewSrcLateDate = null;
			}
			if (cnNewSrcLateDate == null) {
				errorMsg = errorMsg + "\nConnection Editor: Invalid latest source start date.\n" + cnCorrectDate;
				errorCount++;
				cnNewSrcLateDate = null;
			}
			// Equal earliest and latest dates are allowed, since isBefore is strict. The order
			// check is made only when the latest field is filled.
			if (cnNewSrcEarlyDate != null && cnNewSrcLateDate != null && cnNewSrcLateDate.isBefore(cnNewSrcEarlyDate)) {
				errorMsg = errorMsg + "\nConnection Editor: latest source start date must be after earliest.";
				errorCount++;
			}
		}

		LocalDate cnNewDstEarlyDate = null;
		LocalDate cnNewDstLateDate = null;
		if (!cnDstEarlyDateField.getText().equals("")) {
			try {
				cnNewDstEarlyDate = LocalDate.parse(cnDstEarlyDateField.getText(), Utils.dayFormatter);
			} catch (DateTimeParseException f) {
				cnNewDstEarlyDate = null;
			}
			if (cnNewDstEarlyDate == null) {
				errorMsg = errorMsg + "\nConnection Editor: Invalid earliest destination start date.\n" + cnCorrectDate;
				errorCount++;
				cnNewDstEarlyDate = null;
			}
		}
		if (!cnDstLateDateField.getText().equals("")) {
			try {
				cnNewDstLateDate = LocalDate.parse(cnDstLateDateField.getText(), Utils.dayFormatter);
			} catch (DateTimeParseException f) {
				cnNewDstLateDate = null;
			}
			if (cnNewDstLateDate == null) {
				errorMsg = errorMsg + "\nConnection Editor: Invalid latest destination start date.\n" + cnCorrectDate;
				errorCount++;
				cnNewDstLateDate = null;
			}
			// Equal dates pass here too; only a latest date strictly before the earliest counts as
			// an error.
			if (cnNewDstEarlyDate != null && cnNewDstLateDate != null
					&& cnNewDstLateDate.isBefore(cnNewDstEarlyDate)) {
				errorMsg = errorMsg + "\nConnection Editor: latest destination start date must be after earliest.";
				errorCount++;
			}
		}

		// A bad Bézier number is an error like a bad date: it is shown and blocks the save.
		Double cnNewBezCtrlX = 0.1;
		try {
			cnNewBezCtrlX = Double.valueOf(cnBezCtrlX.getText());
		} catch (NumberFormatException n) {
			errorMsg = errorMsg + "\nConnection Editor: Invalid number in Bézier Control X.";
			errorCount++;
		}
		Double cnNewBezCtrlY = 0.2;
		try {
			cnNewBezCtrlY = Double.valueOf(cnBezCtrlY.getText());
		} catch (NumberFormatException n) {
			errorMsg = errorMsg + "\nConnection Editor: Invalid number in Bézier Control Y.";
			errorCount++;
		}

		// Note Please report problems etc appended in okApply() in CommonEditor
		if (errorCount != 0) {
			JOptionPane.showMessageDialog(ourEditorFrame, errorMsg);
		}

		// No errors so far. Make the changes
		if (errorCount == 0) {
			newName = nameField.getText();
			ourCn.setName(newName);
			ourCn.setShowAtSrc(cnShowLabelAtSrc.isSelected());
			ourCn.setShowAtDst(cnShowLabelAtDst.isSelected());
			if (newColor != null)
				ourCn.setColor(newColor);

			ourCn.setIndex(cnNewIndex);
			ourCn.setSourceEvent(cnNewSrcEvent);
			ourCn.getDates().setSrcEarlyDate(cnNewSrcEarlyDate);
			ourCn.getDates().setSrcLateDate(cnNewSrcLateDate);
			ourCn.getDates().setDstEarlyDate(cnNewDstEarlyDate);
			ourCn.getDates().setDstLateDate(cnNewDstLateDate);
			ourCn.setDestEvent(cnNewDstEvent);

			ourCn.setLineType(cnNewLineType);
			ourCn.setDashType(cnNewDashType);
			ourCn.setArrowForward(cnArrowForward.isSelected());
			ourCn.setArrowBack(cnArrowBack.isSelected());
			ourCn.setCurve(cnCurveChoice.isSelected());
			ourCn.setBezCtrlPt(new Point2D.Double(cnNewBezCtrlX, cnNewBezCtrlY));
			cnShownBezCtrl = ourCn.getBezCtrlPoint();

			TagList updatedTags = mainTagsPanel.getNewTagList();
			ourCn.setTags(updatedTags);

			ourCn.setDescription(newDescription);
			// Links are replaced only if the link dialog ran since the last apply. The flag is
			// reset so a later Apply does not reapply the same links.
			if (linkDialogRan) {
				ourCn.setLinks(newLinks);
				linkDialogRan = false;
			}
		}
	}

	/**
	 * Enable the label position choices only when the connection has a name.
	 */
	private void cnShowLabelLogic() {
		// An empty name also clears both choices, so an unnamed connection never asks for a label.
		if (nameField.getText().isEmpty()) {
			cnShowLabelAtSrc.setEnabled(false);
			cnShowLabelAtSrc.setSelected(false);
			cnShowLabelAtDst.setEnabled(false);
			cnShowLabelAtDst.setSelected(false);
		} else {
			cnShowLabelAtSrc.setEnabled(true);
			cnShowLabelAtDst.setEnabled(true);
		}
	}

	/**
	 * Enable the date fields of the source and destination only when the chosen
	 * event is a timeline; otherwise grey them out and clear them.
	 */
	private void srcDstLogic() {
		// A null source means the source combo has not fired yet, so the date fields are left as
		// they are.
		if (cnNewSrcEvent != null) {
			if (cnNewSrcEvent.getEventType().equals(CommonData.EventType.TIMELINE)) {
				cnSrcEarlyDateLabel.setForeground(Color.black);
				cnSrcEarlyDateField.setEnabled(true);
				cnSrcLateDateLabel.setForeground(Color.black);
				cnSrcLateDateField.setEnabled(true);
			} else {
				cnSrcEarlyDateLabel.setForeground(Color.gray);
				cnSrcEarlyDateField.setEnabled(false);
				// Clearing the text matters because okApply treats an empty field as no date. A
				// non-timeline event therefore ends up with null dates.
				cnSrcEarlyDateField.setText("");
				cnSrcLateDateLabel.setForeground(Color.gray);
				cnSrcLateDateField.setEnabled(false);
				cnSrcLateDateField.setText("");
			}
		}

		// As for the source, null means the destination combo has not fired yet, and the fields
		// are left unchanged.
		if (cnNewDstEvent != null) {
			if (cnNewDstEvent != null && cnNewDstEvent.getEventType().equals(CommonData.EventType.TIMELINE)) {
				cnDstEarlyDateLabel.setForeground(Color.black);
				cnDstEarlyDateField.setEnabled(true);
				cnDstLateDateLabel.setForeground(Color.black);
				cnDstLateDateField.setEnabled(true);
			} else {
				cnDstEarlyDateLabel.setForeground(Color.gray);
				cnDstEarlyDateField.setEnabled(false);
				cnDstEarlyDateField.setText("");
				cnDstLateDateLabel.setForeground(Color.gray);
				cnDstLateDateField.setEnabled(false);
				cnDstLateDateField.setText("");
			}
		}
	}

	/**
	 * See if there is another connection with the same source, destination and
	 * index. If so, increment index.
	 * 
	 * @param src the source event
	 * @param dst the destination event
	 * @return unique index for this connection
	 */
	private String makeUniqueIndex(Event src, Event dst) {
		// Numbering starts at 1 and goes up until the ID made from source name, index and
		// destination name is free. A connection already held by this editor counts as free, so
		// re-saving keeps its own index. Example: if indices 1 and 2 for the same pair belong to
		// other connections, the result is "3".
		int index = 1;
		boolean conflict = true;
		while (conflict) {
			Connection tmpCn = ourConnections.getConnectionByID(
					Connection.makeID(src.getName(), String.valueOf(index), dst.getName()));
			if (tmpCn == null || tmpCn.getEditor() == ourEditor) {
				conflict = false;
			} else {
				index++;
			}
		}
		return String.valueOf(index);
	}

	/**
	 * Enable or disable Bézier curve control coordinates
	 */
	private void curveBoxLogic() {
		// Label colours follow the enabled state so disabled coordinates also look inactive.
		if (!cnCurveChoice.isSelected()) {
			cnBezCtrlX.setEnabled(false);
			cnBezCtrlXLabel.setForeground(Color.gray);
			cnBezCtrlY.setEnabled(false);
			cnBezCtrlYLabel.setForeground(Color.gray);
		} else {
			cnBezCtrlX.setEnabled(true);
			cnBezCtrlXLabel.setForeground(Color.black);
			cnBezCtrlY.setEnabled(true);
			cnBezCtrlYLabel.setForeground(Color.black);
		}
	}

}
