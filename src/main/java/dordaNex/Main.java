package dordaNex;

import javax.swing.SwingUtilities;

/**
 * Starts the program: CDgui builds and shows the main window on the Swing event thread.
 */
class Main {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(CDgui::new);
	}
}
