package dordaNex;

/**
 * A link of an item: a URL and the text shown for it.
 */
class Link {
	private final String url;
	private final String text;

	Link(String url, String text) {
		this.url = url;
		this.text = text;
	}
	public String getURL() {
		return url;
	}
	public String getText() {
		return text;
	}
}
