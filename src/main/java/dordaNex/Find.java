package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * An object of this class is the main control of the feature to find something (events, connections, segments of 
 * timelines and the introduction) in the whole data, not just in visible items.
 * Each search result in the active data set is one entry in the foundList that contains for each found item 
 * its type, name, the attribute where the search string was found and its visibility.
 * From there, the Find window with result list can jump to the selected item in the time panel and opens the 
 * editor dialog, if desired, following the checkbox setting. 
 * This object also opens the FindHTML window with the optional HTML view of the found items. The selected search 
 * result and the connection end to highlight (source or destination) are passed on to the time panel.
 */

class Find extends JFrame 
{
	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private JFrame findFrame;
	private Find thisFind;

/**
 * This class is used in the table of found items for sorting by type (column [0])
 */
	private class TypeSorter implements Comparator<Found> 
	{
		public int compare(Found o1, Found o2) 
	    {
	        return o1.getType().compareToIgnoreCase(o2.getType());
	    }
	}
	
/**
 * This class is used in the table of found items for sorting by name (column [1])
 */
	private class NameSorter implements Comparator<Found> 
	{
		public int compare(Found o1, Found o2) 
	    {
	        return o1.getName().compareToIgnoreCase(o2.getName());
	    }
	}

/**
 * This class is used in the table of found items for sorting by the found in codes (column [2])
 */
	private class FoundInSorter implements Comparator<Found> 
	{
		public int compare(Found o1, Found o2) 
	    {
	        // The codes are compared as plain strings, so "D " sorts before "N T ". The order of
	        // codes within an entry depends on the order the attributes are checked in.
	        return o1.getFoundIn().compareToIgnoreCase(o2.getFoundIn());
	    }
	}

    private LineBorder	contentBorder		= new LineBorder(Color.lightGray, 3);
	private FlowLayout	flowLayoutLeft		= new FlowLayout(FlowLayout.LEFT);
	private FlowLayout	flowLayoutCenter	= new FlowLayout(FlowLayout.CENTER);
	private JLabel		findLabel			= new JLabel("Find:");
	private JTextField	findField			= new JTextField(20);
	private JButton		searchButton		= new JButton("Search");
	private JCheckBox	findRegEx			= new JCheckBox("Regular Expression");
	private JCheckBox	caseBox				= new JCheckBox("Case sensitive");
	private JCheckBox	umlautBox			= new JCheckBox("Umlauts");
	private JLabel		whereLabel			= new JLabel("Search in:");
	private JCheckBox	whereNameBox		= new JCheckBox("Name");
	private JCheckBox	whereTagsBox		= new JCheckBox("Tags");
	private JCheckBox	whereDescBox		= new JCheckBox("Description");
	private JCheckBox	whereColorBox		= new JCheckBox("Color");
	private JCheckBox	whereCnSrcBox		= new JCheckBox("Source");
	private JCheckBox	whereCnDstBox		= new JCheckBox("Destination");
	private JCheckBox	openEditorBox		= new JCheckBox("Open Editor");
	private JLabel		connectionsLabel	= new JLabel("Connections:");
	private JRadioButton	cnSrcButton		= new JRadioButton("Source");
	private JRadioButton	cnDstButton		= new JRadioButton("Destination");
	private JLabel		cnOpenAtLabel		= new JLabel("Open at:");
	private ButtonGroup	cnButtonGroup		= new ButtonGroup();
	private JLabel		resultLabel			= new JLabel("Results");
	private JLabel		noResultLabel		= new JLabel("None found");
	private ArrayList<Found>	foundList	= new ArrayList<Found>();
	private int			sortColumn			= 0;										   
	private DefaultTableModel foundTableModel = null;
	private JTable		foundTable			= null;
	private JScrollPane foundScroll;
	private boolean		found;
	private String		foundIn;
	/**
	 * The legend is shared by the header tooltip and the HTML view, through getTableLegend.
	 */
	private String		tableLegend			= "<ul>N = Name, <li>D = Description, <li>T = Tags, <li>C = Colour, "
												+ "<li>Cs = Connection Source, <li>Cd = Connection Destination, "
												+ "<li>I = Introduction, <li>Te = Technical Introduction</ul>";
	private String		tableTip			= "<html>The columns show the type of the item, its name and in " 
												+ "which attributes the search string was found.<br>The codes for "
												+ "the Found in column are: " + tableLegend 
												+ "Entries which are filtered out are in italics. Double-click " 
												+ "or the Go there button will only open the editor if that "
												+ "checkbox is checked.</html>";
	private int 	nUntimed			= 0;
	private int 	nTimelines			= 0;
	private int 	nTlEvents			= 0;
	private int 	nGenEvents			= 0;
	private int 	nConnections		= 0;
	private int 	nSegments			= 0;
	private int 	nIntro				= 0;
	private JButton		goButton		= new JButton("Go there");
	private JButton		htmlButton		= new JButton("View HTML");
	private JButton		closeButton		= new JButton("Close");

/**
 * Each entry in the foundList is one found search result in the active data set. It contains its type, name, the 
 * attribute where the search string was found and its visibility.
 */
	class Found 
	{
		private String type;
		private String name;
		private String foundIn;
		private Object item;
		private boolean shown;
		
		private Found(String t, String n, String f, Object i, boolean s) 
		{
			type	= t;
			name	= n;
			foundIn	= f;
			item	= i;
			shown	= s;
		}
	
		/**
		 * Type and name come back lower-cased. go() switches on these lower-case forms, and the
		 * sorters compare them. Table display and statistics read the raw fields instead, so they
		 * keep the original case.
		 */
		public String getType()		{	return type.toLowerCase();		}
		public String getName()		{	return name.toLowerCase();		}
		public String getFoundIn()	{	return foundIn;					}
		public Object getItem()		{	return item;					}
		public boolean isShown()	{	return shown;					}
	}
	
/**
 * This is the constructor. It builds the Find window with its search options, the result table and the buttons 
 * and implements their listeners.
 * @param	mainGUI		the overall application's GUI
 */
	public Find(CDgui mainGUI)
	{
		ourGUI = mainGUI;
		findFrame = this;
		thisFind = this;
		setPreferredSize(new Dimension(530, 400));
		setTitle("Find");
		
		addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent we)
				{
					findFrame.setVisible(false);
				}
				
/**
 * When the Find window gets activated, it will re-search and give the focus to the search field
 * @param	wa	the window activation event
 */
				public void windowActivated(WindowEvent wa)
				{
					// The search runs again on every activation, so the results reflect edits made
					// in other windows. This also rebuilds the table, which clears the selection
					// and disables Go until a row is clicked again.
					searchAction(sortColumn);
					findField.requestFocusInWindow();
					findField.selectAll();
				}
			});
		
		findLabel.setToolTipText("Enter string or regular expression to search for");
		findField.setToolTipText(findLabel.getToolTipText());
		findRegEx.setToolTipText("Search using Regular Expression");
		caseBox.setToolTipText("Differentiate between upper and lower case letters");
		umlautBox.setToolTipText("Also find transliterations of German umlauts ä as ae etc.");
		whereNameBox.setToolTipText("Search in names of items");
		whereTagsBox.setToolTipText("Search in tags of items");
		whereDescBox.setToolTipText("Search in descriptions of items");
		whereColorBox.setToolTipText("Search in colors");
		whereCnSrcBox.setToolTipText("Search in connection source event name");
		whereCnDstBox.setToolTipText("Search in connection destination event name");
		searchButton.setToolTipText("Start the search");
		openEditorBox.setToolTipText("Open the item's editor when going to the item");
		cnSrcButton.setToolTipText("Go to the connection's source");
		cnDstButton.setToolTipText("Go to the connection's destination");
		goButton.setToolTipText("Go to the selected item and open its editor if desired (checkbox).");
		htmlButton.setToolTipText("View the search results as HTML in a new window with statistics");
		closeButton.setToolTipText("Close the find window");
		
		searchButton.setPreferredSize(new Dimension(100, 20));
		searchButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent search)
				{
					searchAction(sortColumn);
				}
			});
		findField.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					searchAction(sortColumn);
				}
			});
		
		JPanel findPanel = new JPanel(flowLayoutLeft);
		findPanel.add(findLabel);
		findPanel.add(findField);
		findPanel.add(searchButton);
		
		umlautBox.setSelected(true);
		JPanel regExPanel = new JPanel(flowLayoutLeft);
		regExPanel.add(findRegEx);
		regExPanel.add(caseBox);
		regExPanel.add(umlautBox);
		
		JPanel wherePanel = new JPanel(flowLayoutLeft);
		whereNameBox.setSelected(true);
		wherePanel.add(whereLabel);
		wherePanel.add(whereNameBox);
		wherePanel.add(whereTagsBox);
		wherePanel.add(whereDescBox);
		wherePanel.add(whereColorBox);

		Box paramsPanel = Box.createVerticalBox();
		paramsPanel.add(wherePanel);

		cnButtonGroup.add(cnSrcButton);
		cnButtonGroup.add(cnDstButton);
		cnSrcButton.setSelected(true);
		JPanel connectionPanel = new JPanel(flowLayoutLeft);
		connectionPanel.add(connectionsLabel);
		connectionPanel.add(whereCnSrcBox);
		connectionPanel.add(whereCnDstBox);
		connectionPanel.add(cnOpenAtLabel);
		connectionPanel.add(cnSrcButton);
		connectionPanel.add(new JLabel());
		connectionPanel.add(cnDstButton);
		
		JPanel nothingPanel = new JPanel();				// for "None found" message
        noResultLabel.setForeground(Color.RED);
        noResultLabel.setFont(new Font(resultLabel.getFont().getName(), Font.BOLD, resultLabel.getFont().getSize()));
        nothingPanel.add(noResultLabel);

		JPanel resultsPanel = new JPanel();
		resultsPanel.setLayout(new BorderLayout());
		TitledBorder resultsTitle = new TitledBorder(contentBorder, "Results", TitledBorder.LEFT, TitledBorder.TOP);
		resultsPanel.setBorder(resultsTitle);
		String[] foundHeader = {"Type", "Name", "Found in"};
		foundTableModel = new DefaultTableModel(0,3)
			{
				private static final long serialVersionUID = 1L;

				public boolean isCellEditable(int row, int column) {
					return false;
				}};
		foundTableModel.setColumnIdentifiers(foundHeader);
		foundTable = new JTable(foundTableModel)
			{
				private static final long serialVersionUID = 1L;
			};
		foundTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		foundTable.getColumnModel().getColumn(1).setPreferredWidth(300);
		foundTable.getColumnModel().getColumn(2).setPreferredWidth( 40);
		foundTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		// Keep this false. A row sorter would make view row numbers differ from foundList indices,
		// and go() relies on them being the same.
		foundTable.setAutoCreateRowSorter(false);
		foundTable.addMouseListener(new MouseAdapter() 
			{
				public void mouseClicked(MouseEvent me) 
				{   
					// A single click only enables Go. A double click also navigates.
					if (me.getClickCount() == 1)
						goButton.setEnabled(true);
					if (me.getClickCount() == 2) 
					{
						goButton.setEnabled(true);
						go();
					}
				}
			});
		foundTable.getTableHeader().addMouseListener(new MouseAdapter()
			{
		        public void mouseClicked(MouseEvent e) 
		        {
		        	// Sorting works by running the whole search again with the new column, because
		        	// the sort happens inside searchAction before the table is filled.
		        	// columnAtPoint returns -1 outside any column; that value is stored and later
		        	// ends in the default branch of the sort switch.
		        	sortColumn = foundTable.columnAtPoint(e.getPoint());
					searchAction(sortColumn);
		        }
			});
		// Any change to the model without a selected row disables Go and HTML, so neither acts on
		// a row that has gone.
		foundTableModel.addTableModelListener(new TableModelListener()					// update the button states
			{
				public void tableChanged(TableModelEvent e)
				{
					int idx = foundTable.getSelectedRow();
					if(idx < 0) {
						goButton.setEnabled(false);
						htmlButton.setEnabled(false);
					}
				}
			});
		foundTable.getTableHeader().setToolTipText(tableTip);
		foundTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		foundScroll = new JScrollPane(foundTable);
		foundScroll.setPreferredSize(new Dimension(450, 150));
		resultsPanel.add(foundScroll, BorderLayout.CENTER);

		goButton.setPreferredSize(new Dimension(100, 20));
		goButton.setEnabled(false);
		goButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent go)
				{
					go();
				}
			});
		
		htmlButton.setPreferredSize(new Dimension(120, 20));
		htmlButton.setEnabled(false);
		htmlButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent html)
				{
					// thisFind is used because "this" inside the listener refers to the listener,
					// not to the Find window.
					FindHTML findHTMLWindow = new FindHTML(mainGUI, thisFind);
					mainGUI.getWindowManager().positionWindow(findHTMLWindow, WindowManager.ScreenSide.CASCADE_TL);
				}
			});
		
		closeButton.setPreferredSize(new Dimension(100, 20));
		closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent close)
				{
					findFrame.setVisible(false);
					// Closing with the button also clears the highlight in the time panel. Closing
					// through the window frame (windowClosing) only hides the window.
					mainGUI.getTimePanel().setFound(null, TimePanel.HighlightEnd.SRC);
					mainGUI.getTimePanel().repaint();
				}
			});

		JPanel buttonsPanel = new JPanel(flowLayoutCenter);
		buttonsPanel.add(openEditorBox);
		buttonsPanel.add(goButton);
		buttonsPanel.add(htmlButton);
		buttonsPanel.add(closeButton);
		
		Box overallPanel = Box.createVerticalBox();
		overallPanel.add(findPanel);
		overallPanel.add(regExPanel);
		overallPanel.add(paramsPanel);
		overallPanel.add(connectionPanel);
		overallPanel.add(nothingPanel);
		overallPanel.add(resultsPanel);
		overallPanel.add(buttonsPanel);
		add(overallPanel);
		pack();
	}

/**
 * goes to the selected item in the result list
 */
	private void go()
	{
		int idx = foundTable.getSelectedRow();
		if(idx < 0) {	// shouldn't happen, but is secured anyhow
			goButton.setEnabled(false);
			htmlButton.setEnabled(false);
			return;
		}
		// The selected table row is used directly as an index into foundList. This holds only
		// because searchAction adds table rows in foundList order and the table has no row sorter.
		Found foundItem = foundList.get(idx);
		
		// The case labels must match the lower-cased getType() values, such as "timeline_event"
		// and "segment". An upper-case label here would never match and would fall into the
		// default branch.
		switch (foundItem.getType())
		{
			case "untimed":														// go to top left of the view
			case "timeline":													// go to timeline event
			case "timeline_event":												// go to timeline event
			case "general_event":												// go to general event
				Event tmpEv = (Event) foundItem.getItem();
				if (!tmpEv.getEventType().equals(CommonData.EventType.UNTIMED))
				{
					int y = (int) Math.round(tmpEv.getNameBounds().getY());
					LocalDate tlEarly = tmpEv.getDates().getEarlyStartDate();
					ourGUI.showPosition(tlEarly, y);
				}
				else
					ourGUI.setViewportTopLeft();
				if (openEditorBox.isSelected())
				{
					ourGUI.showEventEditor(tmpEv);
				}
				break;
			case "connection":													// go to connection and open editor
				// This y is declared inside the switch block, so the "segment" case below can
				// assign it without declaring it. Moving or removing the connection case would
				// break the segment case.
				int y = 0;
				Connection tmpCn = (Connection) foundItem.getItem();
				Event source = tmpCn.getSourceEvent();
				// Hidden items are not navigated to, but the editor still opens if its checkbox is
				// set.
				if (cnSrcButton.isSelected() && foundItem.isShown())
				{
					if (source.getEventType().equals(CommonData.EventType.TIMELINE))
					{
						y = (int) Math.round(source.getNameBounds().getY());
						LocalDate srcDate = source.getDates().getEarlyStartDate();		// normal
						// A timeline point of 1 makes the view use the connection's own source
						// date instead of the timeline's early start.
						if (tmpCn.getSourceTimelinePoint() == 1)
							srcDate = tmpCn.getDates().getSrcEarlyDate();
						ourGUI.showPosition(srcDate, y);
					}
					else
					{
						y = (int) tmpCn.getSourceEvent().getPositionY();				// other event types
						LocalDate useDate = source.getDates().getEarlyStartDate();
						// Untimed events have no place on the time axis, so the start of the
						// displayed range is used as the horizontal position.
						if (source.getEventType().equals(CommonData.EventType.UNTIMED))
							useDate = ourGUI.getRangeStart();
						ourGUI.showPosition(useDate, y);
					}
				}
				if (cnDstButton.isSelected() && foundItem.isShown())
				{
					Event destination = tmpCn.getDestEvent();
					if (destination.getEventType().equals(CommonData.EventType.TIMELINE))
					{
						y = (int) Math.round(destination.getNameBounds().getY());	// normal
						LocalDate dstDate = destination.getDates().getEarlyStartDate();
						if (tmpCn.getDestTimelinePoint() == 1)
							dstDate = tmpCn.getDates().getDstEarlyDate();
						ourGUI.showPosition(dstDate, y);
					}
					else
					{
						y = (int) destination.getPositionY();						// other event types
						LocalDate useDate = destination.getDates().getEarlyStartDate();
						if (destination.getEventType().equals(CommonData.EventType.UNTIMED))
							useDate = ourGUI.getRangeStart();
						ourGUI.showPosition(useDate, y);
					}
				}
				if (openEditorBox.isSelected())
				{
					ourGUI.showConnectionEditor(tmpCn);
				}
				break;
			case "segment":														// go to segment and open editor
				Segment tmpSeg = (Segment) foundItem.getItem();
				y = (int) Math.round(tmpSeg.getNameBounds().getY());
				LocalDate tlEarly = tmpSeg.getDates().getEarlyStartDate();
				ourGUI.showPosition(tlEarly, y);
				if (openEditorBox.isSelected())
				{
					ourGUI.showSegmentEditor(tmpSeg);
				}
				break;
			case "introduction":												// open introduction editor
				ourGUI.showIntroEditor();
				break;
			default:
				JOptionPane.showMessageDialog(findFrame, "Find: Invalid found item type " + foundItem.getType()
														+ " Name: " + foundItem.getName());
				return;
		}
		// Only shown items are highlighted in the time panel, at the end chosen by the radio
		// buttons. Hidden ones clear the highlight. The default branch above returns early and
		// leaves the highlight unchanged.
		if(foundItem.isShown()) {
			TimePanel.HighlightEnd srcDst = TimePanel.HighlightEnd.DST;
			if (cnSrcButton.isSelected()) srcDst = TimePanel.HighlightEnd.SRC;
			ourGUI.getTimePanel().setFound(foundItem, srcDst);
		}
		else
			ourGUI.getTimePanel().setFound(null, TimePanel.HighlightEnd.SRC);
	}
	
/**
 * clears the result table
 */
	public void clearLists()
	{
		foundTableModel.setRowCount(0);
	}

/**
 * Searches all text or color fields in Event and Connection objects for the input, subject to the checkbox settings 
 * (e.g. where to look, desired options such as treating it as a regular expression). Includes 
 * segments in timelines as well as the global introduction (global description) and technical intro. For each search 
 * result, one Found is added to the global foundList.
 * @param	sortColumn	the column by which the results are sorted
 */
	private void searchAction(int sortColumn)
	{
		// The table, list and button states are reset first, so a failed or empty search never
		// shows stale results.
		foundTableModel.setRowCount(0);
		goButton.setEnabled(false);
		htmlButton.setEnabled(false);
		foundList = new ArrayList<Found>();
		// The label is shown by default and hidden on the first match of any kind.
		noResultLabel.setVisible(true);
		
		// An empty search field skips all matching. The list and table stay empty, and "None
		// found" stays visible.
		if(!findField.getText().isEmpty() && findField.getText() != "")
		{
			EventData ourEventData = ourGUI.getInput().getEventData();
			for (int i = 0; i < ourEventData.getTotalNumberOfEvents(); i++)				// all Events
			{
				Event tmpEv = ourEventData.getEventByIndex(i);
				found = false;
				foundIn = "";
				if (whereNameBox.isSelected())											// search in name
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpEv.getName(), findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "N ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereTagsBox.isSelected())											// search in tags
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpEv.getTags().getTagsAsString(),
													findRegEx.isSelected(), caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "T ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereDescBox.isSelected())											// search in descriptions
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpEv.getDescription(), findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "D ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereColorBox.isSelected())											// search in color
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpEv.getColor(), findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "C ";
						noResultLabel.setVisible(false);
					}
				}
				// Each event yields at most one Found, however many attributes match. Its codes
				// are appended in the order N, T, D, C, e.g. "N D " when the name and description
				// both match.
				if (found) foundList.add(new Found(tmpEv.getEventType().toString(), tmpEv.getName(), foundIn, tmpEv, 
																							tmpEv.isShown()));

				// Segments are searched only for Name (their text) and Color. Tags, Description
				// and the connection options never produce segment results.
				if (tmpEv.getEventType().equals(CommonData.EventType.TIMELINE) 
					&& (whereNameBox.isSelected() || whereColorBox.isSelected()) 
					&& tmpEv.getTlSegmentList() != null)								// consider Segments of Timeline Events
				{
					SegmentList tmpSegs = tmpEv.getTlSegmentList();
					for (int j = 0; j < tmpSegs.getNumberOfSegments(); j++)				// all Segments
					{
						boolean foundSeg = false;
						String foundInSeg = "";
						Segment tmpSeg = null;
						tmpSeg = tmpSegs.getASegment(j);
						if (whereNameBox.isSelected())									// search in name
						{
							boolean match = Utils.patternMatch(findField.getText(), tmpSeg.getText(), 
															   findRegEx.isSelected(),
															   caseBox.isSelected(), umlautBox.isSelected());
							if (match) 
							{
								foundSeg = true;
								foundInSeg += "N ";
								noResultLabel.setVisible(false);
							}
						}
						if (whereColorBox.isSelected())									// search in colors
						{
							boolean matchFG = Utils.patternMatch(findField.getText(), tmpSeg.getColorFG(), 
															   findRegEx.isSelected(),
															   caseBox.isSelected(), umlautBox.isSelected());
							boolean matchBGOS = Utils.patternMatch(findField.getText(), tmpSeg.getColorOuterStart(), 
									   findRegEx.isSelected(),
									   caseBox.isSelected(), umlautBox.isSelected());
							boolean matchBGOE = Utils.patternMatch(findField.getText(), tmpSeg.getColorOuterEnd(), 
									   findRegEx.isSelected(),
									   caseBox.isSelected(), umlautBox.isSelected());
							boolean matchBGin = Utils.patternMatch(findField.getText(), tmpSeg.getColorInner(), 
									   findRegEx.isSelected(),
									   caseBox.isSelected(), umlautBox.isSelected());
							// A match in any of the four segment colors counts once, as a single
							// "C".
							if (matchFG || matchBGOS || matchBGOE || matchBGin) 
							{
								foundSeg = true;
								foundInSeg += "C ";
								noResultLabel.setVisible(false);
							}
						}
						if (foundSeg) 
						{
							// A segment takes its visibility from its parent timeline event. Its
							// name carries the parent, e.g. "Reign (in Dynasty)". Name sorting
							// therefore groups segments by their own text first.
							foundList.add(new Found("SEGMENT", tmpSeg.getText() + " (in " + tmpEv.getName() + ")",
									foundInSeg, tmpSeg, tmpEv.isShown()));
						}
					}
				}
			}
			ConnectionData tmpCnData = ourGUI.getInput().getConnections();
			Connection tmpCn = null;
			for (int i = 0; i < tmpCnData.getNumberOfConnections(); i++)				// all Connections
			{
				tmpCn = tmpCnData.getConnection(i);
				found = false;
				foundIn = "";
				if (whereNameBox.isSelected())											// search in name
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpCn.getName(), findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "N ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereCnSrcBox.isSelected())											// search in name of source event
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpCn.getSrcEvTlName(), 
															findRegEx.isSelected(),
															caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "Cs ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereCnDstBox.isSelected())											// search in  name of destination event
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpCn.getDstEvTlName(), 
														findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "Cd ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereTagsBox.isSelected())											// search in tags
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpCn.getTags().getTagsAsString(),
														findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "T ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereDescBox.isSelected())											// search in descriptions
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpCn.getDescription(), 
														findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "D ";
						noResultLabel.setVisible(false);
					}
				}
				if (whereColorBox.isSelected())											// search in color
				{
					boolean match = Utils.patternMatch(findField.getText(), tmpCn.getColor(), findRegEx.isSelected(),
														caseBox.isSelected(), umlautBox.isSelected());
					if (match) 
					{
						found = true;
						foundIn += "C ";
						noResultLabel.setVisible(false);
					}
				}
				if (found) 
				{
					String tmpName = "";
					if (!tmpCn.getName().equals("")) tmpName = tmpCn.getName() + ": ";
					// The connection's own name is used as a prefix only when it is not empty,
					// giving "name: " plus the nice ID, or the nice ID alone.
					foundList.add(new Found("CONNECTION", tmpName + tmpCn.getNiceID(), foundIn, tmpCn, tmpCn.isShown()));
				}
			}

			if (whereDescBox.isSelected())												// search in introductions
			{
				found = false;
				foundIn = "";
				boolean match = Utils.patternMatch(findField.getText(), ourGUI.getIntroText(), findRegEx.isSelected(),
						caseBox.isSelected(), umlautBox.isSelected());
				if (match) 
				{
					found = true;
					foundIn += "I ";
					noResultLabel.setVisible(false);
				}
				match = Utils.patternMatch(findField.getText(), ourGUI.getTechText(), findRegEx.isSelected(),
						caseBox.isSelected(), umlautBox.isSelected());
				if (match) 
				{
					found = true;
					foundIn += "Te ";
					noResultLabel.setVisible(false);
				}
				// The introduction entry has no item (null) and an empty name, and it is always
				// marked as shown. go() opens the intro editor without touching the item. The
				// empty name makes it sort first by name.
				if (found) foundList.add(new Found("INTRODUCTION", "", foundIn, null, true));
			}
			// The list is sorted before the table is filled. List.sort is stable, so equal keys
			// keep the search order: each event followed by its segments, then connections, then
			// the introduction.
			switch (sortColumn)
			{
				case 0:
					sortFoundListByType();
					break;
				case 1:
					sortFoundListByName();
					break;
				case 2:
					sortFoundListByFoundIn();
					break;
				default:
					JOptionPane.showMessageDialog(ourGUI, "Find: illegal column number for sorting.");
					break;
			}
			// The counters are reset only when a search actually runs. With an empty search field
			// they keep the values from the last search, but the HTML button stays disabled
			// because the table is empty.
			nUntimed = 0;																// for statistics list of results
			nTimelines = 0;
			nTlEvents = 0;
			nGenEvents = 0;
			nConnections = 0;
			nSegments = 0;
			nIntro = 0;
			for (Found item : foundList) 
			{																			// fill result list in table
				// The raw fields are used so the table shows the original case. getType() and
				// getName() would lower-case them.
				String type = item.type;
				String name = item.name;
				String foundIn = item.foundIn;
				// Items filtered out of the view are shown in italics through HTML in each cell.
				if(!item.isShown()) {
					type = "<html><i>" + item.type + "</i></html>";
					name = "<html><i>" + item.name + "</i></html>";
					foundIn = "<html><i>" + item.foundIn + "</i></html>";
				}
				foundTableModel.addRow(new Object[] {type, Utils.flatline(name), foundIn});
				// This switch reads the raw type field, not getType(). It matches the upper-case
				// strings stored when each Found was created, such as "SEGMENT", "CONNECTION" and
				// "INTRODUCTION".
				switch(item.type)
				{
					case "UNTIMED":				nUntimed++;						break;
					case "GENERAL_EVENT":		nGenEvents++;					break;
					case "TIMELINE":			nTimelines++;					break;
					case "TIMELINE_EVENT":		nTlEvents++;					break;
					case "CONNECTION":			nConnections++;					break;
					case "SEGMENT":				nSegments++;					break;
					case "INTRODUCTION":		nIntro++;						break;
					default:		System.out.println("Unknown type in Find:" + type 
														+ " Name:" + Utils.flatline(name));
				}
			}
		}
		if (foundTableModel.getRowCount() > 0) {
			htmlButton.setEnabled(true);
			if (foundTable.getSelectedRow() > 0) {
				goButton.setEnabled(true);
			}
		}
		foundTable.revalidate();
		findFrame.revalidate();
		findFrame.repaint();
	}

/**
 * sorts found list by name
 */
	private void sortFoundListByName()
	{
		if (foundList == null || foundList.size() == 0) return;
		foundList.sort(new NameSorter());
	}
	
/**
 * sorts found list by type
 */
	private void sortFoundListByType()
	{
		if (foundList == null || foundList.size() == 0) return;
		foundList.sort(new TypeSorter());
	}

/**
 * sorts found list by the found in codes
 */
	private void sortFoundListByFoundIn()
	{
		if (foundList == null || foundList.size() == 0) return;
		foundList.sort(new FoundInSorter());
	}
	
/**
 * accessor for the search string input
 * @return		returns the search string 
 */
	public String getFindField() {
		return findField.getText();
	}
	
/**
 * accessor for regular expression checkbox 
 * @return		returns the checkbox value
 */
	public boolean getFindRegEx() {
		return findRegEx.isSelected();
	}

/**
 * accessor for the Case checkbox 
 * @return		returns the checkbox value
 */
	public boolean getCaseBox() {
		return caseBox.isSelected();
	}

/**
 * accessor for the Umlaut checkbox 
 * @return		returns the checkbox value
 */
	public boolean getUmlautBox() {
		return umlautBox.isSelected();
	}

/**
 * accessor for the Name checkbox 
 * @return		returns the checkbox value
 */
	public boolean getWhereNameBox() {
		return whereNameBox.isSelected();
	}

/**
 * accessor for the Tags checkbox 
 * @return		returns the checkbox value
 */
	public boolean getWhereTagsBox() {
		return whereTagsBox.isSelected();
	}

/**
 * accessor for the Desc checkbox 
 * @return		returns the checkbox value
 */
	public boolean getWhereDescBox() {
		return whereDescBox.isSelected();
	}

/**
 * accessor for the Color checkbox 
 * @return		returns the checkbox value
 */
	public boolean getWhereColorBox() {
		return whereColorBox.isSelected();
	}

/**
 * accessor for the Connection Source checkbox 
 * @return		returns the checkbox value
 */
	public boolean getWhereCnSrcBox() {
		return whereCnSrcBox.isSelected();
	}

/**
 * accessor for the Connection Destination checkbox 
 * @return		returns the checkbox value
 */
	public boolean getWhereCnDstBox() {
		return whereCnDstBox.isSelected();
	}

/**
 * accessor for the number of untimed results for HTML statistics
 * @return		the number of untimed events in the result
 */
	public int getnUntimed() {
		return nUntimed;
	}

/**
 * accessor for the number of timelines in the result list for HTML statistics
 * @return		the number of timelines in the result
 */
	public int getnTimelines() {
		return nTimelines;
	}

/**
 * accessor for the number of timeline events in the result list for HTML statistics
 * @return		the number of timeline events in the result
 */
	public int getnTlEvents() {
		return nTlEvents;
	}

/**
 * accessor for the number of general events in the result list for HTML statistics
 * @return		the number of general events in the result
 */
	public int getnGenEvents() {
		return nGenEvents;
	}

/**
 * accessor for the number of segments in the result list for HTML statistics
 * @return		the number of segments in the result
 */
	public int getnSegments() {
		return nSegments;
	}

/**
 * accessor for the number of connections in the result list for HTML statistics
 * @return		the number of connections in the result
 */
	public int getnConnections() {
		return nConnections;
	}

/**
 * accessor for the number of introductions in the result list for HTML statistics
 * @return		the number of introductions in the result
 */
	public int getnIntro() {
		return nIntro;
	}

/**
 * accessor for the table model with the results to export to HTML
 * @return		the DefaultTableModel with the results
 */
	public DefaultTableModel getFoundTableModel() {
		return foundTableModel;
	}
	
/**
 * accessor for the legend of the codes used in the Found in column
 * @return		the legend as an HTML-formatted string
 */
	public String getTableLegend() {
		return tableLegend;
	}
}
