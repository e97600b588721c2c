package dordaNex;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal band of events drawn on the time panel. The order of the events in the list is not
 * kept sorted.
 */
class Row {
	private List<Event> events;
	//being empty isn't enough to stop assigning events in row optimisation.
	//Need to keep row empty so you can move events to start distance from.
	private boolean keepEmpty;
	private Rectangle2D nameBounds = null;
	private int rowY;
	// Set by rowMaxHeightAbove each time the rows are laid out, and read back by getRowMaxHeight
	private int rowMaxHeight;
	private boolean isShown;

	public Row() {
		events = new ArrayList<Event>();
		keepEmpty = false;
		isShown = true;
	}
	public int getRowY() {
		return rowY;
	}
	public void setRowY(int rowY) {
		this.rowY = rowY;
	}
	/**
	 * Returns the value last stored by rowMaxHeightAbove or setRowMaxHeight. This is the height above
	 * the midline plus the row gap, not a Y coordinate.
	 */
	public int getRowMaxHeight() {
		return rowMaxHeight;
	}
	public void setRowMaxHeight(int rowMaxHeight) {
		this.rowMaxHeight = rowMaxHeight;
	}
	public boolean isShown() {
		return isShown;
	}
	public void setShown(boolean s) {
		this.isShown = s;
	}
	public boolean getKeepRowEmpty() {
		return keepEmpty;
	}
	public void setKeepRowEmpty(boolean newKeep) {
		keepEmpty = newKeep;
	}
	public boolean isRowEmpty() {
		if (events.size() == 0) {
			return true;
		}
		return false;
	}
	/**
	 * True when no event in the row is shown, including when the row has no events at all.
	 */
	public boolean isRowFilteredEmpty() {
		boolean result = true;
			for (int i = 0; i < this.getNumberOfEvents(); i++) {
					if (events.get(i).isShown() == true) {
					result = false;
				} 
			}
			return result;
		}	
	public List<Event> getEvents() {
		return events;
	}
	public int getNumberOfEvents() {
		return events.size();
	}
	public Event getEventByIndex(int idx) {
		return events.get(idx);
	}
	/**
	 * Matches by equals, whereas RowData.getRowOfEvent matches by identity.
	 */
	public void removeEvent(Event ev) {
		for (int i = 0; i < getNumberOfEvents(); i++) {
			if (events.get(i).equals(ev)) {
				events.remove(i);
			}
		}
	}
	public Rectangle2D getNameBounds() {
		return nameBounds;
	}
	public void setNameBounds(Rectangle2D nameBounds) {
		this.nameBounds = nameBounds;
	}
	
	/**
	 * Returns LocalDate.MAX for a row with no events, so RowData.sortRows places empty rows after
	 * all others.
	 */
	public LocalDate getEarliestDate() {
		//TODO add support for early/late start/end
		Event tmpEv;
		LocalDate result = LocalDate.MAX;
		
		for (int i=0; i < this.getNumberOfEvents(); i++) {
			tmpEv = this.getEventByIndex(i);
			if ((result == null) || ( tmpEv.getDates().getEarlyStartDate().isBefore(result))) {
				result = tmpEv.getDates().getEarlyStartDate();
			}
		}
		
		return result;
	}
	/**
	 * Also caches the result in rowMaxHeight, which getRowMaxHeight returns. For example,
	 * with a name height of 15, an icon of height 20 (adds 10), ages on with an age height of 12
	 * (15 + 12 = 27) and a gap of 5, the result is 32.
	 */
	public int rowMaxHeightAbove(Preferences prefs, Graphics2D g2d) {
		// Return the max height above the row's midline.
		// Timelines have their name and optionally also date years displayed above the midline
		// General Events are only under the midline, so don't contribute to height above.
		// TODO Different rows' midlines are different heights above the top of row.
		// Each row has a midline, add on the largest height above midline and the largest height below
		// Will have to look at names and ages for timelines only, will have to look at names for types except initiator and footnote for general events as well.
		// But for all events types, have to look for events that have icons
		int maxHeight = 0;
		
		int tlNameHeight = g2d.getFontMetrics(prefs.getTlNameFont()).getHeight();
		int tlAgeHeight = 0;

		Event tmpEv;
		boolean rowHasTimelines;
		rowHasTimelines = false;
				
		if ((events != null) && (events.size() != 0)) {
			for (int j = 0; j < events.size(); j++) {
				tmpEv = events.get(j);
				if (tmpEv.isShown()) {
					if (tmpEv.getEventType().equals(CommonData.EventType.TIMELINE)) {
						rowHasTimelines = true;
						// Check the start date icon, the top end might have that.
						if (tmpEv.getIcon() != null) {
							// Icons are centred on the midline, so only half of the icon rises
							// above it.
							maxHeight = Math.max(maxHeight,tmpEv.getIcon().getIconHeight() / 2);
						}
						// Check the end date icon, the top end might have that.
						if (tmpEv.getEndIcon() != null) {
							maxHeight = Math.max(maxHeight,tmpEv.getEndIcon().getIconHeight() / 2);
						}
					}
				}
			}
			// Now add in tlNameHeight & tlAgeHeight if there are any timelines
			if (rowHasTimelines) {
				maxHeight = Math.max(maxHeight,tlNameHeight);
				if (prefs.getTimelineShowAgesChoice()) {
					// The age line sits above the name, so the two heights stack.
					tlAgeHeight = g2d.getFontMetrics(prefs.getTlAgeFont()).getHeight() + tlNameHeight;
					maxHeight = Math.max(maxHeight, tlAgeHeight);
				}
			}
		}
		// The gap is added even when nothing is shown, so an empty row's height is exactly the
		// gap.
		maxHeight += prefs.getRowMinYGap();
		rowMaxHeight = maxHeight;
		return maxHeight;
	}
	public boolean isClickedRow(double mouseX,double mouseY) {
		// Is the point given above this row's timeline names?
		if ((nameBounds != null) && nameBounds.contains(mouseX, mouseY)) {
			return true;
		}		
		return false;
	}
}
