package dordaNex;

import java.util.ArrayList;

/**
 * An ordered list of tags: the tags of one item, or the master list of the file.
 */
class TagList {
	private ArrayList<String> tags = new ArrayList<String>();

	TagList() {
	}

	public void initialiseList() {
		tags.clear();
	}
	public boolean isEmpty() {
		return tags.isEmpty();
	}
	public int getSize() {
		return tags.size();
	}
	public String getTagByIndex(int idx) {
		return tags.get(idx);
	}
	public boolean tagExists(String tag) {
		return tags.contains(tag);
	}
	public void addTag(String tag) {
		tags.add(tag);
	}
	public void removeTagByName(String tag) {
		tags.remove(tag);
	}
	/** All tags joined by ", ". */
	public String getTagsAsString() {
		return String.join(", ", tags);
	}
	public TagList getCopyOfTags() {
		TagList copy = new TagList();
		copy.tags.addAll(tags);
		return copy;
	}
	public String[] getTagsAsArray() {
		return tags.toArray(new String[0]);
	}
}
