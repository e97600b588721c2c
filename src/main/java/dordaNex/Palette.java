package dordaNex;

import java.awt.Color;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * An ordered list of named colours. Items keep colour names; index 0 is the colour of new items.
 */
class Palette {
	private ArrayList<PaletteColor> colors = new ArrayList<PaletteColor>();

	/** The palette of a new file. */
	static Palette makeDefault() {
		Palette p = new Palette();
		p.addColorToPalette(new PaletteColor("Black", Utils.defaultColor));
		p.addColorToPalette(new PaletteColor("White", Color.WHITE));
		p.addColorToPalette(new PaletteColor("Grey", Color.GRAY));
		p.addColorToPalette(new PaletteColor("Red", new Color(0xffc00000, true)));
		p.addColorToPalette(new PaletteColor("Green", new Color(0xff008000, true)));
		p.addColorToPalette(new PaletteColor("Blue", new Color(0xff0040c0, true)));
		p.addColorToPalette(new PaletteColor("Yellow", new Color(0xffffd700, true)));
		p.addColorToPalette(new PaletteColor("Orange", new Color(0xffff8c00, true)));
		return p;
	}

	public int getSize() {
		return colors.size();
	}
	public String getColorName(int idx) {
		return colors.get(idx).getName();
	}
	/** The colour of that name, or the default colour for an unknown name. */
	public Color getColorByName(String name) {
		PaletteColor pc = getPaletteColorByName(name);
		return pc == null ? Utils.defaultColor : pc.getColor();
	}
	public boolean paletteColorExists(String name) {
		return getPaletteColorByName(name) != null;
	}
	public PaletteColor getPaletteColorByName(String name) {
		for (PaletteColor pc : colors) {
			if (pc.getName().equals(name)) {
				return pc;
			}
		}
		return null;
	}
	/** Appends the colour; null is ignored. */
	public void addColorToPalette(PaletteColor pc) {
		if (pc != null) {
			colors.add(pc);
		}
	}

	/** Writes the palette as an array value: [{"name", "colour"}...]. */
	void toJSON(JSONWriter writer) {
		writer.array();
		for (PaletteColor pc : colors) {
			writer.object().key("name").value(pc.getName())
				.key("colour").value(Utils.stringFromColor(pc.getColor())).endObject();
		}
		writer.endArray();
	}

	/** Reads a palette array; entries without a name or with a bad colour are skipped. */
	static Palette fromJSON(JSONArray array) {
		Palette p = new Palette();
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.optJSONObject(i);
			if (entry == null) {
				continue;
			}
			String name = entry.optString("name", "");
			Color c = Utils.colorFromString(entry.optString("colour", ""));
			if (!name.isEmpty() && c != null && !p.paletteColorExists(name)) {
				p.addColorToPalette(new PaletteColor(name, c));
			}
		}
		return p;
	}
}
