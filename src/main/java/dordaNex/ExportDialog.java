/*
 * A Swing window that collects the image export options, asks for a target file and hands
 * everything to TimePanel.export in one call. The constructor builds the option rows, and makeRow
 * pairs each two radio buttons in a ButtonGroup. export reads the fields only when the button is
 * pressed, so the window keeps its values between uses. setTimePanel has to be called before
 * Export is pressed, because export draws through timePanel. currentExportDir is kept across
 * exports, so the chooser reopens in the last folder used.
 */
package dordaNex;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File > Export Image: collects the options of TimePanel.export, asks for the file and writes the
 * diagram to one image or to numbered page images. Created once before any data exists; CDgui
 * hands it the current TimePanel each time the menu item is chosen.
 */
class ExportDialog extends JFrame {
	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private TimePanel timePanel;
	/**
	 * Empty until the first export, then the home folder, then the folder of the last chosen file.
	 */
	private String currentExportDir = "";

	/**
	 * In every pair the first button starts selected. export reads only the first button of each
	 * pair; the ButtonGroup makes the second one its opposite.
	 */
	private JRadioButton singleButton = new JRadioButton("One image", true);
	private JRadioButton pagesButton = new JRadioButton("Pages");
	private String pagesTip = "Pages are written as numbered files name_1, name_2, ... each one page high.";
	private JRadioButton axisEveryButton = new JRadioButton("On every page", true);
	private JRadioButton axisLastButton = new JRadioButton("On the last page only");
	private JRadioButton splitButton = new JRadioButton("Anywhere", true);
	private JRadioButton noSplitButton = new JRadioButton("Between rows");
	private String noSplitTip = "Pages end between rows; the result lists pages that came out taller.";
	private JRadioButton screenButton = new JRadioButton("Screen", true);
	private JRadioButton printerButton = new JRadioButton("Printer");
	/**
	 * These fields are plain text and are parsed only in export. Non-numeric input, such as "1,5"
	 * for the scale, throws there and is reported as a failed export.
	 */
	private JTextField scaleField = new JTextField("1.0", 4);
	private String scaleTip = "Screen: the image is the width times this scale.";
	private JTextField dpiField = new JTextField("300", 4);
	private String dpiTip = "Printer: the diagram is laid out at 72 units per inch and drawn at this dpi.";
	private JTextField widthField = new JTextField("1000", 5);
	private String widthTip = "Screen: the width of the layout. Printer: the width of the image, e.g. 2480 for A4 at 300 dpi.";
	private JTextField heightField = new JTextField("1400", 5);
	private String heightTip = "Height of one page in image pixels, e.g. 3508 for A4 at 300 dpi.";
	private JRadioButton viewButton = new JRadioButton("Current view", true);
	private JRadioButton wholeButton = new JRadioButton("Whole range");
	private JComboBox<String> typeCombo = new JComboBox<String>();
	private JButton exportButton = new JButton("Export ...");
	private String exportButtonTip = "Choose the file and export the diagram.";
	private JButton closeButton = new JButton("Close");
	private JLabel status = new JLabel(" ");

	ExportDialog(CDgui gui) {
		ourGUI = gui;
		setTitle("Export Image");
		// Hiding instead of disposing keeps the frame and its settings for the next time it is
		// opened; the window manager is told as well.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				ourGUI.getWindowManager().closeWindow();
			}
		});

		// The writers that take the RGB images export draws; wbmp, for one, does not.
		TreeSet<String> types = new TreeSet<String>();
		// Asks each registered writer format whether some writer accepts an RGB BufferedImage;
		// formats without one are left out of the list.
		for (String name : ImageIO.getWriterFormatNames()) {
			if (ImageIO.getImageWriters(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB),
					name).hasNext()) {
				// Format names come in several spellings, such as "PNG" and "png". Lowercasing
				// into the TreeSet merges them and sorts the list.
				types.add(name.toLowerCase());
			}
		}
		for (String type : types) {
			typeCombo.addItem(type);
		}
		// If no "png" entry exists, this leaves the selection unchanged, so the first type in
		// alphabetical order stays selected.
		typeCombo.setSelectedItem("png");

		pagesButton.setToolTipText(pagesTip);
		noSplitButton.setToolTipText(noSplitTip);
		scaleField.setToolTipText(scaleTip);
		dpiField.setToolTipText(dpiTip);
		widthField.setToolTipText(widthTip);
		heightField.setToolTipText(heightTip);
		exportButton.setToolTipText(exportButtonTip);

		Box overallPanel = Box.createVerticalBox();
		overallPanel.add(makeRow("Output:", singleButton, pagesButton));
		overallPanel.add(makeRow("Date axis:", axisEveryButton, axisLastButton));
		overallPanel.add(makeRow("Page breaks:", splitButton, noSplitButton));
		overallPanel.add(makeRow("Scaling:", screenButton, printerButton));
		JPanel sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		sizePanel.add(new JLabel("Scale:"));
		sizePanel.add(scaleField);
		sizePanel.add(new JLabel("DPI:"));
		sizePanel.add(dpiField);
		sizePanel.add(new JLabel("Width:"));
		sizePanel.add(widthField);
		sizePanel.add(new JLabel("Page height:"));
		sizePanel.add(heightField);
		overallPanel.add(sizePanel);
		overallPanel.add(makeRow("Dates:", viewButton, wholeButton));
		JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		typePanel.add(new JLabel("Image type:"));
		typePanel.add(typeCombo);
		overallPanel.add(typePanel);

		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				export();
			}
		});
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same steps as closing the window by its title bar: hide, then tell the window
				// manager.
				setVisible(false);
				ourGUI.getWindowManager().closeWindow();
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(exportButton);
		buttonPanel.add(closeButton);
		overallPanel.add(buttonPanel);
		JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		statusPanel.add(status);
		overallPanel.add(statusPanel);
		add(overallPanel);
		pack();
	}

	/** A labelled row of two radio buttons that form one group. */
	private JPanel makeRow(String label, JRadioButton first, JRadioButton second) {
		ButtonGroup group = new ButtonGroup();
		group.add(first);
		group.add(second);
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.add(new JLabel(label));
		row.add(first);
		row.add(second);
		return row;
	}

	/** The panel of the open file; CDgui sets it each time the dialog is shown. */
	public void setTimePanel(TimePanel tp) {
		timePanel = tp;
	}

	/** Shows the progress or result of an export; painted at once, as export runs on this thread. */
	public void setWorking(String s) {
		status.setText(s);
		status.paintImmediately(status.getVisibleRect());
	}

	/**
	 * Reads the options, asks for the file, gives it the extension of the image type and runs the
	 * export. Whatever goes wrong is reported and the program goes on.
	 */
	private void export() {
		try {
			// All four numbers are parsed before the chooser opens, so bad input fails before a
			// file is asked for.
			double scale = Double.parseDouble(scaleField.getText().trim());
			int dpi = Integer.parseInt(dpiField.getText().trim());
			int width = Integer.parseInt(widthField.getText().trim());
			int height = Integer.parseInt(heightField.getText().trim());
			String type = (String) typeCombo.getSelectedItem();

			if (currentExportDir.equals("")) {
				currentExportDir = System.getProperty("user.home");
			}
			JFileChooser expChooser = new JFileChooser(currentExportDir);
			expChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			expChooser.setDialogTitle("Export Image");
			// The filter and the proposed name "Export.<type>" both follow the chosen type, for
			// example "Export.png".
			expChooser.setFileFilter(new FileNameExtensionFilter(type + " images", type));
			expChooser.setSelectedFile(new File("Export." + type));
			// A cancelled chooser returns quietly and leaves the status text as it was.
			if (expChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = expChooser.getSelectedFile();
			currentExportDir = file.getParent();
			// Page files are named from the text around the dot, so the name must end in it.
			if (!file.getName().toLowerCase().endsWith("." + type)) {
				// Example: "plot" with type png becomes "plot.png". "plot.PNG" is kept as it is,
				// because the check ignores case.
				file = new File(file.getPath() + "." + type);
			}

			// The date range comes from CDgui, not from the panel: either the visible view or the
			// whole range, chosen by the same radio pair for both start and days.
			LocalDate start = viewButton.isSelected() ? ourGUI.getViewStartDate() : ourGUI.getRangeStart();
			int days = viewButton.isSelected() ? ourGUI.getViewRangeDays() : ourGUI.getRangeDays();
			// Each first button of a pair maps to the first enum constant of its option and the
			// second button to the other constant. dpi, scale, width and height are all passed on;
			// which of them takes effect depends on the Scaling given last.
			timePanel.export(singleButton.isSelected() ? TimePanel.Layout.SINGLE_IMAGE : TimePanel.Layout.MULTIPLE_HIGH,
					axisEveryButton.isSelected() ? TimePanel.XaxisPaging.EVERY_PAGE : TimePanel.XaxisPaging.ONLY_FIRST_PAGE,
					splitButton.isSelected() ? TimePanel.SplitRows.SPLIT : TimePanel.SplitRows.NO_SPLIT,
					dpi, scale, width, height, start, days, file, type,
					screenButton.isSelected() ? TimePanel.Scaling.SCREEN : TimePanel.Scaling.PRINTER);
		} catch (Throwable t) {
			// Catches Throwable, so parse errors and anything thrown during the export both end up
			// here. The status line and a message dialog show the error text, and the window stays
			// open.
			setWorking("Export failed");
			JOptionPane.showMessageDialog(this, "Export failed: " + t.getMessage());
		}
	}
}
