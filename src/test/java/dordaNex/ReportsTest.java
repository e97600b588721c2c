/*
 * Checks the Summary and Cross-Reference reports opened from the View menu. It covers which items,
 * metadata and tags each report lists, their order, the empty case, and the HTML export with its
 * overwrite question and Close. shown reads the plain text a report window displays, and export
 * drives Export through the file chooser and returns what is on disk. assertLinksAndSameText
 * compares the exported HTML with the window. part and assertInOrder cut up the text and check its
 * order by searching for substrings.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** View > Summary Report and View > Cross-Reference Report, and the rules of their lists. */
class ReportsTest extends GuiTest {

	/** Chooses the report in the View menu and waits for its window. */
	private <T extends JFrame> T report(String command, Class<T> type) {
		menu(gui, command);
		return waitForWindow(type);
	}

	/** The text the report window shows. */
	private static String shown(JFrame win) {
		// The first editor pane of the window holds the report; its document text is the report
		// without markup.
		JEditorPane pane = find(win.getContentPane(), JEditorPane.class).get(0);
		return onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
	}

	private static void press(JFrame win, String text) {
		JButton b = find(win.getContentPane(), JButton.class).stream().filter(x -> x.getText().equals(text))
				.findFirst().get();
		// Clicked later on the event thread, so the test thread can handle the chooser or question
		// it opens.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Presses Export, chooses the file (answering the overwrite question) and returns its content. */
	private static String export(JFrame win, File f, int overwrite) throws Exception {
		// Only an existing file brings up the overwrite question, so whether it exists is checked
		// before Export is pressed.
		boolean existed = f.exists();
		press(win, "Export");
		chooseFile(f);
		if (existed) {
			answer(overwrite);
		}
		idle();
		// Returns whatever is on disk after the answer: the old content on No, the report on Yes.
		return Files.readString(f.toPath());
	}

	/** Each Contents link has its section anchor, and the file shows the same text as the window. */
	private static void assertLinksAndSameText(JFrame win, String html) {
		// Each #name link target must have a matching name anchor in the same HTML.
		Matcher m = Pattern.compile("href=\"#([^\"]+)\"").matcher(html);
		int links = 0;
		while (m.find()) {
			assertTrue(html.contains("name=\"" + m.group(1) + "\""), m.group(1));
			links++;
		}
		// At least two links, so a contents list is present.
		assertTrue(links >= 2);
		assertEquals(shown(win), onEdt(() -> {
			// The file is parsed in a fresh editor pane and its plain text compared with the
			// window's. A match proves the file holds the same report.
			JEditorPane p = new JEditorPane("text/html", html);
			return p.getDocument().getText(0, p.getDocument().getLength());
		}));
	}

	/** The part of the text from the first from to the next to after it. */
	private static String part(String text, String from, String to) {
		int start = text.indexOf(from);
		assertTrue(start >= 0, from);
		// Searches for to only after the end of from, and without a match the part runs to the end
		// of the text. Example: text a\nb\nc with from b and to \n gives b.
		int end = text.indexOf(to, start + from.length());
		return text.substring(start, end < 0 ? text.length() : end);
	}

	@Test
	void summaryListsEveryItemWithItsMetadataAndExportsIt() throws Exception {
		open(gui, SAMPLE);
		ReportSummary win = report("Summary Report", ReportSummary.class);
		String text = shown(win);
		for (String name : new String[] {"Legend of the miller", "Old song", "Mill Company", "Railway Line",
				"First mill built", "Station opened", "Great Flood", "River Town",
				"Mill Company -> Railway Line :1", "Great Flood -> First mill built :1"}) {
			assertTrue(text.contains(name), name);
		}
		// Mill Company's section ends where Railway Line begins, so the checks cannot match
		// another item's text.
		String mill = part(text, "Mill Company\n", "Railway Line\n");
		assertTrue(mill.contains("Type: TIMELINE\n"));
		assertTrue(mill.contains("Early start 1820-01-01 AD, Late start 1822-06-01 AD, Early end 1905-01-01 AD"));
		assertTrue(mill.contains("Colour: Blue"));
		assertTrue(mill.contains("Tags: industry"));
		assertTrue(mill.contains("The water mill and its owners."));
		assertTrue(mill.contains("Links: Mill records"));
		assertTrue(mill.contains("Expansion: line 2, Early start 1851-01-01 AD"));
		assertTrue(mill.contains("First mill built\nType: TIMELINE_EVENT"));
		// The connection's section runs up to the closing text that starts with End of.
		String rail = part(text, "Mill Company -> Railway Line :1", "End of");
		assertTrue(rail.contains("Name: grain by rail\nType: CONNECTION"));
		assertTrue(rail.contains("Source early 1856-01-01 AD, Destination early 1857-01-01 AD"));
		assertTrue(rail.contains("Tags: industry, transport"));
		assertTrue(text.contains("A small invented history of a river town."));

		String html = export(win, tmp.resolve("s.html").toFile(), JOptionPane.YES_OPTION);
		assertTrue(html.contains("<a href=\"https://example.org/mill\" target=\"_blank\">Mill records</a>"));
		assertLinksAndSameText(win, html);
	}

	@Test
	void xrefListsTagsPerItemAndItemsPerTagAndShowsAnUnusedTag() throws Exception {
		open(gui, SAMPLE);
		// A tag of the file that no item carries, as left by the tag selector or by removing it.
		gui.getMasterTags().addTag("harbour");
		ReportXref win = report("Cross-Reference Report", ReportXref.class);
		String html = export(win, tmp.resolve("x.html").toFile(), JOptionPane.YES_OPTION);
		assertLinksAndSameText(win, html);

		String perItem = part(html, "Tags per Item</A>", "<h2>");
		assertTrue(perItem.contains("<td>CONNECTION</td><td>Mill Company -> Railway Line :1</td><td>industry, transport</td>"));
		assertTrue(perItem.contains("<td>GENERAL_EVENT</td><td>River Town</td><td>none</td>"));
		// Ten table rows: the sample's eight events and two connections.
		assertEquals(10, perItem.split("<tr><td>").length - 1);

		// The next heading of any level ends the section, so the three industry items are matched
		// exactly, blank line and order included.
		String industry = part(html, "<h3>industry</h3>", "<h");
		assertEquals("<h3>industry</h3>\n\n<p>TIMELINE: Mill Company</p>\n<p>TIMELINE_EVENT: First mill built</p>\n"
				+ "<p>CONNECTION: Mill Company -> Railway Line :1</p>\n", industry);
		assertTrue(part(html, "<h3>nature</h3>", "<h").contains("UNTIMED: Legend of the miller"));
		assertFalse(part(html, "<h3>nature</h3>", "<h").contains("Old song"));
		assertTrue(part(html, "<h3>harbour</h3>", "<h").contains("Not used by any item."));
		assertFalse(part(html, "<h3>transport</h3>", "<h").contains("Not used"));
	}

	@Test
	void bothReportsOfANewEmptyFileSayThereIsNothingToList() {
		open(gui, SAMPLE);
		menu(gui, "New File ...");
		idle();
		String summary = shown(report("Summary Report", ReportSummary.class));
		// Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one is
		// the number of occurrences. The summary has four, the cross-reference two.
		assertEquals(4, summary.split("Nothing to list.", -1).length - 1);
		assertFalse(summary.contains("Introduction"));
		String xref = shown(report("Cross-Reference Report", ReportXref.class));
		assertEquals(2, xref.split("Nothing to list.", -1).length - 1);
		assertFalse(xref.contains("Mill Company") || xref.contains("industry"));
	}

	@Test
	void itemsComeBySequenceOrNameWithTimelineEventsUnderTheirTimelineAndTagsAlphabetically() {
		open(gui, SAMPLE);
		EventData events = gui.getInput().getEventData();
		// Sequence 0 should put Old song first among the untimed items.
		onEdt(() -> events.getEventByName("Old song").setSequence(0));
		String summary = shown(report("Summary Report", ReportSummary.class));
		assertInOrder(summary, "Old song", "Legend of the miller", "Mill Company", "First mill built", "Railway Line",
				"Station opened", "Great Flood", "River Town", "Great Flood -> First mill built :1",
				"Mill Company -> Railway Line :1");
		String xref = shown(report("Cross-Reference Report", ReportXref.class));
		// lastIndexOf takes the final occurrence of the heading, so earlier appearances of the
		// same text are skipped.
		String perTag = xref.substring(xref.lastIndexOf("Items per Tag\n"));
		// The master list holds the tags in the order met in the file: industry, transport, nature.
		assertInOrder(perTag, "industry", "nature", "transport");
		assertInOrder(xref, "Old song", "Legend of the miller", "Mill Company", "First mill built");
	}

	private static void assertInOrder(String text, String... parts) {
		int at = -1;
		for (String p : parts) {
			// Each part, followed by a newline, must be found after the previous match. A missing
			// part gives -1 and fails, because -1 is not greater than at.
			int next = text.indexOf(p + "\n", at + 1);
			assertTrue(next > at, p + " out of order");
			at = next;
		}
	}

	@Test
	void exportAsksBeforeOverwritingAndCloseDisposesTheWindow() throws Exception {
		open(gui, SAMPLE);
		ReportXref win = report("Cross-Reference Report", ReportXref.class);
		File f = tmp.resolve("old.html").toFile();
		Files.writeString(f.toPath(), "old");
		// No keeps the old file, and Yes replaces it with the HTML report.
		assertEquals("old", export(win, f, JOptionPane.NO_OPTION));
		assertTrue(export(win, f, JOptionPane.YES_OPTION).startsWith("<html>"));
		press(win, "Close");
		idle();
		// Close disposes of the window, so it is no longer displayable rather than merely hidden.
		assertFalse(onEdt(win::isDisplayable));
		RowsFindReportTest.exportRefusalsAndCloseBox(report("Summary Report", ReportSummary.class), tmp);
	}
}
