/*
 * BaseScreen variant that shows a given Resource, with its soft-key labels, exit and retry chosen
 * by the variant byte. A redirect exits by going back, while an update stops the main canvas loop.
 * After each base layout, layoutContent loads the resource's path into the title and the resource
 * into the browser.
 */
package unnamed;

public final class UpdateScreen extends BaseScreen {
	
	public static final byte VARIANT_REDIRECT = 1;
	public static final byte VARIANT_UPDATE = 2;

	private byte variant = 0; 
	
	private Resource updateInfo;
	
	public UpdateScreen(byte variant, Resource updateInfo) {
		super("Update versi   ");
		
		
		this.variant = variant;
		this.updateInfo =  updateInfo;
	}

	protected final void layoutContent() {
		super.layoutContent();
		
		try {
			titleBar.setText(updateInfo.getPath());
			browser.setResource(updateInfo);
		} catch(Exception e) {  }
	}
	
	
	/**
	 * The BaseScreen constructor calls this before variant is assigned, when it is still 0 and
	 * neither case matches.
	 */
	protected final void updateStatus() {
		switch(variant) {
		case VARIANT_REDIRECT:

			softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[8]);
			break;

		case VARIANT_UPDATE:

			softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[9]);
			break;
			
			
		}
	}
	
	
	protected final void exit() {
		
		switch(variant) {
		case VARIANT_REDIRECT:
			
			
			super.exit();

			break;

		case VARIANT_UPDATE:
			MainCanvas.getInstance().stopLoop();  
			break;
		}
	}
	
	protected final void retry() {
		
		// Only the update variant goes back, and a failure to go back is ignored rather than
		// exiting.
		if(variant == VARIANT_UPDATE) {
			try {
				browser.goBack();
			} catch(CodedRuntimeException cre) {
			}
		}
		
	}
	
	
}
