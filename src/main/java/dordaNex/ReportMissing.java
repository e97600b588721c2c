/*
 * Builds an HTML report of events, timelines, connections, palette colors, rows and saved filters
 * that lack descriptions, links, tags or names, and shows it in its own window. The constructor
 * does all the work in one pass. It reads the preferences and data held by the main GUI, appends
 * each section to a single string buffer through appendString, and then hands the finished buffer
 * to a read-only HTML pane. The missing-data preference flags decide which checks run and which
 * optional sections appear. Export writes that same buffer to a file, Print prints the pane, and
 * closing by button or by window control tells the window manager before disposing the frame.
 */
package dordaNex;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Produces a summary or report of missing data intended to see what kind of record(s) might need more work.
 */
class ReportMissing extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Main GUI that supplies the open file name, the preferences, the event, connection, row and
	 * filter data, and the window manager.
	 */
	private CDgui ourGUI;
	/**
	 * Holds this frame so the anonymous listeners below can dispose it.
	 */
	private JFrame missingFrame;
	/**
	 * The whole HTML report. It grows only through appendString and is complete once the
	 * constructor ends, so Export writes the same text the pane was built from.
	 */
	private String buffer;

	// Text strings
	private String head = "<html><head><meta charset=\"UTF-8\"><title>Cultural Dynamics Missing Meta-Data Report</title>";
	private String body = "<body style=\"font-size:10pt;\">";
	/**
	 * Section titles. Each title also serves, prefixed with "toc_" after Utils.noSpace, as a link
	 * target in the table of contents.
	 */
	private String headerUntimed = "Untimed Events";
	private String headerTimelines = "Timelines";
	private String headerEvents = "Events";
	private String headerConnections = "Connections";
	private String headerColors = "Unused Colors";
	private String headerDupLinks = "Duplicate Links";
	private String headerRows = "Empty Rows";
	private String headerFilterTags = "Filters with Unused Tags";
	private String headerStatistics = "Statistics - items with missing metadata";
	private JButton exportButton = new JButton("Export");
	private String exportButtonTip = "Export report to an html file.";
	private JButton printButton = new JButton("Print");
	private String printButtonTip = "Print the summary report. Note the number of pages is not available in the print dialog.";
	private JButton closeButton = new JButton("Close");
	private String closeButtonTip = "Close the summary.";
	private FlowLayout flowLayoutCenter = new FlowLayout(FlowLayout.CENTER);
	/**
	 * Last export directory. It starts empty, falls back to the user home directory on the first
	 * export, and then keeps the folder of the chosen file for later exports from this window.
	 */
	private String currentExportDir = "";
	/**
	 * Writer for the current export. It is opened anew on each export and closed by the
	 * try-with-resources after writing.
	 */
	private BufferedWriter outBuffer = null;
	private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";

	// Statistics
	private int numUntimed;
	private int numTimelines;
	private int numEvents;
	private int numConnections;
	/**
	 * Counts every tag in a saved filter stage that is missing from the master tag list, so one
	 * filter can add several.
	 */
	private int numFilterUnusedTags;

	ReportMissing(CDgui mainGUI) {
		ourGUI = mainGUI;
		missingFrame = this;
		// The title names the currently open file, matching the "For file" line written into the
		// report.
		setTitle("Missing Meta-Data Report of " + ourGUI.getOpenFile());
		// Closing by the window control, like the Close button, notifies the window manager and
		// disposes the frame.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				ourGUI.getWindowManager().closeWindow();
				missingFrame.dispose();
			}
		});

		buffer = "";
		// The order matters: the styles must sit inside the head, so the head is closed and the
		// body opened only after them.
		appendString(head);
		appendString(Utils.getHTMLstyles());
		appendString("</head>");
		appendString(body);

		// The time is formatted as year-month-day hour:minute:second and followed by the program
		// name and version, all on one line of the report.
		String tmpTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " with "
				+ ourGUI.getProgramName() + " version " + ourGUI.getProgramVersion();

		appendString(Utils.makeH1("Missing MetaData Report"));
		appendString("For file " + ourGUI.getOpenFile() + "<br>");
		appendString("File written at " + tmpTimestamp + "<br>");
		// Each boolean preference is rendered as a checkbox. The connection tag threshold is
		// printed as a number, and the entity makes the text show a "<" sign before it.
		appendString("Settings: " + "Description: "
				+ Utils.makeHTMLCheckbox(ourGUI.getPreferences().getMissingDescription()) + " Links: "
				+ Utils.makeHTMLCheckbox(ourGUI.getPreferences().getMissingLinks()) + " Tags: "
				+ Utils.makeHTMLCheckbox(ourGUI.getPreferences().getMissingTags()) + " Connection Name: "
				+ Utils.makeHTMLCheckbox(ourGUI.getPreferences().getMissingCnName()) + " Connection with &lt "
				+ ourGUI.getPreferences().getMissingCnTags() + " Tags Empty Rows: "
				+ Utils.makeHTMLCheckbox(ourGUI.getPreferences().getMissingEmptyRows()) + " Statistics: "
				+ Utils.makeHTMLCheckbox(ourGUI.getPreferences().getMissingStats()) + "<br>");

		// Table of Contents
		appendString(Utils.makeH2("Contents"));
		// The first five entries are always listed. The later four are listed only when their
		// preference is on, matching the sections emitted further down.
		appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerUntimed), headerUntimed) + "<br>\n");
		appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerTimelines), headerTimelines) + "<br>\n");
		appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerEvents), headerEvents) + "<br>\n");
		appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerConnections), headerConnections) + "<br>\n");
		appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerColors), headerColors) + "<br>\n");
		if (ourGUI.getPreferences().getMissingLinks())
			appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerDupLinks), headerDupLinks) + "<br>\n");
		if (ourGUI.getPreferences().getMissingEmptyRows())
			appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerRows), headerRows) + "<br>\n");
		if (ourGUI.getPreferences().getMissingTags())
			appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerFilterTags), headerFilterTags) + "<br>\n");
		if (ourGUI.getPreferences().getMissingStats())
			appendString(Utils.makeIntLink("toc_" + Utils.noSpace(headerStatistics), headerStatistics) + "<br>\n");

		// Untimed
		appendString(Utils.makeH2(headerUntimed));
		List<Event> untimedList = ourGUI.getInput().getEventData().getListOfUntimedEvents(false);
		// Untimed events are sorted by sequence, so they appear in the report in that order.
		EventData.sortEventsBySequence(untimedList);
		numUntimed = 0;

		// Each event is checked only against the enabled flags. Every failed check adds one line
		// to result, and the event is written only if at least one check failed.
		for (int i = 0; i < untimedList.size(); i++) {
			Event ourEv = untimedList.get(i);
			String result = "";
			String nextResult = "";
			boolean oneMissing = false; // is there something to show
			if (ourGUI.getPreferences().getMissingDescription()) {
				nextResult = "";
				// A null description and an empty one are both treated as missing.
				if ((ourEv.getDescription() == null) || (ourEv.getDescription().isEmpty())) {
					nextResult = "Description<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingLinks()) {
				nextResult = "";
				if (ourEv.getLinks().size() == 0) {
					nextResult = "Links<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingTags()) {
				nextResult = "";
				if (ourEv.getTags().getSize() == 0) {
					nextResult = "Tags<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			// For example, with description and tags enabled, an event with an empty description
			// and no tags gets its name as a heading, then the lines "Description" and "Tags". The
			// count rises once per event, not once per missing item.
			if (oneMissing) {
				appendString(Utils.makeH3(Utils.flatline(ourEv.getName())));
				appendString(result);
				numUntimed++;
			}
		} // for each untimed event

		// Timelines
		appendString(Utils.makeH2(headerTimelines));
		// The same event data is reused below by the colors and duplicate-links sections.
		EventData allEvents = ourGUI.getInput().getEventData();
		numTimelines = 0;
		List<Event> timelineList = allEvents.getListOfTimelines(true);
		Event ourTl;
		// result and nextResult are declared here because the later sections reuse them. Each loop
		// resets result at the start of every item.
		String result = "";
		String nextResult = "";
		for (int i = 0; i < timelineList.size(); i++) {
			ourTl = timelineList.get(i);
			result = "";
			boolean oneMissing = false; // is there something to show
			if (ourGUI.getPreferences().getMissingDescription()) {
				nextResult = "";
				if ((ourTl.getDescription() == null) || (ourTl.getDescription().isEmpty())) {
					nextResult = "Description<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingLinks()) {
				nextResult = "";
				if (ourTl.getLinks().size() == 0) {
					nextResult = "Links<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingTags()) {
				nextResult = "";
				if (ourTl.getTags().getSize() == 0) {
					nextResult = "Tags<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (oneMissing) {
				numTimelines++;
				appendString(Utils.makeH3(Utils.flatline(ourTl.getName())));
				appendString(result);
			}
		}

		// Events
		// This is events only, no timelines
		List<Event> events = allEvents.getListOfEventsOnly(true);
		Event ourEv;
		numEvents = 0;
		appendString(Utils.makeH2(headerEvents));
		for (int i = 0; i < events.size(); i++) {
			ourEv = events.get(i);
			result = "";
			nextResult = "";
			boolean oneMissing = false;
			if (ourGUI.getPreferences().getMissingDescription()) {
				nextResult = "";
				if ((ourEv.getDescription() == null) || (ourEv.getDescription().isEmpty())) {
					nextResult = "Description<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingLinks()) {
				nextResult = "";
				if (ourEv.getLinks().size() == 0) {
					nextResult = "Links<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingTags()) {
				nextResult = "";
				if (ourEv.getTags().getSize() == 0) {
					nextResult = "Tags<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (oneMissing) {
				appendString(Utils.makeH3(Utils.flatline(ourEv.getName())));
				appendString(result);
				numEvents++;
			}
		} // for each event

		// Connections
		numConnections = 0;
		appendString(Utils.makeH2(headerConnections));
		ConnectionData connections = ourGUI.getInput().getConnections();
		// Sorting first means this loop, and the color and duplicate sections that reuse the same
		// object, walk the connections in name order.
		connections.sortConnectionsByName();
		for (int i = 0; i < connections.getNumberOfConnections(); i++) {
			boolean oneMissing = false;
			Connection ourCn = connections.getConnection(i);
			result = "";
			nextResult = "";
			// The connection name is checked only under its own flag, separate from the
			// description, link and tag flags shared with events.
			if (ourGUI.getPreferences().getMissingCnName()) {
				nextResult = "";
				if ((ourCn.getName() == null) || (ourCn.getName().isEmpty())) {
					nextResult = "Name<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingDescription()) {
				nextResult = "";
				if ((ourCn.getDescription() == null) || (ourCn.getDescription().isEmpty())) {
					nextResult = "Description<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingLinks()) {
				nextResult = "";
				if (ourCn.getLinks().size() == 0) {
					nextResult = "Links<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (ourGUI.getPreferences().getMissingTags()) {
				nextResult = "";
				// The tag check compares against a threshold instead of zero. With a threshold of
				// 2, a connection with one tag is reported together with its tag list, while a
				// threshold of 0 never reports any connection.
				if (ourCn.getTags().getSize() < ourGUI.getPreferences().getMissingCnTags()) {
					nextResult = "Less than " + ourGUI.getPreferences().getMissingCnTags() + " Tags: "
							+ ourCn.getTags().getTagsAsString() + "<br>\n";
					result = result + nextResult;
					oneMissing = true;
				}
			}
			if (oneMissing) {
				// The heading uses the connection's nice ID instead of its name, which can itself
				// be the missing item.
				appendString(Utils.makeH3(ourCn.getNiceID()));
				appendString(result);
				numConnections++;
			}
		} // for each connection

		// unused colors
		appendString(Utils.makeH2(headerColors));
		// A palette color counts as unused only if no event or timeline color, no timeline segment
		// color and no connection color equals its name.
		Palette ourPalette = ourGUI.getPreferences().getPalette();
		String currentColor = "";
		for (int i = 0; i < ourPalette.getSize(); i++) {
			currentColor = ourPalette.getColorName(i);
			boolean currentFound = false;

			// see if it is used by any of the events
			for (int j = 0; j < allEvents.getTotalNumberOfEvents(); j++) { // for each event/TL
				ourEv = allEvents.getEventByIndex(j);
				// A match on the event's own color stops the scan over events for this color.
				if (ourEv.getColor().equals(currentColor)) {
					currentFound = true;
					break;
				} // if the event color matches, we can bail
				// Only timelines with a segment list are searched. Each segment's foreground,
				// outer start, outer end and inner colors are all compared.
				if (ourEv.getEventType().equals(CommonData.EventType.TIMELINE) && ourEv.getTlSegmentList() != null) {
					SegmentList ourSegs = ourEv.getTlSegmentList();
					for (int k = 0; k < ourSegs.getNumberOfSegments(); k++) {
						Segment seg = ourSegs.getASegment(k);
						if (seg.getColorFG().equals(currentColor) || seg.getColorOuterStart().equals(currentColor)
								|| seg.getColorOuterEnd().equals(currentColor) || seg.getColorInner().equals(currentColor)) {
							currentFound = true;
							// This break leaves only the segment loop, but currentFound stays true
							// whatever the later events hold.
							break;
						} // if this segment color matches
					} // for each segment
				} // if this is a timeline with segments
			} // for each event/TL

			// And by connections
			if (!currentFound) {
				for (int j = 0; j < connections.getNumberOfConnections(); j++) { // for each connection
					Connection ourCn = connections.getConnection(j);
					if (ourCn.getColor().equals(currentColor)) {
						currentFound = true;
						break;
					}
				} // for each connection
			} // if not found

			if (!currentFound) {
				// Each unused color is written as its own paragraph.
				appendString(Utils.makeP(currentColor));
			}
		}

		// Duplicates
		if (ourGUI.getPreferences().getMissingLinks()) {
			appendString(Utils.makeH2(headerDupLinks));
			result = "";
			boolean oneFound = false;
			for (int i = 0; i < allEvents.getTotalNumberOfEvents(); i++) {
				ourEv = allEvents.getEventByIndex(i);
				nextResult = duplicateLinks(ourEv.getLinks());
				if (!nextResult.equals("")) {
					// Each line gives the event type, the name, and the duplicate descriptions
					// from duplicateLinks.
					result = result + ourEv.getEventType() + " " + ourEv.getName() + ": " + nextResult + "<br>\n";
					oneFound = true;
				}
			} // for each event/timeline
			for (int j = 0; j < connections.getNumberOfConnections(); j++) { // for each connection
				Connection ourCn = connections.getConnection(j);
				nextResult = duplicateLinks(ourCn.getLinks());
				if (!nextResult.equals("")) {
					result = result + "CONNECTION  " + ourCn.getName() + ": " + nextResult + "<br>\n";
					oneFound = true;
				}
			} // for each connection
			if (oneFound)
				appendString(result);
		}

		// Empty rows
		if (ourGUI.getPreferences().getMissingEmptyRows()) {
			appendString(Utils.makeH2(headerRows));
			appendString("<span style=\"color:green\"> Green if \"Keep Row Empty\" is set, </span> "
					+ "<span style=\"color:red\">otherwise red</span>.<br>\n");
			RowData rows = ourGUI.getRowData();
			String emptyRows = "";
			// Row numbers are shown 1-based, so the row at index 0 is listed as 1. Rows marked
			// keep-empty are green and all other empty rows are red, all joined on one line.
			for (int i = 0; i < rows.getSize(); i++) {
				if (rows.getRowByIndex(i).isRowEmpty()) {
					String color = "red";
					if (rows.getRowByIndex(i).getKeepRowEmpty())
						color = "green";
					emptyRows = emptyRows + "<span style=\"color:" + color + "\">" + (i + 1) + "</span> ";
				}
			}
			appendString(emptyRows);
		} // Empty rows

		// Filters with unused tags
		if (ourGUI.getPreferences().getMissingTags()) {
			numFilterUnusedTags = 0;
			SavedFilterData ourFilters = ourGUI.getSavedFilterData();
			TagList ourMasterTags = ourGUI.getInput().getMasterTags();
			appendString(Utils.makeH2(headerFilterTags));
			// Every tag of every stage in each saved filter is looked up in the master tag list.
			// The tags not found are joined with spaces under a heading for that filter, and
			// filters without unknown tags are left out.
			for (int i = 0; i < ourFilters.getNumFilters(); i++) {
				Filter filter = ourFilters.getSavedFilterByIndex(i);
				String name = filter.getName();
				String unused = "";
				for (int j = 0; j < filter.getNumFilterStages(); j++) {
					String[] tagsArray = filter.getFilterStageSaved(j).getTags().getTagsAsArray();
					for (int k = 0; k < tagsArray.length; k++) {
						if (!ourMasterTags.tagExists(tagsArray[k])) {
							unused = unused + tagsArray[k] + " ";
							numFilterUnusedTags++;
						}
					}
				}
				if (!unused.equals("")) {
					appendString(Utils.makeH3("Filter: " + name));
					appendString("Tags: " + unused);
				}
			}
		}

		// Statistics
		if (ourGUI.getPreferences().getMissingStats()) {
			appendString(Utils.makeH2(headerStatistics));
			appendString(numUntimed + " untimed events.<br>\n");
			appendString(numTimelines + " timelines.<br>\n");
			appendString(numEvents + " events.<br>\n");
			appendString(numConnections + " connections.<br>\n");
			if (ourGUI.getPreferences().getMissingTags()) {
				// This line appears only when tag checking ran, since numFilterUnusedTags is set
				// only in that branch.
				appendString(numFilterUnusedTags + " filters with unused tags.<br>\n");
			}
		}

		// A closing heading marks the end, followed by the closing body and html tags that match
		// those opened at the start.
		appendString(Utils.makeH2("End of Missing Metadata Report"));
		appendString("</body></html>");
		JEditorPane htmlPane = new JEditorPane("text/html", buffer);
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				// Only clicks are handled. References starting with "#" scroll within the pane,
				// and anything else is opened in the desktop browser, with failures only printed.
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
					// if hyperlink clicked is an internal reference then
					// handle it here, if its external then show it in browser
					String ref = hle.getDescription();
					if (ref != null && ref.startsWith("#")) {
						ref = ref.substring(1); // cut off #
						htmlPane.scrollToReference(ref);
					} else {
						try {
							Desktop desktop = Desktop.getDesktop();
							desktop.browse(hle.getURL().toURI());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}); // hyperlink listener
		JScrollPane missingScrollPane = new JScrollPane(htmlPane);
		// Moving the caret to the start makes the view open at the top of the report instead of
		// the end of the inserted text.
		htmlPane.setCaretPosition(0);
		htmlPane.setEditable(false);
		add(missingScrollPane);
		JPanel buttonPanel = new JPanel(flowLayoutCenter);

		printButton.setToolTipText(printButtonTip);
		printButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent printEvent) {
				// [] are optional, {} are required
				// Generic: {ArgumentIndex} {ArgumentIndex,FormatType}
				// {ArgumentIndex,FormatType,FormatStyle}
				// {0} gets replaced by the page index.
				try {
					// There is no header, and the footer shows "Page - " followed by the page
					// number, which MessageFormat puts in place of {0}.
					htmlPane.print(null, new MessageFormat("Page - {0}"));
				} catch (PrinterException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(ourGUI, "Print: Printer Exception " + e.getMessage());
				}
			}
		});
		exportButton.setToolTipText(exportButtonTip);
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentExportDir == "")
					currentExportDir = System.getProperty("user.home");

				// The chooser opens in the last used folder, with an HTML filter and a default
				// file name.
				JFileChooser expChooser = new JFileChooser(currentExportDir);
				expChooser.setDialogType(JFileChooser.SAVE_DIALOG);
				expChooser.setDialogTitle("Save Report to HTML File");
				expChooser.setMultiSelectionEnabled(false);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("HTML files", "htm", "html");
				expChooser.setFileFilter(filter);
				expChooser.setFileHidingEnabled(true);
				expChooser.setSelectedFile(new File("MissingDataExport.html"));
				int expChoice = expChooser.showSaveDialog(ourGUI);

				// Cancel, or any error from the dialog, ends the export with nothing written.
				if (expChoice != JFileChooser.APPROVE_OPTION)
					return; // if cancel is selected or query fails

				File saveFile = expChooser.getSelectedFile();
				// The folder is remembered before the overwrite question, so a declined overwrite
				// still keeps it for the next export.
				currentExportDir = saveFile.getParent();

				if (saveFile.exists()) {
					int newOverwriteSelection = JOptionPane.showConfirmDialog(ourGUI, newOverwriteDialog,
							"That File Already Exists - overwrite it?", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// Only Yes overwrites; No or closing the dialog keeps the file.
					if (newOverwriteSelection != JOptionPane.YES_OPTION) {
						return;
					}
				}

				try {
					// When the file already exists, createNewFile leaves it in place, and opening
					// the FileOutputStream then truncates it before writing.
					saveFile.createNewFile();
					String path = saveFile.getAbsolutePath();
					// write as UTF-8 regardless of the platform default encoding
					Writer outWriter = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
					outBuffer = new BufferedWriter(outWriter);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(ourGUI,
							"Output File: IO Exception opening file for write" + ex.getMessage());
					return;
				}

				try (Writer closing = outBuffer) {
					// The whole report text built in the constructor is written. The file is closed
					// either way, and a write failure is shown to the user.
					outBuffer.write(buffer);
					outBuffer.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception writing file " + ex.getMessage());
				}
			}
		});

		closeButton.setToolTipText(closeButtonTip);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent closeEvent) {
				// This does the same as closing the window: it notifies the window manager and
				// then disposes the frame.
				ourGUI.getWindowManager().closeWindow();
				missingFrame.dispose();
			}
		});

		// The report sits above the button row in a vertical box, with the buttons centered by the
		// flow layout.
		Box overallPanel = Box.createVerticalBox();
		buttonPanel.add(exportButton);
		buttonPanel.add(printButton);
		buttonPanel.add(closeButton);
		overallPanel.add(missingScrollPane);
		overallPanel.add(buttonPanel);
		add(overallPanel);
		setVisible(true);
		setSize(600, 600);
	} // report missing ctor

	/**
	 * Returns a description of duplicate links if any were found. Only checks when link checking is selected.
	 */
	private String duplicateLinks(ArrayList<Link> links) {

		// the overall intent is to make sure any checking is limited to /at least/ two links
		String result = "";
		// Returns an empty string when link checking is off or there are fewer than two links.
		// Otherwise every pair i < j is compared by URL, and each match adds the text and URL of
		// the later link. For example, three links with the same URL give matches for the pairs
		// (0,1), (0,2) and (1,2), so the result has three entries.
		if (ourGUI.getPreferences().getMissingLinks() && (links.size() > 1)) {
			for (int i = 0; i < links.size() - 1; i++) {
				String currentURL = links.get(i).getURL();
				for (int j = i + 1; j < links.size(); j++)
					if (links.get(j).getURL().equals(currentURL))
						result = result + " Text: " + links.get(j).getText() + " URL: " + links.get(j).getURL() + ". ";
			}
			return result;
		}
		return result;
	}

	/**
	 * Adds the string followed by a newline to the html text buffer.
	 */
	private void appendString(String str) {
		// Each piece goes on its own line of the HTML, and the buffer is rebuilt by string
		// concatenation on every call.
		buffer = buffer + str + "\n";
	}

} // report missing summary
