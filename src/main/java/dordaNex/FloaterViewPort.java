package dordaNex;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JViewport;

/**
 * The viewport of the diagram. It draws the year lines over the scrolled content, fixed in the
 * view, since the time panel does not draw them on screen.
 */
class FloaterViewPort extends JViewport {
	private static final long serialVersionUID = 1L;
	private final CDgui gui;
	private final TimePanel panel;

	FloaterViewPort(CDgui gui, TimePanel panel) {
		this.gui = gui;
		this.panel = panel;
		// Blitting would copy the floating lines while scrolling.
		setScrollMode(SIMPLE_SCROLL_MODE);
		setBackground(panel.getGraphicBackground());
	}

	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		int width = gui.getTimeScrollPane().getWidth() - gui.getVerticalScrollbar().getWidth();
		Graphics2D g2 = (Graphics2D) g.create();
		panel.drawYearLines(g2, gui.getViewStartDate(), gui.getViewEndDate(), width, getHeight(),
				TimePanel.BottomMargin.NO_MARGIN);
		g2.dispose();
	}
}
