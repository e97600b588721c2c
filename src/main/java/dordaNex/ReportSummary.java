package dordaNex;

import javax.swing.JFrame;

/**
 * View > Summary Report: a formatted list of all items.
 */
class ReportSummary extends JFrame {
	private static final long serialVersionUID = 1L;

	ReportSummary(CDgui gui) {
		setTitle("Summary Report of " + gui.getOpenFile());
	}
}
