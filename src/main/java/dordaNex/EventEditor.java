package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Edits a timeline, timeline event, general event or untimed event.
 * <p>
 * Timelines and general events sit in a row; a timeline event hangs under its timeline; an
 * untimed event has no dates and is ordered by its sequence. A timeline also lists its segments
 * and its timeline events.
 */
class EventEditor extends CommonEditor {
	private static final long serialVersionUID = 1L;
	/** Appended to every invalid-date message. */
	static final String CORRECT_DATE = "Use yyyy-mm-dd, yyyy-mm-dd CE, yyyy-mm-dd BCE.";
	private static final String[] DATE_NAMES = {"earliest start", "latest start", "earliest end", "latest end"};

	private Event ourEv;
	private CommonData.EventType ourType;
	private EventData ourEvents;
	private ConnectionData ourConnections;
	private Preferences ourPrefs;
	private JTabbedPane tabbedPane = new JTabbedPane();
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
	private LineBorder panelsBorder = new LineBorder(Color.lightGray, 3);

	/** Early start, late start, early end, late end. */
	JTextField[] dateFields = {new JTextField(12), new JTextField(12), new JTextField(12), new JTextField(12)};

	/** Row of a timeline or general event, shown 1-based; "first fit" picks the first row with room. */
	JCheckBox firstFitBox = new JCheckBox("First row with room");
	JSpinner rowField = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));
	/** The 0-based row last shown in rowField, so a pending choice survives re-activation. */
	private int shownRow = -2;

	JCheckBox asTitleBox = new JCheckBox("Show as title");
	JSpinner sequenceField = new JSpinner(new SpinnerNumberModel(Integer.valueOf(0), null, null, Integer.valueOf(1)));

	/** Parent timeline of a timeline event; the combo indexes this list. */
	JComboBox<String> timelineField = new JComboBox<>();
	private List<Event> timelineList = new ArrayList<Event>();

	private ImageIcon newIcon;
	private ImageIcon newEndIcon;
	private JLabel iconLabel = new JLabel();
	private JLabel endIconLabel = new JLabel();

	/** Timeline only: the segments (index = segment index) and the timeline events. */
	JList<String> segmentField = new JList<String>(new DefaultListModel<String>());
	JButton newSegmentButton = new JButton("New Segment");
	/** Must exist before the TlEventsPanel is built: its constructor calls enDisableDeleteTlEvent. */
	JButton deleteTlEventsButton = new JButton("Delete Selected");
	TlEventsPanel tlEventsPanel;
	/** The timeline events the panel lists; it is rebuilt only when they change, keeping the selection. */
	private String shownTlEvents;

	/**
	 * @param mainGUI   main window
	 * @param ev        the event
	 * @param allEvents all the events in this file
	 * @param cnData    all connection data
	 * @param isNewEv   NEW if the event is not yet in the data
	 */
	EventEditor(CDgui mainGUI, Event ev, EventData allEvents, ConnectionData cnData, NewObject isNewEv) {
		super(mainGUI, ev);
		ourEv = ev;
		ourType = ev.getEventType();
		ourEvents = allEvents;
		ourConnections = cnData;
		ourPrefs = ourGUI.getPreferences();
		isNew = isNewEv;
		boolean dated = ourType != CommonData.EventType.UNTIMED;
		boolean inRow = ourType == CommonData.EventType.TIMELINE || ourType == CommonData.EventType.GENERAL_EVENT;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				ourEv.setEditor(null);
				ourGUI.getWindowManager().closeWindow();
			}

			@Override
			public void windowActivated(WindowEvent wa) {
				colorPanel.updatePaletteTable(ourPrefs.getPalette(), true, colorPanel.getSelectedColorName());
				mainTagsPanel.updateAvailableTags();
				// Timelines may have been added, renamed or deleted meanwhile; a pending choice is kept.
				if (ourType == CommonData.EventType.TIMELINE_EVENT) {
					int idx = timelineField.getSelectedIndex();
					Event selected = idx >= 0 && idx < timelineList.size() ? timelineList.get(idx) : ourEv.getEventTimeline();
					timelineList = ourEvents.getListOfTimelines(true);
					Utils.updateCombos(timelineList, selected, timelineField);
				}
				if (ourType == CommonData.EventType.TIMELINE) {
					if (!tlEventNames().equals(shownTlEvents)) {
						updateTlEvents();
					}
					updateSegmentList();
				}
				if (inRow) {
					setRowChanges();
				}
				setTitle(ourEv.getEventTypeAsName() + " Editor: " + Utils.flatline(ourEv.getName()));
				ourEditorFrame.revalidate();
			}
		});

		Box generalTab = Box.createVerticalBox();
		generalTab.add(namePanel);

		if (dated) {
			generalTab.add(datesPanel(dateFields, ev.getDates(), panelsBorder, ourEditorFrame));
		}

		if (inRow) {
			JPanel rowPanel = new JPanel(flowLayoutLeft);
			rowPanel.setBorder(new TitledBorder(panelsBorder, "Row", TitledBorder.LEFT, TitledBorder.TOP));
			rowField.setToolTipText("The row of the diagram, counted from the top");
			firstFitBox.setToolTipText("Place it in the first row where its dates have room");
			firstFitBox.setSelected(ev.getFirstFit());
			rowField.setEnabled(!ev.getFirstFit());
			firstFitBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					rowField.setEnabled(!firstFitBox.isSelected());
				}
			});
			setRowChanges();
			((JSpinner.DefaultEditor) rowField.getEditor()).getTextField().setColumns(3);
			rowPanel.add(new JLabel("Row:"));
			rowPanel.add(rowField);
			rowPanel.add(firstFitBox);
			if (ourType == CommonData.EventType.GENERAL_EVENT) {
				asTitleBox.setToolTipText("Draw the name as a title, without bracket or icon");
				asTitleBox.setSelected(ev.getAsTitle());
				rowPanel.add(asTitleBox);
			}
			generalTab.add(rowPanel);
		}

		if (ourType == CommonData.EventType.TIMELINE_EVENT) {
			JPanel timelinePanel = new JPanel(flowLayoutLeft);
			timelinePanel.setBorder(new TitledBorder(panelsBorder, "Timeline", TitledBorder.LEFT, TitledBorder.TOP));
			timelineList = ourEvents.getListOfTimelines(true);
			Utils.updateCombos(timelineList, ev.getEventTimeline(), timelineField);
			timelineField.setToolTipText("The timeline this event belongs to");
			timelinePanel.add(timelineField);
			generalTab.add(timelinePanel);
		}

		if (ourType == CommonData.EventType.UNTIMED) {
			JPanel sequencePanel = new JPanel(flowLayoutLeft);
			sequencePanel.setBorder(new TitledBorder(panelsBorder, "Order", TitledBorder.LEFT, TitledBorder.TOP));
			int seq = ev.getSequence();
			// A new untimed event goes after the others.
			if (isNew.equals(NewObject.NEW)) {
				for (Event u : ourEvents.getListOfUntimedEvents(false)) {
					seq = Math.max(seq, u.getSequence() + 1);
				}
			}
			sequenceField.setValue(seq);
			sequenceField.setToolTipText("Untimed events are shown in ascending order of this number");
			((JSpinner.DefaultEditor) sequenceField.getEditor()).getTextField().setColumns(4);
			sequencePanel.add(sequenceField);
			generalTab.add(sequencePanel);
		}

		if (dated) {
			JPanel iconsPanel = new JPanel(flowLayoutLeft);
			iconsPanel.setBorder(new TitledBorder(panelsBorder, "Icons", TitledBorder.LEFT, TitledBorder.TOP));
			newIcon = ev.getIcon();
			iconsPanel.add(iconControls("Start icon:", iconLabel, false));
			if (ourType == CommonData.EventType.TIMELINE) {
				newEndIcon = ev.getEndIcon();
				iconsPanel.add(iconControls("End icon:", endIconLabel, true));
			}
			showIcons();
			generalTab.add(iconsPanel);
		}
		generalTab.add(colorPanel);
		tabbedPane.addTab("Data", null, generalTab, "General event data");

		if (ourType == CommonData.EventType.TIMELINE) {
			JPanel segmentsTab = new JPanel(new BorderLayout());
			segmentField.setToolTipText("Double-click a segment to open its editor.");
			segmentField.setVisibleRowCount(8);
			segmentField.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent m) {
					int idx = segmentField.locationToIndex(m.getPoint());
					if (m.getClickCount() == 2 && idx >= 0 && ourEv.getTlSegmentList() != null
							&& idx < ourEv.getTlSegmentList().getNumberOfSegments()) {
						ourGUI.showSegmentEditor(ourEv.getTlSegmentList().getASegment(idx));
					}
				}
			});
			newSegmentButton.setToolTipText("Add a segment to this timeline");
			newSegmentButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String color = ourPrefs.getPalette().getColorName(0);
					Segment sg = new Segment(ourEv, "New Segment", 1, new Dates(null, null, null, null),
							color, color, color, color);
					SegmentEditor sgEditor = new SegmentEditor(ourGUI, sg, ourEv, ourGUI.getTimePanel(), NewObject.NEW);
					ourGUI.getWindowManager().positionWindow(sgEditor, WindowManager.ScreenSide.CASCADE_TR);
				}
			});
			updateSegmentList();
			segmentsTab.add(new JScrollPane(segmentField), BorderLayout.CENTER);
			JPanel segmentButtons = new JPanel(flowLayoutLeft);
			segmentButtons.add(newSegmentButton);
			segmentsTab.add(segmentButtons, BorderLayout.PAGE_END);
			tabbedPane.addTab("Segments", null, segmentsTab, "The segments of this timeline");

			JPanel tlEventsTab = new JPanel(new BorderLayout());
			deleteTlEventsButton.setToolTipText("Delete the selected timeline events");
			deleteTlEventsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					List<Event> chosen = new ArrayList<Event>();
					// The array has null slots after the selected events.
					for (Event sel : tlEventsPanel.getSelectedEvents()) {
						if (sel != null) {
							chosen.add(sel);
						}
					}
					if (!chosen.isEmpty() && deleteEvents(chosen)) {
						updateTlEvents();
						ourGUI.setFileSaved(false);
						ourGUI.menuLogic();
						ourGUI.setRange();
						ourGUI.panLimits();
						ourGUI.getTimePanel().repaint();
					}
				}
			});
			tlEventsPanel = new TlEventsPanel(ourGUI, this, ourEvents, ourEv);
			shownTlEvents = tlEventNames();
			tlEventsTab.add(tlEventsPanel, BorderLayout.CENTER);
			JPanel tlEventButtons = new JPanel(flowLayoutLeft);
			tlEventButtons.add(deleteTlEventsButton);
			tlEventsTab.add(tlEventButtons, BorderLayout.PAGE_END);
			tabbedPane.addTab("Timeline Events", null, tlEventsTab, "The events of this timeline");
		}
		tabbedPane.addTab("MetaData", null, metaDataPanel, "Event metadata");

		buttonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ok) {
				okApply();
				okApply(ourEv);
				if (errorCount == 0) {
					ourEditorFrame.dispose();
					ourEv.setEditor(null);
					ourGUI.getWindowManager().closeWindow();
					ourGUI.setFileSaved(false);
					ourGUI.menuLogic();
				}
				ourGUI.getFilterEditor().doFilter();
				ourGUI.setRange();
				ourGUI.panLimits();
				ourGUI.getTimePanel().repaint();
			}
		});
		buttonApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ap) {
				okApply();
				okApply(ourEv);
				if (errorCount == 0) {
					if (isNew.equals(NewObject.NEW)) {
						// Now in the data: a later Apply or OK must not add it again.
						isNew = NewObject.EXISTING;
						buttonDelete.setEnabled(true);
					}
					ourGUI.setFileSaved(false);
					ourGUI.menuLogic();
					setTitle(ourEv.getEventTypeAsName() + " Editor: " + Utils.flatline(ourEv.getName()));
				}
				ourGUI.getFilterEditor().doFilter();
				ourGUI.setRange();
				ourGUI.panLimits();
				ourGUI.getTimePanel().repaint();
			}
		});

		// A new event is not in the data yet, so there is nothing to delete.
		buttonDelete.setEnabled(!isNew.equals(NewObject.NEW));
		buttonDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent del) {
				List<Event> chosen = new ArrayList<Event>();
				chosen.add(ourEv);
				if (deleteEvents(chosen)) {
					ourEditorFrame.dispose();
					ourEv.setEditor(null);
					ourGUI.getWindowManager().closeWindow();
					ourGUI.setRange();
					ourGUI.panLimits();
					ourGUI.menuLogic();
					ourGUI.getTimePanel().repaint();
					ourGUI.setFileSaved(false);
				}
			}
		});

		JPanel okPanel = new JPanel();
		okPanel.add(buttonOK);
		okPanel.add(buttonCancel);
		okPanel.add(buttonDelete);
		okPanel.add(buttonApply);

		// Existing events open on the metadata tab, new ones on the data tab.
		if (isNew.equals(NewObject.NEW)) {
			tabbedPane.setSelectedComponent(generalTab);
		} else {
			tabbedPane.setSelectedComponent(metaDataPanel);
		}
		JPanel allPane = new JPanel(new BorderLayout());
		allPane.add(tabbedPane, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(new JScrollPane(allPane), BorderLayout.CENTER);
		add(okPanel, BorderLayout.PAGE_END);
		setTitle(ev.getEventTypeAsName() + " Editor: " + Utils.flatline(ev.getName()));
		pack();
		toFront();
	}

	/**
	 * Checks the edits and, with no error, writes them into the event and puts a new event into
	 * the data: its row, or its timeline's list of events. On an error nothing changes.
	 *
	 * @param ev the event edited
	 */
	private void okApply(Event ev) {
		boolean inRow = ourType == CommonData.EventType.TIMELINE || ourType == CommonData.EventType.GENERAL_EVENT;
		newName = nameField.getText();
		Event sameName = ourEvents.getEventByName(newName);
		if (newName.trim().isEmpty()) {
			errorMsg = errorMsg + "\nEvent Editor: The name must not be empty.";
			errorCount++;
		} else if (sameName != null && sameName != ev) {
			errorMsg = errorMsg + "\nEvent Editor: The name is already used by " + sameName.getEventTypeAsName() + " \""
					+ Utils.flatline(newName) + "\".";
			errorCount++;
		}
		if (ourType == CommonData.EventType.TIMELINE && newName.contains("\n")) {
			errorMsg = errorMsg + "\nEvent Editor: A timeline name must be a single line.";
			errorCount++;
		}

		LocalDate[] newDates = new LocalDate[4];
		if (ourType != CommonData.EventType.UNTIMED) {
			String dateErrors = readDates(dateFields, newDates, ourType == CommonData.EventType.TIMELINE, "Event Editor");
			if (!dateErrors.isEmpty()) {
				errorMsg = errorMsg + dateErrors;
				errorCount++;
			}
		}
		LocalDate realEnd = new Dates(newDates[0], newDates[1], newDates[2], newDates[3]).getRealEndDate();

		Event newTimeline = null;
		if (ourType == CommonData.EventType.TIMELINE_EVENT) {
			if (timelineList.isEmpty() || timelineField.getSelectedIndex() < 0) {
				errorMsg = errorMsg + "\nEvent Editor: There is no timeline for this event.";
				errorCount++;
			} else {
				newTimeline = timelineList.get(timelineField.getSelectedIndex());
			}
		}

		RowData rows = ourGUI.getRowData();
		int minXGap = ourPrefs.getRowMinXGap();
		int newRow = -1;
		// The chosen row must have room for the new dates (the event itself does not count).
		if (inRow && errorCount == 0 && !firstFitBox.isSelected()) {
			newRow = (Integer) rowField.getValue() - 1;
			if (newRow >= rows.getSize() || !rows.areEvDatesFreeInRow(ev, newDates[0], realEnd, minXGap, newRow)) {
				errorMsg = errorMsg + "\nEvent Editor: Row " + (newRow + 1)
						+ " has no room for these dates or is kept empty. Choose another row.";
				errorCount++;
			}
		}

		if (errorCount != 0) {
			JOptionPane.showMessageDialog(ourEditorFrame, errorMsg);
			return;
		}

		ev.setName(newName);
		if (newColor != null) {
			ev.setColor(newColor);
		}
		if (ourType != CommonData.EventType.UNTIMED) {
			ev.getDates().setEarlyStartDate(newDates[0]);
			ev.getDates().setLateStartDate(newDates[1]);
			ev.getDates().setEarlyEndDate(newDates[2]);
			ev.getDates().setLateEndDate(newDates[3]);
			ev.setIcon(newIcon);
		}
		if (ourType == CommonData.EventType.TIMELINE) {
			ev.setEndIcon(newEndIcon);
		}
		if (ourType == CommonData.EventType.GENERAL_EVENT) {
			ev.setAsTitle(asTitleBox.isSelected());
		}
		if (ourType == CommonData.EventType.UNTIMED) {
			ev.setSequence((Integer) sequenceField.getValue());
		}
		ev.setTags(mainTagsPanel.getNewTagList());
		ev.setDescription(newDescription);
		if (linkDialogRan) {
			ev.setLinks(newLinks);
			linkDialogRan = false;
		}

		if (isNew.equals(NewObject.NEW)) {
			ourEvents.addEvent(ev);
		}
		// A new timeline event, or one moved to another timeline, changes lists.
		if (newTimeline != null && newTimeline != ev.getEventTimeline()) {
			Event oldTimeline = ev.getEventTimeline();
			if (oldTimeline != null && oldTimeline.getTlEventList() != null) {
				oldTimeline.getTlEventList().deleteEvent(ev);
			}
			if (newTimeline.getTlEventList() == null) {
				newTimeline.setTlEventList(new EventData());
			}
			newTimeline.getTlEventList().addEvent(ev);
			ev.setEventTimeline(newTimeline);
		}
		if (inRow) {
			if (firstFitBox.isSelected()) {
				newRow = rows.getFirstRowWithFreeDates(ev, newDates[0], realEnd, minXGap);
			}
			int oldRow = rows.getRowOfEvent(ev);
			if (newRow != oldRow) {
				if (oldRow >= 0) {
					rows.removeEventFromRow(ev, oldRow);
				}
				rows.addEventToRow(ev, minXGap, newRow);
			}
			ev.setFirstFit(firstFitBox.isSelected());
			setRowChanges();
		}
	}

	/**
	 * Deletes the events, a timeline's own timeline events with it, and every connection to any
	 * of them, closing their editors. Asks first when more than the chosen events would go.
	 *
	 * @param chosen the events to delete
	 * @return false when the user said no
	 */
	private boolean deleteEvents(List<Event> chosen) {
		List<Event> all = new ArrayList<Event>(chosen);
		for (Event ev : chosen) {
			if (ev.getListOfTlEvents(false) != null) {
				all.addAll(ev.getListOfTlEvents(false));
			}
		}
		List<Connection> cns = new ArrayList<Connection>();
		for (Connection cn : ourConnections.getConnections()) {
			if (all.contains(cn.getSourceEvent()) || all.contains(cn.getDestEvent())) {
				cns.add(cn);
			}
		}
		int moreEvents = all.size() - chosen.size();
		if (moreEvents + cns.size() > 0 && JOptionPane.showConfirmDialog(ourEditorFrame,
				"This also deletes " + moreEvents + " timeline event(s) and " + cns.size() + " connection(s).\nDelete?",
				"Delete", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}
		for (Connection cn : cns) {
			closeEditorOf(cn);
			ourConnections.deleteConnection(cn);
		}
		RowData rows = ourGUI.getRowData();
		for (Event ev : all) {
			if (ev.getEventTimeline() != null && ev.getEventTimeline().getTlEventList() != null) {
				ev.getEventTimeline().getTlEventList().deleteEvent(ev);
			}
			int row = rows.getRowOfEvent(ev);
			if (row >= 0) {
				rows.removeEventFromRow(ev, row);
			}
			SegmentList segs = ev.getTlSegmentList();
			for (int i = 0; segs != null && i < segs.getNumberOfSegments(); i++) {
				if (segs.getASegment(i).getEditor() != null) {
					segs.getASegment(i).getEditor().dispose();
					segs.getASegment(i).setEditor(null);
					ourGUI.getWindowManager().closeWindow();
				}
			}
			ourEvents.deleteEvent(ev);
			if (ev != ourEv) {
				closeEditorOf(ev);
			}
		}
		return true;
	}

	private void closeEditorOf(CommonData item) {
		if (item.getEditor() != null) {
			item.getEditor().dispose();
			item.setEditor(null);
			ourGUI.getWindowManager().closeWindow();
		}
	}

	/** A label showing the icon, with buttons to choose a file or clear it. */
	private JPanel iconControls(String title, JLabel label, boolean end) {
		JPanel panel = new JPanel(flowLayoutLeft);
		JButton choose = new JButton("Choose ...");
		JButton clear = new JButton("Clear");
		choose.setToolTipText("Choose an image file");
		clear.setToolTipText("No icon");
		choose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String path = ourPrefs.getIconsPath();
				if (path == null || !new File(path).exists()) {
					path = System.getProperty("user.home");
				}
				JFileChooser chooser = new JFileChooser(path);
				chooser.setFileFilter(new FileNameExtensionFilter("Images", "png", "gif", "jpg", "jpeg"));
				if (chooser.showOpenDialog(ourEditorFrame) == JFileChooser.APPROVE_OPTION) {
					String file = chooser.getSelectedFile().getAbsolutePath();
					ImageIcon icon = new ImageIcon(file);
					if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
						JOptionPane.showMessageDialog(ourEditorFrame, "Event Editor: Cannot read image " + file);
						return;
					}
					// The description is the path written to the file.
					icon.setDescription(file);
					setIcon(end, icon);
				}
			}
		});
		clear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setIcon(end, null);
			}
		});
		panel.add(new JLabel(title));
		panel.add(label);
		panel.add(choose);
		panel.add(clear);
		return panel;
	}

	private void setIcon(boolean end, ImageIcon icon) {
		if (end) {
			newEndIcon = icon;
		} else {
			newIcon = icon;
		}
		showIcons();
	}

	private void showIcons() {
		iconLabel.setIcon(newIcon);
		iconLabel.setText(newIcon == null ? "none" : "");
		endIconLabel.setIcon(newEndIcon);
		endIconLabel.setText(newEndIcon == null ? "none" : "");
		revalidate();
	}

	/** Lists the timeline's segments with their lines and dates. */
	void updateSegmentList() {
		DefaultListModel<String> model = (DefaultListModel<String>) segmentField.getModel();
		model.clear();
		SegmentList segs = ourEv.getTlSegmentList();
		for (int i = 0; segs != null && i < segs.getNumberOfSegments(); i++) {
			Segment sg = segs.getASegment(i);
			model.addElement(sg.getText() + " (line " + sg.getLine() + ": "
					+ Utils.dayFormatterOut.format(sg.getDates().getEarlyStartDate()) + " to "
					+ Utils.dayFormatterOut.format(sg.getDates().getRealEndDate()) + ")");
		}
	}

	private void updateTlEvents() {
		tlEventsPanel.updateTlEventTable(ourEvents, ourEv, true, null);
		shownTlEvents = tlEventNames();
	}

	/** The names of this timeline's events, in list order. */
	private String tlEventNames() {
		String names = "";
		for (Event ev : ourEvents.getListOfEventsOnly(false)) {
			if (ev.getEventTimeline() == ourEv) {
				names = names + ev.getName() + "\n";
			}
		}
		return names;
	}

	/** Rows were moved in the row editor: show the event's row again. */
	public void setRowChanges() {
		RowData rows = ourGUI.getRowData();
		SpinnerNumberModel model = (SpinnerNumberModel) rowField.getModel();
		int max = Math.max(rows.getSize(), 1);
		model.setMaximum(max);
		int row = rows.getRowOfEvent(ourEv);
		if (row != shownRow && row >= 0) {
			model.setValue(row + 1);
		} else if ((Integer) model.getValue() > max) {
			model.setValue(max);
		}
		shownRow = row;
	}

	/** Enables the delete button of the timeline events list when it has events. */
	public void enDisableDeleteTlEvent(boolean enable) {
		deleteTlEventsButton.setEnabled(enable);
	}

	/**
	 * The titled panel of the four date fields (early start, late start, early end, late end),
	 * filled from the dates; a year or month typed as the earliest date expands to the period.
	 */
	static JPanel datesPanel(JTextField[] fields, Dates dates, LineBorder border, Component parent) {
		LocalDate[] old = dates.toArray();
		JPanel datesPanel = new JPanel(new GridLayout(2, 4));
		datesPanel.setBorder(new TitledBorder(border, "Dates", TitledBorder.LEFT, TitledBorder.TOP));
		String[] labels = {"Start earliest: ", "latest: ", "End earliest: ", "latest: "};
		for (int i = 0; i < 4; i++) {
			if (old[i] != null) {
				fields[i].setText(Utils.dayFormatter.format(old[i]));
			}
			fields[i].setToolTipText("The " + DATE_NAMES[i] + " date. " + CORRECT_DATE);
			datesPanel.add(new JLabel(labels[i], SwingConstants.RIGHT));
			datesPanel.add(fields[i]);
		}
		addPeriodExpansion(fields[0], fields[1], parent);
		addPeriodExpansion(fields[2], fields[3], parent);
		return datesPanel;
	}

	/**
	 * Reads four date fields (early start, late start, early end, late end) into dates. An empty
	 * field is no date. The early start is required, and the early end too when endRequired.
	 *
	 * @return the error lines, each starting with a line break; empty when all are good
	 */
	static String readDates(JTextField[] fields, LocalDate[] dates, boolean endRequired, String who) {
		String errors = "";
		for (int i = 0; i < 4; i++) {
			dates[i] = null;
			String text = fields[i].getText().trim();
			if (text.isEmpty()) {
				if (i == 0 || (i == 2 && endRequired)) {
					errors = errors + "\n" + who + ": The " + DATE_NAMES[i] + " date is required.";
				}
				continue;
			}
			try {
				dates[i] = LocalDate.parse(text, Utils.dayFormatter);
			} catch (DateTimeParseException e) {
				errors = errors + "\n" + who + ": Invalid " + DATE_NAMES[i] + " date \"" + text + "\".\n" + CORRECT_DATE;
			}
		}
		if (dates[0] != null && dates[1] != null && dates[1].isBefore(dates[0])) {
			errors = errors + "\n" + who + ": The latest start must not be before the earliest start.";
		}
		LocalDate end = dates[2] != null ? dates[2] : dates[3];
		if (dates[0] != null && end != null && end.isBefore(dates[0])) {
			errors = errors + "\n" + who + ": The end must not be before the start.";
		}
		if (dates[2] != null && dates[3] != null && dates[3].isBefore(dates[2])) {
			errors = errors + "\n" + who + ": The latest end must not be before the earliest end.";
		}
		return errors;
	}

	/**
	 * When the earliest field loses focus holding only a year ("1850") or a month ("1850-03")
	 * and the latest field is empty, the pair becomes the whole year or month.
	 */
	static void addPeriodExpansion(JTextField early, JTextField late, Component parent) {
		early.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent f) {
				String text = early.getText();
				if (text.length() == 4 && late.getText().isEmpty()) {
					early.setText(text + "-01-01");
					late.setText(text + "-12-31");
				} else if (text.length() == 7 && late.getText().isEmpty()) {
					int ultimo = 0;
					try {
						ultimo = YearMonth.of(Integer.parseInt(text.substring(0, 4)),
								Integer.parseInt(text.substring(5, 7))).lengthOfMonth();
					} catch (NumberFormatException | DateTimeException n) {
						JOptionPane.showMessageDialog(parent, "Invalid month or year in the date field");
					}
					early.setText(text + "-01");
					late.setText(text + "-" + ultimo);
				}
			}
		});
	}
}
