package dordaNex;

import javax.swing.JPanel;

/**
 * Chooses the tags of an item from the master tag list.
 */
class TagSelector extends JPanel {
	private static final long serialVersionUID = 1L;

	static enum AllowDefine {DEFINE, NO_DEFINE}

	private TagList selected;

	TagSelector(CDgui gui, TagList selected, AllowDefine mode) {
		this.selected = selected;
	}
	public TagList getNewTagList() {
		return selected;
	}
	public void updateAvailableTags() {
	}
}
