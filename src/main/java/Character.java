/*
 * A game creature whose engage, tryEngage, knockBack and pause calls set its animation, timers and
 * game events. readExtra reads state and doorFlags from the level stream and picks a sprite sheet.
 * onUpdate ends the stun and runs the shield blink. onReset then acts on the current animation id,
 * removing the sprite and reporting the outcome. In doorFlags, bit 0x02 marks a shield and bit
 * 0x04 sends hits straight to animation 5; saveSnapshot and restoreSnapshot keep these bits with
 * removed and facing in a slot entry keyed by linkId.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Character extends Creature {
	
	// ============================================================================================
	// VARIABLES
	// ============================================================================================
	
	// state variables
	public boolean removed = false;
	
	public boolean active =  false;
	/**
	 * Set when a knockback animation (3 or 4) resets; it makes tryEngage fail and isIdle return
	 * false.
	 */
	private boolean finishing =  false;
	
	/**
	 * Counts every tryEngage call that gets past the removed and finishing check, including ones
	 * that are then refused.
	 */
	private byte hitCount = 0;
	private boolean attacking = false;
	private boolean knockedBack = false;
	
	public byte state = -1;
	private byte doorFlags = 0x00;

	// blinking
	private boolean blinking = false;
	public boolean ready = true;

	private boolean strongHit = false;
	public Sprite target = null;
	
	// linked sprite; a type 21 trigger is executed when engaged
	public Sprite attachment = null;

	/**
	 * -1 means no stun is pending; pause arms it only from -1, and onUpdate puts it back to -1.
	 */
	private long stunUntil = -1L; // deadline set by pause()
	private long blinkUntil = -1L; // time ticks for blinking
	
	// direction
	private boolean facingLeft = false;
	public boolean locked = false;

	// ============================================================================================
	// CONSTRUCTOR
	// ============================================================================================
	
	public Character(short row, short col) {
		
		// set sprite type
		super((byte)2, row, col);
		
		// load ghost overlay.
		if (game.ghost == null) {
			// The overlay sprite is shared through game and created only by the first Character
			// built.
			game.ghost = new Sprite(19);
		}
	}

	// ============================================================================================
	// METHODS
	// ============================================================================================
	protected final void readExtra(DataInputStream input, Sprite[] environment) {
		try {
			// States other than 0, 2 and 3 keep whatever animSet the creature already has.
			state = (byte)input.read();
			doorFlags = input.readByte();
			switch (state) {
			case 0:
				animSet = SpriteSheet.acquire(17, 0);
				break;
			case 2:
				animSet = SpriteSheet.acquire(15, 0);
				break;
			case 3:
				animSet = SpriteSheet.acquire(18, 0);
				break;
			default:
				break;
			}
			resetAnim();
			startAnim(0);
		} catch (Exception e) {
			// I/O error
		}
	}

	public final void markVisible() {
		if (isShielded() != true) {
			return;
		}
		blinking = true;
		if (game.viewport.containsSprite(this) != true) {
			game.setFocus(this);
		}
	}
	
	public final boolean isIdle() {
		// An active character still counts as idle when its last successful hit was not strong.
		if (removed == false && finishing == false && attacking == false && knockedBack == false && (active == false || strongHit == false) && locked == false) {
			return true;
		}
		return false;
	}
	
	public final void engage(Sprite source, boolean hit) {

		// mark as engaged.
		active = true;
		target = source;
		// Shielded characters (bit 0x02) are engaged only when hit is true; otherwise active is
		// cleared again.
		if (removed == false && ((doorFlags & 0x02) <= 0 || hit == true)) {
			attacking = true;
			game.dispatchEvent(this, (byte)20);
			ready = false;
			if ((doorFlags & 0x04) > 0) {
				startAnim(5);
				game.dispatchEvent(this, (byte)1);
			} else {

				// Animation 1 plays when the source is to the left, e.g. source posX 10 against
				// posX 20, and animation 8 otherwise.
				startAnim(source.posX < posX ? 1 : 8);
	
				// execute the attached trigger once
				if (attachment != null && attachment.type == 21) {
					Trigger t;
					if ((t = (Trigger)attachment).done != true) {
						t.execute(source);
					}
				}
				
				// set face position
				facingLeft = source.posX > posX;
				
				// set timer
				deadline = new long[1];
				deadline[0] = 0L;
				
				// autofocus
				if (game.viewport.containsSprite(this) != true) {
					game.setFocus(this);
				}
			}
		} else {
			active = false;
		}
	}
	
	public final void pause(Sprite source) {
		if (stunUntil != -1) {
			return;
		}
		// The stun lasts 3000 ms; a pause during it is ignored and keeps the first target.
		stunUntil = System.currentTimeMillis() + 3000L;
		target = source;
		ready = false;
	}
	
	public final void knockBack(Sprite source) {
		// State 2 ignores knockback entirely.
		switch (state) {
		case 2:
			return;
		default:
			break;
		}
		ready = false;
		target = source;
		
		startAnim(source.posX < posX ? 3 : 4);
		
		// set timer
		deadline = new long[1];
		deadline[0] = 0L;
		
		knockedBack = true;
		game.dispatchEvent(this, (byte)25);
		
		// With bit 0x04 set, animation 5 replaces the 3 or 4 started above, after event 25 has
		// gone out.
		if ((doorFlags & 0x04) > 0) {
			startAnim(5);
			game.dispatchEvent(this, (byte)1);
		}
	}
	
	public final boolean tryEngage(Sprite source, boolean hit) {
		if (removed == true || finishing == true) {
			return false;
		}
		target = source;
		++hitCount;
			switch (state) {
			case 0:
				// A shielded state-0 character refuses the first hit; the second hit falls through
				// and succeeds.
				if (isShielded() == true && hitCount < 2) {
					game.dispatchEvent(this, (byte)22);
					return false;
				}
				break;
			case 2:
				// Trace: first call gives hitCount 1, event 22 and false; the second reaches 2,
				// resets to 0 and returns true without starting an animation.
				if (hitCount == 2) {
					hitCount = 0;
					return true;
				} else {
					game.dispatchEvent(this, (byte)22);
					return false;
				}
			default:
				break;
			}
		// attack succeeds
		strongHit = hit;
		ready = false;
		if ((doorFlags & 0x04) > 0) {
			startAnim(5);
			game.dispatchEvent(this, (byte)1);
		} else {
			startAnim(source.posX < posX ? 1 : 8);
			// set timer
			deadline = new long[1];
			deadline[0] = 0L;
			active = true;
		}
		return true;
	}
	
	public final boolean isShielded() {
		if ((doorFlags & 0x02) > 0) {
			return true;
		}
		return false;
	}
	
	public final boolean isAirborne() {
		// True while a stun is pending or animation 5 is playing.
		if (stunUntil != -1L || animId == 5) {
			return true;
		}
		return false;
	}
	
	public final void onUpdate() {
		
		// advance the character's state
		advanceFrame();

		
		// check if the pause has expired
		if (stunUntil != -1L && stunUntil < System.currentTimeMillis()) {
			stunUntil = -1L;
			
			startAnim(5);
			SoundPlayer.playClip(3, 1);
			game.dispatchEvent(this, (byte)1);
		}
		
		// check shield timer and focus
		if (game.focus == this  && blinking == true && game.viewport.containsSprite(this)) {
			if (blinkUntil == -1L) {
				blinkUntil = System.currentTimeMillis() + 500L;
			} else if (blinkUntil < System.currentTimeMillis()) {
				if (isShielded() == true) {
					blinkUntil = System.currentTimeMillis() + 500L;
					// Clearing 0x02 here makes the next expiry find no shield, so the shield shows
					// for one more 500 ms step, then blinking stops and focus returns to the
					// selected member of group 2.
					doorFlags ^= 0x02;
				} else { // character has no shields, disable blink
					game.setFocus(game.groupsByKind[2][game.selected]);
					blinking = false;
				}
			}
		}
	}
	
	public final void onReset() {

		switch (animId) {
		case 1:
		case 8:
			game.setFocus(game.groupsByKind[2][game.selected]);
			if (attacking == false) {
				// Skipped when engage set attacking; otherwise event 21 if never hit, 24 after a
				// strong hit, else 23.
				game.dispatchEvent(this, (byte)((hitCount > 0) ? ((strongHit == true) ? 24 : 23) : 21));
			}
			removed = true;
			active = false;
			break;
		case 3:
		case 4:
			if (isShielded() != true) {
				game.dispatchEvent(this, (byte)((hitCount > 0) ? 23 : 22));
			}
			// No break here: knockback falls into case 5, so the sprite is removed as well.
			finishing = true;
		case 5:
			game.removeSprite(this, (byte)0);
			break;
		}

		// notify the first matching monster when a trigger is attached
		if (attachment != null && attachment.type == 21) {
			int index;
			// Runs whatever the animId; only the first monster of type 8 with monsterType 8 gets
			// state 45.
			for (index = 0; index < game.groupSizes[1]; ++index) {
				if (game.groupsByKind[1][index].type == 8 && ((Monster)game.groupsByKind[1][index]).monsterType == 8) {
					((Monster)game.groupsByKind[1][index]).onStateChange((byte)45);
					break;
				}				
			}
		}
	}
	
	public final void onPaint(Graphics g) {
		paint(0, 0);
		// Overlays are drawn only during animation 0.
		if (animId != 0) {
			return;
		}
		
		// show ghost overlay
		if ((doorFlags & 0x02) > 0) {
			game.ghost.setAnim(0, 0);
			game.ghost.paint(this.posX, this.posY);
		}
		if ((doorFlags & 0x04) > 0) {
			game.ghost.setAnim(0, 1);
			game.ghost.paint(this.posX, this.posY);
		}
		// The stun overlay is hidden while the shield is blinking.
		if (blinking != true && stunUntil != -1L) {
			game.ghost.setAnim(0, 2);
			game.ghost.paint(this.posX, this.posY);
		}
	}
	
	public final boolean saveSnapshot(int coordinate, Trigger t) {
		// stores this creature's state in the slot table
		game.slotTable[coordinate] = new short[2];
		game.slotTable[coordinate][0] = linkId;
		// Packs bit 8 as removed, bit 9 as facing left and the low byte as doorFlags; removed, facing
		// left and flag 0x04 give 0x304.
		game.slotTable[coordinate][1] = (short)((removed ? 256 : 0) | (facingLeft ? 512 : 0) | doorFlags);
		return true;
	}
	
	public final void restoreSnapshot(int id) {
		if (game.slotTable[id][0] != linkId) {
			return;
		}
		// The byte cast keeps only the low 8 bits, so the removed and facing bits stay out of
		// doorFlags.
		doorFlags = (byte)game.slotTable[id][1];
		removed = (game.slotTable[id][1] & 256) > 0;
		facingLeft = (game.slotTable[id][1] & 512) > 0;
		if (removed) {
			// A removed character restarts in animation 9 when it faces left, and in 2 otherwise.
			startAnim((facingLeft) ? 9 : 2);
		}
	}
}
