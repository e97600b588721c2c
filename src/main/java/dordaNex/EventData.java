package dordaNex;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;

import org.json.JSONWriter;

/**
 * A list of events of any type: all the events of a file, or the child events of one timeline.
 */
class EventData {
	/** Used for the range when no event has a date. */
	private static final LocalDate DEFAULT_START = LocalDate.of(1600, 1, 1);
	private static final LocalDate DEFAULT_END = LocalDate.of(1900, 1, 1);

	private ArrayList<Event> events = new ArrayList<Event>();

	public void addEvent(Event ev) {
		events.add(ev);
	}
	/** Removes that object; false when it is not in the list. */
	public boolean deleteEvent(Event ev) {
		return events.remove(ev);
	}
	public int getTotalNumberOfEvents() {
		return events.size();
	}
	public Event getEventByIndex(int idx) {
		return events.get(idx);
	}
	public Event getEventByName(String name) {
		for (Event ev : events) {
			if (ev.getName().equals(name)) {
				return ev;
			}
		}
		return null;
	}
	public int getNumberOfTimelines() {
		return getListOfTimelines(false).size();
	}
	/** Events that are not timelines. */
	public int getNumberOfEventsOnly() {
		return getListOfEventsOnly(false).size();
	}
	/** A new list of all events, sorted by name when asked. */
	public List<Event> getListOfAllEvents(boolean sort) {
		return listOf(null, false, sort);
	}
	public List<Event> getListOfTimelines(boolean sort) {
		return listOf(CommonData.EventType.TIMELINE, false, sort);
	}
	public List<Event> getListOfEventsOnly(boolean sort) {
		return listOf(CommonData.EventType.TIMELINE, true, sort);
	}
	/** Untimed events, shown or not, in a new list. */
	public List<Event> getListOfUntimedEvents(boolean sort) {
		return listOf(CommonData.EventType.UNTIMED, false, sort);
	}

	/**
	 * The events of that type (all when null, all others when notType), in list order or by name.
	 */
	private List<Event> listOf(CommonData.EventType type, boolean notType, boolean sort) {
		List<Event> result = new ArrayList<Event>();
		for (Event ev : events) {
			if (type == null || (ev.getEventType() == type) != notType) {
				result.add(ev);
			}
		}
		if (sort) {
			result.sort(Comparator.comparing(Event::getName, String.CASE_INSENSITIVE_ORDER));
		}
		return result;
	}

	/** Sorts untimed events by their sequence number, in place. */
	public static void sortEventsBySequence(List<Event> list) {
		list.sort(Comparator.comparingInt(Event::getSequence));
	}

	/** The earliest start of the dated events, or a fixed date when there is none. */
	public LocalDate getEarliestStartDate() {
		LocalDate result = null;
		for (Event ev : events) {
			LocalDate d = ev.getDates().getEarlyStartDate();
			if (ev.getEventType() != CommonData.EventType.UNTIMED && d != null
					&& (result == null || d.isBefore(result))) {
				result = d;
			}
		}
		return result == null ? DEFAULT_START : result;
	}

	/** The latest real end of the dated events, or a fixed date when there is none. */
	public LocalDate getLatestEndDate() {
		LocalDate result = null;
		for (Event ev : events) {
			LocalDate d = ev.getDates().getRealEndDate();
			if (ev.getEventType() != CommonData.EventType.UNTIMED && d != null
					&& (result == null || d.isAfter(result))) {
				result = d;
			}
		}
		return result == null ? DEFAULT_END : result;
	}

	/**
	 * Writes the "events" array, timelines first. A filtered save writes only shown events (a
	 * timeline event also needs its timeline shown) and no rows.
	 */
	public void writeEventsToJSON(JSONWriter writer, CDgui gui) {
		boolean filtered = gui.getFilterSaveAs();
		writer.key("events").array();
		List<Event> ordered = getListOfTimelines(false);
		ordered.addAll(getListOfEventsOnly(false));
		for (Event ev : ordered) {
			if (filtered && (!ev.isShown() || (ev.getEventTimeline() != null && !ev.getEventTimeline().isShown()))) {
				continue;
			}
			writer.object().key("type").value(ev.getEventTypeAsName())
				.key("name").value(ev.getName())
				.key("colour").value(ev.getColor());
			writeDates(writer, ev.getDates());
			switch (ev.getEventType()) {
			case TIMELINE:
				writeIcon(writer, "endIcon", ev.getEndIcon());
				SegmentList segs = ev.getTlSegmentList();
				if (segs != null && segs.getNumberOfSegments() > 0) {
					writer.key("segments").array();
					for (int i = 0; i < segs.getNumberOfSegments(); i++) {
						Segment sg = segs.getASegment(i);
						writer.object().key("text").value(sg.getText()).key("line").value(sg.getLine());
						writeDates(writer, sg.getDates());
						writer.key("colourFG").value(sg.getColorFG())
							.key("colourInner").value(sg.getColorInner())
							.key("colourOuterStart").value(sg.getColorOuterStart())
							.key("colourOuterEnd").value(sg.getColorOuterEnd())
							.endObject();
					}
					writer.endArray();
				}
				// fall through: timelines have a row and a start icon too
			case GENERAL_EVENT:
				int row = gui.getRowData().getRowOfEvent(ev);
				if (!filtered && row >= 0) {
					writer.key("row").value(row);
				}
				if (ev.getEventType() == CommonData.EventType.GENERAL_EVENT) {
					writer.key("asTitle").value(ev.getAsTitle());
				}
				writeIcon(writer, "icon", ev.getIcon());
				break;
			case TIMELINE_EVENT:
				writer.key("timeline").value(ev.getEventTimeline().getName());
				writeIcon(writer, "icon", ev.getIcon());
				break;
			case UNTIMED:
				writer.key("sequence").value(ev.getSequence());
				break;
			}
			ev.metaDataToJSON(writer, gui);
			writer.endObject();
		}
		writer.endArray();
	}

	private static void writeDates(JSONWriter writer, Dates d) {
		String[] keys = {"earlyStartDate", "lateStartDate", "earlyEndDate", "lateEndDate"};
		LocalDate[] values = d.toArray();
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				writer.key(keys[i]).value(Utils.dayFormatterOut.format(values[i]));
			}
		}
	}

	private static void writeIcon(JSONWriter writer, String key, ImageIcon icon) {
		if (icon != null && icon.getDescription() != null && !icon.getDescription().isEmpty()) {
			writer.key(key).value(icon.getDescription());
		}
	}
}
