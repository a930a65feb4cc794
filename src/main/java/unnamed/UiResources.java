/*
 * Static registry of UI graphics: short ids index imagePaths for PNG resources, loaded on first
 * use and cached, and spriteRects for {x, y, width, height} rectangles cut from those images. All
 * access is synchronized on the class. Several constants share a rectangle index, e.g. rectDigit0
 * and rectPlayer are both 1. unloadImages drops cached images so the next getImage loads them
 * again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class UiResources {

	/**
	 * Icon ids are indexes into imagePaths, e.g. iconLogoBg 8 loads /logoBG.png.
	 */
	public static short iconSmall = 0;
	public static short iconPlayer = 1;
	public static short iconPause = 2;
	public static short iconPlayButton = 3;
	public static short iconDefault = 4;
	public static short iconCarton = 5;
	public static short iconFont = 6;
	public static short iconLogoBg = 8;
	public static short iconLogoFont = 9;
	public static short iconLogoShade = 10;
	public static short iconLogoTitle = 11;
	public static short iconArrowhead = 12;
	public static short iconPlayMode = 13;
	private static String[] imagePaths = new String[] {
			"/smallIcon.png",
			"/player.png",
			"/pause.png",
			"/playButton.png",
			"/default.png",
			"/carton.png",
			"/font.png",
			"/search.png",
			"/logoBG.png",
			"/logofont.png",
			"/logoShade.png",
			"/logotitle.png",
			"/arrowhead.png",
			"/playMode.png"
	};
	/**
	 * Cache parallel to imagePaths; a null entry means not loaded yet or unloaded.
	 */
	private static Image[] images = new Image[imagePaths.length];
	/**
	 * Rectangle ids index spriteRects; rectSlot30 is 35 and rectSlot31 jumps to 38, leaving 36 and
	 * 37 to LAYOUT_2_RECT and LAYOUT_2_POS.
	 */
	public static short rectSmallIcon = 0;
	public static short rectPlayer = 1;
	public static short rectPause = 2;
	public static short rectPlayButton = 3;
	public static short rectDefault = 4;
	public static short rectCarton = 5;
	public static short rectSlot1 = 6;
	public static short rectSlot2 = 7;
	public static short rectSlot3 = 8;
	public static short rectSlot4 = 9;
	public static short rectSlot5 = 10;
	public static short rectSlot6 = 11;
	public static short rectSlot7 = 12;
	public static short rectSlot8 = 13;
	public static short rectSlot9 = 14;
	public static short rectSlot10 = 15;
	public static short rectSlot11 = 16;
	public static final short rectSlot12 = 17;
	public static final short rectSlot13 = 18;
	public static final short rectSlot14 = 19;
	public static final short rectSlot15 = 20;
	public static final short rectSlot16 = 21;
	public static final short rectSlot17 = 22;
	public static final short rectSlot18 = 23;
	public static final short rectSlot19 = 24;
	public static final short rectSlot20 = 25;
	public static final short rectSlot21 = 26;
	public static final short rectSlot22 = 27;
	public static final short rectSlot23 = 28;
	public static final short rectSlot24 = 29;
	public static final short rectSlot25 = 30;
	public static final short rectSlot26 = 31;
	public static final short rectSlot27 = 32;
	public static final short rectSlot28 = 33;
	public static final short rectSlot29 = 34;
	public static final short rectSlot30 = 35;
	public static final short rectSlot31 = 38;
	public static final short rectSlot32 = 39;
	public static final short rectSlot33 = 40;
	public static final short rectSlot34 = 41;
	/**
	 * Digits reuse indexes 1 to 10, the cells along row 0; most are 4 pixels wide, but rectDigit1
	 * (index 2) is 2 and rectColon (index 11) is 1.
	 */
	public static final short rectDigit0 = 1;
	public static final short rectDigit1 = 2;
	public static final short rectDigit2 = 3;
	public static final short rectDigit3 = 4;
	public static final short rectDigit4 = 5;
	public static final short rectDigit5 = 6;
	public static final short rectDigit6 = 7;
	public static final short rectDigit7 = 8;
	public static final short rectDigit8 = 9;
	public static final short rectDigit9 = 10;
	public static final short rectColon = 11;
	public static final short rectPercentSign = 16;
	public static final short rectBar1 = 29;
	public static final short rectBar2 = 30;
	public static final short rectBar3 = 31;
	public static final short rectBar4 = 32;
	// play modes (PlayManager): 1 in order, 2 random, 3 repeat one, 4 loop
	public static final short iconModeSequential = 38;
	public static final short iconModeRepeatAll = 39;
	public static final short iconModeRepeatOne = 40;
	public static final short iconModeShuffle = 41;
	// press flashes on /playButton.png: stop, previous, next
	public static final short frameRectFirst = 26;
	public static final short frameRectSecond = 27;
	public static final short frameRectThird = 28;
	// list row icons (SectionScreen.createLayout); POS = origin of the selected/filled variant
	public static final short LAYOUT_0_RECT = 17;
	public static final short LAYOUT_1_RECT = 18;
	public static final short LAYOUT_2_RECT = 36;
	public static final short LAYOUT_2_POS = 37;
	public static final short LAYOUT_3_RECT = 21;
	public static final short LAYOUT_4_RECT = 22;
	public static final short LAYOUT_5_RECT = 12;
	public static final short LAYOUT_5_POS = 13;
	public static final short LAYOUT_6_RECT = 33;
	public static final short LAYOUT_7_RECT = 24;
	public static final short LAYOUT_8_FRAME_1 = 23;
	public static final short LAYOUT_8_FRAME_2 = 19;
	public static final short LAYOUT_8_FRAME_3 = 20;
	public static final short LAYOUT_9_RECT = 34;
	public static final short LAYOUT_9_POS = 35;
	public static final short LAYOUT_10_RECT = 25;
	/**
	 * Aliases of list-row rectangles: 36 {35,82,10,12}, 37 {35,95,10,12} and 33 {0,96,10,11}.
	 */
	public static final short SPRITE_MP3 = LAYOUT_2_RECT;
	public static final short SPRITE_MP3_ALT = LAYOUT_2_POS;
	public static final short SPRITE_MP3_MARKED = LAYOUT_6_RECT;
	/**
	 * Each row is {x, y, width, height}; there are 42 rows, indexes 0 to 41.
	 */
	private static int[][] spriteRects = new int[][] {
			{ 5, 40, 6, 5 },
			{ 0, 0, 4, 5 },
			{ 4, 0, 2, 5 },
			{ 6, 0, 4, 5 },
			{ 10, 0, 4, 5 },
			{ 14, 0, 4, 5 },
			{ 18, 0, 4, 5 },
			{ 22, 0, 4, 5 },
			{ 26, 0, 4, 5 },
			{ 30, 0, 4, 5 },
			{ 34, 0, 4, 5 },
			{ 38, 0, 1, 5 },
			{ 0, 66, 15, 15 },
			{ 15, 66, 15, 15 },
			{ 0, 81, 15, 15 },
			{ 30, 66, 15, 15 },
			{ 39, 0, 5, 5 },
			{ 11, 14, 11, 11 },
			{ 0, 14, 11, 11 },

			{ 26, 5, 6, 8 },
			{ 32, 5, 6, 8 },
			{ 5, 46, 7, 9 },
			{ 0, 5, 7, 9 },
			{ 20, 5, 6, 8 },
			{ 14, 5, 6, 8 },
			{ 23, 20, 7, 5 }, { 0, 0, 15, 13 }, { 0, 13, 15, 13 },
			{ 0, 26, 15, 13 },

			{ 0, 57, 10, 10 }, { 10, 57, 10, 10 },
			{ 20, 57, 10, 10 }, { 30, 57, 10, 10 },

			{ 0, 96, 10, 11 }, { 11, 98, 7, 7 }, { 18, 98, 7, 7 },
			{ 35, 82, 10, 12 }, { 35, 95, 10, 12 },

			{ 0, 0, 13, 13 }, { 0, 14, 13, 13 }, { 0, 28, 13, 13 },
			{ 0, 42, 13, 13 }
	};
	private static final String[] emptyStrings = new String[0];

	public UiResources() {
	}

	public static synchronized Image getImage(short imageId) {
		// No range check here: ids outside 0 to 13 throw ArrayIndexOutOfBoundsException. A failed
		// load returns null and leaves the slot empty, so the next call tries again.
		if (images[imageId] == null) {
			try {
				images[imageId] = Image.createImage(imagePaths[imageId]);
			} catch (IOException e) {
				return null;
			}
		}
		return images[imageId];
	}

	public static synchronized int[] getSpriteRect(short spriteId) {
		// Out-of-range ids give null; the stored array itself is returned, so changing it changes
		// every later lookup.
		if (spriteId < 0 || spriteId >= spriteRects.length) {
			return null;
		}
		return spriteRects[spriteId];
	}

	public static synchronized void unloadImages(short[] imageIds) {
		for (int i = 0; i < imageIds.length; i++) {
			unloadImage(imageIds[i]);
		}
	}

	private static synchronized void unloadImage(short imageId) {
		// Out-of-range ids are ignored; clearing a slot makes the next getImage reload it.
		if (imageId < 0 || imageId >= images.length) {
			return;
		}
		images[imageId] = null;
	}

}
