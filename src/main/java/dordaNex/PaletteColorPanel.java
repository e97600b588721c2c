package dordaNex;

import javax.swing.JPanel;

/**
 * Chooses one colour of the palette.
 */
class PaletteColorPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private Palette palette;
	private String selected;

	PaletteColorPanel(Palette palette, String selectedColorName) {
		this.palette = palette;
		selected = selectedColorName;
	}
	public PaletteColor getSelectedPaletteColor() {
		PaletteColor pc = palette.getPaletteColorByName(selected);
		return pc != null ? pc : new PaletteColor(selected, palette.getColorByName(selected));
	}
	public String getSelectedColorName() {
		return selected;
	}
	public void updatePaletteTable(Palette palette, boolean reselect, String colorName) {
		this.palette = palette;
		if (reselect) {
			selected = colorName;
		}
	}
}
