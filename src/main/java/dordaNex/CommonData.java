package dordaNex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * The base of events and connections: a name, a palette colour name and the metadata edited in
 * the MetaData tab of CommonEditor (tags, description, links), plus the open editor and the
 * filter's shown flag.
 */
abstract class CommonData {
	static enum EventType {TIMELINE, TIMELINE_EVENT, GENERAL_EVENT, UNTIMED}

	private String name;
	private String color;
	private TagList tags = new TagList();
	private String description = "";
	private ArrayList<Link> links = new ArrayList<Link>();
	private CommonEditor editor = null;
	/** False while the active filter hides this item. */
	private boolean shown = true;

	CommonData(String name, String color) {
		this.name = name;
		this.color = color;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public TagList getTags() {
		return tags;
	}
	public void setTags(TagList tags) {
		this.tags = tags;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public ArrayList<Link> getLinks() {
		return links;
	}
	public void setLinks(ArrayList<Link> links) {
		this.links = links;
	}
	public CommonEditor getEditor() {
		return editor;
	}
	public void setEditor(CommonEditor editor) {
		this.editor = editor;
	}
	public boolean isShown() {
		return shown;
	}
	public void setShown(boolean shown) {
		this.shown = shown;
	}

	/**
	 * Writes tags, description and links as keys into the object the caller has open.
	 */
	public void metaDataToJSON(JSONWriter writer, CDgui gui) {
		writer.key("tags").array();
		for (int i = 0; i < tags.getSize(); i++) {
			writer.value(tags.getTagByIndex(i));
		}
		writer.endArray();
		writer.key("description").value(description);
		writer.key("links").array();
		for (Link l : links) {
			writer.object().key("url").value(l.getURL()).key("text").value(l.getText()).endObject();
		}
		writer.endArray();
	}

	/**
	 * Reads the keys written by metaDataToJSON; missing keys leave the empty defaults.
	 */
	public void metaDataFromJSON(JSONObject obj) {
		JSONArray tagArray = obj.optJSONArray("tags");
		if (tagArray != null) {
			for (int i = 0; i < tagArray.length(); i++) {
				String tag = tagArray.optString(i, "");
				if (!tag.isEmpty() && !tags.tagExists(tag)) {
					tags.addTag(tag);
				}
			}
		}
		description = obj.optString("description", "");
		JSONArray linkArray = obj.optJSONArray("links");
		if (linkArray != null) {
			for (int i = 0; i < linkArray.length(); i++) {
				JSONObject l = linkArray.optJSONObject(i);
				if (l != null) {
					links.add(new Link(l.optString("url", ""), l.optString("text", "")));
				}
			}
		}
	}
}
