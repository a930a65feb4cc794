package unnamed;

/**
 * One ad of the 1011 answer: the text shown in the AdBanner, and what selecting it does
 * (kind 0: the url opened by the phone, kind 1: the url shown as a page in AdBannerForm).
 */
public final class AdItem {
	private final String text;
	private final byte kind;
	private final String url;

	AdItem(String text, byte kind, String url) {
		this.text = text;
		this.kind = kind;
		this.url = url;
	}

	public final String getText() {
		return text;
	}

	public final byte getKind() {
		return kind;
	}

	public final String getUrl() {
		return url;
	}
}
