/*
 * A full-screen canvas that draws whatever game.phase selects: a splash with an optional centred
 * logo, the menu screen, the scrolling play view with its sprite groups, HUD and message box, or a
 * loading progress bar, with an optional fade overlay on top. Key presses and releases go straight
 * to the game, so setGame must be called before the first paint or key event. The static g and
 * instance fields expose the current Graphics and canvas to other classes, and paint refreshes g
 * on every call. fade drives repaints synchronously, and each paint advances the fade by one step.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas 
{
	private GameEngine game = null;
	public static Graphics g = null;
	public static GameCanvas instance = null;
	/**
	 * Fifteen 16x16 black ARGB tiles, one per fade step, filled by initFadeTable from nearly
	 * opaque to nearly clear.
	 */
	private static int[][] fadeFrames = new int[15][256];
	private static boolean fadeInProgress;
	private static boolean fadeOutProgress;
	/**
	 * Current fade step: 0 paints solid black and 1..15 paint tile fadeIndex-1; the fade ends when
	 * the value leaves that range.
	 */
	private static byte fadeIndex;
	/**
	 * Both maps are indexed by a character's kind, 0 to 5, and give the panel frame for its
	 * portrait and for the selected character's detail icon.
	 */
	private static final byte[] COMPONENT_MAP = new byte[]{0, 1, 2, 2, 3, 4};
	private static final byte[] DETAIL_MAP = new byte[]{0, 1, 3, 2, 0, 2};
	private boolean hudPending = false;
	public Image logo = null;

	public final void setGame(GameEngine game) {
		this.game = game;
	}

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		// Projectile.limit takes the screen width, read after full-screen mode is set because that
		// mode can change the width.
		Projectile.limit = (short)getWidth();

		try {
			Image.createImage("/xing.png");
			Image.createImage("/on.png");
			Image.createImage("/yes.png");
			Image.createImage("/er.png");
			Image.createImage("/ba.png");
			Image.createImage("/four.png");
			Image.createImage("/six.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		initFadeTable();
	}

	public final void keyPressed(int keyCode) {
		this.game.onKeyPressed(keyCode, -100000);
	}

	public final void keyReleased(int keyCode) {
		this.game.onKeyReleased(keyCode, -100000);
	}

	public final void paint(Graphics gfx) {
		// The Graphics is shared with TextRenderer and other drawers through statics. Any
		// translation left on it is cleared, so the camera translate below starts from the screen
		// origin.
		g = gfx;
		TextRenderer.graphics = gfx;
		int clipx = g.getTranslateX();
		int clipy = g.getTranslateY();
		if(clipx != 0 || clipy != 0) {
		    g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
		int i;
		switch (this.game.phase) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 15:
			g = gfx;
			switch (this.game.phase) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				break;

			case 1:
			case 2:
			case 3:
			case 15:
				// Phase 3 gets a black background, the other splash phases white; logo is centred on
				// it when present.
				int background = this.game.phase == 3 ? 0 : 16777215;
				g.setColor(background);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				int set = 0;
				if(this.logo != null){
					set = (this.getHeight() - this.logo.getHeight()) / 2;

					if(set < 0) {
						set = 0;
					}

					g.drawImage(this.logo, (this.getWidth() - this.logo.getWidth()) / 2, set, 20);
				}
				break;
			}
			break;
		case 4:
		case 5:
		case 7:
		case 8:
		case 10:
		case 11:
		case 14:
			// Menu phases hand the whole frame to menuScreen.
			this.game.menuScreen.paint(g);
			break;
		case 9:
			// While a dialog is open, the end image and message box replace the play view.
			if (this.game.dialogOpen) {
				this.drawLoading(g);
				break;
			}

			g = gfx;
			// vertical offset that centres a map shorter than the screen
			i = 0;
			// rows << 4 is the map height at 16 pixels per row; with 10 rows on a 208-pixel
			// screen, i = (208 - 160) / 2 = 24.
			if (this.game.viewport.rows << 4 < this.getHeight()) {
				i = (this.getHeight() - (this.game.viewport.rows << 4)) / 2;
			}

			// From here drawing uses map coordinates, shifted by the camera and game.frame; the
			// matching translate further down undoes this.
			g.translate(-this.game.viewport.cameraX, -(this.game.viewport.cameraY - i + this.game.frame));
			this.game.viewport.paint(g);

			// Groups are drawn back to front, and a sprite is drawn only when the 1 bit of its
			// groupStatus is set. The order is group 6 type 22, then the rest of group 6, then
			// group 0 type 26, the listed group-0 types, group 3, and finally group-0 type 1 above
			// all of these.
			for(int idx = 0; idx < this.game.groupSizes[6]; ++idx) {
				Sprite sprite;
				if((sprite = this.game.groupsByKind[6][idx]).type == 22 && (this.game.groupStatus[6][idx] & 1) > 0) {
					sprite.onPaint(g);
				}
			}

			for(int idx = 0; idx < this.game.groupSizes[6]; ++idx) {
				Sprite sprite;
				if((sprite = this.game.groupsByKind[6][idx]).type != 22 && (this.game.groupStatus[6][idx] & 1) > 0) {
					sprite.onPaint(g);
				}
			}

			for(int idx = 0; idx < this.game.groupSizes[0]; ++idx) {
				Sprite sprite;
				if((sprite = this.game.groupsByKind[0][idx]).type == 26 && (this.game.groupStatus[0][idx] & 1) > 0) {
					sprite.onPaint(g);
				}
			}

			for(int idx = 0; idx < this.game.groupSizes[0]; ++idx) {
				Sprite sprite;
				if(((sprite = this.game.groupsByKind[0][idx]).type == 17 || sprite.type == 15 || sprite.type == 45 || sprite.type == 10 || sprite.type == 2 || sprite.type == 44 || sprite.type == 14 || sprite.type == 20) && (this.game.groupStatus[0][idx] & 1) > 0) {
					sprite.onPaint(g);
				}
			}

			for(int idx = 0; idx < this.game.groupSizes[3]; ++idx) {
				Sprite sprite = this.game.groupsByKind[3][idx];
				if((this.game.groupStatus[3][idx] & 1) > 0) {
					sprite.onPaint(g);
				}
			}

			for(int idx = 0; idx < this.game.groupSizes[0]; ++idx) {
				Sprite sprite;
				if((sprite = this.game.groupsByKind[0][idx]).type == 1 && (this.game.groupStatus[0][idx] & 1) > 0) {
					sprite.onPaint(g);
				}
			}

			// Group 1 ignores status bits; a sprite is drawn only when the viewport reports an
			// overlap with it.
			for(int idx = 0; idx < this.game.groupSizes[1]; ++idx) {
				Sprite sprite = this.game.groupsByKind[1][idx];
				if(this.game.viewport.collidesWith(sprite)) {
					sprite.onPaint(g);
				}
			}

			// Seated characters are skipped, and the selected one is held back and drawn last,
			// above the others.
			for(int creatureA = 0; creatureA < this.game.groupSizes[2]; ++creatureA) {
				if(creatureA != this.game.selected && !((PlayerCharacter)this.game.groupsByKind[2][creatureA]).isSeated()) {
					this.game.groupsByKind[2][creatureA].onPaint(g);
				}
			}

			try {
				if(this.game.selected != -1 && !((PlayerCharacter)this.game.groupsByKind[2][this.game.selected]).isSeated()) {
					this.game.groupsByKind[2][this.game.selected].onPaint(g);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			for(int idx = 0; idx < this.game.groupSizes[5]; ++idx) {
				this.game.groupsByKind[5][idx].onPaint(g);
			}

			// Group 4 is clipped to the camera view and drawn from its last entry to its first, so
			// lower indices end up on top.
			g.setClip(this.game.viewport.cameraX, this.game.viewport.cameraY, this.game.viewport.viewWidth, this.game.viewport.viewHeight);
			int layerIdx = this.game.groupSizes[4] - 1;

			int objIndex;
			while(layerIdx >= 0) {
				if((this.game.groupStatus[4][layerIdx] & 1) > 0) {
					this.game.groupsByKind[4][layerIdx].onPaint(g);
				}

				--layerIdx;
			}

			if(this.game.selected != -1 && this.game.groupsByKind[2][this.game.selected] != null && ((PlayerCharacter)this.game.groupsByKind[2][this.game.selected]).engaged) {
				((PlayerCharacter)this.game.groupsByKind[2][this.game.selected]).showActionIcons();
			}

			// Effects are drawn around the selected character, clipped to a 100x120 box that
			// reaches 100 pixels above its position and 20 below.
			if(this.game.stage != 0 && this.game.selected != -1) {
				Sprite current = (PlayerCharacter)this.game.groupsByKind[2][this.game.selected];
				g.setClip(current.posX - 50, current.posY - 100, 100, 120);

				for(objIndex = 0; objIndex < this.game.effects.length; ++objIndex) {
					this.game.effects[objIndex].paint(current.posX, current.posY);
				}
			}

			// Returns to screen coordinates for the message box or HUD.
			g.translate(this.game.viewport.cameraX, this.game.viewport.cameraY - i + this.game.frame);
			if(this.game.messageLines != null) {
				this.drawMessageBox();
			} else {
				this.hudPending = true;

				int boxData;
				g = gfx;
				if(this.hudPending) {
					this.hudPending = false;
					// HUD portraits are laid out right to left. i starts at the screen width and
					// drops by each portrait's width (bits 8-15 of its box data) plus 2, and the
					// portrait is then drawn at y 2.
					i = this.getWidth();
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					int idx = 0;

					do {
						if(idx >= this.game.groupSizes[2]) {
							// After the last portrait, the corner counter shows extraBonus when
							// the selected character's kind is 2, otherwise bonusCount.
							this.game.panel.setAnim(11, ((PlayerCharacter)this.game.groupsByKind[2][this.game.selected]).kind == 2 ? this.game.extraBonus : this.game.bonusCount);
							this.game.panel.paint(this.getWidth() - 17, this.getHeight() - 20);
							if(this.game.mode == 5) {
								// In mode 5, lives is shown as minutes and seconds; 125 becomes
								// 2:05.
								TextRenderer.drawAligned(0, (new StringBuffer()).append("").append(this.game.lives / 60).append(":").append(this.game.lives % 60 < 10?"0":"").append(this.game.lives % 60).toString(), 5, 5, 20);
							}

							this.game.panel.setAnim(17, 0);
							this.game.panel.paint(5, this.getHeight() - 2);
							break;
						}

						PlayerCharacter character = (PlayerCharacter)this.game.groupsByKind[2][idx];
						boxData = 0;
						if(idx == this.game.selected) {
							boxData = this.game.selector.getBoxData();
						} else {
							this.game.panel.setAnim(14, COMPONENT_MAP[character.kind]);
							boxData = this.game.panel.getBoxData();
						}

						objIndex = 65280;
						objIndex &= boxData;
						objIndex >>= 8;
						i -= objIndex + 1 + 1;
						if(idx == this.game.selected) {
							this.game.selector.paint(i, 2);
						} else {
							this.game.panel.paint(i, 2);
						}

						// The bar spans the inner width scaled by health (extraFlags) / maxHealth with
						// integer percent steps; width 40, max 80, value 40 gives 36*100/80=45,
						// 45*40/100=18.
						int barWidth = (objIndex - 2 - 2) * 100 / character.maxHealth * character.extraFlags / 100;
						g.setClip(i + 1, 37, objIndex - 1 - 1, 3);
						g.setColor(0);
						g.fillRect(i + 1, 37, objIndex - 1 - 1, 3);
						g.setColor(16711680);
						g.fillRect(i + 1 + 1, 38, barWidth, 1);
						g.setClip(0, 0, this.getWidth(), this.getHeight());
						if(idx == this.game.selected) {
							this.game.panel.setAnim(12, DETAIL_MAP[character.kind]);
							this.game.panel.paint(this.getWidth() - 4, this.getHeight() - 4);
						}

						++idx;
					} while(true);
				}
			}

			// While animCounter runs, even counts white out the whole screen, so the screen
			// flashes on alternate paints.
			if(this.game.animCounter != -1 && this.game.animCounter % 2 == 0) {
				gfx.setColor(16777215);
				gfx.setClip(0, 0, this.getWidth(), this.getHeight());
				gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
			}
			break;
		case 12:
			// Phase 12 falls through to the break after drawing the loading screen.
			this.drawLoading(g);
		case 6:
		case 13:
		default:
			break;
		}

		// The fade overlay is tiled over the screen in 16x16 blocks from the right and bottom
		// edges; tiles that would start past the top or left edge are drawn at it instead, as
		// drawRGB may not reach outside the screen.
		if(fadeInProgress || fadeOutProgress) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			if(fadeIndex == 0) {
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
			} else {
				for(i = this.getHeight() - 16; i > -16; i -= 16) {
					for(int x = this.getWidth() - 16; x > -16; x -= 16) {
						g.drawRGB(fadeFrames[fadeIndex - 1], 0, 16, Math.max(x, 0), Math.max(i, 0), 16, 16, true);
					}
				}
			}

			// Fade-in counts up from 0, so the first frame is solid black and the overlay thins
			// until step 16 ends it. Fade-out counts down from 15 to black at 0 and ends at -1.
			fadeIndex = (byte)(fadeIndex + (fadeInProgress?1:-1));
			if(fadeIndex >= 16 || fadeIndex < 0) {
				fadeInProgress = false;
				fadeOutProgress = false;
			}
		}

		if (game.phase == 13) {
			int width = this.getWidth() - 20;
			int height = 8;
			int filled = 0;
			// The bar has two halves. While rows or objects are still pending, the first half
			// fills with their progress in 37023. After that the first half is full and the second
			// fills with sprite sets and images in 61695.
			if (game.rowsToLoad > game.rowsLoaded || game.objectsToLoad > game.objectsLoaded) {
				if(game.rowsToLoad > 0) {
					if(game.rowsToLoad == game.rowsLoaded) {
						filled = width / 2;
					} else {
						// Scaled through percent to stay in integer range; width 200 with rowsLoaded 3
						// of rowsToLoad 4 gives 100*100/4*3/100=75.
						filled = width / 2 * 100 / game.rowsToLoad * game.rowsLoaded / 100;
					}
				}

				if(game.objectsToLoad > 0) {
					filled += width / 2 * 100 / game.objectsToLoad * game.objectsLoaded / 100;
				}

				i = 37023;
			} else {
				if (SpriteSheet.count == game.setsLoaded) {
					filled = width / 2;
				} else {
					filled = width / 2 * 100 / SpriteSheet.count * game.setsLoaded / 100;
				}

				if(game.imagesLoaded > 0) {
					filled += width / 2 * 100 / SpriteSheet.imageRefs.length * game.imagesLoaded / 100;
				}

				i = 61695;
			}

			// The fill is capped at the inner width so it stays inside the frame drawn below.
			if(filled > width) {
				filled = width;
			}

			g.setColor(0);
			// The frame is width + 4 wide at x 8, and the fill sits 2 pixels inside it.
			g.fillRect(8, this.getHeight() - 35, width + 4, height);
			g.setColor(61695);
			g.drawRect(8, this.getHeight() - 35, width + 4 - 1, height - 1);
			g.setColor(i);
			g.fillRect(8 + 2, this.getHeight() - 35 + 2, filled, height - 4);
		}

	}

    private static void initFadeTable()
    {
        for (int i = 1; i < 16; i++)
        {
            // Subtraction binds before the shifts, so step i gets alpha (16 - i) * 16 over black:
            // 240 for i = 1 and 16 for i = 15.
            int alpha = 16 - i << 4 << 24;
            for (int j = 0; j < fadeFrames[i - 1].length; j++)
            {
                fadeFrames[i - 1][j] = alpha;
            }
        }

    }

    /**
     * Blocks the caller for 16 repaints spaced 30 ms apart, each advancing the overlay one step.
     * Fade-in adds one more repaint so the last frame is drawn without the overlay, and in phase 3
     * it then loads the sound clips.
     */
    public final void fade(boolean fadeIn)
    {
        if (fadeIn)
        {
            fadeInProgress = true;
            fadeOutProgress = false;
            fadeIndex = 0;
        } else
        {
            fadeOutProgress = true;
            fadeInProgress = false;
            fadeIndex = 15;
        }
        for (int i = 0; i < 16; i++)
        {
            repaintAll();
            try {
				Thread.sleep(30);
			} catch (Exception e) {
			}
        }
        if (fadeIn)
        {
            repaintAll();
        }
        if (game.phase == 3 && fadeIn)
        {
            SoundPlayer.loadClips();
        }
    }

    /**
     * serviceRepaints makes the queued paint finish before returning, which keeps each fade step
     * in time with the sleeps in fade.
     */
    private static void repaintAll()
    {
        ((Canvas) (instance)).repaint();
        ((Canvas) (instance)).serviceRepaints();
    }
    
    /**
     * drawMessageBox paints through the static g, which is this same Graphics during paint, and
     * changes its clip, so the clip is saved here and restored afterwards.
     */
    private void drawLoading(Graphics graphics)
    {
    	graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(game.endImage, (getWidth() - game.endImage.getWidth()) / 2, (getHeight() - game.endImage.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);
        int[] clip = {
            graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()
        };
        drawMessageBox();
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private void drawMessageBox()
    {
    	if(game.messageLines == null) {
            return;
        } else {
            // The box is 20 pixels narrower than the screen and 63 tall at (10, 10), filled with
            // lines alternating between two colours.
            int boxWidth = getWidth() - 10 - 10;
            g.setClip(0, 0, getWidth(), getHeight());
            for (int row = 0; row < 60 + 3; row++)
            {
                g.setColor(row % 2 != 0 ? 604999 : 72746);
                g.drawLine(10, row + 10, 10 + boxWidth, row + 10);
            }

            g.setColor(3538936);
            g.drawRoundRect(10, 10, boxWidth - 1, 60 + 3 - 1, 3, 3);
            // On the first page, when there is a hint sprite, it is drawn at the left and the text
            // shifts 40 pixels right.
            if (game.pageIndex == 0 && game.hintSprite != null)
            {
                game.hintSprite.paint(10 + 20, 10 + 40);
            }
            g.setClip(10, 10, boxWidth - 1, 60 + 3 - 1);
            TextRenderer.setColors(GameEngine.SUB_FONT, GameEngine.DEFAULT_FONT);
            int line = 0;
            do
            {
                if (line >= game.linesPerPage || game.pageIndex * game.linesPerPage + line >= game.messageLines.length || line * (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2) > 60 - 7)
                {
                    break;
                }
                TextRenderer.drawText(game.messageLines[game.pageIndex * game.linesPerPage + line], 10 + 3 + (game.pageIndex == 0 && game.hintSprite != null ? 40 : 0), 10 + 5 + line * (TextRenderer.getFontHeight(GameEngine.SUB_FONT) + 2), 20);
                line++;
            } while (true);
            String leftLabel, rightLabel;
            // Softkey labels come from itemNames 48 and 49 while a choice is open, otherwise from
            // 0 and 19.
            if (game.choiceOpen){
                leftLabel = GameEngine.itemNames[48];
                rightLabel = GameEngine.itemNames[49];
            }else{
                leftLabel = GameEngine.itemNames[0];
                rightLabel = GameEngine.itemNames[19];
            }

            // With closeLocked, the right label is neither drawn here nor passed to drawSoftkeys.
            if (!game.closeLocked)
            { 
                TextRenderer.drawAligned(0, rightLabel, GameCanvas.instance.getWidth() - TextRenderer.getTextWidth(0, rightLabel) - 1, GameCanvas.instance.getHeight() - TextRenderer.getFontHeight(0) - 1, 20);
            }
            MenuScreen.drawSoftkeys(g, false, leftLabel, game.closeLocked ? "" : rightLabel, false, true);
            
        }        
    }

    protected final void hideNotify()
    {
        // If the canvas is hidden during play with no menu open, the selected character's combat
        // flags are cleared, menu screen 1 opens and the phase becomes 8, which paint renders
        // through menuScreen. In every phase, the game is then marked hidden and sound stops.
        if (game.menuScreen == null && game.phase == 9)
        {
            if (game.selected != -1 && game.groupsByKind != null && game.groupsByKind[2][game.selected] != null)
            {
                ((PlayerCharacter)game.groupsByKind[2][game.selected]).clearCombatFlags();
            }
            game.menuScreen = new MenuScreen((byte)1);
            game.phase = 8;
        }
        GameEngine.hidden = true;
        SoundPlayer.stopClip();
    }

    protected final void showNotify()
    {
        GameEngine.hidden = false;
        // Clip 0 restarts only once clips are loaded, in phases above 5 other than phase 12.
        if (SoundPlayer.loaded && game.phase > 5 && game.phase != 12)
        {
            SoundPlayer.playClip(0, -1);
        }
    }

}
