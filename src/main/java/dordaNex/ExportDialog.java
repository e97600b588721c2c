package dordaNex;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * File > Export Image: writes the diagram to image files.
 */
class ExportDialog extends JFrame {
	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private TimePanel timePanel;
	private JLabel status = new JLabel(" ");

	ExportDialog(CDgui gui) {
		ourGUI = gui;
		setTitle("Export Image");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		add(status);
	}
	public void setTimePanel(TimePanel tp) {
		timePanel = tp;
	}
	public void setWorking(String s) {
		status.setText(s);
	}
}
