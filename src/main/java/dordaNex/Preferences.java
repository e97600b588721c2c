package dordaNex;

import java.awt.Font;

import javax.swing.JFrame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;

/**
 * The settings window (Program > Preferences) and the store of every drawing, report and file
 * setting. TimePanel reads the getters on every paint. The settings are saved in the file.
 */
class Preferences extends JFrame {
	private static final long serialVersionUID = 1L;
	protected CDgui ourGUI;

	private int marginLeft, marginRight, marginTop, marginBottom, marginInner;
	private int rowMinYGap, rowMinXGap;
	private boolean showRowNos;
	private int timelineThickness;
	private boolean timelineShowAges;
	private float eventThickness;
	private boolean stackEvents;
	private TimePanel.Align eventAlign;
	private Font timeAxisFont, tlNameFont, tlAgeFont, tlSegmentFont, eventNameFont, titlesFont,
			rowLabelsFont, connectionFont, untimedNameFont;
	private boolean curveConnections;
	private double bezierCtrlX, bezierCtrlY;
	private int waveAmplitude, waveLength, helixAmplitude, helixPitch;
	private int arrowLength, arrowTail, arrowWidth;
	private float dotMark, dotGap, dashMark, dashGap, dotDashMark1, dotDashGap1, dotDashMark2, dotDashGap2;
	private boolean missingDescription, missingLinks, missingTags, missingCnName, missingEmptyRows, missingStats;
	private int missingCnTags;
	private boolean savePrefs, logToConsole;
	private String iconsPath = System.getProperty("user.home");
	private Palette palette;

	Preferences(CDgui mainGUI) {
		ourGUI = mainGUI;
		setTitle("Preferences");
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		resetToDefaults();
	}

	/**
	 * Every setting back to its default, with a new default palette. The icons folder belongs to
	 * this machine and is kept.
	 */
	public void resetToDefaults() {
		marginLeft = 50;
		marginRight = 50;
		marginTop = 20;
		marginBottom = 20;
		marginInner = 3;
		rowMinYGap = 5;
		rowMinXGap = 365;
		showRowNos = false;
		timelineThickness = 5;
		timelineShowAges = true;
		eventThickness = 1.0f;
		stackEvents = true;
		eventAlign = TimePanel.Align.CENTRE;
		timeAxisFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		tlNameFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
		tlAgeFont = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
		tlSegmentFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		eventNameFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		titlesFont = new Font(Font.SANS_SERIF, Font.BOLD, 16);
		rowLabelsFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		connectionFont = new Font(Font.SANS_SERIF, Font.ITALIC, 10);
		untimedNameFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		curveConnections = false;
		bezierCtrlX = 0.1;
		bezierCtrlY = 0.2;
		waveAmplitude = 5;
		waveLength = 10;
		helixAmplitude = 5;
		helixPitch = 10;
		arrowLength = 20;
		arrowTail = 5;
		arrowWidth = 6;
		dotMark = 1;
		dotGap = 3;
		dashMark = 6;
		dashGap = 4;
		dotDashMark1 = 1;
		dotDashGap1 = 3;
		dotDashMark2 = 6;
		dotDashGap2 = 3;
		missingDescription = true;
		missingLinks = true;
		missingTags = true;
		missingCnName = true;
		missingEmptyRows = true;
		missingStats = true;
		missingCnTags = 1;
		savePrefs = true;
		logToConsole = false;
		palette = Palette.makeDefault();
		updatePaletteAfterRead();
	}

	/**
	 * Called after the palette was changed from outside (file read, import): the window shows the
	 * palette again. The data is not changed.
	 */
	public void updatePaletteAfterRead() {
	}

	/** Writes the "preferences" object into the open root object. */
	public void toJSON(JSONWriter w) {
		w.key("preferences").object()
			.key("marginLeft").value(marginLeft).key("marginRight").value(marginRight)
			.key("marginTop").value(marginTop).key("marginBottom").value(marginBottom)
			.key("marginInner").value(marginInner)
			.key("rowMinXGap").value(rowMinXGap).key("rowMinYGap").value(rowMinYGap)
			.key("showRowNos").value(showRowNos)
			.key("timelineThickness").value(timelineThickness).key("timelineShowAges").value(timelineShowAges)
			.key("eventThickness").value(eventThickness).key("stackEvents").value(stackEvents)
			.key("eventAlign").value(eventAlign.name())
			.key("curveConnections").value(curveConnections)
			.key("bezierCtrlX").value(bezierCtrlX).key("bezierCtrlY").value(bezierCtrlY)
			.key("waveAmplitude").value(waveAmplitude).key("waveLength").value(waveLength)
			.key("helixAmplitude").value(helixAmplitude).key("helixPitch").value(helixPitch)
			.key("arrowLength").value(arrowLength).key("arrowTail").value(arrowTail)
			.key("arrowWidth").value(arrowWidth)
			.key("dotMark").value(dotMark).key("dotGap").value(dotGap)
			.key("dashMark").value(dashMark).key("dashGap").value(dashGap)
			.key("dotDashMark1").value(dotDashMark1).key("dotDashGap1").value(dotDashGap1)
			.key("dotDashMark2").value(dotDashMark2).key("dotDashGap2").value(dotDashGap2)
			.key("missingDescription").value(missingDescription).key("missingLinks").value(missingLinks)
			.key("missingTags").value(missingTags).key("missingCnName").value(missingCnName)
			.key("missingCnTags").value(missingCnTags).key("missingEmptyRows").value(missingEmptyRows)
			.key("missingStats").value(missingStats)
			.key("savePrefs").value(savePrefs).key("logToConsole").value(logToConsole)
			.key("iconsPath").value(iconsPath);
		fontToJSON(w, "timeAxisFont", timeAxisFont);
		fontToJSON(w, "tlNameFont", tlNameFont);
		fontToJSON(w, "tlAgeFont", tlAgeFont);
		fontToJSON(w, "tlSegmentFont", tlSegmentFont);
		fontToJSON(w, "eventNameFont", eventNameFont);
		fontToJSON(w, "titlesFont", titlesFont);
		fontToJSON(w, "rowLabelsFont", rowLabelsFont);
		fontToJSON(w, "connectionFont", connectionFont);
		fontToJSON(w, "untimedNameFont", untimedNameFont);
		w.key("palette");
		palette.toJSON(w);
		w.endObject();
	}

	private static void fontToJSON(JSONWriter w, String key, Font f) {
		w.key(key).object().key("name").value(f.getName()).key("style").value(f.getStyle())
			.key("size").value(f.getSize()).endObject();
	}

	/** Reads the "preferences" object; a missing key keeps the current value. */
	public void readJSON(JSONObject p) {
		marginLeft = p.optInt("marginLeft", marginLeft);
		marginRight = p.optInt("marginRight", marginRight);
		marginTop = p.optInt("marginTop", marginTop);
		marginBottom = p.optInt("marginBottom", marginBottom);
		marginInner = p.optInt("marginInner", marginInner);
		rowMinXGap = p.optInt("rowMinXGap", rowMinXGap);
		rowMinYGap = p.optInt("rowMinYGap", rowMinYGap);
		showRowNos = p.optBoolean("showRowNos", showRowNos);
		timelineThickness = p.optInt("timelineThickness", timelineThickness);
		timelineShowAges = p.optBoolean("timelineShowAges", timelineShowAges);
		eventThickness = p.optFloat("eventThickness", eventThickness);
		stackEvents = p.optBoolean("stackEvents", stackEvents);
		eventAlign = p.optEnum(TimePanel.Align.class, "eventAlign", eventAlign);
		curveConnections = p.optBoolean("curveConnections", curveConnections);
		bezierCtrlX = p.optDouble("bezierCtrlX", bezierCtrlX);
		bezierCtrlY = p.optDouble("bezierCtrlY", bezierCtrlY);
		waveAmplitude = p.optInt("waveAmplitude", waveAmplitude);
		waveLength = p.optInt("waveLength", waveLength);
		helixAmplitude = p.optInt("helixAmplitude", helixAmplitude);
		helixPitch = p.optInt("helixPitch", helixPitch);
		arrowLength = p.optInt("arrowLength", arrowLength);
		arrowTail = p.optInt("arrowTail", arrowTail);
		arrowWidth = p.optInt("arrowWidth", arrowWidth);
		dotMark = p.optFloat("dotMark", dotMark);
		dotGap = p.optFloat("dotGap", dotGap);
		dashMark = p.optFloat("dashMark", dashMark);
		dashGap = p.optFloat("dashGap", dashGap);
		dotDashMark1 = p.optFloat("dotDashMark1", dotDashMark1);
		dotDashGap1 = p.optFloat("dotDashGap1", dotDashGap1);
		dotDashMark2 = p.optFloat("dotDashMark2", dotDashMark2);
		dotDashGap2 = p.optFloat("dotDashGap2", dotDashGap2);
		missingDescription = p.optBoolean("missingDescription", missingDescription);
		missingLinks = p.optBoolean("missingLinks", missingLinks);
		missingTags = p.optBoolean("missingTags", missingTags);
		missingCnName = p.optBoolean("missingCnName", missingCnName);
		missingCnTags = p.optInt("missingCnTags", missingCnTags);
		missingEmptyRows = p.optBoolean("missingEmptyRows", missingEmptyRows);
		missingStats = p.optBoolean("missingStats", missingStats);
		savePrefs = p.optBoolean("savePrefs", savePrefs);
		logToConsole = p.optBoolean("logToConsole", logToConsole);
		iconsPath = p.optString("iconsPath", iconsPath);
		timeAxisFont = fontFromJSON(p, "timeAxisFont", timeAxisFont);
		tlNameFont = fontFromJSON(p, "tlNameFont", tlNameFont);
		tlAgeFont = fontFromJSON(p, "tlAgeFont", tlAgeFont);
		tlSegmentFont = fontFromJSON(p, "tlSegmentFont", tlSegmentFont);
		eventNameFont = fontFromJSON(p, "eventNameFont", eventNameFont);
		titlesFont = fontFromJSON(p, "titlesFont", titlesFont);
		rowLabelsFont = fontFromJSON(p, "rowLabelsFont", rowLabelsFont);
		connectionFont = fontFromJSON(p, "connectionFont", connectionFont);
		untimedNameFont = fontFromJSON(p, "untimedNameFont", untimedNameFont);
		palette = readPalette(p, palette);
	}

	/** The palette of a preferences object, or the given one when there is none or it is empty. */
	static Palette readPalette(JSONObject p, Palette current) {
		JSONArray array = p.optJSONArray("palette");
		if (array != null) {
			Palette read = Palette.fromJSON(array);
			if (read.getSize() > 0) {
				return read;
			}
		}
		return current;
	}

	private static Font fontFromJSON(JSONObject p, String key, Font current) {
		JSONObject f = p.optJSONObject(key);
		if (f == null) {
			return current;
		}
		return new Font(f.optString("name", current.getName()), f.optInt("style", current.getStyle()),
				f.optInt("size", current.getSize()));
	}

	public int getMarginLeft() {
		return marginLeft;
	}
	public int getMarginRight() {
		return marginRight;
	}
	public int getMarginTop() {
		return marginTop;
	}
	public int getMarginBottom() {
		return marginBottom;
	}
	public int getMarginInner() {
		return marginInner;
	}
	public int getRowMinYGap() {
		return rowMinYGap;
	}
	/** Days kept free between two events in a row. */
	public int getRowMinXGap() {
		return rowMinXGap;
	}
	public boolean getShowRowNosChoice() {
		return showRowNos;
	}
	public int getTimelineThickness() {
		return timelineThickness;
	}
	public boolean getTimelineShowAgesChoice() {
		return timelineShowAges;
	}
	public float getEventThickness() {
		return eventThickness;
	}
	public boolean getStackEvents() {
		return stackEvents;
	}
	public TimePanel.Align getEventAlign() {
		return eventAlign;
	}
	public Font getTimeAxisFont() {
		return timeAxisFont;
	}
	public Font getTlNameFont() {
		return tlNameFont;
	}
	public Font getTlAgeFont() {
		return tlAgeFont;
	}
	public Font getTlSegmentFont() {
		return tlSegmentFont;
	}
	public Font getEventNameFont() {
		return eventNameFont;
	}
	public Font getTitlesFont() {
		return titlesFont;
	}
	public Font getRowLabelsFont() {
		return rowLabelsFont;
	}
	public Font getConnectionFont() {
		return connectionFont;
	}
	public Font getUntimedNameFont() {
		return untimedNameFont;
	}
	public boolean getCurveConnectionsChoice() {
		return curveConnections;
	}
	public double getBezierCtrlX() {
		return bezierCtrlX;
	}
	public double getBezierCtrlY() {
		return bezierCtrlY;
	}
	public int getWaveAmplitude() {
		return waveAmplitude;
	}
	public int getWaveLength() {
		return waveLength;
	}
	public int getHelixAmplitude() {
		return helixAmplitude;
	}
	public int getHelixPitch() {
		return helixPitch;
	}
	public int getArrowLength() {
		return arrowLength;
	}
	public int getArrowTail() {
		return arrowTail;
	}
	/** Half the width of an arrow head. */
	public int getArrowWidth() {
		return arrowWidth;
	}
	public float getNewDotMark() {
		return dotMark;
	}
	public float getNewDotGap() {
		return dotGap;
	}
	public float getNewDashMark() {
		return dashMark;
	}
	public float getNewDashGap() {
		return dashGap;
	}
	public float getNewDotDashMark1() {
		return dotDashMark1;
	}
	public float getNewDotDashGap1() {
		return dotDashGap1;
	}
	public float getNewDotDashMark2() {
		return dotDashMark2;
	}
	public float getNewDotDashGap2() {
		return dotDashGap2;
	}
	public boolean getMissingDescription() {
		return missingDescription;
	}
	public boolean getMissingLinks() {
		return missingLinks;
	}
	public boolean getMissingTags() {
		return missingTags;
	}
	public boolean getMissingCnName() {
		return missingCnName;
	}
	/** Connections with fewer tags than this are reported; 0 reports none. */
	public int getMissingCnTags() {
		return missingCnTags;
	}
	public boolean getMissingEmptyRows() {
		return missingEmptyRows;
	}
	public boolean getMissingStats() {
		return missingStats;
	}
	public boolean getSavePrefsChoice() {
		return savePrefs;
	}
	public boolean getLogToConsole() {
		return logToConsole;
	}
	public String getIconsPath() {
		return iconsPath;
	}
	public void setIconsPath(String path) {
		iconsPath = path;
	}
	public Palette getPalette() {
		return palette;
	}
}
