package dordaNex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * A named tag filter made of stages; each stage holds the tags it chooses.
 * <p>
 * The stage rule: an item is shown when it meets every stage. It meets a stage when it has at
 * least one of the stage's tags. A stage with no tags matches every item, so a filter with no
 * stages, or with empty stages only, shows everything.
 */
class Filter {
	/** The stored data of one stage. */
	static class Stage {
		private TagList tags;

		Stage(TagList tags) {
			this.tags = tags;
		}
		public TagList getTags() {
			return tags;
		}
		/** True when the stage is empty or the item has at least one of its tags. */
		public boolean matches(TagList itemTags) {
			if (tags.isEmpty()) {
				return true;
			}
			for (int i = 0; i < tags.getSize(); i++) {
				if (itemTags.tagExists(tags.getTagByIndex(i))) {
					return true;
				}
			}
			return false;
		}
	}

	private String name;
	private ArrayList<Stage> stages = new ArrayList<Stage>();

	Filter(String name) {
		this.name = name;
	}

	/** Reads a filter written by toJSON. */
	Filter(JSONObject obj) {
		name = obj.optString("name", "");
		JSONArray stageArray = obj.optJSONArray("stages");
		for (int i = 0; stageArray != null && i < stageArray.length(); i++) {
			JSONObject s = stageArray.optJSONObject(i);
			TagList tags = new TagList();
			JSONArray tagArray = s == null ? null : s.optJSONArray("tags");
			for (int j = 0; tagArray != null && j < tagArray.length(); j++) {
				tags.addTag(tagArray.optString(j, ""));
			}
			stages.add(new Stage(tags));
		}
	}

	public String getName() {
		return name;
	}
	public int getNumFilterStages() {
		return stages.size();
	}
	public Stage getFilterStageSaved(int idx) {
		return stages.get(idx);
	}
	public void addStage(Stage s) {
		stages.add(s);
	}
	/** True when an item with these tags meets every stage. */
	public boolean matches(TagList itemTags) {
		for (Stage s : stages) {
			if (!s.matches(itemTags)) {
				return false;
			}
		}
		return true;
	}

	/** Writes the filter as one array value: {"name", "stages": [{"tags": [...]}]}. */
	public void toJSON(JSONWriter w) {
		w.object().key("name").value(name).key("stages").array();
		for (Stage s : stages) {
			w.object().key("tags").array();
			for (String t : s.getTags().getTagsAsArray()) {
				w.value(t);
			}
			w.endArray().endObject();
		}
		w.endArray().endObject();
	}
}
