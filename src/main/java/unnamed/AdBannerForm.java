/*
 * Screen that loads its ad address into the inherited browser on the first layout only, and offers
 * the resume-selection menu.
 */
package unnamed;

public final class AdBannerForm extends BaseScreen
{
	private String adUrl;
	public AdBannerForm(String adUrl)
	{
		super("Iklan");
		this.adUrl = adUrl;
	}

	protected final void layoutContent()
	{
		super.layoutContent();
		if(adUrl != null)
		{
			browser.navigate(adUrl, null);
			// Cleared so that later layouts do not load the page again.
			adUrl = null;
		}
	}

	protected final void showMainMenu()
	{
		showMenu(MenuLabels.selectResumeMenu);
	}
}
