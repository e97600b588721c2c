package dordaNex;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONWriter;

/**
 * File > Export HTML: writes the diagram and the descriptions as a small website.
 * <p>
 * The chosen folder receives index.html (introduction, technical details, the diagram image
 * and a list of all items), the image diagram.png, and one page per untimed event, timeline
 * and general event and per connection. A timeline's page also holds its segments and its
 * timeline events, each of these with the anchor "tle_" and its name without spaces. With
 * subfolders, index.html stays in the chosen folder, the image goes into images/ and the item
 * pages into pages/. Files of the same name are overwritten.
 */
class ExportHTML extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final String IMAGE_NAME = "diagram.png";
	private CDgui ourGUI;
	private JFrame htmlFrame;
	private String primaryPath = System.getProperty("user.home");
	private boolean subdirs = false;

	// Text strings
	private String head = "<html><head><meta charset=\"UTF-8\"><title>";
	private String body = "<body style=\"font-size:10pt;\">";
	private String headerIntro = "Introduction";
	private String headerTech = "Technical Details";
	private String headerDiagram = "Diagram";
	private String headerUntimed = "Untimed Events";
	private String headerTimelines = "Timelines";
	private String headerEvents = "Events";
	private String headerConnections = "Connections";

	private JTextField folderField = new JTextField(30);
	private JButton folderButton = new JButton("Choose ...");
	private JCheckBox subdirsBox = new JCheckBox("Use subfolders");
	private JLabel status = new JLabel(" ");
	private JButton exportButton = new JButton("Export");
	private JButton closeButton = new JButton("Close");
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);

	// Set for each export
	/** Page file of each event that has its own page and of each connection. */
	private HashMap<CommonData, String> pageNames;
	/** Path from the chosen folder to the pages: "pages/" or "". */
	private String pagePrefix;
	/** Path from a page back to index.html. */
	private String homeRef;

	/**
	 * Builds the window hidden. It runs before any data or time panel exists, so these are
	 * fetched from ourGUI at export time.
	 */
	ExportHTML(CDgui gui) {
		ourGUI = gui;
		htmlFrame = this;
		setTitle("Export HTML");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				ourGUI.getWindowManager().closeWindow();
			}
		});

		folderField.setEditable(false);
		folderField.setText(primaryPath);
		folderField.setToolTipText("The folder that receives index.html");
		folderButton.setToolTipText("Choose the folder for the website");
		folderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(primaryPath);
				chooser.setDialogTitle("Folder for the HTML export");
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showDialog(htmlFrame, "Choose") == JFileChooser.APPROVE_OPTION) {
					setHTMLPrimaryPath(chooser.getSelectedFile().getAbsolutePath());
					// the folder is kept in the data file
					ourGUI.setFileSaved(false);
				}
			}
		});
		subdirsBox.setToolTipText("Put the image into the subfolder images and the item pages into the subfolder pages");
		subdirsBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				subdirs = subdirsBox.isSelected();
				ourGUI.setFileSaved(false);
			}
		});
		exportButton.setToolTipText("Write the website into the folder");
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportSite();
			}
		});
		closeButton.setToolTipText("Close the window.");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ourGUI.getWindowManager().closeWindow();
				setVisible(false);
			}
		});

		JPanel folderPanel = new JPanel(flowLayoutLeft);
		folderPanel.add(new JLabel("Folder:"));
		folderPanel.add(folderField);
		folderPanel.add(folderButton);
		JPanel optionPanel = new JPanel(flowLayoutLeft);
		optionPanel.add(subdirsBox);
		JPanel statusPanel = new JPanel(flowLayoutLeft);
		statusPanel.add(status);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(exportButton);
		buttonPanel.add(closeButton);
		Box overallPanel = Box.createVerticalBox();
		overallPanel.add(folderPanel);
		overallPanel.add(optionPanel);
		overallPanel.add(statusPanel);
		overallPanel.add(buttonPanel);
		add(overallPanel);
		pack();
	}
	public void setHTMLPrimaryPath(String dir) {
		primaryPath = dir;
		folderField.setText(dir);
		status.setText(" ");
	}
	public void setHTMLSubdirs(boolean b) {
		subdirs = b;
		subdirsBox.setSelected(b);
	}
	/** Writes the export settings into the open root object. */
	public void toJSON(JSONWriter w) {
		w.key("htmlDialog").object().key("primaryPath").value(primaryPath).key("subdirs").value(subdirs).endObject();
	}

	/**
	 * Page file name of an item, without ".html": accents dropped (transFileName), "/" made "-"
	 * and "." "'" made "_" (correctFilename), then every other character that is not a letter,
	 * digit, "-" or "_" made "_", so the name is a valid file name and link everywhere. An empty
	 * result becomes "item". A name already in used, compared without case as Windows and macOS
	 * do, gets "_2", "_3" ... added. The result is added to used in lower case.
	 */
	static String fileName(String name, Set<String> used) {
		String base = Utils.transFileName(Utils.correctFilename(name)).replaceAll("[^A-Za-z0-9_-]", "_");
		if (base.isEmpty()) {
			base = "item";
		}
		String result = base;
		for (int i = 2; used.contains(result.toLowerCase()); i++) {
			result = base + "_" + i;
		}
		used.add(result.toLowerCase());
		return result;
	}

	/**
	 * Writes the pages, then the diagram of the whole date range through the time panel. A folder
	 * that cannot be written gives a message, and nothing more is written.
	 */
	private void exportSite() {
		File root = new File(primaryPath);
		File pageDir = subdirs ? new File(root, "pages") : root;
		File imageDir = subdirs ? new File(root, "images") : root;
		pagePrefix = subdirs ? "pages/" : "";
		homeRef = (subdirs ? "../" : "") + "index.html";
		EventData events = ourGUI.getInput().getEventData();
		List<Connection> connections = ourGUI.getInput().getConnections().getConnections();

		// Timeline events are sections of their timeline's page.
		pageNames = new HashMap<CommonData, String>();
		Set<String> used = new HashSet<String>();
		used.add("index");
		for (Event ev : events.getListOfAllEvents(false)) {
			if (ev.getEventType() != CommonData.EventType.TIMELINE_EVENT) {
				pageNames.put(ev, fileName(ev.getName(), used) + ".html");
			}
		}
		for (Connection cn : connections) {
			pageNames.put(cn, fileName(cn.getID(), used) + ".html");
		}

		status.setText("Exporting");
		try {
			Files.createDirectories(pageDir.toPath());
			Files.createDirectories(imageDir.toPath());
			writePage(new File(root, "index.html"), indexPage((subdirs ? "images/" : "") + IMAGE_NAME));
			for (Event ev : events.getListOfAllEvents(false)) {
				if (pageNames.containsKey(ev)) {
					writePage(new File(pageDir, pageNames.get(ev)), eventPage(ev));
				}
			}
			for (Connection cn : connections) {
				writePage(new File(pageDir, pageNames.get(cn)), connectionPage(cn));
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Could not write the HTML export to " + primaryPath + "\n" + e);
			status.setText("Export failed");
			return;
		}

		// The image is as wide as the diagram on the screen.
		int width = ourGUI.getTimeScrollPane().getWidth() - ourGUI.getVerticalScrollbar().getWidth();
		ourGUI.getTimePanel().export(TimePanel.Layout.SINGLE_IMAGE, TimePanel.XaxisPaging.EVERY_PAGE,
				TimePanel.SplitRows.SPLIT, 72, 1.0, width, 0, ourGUI.getRangeStart(), ourGUI.getRangeDays(),
				new File(imageDir, IMAGE_NAME), "png", TimePanel.Scaling.SCREEN);
		status.setText("Export done: " + new File(root, "index.html").getPath());
	}

	private void writePage(File f, String page) throws IOException {
		Files.writeString(f.toPath(), page, StandardCharsets.UTF_8);
	}

	private String page(String title, String content) {
		return head + Utils.flatline(title) + "</title>\n" + Utils.getHTMLstyles() + "</head>\n" + body + "\n"
				+ content + "</body></html>\n";
	}

	private String link(String href, String text) {
		return "<a href=\"" + href + "\">" + Utils.flatline(text) + "</a>";
	}

	/** Link target of an event seen from the pages folder. */
	private String eventRef(Event ev) {
		if (ev.getEventType() == CommonData.EventType.TIMELINE_EVENT) {
			return pageNames.get(ev.getEventTimeline()) + "#tle_" + Utils.noSpace(ev.getName());
		}
		return pageNames.get(ev);
	}

	private String cnTitle(Connection cn) {
		if (cn.getName().isEmpty()) {
			return cn.getNiceID();
		}
		return Utils.flatline(cn.getName()) + " (" + cn.getNiceID() + ")";
	}

	private String lines(String text) {
		return text.replace("\n", "<br>\n");
	}

	private String indexPage(String imageRef) {
		String title = Utils.getFileWoExt(ourGUI.getOpenFile());
		if (title.isEmpty()) {
			title = "New File";
		}
		EventData events = ourGUI.getInput().getEventData();
		String s = Utils.makeH1(title);
		s += "Written at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " with "
				+ ourGUI.getProgramName() + " version " + ourGUI.getProgramVersion() + "<br>\n";

		s += Utils.makeH2("Contents");
		String[] headers = {headerIntro, headerTech, headerDiagram, headerUntimed, headerTimelines, headerEvents,
				headerConnections};
		for (String h : headers) {
			s += Utils.makeIntLink("toc_" + Utils.noSpace(h), h) + "<br>\n";
		}
		s += Utils.makeH2(headerIntro) + Utils.makeP(lines(ourGUI.getIntroText())) + "\n";
		s += Utils.makeH2(headerTech) + Utils.makeP(lines(ourGUI.getTechText())) + "\n";
		s += Utils.makeH2(headerDiagram) + "<img src=\"" + imageRef + "\" alt=\"" + headerDiagram
				+ "\" style=\"max-width:100%;\">\n";

		s += Utils.makeH2(headerUntimed);
		List<Event> untimed = events.getListOfUntimedEvents(false);
		EventData.sortEventsBySequence(untimed);
		for (Event ev : untimed) {
			s += Utils.makeP(link(pagePrefix + eventRef(ev), ev.getName())) + "\n";
		}
		s += Utils.makeH2(headerTimelines);
		for (Event tl : events.getListOfTimelines(true)) {
			s += Utils.makeP(link(pagePrefix + eventRef(tl), tl.getName())) + "\n";
			if (tl.getTlEventList() != null) {
				for (Event ev : tl.getListOfTlEvents(true)) {
					s += Utils.makePindent(link(pagePrefix + eventRef(ev), ev.getName())) + "\n";
				}
			}
		}
		s += Utils.makeH2(headerEvents);
		for (Event ev : events.getListOfEventsOnly(true)) {
			if (ev.getEventType() == CommonData.EventType.GENERAL_EVENT) {
				s += Utils.makeP(link(pagePrefix + eventRef(ev), ev.getName())) + "\n";
			}
		}
		s += Utils.makeH2(headerConnections);
		List<Connection> connections = new ArrayList<Connection>(ourGUI.getInput().getConnections().getConnections());
		connections.sort(Comparator.comparing(Connection::getNiceID, String.CASE_INSENSITIVE_ORDER));
		for (Connection cn : connections) {
			s += Utils.makeP(link(pagePrefix + pageNames.get(cn), cnTitle(cn))) + "\n";
		}
		return page(title, s);
	}

	/** One line per date that is set, with the label of its slot. */
	private String dateLines(Dates dates, String[] labels) {
		String s = "";
		LocalDate[] d = dates.toArray();
		for (int i = 0; i < d.length; i++) {
			if (d[i] != null) {
				s += labels[i] + ": " + Utils.dayFormatterOut.format(d[i]) + "<br>\n";
			}
		}
		return s;
	}

	/** Dates that are set, tags, description and links of an item. */
	private String metaData(CommonData item, Dates dates, String[] labels) {
		String s = dateLines(dates, labels);
		if (!item.getTags().isEmpty()) {
			s += "Tags: " + item.getTags().getTagsAsString() + "<br>\n";
		}
		if (!item.getDescription().isEmpty()) {
			s += Utils.makeH4("Description") + Utils.makeP(lines(item.getDescription())) + "\n";
		}
		if (!item.getLinks().isEmpty()) {
			s += Utils.makeH4("Links");
			for (Link l : item.getLinks()) {
				s += Utils.makeP(Utils.makeExtLink(l.getURL(), l.getText())) + "\n";
			}
		}
		return s;
	}

	/** Links to the connections that start or end at the event. */
	private String connectionsOf(Event ev) {
		String s = "";
		for (Connection cn : ourGUI.getInput().getConnections().getConnections()) {
			if (cn.getSourceEvent() == ev || cn.getDestEvent() == ev) {
				s += Utils.makeP(link(pageNames.get(cn), cnTitle(cn))) + "\n";
			}
		}
		if (!s.isEmpty()) {
			s = Utils.makeH4(headerConnections) + s;
		}
		return s;
	}

	private String eventPage(Event ev) {
		String s = Utils.makeP(link(homeRef, "Home")) + "\n";
		s += Utils.makeH1(Utils.flatline(ev.getName()));
		s += metaData(ev, ev.getDates(), Dates.EVENT_LABELS);
		s += connectionsOf(ev);
		SegmentList segments = ev.getTlSegmentList();
		if (segments != null && segments.getNumberOfSegments() > 0) {
			s += Utils.makeH2("Segments");
			for (int i = 0; i < segments.getNumberOfSegments(); i++) {
				Segment seg = segments.getASegment(i);
				s += Utils.makeH3(Utils.flatline(seg.getText()));
				s += dateLines(seg.getDates(), Dates.EVENT_LABELS);
			}
		}
		if (ev.getTlEventList() != null && ev.getTlEventList().getTotalNumberOfEvents() > 0) {
			s += Utils.makeH2("Timeline Events");
			for (Event tle : ev.getListOfTlEvents(true)) {
				s += "<h3>" + Utils.makeAnchor("tle_", tle.getName()) + "</h3>\n";
				s += metaData(tle, tle.getDates(), Dates.EVENT_LABELS);
				s += connectionsOf(tle);
			}
		}
		return page(ev.getName(), s);
	}

	private String connectionPage(Connection cn) {
		String s = Utils.makeP(link(homeRef, "Home")) + "\n";
		s += Utils.makeH1(cnTitle(cn));
		s += "From: " + link(eventRef(cn.getSourceEvent()), cn.getSrcEvTlName()) + "<br>\n";
		s += "To: " + link(eventRef(cn.getDestEvent()), cn.getDstEvTlName()) + "<br>\n";
		s += metaData(cn, cn.getDates(), Dates.CONNECTION_LABELS);
		return page(cnTitle(cn), s);
	}
}
