/*
 * Abstract screen that stacks a title bar, a bordered content frame with a scroll bar, a browser
 * area and a bottom soft-key bar, and routes input and loading results among them. layoutContent
 * fixes every rectangle from the screen size. paintContent redraws the frame background only after
 * invalidate has set repaintNeeded. Keys go to the popup menu while one is open, otherwise to the
 * browser, whose CodedRuntimeException codes become soft-key, back or exit actions. A
 * RemoteDataLoader shared with the browser reports failures through onEvent, and onResume applies
 * finished results and failures and refreshes labels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends View implements ItemCallback, ValueListener {
	
	protected MarqueeLabel softKeyBar;
	
	protected BrowserScreen browser;
	protected FramedLabel titleBar;
	
	private MenuPanel menuPanel;
	private BorderFrame frame;
	private ScrollBar scrollBar;
	private RemoteDataLoader loader;
	
	private final String title;
	
	private boolean repaintNeeded;
	private boolean menuShown;
	private boolean loadFailed;
	
	private int padding = 2;
	private int gap = 4;
	private int scrollBarWidth = 8;
	
	private int statusX, statusY, statusWidth, statusHeight;
	private int titleX, titleY;
	private int titleWidth, titleHeight;
	private int frameX, frameY, frameWidth, frameHeight;
	private int contentX, contentY, contentHeight;
	protected int contentWidth;
	private int scrollBarX;

	private int scrollBarY;
	private int scrollBarHeight;
	
	
	private String savedRightText;
	
	
	public BaseScreen(String title) {
		this.title = title;
		
		
		// The fields have no initializers, so each of these checks finds null during construction
		// and creates the part.
		if (scrollBar == null) scrollBar = new ScrollBar();
		
		
		if (frame == null) frame =new  BorderFrame();
		if (loader == null) {
			loader = new RemoteDataLoader();
			loader.setListener(this);
		}
		if (softKeyBar == null) {
			softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
			// updateStatus is overridable, so a subclass version runs here before that subclass's
			// constructor body has assigned its own fields.
			updateStatus();
		}
		
		if (browser == null) browser = new BrowserScreen() ;
		if (titleBar == null) {
			titleBar = new FramedLabel(UiUtil.defaultFont);
			titleBar.setText(title);
		}
		// Browser and screen share one loader, so results the browser requests come back through
		// this screen's onResume.
		browser.setLoader(loader);		
		
	}

	
	public final void invalidate() {
		repaintNeeded = true;
		
		if (scrollBar != null) scrollBar.invalidate();
		if (browser != null) browser.invalidate();
	}
	
	
	protected void releaseResources() {
		scrollBar = null;
		frame = null;
		// The browser is disposed before the loader it uses is reset.
		browser.dispose();
		browser = null;
		
		softKeyBar = null;
	
		loader.reset();
		loader = null;

	}
		
	
	public final void handleKeyAction(int key) {
		// While the menu is open every key goes to it, and a CodedRuntimeException from the menu
		// closes it.
		if(menuShown) {
			try {
				menuPanel.handleKeyEvent(key);
			}catch(CodedRuntimeException cre) {
				closeMenu();
			}
			invalidate();
			
			
			return;
		}
		
		switch (key) {
		case 1:			
			onLeftSoftKey();
			return;
		default:

			if (browser != null) {
				try {
					browser.handleKeyAction(key);
					
				} catch(CodedRuntimeException cre) {
					// Codes 3 and 1 pair up: 3 saves the current right label before showing
					// navLabels[3], and 1 puts the saved label back. Codes 5 and 10 leave the
					// screen, and any other code is rethrown to the caller.
					switch(cre.getCode()) {
					case 1:

						softKeyBar.setRightText(savedRightText);
						break;

					case 3:

						savedRightText = softKeyBar.getRightText();
						softKeyBar.setRightText(TextResources.navLabels[3]);
						break;
					case 5:

						ScreenManager.getInstance().goBack();					
						break;					
					case 10:

						exit();
						break;										
					default:
						throw cre;
					}				
				} 
			}
			
		}
	}
	
	
	protected void exit() {
		ScreenManager.getInstance().goBack();
	}
	
	
	protected void onLeftSoftKey() {
		showMainMenu();
	}
	
	
	
	protected void showMainMenu() {
		showMenu(MenuLabels.backSelectMenu);

	}
	
	public final void showMenu(short[] set) {
		
		MenuItem[] menuItems = TrackListBuilder.createEntries(set,MenuLabels.toLabels(set)); 
		
		
		MenuLabels.markSubMenuItems(menuItems);
		
		// Half the screen width and 70% of its height are passed as size arguments, e.g. 120 and
		// 224 on a 240x320 screen.
		menuPanel = new MenuPanel(menuItems, width / 2, height * 70 / 100, UiUtil.defaultFont,this);
		
		MenuLabels.markSubMenuItems(menuItems);
		
		int left = 0;
		// The menu's bottom edge sits on the top of the soft-key bar; statusHeight is only set by
		// layoutContent, so it is 0 before the first layout.
		int top = 0 + height - statusHeight - menuPanel.getHeight();
		int right = 0 + width;
		int bottom = 0 + height - statusHeight;

		menuPanel.setBounds(left, right, top, bottom);
		
		menuShown = true;
		softKeyBar.setRightText(TextResources.navLabels[3]);
	}
	

	
	protected final void paintContent(Graphics g) {
		if(width == 0 || height == 0) {
			return;
		}
		
		// With the menu open only the menu and soft keys are repainted, and the content underneath
		// is left as it was.
		if (menuShown) {
			menuPanel.paint(g);
			softKeyBar.paint(g);
			return;
		}
		if (repaintNeeded) {
			
			
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(PageStyle.backgroundColor);
			// The light area reaches gap pixels beyond the content on the left, top and right but
			// adds only one gap to the height.
			g.fillRect(contentX - gap, contentY - gap, contentWidth + gap * 2, contentHeight + gap);
			
			frame.paint(g);
		
			repaintNeeded = false;
		}

		scrollBar.draw(g);
		
		if(browser != null) browser.paint(g);

		
		titleBar.draw(g);
		softKeyBar.paint(g);
		
	}
	 
	
	protected void layoutContent() {  
		// Example for 240x320 with a 14-pixel font: status bar 20 high at y 300, title 16 high,
		// frame at x 1, y 16, 229 wide, 284 high, scroll bar at x 231, 8 wide, and content at x 7,
		// y 22, 217 wide, 276 high.
		statusHeight = UiUtil.fontHeight + 6;
		statusX = 0;
		statusY = 0 + height - statusHeight;
		statusWidth = width;
		softKeyBar.setBounds(statusX, statusY, statusWidth, statusHeight, UiUtil.defaultFont);
		softKeyBar.refresh();

		titleX = 0;
		titleY = 0; 
		titleWidth = width; 
		titleHeight = UiUtil.defaultFont.getHeight() + 2 * 1 ;  
		
		
		titleBar.setBounds(titleX, titleY, titleWidth, titleHeight);
		titleBar.layoutText();
		
		frameX = 0 + 1 ;
		frameY = 0 + titleHeight;
		frameWidth = width - scrollBarWidth - 2 - 1; 	
		frameHeight = height  - statusHeight - titleHeight; 
		frame.setBounds(frameX, frameY, frameWidth, frameHeight);
				
		
		scrollBarX = frameX + frameWidth + 1;
		scrollBarY = frameY; 
		scrollBarWidth = 8; 
		scrollBarHeight = frameHeight;
		scrollBar.setBounds(scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight);
		scrollBar.layout();

		contentX = frameX + padding + gap; 
		contentY = frameY + padding + gap; 
		contentWidth = frameWidth - (padding + gap) * 2; 
		contentHeight = frameHeight - padding * 2 - gap;
		browser.setBounds(contentX, contentY, contentWidth, contentHeight);
	}

		
	
	public final void onShow() {
		invalidate();
	}
	

	protected void updateStatus() {
		if(softKeyBar != null) softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[6]);
	}


	public final void onResume() {

		if(scrollBar != null) scrollBar.setProgress(browser.getContentHeight(), browser.getViewHeight(), browser.getScrollOffset());
		// consumeReadyFlag clears the flag, so each loaded result is applied once; any exception
		// leaves the title and labels unchanged.
		if(loader != null && loader.consumeReadyFlag()) {
			try {
				browser.setResource(loader.getLastResult());

				String path = loader.getLastResult().getPath();
				
				if(titleBar != null && path != null) titleBar.setText(path);
				
				updateStatus();
			} catch(Exception e) {
			}
		}
		
		// A failure flagged by onEvent is shown once and then cleared.
		if(loadFailed){
			browser.showFailure();
			
			loadFailed = false;
		}
		
		// While loading, the left label is blank; labels return to normal only once the browser is
		// idle and no menu is open.
		if (browser.isLoading()) {
			softKeyBar.setTexts("", TextResources.navLabels[3]);
		} else if(browser.isIdle() && !menuShown) {
			this.updateStatus();
		}
		
		
	}
	

	public final void onEvent(byte kind, Object payload) {
		switch(kind) {
		case 1:
			
			loadFailed=true;
			break;
		}
	}
	
	
	public final void onAction(MenuPanel source, short action) {
		// Action 59 forwards key 7 to the browser, and action 5 stops the main canvas loop; every
		// action ends by closing the menu.
		switch(action) {
		case 59:
			browser.handleKeyAction(7);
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
		case 80:
			retry();
			break;
		case 5:
			MainCanvas.getInstance().stopLoop();
		}

		closeMenu();
	}	
	

	protected void retry() {
		try {
			// If the browser signals with a CodedRuntimeException, the screen exits instead.
			browser.goBack();
		} catch(CodedRuntimeException cre) {
			exit();
		}	
	}
	


	private void closeMenu() {
		menuPanel.closeMenu();
		menuPanel = null;
		menuShown = false;
		// Closing the menu restores the soft-key labels that showMenu replaced.
		updateStatus();
		
	}
	
}
