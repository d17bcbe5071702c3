/*
 * Drives a patrolling actor set up from level data: readExtra picks its sheet, layer, facing and
 * mode. In mode 1, onUpdate walks it left (flag 1) or right (flag 2) by velocityX until a
 * placement probe or a trigger stops it, and then it turns around or waits. Hits arrive through
 * onAttach, and onReset chooses what follows the hit animation: idle, a renewed charge, or death,
 * which onUpdate reports as event 9 three seconds later. attackTarget starts a busy charge toward
 * the selected player. extraFlags serves as health, and saveSnapshot and restoreSnapshot keep
 * position, health and removal in a shared slot table.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
	private byte variant = -1;
	private byte mode = -1;
	private boolean noSidekick = false;
	/**
	 * Trigger of type 10 met during the walk; it is ticked once when first grabbed and cleared
	 * when the probe strip finds no kind-21 sprites.
	 */
	private Trigger grabbed = null;
	public boolean busy = false;
	public boolean finished = false;
	public boolean removed = false;
	private Sprite sidekick = null;
	/**
	 * True while the mode-1 walk runs; pauses, hits and kind-0 contact while charging all clear
	 * it.
	 */
	private boolean airborne = false;
	/**
	 * Wall-clock deadline in milliseconds for a trigger-imposed pause, or -1 when not pausing.
	 */
	private long pauseUntil = -1L;
	private short targetX = -1;

	/**
	 * Starts facing right (flag 2) with 1 health and a step of 2 pixels per update.
	 */
	public Hero(short x, short y) {
		super((byte)28, x, y);
		this.helper.startAnim(0);
		this.setFlag(2);
		this.collidable = false;
		this.extraFlags = (byte)1;
		this.velocityX = 2;
	}

	/**
	 * Reads four bytes in order: the sheet variant (the sheet index is variant + 12), then layer
	 * bits, then the transform, then the mode. In the layer bits, bit 0 picks layer 2 over 3 and
	 * turns the hero to face left, and bit 1 suppresses the sidekick. Mode 0 starts idle in
	 * animation 5; mode 1 starts walking in animation 0, with a sprite 67 sidekick unless it is
	 * suppressed.
	 */
	protected final void readExtra(DataInputStream input, Sprite[] sprites) {
		try {
			this.variant = (byte)input.read();
			this.resetAnim();
			byte layerFlags;
			this.layer = ((layerFlags = (byte)input.read()) & 1) > 0 ? (byte)2 : (byte)3;
			this.noSidekick = (layerFlags & 2) > 0;
			this.transform = layerFlags = (byte)input.read();
			this.sheetVariant = layerFlags;
			this.mode = (byte)input.read();
			if (this.mode == (byte)1) {
				this.airborne = true;
			}

			// layerFlags now holds the transform byte, so acquire is given the transform as the
			// sheet variant.
			this.animSet = SpriteSheet.acquire(this.variant + 12, layerFlags);
			if (this.layer == 2) {
				this.clearFlag(2);
				this.setFlag(1);
			}

			switch (this.mode) {
			case 0:
				this.startAnim(5);
				break;
			case 1:
				this.startAnim(0);
			}

			if (!this.noSidekick && this.airborne) {
				this.sidekick = new Sprite(67);
				this.sidekick.startAnim(0);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Replaces the slot with a fresh five-element array whose last element stays 0; the result is
	 * always true.
	 */
	public final boolean saveSnapshot(int slot, Trigger trigger) {
		Sprite.game.slotTable[slot] = new short[5];
		Sprite.game.slotTable[slot][0] = this.linkId;
		Sprite.game.slotTable[slot][1] = this.posX;
		Sprite.game.slotTable[slot][2] = this.posY;
		// Health is stored in the low byte and 256 marks removal; restoreSnapshot decodes the same
		// layout.
		Sprite.game.slotTable[slot][3] = (short)(this.extraFlags + (this.removed ? 256 : 0));
		return true;
	}

	/**
	 * A slot written under a different linkId is ignored, so only the hero that saved it is
	 * restored; a set 256 bit replays kill().
	 */
	public final void restoreSnapshot(int slot) {
		if (Sprite.game.slotTable[slot][0] != this.linkId) {
			return;
		}
		this.posX = Sprite.game.slotTable[slot][1];
		this.posY = Sprite.game.slotTable[slot][2];
		this.extraFlags = (short)(Sprite.game.slotTable[slot][3] & 255);
		if ((Sprite.game.slotTable[slot][3] & 256) > 0) {
			this.kill();
		}
	}

	/**
	 * Paints only when finished with a sidekick, or after removal; a sidekick, when present, is
	 * drawn in place of the hero at (-2, -5) from its position, on the hero's layer.
	 */
	public final void onPaint(Graphics graphics) {
		if ((this.finished && this.sidekick != null) || this.removed) {
			if (this.sidekick != null) {
				this.sidekick.layer = this.layer;
				this.sidekick.paint(this.posX - 2, this.posY - 5);
				return;
			}

			this.helper.paint(this.posX - 2, this.posY - 5);
			this.paint(-2, -5);
		}
	}

	/**
	 * Clamps each axis to the range from 0 to the viewport size; for example, posX 3 with dx -5
	 * gives -2, which is clamped to 0. Event 0 is reported only when the clamped position actually
	 * changed.
	 */
	public final void onMove(int dx, int dy) {
		short oldX = this.posX;
		short oldY = this.posY;
		this.posX = (short)(this.posX + dx);
		if (this.posX < 0) {
			this.posX = (short)0;
		} else if (this.posX > GameEngine.instance.viewport.pixelWidth) {
			this.posX = GameEngine.instance.viewport.pixelWidth;
		}

		this.posY = (short)(this.posY + dy);
		if (this.posY < 0) {
			this.posY = (short)0;
		} else if (this.posY > GameEngine.instance.viewport.pixelHeight) {
			this.posY = GameEngine.instance.viewport.pixelHeight;
		}

		if (this.posX != oldX || this.posY != oldY) {
			GameEngine.instance.onSpriteEvent(this, (byte)0);
		}

	}

	/**
	 * In animation 4 it waits for the deadline set by onReset, then reports event 9 once;
	 * resetting elapsedTicks to -1 stops the event from repeating.
	 */
	public final void onUpdate() {
		this.advanceFrame();
		if (this.animId == 4) {
			if (this.elapsedTicks != -1L && this.elapsedTicks < System.currentTimeMillis()) {
				this.elapsedTicks = -1L;
				Sprite.game.onSpriteEvent(this, (byte)9);
			}

		} else {
			if (this.sidekick != null) {
				this.sidekick.advanceFrame();
			}

			if (!Sprite.game.suppressInput) {
				// collision box packed as x offset, y offset, width, height bytes
				int box = this.getBoxData();
				// Offsets are signed bytes and sizes are unsigned, so box 0xFE0A1020 gives an x
				// offset of -2, a y offset of 10, width 16 and height 32.
				int boxX = this.posX + (byte)(box >> 24);
				int boxY = this.posY + (byte)((box >> 16) & 255);
				int boxWidth = (box >> 8) & 255;
				int boxHeight = box & 255;
				switch (this.mode) {
				case 1:
					if (this.airborne) {
						boolean blocked = false;
						int pause = 0;
						int found;
						if (this.hasFlag(1)) {
							// Steps left only when canPlaceAt accepts the box shifted by velocityX
							// and rejects a 2-pixel-wide column of it 2 pixels lower; otherwise
							// the walk is blocked.
							if (GameEngine.instance.canPlaceAt(this, boxX - this.velocityX, boxY, boxWidth, boxHeight, true)
									&& !GameEngine.instance.canPlaceAt(this, boxX - this.velocityX, boxY + 2, 2, boxHeight, true)) {
								// When not charging, the first kind-21 sprite within 5 pixels
								// ahead whose canTrigger accepts the hero stops it for counter *
								// 250 ms; for example, counter 4 gives a 1000 ms pause.
								if (!this.busy) {
									found = Sprite.game.collectSprites(this.posX - 5, boxY, 5, boxHeight, (byte)21);
									Sprite[] nearby = Sprite.game.nearby;
									if (found > 0) {
										for(int n = 0; n < found; ++n) {
											if (((Trigger)nearby[n]).canTrigger(this)) {
												blocked = true;
												pause = ((Trigger)nearby[n]).counter * 250;
												break;
											}

											if (this.grabbed == null && ((Trigger)nearby[n]).triggerType == 10) {
												this.grabbed = (Trigger)nearby[n];
												((Trigger)nearby[n]).tick(this);
											}
										}
									} else if (this.grabbed != null) {
										this.grabbed = null;
									}
								} else {
									// While charging, any kind-0 sprite within 10 pixels ahead
									// ends the walk with event 1; the break leaves the switch, so
									// this update skips the pause check.
									found = Sprite.game.collectSprites(this.posX - 10, boxY, 10, boxHeight, (byte)0);
									if (found > 0) {
										this.airborne = false;
										Sprite.game.onSpriteEvent(this, (byte)1);
										break;
									}
								}

								if (!blocked) {
									this.onMove(-this.velocityX, 0);
								}
							} else {
								blocked = true;
							}

							// A pause stops the hero in idle animation 5, and it turns when the
							// pause expires; a block without a pause turns it around at once.
							if (blocked) {
								if (pause > 0) {
									this.pauseUntil = System.currentTimeMillis() + (long)pause;
									this.airborne = false;
									this.startAnim(5);
								} else {
									this.clearFlag(1);
									this.setFlag(2);
								}
							}
						} else if (this.hasFlag(2)) {
							// Mirrors the leftward case but probes further right: 10 pixels past
							// the step, and a column just beyond the box's right edge, 3 pixels
							// lower.
							if (GameEngine.instance.canPlaceAt(this, boxX + this.velocityX + 10, boxY, boxWidth, boxHeight, true)
									&& !GameEngine.instance.canPlaceAt(this, boxX + boxWidth + this.velocityX + 5, boxY + 3, 2, boxHeight, true)) {
								if (!this.busy) {
									found = Sprite.game.collectSprites(this.posX, boxY, 5, boxHeight, (byte)21);
									Sprite[] nearby = Sprite.game.nearby;
									if (found > 0) {
										for(int n = 0; n < found; ++n) {
											if (((Trigger)nearby[n]).canTrigger(this)) {
												blocked = true;
												pause = ((Trigger)nearby[n]).counter * 250;
												break;
											}

											if (this.grabbed == null && ((Trigger)nearby[n]).triggerType == 10) {
												this.grabbed = (Trigger)nearby[n];
												((Trigger)nearby[n]).tick(this);
											}
										}
									} else if (this.grabbed != null) {
										this.grabbed = null;
									}
								} else {
									found = Sprite.game.collectSprites(this.posX, boxY, 10, boxHeight, (byte)0);
									if (found > 0) {
										this.airborne = false;
										Sprite.game.onSpriteEvent(this, (byte)1);
										break;
									}
								}

								if (!blocked) {
									this.onMove(this.velocityX, 0);
								}
							} else {
								blocked = true;
							}

							if (blocked) {
								if (pause > 0) {
									this.pauseUntil = System.currentTimeMillis() + (long)pause;
									this.airborne = false;
									this.startAnim(5);
								} else {
									this.clearFlag(2);
									this.setFlag(1);
								}
							}
						}
					}

					// When the pause expires, walking resumes in the opposite direction.
					if (this.pauseUntil != -1L && this.pauseUntil < System.currentTimeMillis()) {
						this.pauseUntil = -1L;
						if (this.hasFlag(1)) {
							this.clearFlag(1);
							this.setFlag(2);
						} else if (this.hasFlag(2)) {
							this.clearFlag(2);
							this.setFlag(1);
						}

						this.airborne = true;
						this.startAnim(0);
					}

					if (this.targetX != -1 && this.targetX - 1 <= this.posX && this.targetX + 1 >= this.posX) {
						this.targetX = -1;
						this.airborne = false;
						this.startAnim(5);
						if (this.hasFlag(1)) {
							this.clearFlag(1);
							this.setFlag(2);
						} else {
							this.clearFlag(2);
							this.setFlag(1);
						}
					}
				}
			}

		}
	}

	/**
	 * Chooses the next animation from the current one. After hit animation 2, zero health leads to
	 * death animation 3, a busy hero returns to charging animation 11, and others go idle. After
	 * animation 3, animation 4 starts with a 3000 ms deadline that onUpdate turns into event 9,
	 * and a hero that is not busy also adds to count 4.
	 */
	public final void onReset() {
		switch (this.animId) {
		case 2:
			if (this.extraFlags <= 0) {
				this.startAnim(3);
			} else if (this.busy) {
				this.startAnim(11);
				this.airborne = true;
			} else {
				this.startAnim(5);
			}
			break;
		case 3:
			this.startAnim(4);
			this.elapsedTicks = System.currentTimeMillis() + 3000L;
			if (!this.busy) {
				Sprite.game.addCount((byte)4);
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Hits are ignored once solid. The hit that brings health to 0 or below (health 1, damage 1,
	 * for example) sets solid, so event 8 is reported once.
	 */
	public final void onAttach(Sprite source, short damage) {
		if (this.solid) {
			return;
		}
		this.extraFlags -= damage;
		this.startAnim(2);
		this.airborne = false;
		if (this.extraFlags <= 0) {
			this.solid = true;
			GameEngine.instance.onSpriteEvent(this, (byte)8);
		}
	}

	/**
	 * Makes the hero a charging attacker with 6 health and a 5-pixel step, facing the selected
	 * player of group 2; when the player shares posX, the facing is left as it is.
	 */
	public final void attackTarget() {
		PlayerCharacter player = (PlayerCharacter)Sprite.game.groupsByKind[2][Sprite.game.selected];
		this.extraFlags = (byte)6;
		this.busy = true;
		this.startAnim(11);
		this.velocityX = 5;
		if (player.posX < this.posX && !this.hasFlag(1)) {
			this.clearFlag(2);
			this.setFlag(1);
		} else if (player.posX > this.posX && !this.hasFlag(2)) {
			this.clearFlag(1);
			this.setFlag(2);
		}

	}

	/**
	 * removed makes repeated calls do nothing; the call marks the hero finished and removed, and
	 * frees the sidekick.
	 */
	public final void kill() {
		if (this.removed) {
			return;
		}
		this.finished = true;
		this.removed = true;
		if (this.sidekick != null) {
			this.sidekick.release();
			this.sidekick = null;
		}

	}

	/**
	 * Each released reference is nulled, so a second call skips it.
	 */
	public final void release() {
		super.release();
		if (this.sidekick != null) {
			this.sidekick.release();
			this.sidekick = null;
		}

		if (this.helper != null) {
			this.helper.release();
			this.helper = null;
		}

	}
}
