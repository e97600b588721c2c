package dordaNex;

import javax.swing.JFrame;

/**
 * View > Filter: shows only the items with the chosen tags.
 */
class FilterEditor extends JFrame {
	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private Filter activeFilter = null;
	private boolean filterOn = false;
	private boolean hideEmptyRows = false;
	private boolean hideConnections = false;
	private boolean hideCnNames = false;

	FilterEditor(CDgui gui) {
		ourGUI = gui;
		setTitle("Filter");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}
	/** Back to no filter for a new or opened file; the saved filters of the old file go. */
	public void fileNewOpen() {
		filterOn = false;
		activeFilter = null;
		ourGUI.getSavedFilterData().clear();
		ourGUI.setFilterStatus(null);
	}
	public boolean isFilterOn() {
		return filterOn;
	}
	public boolean isHideEmptyRows() {
		return hideEmptyRows;
	}
	public boolean isHideConnections() {
		return hideConnections;
	}
	public boolean isHideCnNames() {
		return hideCnNames;
	}
	public Filter getActiveFilter() {
		return activeFilter;
	}
	public void doFilter() {
	}
}
