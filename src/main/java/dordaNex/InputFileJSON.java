/*
 * Turns one JSON document into the program's data, with everything held under its "CDdata" object.
 * readDataFile sets the order of the passes: preferences first, then events, then the link from
 * each timeline event to its timeline, then connections, and in READ mode the rows, saved filters
 * and HTML settings. Preferences come first because default colours are taken from the palette.
 * Connections and timeline links find events by name, so they can only come after the event pass.
 * The accepted events and their JSON objects are kept in two lists paired by index, so later
 * passes can read keys such as "timeline" and "row". Item problems are collected and shown
 * together in one log window at the end.
 */
package dordaNex;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one JSON history file and holds the events and connections built from it. READ opens the
 * file: it also loads the preferences, introduction, tags, rows, filters and HTML export settings
 * into the program. IMPORT builds only this object's events and connections, with the file's
 * palette in its own PreferencesImport, for ImportSelector to choose from.
 */
class InputFileJSON {
	static enum ReadImport {READ, IMPORT}

	private final CDgui mainGUI;
	private final Preferences prefs;
	private final PreferencesImport prefsImport;
	private final TagList masterTags;
	private final RowData rowData;
	private final ReadImport mode;
	private final EventData eventData = new EventData();
	private final ConnectionData connections = new ConnectionData();
	/**
	 * Set to the path at the start of every read, even one that then fails, and used as the title
	 * of the problems log.
	 */
	private String fileName = "";
	/** Problems met while reading; the read goes on without the bad item. */
	private final ArrayList<String> problems = new ArrayList<String>();

	InputFileJSON(CDgui mainGUI, Preferences prefs, PreferencesImport prefsImport, TagList masterTags,
			RowData rowData, ReadImport mode) {
		this.mainGUI = mainGUI;
		this.prefs = prefs;
		this.prefsImport = prefsImport;
		this.masterTags = masterTags;
		this.rowData = rowData;
		this.mode = mode;
	}

	public EventData getEventData() {
		return eventData;
	}
	public ConnectionData getConnections() {
		return connections;
	}
	public String getFileName() {
		return fileName;
	}
	/** The palette of this file: the import's own in IMPORT mode. */
	public Palette getPalette() {
		// In READ mode this is the program's palette, which readDataFile refreshes through
		// updatePaletteAfterRead before any event asks it for a default colour.
		return mode == ReadImport.IMPORT ? prefsImport.getPalette() : prefs.getPalette();
	}
	public TagList getMasterTags() {
		return masterTags;
	}
	/** The problems logged by the last read. */
	public ArrayList<String> getProblems() {
		return problems;
	}

	/**
	 * Reads the file. False when it cannot be read or is not a history file; then nothing in the
	 * program has changed. Bad items are skipped and listed in a log window.
	 */
	public boolean readDataFile(String path) {
		fileName = path;
		JSONObject data;
		try {
			// The whole file is decoded as UTF-8. A file that is valid JSON but has no "CDdata"
			// object leaves data null and is rejected just below.
			String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			data = new JSONObject(text).optJSONObject("CDdata");
		} catch (IOException | JSONException | java.nio.file.InvalidPathException e) {
			return false;
		}
		if (data == null) {
			return false;
		}
		// Nothing in the program is touched before this point, so the early returns above leave it
		// as it was.
		boolean read = mode == ReadImport.READ;
		JSONObject prefsObj = data.optJSONObject("preferences");
		if (prefsObj != null) {
			if (read) {
				prefs.readJSON(prefsObj);
				prefs.updatePaletteAfterRead();
			} else {
				prefsImport.readJSON(prefsObj);
			}
		}
		JSONObject intro = data.optJSONObject("intro");
		if (read && intro != null) {
			mainGUI.setIntroText(intro.optString("introduction", ""));
			mainGUI.setTechText(intro.optString("techDetails", ""));
		}
		// An event is stored together with its JSON object only when readEvent accepts it. Later
		// passes then pair eventData.getEventByIndex(i) with eventObjects.get(i).
		JSONArray events = data.optJSONArray("events");
		ArrayList<JSONObject> eventObjects = new ArrayList<JSONObject>();
		if (events != null) {
			for (int i = 0; i < events.length(); i++) {
				JSONObject obj = events.optJSONObject(i);
				Event ev = obj == null ? null : readEvent(obj);
				if (ev != null) {
					eventData.addEvent(ev);
					eventObjects.add(obj);
				}
			}
		}
		// Must run before the connections, so that a connection to a dropped timeline event is
		// also dropped for lacking its endpoint.
		linkTimelineEvents(eventObjects);
		JSONArray cns = data.optJSONArray("connections");
		if (cns != null) {
			for (int i = 0; i < cns.length(); i++) {
				JSONObject obj = cns.optJSONObject(i);
				if (obj != null) {
					readConnection(obj);
				}
			}
		}
		// IMPORT skips rows, filters and HTML settings, because only the events and connections
		// are offered for import.
		if (read) {
			readRows(data.optJSONArray("rows"), eventObjects);
			JSONArray filters = data.optJSONArray("filters");
			if (filters != null) {
				for (int i = 0; i < filters.length(); i++) {
					JSONObject obj = filters.optJSONObject(i);
					if (obj != null) {
						mainGUI.getSavedFilterData().addFilter(new Filter(obj));
					}
				}
			}
			JSONObject html = data.optJSONObject("htmlDialog");
			if (html != null) {
				// A missing "primaryPath" falls back to the user's home directory.
				mainGUI.getHTMLDialog().setHTMLPrimaryPath(html.optString("primaryPath", System.getProperty("user.home")));
				mainGUI.getHTMLDialog().setHTMLSubdirs(html.optBoolean("subdirs", false));
			}
		}
		if (!problems.isEmpty()) {
			LogScrollPane log = new LogScrollPane(mainGUI, fileName, "for reading", true);
			for (String p : problems) {
				log.logLine(LogScrollPane.lineType.ERROR, p + "\n");
			}
			log.endLog();
			log.setSize(600, 400);
			mainGUI.getWindowManager().positionWindow(log, WindowManager.ScreenSide.CASCADE_TR);
		}
		return true;
	}

	/** Builds one event, or logs why it cannot and returns null. */
	private Event readEvent(JSONObject obj) {
		String name = obj.optString("name", "");
		CommonData.EventType type;
		try {
			// valueOf needs the exact constant name, so a missing type (the empty default) or a
			// misspelt one lands in the catch.
			type = CommonData.EventType.valueOf(obj.optString("type", ""));
		} catch (IllegalArgumentException e) {
			problems.add("Event \"" + name + "\" has an unknown type and is left out.");
			return null;
		}
		if (name.isEmpty()) {
			problems.add("An event of type " + type + " has no name and is left out.");
			return null;
		}
		// Earlier accepted events are already in eventData, so the first event with a given name
		// wins.
		if (eventData.getEventByName(name) != null) {
			problems.add("Event name \"" + name + "\" is used twice; the second one is left out.");
			return null;
		}
		Dates dates;
		try {
			dates = readDates(obj);
		} catch (DateTimeParseException e) {
			problems.add("Event \"" + name + "\" has a bad date and is left out: " + e.getParsedString());
			return null;
		}
		boolean untimed = type == CommonData.EventType.UNTIMED;
		// Every type except UNTIMED needs an early start, and TIMELINE also needs an early end. A
		// GENERAL_EVENT with only "earlyStartDate" passes, but a TIMELINE with only that date is
		// left out.
		if ((!untimed && dates.getEarlyStartDate() == null)
				|| (type == CommonData.EventType.TIMELINE && dates.getEarlyEndDate() == null)) {
			problems.add("Event \"" + name + "\" lacks a required date and is left out.");
			return null;
		}
		// An untimed event keeps no dates, even if the file gives some.
		if (untimed) {
			dates = new Dates(null, null, null, null);
		}
		Event ev = new Event(type, name, obj.optString("colour", getPalette().getColorName(0)),
				obj.optInt("sequence", 0), dates, readIcon(obj, "icon", name), readIcon(obj, "endIcon", name), null);
		// "asTitle" counts only for general events; for any other type it is forced to false.
		ev.setAsTitle(type == CommonData.EventType.GENERAL_EVENT && obj.optBoolean("asTitle", false));
		readMetaData(ev, obj);
		JSONArray segs = obj.optJSONArray("segments");
		// A bad segment is skipped on its own, and the timeline is kept. The list is still set
		// when every segment was skipped.
		if (type == CommonData.EventType.TIMELINE && segs != null) {
			SegmentList list = new SegmentList();
			for (int i = 0; i < segs.length(); i++) {
				JSONObject s = segs.optJSONObject(i);
				if (s == null) {
					continue;
				}
				try {
					Dates sd = readDates(s);
					if (sd.getEarlyStartDate() == null || sd.getEarlyEndDate() == null) {
						problems.add("A segment of timeline \"" + name + "\" lacks a date and is left out.");
						continue;
					}
					String def = getPalette().getColorName(0);
					// The line number is at least 1: a missing "line", 0 or -3 all become 1.
					list.addSegment(new Segment(ev, s.optString("text", ""), Math.max(s.optInt("line", 1), 1), sd,
							s.optString("colourFG", def), s.optString("colourInner", def),
							s.optString("colourOuterStart", def), s.optString("colourOuterEnd", def)));
				} catch (DateTimeParseException e) {
					problems.add("A segment of timeline \"" + name + "\" has a bad date and is left out.");
				}
			}
			ev.setTlSegmentList(list);
		}
		return ev;
	}

	/**
	 * Puts each timeline event under its timeline, named by "timeline". One without a timeline
	 * is left out.
	 */
	private void linkTimelineEvents(ArrayList<JSONObject> eventObjects) {
		// i advances only when nothing was removed. The entry is dropped from both eventData and
		// eventObjects, which shifts the next entry into index i and keeps the two lists paired.
		int i = 0;
		while (i < eventObjects.size()) {
			Event ev = eventData.getEventByIndex(i);
			if (ev.getEventType() == CommonData.EventType.TIMELINE_EVENT) {
				// The parent is looked up by name among all accepted events, and it must itself be
				// a TIMELINE.
				Event parent = eventData.getEventByName(eventObjects.get(i).optString("timeline", ""));
				if (parent == null || parent.getEventType() != CommonData.EventType.TIMELINE) {
					problems.add("Timeline event \"" + ev.getName() + "\" has no timeline and is left out.");
					eventData.deleteEvent(ev);
					eventObjects.remove(i);
					continue;
				}
				ev.setEventTimeline(parent);
				// A timeline's event list is created when its first timeline event is linked.
				if (parent.getTlEventList() == null) {
					parent.setTlEventList(new EventData());
				}
				parent.getTlEventList().addEvent(ev);
			}
			i++;
		}
	}

	private void readConnection(JSONObject obj) {
		// The endpoints are found by name, so they must be events that survived readEvent and
		// linkTimelineEvents.
		Event src = eventData.getEventByName(obj.optString("sourceEvent", ""));
		Event dst = eventData.getEventByName(obj.optString("destinationEvent", ""));
		String name = obj.optString("name", "");
		if (src == null || dst == null) {
			problems.add("Connection \"" + name + "\" lacks its source or destination event and is left out.");
			return;
		}
		try {
			// Missing dates become null. Unknown "lineType" or "dashType" names make valueOf throw
			// IllegalArgumentException, which is caught below together with bad dates. The name
			// positions default to 20,20, and the Bezier control point defaults to the
			// preferences' values.
			Connection cn = new Connection(obj.optString("index", "1"), name,
					obj.optString("colour", getPalette().getColorName(0)),
					src, readDate(obj, "sourceEarlyDate"), readDate(obj, "sourceLateDate"),
					dst, readDate(obj, "destinationEarlyDate"), readDate(obj, "destinationLateDate"),
					Connection.LineType.valueOf(obj.optString("lineType", "DIRECT")),
					Connection.DashType.valueOf(obj.optString("dashType", "PLAIN")),
					obj.optBoolean("arrowForward") ? Connection.FwdArrow.FWD_ARROW : Connection.FwdArrow.NO_FWD_ARROW,
					obj.optBoolean("arrowBack") ? Connection.BckArrow.BCK_ARROW : Connection.BckArrow.NO_BCK_ARROW,
					obj.optBoolean("curve") ? Connection.Curve.CURVED : Connection.Curve.STRAIGHT,
					new Point2D.Double(obj.optDouble("bezierCtrlX", prefs.getBezierCtrlX()),
							obj.optDouble("bezierCtrlY", prefs.getBezierCtrlY())),
					obj.optBoolean("showAtSource") ? Connection.ShowNameAtSrc.NAME_AT_SRC
							: Connection.ShowNameAtSrc.NO_NAME_AT_SRC,
					new Point2D.Double(obj.optDouble("srcPosX", 20), obj.optDouble("srcPosY", 20)),
					obj.optBoolean("showAtDestination") ? Connection.ShowNameAtDst.NAME_AT_DST
							: Connection.ShowNameAtDst.NO_NAME_AT_DST,
					new Point2D.Double(obj.optDouble("dstPosX", 20), obj.optDouble("dstPosY", 20)));
			// Tags are read only after the constructor succeeds, so a rejected connection adds
			// nothing to the master tags.
			readMetaData(cn, obj);
			connections.addConnection(cn);
		} catch (DateTimeParseException | IllegalArgumentException e) {
			problems.add("Connection \"" + name + "\" has a bad date or type and is left out.");
		}
	}

	/**
	 * Rebuilds the rows and puts the timelines and general events in them. Events without a row
	 * (a filtered extract) go into the first row with room.
	 */
	private void readRows(JSONArray rows, ArrayList<JSONObject> eventObjects) {
		if (rows != null) {
			// rowData grows to at least as many rows as the file lists; rows it already has are
			// kept.
			while (rowData.getSize() < rows.length()) {
				rowData.appendRow(new Row());
			}
			for (int i = 0; i < rows.length(); i++) {
				JSONObject r = rows.optJSONObject(i);
				// keepEmpty goes to the row given by the entry's own "rowIndex", not by its place
				// in the array. A missing or out-of-range index is ignored.
				int idx = r == null ? -1 : r.optInt("rowIndex", -1);
				if (idx >= 0 && idx < rowData.getSize()) {
					rowData.getRowByIndex(idx).setKeepRowEmpty(r.optBoolean("keepEmpty", false));
				}
			}
		}
		ArrayList<Event> unplaced = new ArrayList<Event>();
		// Only timelines and general events take a row. Timeline events live under their timeline,
		// and untimed events get no row.
		for (int i = 0; i < eventObjects.size(); i++) {
			Event ev = eventData.getEventByIndex(i);
			if (ev.getEventType() != CommonData.EventType.TIMELINE
					&& ev.getEventType() != CommonData.EventType.GENERAL_EVENT) {
				continue;
			}
			int r = eventObjects.get(i).optInt("row", -1);
			if (r < 0) {
				unplaced.add(ev);
				continue;
			}
			// A row past the end grows rowData first: with 3 rows, "row": 5 appends rows 3, 4 and
			// 5.
			while (rowData.getSize() <= r) {
				rowData.appendRow(new Row());
			}
			rowData.getRowByIndex(r).getEvents().add(ev);
			ev.setFirstFit(false);
		}
		// Unplaced events are fitted only after every placed event is in its row, so they find
		// room around those events. The fit uses the event's early start, its real end and the
		// preferences' minimum gap.
		for (Event ev : unplaced) {
			int r = rowData.getFirstRowWithFreeDates(null, ev.getDates().getEarlyStartDate(),
					ev.getDates().getRealEndDate(), prefs.getRowMinXGap());
			rowData.getRowByIndex(r).getEvents().add(ev);
			ev.setFirstFit(false);
		}
	}

	/**
	 * In READ mode every tag of the item joins the master tags once; tagExists skips tags already
	 * there. IMPORT leaves the master tags as they are.
	 */
	private void readMetaData(CommonData item, JSONObject obj) {
		item.metaDataFromJSON(obj);
		if (mode == ReadImport.READ) {
			for (int i = 0; i < item.getTags().getSize(); i++) {
				String tag = item.getTags().getTagByIndex(i);
				if (!masterTags.tagExists(tag)) {
					masterTags.addTag(tag);
				}
			}
		}
	}

	/** The icon named under key: the path as written, else that file in the icons folder. */
	private ImageIcon readIcon(JSONObject obj, String key, String evName) {
		// A missing or empty key means no icon and logs no problem.
		String path = obj.optString(key, "");
		if (path.isEmpty()) {
			return null;
		}
		File f = new File(path);
		if (!f.isFile()) {
			// The fallback keeps only the file's name: "old/dir/ship.png" is looked for as
			// ship.png in the icons folder.
			f = new File(prefs.getIconsPath() + File.separator + f.getName());
		}
		if (!f.isFile()) {
			problems.add("Icon " + path + " of \"" + evName + "\" was not found; none is used.");
			return null;
		}
		ImageIcon icon = new ImageIcon(f.getPath());
		// The description keeps the path as the file wrote it, not the path that was found.
		icon.setDescription(path);
		return icon;
	}

	private static Dates readDates(JSONObject obj) {
		return new Dates(readDate(obj, "earlyStartDate"), readDate(obj, "lateStartDate"),
				readDate(obj, "earlyEndDate"), readDate(obj, "lateEndDate"));
	}

	/**
	 * A missing or empty key gives null. Text that Utils.dayFormatter cannot parse throws
	 * DateTimeParseException, which each caller catches.
	 */
	private static LocalDate readDate(JSONObject obj, String key) {
		String s = obj.optString(key, "");
		return s.isEmpty() ? null : LocalDate.parse(s, Utils.dayFormatter);
	}
}
