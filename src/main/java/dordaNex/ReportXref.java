package dordaNex;

import javax.swing.JFrame;

/**
 * View > Cross-Reference Report: the tags of each item and the items of each tag.
 */
class ReportXref extends JFrame {
	private static final long serialVersionUID = 1L;

	ReportXref(CDgui gui) {
		setTitle("Cross-Reference Report of " + gui.getOpenFile());
	}
}
