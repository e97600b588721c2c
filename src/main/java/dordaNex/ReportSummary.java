package dordaNex;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * View > Summary Report: a formatted list of all items, shown or not. The introduction, when the
 * file has one, comes first; then the untimed events, the timelines with their segments and
 * timeline events, the general events and the connections, each with its type, dates, colour,
 * tags, description and links.
 */
class ReportSummary extends ReportWindow {
	private static final long serialVersionUID = 1L;

	// Text strings
	private String headerIntro = "Introduction";
	private String headerUntimed = "Untimed Events";
	private String headerTimelines = "Timelines";
	private String headerEvents = "General Events";
	private String headerConnections = "Connections";

	ReportSummary(CDgui mainGUI) {
		super(mainGUI, "Summary Report");
		List<String> headers = new ArrayList<String>();
		String intro = ourGUI.getIntroText();
		if (!intro.isEmpty())
			headers.add(headerIntro);
		headers.add(headerUntimed);
		headers.add(headerTimelines);
		headers.add(headerEvents);
		headers.add(headerConnections);
		startReport(headers);

		if (!intro.isEmpty()) {
			appendString(Utils.makeH2(headerIntro));
			appendString(Utils.makeP(intro.replace("\n", "<br>")));
		}

		appendString(Utils.makeH2(headerUntimed));
		appendEvents(getUntimedEvents());

		appendString(Utils.makeH2(headerTimelines));
		List<Event> timelines = getTimelines();
		if (timelines.isEmpty())
			appendNothing();
		for (Event tl : timelines) {
			appendString(Utils.makeH3(Utils.flatline(tl.getName())));
			appendMetaData(tl, datesText(tl.getDates(), Dates.EVENT_LABELS), false);
			appendString(Utils.makeH4("Segments"));
			SegmentList segs = tl.getTlSegmentList();
			if (segs == null || segs.getNumberOfSegments() == 0)
				appendString(Utils.makePindent("none"));
			for (int i = 0; segs != null && i < segs.getNumberOfSegments(); i++) {
				Segment seg = segs.getASegment(i);
				appendString(Utils.makePindent(Utils.flatline(seg.getText()) + ": line " + seg.getLine() + ", "
						+ datesText(seg.getDates(), Dates.EVENT_LABELS) + ", colours: text " + seg.getColorFG()
						+ ", inner " + seg.getColorInner() + ", outer start " + seg.getColorOuterStart()
						+ ", outer end " + seg.getColorOuterEnd()));
			}
			appendString(Utils.makeH4("Timeline Events"));
			List<Event> tlEvents = getTimelineEvents(tl);
			if (tlEvents.isEmpty())
				appendString(Utils.makePindent("none"));
			for (Event ev : tlEvents) {
				appendString(Utils.makePindent("<b>" + Utils.flatline(ev.getName()) + "</b>"));
				appendMetaData(ev, datesText(ev.getDates(), Dates.EVENT_LABELS), true);
			}
		}

		appendString(Utils.makeH2(headerEvents));
		appendEvents(getGeneralEvents());

		appendString(Utils.makeH2(headerConnections));
		List<Connection> connections = getConnections();
		if (connections.isEmpty())
			appendNothing();
		for (Connection cn : connections) {
			// The heading uses the nice ID, since many connections have no name.
			appendString(Utils.makeH3(cn.getNiceID()));
			appendString(Utils.makeP("Name: " + (cn.getName().isEmpty() ? "none" : Utils.flatline(cn.getName()))));
			appendMetaData(cn, datesText(cn.getDates(), Dates.CONNECTION_LABELS), false);
		}

		showReport("SummaryExport.html");
	}

	/** Writes each event under its name, or says there is none. */
	private void appendEvents(List<Event> events) {
		if (events.isEmpty())
			appendNothing();
		for (Event ev : events) {
			appendString(Utils.makeH3(Utils.flatline(ev.getName())));
			appendMetaData(ev, datesText(ev.getDates(), Dates.EVENT_LABELS), false);
		}
	}

	/** Writes the type, dates, colour, tags, description and links of an item, indented when nested. */
	private void appendMetaData(CommonData item, String dates, boolean indent) {
		String links = "";
		for (Link link : item.getLinks()) {
			if (!links.isEmpty())
				links = links + ", ";
			links = links + Utils.makeExtLink(link.getURL(), link.getText());
		}
		if (links.isEmpty())
			links = "none";
		String description = item.getDescription();
		if (description == null || description.isEmpty())
			description = "none";
		String[] lines = {"Type: " + itemType(item), "Dates: " + dates, "Colour: " + item.getColor(),
				"Tags: " + tagsText(item), "Description: " + description.replace("\n", "<br>"), "Links: " + links};
		for (String line : lines) {
			appendString(indent ? Utils.makePindent(line) : Utils.makeP(line));
		}
	}

	/** The dates that are set, each after its label, or "none". */
	private static String datesText(Dates dates, String[] labels) {
		LocalDate[] values = dates.toArray();
		String result = "";
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				if (!result.isEmpty())
					result = result + ", ";
				result = result + labels[i] + " " + Utils.dayFormatterOut.format(values[i]);
			}
		}
		if (result.isEmpty())
			return "none";
		return result;
	}
}
