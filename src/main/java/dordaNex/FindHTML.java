/*
 * Builds an HTML report of one Find's settings, counts and result rows, shows it read-only in a
 * scrolling pane, and lets the user export it to a UTF-8 file, print it or close the window. The
 * constructor does all the work: appendString grows a single string section by section, in the
 * order the report reads, and that finished string is then handed to the editor pane. The Export
 * handler writes the same string, so the file matches what is on screen. Close and the window's
 * close box both tell the GUI's window manager before disposing the frame.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the results of a Find as an HTML report that can be exported or printed.
 */
class FindHTML extends JFrame {
  private static final long serialVersionUID = 1L;
  private CDgui           ourGUI;
  private Find            ourFind;
  private JFrame          ourFrame;
  /**
   * The whole HTML document, filled only in the constructor before the pane is created; export
   * writes it unchanged.
   */
  private String          buffer;
  private String          head = "<html><head><meta charset=\"UTF-8\"><title>Cultural Dynamics Results of Find</title>";
  private String          body = "<body style=\"font-size:10pt;\">";
  private JButton exportButton;
  private String exportButtonTip;
  private JButton printButton;
  private String printButtonTip;
  private JButton closeButton;
  private String closeButtonTip;
  private FlowLayout flowLayoutCenter;
  /**
   * Empty until the first export, which then starts in the user's home folder; after that it holds
   * the folder of the last saved file for this window.
   */
  private String currentExportDir;
  /**
   * Opened fresh for each export and closed by the try-with-resources block once the write ends.
   */
  private BufferedWriter outBuffer;
  private String newOverwriteDialog;

  FindHTML(CDgui mainGUI, Find findIn) {
    exportButton = new JButton("Export");
    exportButtonTip = "Export report to an html file.";
    printButton = new JButton("Print");
    printButtonTip = "Print the summary report. Note the number of pages is not available in the print dialog.";
    closeButton = new JButton("Close");
    closeButtonTip = "Close the window.";
    flowLayoutCenter = new FlowLayout(FlowLayout.CENTER);
    currentExportDir = "";
    outBuffer = null;
    newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";
    ourGUI = mainGUI;
    ourFind = findIn;
    ourFrame = this;
    setTitle("Search Results "+ourGUI.getOpenFile());
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        // As with the Close button, the window manager is told and the frame is disposed.
        ourGUI.getWindowManager().closeWindow();
        ourFrame.dispose();
      }
    });
    buffer = "";
    appendString(head);
    appendString(Utils.getHTMLstyles());
    appendString("</head>");
    appendString(body);
    // Year-first, 24-hour timestamp of when the report was built, followed by the program name and
    // version.
    String tmpTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" with "+
        ourGUI.getProgramName()+" version "+ourGUI.getProgramVersion();
    appendString(Utils.makeH1("Search Results"));
    appendString("For file "+ourGUI.getOpenFile()+"<br>");
    appendString("File written at "+tmpTimestamp+"<br>");
    
    appendString(Utils.makeH2("Settings"));
    // Checkbox states are read from the Find once, here, so later changes in the Find window do
    // not show in this report.
    appendString("Find String: "+ourFind.getFindField()+"<br> Case Sensitive: "+
        Utils.makeHTMLCheckbox(ourFind.getCaseBox())+" Umlauts: "+Utils.makeHTMLCheckbox(ourFind.getUmlautBox())+
          "<br> Search in Name: "+Utils.makeHTMLCheckbox(ourFind.getWhereNameBox())+" Tags"+Utils.makeHTMLCheckbox(ourFind.getWhereTagsBox())+
        " Description: "+Utils.makeHTMLCheckbox(ourFind.getWhereDescBox())+" Color: "+Utils.makeHTMLCheckbox(ourFind.getWhereColorBox())+
        "<br> Connections Source: "+Utils.makeHTMLCheckbox(ourFind.getWhereCnSrcBox())+" Destination: "+
        Utils.makeHTMLCheckbox(ourFind.getWhereCnDstBox())+"<br>");
    
    appendString(Utils.makeH2("Statistics"));
    appendString(Utils.makeHTMLTableHeader("Untimed", "Timelines", "Segments", "Timeline Events", "General Events", 
        "Connections", "Introduction"));
    // One data row whose values must stay in the same order as the seven headings above.
    appendString(Utils.makeHTMLTableRowInt(ourFind.getnUntimed(),
        ourFind.getnTimelines(), ourFind.getnSegments(), ourFind.getnTlEvents(), ourFind.getnGenEvents(), 
        ourFind.getnConnections(), ourFind.getnIntro()));
    appendString(Utils.makeHTMLTableEnd());
    
    appendString(Utils.makeH2("Results"));
    appendString(Utils.makeHTMLTableHeader("Type", "Name", "Found in"));
    
    // Rows are copied when the report is built; with zero rows the Results table has only its
    // header and end. The first three cells of each row are cast to String, so any other type
    // there throws ClassCastException.
    DefaultTableModel foundTable = ourFind.getFoundTableModel();
    for (int i = 0; i<foundTable.getRowCount(); i++) {
      appendString(Utils.makeHTMLTableRowString((String) foundTable.getValueAt(i, 0), 
          (String) foundTable.getValueAt(i, 1), (String) foundTable.getValueAt(i, 2)));
    }
    appendString(Utils.makeHTMLTableEnd());
    
    appendString(Utils.makeH2("Table Found in Legend"));
    appendString(ourFind.getTableLegend());
    
    appendString(Utils.makeH2("End of Find Results"));
    appendString("</body></html>");
    // The "text/html" type makes the pane render the markup rather than show it as text.
    JEditorPane htmlPane = new JEditorPane("text/html",buffer);
    JScrollPane htmlScrollPane = new JScrollPane(htmlPane);
    // Moves the caret to the start so the view opens at the top of the report.
    htmlPane.setCaretPosition(0);
    htmlPane.setEditable(false);
    add(htmlScrollPane);
    
    JPanel buttonPanel = new JPanel(flowLayoutCenter);
    printButton.setToolTipText(printButtonTip);
    printButton.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent print ) {
        try {
          // No page header; the footer shows the page number in place of {0}, for example "Page -
          // 2".
          htmlPane.print(null,new MessageFormat("Page - {0}"));
        } catch (PrinterException e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(ourGUI, "Print: Printer Exception "+e.getMessage());
        }
      }
    });
    
    exportButton.setToolTipText(exportButtonTip);
    exportButton.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (currentExportDir == "") {
          // First export of this window: start the chooser in the user's home folder.
          currentExportDir = System.getProperty("user.home");
        }
        JFileChooser expChooser = new JFileChooser(currentExportDir);
        expChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        expChooser.setDialogTitle("Save Report to HTML File");
        expChooser.setMultiSelectionEnabled(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("HTML files",
            "htm","html");
        expChooser.setFileFilter(filter);
        // Suggested name, which the user can change; the filter only limits what the chooser
        // lists.
        expChooser.setSelectedFile(new File("FindExport.html"));
        expChooser.setFileHidingEnabled(true);
        int expChoice = expChooser.showSaveDialog(ourGUI);
        if (expChoice != JFileChooser.APPROVE_OPTION) 
          return;
        File saveFile = expChooser.getSelectedFile();
        // Remembered so the next export from this window opens in the same folder.
        currentExportDir = saveFile.getParent();
        if (saveFile.exists()) {
          int newOverwriteSelection = JOptionPane.showConfirmDialog(ourGUI, newOverwriteDialog, 
            "That File Already Exists - overwrite it?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Only a Yes answer goes on to the write; No or closing the dialog stops the export.
          if (newOverwriteSelection != JOptionPane.YES_OPTION) {
            return;
          }
        }
        try {
          // Returns false when the file already exists, which is allowed here because the user
          // agreed to overwrite; the FileOutputStream below empties the file before writing.
          saveFile.createNewFile();
          String path = saveFile.getAbsolutePath();
          // UTF-8 here matches the charset meta tag written in the report head.
          Writer outWriter = new BufferedWriter(
                  new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
          outBuffer = new BufferedWriter(outWriter);
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception opening file for write"+ex.getMessage());
          return;
        }
        // The file is closed whether or not the write succeeds; a failure is shown to the user.
        try (Writer closing = outBuffer) {
          outBuffer.write(buffer);
          outBuffer.flush();
        } catch(Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(ourGUI, "Output File: IO Exception writing file "+ex.getMessage());
        }
      }
    });
    
    closeButton.setToolTipText(closeButtonTip);
    closeButton.addActionListener( new ActionListener() {
      public void actionPerformed(ActionEvent close ) {
        ourGUI.getWindowManager().closeWindow();
        ourFrame.dispose();
      }
    });
    
    Box overallPanel = Box.createVerticalBox();
    buttonPanel.add(exportButton);
    buttonPanel.add(printButton);
    buttonPanel.add(closeButton);
    overallPanel.add(htmlScrollPane);
    overallPanel.add(buttonPanel);
    add(overallPanel);
    setVisible(true);
    setSize(600,600);
  }
  
  /**
   * Adds a newline after each piece so the exported file has each fragment on its own line; each
   * call copies the whole buffer into a new string.
   */
  private void appendString(String str) {
    this.buffer += str + "\n";
  }
}
