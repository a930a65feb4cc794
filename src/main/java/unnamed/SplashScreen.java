package unnamed;

import javax.microedition.lcdui.Graphics;

import midlet.Midlet;

public final class SplashScreen extends Widget2{
	
	/** contructor */
	public SplashScreen(int x,int y,int w,int h) {
		super(0, 0, w, h);
		
		int logoWidth = UiResources.getImage(UiResources.iconSearch).getWidth();
		int logoHeight = UiResources.getImage(UiResources.iconSearch).getHeight();
		
		logoX = posX + (width - logoWidth)/2;
		logoY = posY + (height - logoHeight) /2 ;
		
		logoX2 = logoX + logoOffset[0];
		logoY2 = logoY + logoOffset[1];
		
		widthSpion = UiResources.getImage(UiResources.iconLogoFont).getWidth();
		heightSpion = UiResources.getImage(UiResources.iconLogoFont).getHeight();
		
		scrollBandHeight = heightSpion;
		
		logoX3 = posX + (width - UiResources.getImage(UiResources.iconLogoBg).getWidth()) /2 ;
		logoY3 = posY + height - UiResources.getImage(UiResources.iconLogoBg).getHeight() - ((width - logoWidth)/4);
		
		logoX4 = 2 ;
		logoY4 = posY + ((width - logoWidth)/10) ;
		
	}
	
	/** invalidate */
	public final void invalidate() {
		
	}
	
	/** onShow */
	public final void onShow() {
		
	}
	
	/** onResume */
	public final void onResume() {

		visible2 = true;
		if (!loaded) {
			return;
		}

		if (loaded && visible2 && scrollBandHeight <= heightSpion / 2) {
			ScreenManager sm = ScreenManager.getInstance();
			sm.setScreen((byte) 0);
			Controller.getInstance().startSession(true);
			loaded = false;
		}
	}
	
	/** layoutContent*/
	protected final void layoutContent() {
		
	}
	
	/** handleKeyAction*/
	public final void handleKeyAction(int key) {
		if (overlayVisible) {
			switch (key) {
				case 2:
				case 7:
					Midlet.terminate();
					break;
				default:
					break;
			}
		}
	}
	
	/** paintContent */
	public final void paintContent(Graphics g) {
		if (overlayVisible) {
			overlaySet.paint(g);
			listText.paint(g);
			rightText.paint(g);
			return;
		}
		
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		g.drawImage(UiResources.getImage(UiResources.iconSearch), logoX, logoY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(UiResources.getImage(UiResources.iconLogoBg), logoX3, logoY3, Graphics.TOP | Graphics.LEFT);
		g.drawImage(UiResources.getImage(UiResources.iconLogoShade), logoX4, logoY4, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(logoX2, logoY2, widthSpion, scrollBandHeight);
		scrollBandHeight = scrollBandHeight - velocityDelta;
		if (scrollBandHeight < 0) {
			scrollBandHeight = heightSpion ;
		}
        g.drawImage(UiResources.getImage(UiResources.iconLogoFont), logoX2, logoY2, Graphics.TOP | Graphics.LEFT);
		
        if (!dummyThreadStarted) {
			new TaskThread(this).start();
			dummyThreadStarted = true;
		}
	}
	
	/**
	 * Освобождаем ресурсы
	 */
	protected final void releaseResources() {
		UiResources.unloadImages(resIds);
		logoOffset = null;
	}
	
	/** handleSystemKey*/
	protected final boolean handleSystemKey(int key) {
		return false;
	}
	
	/** initializes the controller, shows an error overlay on failure */
	static void initialize(SplashScreen ssc){
		try {
			Controller.getInstance();
			ssc.loaded = true;
			
		} catch (RuntimeException e) {
			int commandBarHeight = UiUtil.defaultFont.getHeight() + 4;
			
			ssc.rightText = new MarqueeLabel(UiUtil.defaultFont);
			ssc.rightText.setBounds(0, ssc.posY + ssc.height - commandBarHeight, ssc.width, commandBarHeight, UiUtil.defaultFont);
			ssc.rightText.setFrameColors(ssc.borderColors, 0x37, ssc.shadowColors, 0x2D, ssc.fillColors);
			ssc.rightText.setRightText("Выход");
			
			int tempY = ssc.height - commandBarHeight - 80;
			int tempWidth = ssc.width - 40;
			int tempHeight = tempY + 2;
			int tempX = tempWidth - 4;
			
			ssc.overlaySet = new BorderFrame();
			ssc.overlaySet.setBounds(20, tempY, tempWidth, 80);
			ssc.overlaySet.setColor(0xa0a0a0);
						
			ssc.listText = new TextPager(UiUtil.defaultFont);
			ssc.listText.setBounds(22, tempHeight, tempX, 78);
			ssc.listText.setText("Сбой при инициализации.Пожалуйста перезапустите приложение.");
			ssc.listText.setTextColor(0x000000, 0xFFFFFF);
			
			ssc.overlayVisible = true;
		}
		
	}

	private final static TextBuilder TAG = TextBuilder.of("viewlogo");
	/** resources ids */
	private short resIds[] = {
		UiResources.iconSearch,
		UiResources.iconLogoFont,
		UiResources.iconLogoBg,
		UiResources.iconLogoShade
	};
	      
	/** dummy thread started */
	private boolean dummyThreadStarted = false;
	/** current state */
	private byte currentState = 0;
	/** offset of the scrolling band relative to the logo */
	private int[] logoOffset = {48, 0};
	/** variables coordinat image */
	private int posX, posY; // the splash always sits at (0,0); Widget2 keeps its x, y private
	private int logoX, logoY;
	private int logoX2, logoY2;
	private int widthSpion, heightSpion;
	private int logoX3, logoY3, logoX4, logoY4;
	private int scrollBandHeight = 0;
	private int velocityDelta = 1;

	
	/** loading state */
	private boolean visible2, loaded;
	
	/**
	 * overlay shown when initialization fails
	 */
	private BorderFrame overlaySet;
	private TextPager listText;
	private MarqueeLabel rightText;
	private int borderColors[] = new int[] {
		0x6F6F6F, 0xFFFFFF, 0x626262
	};
	private int shadowColors[] = new int[] {
		0x5C5C5C, 0xBCBCBC, 0x585858
	};
	private int fillColors[] = new int[] {
		0x626262, 0x000000
	};

	private boolean overlayVisible;

}
