/*
 * Lets the user edit the two texts the main GUI keeps for the open file, the introduction and the
 * technical details, in two stacked text areas. On opening, each text is read from the GUI, split
 * on the platform line separator and joined back with "\n". OK and Apply both write the two areas
 * back to the GUI and mark the file unsaved; OK, Cancel and the close box then dispose the frame,
 * tell the window manager and call closeIntroEditor in that order. Wrap text switches line
 * wrapping for both areas together.
 */
package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * IntroEditor is a class to support editing the file introduction and technical details
 */
class IntroEditor extends JFrame {
  private static final long serialVersionUID = 1L;
  /**
   * The text read from the GUI when the editor opens, used only to fill the field.
   */
  private String oldIntro;
  private String oldTech;
  private JFrame          introEditorFrame;
  private CDgui           ourGUI;
  private JTextArea introField;
  private JTextArea techField;

  /** 
   * Build the editor for the introduction and technical details text
   * @param mainGUI is the GUI we are working with 
   */
  IntroEditor(CDgui mainGUI) {
    this.oldIntro = "";
    this.oldTech = "";

    // Each area starts 10 rows by 50 columns; the rows grow below for longer texts or on Enter.
    this.introField = new JTextArea(10,50);
    this.techField = new JTextArea(10,50);

    // Window closing event handler
    this.addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent wa) {
      }

      // Same three steps, in the same order, as the OK and Cancel buttons.
      public void windowClosing(WindowEvent we) {
        introEditorFrame.dispose();
        ourGUI.getWindowManager().closeWindow();
        ourGUI.closeIntroEditor();
      }
    });

    introEditorFrame  = this;
    ourGUI = mainGUI;

    getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
    // Create a titled border
    LineBorder introPanelsBorder = new LineBorder(Color.lightGray, 3);
    JPanel introPanel = new JPanel();
    introPanel.setLayout(new BorderLayout());
    TitledBorder introTitle = new TitledBorder(introPanelsBorder, "Introduction", 
        TitledBorder.LEFT, TitledBorder.TOP);
    introPanel.setBorder(introTitle);
    
    JScrollPane introScroll = new JScrollPane();
    introScroll.setViewportView(introField);
    introField.addKeyListener(new KeyListener(){
      public void keyTyped(KeyEvent e) {
      }
      
      public void keyReleased(KeyEvent e) {
      }
      
      // Each Enter adds one row, so the area's preferred height grows with the text; for example
      // 10 rows becomes 13 after three Enters.
      public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_ENTER) {
          introField.setRows(introField.getRows()+1);
        }
      }
    });
    // add what you already have
    introField.setToolTipText("Introductory text for this file - optionally included in Summary Report");
    // Lines start unwrapped; word-style wrapping only takes effect once Wrap text turns wrapping
    // on.
    introField.setLineWrap(false);
    introField.setWrapStyleWord(true);

    oldIntro = ourGUI.getIntroText();
    if (oldIntro.isEmpty() || oldIntro == "") {
      introField.setText("");
    }
    else {
      // The text is rebuilt with "\n" between lines and none after the last, for example "a" +
      // separator + "b" becomes "a\nb". String.split drops trailing empty pieces, so separators at
      // the very end are not kept.
      String lines[] = oldIntro.split(System.lineSeparator());
      for (int i = 0; i<lines.length; i++) {
        if (i<lines.length-1) {
          introField.append(lines[i]+"\n");
        }
        else {
          introField.append(lines[i]);
        }
      }
      // More than 10 lines sets the row count to the line count, for example 14 lines gives 14
      // rows; otherwise the area keeps 10.
      if (lines.length > 10) {
        introField.setRows(lines.length);
      }
    }
    introPanel.add(introScroll, BorderLayout.CENTER);
    // Caret at the start so the scroll pane shows the first line.
    introField.setCaretPosition(0);

    JPanel techPanel = new JPanel();
    techPanel.setLayout(new BorderLayout());
    TitledBorder techTitle = new TitledBorder(introPanelsBorder, "Technical Details", 
        TitledBorder.LEFT, TitledBorder.TOP);
    techPanel.setBorder(techTitle);
    
    JScrollPane techScroll = new JScrollPane();
    techScroll.setViewportView(techField);
    techField.addKeyListener(new KeyListener(){
      public void keyTyped(KeyEvent e) {
      }
      
      public void keyReleased(KeyEvent e) {
      }
      
      public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        if (key == KeyEvent.VK_ENTER) {
          techField.setRows(techField.getRows()+1);
        }
      }
    });
    // add what you already have
    techField.setToolTipText("Technical details for this file");
    techField.setLineWrap(false);
    techField.setWrapStyleWord(true);

    oldTech = ourGUI.getTechText();
    if (oldTech.isEmpty() || oldTech == "") {
      techField.setText("");
    }
    else {
      // Same conversion as for the introduction: platform separators become "\n", with nothing
      // after the last line.
      String lines[] = oldTech.split(System.lineSeparator());
      for (int i = 0; i<lines.length; i++) {
        if (i<lines.length-1) {
          techField.append(lines[i]+"\n");
        }
        else {
          techField.append(lines[i]);
        }
      }
      if (lines.length > 10) {
        techField.setRows(lines.length);
      }
    }
    techPanel.add(techScroll, BorderLayout.CENTER);
    techField.setCaretPosition(0);
    
    // Buttons
    JButton buttonOK = new JButton("OK");
    JButton buttonCancel = new JButton("Cancel");
    JButton buttonApply = new JButton("Apply");
    JButton buttonWrap = new JButton("Wrap text");

    // OK button
    buttonOK.setToolTipText("Apply the edits and close the window");
    buttonOK.setPreferredSize(new Dimension(100,20));
    buttonOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // getText returns the "\n"-separated text, which is stored as it stands.
        ourGUI.setIntroText(introField.getText());
        ourGUI.setTechText(techField.getText());
        // Marks the file as changed even when the texts were not edited.
        ourGUI.setFileSaved(false);
        introEditorFrame.dispose();
        ourGUI.getWindowManager().closeWindow();
        ourGUI.closeIntroEditor();
      }
    });

    // Apply button
    buttonApply.setToolTipText("Apply the edits and keep the window open");
    buttonApply.setPreferredSize(new Dimension(100,20));
    buttonApply.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Same write-back as OK, but the window stays open for more edits.
        ourGUI.setIntroText(introField.getText());
        ourGUI.setTechText(techField.getText());
        ourGUI.setFileSaved(false);
      }
    });

    // Cancel button
    buttonCancel.setToolTipText("Cancel the edits");
    buttonCancel.setPreferredSize(new Dimension(100,20));
    buttonCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Text not yet applied is discarded; the GUI keeps whatever the last Apply stored.
        introEditorFrame.dispose();
        ourGUI.getWindowManager().closeWindow();
        ourGUI.closeIntroEditor();
      }
    });

    // Wrap text button
    buttonWrap.setToolTipText("Toggle wrapping of the lines");
    buttonWrap.setPreferredSize(new Dimension(100,20));
    buttonWrap.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each area is flipped on its own; both start unwrapped, so they stay in step.
        introField.setLineWrap(!introField.getLineWrap());
        techField.setLineWrap(!techField.getLineWrap());
      }
    });

    // layout the dialog
    JPanel okPanel = new JPanel();
    okPanel.add(buttonOK);
    okPanel.add(buttonCancel);
    okPanel.add(buttonApply);
    okPanel.add(buttonWrap);

    add(introPanel);
    add(techPanel);
    add(okPanel, BorderLayout.SOUTH);

    setTitle("Introduction Editor");
    toFront();
    // Sizes the frame to the preferred sizes of the areas, which depend on the row counts set
    // above.
    pack();
  }
}
