package dordaNex;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The date axis under the diagram. Its height is the one TimePanel measured on its last paint.
 */
class XAxisPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final CDgui gui;
	private final TimePanel panel;

	XAxisPanel(CDgui gui, TimePanel panel) {
		this.gui = gui;
		this.panel = panel;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(super.getPreferredSize().width,
				panel.getXaxisHeight() + gui.getPreferences().getMarginBottom());
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(panel.getGraphicBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		if (panel.getXaxisHeight() == 0) {
			return; // the time panel has not measured the axis yet
		}
		String[] ticks = panel.createXAxis(gui.getViewStartDate(), gui.getViewEndDate());
		int width = gui.getTimeScrollPane().getWidth() - gui.getVerticalScrollbar().getWidth();
		panel.drawXAxis(g2, ticks, width, getHeight(), TimePanel.BottomMargin.MARGIN);
	}
}
