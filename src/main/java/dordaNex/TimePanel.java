package dordaNex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Scrollable panel that draws rows of timelines, general events, untimed events and connections,
 * and renders the same drawing into images for export. Positions and name bounds are written onto
 * events, segments, rows and connections while drawing, and later drawing steps read them back.
 */
class TimePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Color exportBackground = Color.WHITE;
	private final Color graphicBackground = new Color(250, 250, 250);
	private final Color eventNameBoundsColor = Color.LIGHT_GRAY;

	/**
	 * Horizontal gap between untimed name boxes on one line.
	 */
	private final int untimedXgap = 5;

	/**
	 * Vertical gap added when untimed names wrap to a new line.
	 */
	private final int untimedYgap = 10;

	/**
	 * Height of the untimed-name band, recomputed on every drawData call; zero when no untimed
	 * event is shown.
	 */
	private int untimedAreaHeight;

	enum XaxisPaging {
		ONLY_FIRST_PAGE,
		EVERY_PAGE
	};

	private enum SrcDst {
		SRC, DST
	};

	enum SplitRows {
		SPLIT,
		NO_SPLIT
	};

	enum Scaling {
		SCREEN,
		PRINTER
	};

	enum Layout {
		SINGLE_IMAGE, // Prepare one combined image
		MULTIPLE_HIGH, // Prepare separate images high enough to fit on a page
		FULL_DIAGRAM // Full Diagram
	};

	enum HighlightEnd {
		SRC, // Highlight source end of connection
		DST
	}

	private enum DoingLabel {
		LABEL,
		OTHER
	}

	enum BottomMargin {
		MARGIN,
		NO_MARGIN
	}

	public enum Align {
		LEFT,
		CENTRE
	}

	private double segmentHeight;
	private int segmentHeightInt;
	private int xAxisHeight;
	private int maxSegLine;

	/**
	 * Height of the last screen drawing. It drives the preferred size and the scrollbar maximum.
	 */
	private int maxYscreen;

	private boolean screenEnabled = true;

	private CDgui ourGUI;

	private Graphics2D g2dScreen;

	private boolean rowLabelsChoice;

	private int waveAmplitude = 5;

	private int wavelength = 10;

	/**
	 * Points per half sine wave. It sizes halfWave1 and halfWave2 at construction, so changing it
	 * later does not resize them.
	 */
	private int waveSteps = 20;

	private double[] halfWave1 = new double[waveSteps]; // positive start

	private double[] halfWave2 = new double[waveSteps]; // negative start

	private double helixAmplitude = 5;

	private int helixPitch = 10;

	/**
	 * Points per helix loop; sizes circleX and circleY at construction.
	 */
	private int helixSteps = 30;

	private double[] circleX = new double[helixSteps]; // x-position of points on circle

	private double[] circleY = new double[helixSteps];

	// Conversion of angle to linear movement along the wire
	private double pFactor = helixPitch * helixAmplitude / (2 * Math.PI);

	/**
	 * prepareHelix sets it to helixPitch; helix loop counts divide by it.
	 */
	private double helixDX = 0; // set to real value by prepareHelix

	/**
	 * Clamped Bezier control point of the connection drawn last. drawData overwrites it for each
	 * curved connection, then reads it again for that connection's quadTo and guide lines.
	 */
	private double bezCtrlX = 0.1;

	private double bezCtrlY = 0.2;

	private int arrowLength = 20;

	private int arrowTail = 5;

	/**
	 * 6 with the default length of 20; getPreferences replaces it from preferences.
	 */
	private int arrowHWidth = arrowLength * 3 / 10; // half width

	private boolean showAges = true;

	private int ageTickHeight = 10; // Default value

	private int bracketHeight = 10; // Default value

	private int highlightWidth = 50;

	/**
	 * 24 pixels: room for a bracket above and below a timeline plus 2 pixels. Fixed at
	 * construction from the default bracketHeight.
	 */
	private int highlightHeight = 2 * bracketHeight + 4;

	private int panelWidth = 1000;

	private int marginLeft, marginRight, marginTop, marginBottom;

	private final int xAxisTickLength;

	private int nTicks; // Number of x-axis ticks

	private Find.Found foundItem = null; // The found connection, segment or time line

	private HighlightEnd foundCnSrc = HighlightEnd.SRC; // Either connection highlighted at the src end or dst end

	private final RowData rowData;

	private final ConnectionData connectionData;

	private Preferences prefs;

	/**
	 * Margins, fonts and wave shapes are not read here; getPreferences loads them on each paint
	 * and export.
	 */
	TimePanel(final CDgui mainGUI, final ConnectionData inData, final int inTicks) {
		
		ourGUI = mainGUI;
		
		// A newly created component has zero width, so panelWidth keeps its default until setWidth
		// is called.
		if (getWidth() != 0)
			panelWidth = getWidth();

		xAxisTickLength = 20;

		connectionData = inData;

		nTicks = inTicks;
		
		prefs = ourGUI.getPreferences();
		
		rowData = mainGUI.getRowData();

	} // TimePanel constructor

	/**
	 * Export the diagram to a file
	 * 
	 * @param layout
	 * @param xAxisPerPage
	 * @param splitRows
	 * @param dpi
	 * @param scale
	 * @param imageWidthPx
	 * @param imageHeightPx
	 * @param startDate
	 * @param rangeDays
	 * @param exportFileIn
	 * @param fileType
	 * @param scaling
	 * 
	 */
	public void export(final TimePanel.Layout layout,
					   final TimePanel.XaxisPaging xAxisPerPage,
					   final TimePanel.SplitRows splitRows,
					   final int dpi,
					   final double scale,
					   final int imageWidthPx,
					   final int imageHeightPx,
					   final LocalDate startDate,
					   final int rangeDays,
					   final File exportFileIn,
					   final String fileType,
					   final TimePanel.Scaling scaling) {

		ourGUI.setViewPortTop();
		File exportFile = exportFileIn;

		int finalWidth = 0;
		int basicWidth = 0;
		double scaleFactor = 1.0;

		// First scale the image

		if (scaling.equals(Scaling.PRINTER)) {
			// Printer output: imageWidthPx is the final pixel width and the layout uses 72 units
			// per inch. 2480 pixels at 300 dpi gives scale 4.17 and a layout width of 595.
			finalWidth = imageWidthPx;
			scaleFactor = ((double) dpi) / 72.0;
			basicWidth = (int) Math.round(((double) imageWidthPx) / scaleFactor);
		} else {
			// Screen output: the layout keeps imageWidthPx and the image is that width times
			// scale, e.g. 1000 at 1.5 gives 1500 pixels.
			finalWidth = (int) (((double) imageWidthPx) * scale);
			scaleFactor = scale;
			basicWidth = imageWidthPx;
		}

		// Paging below uses the height of the export drawing, set once it is measured.
		int basicHeight = maxYscreen;
		int scaledHeight = (int) Math.round(scaleFactor * ((double) basicHeight));
		// Uses xAxisHeight as it stands before the recomputation from the export context just
		// below.
		int scaledXAxisHeight = (int) Math.round(scaleFactor * ((double) xAxisHeight));

		int pageCounter = 1;

		// This 100-pixel-high image only supplies a graphics context for font metrics and the
		// measuring pass. It is replaced once the drawn height is known.
		BufferedImage exportImage = new BufferedImage(finalWidth, 100, BufferedImage.TYPE_INT_RGB);
		BufferedImage xAxisImage = null;
		Graphics2D g2dExport = initaliseImage(exportImage, finalWidth, 100, scaleFactor);

		// use prefs to work out fonts as well as graphics context for text sizes
		FontMetrics metrics = g2dExport.getFontMetrics(prefs.getTimeAxisFont());
		// Two text lines, the tick, the descent and one pixel. Font height 15 with descent 3 gives
		// 30 + 20 + 3 + 1 = 54.
		xAxisHeight = 2 * metrics.getHeight() + xAxisTickLength + metrics.getDescent() + 1;

		ourGUI.getExportDialog().setWorking("Exporting");

		ourGUI.setViewportTopLeft();

		switch (layout) {

		case SINGLE_IMAGE:
		case MULTIPLE_HIGH:

			// Update prefs with the values from the preferences dialog
			prefs = ourGUI.getPreferences();
			// Loads margins, ages, and the wave and helix tables before the first drawData pass,
			// which depends on them.
			getPreferences(ourGUI);
			
			LocalDate endDate = startDate.plusDays(rangeDays);

			// Age ticks are as tall as one timeline-name line; when ages are hidden the previous
			// value is kept.
			ageTickHeight = showAges ? g2dExport.getFontMetrics(prefs.getTlNameFont()).getHeight() : ageTickHeight;

			// Measuring pass. exportHeight -1 makes drawData clamp curve control points to the
			// screen viewport; the returned maximum y sizes the real image.
			int maxHeight = drawData(g2dExport, startDate, endDate, basicWidth, -1);
			// Make the basic picture at least 100 pixels high and leave room for the axis text
			maxHeight = Math.max(maxHeight, 100);
			maxHeight += g2dExport.getFontMetrics(prefs.getTimeAxisFont()).getHeight();

			// Rounded up so the scaled drawing is not cut off by a fraction of a pixel.
			int scaledMaxHeight = (int) Math.ceil(maxHeight * scaleFactor);

			exportImage = new BufferedImage(finalWidth, scaledMaxHeight, BufferedImage.TYPE_INT_RGB);
			scaledHeight = scaledMaxHeight;

			g2dExport.dispose();
			g2dExport = initaliseImage(exportImage, finalWidth, scaledMaxHeight, scaleFactor);

			// Second pass draws onto the final image, with its unscaled height maxHeight as the
			// lower limit for curve control points.
			drawData(g2dExport, startDate, endDate, basicWidth, maxHeight);

			// Year lines go on after the data, so they are drawn over it.
			drawYearLines(g2dExport, startDate, endDate, basicWidth, maxHeight, BottomMargin.NO_MARGIN);
			g2dExport.dispose();

			String[] xAxis = createXAxis(startDate, endDate);

			xAxisImage = new BufferedImage(finalWidth, scaledXAxisHeight, BufferedImage.TYPE_INT_RGB);

			Graphics2D xAxis2d = xAxisImage.createGraphics();
			// The axis image uses the same scale so its ticks line up with the drawing.
			xAxis2d.scale(scaleFactor, scaleFactor);
			xAxis2d.setColor(exportBackground);
			xAxis2d.fillRect(0, 0, finalWidth, scaledXAxisHeight);
			drawXAxis(xAxis2d, xAxis, basicWidth, xAxisHeight, BottomMargin.NO_MARGIN);
			xAxis2d.dispose();

			// Sort out the file names and types

			String biggerPages = "";

			switch (layout) {

			case SINGLE_IMAGE:

				exportImage = appendXAxis(exportImage, xAxisImage);

				// print on single image
				try {

					// ImageIO.write returns false when no writer exists for fileType; nothing is
					// written then.
					if (!ImageIO.write(exportImage, fileType, exportFile)) {
						JOptionPane.showMessageDialog(this,
								"TimePanel write export image: No writer for image type ");
						ourGUI.getExportDialog().setWorking("Export failed");
						return;
					}
				}

				catch (IOException io) {
					JOptionPane.showMessageDialog(this, "Error writing export image file "
							+ exportFile.getAbsolutePath() + " " + "Error: " + io);
					ourGUI.getExportDialog().setWorking("Export failed");
					return;
				}

				// The counter starts at 1, so the final report shows one page.
				pageCounter++;

				break;

			case MULTIPLE_HIGH:

				pageCounter = 1;
				String exportPath = exportFile.getAbsolutePath();

				// Numbered files take the text before the last dot and the text after it, so
				// /a/v1.2/out.png becomes /a/v1.2/out_1.png, /a/v1.2/out_2.png.
				String[] pathParts = exportPath.split("\\.(?=[^.]*$)"); // array[0] has path/file
				// part, array[1] has
				// extension

				if (splitRows.equals(SplitRows.SPLIT)) {
					// do automatic splitting into pages of requested height

					int currentY = 0;
					// imageHeightPx is the full page height in scaled pixels. The axis strip comes
					// out of it when every page carries one.
					int pageHeight = imageHeightPx;

					if (xAxisPerPage.equals(XaxisPaging.EVERY_PAGE)) {
						pageHeight -= scaledXAxisHeight + 1; // Xaxis and the row above it take some space
					}
					
					boolean lastPage = false;

					// Pages are cut from the top in fixed heights, regardless of row boundaries.
					while (currentY < scaledHeight) {
						BufferedImage pageImage = new BufferedImage(finalWidth, pageHeight, BufferedImage.TYPE_INT_RGB);

						// The last page is shortened to what is left of the image.
						if (currentY + pageHeight >= scaledHeight) {
							pageHeight = scaledHeight - currentY;
							lastPage = true;
						}

						// getSubimage shares pixels with exportImage; the page is a view, not a
						// copy.
						pageImage = exportImage.getSubimage(0, currentY, finalWidth, pageHeight);

						// Without EVERY_PAGE only the final page gets the axis.
						if (xAxisPerPage.equals(XaxisPaging.EVERY_PAGE) || lastPage) {
							pageImage = appendXAxis(pageImage, xAxisImage);
						}

						String newPath = pathParts[0] + "_" + String.valueOf(pageCounter) + "." + pathParts[1];
						exportFile = new File(newPath);

						// print on multiple images

						try {
							ourGUI.getExportDialog().setWorking("Exporting " + newPath);
							if (!ImageIO.write(pageImage, fileType, exportFile)) {
								JOptionPane.showMessageDialog(this,
										"TimePanel write export image: No writer for image type ");
								ourGUI.getExportDialog().setWorking("Export failed");
								return;
							}
						}

						catch (IOException io) {
							JOptionPane.showMessageDialog(this, "Error writing export image file "
									+ exportFile.getAbsolutePath() + " " + "Error: " + io);
							ourGUI.getExportDialog().setWorking("Export failed");
							return;
						}

						// The next page starts one pixel below the end of this one.
						currentY += pageHeight + 1;
						pageCounter++;
					}

				} // end if split rows

				else {

					// split using rows in breaks between them and reusing the
					// Xaxis every page if required

					int pageHeight = imageHeightPx;

					if (xAxisPerPage.equals(XaxisPaging.EVERY_PAGE)) {
						pageHeight -= scaledXAxisHeight; // Xaxis takes some space
					}
					int pageStart = 0;
					int pageEnd = pageHeight;
					// The last shown row before r; a hidden row keeps a stale Y and closes no page.
					int prevRow = 0;

					// Starts at 1 so a previous row always exists when a page is closed.
					for (int r = 1; r < rowData.getSize(); r++) {

						if (rowData.getRowByIndex(r).isShown()) {

							// row editor stores row positions without scale
							// scale and round to get pixels on scaled diagram
							int rowY = (int) Math.round(rowData.getRowByIndex(r).getRowY() * scaleFactor);

							// A shown row starting at or past the page end closes the page at the
							// top of the shown row before it. That row then opens the next page.
							if (rowY >= pageEnd && rowData.getRowByIndex(prevRow).isShown()) {
								// need to print the image up to the row before
								pageEnd = (int) Math.round(rowData.getRowByIndex(prevRow).getRowY() * scaleFactor);

								// A cut taller than the page cannot be split between rows; its
								// page number is listed in the final report.
								if (pageEnd - pageStart > pageHeight) {
									// got too many rows for one page
									biggerPages += pageCounter + " ";
								}

								BufferedImage pageImage = new BufferedImage(finalWidth, pageEnd - pageStart,
										BufferedImage.TYPE_INT_RGB);

								pageImage = exportImage.getSubimage(0, pageStart, finalWidth, pageEnd - pageStart);

								if (xAxisPerPage.equals(XaxisPaging.EVERY_PAGE)) {
									pageImage = appendXAxis(pageImage, xAxisImage);
								}

								String newPath = pathParts[0] + "_" + String.valueOf(pageCounter) + "." + pathParts[1];
								exportFile = new File(newPath);

								try {
									ourGUI.getExportDialog().setWorking("Exporting " + newPath);
									if (!ImageIO.write(pageImage, fileType, exportFile)) {
										JOptionPane.showMessageDialog(this,
												"TimePanel write export image: No writer for image type ");
										ourGUI.getExportDialog().setWorking("Export failed");
										return;
									}
								}

								catch (IOException io) {
									JOptionPane.showMessageDialog(this, "Error writing export image file "
											+ exportFile.getAbsolutePath() + " " + "Error: " + io);
									ourGUI.getExportDialog().setWorking("Export failed");
									return;
								}

								// The next page starts one pixel after the cut and runs one page
								// height.
								pageStart = pageEnd + 1;
								pageEnd = pageStart + pageHeight;
								pageCounter++;

							} // end if past page end
							prevRow = r;

						} // end if shown
					} // end for rows

					// Whatever remains after the last cut becomes the final page and always gets
					// the axis.
					if (pageStart < scaledHeight) {
						// print last page to the end of the image
						pageEnd = scaledHeight;
						BufferedImage pageImage = new BufferedImage(finalWidth, pageEnd - pageStart,
								BufferedImage.TYPE_INT_RGB);

						pageImage = exportImage.getSubimage(0, pageStart, finalWidth, pageEnd - pageStart);
						pageImage = appendXAxis(pageImage, xAxisImage);

						// This check includes the appended axis, unlike the one in the row loop.
						if (pageImage.getHeight() > pageHeight) {
							// got too many rows for one page
							biggerPages += pageCounter + " ";
						}

						String newPath = pathParts[0] + "_" + String.valueOf(pageCounter) + "." + pathParts[1];
						exportFile = new File(newPath);

						try {
							ourGUI.getExportDialog().setWorking("Exporting " + newPath);
							if (!ImageIO.write(pageImage, fileType, exportFile)) {
								JOptionPane.showMessageDialog(this,
										"TimePanel write export image: No writer for image type ");
								ourGUI.getExportDialog().setWorking("Export failed");
								return;
							}
						}

						catch (IOException io) {
							JOptionPane.showMessageDialog(this, "Error writing export image file "
									+ exportFile.getAbsolutePath() + " " + "Error: " + io);
							ourGUI.getExportDialog().setWorking("Export failed");
							return;
						}

						pageCounter++;
					} // end if last page
				}
				break;

			case FULL_DIAGRAM:
				break;

			default:
				JOptionPane.showMessageDialog(this, "Export called with invalid layout " + layout);
				ourGUI.getExportDialog().setWorking("Export failed");
				break;
			}

			if (!biggerPages.equals("")) {
				biggerPages = " The following pages are taller: " + biggerPages;
			}

			// Report on the number of files and sizes to the progress box
			ourGUI.getExportDialog().setWorking("Export done " + String.valueOf(pageCounter - 1) + " pages." + biggerPages);

			// restore the graphics to the screen
			repaint();

			break;

		case FULL_DIAGRAM:

			JOptionPane.showMessageDialog(this, "Full Diagram - Not implemented yet");
			ourGUI.getExportDialog().setWorking("Export failed");
			break;

		default:

			JOptionPane.showMessageDialog(this, "Export called with invalid layout " + layout);
			ourGUI.getExportDialog().setWorking("Export failed");
		}

	} // end export

	/**
	 * Returns a context that scales all drawing by scaling, so drawData works in unscaled layout
	 * units, filled with the export background. Antialiasing is off; the other hints ask for
	 * quality rendering.
	 */
	private Graphics2D initaliseImage(final BufferedImage img, final int w, final int h, final double scaling) {

		// Set up the image rendering and scale the image

		Graphics2D g2d = img.createGraphics();
		g2d.scale(scaling, scaling);
		g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		g2d.setColor(exportBackground);
		g2d.fillRect(0, 0, w, h);

		return g2d;

	} // end initaliseImage

	/**
	 * Returns a new image of image1's width with image2 under image1 and one unpainted pixel row
	 * between them.
	 */
	private BufferedImage appendXAxis(final BufferedImage image1, final BufferedImage image2) {

		// append image 2 under image 1

		int totalHeight = image1.getHeight() + image2.getHeight() + 1;

		BufferedImage totalImage = new BufferedImage(image1.getWidth(),
				totalHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = totalImage.createGraphics();

		g2D.drawImage(image1, null, 0, 0);
		g2D.drawImage(image2, null, 0, image1.getHeight() + 1);
		g2D.dispose();

		return totalImage;

	} // end appendXAxis

	/**
	 * Height is whatever the last paint measured.
	 */
	@Override
	public Dimension getPreferredSize() {

		return (new Dimension(panelWidth, maxYscreen));

	} // end getPreferredSize

	/**
	 * Draw the diagram on the screen, controls what is drawn on the
	 * viewport.
	 */
	@Override
	protected void paintComponent(final Graphics g) {

		// Do not paint if the screen is disabled by a GUI panel in the foreground
		if (!screenEnabled) {
			return;
		}

		super.paintComponent(g);

		g2dScreen = (Graphics2D) g;
		
		// Preferences are reloaded on every paint, which also rebuilds the wave and helix tables.
		getPreferences(ourGUI);

		// use prefs to work out fonts as well as graphics context for text sizes
		FontMetrics metrics = g.getFontMetrics(prefs.getTimeAxisFont());
		xAxisHeight = 2 * metrics.getHeight() + xAxisTickLength + metrics.getDescent() + 1; // Height for ticks and dates
		// The separate x-axis component is revalidated and repainted so it picks up this height.
		ourGUI.getXAxis().revalidate();
		ourGUI.getXAxis().repaint();

		LocalDate newStartDate = ourGUI.getViewStartDate();
		LocalDate newEndDate = newStartDate.plusDays(ourGUI.getViewRangeDays());

		ageTickHeight = showAges ? g.getFontMetrics(prefs.getTlNameFont()).getHeight() : ageTickHeight;

		g2dScreen.setColor(graphicBackground);
		g2dScreen.fillRect(0, 0, panelWidth, getHeight());
		// The clip excludes the margins and the vertical scrollbar. Its top follows the scroll
		// position, so content scrolled under the top margin is hidden.
		g2dScreen.clipRect(marginLeft, ourGUI.getTimeScrollPane().getVerticalScrollBar().getValue() + marginTop,
				panelWidth - marginLeft - marginRight - ourGUI.getTimeScrollPane().getVerticalScrollBar().getWidth(),
				ourGUI.getTimeScrollPane().getHeight() - marginTop);

		// Width excludes the scrollbar; -1 marks a screen drawing.
		maxYscreen = drawData(g2dScreen, newStartDate, newEndDate,
				panelWidth - ourGUI.getTimeScrollPane().getVerticalScrollBar().getWidth(), -1);

		// Update the vertical scrollbar range to the drawn height
		JScrollBar vs = ourGUI.getVerticalScrollbar();
		// Keeps value, extent and minimum, and sets the maximum to the drawn height.
		vs.setValues(vs.getValue(), vs.getVisibleAmount(), vs.getMinimum(), maxYscreen);

	} // end paintComponent

	/**
	 * Create a String[] containing dates for the x axis
	 * 
	 * @param startDate
	 * @param endDate
	 * @return String Containing the x axis
	 */
	public String[] createXAxis(final LocalDate startDate, final LocalDate endDate) {

		// nTicks + 1 labels: one at the start and one per tick. An nTicks of zero throws
		// ArithmeticException in the division below.
		String[] axis = new String[nTicks + 1];
		// The day count is divided as a long before conversion, so the step is whole days. 365
		// days over 10 ticks gives 36, and the last label falls 360 days after the start.
		double increment = ChronoUnit.DAYS.between(startDate, endDate) / nTicks;
		LocalDate axisDate = startDate;

		for (int i = 0; i < nTicks + 1; i++) {
			axis[i] = Utils.dayFormatterAxis.format(axisDate);
			axisDate = axisDate.plusDays(Math.round(increment));
		}

		return axis;

	} // end createXaxis

	/**
	 * 
	 * @param g2d
	 *            The graphics context
	 * @param xAxis
	 *            The xAxis - day strings for the ticks
	 * @param inWidth
	 *            The width of the x axis
	 * @param inHeight
	 *            The bottom y line position
	 * @param withMargin
	 *            Whether to reserve a bottom margin under the x axis
	 * 
	 */
	public void drawXAxis(final Graphics2D g2d, final String[] xAxis, final int inWidth, final int inHeight,
			final BottomMargin withMargin) {

		int margin = 0;

		if (withMargin.equals(BottomMargin.MARGIN)) {
			margin = marginBottom;
		}

		int width = inWidth - marginLeft - marginRight;

		// Integer division gives whole-pixel spacing. 900 pixels and 11 labels give 90; with 905
		// pixels the extra 5 stay at the right end.
		double pixelGap = (width) / (xAxis.length - 1);

		int x = marginLeft;
		int x1 = x; // Use later to draw horizontal line backwards from last date

		// use prefs to work out fonts as well as graphics context for text sizes
		FontMetrics metrics = g2d.getFontMetrics(prefs.getTimeAxisFont());
		// Recomputed from g2d so export and screen axes are sized from their own contexts.
		xAxisHeight = 2 * metrics.getHeight() + xAxisTickLength + metrics.getDescent() + 1; // Height for ticks and dates

		// Tick tops sit xAxisHeight above the bottom line, less the margin, plus one pixel.
		int y = inHeight - margin - xAxisHeight + 1;

		g2d.setColor(Color.BLACK);
		Utils.setGraphicsFont(g2d,prefs.getTimeAxisFont());

		g2d.setStroke(new BasicStroke(2f));

		for (int i = 0; i < xAxis.length; i++) {
			g2d.drawLine(x, y, x, y + xAxisTickLength);

			// Each label must split into at least two lines; the second line's width is used to
			// place it.
			ArrayList<String> lines = splitString(xAxis[i]);
			// Centre label text on the tick, keeping it inside the axis
			double labelX = x - (metrics.stringWidth(lines.get(1)) / 2);
			labelX = Math.max(labelX, marginLeft);
			// A label that would pass the right end moves left by another half width, so it ends
			// at its tick.
			if (labelX + metrics.stringWidth(lines.get(1)) > width + marginLeft) {
				labelX -= (metrics.stringWidth(lines.get(1)) / 2);
			}

			double labelY = y + xAxisTickLength + metrics.getHeight();

			drawSplitString(g2d, metrics, lines, labelX, 0, labelY, Align.LEFT);

			x += pixelGap;

		}

		// x has moved one gap past the last tick, so the baseline runs from the first tick to the
		// last.
		g2d.drawLine(x1, y, x - (int) pixelGap, y);

	} // end drawXaxis

	/**
	 * Splits on a real newline or on the two characters backslash and n. String.split drops
	 * trailing empty lines; an empty string gives one empty line.
	 */
	private ArrayList<String> splitString(final String text) {

		ArrayList<String> linesOut = new ArrayList<>();

		for (String line : text.split("\\\\n|\n")) {
			linesOut.add(line);
		}

		return (linesOut);

	} // end splitString

	/**
	 * Size only, at the origin. Height is one font line per text line; width is the pixel width of
	 * the line with the most characters, truncated to whole pixels.
	 */
	private Rectangle2D calcNameBounds(final Graphics g, final FontMetrics metrics, final ArrayList<String> text) {

		// Calculate the bounding rectangle for a name
		// broken into lines of text

		String longest = "";
		double width = 0.0;
		double height = 0.0;

		for (int i = 0; i < text.size(); i++) {
			height += metrics.getHeight();

			if (text.get(i).length() > longest.length()) {
				longest = text.get(i);
			}

		}

		width = metrics.getStringBounds(longest, g).getWidth();

		return (new Rectangle2D.Double(0, 0, (int) width, height));

	} // end calcNameBounds

	/**
	 * Draws each line one font height below the last, left-aligned at xInLeft or centred on
	 * xInCentre. The returned box starts at xInLeft in both cases; its top is the first baseline
	 * minus ascent and leading.
	 */
	private Rectangle2D drawSplitString(final Graphics g,
										final FontMetrics metrics,
										final ArrayList<String> text,
										final double xInLeft,
										final double xInCentre,
										final double yIn,
										final Align align) {

		// Draw a name with an array list of lines of text
		// return the bounding rectangle

		String longest = "";
		double width = 0.0;
		double nextY = yIn;

		for (int i = 0; i < text.size(); i++) {

			if (align.equals(Align.LEFT)) {
				g.drawString(text.get(i), (int) (xInLeft), (int) nextY);
			} else {
				g.drawString(text.get(i),
						(int) (xInCentre - metrics.getStringBounds(text.get(i), g).getWidth() / 2),
						(int) nextY);
			}

			nextY += metrics.getHeight();

			if (text.get(i).length() > longest.length()) {
				longest = text.get(i);
			}

		}

		width = metrics.getStringBounds(longest, g).getWidth();

		return (new Rectangle2D.Double(xInLeft, yIn - metrics.getHeight() + metrics.getDescent(), (int) width,
				metrics.getHeight() * text.size()));

	} // end drawSplitString

	/**
	 * 
	 * @param g2d
	 * @param startDate
	 * @param endDate
	 * @param inWidth
	 * @param inHeight
	 * @param withMargin
	 */
	public void drawYearLines(final Graphics2D g2d,
							  final LocalDate startDate,
							  final LocalDate endDate,
							  final int inWidth,
							  final int inHeight,
							  final BottomMargin withMargin) {

		int margin = 0;

		if (withMargin.equals(BottomMargin.MARGIN)) {
			margin = marginBottom;
		}

		MonthDay startMD = MonthDay.from(startDate);
		MonthDay endMD = MonthDay.from(endDate);

		if (startDate.getYear() != endDate.getYear()
				|| ((startDate.getYear() == endDate.getYear())
						&& (startMD.isAfter(MonthDay.of(1, 1)) || startMD.equals(MonthDay.of(1, 1)))
						&& (endMD.isBefore(MonthDay.of(12, 31)) || endMD.equals(MonthDay.of(12, 31))))) {

			// Whole years between the dates, at least 1 so the step below is defined.
			long years = ChronoUnit.YEARS.between(startDate, endDate);
			
			if (years == 0) {
				years = 1;
			}

			long yearsToMark = years;

			// The step is years divided by at most 11, rounded. 40 years gives a line every 4
			// years; 12 years still gives a line each year.
			if (years > 11) {
				yearsToMark = 11;
			}

			long yearInc = Math.round(years / (double) yearsToMark);

			// Lines fall on 1 January of each marked year.
			LocalDate currentYear = LocalDate.of(startDate.getYear(), 1, 1);

			// Shift the year line right if JAN 1 is before the start date of the diagram
			if (currentYear.isBefore(startDate))
				currentYear = currentYear.plusYears(1);

			Utils.setGraphicsFont(g2d,prefs.getTimeAxisFont());
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.setColor(Utils.dateAxisColor);

			int width = inWidth - marginLeft - marginRight;
			double pxPerDay = (double) width / ChronoUnit.DAYS.between(startDate, endDate);

			while (!currentYear.isAfter(endDate)) {
				long days = ChronoUnit.DAYS.between(startDate, currentYear);
				int yearX = marginLeft + (int) Math.round(days * pxPerDay);

				// Each line runs from the top margin to the bottom of the drawing area.
				g2d.drawLine(yearX, marginTop, yearX, inHeight - margin);
				// In LocalDate, year 0 is the year before 1, so non-positive years are shown one
				// lower: 0 shows -1, and -1 shows -2.
				int intYear = currentYear.getYear();
				// need to shift by one as there is no Year zero
				if (intYear <= 0)
					intYear -= 1;

				// Write the year 5 pixels above the bottom of the image
				g2d.drawString(String.valueOf(intYear), yearX, inHeight - margin - 5);
				currentYear = currentYear.plusYears(yearInc);
			}
		}

	} // end drawYearLines

	/**
	 * draw main image in any dimension, for export or screen draw
	 * 
	 * @param g2d
	 * @param startDate
	 * @param endDate
	 * @param inWidth
	 * @param exportHeight
	 *            -1 when drawing on the screen
	 * @return the maximum y used
	 */
	private int drawData(final Graphics2D g2d, final LocalDate startDate, final LocalDate endDate,
			final int inWidth, final int exportHeight) {

		// Lays out and draws in this order: untimed names (positions only), rows with timelines,
		// segments and events, connections, untimed boxes, then the found-item highlight. Each
		// stage stores positions on model objects that later stages read, so the order must hold.
		int maxY = 0;

		int x = marginLeft;
		int y = marginTop;

		int width = inWidth - marginLeft - marginRight;

		// Pixels per day across the width between margins. All date positions below are relative
		// to startDate, so earlier dates give negative offsets.
		double pxPerDay = (double) width / ChronoUnit.DAYS.between(startDate,
				endDate);

		Palette ourPalette = ourGUI.getPreferences().getPalette();

		// Untimed events - store these above the timeline data
		List<Event> untimedEventList = ourGUI.getInput().getEventData().getListOfUntimedEvents(true);
		// Reset each call; stays 0 unless an untimed event is shown.
		untimedAreaHeight = 0;

		if (untimedEventList.size() > 0) { // Mark where they are, in multiple columns if necessary
			Utils.setGraphicsFont(g2d,prefs.getUntimedNameFont());
			FontMetrics metrics = g2d.getFontMetrics(prefs.getUntimedNameFont());

			g2d.setStroke(new BasicStroke(1));

			int textBoxInnerMargin = prefs.getMarginInner();

			int rightEdgeX = inWidth - marginRight;

			int untimedX = marginLeft + textBoxInnerMargin;

			int untimedY = marginTop + metrics.getAscent() + textBoxInnerMargin;

			// Names are laid out in sequence order.
			EventData.sortEventsBySequence(untimedEventList);

			boolean anyShown = false;
			int maxUntimedHeight = 0;

			for (int i = 0; i < untimedEventList.size(); i++) {

				Event ev = untimedEventList.get(i);

				if (!ev.isShown()) {
					continue;
				}

				anyShown = true;

				ArrayList<String> nameLines = splitString(ev.getName());
				int evNameHeight = 0;

				evNameHeight = metrics.getHeight() * nameLines.size();

				Rectangle2D eventNameSize = calcNameBounds(g2d, metrics, nameLines);

				// Names flow left to right. A name whose box (text, two inner margins and the gap)
				// would pass rightEdgeX starts a new line, below the tallest name of the current
				// one.
				int evNameWidth = (int) Math.round(eventNameSize.getWidth());

				// Do we have space for this name ?

				if (untimedX + evNameWidth + untimedXgap + 2 * textBoxInnerMargin > rightEdgeX) {
					// need to create a new Y for next row
					untimedY = untimedY + maxUntimedHeight + untimedYgap;
					untimedX = marginLeft + textBoxInnerMargin;
					maxUntimedHeight = 0;
				}

				maxUntimedHeight = Math.max(maxUntimedHeight, evNameHeight);

				Rectangle2D eventNameBounds = new Rectangle2D.Double(untimedX, untimedY,
						eventNameSize.getWidth(), eventNameSize.getHeight());

				// Only bounds and position are stored here; the boxes are drawn after the
				// connections.
				ev.setNameBounds(eventNameBounds);
				ev.setPosition(untimedX + evNameWidth / 2 + textBoxInnerMargin, untimedY + metrics.getDescent()
						+ textBoxInnerMargin);

				untimedX = untimedX + evNameWidth + untimedXgap + 2 * textBoxInnerMargin;

			} // end untimed event for
			if (anyShown) {
				// Band height runs from the top margin to the bottom of the last line plus an
				// inner margin; rows start below it.
				untimedAreaHeight = untimedY + maxUntimedHeight - marginTop + textBoxInnerMargin;
				y += untimedAreaHeight;
			}
		} // end is there are untimed events

		// Loop over all rows
		for (int currentRowIdx = 0; currentRowIdx < rowData.getSize(); currentRowIdx++) {
			Row currentRow = rowData.getRowByIndex(currentRowIdx);

			// Store the rows position
			int rowNameY = y;

			// Do not print the rows and events if the filter is on, we have chosen hide empty rows and
			// this row is empty
			if (ourGUI.getFilterEditor().isFilterOn() && ourGUI.getFilterEditor().isHideEmptyRows()
					&& !currentRow.isShown()) {
				// A hidden row keeps the Y stored by an earlier drawing and takes no vertical
				// space.
				maxY = y;
				continue;
			}

			int nextRowYInc = 0;

			// Unscaled row top; export scales it by scaleFactor when paging by rows.
			currentRow.setRowY(y);

			// The row's line sits below the space its content needs above it.
			y += currentRow.rowMaxHeightAbove(prefs, g2d);
			rowNameY = y;

			List<Event> eventsOfRow = currentRow.getEvents();
			int maxGenEvIconHeight = 0;

			if (eventsOfRow != null && eventsOfRow.size() != 0) { // if there are some events for that row

				// Calculate the timeline thickness stroke
				int tlHeight = prefs.getTimelineThickness();
				// tlHeight / 2 is integer division before rounding, e.g. thickness 5 gives 2.
				int tlHalfHeight = Math.round(tlHeight / 2);

				float tlHeightFloat = tlHeight;
				BasicStroke tlStroke = new BasicStroke(tlHeightFloat);
				g2d.setStroke(tlStroke);

				long daysToEarlyStart = 0;
				int pxToEarlyStart = 0;
				long daysToLateStart = 0;
				int pxToLateStart = 0;
				int pxToRealStart = 0;
				long daysToLateEnd = 0;
				int pxToLateEnd = 0;
				int pxToRealEnd = 0;

				int tlMaxYinc = 0;
				double maxEventNameY = 0;

				for (int i = 0; i < eventsOfRow.size(); i++) {
					// Extents are tracked per timeline; nextRowYInc keeps the maximum over the
					// row.
					tlMaxYinc = 0;
					maxEventNameY = 0;

					Event event = eventsOfRow.get(i);

					if (event.getEventType().equals(CommonData.EventType.TIMELINE)) {

						if (event.isShown()) {

							int tlTopY = y - tlHalfHeight;
							int tlBottomY = y + tlHalfHeight;
							// Baseline for age labels: one timeline-name line above the top of the
							// line.
							int ageY = tlTopY - g2d.getFontMetrics(prefs.getTlNameFont()).getHeight();

							// Timeline early start date
							LocalDate tlEarlyStartDate = event.getDates().getEarlyStartDate();
							daysToEarlyStart = ChronoUnit.DAYS.between(startDate, tlEarlyStartDate);
							pxToEarlyStart = x + (int) Math.round(daysToEarlyStart * pxPerDay);
							// The real start is the late start when present, otherwise the early
							// start. The same holds for the real end.
							pxToRealStart = pxToEarlyStart;

							// Timeline Late Start Date if applicable
							LocalDate tlLateStartDate = event.getDates().getLateStartDate();
							if (tlLateStartDate != null) {
								daysToLateStart = ChronoUnit.DAYS.between(startDate, tlLateStartDate);
								pxToLateStart = x + (int) Math.round(daysToLateStart * pxPerDay);
								pxToRealStart = pxToLateStart;
							}
							// Timeline Early End Date
							LocalDate tlEarlyEndDate = event.getDates().getEarlyEndDate();
							long daysToEarlyEnd = ChronoUnit.DAYS.between(startDate, tlEarlyEndDate);
							int pxToEarlyEnd = x + (int) Math.round(daysToEarlyEnd * pxPerDay);
							pxToRealEnd = pxToEarlyEnd;
							// Timeline Late End Date if applicable
							LocalDate tlLateEndDate = event.getDates().getLateEndDate();
							if (tlLateEndDate != null) {
								daysToLateEnd = ChronoUnit.DAYS.between(startDate, tlLateEndDate);
								pxToLateEnd = x + (int) Math.round(daysToLateEnd * pxPerDay);
								pxToRealEnd = pxToLateEnd;
							}

							// Timeline name
							String text = event.getName();

							// Timeline icon height if any
							int startIconHeight = 0;
							int startIconWidth = 0;
							if (event.getIcon() != null) {
								startIconHeight = event.getIcon().getIconHeight();
								startIconWidth = event.getIcon().getIconWidth();
							}

							// Timeline End icon height if any
							int endIconHeight = 0;
							int endIconWidth = 0;
							if (event.getEndIcon() != null) {
								endIconHeight = event.getEndIcon().getIconHeight();
								endIconWidth = event.getEndIcon().getIconWidth();
							}

							Utils.setGraphicsFont(g2d,prefs.getTlNameFont());
							FontMetrics metrics = g2d.getFontMetrics(prefs.getTlNameFont());
							g2d.setColor(ourPalette.getColorByName(event.getColor()));

							// When the timeline begins before the view, the name stays at the left
							// margin so it remains visible.
							int tlNameX = marginLeft;

							// Only draw the name if the timeline does not end before the startDate

							LocalDate tlEndDate = tlEarlyEndDate;
							if (tlLateEndDate != null) {
								tlEndDate = tlLateEndDate;
							}

							if (!tlEndDate.isBefore(startDate)) {

								// Name starts at the real start, or at the left margin if the start is off screen
								if (!tlEarlyStartDate.isBefore(startDate)) {
									tlNameX = pxToRealStart + startIconWidth;
								}

								// The name's baseline sits just above the line: the line's top
								// minus descent plus leading.
								int tlNameY = tlTopY - metrics.getDescent() + metrics.getLeading();
								g2d.drawString(text, tlNameX, tlNameY);

								// Store the name bounds at the drawn position
								Rectangle2D tlNameBounds = metrics.getStringBounds(text, g2d);
								// String bounds are relative to the baseline origin, so the drawn
								// position is added to get panel coordinates.
								tlNameBounds.setRect(tlNameBounds.getX() + tlNameX, tlNameBounds.getY() + tlNameY,
										tlNameBounds.getWidth(), tlNameBounds.getHeight());
								event.setNameBounds(tlNameBounds);
							}

							g2d.setStroke(tlStroke);

							if (tlLateStartDate == null) {
								// BasicStroke's default square caps extend a line by half its
								// width. Insetting by tlHalfHeight keeps the ends on the dates.
								g2d.drawLine(pxToEarlyStart + tlHalfHeight, y, pxToEarlyEnd - tlHalfHeight, y);
							} else {
								// Timeline certain from the late start
								g2d.drawLine(pxToLateStart + tlHalfHeight, y, pxToEarlyEnd - tlHalfHeight, y);
							}

							if (event.getIcon() != null) {
								event.getIcon().paintIcon(this, g2d, pxToEarlyStart, y - startIconHeight / 2);
								tlMaxYinc = Math.max(tlMaxYinc, startIconHeight / 2);
							}

							if (tlLateStartDate != null) {
								// Draw a second line fading in
								float[] dash2 = { 2f, 0f, 2f };
								BasicStroke dashed = new BasicStroke(tlHeightFloat, BasicStroke.CAP_BUTT,
										BasicStroke.JOIN_ROUND, 1.0f, dash2, 2f);
								g2d.setStroke(dashed);
								// An uncertain start is drawn dashed from the early start to the
								// late start.
								g2d.drawLine(pxToEarlyStart, y, pxToLateStart, y);
							}

							// End Date Age label
							if (showAges) {
								Color tmpColor = g2d.getColor();
								g2d.setColor(ourPalette.getColorByName(event.getColor()));
								Utils.setGraphicsFont(g2d,prefs.getTlAgeFont());
								metrics = g2d.getFontMetrics(prefs.getTlAgeFont());
								g2d.setStroke(new BasicStroke(1.0f));
								g2d.drawLine(pxToEarlyEnd, ageY, pxToEarlyEnd, tlTopY);
								// The end age is in whole years from early start to early end.
								int tmpAge = Period.between(tlEarlyStartDate, tlEarlyEndDate).getYears();
								String ageString = String.valueOf(tmpAge);
								int ageNameX = pxToEarlyEnd - metrics.stringWidth(ageString) / 2;
								g2d.drawString(ageString, ageNameX, ageY);
								g2d.setColor(tmpColor);
							}

							if (event.getEndIcon() != null) {
								event.getEndIcon().paintIcon(this, g2d, pxToRealEnd - endIconWidth, y - endIconHeight / 2);
								tlMaxYinc = Math.max(tlMaxYinc, endIconHeight / 2);
							}

							if (tlLateEndDate != null) {
								// Draw a second line fading out
								float[] dash2 = { 2f, 0f, 2f };
								BasicStroke dashed = new BasicStroke(tlHeightFloat, BasicStroke.CAP_BUTT,
										BasicStroke.JOIN_ROUND, 1.0f, dash2, 2f);
								g2d.setStroke(dashed);
								g2d.drawLine(pxToEarlyEnd, y, pxToLateEnd, y);
							}

							// Position of the timeline, used to attach connections
							event.setPosition(pxToEarlyStart, y);

							// Do the segments
							SegmentList tlSegments = event.getTlSegmentList();

							// maxSegLine is a field reset per timeline; the timeline's events read
							// it to sit below the deepest segment line.
							maxSegLine = 0;

							metrics = g2d.getFontMetrics(prefs.getTlSegmentFont());

							segmentHeight = metrics.getHeight(); // height of a segment with text
							segmentHeightInt = (int) Math.round(segmentHeight);

							if (tlSegments != null) {
								Utils.setGraphicsFont(g2d,prefs.getTlSegmentFont());

								for (int j = 0; j < tlSegments.getNumberOfSegments(); j++) {
									Segment tmpSeg = tlSegments.getASegment(j);

									// segment lines count down from the top line as line 1
									maxSegLine = Math.max(maxSegLine, tmpSeg.getLine());

									// Segment lines stack below the timeline, with line 1 touching
									// it. With a 14-pixel font, line 3 starts 28 pixels below the
									// timeline's bottom.
									int segY = tlBottomY + segmentHeightInt * (tmpSeg.getLine() - 1);

									LocalDate earlySegStartDate = tmpSeg.getDates().getEarlyStartDate();
									daysToEarlyStart = ChronoUnit.DAYS.between(startDate, earlySegStartDate);
									pxToEarlyStart = x + (int) Math.round(daysToEarlyStart * pxPerDay);
									pxToRealStart = pxToEarlyStart;

									LocalDate lateSegStartDate = tmpSeg.getDates().getLateStartDate();
									if (lateSegStartDate != null) {
										daysToLateStart = ChronoUnit.DAYS.between(startDate, lateSegStartDate);
										pxToLateStart = x + (int) Math.round(daysToLateStart * pxPerDay);
										pxToRealStart = pxToLateStart;
									}

									LocalDate earlySegEndDate = tmpSeg.getDates().getEarlyEndDate();
									daysToEarlyEnd = ChronoUnit.DAYS.between(startDate, earlySegEndDate);
									pxToEarlyEnd = x + (int) Math.round(daysToEarlyEnd * pxPerDay);
									pxToRealEnd = pxToEarlyEnd;

									LocalDate lateSegEndDate = tmpSeg.getDates().getLateEndDate();
									if (lateSegEndDate != null) {
										daysToLateEnd = ChronoUnit.DAYS.between(startDate, lateSegEndDate);
										pxToLateEnd = x + (int) Math.round(daysToLateEnd * pxPerDay);
										pxToRealEnd = pxToLateEnd;
									}

									g2d.setStroke(new BasicStroke(1.0f));

									if (lateSegStartDate != null) {

										Color bgStartColor = prefs.getPalette().getColorByName(tmpSeg.getColorOuterStart());
										Color bgEndColor = prefs.getPalette().getColorByName(tmpSeg.getColorOuterEnd());

										Color[] gradStartColors = { bgStartColor, bgEndColor };

										// LinearGradientPaint rejects equal start and end points,
										// so a zero-width gradient is widened by one pixel.
										if (pxToLateStart == pxToEarlyStart) {
											pxToLateStart += 1;
										}

										Point2D gradStart = new Point2D.Float(pxToEarlyStart, segY);
										Point2D gradEnd = new Point2D.Float(pxToLateStart, segY);
										float[] gradDistance = { 0.0f, 1.0f };

										LinearGradientPaint greydient = new LinearGradientPaint(gradStart, gradEnd,
												gradDistance, gradStartColors);

										g2d.setPaint(greydient);
										g2d.fill(new Rectangle2D.Double(pxToEarlyStart, segY + 1, pxToLateStart - pxToEarlyStart,
												segmentHeight));

									} else {
										g2d.setColor(ourPalette.getColorByName(tmpSeg.getColorOuterStart()));
										g2d.drawLine(pxToEarlyStart, segY + 1, pxToEarlyStart, segY + segmentHeightInt);
									}

									// Start Date Age label
									if (showAges) {
										Utils.setGraphicsFont(g2d,prefs.getTlAgeFont());
										metrics = g2d.getFontMetrics(prefs.getTlAgeFont());
										int tmpAge = Period.between(tlEarlyStartDate, earlySegStartDate).getYears();
										String ageString = String.valueOf(tmpAge);
										int ageNameX = pxToEarlyStart - metrics.stringWidth(ageString) / 2;

										// An age of zero is not labelled.
										if (tmpAge != 0) {
											g2d.setColor(ourPalette.getColorByName(tmpSeg.getColorFG()));
											g2d.setStroke(new BasicStroke(1.0f));
											g2d.drawLine(pxToEarlyStart, ageY, pxToEarlyStart, y);
											g2d.drawString(ageString, ageNameX, ageY);
										}
									}

									// End date gradient
									g2d.setStroke(new BasicStroke(1.0f));

									if (lateSegEndDate != null) {

										Color bgStartColor = prefs.getPalette().getColorByName(tmpSeg.getColorOuterStart());
										Color bgEndColor = prefs.getPalette().getColorByName(tmpSeg.getColorOuterEnd());

										float[] gradLateDistance = { 0.0f, 1.0f };

										// The end gradient runs from the outer-end colour to the
										// outer-start colour, the reverse of the start gradient.
										Color[] gradEndColors = { bgEndColor, bgStartColor };

										if (pxToLateEnd == pxToEarlyEnd) {
											pxToLateEnd += 1;
										}

										Point2D gradStart = new Point2D.Float(pxToEarlyEnd, segY);
										Point2D gradEnd = new Point2D.Float(pxToLateEnd, segY);

										LinearGradientPaint greydientNeg = new LinearGradientPaint(gradStart, gradEnd,
												gradLateDistance, gradEndColors);

										g2d.setPaint(greydientNeg);
										g2d.fill(new Rectangle2D.Double(pxToEarlyEnd, segY + 1, pxToLateEnd - pxToEarlyEnd,
												segmentHeight));
									} else {
										g2d.setColor(ourPalette.getColorByName(tmpSeg.getColorOuterStart()));
										g2d.drawLine(pxToEarlyEnd, segY, pxToEarlyEnd, segY + segmentHeightInt);
									}

									if (showAges) {
										// End Date Age label

										g2d.setColor(ourPalette.getColorByName(tmpSeg.getColorFG()));
										Utils.setGraphicsFont(g2d,prefs.getTlAgeFont());
										metrics = g2d.getFontMetrics(prefs.getTlAgeFont());

										g2d.setStroke(new BasicStroke(1.0f));

										g2d.drawLine(pxToEarlyEnd, ageY, pxToEarlyEnd, y);

										int tmpAge = Period.between(tlEarlyStartDate, earlySegEndDate).getYears();
										String ageString = String.valueOf(tmpAge);
										int ageNameX = pxToEarlyEnd - metrics.stringWidth(ageString) / 2;
										if (tmpAge != 0) {
											g2d.drawString(ageString, ageNameX, ageY);
										}
									}

									// Now draw segments from the real start to the early end over the gradients

									g2d.setColor(ourPalette.getColorByName(tmpSeg.getColorInner()));
									// The inner fill covers the real start to the early end, on
									// top of both gradients.
									g2d.fill(new Rectangle2D.Double(pxToRealStart, segY + 1, pxToEarlyEnd - pxToRealStart,
											segmentHeight));

									// Segment names

									Utils.setGraphicsFont(g2d,prefs.getTlSegmentFont());
									metrics = g2d.getFontMetrics(prefs.getTlSegmentFont());
									int segNameX = pxToRealStart + (pxToEarlyEnd - pxToRealStart) / 2
											- metrics.stringWidth(tmpSeg.getText()) / 2;
									int segNameY = segY + 1 + metrics.getAscent();

									g2d.setStroke(new BasicStroke(1.0f));

									Rectangle2D segNameBounds = metrics.getStringBounds(tmpSeg.getText(), g2d);

									// Add the drawn position to the bounds derived from metrics
									segNameBounds.setRect(segNameBounds.getX() + segNameX, segNameBounds.getY() + segNameY,
											segNameBounds.getWidth(), segNameBounds.getHeight());

									tmpSeg.setNameBounds(segNameBounds);

									// The name background is filled in the inner colour before the
									// text, hiding any lines under it.
									g2d.fill(segNameBounds);
									g2d.setColor(ourPalette.getColorByName(tmpSeg.getColorFG()));
									g2d.drawString(tmpSeg.getText(), segNameX, segNameY);

								} // end for all segments

								// Room below the line for every segment line used.
								tlMaxYinc = Math.max(tlMaxYinc, segmentHeightInt * maxSegLine);

							} // end if segments in timeline

							// Timeline events
							EventData events = event.getTlEventList();

							if (events != null) {

								float eventWidth = prefs.getEventThickness();
								BasicStroke eventStroke = new BasicStroke(eventWidth);
								g2d.setStroke(eventStroke);

								// Boxes of events already placed on this timeline, used for
								// stacking.
								List<Rectangle2D> evBoundsList = new ArrayList<>();

								for (int j = 0; j < events.getNumberOfEventsOnly(); j++) {
									Event tmpEvent = events.getEventByIndex(j);
									if (tmpEvent.isShown()) {
										Event tmpTimeline = tmpEvent.getEventTimeline();

										Integer pxToEventEarlyStart = 0;
										Integer pxToEventLateStart = null;
										Integer pxToEventEarlyEnd = null;
										Integer pxToEventLateEnd = null;
										Integer pxToEventRealEnd = null;

										pxToEventEarlyStart = dateToPx(startDate, tmpEvent.getDates().getEarlyStartDate(),
												pxPerDay, marginLeft);

										if (tmpEvent.getDates().getLateStartDate() != null) {
											pxToEventLateStart = dateToPx(startDate,
													tmpEvent.getDates().getLateStartDate(), pxPerDay, marginLeft);
										}

										if (tmpEvent.getDates().getEarlyEndDate() != null) {
											pxToEventEarlyEnd = dateToPx(startDate, tmpEvent.getDates().getEarlyEndDate(),
													pxPerDay, marginLeft);
										}

										if (tmpEvent.getDates().getLateEndDate() != null) {
											pxToEventLateEnd = dateToPx(startDate, tmpEvent.getDates().getLateEndDate(),
													pxPerDay, marginLeft);
										}

										pxToEventRealEnd = dateToPx(startDate, tmpEvent.getDates().getRealEndDate(),
												pxPerDay, marginLeft);

										// midpoint xpos

										int pxToEventMid = pxToEventEarlyStart
												+ (pxToEventRealEnd - pxToEventEarlyStart) / 2;

										int pxToEventNameMid = pxToEventMid;

										double eventY = 0; // Top y
										if (tmpTimeline != null) {
											// eventY starts at the timeline's line plus half a
											// bracket.
											eventY = tmpTimeline.getPositionY() + bracketHeight / 2;
										} 

										int ih;
										int iw;

										if (tmpEvent.getIcon() != null) {
											ih = tmpEvent.getIcon().getIconHeight();
											iw = tmpEvent.getIcon().getIconWidth();
										} else {
											ih = Utils.getDefaultIcon().getIconHeight();
											iw = Utils.getDefaultIcon().getIconWidth();
										}
										
										metrics = g2d.getFontMetrics(prefs.getEventNameFont());
										int evNameHeight = 0; // Concatenated height of all name lines

										ArrayList<String> nameLines = splitString(tmpEvent.getName());

										Rectangle2D nameBoundsSize = calcNameBounds(g2d, metrics, nameLines);
										evNameHeight = (int) nameBoundsSize.getHeight();
										int evNameDescent = metrics.getDescent();

										// Place the event below the timeline and its segments
										int eventDistanceBelow = tlHalfHeight + segmentHeightInt * maxSegLine;
										// Pushed below the timeline's half thickness and its
										// deepest segment line, so brackets do not overlap
										// segments.
										eventY += eventDistanceBelow;

										double eventIconY = eventY + bracketHeight / 2;
										double eventNameY = eventIconY + ih + Math.round(metrics.getAscent()) + 1;

										double eventNameX = pxToEventMid - (int) Math.round(nameBoundsSize.getWidth() / 2.0);

										// Clamping applies only while the icon is at least partly
										// in view, so names of off-view events stay with them.
										if (pxToEventMid + iw / 2 > marginLeft && pxToEventMid < marginLeft + width) {
											// keep the name inside the left edge
											eventNameX = Math.max(eventNameX, marginLeft + 1);
											pxToEventNameMid = (int) Math.round(eventNameX + nameBoundsSize.getWidth() / 2.0);
										}

										if (pxToEventMid - iw / 2 < width + marginLeft && pxToEventMid - iw / 2 > marginLeft) {
											// keep the name inside the right edge
											double minX = Math.min(eventNameX + nameBoundsSize.getWidth(), Math.round(marginLeft + width - 1));
											eventNameX = minX - nameBoundsSize.getWidth();
											pxToEventNameMid = (int) Math.round(eventNameX + nameBoundsSize.getWidth() / 2.0);
										}

										Rectangle2D eventNameBounds = new Rectangle2D.Double(eventNameX, eventNameY,
												 nameBoundsSize.getWidth(), nameBoundsSize.getHeight());
										
										maxEventNameY = Math.max(maxEventNameY, eventIconY + ih + nameBoundsSize.getHeight());

										if (prefs.getStackEvents()) {
											// Event box covers the bracket, icon and name; shift it down while it
											// overlaps an earlier event box
											double eventBoxX = (int) Math.min(eventNameBounds.getX(), pxToEventEarlyStart);
											double eventBoxY = eventY - bracketHeight; // Top
											double eventBoxW = (int) Math.max(eventNameBounds.getWidth(), (pxToEventRealEnd - pxToEventEarlyStart)) + 1;
											eventBoxW = Math.max(eventBoxW, iw);
											double eventBoxH = bracketHeight + ih + evNameHeight + evNameDescent + 1;
											Rectangle2D eventBoxBounds = new Rectangle2D.Double(eventBoxX, eventBoxY, eventBoxW, eventBoxH);
			
											boolean done = false;
											while (!done) {
												for (int k = 0; k < evBoundsList.size(); k++) {
													if (eventBoxBounds.intersects(evBoundsList.get(k))) {
														// Moves the box to one pixel below the box it hits.
														// A box at y 110 hitting one at y 100 of height 30
														// moves down 21, to 131.
														double yInc = evBoundsList.get(k).getY() + evBoundsList.get(k).getHeight() - eventBoxBounds.getY() + 1;
														eventY += yInc;
														eventNameY += yInc;
														eventIconY += yInc;
														eventNameBounds.setRect(eventNameBounds.getX(), eventNameBounds.getY() + yInc, eventNameBounds.getWidth(),
																eventNameBounds.getHeight());
														eventBoxBounds.setRect(eventBoxBounds.getX(), eventBoxBounds.getY() + yInc, eventBoxBounds.getWidth(),
																eventBoxBounds.getHeight());
														k = -1;

													}
													maxEventNameY = Math.max(maxEventNameY, eventNameY + evNameDescent);
												}
												done = true;
											}
											// Every placed box is added, moved or not, so later
											// events stack under it.
											evBoundsList.add(eventBoxBounds);
										}

										// Draw event bracket and icon

										g2d.setColor(ourPalette.getColorByName(tmpEvent.getColor()));

										// The bracket is drawn at eventY after any stacking shift;
										// the icon hangs half a bracket below it.
										drawEventBracket(g2d, eventWidth, pxToEventEarlyStart, pxToEventLateStart,
												pxToEventEarlyEnd, pxToEventLateEnd, (int) eventY);

										if (tmpEvent.getIcon() != null) {
											tmpEvent.getIcon().paintIcon(this, g2d, pxToEventMid - iw / 2, (int) eventIconY);
											
										} else {
											Utils.getDefaultIcon().paintIcon(this, g2d, pxToEventMid - iw / 2, (int) eventIconY);
										}

										// Position is the icon's top centre; calcCenter and
										// calcEdgePoint derive connection points from it.
										tmpEvent.setPosition(pxToEventMid, eventIconY);

										if (showAges) {
											// Date Age label

											Color tmpColor = g2d.getColor();
											Utils.setGraphicsFont(g2d,prefs.getTlAgeFont());
											metrics = g2d.getFontMetrics(prefs.getTlAgeFont());
											g2d.setColor(ourPalette.getColorByName(tmpEvent.getColor()));

											g2d.setStroke(new BasicStroke(1.0f));

											g2d.drawLine(pxToEventMid, ageY, pxToEventMid, y);

											// Age is whole years from the timeline start to the
											// event start, plus half the event's length in whole
											// years. 10 years in and 5 years long gives 10 + 2 =
											// 12.
											int tmpAge = Period
													.between(tmpTimeline.getDates().getEarlyStartDate(),
															tmpEvent.getDates().getEarlyStartDate())
													.getYears();
											if (tmpEvent.getDates().getEarlyEndDate() != null) {
												tmpAge += Period
														.between(tmpEvent.getDates().getEarlyStartDate(),
																tmpEvent.getDates().getRealEndDate())
														.getYears() / 2;
											}

											if (tmpAge != 0) {
												String ageString = String.valueOf(tmpAge);
												int ageNameX = pxToEventMid - metrics.stringWidth(ageString) / 2;
												g2d.drawString(ageString, ageNameX, ageY);
											}

											g2d.setColor(tmpColor);
										}

										g2d.setColor(ourPalette.getColorByName(tmpEvent.getColor()));

										Utils.setGraphicsFont(g2d,prefs.getEventNameFont());
										metrics = g2d.getFontMetrics(prefs.getEventNameFont());

										Rectangle2D finalEvBounds = drawSplitString(g2d, metrics, nameLines, eventNameX,
												pxToEventNameMid, eventNameY, prefs.getEventAlign());

										g2d.setColor(eventNameBoundsColor);
										// A light grey box outlines the name; the same rectangle
										// is stored as the name bounds.
										g2d.draw(finalEvBounds);

										tmpEvent.setNameBounds(finalEvBounds);

									} // end if showing timeline event

								} // end for all timeline events

							} // end if timeline has events

						} // end if timeline shown

						nextRowYInc = Math.max(nextRowYInc, tlMaxYinc);
						// Row height covers icons and segments, the lowest event name below the
						// line, and at least the minimum row gap.
						nextRowYInc = Math.max(nextRowYInc, (int) (maxEventNameY - y));
						nextRowYInc = Math.max(nextRowYInc, prefs.getRowMinYGap());

					} else if (event.isShown()) {

						// Not a timeline but a general event described by up to four dates

						float eventWidth = prefs.getEventThickness();
						BasicStroke eventStroke = new BasicStroke(eventWidth);
						g2d.setStroke(eventStroke);

						Integer pxToEventEarlyStart = 0;
						Integer pxToEventLateStart = null;
						Integer pxToEventEarlyEnd = null;
						Integer pxToEventLateEnd = null;
						Integer pxToEventRealEnd = null;

						pxToEventEarlyStart = dateToPx(startDate, event.getDates().getEarlyStartDate(),
								pxPerDay, marginLeft);

						if (event.getDates().getLateStartDate() != null) {
							pxToEventLateStart = dateToPx(startDate, event.getDates().getLateStartDate(),
									pxPerDay, marginLeft);
						}

						if (event.getDates().getEarlyEndDate() != null) {
							pxToEventEarlyEnd = dateToPx(startDate, event.getDates().getEarlyEndDate(),
									pxPerDay, marginLeft);
						}

						if (event.getDates().getLateEndDate() != null) {
							pxToEventLateEnd = dateToPx(startDate, event.getDates().getLateEndDate(), pxPerDay,
									marginLeft);
						}

						pxToEventRealEnd = dateToPx(startDate, event.getDates().getRealEndDate(), pxPerDay,
								marginLeft);

						// midpoint xpos

						int pxToEventMid = pxToEventEarlyStart
								+ (pxToEventRealEnd - pxToEventEarlyStart) / 2;
						// A title has no bracket or icon, so ih and iw stay 0 for it.
						int eventIconY = y; // Position to top for icon
						int eventY = y;

						int ih = 0;
						int iw = 0;

						int pxToEventNameMid = pxToEventMid;

						if (!event.getAsTitle()) {
							// leave room for the bracket above the icon
							eventIconY += bracketHeight;
							eventY += bracketHeight / 2;
							g2d.setColor(ourPalette.getColorByName(event.getColor()));

							if (event.getIcon() != null) {
								ih = event.getIcon().getIconHeight();
								iw = event.getIcon().getIconWidth();
								event.getIcon().paintIcon(this, g2d, pxToEventMid - iw / 2, eventIconY);
							} else {
								ih = Utils.getDefaultIcon().getIconHeight();
								iw = Utils.getDefaultIcon().getIconWidth();
								Utils.getDefaultIcon().paintIcon(this, g2d, pxToEventMid - iw / 2, eventIconY);
							}
						}

						// Stored before the title adjustment below, so a title's position is the
						// row line; calcCenter uses the title's name box instead.
						event.setPosition(pxToEventMid, eventIconY);

						FontMetrics metrics;

						if (event.getAsTitle()) {
							Utils.setGraphicsFont(g2d,prefs.getTitlesFont());
							metrics = g2d.getFontMetrics(prefs.getTitlesFont());
							// Title with no icon, lowered by half the letter height
							eventY += metrics.getHeight() / 2;
							eventIconY = eventY;
						} else {
							Utils.setGraphicsFont(g2d,prefs.getEventNameFont());
							metrics = g2d.getFontMetrics(prefs.getEventNameFont());
						}

						double eventNameX = pxToEventMid;

						g2d.setColor(ourPalette.getColorByName(event.getColor()));

						ArrayList<String> textLines = splitString(event.getName());

						Rectangle2D nameBoundsSize = calcNameBounds(g2d, metrics, textLines);
						int eventNameY = 0;

						if (!event.getAsTitle()) {
							eventNameX -= (int) Math.round(nameBoundsSize.getWidth() / 2.0);
							g2d.setColor(ourPalette.getColorByName(event.getColor()));
							drawEventBracket(g2d, eventWidth, pxToEventEarlyStart, pxToEventLateStart,
									pxToEventEarlyEnd, pxToEventLateEnd, eventY);

							// Keep the name from running off the left edge
							if (pxToEventMid + iw / 2 > marginLeft) {
								eventNameX = Math.max(eventNameX, marginLeft);
								pxToEventNameMid = (int) (eventNameX + Math.round(nameBoundsSize.getWidth() / 2.0));
							}

							// Keep the name from running off the right edge
							if (pxToEventMid - iw / 2 < width + marginLeft) {
								if (eventNameX + nameBoundsSize.getWidth() > width + marginLeft) {
									// The right clamp leaves one pixel inside the right margin.
									eventNameX = width + marginLeft - (int) nameBoundsSize.getWidth() - 1;
								}

								pxToEventNameMid = (int) (eventNameX + Math.round(nameBoundsSize.getWidth() / 2.0));
							}

							// The name sits two pixels below the icon.
							eventNameY = eventIconY + ih + metrics.getAscent() + 2;

						} else {
							// Title Name centred on the event, kept within the page where possible
							eventNameX -= (int) (Math.round(nameBoundsSize.getWidth() / 2.0));
							if (pxToEventRealEnd > marginLeft) {
								eventNameX = Math.max(eventNameX, marginLeft);
							}
							pxToEventNameMid = (int) (eventNameX + Math.round(nameBoundsSize.getWidth() / 2.0));

							if (pxToEventEarlyStart < marginLeft + width) {
								// Shift name left if needed to avoid running off the right edge
								eventNameX = Math.min(eventNameX,
										marginLeft + width - (int) Math.round(nameBoundsSize.getWidth()));
								pxToEventNameMid = (int) (eventNameX + Math.round(nameBoundsSize.getWidth() / 2.0));
							}
							// The title's baseline is half an ascent below its lowered position.
							eventNameY = eventIconY + metrics.getAscent() / 2;

						}

						Rectangle2D textBoundRect = drawSplitString(g2d, metrics, textLines, eventNameX,
								pxToEventNameMid, eventNameY, prefs.getEventAlign());
						g2d.setColor(eventNameBoundsColor);
						g2d.draw(textBoundRect);

						event.setNameBounds(textBoundRect);

						if (!event.getAsTitle()) {
							// Row height contribution: icon, half a bracket and the name box; for
							// a title, just the name box.
							maxGenEvIconHeight = Math.max(maxGenEvIconHeight,
									ih + bracketHeight / 2 + (int) textBoundRect.getHeight());
						} else {
							maxGenEvIconHeight = Math.max(maxGenEvIconHeight, (int) textBoundRect.getHeight());
						}

						nextRowYInc = Math.max(nextRowYInc, maxGenEvIconHeight);
					} // end general event

				} // end for all events of the row

			} // end if events on the row

			// increment the y position

			y += nextRowYInc;

			// Row Labels - shown even if row is empty, useful if editing

			if (rowLabelsChoice || ourGUI.getEditingRows()) {

				rowNameY += nextRowYInc / 2; // Put label in middle of row

				FontMetrics metrics = g2d.getFontMetrics(prefs.getRowLabelsFont());
				String rowLabelString = String.valueOf(currentRowIdx + 1); // label numbering starts with
																			// first row at 1

				Utils.setGraphicsFont(g2d,prefs.getRowLabelsFont());
				g2d.setStroke(new BasicStroke(1.0f));

				Rectangle2D rowNameBounds = metrics.getStringBounds(rowLabelString, g2d);
				int rowH = (int) Math.round(rowNameBounds.getHeight());
				int rowW = (int) Math.round(rowNameBounds.getWidth());
				int rowX = marginLeft;

				g2d.setColor(Utils.rowBgColr);
				// The label background uses the baseline-relative string bounds, shifted to the
				// drawn position.
				g2d.fillRect((int) rowNameBounds.getX() + rowX, (int) rowNameBounds.getY() + rowNameY, rowW, rowH);

				g2d.setColor(Utils.rowColor);
				g2d.drawString(rowLabelString, rowX, rowNameY);

				rowNameBounds.setRect(rowNameBounds.getX() + rowX, rowNameBounds.getY() + rowNameY, rowW, rowH);

				currentRow.setNameBounds(rowNameBounds);

			} // row labels if

			maxY = y; // last y position

		} // end for loop over all rows

		// Preferred width spans the whole data range, not just the view, at the current pixels per
		// day. 2 pixels per day over 3650 days with 50-pixel margins gives 7400.
		int preferredWidth = (int) (pxPerDay *
				ChronoUnit.DAYS.between(ourGUI.getRangeStart(), ourGUI.getRangeEnd())) + (marginLeft + marginRight);

		setPreferredSize(new Dimension(preferredWidth, maxY));

		// Connection end points shared by the source and destination steps below.
		double x1 = 0.0, y1 = 0.0, x2 = 0.0, y2 = 0.0;
		
		// Draw connections - unless hidden
		if (!ourGUI.getFilterEditor().isHideConnections()) {
			List<Connection> connections = connectionData.getConnections();

			for (int i = 0; i < connections.size(); i++) {
				Connection cn = connections.get(i);

				if (!cn.isShown()) {
					continue;
				}

				// Only draw if either end is shown on the screen
				if (!(
						(cn.getSourceEvent().getEventType() != CommonData.EventType.UNTIMED
							&& isTimelineOnScreen(cn.getSourceEvent(), startDate, endDate)
							&& cn.getSourceEvent().isShown())
						||
						(cn.getDestEvent().getEventType() != CommonData.EventType.UNTIMED
							&& isTimelineOnScreen(cn.getDestEvent(), startDate, endDate)
							&& cn.getDestEvent().isShown())
					)) {
					// Skipped unless at least one end is a timed, shown event whose dates overlap
					// the view; an untimed end alone never qualifies.
					continue;
				}

				g2d.setColor(ourPalette.getColorByName(cn.getColor()));

				BasicStroke cnStroke = new BasicStroke(1.0f);

				// Adjust x1 y1, x2, y2 - depending on where along a timeline the connections
				// started

				Point2D.Double srcCenter = new Point2D.Double();

				Path2D srcBracket = null;

				// Starts at the event centre; a connection at a date on a timeline replaces it
				// below.
				srcCenter = calcCenter(cn.getSourceEvent(), null, null);

				// Source Bracket

				if (cn.getSourceEvent().getEventType().equals(CommonData.EventType.TIMELINE)) {

					int srcPoint = cn.getSourceTimelinePoint();

					// Timeline attach point: 0 the whole timeline at its icon, 1 a date with an
					// optional late date, 2 the timeline's name.
					switch (srcPoint) {

					case 0:
						break;

					case 1:

						LocalDate srcEarly = cn.getDates().getSrcEarlyDate();
						LocalDate srcLate = cn.getDates().getSrcLateDate();

						long eDays = ChronoUnit.DAYS.between(startDate, srcEarly);
						x1 = x + (int) Math.round(eDays * pxPerDay);

						y1 = cn.getSourceEvent().getPositionY();

						if (showAges) {
							drawAge(g2d, ourPalette.getColorByName(cn.getColor()), x1, y1,
									Period.between(cn.getSourceEvent().getDates().getEarlyStartDate(), srcEarly)
											.getYears());
						}

						if (srcLate != null) {
							// With a late date, a bracket spans early to late and opens toward the
							// other end. The connection leaves from its middle, one bracket height
							// off the line.
							long lDays = ChronoUnit.DAYS.between(startDate, srcLate);
							int xl = x + (int) Math.round(lDays * pxPerDay);
							boolean above = false;

							int yOffset = bracketHeight;
							y2 = cn.getDestEvent().getPositionY();

							if (y2 < y1) {
								// Destination is above the source so draw bracket above the timeline
								above = true;
								yOffset = -yOffset;
							}

							// X position for the connection is centred on the mid-point of the bracket.
							srcBracket = prepareTlBracket(x1, xl, y1, bracketHeight, above);
							x1 += (xl-x1) / 2.0;
							y1 += yOffset;

						} // end if src late date 
						
						srcCenter.setLocation(x1, y1);
						 
						break;

					case 2:

						// The name bounds' y is the top of the text, so the tick sits half a line
						// lower and points left from the name's start.
						x1 = cn.getSourceEvent().getNameBounds().getX();
						y1 = cn.getSourceEvent().getNameBounds().getY();

						int yOffset = g2d.getFontMetrics(prefs.getTlNameFont()).getHeight() / 2;
						Shape tickLine = new Line2D.Double(x1, y1 + yOffset, x1 - yOffset, y1 + yOffset);
						g2d.draw(tickLine);
						x1 -= yOffset;
						y1 += yOffset;

						break;

					default:
						JOptionPane.showMessageDialog(ourGUI,
								"TimePanel: Invalid Source Point on timeline " + String.valueOf(srcPoint));
						break;

					}

				} // end if connection from timeline

				// Destination bracket

				Point2D.Double dstCenter = new Point2D.Double();

				Path2D dstBracket = null;

				dstCenter = calcCenter(cn.getDestEvent(), null, null);

				if (cn.getDestEvent().getEventType().equals(CommonData.EventType.TIMELINE)) {

					int dstPoint = cn.getDestTimelinePoint();

					switch (dstPoint) {

					case 0:
						break;

					case 1:

						// Reset to the source's raw line position, because the source step may
						// have moved y1 onto its bracket.
						y1 = cn.getSourceEvent().getPositionY();

						LocalDate dstEarly = cn.getDates().getDstEarlyDate();
						LocalDate dstLate = cn.getDates().getDstLateDate();

						long eDays = ChronoUnit.DAYS.between(startDate, dstEarly);
						x2 = x + (int) Math.round(eDays * pxPerDay);

						y2 = cn.getDestEvent().getPositionY();

						if (showAges) {
							Color tmpColor = g2d.getColor();
							drawAge(g2d, ourPalette.getColorByName(cn.getColor()), x2, y2,
									Period.between(cn.getDestEvent().getDates().getEarlyStartDate(), dstEarly)
											.getYears());
							g2d.setColor(tmpColor);
						}

						if (dstLate != null) {
							long lDays = ChronoUnit.DAYS.between(startDate, dstLate);
							int xl = x + (int) Math.round(lDays * pxPerDay);
							boolean above = false;
							int yOffset = bracketHeight;

							if (y1 < y2) {
								// Source is above the destination so draw bracket above the timeline
								above = true;
								yOffset = -yOffset;
							}

							// X position for the connection is centred on the mid-point of the bracket.
							dstBracket = prepareTlBracket(x2, xl, y2, bracketHeight, above);
							x2 += (xl-x2) / 2.0;
							y2 += yOffset;

						}
						
						dstCenter.setLocation(x2, y2);
						break;

					case 2:
						x2 = cn.getDestEvent().getNameBounds().getX();
						y2 = cn.getDestEvent().getNameBounds().getY();

						int yOffset = g2d.getFontMetrics(prefs.getTlNameFont()).getHeight() / 2;
						Shape tickLine = new Line2D.Double(x2, y2 + yOffset, x2 - yOffset, y2 + yOffset);
						g2d.draw(tickLine);
						x2 -= yOffset;
						y2 += yOffset;

						break;

					default:
						JOptionPane.showMessageDialog(ourGUI,
								"TimePanel: Invalid Destination Point on timeline " + String.valueOf(dstPoint));
					}

				} // end if connection to timeline

				g2d.setStroke(cnStroke);

				if (srcBracket != null) {
					g2d.draw(srcBracket);
				}

				if (dstBracket != null) {
					g2d.draw(dstBracket);
				}
				
				Path2D.Double linePath = new Path2D.Double();
				Point2D.Double bezTransformedCtrlPoint = new Point2D.Double();

				Point2D.Double arrowLineEnd = new Point2D.Double();
				Point2D.Double arrowLineStart = new Point2D.Double();
				
				// Arrow paths are built at the origin pointing along +x, then rotated and moved
				// onto the ends. With or without a head they are arrowTail + arrowLength long,
				// because the line always stops that far short of each end.
				Path2D.Double arrowPathFwd = new Path2D.Double();
				Path2D.Double arrowPathBck = new Path2D.Double();
				
				// Normal direction arrow

				if (cn.getArrowForward()) {
					arrowPathFwd = prepareArrow();					
				} else {
					// No arrowhead, just a line
					arrowPathFwd.moveTo(-arrowTail-arrowLength, 0.0);
					arrowPathFwd.lineTo(0.0,0.0);
				}

				// Reverse direction arrow

				if (cn.getArrowBack()) {
					arrowPathBck = prepareArrow();
				} else {
					// No arrowhead, just a line
					arrowPathBck.moveTo(-arrowTail-arrowLength, 0.0);
					arrowPathBck.lineTo(0.0,0.0);					
				}
				
				// Sides of the source and destination events the connection attaches to
				int directionSrc = eventDirection(srcCenter, dstCenter, SrcDst.SRC);
				int directionDst = eventDirection(srcCenter, dstCenter, SrcDst.DST);
				
				if (cn.getCurve()) {
					
					// The bezier ctrl point reference line is always between the source and destination event centres

					double lineLength = dstCenter.distance(srcCenter);
					
					// The stored control point is relative to the line between the event centres:
					// x in line lengths along it, y in line lengths across it.
					Point2D.Double bezCtrlPoint = cn.getBezCtrlPoint();

					// Scaling by the line length maps it back. (0.5, 0.2) on a 200-pixel
					// horizontal line from (100, 100) gives (200, 140).
					bezTransformedCtrlPoint = pointTransform(bezCtrlPoint, srcCenter, dstCenter, lineLength);
					
					double leftX = marginLeft;
					double rightX = width + marginLeft;
					Rectangle2D view = ourGUI.getViewPort().getViewRect();
					double topY = view.getMinY() + marginTop;
					double bottomY = view.getMaxY();
					// Export has no viewport, so the export image height bounds the control point
					// instead.
					if (exportHeight != -1) {
						// Overwrite with the export dimensions
						topY = marginTop;
						bottomY = exportHeight;
					}
					
					// Check control point (a 5 pixel square) is inside image
					bezCtrlX = Math.max(bezTransformedCtrlPoint.getX(), leftX);
					// Clamped so the 5-pixel control square stays inside the drawing area.
					bezCtrlX = Math.min(bezCtrlX, rightX - cn.bezCtrlPtSize);
					
					bezCtrlY = Math.max(bezTransformedCtrlPoint.getY(), topY);
					bezCtrlY = Math.min(bezCtrlY, bottomY - cn.bezCtrlPtSize);

					bezTransformedCtrlPoint = new Point2D.Double(bezCtrlX, bezCtrlY);
					cn.setTransBezCtrlPt(bezTransformedCtrlPoint);
							
					// For a curve, each end attaches on the side facing the control point, since
					// the curve leaves each end toward it.
					directionSrc = eventDirection(srcCenter, bezTransformedCtrlPoint, SrcDst.SRC);
					directionDst = eventDirection(bezTransformedCtrlPoint, dstCenter, SrcDst.DST);				

				}
				
				// Calculate the connection start and end points on the edge or corner of the two boxes

				Point2D.Double srcConnect = calcEdgePoint(cn, DoingLabel.OTHER, SrcDst.SRC, directionSrc, srcCenter.getX(), srcCenter.getY());

				Point2D.Double dstConnect = calcEdgePoint(cn, DoingLabel.OTHER, SrcDst.DST, directionDst, dstCenter.getX(), dstCenter.getY());

				if (cn.getCurve()) {
					arrowLineEnd = dstConnect;
					// A quadratic Bezier arrives at its end along the control-to-end direction.
					// The arrowhead is turned to that direction and its tip placed on the edge
					// point.
					Path2D.Double transformedForwArrowPath = pathTransform(arrowPathFwd, bezTransformedCtrlPoint, dstConnect,
 							dstConnect); 					
					g2d.draw(transformedForwArrowPath);
					g2d.fill(transformedForwArrowPath);
					
					// The line ends at the tail of the arrow
					Point2D.Double tail = new Point2D.Double(arrowLength+arrowTail, 0.0);					
					// The line ends arrowLength + arrowTail back from the tip toward the control
					// point, e.g. 25 pixels for length 20 and tail 5.
					arrowLineEnd = pointTransform(tail,  dstConnect, bezTransformedCtrlPoint, null);
					
					// Backwards arrow
					arrowLineStart = srcConnect;					
					Path2D.Double transformedBackArrowPath = pathTransform(arrowPathBck, bezTransformedCtrlPoint, srcConnect, srcConnect); 
					g2d.draw(transformedBackArrowPath);
					arrowLineStart = pointTransform(tail,  srcConnect, bezTransformedCtrlPoint, null);
					
				} else {
					arrowLineEnd = dstConnect;
					Path2D.Double transformedForwArrowPath = pathTransform(arrowPathFwd, srcConnect, dstConnect, dstConnect); 
					g2d.draw(transformedForwArrowPath);
					g2d.fill(transformedForwArrowPath);
					
					// The line ends at the tail of the arrow
					Point2D.Double tail = new Point2D.Double(arrowLength+arrowTail, 0.0);					
					// A straight line takes its direction from the other end.
					arrowLineEnd = pointTransform(tail,  dstConnect, srcConnect, null);
					
					// Backwards arrow
					
					arrowLineStart = srcConnect;
					Path2D.Double transformedBackArrowPath = pathTransform(arrowPathBck, dstConnect, srcConnect, srcConnect); 
					g2d.draw(transformedBackArrowPath);
					arrowLineStart = pointTransform(tail, srcConnect, dstConnect, null);
							
				}

				double arrowLineX1 = arrowLineStart.getX();
				double arrowLineY1 = arrowLineStart.getY();
				double arrowLineX2 = arrowLineEnd.getX();
				double arrowLineY2 = arrowLineEnd.getY();
				
				// The event centres, the frame of the control point, stored on the connection;
				// setNewBezCtrlPoint reads them to convert a dragged control point.
				cn.setSrcEnd(srcCenter);
				cn.setDstEnd(dstCenter);
				
				Connection.DashType dashType = cn.getDashType();
				BasicStroke dashStroke = new BasicStroke(1.0f);
				
				switch(dashType) {
				
				case PLAIN:					
					dashStroke = new BasicStroke(1);
					break;
				
				case DOT:				
					float[] dots = {prefs.getNewDotMark(), prefs.getNewDotGap()};
					dashStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dots, 0f);					
					break;
					
				case DASH:
					float[] dashes = {prefs.getNewDashMark(), prefs.getNewDashGap()};
					dashStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dashes, 0);									
					break;
					
				case DOT_DASH:
					float[] dotDashes = {prefs.getNewDotDashMark1(), prefs.getNewDotDashGap1(), prefs.getNewDotDashMark2(), prefs.getNewDotDashGap2()};
					dashStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dotDashes, 0);															
					break;
					
				default:
					JOptionPane.showMessageDialog(ourGUI, "TimePanel: Invalid Dash Type " + dashType);									
				}
				
				g2d.setStroke(dashStroke);
				
				// A selected connection, or the found one, is drawn with a 3-pixel solid stroke
				// instead of its dash pattern. Found names are compared with the lower-cased nice
				// ID.
				if (cn.getSrcNameSelected() || cn.getDstNameSelected() || cn.getCnSelected() ||
					(foundItem != null && foundItem.getType().equals("connection") && foundItem.getName().equals(cn.getNiceID().toLowerCase())))
				{
					g2d.setStroke(new BasicStroke(3.0f));
				} else {
					g2d.setStroke(dashStroke);
				}

				switch (cn.getLineType()) {
					
					case WAVY:
						
						Path2D wavePath = new Path2D.Double();
						
						if (cn.getCurve()) {
							wavePath = drawCurveWave(arrowLineStart, arrowLineEnd, bezTransformedCtrlPoint);									
						} else {
							wavePath = drawStraightWave(arrowLineStart , arrowLineEnd);									
						}
						
						g2d.draw(wavePath);
						cn.setClickPath(wavePath);
						
						break;
						
					case HELIX:
						
						Path2D helixPath = new Path2D.Double();						
						
						if (cn.getCurve()) {									
							helixPath = drawCurveHelix(arrowLineStart, arrowLineEnd, bezTransformedCtrlPoint);
						} else {
							helixPath = drawStraightHelix(arrowLineStart, arrowLineEnd);
						}
						
						g2d.draw(helixPath);
						cn.setClickPath(helixPath);
						break;
						
					default:
						if (cn.getCurve()) {
							
							linePath.reset();
							
							linePath.moveTo(arrowLineStart.getX(),arrowLineStart.getY());
							// Uses the clamped control point fields, not the stored relative
							// point.
							linePath.quadTo(bezCtrlX, bezCtrlY, arrowLineX2, arrowLineY2);
							g2d.draw(linePath);
							cn.setClickPath(linePath);
	
						} else {
								
							linePath = new Path2D.Double(new Line2D.Double(arrowLineStart, arrowLineEnd));
							g2d.draw(linePath);
							cn.setClickPath(linePath);
	
						}
					}

				// Bezier curve selected control line
				if (cn.getCnSelected() && cn.getCurve()) {
					// Draw guide lines for bezier control from line ends to control point

					g2d.setColor(Utils.bezCtrlColor);

					linePath.reset();
					linePath.moveTo(arrowLineX1, arrowLineY1 );
					// Guide lines meet at the centre of the 5-pixel control square.
					linePath.lineTo(bezCtrlX + cn.bezCtrlPtSize / 2.0, bezCtrlY + cn.bezCtrlPtSize / 2.0);
					linePath.lineTo(arrowLineX2, arrowLineY2);
					g2d.setStroke(new BasicStroke(1.0f));
					g2d.draw(linePath);
					
					Rectangle2D.Double cP = new Rectangle2D.Double(bezCtrlX, bezCtrlY, cn.bezCtrlPtSize, cn.bezCtrlPtSize); // Control point
					g2d.fill(cP);
					g2d.draw(cP);

					g2d.setColor(ourPalette.getColorByName(cn.getColor())); // Restore
				}

				if (!ourGUI.getFilterEditor().isHideCnNames()) {

					if (cn.getShowAtSrc()) {

						Utils.setGraphicsFont(g2d,prefs.getConnectionFont());
						FontMetrics metrics = g2d.getFontMetrics(prefs.getConnectionFont());

						String cnName = cn.getName();
						ArrayList<String> cnNameLines = splitString(cnName);
						// The name offset is relative to the trimmed source end of the line.
						double nameX = arrowLineX1 + cn.getPosNameSource().getX();
						double nameY = arrowLineY1 + cn.getPosNameSource().getY() + metrics.getDescent();
						Rectangle2D cnBounds = calcNameBounds(g2d, metrics, cnNameLines);
						double cnNameMid = nameX + cnBounds.getWidth() / 2.0;
						Rectangle2D cnNameBounds = drawSplitString(g2d, metrics, cnNameLines, nameX, cnNameMid, nameY,
								prefs.getEventAlign());

						if(cn.getSrcNameSelected() || 
									(foundItem != null && foundItem.getType().equals("connection") && foundItem.getName().equals(cn.getNiceID().toLowerCase())))
						{
							g2d.setStroke(new BasicStroke(2.0f));
						} else {
							g2d.setStroke(new BasicStroke(1.0f));
						}

						// Widen the bound by the margin around text
						int nameHeight = (int) cnNameBounds.getHeight();
						int nameWidth = (int) cnNameBounds.getWidth();
						int textBoxInnerMargin = prefs.getMarginInner();

						int boundsX = (int) Math.round(nameX - textBoxInnerMargin);
						int boundsY = (int) Math.round(nameY - textBoxInnerMargin - metrics.getAscent());

						// The box is the text bounds widened by the inner margin on every side.
						int boundsW = Math.round(nameWidth + 2 * textBoxInnerMargin);
						int boundsH = Math.round(nameHeight + 2 * textBoxInnerMargin);

						double centreX = boundsX + boundsW / 2;
						double centreY = boundsY + boundsH / 2;

						g2d.drawRect(boundsX, boundsY, boundsW, boundsH);
						cn.setBoundsNameSource(new Rectangle2D.Double(boundsX, boundsY, boundsW, boundsH));

						// Picks the side of the name box facing the line end and joins the box
						// there.
						int eventPointSrc = eventDirection(new Point2D.Double((int) arrowLineX1, (int) arrowLineY1),
								new Point2D.Double(centreX, centreY), SrcDst.DST);

						Point2D.Double movedSrc = calcEdgePoint(cn, DoingLabel.LABEL, SrcDst.SRC,
								eventPointSrc, centreX, centreY);
						double movedX = movedSrc.getX();
						double movedY = movedSrc.getY();

						// Join the label box to the connection end
						g2d.drawLine((int) movedX, (int) movedY, (int) arrowLineX1, (int) arrowLineY1);

					} // end connection name source

					if (cn.getShowAtDst()) {

						Utils.setGraphicsFont(g2d,prefs.getConnectionFont());
						FontMetrics metrics = g2d.getFontMetrics(prefs.getConnectionFont());

						String cnName = cn.getName();
						ArrayList<String> cnNameLines = splitString(cnName);
						double nameX = arrowLineX2 + cn.getPosNameDestination().getX();
						double nameY = arrowLineY2 + cn.getPosNameDestination().getY() + metrics.getDescent();
						Rectangle2D cnBounds = calcNameBounds(g2d, metrics, cnNameLines);
						double cnNameMid = nameX + cnBounds.getWidth() / 2.0;
						Rectangle2D cnNameBounds = drawSplitString(g2d, metrics, cnNameLines, (int) nameX, cnNameMid,
								(int) nameY, prefs.getEventAlign());

						if(cn.getDstNameSelected() || 
								(foundItem != null && foundItem.getType().equals("connection") && foundItem.getName().equals(cn.getNiceID().toLowerCase())))
						{
							g2d.setStroke(new BasicStroke(2.0f));
						} else {
							g2d.setStroke(new BasicStroke(1.0f));
						}

						// Widen the bound by the margin around text
						int nameHeight = (int) cnNameBounds.getHeight();
						int nameWidth = (int) cnNameBounds.getWidth();
						int textBoxInnerMargin = prefs.getMarginInner();

						int boundsX = (int) Math.round(nameX - textBoxInnerMargin);
						int boundsY = (int) Math.round(nameY - textBoxInnerMargin - metrics.getAscent());

						int boundsW = Math.round(nameWidth + 2 * textBoxInnerMargin);
						int boundsH = Math.round(nameHeight + 2 * textBoxInnerMargin);

						double centreX = boundsX + boundsW / 2;
						double centreY = boundsY + boundsH / 2;

						g2d.drawRect(boundsX, boundsY, boundsW, boundsH);
						cn.setBoundsNameDestination(new Rectangle2D.Double(boundsX, boundsY, boundsW, boundsH));

						int eventPointDst = eventDirection(new Point2D.Double((int) arrowLineX2, (int) arrowLineY2),
								new Point2D.Double(centreX, centreY), SrcDst.DST);
						Point2D.Double movedDst = calcEdgePoint(cn, DoingLabel.LABEL, SrcDst.DST,
								eventPointDst, centreX, centreY);
						double movedX = movedDst.getX();
						double movedY = movedDst.getY();

						// Join the label box to the connection end
						g2d.drawLine((int) movedX, (int) movedY, (int) arrowLineX2, (int) arrowLineY2);

					} // end connection name destination

				} // if not hiding connection labels

			} // connection for loop

		} // if hide connections

		// Draw untimed events

		if (untimedEventList.size() > 0) {
			// Untimed boxes are drawn after the connections so their white fill covers connection
			// lines under the names. Positions come from the layout pass at the top.
			Utils.setGraphicsFont(g2d,prefs.getUntimedNameFont());
			FontMetrics metrics = g2d.getFontMetrics(prefs.getUntimedNameFont());

			g2d.setStroke(new BasicStroke(1));

			for (int i = 0; i < untimedEventList.size(); i++) {

				Event ev = untimedEventList.get(i);

				if (!ev.isShown()) {
					continue;
				}

				Rectangle2D evNameBounds = ev.getNameBounds();
				double untimedX = evNameBounds.getX() + 1;
				double untimedY = ev.getPositionY();

				double evNameWidth = evNameBounds.getWidth();
				double evNameHeight = evNameBounds.getHeight();
				double untimedMid = untimedX + evNameWidth / 2;

				int textBoxInnerMargin = prefs.getMarginInner();
				// Fill a box with white first
				g2d.setColor(Color.WHITE);
				g2d.fillRect((int) untimedX - textBoxInnerMargin,
						(int) untimedY - metrics.getAscent() - textBoxInnerMargin,
						(int) evNameWidth + 2 * textBoxInnerMargin,
						(int) evNameHeight + 2 * textBoxInnerMargin);

				// Now draw a box in the event color around the text
				g2d.setColor(ourPalette.getColorByName(ev.getColor()));
				g2d.drawRect((int) untimedX - textBoxInnerMargin,
						(int) untimedY - metrics.getAscent() - textBoxInnerMargin,
						(int) evNameWidth + 2 * textBoxInnerMargin,
						(int) evNameHeight + 2 * textBoxInnerMargin);

				ArrayList<String> lines = splitString(ev.getName());
				drawSplitString(g2d, metrics, lines, untimedX, untimedMid, ev.getPositionY(), prefs.getEventAlign());

			} // end untimed event for loop

		} // end untimed event if exists

		// Draw rectangle around found item
		if (foundItem != null) {

			// Default size only; each found type below resets it around the item, 2 pixels larger
			// on each side.
			Rectangle2D foundHighlight = new Rectangle2D.Float(0F, 0F, highlightWidth, highlightHeight);					

			String type = foundItem.getType();

			switch (type) {

			case "general_event":
			case "timeline_event":
				Event evt = (Event) foundItem.getItem();
				foundHighlight.setRect(evt.getNameBounds().getX() - 2, evt.getNameBounds().getY() - 2, evt.getNameBounds().getWidth() + 4, evt.getNameBounds().getHeight() + 4);	
				
				break;

			case "segment":
				Segment tmpSeg = (Segment) foundItem.getItem();
				foundHighlight.setRect(tmpSeg.getNameBounds().getX() - 2, tmpSeg.getNameBounds().getY() - 2, tmpSeg.getNameBounds().getWidth() + 4, tmpSeg.getNameBounds().getHeight() + 4);	
				break;

			case "introduction":
				break;

			case "untimed":
				Event tmpTl = (Event) foundItem.getItem();
				foundHighlight.setRect(tmpTl.getNameBounds().getX() - 2, tmpTl.getNameBounds().getY() - 6, tmpTl.getNameBounds().getWidth() + 6, tmpTl.getNameBounds().getHeight() + 6);								
				break;

			case "timeline":
				tmpTl = (Event) foundItem.getItem();
				foundHighlight.setRect(tmpTl.getNameBounds().getX() - 2, tmpTl.getNameBounds().getY() - 2, tmpTl.getNameBounds().getWidth() + 4, tmpTl.getNameBounds().getHeight() + 4);				

				break;

			case "connection":
				Connection tmpCn = (Connection) foundItem.getItem();

				// if src end highlight the timeline position if on timeline else the event name
				if (foundCnSrc.equals(HighlightEnd.SRC)) {

					if (!tmpCn.getSourceEvent().getEventType().equals(CommonData.EventType.TIMELINE)) {
						// General event at end so use its name
						foundHighlight.setRect(tmpCn.getSourceEvent().getNameBounds().getX() - 2,
								tmpCn.getSourceEvent().getNameBounds().getY() - 2,
								tmpCn.getSourceEvent().getNameBounds().getWidth() + 4,
								tmpCn.getSourceEvent().getNameBounds().getHeight() + 4);
					} else if (tmpCn.getSourceTimelinePoint() == 1) {
						// Early and late date positions on timeline

						LocalDate srcEarly = tmpCn.getDates().getSrcEarlyDate();
						LocalDate srcLate = tmpCn.getDates().getSrcLateDate();

						long eDays = ChronoUnit.DAYS.between(startDate, srcEarly);
						// The offset here is from the margin; marginLeft is added when the box is
						// placed.
						x1 = (int) Math.round(eDays * pxPerDay);

						if (srcLate != null) {
							long lDays = ChronoUnit.DAYS.between(startDate, srcLate);
							int xl = (int) Math.round(lDays * pxPerDay);
							// Work out x1 half way between if there is a late date
							x1 += (xl-x1) / 2.0;								
						}

						// A box of highlightWidth by highlightHeight centred on the date on the
						// line, tall enough for a bracket on either side.
						y1 = tmpCn.getSourceEvent().getPositionY() - highlightHeight / 2;
						foundHighlight.setRect(marginLeft + x1 - highlightWidth / 2, y1, highlightWidth,
								highlightHeight);
					} else {
						foundHighlight.setRect(tmpCn.getSourceEvent().getNameBounds().getX() - 2,
								tmpCn.getSourceEvent().getNameBounds().getY() - 2,
								tmpCn.getSourceEvent().getNameBounds().getWidth() + 4,
								tmpCn.getSourceEvent().getNameBounds().getHeight() + 4);
					}

				} else {
					// Destination end of connection
					if (!tmpCn.getDestEvent().getEventType().equals(CommonData.EventType.TIMELINE)) {
						// General event at end so use its name
						foundHighlight.setRect(tmpCn.getDestEvent().getNameBounds().getX() - 2,
								tmpCn.getDestEvent().getNameBounds().getY() - 2,
								tmpCn.getDestEvent().getNameBounds().getWidth() + 4,
								tmpCn.getDestEvent().getNameBounds().getHeight() + 4);

					} else if (tmpCn.getDestTimelinePoint() == 1) {
						// Early and late date positions on timeline

						LocalDate dstEarly = tmpCn.getDates().getDstEarlyDate();
						LocalDate dstLate = tmpCn.getDates().getDstLateDate();

						long eDays = ChronoUnit.DAYS.between(startDate, dstEarly);
						x1 = (int) Math.round(eDays * pxPerDay);

						if (dstLate != null) {
							long lDays = ChronoUnit.DAYS.between(startDate, dstLate);
							int xl = (int) Math.round(lDays * pxPerDay);
							// Work out x1 half way between if there is a late date
							x1 += (xl-x1) / 2.0;								
						}

						y1 = tmpCn.getDestEvent().getPositionY() - highlightHeight / 2;							
						foundHighlight.setRect(marginLeft + x1 - highlightWidth / 2, y1, highlightWidth,
								highlightHeight);
					} else {
						foundHighlight.setRect(tmpCn.getDestEvent().getNameBounds().getX() - 2,
								tmpCn.getDestEvent().getNameBounds().getY() - 2,
								tmpCn.getDestEvent().getNameBounds().getWidth() + 4,
								tmpCn.getDestEvent().getNameBounds().getHeight() + 4);
					}

				} // end SRCDST if

				break;

			default:
				JOptionPane.showMessageDialog(ourGUI,
						"TimePanel: Invalid found item type " + foundItem.getType() + " Name: " + foundItem.getName());
			}

			g2d.setColor(Color.RED);
			g2d.setStroke(new BasicStroke(2.0f));
			g2d.draw(foundHighlight);

		} // End of find item highlighted
		
		return maxY;
		
	} // end drawData

	private Path2D drawStraightWave(final Point2D.Double start, final Point2D.Double end) {

		// Half-sine-waves along a straight line, with a short straight lead in and out
		
		double lineLength = start.distance(end);
		// At least one half-wave, each wavelength / 2 long; 103 pixels at wavelength 10 gives 20.
		int halfCycles = Math.max(1, (int) Math.floor((lineLength/(wavelength/2.0))));
		
		// Each half-wave is waveSteps points, 0.25 pixels apart for wavelength 10 and 20 steps.
		double xInc = ((double)wavelength /2.0) / (double) waveSteps;
		int nPoints = (int) lineLength;
		int remainder = nPoints % halfCycles;
		// The lead-in is half of nPoints % halfCycles, in whole pixels; 103 % 20 = 3 gives 1
		// pixel.
		double startLine = remainder / 2;
		
		Path2D path = new Path2D.Double();
		
		path.moveTo(start.getX(), start.getY());
		
		Point2D.Double currentPoint = new Point2D.Double(0.0,0.0);		
		Point2D.Double currentScaledPoint = new Point2D.Double(0.0,0.0);
		
		currentPoint.setLocation(startLine, 0);
		currentScaledPoint = pointTransform(currentPoint, start, end, null);
		path.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
		
		double currentX = startLine;

		for (int i = 0; i < halfCycles; i++) {
			for (int j = 0; j < waveSteps; j++) {
				
				if (i % 2 == 0) {
					// above the axis
					currentPoint.setLocation(currentX, halfWave1[j]);
				} else {
					currentPoint.setLocation(currentX, halfWave2[j]);
				}

				currentScaledPoint = pointTransform(currentPoint, start, end, null);
				path.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());				
				currentX += xInc;
			}
		}

		currentPoint.setLocation(currentX, 0);
		currentScaledPoint = pointTransform(currentPoint, start, end, null);
		path.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
		currentX += 1;

		// Whatever is left runs straight to the end point.
		path.lineTo(end.getX(), end.getY());
		
		return path;
		
	} // end draw straightwave

	// Draw half-sine-waves along an approximate Bezier curve
	private Path2D drawCurveWave(final Point2D.Double start, final Point2D.Double end, final Point2D.Double ctrl) {

		Path2D curvePath = new Path2D.Double(); // Path for the wave

		// Generate a sequence of approx points on the Bezier curve
		
		Point2D.Double[] pointsOnCurve = approxBezier(start, end, wavelength / 2, ctrl);
		
		// Chords between curve points are wavelength / 2 long along the shorter control line,
		// using integer division: 5 for a wavelength of 10.
		int nPoints = pointsOnCurve.length;

		double xInc = wavelength / 2.0 / waveSteps;

		Point2D.Double currentPoint = (Point2D.Double) start.clone();
		Point2D.Double currentScaledPoint = (Point2D.Double) start.clone();
		Point2D.Double prevScaledPoint = (Point2D.Double) start.clone();

		// pos flag tracks which half-wave is next

		boolean pos = true; // starts positive

		curvePath.moveTo(start.getX(), start.getY() );

		for (int i = 0; i < nPoints - 1; i++) {

			// Use as many half waves as fit in the approx segment length
			double segLength = pointsOnCurve[i + 1].distance(prevScaledPoint);
			
			// Each chord starts where the previous wave ended, so the path stays joined. A chord
			// too short for one half-wave draws nothing, and the next chord is measured from the
			// same point.
			int halfCycles = (int) Math.floor(segLength / ((double) wavelength / 2.0));
			double currentX = 0;

			for (int j = 0; j < halfCycles; j++) {
				for (int k = 0; k < waveSteps; k++) {
					if (pos) {
						currentPoint.setLocation(currentX, halfWave1[k]);
					} else {
						currentPoint.setLocation(currentX, halfWave2[k]); // The other half-wave
					}

					currentScaledPoint = pointTransform(currentPoint, prevScaledPoint, pointsOnCurve[i + 1], null);

					curvePath.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
					currentX += xInc;
				}
				// Parity carries over between chords so the waves keep alternating.
				pos = !pos; // toggle half-wave flag
			}
			prevScaledPoint = currentScaledPoint;
		}
		
		// Draw last partial segment if needed for remaining section
		
		double segLength = end.distance(prevScaledPoint);

		// The remainder to the true end point is needed because approxBezier stops before the end
		// of the curve.
		if (segLength < (double) wavelength / 2.0) {
			curvePath.lineTo(end.getX(), end.getY());
			return curvePath;
		} 

		int halfCycles = (int) Math.floor(segLength / ((double) wavelength / 2.0));
		double currentX = 0;

		for (int j = 0; j < halfCycles; j++) {
			for (int k = 0; k < waveSteps; k++) {
				if (pos) {
					currentPoint.setLocation(currentX, halfWave1[k]);
				} else {
					currentPoint.setLocation(currentX, halfWave2[k]); // The other half-wave
				}

				currentScaledPoint = pointTransform(currentPoint, prevScaledPoint, end, null);

				curvePath.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
				currentX += xInc;
			}
			pos = !pos; // toggle half-wave flag
		}
		
		curvePath.lineTo(end.getX(), end.getY());

		return curvePath;

	} // end draw curve wave
	
	/**
	 * Builds one loop of a coil seen from the side: a circle of radius amp whose centre moves one
	 * pitch along x per turn. y runs from 0 to -2 * amp, so all loops lie on one side of the line.
	 */
	private void prepareHelix(double amp) {
		
		// One loop of the helix as seen from the side, extending along the axis by the pitch
		
		double increment = 2 * Math.PI / (double) helixSteps;
		double t = 0;
		
		// pitch / 2π: a pitch of 10 gives about 1.59 pixels per radian, so a full turn advances
		// 10.
		pFactor = (double) helixPitch / (2 * Math.PI); // conversion of angle to linear movement along the wire
		
		for (int i = 0; i < helixSteps; i++) {
			circleX[i] = amp * Math.sin(t) + pFactor * t; // positive x shift driven by t
			circleY[i] = amp * Math.cos(t) - amp; // starts at zero on the axis
			
			t += increment;
		}
		
		// The last sampled angle is short of a full turn, so the end is forced onto the axis one
		// pitch along, joining the next loop.
		circleX[helixSteps-1] = helixPitch; // x exactly 1 full turn - next one starts
		circleY[helixSteps-1] = 0;
		
		// Loop length used to count loops; equals helixPitch.
		helixDX = circleX[helixSteps-1];
		
	} // end prepareHelix
	
	private Path2D drawStraightHelix(final Point2D.Double start, final Point2D.Double end) {

		double lineLength = start.distance(end);
		// At least one loop; the lead-in is half of nPoints % loops, in whole pixels.
		int loops = Math.max(1, (int) Math.floor(lineLength / helixDX));

		int nPoints = (int) lineLength;
		int remainder = nPoints % loops;
		int startLine = remainder / 2;

		Path2D path = new Path2D.Double();

		path.moveTo(start.getX(), start.getY());

		Point2D.Double currentPoint = new Point2D.Double(0.0,0.0);		
		Point2D.Double currentScaledPoint = new Point2D.Double(0.0,0.0);
		
		currentPoint.setLocation(startLine, 0);
		currentScaledPoint = pointTransform(currentPoint, start, end, null);
		path.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
		
		int loopStartX = startLine; // x pos of the start of the next loop
		int currentX = 0;
		int currentY = 0;
		
		for (int i = 0; i < loops; i++) {
			for (int j = 0; j < helixSteps; j++) {
				currentX = loopStartX + (int) Math.round(circleX[j]);
				currentY = (int) Math.round(circleY[j]);
				currentPoint.setLocation(currentX, currentY);
				currentScaledPoint = pointTransform(currentPoint, start, end, null);
				path.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
			}
			// The next loop starts where this one ended, one pitch further on.
			loopStartX = (int) Math.round(currentPoint.getX());			
		}

		currentPoint.setLocation(currentX, 0);
		currentScaledPoint = pointTransform(currentPoint, start, end, null);		
		path.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
		currentX += 1;
		path.lineTo(end.getX(), end.getY());
		
		return path;

	} // end draw straightHelix

	// Draw helix loops along an approximate Bezier curve	
	private Path2D drawCurveHelix(final Point2D.Double start, final Point2D.Double end, final Point2D.Double ctrl) {
	
		Path2D curvePath = new Path2D.Double(); // Path for the helix
		// Chords are at least one pitch long. Loop x restarts at 0 for each chord, since it is
		// measured from the chord's start.
		Point2D.Double[] pointsOnCurve = approxBezier(start, end, (int) Math.ceil(helixDX), ctrl);

		int nPoints = pointsOnCurve.length;

		Point2D.Double currentPoint = (Point2D.Double) start.clone();
		Point2D.Double currentScaledPoint = (Point2D.Double) start.clone();
		Point2D.Double prevScaledPoint = (Point2D.Double) start.clone();

		curvePath.moveTo(start.getX(), start.getY());

		int currentX = 0;
		int currentY = 0;
		int loopStartX = 0;
				
		for (int i = 0; i < nPoints - 1; i++) {

			double segLength = pointsOnCurve[i + 1].distance(prevScaledPoint);
			int loops = (int) Math.floor(segLength / helixDX);
			loopStartX = 0;
			
			for (int j = 0; j < loops; j++) {
				for (int k = 0; k < helixSteps; k++) {
					currentX = loopStartX + (int) Math.round(circleX[k]);
					currentY = (int) Math.round(circleY[k]);
					currentPoint.setLocation(currentX, currentY);
					currentScaledPoint = pointTransform(currentPoint, prevScaledPoint, pointsOnCurve[i + 1], null);
					curvePath.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
				}
				loopStartX = (int) Math.round(currentPoint.getX());
			}
			prevScaledPoint = currentScaledPoint;
		}

		// Draw last partial segment if needed for remaining section
		
		double segLength = end.distance(prevScaledPoint);

		if (segLength < helixDX) {
			curvePath.lineTo(end.getX(), end.getY());
		} else {

			int loops = (int) Math.floor(segLength / helixDX);
			
			if (loops <= 0) {
				loops = 1;
			}
			
			currentX = 0;
			currentY = 0;
			loopStartX = 0;

			for (int j = 0; j < loops; j++) {
				for (int k = 0; k < helixSteps; k++) {
					currentX = loopStartX + (int) Math.round(circleX[k]);
					currentY = (int) Math.round(circleY[k]);
					currentPoint.setLocation(currentX, currentY);
					currentScaledPoint = pointTransform(currentPoint, prevScaledPoint, end, null);
					curvePath.lineTo(currentScaledPoint.getX(), currentScaledPoint.getY());
				}
				loopStartX = (int) Math.round(currentPoint.getX());
			}
		}
		curvePath.lineTo(end.getX(), end.getY());

		return curvePath;

	} // draw curve helix

	private Point2D.Double[] approxBezier(Point2D.Double p0, Point2D.Double p1, int min, Point2D.Double p2) {
		
		// p0 start, p1 end, p2 control point.
		// Points are spaced by min along the shorter control line; each curve point
		// divides the line between matching points on the two control lines
		
		double ctrlLine1Length = p2.distance(p0);
		double ctrlLine2Length = p1.distance(p2);
		double shorterLine = Math.min(ctrlLine1Length, ctrlLine2Length);
		
		double div = (double) min / shorterLine;
		
		// t stays below 1, so the last point falls short of p1 and callers draw the remainder. A
		// shorter line of 52 with min 5 gives 11 points, up to t = 0.96.
		int nPoints = (int) Math.ceil(shorterLine / (double) min);
		
		// When the control point sits on an end, shorterLine is 0 and only p0 is returned.
		if (nPoints == 0) {
			nPoints = 1;
		}
		
		Point2D.Double[] pointsOnLine1 = new Point2D.Double[nPoints];
		Point2D.Double[] pointsOnLine2 = new Point2D.Double[nPoints];
		Point2D.Double[] pointsOnCurve = new Point2D.Double[nPoints];
		
		// calculate points on the two control lines
		
		for (int i=0; i<nPoints; i++) {
			pointsOnLine1[i] = divLine(div * (double) i, p0, p2);
			pointsOnLine2[i] = divLine(div * (double) i, p2, p1);
		}
		
		pointsOnCurve[0] = p0;
		
		// Now calculate the curve points
		
		for (int i=1; i<nPoints; i++) {
			// Each curve point is the quadratic Bezier point at t = i * min / shorterLine. Both
			// control lines are divided at the same t, then the line between those two points is
			// divided at t again.
			pointsOnCurve[i] = divLine(div*(double)i, pointsOnLine1[i], pointsOnLine2[i]);
		}
		
		return pointsOnCurve;
		
	} // end approxBezier
	
	private Point2D.Double findY(double targetX, double ctrlX, double ctrlY ) {
		
		// Step along a unit quadratic Bezier until x reaches the target

		double x = 0;
		double y = 0;
		
		for ( double t = 0;t<1.0; t+= 0.01) {
			
			x = t*t  + 2* t*(1-t) * ctrlX;
			
			if (x >= targetX) {
				y =  2* t*(1-t) * ctrlY;
				break;
			}
		}
		
		Point2D.Double result  = new Point2D.Double(x,y);
		
		return result;
		
	} // end findY
	
	// Store a new control point given in image coordinates, relative to the connection's end points
	public void setNewBezCtrlPoint(final Connection c, final Point2D.Double p) {
		
		// p is converted to the frame of the line between the event centres stored by the last
		// drawing, in line-length units; drawData maps it back with pointTransform.
		Point2D.Double invertedBez = inversePointTransform(p.getX(), p.getY(), c.getSrcEnd().getX(), c.getSrcEnd().getY(), c.getDstEnd().getX(), c.getDstEnd().getY() );
		c.setBezCtrlPt(invertedBez);
		
	} // end setNewBezCtrlPoint
		
	// Transform the point from the start-end line coordinate system to screen coordinates
		
	private  Point2D.Double pointTransform(final Point2D.Double inPoint, Point2D.Double start, Point2D.Double end, Double scale) {

		double oldX = inPoint.getX();
		double oldY = inPoint.getY();

		// Rotates inPoint by the angle from start to end, optionally scales it, then moves it to
		// start: x runs along the line and y across it.
		double angleRad = Math.atan2(end.getY() - start.getY(), end.getX() - start.getX());

		double cosAngle = Math.cos(angleRad);
		double sinAngle = Math.sin(angleRad);

		double newX = 0.0;
		double newY = 0.0;

		double m00 = cosAngle;
		double m01 = -sinAngle;
		double m10 = sinAngle;
		double m11 = cosAngle;
        
		// A null scale means unit scale.
		if (scale != null) {
			m00 = m00 * scale;
			m01 = m01 * scale;
			m10 = m10 * scale;
			m11 = m11 * scale;     
		}
        
		newX = start.getX() + ((oldX * m00) + (oldY * m01)) ;
		newY = start.getY() + ((oldX * m10) + (oldY * m11)) ;
        
		return (new Point2D.Double(newX, newY));

	} // end pointTransform

	// Inverse of pointTransform, scaled by the length of the line
	private  Point2D.Double inversePointTransform(final double myX, final double myY, double x1, double y1, double x2, double y2) {

		double oldX = myX;
		double oldY = myY;
        
		double angleRad = Math.atan2(y2 - y1, x2 - x1);

		double cosAngle = Math.cos(angleRad);
		double sinAngle = Math.sin(angleRad);

		double newX = 0;
		double newY = 0;

		double m00 = cosAngle;
		double m01 = -sinAngle;
		double m10 = sinAngle;
		double m11 = cosAngle;
        
		// translate to new origin

		oldX = oldX - x1;
		oldY = oldY - y1;

		// The rotation's determinant is 1. x1, y1 and x2, y2 must differ, or the division by the
		// length below gives no finite result.
		double determinantR = 1 / (m00 * m11 - m01 * m10);

		double ourScale = new Point2D.Double(x2, y2).distance(x1, y1);
		
		// Dividing by the line length gives line-length units. (200, 140) on a line from (100,
		// 100) to (300, 100) gives (0.5, 0.2).
		determinantR = determinantR / ourScale;

		newX = determinantR * (m11 * oldX - m01 * oldY);
		newY = determinantR * (-m10 * oldX + m00 * oldY);
        
		return (new Point2D.Double(newX, newY));

	} // end inversePointTransform

	// Rotate the path to the direction from point1 to point2 and move it to point3
	
	private  Path2D.Double pathTransform(final Path2D.Double inPath, Point2D.Double point1, Point2D.Double point2, Point2D.Double point3) {
		
		double angleRad = Math.atan2(point2.getY() - point1.getY(), point2.getX() - point1.getX());
		
		Path2D.Double resultPath = new Path2D.Double();
		// Translate then rotate applies the rotation first. The path turns about its own origin,
		// the arrow tip, and is then moved to point3.
		AffineTransform ourTransform = new AffineTransform();
		ourTransform.translate(point3.getX(), point3.getY());
		ourTransform.rotate(angleRad);
		resultPath = (Path2D.Double) inPath.clone();
		resultPath.transform(ourTransform);
		
		return resultPath;
		
	} // end pathTransform

	/**
	 * Copies preference values into fields and rebuilds the wave and helix tables; called before
	 * each drawing.
	 */
	private void getPreferences(CDgui gui) {

		Preferences ourPrefs = gui.getPreferences();

		rowLabelsChoice = ourPrefs.getShowRowNosChoice();

		marginLeft = ourPrefs.getMarginLeft();
		marginRight = ourPrefs.getMarginRight();
		marginTop = ourPrefs.getMarginTop();
		marginBottom = ourPrefs.getMarginBottom();

		showAges = ourPrefs.getTimelineShowAgesChoice();

		waveAmplitude = gui.getPreferences().getWaveAmplitude();
		wavelength = gui.getPreferences().getWaveLength();

		// Filled with waveSteps points, the arrays' size.
		prepareSineWave(waveAmplitude, waveSteps);

		// Prepare and store helix points
		helixAmplitude = gui.getPreferences().getHelixAmplitude();
		helixPitch = gui.getPreferences().getHelixPitch();
		prepareHelix(helixAmplitude);

		arrowLength = gui.getPreferences().getArrowLength();
		arrowTail = gui.getPreferences().getArrowTail();		
		arrowHWidth = gui.getPreferences().getArrowWidth();
		
		// Defaults only; drawData overwrites both for every curved connection.
		bezCtrlX  = gui.getPreferences().getBezierCtrlX();
					
		bezCtrlY  = gui.getPreferences().getBezierCtrlY();
		
	} // end getPreferences

	// Arrow with its tip at the origin pointing along +x, with a tail line

	private Path2D.Double prepareArrow() {
		
		// A tail from -(tail + length) to the head's base, then a triangle of half width
		// arrowHWidth with its tip at the origin.
		Path2D.Double resultPath = new Path2D.Double();
		
		resultPath.moveTo(-arrowTail-arrowLength, 0);
		resultPath.lineTo(-arrowLength, 0);	
		resultPath.lineTo(-arrowLength, arrowHWidth); 
		resultPath.lineTo(0, 0);		
		resultPath.lineTo(-arrowLength, -arrowHWidth); 
		resultPath.lineTo(-arrowLength, 0);

		return resultPath;	    
		
	} // end prepareArrow

	// Bracket between x1 and x2 on the timeline at y, drawn above or below the line
	
	private Path2D prepareTlBracket(double x1, double x2, double y, double h, boolean above) {

		// Open bracket: from y by h at x1, across, and back to y at x2. above flips it upward,
		// since screen y grows downward.
		Path2D.Double bPath = new Path2D.Double();
		
		double height = h;

		if (above) {
			height = -height;
		}

		bPath.moveTo(x1, y);
		bPath.lineTo(x1, y+height);
		bPath.lineTo(x2, y+height);
		bPath.lineTo(x2, y);

		return bPath;
		
	} // end prepareTlBracket

	/**
	 * Draw the bracket for an event from whichever of its dates are set
	 * 
	 * @param g2d
	 * @param thickness
	 * @param xES
	 * @param xLS
	 * @param xEE
	 * @param xLE
	 * @param y
	 */
	private void drawEventBracket(Graphics2D g2d, float thickness, Integer xES, Integer xLS, Integer xEE, Integer xLE, Integer y) {
		
		float[] dash = { 2f, 0f, 2f };
		BasicStroke solid = new BasicStroke(thickness);
		Stroke savedStroke = null;

		// Bit flags: 1 early start, 2 late start, 4 early end, 8 late end. Only 1, 3, 5, 7, 13 and
		// 15 are drawn. A late end without an early end, such as 9, shows an error dialog.
		int mode = 1; // Early start always
		if (xLS != null) {
			mode += 2;
		}
		if (xEE != null) {
			mode += 4;
		}
		if (xLE != null) {
			mode += 8;
		}

		int h = bracketHeight;

		switch (mode) {

		case (1): // Early start only - plain marker line

			savedStroke = g2d.getStroke();
			g2d.setStroke(solid);
			// Ticks are bracketHeight tall, centred on y.
			g2d.drawLine(xES, y - h / 2, xES, y + h / 2);
			g2d.setStroke(savedStroke);

			break;

		case (3): // Early and late start

			savedStroke = g2d.getStroke();
			g2d.setStroke(solid);
			g2d.drawLine(xES, y - h / 2, xES, y + h / 2);
			g2d.drawLine(xLS, y - h / 2, xLS, y + h / 2);

			BasicStroke dashed = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash,
					2f);
			g2d.setStroke(dashed);
			g2d.drawLine(xES, y, xLS, y);
			g2d.setStroke(savedStroke);

			break;

		case (5): // Early start and early end

			savedStroke = g2d.getStroke();
			g2d.setStroke(solid);
			g2d.drawLine(xES, y - h / 2, xES, y + h / 2);
			g2d.drawLine(xES, y, xEE, y);
			g2d.drawLine(xEE, y - h / 2, xEE, y + h / 2);
			g2d.setStroke(savedStroke);

			break;

		case (7): // Early start, late start and early end

			savedStroke = g2d.getStroke();
			BasicStroke dashed2 = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash,
					2f);

			g2d.setStroke(dashed2);
			g2d.drawLine(xES, y, xLS, y);

			g2d.setStroke(solid);
			g2d.drawLine(xLS, y, xEE, y);

			g2d.setStroke(solid);
			g2d.drawLine(xES, y - h / 2, xES, y + h / 2);
			g2d.drawLine(xLS, y - h / 2, xLS, y + h / 2);
			g2d.drawLine(xEE, y - h / 2, xEE, y + h / 2);
			g2d.setStroke(savedStroke);

			break;

		case (13): // Early start, early end and late end

			savedStroke = g2d.getStroke();
			g2d.setStroke(solid);
			g2d.drawLine(xES, y - h / 2, xES, y + h / 2);
			g2d.drawLine(xEE, y - h / 2, xEE, y + h / 2);
			g2d.drawLine(xLE, y - h / 2, xLE, y + h / 2);

			g2d.drawLine(xES, y, xEE, y);

			BasicStroke dashed3 = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash,
					2f);
			g2d.setStroke(dashed3);
			g2d.drawLine(xEE, y, xLE, y);
			g2d.setStroke(savedStroke);

			break;

		case (15): // All four dates

			savedStroke = g2d.getStroke();

			g2d.setStroke(solid);
			g2d.drawLine(xES, y - h / 2, xES, y + h / 2);
			g2d.drawLine(xLS, y - h / 2, xLS, y + h / 2);
			g2d.drawLine(xEE, y - h / 2, xEE, y + h / 2);
			g2d.drawLine(xLE, y - h / 2, xLE, y + h / 2);

			BasicStroke dashed4 = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, dash,
					2f);
			g2d.setStroke(dashed4);
			g2d.drawLine(xES, y, xLS, y);

			g2d.setStroke(solid);
			g2d.drawLine(xLS, y, xEE, y);

			g2d.setStroke(dashed4);
			g2d.drawLine(xEE, y, xLE, y);
			g2d.setStroke(savedStroke);

			break;

		default:

			JOptionPane.showMessageDialog(ourGUI,
					"TimePanel: Invalid combination of start and end types for bracket mode " + mode);
			break;

		} // end switch into one of the bracket mode cases

	} // end drawEventBracket

	/**
	 * Calculate the centre point of an event, or of a connection name box
	 * 
	 * @param ev
	 * @param cn
	 * @param asSource
	 * @return
	 */
	private Point2D.Double calcCenter(Event ev, Connection cn, SrcDst asSource) {
		
		double x = 0;
		double y = 0;
		
		if (ev == null && cn == null) {
			JOptionPane.showMessageDialog(ourGUI, "TimePanel: Both event and connection arguments are null in getCenter()");
			return new Point2D.Double(x, y);
		}
				
		if (ev != null) {
			x = ev.getPositionX();
			y = ev.getPositionY();
			
			switch (ev.getEventType()) {			

			case GENERAL_EVENT:
			case TIMELINE_EVENT:
				
				if (!ev.getAsTitle()) {
					if (ev.getIcon() != null) {
						// Icon height / 2 is integer division before the cast.
						y += (double) (ev.getIcon().getIconHeight() / 2);
					}
				} else {
					// Use name box
					x = ev.getNameBounds().getCenterX();
					y += ev.getNameBounds().getHeight() / 2.0;
				}
				
				break;
				
			case TIMELINE:
				x = ev.getPositionX();
				if (ev.getIcon() != null) {
					// A timeline's position is the icon's left edge, so half the icon width
					// centres it.
					x += ev.getIcon().getIconWidth() / 2;					
				}
				y = ev.getPositionY();
				break;
				
			case UNTIMED:
				y += (double)((int) ev.getNameBounds().getHeight() / 2);
				break;
				
			default:
				JOptionPane.showMessageDialog(ourGUI, "TimePanel: Invalid event type in getCenter()");
				
			}
	
		}
		
		// With both ev and cn, the connection's name box wins; asSource must be non-null when cn
		// is given.
		if (cn != null) {
			if (asSource.equals(SrcDst.SRC)) {
				x = cn.getBoundsNameSource().getCenterX();
				y = cn.getBoundsNameSource().getCenterY();
			} else {
				x = cn.getBoundsNameDestination().getCenterX();
				y = cn.getBoundsNameDestination().getCenterY();
			}
			
		}
	
		return new Point2D.Double(x, y);
		
	} // end calcCenter
	
	/**
	 * Choose which of eight sides or corners (1 to 8) of an event the line from start
	 * to end attaches to, based on the slope of the line.
	 */
	private int eventDirection(Point2D.Double start, Point2D.Double end, SrcDst asSource) {

		// Sides: 1 bottom right, 2 bottom, 3 bottom left, 4 left, 5 top left, 6 top, 7 top right,
		// 8 right. A slope of |dy/dx| up to 0.5 gives a side, 0.5 to 2 a corner, above 2 the top
		// or bottom; screen y grows downward. From (0, 0) to (100, 30) the source gets 8 and the
		// destination 4. Identical points give the source 2 and the destination 6.
		int result = 1;
		
		double dx = end.getX() - start.getX();
		double dy = end.getY() - start.getY();
		
		if (dx == 0) {
			// Vertical line
			if (dy < 0) {
				if (asSource.equals(SrcDst.SRC)) {
					result = 6;
				} else {
					result = 2;
				}
				
			} else {
				if (asSource.equals(SrcDst.SRC)) {
					result = 2;
				} else {
					result = 6;
				}
			}
			
		} else {
		
			double dydx = dy / dx;
			
			if (dydx > -0.5 && dydx <= 0.5) {
				
				if (dx < 0) {
					if (asSource.equals(SrcDst.SRC)) {
						result = 4;
					} else {
						result = 8;
					} 
				} else {
					if (asSource.equals(SrcDst.SRC)) {
						result = 8;
					} else {
						result = 4;
					}
				}
				
			} else if (dydx > 0.5 && dydx <= 2.0) {
				
				if (dx > 0) {
					if (asSource.equals(SrcDst.SRC)) {
						result = 1;
					} else {
						result = 5;
					}
				} else {
					if (asSource.equals(SrcDst.SRC)) {
						result = 5;
					} else {
						result = 1;
					}
				}
				
			} else if (dydx >= -2.0 && dydx <= -0.5) {
				
				if (dx < 0) {
					if (asSource.equals(SrcDst.SRC)) {
						result = 3;
					} else {
						result = 7;
					}			
				} else {
					if (asSource.equals(SrcDst.SRC)) {
						result = 7; 
					} else {
						result = 3;
					}
				}
			} else if (dydx > 2.0 || dydx < -2.0) {
				
				if (dy > 0) {
					if (asSource.equals(SrcDst.SRC)) {
						result = 2;
					} else {
						result = 6;
					}
				} else {
					if (asSource.equals(SrcDst.SRC)) {
						result = 6;
					} else {
						result = 2;
					}
				}
			}
			
		}
		
		return result;
		
	} // end eventDirection
	
	/**
	 * Point where a connection meets an event or name box on the given side. Labels attach to the
	 * connection's name box, titles and untimed events to their name box. Other events use the
	 * name box bottom for sides 1 to 3 and the icon for the rest. A timeline uses its icon only
	 * when attached as a whole; otherwise xIn and yIn are kept.
	 */
	private Point2D.Double calcEdgePoint(Connection c, DoingLabel doName, SrcDst asSource, int direction, double xIn, double yIn ) {
		
		if (doName.equals(DoingLabel.LABEL) && c != null) {
			// Attach to the connection name box
			Rectangle2D cnNameBounds = null;
			if (asSource.equals(SrcDst.SRC) && c.getShowAtSrc() && c.getBoundsNameSource() != null){
				cnNameBounds = c.getBoundsNameSource();
			} 
			if (asSource.equals(SrcDst.DST) && c.getShowAtDst() && c.getBoundsNameDestination() != null){
				cnNameBounds = c.getBoundsNameDestination();
			} 
			return adjustToNameBounds(cnNameBounds, direction);
		}
		
		double x = xIn;
		double y = yIn;
		
		Event e = null;
		
		if (doName.equals(DoingLabel.OTHER)) {
		
			if (asSource.equals(SrcDst.SRC)) {
				e = c.getSourceEvent();
			} else {
				e = c.getDestEvent();
			}
		}
		
		if (e.getEventType().equals(CommonData.EventType.GENERAL_EVENT) && e.getAsTitle()) {
			
			return adjustToNameBounds(e.getNameBounds(), direction);
		} 

		if (e.getEventType().equals(CommonData.EventType.GENERAL_EVENT) && !e.getAsTitle() || e.getEventType().equals(CommonData.EventType.TIMELINE_EVENT)) {
			
			switch (direction) {

			case 1: // Bottom right of name
				x = e.getNameBounds().getMaxX();
				y = e.getNameBounds().getMaxY();
				break;
				
			case 2: // Bottom of name
				x = e.getNameBounds().getCenterX();
				y = e.getNameBounds().getMaxY();					
				break;
				
			case 3: // Bottom left of name
				x = e.getNameBounds().getX();
				y = e.getNameBounds().getMaxY();					
				break;					
				
			case 4: // Left
				x = e.getPositionX();
				y = e.getPositionY();
				if (e.getIcon() != null) {
					x -= e.getIcon().getIconWidth() / 2;
					y += e.getIcon().getIconHeight() / 2;
				}

				break;
				
			case 5: // Top left
				if (e.getIcon() != null) {
					// Without an icon, x stays at xIn.
					x = e.getPositionX() - e.getIcon().getIconWidth() / 2;												
				}
				y = e.getPositionY();
				break;
				
			case 6: // Top 
				x = e.getPositionX();
				y = e.getPositionY();
				break;
				
			case 7: // Top right
				x = e.getPositionX();
				y = e.getPositionY();
				if (e.getIcon() != null) {
					x += e.getIcon().getIconWidth() / 2;
				}

				break;
				
			case 8: // Right
				x = e.getPositionX();
				y = e.getPositionY();

				if (e.getIcon() != null) {
					x += e.getIcon().getIconWidth() / 2;
					y += e.getIcon().getIconHeight() / 2;
				}				
				break;
									
			default :
				System.out.println("TimePanel connection destination switch has bad source event point " + direction);
			}
			
			return new Point2D.Double(x, y);								
			
		} else if (e.getEventType().equals(CommonData.EventType.UNTIMED)) {
			return adjustToNameBounds(e.getNameBounds(), direction);
			
		} else if (e.getEventType().equals(CommonData.EventType.TIMELINE)) {
			
			// Attach around the timeline icon only when connected to the whole timeline
			if (asSource.equals(SrcDst.SRC) && c.getSourceTimelinePoint() == 0 || asSource.equals(SrcDst.DST) && c.getDestTimelinePoint() == 0) {
				x = e.getPositionX();
				y = e.getPositionY();
				
				switch(direction) {

				case 1:
					if (e.getIcon() != null) { 
						x += e.getIcon().getIconWidth();
						y += e.getIcon().getIconHeight() / 2;
					}

					break;
					
				case 2:
					if (e.getIcon() != null) { 
						x += e.getIcon().getIconWidth() / 2;
						y += e.getIcon().getIconHeight() / 2;
					}
					break;
					
				case 3:
					if (e.getIcon() != null) {
						y += e.getIcon().getIconHeight() / 2;
					}
					break;					
					
				case 4:
					break;
					
				case 5:
					if (e.getIcon() != null) { y -= e.getIcon().getIconHeight() / 2;}
					break;
					
				case 6:
					if (e.getIcon() != null) { x += e.getIcon().getIconWidth() / 2;
					y -= e.getIcon().getIconHeight() / 2;}
					break;
					
				case 7:
					if (e.getIcon() != null) { x += e.getIcon().getIconWidth();
					y -= e.getIcon().getIconHeight() / 2;}
					break;
					
				case 8:
					if (e.getIcon() != null) { x += e.getIcon().getIconWidth();}
					break;
										
				default :					
					System.out.println("TimePanel connection destination switch has bad source event point " + direction);
				}
				
			} else {
				
				x = xIn;
				y = yIn;
					
			}
			
			return new Point2D.Double(x, y);	
						
		} // if that was a timeline
		
		System.out.println("TimePanel adjustjoin shouldn't get here.");
		return new Point2D.Double(x, y);	

	} // end calcEdgePoint
	
	/**
	 * Maps sides 1 to 8 to a corner or edge midpoint of the box; any other value gives (0, 0).
	 */
	private Point2D.Double adjustToNameBounds(Rectangle2D nameBounds, int direction) {
		
		Point2D.Double result = new Point2D.Double(0.0, 0.0);
		
		switch (direction) {
		
			case 1: // Bottom right
				result.setLocation(nameBounds.getMaxX(), nameBounds.getMaxY());
				break;
				
			case 2: // Bottom
				result.setLocation(nameBounds.getCenterX(), nameBounds.getMaxY());
				break;
				
			case 3: // Bottom left
				result.setLocation(nameBounds.getX(), nameBounds.getMaxY());
				break;					
				
			case 4: // Left
				result.setLocation(nameBounds.getMinX(), nameBounds.getCenterY());
				break;
				
			case 5: // Top left
				result.setLocation(nameBounds.getMinX(), nameBounds.getMinY());
				break;
				
			case 6: // Top 
				result.setLocation(nameBounds.getCenterX(), nameBounds.getMinY());
				break;
				
			case 7: // Top right
				result.setLocation(nameBounds.getMaxX(), nameBounds.getMinY());
				break;
				
			case 8: // Right
				result.setLocation(nameBounds.getMaxX(), nameBounds.getCenterY());
				break;
									
			default :
				System.out.println("TimePanel connection destination switch has bad direction " + direction);
			}		
		
		return result;
		
	} // end adjustToNameBounds
	
	/**
	 * Prepare the positive half-wave of len points; the other half-wave is its negative
	 * 
	 * @param amp
	 * @param len
	 */
	private void prepareSineWave(final int amp, final int len) {

		// Samples sin from 0 in steps of π / len, stopping one step short of π. The last sample is
		// forced to 0 so each half-wave ends on the axis; with 20 points it would otherwise be
		// about 0.16 * amp.
		double interval = Math.PI / (double) len;
		double t = 0;

		for (int i = 0; i < len; i++) {
			halfWave1[i] = (double) amp * Math.sin(t);
			halfWave2[i] = -halfWave1[i];
			t += interval;
		}

		// Adjust last point to zero

		halfWave1[len - 1] = 0;
		halfWave2[len - 1] = 0;

	} // end prepareSineWave

	private Point2D.Double divLine(double div, Point2D.Double start, Point2D.Double end) {

		double x = start.getX() + (end.getX() - start.getX()) * div;
		double y = start.getY() + (end.getY() - start.getY()) * div;

		return (new Point2D.Double(x,y));

	} // end divLine

	/**
	 * Draws a tick ageTickHeight tall above (x1, y1) with the age at its top; an age of 0 draws
	 * nothing.
	 */
	private void drawAge(Graphics2D g2d, Color ageColor, double x1, double y1, int age) {
		
		if (age != 0) {
			Utils.setGraphicsFont(g2d,prefs.getTlAgeFont());

			FontMetrics metrics = g2d.getFontMetrics(prefs.getTlAgeFont());
			g2d.setColor(ageColor);
			Shape tick = new Line2D.Double(x1, y1, x1, y1-ageTickHeight);
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.draw(tick);
			String ageString = String.valueOf(age);
			int ageX = (int) Math.round(x1) - metrics.stringWidth(ageString)/2;
			int ageY = (int) Math.round(y1) - ageTickHeight;
			g2d.drawString(ageString, ageX , ageY);
		}
	} // end drawAge
	
	private Integer dateToPx(final LocalDate ref, final LocalDate date, final double pxPerDay, final int margin) {
		// Days from ref to date times pixels per day, rounded, plus the margin; dates before ref
		// fall left of the margin.
		return (margin + (int) Math.round(ChronoUnit.DAYS.between(ref, date) * pxPerDay));
	} // end dateToPx
	
	private boolean isTimelineOnScreen(Event tl, LocalDate screenStart, LocalDate screenEnd) {
		
		// Inclusive overlap test: false only when the real end is before the view start or the
		// early start is after the view end.
		LocalDate tmpEndDate = tl.getDates().getRealEndDate();
		
		if (tmpEndDate.isBefore(screenStart) || tl.getDates().getEarlyStartDate().isAfter(screenEnd)) {
			return false;
		} else {
			return true;
		}
		
	} // end isTimelineOnScreen

	public void setWidth(final int w) {
		
		panelWidth = w;
	} // end setWidth

	public void setFound(final Find.Found f, final HighlightEnd cnSrc) {

		// cnSrc picks which end of a found connection is highlighted.
		foundItem = f;
		foundCnSrc = cnSrc;
		repaint();

	} // end setFound
	
	/**
	 * @return the export background
	 */
	public Color getExportBackground() {
		return exportBackground;
	}

	public Graphics2D getGraphicsContext() {
		return g2dScreen;
	} // end getGraphicsContext
	
	public Color getGraphicBackground() {
		return graphicBackground;
	} // end getGraphicBackground

	public int getXaxisHeight() {
		return xAxisHeight;
	} // end getXaxisHeight

	public void setScreenEnabled(boolean e) {
		// Does not repaint; while false, paintComponent draws nothing.
		screenEnabled = e;
	} // end setScreenEnabled
	
} // end class TimePanel
