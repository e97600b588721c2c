package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Edits one segment of a timeline: its text, the line it is drawn on under the timeline, its
 * four dates and its four colours. A new segment joins its timeline on OK or Apply.
 */
class SegmentEditor extends JFrame {
	private static final long serialVersionUID = 1L;
	private CDgui ourGUI;
	private Segment ourSg;
	private Event ourTimeline;
	private TimePanel ourTimePanel;
	private CommonEditor.NewObject isNew;
	private LineBorder panelsBorder = new LineBorder(Color.lightGray, 3);

	JTextField textField = new JTextField(30);
	JSpinner lineField;
	/** Early start, late start, early end, late end. */
	JTextField[] dateFields = {new JTextField(12), new JTextField(12), new JTextField(12), new JTextField(12)};
	/** Text, inner fill, uncertain start and uncertain end. */
	PaletteColorPanel[] colorPanels = new PaletteColorPanel[4];

	JButton buttonOK = new JButton("OK");
	JButton buttonCancel = new JButton("Cancel");
	JButton buttonDelete = new JButton("Delete");
	JButton buttonApply = new JButton("Apply");

	/**
	 * @param mainGUI   main window
	 * @param sg        the segment
	 * @param timeline  its timeline
	 * @param timePanel the diagram
	 * @param isNewSg   NEW if the segment is not yet in the timeline's list
	 */
	SegmentEditor(CDgui mainGUI, Segment sg, Event timeline, TimePanel timePanel, CommonEditor.NewObject isNewSg) {
		ourGUI = mainGUI;
		ourSg = sg;
		ourTimeline = timeline;
		ourTimePanel = timePanel;
		isNew = isNewSg;
		sg.setEditor(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Palette palette = ourGUI.getPreferences().getPalette();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				ourSg.setEditor(null);
				ourGUI.getWindowManager().closeWindow();
			}

			@Override
			public void windowActivated(WindowEvent wa) {
				// The palette may have been edited in the preferences meanwhile.
				for (PaletteColorPanel p : colorPanels) {
					p.updatePaletteTable(ourGUI.getPreferences().getPalette(), true, p.getSelectedColorName());
				}
				setTitle("Segment Editor: " + ourTimeline.getName() + "-" + ourSg.getText());
				revalidate();
			}
		});

		Box mainPanel = Box.createVerticalBox();
		JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		textPanel.setBorder(new TitledBorder(panelsBorder, "Text", TitledBorder.LEFT, TitledBorder.TOP));
		textField.setText(sg.getText());
		textField.setToolTipText("The text shown on the segment");
		lineField = new JSpinner(new SpinnerNumberModel(Integer.valueOf(Math.max(sg.getLine(), 1)),
				Integer.valueOf(1), null, Integer.valueOf(1)));
		lineField.setToolTipText("The line under the timeline; line 1 touches it");
		textPanel.add(textField);
		textPanel.add(new JLabel("Line:"));
		textPanel.add(lineField);
		mainPanel.add(textPanel);

		mainPanel.add(EventEditor.datesPanel(dateFields, sg.getDates(), panelsBorder, this));

		String[] colors = {sg.getColorFG(), sg.getColorInner(), sg.getColorOuterStart(), sg.getColorOuterEnd()};
		String[] colorTitles = {"Text Colour", "Inner Colour", "Uncertain Start Colour", "Uncertain End Colour"};
		JPanel colorsPanel = new JPanel(new GridLayout(2, 2));
		for (int i = 0; i < 4; i++) {
			colorPanels[i] = new PaletteColorPanel(palette, colors[i]);
			JPanel titled = new JPanel(new BorderLayout());
			titled.setBorder(new TitledBorder(panelsBorder, colorTitles[i], TitledBorder.LEFT, TitledBorder.TOP));
			titled.add(colorPanels[i], BorderLayout.CENTER);
			colorsPanel.add(titled);
		}
		mainPanel.add(colorsPanel);

		buttonOK.setToolTipText("Apply the edits and close the window");
		buttonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ok) {
				if (okApply()) {
					dispose();
					ourSg.setEditor(null);
					ourGUI.getWindowManager().closeWindow();
				}
			}
		});
		buttonApply.setToolTipText("Apply the edits and keep the window open");
		buttonApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ap) {
				if (okApply()) {
					buttonDelete.setEnabled(true);
					setTitle("Segment Editor: " + ourTimeline.getName() + "-" + ourSg.getText());
				}
			}
		});
		buttonCancel.setToolTipText("Cancel the edits");
		buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent c) {
				dispose();
				ourSg.setEditor(null);
				ourGUI.getWindowManager().closeWindow();
			}
		});
		buttonDelete.setToolTipText("Delete this segment");
		// A new segment is not in the timeline yet, so there is nothing to delete.
		buttonDelete.setEnabled(!isNew.equals(CommonEditor.NewObject.NEW));
		buttonDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent del) {
				if (ourTimeline.getTlSegmentList() != null) {
					ourTimeline.getTlSegmentList().removeSegment(ourSg);
				}
				dispose();
				ourSg.setEditor(null);
				ourGUI.getWindowManager().closeWindow();
				segmentsChanged();
			}
		});

		JPanel okPanel = new JPanel();
		okPanel.add(buttonOK);
		okPanel.add(buttonCancel);
		okPanel.add(buttonDelete);
		okPanel.add(buttonApply);
		setLayout(new BorderLayout());
		add(new JScrollPane(mainPanel), BorderLayout.CENTER);
		add(okPanel, BorderLayout.PAGE_END);
		setTitle("Segment Editor: " + timeline.getName() + "-" + sg.getText());
		pack();
		toFront();
	}

	/**
	 * Checks the edits and, with no error, writes them into the segment; a new segment joins its
	 * timeline. On an error it shows them and changes nothing.
	 *
	 * @return true when the edits were made
	 */
	private boolean okApply() {
		LocalDate[] newDates = new LocalDate[4];
		String errors = EventEditor.readDates(dateFields, newDates, true, "Segment Editor");
		if (!errors.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please correct the following errors or cancel the edit:" + errors);
			return false;
		}
		ourSg.setText(textField.getText());
		ourSg.setLine((Integer) lineField.getValue());
		ourSg.setDates(new Dates(newDates[0], newDates[1], newDates[2], newDates[3]));
		ourSg.setColorFG(colorPanels[0].getSelectedPaletteColor().getName());
		ourSg.setColorInner(colorPanels[1].getSelectedPaletteColor().getName());
		ourSg.setColorOuterStart(colorPanels[2].getSelectedPaletteColor().getName());
		ourSg.setColorOuterEnd(colorPanels[3].getSelectedPaletteColor().getName());
		if (isNew.equals(CommonEditor.NewObject.NEW)) {
			if (ourTimeline.getTlSegmentList() == null) {
				ourTimeline.setTlSegmentList(new SegmentList());
			}
			ourTimeline.getTlSegmentList().addSegment(ourSg);
			isNew = CommonEditor.NewObject.EXISTING;
		}
		segmentsChanged();
		return true;
	}

	/** Marks the file changed, redraws, and refreshes the timeline editor's segment list. */
	private void segmentsChanged() {
		ourGUI.setFileSaved(false);
		ourGUI.setRange();
		ourGUI.panLimits();
		ourTimePanel.repaint();
		if (ourTimeline.getEditor() instanceof EventEditor) {
			((EventEditor) ourTimeline.getEditor()).updateSegmentList();
		}
	}
}
