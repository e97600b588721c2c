package dordaNex;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A timeline, a timeline event (a child of a timeline), a general event or an untimed event.
 * TimePanel stores the drawn position and name bounds here while painting.
 */
class Event extends CommonData {
	private final EventType eventType;
	/** Order of an untimed event in the untimed band. */
	private int sequence;
	private Dates dates;
	/** Start icon; its description is the file it was read from. */
	private ImageIcon icon;
	/** End icon of a timeline. */
	private ImageIcon endIcon;
	/** Parent timeline of a timeline event. */
	private Event eventTimeline;
	private boolean asTitle = false;
	private boolean firstFit = true;
	private SegmentList tlSegmentList = null;
	private EventData tlEventList = null;
	private Rectangle2D nameBounds = null;
	private double positionX, positionY;

	Event(EventType type, String name, String color, int sequence, Dates dates, ImageIcon icon,
			ImageIcon endIcon, Event timeline) {
		super(name, color);
		eventType = type;
		this.sequence = sequence;
		this.dates = dates;
		this.icon = icon;
		this.endIcon = endIcon;
		eventTimeline = timeline;
	}

	public EventType getEventType() {
		return eventType;
	}
	public String getEventTypeAsName() {
		return eventType.name();
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public Dates getDates() {
		return dates;
	}
	public void setDates(Dates dates) {
		this.dates = dates;
	}
	public ImageIcon getIcon() {
		return icon;
	}
	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}
	public ImageIcon getEndIcon() {
		return endIcon;
	}
	public void setEndIcon(ImageIcon endIcon) {
		this.endIcon = endIcon;
	}
	public Event getEventTimeline() {
		return eventTimeline;
	}
	public void setEventTimeline(Event timeline) {
		eventTimeline = timeline;
	}
	public boolean getAsTitle() {
		return asTitle;
	}
	public void setAsTitle(boolean asTitle) {
		this.asTitle = asTitle;
	}
	public boolean getFirstFit() {
		return firstFit;
	}
	public void setFirstFit(boolean firstFit) {
		this.firstFit = firstFit;
	}
	public SegmentList getTlSegmentList() {
		return tlSegmentList;
	}
	public void setTlSegmentList(SegmentList list) {
		tlSegmentList = list;
	}
	public EventData getTlEventList() {
		return tlEventList;
	}
	public void setTlEventList(EventData list) {
		tlEventList = list;
	}
	/** The child timeline events as a list, sorted by name when asked; null while the timeline has no child list. */
	public List<Event> getListOfTlEvents(boolean sort) {
		if (tlEventList == null) {
			return null;
		}
		return tlEventList.getListOfAllEvents(sort);
	}
	public Rectangle2D getNameBounds() {
		return nameBounds;
	}
	public void setNameBounds(Rectangle2D bounds) {
		nameBounds = bounds;
	}
	public void setPosition(double x, double y) {
		positionX = x;
		positionY = y;
	}
	public double getPositionX() {
		return positionX;
	}
	public double getPositionY() {
		return positionY;
	}
	/**
	 * Hit test of a 5x5 square centred on the mouse against the drawn name; false until drawn.
	 */
	public boolean isClicked(double mouseX, double mouseY) {
		double mouseW = 5d;
		Rectangle2D mouseR = new Rectangle2D.Double(mouseX - mouseW / 2d, mouseY - mouseW / 2d, mouseW, mouseW);
		return nameBounds != null && nameBounds.intersects(mouseR);
	}

}
