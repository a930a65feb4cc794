package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The ad bar at the top of the portal, playlist and search screens: shows the text of
 * AdManager's current ad (nothing when there is none), framed while the user has it focused.
 */
public final class AdBanner extends FramedLabel {
	/** The ad focused by focusAd(), null when none is focused */
	private AdItem focusedAd;

	public AdBanner(Font font) {
		super(font);
	}

	/** Focuses the current ad; throws when there is none. */
	public final void focusAd() throws ErrorCodeException {
		AdItem ad = Controller.getInstance().getAdManager().getAd();
		if (ad == null) {
			throw new ErrorCodeException(801);
		}
		focusedAd = ad;
	}

	/** Drops the focus. */
	public final void clearFocus() {
		focusedAd = null;
	}

	public final AdItem getFocusedAd() {
		return focusedAd;
	}

	protected final void paint(Graphics g) {
		// While the ad is focused it keeps being painted even after AdManager replaces its current
		// ad, so the frame and the ad that openAd receives stay the same.
		AdItem ad = focusedAd != null ? focusedAd : Controller.getInstance().getAdManager().getAd();
		// text is set on every paint from the ad, and is an empty string when there is none.
		text = ad == null ? "" : ad.getText();
		super.paint(g);
		if (focusedAd != null) {
			g.setColor(getTextColors()[1]);
			// width - 1 and height - 1 keep the one-pixel frame inside the widget's bounds.
			g.drawRect(posX, posY, width - 1, height - 1);
		}
	}
}
