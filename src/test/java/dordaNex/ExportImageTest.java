/*
 * Tests the Export Image dialog end to end. Before each test the sample file is opened, painted
 * once and the dialog is waited for. Each test then sets the dialog's controls through helpers
 * that find buttons, labels and text fields by their text, runs an export into the temporary
 * folder, and reads the written files back with ImageIO to check their names, count, sizes and
 * colours. status reads the dialog's last label as the result message. diff and ink compare an
 * export with the on-screen drawing by whether each pixel is dark enough to count as ink.
 */
package dordaNex;

import static dordaNex.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** File > Export Image on the sample file: the written images, their sizes and count. */
class ExportImageTest extends GuiTest {
	/**
	 * Set anew in start before each test, and searched by every helper below.
	 */
	private ExportDialog dialog;

	/**
	 * The order matters: the file must be open and painted so items have drawn positions before
	 * the export dialog is opened. menu only queues the command, so waitForWindow polls until the
	 * dialog shows.
	 */
	@BeforeEach
	void start() {
		open(gui, SAMPLE);
		paint(gui);
		menu(gui, "Export Image ...");
		dialog = waitForWindow(ExportDialog.class);
	}

	private void click(String text) {
		// findFirst().get() throws NoSuchElementException when no button has that text, which
		// fails the test.
		AbstractButton b = find(dialog, AbstractButton.class).stream().filter(x -> text.equals(x.getText()))
				.findFirst().get();
		// onEdt waits for the click to finish, so this is only for controls that open no modal
		// dialog; a modal one would block the test thread.
		onEdt(() -> b.doClick());
	}

	/** Types into the field after that label. */
	private void set(String label, String value) {
		onEdt(() -> {
			JLabel l = find(dialog, JLabel.class).stream().filter(x -> label.equals(x.getText())).findFirst().get();
			// The field is taken to be the component right after the label in the same parent:
			// indexOf gives the label's position and +1 the next one. The cast fails if the layout
			// puts something else there.
			JTextField f = (JTextField) l.getParent().getComponent(Arrays.asList(l.getParent().getComponents()).indexOf(l) + 1);
			f.setText(value);
		});
	}

	/** Export ... with that file chosen. */
	private void startExport(File f) {
		AbstractButton b = find(dialog, AbstractButton.class).stream().filter(x -> "Export ...".equals(x.getText()))
				.findFirst().get();
		// invokeLater, not onEdt, because the click opens a modal file chooser; waiting for it
		// would block the test thread before chooseFile could answer it.
		SwingUtilities.invokeLater(b::doClick);
		chooseFile(f);
	}

	/** Export ... with that file chosen; waits until the export has run. */
	private void export(File f) {
		startExport(f);
		// Without this wait the file checks could run before the export queued by the chooser's
		// approval has written anything.
		idle();
	}

	private String status() {
		return onEdt(() -> {
			java.util.List<JLabel> labels = find(dialog, JLabel.class);
			// The status line is taken to be the last label in depth-first order.
			return labels.get(labels.size() - 1).getText();
		});
	}

	private String[] files() {
		String[] names = tmp.toFile().list();
		// Sorted so the array comparisons do not depend on the order the file system lists names.
		Arrays.sort(names);
		return names;
	}

	private BufferedImage read(String name) throws Exception {
		return ImageIO.read(tmp.resolve(name).toFile());
	}

	private BufferedImage screen() {
		return onEdt(() -> {
			TimePanel tp = gui.getTimePanel();
			// Paints the time panel at its current size, giving the on-screen drawing to compare
			// an export against.
			BufferedImage img = new BufferedImage(tp.getWidth(), tp.getHeight(), BufferedImage.TYPE_INT_RGB);
			tp.paint(img.getGraphics());
			return img;
		});
	}

	/** Share of the pixels in the top rows that are ink in one image and not in the other. */
	private static double diff(BufferedImage a, BufferedImage b, int rows) {
		// The smaller width keeps getRGB inside both images; rows is not checked here, so the
		// caller must keep it within both heights.
		int differ = 0, width = Math.min(a.getWidth(), b.getWidth());
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < width; x++) {
				differ += ink(a.getRGB(x, y)) != ink(b.getRGB(x, y)) ? 1 : 0;
			}
		}
		// Example: 100 rows of 1000 pixels with 3000 mismatches gives 0.03. A zero width or row
		// count gives 0/0, which is NaN and fails any < comparison.
		return differ / (double) (rows * width);
	}

	private static boolean ink(int rgb) {
		// Adds the blue, green and red bytes; white sums to 765 and is not ink, while gold
		// 0xffd700 sums to 470 and is.
		return (rgb & 0xff) + (rgb >> 8 & 0xff) + (rgb >> 16 & 0xff) < 600;
	}

	@Test
	void wholeRangeAsOnePngShowsTheDiagramAndTheAxis() throws Exception {
		click("Whole range");
		export(tmp.resolve("whole").toFile());
		assertArrayEquals(new String[] {"whole.png"}, files());
		assertEquals("Export done 1 pages.", status());
		BufferedImage img = read("whole.png");
		// 1000 is the width the export uses when the test leaves the Width field unchanged.
		assertEquals(1000, img.getWidth());
		int axis = gui.getTimePanel().getXaxisHeight();
		// The image must hold more than 100 rows of drawing above the axis strip.
		assertTrue(img.getHeight() > 100 + axis);
		// the two timelines, the green segment and connection, the yellow segment
		for (int rgb : new int[] {0x0040c0, 0xc00000, 0x008000, 0xffd700}) {
			// The search stops before row height-axis-1, the axis line, so these colours must come
			// from the drawing itself.
			assertTrue(has(img, rgb, 0, img.getHeight() - axis - 1), Integer.toHexString(rgb));
		}
		// the axis under the drawing starts with a black line across the image
		assertEquals(0, img.getRGB(img.getWidth() / 2, img.getHeight() - axis - 1) & 0xffffff);
		assertTrue(has(img, 0x000000, img.getHeight() - axis, img.getHeight()));
	}

	/**
	 * Matches only the exact colour after dropping alpha; fromY is inclusive, toY exclusive, and
	 * the first hit returns.
	 */
	private static boolean has(BufferedImage img, int rgb, int fromY, int toY) {
		for (int y = fromY; y < toY; y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if ((img.getRGB(x, y) & 0xffffff) == rgb) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void pagesAreNumberedFilesOfThePageHeightThatHoldTheWholeDiagram() throws Exception {
		click("Whole range");
		export(tmp.resolve("one.png").toFile());
		// The one-image height is the reference the pages are measured against.
		int wholeHeight = read("one.png").getHeight();
		click("Pages");
		set("Page height:", "150");
		// a dot in the folder's name is not taken for the extension's dot
		File dotted = tmp.resolve("v1.2").toFile();
		assertTrue(dotted.mkdir());
		export(new File(dotted, "page.png"));
		// The folder was made empty, so every file in it is one of the pages.
		int n = dotted.list().length;
		assertTrue(n >= 2);
		assertEquals("Export done " + n + " pages.", status());
		int sum = 0;
		for (int i = 1; i <= n; i++) {
			// Pages are named from the chosen base with _1, _2 and so on before the extension.
			BufferedImage page = read("v1.2/page_" + i + ".png");
			assertEquals(1000, page.getWidth());
			if (i < n) {
				assertEquals(150, page.getHeight());
			}
			assertTrue(page.getHeight() <= 150);
			sum += page.getHeight();
		}
		// each page repeats the axis; between the pages one row of the drawing is left out
		int axis = gui.getTimePanel().getXaxisHeight();
		// Example: with 3 pages and a 30-row axis the page heights must sum to wholeHeight + 60.
		assertEquals(wholeHeight + (n - 1) * axis, sum);
		// a strip left under the last full page, shorter than the axis, is the last page with the axis
		click("On the last page only");
		set("Page height:", String.valueOf(wholeHeight - axis - 10));
		export(tmp.resolve("last.png").toFile());
		assertEquals("Export done 2 pages.", status());
		// Example: wholeHeight 400 and axis 30 give pages of 360 rows, then 39 rows, axis + 9.
		assertEquals(wholeHeight - axis - 10, read("last_1.png").getHeight());
		assertEquals(axis + 9, read("last_2.png").getHeight());
	}

	@Test
	void pagesBetweenRowsCloseAtTheShownRowBeforeARowTheFilterHides() throws Exception {
		// One stage that takes events tagged industry or nature.
		Filter f = new Filter("no rail");
		TagList tags = new TagList();
		tags.addTag("industry");
		tags.addTag("nature");
		f.addStage(new Filter.Stage(tags));
		gui.getSavedFilterData().addFilter(f);
		menu(gui, "Filter ...");
		FilterEditor editor = waitForWindow(FilterEditor.class);
		onEdt(() -> find(editor, JComboBox.class).get(0).setSelectedItem("no rail"));
		// Load copies the saved filter into the editor; it must come before Filter On so the
		// filter applied is this one.
		for (String b : new String[] {"Load", "Filter On", "Hide empty rows"}) {
			onEdt(() -> button(editor, b).doClick());
		}
		// Row 1 must already be hidden before the export, so the paging sees a hidden row.
		assertFalse(gui.getRowData().getRowByIndex(1).isShown());
		click("Pages");
		click("Between rows");
		set("Page height:", "110");
		export(tmp.resolve("rows.png").toFile());
		// the Mill Company row runs past the first page's end, so it opens the second page
		BufferedImage first = read("rows_1.png"), second = read("rows_2.png");
		// 0x0040c0 is one of the two timeline colours checked in the first test.
		assertFalse(has(first, 0x0040c0, 0, first.getHeight()));
		assertTrue(has(second, 0x0040c0, 0, second.getHeight()));
	}

	@Test
	void currentViewAsJpegDrawsTheVisiblePart() throws Exception {
		JSlider zoom = find(gui.getContentPane(), JSlider.class).get(0);
		// Zoomed in so the screen shows only part of the range.
		onEdt(() -> zoom.setValue(400));
		paint(gui);
		// The export width is set to the panel's width so the pixel columns line up with the
		// screen.
		int width = onEdt(() -> gui.getTimePanel().getWidth());
		set("Width:", String.valueOf(width));
		onEdt(() -> find(dialog, JComboBox.class).get(0).setSelectedItem("jpg"));
		// No extension is given; the chosen type adds .jpg.
		export(tmp.resolve("view").toFile());
		assertArrayEquals(new String[] {"view.jpg"}, files());
		try (ImageInputStream in = ImageIO.createImageInputStream(tmp.resolve("view.jpg").toFile())) {
			// Checks the content's real format through the image reader, not just the file name.
			assertEquals("JPEG", ImageIO.getImageReaders(in).next().getFormatName());
		}
		BufferedImage view = read("view.jpg"), shown = screen();
		assertEquals(width, view.getWidth());
		// the drawing matches the screen (the whole range differs in about a tenth of the pixels)
		int rows = Math.min(shown.getHeight(), view.getHeight() - gui.getTimePanel().getXaxisHeight() - 1);
		// Example: at 1000 by 300 compared pixels, fewer than 12000 may differ.
		assertTrue(diff(view, shown, rows) < 0.04);
	}

	@Test
	void zeroWidthAndAnUnwritableFolderAreReportedAndTheProgramGoesOn() throws Exception {
		set("Width:", "0");
		startExport(tmp.resolve("zero.png").toFile());
		// The failure message is a modal dialog, so the test must answer it before the export can
		// finish.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Export failed"));
		idle();
		assertEquals("Export failed", status());
		set("Width:", "1000");
		// A plain file used as the parent folder makes the image write fail.
		File notAFolder = tmp.resolve("file").toFile();
		assertTrue(notAFolder.createNewFile());
		startExport(new File(notAFolder, "bad.png"));
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error writing export image file"));
		idle();
		assertEquals("Export failed", status());
		// Neither failed export left a file behind.
		assertArrayEquals(new String[] {"file"}, files());
		// A normal export after the two failures must still work.
		export(tmp.resolve("good.png").toFile());
		assertEquals("Export done 1 pages.", status());
		assertEquals(1000, read("good.png").getWidth());
	}

	@Test
	void screenScaleAndPrinterDpiSizeTheImage() throws Exception {
		set("Width:", "500");
		// a is 500 wide at the default scale; b below uses scale 2.0.
		export(tmp.resolve("a.png").toFile());
		set("Scale:", "2.0");
		export(tmp.resolve("b.png").toFile());
		click("Printer");
		set("Width:", "1000");
		set("DPI:", "144");
		export(tmp.resolve("c.png").toFile());
		BufferedImage a = read("a.png"), b = read("b.png"), c = read("c.png");
		assertEquals(500, a.getWidth());
		assertEquals(1000, b.getWidth());
		// Doubling the scale doubles the height, within 2 pixels of rounding.
		assertEquals(2 * a.getHeight(), b.getHeight(), 2);
		// 1000 pixels at 144 dpi is the layout of 500 at scale 2
		assertEquals(1000, c.getWidth());
		assertEquals(b.getHeight(), c.getHeight());
	}

	@Test
	void aCurveBentFarDownStaysInTheDrawingOfAScaledImage() throws Exception {
		File curve = tmp.resolve("curve.json").toFile();
		// Rewrites one connection's control point in a copy of the sample so the curve bends far
		// down; the original sample is not changed.
		Files.writeString(curve.toPath(), Files.readString(SAMPLE.toPath()).replace("0.3, \"bezierCtrlY\": 0.4", "9, \"bezierCtrlY\": 0"));
		open(gui, curve);
		paint(gui);
		menu(gui, "Export Image ...");
		set("Scale:", "2.0");
		export(tmp.resolve("scaled.png").toFile());
		BufferedImage img = read("scaled.png");
		// the black curve turns back above the bottom strip: its control point stays in the drawing
		int bottom = img.getHeight() - 2 * gui.getTimePanel().getXaxisHeight() - 1;
		assertFalse(has(img, 0x000000, bottom - 20, bottom));
	}

	@Test
	void theOfferedTypesAreTheWritersOfRgbImages() throws Exception {
		JComboBox<?> types = find(dialog, JComboBox.class).get(0);
		BufferedImage rgb = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		int n = onEdt(types::getItemCount);
		for (int i = 0; i < n; i++) {
			String type = (String) types.getItemAt(i);
			// ImageIO.write returns false when no writer can take an RGB image in that format, so
			// every offered type must write one.
			assertTrue(ImageIO.write(rgb, type, tmp.resolve("t" + i).toFile()), type);
		}
		// The cast throws ClassCastException if the combo box does not use a DefaultComboBoxModel.
		javax.swing.DefaultComboBoxModel<?> model = (javax.swing.DefaultComboBoxModel<?>) types.getModel();
		for (String type : new String[] {"png", "jpg", "bmp", "gif"}) {
			assertTrue(model.getIndexOf(type) >= 0, type);
		}
		// wbmp takes only one-bit images
		assertEquals(-1, model.getIndexOf("wbmp"));
	}
}
