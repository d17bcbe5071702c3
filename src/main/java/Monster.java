/*
 * Controls an enemy that walks back and forth along a floor, looks for a player it can reach in a
 * straight line, and compares its own side's strength with the players nearby. Depending on that
 * comparison it engages, turns and charges, or flees, and while engaged it fires projectiles.
 * onUpdate is the per-tick driver: it advances the sprites, runs the millisecond timers
 * (timeoutTick, retargetAt, idleUntil, jumpAt), searches for or follows a target through
 * chaseTarget, and moves the monster while jumping is set. onAttach and hitBy lower the HP kept in
 * extraFlags and pass to handleDefeat at zero; onReset then steps through follow-up animations by
 * animId. setState holds the behaviour state and its timers, onStateChange(byte) the body and
 * helper animations, readExtra loads the monster from a level stream, and saveSnapshot and
 * restoreSnapshot pack it into game.slotTable.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Flags 1 and 2 give the facing, left and right, and every turn clears one and sets the other.
 * Flag 512 marks an engaged target whose react delay runs in timeoutTick.
 */
public final class Monster extends Actor {
    
    /**
     * Starts at -1, is set to 0 by the constructor and is overwritten by readExtra. It chooses the
     * sprite sheet, the shot height and the special handling of type 8.
     */
    public byte monsterType = -1;
    
    //parameters:
    private short reactDelay = -1;
    /**
     * Milliseconds added to the current time to get retargetAt. Knock-backs and some reasons add
     * more, and the end of a dodge uses half of it.
     */
    private short chaseTime = -1;
    /**
     * A value of 0 makes the monster start walking (jumping) in readExtra and again whenever
     * setState(1) runs. It also picks the animation targetGone returns to.
     */
    private byte startDir = -1;
    /**
     * Added to the monster side's total in chaseTarget's strength comparison.
     */
    private byte weight = 0;
    /**
     * minSpeed and maxSpeed only set the range of rollDamage.
     */
    private byte minSpeed = 0;
    private byte maxSpeed = 0;
    /**
     * Used twice: onAttach ignores a hit when a random roll up to 100 comes out below it, and
     * hitBy subtracts a tenth of it from the damage.
     */
    private byte bravery = 0;
    /**
     * When set, onUpdate never starts a search for a new target.
     */
    private boolean noTarget = false;
    
    private PlayerCharacter target = null;
    /**
     * Together with dead, this decides whether onPaint draws anything. wake sets it only while
     * walking.
     */
    public boolean flagDone = false; 
    public boolean dead = false;
    /**
     * Time in milliseconds at which the current target is checked again, either fired at or
     * dropped. -1 means no check is pending.
     */
    private long retargetAt = -1;
    private long releaseTime = -1;
    /**
     * While true, onUpdate moves the monster one step of velocityX per tick in its facing
     * direction.
     */
    private boolean jumping = false;
    /**
     * End time of state 3. When it passes, onUpdate returns the monster to state 1.
     */
    private long idleUntil = -1;
    /**
     * End of the pause before turning at a trigger. -1 means no pause is running.
     */
    private long jumpAt = -1;
    /**
     * State codes as the code uses them: 1 walking or waiting, 2 engaged (set by chaseTarget), 3
     * idle (waits out idleUntil), 4 fleeing, 5 held (endInteraction), 6 charging.
     */
    public byte state = 1;
    /**
     * Indicator drawn above the monster's box. setState switches its animation for each state.
     */
    private Sprite animator = null;
    private Sprite effect = null;
    public boolean frozen = false;
    /**
     * Set by onAttach. Once set, chaseTarget skips the strength comparison and always engages.
     */
    private boolean targetLocked = false;
    public boolean invulnerable = false;
    /**
     * X position the knock-back jump is heading for, 48 px from where it started. -1 means no
     * knock-back is under way.
     */
    private short dodgeX = -1;
    
    /**
     * Starts facing right (flag 2) with a walking step of 2 and the indicator on animation 3.
     * readExtra later replaces type, facing and stats.
     */
    public Monster(short x, short y) {
        super((byte) 8, x, y);
        this.animator = new Sprite(22);
        this.animator.startAnim(3);
        
        collidable = false;
        setFlag(2);
        clearFlag(128);
        velocityX = 2;
        
        monsterType = 0;
    }
    
    /**
     * Draws nothing unless dead is set, or flagDone is set while an effect sprite exists. The
     * effect sprite, if present, is drawn instead of the body.
     */
    public final void onPaint(Graphics g) {
        if ((flagDone && effect != null) || dead) {
            if(effect != null) {
                effect.layer = layer;
                effect.paint(posX - 2, posY - 5);
            } else {
                // locked is set by onStateChange(byte) and cleared for a few animations. It
                // decides whether the helper sprite is drawn under the body.
                if(locked) {
                    helper.paint(posX - 2, posY - 5);
                }
                super.paint(-2, -5);
            }
            
            if (!solid && !hidden) {
                // The low byte of the packed box data is its height, so the indicator sits 5 px
                // above the top of the box.
                int boxData = getBoxData();
                int dy = boxData & 255;
                this.animator.paint(posX, posY - dy - 5);
            }
        }
    }
    
    /**
     * Animation frames advance even while input is suppressed, so paused scenes keep animating.
     */
    public final void onUpdate() {
        advanceFrame();
        this.helper.advanceFrame();
        this.animator.advanceFrame();
        if(effect != null) {
            effect.advanceFrame();
        }
        
        if (game.suppressInput) {
            return;
        }
        // A defeated monster only waits for elapsedTicks, which onReset sets 3000 ms ahead once
        // the death animation ends. It then reports event 9 on every tick after that.
        if (solid) {//corpse:
            if (elapsedTicks != -1 && elapsedTicks < System.currentTimeMillis()) {
                game.onSpriteEvent(this, (byte) 9);
            }
            return;
        }
        
        // Ends a release timer and shows the monster again.
        if (releaseTime != -1 && releaseTime < System.currentTimeMillis()) {
            releaseTime = -1;
            hidden = false;
            onStateChange((byte) 2);
        }
        
        // Hidden, fleeing (4) and held (5) monsters skip targeting and movement altogether.
        if (solid || hidden || state == 4 || state == 5) {
            return;
        }
        
        // Packed box: byte 3 is the signed x offset, byte 2 the signed y offset, byte 1 the width
        // and byte 0 the height.
        int boxData = this.getBoxData();
        
        int x = posX + (byte) (boxData >> 24);
        int y = posY + (byte) (boxData >> 16 & 255);
        int w = boxData >> 8 & 255;
        int h = boxData & 255;
        
        // Once engaged, every tick that finds no timer running starts a new react delay. Because
        // fire resets timeoutTick to -1, the monster fires once per reactDelay for as long as flag
        // 512 stays set.
        if (this.hasFlag(512) && this.timeoutTick == -1) {
            this.timeoutTick = System.currentTimeMillis() + this.reactDelay;
        }
        
        //check if pending react delay passed and we have a target:
        if (this.hasFlag(512) && this.timeoutTick != -1 && this.timeoutTick < System.currentTimeMillis()) {
            // No distance limit is used for the search, but the shot check is limited to one
            // viewport width.
            this.timeoutTick = -1;
            if (this.canStrikeTarget(target, game.viewport.viewWidth)) {
                this.fire();
            } else {
                this.targetGone(target);
            }
        }
        
        // idleUntil is usually 1500 ms after targetGone and 5000 ms after other entries into state
        // 3.
        if (this.state == 3 && this.idleUntil < System.currentTimeMillis()) {
            this.setState((byte) 1);
            this.target = null;
        }
        
        // Same check as the react delay, driven by the separate retargetAt timer that setState(2),
        // onAttach and the reaction handlers set.
        if (this.target != null && this.retargetAt != -1 && this.retargetAt < System.currentTimeMillis()) {
            this.retargetAt = -1;
            if (this.canStrikeTarget(target, game.viewport.viewWidth)) {
                this.fire();
            } else {
                this.targetGone(target);
            }
        }
        
        if(this.target == null) {//search for target:
            // No search runs during a knock-back jump or while charging (state 6).
            if(!noTarget && dodgeX == -1 && state != 6) {
                int playerCount = 0;
                if (game.viewport.containsSprite(this)) {
                    if (hasFlag(1)) {//going left 
                        // The search strip runs from the monster to the screen edge it is facing
                        // and is one box tall at the box's y.
                        playerCount = game.collectSprites(game.viewport.cameraX, y, this.posX - game.viewport.cameraX, h, (byte) 0);
                    } else if(hasFlag(2)) {
                        playerCount = game.collectSprites(this.posX, y, game.viewport.cameraX + game.viewport.viewWidth - this.posX, h, (byte) 0);
                    }
                    Sprite[] players = game.nearby;
                    if (playerCount > 0) {
                        for (int i = 0; i < playerCount; i++) {
                            //test for attack paths
                            if(!((PlayerCharacter)players[i]).solid && this.canStrikeTarget((PlayerCharacter)players[i], -1)) {
                                // Each player that can be struck is passed to chaseTarget in turn.
                                // Only a change to state 0 ends the loop early, so a later player
                                // can replace an earlier one.
                                this.chaseTarget((PlayerCharacter)players[i]);
                                if(this.state == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {//update path to target:
            this.chaseTarget(this.target);
        }
        
        int triggerCount;
        
        // Walking. When the way ahead is blocked or has no floor, the monster turns around,
        // possibly after a pause set by a trigger.
        if (this.jumping) {
            int delay = 0;
            if (this.hasFlag(1)) {//going left
                
                // The step size is velocityX (2 while walking, 4 while charging or dodging). The
                // move is made only if the box fits ahead and the 2 px strip below the front edge
                // is blocked (floor) or holds a ladder. Otherwise it would walk off a ledge, so it
                // turns instead.
                if (game.canPlaceAt(this, x - velocityX, y, w, h, true) && (!game.canPlaceAt(this, x - velocityX, y + 2, 2, h, true) || game.viewport.hasLadder(x - velocityX, y + 2, 2, h))) {
                    this.onMove(-velocityX, 0);
                } else {
                    // The first trigger ahead that accepts this monster sets the pause. For
                    // example, counter 4 gives 4 × 250 = 1000 ms before turning.
                    triggerCount = game.collectSprites(x - velocityX, y, w, h, (byte) 21);
                    Sprite[] triggers = game.nearby;
                    if (triggerCount > 0) {
                        for (int i = 0; i < triggerCount; i++) {

                            if (((Trigger) triggers[i]).canTrigger(this)) {
                                delay = ((Trigger) triggers[i]).counter * 250;
                                break;
                            }
                        }
                    }

                    this.turnAround(delay);
                }
            } else if (this.hasFlag(2)) {//going right
                // The right-hand floor probe starts at the far edge of the box (x + w) and 3 px
                // down, while the left probe starts at x and 2 px down.
                if (game.canPlaceAt(this, x + velocityX, y, w, h, true) && (!game.canPlaceAt(this, x + w + velocityX, y + 3, 2, h, true) || game.viewport.hasLadder(x + w + velocityX, y + 3, 2, h))) {
                    this.onMove(velocityX, 0);
                } else {
                    triggerCount = game.collectSprites(x + velocityX, y, w, h, (byte) 21);
                    Sprite[] triggers = game.nearby;
                    if (triggerCount > 0) {
                        for (int i = 0; i < triggerCount; i++) {
                            if (((Trigger) triggers[i]).canTrigger(this)) {
                                delay = ((Trigger) triggers[i]).counter * 250;
                                break;
                            }
                        }
                    }
                    this.turnAround(delay);
                }
            }
        }
        //pause is over: turn around and move on
        if (jumpAt != -1 && jumpAt < System.currentTimeMillis()) {
            // The direction is flipped here, not in turnAround, because turnAround returned early
            // to start this pause.
            jumpAt = -1;
            if (hasFlag(1)) {
                clearFlag(1);
                setFlag(2);
            } else if(hasFlag(2)) {
                clearFlag(2);
                setFlag(1);
            }
            
            jumping = true;
            this.onStateChange((byte) 0);
        }
        
        // A tolerance of ±1 px catches the landing. With a step of 4 and a distance of 48, an
        // unobstructed jump lands exactly after 12 steps.
        if (this.dodgeX != -1 && dodgeX - 1 <= posX && dodgeX + 1 >= posX) {
            this.dodgeX = -1;
            this.jumping = false;
            this.velocityX = 2;
            this.onStateChange((byte) 2);
            if (this.hasFlag(1)) {
                clearFlag(1);
                setFlag(2);
            } else {
                clearFlag(2);
                setFlag(1);
            }
            
            // After landing, the monster faces the other way and weighs itself against the
            // selected player.
            this.chaseTarget((PlayerCharacter) game.groupsByKind[2][game.selected]);
            
            // An existing future retargetAt, such as the extra 2500 ms set by knockBack for reason
            // 24, is kept.
            if(this.retargetAt == -1 || this.retargetAt < System.currentTimeMillis()) {
                this.retargetAt = System.currentTimeMillis() + this.chaseTime / 2;
            }
        }
    }
    
    /**
     * A positive delay starts a pause (jumpAt) and stops the monster. The pause is skipped while
     * charging or during a knock-back, so those turn at once.
     */
    private void turnAround(int delay) {
        // flagDone is cleared here, which stops onPaint from drawing the effect sprite during the
        // pause, unless dead already forces painting.
        if (delay > 0 && this.state != 6 && this.dodgeX == -1) {//wait a moment before turning around:
            jumpAt = System.currentTimeMillis() + delay;
            jumping = false;
            if(!dead) {
                flagDone = false;
            }
            this.onStateChange((byte) 2);
            return;
        }
        
        //then do turn around:
        if (this.hasFlag(1)) {
            clearFlag(1);
            setFlag(2);
        } else {
            clearFlag(2);
            setFlag(1);
        }
        
        // A turn while charging or knocked back also stops the movement. A charge that reaches an
        // obstacle then becomes a flight.
        if (state == 0 || state == 6 || dodgeX != -1) {
            jumping = false;
            this.onStateChange((byte) 2);
            if (state == 6) {
                this.flee();
            }
        }
    }
    
    /**
     * Checks in order: the player is alive (extraFlags > 0), the monster is on screen, the player
     * is within maxDist (-1 means no limit), and the player is within 1 px vertically. Then no
     * wall and no blocking sprite may lie between the two.
     */
    private boolean canStrikeTarget(PlayerCharacter player, int maxDist) {
        if (player != null && player.extraFlags > 0 && game.viewport.containsSprite(this) && (maxDist == -1 || maxDist >= Math.abs(posX - player.posX))
                && player.posY - 2 < posY && player.posY + 2 > posY) {
            //test if there's a wall in between them
            int colrx = game.viewport.findWall(this.posX, this.posY - 2, this.hasFlag(1));
            // findWall looks in the facing direction. A wall whose x lies strictly between the two
            // blocks the shot.
            if ((player.posX < colrx && this.posX > colrx) || (player.posX > colrx && this.posX < colrx)) {
                return false;
            }
            
            //search for obstacles in between:
            int boxData = this.getBoxData();
            // The obstacle search covers a band twice the box height, from h above the box's y.
            int y = this.posY + (byte) (boxData >> 16 & 255);
            int h = boxData & 255;
            
            int obstacleCount = 0;
            if (this.hasFlag(1)) {//going left 
                obstacleCount = game.collectSprites(player.posX, y - h, this.posX - player.posX, h * 2, (byte) 2);
            } else if(this.hasFlag(2)) {
                obstacleCount = game.collectSprites(this.posX, y - h, player.posX - this.posX, h * 2, (byte) 2);
            }
            Sprite[] obstacles = game.nearby;
            
            // A count of zero or less means nothing lies in the band, so the shot is clear.
            if (obstacleCount <= 0) {
                return true;//nothing in between
            }
            
            for (int i = 0; i < obstacleCount; i++) {
                //skip sprites of type 8 and 0 and non-collidable ones:
                if (obstacles[i].type == 8 || obstacles[i].type == 0 || obstacles[i].collidable == false) {
                    continue;
                }
                // This height is computed from the monster's own posY plus the obstacle's box
                // offset.
                boxData = obstacles[i].getBoxData();
                int dy;
                // When that height lies below y, the player must overlap the span between y and
                // that height; if the player does not, the shot is blocked.
                if((dy = (this.posY + (byte) (boxData >> 16 & 255))) > y) {
                    if( (this.hasFlag(1) && !player.intersects(player.posX, y, this.posX - player.posX, dy - y)) || 
                            (this.hasFlag(2) && !player.intersects(this.posX, y, player.posX - this.posX, dy - y)))   {
                        return false;
                        
                    } else {
                        continue;
                    }
                }
                // Otherwise a collidable obstacle that overlaps the horizontal band between the
                // two blocks the shot.
                if( (this.hasFlag(1) && obstacles[i].intersects(player.posX, y, this.posX - player.posX, h)) || 
                        (this.hasFlag(2) && obstacles[i].intersects(this.posX, y, player.posX - this.posX, h)) ) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Weighs the monsters in reach against the players around the selected player.
     * If the players are stronger, the monster either charges or flees; otherwise it
     * starts chasing the given target.
     */
    private void chaseTarget(PlayerCharacter player) {
        int count;
        // markDestroyed sets dead and flagDone, which onPaint uses to decide whether to draw the
        // monster.
        if(!dead && player != null) {
            count = game.collectSprites(Math.min(posX, player.posX), posY - 5, Math.abs(posX - player.posX), 5, (byte) 2);
            if (count <= 0) {
                this.markDestroyed();
            }
        }
        
        // The comparison runs only while targetLocked is unset. After a hit has locked it, the
        // monster goes straight to the engaging code below.
        if (!this.targetLocked) {
            boolean monstersWin;
            int monsterWeight = 0;
            int playerWeight = 0;
            
            int boxData = this.getBoxData();
            int x = this.posX + (byte) (boxData >> 24);
            int y = this.posY + (byte) (boxData >> 16 & 255);
            int w = boxData >> 8 & 255;
            int h = boxData & 255;
            boolean targetInRange = false;

            //limit search area for sprites by reachable floor end:
            int leftLimit = game.findEdge(x, this.posY - 2, game.viewport.viewWidth, true);
            // findEdge limits the reach on each side to the floor the monster can walk on, at most
            // one viewport width away.
            int rightLimit = game.findEdge(x + w, this.posY - 2, game.viewport.viewWidth, false);
            
            // With no selected player the monsters win by default, so the monster engages.
            PlayerCharacter selectedPlayer = (PlayerCharacter) game.groupsByKind[2][game.selected];
            if(selectedPlayer == null) {
                monstersWin = true;
                
            } else {
                // Only when the selected player lies within reach in the facing direction are the
                // players around them weighed. Otherwise playerWeight stays 0.
                if (this.hasFlag(1)) {//going left
                    if (selectedPlayer.intersects(Math.max(x - game.viewport.viewWidth, leftLimit), y, x - Math.max(x - game.viewport.viewWidth, leftLimit), h)) {//check if target's in the range
                        targetInRange = true;
                    }
                } else if(this.hasFlag(2) && selectedPlayer.intersects(x, y, Math.min(x + game.viewport.viewWidth, rightLimit) - x, h)) {//check if target's in the range
                    targetInRange = true;
                }
                //sum up the players around selected player:
                if (targetInRange) {
                    // Adds the damage values of all players within 80 px either side of the
                    // selected player's posX.
                    count = game.collectSprites(selectedPlayer.posX - 80, y, 160, h, (byte) 0);
                    Sprite[] players = game.nearby;

                    if (count >= 0) {
                        for (int i = 0; i < count; i++) {
                            playerWeight += ((PlayerCharacter) players[i]).damage;
                        }
                    }
                }

                //sum up the monsters in reach on the same level:
                for (int i = 0; i < game.groupSizes[1]; i++) {
                    // Counts only monsters within 5 px of this one's height that are alive,
                    // visible, and neither fleeing (4) nor in state 0. Another monster counts only
                    // if it is in reach on either side and no kind-2 sprite stands between the
                    // two.
                    Monster other = (Monster) game.groupsByKind[1][i];

                    if (Math.abs(other.posY - posY) <= 5 && !other.solid && !other.hidden && 
                            other.state != 4 && other.state != 0)
                    {
                        if (other == this) {
                            monsterWeight += this.weight;
                        } else if (other.intersects(Math.max(x - game.viewport.viewWidth, leftLimit), y,
                                Math.min(x + game.viewport.viewWidth, rightLimit) - Math.max(x - game.viewport.viewWidth, leftLimit), h)
                                && game.collectSprites(this.posX > other.posX ? other.posX : this.posX, y,
                                        this.posX > other.posX ? this.posX - other.posX : other.posX - this.posX, h, (byte) 2) <= 0) {
                            monsterWeight += other.weight;
                        }
                    }
                }

                // A tie goes to the monsters. For example, players with damage 6 and 5 (11)
                // against two monsters of weight 4 (8) make it lose, and 8 against 8 makes it win.
                monstersWin = playerWeight <= monsterWeight;
            }

            if (!monstersWin) {
                boxData = this.getBoxData();
                x = this.posX + (byte) (boxData >> 24);
                y = this.posY + (byte) (boxData >> 16 & 255);
                w = boxData >> 8 & 255;
                h = boxData & 255;
                
                // Losing drops the current target first; targetGone moves to state 3, which the
                // charge or flight below replaces.
                this.targetGone(player);
                int partnerDistance = game.distanceToPartner(this);
                // Facing left, the room probed lies to the right (x + 5 steps) with floor under
                // the near edge. Facing right, it lies to the left, so the probe is always behind
                // the monster.
                boolean pathExists = (this.hasFlag(1) && game.canPlaceAt(this, x + 5 * velocityX, y, w + 5 * velocityX, h, true) && !game.canPlaceAt(this, x + velocityX, y + 2, 2, h, true)) ||
                        (this.hasFlag(2) && game.canPlaceAt(this, x - 5 * velocityX, y, w + 5 * velocityX, h, true) && !game.canPlaceAt(this, x - velocityX, y + 2, 2, h, true));
                
                // Charging needs both a partner distance of at least 96 and five steps of free room
                // with floor behind. Otherwise the monster flees.
                if (partnerDistance >= 96 && pathExists) {
                    // The monster turns to face the room it just probed and charges there at step
                    // 4 in state 6.
                    if (this.hasFlag(1)) {//going left
                        clearFlag(1);
                        setFlag(2);
                    } else if (this.hasFlag(2)) {
                        clearFlag(2);
                        setFlag(1);
                    }
                    
                    this.setState((byte) 6);
                    onStateChange((byte) 27);//changes animId, so must precede animator.startAnim
                    this.animator.startAnim(1);
                    this.velocityX = 4;
                    this.jumping = true;
                    return;
                }
                this.flee();
                return;
            }
        }
        
        //proceed to the target:
        if (this.hasFlag(512)) {
            // Already engaged: nothing changes until the current engagement ends through
            // targetGone or flee.
            return;
        }
        // Flag 512 is set only when no retarget check is pending. Resetting timeoutTick lets
        // onUpdate start a new react delay on the next tick.
        if(this.retargetAt == -1) {
            this.setFlag(512);
            this.timeoutTick = -1;
        }
        
        // setState(2) does nothing when the state is already 2, so retargetAt is only refreshed on
        // entering state 2.
        this.target = player;
        this.setState((byte) 2);
    }
    
    //fires a projectile at the target unless a firing animation is already running
    private void fire() {
        // Animations 1, 12, 13 and 14 are the shot animations, so no second shot starts while one
        // is still playing.
        if(this.animating && (this.animId == 1 || this.animId == 12 || 
                this.animId == 14 || this.animId == 13)) 
        {
            return;
        }
        
        // The monster copies flag 256 from its target. Flag 256 then selects animation 12 over 1
        // and the higher shot values in getShotY and getShotEndX.
        if(this.target.hasFlag(256)) {
            this.setFlag(256);
            this.onStateChange((byte) 11);
        }
        
        if(this.hasFlag(256)) {
            this.onStateChange((byte) 12);
        } else {
            this.onStateChange((byte) 1);
        }
        
        if(this.hasFlag(1) && this.target.posX > this.posX) {//face target
            this.clearFlag(1);
            this.setFlag(2);
        } else if(this.hasFlag(2) && this.target.posX < this.posX) {
            this.clearFlag(2);
            this.setFlag(1);
        }
        
        int eid = -1;
        //based on animId, select projectile type
        switch(animId) {
            // Each shot animation maps to a pair of projectile ids, one for facing left and one
            // for facing right.
            case 1:
            case 12:
                eid = this.hasFlag(1) ? 6 : 2;
                break;
            case 13:
                eid = this.hasFlag(1) ? 5 : 3;
                break;
            case 14:
                eid = this.hasFlag(1) ? 7 : 1;
                break;
        }
        
        if(eid != -1) {
            // The projectile's length is the distance to getShotEndX: 30 px, or 34 px with flag
            // 256.
            Projectile shot = new Projectile(this, this.posX, this.getShotY(), (byte) eid, (short) Math.abs(posX - getShotEndX()), (byte) 0);
            game.addSprite(shot, (byte) 5);
        }
        
        // Clearing the timer makes onUpdate start the next react delay, so shots repeat while the
        // monster stays engaged.
        this.timeoutTick = -1;
    }
    
    //forgets the given target if it is the current one
    public final void targetGone(PlayerCharacter deselected) {
        // A call for any player other than the current target is ignored, so callers can pass any
        // player.
        if(target != deselected) {
            return;
        }
        
        this.clearFlag(512);
        // When flag 256 was copied from the target, an animation 11 or 12 is replaced by the start
        // animation: 0 if startDir is 0, otherwise 2.
        if(this.hasFlag(256)) {
            this.clearFlag(256);
            if(this.animId == 11 || this.animId == 12) {
                this.onStateChange(this.startDir == 0 ? (byte) 0 : (byte) 2);
            }
        }
        
        this.target = null;
        
        if(!solid) {
            this.setState((byte) 3);
            // Set after setState because setState(3) first writes a 5000 ms idle. This shortens it
            // to 1500 ms before the monster goes back to state 1.
            idleUntil = System.currentTimeMillis() + 1500;
        }
    }
    
    public final short getShotEndX() {
        //projectiles start in front of the monster, depending on flag 256:
        if(this.hasFlag(1)) {
            // With neither facing flag set, the result is posX, so the projectile gets length 0.
            return (short) (posX - (hasFlag(256) ? 34 : 30));
        }
        
        if(this.hasFlag(2)) {
            return (short) (posX + (hasFlag(256) ? 34 : 30));
        }
        
        return posX;
    }
    
    public final short getShotY() {
        int offset = 0;

        // Flag 256 puts the shot 19 px above posY. Otherwise types 0, 1 and 5 use 25 px and types
        // 2, 3, 4, 6 and 7 use 38 px, always minus a further 5.
        if (this.hasFlag(256)) {
            offset = posY - 19;
        } else {
            switch (monsterType) {
                case 0:
                case 1:
                case 5:
                    offset = posY - 25;
                    break;
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    offset = posY - 38;
                    break;
            }
        }

        //estimate the top coordinate of the sprite:
        return ((short) (offset - 5));
    }
    
    public final void onMove(int amount, int keyBits) {
        short lx = posX;
        short ly = posY;
        
        // Both axes are clamped to the map. For example, at posX 1 a move of -2 stops at 0, and a
        // second move changes nothing.
        this.posX += amount;
        if(this.posX < 0) {
            this.posX = 0;
        } else if(this.posX > game.viewport.pixelWidth) {
            this.posX = (short) game.viewport.pixelWidth;
        }
        
        this.posY += keyBits;
        if(posY < 0) {
            posY = 0;
        } else if(posY > game.viewport.pixelHeight) {
            posY = (short) game.viewport.pixelHeight;
        }
        
        // Event 0 is reported only when the position actually changed, so a move blocked by the
        // clamp stays silent.
        if(this.posX != lx || this.posY != ly) {
            game.onSpriteEvent(this, (byte) 0);
        }
    }
    
    public final void onAttach(Sprite attacker, short dmg) {
        if(solid || hidden) {
            return;
        }
        
        // Being hit while fleeing or without a target locks the monster onto the attacker and puts
        // it in state 2 with a fresh retargetAt. The cast requires the attacker to be a
        // PlayerCharacter.
        if(state == 4 || target == null) {
            targetLocked = true;
            target = (PlayerCharacter) attacker;
            retargetAt = System.currentTimeMillis() + chaseTime;
            this.setState((byte) 2);
        }
        
        if (attacker.posX < this.posX && hasFlag(2)) {
            clearFlag(2);
            setFlag(1);
        } else if(attacker.posX > posX && hasFlag(1)) {
            clearFlag(1);
            setFlag(2);
        }
        
        //check if we bail out:
        if(GameData.randomUpTo(100) < bravery) {
            // The monster still turns to face the attacker, but takes no damage and no hit
            // reaction.
            return;
        }
        
        game.onSpriteEvent(this, (byte) 7);

        // extraFlags holds the monster's HP.
        extraFlags -= dmg;
        
        if (extraFlags > 0) {//monster is still alive:
            target = (PlayerCharacter) attacker;
            this.chaseTarget(target);

            // The first hit only arms lastTick 300 ms ahead. A later hit after that time plays
            // animation 39, and onReset resets lastTick to -1 when 39 ends.
            if (this.lastTick == -1) {
                this.lastTick = System.currentTimeMillis() + 300;
            } else if (lastTick < System.currentTimeMillis() && this.animId != 39) {
                this.onStateChange((byte) 39);
            }

            jumping = false;
            return;
        }
        
        //else set as defeated:
        solid = true;
        // elapsedTicks stays -1 until onReset starts the 3000 ms removal timer after the death
        // animation.
        elapsedTicks = -1;
        
        handleDefeat(attacker);
    }
    
    private void handleDefeat(Sprite attacker) {
        int nX;
        // Defeat counter: 1 if the monster was fleeing, 0 if the attacker is of type 0, and 2
        // otherwise, including a null attacker from hitBy.
        if(this.state != 4) {//not fleeing
            if(attacker != null && attacker.type == 0) {
                game.addCount((byte) 0);
            } else {
                game.addCount((byte) 2);
            }
        } else {
            game.addCount((byte) 1);
        }

        // The 48 × 20 area on the side away from the attacker is checked for kind-2 sprites. An
        // empty area plays animation 8, any sprite there plays 9, and onReset handles both.
        if (attacker != null && attacker.posX > posX) {//attacked from right side
            nX = game.collectSprites(posX - 48, posY - 20, 48, 20, (byte) 2);
        } else {
            nX = game.collectSprites(posX, posY - 20, 48, 20, (byte) 2);
        }
        if (nX == 0) {
            this.onStateChange((byte) 8);
        } else {
            this.onStateChange((byte) 9);
        }
        
        // For type 8, onStateChange(byte) ignores ids 4 to 44, so only animation 47 plays.
        if (this.monsterType == 8) {
            this.onStateChange((byte) 47);
        }

        game.onSpriteEvent(this, (byte) 8);
    }
    
    public final void hitBy(Sprite attacker) {
        if(solid || hidden) {
            return;
        }
        
        // Damage falls off with distance and bravery. For example, a roll of 2, a distance of 40
        // and bravery 25 give 2 + 8 − (2 << 1) − 2 = 4.
        int dmg = (GameData.randomUpTo(5) + 8) - ((Math.abs(posX - attacker.posX) / 16) << 1) - this.bravery / 10;
        extraFlags -= dmg;
        
        if(extraFlags > 0) {
            // The hit reaction plays only when the monster is neither knocked back nor charging.
            if((this.dodgeX == -1) && state != 6) {
                this.onStateChange((byte) 39);
                jumping = false;
            }
            return;
        }
        
        //else set as defeated:
        solid = true;
        elapsedTicks = -1;
        
        // Without an attacker, defeat is counted as 2 (or 1 if fleeing), and the space to the
        // right is checked.
        handleDefeat(null);
    }
    
    /**
     * Updates the path to the current target, if any.
     */
    public final void resumeChase() {
        if(this.target != null && !this.solid && !this.hidden && this.state != 4) {//not fleeing
            this.chaseTarget(this.target);
        }
    }
    
    /**
     * Called for a player's grab or release. A hidden monster held by this player, or by nobody,
     * plays animation 10 and is let go. Otherwise it is hidden in state 5 with the holder as its
     * target, and onUpdate then skips it entirely.
     */
    public final void endInteraction(PlayerCharacter holder) {
        if(this.hidden && (this.target == holder || this.target == null)) {
            
            this.onStateChange((byte) 10);
            this.releaseTime = -1;
            this.target = null;
            
        } else {
            this.setState((byte) 5);
            this.target = holder;
        
            this.hidden = true;
            onStateChange((byte) 9);

            game.onSpriteEvent(this, (byte) 27);
        }
    }
    
    public final void knockBack(boolean left, byte at) {
        //initiate jump:
        if(!solid && !hidden) {
            // The landing point is 48 px away. onUpdate ends the jump within 1 px of it.
            this.dodgeX = (short) (left ? posX - 48 : posX + 48);
            // setState(1) may start animation 0 or 2 and set a step of 2, so animation 27 and the
            // step of 4 must come after it.
            this.setState((byte) 1);
            onStateChange((byte) 27);
            this.velocityX = 4;
            this.jumping = true;

            if(left) {
                this.clearFlag(2);
                this.setFlag(1);
            } else {
                this.clearFlag(1);
                this.setFlag(2);
            }
            
            // Reason 24 adds 2500 ms to the retarget check and starts the react delay 500 ms after
            // that.
            if(at == 24) {
                this.retargetAt = System.currentTimeMillis() + this.chaseTime + 2500;
                this.timeoutTick = retargetAt + 500;
            }
        }
    }
    
    /**
     * Stops the monster and restarts its react delay.
     */
    public final void onStateChange(PlayerCharacter player, byte reason) {
        // An engaged monster (state 2) reacts only to reason 24. Hidden or defeated monsters
        // ignore every reason.
        if(solid || hidden || (state == 2 && reason != 24)) {
            return;
        }
        
        // These reasons turn the monster toward the player first.
        if (reason == 23 || reason == 22 || reason == 19 || 
                reason == 25 || reason == 26 || reason == 1) 
        {
            if (player.posX > this.posX && hasFlag(1)) {
                clearFlag(1);
                setFlag(2);
            } else if(player.posX < this.posX && hasFlag(2)) {
                clearFlag(2);
                setFlag(1);
            }
            
        } else if (reason == 20 && ((player.posX > this.posX && hasFlag(1)) || (player.posX < this.posX && hasFlag(2)))) {
            // Reason 20 is ignored when the player is behind the monster.
            return;
        }
        
        this.jumping = false;
        this.onStateChange((byte) 2);

        // Reasons 23 and 25 weigh against the given player, other reasons against no player, and
        // reason 24 skips the comparison.
        if (reason != 24) {
            this.chaseTarget(reason == 23 || reason == 25 ? player : null);
        }

        // With chaseTime 1000, reason 24 sets retargetAt 3500 ms ahead and timeoutTick 3600 ms
        // ahead; reason 1, 23 or 25 sets 1100 and 1200, and any other reason 500 and 600.
        switch (reason) {
            case 1:
            case 23:
            case 25:
                this.retargetAt = System.currentTimeMillis() + this.chaseTime + 100;
                break;
            case 24:
                this.retargetAt = System.currentTimeMillis() + this.chaseTime + 2500;
                break;
            default:
                this.retargetAt = System.currentTimeMillis() + this.chaseTime / 2;
                break;
        }
        this.timeoutTick = retargetAt + 100;
    }
    
    /**
     * Enters idle state 3 for up to 5000 ms, faces posX2, and sets a step of 3 with no vertical
     * speed.
     */
    public final void turnTo(int posX2) {
        this.setState((byte) 3);
        if (this.posX > posX2 && hasFlag(2)) {//turn left
            clearFlag(2);
            setFlag(1);
        } else if(this.posX < posX2 && hasFlag(1)) {//turn right
            clearFlag(1);
            setFlag(2);
        }
        this.setVelocity(3, 0);
    }

    /**
     * Sets the step size (velocityX) and the vertical speed (velocityY).
     */
    private void setVelocity(int step, int speedY) {
        this.velocityX = (byte) step;
        this.velocityY = (byte) speedY;
    }
    
    /**
     * Returns a random value between the minimum and maximum speed.
     */
    public final short rollDamage() {
        // For example, minSpeed 3 and maxSpeed 7 call randomUpTo(4) and add 3.
        return (short) (GameData.randomUpTo(this.maxSpeed - this.minSpeed) + this.minSpeed);
    }
    
    /**
     * setState(4) drops the target and the engagement flag and starts flee animation 6. flee does
     * nothing if the monster is already fleeing, defeated or hidden.
     */
    public final void flee() {
        if(state != 4 && !solid && !hidden) {
            this.setState((byte) 4);
        }
    }
    
    /**
     * Sets flagDone while the monster is jumping.
     */
    public final void wake() {
        if(!flagDone && jumping) {
            flagDone = true;
        }
    }
    
    /**
     * Returns false on a repeat call. The first call sets both paint flags and releases the effect
     * sprite, so onPaint draws the body from then on.
     */
    public final boolean markDestroyed() {
        if(dead) {
            return false;
        }
        flagDone = true;
        dead = true;
        if(effect != null) {
            this.effect.release();
            effect = null;
        }
        return true;
    }
    
    public final void onReset() {
        // Follow-up for the animation in animId. Shot animation 1 returns to 2 unless the monster
        // is still engaged (flag 512), and 6 leads to 7.
        switch(animId) {
            case 1:
                if(!this.hasFlag(512)) {
                    this.onStateChange((byte) 2);
                    return;
                }
                break;
            case 6:
                this.onStateChange((byte) 7);
                return;
            case 8:
                // The corpse is removed 3000 ms later through onUpdate's solid branch.
                this.elapsedTicks = System.currentTimeMillis() + 3000;
                this.locked = false;
                return;
            case 9:
                if(this.extraFlags <= 0) {
                    this.elapsedTicks = System.currentTimeMillis() + 3000;
                    return;
                }
                // Animation 9 with HP left hands over to the target's attack; without a target it
                // adds to counter 3.
                if(this.target != null) {
                    this.target.triggerAttack();
                    return;
                }
                game.addCount((byte) 3);
                return;
            case 39:
                this.onStateChange((byte) 2);
                this.lastTick = -1;
                return;
            case 45:
                this.onStateChange((byte) 46);
                return;
            case 47:
                this.onStateChange((byte) 48);
                break;
        }
    }
    
    /**
     * True only for a living, visible monster in state 2, the engaged state set by chaseTarget and
     * onAttach.
     */
    public final boolean isIdle() {
        return !this.solid && !this.hidden && this.extraFlags > 0 && this.state == 2;
    }
    
    public final boolean isAlive() {
        return !this.solid && !this.hidden && this.extraFlags > 0;
    }
    
    /**
     * Fields are read in a fixed order: type, start direction, flag byte, HP byte, react delay,
     * chase time, weight, min and max speed, bravery and transform. Any exception is swallowed, so
     * values read before a failure are kept.
     */
    protected final void readExtra(DataInputStream dis, Sprite[] top) {
        try {
            monsterType = (byte) dis.read();
            resetAnim();
            startDir = (byte) dis.read();
            jumping = startDir == 0;
            // Flag byte bits: 1 selects layer 2 and faces left, 2 sets frozen, 4 sets invulnerable
            // and 8 sets noTarget.
            int flags = dis.read();
            layer = (flags & 1) > 0 ? (byte) 2 : (byte) 3;
            frozen = (flags & 2) > 0;
            invulnerable = (flags & 4) > 0;
            noTarget = (flags & 8) > 0;

            if (this.layer == 2) {
                clearFlag(2);
                setFlag(1);
            }
            
            flagDone = false;
            dead = false;
            // A frozen monster is marked dead at once, so its effect sprite is never created below
            // and onPaint always draws it.
            if (frozen) {
                this.markDestroyed();
            }

            // The HP is read as a signed byte, so its range is -128 to 127.
            extraFlags = (short) dis.readByte();
            reactDelay = dis.readShort();
            chaseTime = dis.readShort();
            weight = dis.readByte();
            minSpeed = dis.readByte();
            maxSpeed = dis.readByte();
            bravery = dis.readByte();
            transform = dis.readByte();
            // The same byte is used as the transform and as the sheet variant.
            sheetVariant = transform;
            // Type 8 always uses sheet 3 with variant 0. Every other type uses sheet 4 + type with
            // the transform byte as its variant.
            if (monsterType == 8) {
                animSet = SpriteSheet.acquire(3, 0);
                
            } else {
                animSet = SpriteSheet.acquire(4 + monsterType, transform);
            }
            
            // A walking monster starts animation 0 and, unless frozen, gets the effect sprite that
            // onPaint draws in place of its body.
            if (jumping) {
                this.onStateChange((byte) 0);
                
                if (!this.frozen) {//instantiate jumping effect:
                    effect = new Sprite(0x43);
                    effect.startAnim(0);
                }
                
                velocityX = 2;
            } else {//regular monster
                this.onStateChange((byte) 2);
            }
            
        } catch (Exception e) {}
    }
    
    private void setState(byte val) {
        // A repeated state is ignored, so entering state 2 again does not refresh retargetAt.
        if(state == val) {
            return;
        }
        
        // States 5 and 6 have no case and only store the value.
        switch(val) {
            case 0:
                this.jumping = false;
                this.animator.startAnim(1);
                break;
            case 1:
                this.animator.startAnim(3);

                // State 1 walks again only when startDir is 0. Otherwise the monster stands on
                // animation 2.
                this.jumping = startDir == 0;
                this.idleUntil = -1;
                if(jumping) {
                    this.onStateChange((byte) 0);
                    this.velocityX = 2;
                } else {//regular monster
                    this.onStateChange((byte) 2);
                }
                break;
            case 2:
                this.jumping = false;
                // Entering state 2 sets retargetAt, which onUpdate uses to fire at or drop the
                // target.
                retargetAt = System.currentTimeMillis() + this.chaseTime;
                this.animator.startAnim(0);
                this.onStateChange((byte) 2);
                break;
            case 3:
                this.jumping = false;
                this.animator.startAnim(4);
                this.idleUntil = System.currentTimeMillis() + 5000;
                this.onStateChange((byte) 2);
                break;
            // Fleeing clears the engagement flag and the target, so onUpdate stops firing.
            case 4:
                this.clearFlag(512);
                this.target = null;
                this.jumping = false;
                this.onStateChange((byte) 6);
                this.animator.startAnim(2);
                break;
        }
        state = val;
    }
    
    public final boolean saveSnapshot(int slotID, Trigger trigger) {
        // A defeated monster (HP 0 or less) writes nothing and returns false.
        if(extraFlags <= 0) {
            return false;
        }
        
        // Each slot stores five values: linkId, x, y, HP with the dead bit, and state with the
        // hidden bit.
        game.slotTable[slotID] = new short[5];
        game.slotTable[slotID][0] = linkId;
        game.slotTable[slotID][1] = posX;
        game.slotTable[slotID][2] = posY;
        // HP goes in the low 8 bits and the dead mark in bit 256, so HP must stay within 0..255 to
        // survive the round trip in restoreSnapshot. For example, HP 40 while dead is stored as
        // 296.
        game.slotTable[slotID][3] = (short) (extraFlags + (dead ? 256 : 0));//extra flags contain HP
        
        // The state goes in the low 3 bits and hidden in bit 8; restoreSnapshot masks with 7, so
        // only states 0..7 are restored intact.
        short flags = (short) ((this.hidden ? 8 : 0) + this.state);
        game.slotTable[slotID][4] = flags;
        
        return true;
    }
    
    public final void restoreSnapshot(int slotID) {
        // A slot written for another monster is skipped, which is checked through linkId.
        if(game.slotTable[slotID][0] != linkId) {
            return;
        }
        
        posX = game.slotTable[slotID][1];
        posY = game.slotTable[slotID][2];
        // This strips the dead bit packed in by saveSnapshot, leaving the 0..255 HP.
        extraFlags = (short) (game.slotTable[slotID][3] & 255);
        if((game.slotTable[slotID][3] & 256) > 0) {
            this.markDestroyed();
        }
        
        // setState ignores a restored state equal to the current one, so its side effects run only
        // when the state changes.
        this.setState((byte) (game.slotTable[slotID][4] & 7));
        
        // A monster saved as hidden comes back hidden and stopped, plays animation 10 and adds to
        // counter 3.
        if((game.slotTable[slotID][4] & 8) > 0) {
            this.jumping = false;
            this.hidden = true;
            this.onStateChange((byte) 10);
            game.addCount((byte) 3);
        }
    }
    
    protected final void onStateChange(byte newId) {
        // Type 8 ignores animation ids 4 to 44 and keeps whatever it is playing.
        if(monsterType == 8 && newId > 3 && newId < 45) {
            return;
        }
        
        this.startAnim(newId);
        // Every change first locks the helper and resets it to animation 0. The switch below then
        // picks another helper animation or unlocks it; for example, 39 puts the helper on
        // animation 1.
        this.locked = true;
        
        this.helper.layer = this.layer;
        this.helper.startAnim(0);
        switch(newId) {
            case 8:
                this.helper.startAnim(2);
                break;
            case 15:
            case 16:
            case 18:
            case 30:
            case 31:
                // These animations draw without the helper sprite.
                this.locked = false;
                break;
            case 28:
                this.helper.startAnim(4);
                break;
            case 29:
                this.helper.startAnim(5);
                break;
            case 34:
                this.helper.startAnim(3);
                break;
            case 39:
                this.helper.startAnim(1);
                break;
        }
    }
    
    public final void release() {
        super.release();
        // Each released sprite is set to null, so a repeated call skips it.
        if(this.animator != null) {
            this.animator.release();
            animator = null;
        }
        
        if(this.effect != null) {
            this.effect.release();
            effect = null;
        }

        if(this.helper != null) {
            this.helper.release();
            helper = null;
        }
    }
    
}
