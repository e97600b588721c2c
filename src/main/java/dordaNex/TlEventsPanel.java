/*
 * Shows, inside the event editor, a one-column table of the events whose timeline has the same
 * name as the current event, and lets the user open one by double-clicking it. updateTlEventTable
 * fills the table model and the private EventData list side by side, so a model row index is also
 * an index into that list. The table can be sorted, so view rows are converted to model rows
 * before that list is read. After each refill the editor's delete control for timeline events is
 * enabled or disabled to match.
 */
package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/*
 * Sub-panel of EventEditor, containing table of child events
 * */

class TlEventsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	// local data
	private CDgui ourGUI;
	/**
	 * Read-only single-column model; row i holds the name of the i-th event in ourEventList.
	 */
	private DefaultTableModel tlEventTableModel = null;
	private JTable tlEventTable = null;
	/**
	 * Events currently listed, in the same order as the model rows; replaced by a new empty list
	 * whenever the table is cleared.
	 */
	private EventData ourEventList;
	private Event ourEv;
	private EventEditor ourEventEditor;
	private JScrollPane tlEventScroll;
	
	//constructor
	TlEventsPanel(CDgui mainGUI, EventEditor evEdIn, EventData allEventList, Event currentEvent)
	{
		super();
		ourGUI = mainGUI;
		ourEventEditor = evEdIn;
		ourEv = currentEvent;
		setLayout(new BorderLayout());
		String[] eventHeader = { "Name"};
		//initiate table
		tlEventTableModel = new DefaultTableModel(0, 1)
		{
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int column) {return false;}
		};
		tlEventTableModel.setColumnIdentifiers(eventHeader);
		tlEventTable = new JTable(tlEventTableModel)
				{
					private static final long serialVersionUID = 1L;
					
					//highlighting
					private Border outside = new MatteBorder(1, 0, 1, 0, Color.RED);
			        private Border inside = new EmptyBorder(0, 1, 0, 1);
			        private Border highlight = new CompoundBorder(outside, inside);
			        // Both borders have the same 1-pixel side padding, so cell text stays in place
			        // when a row gains or loses the red lines.
			        private Border noHighlight = new EmptyBorder(0, 1, 0, 1);

					// Runs for every cell as it is painted, so every cell of each selected row
					// gets the red top and bottom lines and the row looks outlined.
					public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
			        {
			            Component c = super.prepareRenderer(renderer, row, column);
			            JComponent jc = (JComponent)c;
			            if (isRowSelected(row)) jc.setBorder( highlight );
			            else jc.setBorder( noHighlight );
			            return c;
			        }
				};
		tlEventTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// With sorting on, view indices and model indices can differ, which is why the mouse
		// handler and getSelectedEvents convert rows.
		tlEventTable.setAutoCreateRowSorter(true);
		//but in a scrolling pane
		tlEventScroll = new JScrollPane(tlEventTable);
		tlEventScroll.setPreferredSize(new Dimension(450, 150));
		// Fills the table through the editor passed in, which also receives the enable or disable
		// call for its delete control.
		updateTlEventTable(allEventList, ourEv, true, null);
		add(tlEventScroll, BorderLayout.CENTER);
		tlEventTable.getColumnModel().getColumn(0).setPreferredWidth(200);
		tlEventTable.setToolTipText("Double-click a row to open the event editor.");
		
		//add mouse listener (doubleclick) to table
		tlEventTable.addMouseListener(new MouseAdapter()
			{
		            public void mousePressed(MouseEvent mouseEvent) 
		            {
		                JTable table =(JTable) mouseEvent.getSource();
		                Point point = mouseEvent.getPoint();
		                int row = table.rowAtPoint(point);
		                //table may be sorted, so map view row to model row
		                if (row != -1) row = table.convertRowIndexToModel(row);
		                // Only a double-click opens an event, and only while some row is selected.
		                if (mouseEvent.getClickCount() == 2 && table.getSelectedRow() != -1) 
		                {
		                	// The model row index is used directly on ourEventList because rows
		                	// and list entries are appended in the same order.
		                	Event clickedEv = ourEventList.getEventByIndex(row);
		                	ourGUI.showOrOpenEv(clickedEv);
		                }
		             }
			});
	}
	
	/**
	 * Scans every event in allEvents and keeps only timeline events whose timeline name equals the
	 * parent's name. When clear is false, the matches are appended after the rows already present.
	 */
	public void updateTlEventTable(EventData allEvents, Event parent, boolean clear, String selected)	//update table of child events
	{
		if (clear)		//if table is to be cleared
	    {
	    	ourEventList = new EventData();
	        tlEventTableModel.setRowCount(0);
	    }
		for (int i = 0; i < allEvents.getTotalNumberOfEvents(); i++)
		{
			Event ev = allEvents.getEventByIndex(i);
			//add events that are child events of "parent"
			if (ev.getEventType().equals(CommonData.EventType.TIMELINE_EVENT) && ev.getEventTimeline().getName().equals(parent.getName()))
			{
				ourEventList.addEvent(ev);
				tlEventTableModel.addRow(new Object[] {ev.getName()});
			}
		}
		// The delete control stays disabled while no child events are listed.
		if (ourEventList.getTotalNumberOfEvents() == 0) ourEventEditor.enDisableDeleteTlEvent(false);
		else ourEventEditor.enDisableDeleteTlEvent(true);
	    revalidate();
	    repaint();
	}
	
	/**
	 * Returns the view index of the first selected row, or -1 if none; after sorting it may differ
	 * from the model index.
	 */
	public int getSelectedEventIndex()		//selected child event (row in table)
	{
		return tlEventTable.getSelectedRow();
	}
	
	
	public Event[] getSelectedEvents()		//selected child events
	{
		int[] rows = tlEventTable.getSelectedRows();
		Event[] result = new Event[ourEventList.getTotalNumberOfEvents()];
		for (int i = 0; i < rows.length; i++)
		{
			// Each selected view row is mapped to its model row, and the event is then found by
			// the name shown in that row.
			int modelRow = tlEventTable.convertRowIndexToModel(rows[i]);
			result[i] = ourEventList.getEventByName((String)tlEventTableModel.getValueAt(modelRow, 0));
		}
		return result;
	}
}
