package dordaNex;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Rectangle2D;

/**
 * Places the editor and dialog windows on the screen of the main window and shows them.
 * Cascaded windows are offset by the number of cascaded windows open; each one calls
 * closeWindow when it closes.
 */
class WindowManager {
	static enum ScreenSide {TOP_RIGHT, BOTTOM_RIGHT, CASCADE_TR, CASCADE_TL}

	/** Offset between two cascaded windows, across and down. */
	private static final int CASCADE_STEP = 30;
	private final CDgui main;
	private int cascaded = 0;

	WindowManager(CDgui main) {
		this.main = main;
	}

	/** Full bounds of the screen that shows the main window. */
	public Rectangle2D getCurrentScreenBounds() {
		return main.getGraphicsConfiguration().getBounds();
	}

	/** Places the window on that side of the screen, then shows it in front. */
	public void positionWindow(Window w, ScreenSide side) {
		if (w.getWidth() == 0 || w.getHeight() == 0) {
			w.pack();
		}
		Rectangle screen = main.getGraphicsConfiguration().getBounds();
		int width = Math.min(w.getWidth(), screen.width);
		int height = Math.min(w.getHeight(), screen.height);
		int x, y;
		switch (side) {
		case TOP_RIGHT:
			x = screen.x + screen.width - width;
			y = screen.y;
			break;
		case BOTTOM_RIGHT:
			x = screen.x + screen.width - width;
			y = screen.y + screen.height - height;
			break;
		default:
			// Each cascaded window starts one step further in and down; the offset wraps so the
			// window stays on screen.
			int maxX = Math.max(screen.width - width, 1);
			int maxY = Math.max(screen.height - height, 1);
			int offsetX = (cascaded * CASCADE_STEP) % maxX;
			int offsetY = (cascaded * CASCADE_STEP) % maxY;
			x = side == ScreenSide.CASCADE_TL ? screen.x + offsetX : screen.x + screen.width - width - offsetX;
			y = screen.y + offsetY;
			cascaded++;
			break;
		}
		w.setLocation(x, y);
		w.setVisible(true);
		w.toFront();
	}

	/** One cascaded window has closed. */
	public void closeWindow() {
		if (cascaded > 0) {
			cascaded--;
		}
	}

	/** All cascaded windows are gone (New or Open). */
	public void resetWindows() {
		cascaded = 0;
	}
}
