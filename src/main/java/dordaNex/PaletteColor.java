/*
 * Holds one palette entry: a name with a colour that setColor can replace in place while the name
 * stays fixed.
 */
package dordaNex;

import java.awt.Color;

/**
 * One named colour of a palette.
 */
class PaletteColor {
	private String name;
	private Color color;

	PaletteColor(String name, Color color) {
		this.name = name;
		this.color = color;
	}
	public String getName() {
		return name;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
}
