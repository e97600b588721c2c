package dordaNex;

import java.util.Arrays;
import java.util.List;

/**
 * View > Cross-Reference Report: the tags of each item, and for each tag of the master list the
 * items that carry it. Items come in the order of the Summary Report, tags in alphabetical order
 * (ignoring case). A tag of the master list that no item carries is shown as unused.
 */
class ReportXref extends ReportWindow {
	private static final long serialVersionUID = 1L;

	// Text strings
	private String headerTagsPerItem = "Tags per Item";
	private String headerItemsPerTag = "Items per Tag";
	private String unusedTag = "Not used by any item.";

	ReportXref(CDgui mainGUI) {
		super(mainGUI, "Cross-Reference Report");
		startReport(Arrays.asList(headerTagsPerItem, headerItemsPerTag));
		List<CommonData> items = getAllItems();

		appendString(Utils.makeH2(headerTagsPerItem));
		if (items.isEmpty()) {
			appendNothing();
		} else {
			appendString(Utils.makeHTMLTableHeader("Type", "Item", "Tags"));
			for (CommonData item : items) {
				appendString(Utils.makeHTMLTableRowString(itemType(item), itemName(item), tagsText(item)));
			}
			appendString(Utils.makeHTMLTableEnd());
		}

		appendString(Utils.makeH2(headerItemsPerTag));
		String[] tags = ourGUI.getMasterTags().getTagsAsArray();
		Arrays.sort(tags, String.CASE_INSENSITIVE_ORDER);
		if (tags.length == 0)
			appendNothing();
		for (String tag : tags) {
			appendString(Utils.makeH3(tag));
			boolean used = false;
			for (CommonData item : items) {
				if (item.getTags().tagExists(tag)) {
					appendString(Utils.makeP(itemType(item) + ": " + itemName(item)));
					used = true;
				}
			}
			if (!used)
				appendString(Utils.makeP(unusedTag));
		}

		showReport("CrossReferenceExport.html");
	}
}
