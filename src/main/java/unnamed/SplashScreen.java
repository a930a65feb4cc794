/*
 * Splash view that centres logo, font and title images and animates a shade image through a clip
 * band that shrinks by velocityDelta pixels per paint and restarts at full height once negative.
 * The first paint starts a TaskThread with this view. The static initialize creates the Controller
 * and sets loaded, or on a RuntimeException builds an error overlay; while that overlay is up,
 * paint draws only it and keys 2 and 7 terminate the midlet. onResume moves to screen 0 and starts
 * a session once loaded and the band is at most half the shade height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import midlet.Midlet;

public final class SplashScreen extends View{
	
	/** contructor */
	public SplashScreen(int x,int y,int w,int h) {
		// The x and y arguments are not used; every position below comes from w, h and the image
		// sizes.
		super(0, 0, w, h);
		
		int logoWidth = UiResources.getImage(UiResources.iconLogoBg).getWidth();
		int logoHeight = UiResources.getImage(UiResources.iconLogoBg).getHeight();
		
		logoX = posX + (width - logoWidth)/2;
		logoY = posY + (height - logoHeight) /2 ;
		
		shadeX = logoX + logoOffset[0];
		shadeY = logoY + logoOffset[1];
		
		shadeWidth = UiResources.getImage(UiResources.iconLogoShade).getWidth();
		shadeHeight = UiResources.getImage(UiResources.iconLogoShade).getHeight();
		
		// The band starts as tall as the shade image, so the first frame shows the whole shade.
		scrollBandHeight = shadeHeight;
		
		fontX = posX + (width - UiResources.getImage(UiResources.iconLogoFont).getWidth()) /2 ;
		// The font image sits at the bottom, raised by a quarter of the horizontal logo margin:
		// height 320, width 240, a 200-pixel logo and a 20-pixel font give fontY 320 - 20 - 10 =
		// 290.
		fontY = posY + height - UiResources.getImage(UiResources.iconLogoFont).getHeight() - ((width - logoWidth)/4);
		
		titleX = 2 ;
		titleY = posY + ((width - logoWidth)/10) ;
		
	}
	
	/** invalidate */
	public final void invalidate() {
		
	}
	
	/** onShow */
	public final void onShow() {
		
	}
	
	/** onResume */
	public final void onResume() {

		resumed = true;
		// resumed is recorded even before loading finishes, but the screen switch is tried only
		// within an onResume call, so another onResume is needed to try again.
		if (!loaded) {
			return;
		}

		if (loaded && resumed && scrollBandHeight <= shadeHeight / 2) {
			ScreenManager sm = ScreenManager.getInstance();
			sm.setScreen((byte) 0);
			Controller.getInstance().startSession(true);
			// Clearing loaded keeps a later onResume from starting a second session.
			loaded = false;
		}
	}
	
	/** layoutContent*/
	protected final void layoutContent() {
		
	}
	
	/** handleKeyAction*/
	public final void handleKeyAction(int key) {
		if (overlayVisible) {
			// Only keys 2 and 7 act, and only while the overlay is shown; without it every key is
			// ignored.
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
			errorFrame.paint(g);
			errorText.paint(g);
			softKeyBar.paint(g);
			return;
		}
		
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		
		g.drawImage(UiResources.getImage(UiResources.iconLogoBg), logoX, logoY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(UiResources.getImage(UiResources.iconLogoFont), fontX, fontY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(UiResources.getImage(UiResources.iconLogoTitle), titleX, titleY, Graphics.TOP | Graphics.LEFT);
		
		// The clip uses the height from before the decrement. With a 30-pixel shade the band goes
		// 30, 29, ... 0, then -1 resets it to 30, so the animation loops until the screen changes.
		g.setClip(shadeX, shadeY, shadeWidth, scrollBandHeight);
		scrollBandHeight = scrollBandHeight - velocityDelta;
		if (scrollBandHeight < 0) {
			scrollBandHeight = shadeHeight ;
		}
        g.drawImage(UiResources.getImage(UiResources.iconLogoShade), shadeX, shadeY, Graphics.TOP | Graphics.LEFT);
		
        if (!initThreadStarted) {
			// Started only once, after the first frame is drawn; the flag stops later paints from
			// starting more threads.
			new TaskThread(this).start();
			initThreadStarted = true;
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
	static void initialize(SplashScreen splash){
		try {
			Controller.getInstance();
			splash.loaded = true;
			
		} catch (RuntimeException e) {
			// Overlay geometry, e.g. height 320, width 240 and a 16-pixel font: a bar 20 tall at y
			// 300, a frame 200 wide and 80 tall at x 20, y 220, and text inset 2 pixels at left,
			// right and top.
			int commandBarHeight = UiUtil.defaultFont.getHeight() + 4;
			
			splash.softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
			splash.softKeyBar.setBounds(0, splash.posY + splash.height - commandBarHeight, splash.width, commandBarHeight, UiUtil.defaultFont);
			splash.softKeyBar.setFrameColors(splash.borderColors, 0x37, splash.shadowColors, 0x2D, splash.fillColors);
			splash.softKeyBar.setRightText("Выход");
			
			int frameY = splash.height - commandBarHeight - 80;
			int frameWidth = splash.width - 40;
			int textY = frameY + 2;
			int textWidth = frameWidth - 4;
			
			splash.errorFrame = new BorderFrame();
			splash.errorFrame.setBounds(20, frameY, frameWidth, 80);
			splash.errorFrame.setColor(0xa0a0a0);
						
			splash.errorText = new TextPager(UiUtil.defaultFont);
			splash.errorText.setBounds(22, textY, textWidth, 78);
			splash.errorText.setText("Сбой при инициализации.Пожалуйста перезапустите приложение.");
			splash.errorText.setTextColor(0x000000, 0xFFFFFF);
			
			// Set last, so paint and key handling switch to the overlay only after all three parts
			// exist.
			splash.overlayVisible = true;
		}
		
	}

	private final static TextBuilder TAG = TextBuilder.of("viewlogo");
	/** resources ids */
	private short resIds[] = {
		UiResources.iconLogoBg,
		UiResources.iconLogoShade,
		UiResources.iconLogoFont,
		UiResources.iconLogoTitle
	};
	      
	/** init thread started */
	private boolean initThreadStarted = false;
	/** current state */
	private byte currentState = 0;
	/** offset of the scrolling band relative to the logo */
	private int[] logoOffset = {48, 0};
	/** variables coordinat image */
	private int posX, posY; // the splash always sits at (0,0); View keeps its x, y private
	private int logoX, logoY;
	private int shadeX, shadeY;
	private int shadeWidth, shadeHeight;
	private int fontX, fontY, titleX, titleY;
	private int scrollBandHeight = 0;
	private int velocityDelta = 1;

	
	/** loading state */
	private boolean resumed, loaded;
	
	/**
	 * overlay shown when initialization fails
	 */
	private BorderFrame errorFrame;
	private TextPager errorText;
	private MarqueeLabel softKeyBar;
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
