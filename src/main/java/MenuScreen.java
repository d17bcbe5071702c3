/*
 * Drives the game's menu screens on a MIDP canvas: a top list, an options list, text pages, yes/no
 * dialogs, a high score table, a score breakdown and full-screen pages, chosen by the byte
 * activeSubmenu, where -1 is the top list. The constructor picks the first page from its mode,
 * then updateLayout sizes the panel and restarts the opening animation. Each update call advances
 * the animations one tick, paint draws the current page, and handleKey takes key codes 0 to 6. A
 * key that leaves a page only sets the closing state and records pendingAction. Once update
 * finishes the closing animation, it runs either that action or the selected list item, and
 * usually switches page and calls updateLayout again. Layout images and the soft key bar images
 * live on GameEngine and are shared with it, and dispose drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {
	// menu mode the screen was created with, and active/saved submenu with its soft key labels
	private byte kind = -1, activeSubmenu = -1, savedSubmenu = -1, savedLeftLabel = -1, savedRightLabel = -1;
	// item lists: main menu, level list, options, language list
	private byte[] menuItems = null, extraItems = null, mainItems = null, subItems = null;
	// current value index of each option in mainItems
	private static byte[] optionValues = null;
	// menu active index and cursor blink counter
	private byte selectedIndex = -1, blinkTick = 0;
	// selection saved while a submenu is open
	private byte savedSelected = -1, savedFirstVisible = -1;
	// value index of the selected option
	private byte currentOption = -1;
	// current menu button label index
	private byte leftLabel = -1, rightLabel = -1;
	/**
	 * Top offset of the list rows: rows and most panels start at baseY + 10 + logo height.
	 */
	private int baseY = 15;
	// title background scrolling
	private short titleX = 0, bgW = 0;
	// layout metrics
	private int contentWidth, colWidth, padding = 5, inset = 8, footerOffset = 7, viewHeight, fullHeight,
			frameWidth, LeftX, LeftY, LeftH;
	/**
	 * scrollOffset is how many pixels text pages are scrolled up, kept by update between 0 and the
	 * amount contentHeight overflows viewHeight; contentHeight is the pixel height of the current
	 * text.
	 */
	private int scrollOffset = 0, contentHeight = 0;
	// scroll direction
	private byte scrollDirection = -1;
	// menu animation state flag
	private boolean blinkUp;
	/**
	 * Pulse frame of the highlighted row's strip, bouncing between 0 and 5 inside drawRow.
	 */
	private int blinkFrame;
	// animation state
	private int animHeight;
	/**
	 * firstVisible is the first drawn row; on the options page each option takes two rows, so it
	 * counts rows, not options. visibleCount is how many rows fit in LeftH.
	 */
	private byte firstVisible, visibleCount;
	/**
	 * Value animHeight starts from in updateLayout; closing grows animHeight back to it, and
	 * drawScrollbar scales the panel frame by the ratio of the two.
	 */
	private int targetHeight;
	/**
	 * Offset of the soft key bar from the screen bottom, from -5 up to the bar image height;
	 * static, so the bar's slide position carries over to the next MenuScreen.
	 */
	private static int titleSlide;
	/**
	 * One of STATE_OPENING, STATE_IDLE or STATE_CLOSING; keys that leave a page act only while
	 * idle.
	 */
	private byte state;
	/**
	 * Set once the soft key bar has fully slid in; it ends the opening on pages that don't shrink
	 * animHeight.
	 */
	private boolean animDone = false;
	/**
	 * Label index or action code that update runs after the closing animation, only while
	 * actionPending is set.
	 */
	private byte pendingAction;
	private boolean actionPending = false;
	// row geometry
	private int rowStep = 40, rowWidth = 150, blinkTrack, blinkStep, raisedY, rightMargin = 20, rowSpacing = 3;
	// application state
	private static byte STATE_OPENING = 1, STATE_IDLE = 2, STATE_CLOSING = 3;

	/**
	 * Arrow sprite shared by every MenuScreen and by the static drawSoftkeys; only the first
	 * constructor creates it.
	 */
	private static Sprite cursorSprite = null;

	private GameEngine game;

	/**
	 * For each option in mainItems, the itemNames indices of its possible values; optionValues
	 * picks one entry of the matching row.
	 */
	private byte[][] optionTable = null;

	// strings for text blocks
	private String[] upperLabels, lowerLabels, dialogLines, menuLines;

	// stats screen animation tick and time of its next step
	private int activeItemIndex = 0;
	/**
	 * -1 stops the stats reveal; otherwise update advances activeItemIndex once this time has
	 * passed.
	 */
	private long timeoutAt = -1L;

	/**
	 * Left rating sprite on the stats page, or the result sprite on page 12; dispose releases it.
	 */
	private Sprite misc = null;
	private Sprite rightPointer = null;

	// language selection image
	private Image logoImage = null;

	// layout initialization
	private void computeLayout() {
		// bgW is the title strip width; update wraps titleX at it so the strip repeats without a
		// gap.
		bgW = (short) game.titleImage.getWidth();
		// Panel width leaves an inset on each side; contentWidth subtracts the two corner images,
		// and colWidth, used for wrapping, further takes padding on both sides plus 14 pixels.
		frameWidth = GameCanvas.instance.getWidth() - 2 * inset;
		contentWidth = frameWidth - game.bgImages[0].getWidth() - game.bgImages[2].getWidth();
		colWidth = contentWidth - (padding << 1) - 14;
		// blinkTrack is the middle of a row between its two end caps, e.g. rowWidth 150 with
		// 10-pixel caps gives 130; blinkStep is the full row height.
		blinkTrack = rowWidth - game.itemImages[0].getWidth() - game.itemImages[2].getWidth();
		blinkStep = game.itemImages[0].getHeight();
		// raisedY is the row height minus twice the top edge height; drawRow adds it to place the
		// bottom edge strip.
		raisedY = blinkStep - game.itemImages[1].getHeight() - game.itemImages[1].getHeight();
		switch (activeSubmenu) {
		case 2:
		case 4:
			loadLabels();
			return;
		case 5:
		case 13:
		case 19:
		case 21:
			// For dialog pages, the lines wrapped earlier are joined back into one string and
			// rewrapped to the colWidth just computed.
			String totalBuf = "";
			for (int st = 0; st < dialogLines.length; st++)
				totalBuf += dialogLines[st];
			dialogLines = null;
			dialogLines = TextRenderer.wrapText(totalBuf, colWidth, GameEngine.SELECTED_TEXT_FONT);
			return;
		case 15:
		case 16:
		case 17:
			buildMenuLines();
			break;
		}
	}

	private void buildMenuLines() {
		// kind 10 wraps itemNames[50]; kind 12 wraps itemNames[51], or itemNames[52] when setting
		// 5 equals 3; any other kind loads the level section numbered setting 5 plus 7 and wraps
		// messages[0].
		if (this.kind != 10 && (this.kind != 12 || GameEngine.readSetting((byte) 5) == 3)) {
			if (this.kind == 12) {
				menuLines = TextRenderer.wrapText(GameEngine.itemNames[52], colWidth, GameEngine.SUB_FONT);
			} else {
				int curSt = GameEngine.readSetting((byte) 5);
				GameData.loadLevelSection(this.game.saveSlot, (byte) (curSt + 7));
				menuLines = TextRenderer.wrapText(GameEngine.messages[0], colWidth, GameEngine.SUB_FONT);
			}
		} else {
			menuLines = TextRenderer.wrapText(GameEngine.itemNames[this.kind == 10 ? 50 : 51], colWidth,
					GameEngine.SUB_FONT);
		}
		// e.g. 6 lines in a 12-pixel font with padding 5 give 6 * 13 + 5 = 83 pixels.
		contentHeight = menuLines.length * (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 1) + padding;
	}

	public MenuScreen(byte mode) {
		this.kind = mode;
		this.game = GameEngine.instance;
		// Only the first instance builds and clears the sprite cache; later screens reuse the
		// sprite in its current animation.
		if (cursorSprite == null) {
			cursorSprite = new Sprite(46);
			Sprite.clearCache();
			cursorSprite.startAnim(0);
		}
		// Images dropped by dispose() are reloaded here before the layout reads their sizes.
		if (this.game.titleImage == null) {
			this.game.loadImages();
		}
		// Layout must come before the mode switch because the wrapping below reads colWidth.
		computeLayout();
		switch (mode) {
		case 0:
			initMenu();
			break;
		case 1:
			SoundPlayer.playClip(0, -1);
			blinkFrame = 0;
			// Mode 1 shows a fixed five-item top list with the title text wrapped into
			// lowerLabels, and builds the options list as well.
			menuItems = new byte[] { 8, 9, 4, 5, 10 };
			initMainMenu(false);
			selectedIndex = 0;
			lowerLabels = TextRenderer.wrapText(GameEngine.titleText, this.colWidth, GameEngine.SUB_FONT);
			break;
		case 2:
			// Mode 2 opens the stats page (6) with two rating sprites; the reveal counter starts
			// at 1 and first advances one second later.
			misc = new Sprite(30);
			rightPointer = new Sprite(30);
			misc.setAnim(0, 0);
			rightPointer.setAnim(0, 0);
			Sprite.clearCache();
			this.activeItemIndex = 1;
			this.timeoutAt = System.currentTimeMillis() + 1000L;
			menuItems = null;
			selectedIndex = -1;
			activeSubmenu = 6;
			// With canAct only left label 0 is shown; otherwise labels 45 and 18, and the left key
			// then leads to action 10.
			if (this.game.canAct) {
				leftLabel = 0;
				break;
			}
			leftLabel = 45;
			rightLabel = 18;
			break;
		case 3:
			// kind is 3 on this branch, so the page is 8.
			activeSubmenu = this.kind == 3 ? (byte) 8 : (byte) 9;
			String szText = "~" + GameEngine.itemNames[46] + " ~"
					+ GameEngine.messages[GameEngine.messages.length - 1];
			String[] szLines = TextRenderer.wrapText(szText, colWidth, 0);
			int szHeight = TextRenderer.getFontHeight(0);
			// The height covers the wrapped lines plus six more line slots, e.g. 2 lines at font
			// height 12 give (2 - 1 + 6) * 15 - 6 = 99.
			this.contentHeight = (szLines.length - 1 + 6) * (szHeight + 3) - 6;
			leftLabel = 0;
			break;
		case 5:
			// Mode 5 builds the top list with kind reset to 0 and puts the question page 13 over
			// it with labels 16 and 17.
			this.kind = 0;
			initMenu();
			leftLabel = 16;
			rightLabel = 17;
			dialogLines = TextRenderer.wrapText(GameEngine.itemNames[29], colWidth,
					GameEngine.SELECTED_TEXT_FONT);
			activeSubmenu = 13;
			break;
		case 6:
			activeSubmenu = 6;
			break;
		case 10:
		case 11:
		case 12:
			buildMenuLines();
			// Modes 10, 11 and 12 map to pages 15, 16 and 17.
			activeSubmenu = (byte) (mode + 15 - 10);
			leftLabel = 0;
			break;
		case 13:
			activeSubmenu = 18;
			savedSelected = 0;
			// The page was just set to 18, so the scores are loaded and the current total inserted
			// before the list is built.
			if (activeSubmenu == 18) {
				this.game.loadScores();
				this.game.insertScore(this.game.scoreTotal);
			}
			initMenu();
			leftLabel = 15;
			break;
		case 14:
			// Mode 14 replaces GameEngine.messages with the wrapped lines of messages[0], which
			// drawHelp then draws line by line.
			String[] splitText = TextRenderer.wrapText(GameEngine.messages[0], this.colWidth,
					GameEngine.DEFAULT_FONT);
			GameEngine.messages = null;
			GameEngine.messages = splitText;
			activeSubmenu = 14;
			contentHeight = GameEngine.messages.length * TextRenderer.getFontHeight(GameEngine.SUB_FONT);
			leftLabel = 0;
			break;
		case 15:
			int pointingSide;
			// Picks the sprite animation from the rating counts: only top ratings gives 3, more
			// top than low gives 2, otherwise 1; e.g. top 2, mid 1, low 0 gives 2.
			if (this.game.topRatings > 0 && this.game.midRatings == 0 && this.game.lowRatings == 0) {
				pointingSide = 3;
			} else if (this.game.topRatings > this.game.lowRatings) {
				pointingSide = 2;
			} else {
				pointingSide = 1;
			}
			misc = new Sprite(30);
			SpriteSheet.refresh();
			misc.startAnim(pointingSide);
			activeSubmenu = 12;
			savedSelected = 0;
			initMenu();
			leftLabel = 0;
			break;
		}
		// Each mode, including ones the switch does not list, ends by sizing the panel and
		// starting the opening animation.
		updateLayout(false);
	}

	/**
	 * Drops the shared layout images; paint reads them, so this must only run once the screen is
	 * no longer painted, and a later constructor reloads them when titleImage is null.
	 */
	public final void dispose() {
		this.game.pulseImage = null;
		this.game.titleImage = null;
		this.game.bgImages = null;
		this.game.itemImages = null;
		this.game.logoImage = null;
		if (misc != null) {
			misc.release();
			misc = null;
		}
		if (rightPointer != null) {
			rightPointer.release();
			rightPointer = null;
		}
	}

	private void initMainMenu(boolean init) {
		// The options list holds a single option, item 11; optionTable rows line up with mainItems
		// by index, so only row 0 is read.
		mainItems = new byte[] { 11 };

		optionTable = new byte[3][];
		optionTable[0] = new byte[] { 23, 22, 21, 20 };
		optionTable[1] = new byte[] { 26, 23 };
		optionTable[2] = new byte[0];

		resolveOptions();
	}

	public final void resolveOptions() {
		// Rebuilds optionValues from the stored settings, one value index per option, so the
		// painted value matches what was saved; the array is static and shared by all instances.
		optionValues = new byte[mainItems.length];
		for (int i = 0; i < optionValues.length; i++) {
			optionValues[i] = getOptionValue(mainItems[i]);
		}
	}

	private void initMenu() {
		// The menu music restarts only when the game phase is past 5.
		if (this.game.phase > 5) {
			SoundPlayer.playClip(0, -1);
		}
		blinkFrame = 0;
		// Setting 4, read as 0 when unset (-1), decides whether item 0 leads the list; item 57 is
		// added only when the WAP-LINK application property exists.
		int temp = GameEngine.readSetting((byte) 4);
		if (temp == -1) {
			temp = 0;
		}
		String wLink = ((MIDlet) Main.instance).getAppProperty("WAP-LINK");
		if (temp == 0) {
			if (wLink != null) {
				menuItems = new byte[] { 1, 2, 57, 4, 5, 6, 7 };
			} else {
				menuItems = new byte[] { 1, 2, 4, 5, 6, 7 };
			}

		} else {

			if (wLink != null) {
				menuItems = new byte[] { 0, 1, 2, 57, 4, 5, 6, 7 };

			} else {
				menuItems = new byte[] { 0, 1, 2, 4, 5, 6, 7 };

			}

		}
		// With setting 5 at 0 the length is the setting 4 value, at least 1; otherwise it is 6.
		// Entries run 103, 104, … and are painted from slotNames, e.g. length 3 gives {103, 104,
		// 105}.
		extraItems = new byte[GameEngine.readSetting((byte) 5) == 0 ? temp == 0 ? 1 : temp : 6];
		for (int v = 0; v < extraItems.length; v++) {
			extraItems[v] = (byte) (v + 103);
		}

		initMainMenu(true);
		selectedIndex = 0;
		// The two text pages are wrapped only once a save slot is chosen.
		if (GameEngine.instance.saveSlot != -1) {
			loadLabels();
		}
	}

	public final void loadLabels() {
		// upperLabels feeds page 2 and lowerLabels page 4; their line counts set contentHeight
		// when those pages open.
		upperLabels = TextRenderer.wrapText(GameEngine.buttonText, this.colWidth, GameEngine.SUB_FONT);
		lowerLabels = TextRenderer.wrapText(GameEngine.footerText, this.colWidth, GameEngine.SUB_FONT);
		lowerLabels = TextRenderer.wrapText(GameEngine.footerText, this.colWidth, GameEngine.SUB_FONT);
	}

	private void drawRow(Graphics g, String label, int x, int y, boolean illuminated, boolean background, int fontType) {

		if (background) {
			if (illuminated) {
				// pulse the highlight strip up and down
				if (this.blinkUp) {
					this.blinkFrame++;
					if (this.blinkFrame > 5) {
						this.blinkFrame--;
						this.blinkUp = false;
					}
				} else {
					this.blinkFrame--;
					if (this.blinkFrame < 0) {
						this.blinkFrame++;
						this.blinkUp = true;
					}
				}
				int orX = g.getClipX();
				int orY = g.getClipY();
				int orWid = g.getClipWidth();
				int orHe = g.getClipHeight();
				// pulseImage holds six equal frames stacked vertically; clipping to one frame's
				// height and shifting the image up blinkFrame frames shows that frame, e.g. a
				// 60-pixel image has 10-pixel frames and frame 3 starts 30 pixels up.
				int trkheight = game.pulseImage.getHeight() / 6;
				g.setClip(x + game.itemImages[0].getWidth(),
						y + game.itemImages[1].getHeight(),
						this.blinkTrack, trkheight);

				// The strip is tiled across the row's middle; the clip cuts the last tile at the
				// track end.
				for (int px = 0; px < this.blinkTrack; px += game.pulseImage.getWidth()) {
					g.drawImage(game.pulseImage, x + px,
							y + game.itemImages[1].getHeight() - this.blinkFrame * trkheight, 20);
				}

				g.setClip(orX, orY, orWid, orHe);
			} else {
				int orX = g.getClipX();
				int orY = g.getClipY();
				int orWid = g.getClipWidth();
				int orHe = g.getClipHeight();
				int trkheight = game.pulseImage.getHeight() / 6;
				g.setClip(x + game.itemImages[0].getWidth(),
						y + game.itemImages[1].getHeight(),
						this.blinkTrack, trkheight);

				for (int px = 0; px < this.blinkTrack; px += game.pulseImage.getWidth()) {
					g.drawImage(game.pulseImage, x + px,
							y + game.itemImages[1].getHeight(), 20);
				}
				g.setClip(orX, orY, orWid, orHe);
			}
			// row frame
			int orX = g.getClipX();
			int orY = g.getClipY();
			int orWid = g.getClipWidth();
			int orHe = g.getClipHeight();

			// End caps are clipped to their own size; between them, image 1 is tiled along the top
			// and image 3 along the bottom across blinkTrack.
			g.setClip(x, y, game.itemImages[0].getWidth(),
					game.itemImages[0].getHeight());
			g.drawImage(game.itemImages[0], x, y, 20);

			g.setClip(x + blinkTrack + game.itemImages[0].getWidth(),
					y,
					game.itemImages[2]
							.getWidth(),
					game.itemImages[2]
							.getHeight());
			g.drawImage(game.itemImages[2], x + blinkTrack + game.itemImages[0].getWidth(),
					y, 20);

			g.setClip(x + game.itemImages[0].getWidth(),
					y,
					this.blinkTrack,
					blinkStep);

			int left = x + game.itemImages[0].getWidth();
			for (int px = 0; px < blinkTrack; px += game.itemImages[1]
					.getWidth()) {
				g.drawImage(game.itemImages[1], left + px, y, 20);
				g.drawImage(game.itemImages[3], left + px,
						y + 1 + game.itemImages[1].getHeight() + raisedY, 20);
			}
			g.setClip(orX, orY, orWid, orHe);

		}
		// An empty label draws only the background, as option value rows do.
		if (label == "")
			return;
		// Text sits 5 pixels in and is centered on the row image height plus one pixel.
		TextRenderer.drawAligned(fontType, label, x + 5,
				y + (game.itemImages[0].getHeight() -
						TextRenderer.getFontHeight(fontType))
						/ 2 + 1,
				20);
	}

	public final void updateLayout(boolean s) {
		// Geometry is recomputed only when the soft key and frame images exist; otherwise the
		// earlier values stay.
		if (GameEngine.softkeyImages != null && game.bgImages != null) {
			// Centers the content; an odd leftover rounds right, e.g. screen 240 and content 201
			// give 19 + 1 = 20.
			LeftX = (GameCanvas.instance.getWidth() - contentWidth) / 2
					+ ((GameCanvas.instance.getWidth() - contentWidth) % 2 == 0 ? 0 : 1);
			// Pages 8 and 9 use the whole height above the soft key bar. Other pages start below
			// the logo, or at footerOffset on pages 2, 4, 6 and 12, and leave footerOffset plus
			// the bar at the bottom.
			if (activeSubmenu != 8 && activeSubmenu != 9) {
				LeftH = GameCanvas.instance.getHeight()
						- (activeSubmenu != 2 && activeSubmenu != 4 && activeSubmenu != 6
								&& activeSubmenu != 8 && activeSubmenu != 12
										? baseY + 10 + game.logoImage.getHeight()
										: footerOffset)
						- (footerOffset + GameEngine.softkeyImages[0].getHeight());
			} else {
				LeftH = GameCanvas.instance.getHeight() - GameEngine.softkeyImages[0].getHeight();
			}
			// fullHeight keeps the unshrunk height that drawTextBlock centers against.
			fullHeight = LeftH;
			int diff;
			// Short text pages shrink the panel to their text when it fits: lines times (font
			// height + 2), plus 4, the top and bottom edges and padding on both sides.
			if ((activeSubmenu == 15 || activeSubmenu == 16 || activeSubmenu == 17 || activeSubmenu == 5
					|| activeSubmenu == 21 || activeSubmenu == 19 || activeSubmenu == 13)
					&& (diff = (activeSubmenu != 5 && activeSubmenu != 21 && activeSubmenu != 19
							&& activeSubmenu != 13 ? menuLines.length : dialogLines.length)
							* (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2)
							+ 4 + game.bgImages[1].getHeight() + game.bgImages[4].getHeight()
							+ 2 * padding) < LeftH) {
				LeftH = diff;
			}
			// Page 14 sits below the end image; its view spans the rest of the screen minus
			// padding and the bar.
			if (activeSubmenu == 14) {
				this.viewHeight = GameCanvas.instance.getHeight() - game.endImage.getHeight()
						- ((padding << 1) + GameEngine.softkeyImages[0].getHeight());
			} else if (activeSubmenu != 8 && activeSubmenu != 9) {
				this.viewHeight = LeftH - game.bgImages[1].getHeight() - game.bgImages[4].getHeight()
						- 2 * padding;
			} else {
				this.viewHeight = LeftH - 2 * padding;
			}
			if (activeSubmenu == 14) {
				LeftY = game.endImage.getHeight() + padding;
			} else if (activeSubmenu != 8 && activeSubmenu != 9) {
				LeftY = (activeSubmenu != 2 && activeSubmenu != 4 && activeSubmenu != 6
						&& activeSubmenu != 8 && activeSubmenu != 12
								? baseY + 10 + game.logoImage.getHeight()
								: footerOffset)
						+ game.bgImages[1].getHeight();
			} else {
				LeftY = padding;
			}
			// Rows take the row image height plus rowSpacing, e.g. LeftH 200 with 22-pixel rows
			// gives 200 / 25 = 8 rows.
			visibleCount = (byte) (LeftH / (game.itemImages[0].getHeight() + rowSpacing));
		}
		state = STATE_OPENING;
		animDone = false;
		// List pages start animHeight at one screen height plus the slide of the shown rows, so
		// rows begin off screen; page 0 counts two rows per option. Other listed pages start at
		// 400.
		if (activeSubmenu == -1) {
			animHeight = GameCanvas.instance.getHeight()
					+ (menuItems.length > visibleCount ? visibleCount : menuItems.length) * rowStep;
			if (!s) {
				firstVisible = 0;
			}
		} else if (activeSubmenu == 0) {
			animHeight = GameCanvas.instance.getHeight() + (mainItems.length << 1) * rowStep;
			if (!s) {
				firstVisible = 0;
			}
		} else if (activeSubmenu == 10) {
			animHeight = GameCanvas.instance.getHeight()
					+ (extraItems.length > visibleCount ? visibleCount : extraItems.length) * rowStep;
			if (!s) {
				firstVisible = 0;
			}
		} else if (activeSubmenu == 4 || activeSubmenu == 2 || activeSubmenu == 3
				|| activeSubmenu == 14 || activeSubmenu == 5 || activeSubmenu == 21
				|| activeSubmenu == 19 || activeSubmenu == 13 || activeSubmenu == 6
				|| activeSubmenu == 20 || activeSubmenu == 15 || activeSubmenu == 16
				|| activeSubmenu == 17 || activeSubmenu == 18 || activeSubmenu == 1
				|| activeSubmenu == 8 || activeSubmenu == 12) {
			// Pages 7, 9 and 11 are not listed and keep the previous animHeight.
			animHeight = 400;
		}
		// targetHeight remembers the start so drawScrollbar can measure progress and closing can
		// return to it.
		targetHeight = animHeight;
	}

	private void drawItems(Graphics g, byte[] items, String[] strList) {
		// Draws the visible rows sliding up into place as animHeight falls to 0.
		int itemCount = items.length;
		if (activeSubmenu == 0) {
			// options take two rows each: label and value
			itemCount <<= 1;
		}
		int y = baseY + 10 + game.logoImage.getHeight();
		int slide;
		// slide is capped at the full list height; any extra animHeight shifts the whole list
		// down.
		if (animHeight > (itemCount * rowStep)) {
			y += animHeight - (itemCount * rowStep);
			slide = itemCount * rowStep;
		} else {
			slide = animHeight;
		}
		int startX = GameCanvas.instance.getWidth() - rowWidth - rightMargin;

		// endItem is the smaller of firstVisible + visibleCount and the row count; on page 0 it is
		// rounded down to even, so a label row is never drawn without its value row.
		int endItem = this.firstVisible + visibleCount > items.length * (activeSubmenu == 0 ? 2 : 1)
				? items.length * (activeSubmenu == 0 ? 2 : 1)
				: this.firstVisible + visibleCount;
		if (activeSubmenu == 0 && endItem % 2 != 0) {
			endItem--;
		}
		if (this.firstVisible < 0) {
			this.firstVisible = 0;
		}

		for (int i = this.firstVisible; i < endItem; i++) {
			// A row only moves into place once slide drops below its own offset, so rows settle
			// top first; e.g. 5 rows, rowStep 40, slide 120: rows 0 to 2 get 0 extra pixels, row 3
			// gets 40, row 4 gets 80.
			int offsetY = (itemCount - i + this.firstVisible) * rowStep;
			int bufY;
			if (slide - offsetY < 0) {
				bufY = 0;
			} else {
				bufY = slide - offsetY;
			}

			int renderY = y + bufY + (i - this.firstVisible) * (game.itemImages[0].getHeight() + rowSpacing);
			if (activeSubmenu == 0) {
				// Odd rows on page 0 hold the option value: a framed row with the value centered,
				// plus arrows on the selected option when it has more than one value, or when it
				// is item 14.
				if (i % 2 != 0) {

					drawRow(g, "", startX, renderY,
							(i / 2 == selectedIndex),
							true, GameEngine.SELECTED_TEXT_FONT);

					int textHeight = TextRenderer.getFontHeight(0);
					int index = i / 2;
					int width = 0;
					if (optionTable[index].length > 0) {
						int valueFont = GameEngine.SELECTED_TEXT_FONT;
						// optionValues[index] picks the current value's itemNames index from the
						// option's table row.
						String valueName = GameEngine.itemNames[optionTable[index][optionValues[index]]];
						width = TextRenderer.getTextWidth(valueFont, valueName);
						TextRenderer.drawAligned(valueFont, valueName,
								startX + (rowWidth - width) / 2,
								renderY + 1 + (game.itemImages[0].getHeight() - textHeight) / 2, 20);
					}
					boolean showCursor = (index == selectedIndex
							&& (mainItems[index] != 14 && optionTable[selectedIndex].length > 1
									|| mainItems[index] == 14))
							&& width != 0;
					if (showCursor) {
						// Arrow frames switch from 0 to 1 at blinkTick 10, so they blink once per
						// blinkTick cycle.
						cursorSprite.setAnim(1, blinkTick < 10 ? 0 : 1);
						cursorSprite.paint(
								startX + (rowWidth - width) / 2 - 7
										- (cursorSprite.getBoxData() & 255),
								renderY +
										(game.itemImages[0].getHeight() - textHeight) / 2 + (textHeight / 2));
						cursorSprite.setAnim(0, blinkTick < 10 ? 0 : 1);
						cursorSprite.paint(
								startX + (rowWidth - width) / 2 + width + 7,
								renderY +
										(game.itemImages[0].getHeight() - textHeight) / 2 + (textHeight / 2));
					}
				} else {

					drawRow(g, GameEngine.itemNames[items[i / 2]],
							startX, renderY,
							(i / 2 == selectedIndex), false, GameEngine.SELECTED_TEXT_FONT);
				}
			} else if (strList == null) {
				// Other lists draw itemNames by item, or strList by position when given (slotNames
				// on page 10); the selected row uses SELECTED_TEXT_FONT, the rest font 0.
				drawRow(g, GameEngine.itemNames[items[i]], startX, renderY,
						(i == selectedIndex), true, (i == selectedIndex) ? GameEngine.SELECTED_TEXT_FONT : 0);
			} else {
				drawRow(g, strList[i],
						startX, renderY,
						(i == selectedIndex),
						true, (i == selectedIndex) ? GameEngine.SELECTED_TEXT_FONT : 0);
			}
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameCanvas.instance.getWidth(),
				GameCanvas.instance.getHeight());
		// Clears the screen, then draws the title strip scrolled by titleX. When the strip's right
		// end comes on screen a second copy follows it, e.g. width 240 and titleX 100 put the copy
		// at x 140.
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.instance.getWidth(),
				GameCanvas.instance.getHeight());
		if (game.titleImage != null) {
			g.drawImage(game.titleImage, -titleX, 0, 20);
			if (game.titleImage.getWidth() -
					titleX < game.display.getWidth()) {
				g.drawImage(
						game.titleImage,
						game.titleImage.getWidth() -
								titleX,
						0, 20);
			}
			// The logo is hidden on pages 2, 4 and 6.
			if (activeSubmenu != 2 && activeSubmenu != 4
					&& activeSubmenu != 6) {
				g.drawImage(game.logoImage, 15, 20, 20);
			}
		}

		if (activeSubmenu == -1) {
			drawItems(g, menuItems, null);
			// The top list shows labels 59 and 7, or 59 and 15 for the mode-1 list that starts
			// with item 8.
			leftLabel = 59;
			if (menuItems[0] != 8) {
				rightLabel = 7;
			} else {
				rightLabel = 15;
			}
		} else {
			switch (activeSubmenu) {
			case 0:
				drawItems(g, mainItems, null);
				break;
			case 1:
				if (this.logoImage != null) {
					int logoX = (game.display.getWidth()
							- logoImage.getWidth()) / 2;
					// Page 1 draws its frame each time; the title and image appear once the
					// opening passes 80 of 128 steps, and the image is clipped to the first of its
					// six stacked frames.
					int logoY = LeftY + (LeftH >> 1);
					int frameHeight = logoImage.getHeight() / 6;
					drawScrollbar(g, true);
					if ((targetHeight -
							animHeight << 7) /
							targetHeight > 80) {
						// "Language" is the title while no save slot is chosen.
						String title = GameEngine.instance.saveSlot == -1 ? "Language"
								: GameEngine.itemNames[28];
						TextRenderer.drawAligned(GameEngine.SELECTED_TEXT_FONT, title,
								(GameCanvas.instance.getWidth() -
										TextRenderer.getTextWidth(0,
												title))
										/ 2,
								logoY - frameHeight -
										TextRenderer.getFontHeight(GameEngine.SELECTED_TEXT_FONT) - 3, 20);
						g.setClip(logoX, logoY, logoImage.getWidth(), frameHeight);
						int frame = 0;
						g.drawImage(logoImage, logoX, logoY - frameHeight * frame, 20);
					}
				}
				break;
			case 2:
				drawTextBlock(g, upperLabels, GameEngine.SUB_FONT, false, false,
						true);
				break;
			case 3:
			case 7:
			case 18:
				drawSettings(g);
				break;
			case 4:
				drawTextBlock(g, lowerLabels, GameEngine.SUB_FONT, false, false,
						true);
				break;
			case 5:
			case 21:
			case 13:
			case 19:
				drawTextBlock(g, dialogLines, GameEngine.SELECTED_TEXT_FONT, true,
						true, true);
				break;
			case 6:
				drawStats(g);
				break;
			case 8:
				drawConfirm(g);
				break;
			case 10:
				drawItems(g, extraItems, GameEngine.slotNames);
				break;
			case 12: {
				// Page 12 shows three centered lines (itemNames 43, the score total, itemNames 44)
				// with the sprite below them, the whole block centered in viewHeight.
				int textHeight = misc.getBoxData() & 0xFF;
				int yText = (viewHeight -
						textHeight -
						10 -
						3 *
								(TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) + 3))
						/ 2 +
						LeftY +
						padding;
				drawScrollbar(g, true);
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT,
						GameEngine.itemNames[43],
						(GameCanvas.instance.getWidth() -
								TextRenderer.getTextWidth(GameEngine.SUB_FONT, GameEngine.itemNames[43]))
								/ 2,
						yText, 20);
				yText += TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) + 3;
				TextRenderer.drawAligned(
						GameEngine.DEFAULT_FONT,
						"" + game.scoreTotal,
						(GameCanvas.instance.getWidth() -
								TextRenderer.getTextWidth(GameEngine.SUB_FONT,
										"" + game.scoreTotal))
								/ 2,
						yText, 20);
				yText += TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) + 3;
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT,
						GameEngine.itemNames[44],
						(GameCanvas.instance.getWidth() -
								TextRenderer.getTextWidth(GameEngine.SUB_FONT, GameEngine.itemNames[44]))
								/ 2,
						yText, 20);
				yText += TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) + 3;
				misc.paint(GameCanvas.instance.getWidth() / 2,
						yText + textHeight + 10);
				break;
			}
			case 14:
				drawHelp(g);
				break;
			case 15:
			case 16:
			case 17:
				drawTextBlock(g, menuLines, GameEngine.SUB_FONT, activeSubmenu != 16, activeSubmenu != 16,
						true);
				break;
			case 20: {
				// Page 20 shows the canvas logo centered on black.
				g.setClip(0, 0, GameCanvas.instance.getWidth(),
						GameCanvas.instance.getHeight());
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.instance.getWidth(),
						GameCanvas.instance.getHeight());
				int logoY = (GameCanvas.instance.getHeight() -
						GameCanvas.instance.logo.getHeight()) /
						2;
				g.drawImage(GameCanvas.instance.logo,
						(GameCanvas.instance.getWidth() - GameCanvas.instance.logo.getWidth()) / 2,
						logoY, 20);
				break;
			}
			}
		}
		String leftText = "";
		String rightText = "";
		// Left label 0 reads "Continue" while no save slot is chosen; -1 leaves a label empty.
		if (leftLabel != -1) {
			if (GameEngine.instance.saveSlot == -1 && leftLabel == 0) {
				leftText = "Continue";
			} else {
				leftText = GameEngine.itemNames[leftLabel];
			}
		}
		if (rightLabel != -1) {
			rightText = GameEngine.itemNames[rightLabel];
		}
		// Scroll arrows show when a text page overflows its view, on page 1, and when a list has
		// more rows than fit.
		drawSoftkeys(g, true, leftText, rightText,
				(activeSubmenu == 14 || activeSubmenu == 8 || activeSubmenu == 4
						|| activeSubmenu == 2 || activeSubmenu == 15
						|| activeSubmenu == 16 || activeSubmenu == 17) && this.contentHeight > this.viewHeight
						|| activeSubmenu == 1
						|| (activeSubmenu == -1 && (menuItems.length > visibleCount))
						|| (activeSubmenu == 10 &&
								(extraItems.length > visibleCount))
						|| (activeSubmenu == 0 &&
								mainItems.length << 1 >
										visibleCount),
				true);
	}

	// ui blocks
	private void drawProgressBar(Graphics g, int y, int width, int height) {
		// The bar grows up to 10 pixels wider as blinkTick rises to 10 and shrinks back, e.g. tick
		// 4 and tick 16 both add 4; it is 13 pixels high and centered.
		int w = width + 10 +
				(this.blinkTick < 10 ? this.blinkTick : 20 - this.blinkTick);
		int x = (this.game.display.getWidth() - w) / 2;
		g.setColor(15663104);
		g.fillRect(x, y, w, 13);
		// The 10 edge columns at each end shade through a ramp whose red byte rises from 0 to 215
		// going inward.
		for (int i = 0; i < 10; i++) {
			g.setColor(i * 10 * 239 / 100 << 16);
			g.drawLine(x + i, y, x + i, y + 13 - 1);
			g.drawLine(x + w - i, y, x + w - i, y + 13 - 1);
		}
	}

	private void drawTextBlock(Graphics g, String[] lines, int font, boolean hcenter, boolean vcenter, boolean softkeys) {

		int yText = 0;
		// With vcenter the block moves down by (fullHeight − font height × lines) / 2, frame
		// included, e.g. fullHeight 200 and 5 lines of 12 give 70.
		if (vcenter) {
			yText = this.fullHeight - TextRenderer.getFontHeight(font) * lines.length >> 1;
		}
		g.translate(0, yText);
		drawScrollbar(g, true);
		g.translate(LeftX + padding, LeftY + padding);
		int fontSmall;
		int fontLarge;
		// A font other than DEFAULT or SUB draws in SELECTED_TEXT_FONT; DEFAULT and SUB both draw
		// in SUB_FONT, and the passed font only sets the centering height.
		if (font != GameEngine.DEFAULT_FONT && font != GameEngine.SUB_FONT) {
			fontSmall = GameEngine.SELECTED_TEXT_FONT;
			fontLarge = 0;
		} else {
			fontSmall = GameEngine.SUB_FONT;
			fontLarge = GameEngine.DEFAULT_FONT;
		}
		TextRenderer.setColors(fontSmall, fontLarge);
		// Lines step by the draw font's height + 1 and move up by scrollOffset; with hcenter each
		// line is centered in colWidth.
		for (int li = 0; li < lines.length; li++) {
			if (hcenter) {
				TextRenderer.drawAligned(fontSmall, lines[li],
						this.colWidth - TextRenderer.getTextWidth(fontSmall, lines[li]) >> 1,
						li * (TextRenderer.getFontHeight(fontSmall) + 1) - this.scrollOffset,
						20);
			} else {
				TextRenderer.drawAligned(fontSmall, lines[li],
						0, li * (TextRenderer.getFontHeight(fontSmall) + 1) - this.scrollOffset,
						20);
			}
		}
		// Both translations are undone in reverse order so later drawing uses screen coordinates.
		g.translate(-padding - LeftX, -padding - LeftY);
		g.translate(0, -yText);
	}

	public static void drawSoftkeys(Graphics g, boolean animated, String left, String right,
			boolean arrowsVisible, boolean redraw) {
		if (left != "" || right != "") {
			int skHeight;
			int yPos;
			int xMid;
			int centerR;

			// With animated set, the bar shows only titleSlide pixels, so it slides with update;
			// otherwise it is drawn at full height.
			skHeight = animated ? titleSlide : GameEngine.softkeyImages[0].getHeight();
			g.setClip(0, GameCanvas.instance.getHeight() - skHeight, GameCanvas.instance.getWidth(),
					GameCanvas.instance.getHeight());
			// The middle piece is centered with a cap image on each side; tile image 0 fills to
			// the right edge, then to the left up to the left cap under a clip.
			xMid = GameCanvas.instance.getWidth() -
					GameEngine.softkeyImages[3].getWidth() >>
					1;
			g.drawImage(GameEngine.softkeyImages[3], xMid,
					GameCanvas.instance.getHeight() -
							GameEngine.softkeyImages[3].getHeight() +
							GameEngine.softkeyImages[1].getHeight() -
							skHeight,
					20);
			yPos = GameCanvas.instance.getHeight() - skHeight;
			g.drawImage(GameEngine.softkeyImages[1],
					xMid - GameEngine.softkeyImages[1].getWidth(),
					yPos, 20);
			g.drawImage(GameEngine.softkeyImages[2],
					xMid + GameEngine.softkeyImages[3].getWidth(),
					yPos, 20);
			for (int px = xMid + GameEngine.softkeyImages[3].getWidth()
					+ GameEngine.softkeyImages[2].getWidth(); px < GameCanvas.instance.getWidth(); px += GameEngine.softkeyImages[0]
							.getWidth()) {
				g.drawImage(GameEngine.softkeyImages[0], px, yPos, 20);
			}

			centerR = xMid - GameEngine.softkeyImages[1].getWidth();
			g.setClip(0, GameCanvas.instance.getHeight() - skHeight, centerR,
					GameCanvas.instance.getHeight());
			for (int px = 0; px < centerR; px += GameEngine.softkeyImages[0]
					.getWidth()) {
				g.drawImage(GameEngine.softkeyImages[0], px, yPos, 20);
			}
			g.setClip(0, GameCanvas.instance.getHeight() - skHeight, GameCanvas.instance.getWidth(),
					GameCanvas.instance.getHeight());
		}
		// Labels sit centered on the bar plus 2 pixels and follow its slide; left text starts at x
		// 7, right text ends 7 pixels from the edge.
		int textY = GameCanvas.instance
				.getHeight() +
				2 +
				(GameEngine.softkeyImages[0]
						.getHeight() -
						TextRenderer
								.getFontHeight(0))
				/ 2 - (animated ? titleSlide : GameEngine.softkeyImages[0].getHeight());
		if (left != "") {
			TextRenderer.drawAligned(GameEngine.SELECTED_TEXT_FONT, left, 7,
					textY, 20);
		}
		if (right != "") {
			TextRenderer.drawAligned(GameEngine.SELECTED_TEXT_FONT, right,
					GameCanvas.instance
							.getWidth() -
							TextRenderer.getTextWidth(0, right) - 7,
					textY, 20);
		}
		if (arrowsVisible) {
			// Animation 2 is drawn left of center and 3 right of it; the box data's second byte is
			// used as the arrow width and its low byte as the height.
			cursorSprite.startAnim(2);
			int arrowW = cursorSprite.getBoxData() >> 8 & 255;
			int arrowH = cursorSprite.getBoxData() & 255;
			int leftArrowX = (GameCanvas.instance.getWidth() >> 1) - 1 - arrowW / 2;

			// Reset to a full-screen clip, since the earlier clip covers only the bar.
			g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

			cursorSprite.paint(leftArrowX, textY + arrowH / 2);
			cursorSprite.startAnim(3);

			cursorSprite.paint((GameCanvas.instance.getWidth() >> 1) + 1 + arrowW / 2,
					textY + arrowH / 2 - 1);
		}
	}

	// high score table
	private void drawSettings(Graphics g) {
		byte highlightIdx = this.game.lastRank;
		// Centers 7 rows vertically, plus 2 more when lastRank marks a new entry.
		int rowY = (this.viewHeight - (7 + (highlightIdx >= 0 ? 2 : 0))
				* (TextRenderer.getFontHeight(GameEngine.SELECTED_TEXT_FONT) + 2)) / 2;
		this.drawScrollbar(g, true);
		g.translate(this.padding + this.LeftX,
				this.padding + this.LeftY);
		int headerX = (this.colWidth
				- TextRenderer.getTextWidth(GameEngine.SELECTED_TEXT_FONT,
						GameEngine.itemNames[3])) / 2;
		TextRenderer.drawAligned(GameEngine.SELECTED_TEXT_FONT, GameEngine.itemNames[3], headerX, rowY, 20);
		g.setColor(61695);
		g.drawLine(headerX - 30, rowY + TextRenderer.getFontHeight(GameEngine.SELECTED_TEXT_FONT) + 2,
				headerX + TextRenderer.getTextWidth(GameEngine.SELECTED_TEXT_FONT, GameEngine.itemNames[3]) + 30,
				rowY + TextRenderer.getFontHeight(GameEngine.SELECTED_TEXT_FONT) + 2);
		// The header underline reaches 30 pixels past the title on each side.
		rowY += TextRenderer.getFontHeight(GameEngine.SELECTED_TEXT_FONT) + 10;

		for (int rank = 0; rank < this.game.scores.length; ++rank) {
			// Scores are zero-padded to 8 digits, e.g. 1234 becomes "00001234"; longer scores keep
			// their last 8 digits.
			String scNext = "00000000" + this.game.scores[rank];
			scNext = scNext.substring(scNext.length() - 8);
			// The row at lastRank uses SELECTED_TEXT_FONT.
			int rowFont = highlightIdx >= 0 && highlightIdx == rank ? GameEngine.SELECTED_TEXT_FONT : 0;
			int rowX = (this.contentWidth - TextRenderer.getTextWidth(rowFont, "0 ... 0000000000")) / 2;
			// The rank number is right-aligned to the width of one "0", so rank 10 starts left of
			// rank 9.
			TextRenderer.drawAligned(rowFont, "" + (rank + 1), rowX + (TextRenderer.getTextWidth(rowFont, "0") - TextRenderer.getTextWidth(rowFont, "" + (rank + 1))), rowY, 20);
			TextRenderer.drawAligned(rowFont, "...", rowX + TextRenderer.getTextWidth(rowFont, "0 "), rowY, 20);
			TextRenderer.drawAligned(rowFont, scNext, rowX + TextRenderer.getTextWidth(rowFont, "0 ... "), rowY, 20);
			// Page 7 draws the pulsing bar over the new entry's row.
			if (this.activeSubmenu == 7 && this.game.lastRank == rank) {
				this.drawProgressBar(g, rowY - 1, this.game.display.getWidth() - 40, 13);
			}

			rowY += TextRenderer.getFontHeight(rowFont) + 2;
		}

		rowY += 3;
		// Two extra lines follow the table when there is a new entry.
		if (highlightIdx >= 0) {
			TextRenderer.drawAligned(0, GameEngine.itemNames[31], (this.colWidth - TextRenderer.getTextWidth(0, GameEngine.itemNames[31])) / 2, rowY, 20);
			rowY += TextRenderer.getFontHeight(0) + 2;
			TextRenderer.drawAligned(0, GameEngine.itemNames[44], (this.colWidth - TextRenderer.getTextWidth(0, GameEngine.itemNames[44])) / 2, rowY, 20);
		}

		g.translate(-this.padding - this.LeftX,
				-this.padding - this.LeftY);
	}

	private void drawHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.game.display.getWidth(), this.game.display.getHeight());
		g.drawImage(this.game.endImage, (this.game.display.getWidth() - this.game.endImage.getWidth()) / 2, 0, 20);
		// Clips to the view plus 2 pixels above and shifts by scrollOffset, so update's scrolling
		// moves the text.
		g.setClip(LeftX, LeftY - 2, contentWidth, viewHeight + 2);
		g.translate(0, -scrollOffset);
		for (int li = 0; li < GameEngine.messages.length; li++) {
			// Lines are centered on the display width with anchor 3, one DEFAULT font height
			// apart.
			TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, GameEngine.messages[li],
					this.game.display.getWidth() / 2, this.LeftY + this.padding
							+ li * TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT),
					3);
		}
		g.translate(0, scrollOffset);
	}

	private void drawConfirm(Graphics g) {
		// clear background
		g.setClip(0, 0, GameCanvas.instance.getWidth(),
				GameCanvas.instance.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.instance.getWidth(),
				GameCanvas.instance.getHeight());

		g.setClip(LeftX, LeftY, contentWidth, viewHeight);
		int yTextStart;
		// Content taller than the view scrolls; shorter content is centered, e.g. view 200 and
		// content 99 give 50.
		if (contentHeight >= viewHeight) {
			yTextStart = -scrollOffset;
		} else {
			yTextStart = (viewHeight - contentHeight) / 2;
		}
		g.translate(0, yTextStart);
		int margin = 3;
		int i;
		int fontHeight = TextRenderer.getFontHeight(0);
		// Only kind 3 draws content: two messages, a divider line, then the wrapped text.
		if (kind == 3) {
			TextRenderer.setColors(0, GameEngine.SELECTED_TEXT_FONT);
			int maxWidth = 0, maxHeight = 0;
			// After the loop, maxWidth holds the second message's width and maxHeight its y.
			for (i = 0; i < 2; i++) {
				maxWidth = TextRenderer.getTextWidth(i == 0 ? 0 : GameEngine.SELECTED_TEXT_FONT, GameEngine.messages[i]);
				maxHeight = fontHeight + i * (fontHeight + margin);
				TextRenderer.drawAligned(i == 0 ? 0 : GameEngine.SELECTED_TEXT_FONT, GameEngine.messages[i], this.game.display.getWidth() / 2, maxHeight, 1);
			}
			int lineY = maxHeight + (fontHeight + margin) + (fontHeight + margin) / 2;
			int textY = maxHeight + (fontHeight + margin) + (fontHeight + margin) + (fontHeight + margin);
			String szText = "~" + GameEngine.itemNames[46] + " ~"
					+ GameEngine.messages[GameEngine.messages.length - 1];
			String[] szLines = TextRenderer.wrapText(szText, this.colWidth, 0);
			int szMaxW = 0;
			for (i = 0; i < szLines.length; i++) {
				if (i == 0) {
					szMaxW = TextRenderer.getTextWidth(0, szLines[i]);
				}
				TextRenderer.drawText(szLines[i], this.game.display.getWidth() / 2, textY + i * (fontHeight + margin), 1);
			}
			g.setColor(61695);
			// The divider is centered and half as wide as the first wrapped line plus the second
			// message.
			g.fillRect(this.game.display.getWidth() / 2 - (szMaxW + maxWidth) / 4, lineY, (szMaxW + maxWidth) / 2, 1);
		}

		g.translate(0, -yTextStart);
	}

	private void drawStats(Graphics g) {

		// Centers 7 DEFAULT-font lines plus the sprite height in viewHeight, then adds 5.
		int yText = (this.viewHeight - 7 * TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) - (this.misc.getBoxData() & 0xFF)) / 2 + 5;
		long total = this.game.captureScore + this.game.defeatScore + this.game.survivorScore;
		g.setColor(142382);
		g.fillRect(0, 0, 320, 320);
		g.translate(this.padding, this.padding);
		// With canAct, activeItemIndex reveals the score breakdown step by step; otherwise one
		// wrapped message is centered.
		if (this.game.canAct) {
			g.setColor(61695);
			int x = (GameCanvas.instance.getWidth() - TextRenderer.getTextWidth(GameEngine.DEFAULT_FONT, GameEngine.itemNames[33])) / 2;
			TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, GameEngine.itemNames[33], x, yText, 20);
			int ytemp = yText + (TextRenderer
					.getFontHeight(
							GameEngine.SUB_FONT)
					+ 1);
			g.drawLine(x - 5, ytemp, x + TextRenderer.getTextWidth(GameEngine.DEFAULT_FONT, GameEngine.itemNames[33]) + 5,
					ytemp);
			ytemp += 10;
			int maxLabelWidth = 0;
			for (int i = 0; i < 5; i++) {
				if (maxLabelWidth < TextRenderer.getTextWidth(GameEngine.DEFAULT_FONT, GameEngine.itemNames[i + 34])) {
					maxLabelWidth = TextRenderer.getTextWidth(GameEngine.DEFAULT_FONT, GameEngine.itemNames[i + 34]);
				}
			}
			// labelX centers a label column as wide as the widest of itemNames 34 to 38, plus a
			// 7-digit value column.
			int labelX = (this.contentWidth - maxLabelWidth - TextRenderer.getTextWidth(GameEngine.DEFAULT_FONT, "0000000")) / 2;
			int lineStep = TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2;

			// lines appear one after another, blinking in
			if (this.activeItemIndex > 10 || this.activeItemIndex % 2 == 0) {
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, GameEngine.itemNames[34], labelX, ytemp, 20);
				String szCaptureScore = "" + this.game.captureScore;
				// Values are right-aligned at the screen width minus padding and labelX.
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, szCaptureScore,
						GameCanvas.instance.getWidth() - this.padding - labelX
								- TextRenderer.getTextWidth(GameEngine.SUB_FONT, szCaptureScore),
						ytemp, 20);
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, GameEngine.itemNames[35], labelX, ytemp + lineStep, 20);
				String szDefeatScore = "" + this.game.defeatScore;
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, szDefeatScore,
						GameCanvas.instance.getWidth() - this.padding - labelX
								- TextRenderer.getTextWidth(GameEngine.SUB_FONT, szDefeatScore),
						ytemp + lineStep, 20);
			}

			ytemp = ytemp + 2 * lineStep;
			if (this.activeItemIndex > 30 && (this.activeItemIndex > 40 || this.activeItemIndex % 2 == 0)) {
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, GameEngine.itemNames[37], labelX, ytemp, 20);
				String szSurvivorScore = "" + this.game.survivorScore;
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, szSurvivorScore,
						GameCanvas.instance.getWidth() - this.padding - labelX
								- TextRenderer.getTextWidth(GameEngine.SUB_FONT, szSurvivorScore),
						ytemp, 20);
			}
			ytemp += lineStep;
			ytemp += 6;

			if (this.activeItemIndex > 60 && (this.activeItemIndex > 70 || this.activeItemIndex % 2 == 0)) {
				g.drawLine(labelX - 5, ytemp - 6, GameEngine.instance.display.getWidth() - labelX, ytemp - 6);
				TextRenderer.drawAligned(GameEngine.SUB_FONT,
						GameEngine.itemNames[38],
						labelX, ytemp, 20);
				String szTotal = "" + total;
				TextRenderer.drawAligned(GameEngine.SUB_FONT, szTotal,
						GameCanvas.instance.getWidth() - this.padding - labelX
								- TextRenderer.getTextWidth(GameEngine.SUB_FONT, szTotal),
						ytemp, 20);
			}

			ytemp += lineStep;

			// The left sprite shows idle frame 0 until step 20, blinks 22–30, then stays; its rank
			// animation restarts at step 31.
			if (this.activeItemIndex > 20) {
				if (this.activeItemIndex > 30 || this.activeItemIndex % 2 == 0) {
					if (this.misc.animId != this.game.rank) {
						this.misc.setAnim(this.game.rank, 0);
					}
					if (this.activeItemIndex == 31) {
						this.misc.startAnim(this.game.rank);
					}
					this.misc.paint(this.contentWidth / 3,
							ytemp + (this.misc.getBoxData() & 255));
					// The caption under the sprite is itemNames[39] for rank 0, otherwise
					// itemNames[53].
					TextRenderer.drawAligned(GameEngine.SUB_FONT, GameEngine.itemNames[this.game.rank == 0 ? 39 : 53], this.contentWidth / 3 - TextRenderer.getTextWidth(GameEngine.SUB_FONT, GameEngine.itemNames[this.game.rank == 0 ? 39 : 53]) / 2,
							ytemp + (this.misc.getBoxData() & 255) + 3, 20);
				}
			} else {
				this.misc.setAnim(0, 0);
				this.misc.paint(this.contentWidth / 3,
						ytemp + (this.misc.getBoxData() & 255));
			}

			// The right sprite follows the same pattern ten steps later in each stage: idle until
			// 50, blinking to 60, restarted at 61.
			if (this.activeItemIndex > 50) {
				if (this.activeItemIndex > 60 || this.activeItemIndex % 2 == 0) {
					if (this.rightPointer.animId != this.game.healthRank) {
						this.rightPointer.setAnim(this.game.healthRank, 0);
					}
					if (this.activeItemIndex == 61) {
						this.rightPointer.startAnim(this.game.healthRank);
					}
					this.rightPointer.paint(
							this.game.display.getWidth() - this.contentWidth / 3,
							ytemp + (this.rightPointer.getBoxData() & 255));
					TextRenderer.drawAligned(GameEngine.SUB_FONT, GameEngine.itemNames[this.game.healthRank == 0 ? 39 : 54],
							this.game.display.getWidth() -
									this.contentWidth / 3 -
									TextRenderer.getTextWidth(GameEngine.SUB_FONT, GameEngine.itemNames[this.game.healthRank == 0 ? 39 : 54]) / 2,
							ytemp + (this.rightPointer.getBoxData() & 255) + 3,
							20);
				}
			} else {
				this.rightPointer.setAnim(0, 0);
				this.rightPointer.paint(
						this.game.display.getWidth() - this.contentWidth / 3,
						ytemp + (this.rightPointer.getBoxData() & 255));
			}

		} else {
			// The message is itemNames[55] when finished, itemNames[30] when stats[4] is above 0,
			// otherwise itemNames[47].
			int szAlignment = this.game.finished ? 55 : this.game.stats[4] > 0
					? 30
					: 47;
			String[] szLines = TextRenderer.wrapText(GameEngine.itemNames[szAlignment], this.colWidth, GameEngine.DEFAULT_FONT);
			int startY = (this.game.display.getHeight() - szLines.length * (TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) + 3)) / 2;
			for (int i = 0; i < szLines.length; i++) {
				TextRenderer.drawAligned(GameEngine.DEFAULT_FONT, szLines[i], this.game.display.getWidth() / 2, startY + i * (TextRenderer.getFontHeight(GameEngine.DEFAULT_FONT) + 3), 17);
			}
		}
		g.translate(-this.padding, -this.padding);
	}

	// panel frame that grows with the open/close animation
	private void drawScrollbar(Graphics g, boolean isShadow) {
		g.translate(LeftX, LeftY);
		int trkH = game.bgImages[0].getHeight() - game.bgImages[1].getHeight();
		int trkfillH = game.bgImages[6].getHeight() - game.bgImages[4].getHeight();
		// yPercent is opening progress from 0 to 128, e.g. target 400 and anim 300 give 32, so w
		// is half of contentWidth. The first half widens the frame; the second grows h toward
		// viewHeight + 10. Both stay at least 2.
		int yPercent = (targetHeight - animHeight << 7) / this.targetHeight;
		int h = 0;
		int w = (yPercent > 64 ? 64 : yPercent) * this.contentWidth >> 6;
		if (w < 2) {
			w = 2;
		}
		if (yPercent > 64) {
			h = (yPercent - 64) * (this.viewHeight + 10) >> 6;
		}
		if (h < 2) {
			h = 2;
		}
		int xMid = (this.contentWidth >> 1) - (w >> 1);
		int sX1 = (this.contentWidth >> 1) + (w >> 1);
		// The frame is only drawn while animHeight is at or below targetHeight.
		if (isShadow && targetHeight >= animHeight) {
			// Top corners use anchors 40 and 36 (bottom-right and bottom-left), so they hang above
			// the panel's top edge.
			g.drawImage(game.bgImages[0], xMid, 0, 40);
			g.drawImage(game.bgImages[2], sX1, 0, 36);
			g.setColor(1583404);
			g.fillRect(xMid, -trkH, w, trkH);
			g.fillRect(xMid, h, w, trkfillH);

			if (w > 0) {
				g.setClip(xMid, -game.bgImages[1].getHeight() - trkH, w,
						game.bgImages[1].getHeight());
				// Edges are tiled one pixel at a time across w, under a clip.
				for (int sx = xMid; sx < xMid + w; sx++) {
					g.drawImage(game.bgImages[1], sx, -trkH, 36);
				}

			}
			if (h > 0) {
				g.setClip(xMid - game.bgImages[3].getWidth(), 0, w + game.bgImages[3].getWidth()
						+ game.bgImages[5].getWidth(),
						h);
				for (int sy = 0; sy < h; sy++) {
					g.drawImage(game.bgImages[3], xMid - game.bgImages[3].getWidth(),
							sy, 20);
				}
				for (int sy = 0; sy < h; sy++) {
					g.drawImage(game.bgImages[5], xMid + w, sy, 20);
				}
			}
			g.setClip(xMid - game.bgImages[6].getWidth(), h,
					(game.bgImages[6].getWidth() << 1) + w,
					game.bgImages[6].getHeight());
			// Bottom corners sit at h with anchors 24 and 20 (top-right and top-left).
			g.drawImage(game.bgImages[6], xMid, h, 24);
			g.drawImage(game.bgImages[7], sX1, h, 20);
			if (w > 0) {
				g.setClip(xMid, h + trkfillH, w,
						game.bgImages[4].getHeight());
				for (int sx = xMid; sx < xMid + w; sx++) {
					g.drawImage(game.bgImages[4], sx, h + trkfillH, 20);
				}
			}
		}
		// The final clip is the interior rectangle; it stays set after the translate back, so the
		// caller's text is clipped to it.
		g.setClip((this.contentWidth >> 1) -
				(w >> 1),
				0, w, h);
		if (isShadow && targetHeight >= animHeight) {
			g.setColor(1583404);
			g.fillRect(xMid, 0, w, h);

		}
		g.translate(-LeftX, -LeftY);
	}

	private byte getOptionValue(byte i) {
		// Maps an option item to its stored value index: unset settings (-1) read as 0, item 14
		// reads saveSlot, and other items give -1.
		byte v = -1;
		switch (i) {
		case 11:
			v = (byte) GameEngine.readSetting((byte) 2);
			if (v == -1) {
				v = 0;
			}
			break;
		case 12:
			v = (byte) GameEngine.readSetting((byte) 1);
			if (v == -1) {
				v = 0;
			}
			break;
		case 13:
			v = (byte) GameEngine.readSetting((byte) 3);
			if (v == -1) {
				v = 0;
			}
			break;
		case 14:
			v = (byte) game.saveSlot;
			break;
		}
		return v;
	}

	private void setOptionValue(byte i, byte v) {
		// Saves the value through applySetting; option 13 also rebuilds optionValues here.
		switch (i) {
		case 11:
			GameEngine.instance.applySetting((byte) 2, v);
			return;
		case 12:
			GameEngine.instance.applySetting((byte) 1, v);
			return;
		case 13:
			GameEngine.instance.applySetting((byte) 3, v);
			resolveOptions();
			break;
		}
	}

	public final void handleKey(int keyCode) {
		// items is the list the keys act on: page 10 uses extraItems only when it has entries,
		// page 1 uses subItems, and other pages use none.
		byte[] items;
		if (activeSubmenu != -1) {
			if (activeSubmenu == 0) {
				items = mainItems;
			} else if (activeSubmenu == 10 && extraItems != null && extraItems.length > 0) {
				items = extraItems;
			} else if (activeSubmenu == 1) {
				items = subItems;
			} else {
				items = null;
			}
		} else {
			items = menuItems;
		}
		switch (keyCode) {
		case 0: // left soft key
			// The left key closes only while idle. For the top list or the slot list no action is
			// recorded, so update runs the selected item after closing.
			if (leftLabel != -1 && state == STATE_IDLE) {
				state = STATE_CLOSING;
				if (items != null && (items == menuItems || items == extraItems)) {
					break;
				}
				actionPending = true;
				// On the stats page with label 45, action 10 opens dialog page 5 after closing.
				if (activeSubmenu == 6 && leftLabel == 45) {
					pendingAction = 10;
					return;
				}
				pendingAction = leftLabel;
				return;
			}
			break;
		case 1: { // right soft key
			boolean flag = false;
			if (rightLabel != -1) {
				// Back from page 1 (label 15) restores the saved page and labels at once with no
				// closing animation; updateLayout restarts the opening.
				if (rightLabel == 15 && activeSubmenu == 1) {
					activeSubmenu = savedSubmenu;
					leftLabel = savedLeftLabel;
					rightLabel = savedRightLabel;
					selectedIndex = 0;
					updateLayout(false);
				} else if (rightLabel == 0) {
					switch (activeSubmenu) {
					case 6:
						flag = true;
						break;
					case 12:
						activeSubmenu = 7;
						rightLabel = -1;
						break;
					}
				} else {
					// Any other right label plays the menu clip when sound is loaded and the phase
					// is past 5 but not 12, then closes with that label as the action.
					if (SoundPlayer.loaded && game.phase > 5 && game.phase != 12) {
						SoundPlayer.playClip(0, -1);
					}
					flag = true;
				}
				if (flag && state == STATE_IDLE) {
					state = STATE_CLOSING;
					actionPending = true;
					pendingAction = rightLabel;
				}
			}
			break;
		}
		case 2: // fire
			if (state != STATE_IDLE) {
				return;
			}
			// On page 20, fire acts like the right key.
			if (activeSubmenu == 20) {
				state = STATE_CLOSING;
				actionPending = true;
				pendingAction = rightLabel;
			}
			if (items == null) {
				return;
			}
			if (items != menuItems && items != extraItems) {
				// Fire on option item 14 closes toward action 14, and on page 1 confirms with
				// action 0; on other pages with no list it does nothing.
				if (items == this.mainItems && this.mainItems[this.selectedIndex] == 14) {
					state = STATE_CLOSING;
					actionPending = true;
					this.pendingAction = 14;
					return;
				}
				if (activeSubmenu == 1) {
					state = STATE_CLOSING;
					actionPending = true;
					pendingAction = 0;
					return;
				}
				break;
			}
			// On the top and slot lists, fire just closes; update then runs the selected item.
			state = STATE_CLOSING;
			return;
		case 3: // up
			// Movement works while idle, and during the opening once animHeight is below 300.
			if (state != STATE_IDLE && (state != STATE_OPENING || animHeight >= 300)) {
				return;
			}
			// Text pages 2, 4, 8, 14 and 16 scroll instead: update moves scrollOffset 8 pixels per
			// tick until stopScroll.
			if (activeSubmenu != 2 && activeSubmenu != 8 && activeSubmenu != 14 && activeSubmenu != 4
					&& activeSubmenu != 16) {
				if (items == null) {
					return;
				}
				if (this.selectedIndex > 0) {
					this.selectedIndex--;
					// On page 0, firstVisible counts rows, so the option index is doubled both
					// when compared and when stored.
					if (this.selectedIndex
							* (this.activeSubmenu == 0 ? 2
									: 1) < this.firstVisible) {
						this.firstVisible = this.selectedIndex;
						if (this.activeSubmenu == 0) {
							this.firstVisible <<= 1;
						}
					}
				} else {
					// Wraps to the last item and scrolls so it is the bottom visible row, e.g. 7
					// items with 4 visible rows give selected 6 and firstVisible 3.
					this.selectedIndex = (byte) (((this.activeSubmenu == 10) ? this.extraItems.length
							: items.length) - 1);
					int visibleMax = this.visibleCount / ((this.activeSubmenu == 0) ? 2 : 1) > ((this.activeSubmenu == 10) ? this.extraItems.length
									: items.length) ? ((this.activeSubmenu == 10) ? this.extraItems.length
									: items.length)
							: (this.visibleCount / ((this.activeSubmenu == 0) ? 2
									: 1));
					this.firstVisible = (byte) (this.selectedIndex + 1 - visibleMax);
					if (this.activeSubmenu == 0) {
						this.firstVisible <<= 1;
					}
				}
				// On page 0, currentOption follows the newly selected option's stored value.
				if (this.activeSubmenu == 0) {
					this.currentOption = getOptionValue(this.mainItems[this.selectedIndex]);
					return;
				}
				break;
			}
			scrollDirection = 0;
			return;
		case 4: // down
			if (state != STATE_IDLE && (state != STATE_OPENING || animHeight >= 300)) {
				return;
			}
			if (activeSubmenu != 2 && activeSubmenu != 8 && activeSubmenu != 14 && activeSubmenu != 4
					&& activeSubmenu != 16) {
				if (items == null) {
					return;
				}
				if (this.selectedIndex < ((this.activeSubmenu == 10) ? this.extraItems.length
						: items.length)
						- 1) {
					this.selectedIndex++;
					// Scrolls once the selection passes the last visible row, e.g. firstVisible 0
					// with 4 visible rows: moving to item 4 sets firstVisible 1.
					if (this.selectedIndex >= (this.firstVisible + this.visibleCount) / ((this.activeSubmenu == 0) ? 2 : 1)) {
						this.firstVisible = (byte) (this.selectedIndex + 1 - this.visibleCount / ((this.activeSubmenu == 0) ? 2 : 1));
						if (this.activeSubmenu == 0) {
							this.firstVisible <<= 1;
						}
					}
				} else {
					// Moving past the last item wraps to the top.
					this.firstVisible = 0;
					this.selectedIndex = 0;
				}
				if (this.activeSubmenu == 0) {
					this.currentOption = getOptionValue(this.mainItems[this.selectedIndex]);
					return;
				}
				break;
			}
			scrollDirection = 1;
			return;
		case 5: // left: previous option value
			if (this.activeSubmenu == 0) {
				// Left or right on option item 14 opens its page instead of cycling values.
				if (this.mainItems[this.selectedIndex] == 14) {
					this.state = STATE_CLOSING;
					this.actionPending = true;
					this.pendingAction = 14;
					return;
				}
				if (this.optionTable[this.selectedIndex].length > 0) {
					// Steps back through the option's values, wrapping from 0 to the last, e.g.
					// with 4 values 0 becomes 3; the choice is saved at once.
					this.currentOption--;
					if (this.currentOption < 0) {
						this.currentOption = (byte) (this.optionTable[this.selectedIndex].length - 1);
					}
					setOptionValue(this.mainItems[this.selectedIndex], this.currentOption);
					this.resolveOptions();
					return;
				}
			}
			break;
		case 6: // right: next option value
			if (this.activeSubmenu == 0) {
				if (this.mainItems[this.selectedIndex] == 14) {
					this.state = STATE_CLOSING;
					this.actionPending = true;
					this.pendingAction = 14;
					return;
				}
				if (this.optionTable[this.selectedIndex].length > 0) {
					// Steps forward, wrapping from the last value to 0.
					this.currentOption++;
					if (this.currentOption >= this.optionTable[this.selectedIndex].length) {
						this.currentOption = 0;
					}
					setOptionValue(this.mainItems[this.selectedIndex], this.currentOption);
					this.resolveOptions();
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	public final void stopScroll() {
		// Ends the text scrolling started by up or down on text pages.
		this.scrollDirection = -1;
	}

	private void openDialog() {
		// Shows page 21 with itemNames[58] and labels 16 and 17, saving the page and labels so
		// action 17 returns to them and action 16 stops the game loop.
		this.savedSubmenu = this.activeSubmenu;
		this.savedLeftLabel = this.leftLabel;
		this.savedRightLabel = this.rightLabel;
		this.activeSubmenu = 21;
		this.dialogLines = TextRenderer.wrapText(GameEngine.itemNames[58], this.colWidth, GameEngine.SELECTED_TEXT_FONT);
		this.leftLabel = 16;
		this.rightLabel = 17;
		this.contentHeight = this.dialogLines.length * (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2);
		updateLayout(true);
	}

	private void saveState() {
		// Remembers selection, scroll, page and labels before opening a sub-page, and hides both
		// labels; back actions restore the list from these values.
		this.savedSelected = this.selectedIndex;
		this.savedFirstVisible = this.firstVisible;
		this.savedSubmenu = this.activeSubmenu;
		this.savedLeftLabel = this.leftLabel;
		this.savedRightLabel = this.rightLabel;
		this.leftLabel = -1;
		this.rightLabel = -1;
	}

	public final void update() {
		// The title strip scrolls 2 pixels per tick and wraps at its width.
		titleX += 2;
		if (titleX >= bgW) {
			titleX = 0;
		}
		if (state == STATE_OPENING) {
			// These pages open by dropping animHeight 40 per tick, e.g. 400 takes 10 ticks; other
			// pages wait for the soft key bar to finish.
			switch (activeSubmenu) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21: {
				if (this.animHeight > 0) {
					this.animHeight -= 40;
				}
				if (this.animHeight <= 0) {
					this.animHeight = 0;
					this.state = STATE_IDLE;
				}
				break;
			}
			default: {
				if (this.animDone) {
					state = STATE_IDLE;
				}
				break;
			}
			}
			// The soft key bar slides in 5 pixels per tick, up to its image height.
			if (titleSlide < GameEngine.softkeyImages[0].getHeight()) {
				titleSlide += 5;
				if (titleSlide >= GameEngine.softkeyImages[0].getHeight()) {
					titleSlide = GameEngine.softkeyImages[0].getHeight();
					this.animDone = true;
				}
			} else {
				this.animDone = true;
			}
		} else if (state == STATE_CLOSING) {
			// Closing slides the bar out to -5 and raises animHeight 40 per tick; the action below
			// runs once animHeight reaches targetHeight + 40 and the bar is out.
			if (titleSlide > -5) {
				titleSlide -= 5;
			} else {
				titleSlide = -5;
			}
			if (this.animHeight < this.targetHeight + 40) {
				this.animHeight += 40;
			} else if (titleSlide <= -5) {
				// State becomes idle here, but most branches below call updateLayout, which starts
				// the next opening.
				this.animHeight = this.targetHeight;
				state = STATE_IDLE;
				if (actionPending) {

					switch (pendingAction) {
					case 0:
						switch (this.activeSubmenu) {
						case 1: {
							// Page 1 confirm saves the chosen index as setting 0 and runs command
							// 14. It then returns to the top list through advanceState when opened
							// from there, or else to the saved page.
							this.game.applySetting((byte) 0, this.selectedIndex);
							this.game.handleCommand((byte) 14);
							if (this.savedSubmenu == -1) {
								leftLabel = -1;
								activeSubmenu = -1;
								selectedIndex = 0;
								GameEngine.instance.advanceState();
								break;
							}
							this.selectedIndex = 0;
							leftLabel = -1;
							activeSubmenu = savedSubmenu;
							updateLayout(true);
							break;
						}
						case 6: {
							// Stats page: command 100 below level 7, otherwise 61.
							if (this.game.level < 7) {
								this.game.handleCommand((byte) 100);
								break;
							}
							this.game.handleCommand((byte) 61);
							break;
						}
						case 8: {
							this.game.handleCommand((byte) 101);
							break;
						}
						case 9: {
							this.game.handleCommand((byte) 102);
							break;
						}
						case 12: {
							this.game.handleCommand((byte) 60);
							break;
						}
						case 14: {
							// Help page 14 sets canAct, then runs command 50 when setting 5 is at
							// most 3, otherwise 102.
							this.game.canAct = true;
							if (GameEngine.readSetting((byte) 5) <= 3) {
								this.game.handleCommand((byte) 50);
								break;
							}
							this.game.handleCommand((byte) 102);
							break;
						}
						case 15: {
							this.game.handleCommand((byte) 51);
							break;
						}
						case 16: {
							this.game.handleCommand((byte) 52);
							break;
						}
						case 17: {
							this.game.handleCommand((byte) 102);
							break;
						}
						}
						break;
					case 7:
						// Action 7 opens the page 21 dialog; action 10 asks on page 5 with
						// itemNames[27] after saving the current page.
						openDialog();
						break;
					case 8:
						this.game.handleCommand((byte) 8);
						break;
					case 10:
						saveState();
						this.activeSubmenu = 5;
						this.dialogLines = TextRenderer.wrapText(GameEngine.itemNames[27], this.colWidth, GameEngine.SELECTED_TEXT_FONT);
						this.leftLabel = 16;
						this.rightLabel = 17;
						this.contentHeight = this.dialogLines.length * (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2);
						updateLayout(true);
						break;
					case 14:
						// Action 14 opens page 1 with one entry and loads its image; a failed load
						// leaves logoImage as it was, and then page 1 draws only the frame. With a
						// save slot, the selection starts at setting 0 and a back label shows.
						this.savedSelected = this.selectedIndex;
						this.savedSubmenu = this.activeSubmenu;
						this.activeSubmenu = 1;
						this.savedLeftLabel = this.leftLabel;
						this.savedRightLabel = this.rightLabel;
						this.leftLabel = 0;
						if (this.game.saveSlot != -1) {
							this.rightLabel = 15;
							this.selectedIndex = (byte) GameEngine.readSetting((byte) 0);
						}
						this.subItems = new byte[] { 0 };
						try {
							this.logoImage = Image.createImage("/l.png");
						} catch (Exception ex) {
						}
						updateLayout(false);
						updateLayout(true);
						break;
					case 15:
						// Action 15 is back: from page 1 it saves setting 0 and goes to the
						// options page; from the mode-1 top list it runs command 8; otherwise it
						// returns to the top list with the saved selection and scroll.
						if (this.activeSubmenu == 1) {
							this.game.applySetting((byte) 0, this.selectedIndex);
							this.activeSubmenu = 0;
							this.selectedIndex = 0;
						} else if (this.activeSubmenu == -1 && this.menuItems != null && this.menuItems[0] == 8) {
							this.game.handleCommand((byte) 8);
						} else {
							this.activeSubmenu = -1;
							this.selectedIndex = this.savedSelected;
							this.firstVisible = this.savedFirstVisible;
							this.leftLabel = -1;
							this.rightLabel = -1;
						}
						this.updateLayout(true);
						break;
					case 16:
						if (this.activeSubmenu == 5) {
							this.game.handleCommand((byte) 10);
							break;
						}
						if (this.activeSubmenu == 21) {
							GameEngine.instance.running = false;
							return;
						}
						if (this.activeSubmenu == 13) {
							this.game.handleCommand((byte) 110);
							this.activeSubmenu = -1;
							this.leftLabel = -1;
							this.rightLabel = -1;
							this.updateLayout(true);
							break;
						}
						if (this.activeSubmenu == 19) {
							this.game.handleCommand((byte) 1);
							break;
						}
						if (this.activeSubmenu == 20) {
							try {
								((MIDlet) Main.instance).platformRequest("http://" + ((MIDlet) Main.instance).getAppProperty("WAP-LINK"));
							} catch (Exception ex) {
							}
							GameEngine.instance.running = false;
							return;
						}
						break;
					case 17:
						// Action 17 answers no: pages 5, 21 and 19 return to the saved page and
						// labels; page 13 runs 111 and returns to the top list; page 20 restores
						// the list and drops the canvas logo.
						if (this.activeSubmenu != 5 && this.activeSubmenu != 21) {
							if (this.activeSubmenu == 19) {
								this.activeSubmenu = this.savedSubmenu;
								this.leftLabel = this.savedLeftLabel;
								this.rightLabel = this.savedRightLabel;
							} else if (this.activeSubmenu == 13) {
								this.game.handleCommand((byte) 111);
								this.activeSubmenu = -1;
								this.leftLabel = -1;
								this.rightLabel = -1;
							} else if (this.activeSubmenu == 20) {
								this.activeSubmenu = -1;
								this.selectedIndex = this.savedSelected;
								this.firstVisible = this.savedFirstVisible;
								this.leftLabel = -1;
								this.rightLabel = -1;
								GameCanvas.instance.logo = null;
							}
						} else {
							this.activeSubmenu = this.savedSubmenu;
							this.leftLabel = this.savedLeftLabel;
							this.rightLabel = this.savedRightLabel;
						}
						this.updateLayout(true);
						break;
					case 18:
						if (this.activeSubmenu == 6) {
							this.game.handleCommand((byte) 18);
						}
						this.updateLayout(true);
						break;
					// Action 32 saves the state and opens page 19 with the current dialogLines.
					case 32:
						this.saveState();
						this.activeSubmenu = 19;
						this.updateLayout(true);
						break;
					}
					// Cleared so the next close without an action runs the selected item instead.
					this.actionPending = false;
				} else {
					// With no pending action, the selected item of the list just closed decides
					// the next page.
					byte[] items;
					if (this.activeSubmenu != -1) {
						if (this.activeSubmenu == 0) {
							items = this.mainItems;
						} else if (this.activeSubmenu == 10) {
							items = this.extraItems;
						} else {
							items = null;
						}
					} else {
						items = this.menuItems;
					}
					if (items == null) {
						return;
					}
					switch (items[this.selectedIndex]) {
					case 1: {
						// Item 1 runs command 1 directly when setting 4 is 0; otherwise it asks
						// for confirmation on page 19 first.
						if (GameEngine.readSetting((byte) 4) == 0) {
							this.game.handleCommand((byte) 1);
							break;
						}
						this.saveState();
						this.selectedIndex = 0;
						this.activeSubmenu = 19;
						this.dialogLines = TextRenderer.wrapText(GameEngine.itemNames[32],
								this.colWidth, GameEngine.SELECTED_TEXT_FONT);
						this.leftLabel = 16;
						this.rightLabel = 17;
						this.contentHeight = this.dialogLines.length * (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2);
						this.updateLayout(false);
						break;
					}
					// Item 2 opens the slot list page 10 with labels 59 and 15.
					case 2: {
						this.saveState();
						this.selectedIndex = 0;
						this.activeSubmenu = 10;
						this.updateLayout(false);
						this.leftLabel = 59;
						this.rightLabel = 15;
						break;
					}
					case 3: {
						// Item 3 loads scores if needed and shows the table on page 3.
						if (this.game.scores == null) {
							this.game.loadScores();
						}
						this.saveState();
						this.activeSubmenu = 3;
						this.rightLabel = 15;
						this.updateLayout(false);
						break;
					}
					// Item 4 opens the options page and loads its image; currentOption starts at
					// the first option's stored value.
					case 4: {
						this.saveState();
						this.selectedIndex = 0;
						this.activeSubmenu = 0;
						try {
							this.logoImage = Image.createImage("/l.png");
						} catch (Exception ex2) {
						}
						this.currentOption = getOptionValue(this.mainItems[this.selectedIndex]);
						this.rightLabel = 15;
						this.updateLayout(false);
						break;
					}
					case 5: {
						this.saveState();
						this.activeSubmenu = 4;
						this.rightLabel = 15;
						// Text page height is lines × (SUB font height + 1) + 2, e.g. 10 lines of
						// 12 give 132.
						this.contentHeight = this.lowerLabels.length
								* (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 1) + 2;
						this.updateLayout(false);
						break;
					}
					case 6: {
						this.saveState();
						this.activeSubmenu = 2;
						this.rightLabel = 15;
						this.contentHeight = this.upperLabels.length
								* (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 1) + 2;
						this.updateLayout(false);
						break;
					}
					case 7: {
						this.openDialog();
						// Item 7 opens the exit dialog and also passes 7 to handleCommand.
						this.game.handleCommand(items[this.selectedIndex]);
						break;
					}
					case 10: {
						// Item 10 asks on page 5 with the saved page set to -1, so answering no
						// returns to the top list with hidden labels.
						this.savedSubmenu = -1;
						this.savedLeftLabel = -1;
						this.savedRightLabel = -1;
						this.activeSubmenu = 5;
						this.dialogLines = TextRenderer.wrapText(GameEngine.itemNames[27],
								this.colWidth, GameEngine.SELECTED_TEXT_FONT);
						this.leftLabel = 16;
						this.rightLabel = 17;
						this.updateLayout(false);
						break;
					}
					case 57: {
						// Item 57 does nothing without the property. Otherwise page 20 loads an
						// image chosen by whether the property equals "NO" ignoring case, with
						// yes/no labels, or only a back label for "NO".
						if (((MIDlet) Main.instance).getAppProperty("WAP-LINK") == null) {
							break;
						}
						this.saveState();
						this.selectedIndex = 0;
						this.activeSubmenu = 20;
						this.updateLayout(false);
						try {
							game.display.logo = Image.createImage("/" + (((MIDlet) Main.instance).getAppProperty("WAP-LINK").toUpperCase().equals("NO") ? "No" : "") + "WapLink1.png");
						} catch (Exception ex3) {
						}
						if (!((MIDlet) Main.instance).getAppProperty("WAP-LINK").toUpperCase().equals("NO")) {
							this.rightLabel = 16;
							this.leftLabel = 17;
						} else {
							this.rightLabel = 15;
						}
						break;
					}
					default: {
						// Other items, such as slot entries 103 and up, go straight to
						// handleCommand.
						this.game.handleCommand(items[this.selectedIndex]);
						break;
					}
					}
				}
				// Each finished close resets the text scroll.
				this.scrollOffset = 0;
			}
		}
		if (this.scrollDirection != -1) {
			switch (this.scrollDirection) {
			case 0: {
				this.scrollOffset -= 8;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
				break;
			}
			case 1: {
				if (this.contentHeight > this.viewHeight + this.scrollOffset) {
					this.scrollOffset += 8;
					// Clamps to the overflow, e.g. content 300 and view 200 stop the scroll at
					// 100.
					if (this.scrollOffset > Math.abs(this.viewHeight - this.contentHeight)) {
						this.scrollOffset = Math.abs(this.viewHeight - this.contentHeight);
					}
				}
				break;
			}
			}
		}
		// Each sprite advances one frame per tick.
		if (this.misc != null) {
			this.misc.advanceFrame();
		}
		if (this.rightPointer != null) {
			this.rightPointer.advanceFrame();
		}
		if (cursorSprite != null) {
			cursorSprite.advanceFrame();
		}
		// blinkTick cycles through 0 to 21, then wraps to 0.
		if (blinkTick++ > 20) {
			blinkTick = 0;
		}
		// stats screen reveal timing
		if (activeSubmenu == 6 && timeoutAt != -1L && timeoutAt < System.currentTimeMillis()) {
			activeItemIndex++;
			switch (activeItemIndex) {
			case 10:
			case 50:
				timeoutAt = System.currentTimeMillis() + 300L;
				return;
			case 30:
			case 60:
				timeoutAt = System.currentTimeMillis() + 1000L;
				return;
			case 90:
				timeoutAt = -1L;
				return;
			default:
				timeoutAt = System.currentTimeMillis() + 50L;
				break;
			}
		}
	}
}
