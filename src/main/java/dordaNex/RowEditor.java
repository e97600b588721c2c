/*
 * A Swing window that edits the row list held in a RowData. The spinner picks the current row, and
 * buttons toggle keep-empty, insert, delete, move and sort rows. Each action changes RowData
 * first, then calls setRow so the title, checkbox and spinner agree with ourRowIdx, then marks the
 * file unsaved through CDgui and repaints the TimePanel or scrolls the main view. ourRowIdx is the
 * zero-based index shared by every handler, and the spinner shows it plus one. ourTimepanel is
 * only fetched in componentShown, so the handlers that repaint depend on the window having been
 * shown first.
 */
package dordaNex;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Inherits from JFrame
class RowEditor extends JFrame {

	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private JFrame rowEditorFrame;
	private TimePanel ourTimepanel;
	/**
	 * Zero-based index of the row being edited; the spinner listener and setRow write it, and
	 * every button handler reads it.
	 */
	private int ourRowIdx;
	private RowData ourRowData;

	private JLabel rowLabel =  new JLabel("Row:");
	/**
	 * The starting range of 1 to 500 only lasts until updateRowMax replaces the model with 1 to
	 * the current row count.
	 */
	private SpinnerModel spinnerModelRow = new SpinnerNumberModel(1,1,500,1);
	private JSpinner rowField =  new JSpinner(spinnerModelRow);	
	private JCheckBox keepEmptyField = new JCheckBox("Keep row empty", false);
	private JRadioButton insertAbove = new JRadioButton("above",true);
	private JRadioButton insertBelow = new JRadioButton("below",false);
	private ButtonGroup insertGroup = new ButtonGroup();
	private JButton insertButton = new JButton("Insert");
	private JButton moveUpButton = new JButton("Move Up");
	private JButton moveDownButton = new JButton("Move Down");
	private JButton deleteButton = new JButton("Delete");
	private JButton sortByStartButton = new JButton("Sort All by Start Date");
	private JButton closeButton = new JButton("Close");

	RowEditor(CDgui mainGUI, int inRowIdx, RowData inRowData) {
		super();
		ourGUI = mainGUI;
		rowEditorFrame = this;
		ourRowIdx = inRowIdx;
		ourRowData = inRowData;
		
		// Closing hides the frame rather than disposing it, so the same editor can be shown again.
		// Activation refreshes the spinner range because rows may have been added or removed while
		// this window was in the background.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				rowEditorFrame.setVisible(false);
				ourGUI.setEditingRows(false);
			}
			public void windowActivated(WindowEvent wa) {
				updateRowMax();
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent v) {
				// ourTimepanel is assigned here and nowhere else, so the handlers below that
				// repaint depend on this having run.
				keepEmptyField.setSelected(ourRowData.getRowByIndex(ourRowIdx).getKeepRowEmpty());
				ourTimepanel = ourGUI.getTimePanel();
				
				buttonLogic();
				// The number of rows may have changed since the editor was last shown, so refresh the spinner's range.
				updateRowMax();		
				rowEditorFrame.setTitle("Row Editor: row "+String.valueOf(ourRowIdx+1));
				rowField.setValue(ourRowIdx +1);
				rowEditorFrame.revalidate();
				rowEditorFrame.repaint();
			}
		});		
		rowEditorFrame = this;
		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
		
		FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
		
		JPanel rowPanel = new JPanel(flowLayoutLeft);
		
		rowField.setToolTipText("Select the row to edit.");
		// Converts the one-based spinner value to an index, syncs the rest of the window through
		// setRow, and scrolls the main view to the Y the row was last laid out at.
		rowField.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {	
				ourRowIdx = (int) rowField.getValue() -1;
				setRow(ourRowIdx);
				ourGUI.showPosition(null,ourRowData.getRowByIndex(ourRowIdx).getRowY());}
		});
		rowPanel.add(rowLabel);					
		rowPanel.add(rowField);
		
		JPanel emptyPanel = new JPanel(flowLayoutLeft); 
		
		keepEmptyField.setToolTipText("Keep this row empty when optimising rows");
		keepEmptyField.setSelected(ourRowData.getRowByIndex(ourRowIdx).getKeepRowEmpty());
		// The flag is set before the check and then reverted, so a row that holds events never
		// keeps it. For example, ticking the box on a row with two timelines shows the message and
		// leaves the box cleared. The file is still marked unsaved after a revert.
		keepEmptyField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ke) {
				ourRowData.getRowByIndex(ourRowIdx).setKeepRowEmpty(keepEmptyField.isSelected());
				if (ourRowData.getRowByIndex(ourRowIdx).getKeepRowEmpty() && !ourRowData.getRowByIndex(ourRowIdx).isRowEmpty()) {
					JOptionPane.showMessageDialog(rowEditorFrame, "Row Editor: You must delete all timelines and events from the row or move them to another row before you can keep it empty.");
					ourRowData.getRowByIndex(ourRowIdx).setKeepRowEmpty(false);
					keepEmptyField.setSelected(false);
				}
				ourGUI.setFileSaved(false);
				ourTimepanel.repaint();
			}
		});				
		emptyPanel.add(keepEmptyField);
		
		JPanel insertPanel = new JPanel(flowLayoutLeft); 
		
		insertGroup.add(insertAbove);
		insertGroup.add(insertBelow);
		insertPanel.add(insertButton);
		insertPanel.add(insertAbove);
		insertPanel.add(insertBelow);
		insertAbove.setToolTipText("Insert button will insert a row above this one");
		insertBelow.setToolTipText("Insert button will insert a row below this one");
		insertButton.setToolTipText("Insert a new row above or below the current row");
		insertButton.setPreferredSize(new Dimension(100,20));
		// For "above" the new row takes the current index and the current row shifts down one.
		// setRow(ourRowIdx) keeps the same index, so the editor then shows the new empty row. For
		// example, editing row 3 (index 2) and inserting above puts the new row at index 2 and the
		// old row at 3. Inserting below puts the new row at index 3 and leaves the editor on the
		// old row.
		insertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent insert) {
				Row insertedRow = new Row();
				int newRowIdx;
				if (insertAbove.isSelected()) {
					newRowIdx = ourRowIdx ;
				} else {
					newRowIdx = ourRowIdx + 1;
				}
				ourRowData.insertRow(insertedRow,newRowIdx);
				setRow(ourRowIdx);
				updateRowMax();
				buttonLogic();
				ourGUI.setFileSaved(false);
				ourTimepanel.repaint();
			}
		});
		
		JPanel deletePanel = new JPanel(flowLayoutLeft); 
		
		deleteButton.setToolTipText("Delete this row (must be empty)");
		deleteButton.setPreferredSize(insertButton.getPreferredSize());
		deletePanel.add(deleteButton);
		// After a delete the row above becomes current. If the first row was deleted the index is
		// clamped to 0: with four rows, deleting index 0 shows the former row 2 as row 1. setRow
		// runs before updateRowMax, so the value it sets still fits the old, larger spinner range.
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent del) {
				if (ourRowData.getRowByIndex(ourRowIdx).isRowEmpty()) {
					ourRowData.removeRow(ourRowIdx);
					int newRowIdx = ourRowIdx - 1;
					if (newRowIdx < 0) {
						newRowIdx = 0;
					}
					setRow(newRowIdx);
					buttonLogic();
					updateRowMax();
					ourGUI.setFileSaved(false);
					ourTimepanel.repaint();
				} else {
					JOptionPane.showMessageDialog(rowEditorFrame, "Row Editor: You must delete all timelines and events from the row or move them to another row before you can delete it.");
				}
			}
		});
		
		JPanel movePanel = new JPanel(flowLayoutLeft); 
		
		moveUpButton.setToolTipText("Move this row up");
		moveUpButton.setPreferredSize(moveDownButton.getPreferredSize());
		moveDownButton.setToolTipText("Move this row down");
		movePanel.add(moveUpButton);
		movePanel.add(moveDownButton);
		moveUpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent up) {
				// moveUp wraps around. With four rows, moving index 0 up returns 3, so the first
				// row becomes last. buttonLogic disables this button below two rows, so newRowIdx
				// - 1 below is at least 0 whenever the last-row branch runs.
				int newRowIdx = ourRowData.moveUp(ourRowIdx);
				setRow(newRowIdx);
				ourGUI.setFileSaved(false);
				int newY = ourRowData.getRowByIndex(newRowIdx).getRowY();
				// We must deal with cycling from first to last and last to first rows.
				if (newRowIdx == 0) {
					newY = 0;
				}
				if (newRowIdx == (ourRowData.getSize()-1)) {
					// we must fake the position's Y - it might not get painted last and so rowYPosition might not get set
					newY = ourRowData.getRowByIndex(newRowIdx-1).getRowY();
				}
				ourGUI.showPosition(null,newY);
			}
		});
		moveDownButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent down) {
				// moveDown wraps the other way. With four rows, moving index 3 down returns 0 and
				// the view scrolls to the top.
				int newRowIdx = ourRowData.moveDown(ourRowIdx);
				setRow(newRowIdx);
				ourGUI.setFileSaved(false);
				int newY = ourRowData.getRowByIndex(newRowIdx).getRowY();
				// We must deal with cycling from first to last and last to first rows.
				if (newRowIdx == 0) {
					newY = 0;
				}
				if (newRowIdx == (ourRowData.getSize()-1)) {
					// we must fake the position's Y - it might not get painted last and so rowYPosition might not get set
					newY = ourRowData.getRowByIndex(newRowIdx-1).getRowY();
				}
				ourGUI.showPosition(null,newY);
			}
		});
		
		
		JPanel sortPanel = new JPanel(flowLayoutLeft); 
		
		sortByStartButton.setToolTipText("Sort the rows by start date");
		sortPanel.add(sortByStartButton);
		sortByStartButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent sort) {
				// Rows are reordered by their earliest start date. An empty row reports
				// LocalDate.MAX, so it sorts last. ourRowIdx is kept, so the editor then shows
				// whichever row landed at that index.
				ourRowData.sortRows();
				setRow(ourRowIdx);
				ourGUI.setFileSaved(false);
				ourTimepanel.repaint();
			}
		});
		
		JPanel closePanel = new JPanel(flowLayoutLeft); 
		
		closeButton.setToolTipText("Close the row editor window");
		closePanel.add(closeButton);				
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent close) {
				rowEditorFrame.setVisible(false);
				ourGUI.setEditingRows(false);
			}
		});
			
		add(rowPanel);
		add(emptyPanel);
		add(insertPanel);
		add(deletePanel);
		add(movePanel);
		add(sortPanel);
		add(closePanel);

		setTitle("Row Editor: row "+String.valueOf(ourRowIdx+1));
		pack();
	}

	/**
	 * Sets which controls are enabled from the row count. With one row only insert is enabled.
	 * With three rows that are all empty, everything except sort is enabled.
	 */
	private void buttonLogic() {
		if ( ourRowData.isRowDataEmpty() ) {
			// Insert is the only row editing option.
			//there's no rows to move hence they're greyed out
			insertAbove.setEnabled(true);
			insertBelow.setEnabled(true);
			insertButton.setEnabled(true);
			moveUpButton.setEnabled(false);
			moveDownButton.setEnabled(false);
			deleteButton.setEnabled(false);
			sortByStartButton.setEnabled(false);
		} else {
			// At least one row exists, so insert and delete are enabled; delete only while
			// another row remains, as the editor always shows a row.
			insertAbove.setEnabled(true);
			insertBelow.setEnabled(true);
			insertButton.setEnabled(true);
			deleteButton.setEnabled(true);

			if ( ourRowData.getSize() >= 2 ) {
				// Enough rows to enable the move buttons.
				moveUpButton.setEnabled(true);
				moveDownButton.setEnabled(true);
				// The sort button needs there to be a non-empty row to sort.
				if ( !ourRowData.isRowDataPlusEmpty() ) {
					sortByStartButton.setEnabled(true);
				} else {
					sortByStartButton.setEnabled(false);
				}
			} else {
				// Not enough rows exist to delete, move or sort them.
				deleteButton.setEnabled(false);
				moveUpButton.setEnabled(false);
				moveDownButton.setEnabled(false);
				sortByStartButton.setEnabled(false);
			}
		}
	}

	/**
	 * A new model is built each time because the maximum follows the row count. SpinnerNumberModel
	 * rejects a starting value outside its range, so ourRowIdx must already name an existing row
	 * when this runs.
	 */
	private void updateRowMax() {		
		spinnerModelRow = new SpinnerNumberModel(ourRowIdx+1,1,ourRowData.getSize(),1);
		rowField.setModel(spinnerModelRow);
	}
	/**
	 * Changes no row data and only resyncs the window with index r. Setting the spinner value
	 * fires its change listener only when the value actually differs, and that listener scrolls
	 * the main view.
	 */
	public void setRow(int r) {
		ourRowIdx = r;
		setTitle("Row Editor: row "+String.valueOf(ourRowIdx+1));
		keepEmptyField.setSelected(ourRowData.getRowByIndex(ourRowIdx).getKeepRowEmpty());
		rowField.setValue(ourRowIdx +1);
	}

}
