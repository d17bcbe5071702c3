/*
 * Runs a four-state cycle on a group sprite. attach or a reset move the state 0→1→2, complete
 * moves 2→3, and the next onReset from 3 returns it to 0. At that point the group's
 * PlayerCharacter children, with their target and vertical position, pass to the previous group,
 * which then starts its own cycle. Painting draws those children first, then the group's own
 * sprite over them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActionGroup extends Creature
{
	private byte state = 0;
	private ActionGroup prev = null;
	private ActionGroup next = null;
	public Vector children = null;

	public ActionGroup(short x, short y)
	{
		super((byte) 20, x, y);
	}

	private void begin()
	{
		if (this.state != 0) return;
		this.state = 1;
		startAnim(2);
	}

	public final void complete()
	{
		if (this.state != 2) return;
		this.state = 3;
		startAnim(3);
	}

	public final void attach(ActionGroup prev)
	{
		this.prev = prev;
		begin();
	}

	public final boolean isIdle()
	{
		if (this.state == 0) return true;
		return false;
	}

	public final void onReset()
	{
		switch (this.state) {
		case 1:
			this.state = 2;
			// With a previous group set, only event 17 is sent; the focus change and event 18
			// happen only for a group that received children.
			if (this.prev != null) { Sprite.game.dispatchEvent(this, (byte) 17); return; }
			if (this.next != null) {
				Sprite.game.dispatchEvent(this, (byte) 18);
				Sprite.game.setFocus(Sprite.game.groupsByKind[2][Sprite.game.selected]);
				this.next = null;
			}
			break;
		case 3:
			this.state = 0;
			if (this.prev != null) {
				// hand the children over to the previous group
				for (int i = 0; i < this.children.size(); i++) {
					PlayerCharacter pc = (PlayerCharacter)this.children.elementAt(i);
					pc.target = this.prev; pc.posY = this.prev.posY;
				}
				this.prev.next = this; this.prev.children = this.children;
				this.children = null;
				this.prev.begin();
				Sprite.game.setFocus(this.prev);
				this.prev = null;
			}
			break;
		}
	}

	public final void onPaint(Graphics g)
	{
		if (!this.visible) return;
		if (this.children != null)
		for (int i = 0; i < this.children.size(); i++)
			((PlayerCharacter)this.children.elementAt(i)).onPaint(g);
		super.onPaint(g);
	}
}
