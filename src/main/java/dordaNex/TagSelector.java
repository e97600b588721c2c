package dordaNex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Chooses the tags of an item from the master tag list: one check box per tag, ticked when the
 * item has it. With DEFINE the user may also type a new tag, which joins the master list and is
 * ticked.
 */
class TagSelector extends JPanel {
	private static final long serialVersionUID = 1L;

	/** DEFINE lets the user add new tags to the master list; NO_DEFINE only chooses. */
	static enum AllowDefine {DEFINE, NO_DEFINE}

	private CDgui ourGUI;
	/** The tags ticked now; the caller's copy, changed in place. */
	private TagList selectedTags;
	private JPanel tagsBoxPanel = new JPanel(new GridLayout(0, 4));
	private JTextField newTagField = new JTextField(15);
	private JButton newTagButton = new JButton("Add Tag");

	/**
	 * @param gui      main window, holding the master tag list
	 * @param selected the item's tags (a copy), ticked at first
	 * @param mode     whether new tags may be defined
	 */
	TagSelector(CDgui gui, TagList selected, AllowDefine mode) {
		super(new BorderLayout());
		ourGUI = gui;
		selectedTags = selected;
		setBorder(new TitledBorder(new LineBorder(Color.lightGray, 3), "Tags", TitledBorder.LEFT,
				TitledBorder.TOP));
		// The boxes fill the grid from the top of the scroll area.
		JPanel tagsTopPanel = new JPanel(new BorderLayout());
		tagsTopPanel.add(tagsBoxPanel, BorderLayout.PAGE_START);
		JScrollPane tagsScroll = new JScrollPane(tagsTopPanel);
		tagsScroll.setPreferredSize(new Dimension(500, 100));
		add(tagsScroll, BorderLayout.CENTER);
		if (mode == AllowDefine.DEFINE) {
			JPanel newTagPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			newTagPanel.add(new JLabel("New tag:"));
			newTagField.setToolTipText("Type a new tag, then Add Tag or Enter, to define and select it");
			newTagPanel.add(newTagField);
			newTagPanel.add(newTagButton);
			ActionListener defineTag = e -> defineNewTag();
			newTagField.addActionListener(defineTag);
			newTagButton.addActionListener(defineTag);
			add(newTagPanel, BorderLayout.PAGE_END);
		}
		updateAvailableTags();
	}

	/**
	 * Adds the typed tag to the master list if it is new there, and selects it.
	 */
	private void defineNewTag() {
		String tag = newTagField.getText().trim();
		if (tag.isEmpty()) {
			return;
		}
		TagList masterTags = ourGUI.getMasterTags();
		if (!masterTags.tagExists(tag)) {
			masterTags.addTag(tag);
		}
		if (!selectedTags.tagExists(tag)) {
			selectedTags.addTag(tag);
		}
		newTagField.setText("");
		updateAvailableTags();
	}

	/** The ticked tags, as a new list. */
	public TagList getNewTagList() {
		return selectedTags.getCopyOfTags();
	}

	/**
	 * Rebuilds the check boxes from the master list, which other windows may have added to,
	 * keeping the ticks.
	 */
	public void updateAvailableTags() {
		tagsBoxPanel.removeAll();
		TagList masterTags = ourGUI.getMasterTags();
		for (int i = 0; i < masterTags.getSize(); i++) {
			addTagBox(masterTags.getTagByIndex(i));
		}
		tagsBoxPanel.revalidate();
		tagsBoxPanel.repaint();
	}

	private void addTagBox(String tag) {
		JCheckBox tagBox = new JCheckBox(tag, selectedTags.tagExists(tag));
		tagBox.addItemListener(e -> {
			if (tagBox.isSelected()) {
				if (!selectedTags.tagExists(tag)) {
					selectedTags.addTag(tag);
				}
			} else {
				selectedTags.removeTagByName(tag);
			}
		});
		tagsBoxPanel.add(tagBox);
	}
}
