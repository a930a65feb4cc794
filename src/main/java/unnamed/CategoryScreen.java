package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CategoryScreen extends BaseScreen2 implements ValueListener {
	
	private static final byte STATE_UNKNOWN = -1;
	private static final byte STATE_SUBJECTS = 0;
	private static final byte STATE_SUCCESS = 1;

	private byte state = STATE_UNKNOWN;
	
	private ImageGridView categoryMenu;
	private BrowserScreen helpMenu;
	private RemoteDataLoader inputHandler;

	private boolean needsRedraw2;
	private boolean needsBackground;
	private boolean pendingRefresh;

	private int padding = 2;

	private int[] gradientColors;
	private int[] borderColors;
	private int[] shadowColors;
	
	private BorderFrame background;
	

	private int boxX, boxY, boxWidth, boxHeight;
	private int contentX, contentY2, contentWidth2, contentHeight2;
	private int indent;

	private int titleX, titleY;
	private int menuHeight;
	
	private MarqueeLabel2 textField;

	
	private ScrollBar animator;

	private int margin;
	
	
	public CategoryScreen() {
		
		gradientColors = new int[] { 0x6F6F6F, 0xFFFFFF, 0x626262 };
		borderColors = new int[] { 0x5C5C5C, 0xBCBCBC, 0x585858 };
		shadowColors = new int[] { 0x626262, 0x000000 };
		
		padding = 2;
		
	}

	
	
	public final void update() {
		CategoryScreen self1 = this;
		
		if (loader == null) self1.loader = new AdBanner(UiUtil.defaultFont);
		if (textField == null) self1.textField =  new MarqueeLabel2(UiUtil.defaultFont) ;
				

		CategoryScreen self = this;
		if (animator == null) self.animator = new ScrollBar();
		
		BaseScreen2 self2 = this;
		if (self2.display == null)  self2.display = new MarqueeLabel(UiUtil.defaultFont);
	
		CategoryScreen  self3 = this;
		if (background == null) self3.background = new BorderFrame();
		
		
		if (state == STATE_UNKNOWN) setState(STATE_SUBJECTS);
		
		invalidate();
	}

	
	
	private void layoutContent2()
	{
		CategoryScreen self1 = this;
		self1.contentHeight2 = UiUtil.fontHeight + 2;
	
		self1.needsBackground = true;
		
		CategoryScreen self = this;

		self.display.setBounds(0, 0 + self.height - self.topMargin, self.width, self.topMargin, UiUtil.defaultFont);
		self.display.setFrameIds(gradientColors, 0x37, borderColors, 0x2D, shadowColors);
		
	
		self.display.refresh();



		switch (state) {
			case STATE_SUCCESS: {
				CategoryScreen self2 = this;
				self2.margin = 8;
				
				self2.boxX = 0 + 0; 
				self2.boxY = 0 + self2.contentHeight2;
				self2.boxWidth = self2.width - self2.margin - 1;
				self2.boxHeight = self2.height - self2.contentHeight2 - self2.topMargin;
				self2.contentY2 = 0 + 0;
				self2.indent =  4; 
				
			
				if (self2.helpMenu != null)
					self2.helpMenu.setBounds(self2.boxX + self2.padding + self2.indent, self2.boxY + self2.padding + self2.indent, self2.boxWidth - (self2.padding + self2.indent) * 2, self2.boxHeight - self2.padding * 2 - self2.indent);

				self2.layoutAnimator();
				self2.layoutBackground();

				CategoryScreen self4 = this;
				self4.contentX = 0;
				self4.contentWidth2 = self4.width;
				self4.textField.setBounds(self4.contentX, self4.contentY2, self4.contentWidth2, self4.contentHeight2);
				self4.textField.layoutText();
				break;
			}
			
			case STATE_SUBJECTS: {
				CategoryScreen self3 = this;
				self3.margin = 8;
				self3.boxX = 0 + 1; 
				self3.boxY = 0 + self3.contentHeight2;
				self3.boxWidth = self3.width - self3.margin - 3;
				self3.boxHeight = self3.height - self3.contentHeight2 - self3.topMargin; 
				self3.contentY2 = 0 + 0; 
				self3.indent = 0; 
				
				if (self3.categoryMenu != null)
					self3.categoryMenu.setBounds(self3.boxX + self3.padding + self3.indent, self3.boxY + self3.padding, self3.boxWidth - (self3.padding + self3.indent) * 2, self3.boxHeight - self3.padding * 2);

				self3.layoutAnimator();
				self3.layoutBackground();

				CategoryScreen self5 = this;
				self5.contentX = 0;
				self5.contentWidth2 = self5.width;
				self5.loader.setBounds(self5.contentX, self5.contentY2, self5.contentWidth2, self5.contentHeight2);
				self5.loader.layoutText();
				break;
			}
		}
		


	}
	
	
	
	private void layoutAnimator()
	{
		CategoryScreen  self = this;

		self.titleY = 0 + self.boxY;
		self.titleX = 0 + self.boxX + self.boxWidth + 1;
		self.menuHeight = self.boxHeight;
		self.animator.setBounds(self.titleX, self.titleY, self.margin, self.menuHeight);
		self.animator.layout();
		
		
	}
	

	private void layoutBackground()
	{
		CategoryScreen self = this;
		self.background.setBounds(self.boxX, self.boxY, self.boxWidth, self.boxHeight);
		self.needsRedraw2 = true;
	}
	
	

	private void setState(byte newState) {
		switch (state) {
			case STATE_SUCCESS: {
				if (helpMenu != null) helpMenu.onHide();
				CategoryScreen self1 = this;
				if (inputHandler != null) self1.inputHandler.reset();
				break;
			}
		}
		
		state = newState;
		
	

		switch (newState) {
			case STATE_SUBJECTS: {
				
				CategoryScreen self2 = this;
				
				self2.display.setTexts(TextResources.navLabels[7], TextResources.navLabels[1]);
				self2.display.setMarqueeTexts(new String[] { 
						"Выберите категорию, ввести список содержимого  "
					});
				
				if (self2.categoryMenu == null) self2.categoryMenu = new ImageGridView();

				
				self2.invalidate();
				break;
			}
			case STATE_SUCCESS: {
				
				CategoryScreen self3 = this;

				self3.inputHandler = Controller.getInstance().getPageLoader();
				self3.inputHandler.setListener(self3);
				
				self3.display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
				self3.display.setMarqueeTexts(new String[] {
						 "4/6 - быстрой прокрутки вверх / вниз, для получения дополнительной информации см. Руководство по справке   " 
					});
				
				if (self3.helpMenu == null) self3.helpMenu = new BrowserScreen();
				self3.helpMenu.setLoader(self3.inputHandler);
				self3.layoutContent2();
				self3.invalidate();
				break;
			}

		}
	}

	
	public final void onKeyPressed(int key) {
		
		switch (state) {
			case STATE_SUBJECTS: {
				CategoryScreen self4 = this;

				if (categoryMenu != null) {
					switch (key) {
					case 1:
						onKeyPressed(7);
						
						break;
					case 2:
						throw new CodedRuntimeException((byte) 10);
						
					default:
						try {
							self4.categoryMenu.handleKeyAction(key);
						} catch(CodedRuntimeException cre) {
							switch(cre.getCode()) {
								case 4:	
									self4.setState((byte) 1); //STATE_SUCCESS 1
									self4.helpMenu.setGridSize(self4.categoryMenu.getCurrentCode());

									self4.helpMenu.navigate((String) cre.getPayload(), null);
									self4.textField.setText("");
									break;
								case 11:	
						
									self4.loadData();
									break;					
							}
						}
						break;
					}
				}
				break;
			}

			case STATE_SUCCESS: {
				CategoryScreen  self1 = this;

				switch (key) {
				case 1:
					if (self1.helpMenu == null || !self1.helpMenu.isReady()) {
						try {
							self1.helpMenu.tick();
						} catch (CodedRuntimeException cre) {
							
							self1.setState((byte) 0);
						}
					}
					break;
							
				default:
					
					CategoryScreen self2 = this;

					
					if (self2.helpMenu != null) {						
						
						
						try {

							self2.helpMenu.handleKeyAction(key);
							
						} catch (CodedRuntimeException cre) {
							CategoryScreen self3 = this;

							switch(cre.getCode()) {
								case 1:
									self3.display.setTexts(TextResources.navLabels[0], self3.savedKey);
									break;
								case 3:
									self3.savedKey = self3.display.getRightText();
									self3.display.setTexts(TextResources.navLabels[7], TextResources.navLabels[3]);
									break;
								case 5:
									
									self3.setState((byte) 0);
									self3.layoutContent2();
									break;					
								case 6:
							
									self3.showError(TextResources.messages[0] + TextResources.messages[1] + TextResources.messages[11]);
									break;
								case 7:
									
									self3.showError(TextResources.messages[0] + TextResources.messages[11]);
									break;
								case 8:
									
									self3.showMessage(TextResources.messages[3]);
									break;
								case 9:
									self3.showMessage(TextResources.messages[6]);													
									break;
								case 13:
									self3.showMessage(TextResources.messages[9]);													
									break;
								case 14:
									self3.showError(TextResources.messages[0]+ TextResources.messages[1] + TextResources.messages[11]);													
										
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



	protected final void resetOnKey(int key) {
	
		
		switch (mode) {
		case 0:
			super.resetOnKey(key);
			invalidate();
			display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);

			break;
		case 7:
			super.resetOnKey(key);
			invalidate();
			
			display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);

			if (key == 1)
				ScreenManager.getInstance().setScreen((byte) 0);	
			
			break;
		}
	}
	
	


	protected final void onLoadFailed() {
		super.onLoadFailed();
		categoryMenu.selectNext();
	};
	
	
	
	private void showMessage(String text) {
		open((byte) 0, text);
		markDirty();
		display.setTexts(null, TextResources.navLabels[4]);		
	}

	private void showError(String text) {
		open((byte) 7, text);
		markDirty();
		display.setTexts(TextResources.navLabels[4], TextResources.navLabels[3]);
	}
	
	
	
	protected final void releaseResources() {}
	
	
	
	public final void paintContent2(Graphics g) {

		if (needsBackground) {
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			needsBackground = false;
		}
		
		 
		CategoryScreen self = this;

		switch (self.state) {
			case STATE_SUBJECTS: {
				self.loader.draw(g);
				

			
				if (self.needsRedraw2) {
					CategoryScreen self1 = this;
					self1.background.paint(g);
					self1.needsRedraw2 = false;
				}
				
				if (self.categoryMenu != null)	self.categoryMenu.paint(g);

				self.animator.draw(g);
				break;
			}
			case STATE_SUCCESS: {
				CategoryScreen  self2 = this;

						
				if (self2.needsRedraw2) {
					g.setClip(0, 0, self2.width, self2.height);
					g.setColor(0);
					g.fillRect(0, 0, self2.width, self2.height);
					g.setColor(0x2A2A2A);
					g.fillRect(self2.boxX + self2.padding, self2.boxY + self2.padding, self2.boxWidth - self2.padding * 2, self2.boxHeight - self2.padding * 2);
					self2.background.paint( g);
					self2.needsRedraw2 = false;
				}
				
				if (self2.helpMenu != null) self2.helpMenu.paint( g);
				self2.animator.draw( g);

				
				self2.textField.draw(g);
								

				break;
			}
		}
		

		self.display.paint(g);		

	}
	
	
	public final void onResume() {

		CategoryScreen  self2 = this;

		switch (self2.state) {
			case STATE_SUBJECTS: {
		

				if(self2.animator != null) self2.animator.setProgress(self2.categoryMenu.getTotalRows(), self2.categoryMenu.getVisibleRows(), self2.categoryMenu.getFirstRow()); 
			

				break;
			}
			case STATE_SUCCESS: {
				CategoryScreen  self4 = this;

				
				
				if(self4.animator != null) self4.animator.setProgress(self4.helpMenu.getContentHeight(), self4.helpMenu.getViewHeight(), self4.helpMenu.getScrollOffset());
				
				
				
				if(self4.inputHandler.consumeReadyFlag()) {
					
					try {
						
						self4.helpMenu.setResource(self4.inputHandler.getLastResult());
						
						String path = ((Controller)Controller.getInstance()).getPageLoader().getLastResult().getPath();
						
						if(self4.textField != null && path != null) self4.textField.setText(path); 
					} catch(Exception e) {
					}
				}
				
				if(self4.pendingRefresh){
					self4.helpMenu.showFailure();
					
					self4.pendingRefresh = false;
				}
				
				if (self4.helpMenu.isReady()) {
					self4.display.setTexts("", TextResources.navLabels[3]);
				} else if(self4.helpMenu.isIdle() && !self4.isMenuActive() && !self4.isReady()) {
					self4.display.setTexts(TextResources.navLabels[10], TextResources.navLabels[1]);
				}
				
				
				
				break;
			}

		}
		
	}
	

	public final void onAction(MenuPanel source, short action) {
		CategoryScreen self = this;
		switch(action) {
		case 59:
			self.onKeyPressed(7);
			break;
		case 60:
			self.helpMenu.reload();
			break;
		case 61:
			self.helpMenu.pageUp(true);
			break;
		case 62:
			self.helpMenu.pageDown(true);
			break;
		case 63:
			
			self.setState((byte) 0);							
			
			break;		
		case 67:
			self.onKeyPressed(7);
		
			break;				
			
		case 80:
			try {
				self.helpMenu.tick();
			} catch(CodedRuntimeException cre) {
				self.setState((byte) 0);
			}
			break;
				
		default:
			self.handleCommand(action);
		}

		self.cancel();
	}
	



	public final void layoutContent() {
	
		layoutContent2();
		
		CategoryScreen self = this;
		
		if(self.animator != null) self.animator.setProgress(self.categoryMenu.getTotalRows(), self.categoryMenu.getVisibleRows(), self.categoryMenu.getFirstRow()); 

	};
	



	public final void invalidate() {
		markDirty();
		CategoryScreen self5 = this;

		
		
		self5.animator.invalidate();

		
		self5.needsRedraw2 = true;
		self5.needsBackground = true;
		
		if (self5.helpMenu != null) self5.helpMenu.invalidate();
		if (self5.categoryMenu != null) self5.categoryMenu.invalidate();
						
	}
	


	public final void onEvent(byte kind, Object payload) {
		switch(kind) {
		case 1:
			 
			pendingRefresh=true;
			break;
		}
	}

}
