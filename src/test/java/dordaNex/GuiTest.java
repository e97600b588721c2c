package dordaNex;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test of the running program: a new main window before each test, all windows closed after. */
abstract class GuiTest {
	protected CDgui gui;
	@TempDir
	protected Path tmp;

	@BeforeEach
	void startProgram() {
		gui = GuiTestSupport.startGui();
	}

	@AfterEach
	void closeAllWindows() {
		GuiTestSupport.onEdt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
