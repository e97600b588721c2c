/*
 * Holds shared static helpers used across the program. It defines default colours, date limits and
 * date formatters for input, output and the date axis, and builds small pieces of HTML such as
 * headings, anchors, links and tables. It also provides string transformations for searching, file
 * names and percent-encoding, and converts colours to and from hexadecimal text. The only mutable
 * state is the date formatters, which are public non-final statics; everything else is read-only.
 */
package dordaNex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

/*
 * Class to hold static functions not related to specific classes
 * */


class Utils
{
	
	//**************
	//FIELDS
	//**************
	
	public static final Color rowBgColr = new Color( 0.9f, 0.9f, 0.9f, 1f);						//default background colr
	public static final Color rowColor = new Color( 0f, 0f, 0f, 1f);							//default text colr

	public static final Color defaultColor = new Color(0f, 0f, 0f, 1f);							//default item colr (text and outlines)
	
	public static final Color dateAxisColor = new Color( .6f, .6f, .6f, .6f);					//default colr for date axis
	public static final Color bezCtrlColor = Color.RED;											//default colr for bezier controls
	
	public static final LocalDate MAX_DATE = LocalDate.of(50000, 1, 1);							//max date limit
	public static final LocalDate MIN_DATE = LocalDate.of(- 50000, 1, 1);						//min date limit
	
	/**
	 * Lenient parsing accepts unpadded months and days, so input such as "2020-3-5" is read, and
	 * an era may follow after a space.
	 */
	public static DateTimeFormatter dayFormatter = new DateTimeFormatterBuilder().parseLenient()
            .append(DateTimeFormatter.ofPattern("yyyy-M-d[ G]", Locale.of("US", "US")))
            .toFormatter(Locale.US);											//date formatter for input entered
	/**
	 * Zero-pads month and day on output, so that same date is written as "2020-03-05".
	 */
	public static DateTimeFormatter dayFormatterOut = new DateTimeFormatterBuilder()
	        .append(DateTimeFormatter.ofPattern("yyyy-MM-dd[ G]", Locale.of("US", "US")))
	        .toFormatter(Locale.US);												//date formatter for output
	/**
	 * Puts day and month on one line and year with era on a second line for the axis labels.
	 */
	public static DateTimeFormatter dayFormatterAxis = new DateTimeFormatterBuilder()
	        .append(DateTimeFormatter.ofPattern("dd MM\ny G"))
	        .toFormatter(Locale.US);												//date formatter for date axis
	
	private static DefaultImageIcon defaultIcon = new DefaultImageIcon();
	
	  //---------------------------
	 // HTML String functions     
	//---------------------------
	
	private static String styles = "<style type=\"text/css\">\n"
			+ "	p{margin: 0px 0px 0px 0px; padding: 0px 0px 0px 0px;}\n"
			+ "	.indent{margin: 0px 0px 0px 30px;}\n"
			+ "blockquote{margin: 0px 0px 0px 30px;}\n"
			+ "h1{margin: 12pt 0px 0px 0px; padding: 0px 0px 0px 0px; font-size:24pt;}\n"
			+ "h2{margin:  9pt 0px 0px 0px; padding: 0px 0px 0px 0px; font-size:18pt;}\n"
			+ "h3{margin:  7pt 0px 0px 0px; padding: 0px 0px 0px 0px; font-size:14pt;}\n"
			+ "a{color: Blue;}\n"
			+ "a:hover {color: Orange;}\n"
			+ "</style>\n";
	
	/**
	 * Maps each Latin-1 letter from U+00C0 to U+00FF to its two-byte UTF-8 percent-escape; only
	 * URLpercents reads it.
	 */
	private static String[][] URLconversion={
			 {"À","%c3%80"},
		        {"Á","%c3%81"},
		        {"Â","%c3%82"},
		        {"Ã","%c3%83"},
		        {"Ä","%c3%84"},
		        {"Å","%c3%85"},
		        {"Æ","%c3%86"},
		        {"Ç","%c3%87"},

		        //Capitals Cont'd
		        {"È","%c3%88"},
		        {"É","%c3%89"},
		        {"Ê","%c3%8a"},
		        {"Ë","%c3%8b"},
		        {"Ì","%c3%8c"},
		        {"Í","%c3%8d"},
		        {"Î","%c3%8e"},
		        {"Ï","%c3%8f"},

		        //Capitals Cont'd
		        {"Ð","%c3%90"},
		        {"Ñ","%c3%91"},
		        {"Ò","%c3%92"},
		        {"Ó","%c3%93"},
		        {"Ô","%c3%94"},
		        {"Õ","%c3%95"},
		        {"Ö","%c3%96"},
		        {"×","%c3%97"},

		        //Capitals Cont'd
		        {"Ø","%c3%98"},
		        {"Ù","%c3%99"},
		        {"Ú","%c3%9a"},
		        {"Û","%c3%9b"},
		        {"Ü","%c3%9c"},
		        {"Ý","%c3%9d"},
		        {"Þ","%c3%9e"},
		        {"ß","%c3%9f"},

		        //Lower Cases
		        {"à","%c3%a0"},
		        {"á","%c3%a1"},
		        {"â","%c3%a2"},
		        {"ã","%c3%a3"},
		        {"ä","%c3%a4"},
		        {"å","%c3%a5"},
		        {"æ","%c3%a6"},
		        {"ç","%c3%a7"},

		        //Lower Cases Cont'd
		        {"è","%c3%a8"},
		        {"é","%c3%a9"},
		        {"ê","%c3%aa"},
		        {"ë","%c3%ab"},
		        {"ì","%c3%ac"},
		        {"í","%c3%ad"},
		        {"î","%c3%ae"},
		        {"ï","%c3%af"},

		        //Lower Cases Cont'd
		        {"ð","%c3%b0"},
		        {"ñ","%c3%b1"},
		        {"ò","%c3%b2"},
		        {"ó","%c3%b3"},
		        {"ô","%c3%b4"},
		        {"õ","%c3%b5"},
		        {"ö","%c3%b6"},
		        {"÷","%c3%b7"},

		        //Lower Cases Cont'd
		        {"ø","%c3%b8"},
		        {"ù","%c3%b9"},
		        {"ú","%c3%ba"},
		        {"û","%c3%bb"},
		        {"ü","%c3%bc"},
		        {"ý","%c3%bd"},
		        {"þ","%c3%be"},
		        {"ÿ","%c3%bf"},
	};
	
	
	  //---------------------------
	 // "CONSTRUCTORS"
	//---------------------------
	
	public Utils(){}
	
	
	  //---------------------------     
	 // ARRAY OPERATIONS
	//---------------------------
	
	public static ArrayList<Link> getCopyOf(ArrayList<Link> source)
	{
		ArrayList<Link> dest = null;
		// Copies the list but not its elements; both lists hold the same Link objects. A null
		// source yields an empty list.
		dest = new ArrayList<Link>();
		if (source != null)
		{
			for (int i = 0; i < source.size(); i++)
				dest.add(source.get(i));
		}
		else return dest;
		return dest;
	}
	
	  //-----------------------------
	 // Get default icon
	//-----------------------------
	
	public static ImageIcon getDefaultIcon()
	{
		return defaultIcon.getImageIcon();
	}
	
	  //----------------------------------
	 // Update comboboxes left and right
	//----------------------------------
	
	public static void updateCombos(List<Event> allEvents, Event selectEv, JComboBox<String> field)
    {
    	// A null or empty list leaves the combo box's existing model and selection untouched.
    	if ((allEvents == null) || (allEvents.size() == 0)) return;
    	String[] cnEventNames = new String[allEvents.size()];
    	int selectedIdx = 0;
        for (int i = 0; i < allEvents.size(); i++)
        {
            Event event = allEvents.get(i);
            cnEventNames[i] = flatline(event.getName());
            // If several entries equal selectEv, the last one is selected; if none match, the
            // first entry is selected.
            if (event.equals(selectEv))	selectedIdx = i;
        }
        // Names are flattened to one line so multi-line event names fit the combo box.
        field.setModel(new DefaultComboBoxModel<String>(cnEventNames));
        field.setSelectedIndex(selectedIdx);
    } 
	
	  //----------------------------------
	 // check for pattern match
	//----------------------------------
	
	public static boolean patternMatch (String patternIn, String targetIn, boolean regex, boolean casesensitive, boolean umlauts)
	{
		boolean match = false;
		String pattern = patternIn;
		String target = targetIn;
		if (umlauts)
		{
			// In regex mode the pattern is left unchanged, so only the target's umlauts are
			// transliterated.
			if (!regex) pattern = replaceUmlauts(patternIn);
			target = replaceUmlauts(targetIn);
		}
		if (!casesensitive)
		{
			if (!regex) pattern = pattern.toLowerCase();
			target = target.toLowerCase();
		}
		
		if (!regex)
		{
			if (target.contains(pattern)) match = true;
		}
		else
		{
			Pattern compiledPattern = null;
			try
			{
				// The target is lowercased above, so the pattern must match regardless of case too.
				compiledPattern = Pattern.compile(pattern, casesensitive ? Pattern.DOTALL
						: Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			} catch (PatternSyntaxException exc)
			{
				System.out.println("Syntax error in find pattern regular expression" + pattern);
				// An invalid regular expression prints a message and counts as no match instead of
				// throwing.
				return match;
			}
			Matcher m = compiledPattern.matcher(target);
			if(m.matches()) match = true;
		}
		
		return match;
	}
	
	/**
	 * Replaces German umlauts and ß with their two-letter ASCII spellings, so searches can match
	 * either spelling.
	 */
	private static String replaceUmlauts(String in)
	{
		String result = in;
		result = result.replace("Ä", "AE");
		result = result.replace("Ö", "OE");
		result = result.replace("Ü", "UE");
		result = result.replace("ß", "ss");
		result = result.replace("ä", "ae");
		result = result.replace("ö", "oe");
		result = result.replace("ü", "ue");
		return result;
	}
	
	public static String transFileName(String in)
	{
		// NFD splits accented letters into a base letter plus a combining mark, and the mark is
		// then stripped, so "é" becomes "e"; characters with no ASCII base, such as "ß",
		// disappear.
		return Normalizer.normalize(in, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}
	
	public static String getFileWoExt(String fileName)
	{
		Path filePath = Paths.get(fileName);
		String fileWithoutFolder = filePath.getFileName().toString();
		// Splits at the first dot, so "/a/b/report.v2.txt" gives "report".
		String[] fileNameOnly = fileWithoutFolder.split("\\.");
		return fileNameOnly[0];
	}
	
	  //----------------------------------
	 // String manipulations
	//----------------------------------
	
	public static String flatline(String s)
	{
		return s.replace("\n", " ");
	}
	
	public static String correctFilename(String nameIn)
	{
		// Example: "a/b.c" becomes "a-b_c".
		String result= nameIn.replace("/", "-");
		result=result.replace(".", "_");
		result=result.replace("'", "_");
		result=result.replace("\n", " ");
		return result;
	}
	
	public static String escapeQuotes(String in)
	{
		// Each apostrophe becomes a backslash followed by the right single quotation mark U+2019.
		return in.replace("'", "\\\u2019");
	}
	
	public static Color colorFromString(String in)
	{
		Long colorIn;
		try {
		 // Long.decode accepts decimal, "0x", "#" or leading-zero octal forms; any parse failure
		 // returns null.
		 colorIn = Long.decode(in);
		} catch(Exception e)
		{
			return null;
		}
		// The value is read as ARGB bytes: 0x80FF0000 gives alpha 128, red 255, green 0, blue 0.
		Long blue = colorIn & 0x000000000000ff;
		int blue2 = blue.intValue();
		Long green = colorIn & 0x0000000000ff00;
		green = green >> 8;
		int green2 = green.intValue();
		Long red = colorIn & 0x00000000ff0000;
		red = red >> 16;
		int red2 = red.intValue();
		Long alpha =  colorIn;
		alpha = alpha >> 24;
		alpha = alpha & 0x000000000000ff;
		int alpha2 = alpha.intValue();
		return new Color(red2, green2, blue2, alpha2);
	}
	
	public static String stringFromColor(Color c)
	{
		// getRGB returns ARGB, so the resulting text is read back by colorFromString with the same
		// alpha.
		String hex = Integer.toHexString(c.getRGB());
		return "0x" + hex;
	}
	
	public static Color colorToGrey(Color c)
	{
		// Weighted sum of the channels, rounded; for example (0, 0, 200) gives grey 22. Alpha is
		// kept.
		int grey = (int)Math.round(c.getRed() * 0.3 + c.getGreen() * 0.59 + c.getBlue() * 0.11);
		return new Color(grey, grey, grey, c.getAlpha());
	}
	
	public static void setGraphicsFont(Graphics2D g, Font font)
	{
		g.setFont(font);
	}
	
	public static String getHTMLstyles()
	{
		return styles;
	}
	
	
	public static String makeH1(String s)
	{
		return "<h1>" + s + "</h1>\n";
	}
	
	public static String makeH2(String s)
	{	
		// The anchor is named "toc_" plus the heading with whitespace removed, so
		// makeIntLink("toc_MyTopic", ...) targets the heading "My Topic".
		return "<h2>" + makeAnchor("toc_", s) + "</h2>\n";
	}
	public static String makeH3(String s)
	{
		return "<h3>" + s + "</h3>\n";
	}
	
	public static String makeH4(String s)
	{
		return "<br><b>" + s + "</b>\n";
	}
	
	public static String makeP(String s)
	{
		return "<p>" + s + "</p>";
	}
	
	public static String makePindent(String s)
	{
		return "<p class=\"indent\">" + s + "</p>";
	}
	
	public static String noSpace(String s)
	{
		return s.replaceAll("\\s+","");
	}
	
	
	public static String makeExtLink(String url, String text)
	{
		return "<a href=\"" + url + "\" target=\"_blank\">" + text + "</a>";
	}
	
	public static String makeIntLink(String url, String text)
	{
		return "<a href=\"#" + url + "\">" + flatline(text) + "</a>";
	}
	
	public static String makeAnchor(String prefix, String name)
	{
		// Whitespace is removed from the anchor name, while the visible text keeps its spaces with
		// line breaks turned into spaces.
		return "<A name=\"" + prefix + noSpace(name) + "\">" + flatline(name) + "</A>";
	}
	
	public static String makeCnAnchor(String cnAnchor, String cnName)
	{
		return "<A name=\"" + noSpace(cnAnchor) + "\">" + flatline(cnName) + "</A>";
	}
	
	
	public static String buildLinksHTML(ArrayList<Link> links)
	{
		String output = "<html>";
		if (links != null)
		{
			for (int i = 0; i < links.size(); i++)
			{
				// Each link ends with a line break, so the links are stacked vertically.
				output += "<a href=\"" + links.get(i).getURL() + "\">" + links.get(i).getText() + "</a><br>";
			}
		}
		output += "</html>";
		return output;
	}
	
	public static String makeHTMLCheckbox (boolean x)
	{
		// HTML character references for an empty or a checked ballot box.
		String result = "&#9744";
		if (x) result = "&#9745";
		return result;
	}
	
	public static String makeHTMLTableHeader (String... cols)
	{
		// Opens the table and its header row, and ends by opening the body; rows from the row
		// builders go next, then makeHTMLTableEnd.
		String result = "<table>\n<thead>\n<tr>";
		for (String col:cols)
		{
			result += "<th>" + col + "</th>";
		}
		result += "</tr><tbody>";
		return result;
	}
	
	public static String makeHTMLTableRowInt (int... cols)
	{
		String result = "<tr>";
		for (int col:cols)
		{
			result += "<td>" + col + "</td>";
		}
		result +="</tr>";
		return result;
	}
	
	
	public static String makeHTMLTableRowString (String... cols)
	{
		String result = "<tr>";
		for (String col:cols)
		{
			result += "<td>" + col + "</td>";
		}
		result +="</tr>";
		return result;
	}
	
	public static String makeHTMLTableEnd()
	{
		return "</tbody></table>";
	}
	
	public static String URLpercents(String in)
	{
		String out = "";
		for (int i = 0; i < in.length(); i++)
		{
			String c = in.substring(i, i+1);
			for (int j = 0; j < URLconversion.length; j++)
			{
				if (c.equals(URLconversion[j][0]))
				{
					c = URLconversion[j][1];
					break;
				}
			}
			out += c;
		}
		return out;
	}
}
