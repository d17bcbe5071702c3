/**
 * Sprite with a bit set of state flags, timing fields and a helper sprite built on sheet 68; its
 * hooks are empty here, and rollDamage and the shot position getters return -1.
 */
public class Actor extends Sprite {
    public short extraFlags = 0;
    public int stateFlags = 0;
    protected long elapsedTicks = 0L;
    protected long timeoutTick = -1L;
    protected long lastTick = -1L;
    public boolean solid = false;
    public boolean hidden = false;
    protected boolean triggered = false;
    protected Sprite helper = null;
    protected boolean locked = false;

    public Actor(byte kind, short x, short y) {
        super(kind, x, y);
        this.helper = new Sprite(68);
    }

    /**
     * Bits in mask 3 send event 5 to the engine only when none of the given bits were set before;
     * flag 1 or 2 alone also moves the sprite to layer 2 or 3.
     */
    public final void setFlag(int flag) {
        if ((flag & 3) != 0) {
            if ((this.stateFlags & flag) == 0) {
                GameEngine.instance.onSpriteEvent(this, (byte)5);
            }

            if (flag == 1) {
                this.layer = 2;
            } else if (flag == 2) {
                this.layer = 3;
            }
        }

        this.stateFlags |= flag;
    }

    protected final void clearFlag(int flag) {
        if ((this.stateFlags & flag) > 0) {
            this.stateFlags ^= flag;
        }

    }

    public final boolean hasFlag(int flag) {
        if ((this.stateFlags & flag) > 0) {
            return true;
        } else {
            return false;
        }
    }

    protected void onStateChange(byte state) {
    }

    public void onUpdate() {
    }

    public short rollDamage() {
        return -1;
    }

    public void onAttach(Sprite sprite, short value) {
    }

    /**
     * Ignores collidable, and a projectile whose posY exceeds posY - 15 always misses.
     */
    public final boolean collidesWith(Projectile projectile) {
        return projectile.posY > this.posY - 15 ? false : this.intersects(projectile.posX - 4, projectile.posY - 2, 9, 5);
    }

    public short getShotEndX() {
        return -1;
    }

    public short getShotY() {
        return -1;
    }
}
