/*
 * Two-state screen that lets the user pick a category from an image grid and then browse pages for
 * it. update creates the widgets lazily and enters the category state on its first call. setState
 * tears down browsing (hides the browser, resets the loader) before switching, and when entering
 * browsing it takes the shared page loader from Controller and relays out. Key presses, menu
 * actions, repaint and onResume all branch on state. The grid reports a selection through a
 * CodedRuntimeException of code 4 whose payload is the address to open, and the browser reports
 * its events through coded exceptions that become messages, label changes or a return to the grid.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CategoryScreen extends SectionScreen implements ValueListener {
	
	private static final byte STATE_UNKNOWN = -1;
	private static final byte STATE_CATEGORIES = 0;
	private static final byte STATE_BROWSING = 1;

	/**
	 * Stays STATE_UNKNOWN until the first update call.
	 */
	private byte state = STATE_UNKNOWN;
	
	private ImageGridView categoryMenu;
	private BrowserScreen browser;
	private RemoteDataLoader pageLoader;

	private boolean needsFrameRedraw;
	private boolean needsBackground;
	private boolean loadFailed;

	private int padding = 2;

	private int[] gradientColors;
	private int[] borderColors;
	private int[] shadowColors;
	
	private BorderFrame background;
	

	private int boxX, boxY, boxWidth, boxHeight;
	private int bannerX, bannerY, bannerWidth, bannerHeight;
	private int indent;

	private int scrollBarX, scrollBarY;
	private int scrollBarHeight;
	
	private FramedLabel titleLabel;

	
	private ScrollBar scrollBar;

	private int scrollBarWidth;
	
	
	public CategoryScreen() {
		
		// These arrays go to softKeyBar.setFrameColors in layoutForState.
		gradientColors = new int[] { 0x6F6F6F, 0xFFFFFF, 0x626262 };
		borderColors = new int[] { 0x5C5C5C, 0xBCBCBC, 0x585858 };
		shadowColors = new int[] { 0x626262, 0x000000 };
		
		padding = 2;
		
	}

	
	
	public final void update() {
		
		if (adBanner == null) adBanner = new AdBanner(UiUtil.defaultFont);
		if (titleLabel == null) titleLabel =  new FramedLabel(UiUtil.defaultFont) ;
				

		if (scrollBar == null) scrollBar = new ScrollBar();
		
		if (softKeyBar == null)  softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
	
		if (background == null) background = new BorderFrame();
		
		
		if (state == STATE_UNKNOWN) setState(STATE_CATEGORIES);
		
		invalidate();
	}

	
	
	/**
	 * Only the soft-key bar is laid out in STATE_UNKNOWN. Browsing example for 240x320 with a
	 * 16-pixel banner and a 20-pixel soft-key bar: box at x 0, y 16, 231 wide, 284 high, and
	 * browser at x 6, y 22, 219 wide, 276 high. Category example: box at x 1, 229 wide, and grid
	 * at x 3, y 18, 225 wide, 280 high.
	 */
	private void layoutForState()
	{
		bannerHeight = UiUtil.fontHeight + 2;
	
		needsBackground = true;
		

		softKeyBar.setBounds(0, 0 + height - softKeyBarHeight, width, softKeyBarHeight, UiUtil.defaultFont);
		softKeyBar.setFrameColors(gradientColors, 0x37, borderColors, 0x2D, shadowColors);
		
	
		softKeyBar.refresh();



		switch (state) {
			case STATE_BROWSING: {
				scrollBarWidth = 8;
				
				boxX = 0 + 0; 
				boxY = 0 + bannerHeight;
				boxWidth = width - scrollBarWidth - 1;
				boxHeight = height - bannerHeight - softKeyBarHeight;
				bannerY = 0 + 0;
				indent =  4; 
				
			
				if (browser != null)
					browser.setBounds(boxX + padding + indent, boxY + padding + indent, boxWidth - (padding + indent) * 2, boxHeight - padding * 2 - indent);

				// layoutScrollBar reads scrollBarWidth, so it runs after the width is set; the bar
				// starts one pixel right of the box, at x 232 when browsing.
				layoutScrollBar();
				layoutBackground();

				bannerX = 0;
				bannerWidth = width;
				titleLabel.setBounds(bannerX, bannerY, bannerWidth, bannerHeight);
				titleLabel.layoutText();
				break;
			}
			
			case STATE_CATEGORIES: {
				scrollBarWidth = 8;
				boxX = 0 + 1; 
				boxY = 0 + bannerHeight;
				boxWidth = width - scrollBarWidth - 3;
				boxHeight = height - bannerHeight - softKeyBarHeight; 
				bannerY = 0 + 0; 
				indent = 0; 
				
				if (categoryMenu != null)
					categoryMenu.setBounds(boxX + padding + indent, boxY + padding, boxWidth - (padding + indent) * 2, boxHeight - padding * 2);

				layoutScrollBar();
				layoutBackground();

				bannerX = 0;
				bannerWidth = width;
				adBanner.setBounds(bannerX, bannerY, bannerWidth, bannerHeight);
				adBanner.layoutText();
				break;
			}
		}
		


	}
	
	
	
	private void layoutScrollBar()
	{

		scrollBarY = 0 + boxY;
		scrollBarX = 0 + boxX + boxWidth + 1;
		scrollBarHeight = boxHeight;
		scrollBar.setBounds(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
		scrollBar.layout();
		
		
	}
	

	private void layoutBackground()
	{
		background.setBounds(boxX, boxY, boxWidth, boxHeight);
		// The frame is painted only once this flag is set, so every layout change triggers a
		// repaint of it.
		needsFrameRedraw = true;
	}
	
	

	private void setState(byte newState) {
		// Only leaving the browsing state needs cleanup; the browser object itself is kept and
		// reused on the next entry.
		switch (state) {
			case STATE_BROWSING: {
				if (browser != null) browser.onHide();
				if (pageLoader != null) pageLoader.reset();
				break;
			}
		}
		
		state = newState;
		
	

		switch (newState) {
			case STATE_CATEGORIES: {
				
				
				softKeyBar.setTexts(TextResources.navLabels[7], TextResources.navLabels[1]);
				softKeyBar.setMarqueeTexts(new String[] { 
						"Выберите категорию, ввести список содержимого  "
					});
				
				// The grid is created once and reused; this branch does not relayout, unlike
				// browsing.
				if (categoryMenu == null) categoryMenu = new ImageGridView();

				
				invalidate();
				break;
			}
			case STATE_BROWSING: {
				

				pageLoader = Controller.getInstance().getPageLoader();
				// Registering as listener routes load failures to onEvent, which flags them for
				// onResume.
				pageLoader.setListener(this);
				
				softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
				softKeyBar.setMarqueeTexts(new String[] {
						 "4/6 - быстрой прокрутки вверх / вниз, для получения дополнительной информации см. Руководство по справке   " 
					});
				
				if (browser == null) browser = new BrowserScreen();
				browser.setLoader(pageLoader);
				layoutForState();
				invalidate();
				break;
			}

		}
	}

	
	public final void onKeyPressed(int key) {
		
		switch (state) {
			case STATE_CATEGORIES: {

				if (categoryMenu != null) {
					switch (key) {
					// In the grid, key 1 is handled as key 7 through this same method, and key 2
					// throws code 10 to the caller.
					case 1:
						onKeyPressed(7);
						
						break;
					case 2:
						throw new CodedRuntimeException((byte) 10);
						
					default:
						try {
							categoryMenu.handleKeyAction(key);
						} catch(CodedRuntimeException cre) {
							// Code 4 opens the browser at the payload address, tagged with the
							// current grid code, and clears the title. Code 11 shows the ad. Other
							// codes are dropped.
							switch(cre.getCode()) {
								case 4:	
									setState(STATE_BROWSING);
									browser.setGridCode(categoryMenu.getCurrentCode());

									browser.navigate((String) cre.getPayload(), null);
									titleLabel.setText("");
									break;
								case 11:	
						
									showAd();
									break;					
							}
						}
						break;
					}
				}
				break;
			}

			case STATE_BROWSING: {

				switch (key) {
				case 1:
					// Back is ignored while a page loads; when the browser has no page left to go
					// back to, it throws and the grid is shown again.
					if (browser == null || !browser.isLoading()) {
						try {
							browser.goBack();
						} catch (CodedRuntimeException cre) {
							
							setState(STATE_CATEGORIES);
						}
					}
					break;
							
				default:
					

					
					if (browser != null) {						
						
						
						try {

							browser.handleKeyAction(key);
							
						} catch (CodedRuntimeException cre) {

							// Codes 3 and 1 save and restore the right label in savedKey. Code 5
							// returns to the grid. Codes 6, 7 and 14 open error panels, codes 8, 9
							// and 13 open message panels, and any other code is rethrown.
							switch(cre.getCode()) {
								case 1:
									softKeyBar.setTexts(TextResources.navLabels[0], savedKey);
									break;
								case 3:
									savedKey = softKeyBar.getRightText();
									softKeyBar.setTexts(TextResources.navLabels[7], TextResources.navLabels[3]);
									break;
								case 5:
									
									setState(STATE_CATEGORIES);
									layoutForState();
									break;					
								case 6:
							
									showError(TextResources.messages[0] + TextResources.messages[1] + TextResources.messages[11]);
									break;
								case 7:
									
									showError(TextResources.messages[0] + TextResources.messages[11]);
									break;
								case 8:
									
									showMessage(TextResources.messages[3]);
									break;
								case 9:
									showMessage(TextResources.messages[6]);													
									break;
								case 13:
									showMessage(TextResources.messages[9]);													
									break;
								case 14:
									showError(TextResources.messages[0]+ TextResources.messages[1] + TextResources.messages[11]);													
										
									break;	
									
								default:
									throw cre;
							}
								
							
							}
					}
					
				break;
				}
				break;
			}
		}
		
				
		
	}



	protected final void onPanelKey(int key) {
	
		
		// Cases 0 and 7 match the values showMessage and showError pass to open; in the error case
		// key 1 also switches ScreenManager to screen 0.
		switch (mode) {
		case 0:
			super.onPanelKey(key);
			invalidate();
			softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);

			break;
		case 7:
			super.onPanelKey(key);
			invalidate();
			
			softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);

			if (key == 1)
				ScreenManager.getInstance().setScreen((byte) 0);	
			
			break;
		}
	}
	
	


	protected final void closeAd() {
		super.closeAd();
		// After the ad closes, the grid moves its selection to the next row.
		categoryMenu.selectNextRow();
	};
	
	
	
	private void showMessage(String text) {
		open((byte) 0, text);
		markDirty();
		softKeyBar.setTexts(null, TextResources.navLabels[4]);		
	}

	private void showError(String text) {
		open((byte) 7, text);
		markDirty();
		softKeyBar.setTexts(TextResources.navLabels[4], TextResources.navLabels[3]);
	}
	
	
	
	protected final void releaseResources() {}
	
	
	
	public final void paintScreen(Graphics g) {

		// The full black clear runs only after invalidate or a layout set needsBackground.
		if (needsBackground) {
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			needsBackground = false;
		}
		
		 

		switch (state) {
			case STATE_CATEGORIES: {
				adBanner.draw(g);
				

			
				if (needsFrameRedraw) {
					background.paint(g);
					needsFrameRedraw = false;
				}
				
				if (categoryMenu != null)	categoryMenu.paint(g);

				scrollBar.draw(g);
				break;
			}
			case STATE_BROWSING: {

						
				if (needsFrameRedraw) {
					g.setClip(0, 0, width, height);
					g.setColor(0);
					g.fillRect(0, 0, width, height);
					g.setColor(0x2A2A2A);
					// When browsing, the whole screen is cleared and the box interior is filled
					// dark grey before the frame is drawn over it.
					g.fillRect(boxX + padding, boxY + padding, boxWidth - padding * 2, boxHeight - padding * 2);
					background.paint( g);
					needsFrameRedraw = false;
				}
				
				if (browser != null) browser.paint( g);
				scrollBar.draw( g);

				
				titleLabel.draw(g);
								

				break;
			}
		}
		

		// The soft-key bar is painted last in every state, so it stays on top of the content.
		softKeyBar.paint(g);		

	}
	
	
	public final void onResume() {


		switch (state) {
			case STATE_CATEGORIES: {
		

				if(scrollBar != null) scrollBar.setProgress(categoryMenu.getTotalRows(), categoryMenu.getVisibleRows(), categoryMenu.getFirstRow()); 
			

				break;
			}
			case STATE_BROWSING: {

				
				
				if(scrollBar != null) scrollBar.setProgress(browser.getContentHeight(), browser.getViewHeight(), browser.getScrollOffset());
				
				
				
				// The path is read through Controller's page loader, the same object setState
				// stored in pageLoader; a failing result is ignored.
				if(pageLoader.consumeReadyFlag()) {
					
					try {
						
						browser.setResource(pageLoader.getLastResult());
						
						String path = Controller.getInstance().getPageLoader().getLastResult().getPath();
						
						if(titleLabel != null && path != null) titleLabel.setText(path); 
					} catch(Exception e) {
					}
				}
				
				if(loadFailed){
					browser.showFailure();
					
					loadFailed = false;
				}
				
				if (browser.isLoading()) {
					softKeyBar.setTexts("", TextResources.navLabels[3]);
				} else if(browser.isIdle() && !isMenuActive() && !isPanelShown()) {
					softKeyBar.setTexts(TextResources.navLabels[10], TextResources.navLabels[1]);
				}
				
				
				
				break;
			}

		}
		
	}
	

	public final void onAction(MenuPanel source, short action) {
		switch(action) {
		// Actions 59 and 67 act as key 7, 63 and a failed back (80) return to the grid, and other
		// codes go to handleCommand; the menu closes after each.
		case 59:
			onKeyPressed(7);
			break;
		case 60:
			browser.reload();
			break;
		case 61:
			browser.pageUp(true);
			break;
		case 62:
			browser.pageDown(true);
			break;
		case 63:
			
			setState(STATE_CATEGORIES);							
			
			break;		
		case 67:
			onKeyPressed(7);
		
			break;				
			
		case 80:
			try {
				browser.goBack();
			} catch(CodedRuntimeException cre) {
				setState(STATE_CATEGORIES);
			}
			break;
				
		default:
			handleCommand(action);
		}

		closeMenu();
	}
	



	public final void layoutContent() {
	
		layoutForState();
		
		
		// The scroll bar is set from the grid even when browsing; onResume later replaces it with
		// the browser's values.
		if(scrollBar != null) scrollBar.setProgress(categoryMenu.getTotalRows(), categoryMenu.getVisibleRows(), categoryMenu.getFirstRow()); 

	};
	



	public final void invalidate() {
		markDirty();

		
		
		// scrollBar is created in update, so this assumes update has already run.
		scrollBar.invalidate();

		
		needsFrameRedraw = true;
		needsBackground = true;
		
		if (browser != null) browser.invalidate();
		if (categoryMenu != null) categoryMenu.invalidate();
						
	}
	


	public final void onEvent(byte kind, Object payload) {
		switch(kind) {
		case 1:
			 
			// The flag is consumed by onResume, but only in the browsing state.
			loadFailed=true;
			break;
		}
	}

}
