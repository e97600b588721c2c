/*
 * A menu entry labelled for one clicked diagram element; it carries which kind of element it is
 * and the objects or row index that go with it, all fixed at construction.
 */
package dordaNex;

import javax.swing.JMenuItem;

/**
 * A popup menu entry for one double-clicked item of the diagram.
 */
class PopupMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	/**
	 * Tells a handler which of the carried values to use.
	 */
	static enum ClickedType {EVENT, CONNECTION, SEGMENT, ROW}

	private final ClickedType type;
	private final Event ev;
	private final Connection cn;
	private final Segment seg;
	private final int row;

	PopupMenuItem(ClickedType type, String label, Event ev, Connection cn, Segment seg, int row) {
		super(label);
		this.type = type;
		this.ev = ev;
		this.cn = cn;
		this.seg = seg;
		this.row = row;
	}
	public ClickedType getType() {
		return type;
	}
	public Event getEv() {
		return ev;
	}
	public Connection getCn() {
		return cn;
	}
	public Segment getSeg() {
		return seg;
	}
	/** The 0-based row index. */
	public int getRow() {
		return row;
	}
}
