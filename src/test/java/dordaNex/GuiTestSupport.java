package dordaNex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a user does: menu commands go through CDgui.actionPerformed on the event
 * thread, and the file choosers and message dialogs they open are answered from the test thread.
 */
final class GuiTestSupport {
	static final File SAMPLE = new File("samples/history.json");
	private static final long TIMEOUT_MS = 10000;

	private GuiTestSupport() {
	}

	/** Starts the program and waits until the window system has shown its main window at its size. */
	static CDgui startGui() {
		CDgui gui = onEdt(CDgui::new);
		try {
			new java.awt.Robot().waitForIdle();
		} catch (java.awt.AWTException e) {
			throw new IllegalStateException(e);
		}
		return gui;
	}

	/** Runs the code on the event thread and waits for it. */
	static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static <T> T onEdt(Callable<T> c) {
		AtomicReference<T> result = new AtomicReference<>();
		onEdt(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Chooses a menu item; it runs later on the event thread, so modal dialogs can be answered. */
	static void menu(CDgui gui, String command) {
		SwingUtilities.invokeLater(() -> gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, command)));
	}

	/** Waits until the event thread has handled what is queued now. */
	static void idle() {
		onEdt(() -> { });
		onEdt(() -> { });
	}

	/** Waits for a showing window that holds a component of that class, and returns the component. */
	static <T extends Component> T waitFor(Class<T> type) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing()) {
						List<T> list = find(w, type);
						if (!list.isEmpty()) {
							return list.get(0);
						}
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			sleep(50);
		}
		throw new AssertionError("No window with a " + type.getSimpleName() + " appeared");
	}

	/**
	 * Waits for a showing window of that class. A window that is not active yet is activated, as
	 * the user's first click in it would.
	 */
	static <T extends Window> T waitForWindow(Class<T> type) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && type.isInstance(w)) {
						if (!w.isActive()) {
							w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_ACTIVATED));
						}
						return type.cast(w);
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			sleep(50);
		}
		throw new AssertionError("No " + type.getSimpleName() + " window appeared");
	}

	/** All components of that class inside the container, depth first. */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(find((Container) child, type));
			}
		}
		return result;
	}

	/** The button or check box with that text inside the container. */
	static javax.swing.AbstractButton button(Container c, String text) {
		return onEdt(() -> find(c, javax.swing.AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
				.findFirst().get());
	}

	/** Whether the status bar says the file has unsaved changes. */
	static boolean unsaved(CDgui gui) {
		return onEdt(() -> find(gui.getContentPane(), javax.swing.JLabel.class).stream()
				.anyMatch(l -> "Unsaved Changes".equals(l.getText())));
	}

	/** Answers the next file chooser with that file. */
	static void chooseFile(File f) {
		JFileChooser chooser = waitFor(JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
	}

	/** Answers the next option pane with that option (OK, YES or NO) and returns its message. */
	static String answer(int option) {
		JOptionPane pane = waitFor(JOptionPane.class);
		return onEdt(() -> {
			String msg = String.valueOf(pane.getMessage());
			pane.setValue(option);
			Window w = SwingUtilities.getWindowAncestor(pane);
			if (w instanceof JDialog) {
				w.setVisible(false);
			}
			return msg;
		});
	}

	/** Answers an option pane if one is showing now, else returns null. */
	static String answerIfShown(int option) {
		idle();
		boolean shown = onEdt(() -> java.util.Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && !find(w, JOptionPane.class).isEmpty()));
		return shown ? answer(option) : null;
	}

	/** File > Open File of that file, answering the chooser. */
	static void open(CDgui gui, File f) {
		menu(gui, "Open File ...");
		chooseFile(f);
		idle();
	}

	/** File > Save As to that file, answering the chooser and the result message. */
	static String saveAs(CDgui gui, File f) {
		boolean exists = f.exists();
		menu(gui, "Save As ...");
		chooseFile(f);
		if (exists) {
			answer(JOptionPane.YES_OPTION);
		}
		return answer(JOptionPane.OK_OPTION);
	}

	/** Paints the diagram once so the items get their drawn positions. */
	static void paint(CDgui gui) {
		onEdt(() -> {
			TimePanel tp = gui.getTimePanel();
			tp.paintImmediately(0, 0, tp.getWidth(), tp.getHeight());
		});
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
