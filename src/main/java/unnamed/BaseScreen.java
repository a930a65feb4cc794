package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Widget2 implements ItemCallback, ValueListener {
	
	protected MarqueeLabel marqueeLabel;
	
	protected BrowserScreen menu;
	protected MarqueeLabel2 textField;
	
	private MenuPanel dialog;
	private BorderFrame background;
	private ScrollBar animator;
	private RemoteDataLoader inputHandler;
	
	private final String title;
	
	private boolean repaintNeeded;
	private boolean dialogShown;
	private boolean pendingRefresh;
	
	private int padding = 2;
	private int gap = 4;
	private int margin = 8;
	
	private int statusX, statusY, statusWidth, statusHeight;
	private int panelX, panelY;
	private int panelWidth, panelHeight;
	private int listX, listY, listWidth, listHeight;
	private int contentX, contentY, contentHeight;
	protected int contentWidth;
	private int menuX;

	private int menuY;
	private int menuHeight;
	
	
	private String lastInput;
	
	
	public BaseScreen(String title) {
		this.title = title;
		
		
		BaseScreen self = (BaseScreen) this;
		
		if (self.animator == null) self.animator = new ScrollBar();
		
		
		if (self.background == null) self.background =new  BorderFrame();
		if (self.inputHandler == null) {
			self.inputHandler = new RemoteDataLoader();
			self.inputHandler.setListener(self);
		}
		if (self.marqueeLabel == null) {
			self.marqueeLabel = new MarqueeLabel(UiUtil.defaultFont);
			self.updateStatus();
		}
		
		if (self.menu == null) self.menu = new BrowserScreen() ;
		if (self.textField == null) {
			self.textField = new MarqueeLabel2(UiUtil.defaultFont);
			self.textField.setText(self.title);
		}
		self.menu.setLoader(self.inputHandler);		
		
	}

	
	public final void invalidate() {
		repaintNeeded = true;
		
		if (animator != null) animator.invalidate();
		if (menu != null) menu.invalidate();
	}
	
	
	protected void releaseResources() {
		animator = null;
		background = null;
		menu.dispose();
		menu = null;
		
		marqueeLabel = null;
	
		inputHandler.reset();
		inputHandler = null;

	}
		
	
	public final void handleKeyAction(int key) {
		if(dialogShown) {
			try {
				dialog.handleKeyEvent(key);
			}catch(CodedRuntimeException cre) {
				closeDialog();
			}
			invalidate();
			
			
			return;
		}
		
		switch (key) {
		case 1:			
			goBack();
			return;
		default:

			if (menu != null) {
				try {
					menu.handleKeyAction(key);
					
				} catch(CodedRuntimeException cre) {
					BaseScreen self = this;
					
					switch(cre.getCode()) {
					case 1:

						self.marqueeLabel.setRightText(self.lastInput);
						break;

					case 3:

						self.lastInput = self.marqueeLabel.getRightText();
						self.marqueeLabel.setRightText(TextResources.navLabels[3]);
						break;
					case 5:

						ScreenManager.getInstance().goBack();					
						break;					
					case 10:

						self.exit();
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
	
	
	protected void goBack() {
		showMainMenu();
	}
	
	
	
	protected void showMainMenu() {
		showDialog(MenuLabels.backSelectMenu);

	}
	
	public final void showDialog(short[] set) {
		
		MenuItem[] menuItems = TrackListBuilder.createEntries(set,MenuLabels.toLabels(set)); 
		
		
		MenuLabels.applyIds(menuItems);
		
		dialog = new MenuPanel(menuItems, width / 2, height * 70 / 100, UiUtil.defaultFont,this);
		
		MenuLabels.applyIds(menuItems);
		
		int left = 0;
		int top = 0 + height - statusHeight - dialog.getHeight();
		int right = 0 + width;
		int bottom = 0 + height - statusHeight;

		dialog.setBounds(left, right, top, bottom);
		
		dialogShown = true;
		marqueeLabel.setRightText(TextResources.navLabels[3]);
	}
	

	
	protected final void paintContent(Graphics g) {
		if(width == 0 || height == 0) {
			return;
		}
		
		if (dialogShown) {
			dialog.paint(g);
			marqueeLabel.paint(g);
			return;
		}
		if (repaintNeeded) {
			
			
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(0x2A2A2A);
			g.fillRect(contentX - gap, contentY - gap, contentWidth + gap * 2, contentHeight + gap);
			
			background.paint(g);
		
			repaintNeeded = false;
		}

		animator.draw(g);
		
		if(menu != null) menu.paint(g);

		
		textField.draw(g);
		marqueeLabel.paint(g);
		
	}
	 
	
	protected void layoutContent() {  
		BaseScreen self = this;

		self.statusHeight = UiUtil.fontHeight + 6;
		self.statusX = 0;
		self.statusY = 0 + self.height - self.statusHeight;
		self.statusWidth = self.width;
		self.marqueeLabel.setBounds(statusX, statusY, statusWidth, statusHeight, UiUtil.defaultFont);
		self.marqueeLabel.refresh();

		self.panelX = 0;
		self.panelY = 0; 
		self.panelWidth = self.width; 
		self.panelHeight = UiUtil.defaultFont.getHeight() + 2 * 1 ;  
		
		
		self.textField.setBounds(self.panelX, self.panelY, self.panelWidth, self.panelHeight);
		self.textField.layoutText();
		
		self.listX = 0 + 1 ;
		self.listY = 0 + self.panelHeight;
		self.listWidth = self.width - self.margin - 2 - 1; 	
		self.listHeight = self.height  - self.statusHeight - self.panelHeight; 
		self.background.setBounds(self.listX, self.listY, self.listWidth, self.listHeight);
				
		
		self.menuX = self.listX + self.listWidth + 1;
		self.menuY = self.listY; 
		self.margin = 8; 
		self.menuHeight = self.listHeight;
		self.animator.setBounds(self.menuX, self.menuY, self.margin, self.menuHeight);
		self.animator.layout();

		self.contentX = self.listX + self.padding + self.gap; 
		self.contentY = self.listY + self.padding + self.gap; 
		self.contentWidth = self.listWidth - (self.padding + self.gap) * 2; 
		self.contentHeight = self.listHeight - self.padding * 2 - self.gap;
		self.menu.setBounds(self.contentX, self.contentY, self.contentWidth, self.contentHeight);
	}

		
	
	public final void onShow() {
		invalidate();
	}
	

	protected void updateStatus() {
		if(marqueeLabel != null) marqueeLabel.setTexts(TextResources.navLabels[0], TextResources.navLabels[6]);
	}


	public final void onResume() {

		if(animator != null) animator.setProgress(menu.getContentHeight(), menu.getViewHeight(), menu.getScrollOffset());
		if(inputHandler != null && inputHandler.consumeReadyFlag()) {
			try {
				menu.setResource(inputHandler.getLastResult());

				String path = inputHandler.getLastResult().getPath();
				
				if(textField != null && path != null) textField.setText(path);
				
				updateStatus();
			} catch(Exception e) {
			}
		}
		
		if(pendingRefresh){
			menu.showFailure();
			
			pendingRefresh = false;
		}
		
		if (menu.isLoading()) {
			marqueeLabel.setTexts("", TextResources.navLabels[3]);
		} else if(menu.isIdle() && !dialogShown) {
			this.updateStatus();
		}
		
		
	}
	

	public final void onEvent(byte kind, Object payload) {
		switch(kind) {
		case 1:
			
			pendingRefresh=true;
			break;
		}
	}
	
	
	public final void onAction(MenuPanel source, short action) {
		switch(action) {
		case 59:
			menu.handleKeyAction(7);
			break;
		case 60:
			menu.reload();
			break;
		case 61:
			menu.pageUp(true);
			break;
		case 62:
			menu.pageDown(true);
			break;
		case 80:
			retry();
			break;
		case 5:
			MainCanvas.getInstance().stopLoop();
		}

		closeDialog();
	}	
	

	protected void retry() {
		try {
			menu.goBack();
		} catch(CodedRuntimeException cre) {
			exit();
		}	
	}
	


	private void closeDialog() {
		dialog.closeMenu();
		dialog = null;
		dialogShown = false;
		updateStatus();
		
	}
	
}
