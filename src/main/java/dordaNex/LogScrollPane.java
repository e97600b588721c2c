package dordaNex;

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

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A scrolling HTML log window with buttons to export, print and close the log.
 */
class LogScrollPane extends JFrame {

	// Serialization ID
	private static final long serialVersionUID = 1L;
	
	// Enum for message type
	/**
	 * Enumeration for the type of message to be written to the Log pane
	 *
	 */
	public static enum lineType {OK, ERROR, WARNING, CONVERTED};
	
	/**
	 * if true shows OK, Warning and Converted messages as well as errors in the log.
	 */
	private boolean logChoice;
	/**
	 * The CDgui that created this Log pane
	 */
	private CDgui ourGUI;
	/**
	 * The scrolling part of the Log pane contains the log no border and no separate buttons.
	 */
	private JScrollPane ourScrollPane;
	/**
	 * Reference to this JFrame for use in an actionListener
	 */
	private JFrame ourFrame;
	/**
	 * Export to HTML
	 */
	private JButton exportButton = new JButton("Export");
	/**
	 * Export button help
	 */
	private String exportButtonTip = "Export log to an html file.";
	/**
	 * Print the contents of the log pane.
	 */
	private JButton printButton = new JButton("Print");
	/**
	 * Print button help string.
	 */
	private String printButtonTip = "Print the log. Note the number of pages is not available in the print dialog.";
	/**
	 * Close button for the ScrollPane.
	 */
	private JButton closeButton = new JButton("Close");
	
	/**
	 * Close button help string.
	 */
	private String closeButtonTip = "Close the log.";
	/**
	 * Directory for the HTML output. Note: updated by the export button listener
	 */
	private String currentExportDir = "";
	/**
	 * The editing pane that shows the log we track
	 */
	private JEditorPane logPane;
	/**
	 * The full html text for the log pane
	 */
	private String logBuffer;
	/**
	 * Buffer for writing the exported log
	 */
	private BufferedWriter outBuffer = null;
	/**
	 * Prompt to confirm overwriting an existing export file
	 */
	private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";
	/**
	 * The HTML line with the error style attached
	 */
	private String errorStyleBegin = "<p class=\"red\">";
	/**
	 * The HTML line with the warning style attached
	 */
	private String warningStyleBegin = "<p class =\"orange\">";
	/**
	 * The HTML line with the converted style attached
	 */
	private String convertedStyleBegin = "<p class=\"green\">";
	/**
	 * The HTML line with the ok style attached
	 */
	private String okStyleBegin = "<p class=\"black\">";
	/**
	 * The style attached to the end of every line. 
	 */
	private String styleEnd = "</p>";
	/**
	 * The beginning of the document for the HTML file
	 */
	private String head = "<html><head><meta charset=\"UTF-8\"><title>Open File Log</title>";
	/**
	 * The CSS style block for the text formatting. Used for white space. 
	 */
	private String styles = "<style type=\"text/css\">\n" + 
			"	p{margin: 0px 0px 0px 0px; padding: 0px 0px 0px 0px; white-space: nowrap; overflow: hidden;}\n"
			+ "	.red{color:red;}\n"
			+ " .black{color:black}\n"
			+ " .green{color:green}\n"
			+ " .orange{color:orange}\n"
			+ "</style>";
	/**
	 * The body start tag of the HTML file
	 */
	private String body = "<body style=\"font-size:12pt;\">";
	/**
	 * The end of the HTML body plus terminator
	 */
	private String endHTML = "</body>\n</html>";
	/**
	 * FlowLayout for the button panel
	 */
	private FlowLayout flowLayoutCenter = new FlowLayout(FlowLayout.CENTER);
	
	
	/**
	 * Constructor
	 * @param mainGUI
	 * @param fileIn
 	 * @param titleIn
	 * @param choiceIn
	 */
	public LogScrollPane(CDgui mainGUI, String fileIn, String titleIn, boolean choiceIn){
		
		this.ourGUI = mainGUI;
		// The buffer holds everything up to the open body tag; logLine appends paragraphs after
		// it, and endLog adds the closing tags.
		this.logBuffer = this.head + this.styles + "</head>" + this.body;
		this.ourFrame = this;
		
		// The pane starts with only this header; lines added by logLine reach the pane only when
		// endLog replaces its text with logBuffer.
		this.logPane = new JEditorPane("text/html", this.logBuffer);
		this.logPane.setCaretPosition(0);
		this.logPane.setEditable(false);
		this.ourScrollPane = new JScrollPane(this.logPane);
		this.ourFrame.setTitle("Log " + fileIn + " " + titleIn);
		this.logChoice = choiceIn;
		
		// Add a window closing listener
		this.addWindowListener(new WindowAdapter(){
			// The title-bar close, like the Close button, notifies the window manager and disposes
			// the frame.
			public void windowClosing(WindowEvent we){
				// Callback operation ...
				ourGUI.getWindowManager().closeWindow();
				ourFrame.dispose();
			}
		});

		// Build the panel with the function buttons
		JPanel buttonPanel = new JPanel(flowLayoutCenter);
		// printButton
		this.printButton.setToolTipText(this.printButtonTip);
		this.printButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent print){
				try {
					// No header; the footer's {0} is filled with the page number. Print failures
					// are shown to the user.
					logPane.print(null, new MessageFormat("Page - {0}"));
				} catch (PrinterException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(ourGUI, "Print: Printer Exception " + e.getMessage());
				}
			}
		});
		
		// exportButton
		this.exportButton.setToolTipText(this.exportButtonTip);
		this.exportButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
		        // Build a file selection dialog
				if (currentExportDir == "") {
					currentExportDir = System.getProperty("user.home");
				}  
				JFileChooser expChooser = new JFileChooser(currentExportDir);
			    expChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			    expChooser.setDialogTitle("Save Report to text File");
			    expChooser.setMultiSelectionEnabled(false);
			    FileNameExtensionFilter filter = new FileNameExtensionFilter("Text files", "txt", "log");
			    expChooser.setFileFilter(filter);
		        expChooser.setSelectedFile(new File("LogExport.html"));
			    expChooser.setFileHidingEnabled(true);
		        int expChoice = expChooser.showSaveDialog(ourGUI);
		        // Cancel or error leaves the directory and any existing file untouched.
		        if (expChoice != JFileChooser.APPROVE_OPTION) {
		        	return;
		        } else {
		        	File saveFile = expChooser.getSelectedFile();
		        	currentExportDir = saveFile.getParent();
		            // Confirm over-write if file exists.
		        	if (saveFile.exists() == true) {
		        		int newOverwriteSelection = JOptionPane.showConfirmDialog(ourGUI, newOverwriteDialog, 
		        				"That File Already Exists - overwrite it?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		        		// Only an explicit Yes overwrites; No or closing the dialog stops the export.
		        		if (newOverwriteSelection != JOptionPane.YES_OPTION) {
		        			return;
		        		}
		        	}
		            // Save to it
					try {
						// Its result is ignored; the FileOutputStream below creates or truncates
						// the file either way.
						saveFile.createNewFile();
						String path = saveFile.getAbsolutePath();
						// UTF-8 matches the charset declared in the head.
						Writer outWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
						outBuffer = new BufferedWriter(outWriter);
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception opening file for write" + ex.getMessage());
						return;
					}
                    try (Writer closing = outBuffer) {
                    	// This writes the pane's HTML as its editor kit serialises it, not
                    	// logBuffer. Before endLog it holds only the header. The file is closed
                    	// either way, and a write failure is shown to the user.
                    	outBuffer.write(logPane.getText());
						outBuffer.flush();
					} catch (Exception e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception writing file " + e1.getMessage());
					}
		        }
			}
		});
		
		// Add the close list button
		this.closeButton.setToolTipText(this.closeButtonTip);
		this.closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent close){
				ourGUI.getWindowManager().closeWindow();
				ourFrame.dispose();
			}
		});		
		buttonPanel.add(this.exportButton);
		buttonPanel.add(this.printButton);
		buttonPanel.add(this.closeButton);
		
		// Assemble the pieces with a box layout
		Box overallPanel = Box.createVerticalBox();
        // The scroll pane sits above the centred button row.
        overallPanel.add(ourScrollPane);
        overallPanel.add(buttonPanel);
		this.add(overallPanel);
	}
	
	/**
	 *  Add a line with the given type and string
	 * @param typeIn
	 * @param msg
	 * @return 1 if the line is an error, otherwise 0
	 */
	public int logLine(lineType typeIn, String msg) {
		// If logChoice is OFF only error lines are logged.
		if (this.logChoice == true || typeIn != lineType.OK) {
			String tmp = "";
			switch (typeIn) {
			case OK:
			if (this.logChoice == true) {
				tmp = this.okStyleBegin + msg + this.styleEnd;
			}
				break;
			case ERROR:
				// msg is inserted without escaping, so any markup in it is rendered.
				tmp = this.errorStyleBegin + msg + this.styleEnd;
				break;
			case WARNING:
				if (this.logChoice == true) {
					tmp = this.warningStyleBegin + msg + this.styleEnd;
				}
				break;
			case CONVERTED:
				if (this.logChoice == true) {
					tmp =  this.convertedStyleBegin + msg + this.styleEnd;
				}
				break;
			default:
				// Every lineType value has a case above, so this branch is reached only if a new
				// type is added.
				tmp = this.errorStyleBegin + msg + " Bad message type" + this.styleEnd;
				break;
			}
			this.logBuffer += tmp;
			// This sets the caret in the pane's current document, which logLine itself never
			// changes.
			this.logPane.setCaretPosition(this.logPane.getDocument().getLength());
			// print adds no newline, so msg must carry its own.
			if (this.ourGUI.getPreferences().getLogToConsole() == true) {
				// Echo the plain message to the console
				System.out.print(msg);
			}
		}
		
		// Always return error count
		if (typeIn.equals(lineType.ERROR)) {
			// The error count ignores logChoice, so callers can sum returns whether or not errors
			// are shown.
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Close out the log panel
	 */
	public void endLog() {
		// Call this once, after the last line; anything logged later lands after the closing html
		// tag.
		this.logBuffer += this.endHTML;
		this.logPane.setText(this.logBuffer);
		this.logPane.setCaretPosition(0);
	}
}
