package dordaNex;

import javax.swing.JFrame;

/**
 * Edits one segment of a timeline.
 */
class SegmentEditor extends JFrame {
	private static final long serialVersionUID = 1L;

	SegmentEditor(CDgui mainGUI, Segment sg, Event timeline, TimePanel timePanel, CommonEditor.NewObject isNew) {
		setTitle("Segment Editor: " + sg.getText());
		sg.setEditor(this);
	}
}
