/*
 * Lists the events and connections read from an import file as a numbered checklist, then copies
 * the checked ones into the main GUI's current data. The constructor builds the option panels and
 * calls createList. createList fills four parallel arrays indexed by table row: numbering,
 * checkBoxes, types and names. The Select All and Clear All buttons, selectListener and the Import
 * handler all read those arrays. Import runs four passes in a fixed order: timelines,
 * timeline-events, untimed and general events, then connections, so parents and endpoints added by
 * an earlier pass can be found by name in a later one. Objects whose name or ID already exists go
 * to mergeEvent or mergeConnection, and every step reports through log, which also counts errors
 * and warnings.
 */
package dordaNex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * <b>ImportSelector</b> is a class which displays the objects
 * found in an import file and provides a mechanism for the user to select which objects
 * 	are to be actually imported into the current dataset.
 * The object names and types and a checkbox are displayed in a list, and the
 *  selected objects are integrated into the current data of <b>CDgui</b>.
 */

class ImportSelector extends JFrame {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Preferred size of the selector frame, applied before pack() in the constructor.
	 */
	private static final Dimension INITIAL_SIZE = new Dimension(500,700);
	/**
	 * Size given to the log window that each press of Import opens.
	 */
	private static final Dimension INITIAL_SCROLL_SIZE = new Dimension(600,600);
	
	/**
	 * Main GUI that receives the import: its input data, palette preferences, master tags, row
	 * display and window manager are all changed or used by the Import handler.
	 */
	private CDgui ourGUI;
	/**
	 * Holds this frame so the anonymous listeners can revalidate it after the list is rebuilt.
	 */
	private JFrame ourFrame;
	/**
	 * Parsed import file; besides events and connections it supplies the palette entries copied in
	 * when a colour is missing and Colours is ticked.
	 */
	private InputFileJSON ourImport;
	/**
	 * Imported events, reread from ourImport by createList; the Import handler looks up each
	 * checked row's object here by names[i].
	 */
	private EventData ourEvents;
	/**
	 * Imported connections, also reread by createList and looked up by ID during the connection
	 * pass.
	 */
	private ConnectionData ourConnections;
	/**
	 * Refreshed from the GUI each time a new row is appended, so it always refers to the current
	 * row data.
	 */
	private RowData ourRowData;
	
	/**
	 * Reset at the start of each import and raised only inside log; both counts are printed in the
	 * closing summary line.
	 */
	private int errorCount = 0;
	private int warningCount = 0;
	
	private JButton selectAll = new JButton("Select All");
	private String selectAllTip ="Check all the objects in the list to select for import.";
	private JButton clearAll = new JButton("Clear All");
	private String clearAllTip ="Uncheck all the objects in the list.";
	private JButton importButton = new JButton("Import");
	private String importButtonTip ="Start the import and show the log.";
	/**
	 * When ticked, changing a timeline's check box also sets the timeline-event rows that follow
	 * it (see selectListener).
	 */
	private JCheckBox includeTlEventsBox = new JCheckBox("Include Timelines' Timeline-Events");
	private String includeTlEventsBoxTip ="When selecting a timeline for import, automatically check and uncheck its timeline-events.";
	/**
	 * When cleared, a newly added timeline has its segment list set to null, so none of its
	 * segments are imported.
	 */
	private JCheckBox includeTlSegmentsBox = new JCheckBox("Include Timeline Segments");
	private String includeTlSegmentsBoxTip ="Check to include all of a timeline's segments in the import.";
	/**
	 * Opens an editor for every object that is added or actually merged, one window per object.
	 */
	private JCheckBox openEditors = new JCheckBox("Open Editors");
	private String openEditorsTip ="Open editors for all objects after import. CAUTION: for many objects this is overwhelming!";
	private JLabel createLabel = new JLabel("Create missing:");
	private JCheckBox colorsBox = new JCheckBox("Colours");
	private String colorsBoxTip ="Check to create missing colours during import. If unchecked, a default colour is used.";
	private JCheckBox tagsBox = new JCheckBox("Tags");
	private String tagsBoxTip ="Check to create missing tags during import. If unchecked, missing tags are omitted.";
	private JLabel mergeLabel = new JLabel("Merge:");
	private JCheckBox mergeDescriptionsBox = new JCheckBox("Descriptions");
	private String mergeDescriptionsTip ="Check to merge the description of the imported item to an existing item.";
	private JCheckBox mergeLinksBox = new JCheckBox("Links");
	private String mergeLinksTip ="Check to merge the links of the imported item to an existing item";
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
	private LineBorder panelsBorder = new LineBorder(Color.lightGray,3);
	/**
	 * Replaced on each createList call; whoever calls createList must remove the old pane from
	 * mainPanel and add this new one.
	 */
	private JScrollPane hScrollPane;
	/**
	 * Created anew on each press of Import; log writes to it, so log is only reached from code
	 * that runs after that creation.
	 */
	private LogScrollPane loggingScrollPane;
	
	/**
	 * Number of filled table rows; createList first sets it to an upper bound, then narrows it to
	 * the rows actually written.
	 */
	private int nItems = 0;
	/**
	 * Row labels: "i" for the i-th timeline, "i.j" for its timeline-events, and the table index
	 * for every other row.
	 */
	private String[] numbering;
	/**
	 * One check box per row, rebuilt by each createList call, so a rebuild starts with every row
	 * unchecked.
	 */
	private JCheckBox [] checkBoxes;
	/**
	 * Type name per row, such as "TIMELINE", "TIMELINE_EVENT", "UNTIMED", "GENERAL_EVENT" or
	 * "CONNECTION"; the Import passes and selectListener branch on these strings.
	 */
	private String[] types;
	/**
	 * Event name, or connection ID for connection rows, used as the lookup key in both the import
	 * data and the current data.
	 */
	private String[] names;
	
	private JLabel labelImport = new JLabel("Import");
	private JLabel labelType = new JLabel("Type");
	private JLabel labelName = new JLabel("Name");
	
	/**
	 * Wires the controls and builds the list; the list buttons stay disabled until createList has
	 * filled checkBoxes, because their listeners iterate that array.
	 */
	ImportSelector(CDgui mainGUI, InputFileJSON importFileIn) {
		
		ourGUI = mainGUI;
		ourFrame = this;
		ourImport = importFileIn;
		setPreferredSize(INITIAL_SIZE);
		// The frame is titled with the import file name, and that name is also used for the log
		// window.
		setTitle(importFileIn.getFileName());
		
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent we){
				// Closing the frame tells the GUI's window manager, which keeps track of open
				// windows.
				ourGUI.getWindowManager().closeWindow();
			}
		});
		
		selectAll.setToolTipText(selectAllTip);
		clearAll.setToolTipText(clearAllTip);
		importButton.setToolTipText(importButtonTip);
		includeTlEventsBox.setToolTipText(includeTlEventsBoxTip);
		includeTlSegmentsBox.setToolTipText(includeTlSegmentsBoxTip);
		openEditors.setToolTipText(openEditorsTip);
		colorsBox.setToolTipText(colorsBoxTip);
		tagsBox.setToolTipText(tagsBoxTip);
		mergeDescriptionsBox.setToolTipText(mergeDescriptionsTip);
		mergeLinksBox.setToolTipText(mergeLinksTip);
	
		// Both include options start ticked, so by default a timeline brings its timeline-events
		// and its segments.
		includeTlEventsBox.setSelected(true);
		includeTlSegmentsBox.setSelected(true);
		
		/*
		 * Frame layout panel. Box is used as a wrapper
		 * Vertical layout
		 */
		Box mainPanel = Box.createVerticalBox();
		
		/*
		 * Buttons panel
		 */
		JPanel buttonsPanel = new JPanel(flowLayoutLeft);
		buttonsPanel.add(selectAll);
		buttonsPanel.add(clearAll);
		buttonsPanel.add(importButton);
		
		/*
		 * Option panels
		 */
		JPanel includePanel = new JPanel(flowLayoutLeft);
		includePanel.add(includeTlEventsBox);
		includePanel.add(includeTlSegmentsBox);
		
		JPanel editorsPanel = new JPanel(flowLayoutLeft);
		editorsPanel.add(openEditors);

		Box groupPanel = Box.createVerticalBox();
		groupPanel.add(includePanel);
		groupPanel.add(editorsPanel);
	
		JPanel missingPanel = new JPanel(flowLayoutLeft);
		missingPanel.add(createLabel);
		missingPanel.add(colorsBox);
		missingPanel.add(tagsBox);
		
		JPanel mergePanel = new JPanel(flowLayoutLeft);
		mergePanel.add(mergeLabel);
		mergePanel.add(mergeDescriptionsBox);
		mergePanel.add(mergeLinksBox);
		
		/*
		 * Top panel also a Box
		 */
		Box topPanel = Box.createVerticalBox();
		TitledBorder topTitle = new TitledBorder(panelsBorder, "Import", TitledBorder.LEFT, TitledBorder.TOP);
		topPanel.setBorder(topTitle);
		topPanel.add(groupPanel);
		topPanel.add(missingPanel);
		topPanel.add(mergePanel);
		topPanel.add(buttonsPanel);
		mainPanel.add(topPanel);
		
		/*
		 * Disable these until list is created
		 */
		selectAll.setEnabled(false);
		clearAll.setEnabled(false);
		importButton.setEnabled(false);
		
		/*
		 * Action listeners
		 */
		selectAll.addActionListener(new ActionListener() {
		
			@Override
			public void actionPerformed(ActionEvent selAll) {
				// setSelected does not fire an ActionEvent, so Select All sets each row directly
				// and selectListener does not run.
				for (JCheckBox chk : checkBoxes){
					chk.setSelected(true);
				}
				
			}});
		clearAll.addActionListener(new ActionListener() {
		
			@Override
			public void actionPerformed(ActionEvent clear) {
				// Clear All likewise unchecks every row without triggering timeline propagation.
				for (JCheckBox chk : checkBoxes){
					chk.setSelected(false);
				}
				
			}});
		// Runs the import in four passes over the table. The order matters: each later pass looks
		// in the current data for objects that an earlier pass may have added.
		importButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent imp) {

				String readImportTitle = " for import";
				// A fresh log window is made for this run; the earlier log window, if any, is left
				// as it was.
				loggingScrollPane = new LogScrollPane(ourGUI, 
						importFileIn.getFileName(),readImportTitle, true);
				loggingScrollPane.setVisible(true);
				loggingScrollPane.setSize(INITIAL_SCROLL_SIZE);
				ourGUI.getWindowManager().positionWindow(loggingScrollPane, WindowManager.ScreenSide.CASCADE_TR);
				// Counters are zeroed so the closing summary reflects only this run.
				errorCount = 0;
				warningCount = 0;
				log(LogScrollPane.lineType.OK, "Importing from file " + importFileIn.getFileName() + " " + readImportTitle + "\n");
				// The master tag list is shared by all passes; a tag added for one object counts
				// as existing for every later object in the same run.
				TagList masterTags = ourGUI.getMasterTags();
				
				// Pass one: checked timelines. It must come before pass two, which finds each
				// timeline-event's parent by name in the current data.
				for (int i=0; i < nItems; i++){
					if (types[i].equals("TIMELINE") && checkBoxes[i].isSelected()){
						// Object taken from the import data by the row's name; it is added to the
						// current data as it is, after its colours and tags are checked.
						Event newEvent = ourEvents.getEventByName(names[i]);
						/*
						 * Add the event to the current data if not already there
						 */
						if (ourGUI.getInput().getEventData().getEventByName(names[i]) !=null){
							// mergeEvent returns true only when a description or links were
							// merged, so an editor is opened only in that case.
							boolean merged = mergeEvent(ourGUI.getInput().getEventData().getEventByName(names[i]), newEvent, numbering[i], names[i]);
							if (merged && openEditors.isSelected()){
								EventEditor newTlEditor = new EventEditor(ourGUI, ourGUI.getInput().getEventData().getEventByName(names[i]),
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
								ourGUI.getWindowManager().positionWindow(newTlEditor, WindowManager.ScreenSide.CASCADE_TR);
							}
							
						} else {
							// Without the segments option the whole segment list is dropped before
							// the timeline is added.
							if (!includeTlSegmentsBox.isSelected()){
								newEvent.setTlSegmentList(null);
							} else {
								// With segments included, each segment's four colours are checked:
								// foreground, inner, outer start and outer end.
								if (newEvent.getTlSegmentList() !=null){
									for (int s=0; s < newEvent.getTlSegmentList().getNumberOfSegments(); s++){
										Segment seg = newEvent.getTlSegmentList().getASegment(s);
										// A colour missing from the current palette is copied from
										// the import palette when Colours is ticked; otherwise it
										// is only logged as a warning and a default colour
										// applies.
										String segCol = seg.getColorFG();
										if (!ourGUI.getPreferences().getPalette().paletteColorExists(segCol)){
											/*
											 * Add new colour if selected
											 */
											if (colorsBox.isSelected()){
												ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(segCol));
												ourGUI.getPreferences().updatePaletteAfterRead();
												log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Segment foreground color missing: " + segCol + " - added\n");
											} else {
												/*
												 * A default colour is used instead
												 */
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Segment foreground color missing: " + segCol + " - using default\n");
											}
										}
										segCol = seg.getColorInner();
										if (!ourGUI.getPreferences().getPalette().paletteColorExists(segCol)){
											/*
											 * Add new colour if selected
											 */
											if (colorsBox.isSelected()){
												ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(segCol));
												ourGUI.getPreferences().updatePaletteAfterRead();
												log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Segment inner background color missing: " + segCol + " - added\n");
											} else {
												/*
												 * A default colour is used instead
												 */
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Segment inner background color missing: " + segCol + " - using default\n");
											}
										}
										segCol = seg.getColorOuterStart();
										if (!ourGUI.getPreferences().getPalette().paletteColorExists(segCol)){
											/*
											 * Add new colour if selected
											 */
											if (colorsBox.isSelected()){
												ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(segCol));
												log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Segment outer background start color missing: " + segCol + " - added\n");
											} else {
												/*
												 * A default colour is used instead
												 */
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Segment outer background start color missing: " + segCol + " - using default\n");
											}
										}
										segCol = seg.getColorOuterEnd();
										if (!ourGUI.getPreferences().getPalette().paletteColorExists(segCol)){
											/*
											 * Add new colour if selected
											 */
											if (colorsBox.isSelected()){
												ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(segCol));
												ourGUI.getPreferences().updatePaletteAfterRead();
												log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Segment outer background end color missing: " + segCol + " - added\n");
											} else {
												/*
												 * A default colour is used instead
												 */
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Segment outer background end color missing: " + segCol + " - using default\n");
											}
										}
									}
									// The segment count is logged only when the timeline has a
									// segment list.
									log(LogScrollPane.lineType.OK, numbering[i] + " " 
												+ newEvent.getTlSegmentList().getNumberOfSegments() + " Segments of timeline: "+names[i]+ " imported\n");
								}
							}
							// The timeline's own colour gets the same check as the segment
							// colours.
							String newEventColor = newEvent.getColor();
							if (!ourGUI.getPreferences().getPalette().paletteColorExists(newEventColor)){
								/*
								 * Add new colour if selected
								 */
								if (colorsBox.isSelected()){
									ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(newEventColor));
									ourGUI.getPreferences().updatePaletteAfterRead();
									log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Timeline color missing: " + newEventColor + " - added\n");
								} else {
									/*
									 * A default colour is used instead
									 */
									log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Timeline color missing: " + newEventColor + " - using default\n");
								}
							}
							// Each tag not in the master list is either added to it or removed
							// from this object, depending on the Tags option.
							TagList eventTags = newEvent.getTags();
							if (!eventTags.isEmpty()){
								// getSize() is read on every iteration, so the bound shrinks as
								// tags are removed.
								for (int t=0; t < eventTags.getSize(); t++){
									String tag = eventTags.getTagByIndex(t);
									if (!masterTags.tagExists(tag)){
										if (tagsBox.isSelected()){
											masterTags.addTag(tag);
											log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Timeline tag missing: " + tag + " - added\n");
										} else {
											newEvent.getTags().removeTagByName(tag);
											// Removing tag t shifts the later tags down one place,
											// so t is stepped back to examine the same index
											// again. Example: tags [a,b,c] with b missing and Tags
											// unticked; at t=1, b is removed, the list becomes
											// [a,c], t goes back to 0 and then 1, and c is
											// checked.
											t--;
											log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Timeline tag missing: " + tag + " - removed\n");
										}
									}
								}
							}
							newEvent.setFirstFit(false);
							// The timeline's timeline-event list is cleared here; pass two
							// attaches only the checked timeline-events, creating the list again
							// when needed.
							newEvent.setTlEventList(null);
							ourGUI.getInput().getEventData().addEvent(newEvent);
							/*
							 * Add the new timeline to the data display
							 */
							ourRowData = ourGUI.getRowData();
							// Each new timeline gets its own row, appended at the end; its index
							// is size-1, and the event is placed there with the minimum gap from
							// preferences.
							ourRowData.appendRow(new Row());
							int evRowIdx = ourRowData.getSize()-1; 
							ourRowData.addEventToRow(newEvent, ourGUI.getPreferences().getRowMinXGap(), evRowIdx);
							log(LogScrollPane.lineType.OK, numbering[i] + " Timeline: "+names[i]+ " imported\n");
							// The editor is opened on the added object itself.
							if (openEditors.isSelected()){
								EventEditor newTlEditor = new EventEditor(ourGUI, newEvent,
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
								ourGUI.getWindowManager().positionWindow(newTlEditor, WindowManager.ScreenSide.CASCADE_TR);
							}
						}
					}
				}
				
				// Pass two: checked timeline-events, either merged by name or attached to a parent
				// timeline that is now in the current data.
				for (int i=0; i < nItems; i++){
					if (types[i].equals("TIMELINE_EVENT") && checkBoxes[i].isSelected()){
						Event newTlEvent = ourEvents.getEventByName(names[i]);
						/*
						 * Add the event to the current data if not already there
						 */
						if (ourGUI.getInput().getEventData().getEventByName(names[i]) !=null){
							boolean merged = mergeEvent(ourGUI.getInput().getEventData().getEventByName(names[i]), newTlEvent, numbering[i], names[i]);
							if (merged && openEditors.isSelected()){
								EventEditor newTlEditor = new EventEditor(ourGUI, ourGUI.getInput().getEventData().getEventByName(names[i]),
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
								ourGUI.getWindowManager().positionWindow(newTlEditor, WindowManager.ScreenSide.CASCADE_TR);
							}
							
						} else {
							/*
							 * The timeline-event's parent (already imported or matched in data)
							 */
							Event parentIm = newTlEvent.getEventTimeline();
							// The parent is found by name in the current data, whether it was
							// there already or added in pass one. If it is absent, for example
							// because its timeline row was left unchecked, the event is skipped
							// with an error.
							if (ourGUI.getInput().getEventData().getEventByName(parentIm.getName()) == null){
								log(LogScrollPane.lineType.ERROR, numbering[i] + " ***  Timeline-Event's parent timeline does not exist: "+names[i]+ "\n");
							} else {
								// parent is the current-data timeline; parentIm belongs to the
								// import and is used only for its name.
								Event parent = ourGUI.getInput().getEventData().getEventByName(parentIm.getName());
								String newTlEventColor = newTlEvent.getColor();
								if (!ourGUI.getPreferences().getPalette().paletteColorExists(newTlEventColor)){
									/*
									 * Add new colour if selected
									 */
									if (colorsBox.isSelected()){
										ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(newTlEventColor));
										ourGUI.getPreferences().updatePaletteAfterRead();
										log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Timeline-Event color missing: " + newTlEventColor + " - added\n");
									} else {
										/*
										 * A default colour is used instead
										 */
										log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Timeline-Event color missing: " + newTlEventColor + " - using default\n");
									}
								}
								TagList tlEventTags = newTlEvent.getTags();
								if (!tlEventTags.isEmpty()){
									for (int t=0; t < tlEventTags.getSize(); t++){
										String tag = tlEventTags.getTagByIndex(t);
										if (!masterTags.tagExists(tag)){
											if (tagsBox.isSelected()){
												masterTags.addTag(tag);
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Timeline-Event tag missing: " + tag + " - added\n");
											} else {
												newTlEvent.getTags().removeTagByName(tag);
												t--;
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Timeline-Event tag missing: " + tag + " - removed\n");
											}
										}
									}
								}
								// The timeline-event is registered twice: in the global event data
								// and in its parent's timeline-event list.
								ourGUI.getInput().getEventData().addEvent(newTlEvent);
								// A timeline added in pass one has a null list (set above), so one
								// is created here on first use.
								if (parent.getTlEventList()==null){
									parent.setTlEventList(new EventData());
								}
								parent.getTlEventList().addEvent(newTlEvent);
								// The back-reference is moved from the import's timeline to the
								// current-data parent.
								newTlEvent.setEventTimeline(parent);
								log(LogScrollPane.lineType.OK, numbering[i]+ " Timeline-Event: "+names[i]+ " imported\n");
								if (openEditors.isSelected()){
									EventEditor newTlEventEditor = new EventEditor(ourGUI, newTlEvent,
											ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
									ourGUI.getWindowManager().positionWindow(newTlEventEditor, WindowManager.ScreenSide.CASCADE_TR);
								}
							}
						}
					}
				}
				
				/*
				 * Untimed and General events - add new, merge or leave out
				 */
				for (int i=0; i < nItems; i++){
					// Pass three: checked untimed and general events, each either merged or added.
					if ((types[i].equals("UNTIMED")||types[i].equals("GENERAL_EVENT"))&& checkBoxes[i].isSelected()){
						Event newEvent = ourEvents.getEventByName(names[i]);
						/*
						 * Add the event to the current data if not already there
						 */
						if (ourGUI.getInput().getEventData().getEventByName(names[i]) !=null){
							boolean merged = mergeEvent(ourGUI.getInput().getEventData().getEventByName(names[i]), newEvent, numbering[i], names[i]);
							if (merged && openEditors.isSelected()){
								EventEditor newTlEditor = new EventEditor(ourGUI, ourGUI.getInput().getEventData().getEventByName(names[i]),
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
								ourGUI.getWindowManager().positionWindow(newTlEditor, WindowManager.ScreenSide.CASCADE_TR);
							}
							
						}else {
							newEvent.setFirstFit(false);
							String newEventColor = newEvent.getColor();
							if (!ourGUI.getPreferences().getPalette().paletteColorExists(newEventColor)){
								/*
								 * Add new colour if selected
								 */
								if (colorsBox.isSelected()){
									ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(newEventColor));
									ourGUI.getPreferences().updatePaletteAfterRead();
									log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Untimed or General Event color missing: " + newEventColor + " - added\n");
								} else {
									/*
									 * A default colour is used instead
									 */
									log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Untimed or General Event color missing: " + newEventColor + " - using default\n");
								}
							}
							TagList eventTags = newEvent.getTags();
							if (!eventTags.isEmpty()){
								for (int t=0; t < eventTags.getSize(); t++){
									String tag = eventTags.getTagByIndex(t);
									if (!masterTags.tagExists(tag)){
										if (tagsBox.isSelected()){
											masterTags.addTag(tag);
											log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Untimed/General Event tag missing: " + tag + " - added\n");
										} else {
											newEvent.getTags().removeTagByName(tag);
											t--;
											log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Untimed/General Event tag missing: " + tag + " - removed\n");
										}
									}
								}
							}
							// Both kinds are added to the event data, but only general events also
							// get a new display row below.
							ourGUI.getInput().getEventData().addEvent(newEvent);
							/*
							 * Add the new event to the data display if general
							 */
							if (types[i].equals("GENERAL_EVENT")){
								log(LogScrollPane.lineType.OK, numbering[i] + " General Event: "+names[i]+ " imported\n");
							} else {
								log(LogScrollPane.lineType.OK, numbering[i] + " Untimed Event: "+names[i]+ " imported\n");
							}
							// An untimed event gets no row, so it is not placed on the display.
							if (types[i].equals("GENERAL_EVENT")){
								ourRowData = ourGUI.getRowData();
								ourRowData.appendRow(new Row());
								int evRowIdx = ourRowData.getSize()-1; 
								ourRowData.addEventToRow(newEvent, ourGUI.getPreferences().getRowMinXGap(), evRowIdx);		
							}
							if (openEditors.isSelected()){
								EventEditor newEventEditor = new EventEditor(ourGUI, newEvent,
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
								ourGUI.getWindowManager().positionWindow(newEventEditor, WindowManager.ScreenSide.CASCADE_TR);
							}
						}
					}
				}
				
				// Pass four: connections come last, so their source and destination events can
				// already be in the current data from the earlier passes.
				for (int i=0; i < nItems; i++){
					
					if (types[i].equals("CONNECTION") && checkBoxes[i].isSelected()){
						// Connection rows store the connection ID in names[], so lookup here is by
						// ID rather than by name.
						Connection newCn = ourConnections.getConnectionByID(names[i]);
						if (newCn==null) System.out.println("Import - Connection not found in import"+ names[i]);
					
						// An ID already in the current data means merge, as for events.
						if (ourGUI.getInput().getConnections().getConnectionByID(names[i]) !=null){
							boolean merged = mergeConnection(ourGUI.getInput().getConnections().getConnectionByID(names[i]), newCn, numbering[i], names[i]);
							if (merged && openEditors.isSelected()){
								ConnectionEditor newCnEditor = new ConnectionEditor(ourGUI, ourGUI.getInput().getConnections().getConnectionByID(names[i]),
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
								ourGUI.getWindowManager().positionWindow(newCnEditor, WindowManager.ScreenSide.CASCADE_TR);
							}
							
						}else if (ourGUI.getInput().getEventData().getEventByName(newCn.getSourceEvent().getName()) == null){
							/*
							 * Check that the source event is in the current data
							 */
							log(LogScrollPane.lineType.ERROR, numbering[i] + " ***  Connection source event not found in data or import: "+newCn.getSourceEvent().getName() + "\n");
						} else {
							// Endpoints are matched by event name and re-pointed to the
							// current-data events, so the added connection refers to those objects
							// rather than to the import's.
							newCn.setSourceEvent(ourGUI.getInput().getEventData().getEventByName(newCn.getSourceEvent().getName()));
							// A missing destination logs an error, and the connection is not
							// added.
							if (ourGUI.getInput().getEventData().getEventByName(newCn.getDestEvent().getName()) ==null){
								/*
								 * Check that the destination event is in the current data
								 */
								log(LogScrollPane.lineType.ERROR, numbering[i] + " ***  Connection destination event not found in data or import: "+ newCn.getDestEvent().getName() + "\n");
							} else {
								newCn.setDestEvent(ourGUI.getInput().getEventData().getEventByName(newCn.getDestEvent().getName()));
								/*
								 * Add the colour if needed
								 */
								String newCnColor = newCn.getColor();
								if (!ourGUI.getPreferences().getPalette().paletteColorExists(newCnColor)){
									/*
									 * Add new colour if selected
									 */
									if (colorsBox.isSelected()){
										ourGUI.getPreferences().getPalette().addColorToPalette(ourImport.getPalette().getPaletteColorByName(newCnColor));
										ourGUI.getPreferences().updatePaletteAfterRead();
										log(LogScrollPane.lineType.WARNING,numbering[i]+ " *  Connection color missing: " + newCnColor + " - added\n");
									} else {
										/*
										 * A default colour is used instead
										 */
										log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Connection color missing: " + newCnColor + " - using default\n");
									}
								}
								/*
								 * Add the tags if needed
								 */
								TagList cnTags = newCn.getTags();
								if (!cnTags.isEmpty()){
									for (int t=0; t < cnTags.getSize(); t++){
										String tag = cnTags.getTagByIndex(t);
										if (!masterTags.tagExists(tag)){
											if (tagsBox.isSelected()){
												masterTags.addTag(tag);
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Connection tag missing: " + tag + " - added\n");
											} else {
												newCn.getTags().removeTagByName(tag);
												t--;
												log(LogScrollPane.lineType.WARNING,numbering[i]+" *  Connection tag missing: " + tag + " - removed\n");
											}
										}
									}
								}
								// The connection is added only after both endpoints are resolved
								// and its colour and tags are checked.
								ourGUI.getInput().getConnections().addConnection(newCn);
								log(LogScrollPane.lineType.OK, numbering[i] + " Connection: "+names[i]+ " imported\n");
								if (openEditors.isSelected()){
									ConnectionEditor newCnEditor = new ConnectionEditor(ourGUI, newCn,
										ourGUI.getInput().getEventData(), ourGUI.getInput().getConnections(), CommonEditor.NewObject.EXISTING);
									ourGUI.getWindowManager().positionWindow(newCnEditor, WindowManager.ScreenSide.CASCADE_TR);
								}
							}		
						}						
					}
				}
				
				// Summary of this run, using the counters kept by log.
				log(LogScrollPane.lineType.OK,"Completed with " + errorCount + " errors and " + warningCount + " warnings.\n");
				// Ends the log and brings it in front of the editors that may have opened during
				// the import.
				loggingScrollPane.endLog();
				loggingScrollPane.toFront();
				
				/*
				 * Imported items are now in data, so 
				 * set the file saved flag to false
				 */
				ourGUI.setRange();
				// After the import the GUI recalculates its range and pan limits, repaints the
				// time panel, marks the file unsaved and updates its menus.
				ourGUI.panLimits();
				ourGUI.getTimePanel().repaint();
				ourGUI.setFileSaved(false);
				ourGUI.menusAfterImport();
				
			}});
		// Rebuilds the table when this option changes. createList makes new, unchecked boxes, so
		// earlier selections are cleared. The option itself is read only by selectListener.
		includeTlEventsBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent include) {
				// The old scroll pane must come out before createList replaces the field, or the
				// old pane could no longer be removed.
				mainPanel.remove(hScrollPane);
				createList();
				mainPanel.add(hScrollPane);
				ourFrame.revalidate();
			}});
		
		/*
		 * Initially create the list
		 */
		createList();
		// createList has just made hScrollPane, so it can only be added to the panel after that
		// call.
		mainPanel.add(hScrollPane);
		add(mainPanel);
		revalidate();
		/*
		 * Re-enable these
		 */
		selectAll.setEnabled(true);
		// The list buttons are enabled only now that checkBoxes is filled.
		clearAll.setEnabled(true);
		importButton.setEnabled(true);
		// pack sizes the frame from the preferred size set at the start.
		pack();
		
	}
	
	/**
	 * Create a list of imported objects, allowing the user to select which will be imported
	 */
	private void createList() {
		
		// Import data is reread on every call, so the table always reflects ourImport's current
		// contents.
		ourEvents = ourImport.getEventData();
		ourConnections = ourImport.getConnections();
		/*
		 * Create the arrays needed for the table
		 */
		nItems = ourEvents.getTotalNumberOfEvents()+ourConnections.getNumberOfConnections();
		numbering = new String[nItems];
		checkBoxes = new JCheckBox[nItems];
		types = new String [nItems];
		names = new String [nItems];
		
		int tableIdx=0;
		/*
		 * Fill the table with the Import data
		 * First the timelines, each followed by its timeline-events
		 */
		List<Event> timelines = ourEvents.getListOfTimelines(true);
		
		// Timelines come first, each followed by its own timeline-events; selectListener relies on
		// that contiguity.
		for (int i=0; i < timelines.size(); i++) {
			Event ourTl = timelines.get(i);
			// Timeline rows are labelled by timeline index. Example: the second timeline is "1"
			// and its third timeline-event is "1.2".
			numbering[tableIdx] = String.valueOf(i);
			checkBoxes[tableIdx] = new JCheckBox();
			types[tableIdx] = ourTl.getEventTypeAsName();
			names[tableIdx] = ourTl.getName();
			//	If we "include timeline events" then the tl events' checkboxes
			// follow the timeline's state (done by selectListener)
			tableIdx++;
			List<Event> ourTlEvents = ourTl.getListOfTlEvents(true);
			// Timelines with a null or empty timeline-event list add only their own row.
			if (ourTlEvents != null && ourTlEvents.size() > 0){
				for (int j=0; j < ourTlEvents.size(); j++) {
					numbering[tableIdx] = String.valueOf(i)+"."+String.valueOf(j);
					checkBoxes[tableIdx] = new JCheckBox();
					types[tableIdx] = ourTlEvents.get(j).getEventTypeAsName();
					names[tableIdx] = ourTlEvents.get(j).getName();
					tableIdx++;
				}
			}
		}
		// Every remaining event that is neither a timeline nor a timeline-event is listed here,
		// since those two types were already placed above.
		List<Event> allEvents = ourEvents.getListOfAllEvents(true);
		for (Event event :  allEvents) {
			if (!event.getEventType().equals(CommonData.EventType.TIMELINE)){
				if (!event.getEventType().equals(CommonData.EventType.TIMELINE_EVENT)){
					// These rows are labelled by table index. Example: two timelines holding three
					// timeline-events in total fill rows 0 to 4, so the first event here is
					// labelled "5".
					numbering[tableIdx] = String.valueOf(tableIdx);
					checkBoxes[tableIdx] = new JCheckBox();
					types[tableIdx] = event.getEventTypeAsName();
					names[tableIdx] = event.getName();
					tableIdx++;
				}
			}
		}
		/*
		 * Add the connections to the table
		 */
		ourConnections.sortConnectionsByName();
		// Connections are sorted by name first, so they appear in that order at the end of the
		// table.
		List<Connection> allConnections = ourConnections.getConnections();
		for (Connection cn :  allConnections) {
			numbering[tableIdx] = String.valueOf(tableIdx);
			checkBoxes[tableIdx] = new JCheckBox();
			types[tableIdx] = "CONNECTION";
			names[tableIdx] = cn.getID();
			tableIdx++;		
		}

		// The grid has header row 0 and columns numbering, check box, type and name; row i of the
		// arrays goes to grid row i+1.
		JPanel selectPanel = new JPanel();
		TitledBorder hListTitle = new TitledBorder(panelsBorder,"Select for Import", TitledBorder.LEFT, TitledBorder.TOP);
		selectPanel.setBorder(hListTitle);
		GridBagLayout selectGrid = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.PAGE_START;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = new Insets(2,2,2,2);
		selectPanel.setLayout(selectGrid);
		// The scroll pane wraps the grid; the caller adds it to the frame.
		hScrollPane = new JScrollPane(selectPanel);
		hScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		hScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		c.gridx = 1;
		c.gridy = 0;
		selectPanel.add(labelImport,c);
		c.gridx = 2;
		c.gridy = 0;
		selectPanel.add(labelType,c);
		c.gridx = 3;
		c.gridy = 0;
		selectPanel.add(labelName,c);
		Dimension labelSize = new Dimension(40,20);
		// The arrays were sized from the event and connection totals, but only tableIdx slots were
		// filled. nItems and the check boxes, which Select All and Clear All walk, are narrowed to
		// that count so every later loop stays within filled entries.
		nItems = tableIdx;
		checkBoxes = java.util.Arrays.copyOf(checkBoxes, nItems);
		for (int i=0; i < nItems; i++){
			JLabel rowLabel = new JLabel(i+":", SwingConstants.RIGHT);
			rowLabel.setPreferredSize(labelSize);
			c.gridx = 0;
			c.gridy = i+1;
			selectPanel.add(new JLabel(numbering[i]),c);
			c.gridx = 1;
			c.gridy = i+1;
			selectPanel.add(checkBoxes[i],c);
			// The action command carries the row index, so the shared selectListener can find that
			// row in the arrays.
			checkBoxes[i].setActionCommand(String.valueOf(i));
			checkBoxes[i].addActionListener(selectListener);
			c.gridx = 2;
			c.gridy = i+1;
			selectPanel.add(new JLabel(types[i]),c);
			c.gridx = 3;
			c.gridy = i+1;
			selectPanel.add(new JLabel(names[i]),c);
		}
	}
	/**
	 * ActionListener for the checkbox panel
	 * When a timeline's check box is selected, if "Include Timeline Events" is selected,
	 *  the timeline events following the timeline are also selected
	 */
	private ActionListener selectListener = new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			// The row index comes back from the action command set in createList. The listener is
			// a field initializer, so it exists before the constructor body calls createList.
			String cmd = e.getActionCommand();
			int index = Integer.parseInt(cmd);
			boolean check = checkBoxes[index].isSelected();
			// Only timeline rows propagate, and only when the include option is ticked.
			if (types[index].equals("TIMELINE")){
				if (includeTlEventsBox.isSelected()){
					index++;
					// Walks forward through the following TIMELINE_EVENT rows and gives them the
					// timeline's new state, stopping at the next row of another type or at nItems.
					// Example: rows 2 (TIMELINE), 3 and 4 (TIMELINE_EVENT), 5 (GENERAL_EVENT);
					// ticking row 2 ticks rows 3 and 4 only.
					while (index < nItems && types[index].equals("TIMELINE_EVENT")){
						checkBoxes[index].setSelected(check);
						index++;
					}
				}
			}
		}};
		
	/**
	 * Merges the description and links of an imported event into an existing event,
	 * as selected in the merge options.
	 * @return true if a merge was done
	 */
	private boolean mergeEvent(Event existing, Event imported, String number, String name){
		
		// Changes the existing event in place; the imported event is only read.
		boolean result = false;
		// The imported description is appended after a newline, or alone if the existing one is
		// empty; identical descriptions are left untouched. Example: "A" plus "B" gives "A\nB".
		if (mergeDescriptionsBox.isSelected()){
			String newDesc = existing.getDescription();
			if (!imported.getDescription().equals(existing.getDescription())){
				if (!newDesc.isEmpty()) newDesc+="\n";
				newDesc+=imported.getDescription();
				existing.setDescription(newDesc);
				result = true;
				log(LogScrollPane.lineType.OK, number+" Event " + name + " description merged");
			}		
		}
		// Links are compared by URL; each imported link whose URL is not already present is
		// appended.
		if (mergeLinksBox.isSelected()){
			/*
			 * Add only the links whose URL is not already there
			 */
			if (!imported.getLinks().isEmpty()){
				for (int i=0; i < imported.getLinks().size(); i++){
					boolean linkThere = false;
					for (int j=0; j < existing.getLinks().size(); j++){
						if (imported.getLinks().get(i).getURL().equals(existing.getLinks().get(j).getURL())){
							linkThere=true;
						}
					}
					if (!linkThere) {
						existing.getLinks().add(imported.getLinks().get(i));
						log(LogScrollPane.lineType.OK, number+" Event " + name + " links merged");
					}
				}
				// result becomes true whenever the imported event has any links, even if every URL
				// was already present.
				result = true;
			}		
		}
		// With neither merge option ticked, the name clash is logged as an error and nothing is
		// changed.
		if (!mergeDescriptionsBox.isSelected() && !mergeLinksBox.isSelected()){
			log(LogScrollPane.lineType.ERROR,number+ " ***  Event already exists: " + name + "\n");
		}
		return result;
	}
	/**
	 * Merges the description and links of an imported connection into an existing connection,
	 * as selected in the merge options.
	 * @return true if a merge was done
	 */
	private boolean mergeConnection(Connection existing, Connection imported, String number, String name){
		
		// Same rules as mergeEvent, applied to a connection matched by ID.
		boolean result = false;
		if (mergeDescriptionsBox.isSelected()){
			String newDesc = existing.getDescription();
			// Identical descriptions are not appended again; otherwise the imported text follows a
			// newline.
			if (!imported.getDescription().equals(existing.getDescription())){
				if (!newDesc.isEmpty()) newDesc+="\n";
				newDesc+=imported.getDescription();
				existing.setDescription(newDesc);
				result = true;
				log(LogScrollPane.lineType.OK, number + " Connection " + name + " description merged");
			}		
		}
		if (mergeLinksBox.isSelected()){
			/*
			 * Add only the links whose URL is not already there
			 */
			if (!imported.getLinks().isEmpty()){
				// The URL check compares each imported link against every existing link, including
				// links appended earlier in this loop.
				for (int i=0; i < imported.getLinks().size(); i++){
					boolean linkThere = false;
					for (int j=0; j < existing.getLinks().size(); j++){
						if (imported.getLinks().get(i).getURL().equals(existing.getLinks().get(j).getURL())){
							linkThere=true;
						}
					}
					if (!linkThere) {
						existing.getLinks().add(imported.getLinks().get(i));
						log(LogScrollPane.lineType.OK, number + " Connection " + name + " links merged");
					}
				}
				// As in mergeEvent, any imported links make the result true, which controls
				// whether an editor is opened.
				result = true;
			}		
		}
		// With no merge option ticked, an existing connection is reported as an error and left as
		// it was.
		if (!mergeDescriptionsBox.isSelected() && !mergeLinksBox.isSelected()){
			log(LogScrollPane.lineType.ERROR,number+" ***  Connection already exists: " + name + "\n");
		}
		return result;
	}
	
	/*
	 * Simple logging with counting
	 */
	private void log(LogScrollPane.lineType type, String msg){
		// Every message goes to the current log window; ERROR and WARNING lines also raise the
		// counters shown in the closing summary.
		loggingScrollPane.logLine(type, msg);
		if (type.equals(LogScrollPane.lineType.ERROR)) errorCount++;
		if (type.equals(LogScrollPane.lineType.WARNING)) warningCount++;
	}
	
	

}
