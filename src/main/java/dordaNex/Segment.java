package dordaNex;

import java.awt.geom.Rectangle2D;

/**
 * A coloured, labelled stretch drawn under its timeline on a numbered line (line 1 touches the
 * timeline). Its colours are palette names: text, inner fill and the gradients of an uncertain
 * start and end.
 */
class Segment {
	private Event timeline;
	private String text;
	private int line;
	private Dates dates;
	private String colorFG, colorInner, colorOuterStart, colorOuterEnd;
	private Rectangle2D nameBounds = null;
	private SegmentEditor editor = null;

	Segment(Event timeline, String text, int line, Dates dates, String colorFG, String colorInner,
			String colorOuterStart, String colorOuterEnd) {
		this.timeline = timeline;
		this.text = text;
		this.line = line;
		this.dates = dates;
		this.colorFG = colorFG;
		this.colorInner = colorInner;
		this.colorOuterStart = colorOuterStart;
		this.colorOuterEnd = colorOuterEnd;
	}

	public Event getTimeline() {
		return timeline;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getLine() {
		return line;
	}
	public void setLine(int line) {
		this.line = line;
	}
	public Dates getDates() {
		return dates;
	}
	public void setDates(Dates dates) {
		this.dates = dates;
	}
	public String getColorFG() {
		return colorFG;
	}
	public void setColorFG(String c) {
		colorFG = c;
	}
	public String getColorInner() {
		return colorInner;
	}
	public void setColorInner(String c) {
		colorInner = c;
	}
	public String getColorOuterStart() {
		return colorOuterStart;
	}
	public void setColorOuterStart(String c) {
		colorOuterStart = c;
	}
	public String getColorOuterEnd() {
		return colorOuterEnd;
	}
	public void setColorOuterEnd(String c) {
		colorOuterEnd = c;
	}
	public Rectangle2D getNameBounds() {
		return nameBounds;
	}
	public void setNameBounds(Rectangle2D bounds) {
		nameBounds = bounds;
	}
	public SegmentEditor getEditor() {
		return editor;
	}
	public void setEditor(SegmentEditor editor) {
		this.editor = editor;
	}
	/** Same 5x5 hit test as Connection.isClickedSrcName, against the drawn label. */
	public boolean isClickedSegment(double mouseX, double mouseY) {
		double mouseW = 5d;
		Rectangle2D mouseR = new Rectangle2D.Double(mouseX - mouseW / 2d, mouseY - mouseW / 2d, mouseW, mouseW);
		return nameBounds != null && nameBounds.intersects(mouseR);
	}
}
