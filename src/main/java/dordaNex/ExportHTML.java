package dordaNex;

import javax.swing.JFrame;

import org.json.JSONWriter;

/**
 * File > Export HTML: writes the diagram and the descriptions as a small website.
 */
class ExportHTML extends JFrame {
	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private String primaryPath = System.getProperty("user.home");
	private boolean subdirs = false;

	ExportHTML(CDgui gui) {
		ourGUI = gui;
		setTitle("Export HTML");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}
	public void setHTMLPrimaryPath(String dir) {
		primaryPath = dir;
	}
	public void setHTMLSubdirs(boolean b) {
		subdirs = b;
	}
	/** Writes the export settings into the open root object. */
	public void toJSON(JSONWriter w) {
		w.key("htmlDialog").object().key("primaryPath").value(primaryPath).key("subdirs").value(subdirs).endObject();
	}
}
