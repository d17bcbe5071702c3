/*
 * Loads trigger sprites from a level stream and runs their type-specific actions. readExtra
 * decodes each record by triggerType and links a trigger to its parent; linked triggers are queued
 * in the parent's children vector. execute runs a trigger's own action once and marks it done.
 * Later execute calls then pop and run one queued child per call while game.callback points at the
 * trigger. trigger applies effect flags and runs every child at once. tick drives type 10 and its
 * repeated attacks. The snapshot methods store the done flag keyed by linkId.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Trigger extends Sprite
{
	public boolean done = false;
	public byte triggerType = 0;
	private Sprite[] targets = null;
	public byte target = -1;
	public byte targetIndex = -1;
	public byte flags = 0;
	public byte mode = 0;
	public short effect = 0;
	public byte linkIndex = -1;
	public Trigger parent = null;
	public boolean linked = false;
	public boolean hidden = false;
	public byte counter = 0;
	private byte tick = 0;
	private byte minTicks = 0;
	private byte maxTicks = 0;
	private byte remaining = 0;
	public Vector children = null;
	public boolean finished = false;

	public Trigger(short x, short y)
	{
		super((byte) 21, x, y);
		this.collidable = false;
		setAnim(0, 0);
	}

	protected final void readExtra(DataInputStream in, Sprite[] exist)
	{
		try {
			short v;
			this.triggerType = (byte)in.read();
			// The type selects the record layout; after the type-specific fields, every record
			// ends with a two-byte parent index and a flag byte.
			switch (this.triggerType)
			{
			case 2:
				// a high byte of 255 means there is no target
				if ((v = (short)(in.read() & 0xFF)) != 255) {
					// The index is big-endian: a high byte of 1 and a low byte of 5 give 261.
					this.targets = new Sprite[1]; v = (short)((v << 8) + in.read());
					this.targets[0] = exist[v];
				}
				in.read();
				break;
			case 3:
			case 4:
			case 14:
				this.target = (byte)in.read();
				// The byte is stored minus one, so 0 gives -1 and 3 gives 2.
				this.targetIndex = (byte)((in.read() & 0xFF) - 1);
				this.flags = (byte)in.read();
				this.mode = (byte)in.read();
				this.effect = (short)(in.read() & 0xFF);
				byte len;
				if ((len = (byte)in.read()) > 0) {
					this.targets = new Sprite[len];
					for (int i = 0; i < len; i++) {
						v = (short)((in.read() << 8) + in.read());
						this.targets[i] = exist[v];
						// A type 2 target gets its target field pointing back at this trigger.
						if (exist[v] != null && exist[v].type == 2)
							((Character)exist[v]).target = this;
					}
				}
				// A linkIndex other than -1 makes trigger return without acting.
				this.linkIndex = in.readByte();
				break;
			case 5:
				// Types 5 and 7 load as done and finished, so execute returns false for them at
				// once.
				this.done = true;
				this.finished = true;
				break;
			case 7:
				this.done = true;
				this.finished = true;
				if ((len = (byte)in.read()) > 0) {
					this.targets = new Sprite[len];
					for (int i = 0; i < len; i++) {
						v = (short)((in.read() << 8) + in.read());
						this.targets[i] = exist[v];
					}
				}
				this.counter = (byte)in.read();
				break;
			case 9:
				this.target = (byte)in.read();
				this.targetIndex = (byte)((in.read() & 0xFF) - 1);
				this.flags = (byte)in.read();
				break;
			case 10:
				this.minTicks = (byte)in.read();
				this.maxTicks = (byte)in.read();
				this.remaining = (byte)in.read();
				break;
			case 11:
				// Two 0xFF bytes give 65535, which becomes -1 as a short and means no target.
				if ((v = (short)((in.read() << 8) + in.read())) != -1) {
					this.targets = new Sprite[1];
					this.targets[0] = exist[v];
				}
				in.read();
				break;
			case 12:
				// The lives byte is always read, and used only in mode 5.
				Sprite.game.lives = (short)in.read();
				if (Sprite.game.mode != 5)
					Sprite.game.lives = -1;
				break;
			case 13:
			case 15:
				this.effect = (short)(in.read() & 0xFF);
				if ((len = (byte)in.read()) > 0) {
					this.targets = new Sprite[len];
					for (int i = 0; i < len; i++) {
						v = (short)((in.read() << 8) + in.read());
						this.targets[i] = exist[v];
						if (exist[v] != null && exist[v].type == 2)
							((Character)exist[v]).attachment = this;
					}
				}
				break;
			default: break;
			}
			// A type 5 trigger and its parent end up pointing at each other.
			if ((v = (short)((in.read() << 8) + in.read())) != -1) {
				this.parent = (Trigger)exist[v];
				if (this.triggerType == 5)
					((Trigger)exist[v]).parent = this;
			}
			// Only the low bit of the byte is used.
			this.linked = (in.read() & 1) > 0;
			// linked triggers are queued on their parent
			if (this.parent != null && this.linked) {
				if (this.parent.children == null)
					this.parent.children = new Vector();
				this.parent.children.addElement(this);
			}
		} catch (Exception e) {}
	}

	public final void trigger(Sprite sprite)
	{
		// targets[0] is read only when targets is non-null, and readExtra creates the array only
		// with a positive length.
		if (this.finished || this.linkIndex != -1 || (this.targets != null && this.targets[0].type == 2)) return;
		if (this.effect != 0) {
			// Bit 8 of flags is passed to setFlags; effect bits 1 and 2 clear the same bits on the
			// sprite, so the sprite must be a PlayerCharacter.
			Sprite.game.setFlags(this.effect, (this.flags & 8) > 0);
			if ((this.effect & 1) > 0) ((PlayerCharacter)sprite).clearFlags(1);
			if ((this.effect & 2) > 0)
				((PlayerCharacter)sprite).clearFlags(2);
		} else {
			Sprite.game.restoreFlags();
		}
		this.done = true;
		if (this.children == null) { this.finished = true; return; }
		// Unlike execute, this runs all children at once: types 3 and 9 through trigger, the rest
		// through execute(null).
		for (int i = 0; i < this.children.size(); i++) {
			Trigger ch = (Trigger)this.children.elementAt(i);
			if (ch.triggerType == 3 || ch.triggerType == 9)
				ch.trigger(sprite);
			else
				ch.execute(null);
		}
		this.finished = true;
	}

	public final boolean execute(Sprite sprite)
	{
		// Returns false when the trigger is fully done, or when its parent is not type 8 and has
		// not run yet, so children wait for their parent.
		if ((this.done && this.finished) || (this.parent != null && this.parent.triggerType != 8 && !this.parent.done))
			return false;
		// The callback is cleared here and set again below only while children remain queued.
		Sprite.game.callback = null;
		if (!this.done)
		{
			switch (this.triggerType)
			{
			case 3:
			case 4:
			case 14:
				int dead = 0;
				// Only type 3 with targets counts kills: with three targets that are all type-8
				// monsters with extraFlags at or below 0, dead is 3, so the trigger is marked done
				// and shows nothing; a target of another type never counts.
				if (this.triggerType != 3 || this.targets == null) {
				} else {
					// nothing to do once every target monster is dead
					for (int i = 0; i < this.targets.length; i++) {
						if (this.targets[i].type == 8 && ((Monster)this.targets[i]).extraFlags <= 0)
							dead++;
					}
					if (dead == this.targets.length) {
						this.done = true;
						return false;
					}
				}
				if (this.target != -1) {
					Sprite.game.showMessage(GameEngine.messages[this.target], this.targetIndex, (byte)1, (this.flags & 1) > 0, (this.flags & 2) > 0);
					// Message 6 also sets bit 0x10 in the game flags before restoring them.
					if (this.target == 6) {
						Sprite.game.flags |= 0x10;
						Sprite.game.restoreFlags();
					}
				} else {
					// Without a message, pause follows flag bit 8, and a pause stores effect in
					// savedFlags.
					Sprite.game.paused = (this.flags & 8) > 0;
					if (Sprite.game.paused) Sprite.game.savedFlags = this.effect;
				}
				// A nonzero mode selects slots and starts a countdown of 1 if none is running;
				// mode 0 resets stage.
				if (this.mode != 0) {
					Sprite.game.setSlots(this.mode);
					if (Sprite.game.countdown == -1) Sprite.game.countdown = 1;
				} else
					Sprite.game.stage = 0;
				if (this.effect != 0) {
					Sprite.game.setFlags(this.effect, (this.flags & 8) > 0);
					if ((this.effect & 1) > 0)
						((PlayerCharacter)sprite).clearFlags(1);
					if ((this.effect & 2) > 0)
						((PlayerCharacter)sprite).clearFlags(2);
				} else {
					// paused is assigned again here, so with zero effect it ends up following bit
					// 8 in both branches.
					Sprite.game.paused = (this.flags & 8) > 0;
					Sprite.game.restoreFlags();
				}
				if (this.triggerType == 14) {
					Sprite.game.closeLocked = false;
					Sprite.game.choiceOpen = true;
				}
				break;
			case 6:
				this.done = true;
				Sprite.game.saveCheckpoint(this);
				break;
			case 9:
				// The end image loads only in phase 9 with no dialog open; level 0 loads
				// "/cs_1.png". The message below is shown either way.
				if (Sprite.game.phase == 9 && !Sprite.game.dialogOpen) {
					Sprite.game.dismissMessage(true);
					Sprite.game.display.fade(false);
					Sprite.game.exitDoor = null;
					Sprite.game.dialogOpen = true;
					try {
						Sprite.game.endImage = Image.createImage("/cs_" + (Sprite.game.level + 1) + ".png");
					} catch (Exception e) {}
					GameCanvas.instance.fade(true);
				}
				Sprite.game.showMessage(GameEngine.messages[this.target], this.targetIndex, (byte)1, (this.flags & 1) > 0, (this.flags & 2) > 0);
				break;
			case 11:
				Sprite.game.cycleQueue();
				// With children, only the first child runs immediately and the rest of the queue
				// is discarded.
				if (this.children == null) {
					this.finished = true;
				} else {
					this.done = true;
					((Trigger)this.children.elementAt(0)).execute(sprite);
					this.children.removeAllElements();
					this.children = null;
					this.finished = true;
				}
				break;
			case 12:
				Sprite.game.finishReady = true;
				break;
			case 13:
				Sprite.game.timing = true;
				Sprite.game.lastTick = System.currentTimeMillis();
				Sprite.game.elapsed = 0L;
				if (this.effect != 0) {
					Sprite.game.setFlags(this.effect, (this.flags & 8) > 0);
					if ((this.effect & 1) > 0)
						((PlayerCharacter)sprite).clearFlags(1);
					if ((this.effect & 2) > 0)
						((PlayerCharacter)sprite).clearFlags(2);
				} else {
					Sprite.game.restoreFlags();
				}
				break;
			case 15:
				Sprite.game.showEnding();
				break;
			}
			// Leaving the trigger in game.callback while children remain lets a later execute call
			// take the else branch below.
			this.done = true;
			if (this.children == null) {
				this.finished = true;
			} else {
				Sprite.game.callback = this;
			}
			// Type 12 keeps the true value it set above; every other type takes flag bit 4.
			if (this.triggerType != 12) Sprite.game.finishReady = ((this.flags & 4) > 0);
		} else if (this.children != null) {
			// run the next queued child
			Trigger t = (Trigger)this.children.elementAt(0);
			// finished becomes true once the queue empties: with two children, the first call
			// leaves one queued and the second call sets finished.
			this.children.removeElementAt(0);
			this.finished = (this.children.size() == 0);
			t.execute(sprite);
		}
		return true;
	}

	public final int getBoxData()
	{
		// Types 5, 6 and 9 return fixed box values; the others use the inherited ones.
		switch (this.triggerType) {
		case 5: return -335730682;
		case 6:
		case 9: return -85849570;
		default: return super.getBoxData();
		}
	}

	public final boolean intersects(int x, int y, int w, int h)
	{
		// Linked children never collide. Otherwise the test uses a strip 5 tall starting 3 above
		// the rectangle's bottom: y 100 and h 20 give y 117 to 122.
		if (this.parent != null && this.linked) return false;
		return super.intersects(x, y + h - 3, w, 5);
	}

	public final void onUpdate()
	{
		if (!this.done) return;
	}

	public final boolean saveSnapshot(int slot, Trigger stage)
	{
		// Each slot holds {linkId, done as 0/1}, which restoreSnapshot reads back.
		Sprite.game.slotTable[slot] = new short[2];
		Sprite.game.slotTable[slot][0] = this.linkId;
		Sprite.game.slotTable[slot][1] = (short)(this.done?1:0);
		return true;
	}

	public final void restoreSnapshot(int slot)
	{
		// A slot written by another sprite is ignored.
		if (Sprite.game.slotTable[slot][0] != this.linkId) return;
		this.done = (Sprite.game.slotTable[slot][1] == 1);
	}

	public final boolean canTrigger(Actor actor)
	{
		// Only type 7 with at least one target can trigger, which also keeps containsTarget off a
		// null array.
		if (this.triggerType != 7 || this.targets == null || this.targets.length == 0) return false;
		return this.containsTarget(actor);
	}

	public final void tick(Hero hero)
	{
		// Only type 10 ticks, and only while shots remain and it is not done.
		if (this.triggerType != 10 || this.remaining <= 0 || this.done) return;
		boolean fire = false;
		this.tick++;
		// fire at the latest after maxTicks, randomly once minTicks is reached
		if (this.tick >= this.maxTicks) fire = true;
		// With minTicks 2 and maxTicks 5, ticks 2 to 4 may fire on a random roll above 15, and
		// tick 5 always fires.
		if (this.tick >= this.minTicks && this.tick < this.maxTicks && GameData.randomUpTo(20) > 15) fire = true;
		if (fire) {
			this.remaining--;
			this.tick = 0;
			hero.attackTarget();
			// The last shot marks the trigger done and hands it to game.callback.
			if (this.remaining == 0) { this.done = true; Sprite.game.callback = this; }
			if (this.children == null) this.finished = true;
		}
	}

	public final boolean containsTarget(Sprite sprite)
	{
		// targets must be non-null here; canTrigger checks this before calling.
		for (int i = 0; i < this.targets.length; i++)
			if (this.targets[i] == sprite)
				return true;
		return false;
	}

	public final boolean overlaps(Sprite sprite)
	{
		// Type 8 tests a 10 by 10 box centred on its position.
		if (this.triggerType == 8)
			return sprite.intersects(this.posX - 5, this.posY - 5, 10, 10);
		return super.overlaps(sprite);
	}
}
