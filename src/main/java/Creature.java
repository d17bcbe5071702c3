/*
 * Drives world objects built on the Sprite base. The constructor picks collision and a starting
 * animation by kind, and onUpdate runs each tick: it applies falling, a timed kind-44 object and a
 * kind-17 thrown arc, and reports landings and moves to GameEngine through dispatchEvent. onMove
 * is the clamped path for moves that must raise events, while the kind-17 arc writes its position
 * directly. initFrom arms a kind-17 object by setting flag bits that onUpdate, isAirborne and
 * isCombatant read. saveSnapshot and restoreSnapshot share game.slotTable entries keyed by linkId.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Creature extends Sprite
{
    /**
     * Ticks since a kind-17 object was launched or last blocked; it shapes the arc in onUpdate and
     * is reset to 0 when the arc is blocked.
     */
    private byte attackCounter;
    /**
     * Set once a kind-17 arc hits something; from then on each tick only dispatches event 3.
     */
    private boolean wasBlocked;
    /**
     * Bit 4 arms the kind-17 arc, bit 8 sends it left (16 is set otherwise), and bit 32 makes
     * isAirborne true; the constructor clears them and initFrom rebuilds them.
     */
    protected byte flags;
    /**
     * One-element array holding an absolute time in milliseconds; null means no timer is set, and
     * onPaint and onUpdate check that before reading it.
     */
    protected long deadline[];
    public boolean paused;
    public Creature(byte kind, short x, short y)
    {
    	super(kind, x, y);
        attackCounter = 0;
        wasBlocked = false;
        flags = 0;
        deadline = null;
        paused = false;
        setAnim(0, 0);
        switch(kind)
        {
        case 3:
        case 4:
        case 6:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 18:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        	collidable = false;
        	break;

        case 5:
        case 7:
        case 15:
        case 19:
        case 27:
        case 41:
        case 42:
        case 45:
        	startAnim(0);
        	collidable = false;
        	break;

        case 17:
        	collidable = false;
        	startAnim(1);
        	break;
        case 20:
        	collidable = false;
        	break;

        case 22:
        	startAnim(1);
        	collidable = false;
        	break;

        case 24:
        case 25:
        case 26:
        case 30:
        case 31:
        case 43:
        case 46:
        case 47:
        	collidable = false;
        	break;
        case 29:
        	collidable = false;
        	startAnim(0);
        	break;
        case 101:
            collidable = false;
            startAnim(0);            
            break;
        default:
        	break;
        }
        velocityY = 0;
        // Every kind-44 object shares one game.ghost sprite, created by the first one built and
        // reused by later ones.
        if(kind == 44 && game.ghost == null)
        {
            game.ghost = new Sprite((byte)19);
            return;
        }
    }

    public void onPaint(Graphics g)
    {
    	// Kind 1 is drawn 3 pixels above its position and all other kinds at it.
    	paint(0, type == 1 ? -3 : 0);
        // While a kind-44 timer is still pending, the shared ghost is drawn over it in frame 2 of
        // animation 0.
        if(type == 44 && deadline != null && deadline[0] > System.currentTimeMillis())
        {
            game.ghost.setAnim(0, 2);
            game.ghost.paint(posX, posY);
            return;
        } else
        {
            return;
        }
    }

    public boolean isAirborne()
    {
        // 0x20 is the 32 bit that initFrom sets, so a launched kind-17 object reports airborne.
        if(type == 17 && (flags & 0x20) > 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public void onUpdate()
    {
        // getBoxData packs the hitbox into one int: a signed x offset in the top byte, a signed y
        // offset in the next, then width and height as unsigned bytes. The byte casts keep
        // negative offsets negative.
        int box = getBoxData();
        int boxX = posX + (byte)(box >> 24);
        int boxY = posY + (byte)(box >> 16 & 0xff);
        int boxW = box >> 8 & 0xff;
        int boxH = box & 0xff;
        boolean movingRight = false;
        // Kind 44 never falls. It waits until its deadline passes, then switches to animation 1
        // with sound clip 3, and after that it only animates.
        if(type == 44)
        {
            if(animId != 1)
            {
                if(deadline != null && deadline[0] < System.currentTimeMillis())
                {
                    startAnim(1);
                    SoundPlayer.playClip(3, 1);
                }
                return;
            } else
            {
                advanceFrame();
                return;
            }
        }
        // falling: accelerate until the area below is blocked
        if(velocityY > 0)
        {
            // velocityY is the fall speed, growing by 2 each tick and capped at 14; on landing it
            // becomes 0 and events 0, 4 and 11 fire.
            if(posY < GameEngine.instance.viewport.pixelHeight && GameEngine.instance.canPlaceAt(this, boxX, boxY + velocityY, boxW - 1, boxH - 1, true))
            {
                // The step goes through onMove, so it is clamped to the map and raises events 0
                // and 4 on every falling tick.
                onMove(0, velocityY);
                if(velocityY + 2 < 16)
                {
                    velocityY += 2;
                }
            } else
            {
                GameEngine.instance.snapVertical(this);
                velocityY = 0;
                GameEngine.instance.dispatchEvent(this, (byte)0);
                GameEngine.instance.dispatchEvent(this, (byte)4);
                GameEngine.instance.dispatchEvent(this, (byte)11);
            }
        }
        advanceFrame();
        switch(type)
        {
        default:
            break;

        case 17:
            // Only an armed kind-17 object (flag 4) follows the arc; an unarmed one just animates.
            if((flags & 4) == 0)
            {
                return;
            }
            if(wasBlocked)
            {
                GameEngine.instance.dispatchEvent(this, (byte)3);
                return;
            }
            byte step = attackCounter;
            attackCounter = (byte)(step + 1);
            short startX = posX;
            short startY = posY;
            // Horizontal speed is the scaled sine value minus step*5>>5, so it is 1 pixel less at
            // step 8. The vertical move starts upward and gains step*6>>2, which is 12 at step 8,
            // bending the arc back down.
            int speedX = 17 * GameData.getSine65(25) >> 10;
            // Flag 8 clear means moving right; initFrom sets 8 or 16 from the actor's flag 1.
            if((flags & 8) <= 0){
            	movingRight = true;
            }
            int dx = (speedX - (step * 5 >> 5)) * (movingRight ? 1 : -1);
            int dy = -(17 * GameData.getSine25(25) >> 10) + (step * 6 >> 2);
            short newX = (short)(startX + dx);
            short newY = (short)(startY + dy);
            int newBox = getBoxData();
            // The full hitbox is tested at the new spot. If it fits, the position is written
            // directly, without onMove's clamping or events.
            if(GameEngine.instance.canPlaceAt(this, newX + (byte)(newBox >> 24), newY + (byte)(newBox >> 16 & 0xff), newBox >> 8 & 0xff, newBox & 0xff, true))
            {
                posX = newX;
                posY = newY;
                return;
            }
            // On a blocked step the object is snapped, its timer is cleared and it is marked
            // blocked, so later ticks dispatch event 3 instead of moving.
            GameEngine.instance.snapVertical(this);
            deadline = null;
            if(type == 17)
            {
                if(!wasBlocked)
                {
                    wasBlocked = true;
                    attackCounter = 0;
                }
                return;
            } else
            {
                GameEngine.instance.dispatchEvent(this, (byte)11);
                return;
            }
        }
    }

    /**
     * Clamps each axis to 0..pixelWidth and 0..pixelHeight, so a requested move can end partly
     * done or not done at all. Event 0 fires on any change and event 4 on a vertical one. A
     * grounded object that moved sideways probes 2 pixels below its hitbox; if that space is free
     * it starts falling at velocityY 2, which onUpdate then accelerates.
     */
    public final void onMove(int dx, int dy)
    {
        int oldX = posX;
        int oldY = posY;
        posX += dx;
        if(posX < 0)
        {
            posX = 0;
        } else
        if(posX > GameEngine.instance.viewport.pixelWidth)
        {
            posX = GameEngine.instance.viewport.pixelWidth;
        }
        posY += dy;
        if(posY < 0)
        {
            posY = 0;
        } else
        if(posY > GameEngine.instance.viewport.pixelHeight)
        {
            posY = GameEngine.instance.viewport.pixelHeight;
        }
        if(posX != oldX || posY != oldY)
        {
            GameEngine.instance.dispatchEvent(this, (byte)0);
            if(velocityY == 0 && posX != oldX)
            {
                int box = getBoxData();
                int boxX = posX + (byte)(box >> 24);
                int boxY = posY + (byte)(box >> 16 & 0xff);
                if(GameEngine.instance.canPlaceAt(this, boxX, boxY + 2, box >> 8 & 0xff, box & 0xff, true))
                {
                    velocityY = 2;
                }
            }
        }
        if(posY != oldY)
        {
            GameEngine.instance.dispatchEvent(this, (byte)4);
        }
    }

    /**
     * Only kind 44 takes a timer, set 3000 ms ahead. While one is set, further calls leave it
     * unchanged.
     */
    public final void startTimer()
    {
        if(type != 44)
        {
            return;
        }
        if(deadline == null)
        {
            deadline = new long[1];
            deadline[0] = System.currentTimeMillis() + 3000L;
        }
    }

    /**
     * Launches from the actor: x comes from its position and y from getShotY, the step counter is
     * reset, and flags are rebuilt from zero, so earlier bits are dropped.
     */
    public final void initFrom(Actor actor, boolean flag)
    {
        posX = actor.posX;
        posY = actor.getShotY();
        attackCounter = 0;
        flags = 0;
        flags |= actor.hasFlag(1) ? 8 : 16;
        flags |= 4;
        flags |= 32;
        startAnim(0);
    }

    public static boolean isCombatant(Sprite sprite)
    {
        // && binds tighter than ||, so the cast to Creature runs only for kind 17, which counts
        // only when unarmed (no flag 4).
        if(sprite.type == 15 || sprite.type == 17 && (((Creature)sprite).flags & 4) == 0 || sprite.type == 45)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static boolean isPlayer(Sprite sprite)
    {
        if(sprite.type == 1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The listed kinds read one extra byte as an animation id, and kinds 7 and 27 start that
     * animation; other kinds read nothing. A read error is printed and swallowed, which leaves the
     * animation unchanged.
     */
    protected void readExtra(DataInputStream datainputstream, Sprite sprites[])
    {
        try
        {
            switch(type)
            {
            case 3:
            case 9:
            case 20:
            case 25:
            case 26:
            case 30:
            case 31:
            case 37:
            case 38:
            case 39:
            case 46:
            case 47:
                setAnim((byte)datainputstream.read(), 0);
                return;
            case 7:
            case 27:
                startAnim((byte)datainputstream.read());
                return;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void onReset()
    {
        // Kind 101 is simply removed; kind 44 first dispatches event 1 and then is removed.
        switch(type)
        {
        default:
            break;

        case 101:
            game.removeSprite(this, (byte)6);
            break;

        case 44:
            game.dispatchEvent(this, (byte)1);
            game.removeSprite(this, (byte)0);
            break;
        }
    }

    /**
     * Saves a snapshot into slot i; type 1 also keeps its position so restoreSnapshot can restore
     * it.
     */
    public boolean saveSnapshot(int i, Trigger trigger)
    {
        // Kinds 10, 15, 17, 44 and 45 store only linkId. Any kind not listed returns false and
        // leaves slot i untouched.
        switch(type)
        {
        default:
            return false;
        case 10:
        case 15:
        case 17:
        case 44:
        case 45:
            game.slotTable[i] = new short[1];
            game.slotTable[i][0] = linkId;
            return true;

        case 1:
            game.slotTable[i] = new short[3];
            game.slotTable[i][0] = linkId;
            game.slotTable[i][1] = posX;
            game.slotTable[i][2] = posY;
            break;
        }
        return true;
    }

    public void restoreSnapshot(int i)
    {
        // Slot i must already be filled, because it is read without a null check. A slot whose
        // linkId differs is ignored, and only kind 1 gets anything back from a matching slot.
        if(game.slotTable[i][0] != linkId){
            return;
        }
        switch(type)
        {
        case 1:
            posX = game.slotTable[i][1];
            posY = game.slotTable[i][2];
            return;
        }
    }
}
