package dordaNex;

import org.json.JSONObject;

/**
 * The preferences of a file being imported. Only its palette is used: ImportSelector copies the
 * colours it needs from there.
 */
class PreferencesImport {
	private Palette palette = Palette.makeDefault();

	public Palette getPalette() {
		return palette;
	}
	/** Reads the palette of an import file's "preferences" object. */
	public void readJSON(JSONObject p) {
		palette = Preferences.readPalette(p, palette);
	}
}
