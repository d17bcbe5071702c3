/*
 * Base game object: a position, an animation state into a shared SpriteSheet, and a packed hit box
 * per frame that drives the point, box and projectile collision tests. Static readObject reads a
 * kind and position from a level stream, picks a subclass by kind and lets it read its own extra
 * data through readExtra. Painting uses the canvas's static Graphics, release passes sheetVariant
 * back to the sheet, and the remaining hooks do nothing here.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    private static Graphics graphics;
    protected SpriteSheet animSet;
    public int animId;
    public int frameNo;
    public boolean animating;
    public short posX;
    public short posY;
    public boolean visible = true;
    public byte tickCounter;
    public byte loopCounter;
    public byte layer = 3;
    protected byte sheetVariant;
    public byte transform;
    private byte animKind = 0;
    protected static GameEngine game = null;
    /**
     * Sheet id passed to SpriteSheet.acquire by the kind-based constructor; -1 means the kind gets
     * no sheet, and kinds 100 and 101 bypass the table.
     */
    private static byte[] typeToFrame = new byte[]{-1, 27, -1, 47, 48, 49, 50, 51, -1, 52, 53, 54, 55, 56, 20, 21, -1, 40, 57, 58, 16, 29, 26, 28, 31, 32, 34, 35, -1, 36, 37, 38, -1, -1, -1, 59, 60, 61, 62, 63, 64, 65, 66, 33, 43, 69, 70, 71};
    public byte type;
    public short linkId = -1;
    public boolean collidable = true;
    protected byte velocityX = 3;
    protected byte velocityY = 0;

    public static void setGame(GameEngine engine) {
        game = engine;
    }

    /**
     * Builds a sprite straight from a sheet id, at 0,0, with no animation set.
     */
    public Sprite(int sheetId) {
        this.animSet = SpriteSheet.acquire(sheetId, 0);
        this.sheetVariant = 0;
        this.transform = 0;
        this.resetAnim();
    }

    public final void resetAnim() {
        this.animId = -1;
        this.frameNo = -1;
        this.animating = false;
    }

    public final void startAnim(int anim) {
        this.animId = anim;
        this.frameNo = 0;
        this.tickCounter = 0;
        this.loopCounter = 0;
        this.animating = true;
    }

    /**
     * Unlike startAnim this shows a fixed frame with animating false, so advanceFrame leaves it
     * alone.
     */
    public final void setAnim(int anim, int frame) {
        this.animId = anim;
        this.frameNo = frame;
        this.tickCounter = 0;
        this.loopCounter = 0;
        this.animating = false;
    }

    public final void advanceFrame() {
        // Skips sprites with no animation set (animId -1) or stopped ones.
        if (this.animId >= 0 && this.animating) {
            this.animSet.advance(this, this.animId, this.frameNo);
        }
    }

    public final void dispatch(int code) {
        GameEngine.stopSprite(this, code);
    }

    public final void paint(int offsetX, int offsetY) {
        if (this.visible) {
            graphics = GameCanvas.g;

            // Any exception from the sheet's draw is swallowed, so a bad frame is simply not
            // drawn.
            try {
                this.animSet.draw(graphics, this.posX + offsetX, this.posY + offsetY, this.animId, this.frameNo, this.layer, this.transform, (byte)0);
            } catch (Exception e) {
            }

        }
    }

    public static void clearCache() {
        SpriteSheet.refresh();
    }

    public void release() {
        this.animSet.release(this.sheetVariant);
    }

    /**
     * Bytes from high to low: signed x offset, signed y offset, width, height. With frame flag 1
     * on layer 2 the x offset is mirrored to -(x + width), e.g. x -4 with width 10 becomes -6.
     */
    public int getBoxData() {
        int box = this.animSet.getFrameData(this.animId, this.frameNo);
        byte flag;
        if ((flag = this.animSet.flags[this.animSet.getFrameIndex(this.animId, this.frameNo)]) == 1 && this.layer == 2) {
            box = box & 16777215 | (-(box >> 24) - (box >> 8 & 255) & 255) << 24;
        }

        return box;
    }

    public final int getBoxCount() {
        return this.animSet.getFrameCount(this.animId);
    }

    public final int getCurrentBox() {
        // Same as getBoxData but for the frame index the sheet's nextFrame returns for this
        // sprite.
        return this.getBoxAt(this.animSet.nextFrame(this));
    }

    public final int getBoxAt(int frame) {
        int box = this.animSet.getFrameData(this.animId, frame);
        byte flag;
        if ((flag = this.animSet.flags[this.animSet.getFrameIndex(this.animId, frame)]) == 1 && this.layer == 2) {
            box = box & 16777215 | (-(box >> 24) - (box >> 8 & 255) & 255) << 24;
        }

        return box;
    }

    /**
     * Per axis, a box starting at or before the rectangle must reach past its start, otherwise it
     * must start before start + size - 1. Example: box left 10, width 4 against x 12 gives delta
     * -2, and -2 + 4 > 0, so the x test passes.
     */
    public boolean intersects(int x, int y, int width, int height) {
        int box = this.getBoxData();
        int left = this.posX + (byte)(box >> 24);
        int top = this.posY + (byte)(box >> 16 & 255);
        int delta;
        if ((delta = left - x) <= 0 && delta + (box >> 8 & 255) > 0 || delta > 0 && delta - (width - 1) < 0) {
            if ((delta = top - y) <= 0 && delta + (box & 255) > 0 || delta > 0 && delta - (height - 1) < 0) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Edges are inclusive here, so boxes that only touch count as overlapping, unlike intersects.
     */
    public boolean overlaps(Sprite other) {
        int box = this.getBoxData();
        int otherBox = other.getBoxData();
        int boxX = box >> 24;
        int boxY = (byte)(box >> 16 & 255);
        int otherX = otherBox >> 24;
        int otherY = (byte)(otherBox >> 16 & 255);
        return this.posX + (boxX + (box >> 8 & 255)) >= other.posX + otherX && this.posX + boxX <= other.posX + (otherX + (otherBox >> 8 & 255)) && this.posY + (boxY + (box & 255)) >= other.posY + otherY && this.posY + boxY <= other.posY + (otherY + (otherBox & 255));
    }

    public boolean collidesWith(Projectile projectile) {
        if (!this.collidable) {
            return false;
        } else {
            // The projectile is a 9 by 5 rectangle from posX - 4, posY - 2.
            return this.intersects(projectile.posX - 4, projectile.posY - 2, 9, 5);
        }
    }

    protected void readExtra(DataInputStream stream, Sprite[] sprites) {
    }

    /**
     * Returns null if the kind or position cannot be read; kinds 0, 2, 8, 14, 20, 21 and 28 map to
     * subclasses and any other kind to Creature.
     */
    public static Sprite readObject(DataInputStream stream, Sprite[] sprites) {
        byte kind;
        short x;
        short y;
        try {
            kind = stream.readByte();
            x = stream.readShort();
            y = stream.readShort();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Sprite sprite;
        switch(kind) {
            case 0:
                sprite = new PlayerCharacter(x, y);
                break;
            case 2:
                sprite = new Character(x, y);
                break;
            case 8:
                sprite = new Monster(x, y);
                break;
            case 14:
                sprite = new Switch(x, y);
                break;
            case 20:
                sprite = new ActionGroup(x, y);
                break;
            case 21:
                sprite = new Trigger(x, y);
                break;
            case 28:
                sprite = new Hero(x, y);
                break;
            default:
                sprite = new Creature(kind, x, y);
        }

        sprite.readExtra(stream, sprites);
        return sprite;
    }

    public Sprite(byte kind, short x, short y) {
        // Kinds 100 and 101 are tested first so they never index the 48-entry table; other kinds
        // without an entry leave animSet null.
        if (kind == 100 || kind == 101 || typeToFrame[kind] != -1) {
            switch(kind) {
                case 100:
                    this.animSet = SpriteSheet.acquire(41, 0);
                    break;
                case 101:
                    this.animSet = SpriteSheet.acquire(42, 0);
                    break;
                default:
                    this.animSet = SpriteSheet.acquire(typeToFrame[kind], 0);
            }

            this.resetAnim();
        }

        this.type = kind;
        this.posX = x;
        this.posY = y;
        this.sheetVariant = 0;
        this.transform = 0;
    }

    public boolean saveSnapshot(int code, Trigger trigger) {
        return false;
    }

    public void restoreSnapshot(int code) {
    }

    public void onPaint(Graphics g) {
    }

    public void onMove(int dx, int dy) {
    }

    public void onUpdate() {
    }

    public void onReset() {
    }
}
