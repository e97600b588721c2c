package dordaNex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icon drawn for timeline and general events that have none: a small filled circle, made in
 * code so it needs no resource.
 */
class DefaultImageIcon {
	private static final int SIZE = 12;
	private final ImageIcon icon;

	DefaultImageIcon() {
		BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.DARK_GRAY);
		g.fillOval(1, 1, SIZE - 2, SIZE - 2);
		g.dispose();
		icon = new ImageIcon(img);
	}
	public ImageIcon getImageIcon() {
		return icon;
	}
}
