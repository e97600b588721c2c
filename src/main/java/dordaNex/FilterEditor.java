package dordaNex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * View > Filter: shows only the items with the chosen tags.
 * <p>
 * The filter is made of stages, each with its own tags chosen from the master tag list. The rule
 * is the one of {@link Filter}: an item is shown when it meets every stage, and it meets a stage
 * when it has at least one of the stage's tags; a stage with no tags matches every item. Every
 * event (timelines, timeline events, general and untimed events) and every connection is tested
 * on its own tags. Filter On applies the stages to the display, Filter Off shows everything again.
 * Filters can be saved under a name, loaded again and deleted; they are kept in
 * CDgui.getSavedFilterData() and written with the file.
 * <p>
 * The window is created once and only hides when closed. fileNewOpen resets it for each new or
 * opened file.
 */
class FilterEditor extends JFrame {
	private static final long serialVersionUID = 1L;
	/** The name of the empty filter that stands for "no filter". */
	private static final String OFF_NAME = "Off";
	private static final String UNNAMED = "Unnamed";
	private CDgui ourGUI;
	private JFrame filterFrame;
	/**
	 * The filter applied to the display. With the filter off it is an empty filter named "Off",
	 * which shows everything, so a filtered save always has a filter to name.
	 */
	private Filter activeFilter = new Filter(OFF_NAME);
	private boolean filterOn = false;

	private LineBorder panelsBorder = new LineBorder(Color.lightGray, 3);
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
	private JComboBox<String> savedCombo = new JComboBox<String>();
	private JButton loadButton = new JButton("Load");
	private JButton deleteButton = new JButton("Delete");
	private JTextField nameField = new JTextField(20);
	private JButton saveButton = new JButton("Save Filter");
	/** Holds one titled panel per stage, each with its tag selector. */
	private Box stagesBox = Box.createVerticalBox();
	private ArrayList<TagSelector> stageSelectors = new ArrayList<TagSelector>();
	private JButton addStageButton = new JButton("Add Stage");
	private JButton removeStageButton = new JButton("Remove Stage");
	private JCheckBox hideEmptyRowsBox = new JCheckBox("Hide empty rows");
	private JCheckBox hideConnectionsBox = new JCheckBox("Hide all connections");
	private JCheckBox hideCnNamesBox = new JCheckBox("Hide connection names");
	private JButton filterOnButton = new JButton("Filter On");
	private JButton filterOffButton = new JButton("Filter Off");
	private JButton closeButton = new JButton("Close");

	FilterEditor(CDgui gui) {
		ourGUI = gui;
		filterFrame = this;
		setTitle("Filter");
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		// The saved filters and the master tags change with each file and each edit, so the
		// choices are rebuilt whenever the window is shown or activated.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				updateChoices();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				updateChoices();
			}
		});

		JPanel savedPanel = new JPanel(flowLayoutLeft);
		savedPanel.setBorder(new TitledBorder(panelsBorder, "Saved Filters", TitledBorder.LEFT, TitledBorder.TOP));
		savedCombo.setToolTipText("The filters saved with this file");
		savedCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		loadButton.setToolTipText("Put the chosen saved filter into the stages below");
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Filter f = ourGUI.getSavedFilterData().getSavedFilterByName((String) savedCombo.getSelectedItem());
				if (f != null) {
					nameField.setText(f.getName());
					setStages(f);
				}
			}
		});
		deleteButton.setToolTipText("Delete the chosen saved filter");
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Filter f = ourGUI.getSavedFilterData().getSavedFilterByName((String) savedCombo.getSelectedItem());
				if (f != null) {
					ourGUI.getSavedFilterData().removeFilter(f);
					updateChoices();
					ourGUI.setFileSaved(false);
				}
			}
		});
		savedPanel.add(savedCombo);
		savedPanel.add(loadButton);
		savedPanel.add(deleteButton);

		JPanel namePanel = new JPanel(flowLayoutLeft);
		namePanel.setBorder(new TitledBorder(panelsBorder, "Filter Name", TitledBorder.LEFT, TitledBorder.TOP));
		nameField.setToolTipText("The name shown in the status bar and used to save the filter");
		saveButton.setToolTipText("Save the stages below under this name, replacing a saved filter of the same name");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = nameField.getText().trim();
				if (name.isEmpty()) {
					JOptionPane.showMessageDialog(filterFrame, "Filter: give the filter a name before saving it.");
					return;
				}
				SavedFilterData saved = ourGUI.getSavedFilterData();
				Filter old = saved.getSavedFilterByName(name);
				if (old != null) {
					saved.removeFilter(old);
				}
				saved.addFilter(makeFilter(name));
				updateChoices();
				savedCombo.setSelectedItem(name);
				ourGUI.setFileSaved(false);
			}
		});
		namePanel.add(nameField);
		namePanel.add(saveButton);

		JPanel stagesPanel = new JPanel(flowLayoutLeft);
		stagesPanel.setBorder(new TitledBorder(panelsBorder,
				"Stages: an item needs a tag of every stage",
				TitledBorder.LEFT, TitledBorder.TOP));
		stagesPanel.setToolTipText("An item is shown when it has at least one tag of each stage; "
				+ "a stage with no tag chosen matches all");
		stagesPanel.add(stagesBox);
		JPanel stageButtonPanel = new JPanel(flowLayoutLeft);
		addStageButton.setToolTipText("Add a stage: items must also have one of its tags");
		addStageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addStage(new TagList());
				packIfShown();
			}
		});
		removeStageButton.setToolTipText("Remove the last stage");
		removeStageButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// One stage always stays.
				if (stageSelectors.size() > 1) {
					stageSelectors.remove(stageSelectors.size() - 1);
					stagesBox.remove(stagesBox.getComponentCount() - 1);
					packIfShown();
				}
			}
		});
		stageButtonPanel.add(addStageButton);
		stageButtonPanel.add(removeStageButton);

		JPanel optionsPanel = new JPanel(flowLayoutLeft);
		optionsPanel.setBorder(new TitledBorder(panelsBorder, "Options", TitledBorder.LEFT, TitledBorder.TOP));
		hideEmptyRowsBox.setToolTipText("While the filter is on, rows with no shown item take no space");
		hideConnectionsBox.setToolTipText("Draw no connections");
		hideCnNamesBox.setToolTipText("Draw the connections without their names");
		ActionListener optionsListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshDiagram();
			}
		};
		hideEmptyRowsBox.addActionListener(optionsListener);
		hideConnectionsBox.addActionListener(optionsListener);
		hideCnNamesBox.addActionListener(optionsListener);
		optionsPanel.add(hideEmptyRowsBox);
		optionsPanel.add(hideConnectionsBox);
		optionsPanel.add(hideCnNamesBox);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		filterOnButton.setToolTipText("Show only the items that meet every stage");
		filterOnButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String name = nameField.getText().trim();
				activeFilter = makeFilter(name.isEmpty() ? UNNAMED : name);
				filterOn = true;
				refreshDiagram();
			}
		});
		filterOffButton.setToolTipText("Show all items again");
		filterOffButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				filterOn = false;
				activeFilter = new Filter(OFF_NAME);
				refreshDiagram();
			}
		});
		closeButton.setToolTipText("Close the window; the filter stays as it is");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				filterFrame.setVisible(false);
			}
		});
		buttonPanel.add(filterOnButton);
		buttonPanel.add(filterOffButton);
		buttonPanel.add(closeButton);

		Box overallPanel = Box.createVerticalBox();
		overallPanel.add(savedPanel);
		overallPanel.add(namePanel);
		overallPanel.add(stagesPanel);
		overallPanel.add(stageButtonPanel);
		overallPanel.add(optionsPanel);
		overallPanel.add(buttonPanel);
		add(overallPanel);
		setStages(null);
	}

	/** Back to no filter for a new or opened file; the saved filters of the old file go. */
	public void fileNewOpen() {
		filterOn = false;
		activeFilter = new Filter(OFF_NAME);
		hideEmptyRowsBox.setSelected(false);
		hideConnectionsBox.setSelected(false);
		hideCnNamesBox.setSelected(false);
		nameField.setText("");
		ourGUI.getSavedFilterData().clear();
		savedCombo.removeAllItems();
		setStages(null);
		ourGUI.setFilterStatus(null);
	}
	public boolean isFilterOn() {
		return filterOn;
	}
	public boolean isHideEmptyRows() {
		return hideEmptyRowsBox.isSelected();
	}
	public boolean isHideConnections() {
		return hideConnectionsBox.isSelected();
	}
	public boolean isHideCnNames() {
		return hideCnNamesBox.isSelected();
	}
	public Filter getActiveFilter() {
		return activeFilter;
	}

	/**
	 * Sets the shown state of every event, connection and row from the active filter, and the
	 * filter text of the status bar. With the filter off everything is shown. The caller repaints.
	 */
	public void doFilter() {
		EventData events = ourGUI.getInput().getEventData();
		for (int i = 0; i < events.getTotalNumberOfEvents(); i++) {
			Event ev = events.getEventByIndex(i);
			ev.setShown(!filterOn || activeFilter.matches(ev.getTags()));
		}
		ConnectionData connections = ourGUI.getInput().getConnections();
		for (int i = 0; i < connections.getNumberOfConnections(); i++) {
			Connection cn = connections.getConnection(i);
			cn.setShown(!filterOn || activeFilter.matches(cn.getTags()));
		}
		RowData rows = ourGUI.getRowData();
		for (int i = 0; i < rows.getSize(); i++) {
			Row row = rows.getRowByIndex(i);
			row.setShown(!(filterOn && isHideEmptyRows() && row.isRowFilteredEmpty()));
		}
		ourGUI.setFilterStatus(filterOn ? activeFilter.getName() : null);
	}

	/** Applies the filter and redraws the diagram, whose height changes with hidden rows. */
	private void refreshDiagram() {
		doFilter();
		ourGUI.getTimePanel().revalidate();
		ourGUI.getTimePanel().repaint();
	}

	/** A filter of that name from the tags now chosen in the stages. */
	private Filter makeFilter(String name) {
		Filter f = new Filter(name);
		for (TagSelector selector : stageSelectors) {
			f.addStage(new Filter.Stage(selector.getNewTagList()));
		}
		return f;
	}

	/** Shows the stages of that filter, or one empty stage for null or a filter without stages. */
	private void setStages(Filter f) {
		stageSelectors.clear();
		stagesBox.removeAll();
		if (f == null || f.getNumFilterStages() == 0) {
			addStage(new TagList());
		} else {
			for (int i = 0; i < f.getNumFilterStages(); i++) {
				// The selector may change the list it gets, so the saved filter keeps its own.
				addStage(f.getFilterStageSaved(i).getTags().getCopyOfTags());
			}
		}
		packIfShown();
	}

	private void addStage(TagList tags) {
		TagSelector selector = new TagSelector(ourGUI, tags, TagSelector.AllowDefine.NO_DEFINE);
		JPanel stagePanel = new JPanel(flowLayoutLeft);
		stagePanel.setBorder(new TitledBorder(panelsBorder, "Stage " + (stageSelectors.size() + 1),
				TitledBorder.LEFT, TitledBorder.TOP));
		stagePanel.add(selector);
		stageSelectors.add(selector);
		stagesBox.add(stagePanel);
	}

	private void packIfShown() {
		if (isShowing()) {
			pack();
		}
	}

	/** Rebuilds the saved filter names, keeping the choice, and the tags the stages offer. */
	private void updateChoices() {
		Object chosen = savedCombo.getSelectedItem();
		savedCombo.removeAllItems();
		SavedFilterData saved = ourGUI.getSavedFilterData();
		for (int i = 0; i < saved.getNumFilters(); i++) {
			savedCombo.addItem(saved.getSavedFilterByIndex(i).getName());
		}
		if (chosen != null) {
			savedCombo.setSelectedItem(chosen);
		}
		for (TagSelector selector : stageSelectors) {
			selector.updateAvailableTags();
		}
		// The window grows when the choices need more room, and keeps a size the user made larger.
		Dimension preferred = getPreferredSize();
		if (isShowing() && (preferred.width > getWidth() || preferred.height > getHeight())) {
			pack();
		}
	}
}
