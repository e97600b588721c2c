package dordaNex;

import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A modal dialog that edits a list of links.
 */
class LinkEditor extends JDialog {
	private static final long serialVersionUID = 1L;
	private String result = "Cancel";

	LinkEditor(JFrame owner, ArrayList<Link> links) {
		super(owner, "Links", true);
	}
	public String getResult() {
		return result;
	}
}
