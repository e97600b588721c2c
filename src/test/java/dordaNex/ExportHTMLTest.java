/*
 * GUI tests of the HTML export. Each one opens SAMPLE, picks a folder through the export window's
 * Choose button and the file chooser, may tick the first checkbox for subfolders, presses Export
 * and reads the written files. pagesWithWorkingLinks walks the output and resolves every local
 * href and src, including anchors. Other tests check that the folder choice is stored in the saved
 * data file, that a failed write is reported, and the naming rule of ExportHTML.fileName.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The jobs of File > Export HTML, and the rules for the names of the item pages. */
class ExportHTMLTest extends GuiTest {

	private ExportHTML showDialog() {
		menu(gui, "Export HTML ...");
		return waitForWindow(ExportHTML.class);
	}

	/**
	 * Takes the first button whose text matches exactly. It is clicked later on the event thread,
	 * so a dialog it opens can be answered.
	 */
	private void click(ExportHTML win, String text) {
		JButton b = find(win, JButton.class).stream().filter(x -> x.getText().equals(text)).findFirst().get();
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Opens the export window and chooses the folder there, and ticks the subfolder box when asked. */
	private ExportHTML choose(File dir, boolean subdirs) {
		ExportHTML win = showDialog();
		click(win, "Choose ...");
		chooseFile(dir);
		idle();
		if (subdirs) {
			// The first checkbox of the window is the subfolder choice.
			onEdt(() -> find(win, JCheckBox.class).get(0).doClick());
		}
		return win;
	}

	private ExportHTML exportTo(File dir, boolean subdirs) {
		ExportHTML win = choose(dir, subdirs);
		click(win, "Export");
		idle();
		return win;
	}

	private static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** All pages written; each link and image of them leads to a file that exists, and to its anchor. */
	private static List<Path> pagesWithWorkingLinks(Path root) throws IOException {
		List<Path> pages;
		try (Stream<Path> s = Files.walk(root)) {
			pages = s.filter(p -> p.toString().endsWith(".html")).collect(Collectors.toList());
		}
		// Captures the quoted value of each href or src attribute.
		Pattern ref = Pattern.compile("(?:href|src)=\"([^\"]*)\"");
		for (Path page : pages) {
			Matcher m = ref.matcher(read(page));
			while (m.find()) {
				String r = m.group(1);
				// https links point outside the export and are skipped.
				if (r.startsWith("https:")) {
					continue;
				}
				// Splits at the first '#'. "Mill_Company.html#x" gives a file and an anchor, while
				// "#x" has an empty file part and so refers to the page itself.
				String[] parts = r.split("#", 2);
				Path target = parts[0].isEmpty() ? page : page.getParent().resolve(parts[0]).normalize();
				assertTrue(Files.isRegularFile(target), page + " links " + r);
				if (parts.length > 1) {
					// The anchor must appear as name="..." in the target page.
					assertTrue(read(target).contains("name=\"" + parts[1] + "\""), page + " links " + r);
				}
			}
		}
		return pages;
	}

	@Test
	void exportIntoAnEmptyFolderWritesIndexDiagramAndEveryItemWithLinksThatWork() throws Exception {
		open(gui, SAMPLE);
		File dir = tmp.resolve("site").toFile();
		dir.mkdir();
		ExportHTML win = exportTo(dir, false);
		String index = read(dir.toPath().resolve("index.html"));
		assertTrue(index.contains("A small invented history of a river town."));
		assertTrue(index.contains("Dates are approximate."));
		assertTrue(index.contains("<img src=\"diagram.png\""));
		assertTrue(ImageIO.read(new File(dir, "diagram.png")).getWidth() > 100);
		assertTrue(find(win, JLabel.class).stream().anyMatch(l -> l.getText().startsWith("Export done")));

		// index and one page per item, timeline events being sections of their timeline's page
		List<Path> pages = pagesWithWorkingLinks(dir.toPath());
		// One index, six pages for the eight events minus their two timeline events, and two pages
		// for the connections.
		assertEquals(1 + 6 + 2, pages.size());
		String all = pages.stream().map(ExportHTMLTest::read).collect(Collectors.joining());
		EventData events = gui.getInput().getEventData();
		for (int i = 0; i < events.getTotalNumberOfEvents(); i++) {
			Event ev = events.getEventByIndex(i);
			assertTrue(index.contains(">" + ev.getName() + "</a>"), ev.getName());
			assertTrue(all.contains(ev.getDescription()));
			// The Tags line is only required when the event has tags.
			assertTrue(all.contains("Tags: " + ev.getTags().getTagsAsString()) || ev.getTags().isEmpty());
			if (ev.getDates().getEarlyStartDate() != null) {
				assertTrue(all.contains("Early start: " + Utils.dayFormatterOut.format(ev.getDates().getEarlyStartDate())));
			}
			for (Link l : ev.getLinks()) {
				assertTrue(all.contains(Utils.makeExtLink(l.getURL(), l.getText())));
			}
		}
		for (Connection cn : gui.getInput().getConnections().getConnections()) {
			assertTrue(index.contains(cn.getNiceID()));
			if (cn.getDates().getSrcEarlyDate() != null) {
				assertTrue(all.contains("Source early: " + Utils.dayFormatterOut.format(cn.getDates().getSrcEarlyDate())));
			}
		}
		assertTrue(all.contains("Flour went out by train."));
		assertTrue(all.contains("<h3>Expansion</h3>\nEarly start: 1851-01-01 AD"));
	}

	@Test
	void withSubfoldersTheImageGoesIntoImagesAndTheItemPagesIntoPages() throws Exception {
		open(gui, SAMPLE);
		File dir = tmp.toFile();
		exportTo(dir, true);
		assertTrue(new File(dir, "images/diagram.png").isFile());
		assertTrue(new File(dir, "pages/Mill_Company.html").isFile());
		List<Path> pages = pagesWithWorkingLinks(tmp);
		// The same nine pages as a flat export.
		assertEquals(9, pages.size());
		for (Path p : pages) {
			// index.html stays in the chosen folder, and every item page goes into pages.
			assertEquals(p.getFileName().toString().equals("index.html") ? tmp : tmp.resolve("pages"), p.getParent());
		}
		assertFalse(new File(dir, "diagram.png").exists());
	}

	@Test
	void folderAndSubfolderChoiceAreSavedAndComeBackOnReopenWhileNewFileResetsThem() {
		open(gui, SAMPLE);
		File dir = tmp.resolve("web").toFile();
		dir.mkdir();
		ExportHTML win = choose(dir, true);
		File out = tmp.resolve("saved.json").toFile();
		// by hand: saveAs may see the new file already written and wait for an overwrite question
		menu(gui, "Save As ...");
		chooseFile(out);
		assertEquals("Output File: Data written to file", answer(JOptionPane.OK_OPTION));

		menu(gui, "New File ...");
		idle();
		win = showDialog();
		// New File resets the folder to the home directory and clears the subfolder tick.
		assertEquals(System.getProperty("user.home"), find(win, JTextField.class).get(0).getText());
		assertFalse(find(win, JCheckBox.class).get(0).isSelected());

		open(gui, out);
		win = showDialog();
		// Reopening the saved file brings back the absolute folder path and the tick.
		assertEquals(dir.getAbsolutePath(), find(win, JTextField.class).get(0).getText());
		assertTrue(find(win, JCheckBox.class).get(0).isSelected());
	}

	@Test
	void aFolderThatCannotBeWrittenGivesAMessageAndTheProgramGoesOn() throws Exception {
		open(gui, SAMPLE);
		Path file = Files.writeString(tmp.resolve("plain.txt"), "not a folder");
		// A path below a regular file cannot be created as a folder, so the write fails.
		ExportHTML win = choose(file.resolve("site").toFile(), false);
		click(win, "Export");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Could not write the HTML export to " + file.resolve("site")));
		idle();
		assertTrue(find(win, JLabel.class).stream().anyMatch(l -> l.getText().equals("Export failed")));
		assertTrue(onEdt(gui::isShowing));

		// A later export to a writable folder works, so the failure left the window usable.
		exportTo(tmp.toFile(), false);
		assertTrue(Files.isRegularFile(tmp.resolve("index.html")));
	}

	@Test
	void pageNamesAreSafeAsciiAndUniqueWithoutRegardToCase() {
		Set<String> used = new HashSet<>();
		// Each call adds the name it returns to used, so the order of calls decides which name
		// gets a number. "index" is taken first for the index page.
		used.add("index");
		// accents dropped, spaces and other signs made "_", "/" made "-"
		assertEquals("Cafe_Muller", ExportHTML.fileName("Café Müller", used));
		assertEquals("St-Mary_s_1_2", ExportHTML.fileName("St/Mary's 1.2", used));
		assertEquals("What__100_", ExportHTML.fileName("What?#100%", used));
		assertEquals("Two_lines", ExportHTML.fileName("Two\nlines", used));
		// nothing left: a plain name; taken names, also in another case, get a number
		assertEquals("item", ExportHTML.fileName("東京", used));
		assertEquals("item_2", ExportHTML.fileName("", used));
		assertEquals("cafe_muller_2", ExportHTML.fileName("cafe muller", used));
		assertEquals("Index_2", ExportHTML.fileName("Index", used));
	}
}
