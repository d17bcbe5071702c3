/*
 * Actor-owned projectile sprite: it moves horizontally by kind, is removed after travelling past
 * limit or into a spot that is not free, and is drawn only once it has travelled threshold.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends
	Sprite {

	public static short limit = -1;
	public Actor owner;
 
	private byte kind;
	private short progress;
	private short threshold;

	 
	public Projectile(Actor actor, short posX, short posY, byte kind,short threshold, byte param) {
		super((byte) (10 * 10) , posX, posY);
		owner = null;
		this.kind = -1;

		owner = actor;

		progress=0;

		this.kind = kind;
		this.threshold = threshold;

		byte offset=0;

		// animation row depends on the direction kind
		switch(kind) {
		case 1:
		case 7:
			offset =2 ;
			break;

		case 2:
		case 6:
			offset =0 ;
			break;

		case 3:
		case 5:
			offset =1 ;
			break;
		}

		// Kinds 1 and 7 use row 2, 3 and 5 row 1, others row 0; a nonzero param adds 3, so kind 3
		// with param 1 starts row 4.
		startAnim((byte) (offset + (param == 0 ? 0 : 3)));
		
		if(kind == 7 || kind == 6 || kind == 5)
			layer = 2;
		}
		
	 	
	public final void onUpdate() {
	 
	switch(kind) {
	case 2:
		posX+=(10*1.5);
		break;

	case 6:
		posX-=(10*1.5);
		break;
		
	 }
	// Progress grows by 15 per update, so with limit 45 the projectile is removed on the fourth
	// update, and at the default of -1 on the first.
	progress+=(10*1.5);
		 
	if(progress>limit || !game.isFree(this)) { 
		game.notifyCollision(this);
		game.removeSprite(this, (byte) 5);
	}

}


	public final void onPaint(Graphics g) {

	// stay hidden until the threshold distance is reached
	if(progress<threshold)
		return;

		paint(0, 0);

	}

	 

}
