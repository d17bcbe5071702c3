import java.io.DataInputStream;

public final class Switch extends Creature
{
	private Sprite target = null;
	private boolean activated = false;
	private boolean inverted = false;

	public Switch(short x, short y) { super((byte) 14, x, y); }

	protected final void readExtra(DataInputStream in, Sprite[] exist)
	{
		try {
			// a high byte of 255 means there is no target
			short v = (short)(in.read() & 0xFF);
			if (v != 255)
				this.target = exist[(short)((v << 8) + in.read())];
			// The inverted byte is read even when there is no target, which keeps the stream
			// aligned.
			this.inverted = (in.readByte() == 1);
		} catch (Exception e) {}
	}

	public final void activate()
	{
		// A switch activates once; only restoreSnapshot can set the flag back from a slot.
		if (this.activated) return;
		this.activated = true;
		setAnim(0, this.activated?1:0);
		if (this.target != null) {
			boolean _has = false;
			// The target must still be listed among kind-0 groups by linkId; if it is not, the
			// event below is not sent.
			for (int i = 0; i < Sprite.game.groupSizes[0]; i++)
				if (Sprite.game.groupsByKind[0][i].linkId == this.target.linkId) { _has = true; break; }
			if (_has == false) return;
			if (this.inverted)
				((Character)this.target).markVisible();
			else
				((Character)this.target).engage(this, false);
		}
		Sprite.game.dispatchEvent(this, (byte) 10);
	}

	public final boolean saveSnapshot(int slot, Trigger stage)
	{
		// Each slot holds a pair {linkId, activated as 0/1}, which restoreSnapshot reads back.
		Sprite.game.slotTable[slot] = new short[2];
		Sprite.game.slotTable[slot][0] = this.linkId;
		Sprite.game.slotTable[slot][1] = (short)(this.activated?1:0);
		return true;
	}

	public final void restoreSnapshot(int slot)
	{
		if (Sprite.game.slotTable[slot][0] != this.linkId) return;
		this.activated = (Sprite.game.slotTable[slot][1] == 1);
		setAnim(0, this.activated?1:0);
	}
}
