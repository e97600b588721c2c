package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Event and Connection Editor classes are derived from this class
 * <p>
 * This class creates most of the Editor's parts, intialising the fields with 
 * values already in the CD model's event or connection objects.
 *
 */

abstract class CommonEditor extends JFrame {
    protected static final long serialVersionUID = 1L;
    protected CDgui ourGUI;
    protected CommonEditor ourEditor;
    protected JFrame ourEditorFrame;
    enum NewObject {NEW, EXISTING}
    protected JTextArea  nameField = new JTextArea(3, 20);
    protected JScrollPane nameScroll;
    private String oldName;
    protected String newName;
    protected NewObject isNew = NewObject.NEW;
    protected int errorCount = 0;
    protected String errorMsg = "";
    
    protected JPanel namePanel;
    private LineBorder panelsBorder = new LineBorder(Color.lightGray, 3);
    private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
    private Dimension buttonSmallSize = new Dimension(60, 20); //Standard Button Widths
    protected Dimension buttonLargeSize = new Dimension(100, 20); //Standard Button Widths
    
    protected PaletteColorPanel colorPanel;
    protected String newColor;
    
    private TagList oldTagList; //event or connection tag list
    protected TagSelector mainTagsPanel; 
    
    private JTextArea descriptionField = new JTextArea(5, 50);
    protected String newDescription = "";
    
    private JEditorPane linksField = new JEditorPane(); //display - not editor pane
    private JButton linksEditButton = new JButton("Edit");
    private ArrayList<Link> editLinks = new ArrayList<Link>(); //temp list used in the dialog
    	//other classes (event or connection editors) will provide the real list
    protected ArrayList<Link> newLinks = new ArrayList<Link>(); //used as the receiving edit list
    protected boolean linkDialogRan; //was the link editor dialog run
    private ArrayList<Link> oldLinks = new ArrayList<Link>();
    
    protected Box metaDataPanel;
    protected Box relatedPanel;
    
    protected JButton buttonOK = new JButton("OK");
    protected JButton buttonCancel = new JButton("Cancel");
    protected JButton buttonDelete = new JButton("Delete");
    protected JButton buttonApply = new JButton("Apply");
    
    /**
     * The editor registers itself on the datum here, and Cancel clears that link with
     * setEditor(null).
     */
    CommonEditor(CDgui mainGUI, CommonData ourData) {
        ourGUI=mainGUI;
        ourEditor = this;
        ourEditorFrame = this;
        
        ourData.setEditor(this);

      // Name text display box
        nameScroll = new JScrollPane();
        nameScroll.setViewportView(nameField);
        // A JTextArea would otherwise insert a tab character, so TAB and Shift-TAB are consumed
        // and turned into focus moves.
        nameField.addKeyListener(new KeyListener(){
            @Override
            public void keyTyped(KeyEvent e){}
 
            @Override
            public void keyReleased(KeyEvent e) {}
 
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_TAB && !e.isShiftDown()) { //stop the key stroke if TAB
                    e.consume();
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
                
                if(e.getKeyCode() == KeyEvent.VK_TAB && e.isShiftDown()) {
                    //shift-TAB event not picked up by FocusTraverseKey, so use this instead
                    e.consume();
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                }
            }
        });
        // nameListener is a field initialiser, so it already exists here because field
        // initialisers run before the constructor body.
        nameField.addFocusListener(nameListener); //select current name so erased if typing
        nameField.setToolTipText("Name of this item. Items other than timelines can have multiple lines.");
        // Wrapping is off so each stored line break shows as its own line instead of being
        // reflowed.
        nameField.setLineWrap(false); //will wrap at whitespace otherwise
        nameField.setWrapStyleWord(true);
        oldName = ourData.getName();
        
        // An empty stored name leaves the field blank.
        if (oldName.isEmpty() || oldName == "") {
        	    nameField.setText("");
        } else {
            // The name is split on the platform separator and rejoined with "\n", e.g. "A\r\nB" on
            // Windows becomes "A\nB". String.split drops trailing empty parts, so trailing
            // separators are not restored.
            String lines[] = oldName.split(System.lineSeparator());
            for(int i=0; i<lines.length; i++) {
    	        if(i<lines.length-1) { nameField.append(lines[i] + "\n");
    	        } else {  nameField.append(lines[i]); }
            }
            // The field starts at 3 rows and only grows past 10 lines, e.g. 12 lines gives 12 rows
            // while 4 to 10 lines scroll within 3.
            if (lines.length > 10) nameField.setRows(lines.length);
        }
        namePanel = new JPanel(flowLayoutLeft);  //Name label and name field
        TitledBorder nameTitle = new TitledBorder(panelsBorder, "Name", TitledBorder.LEFT, TitledBorder.TOP);
        namePanel.setBorder(nameTitle);
        namePanel.add(nameScroll);
 		
        colorPanel = new PaletteColorPanel(ourGUI.getPreferences().getPalette(), ourData.getColor());
  		 
        oldTagList = new TagList(); // Event"s Tag List in meta Data
        // The list returned by getCopyOfTags replaces the empty TagList just made, and it is the
        // one handed to the TagSelector.
        oldTagList = ourData.getTags().getCopyOfTags();
        mainTagsPanel = new TagSelector(ourGUI, oldTagList, TagSelector.AllowDefine.DEFINE); 
        
        JPanel descriptionPanel = new JPanel(); // Description label and field in meta Data
        descriptionPanel.setLayout(new BorderLayout());
        TitledBorder descriptionTitle = new TitledBorder(panelsBorder, "Description", TitledBorder.LEFT, TitledBorder.TOP);
        descriptionPanel.setBorder(descriptionTitle);
        
        JScrollPane descriptionScroll = new JScrollPane();
        descriptionScroll.setViewportView(descriptionField);
        descriptionField.addKeyListener(new KeyListener(){
            @Override
            public void keyTyped(KeyEvent e){}
 
            @Override
            public void keyReleased(KeyEvent e) {}
 
            @Override
            public void keyPressed(KeyEvent e) {
            	int key = e.getKeyCode();
                // Every Enter adds one visible row. Rows are never removed when lines are deleted.
                if (key == KeyEvent.VK_ENTER) { //increase the rows in view on the Enter key
                    descriptionField.setRows(descriptionField.getRows()+1);
                }
             }
        });
        descriptionField.setToolTipText("Descriptive Text for this event or connection");
        descriptionField.setLineWrap(true);
        descriptionField.setWrapStyleWord(true);
        String oldDescription = ourData.getDescription();
        if (oldDescription.isEmpty() || oldDescription == "") {
        		descriptionField.setText("");
        } else {
            // Unlike the name, description lines are rejoined with System.lineSeparator(). More
            // than 10 lines sets the row count to the line count.
            String lines[] = oldDescription.split(System.lineSeparator());
	        for(int i=0; i<lines.length; i++) {
		        if(i<lines.length-1) {  descriptionField.append(lines[i] + System.lineSeparator());
		        } else {  descriptionField.append(lines[i]); }
	        }
	        if (lines.length > 10) { descriptionField.setRows(lines.length); }
        }
        descriptionPanel.add(descriptionScroll, BorderLayout.CENTER);
        descriptionField.setCaretPosition(0); //top of the scroll pane view
        
        JPanel linksPanel = new JPanel(flowLayoutLeft); //Links label and name field
        TitledBorder linksTitle = new TitledBorder(panelsBorder, "Links", TitledBorder.LEFT, TitledBorder.TOP);
        linksPanel.setBorder(linksTitle);
        JScrollPane linksScroll = new JScrollPane();
        linksScroll.setViewportView(linksField);
        linksScroll.setPreferredSize(new Dimension(500, 80));
        linksField.setContentType("text/html");
        linksField.setEditable(false); //force editing with the Edit button
        linksField.addHyperlinkListener(new HyperlinkListener() {
        	@Override
    		public void hyperlinkUpdate(HyperlinkEvent hle) {
    		    // Only clicks open the browser. Hover enter and exit events are ignored.
    		    if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
    		        Desktop desktop = Desktop.getDesktop();
    		        URL linkURL = hle.getURL(); //null if not valid
    		        if (linkURL != null) {
	    		        try {
    		        		// The URL goes through toURI and Utils.URLpercents before browsing,
    		        		// and a failure at any step ends in a dialog instead of escaping the
    		        		// listener.
    		        		String rawURI = hle.getURL().toURI().toString();
    		        		String encURI = Utils.URLpercents(rawURI);
	    		        	desktop.browse(new URI(encURI));
	    				} catch (IOException | URISyntaxException | UnsupportedOperationException
	    						| SecurityException | IllegalArgumentException | NullPointerException ex) {
	    					JOptionPane.showMessageDialog(ourEditorFrame,
	        		    			"Common Editor open browser: Unhandled Error!" +  ex.getMessage() + "\n");
    	    			    }
    		        } else {
					// A null URL means the href could not be parsed, so the raw description is
					// shown instead.
					JOptionPane.showMessageDialog(ourEditorFrame,
	        		    			"Common Editor open browser: Invalid URL: " +  hle.getDescription() + "\n");
    		        }
    		    }
    		}
        });
    	linksField.setText(Utils.buildLinksHTML(ourData.getLinks()));
       	
    	// editLinks is the working list handed to LinkEditor. The datum's own list is not passed
    	// to the dialog.
    	editLinks = new ArrayList<Link>(Utils.getCopyOf(ourData.getLinks()));
     	
    	linkDialogRan = false; //start with no links dialog run
    	
    	linksEditButton.setPreferredSize(buttonSmallSize);
    	linksEditButton.addActionListener(new ActionListener (){
        	public void actionPerformed (ActionEvent e){
        		// Snapshot taken before each dialog run so a cancel has the pre-dialog list to
        		// fall back on.
        		oldLinks = new ArrayList<Link>(Utils.getCopyOf(editLinks)); //in case of a cancel
        		LinkEditor linkEditor = new LinkEditor(ourEditorFrame, editLinks); //Edit dialog
            	String result = linkEditor.getResult();
            	// Any result other than "Cancel" refreshes the HTML view from editLinks.
            	if(result != "Cancel") {
                	linksField.setText(Utils.buildLinksHTML(editLinks));
            	} else {
            		newLinks = oldLinks; //to keep the list and act on it later
            	}
                ourEditorFrame.revalidate();
                ourEditorFrame.repaint();
                // This is set whether or not the dialog was cancelled, and okApply only takes
                // editLinks when it is true.
                linkDialogRan = true; 
        	}
    	});
    	linksPanel.add(linksScroll);
    	linksPanel.add(linksEditButton);

    	metaDataPanel = Box.createVerticalBox();
        
    	//add tags, description and links to the meta data panel
    	metaDataPanel.add(mainTagsPanel);
    	metaDataPanel.add(descriptionPanel);
    	metaDataPanel.add(linksPanel);

    	//The buttons are defined here but added to the editor panel elsewhere
    	
    	buttonOK.setToolTipText("Apply the edits and close the window");
    	buttonOK.setPreferredSize(buttonLargeSize);
    	// OK and Apply both call the same okApply, and this class does not close the window for
    	// either.
    	buttonOK.addActionListener(new ActionListener (){
        	public void actionPerformed (ActionEvent e){
        		okApply();
         	}
    	});
    	buttonApply.setToolTipText("Apply the edits and keep the window open");
    	buttonApply.setPreferredSize(buttonLargeSize);
    	buttonApply.addActionListener(new ActionListener (){
        	public void actionPerformed (ActionEvent e){
        		okApply();
         	}
    	});

    	buttonCancel.setToolTipText("Cancel the edits");
    	buttonCancel.setPreferredSize(buttonLargeSize);
    	buttonCancel.addActionListener(new ActionListener (){
        	public void actionPerformed (ActionEvent e){
        		//No changes done to a datum before an OK button event
        		linkDialogRan = false; //initial values are used for links
        		ourEditorFrame.dispose();
        		ourData.setEditor(null); //tell this event its editor is closing
            	ourGUI.getWindowManager().closeWindow();
        	}
    	});
    	
    	// No action listener is attached to Delete in this class.
    	buttonDelete.setToolTipText("Delete this Event of Connection");
    	buttonDelete.setPreferredSize(buttonLargeSize);
    	
    } //Common - END constructor
    
		private FocusListener nameListener = new FocusListener(){
	    	@Override
	    	public void focusGained(FocusEvent f) {
	    		// Everything is selected only for a new object, so typing replaces its name. For
	    		// an existing object focus leaves the text unselected.
	    		if (isNew.equals(NewObject.NEW)) { //select everything on the first TAB
	    			nameField.selectAll();
	    		}
	    	}
		    @Override
		    public void focusLost(FocusEvent f) {
		    }
		};
        /**
         * This resets the error state and gathers colour, description and links. Name checks are
         * left to overrides.
         */
        protected void okApply() { 
        	
        	//does not include the name error checks for connections and timelines - go to the overrides
            errorCount = 0; //initialise for new check run
            errorMsg = "Please correct the following errors or cancel the edit:";
        	  //skip any name check here

            newColor = colorPanel.getSelectedPaletteColor().getName(); 
            newDescription = descriptionField.getText();
            // If the link dialog never ran, newLinks keeps the list it already holds, which starts
            // as an empty list.
            if (linkDialogRan) newLinks = editLinks;
        }
        
		public TagSelector getTagsPanel() {
	   		return mainTagsPanel; 
	   	}
		

} //Common Editor - END
