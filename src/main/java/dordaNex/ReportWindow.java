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
 * The window shared by the Summary and the Cross-Reference reports, in the pattern of
 * ReportMissing: the report is built as HTML in a buffer, opens with a Contents list that links to
 * each section, and is shown in a pane with Export, Print and Close. A report calls startReport,
 * writes its sections, then calls showReport.
 */
abstract class ReportWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	protected CDgui ourGUI;
	private JFrame reportFrame;
	private String reportName;
	private String buffer;

	// Text strings
	private String body = "<body style=\"font-size:10pt;\">";
	private String nothingToList = "Nothing to list.";
	private JButton exportButton = new JButton("Export");
	private String exportButtonTip = "Export report to an html file.";
	private JButton printButton = new JButton("Print");
	private String printButtonTip = "Print the report. Note the number of pages is not available in the print dialog.";
	private JButton closeButton = new JButton("Close");
	private String closeButtonTip = "Close the report.";
	private FlowLayout flowLayoutCenter = new FlowLayout(FlowLayout.CENTER);
	private String currentExportDir = "";
	private BufferedWriter outBuffer = null;
	private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";

	ReportWindow(CDgui mainGUI, String name) {
		ourGUI = mainGUI;
		// Inside the anonymous listeners below "this" means the listener.
		reportFrame = this;
		reportName = name;
		setTitle(reportName + " of " + ourGUI.getOpenFile());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				ourGUI.getWindowManager().closeWindow();
				reportFrame.dispose();
			}
		});
	}

	/**
	 * Starts the buffer with the head, the title, the file and time stamp, and a Contents list
	 * with a link to each section heading. Each section must be opened with the same string
	 * through makeH2, whose anchor is "toc_" plus the heading without spaces.
	 */
	protected void startReport(List<String> headers) {
		buffer = "";
		appendString("<html><head><meta charset=\"UTF-8\"><title>" + ourGUI.getProgramName() + " " + reportName
				+ "</title>");
		appendString(Utils.getHTMLstyles());
		appendString("</head>");
		appendString(body);
		String tmpTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " with "
				+ ourGUI.getProgramName() + " version " + ourGUI.getProgramVersion();
		appendString(Utils.makeH1(reportName));
		appendString("For file " + ourGUI.getOpenFile() + "<br>");
		appendString("File written at " + tmpTimestamp + "<br>");
		appendString(Utils.makeH2("Contents"));
		for (String header : headers) {
			appendString(Utils.makeIntLink("toc_" + Utils.noSpace(header), header) + "<br>\n");
		}
	}

	/**
	 * Adds the string followed by a newline to the html text buffer.
	 */
	protected void appendString(String str) {
		buffer = buffer + str + "\n";
	}

	/** Says that a section has no entries. */
	protected void appendNothing() {
		appendString(Utils.makeP(nothingToList));
	}

	/**
	 * Ends the report and shows it in a pane with Export (to exportFile by default), Print and
	 * Close. The pane parses the buffer once, and Export writes the same buffer.
	 */
	protected void showReport(String exportFile) {
		appendString(Utils.makeH2("End of " + reportName));
		appendString("</body></html>");
		JEditorPane htmlPane = new JEditorPane("text/html", buffer);
		htmlPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent hle) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
					// Links starting with "#" scroll within the report, others go to the browser.
					String ref = hle.getDescription();
					if (ref != null && ref.startsWith("#")) {
						htmlPane.scrollToReference(ref.substring(1));
					} else {
						try {
							Desktop.getDesktop().browse(hle.getURL().toURI());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});
		JScrollPane reportScrollPane = new JScrollPane(htmlPane);
		// Moves the caret to the start so the view opens at the top of the report.
		htmlPane.setCaretPosition(0);
		htmlPane.setEditable(false);
		JPanel buttonPanel = new JPanel(flowLayoutCenter);

		printButton.setToolTipText(printButtonTip);
		printButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent printEvent) {
				// {0} gets replaced by the page index.
				try {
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
				exportReport(exportFile);
			}
		});
		closeButton.setToolTipText(closeButtonTip);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent closeEvent) {
				ourGUI.getWindowManager().closeWindow();
				reportFrame.dispose();
			}
		});

		Box overallPanel = Box.createVerticalBox();
		buttonPanel.add(exportButton);
		buttonPanel.add(printButton);
		buttonPanel.add(closeButton);
		overallPanel.add(reportScrollPane);
		overallPanel.add(buttonPanel);
		add(overallPanel);
		setVisible(true);
		setSize(600, 600);
	}

	/**
	 * Asks for an HTML file, starting in the folder of the last export from this window (else the
	 * home folder), confirms an overwrite and writes the buffer in UTF-8.
	 */
	private void exportReport(String exportFile) {
		if (currentExportDir.equals(""))
			currentExportDir = System.getProperty("user.home");

		JFileChooser expChooser = new JFileChooser(currentExportDir);
		expChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		expChooser.setDialogTitle("Save Report to HTML File");
		expChooser.setMultiSelectionEnabled(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("HTML files", "htm", "html");
		expChooser.setFileFilter(filter);
		expChooser.setFileHidingEnabled(true);
		expChooser.setSelectedFile(new File(exportFile));
		int expChoice = expChooser.showSaveDialog(ourGUI);

		if (expChoice != JFileChooser.APPROVE_OPTION)
			return; // if cancel is selected or query fails

		File saveFile = expChooser.getSelectedFile();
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
			// write as UTF-8 regardless of the platform default encoding
			Writer outWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(saveFile.getAbsolutePath()), StandardCharsets.UTF_8));
			outBuffer = new BufferedWriter(outWriter);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception opening file for write" + ex.getMessage());
			return;
		}

		// The file is closed either way, and a write failure is shown to the user.
		try (Writer closing = outBuffer) {
			outBuffer.write(buffer);
			outBuffer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception writing file " + ex.getMessage());
		}
	}

	/**
	 * All items in report order: the untimed events by sequence, each timeline by name followed by
	 * its timeline events by name, the general events by name, then the connections by name.
	 */
	protected List<CommonData> getAllItems() {
		List<CommonData> items = new ArrayList<CommonData>();
		items.addAll(getUntimedEvents());
		for (Event tl : getTimelines()) {
			items.add(tl);
			items.addAll(getTimelineEvents(tl));
		}
		items.addAll(getGeneralEvents());
		items.addAll(getConnections());
		return items;
	}

	protected List<Event> getUntimedEvents() {
		List<Event> untimedList = ourGUI.getInput().getEventData().getListOfUntimedEvents(false);
		EventData.sortEventsBySequence(untimedList);
		return untimedList;
	}

	protected List<Event> getTimelines() {
		return ourGUI.getInput().getEventData().getListOfTimelines(true);
	}

	/** The timeline events of that timeline by name, empty when it has none. */
	protected List<Event> getTimelineEvents(Event timeline) {
		List<Event> tlEvents = timeline.getListOfTlEvents(true);
		if (tlEvents == null)
			return new ArrayList<Event>();
		return tlEvents;
	}

	protected List<Event> getGeneralEvents() {
		List<Event> general = new ArrayList<Event>();
		for (Event ev : ourGUI.getInput().getEventData().getListOfEventsOnly(true)) {
			if (ev.getEventType() == CommonData.EventType.GENERAL_EVENT)
				general.add(ev);
		}
		return general;
	}

	/**
	 * The connections by name. As in ReportMissing, the file's own connection list is sorted in
	 * place.
	 */
	protected List<Connection> getConnections() {
		ConnectionData connections = ourGUI.getInput().getConnections();
		connections.sortConnectionsByName();
		return new ArrayList<Connection>(connections.getConnections());
	}

	/** The type of an item as written in the file: an event type, or CONNECTION. */
	protected static String itemType(CommonData item) {
		if (item instanceof Event)
			return ((Event) item).getEventTypeAsName();
		return "CONNECTION";
	}

	/** The name of an event on one line, or the nice ID of a connection (its name may be empty). */
	protected static String itemName(CommonData item) {
		if (item instanceof Event)
			return Utils.flatline(item.getName());
		return ((Connection) item).getNiceID();
	}

	/** The tags of an item joined by ", ", or "none". */
	protected static String tagsText(CommonData item) {
		if (item.getTags().getSize() == 0)
			return "none";
		return item.getTags().getTagsAsString();
	}
}
