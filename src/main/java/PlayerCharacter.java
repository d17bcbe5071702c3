/*
 * Drives one playable character: key input, per-tick movement, following the leader, and the
 * chaining of its animations. Key input reaches the selected character (groupsByKind[2][selected])
 * through handleInput and onKeyPressed. These start walks, climbs, jumps, shots and contact
 * actions through tryAction and record each started action in the game's slot tables with
 * registerSlot. The other characters read those slots back in onUpdate and replay them from the
 * recorded positions, walk toward the leader when they fall behind, and may fire at monsters once
 * the leader has fired. onUpdate also turns the flags bitfield and the inherited flag bits into
 * walking, ladder, falling and jump motion, while onReset switches on the current animation to
 * start its follow-up and apply its effects. Shared state lives on Sprite.game, including the slot
 * tables, the selected index and the nearby array that is read after each collectSprites call.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Playable character; the selected one follows input, the others follow the selected one.
public final class PlayerCharacter extends Actor {
    /**
     * Rows of action codes per character type. handleInput reads entry 0 for key 3, entry 1 for
     * keys 5 and 6, entry 2 for key 4 and entry 3 for keys 8 and 10, guarding entries 2 and 3 by
     * row length. showActionIcons draws one marker per entry. Every shown use picks the row
     * through typeIndex, not by kind directly.
     */
    private static byte[][] actionTable;
    /**
     * Maps kind to a row of actionTable and to the sprite sheet acquired in readExtra; kind 4 maps
     * to row 0 and kind 5 to row 3, so two kinds can share a row. readExtra must set kind before
     * any method indexes this table, since the constructor's -1 is out of range.
     */
    private static final byte[] typeIndex;
    public byte kind;
    /**
     * Held movement bits, kept apart from the inherited bits tested by hasFlag: 1 walk left, 2
     * walk right, 4 climb up, 8 climb down. tryAction and handleHold set and clear them, onUpdate
     * turns them into motion each tick, and isIdle needs the whole field to be 0.
     */
    public int flags;
    /**
     * Set by onContact when a type 2 or type 44 sprite is touched. While it is set, handleInput
     * maps keys through actionTable into contact actions instead of moving, and onContact ignores
     * further contacts; releaseTarget clears it.
     */
    public boolean engaged;
    /**
     * True during a monster grab started by key 2 or key 4 (anims 8 and 21). It blocks handleInput
     * and onKeyPressed and makes a follower only animate in onUpdate. onReset for anims 9 and 21,
     * or cancelTarget, clears it. Key 2 also skips monsters that another character is busy with.
     */
    public boolean busy;
    /**
     * Sprite this character acts on: the last contacted sprite from onContact, a type 5 trigger
     * entered with key 3, or the ActionGroup from attachToPlatform. Code casts it by context:
     * Character for contact actions, Trigger for anim 28 outside mode 1, ActionGroup for the
     * platform modes.
     */
    public Sprite target;
    /**
     * Creature being carried (flag 1024, set by pickUp) or about to be used as a Switch through
     * anim 17. onReset anim 8 consumes it, dropItem releases it, and onUpdate moves it by the same
     * step as the character while carrying.
     */
    private Creature held;
    /**
     * Time at which the short pause after a pickup ends; pickUp sets it 150 ms ahead. When that
     * time passes, onUpdate re-adds the walk bit for the facing side and starts anim 5. -1 means
     * no pause, and releasing left or right cancels it.
     */
    private long pauseUntil;
    /**
     * Stored items grouped by creature type: each inner array holds items of one type in the order
     * they were consumed. It is null until onReset anim 8 stores the first item. Once non-null,
     * key 2 hits an adjacent monster through onAttach instead of shooting or grabbing.
     */
    private Creature[][] slots;
    /**
     * Painting happens only while this is -1 or odd; the constructor sets -1.
     */
    private byte phase;
    /**
     * Shared by all characters: sharedIcon marks the selected character above its head and
     * markerSprite draws the action icons. The first constructor call creates both.
     */
    public static Sprite sharedIcon;
    public static Sprite markerSprite;
    /**
     * Creature of type 17 that anim 38 adds to the game; onReset then replaces it with a fresh one
     * so the next use gets a new object.
     */
    public static Sprite placeholderItem;
    /**
     * Contact action code from actionTable that is in progress, or -1. While it is set it blocks
     * input and contact handling. onReset clears it at the end of each action chain, for example
     * at anim 41 for action 0 or at anim 44 for action 1.
     */
    private byte pendingAction;
    /**
     * Follow distance in units of 20 px. A follower stays put within leader.posX ± (attackRange *
     * 20 + 10), widened by 30 px while the leader carries, and stops walking once it is within
     * attackRange * 20 of the leader.
     */
    public byte attackRange;
    /**
     * Key whose release onUpdate replays through handleHold once queueTime has passed; both fields
     * return to -1 afterwards.
     */
    private byte queuedAction;
    private long queueTime;
    /**
     * Monster aimed at by a grab (keys 2 and 4) or by a follower's automatic shot; endInteraction
     * is called on it when the grab animation ends.
     */
    public Monster victim;
    /**
     * Projectile variant that launchProjectile picks from the shot animation and facing; -1 means
     * no projectile is created.
     */
    private byte projectileType;
    /**
     * Counts consumed type 17 items (onReset anim 8).
     */
    private byte hitCount;
    /**
     * Health cap. readExtra sets it and starts the current health, held in super.extraFlags, at
     * the same value; a consumed type 15 item refills health to it.
     */
    public byte maxHealth;
    /**
     * Milliseconds between shots. After a shot it is added to System.currentTimeMillis() to form
     * timeoutTick.
     */
    private short cooldown;
    public byte damage;
    /**
     * Bounds for rollDamage, which returns minRoll plus randomUpTo(maxRoll - minRoll).
     */
    private byte minRoll;
    private byte maxRoll;
    /**
     * Percent chance to ignore a hit in onAttach, where a randomUpTo(100) roll below it skips all
     * damage. onAttacked instead subtracts a tenth of it from the damage.
     */
    private byte dodgeChance;
    /**
     * When true, the end of the death animation (anim 14) sets the game's frozen flag.
     */
    private boolean endsLevel;
    /**
     * Bits that enable icons in showActionIcons: 1 and 2 allow code 0 when facing left or right, 4
     * allows codes 2, 3 and 4, and 8 allows codes 1 and 6. onContact copies a trigger's mode here,
     * or sets 111, or 4 for type 44; releaseTarget restores 111, which has bits 1, 2, 4 and 8 all
     * set.
     */
    private byte actionMask;
    /**
     * Left or right key pressed during a triggered animation. When that animation ends, onReset
     * passes it to tryAction so the walk continues. Releasing the key first cancels it, and any
     * untriggered handleInput clears it.
     */
    private int queuedKey;
    /**
     * Set when left or right is released during anim 22; onReset anim 22 clears it.
     */
    private boolean deferred;
    /**
     * Platform state: -1 free, 0 walking to an ActionGroup, 1 entering it, 2 seated inside and
     * invisible, 3 leaving it, 4 after linking two lifts. handleInput and onKeyPressed act only at
     * -1, and followers follow only at -1.
     */
    public byte mode;

    /**
     * Starts every state field at its idle value and passes type 0 to Actor. Facing starts as
     * right (flag 2) with flag 128 cleared; readExtra later sets kind, facing, stats and the first
     * animation.
     */
    public PlayerCharacter(short x, short y) {
        super((byte) 0, x, y);
        this.kind = -1;
        this.flags = 0;
        this.engaged = false;
        this.busy = false;
        this.target = null;
        this.held = null;
        this.pauseUntil = -1L;
        this.slots = null;
        this.phase = -1;
        this.pendingAction = -1;
        this.attackRange = -1;
        this.queuedAction = -1;
        this.queueTime = -1L;
        this.victim = null;
        this.projectileType = -1;
        this.hitCount = 0;
        this.maxHealth = 0;
        this.cooldown = 0;
        this.damage = 0;
        this.minRoll = 0;
        this.maxRoll = 0;
        this.dodgeChance = 0;
        this.endsLevel = false;
        this.actionMask = 0;
        this.queuedKey = -1;
        this.deferred = false;
        this.mode = -1;
        // The first character constructed builds the shared sprites, and all later ones reuse
        // them. sharedIcon starts its animation here because onUpdate only advances its frame.
        if (PlayerCharacter.sharedIcon == null) {
            (PlayerCharacter.sharedIcon = new Sprite(24)).startAnim(0);
            PlayerCharacter.markerSprite = new Sprite(25);
            PlayerCharacter.placeholderItem = new Creature((byte) 17, (short)0, (short)0);
        }
        this.setFlag(2);
        this.clearFlag(128);
    }

    /**
     * Draws the helper overlay first when locked, then the character 2 px left of and 5 px above
     * its position. The selected character, outside triggered animations and only in game stage 0,
     * also gets sharedIcon 10 px above its box height; with a box height of 40 at posY 200 the
     * icon goes at y 150.
     */
    public final void onPaint(final Graphics graphics) {
        if (!super.visible) {
            return;
        }
        if (this.phase == -1 || this.phase % 2 == 1) {
            if (super.locked) {
                super.helper.paint(super.posX - 2, super.posY - 5);
            }
            this.paint(-2, -5);
            // The low byte of the packed box is its height.
            final int boxHeight = this.getBoxData() & 0xFF;
            if (Sprite.game.selected != -1 && Sprite.game.groupsByKind[2][Sprite.game.selected] == this && !super.triggered && Sprite.game.stage == 0) {
                PlayerCharacter.sharedIcon.paint(super.posX, super.posY - boxHeight - 5 - 5);
            }
        }
    }

    /**
     * Paints one marker per entry of this type's actionTable row, all at the character's position.
     * Each listed code checks its actionMask bit and skips painting with continue when the bit is
     * clear; otherwise it picks the marker frame and breaks out of the switch to reach the paint
     * call.
     */
    public final void showActionIcons() {
        final byte[] array = PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]];
        for (int i = 0; i < array.length; ++i) {
            switch (array[i]) {
                case 0: {
                    // Code 0 needs the mask bit for the current facing: bit 1 when facing left,
                    // bit 2 when facing right. Frame 5 is used facing left and frame 4 otherwise.
                    if ((this.hasFlag(1) && (this.actionMask & 0x1) == 0x0) || (this.hasFlag(2) && (this.actionMask & 0x2) == 0x0)) {
                        continue;
                    }
                    PlayerCharacter.markerSprite.setAnim(0, this.hasFlag(1) ? 5 : 4);
                    break;
                }
                case 1: {
                    if ((this.actionMask & 0x8) == 0x0) {
                        continue;
                    }
                    PlayerCharacter.markerSprite.setAnim(0, 7);
                    break;
                }
                case 2: {
                    if ((this.actionMask & 0x4) == 0x0) {
                        continue;
                    }
                    // Frame 2 when no dialog exists or it is hidden, frame 3 while one is shown.
                    PlayerCharacter.markerSprite.setAnim(0, (Sprite.game.dialog == null || Sprite.game.dialog.hidden) ? 2 : 3);
                    break;
                }
                case 3: {
                    if ((this.actionMask & 0x4) == 0x0) {
                        continue;
                    }
                    PlayerCharacter.markerSprite.setAnim(0, 1);
                    break;
                }
                case 4: {
                    if ((this.actionMask & 0x4) == 0x0) {
                        continue;
                    }
                    PlayerCharacter.markerSprite.setAnim(0, 0);
                    break;
                }
                case 6: {
                    if ((this.actionMask & 0x8) == 0x0) {
                        continue;
                    }
                    PlayerCharacter.markerSprite.setAnim(0, 6);
                    break;
                }
                default:
                    break;
            }
            PlayerCharacter.markerSprite.paint(super.posX, super.posY);
        }
    }

    /**
     * Mode 2 is set by onReset anim 28 when the character enters an ActionGroup and becomes
     * invisible.
     */
    public final boolean isSeated() {
        return this.mode == 2;
    }

    // Packed box: x offset, y offset, width, height, one byte each from the top.
    public final int getBoxData() {
        // With flag 256 set, the animation's own box from Actor is used; otherwise one of two
        // fixed boxes is returned, chosen by whether the character faces left (flag 1).
        if (this.hasFlag(256)) {
            return super.getBoxData();
        }
        if (this.hasFlag(1)) {
            return -120385491;
        }
        return -86962641;
    }

    /**
     * Starts movement or an action for this character and returns whether it started. performAction
     * records successful starts so followers can replay them. Keys: 3 up, 4 down, 5 left, 6 right,
     * 8 and 10 jump left or right.
     */
    private boolean tryAction(final int action) {
        // Unpacks the body box: the top byte is a signed x offset, the next a signed y offset,
        // then unsigned width and height. For example 0xF4D80C28 at posX 100, posY 200 gives boxX
        // 88, boxY 160, width 12 and height 40.
        final int boxData = this.getBoxData();
        final int boxX = super.posX + (byte)(boxData >> 24);
        final int boxY = super.posY + (byte)(boxData >> 16 & 0xFF);
        final int boxW = boxData >> 8 & 0xFF;
        final int boxH = boxData & 0xFF;
        switch (action) {
            case 3: {
                // Up does nothing while carrying.
                if (this.hasFlag(1024)) {
                    return false;
                }
                // Already on a ladder: a climb-down turns into a climb-up, and onUpdate moves 8 px
                // per tick while bit 4 is set.
                if (this.hasFlag(2048)) {
                    this.clearFlags(8);
                    this.addFlags(4);
                    return true;
                }
                // Looks for type 21 triggers in a 6 by 4 area around the feet. A trigger of type 5
                // is entered: walking stops, x snaps to the trigger, anim 32 starts and the
                // trigger becomes target. onReset then chains 32 to 28, which moves the character
                // to the trigger's parent.
                final int triggerCount = Sprite.game.collectSprites(super.posX - 3, super.posY - 2, 6, 4, (byte)21);
                final Sprite[] nearby = Sprite.game.nearby;
                if (!this.hasFlag(256) && triggerCount > 0) {
                    for (int i = 0; i < triggerCount; ++i) {
                        if (((Trigger)nearby[i]).triggerType == 5) {
                            this.clearFlags(1);
                            this.clearFlags(2);
                            super.posX = nearby[i].posX;
                            this.onStateChange((byte)32);
                            this.target = nearby[i];
                            // A countdown above 100 ends here: the game flags are restored and
                            // countdown is set to -1.
                            if (Sprite.game.countdown > 100) {
                                Sprite.game.restoreFlags();
                                Sprite.game.countdown = -1;
                            }
                            return true;
                        }
                    }
                }
                // Leaves the flag 256 pose when the box fits 20 px higher. It resumes walk anim 0
                // if a walk bit is still held, else idles with anim 2.
                if (this.hasFlag(256) && Sprite.game.canPlaceAt(this, boxX, boxY - 20, boxW, boxH, true)) {
                    this.clearFlag(256);
                    if ((this.flags & 0x3) > 0) {
                        this.onStateChange((byte)0);
                    }
                    else {
                        this.onStateChange((byte)2);
                    }
                    return true;
                }
                // Starts climbing when a ladder reaches a 4 px strip at the top of the box and the
                // box fits 2 px higher. x snaps 2 px past the ladder edge found 32 px up, the walk
                // bits give way to climb-up, and anim 34 starts.
                if (!this.hasFlag(2048)) {
                    if (Sprite.game.viewport.hasLadder(super.posX - 2, boxY, boxW, 4) && Sprite.game.canPlaceAt(this, boxX, boxY - 2, boxW, boxH, true)) {
                        final int ladderEdge = Sprite.game.viewport.findLadderEdge(super.posX, super.posY - 32);
                        if (ladderEdge != -1) {
                            super.posX = (short)(ladderEdge + 2);
                            this.onStateChange((byte)34);
                            this.setFlag(2048);
                            this.clearFlags(1);
                            this.clearFlags(2);
                            this.addFlags(4);
                            return true;
                        }
                        // A ladder with no edge found fails without trying the ledge checks below.
                        return false;
                    }
                }
                else {
                    if (super.animId != 34) {
                        this.onStateChange((byte)34);
                        return true;
                    }
                    if (super.animId == 34 && this.flags == 0) {
                        this.addFlags(4);
                        return true;
                    }
                }
                // Ledge probe: a point 7 px beyond the facing edge of the box, turned into 16 px
                // tile coordinates with the row taken 8 px above the feet. With boxX 88, width 12
                // and facing right, probeX is 107, which is tile column 6.
                int probeX;
                if (this.hasFlag(1)) {
                    probeX = boxX - 8 + 1;
                }
                else {
                    probeX = boxX + boxW + 8 - 1;
                }
                // A non-zero result packs the tile column in the top byte and a signed height in
                // the next byte. The column one step back toward the character is then probed in
                // another mode, and the climb goes ahead only when that probe returns 0 or a zero
                // height.
                final int surface = Sprite.game.viewport.findSurface(probeX / 16, (super.posY - 8) / 16, (byte)2, this.hasFlag(1), true);
                if (surface != 0) {
                    final int tileX = surface >> 24 & 0xFF;
                    final int above = Sprite.game.viewport.findSurface(this.hasFlag(1) ? (tileX + 1) : (tileX - 1), (super.posY - 8) / 16, (byte)1, this.hasFlag(1), false);
                    if (above == 0 || (byte)(above >> 8 & 0xFF) == 0) {
                        this.clearFlags(1);
                        this.clearFlags(2);
                        // Places the character against the found tile. Facing left, posX becomes
                        // the tile's right edge plus the box width; facing right, it becomes the
                        // tile's left edge minus the width. With tileX 6, width 12 and facing
                        // right, posX becomes 96 - 12 = 84.
                        this.onMove(this.hasFlag(1) ? ((tileX + 1 << 4) - super.posX + boxW) : ((tileX << 4) - super.posX - boxW), 0);
                        // The height's magnitude selects the climb: 2 gives anim 18, 5 gives anim
                        // 19, anything else gives anim 40. onReset later lifts the character 32,
                        // 80 or 64 px for these.
                        final int height = Math.abs((byte)(surface >> 8 & 0xFF));
                        this.onStateChange(height == 2 ? (byte)18 : height == 5 ? (byte)19 : (byte)40);
                        return true;
                    }
                }
                else {
                    // No ledge: a 10 px wide strip starting 20 px beyond the facing edge is
                    // searched for another player, and the first one found is climbed over with
                    // anim 18 after lining up 2 px past that player's box.
                    final int othersCount = Sprite.game.collectSprites(this.hasFlag(1) ? (boxX - 20) : (boxX + boxW + 20), boxY, 10, boxH, (byte)(-1));
                    final Sprite[] others = Sprite.game.nearby;
                    if (othersCount > 0) {
                        for (int i = 0; i < othersCount; ++i) {
                            if (Creature.isPlayer(others[i])) {
                                this.clearFlags(1);
                                this.clearFlags(2);
                                final int otherBox = others[i].getBoxData();
                                final int otherX = others[i].posX + (byte)(otherBox >> 24);
                                this.onMove(this.hasFlag(1) ? (otherX + (otherBox >> 8 & 0xFF) + 2 + boxW - super.posX) : (otherX - boxW - super.posX - 2), 0);
                                this.onStateChange((byte)18);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            case 4: {
                // Down onto a ladder: needs a ladder starting 3 px below the box and room 2 px
                // below it. x snaps to the edge found 4 px below posY, then anim 37 starts with
                // the climb-down bit; onReset 37 moves the character 48 px down onto the ladder.
                if (!this.hasFlag(2048)) {
                    if (Sprite.game.viewport.hasLadder(super.posX - 2, boxY + boxH + 3, 4, boxH) && Sprite.game.canPlaceAt(this, boxX, boxY + boxH + 2, boxW, boxH, true)) {
                        final int ladderEdge = Sprite.game.viewport.findLadderEdge(super.posX, super.posY + 4);
                        if (ladderEdge == -1) {
                            return false;
                        }
                        super.posX = (short)(ladderEdge + 2);
                        this.onStateChange((byte)37);
                        this.clearFlags(1);
                        this.clearFlags(2);
                        this.addFlags(8);
                        return true;
                    }
                }
                else {
                    // On a ladder, the first press switches to anim 35, and a later one with no
                    // move bits starts the climb down.
                    if (super.animId != 35) {
                        this.onStateChange((byte)35);
                        return true;
                    }
                    if (super.animId == 35 && this.flags == 0) {
                        this.addFlags(8);
                        return true;
                    }
                }
                // Otherwise the character drops into the flag 256 pose with anim 3, and zeroing
                // flags stops any walk or climb bits.
                this.setFlag(256);
                this.onStateChange((byte)3);
                this.flags = 0;
                return true;
            }
            case 5: {
                // Only the left walk bit stays held, and the facing flags switch to left.
                this.clearFlags(2);
                this.addFlags(1);
                if (this.held != null) {
                    // Walking drops a carried item first.
                    this.dropItem();
                }
                this.clearFlag(2);
                this.clearFlag(16);
                this.setFlag(1);
                // Blocked 8 px ahead: the game's tryMove receives the target box. Unless the
                // character is carrying, the walk bits are cleared but true is still returned, so
                // performAction records the press for followers.
                if (!Sprite.game.canPlaceAt(this, boxX - 8, boxY, boxW, boxH, true)) {
                    Sprite.game.tryMove(this, boxX - 8, boxY, boxW, boxH);
                    if (!this.hasFlag(1024)) {
                        this.clearFlags(1);
                        this.clearFlags(2);
                        return true;
                    }
                }
                // velocityX is the per-tick horizontal step used by onUpdate: -4 moves left 4 px
                // per tick.
                super.velocityX = -4;
                // velocityY 0 means standing on ground. While airborne or on a ladder, only the
                // flags change and the animation stays.
                if (super.velocityY == 0 && !this.hasFlag(2048)) {
                    if (this.hasFlag(1024)) {
                        // While carrying, anim 5 or 6 is picked by facing. In the flag 256 pose
                        // tryHide decides. Otherwise walk anim 0 starts.
                        this.onStateChange(this.hasFlag(1) ? ((byte)5) : 6);
                    }
                    else if (this.hasFlag(256)) {
                        this.tryHide();
                    }
                    else {
                        this.onStateChange((byte)0);
                    }
                }
                return true;
            }
            case 6: {
                this.clearFlags(1);
                this.addFlags(2);
                if (this.held != null) {
                    this.dropItem();
                }
                this.clearFlag(1);
                this.clearFlag(16);
                this.setFlag(2);
                if (!Sprite.game.canPlaceAt(this, boxX + 8, boxY, boxW, boxH, true)) {
                    Sprite.game.tryMove(this, boxX + 8, boxY, boxW, boxH);
                    if (!this.hasFlag(1024)) {
                        this.clearFlags(1);
                        this.clearFlags(2);
                        // Layer 3 is the right-facing layer that the jump, fall and climb offsets
                        // in onReset read.
                        super.layer = 3;
                        return true;
                    }
                }
                super.velocityX = 4;
                if (super.velocityY == 0 && !this.hasFlag(2048)) {
                    if (this.hasFlag(1024)) {
                        this.onStateChange(this.hasFlag(2) ? ((byte)5) : 6);
                    }
                    else if (this.hasFlag(256)) {
                        this.tryHide();
                    }
                    else {
                        this.onStateChange((byte)0);
                    }
                }
                return true;
            }
            case 8: {
                // Jumps go only in the facing direction: key 8 needs facing left and key 10 needs
                // facing right.
                if (this.hasFlag(1)) {
                    return this.tryGroupAction(1);
                }
                return false;
            }
            case 10: {
                if (this.hasFlag(2)) {
                    return this.tryGroupAction(2);
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Tries the jump: switches to anim 10 to get its collision boxes. The original animation is
     * restored if any box would overlap. On success, velocityY 1 starts the fall speed and
     * velocityX sets the ±4 px step.
     */
    private boolean tryGroupAction(final int direction) {
        // The current animation is kept so that a failed jump can restore it.
        final byte animId = (byte) super.animId;
        this.onStateChange((byte)10);
        final int boxCount = this.getBoxCount();
        int fits = 1;
        // Every box of anim 10 is tested, shifted 2 px right like the body boxes in onUpdate; the
        // first blocked box fails the jump.
        for (int i = 0; i < boxCount; ++i) {
            final int boxAt = this.getBoxAt(i);
            final int boxX = super.posX + (byte)(boxAt >> 24) + 2;
            final int boxY = super.posY + (byte)(boxAt >> 16 & 0xFF);
            final int boxW = boxAt >> 8 & 0xFF;
            final int boxH = boxAt & 0xFF;
            if (!Sprite.game.canPlaceAt(this, boxX, boxY, boxW, boxH, true)) {
                fits = 0;
                break;
            }
        }
        if (fits != 0) {
            // Flag 64 marks jump flight. Only the walk bit of the jump direction is cleared.
            this.setFlag(64);
            if (direction == 1) {
                this.clearFlags(1);
                super.velocityX = -4;
            }
            else {
                this.clearFlags(2);
                super.velocityX = 4;
            }
            super.velocityY = 1;
            return true;
        }
        this.onStateChange(animId);
        return false;
    }

    /**
     * Tries anim 22 the same way tryGroupAction tries anim 10. If every box fits, flag 256 is set;
     * otherwise the old animation comes back and flags is zeroed so the character stops.
     */
    private boolean tryHide() {
        final byte animId = (byte) super.animId;
        this.onStateChange((byte)22);
        final int boxCount = this.getBoxCount();
        int fits = 1;
        for (int i = 0; i < boxCount; ++i) {
            final int boxAt = this.getBoxAt(i);
            final int boxX = super.posX + (byte)(boxAt >> 24) + 2;
            final int boxY = super.posY + (byte)(boxAt >> 16 & 0xFF);
            final int boxW = boxAt >> 8 & 0xFF;
            final int boxH = boxAt & 0xFF;
            if (!Sprite.game.canPlaceAt(this, boxX, boxY, boxW, boxH, true)) {
                fits = 0;
                break;
            }
        }
        if (fits != 0) {
            this.setFlag(256);
            return true;
        }
        this.onStateChange(animId);
        this.flags = 0;
        return false;
    }

    /**
     * Ends a left or right walk. The key's walk bit is cleared. When the character stands on the
     * ground (velocityY 0), is off any ladder, is outside a triggered animation and does not hold
     * the opposite key, it idles with anim 2 (anim 3 in the flag 256 pose) and drops anything
     * carried. Busy characters ignore releases.
     */
    private void onRelease(final int key) {
        if (this.busy) {
            return;
        }
        switch (key) {
            case 5: {
                this.clearFlags(1);
                if (!super.triggered && super.velocityY == 0 && (this.flags & 0x2) == 0x0 && !this.hasFlag(2048)) {
                    byte idleAnim;
                    if (this.hasFlag(256)) {
                        idleAnim = 3;
                    }
                    else {
                        idleAnim = 2;
                    }
                    this.onStateChange(idleAnim);
                    if (this.hasFlag(1024)) {
                        this.dropItem();
                        return;
                    }
                }
                break;
            }
            case 6: {
                this.clearFlags(2);
                if (!super.triggered && super.velocityY == 0 && (this.flags & 0x1) == 0x0 && !this.hasFlag(2048)) {
                    byte idleAnim;
                    if (this.hasFlag(256)) {
                        idleAnim = 3;
                    }
                    else {
                        idleAnim = 2;
                    }
                    this.onStateChange(idleAnim);
                    if (this.hasFlag(1024)) {
                        this.dropItem();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Position is taken before tryAction may move the character, and registerSlot runs only when
     * the action started, so followers replay it from the same starting point.
     */
    private void performAction(final int action) {
        final short startX = super.posX;
        final short startY = super.posY;
        if (this.tryAction(action)) {
            Sprite.game.registerSlot((byte)action, this, startX, startY);
        }
    }

    /**
     * Turns a key press of the selected character into an action. Contact actions come first while
     * engaged. Otherwise key 1 starts anim 38, key 2 grabs or shoots, keys 3 and 4 use lifts,
     * switches, monsters or ladders, keys 5 and 6 walk, and keys 8 and 10 jump.
     */
    public final void handleInput(final int key) {
        // Input is ignored while the character is invisible, dead (solid), busy, on a platform,
        // falling or in jump flight, during any of the listed animations, or while a contact
        // action is pending.
        if (!super.visible || super.solid || this.busy || this.mode != -1 || this.hasFlag(128) || this.hasFlag(64) || super.animId == 1 || super.animId == 4 || super.animId == 16 || super.animId == 15 || super.animId == 12 || super.animId == 43 || super.animId == 44 || super.animId == 41 || super.animId == 42 || super.animId == 38 || this.pendingAction != -1) {
            return;
        }
        // During a triggered animation only left and right are kept, in queuedKey, for onReset to
        // replay when the animation ends.
        if (super.triggered) {
            switch (key) {
                case 5:
                case 6: {
                    this.queuedKey = key;
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        this.queuedKey = -1;
        // With saveTier 4, visibility is refreshed on each handled press.
        if (Sprite.game.saveTier == 4) {
            Sprite.game.updateVisibility();
        }
        final int boxData = this.getBoxData();
        final int boxX = super.posX + (byte)(boxData >> 24);
        final int boxY = super.posY + (byte)(boxData >> 16 & 0xFF);
        final int boxW = boxData >> 8 & 0xFF;
        final int boxH = boxData & 0xFF;
        // While engaged, the key selects an entry of this type's actionTable row. Left, right and
        // the jumps count only toward the facing side (layer 2 with keys 5 and 8, layer 3 with
        // keys 6 and 10). For kind 3 the row is {2, 0}: up gives 2, left while facing left gives
        // 0, and down finds no entry.
        if (this.engaged) {
            byte action = -1;
            switch (key) {
                case 3: {
                    action = PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]][0];
                    break;
                }
                case 4: {
                    if (PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]].length > 2) {
                        action = PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]][2];
                    }
                    break;
                }
                case 5:
                case 6: {
                    if ((super.layer == 3 && key == 6) || (super.layer == 2 && key == 5)) {
                        action = PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]][1];
                    }
                    break;
                }
                case 8:
                case 10: {
                    if (((super.layer == 3 && key == 10) || (super.layer == 2 && key == 8)) && PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]].length > 3) {
                        action = PlayerCharacter.actionTable[PlayerCharacter.typeIndex[this.kind]][3];
                    }
                    break;
                }
                default:
                    break;
            }
            if (action != -1) {
                // An action without a target is dropped, and engaged stays set.
                if (this.target == null) {
                    return;
                }
                // Walking stops before the checks. Only a type 2 target accepts actions other than
                // 4.
                this.resetAction();
                if (this.target.type != 2 && action != 4) {
                    return;
                }
                switch (action) {
                    // Action 0 plays anim 41; when it ends the target is engaged and anim 42
                    // follows.
                    case 0: {
                        this.pendingAction = action;
                        this.clearFlags(1);
                        this.clearFlags(2);
                        this.onStateChange((byte)41);
                        break;
                    }
                    case 1: {
                        // Action 1 tells the target who acts on it and fires event 26 for it.
                        this.pendingAction = action;
                        this.onStateChange((byte)43);
                        ((Character)this.target).target = this;
                        Sprite.game.dispatchEvent((Creature)this.target, (byte)26);
                        break;
                    }
                    case 2: {
                        this.pendingAction = action;
                        this.clearFlags(1);
                        this.clearFlags(2);
                        this.onStateChange((byte)43);
                        // pushAway with 4500 is also used by action 6 and by the final hit of
                        // action 3.
                        Sprite.game.pushAway(this, 4500);
                        break;
                    }
                    case 3: {
                        this.pendingAction = action;
                        // Action 3 plays anims 15, 16 and 1 in turn through onReset, with a sound
                        // at each step: clip 8 for kind 1, clip 7 for the others.
                        this.onStateChange((byte)15);
                        SoundPlayer.playClip((this.kind == 1) ? 8 : 7, 1);
                        ((Character)this.target).target = this;
                        break;
                    }
                    case 4: {
                        // Action 4 spends one extraBonus; readExtra grants 3 to kind 2. With none
                        // left nothing happens and the contact stays open.
                        if (Sprite.game.extraBonus == 0) {
                            return;
                        }
                        Sprite.game.extraBonus--;
                        this.pendingAction = action;
                        this.clearFlags(1);
                        this.clearFlags(2);
                        this.onStateChange((byte)41);
                        break;
                    }
                    case 6: {
                        // Action 6 needs bonusCount above 0 but does not spend it here; anim 38,
                        // reached after anim 44, decrements it.
                        if (Sprite.game.bonusCount == 0) {
                            return;
                        }
                        this.pendingAction = action;
                        this.clearFlags(1);
                        this.clearFlags(2);
                        this.onStateChange((byte)43);
                        Sprite.game.pushAway(this, 4500);
                        break;
                    }
                    default:
                        break;
                }
                // A started action ends the contact: engaged clears, actionMask resets and a game
                // callback, if set, runs.
                this.releaseTarget();
                return;
            }
        }
        // Any non-contact press clears both timers, which onKeyPressed sets again.
        Sprite.game.hideAt = -1L;
        Sprite.game.timeoutAt = -1L;
        switch (key) {
            case 1: {
                // Key 1 starts anim 38 when bonusCount allows, except for kind 2; the end of that
                // animation spawns placeholderItem.
                if (Sprite.game.bonusCount > 0 && this.kind != 2) {
                    this.clearFlags(1);
                    this.clearFlags(2);
                    this.onStateChange((byte)38);
                    return;
                }
                break;
            }
            case 2: {
                // Pending effects are restored and recorded slots cleared before acting.
                if (Sprite.game.effects != null) {
                    Sprite.game.restoreFlags();
                    Sprite.game.clearSlots();
                }
                if (this.hasFlag(2048)) {
                    return;
                }
                // Without stored items, a suitable monster in front is grabbed, else a shot fires.
                // The search box spans two body widths on the facing side; with boxX 88 and width
                // 12 facing left it covers x 76 to 100.
                if (this.slots == null) {
                    int monsterCount = 0;
                    boolean canShoot = true;
                    if (this.hasFlag(1)) {
                        monsterCount = Sprite.game.collectSprites(boxX - boxW, boxY, boxW << 1, boxH, (byte)8);
                    }
                    else if (this.hasFlag(2)) {
                        monsterCount = Sprite.game.collectSprites(boxX, boxY, boxW << 1, boxH, (byte)8);
                    }
                    final Sprite[] monsters = Sprite.game.nearby;
                    if (monsters != null) {
                        for (int l = 0; l < monsterCount; ++l) {
                            // A monster qualifies when it is alive, within 5 px vertically, and
                            // not held by another busy character.
                            if (((Monster)monsters[l]).isAlive() && Math.abs(monsters[l].posY - super.posY) <= 5) {
                                // whether no other character is already busy with this monster
                                boolean free = true;
                                for (int other = 0; other < Sprite.game.groupSizes[2]; ++other) {
                                    if (Sprite.game.groupsByKind[2][other] != this && ((PlayerCharacter)Sprite.game.groupsByKind[2][other]).busy && ((PlayerCharacter)Sprite.game.groupsByKind[2][other]).victim == (Monster)monsters[l]) {
                                        free = false;
                                        break;
                                    }
                                }
                                // A monster in anim 9 gets grab anim 8, any other gets anim 21.
                                // busy then blocks input until onReset ends the grab.
                                if (free && (!this.hasFlag(128) || this.kind == 0 || this.kind == 1)) {
                                    this.victim = (Monster)monsters[l];
                                    this.clearFlags(1);
                                    this.clearFlags(2);
                                    if (this.victim.animId == 9) {
                                        this.onStateChange((byte)8);
                                    }
                                    else {
                                        this.onStateChange((byte)21);
                                    }
                                    this.busy = true;
                                    canShoot = false;
                                    break;
                                }
                            }
                        }
                    }
                    // No grab: a shot fires once the cooldown has passed. stepping tells followers
                    // in onUpdate that they may fire too. Flag 512 stays set until handleHold
                    // clears it for key 2.
                    if (canShoot && (super.timeoutTick == -1L || super.timeoutTick < System.currentTimeMillis())) {
                        Sprite.game.stepping = true;
                        this.launchProjectile();
                        super.timeoutTick = System.currentTimeMillis() + this.cooldown;
                        this.setFlag(512);
                        this.clearFlags(1);
                        this.clearFlags(2);
                        if (super.animId == 0) {
                            this.onStateChange((byte)2);
                        }
                    }
                    return;
                }
                // With stored items, the first monster within 10 px in front is hit through
                // onAttach for 40.
                int monsterCount = 0;
                if (this.hasFlag(1)) {
                    monsterCount = Sprite.game.collectSprites(boxX - 10, boxY, 10, boxH, (byte)8);
                }
                else if (this.hasFlag(2)) {
                    monsterCount = Sprite.game.collectSprites(boxX, boxY, 10, boxH, (byte)8);
                }
                final Sprite[] monsters = Sprite.game.nearby;
                if (monsterCount > 0) {
                    ((Monster)monsters[0]).onAttach(this, (short)40);
                }
                return;
            }
            case 3: {
                // Stage bits 0x40 and 0x20 turn up into a right or left jump.
                if ((GameEngine.instance.stage & 0x40) > 0) {
                    this.tryRightAction(10);
                    return;
                }
                if ((GameEngine.instance.stage & 0x20) > 0) {
                    this.tryLeftAction(8);
                    return;
                }
                boolean unhandled = true;
                // Searches type 20 groups in a 20 px column over the full map height. An idle
                // group at the character's own y and the nearest idle group above are linked with
                // attach, and mode 4 is set. With groups at y 200 (own), 120 and 80, the one at
                // 120 is picked.
                final int groupCount = Sprite.game.collectSprites(super.posX - 10, 0, 20, Sprite.game.viewport.pixelHeight, (byte)20);
                final Sprite[] groups = Sprite.game.nearby;
                if (Sprite.game.effects != null) {
                    Sprite.game.restoreFlags();
                    Sprite.game.clearSlots();
                }
                if (!this.hasFlag(256) && groupCount > 1) {
                    ActionGroup liftHere = null;
                    ActionGroup liftAbove = null;
                    short aboveY = 0;
                    for (int i = 0; i < groupCount; ++i) {
                        if (groups[i].animId != 1 && ((ActionGroup)groups[i]).isIdle()) {
                            if (groups[i].posY == super.posY) {
                                liftHere = (ActionGroup)groups[i];
                            }
                            else if (groups[i].posY < super.posY && groups[i].posY > aboveY) {
                                liftAbove = (ActionGroup)groups[i];
                                aboveY = groups[i].posY;
                            }
                        }
                    }
                    if (liftAbove != null && liftHere != null) {
                        liftHere.attach(liftAbove);
                        this.mode = 4;
                        unhandled = false;
                    }
                }
                if (unhandled) {
                    // Otherwise a type 14 creature within 15 px in front is used: anim 17 plays
                    // and onReset activates it as a Switch.
                    final int box = this.getBoxData();
                    final int left = this.posX + (byte)(box >> 24);
                    final int top = this.posY + (byte)(box >> 16 & 0xFF);
                    final int width = box >> 8 & 0xFF;
                    final int height = box & 0xFF;
                    int usableCount = 0;
                    if (this.hasFlag(1)) {
                        usableCount = Sprite.game.collectSprites(left - 15, top, width + 15, height, (byte)(-1));
                    }
                    else if (this.hasFlag(2)) {
                        usableCount = Sprite.game.collectSprites(left, top, width + 15, height, (byte)(-1));
                    }
                    final Sprite[] usable = Sprite.game.nearby;
                    Creature creature = null;
                    if (usableCount > 0) {
                        for (int l = 0; l < usableCount; ++l) {
                            if (Creature.isCombatant(usable[l]) || usable[0].type == 1 || usable[l].type == 14) {
                                creature = (Creature)usable[l];
                                break;
                            }
                        }
                    }
                    if (creature != null && creature.type == 14) {
                        this.onStateChange((byte)17);
                        this.held = creature;
                        unhandled = false;
                    }
                }
                // Nothing else applies: the ordinary up action runs and is recorded for followers.
                if (unhandled) {
                    this.performAction(key);
                }
                return;
            }
            case 4: {
                boolean unhandled = true;
                if (Sprite.game.effects != null) {
                    Sprite.game.restoreFlags();
                    Sprite.game.clearSlots();
                }
                // Same lift search as for up, but picking the nearest idle group below; belowY
                // starts at the map height.
                final int groupCount = Sprite.game.collectSprites(super.posX - 10, 0, 20, Sprite.game.viewport.pixelHeight, (byte)20);
                final Sprite[] groups = Sprite.game.nearby;
                if (groupCount > 1) {
                    ActionGroup liftHere = null;
                    ActionGroup liftBelow = null;
                    short belowY = Sprite.game.viewport.pixelHeight;
                    for (int j = 0; j < groupCount; ++j) {
                        if (groups[j].animId != 1 && ((ActionGroup)groups[j]).isIdle()) {
                            if (groups[j].posY == super.posY) {
                                liftHere = (ActionGroup)groups[j];
                            }
                            else if (groups[j].posY > super.posY && groups[j].posY < belowY) {
                                liftBelow = (ActionGroup)groups[j];
                                belowY = groups[j].posY;
                            }
                        }
                    }
                    if (liftBelow != null && liftHere != null) {
                        liftHere.attach(liftBelow);
                        this.mode = 4;
                        unhandled = false;
                    }
                }
                if (unhandled) {
                    // Next, a live monster in anim 10 within a 20 by 6 area at the feet is grabbed
                    // with anim 8.
                    final int monsterCount = Sprite.game.collectSprites(super.posX - 10, super.posY - 3, 20, 6, (byte)8);
                    final Sprite[] monsters = Sprite.game.nearby;
                    if (monsterCount > 0) {
                        for (int k = 0; k < monsterCount; ++k) {
                            if (((Monster)monsters[k]).isAlive() && monsters[k].animId == 10) {
                                this.onStateChange((byte)8);
                                this.busy = true;
                                this.victim = (Monster)monsters[k];
                                unhandled = false;
                                break;
                            }
                        }
                    }
                }
                if (unhandled) {
                    // On a ladder, down only swaps climb-up for climb-down and is not recorded.
                    if (this.hasFlag(2048)) {
                        this.clearFlags(4);
                        this.addFlags(8);
                        return;
                    }
                    // Off a ladder and outside the flag 256 pose, the down action runs and is
                    // recorded.
                    if (!this.hasFlag(256)) {
                        this.performAction(key);
                        return;
                    }
                }
                break;
            }
            case 5: {
                // Walking is ignored while flag 512 or a ladder is active. Unlike performAction,
                // the slot is recorded before tryAction, whatever tryAction returns.
                if (!this.hasFlag(512) && !this.hasFlag(2048)) {
                    if (Sprite.game.effects != null) {
                        Sprite.game.restoreFlags();
                        Sprite.game.clearSlots();
                    }
                    else if (Sprite.game.countdown == 102) {
                        Sprite.game.restoreFlags();
                    }
                    Sprite.game.registerSlot((byte)key, this, super.posX, super.posY);
                    this.tryAction(key);
                    return;
                }
                break;
            }
            case 6: {
                if (!this.hasFlag(512) && !this.hasFlag(2048)) {
                    if (Sprite.game.effects != null) {
                        Sprite.game.restoreFlags();
                        Sprite.game.clearSlots();
                    }
                    else if (Sprite.game.countdown == 102) {
                        Sprite.game.countdown = 103;
                        Sprite.game.deadline = -1L;
                    }
                    Sprite.game.registerSlot((byte)key, this, super.posX, super.posY);
                    this.tryAction(key);
                    return;
                }
                break;
            }
            case 8: {
                this.tryLeftAction(key);
                return;
            }
            case 10: {
                this.tryRightAction(key);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Jumps left through performAction only while facing left, outside the flag 256 pose and not
     * carrying. Pending effects and slots are cleared first.
     */
    private void tryLeftAction(final int key) {
        if (this.hasFlag(1)) {
            if (!this.hasFlag(256)) {
                if (this.hasFlag(1024)) {
                    return;
                }
                this.clearFlag(1024);
                if (Sprite.game.effects != null) {
                    Sprite.game.restoreFlags();
                    Sprite.game.clearSlots();
                }
                this.performAction(key);
            }
        }
    }

    /**
     * Mirror of tryLeftAction for facing right.
     */
    private void tryRightAction(final int key) {
        if (this.hasFlag(2)) {
            if (!this.hasFlag(256)) {
                if (this.hasFlag(1024)) {
                    return;
                }
                this.clearFlag(1024);
                if (Sprite.game.effects != null) {
                    Sprite.game.restoreFlags();
                    Sprite.game.clearSlots();
                }
                this.performAction(key);
            }
        }
    }

    /**
     * Ends a key's effect for the selected character through handleHold, after restarting the
     * game's timers. Unlike handleInput it still runs while falling or in jump flight, and during
     * triggered animations.
     */
    public final void onKeyPressed(final int key) {
        Sprite.game.hideAt = System.currentTimeMillis();
        // hideAt is now, and timeoutAt is randomUpTo(5) + 5 seconds later, for example 7 s for a
        // roll of 2.
        Sprite.game.timeoutAt = System.currentTimeMillis() + (GameData.randomUpTo(5) + 5) * 1000;
        if (!super.visible || super.solid || this.busy || this.mode != -1 || super.animId == 43 || super.animId == 44 || super.animId == 41 || super.animId == 42 || super.animId == 38) {
            return;
        }
        if (this.pendingAction != -1) {
            return;
        }
        // Releasing left or right during a triggered animation cancels the queued walk.
        if (super.triggered && (key == 5 || key == 6)) {
            this.queuedKey = -1;
        }
        this.handleHold(key);
    }

    /**
     * Per-key release handling. Key 2 ends aim flag 512 and returns to idle if no animation is
     * playing. Keys 3 and 4 stop climbing. Keys 5 and 6 cancel the pickup pause and stop walking
     * through onRelease.
     */
    private void handleHold(final int key) {
        switch (key) {
            case 2: {
                if (this.hasFlag(512)) {
                    this.clearFlag(512);
                    if (!super.animating) {
                        this.onStateChange(this.hasFlag(256) ? ((byte)3) : 2);
                    }
                }
                break;
            }
            case 3: {
                this.clearFlags(4);
                return;
            }
            case 4: {
                this.clearFlags(8);
                return;
            }
            case 5: {
                this.pauseUntil = -1L;
                if (super.animId == 22) {
                    this.deferred = true;
                }
                this.onRelease(key);
                return;
            }
            case 6: {
                this.pauseUntil = -1L;
                if (super.animId == 22) {
                    this.deferred = true;
                }
                this.onRelease(key);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Starts animation anim and sets its input rules. triggered means the animation runs to its end
     * without input. locked means helper draws the overlay.
     */
    protected final void onStateChange(byte anim) {
        // Anim 21 can only be left for anim 8, and a dead character keeps its last animation.
        if (super.animId == 21 && anim != 8) {
            return;
        }
        if (super.solid) {
            return;
        }
        // The selected character idles with anim 45 instead of 2, except kind 5; readExtra applies
        // the same rule.
        if (anim == 2 && Sprite.game.groupsByKind[2][Sprite.game.selected] == this && this.kind != 5) {
            anim = 45;
        }
        this.startAnim(anim);
        // Defaults for each new animation: not triggered, locked, with the helper restarted at
        // anim 0 on the same layer. The cases below adjust them.
        super.triggered = false;
        super.locked = true;
        super.helper.startAnim(0);
        super.helper.layer = super.layer;
        switch (anim) {
            case 10: {
                super.triggered = true;
                super.locked = false;
                return;
            }
            case 11:
            case 23:
            case 24:
            case 25:
            case 26:
            case 34:
            case 35: {
                super.locked = false;
                return;
            }
            case 13: {
                super.helper.startAnim(1);
                return;
            }
            case 14: {
                super.helper.startAnim(2);
                return;
            }
            case 17:
            case 18:
            case 19:
            case 27:
            case 28:
            case 32:
            case 36:
            case 37:
            case 40: {
                super.triggered = true;
                return;
            }
            case 22: {
                super.triggered = true;
                super.helper.startAnim(3);
                return;
            }
            case 43: {
                super.helper.startAnim(4);
                return;
            }
            case 44: {
                super.helper.startAnim(5);
                break;
            }
            default:
                break;
        }
    }

    private void addFlags(final int mask) {
        this.flags |= mask;
    }

    /**
     * Clears bits by XOR, and only when some of them are set. Pass single bits: with flags 1 and mask
     * 3 the result would be 2, setting the other bit.
     */
    public final void clearFlags(final int mask) {
        if ((this.flags & mask) > 0) {
            this.flags ^= mask;
        }
    }

    /**
     * Stops both walk bits and idles; handleInput calls it before every contact action.
     */
    public final void resetAction() {
        this.clearFlags(1);
        this.clearFlags(2);
        this.onStateChange((byte)2);
    }

    /**
     * Releases the carried item: it is unpaused, flags 1024 and 16 are cleared, and facing follows
     * the walk bit still held. startAnim(2) is called directly, so onStateChange's anim 45 swap
     * and helper reset do not happen.
     */
    public final void dropItem() {
        if (this.held == null) {
            return;
        }
        this.pauseUntil = -1L;
        this.held.paused = false;
        this.clearFlag(1024);
        this.clearFlag(16);
        if ((this.flags & 0x1) > 0) {
            this.clearFlag(2);
            this.setFlag(1);
        }
        else if ((this.flags & 0x2) > 0) {
            this.clearFlag(1);
            this.setFlag(2);
        }
        this.held = null;
        this.startAnim(2);
    }

    /**
     * Idle means no move bits, no triggered animation, no pending contact action and not falling.
     */
    public final boolean isIdle() {
        return this.flags == 0 && !super.triggered && this.pendingAction == -1 && !this.hasFlag(128);
    }

    /**
     * Needs positive health in extraFlags, no triggered animation and not falling.
     */
    public final boolean canAttack() {
        return super.extraFlags > 0 && !super.triggered && !this.hasFlag(128);
    }

    public final boolean isCarrying() {
        return this.hasFlag(1024);
    }

    /**
     * Moves by (dx, dy), clamped to the map bounds in pixels. Event 0 fires on any change and event
     * 4 fires on vertical change.
     */
    public final void onMove(final int dx, final int dy) {
        final short oldX = super.posX;
        final short oldY = super.posY;
        // x is clamped to 0 .. pixelWidth and y to 0 .. pixelHeight before the events fire, so a
        // move of -30 at posX 10 ends at 0.
        super.posX += dx;
        if (super.posX < 0) {
            super.posX = 0;
        }
        else if (super.posX > Sprite.game.viewport.pixelWidth) {
            super.posX = Sprite.game.viewport.pixelWidth;
        }
        super.posY += dy;
        if (super.posY < 0) {
            super.posY = 0;
        }
        else if (super.posY > Sprite.game.viewport.pixelHeight) {
            super.posY = Sprite.game.viewport.pixelHeight;
        }
        if (super.posX != oldX || super.posY != oldY) {
            Sprite.game.onSpriteEvent(this, (byte)0);
        }
        if (super.posY != oldY) {
            Sprite.game.onSpriteEvent(this, (byte)4);
        }
    }

    /**
     * Reacts to touching a sprite. Contacts are ignored during a contact action, from behind (a
     * sprite right of a left-facing character or left of a right-facing one), while engaged or in
     * the flag 256 pose, from type 2 sprites that are not ready, and from type 44 sprites unless
     * kind is 2.
     */
    public final void onContact(final Sprite sprite) {
        if (this.pendingAction != -1) {
            return;
        }
        if ((this.hasFlag(1) && sprite.posX > super.posX) || (this.hasFlag(2) && sprite.posX < super.posX)) {
            return;
        }
        if (this.engaged) {
            return;
        }
        if (this.hasFlag(256)) {
            return;
        }
        if ((sprite.type == 2 && !((Character)sprite).ready) || (sprite.type == 44 && this.kind != 2)) {
            return;
        }
        // A type 2 sprite whose own target is a trigger other than type 13 applies that trigger:
        // an optional message, the dialog from a type 8 parent, the callback when it has children,
        // its mode as actionMask and its effect flags, then marks it done. Without such a trigger
        // all action icons are enabled.
        if (sprite.type == 2) {
            if (((Character)sprite).target != null && ((Character)sprite).target.type == 21) {
                final Trigger trigger = (Trigger)((Character)sprite).target;
                if (trigger.triggerType != 13) {
                    if (trigger.target != -1) {
                        Sprite.game.showMessage(GameEngine.messages[trigger.target], trigger.targetIndex, (byte)1, (trigger.flags & 0x1) > 0, (trigger.flags & 0x2) > 0);
                    }
                    if (trigger.parent != null && trigger.parent.triggerType == 8) {
                        Sprite.game.dialog = trigger.parent;
                    }
                    if (trigger.children != null) {
                        Sprite.game.callback = trigger;
                    }
                    this.actionMask = trigger.mode;
                    Sprite.game.setFlags(trigger.effect, (trigger.flags & 0x8) > 0);
                    trigger.done = true;
                }
            }
            else {
                this.actionMask = 111;
            }
            this.engaged = true;
        }
        else if (sprite.type == 44) {
            this.actionMask = 4;
            this.engaged = true;
        }
        // Sprites of other types only become target, without engaging.
        this.target = sprite;
    }

    /**
     * Ends engagement; a second call does nothing. The game callback, if any, runs with this
     * character.
     */
    public final void releaseTarget() {
        if (!this.engaged) {
            return;
        }
        this.engaged = false;
        this.actionMask = 111;
        if (Sprite.game.callback != null) {
            Sprite.game.callback.execute(this);
        }
    }

    /**
     * Starts grab anim 8, which onStateChange allows even from anim 21.
     */
    public final void triggerAttack() {
        this.onStateChange((byte)8);
    }

    /**
     * Replays slot index for a follower. slotLevel -100 means none. A level of 0 or more is an action
     * key run from the recorded position. A negative level -k means key k was released.
     */
    private void moveToWaypoint(final int index) {
        byte level = -100;
        if (index != -1) {
            level = Sprite.game.slotLevel[index];
        }
        if (level == -100) {
            return;
        }
        if (level >= 0) {
            // A walk in the direction already faced is not repeated.
            if ((level == 5 && this.hasFlag(1)) || (level == 6 && this.hasFlag(2))) {
                return;
            }
            // The action is replayed from where the leader started it, leaving the ladder first
            // unless the action is up or down.
            super.posX = Sprite.game.slotPos[index][0];
            super.posY = Sprite.game.slotPos[index][1];
            if (this.hasFlag(2048) && level != 3 && level != 4) {
                this.clearFlag(2048);
                this.onStateChange((byte)2);
                this.clearFlags(4);
                this.clearFlags(8);
            }
            this.tryAction(level);
            return;
        }
        // For a release, this character's own next slot is checked. The key is released unless
        // that slot records the same key number; in that case findSlot is called with its first
        // flag set, as onUpdate does when it takes a slot.
        final byte slot = Sprite.game.findSlot(this, false, false);
        byte ownLevel = -100;
        if (slot != -1) {
            ownLevel = Sprite.game.slotLevel[slot];
        }
        if (-level != ownLevel) {
            this.onRelease(-level);
            return;
        }
        Sprite.game.findSlot(this, true, false);
    }

    /**
     * When the selected character walks past another on the same row (within 2 px height) this
     * tick, the other is handed the leader's state. oldX is the x before this tick, and crossing
     * means the other's x lies between old and new.
     */
    private static void separateFromNeighbours(final int oldX, final PlayerCharacter mover) {
        final PlayerCharacter leader = (PlayerCharacter)Sprite.game.groupsByKind[2][Sprite.game.selected];
        if (oldX != mover.posX && mover.posY == leader.posY && mover == leader) {
            for (int i = 0; i < Sprite.game.groupSizes[2]; ++i) {
                final PlayerCharacter other;
                if ((other = (PlayerCharacter)Sprite.game.groupsByKind[2][i]) != leader) {
                    if (Math.abs(mover.posY - other.posY) < 2) {
                        // Crossing test in both directions: oldX 100, new x 104 and another
                        // character at 102, within 2 px of height, triggers copyState.
                        if ((oldX <= other.posX && mover.posX >= other.posX) || (oldX >= other.posX && mover.posX <= other.posX)) {
                            Sprite.game.copyState(other, leader, oldX);
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-tick update in a fixed order: timers, follower logic, shot timing, checks for triggered
     * animations, falling, platform arrival, walking, climbing, jump flight, then frame advance.
     * From the shot checks onward, every exit calls separateFromNeighbours with the x from the
     * start of the tick.
     */
    public final void onUpdate() {
        final short startX = super.posX;
        // While input is suppressed or the character is dead, only the frame advances.
        if (Sprite.game.suppressInput || super.solid) {
            this.advanceFrame();
            return;
        }
        // A queued release is replayed once its time has passed.
        if (this.queueTime != -1L && this.queueTime < System.currentTimeMillis()) {
            this.handleHold(this.queuedAction);
            this.queuedAction = -1;
            this.queueTime = -1L;
        }
        // The game's hitTargets and markReachable run for this character each tick, unless the
        // early return above applied.
        Sprite.game.hitTargets(this);
        Sprite.game.markReachable(this);
        // End of the pickup pause: the walk bit for the facing side is re-added and anim 5 starts,
        // bypassing onStateChange.
        if (this.pauseUntil != -1L && this.pauseUntil < System.currentTimeMillis()) {
            this.pauseUntil = -1L;
            if (this.hasFlag(1)) {
                this.addFlags(1);
            }
            else {
                this.addFlags(2);
            }
            this.startAnim(5);
        }
        // The selected character animates the icon and, one second after hideAt, calls setFocus on
        // the game.
        if (Sprite.game.groupsByKind[2][Sprite.game.selected] == this) {
            PlayerCharacter.sharedIcon.advanceFrame();
            if (Sprite.game.hideAt != -1L && System.currentTimeMillis() - Sprite.game.hideAt > 1000L) {
                Sprite.game.setFocus(this);
            }
        }
        else if (this.mode == -1 && !super.triggered) {
            if (this.busy) {
                this.advanceFrame();
                super.helper.advanceFrame();
                return;
            }
            final PlayerCharacter leader = (PlayerCharacter)Sprite.game.groupsByKind[2][Sprite.game.selected];
            int monsterCount = 0;
            final int boxData = this.getBoxData();
            final int boxX = super.posX + (byte)(boxData >> 24);
            final int boxY = super.posY + (byte)(boxData >> 16 & 0xFF);
            final int boxW = boxData >> 8 & 0xFF;
            final int boxH = boxData & 0xFF;
            // Automatic fire after the leader has fired (stepping) and this character's cooldown
            // has passed. The scan runs from posX to the camera edge on the facing side: cameraX
            // 0, viewWidth 176 and posX 100 facing right give a strip 76 px wide.
            if (Sprite.game.stepping && (super.timeoutTick == -1L || super.timeoutTick < System.currentTimeMillis())) {
                final int edgeX = this.hasFlag(1) ? Sprite.game.viewport.cameraX : (Sprite.game.viewport.cameraX + Sprite.game.viewport.viewWidth);
                if (this.hasFlag(1)) {
                    monsterCount = Sprite.game.collectSprites(edgeX, boxY, super.posX - edgeX, boxH, (byte)8);
                }
                else if (this.hasFlag(2)) {
                    monsterCount = Sprite.game.collectSprites(super.posX, boxY, edgeX - super.posX, boxH, (byte)8);
                }
                final Sprite[] monsters = Sprite.game.nearby;
                // Not yet aiming: the first monster within 2 px vertically that is idle, with no
                // idle character standing between, becomes victim and is shot at, and the walk
                // stops.
                if (!this.hasFlag(512)) {
                    if (monsterCount > 0) {
                        int characterCount = 0;
                        if (this.hasFlag(1)) {
                            characterCount = Sprite.game.collectSprites(edgeX, boxY, super.posX - edgeX, boxH, (byte)2);
                        }
                        else if (this.hasFlag(2)) {
                            characterCount = Sprite.game.collectSprites(super.posX, boxY, edgeX - super.posX, boxH, (byte)2);
                        }
                        final Sprite[] characters = Sprite.game.nearby;
                        for (int i = 0; i < monsterCount; ++i) {
                            final Monster victim = (Monster)monsters[i];
                            boolean clear = true;
                            if (characterCount > 0) {
                                for (int j = 0; j < characterCount; ++j) {
                                    // a character standing between this one and the monster blocks the shot
                                    if (((Character)characters[j]).isIdle() && ((super.posX < victim.posX && super.posX < characters[j].posX && characters[j].posX < victim.posX) || (super.posX > victim.posX && super.posX > characters[j].posX && characters[j].posX > victim.posX))) {
                                        clear = false;
                                        break;
                                    }
                                }
                            }
                            if (clear && super.posY - 2 < victim.posY && super.posY + 2 > victim.posY && victim.isIdle()) {
                                this.victim = victim;
                                this.launchProjectile();
                                super.timeoutTick = System.currentTimeMillis() + this.cooldown;
                                this.setFlag(512);
                                this.clearFlags(1);
                                this.clearFlags(2);
                                break;
                            }
                        }
                    }
                }
                else if (monsterCount > 0) {
                    for (int k = 0; k < monsterCount; ++k) {
                        if (this.victim == monsters[k] && !((Monster)monsters[k]).isIdle()) {
                            this.cancelTarget();
                            break;
                        }
                    }
                }
                else {
                    this.cancelTarget();
                }
            }
            // Standing follower: takes the next recorded slot. A press is replayed from its
            // recorded position unless it repeats the current facing's walk, and a release lets go
            // of that key. A replayed press skips the leader-following below for this tick.
            if (this.flags == 0 && !this.hasFlag(128) && !this.hasFlag(512)) {
                final byte slot = Sprite.game.findSlot(this, true, false);
                byte level = -100;
                int followLeader = 1;
                if (slot != -1) {
                    level = Sprite.game.slotLevel[slot];
                }
                if (level != -100) {
                    if (level >= 0) {
                        if ((level != 5 || !this.hasFlag(1)) && (level != 6 || !this.hasFlag(2))) {
                            super.posX = Sprite.game.slotPos[slot][0];
                            super.posY = Sprite.game.slotPos[slot][1];
                            this.tryAction(level);
                            followLeader = 0;
                        }
                    }
                    else {
                        this.onRelease(-level);
                    }
                }
                // Follows when outside leader.posX ± (attackRange * 20 + 10, plus 30 while the
                // leader carries) or more than 10 px off in height. With attackRange 1 and the
                // leader at 200, a follower at 231 walks and one at 230 stays.
                if (followLeader != 0 && !super.triggered && this.flags == 0 && !this.hasFlag(128) && (leader.posX + this.attackRange * 20 + (leader.hasFlag(1024) ? 30 : 0) + 10 < super.posX || leader.posX - this.attackRange * 20 - (leader.hasFlag(1024) ? 30 : 0) - 10 > super.posX || Math.abs(leader.posY - super.posY) > 10)) {
                    // slotAt gives the x of the next waypoint, or -1. Without a waypoint the
                    // follower walks straight toward the leader, or climbs toward the leader's
                    // height while on a ladder. Within 5 px of a waypoint it replays the waypoint;
                    // otherwise it walks toward it.
                    final short waypointX = Sprite.game.slotAt(this, (byte)0);
                    if (waypointX == -1) {
                        if (!this.hasFlag(2048)) {
                            if (leader.posX != super.posX) {
                                this.tryAction(leader.posX < super.posX ? 5 : 6);
                            }
                        }
                        else if (leader.posY != super.posY) {
                            this.tryAction(leader.posY < super.posY ? 3 : 4);
                        }
                    }
                    else if (Math.abs(waypointX - super.posX) < 5) {
                        this.moveToWaypoint(Sprite.game.findSlot(this, true, true));
                    }
                    else {
                        this.tryAction(waypointX < super.posX ? 5 : 6);
                    }
                }
            }
            else if (!this.hasFlag(128) && !this.hasFlag(512)) {
                // Walking follower facing the same way as the leader: it stops once level within 5
                // px and no more than attackRange * 20 px behind the leader, then takes the
                // leader's facing.
                if (((leader.hasFlag(1) && this.hasFlag(1)) || (leader.hasFlag(2) && this.hasFlag(2))) && Math.abs(leader.posY - super.posY) < 5 && ((this.hasFlag(1) && leader.posX + this.attackRange * 20 > super.posX) || (this.hasFlag(2) && leader.posX - this.attackRange * 20 < super.posX))) {
                    this.onRelease(this.hasFlag(1) ? 5 : 6);
                    if (leader.hasFlag(1)) {
                        this.clearFlag(2);
                        this.setFlag(1);
                    }
                    else if (leader.hasFlag(2)) {
                        this.clearFlag(1);
                        this.setFlag(2);
                    }
                    separateFromNeighbours(startX, this);
                    return;
                }
                // Otherwise recorded slots are replayed while walking.
                this.moveToWaypoint(Sprite.game.findSlot(this, true, false));
                // Still walking with the leader more than 10 px ahead: a wall in a 5 by 16 strip
                // 32 px above the feet, or an unpaused player within 10 px in front, stops the
                // walk and starts climb anim 18.
                if ((this.flags & 0x3) > 0) {
                    int blockerCount = 0;
                    if (this.hasFlag(1) && leader.posX < super.posX - 10) {
                        boolean wallAhead;
                        if (!(wallAhead = Sprite.game.viewport.isBlocked(boxX - 5, super.posY - 32, 5, 16, true, false))) {
                            blockerCount = Sprite.game.collectSprites(boxX - 10, boxY, 10, boxH, (byte)(-1));
                        }
                        final Sprite[] blockers = Sprite.game.nearby;
                        if (wallAhead || (blockerCount > 0 && Creature.isPlayer(blockers[0]) && !((Creature)blockers[0]).paused)) {
                            this.clearFlags(1);
                            this.onStateChange((byte)18);
                        }
                    }
                    else if (this.hasFlag(2) && leader.posX > super.posX + 10) {
                        boolean wallAhead;
                        if (!(wallAhead = Sprite.game.viewport.isBlocked(boxX + boxW, super.posY - 32, 5, 16, true, false))) {
                            blockerCount = Sprite.game.collectSprites(boxX + boxW, boxY, 10, boxH, (byte)(-1));
                        }
                        final Sprite[] blockers = Sprite.game.nearby;
                        if (wallAhead || (blockerCount > 0 && Creature.isPlayer(blockers[0]) && !((Creature)blockers[0]).paused)) {
                            this.clearFlags(2);
                            this.onStateChange((byte)18);
                        }
                    }
                }
            }
        }
        // With bit 0x200 of stateFlags set, a passed timeoutTick fires again; a running timer only
        // animates, and a missing one is started from cooldown.
        if ((super.stateFlags & 0x200) > 0 && super.timeoutTick != -1L && super.timeoutTick < System.currentTimeMillis()) {
            this.launchProjectile();
            separateFromNeighbours(startX, this);
            return;
        }
        if ((super.stateFlags & 0x200) > 0) {
            if (super.timeoutTick != -1L) {
                this.advanceFrame();
                super.helper.advanceFrame();
                separateFromNeighbours(startX, this);
                return;
            }
            super.timeoutTick = System.currentTimeMillis() + this.cooldown;
        }
        // Body box shifted 2 px right, used by the movement checks below.
        final int bodyBox = this.getBoxData();
        final int bodyX = super.posX + (byte)(bodyBox >> 24) + 2;
        final int bodyY = super.posY + (byte)(bodyBox >> 16 & 0xFF);
        final int bodyW = bodyBox >> 8 & 0xFF;
        final int bodyH = bodyBox & 0xFF;
        int heldX = 0;
        int heldY = 0;
        int heldW = 0;
        int heldH = 0;
        // During triggered animations other than anims 18, 19, 40, 12, 36 and 37, the current
        // animation box is checked; anim 10 first passes it to tryMove.
        if (super.triggered && super.animId != 18 && super.animId != 19 && super.animId != 40 && super.animId != 12 && super.animId != 36 && super.animId != 37) {
            final int currentBox = this.getCurrentBox();
            final int boxX = super.posX + (byte)(currentBox >> 24) + 2;
            final int boxY = super.posY + (byte)(currentBox >> 16 & 0xFF);
            final int boxW = currentBox >> 8 & 0xFF;
            final int boxH = currentBox & 0xFF;
            if (super.animId == 10) {
                Sprite.game.tryMove(this, boxX, boxY, boxW, boxH);
            }
            // No room for the box: in the flag 256 pose the character falls back to anim 3;
            // otherwise the jump stops and a fall starts with anim 12.
            if (!Sprite.game.canPlaceAt(this, boxX, boxY, boxW, boxH, true)) {
                if (this.hasFlag(256)) {
                    this.onStateChange((byte)3);
                }
                else {
                    this.onStateChange((byte)12);
                    this.clearFlag(64);
                    this.setFlag(128);
                    super.velocityY = 1;
                }
            }
            else if (!this.hasFlag(64) && Sprite.game.canPlaceAt(this, boxX, boxY + 4, boxW, boxH, true)) {
                if (super.triggered) {
                    super.posX = (short)(boxX + boxW / 2);
                }
                else {
                    this.onMove((super.layer == 3) ? 7 : -7, 0);
                }
                super.triggered = false;
                this.onStateChange((byte)11);
                super.velocityY = 1;
                this.setFlag(128);
            }
        }
        // Falling: velocityY is the fall speed in px per tick. It doubles each tick up to 15: 1,
        // 2, 4, 8, 15.
        if (!this.hasFlag(64) && this.hasFlag(128)) {
            // Lands when the next step, velocityX across and velocityY down, is blocked or reaches
            // a ladder: the character snaps to the ground, the fall and jump flags clear, and anim
            // 12 plays.
            if (!Sprite.game.canPlaceAt(this, bodyX + 2 + super.velocityX, bodyY + super.velocityY, bodyW, bodyH, true) || Sprite.game.viewport.hasLadder(bodyX + 2 + super.velocityX, bodyY + super.velocityY, bodyW, bodyH)) {
                Sprite.game.snapVertical(this);
                super.velocityY = 0;
                this.clearFlag(128);
                this.clearFlag(4096);
                this.clearFlag(256);
                this.clearFlag(64);
                this.onStateChange((byte)12);
                this.advanceFrame();
                super.helper.advanceFrame();
                separateFromNeighbours(startX, this);
                return;
            }
            // Falls only while above the map bottom; onMove clamps the step.
            if (super.posY < Sprite.game.viewport.pixelHeight) {
                this.onMove(0, super.velocityY);
                if (super.velocityY << 1 < 16) {
                    super.velocityY <<= 1;
                }
                else {
                    super.velocityY = 15;
                }
            }
        }
        // In mode 0 the character arrives when it touches a 10 by 4 area at the target's position.
        // It stops and plays anim 32, then onReset 32 and 28 seat it in the group.
        if (this.mode == 0 && this.intersects(this.target.posX - 5, this.target.posY - 2, 10, 4)) {
            this.clearFlags(1);
            this.clearFlags(2);
            this.onStateChange((byte)32);
            this.clearFlag(256);
            this.mode = 1;
        }
        // aboveHeld counts type 0 sprites in a 2 px strip 30 px above the carried item; any such
        // sprite stops a carried walk.
        int aboveHeld = 0;
        if (this.held != null) {
            final int heldBox = this.held.getBoxData();
            heldX = this.held.posX + (byte)(heldBox >> 24);
            heldY = this.held.posY + (byte)(heldBox >> 16 & 0xFF);
            heldW = (heldBox >> 8 & 0xFF);
            heldH = heldBox & 0xFF;
            aboveHeld = Sprite.game.collectSprites(heldX, heldY - 30, heldW, 2, (byte)0);
        }
        // Left walk step, on the ground and outside triggered animations. A follower blocked 5 px
        // ahead stops with anim 2.
        if ((this.flags & 0x1) > 0 && !super.triggered && super.animId != 12 && !this.hasFlag(128) && !this.hasFlag(64)) {
            if (Sprite.game.groupsByKind[2][Sprite.game.selected] != this && !Sprite.game.canPlaceAt(this, bodyX - 5 + super.velocityX, bodyY, bodyW, bodyH, true)) {
                this.clearFlags(1);
                this.onStateChange((byte)2);
                separateFromNeighbours(startX, this);
                return;
            }
            // Carrying moves the item first by the same velocityX step, provided the item itself
            // has room.
            if ((!this.hasFlag(1024) && Sprite.game.canPlaceAt(this, bodyX - 5 + super.velocityX, bodyY, bodyW, bodyH, true)) || (this.hasFlag(1024) && this.hasFlag(1) && Sprite.game.canPlaceAt(this.held, heldX + super.velocityX, heldY, heldW, heldH, true) && aboveHeld <= 0)) {
                if (this.hasFlag(1024)) {
                    this.held.onMove(super.velocityX, 0);
                }
                this.onMove(super.velocityX, 0);
                if (this.hasFlag(2) && this.hasFlag(1024) && Sprite.game.canPlaceAt(this, bodyX - bodyW, bodyY + 4, bodyW, bodyH, true)) {
                    this.dropItem();
                }
                // Ledge handling: with nothing 3 px below and no ladder, the character keeps
                // standing unless the spot a third of a width further out is also free. In that
                // case it moves 7 px out and falls with anim 11. With bodyW 24 that spot is 32 px
                // left of bodyX.
                if (!this.hasFlag(128) && Sprite.game.canPlaceAt(this, bodyX, bodyY + 3, bodyW, bodyH, true) && !Sprite.game.viewport.hasLadder(bodyX, bodyY + 3, bodyW, bodyH)) {
                    if (!Sprite.game.canPlaceAt(this, bodyX - bodyW - bodyW / 3, bodyY + 3, bodyW, bodyH, true)) {
                        separateFromNeighbours(startX, this);
                        return;
                    }
                    super.posX -= 7;
                    super.velocityY = 1;
                    // The selected character keeps its walk bit through the fall, and followers
                    // drop it.
                    if (Sprite.game.groupsByKind[2][Sprite.game.selected] != this) {
                        this.clearFlags(1);
                    }
                    this.onStateChange((byte)11);
                    this.setFlag(128);
                    this.clearFlag(256);
                    this.clearFlag(2048);
                }
            }
            this.advanceFrame();
            super.helper.advanceFrame();
            separateFromNeighbours(startX, this);
            return;
        }
        // Mirror of the left walk step for the right walk bit.
        if ((this.flags & 0x2) > 0 && !super.triggered && super.animId != 12 && !this.hasFlag(128) && !this.hasFlag(64)) {
            if (Sprite.game.groupsByKind[2][Sprite.game.selected] != this && !Sprite.game.canPlaceAt(this, bodyX + 2 + super.velocityX, bodyY, bodyW, bodyH, true)) {
                this.clearFlags(2);
                this.onStateChange((byte)2);
                separateFromNeighbours(startX, this);
                return;
            }
            if ((!this.hasFlag(1024) && Sprite.game.canPlaceAt(this, bodyX + 2 + super.velocityX, bodyY, bodyW, bodyH, true)) || (this.hasFlag(1024) && this.hasFlag(2) && Sprite.game.canPlaceAt(this.held, heldX + super.velocityX, heldY, heldW, heldH, true) && aboveHeld <= 0)) {
                if (this.hasFlag(1024)) {
                    this.held.onMove(super.velocityX, 0);
                }
                this.onMove(super.velocityX, 0);
                if (this.hasFlag(1) && this.hasFlag(1024) && Sprite.game.canPlaceAt(this, bodyX + 4 + bodyW, bodyY + 4, bodyW, bodyH, true)) {
                    this.dropItem();
                }
                if (!this.hasFlag(128) && Sprite.game.canPlaceAt(this, bodyX, bodyY + 3, bodyW, bodyH, true) && !Sprite.game.viewport.hasLadder(bodyX, bodyY + 3, bodyW, bodyH)) {
                    // Here the further spot lies a third of a width beyond the right edge, at
                    // bodyX + bodyW + bodyW / 3.
                    if (!Sprite.game.canPlaceAt(this, bodyX + bodyW + bodyW / 3, bodyY + 3, bodyW, bodyH, true)) {
                        separateFromNeighbours(startX, this);
                        return;
                    }
                    super.posX += 7;
                    super.velocityY = 1;
                    if (Sprite.game.groupsByKind[2][Sprite.game.selected] != this) {
                        this.clearFlags(2);
                    }
                    this.onStateChange((byte)11);
                    this.setFlag(128);
                    this.clearFlag(256);
                    this.clearFlag(2048);
                }
            }
            this.advanceFrame();
            if (super.helper != null) {
                super.helper.advanceFrame();
            }
            separateFromNeighbours(startX, this);
            return;
        }
        // Climbing up 8 px per tick. At the ladder top y snaps up to the next 16 px tile boundary:
        // bodyY = 50 gives (48 / 16 + 1) << 4 = 64.
        if (this.hasFlag(2048) && (this.flags & 0x4) > 0 && Sprite.game.canPlaceAt(this, bodyX, bodyY - 8, bodyW, bodyH, true)) {
            // No ladder in the 2 px above the box: the character leaves the ladder and plays anim
            // 36, with y snapped as above.
            if (!Sprite.game.viewport.hasLadder(bodyX, bodyY - 2, bodyW, 2)) {
                this.clearFlag(2048);
                super.posY = (short)((bodyY - 2) / 16 + 1 << 4);
                this.onStateChange((byte)36);
                this.clearFlags(4);
            }
            else {
                this.onMove(0, -8);
                this.advanceFrame();
                super.helper.advanceFrame();
            }
            separateFromNeighbours(startX, this);
            return;
        }
        // Climbing down moves 8 px per tick; when blocked, the character leaves the ladder and
        // idles.
        if (this.hasFlag(2048) && (this.flags & 0x8) > 0) {
            if (Sprite.game.canPlaceAt(this, bodyX, bodyY + 8, bodyW, bodyH, true)) {
                this.onMove(0, 8);
                this.advanceFrame();
                super.helper.advanceFrame();
            }
            else {
                this.clearFlag(2048);
                this.onStateChange((byte)2);
                this.clearFlags(8);
            }
            separateFromNeighbours(startX, this);
            return;
        }
        // Jump flight (64) outside anim 10. Horizontal speed is 16 - |velocityY| less a third:
        // velocityY 1 gives 10 px, velocityY 8 gives 6 px.
        if (this.hasFlag(64) && super.animId != 10) {
            if (!this.triggered) {
                final int jumpBox = this.getBoxData();
                final int jumpX = this.posX + (byte)(jumpBox >> 24);
                final int jumpY = this.posY + (byte)(jumpBox >> 16 & 0xFF);
                final int jumpW = jumpBox >> 8 & 0xFF;
                final int jumpH = jumpBox & 0xFF;
                // Flight acts only while bit 0x80 of stateFlags is set. A free spot ahead, with a
                // 5 px extra margin, gives a diagonal step. A free spot straight below gives a
                // vertical step with velocityY growing by 2 while below 14, so 1, 3, 5 up to 15.
                // Otherwise the character lands with anim 12.
                if ((this.stateFlags & 0x80) > 0) {
                    if (Sprite.game.canPlaceAt(this, jumpX + this.velocityX + ((this.velocityX < 0) ? -5 : 5), jumpY + this.velocityY, jumpW, jumpH, true)) {
                        // Reaching a ladder ends the flight at once.
                        if (this.hasFlag(2048)) {
                            this.velocityY = 0;
                            this.clearFlag(64);
                            this.clearFlag(128);
                        }
                        else {
                            int length = 16 - Math.abs(this.velocityY);
                            length -= length / 3;
                            this.onMove(((this.hasFlag(1) ? -1 : 1) * length), this.velocityY);
                            if (this.velocityY << 1 < 16) {
                                this.velocityY <<= 1;
                            }
                            else {
                                this.velocityY = 15;
                            }
                        }
                    }
                    else if (Sprite.game.canPlaceAt(this, jumpX, jumpY + this.velocityY, jumpW, jumpH, true)) {
                        if (this.hasFlag(2048)) {
                            this.velocityY = 0;
                            this.clearFlag(64);
                            this.clearFlag(128);
                        }
                        else {
                            this.onMove(0, this.velocityY);
                            if (this.velocityY < 14) {
                                this.velocityY += 2;
                            }
                        }
                    }
                    else {
                        Sprite.game.snapVertical(this);
                        this.velocityY = 0;
                        this.onStateChange((byte)12);
                        this.clearFlag(64);
                        this.clearFlag(128);
                        this.clearFlag(16);
                    }
                }
            }
        }
        // On a ladder, frames advance only in the climbing branches above, so the climber stands
        // still between steps.
        if (!this.hasFlag(2048)) {
            this.advanceFrame();
            super.helper.advanceFrame();
        }
        separateFromNeighbours(startX, this);
    }

    public final boolean isHolding(final Sprite sprite) {
        return sprite == this.held;
    }

    /**
     * Hit by sprite with the given damage. Ignored while grabbing or in a monster interaction. A dead
     * character only notifies a monster that touched it.
     */
    public final void onAttach(final Sprite sprite, final short damage) {
        if (super.animId == 21 || (super.animId == 8 && this.busy) || (super.animId == 9 && this.busy)) {
            return;
        }
        if (super.solid) {
            if (sprite.type == 8) {
                ((Monster)sprite).targetGone(this);
            }
            return;
        }
        byte dodge;
        // A selected kind 2 character lends its dodge chance to the others; otherwise the
        // character's own applies. With dodge 20, rolls below 20 avoid the hit.
        if (this.kind != 2 && ((PlayerCharacter)Sprite.game.groupsByKind[2][Sprite.game.selected]).kind == 2) {
            dodge = ((PlayerCharacter)Sprite.game.groupsByKind[2][Sprite.game.selected]).dodgeChance;
        }
        else {
            dodge = this.dodgeChance;
        }
        if (GameData.randomUpTo(100) < dodge) {
            return;
        }
        Sprite.game.onSpriteEvent(this, (byte)7);
        // Outside jump flight the character turns toward the attacker, setting layer to match, and
        // stops walking.
        if (!this.hasFlag(64)) {
            if (sprite.posX < super.posX && this.hasFlag(2)) {
                this.clearFlag(2);
                this.setFlag(1);
                super.layer = 2;
            }
            else if (sprite.posX > super.posX && this.hasFlag(1)) {
                this.clearFlag(1);
                this.setFlag(2);
                super.layer = 3;
            }
            this.clearFlags(1);
            this.clearFlags(2);
        }
        this.takeDamage(damage);
        // A monster attacker is told it is done with this character.
        if (sprite.type == 8) {
            ((Monster)sprite).targetGone(this);
        }
    }

    public final void onAttacked(final Sprite sprite) {
        if (super.animId == 21 || (super.animId == 8 && this.busy) || (super.animId == 9 && this.busy)) {
            return;
        }
        if (super.solid) {
            return;
        }
        // Damage is 60 from a type 101 creature with flags 1. Otherwise it is randomUpTo(5) + 8,
        // less 2 for each full 16 px of distance and less a tenth of dodgeChance. A roll of 3 at
        // 40 px with dodge 20 gives 11 - 4 - 2 = 5.
        int damage;
        if (sprite.type == 101 && ((Creature)sprite).flags == 1) {
            damage = 60;
        }
        else {
            damage = GameData.randomUpTo(5) + 8 - (Math.abs(super.posX - sprite.posX) / 16 << 1) - this.dodgeChance / 10;
        }
        this.clearFlags(1);
        this.clearFlags(2);
        this.takeDamage(damage);
    }

    /**
     * Subtracts from health in extraFlags. A survivor outside jump flight and contact actions
     * shows anim 2 on the first hit and opens a 300 ms window; a hit after the window plays anim
     * 13, whose end resets the window. Health at 0 or below plays anim 14, marks the character
     * solid and fires event 8.
     */
    private void takeDamage(final int damage) {
        super.extraFlags -= damage;
        if (super.extraFlags > 0) {
            if (!this.hasFlag(64) && this.pendingAction == -1) {
                if (super.lastTick == -1L) {
                    super.lastTick = System.currentTimeMillis() + 300L;
                    this.onStateChange((byte)2);
                }
                else if (super.lastTick < System.currentTimeMillis() && super.animId != 13) {
                    this.onStateChange((byte)13);
                }
            }
        }
        else {
            this.onStateChange((byte)14);
            super.solid = true;
            Sprite.game.onSpriteEvent(this, (byte)8);
        }
    }

    /**
     * Runs the follow-up for the current animation. The box taken here, 1 px narrower and shorter,
     * is used by the anim 22 fall check.
     */
    public final void onReset() {
        final int boxData = this.getBoxData();
        final int boxX = super.posX + (byte)(boxData >> 24);
        final int boxY = super.posY + (byte)(boxData >> 16 & 0xFF);
        final int boxW = (boxData >> 8 & 0xFF) - 1;
        final int boxH = (boxData & 0xFF) - 1;
        // Saved before the cases change it, so the queued key is replayed only if the finished
        // animation was triggered.
        final boolean triggered = super.triggered;
        switch (super.animId) {
            case 1:
            case 4: {
                // Shot animations: unless still aiming, the character returns to walk anim 0, or
                // idles with 2 after anim 1 and 3 after anim 4. A contact action that ended in a
                // shot is cleared.
                if (!this.hasFlag(512)) {
                    this.onStateChange((this.flags != 0) ? (byte)0 : (super.animId == 1) ? (byte)2 : (byte)3);
                }
                if (this.pendingAction != -1) {
                    this.pendingAction = -1;
                    this.target = null;
                }
                break;
            }
            case 8: {
                // Grab end: a busy grab releases the victim; otherwise the held item is consumed
                // before anim 9.
                if (this.busy) {
                    if (this.victim != null) {
                        this.victim.endInteraction(this);
                    }
                    this.victim = null;
                }
                else if (this.held != null) {
                    Sprite.game.removeSprite(this.held, (byte)0);
                    Sprite.game.dismissMessage(false);
                    storeItem:
                    switch (this.held.type) {
                        case 15: {
                            super.extraFlags = (short)this.maxHealth;
                            break;
                        }
                        case 17: {
                            ++this.hitCount;
                            break;
                        }
                        default: {
                            // put the item into the slot of its type, adding a slot if none exists yet
                            final Creature item = this.held;
                            // An existing slot of the same type grows by one; otherwise a new slot
                            // is appended. With slots [[a, b]] of type 20 and an item of type 21,
                            // the result is [[a, b], [item]].
                            if (this.slots != null) {
                                for (int i = 0; i < this.slots.length; ++i) {
                                    if (this.slots[i][0].type == item.type) {
                                        final Creature[] grown = new Creature[this.slots[i].length + 1];
                                        for (int j = 0; j < this.slots[i].length; ++j) {
                                            grown[j] = this.slots[i][j];
                                        }
                                        grown[grown.length - 1] = item;
                                        this.slots[i] = grown;
                                        break storeItem;
                                    }
                                }
                                final Creature[][] grownSlots = new Creature[this.slots.length + 1][];
                                for (int i = 0; i < this.slots.length; ++i) {
                                    grownSlots[i] = this.slots[i];
                                }
                                this.slots = grownSlots;
                                this.slots[this.slots.length - 1] = new Creature[1];
                            }
                            else {
                                this.slots = new Creature[1][1];
                            }
                            this.slots[this.slots.length - 1][this.slots[this.slots.length - 1].length - 1] = item;
                            break;
                        }
                    }
                    this.held = null;
                }
                this.onStateChange((byte)9);
                break;
            }
            case 9: {
                // After a grab, anim 9 calls addCount with 3 and frees the character.
                if (this.busy) {
                    Sprite.game.addCount((byte)3);
                    this.busy = false;
                }
                this.onStateChange((byte)2);
                break;
            }
            case 10: {
                // Jump take-off ends: the character moves 48 px in its layer direction and 18 px
                // up, then falls in anim 11.
                super.triggered = false;
                this.onMove((super.layer == 3) ? 48 : -48, -18);
                this.onStateChange((byte)11);
                this.setFlag(128);
                break;
            }
            case 12: {
                // Landing ends in walk anim 0 if a move bit is held, else in idle.
                if (this.flags > 0) {
                    this.onStateChange((byte)0);
                }
                else {
                    this.onStateChange((byte)2);
                }
                this.clearFlag(64);
                this.clearFlag(128);
                super.triggered = false;
                break;
            }
            case 13: {
                this.onStateChange(this.hasFlag(256) ? (byte)3 : (byte)2);
                super.lastTick = -1L;
                break;
            }
            case 14: {
                // Death animation ends: event 9 fires, and the game freezes if endsLevel is set.
                Sprite.game.onSpriteEvent(this, (byte)9);
                if (this.endsLevel) {
                    Sprite.game.frozen = true;
                }
                break;
            }
            case 15: {
                // Action 3 steps: anim 15 leads to 16, and 16 leads to the final hit in anim 1,
                // which knocks the target back unless its state is 2.
                if (this.pendingAction == 3) {
                    this.onStateChange((byte)16);
                    SoundPlayer.playClip((this.kind == 1) ? 8 : 7, 1);
                }
                break;
            }
            case 16: {
                if (this.pendingAction == 3) {
                    this.onStateChange((byte)1);
                    SoundPlayer.playClip((this.kind == 1) ? 8 : 7, 1);
                    if (((Character)this.target).state != 2) {
                        ((Character)this.target).knockBack(this);
                        Sprite.game.pushAway(this, 4500);
                    }
                }
                break;
            }
            // The held creature is activated as a Switch and released.
            case 17: {
                ((Switch)this.held).activate();
                this.held = null;
                this.onStateChange((byte)2);
                break;
            }
            case 18: {
                // Climb-over ends: 25 px right on layer 3 or 33 px left otherwise, and 32 px up;
                // anims 19 and 40 lift 80 and 64 px. The selected character then calls tryMove
                // with its new box.
                super.triggered = false;
                this.onMove((super.layer == 3) ? 25 : -33, -32);
                this.onStateChange((byte)2);
                if (Sprite.game.groupsByKind[2][Sprite.game.selected] == this) {
                    final int box = this.getBoxData();
                    final int x = super.posX + (byte)(box >> 24);
                    final int y = super.posY + (byte)(box >> 16 & 0xFF);
                    Sprite.game.tryMove(this, x, y, box >> 8 & 0xFF, box & 0xFF);
                }
                break;
            }
            case 19: {
                super.triggered = false;
                this.onMove((super.layer == 3) ? 25 : -33, -80);
                this.onStateChange((byte)2);
                if (Sprite.game.groupsByKind[2][Sprite.game.selected] == this) {
                    final int box = this.getBoxData();
                    final int x = super.posX + (byte)(box >> 24);
                    final int y = super.posY + (byte)(box >> 16 & 0xFF);
                    Sprite.game.tryMove(this, x, y, box >> 8 & 0xFF, box & 0xFF);
                }
                break;
            }
            case 21: {
                // Grab anim 21 ends: a live victim is told to end the interaction, with a sound;
                // otherwise the character idles with anim 2 and busy clears.
                if (this.victim != null) {
                    if (this.victim.isAlive()) {
                        SoundPlayer.playClip(6, 1);
                        this.victim.endInteraction(this);
                        break;
                    }
                    this.startAnim(2);
                    this.busy = false;
                    break;
                }
                this.busy = false;
                this.startAnim(2);
                break;
            }
            case 22: {
                // Anim 22 ends. A walking follower near the leader hides again when the leader
                // walks another way, else crouches and stops if the leader stands. A far one
                // replays its next slot from the recorded x, or hides again. The selected
                // character hides again, and a character that is not walking crouches.
                super.triggered = false;
                if ((this.flags & 0x3) > 0) {
                    final PlayerCharacter leader;
                    if ((leader = (PlayerCharacter)Sprite.game.groupsByKind[2][Sprite.game.selected]) != this) {
                        if (leader.posX + this.attackRange * 20 + (leader.hasFlag(1024) ? 30 : 0) + 10 >= super.posX && leader.posX - this.attackRange * 20 - (leader.hasFlag(1024) ? 30 : 0) - 10 <= super.posX && Math.abs(leader.posY - super.posY) <= 10) {
                            if (leader.flags != 0 && (leader.flags & this.flags & 0x3) <= 0) {
                                this.tryHide();
                            }
                            else {
                                this.onStateChange((byte)3);
                                if (leader.flags == 0) {
                                    this.flags = 0;
                                }
                            }
                            if (this.deferred) {
                                this.deferred = false;
                            }
                        }
                        else {
                            final byte slot = Sprite.game.findSlot(this, true, false);
                            byte level = -100;
                            if (slot != -1) {
                                level = Sprite.game.slotLevel[slot];
                            }
                            if (level != -100) {
                                super.posX = GameEngine.instance.slotPos[slot][0];
                                if (level < 0) {
                                    this.onRelease(-level);
                                }
                                else {
                                    this.tryAction(level);
                                }
                            }
                            else {
                                this.tryHide();
                            }
                        }
                    }
                    else {
                        this.tryHide();
                    }
                }
                else {
                    this.onStateChange((byte)3);
                    if (this.deferred) {
                        this.deferred = false;
                    }
                }
                // The character then moves 15 px in its layer direction and, with nothing 4 px
                // below, falls with anim 11 after another 7 px.
                this.onMove((super.layer == 3) ? 15 : -15, 0);
                if (Sprite.game.canPlaceAt(this, boxX, boxY + 4, boxW, boxH, true)) {
                    this.onStateChange((byte)11);
                    this.clearFlag(256);
                    this.setFlag(128);
                    super.velocityY = 1;
                    this.onMove((super.layer == 3) ? 7 : -7, 0);
                }
                break;
            }
            case 27: {
                // Leaving a platform (mode 3): the character is removed from the group's children,
                // and the group completes when the last one leaves.
                if (this.mode == 3) {
                    this.onStateChange((byte)29);
                    this.mode = -1;
                    final ActionGroup group = (ActionGroup)this.target;
                    group.children.removeElement(this);
                    if (group.children.isEmpty()) {
                        group.children = null;
                        group.complete();
                    }
                    this.target = null;
                    break;
                }
                this.onStateChange((byte)29);
                break;
            }
            case 28: {
                // Entering (mode 1): the character joins the group's children, leaves the game's
                // group and hides as seated. Otherwise the target is an entered trigger: the
                // character moves 10 px above its parent, snaps down and plays anim 27.
                if (this.mode == 1) {
                    final ActionGroup group = (ActionGroup)this.target;
                    if (group.children == null) {
                        group.children = new Vector();
                    }
                    group.children.addElement(this);
                    Sprite.game.leaveGroup(this);
                    this.mode = 2;
                    super.visible = false;
                    break;
                }
                super.posX = ((Trigger)this.target).parent.posX;
                super.posY = (short)(((Trigger)this.target).parent.posY - 10);
                Sprite.game.snapVertical(this);
                Sprite.game.onSpriteEvent(this, (byte)0);
                this.onStateChange((byte)27);
                this.target = null;
                break;
            }
            case 32: {
                // Anim 32 leads to 28 with flag 4 set.
                this.onStateChange((byte)28);
                this.setFlag(4);
                break;
            }
            case 36: {
                super.triggered = false;
                this.onStateChange((byte)2);
                break;
            }
            case 37: {
                // Ladder descent starts: the character is placed 48 px lower on the ladder, in
                // anim 35.
                this.setFlag(2048);
                this.onStateChange((byte)35);
                super.posY += 48;
                super.triggered = false;
                break;
            }
            case 38: {
                // Adds placeholderItem to the game, initialises it from this character and makes a
                // new placeholder for the next use. It spends one bonusCount and ends action 6.
                Sprite.game.addSprite(PlayerCharacter.placeholderItem, (byte)0);
                ((Creature)PlayerCharacter.placeholderItem).initFrom(this, true);
                PlayerCharacter.placeholderItem = new Creature((byte)17, (short)0, (short)0);
                this.onStateChange((byte)39);
                Sprite.game.bonusCount--;
                if (this.pendingAction == 6) {
                    this.pendingAction = -1;
                }
                break;
            }
            case 39: {
                if (this.hasFlag(256)) {
                    this.onStateChange((byte)3);
                    break;
                }
                this.onStateChange((byte)2);
                break;
            }
            case 40: {
                super.triggered = false;
                this.onMove((super.layer == 3) ? 25 : -33, -64);
                this.onStateChange((byte)2);
                if (Sprite.game.groupsByKind[2][Sprite.game.selected] == this) {
                    final int box = this.getBoxData();
                    final int x = super.posX + (byte)(box >> 24);
                    final int y = super.posY + (byte)(box >> 16 & 0xFF);
                    Sprite.game.tryMove(this, x, y, box >> 8 & 0xFF, box & 0xFF);
                }
                break;
            }
            case 41: {
                // Action 0 or 4 ends. With action 4, a type 2 target is paused and a type 44
                // target starts its timer. With action 0 the target is engaged, and a shielded one
                // gets event 19. Without a fitting target the method returns before the queued-key
                // replay.
                if (this.target != null && (this.target.type == 2 || this.target.type == 44)) {
                    if (this.pendingAction == 4) {
                        if (this.target.type == 2) {
                            ((Character)this.target).pause(this);
                        }
                        else if (this.target.type == 44) {
                            ((Creature)this.target).startTimer();
                        }
                    }
                    else {
                        ((Character)this.target).engage(this, false);
                        if (((Character)this.target).isShielded()) {
                            Sprite.game.dispatchEvent((Character)this.target, (byte)19);
                        }
                    }
                    this.pendingAction = -1;
                    this.onStateChange((byte)42);
                    break;
                }
                return;
            }
            case 42: {
                this.onStateChange((byte)2);
                break;
            }
            case 43: {
                // Kinds 0, 3, 4 and 5 retry anim 43 until tryEngage succeeds, and kind 1 engages
                // outright.
                if (this.target != null && this.target.type == 2) {
                    switch (this.kind) {
                        case 0:
                        case 3:
                        case 4:
                        case 5: {
                            if (((Character)this.target).tryEngage(this, this.pendingAction == 6)) {
                                this.onStateChange((byte)44);
                                break;
                            }
                            this.onStateChange((byte)43);
                            break;
                        }
                        case 1: {
                            ((Character)this.target).engage(this, true);
                            this.onStateChange((byte)44);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                return;
            }
            case 44: {
                // After anim 44, action 6 chains into anim 38 when the target is still active or
                // removed and bonusCount is positive; anim 38 then clears pendingAction.
                switch (this.kind) {
                    case 0:
                    case 3:
                    case 4:
                    case 5: {
                        this.onStateChange((byte)2);
                        if (this.pendingAction == 6) {
                            if (!((Character)this.target).active && !((Character)this.target).removed) {
                                this.pendingAction = -1;
                                break;
                            }
                            if (Sprite.game.bonusCount > 0) {
                                this.onStateChange((byte)38);
                            }
                            break;
                        }
                        this.pendingAction = -1;
                        break;
                    }
                    case 1: {
                        this.onStateChange((byte)2);
                        this.pendingAction = -1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // A left or right key pressed during the triggered animation now starts its walk.
        if (triggered && this.queuedKey != -1) {
            this.tryAction(this.queuedKey);
        }
    }

    /**
     * Reads this character's record: kind, start flags, maxHealth, cooldown, one skipped short,
     * damage, minRoll, maxRoll, dodgeChance and an endsLevel byte equal to 1. A read failure
     * leaves the later fields at their constructor values.
     */
    protected final void readExtra(final DataInputStream input, final Sprite[] objects) {
        try {
            this.kind = (byte)input.read();
            if (this.kind == 2) {
                // Kind 2 grants 3 uses of contact action 4.
                Sprite.game.extraBonus = 3;
            }
            super.animSet = SpriteSheet.acquire(PlayerCharacter.typeIndex[this.kind], 0);
            this.resetAnim();
            final byte startFlags;
            startFlags = (byte) input.read();
            // Start-flag bit 1 means facing left on layer 2; otherwise the character uses layer 3
            // with the constructor's right facing.
            if ((startFlags & 0x1) > 0) {
                super.layer = 2;
            }
            else {
                super.layer = 3;
            }
            if (super.layer == 2) {
                this.clearFlag(2);
                this.setFlag(1);
            }
            if ((startFlags & 0x2) > 0) {
                // Bit 2 makes this the selected character by taking the current count of group 2
                // as the selected index.
                Sprite.game.selected = Sprite.game.groupSizes[2];
            }
            byte anim;
            if ((startFlags & 0x2) > 0 && this.kind != 5) {
                anim = 45;
            }
            else {
                anim = 2;
            }
            this.onStateChange(anim);
            this.maxHealth = input.readByte();
            super.extraFlags = (short)this.maxHealth;
            this.cooldown = input.readShort();
            input.readShort();
            this.damage = input.readByte();
            this.minRoll = input.readByte();
            this.maxRoll = input.readByte();
            this.dodgeChance = input.readByte();
            this.endsLevel = (input.readByte() == 1);
        }
        catch (Exception ex) {}
    }

    /**
     * Writes linkId, x, y and health into slotTable row i; a dead character writes nothing and
     * returns false. A follower saved for a trigger, and not in the game's queued list, is placed
     * near the leader: x is leader.posX + randomUpTo(20) - 10, so a roll of 15 gives leader.posX +
     * 5, and y is the leader's snapped y.
     */
    public final boolean saveSnapshot(final int i, final Trigger trigger) {
        if (super.extraFlags <= 0) {
            return false;
        }
        Sprite.game.slotTable[i] = new short[4];
        Sprite.game.slotTable[i][0] = super.linkId;
        Sprite.game.slotTable[i][3] = super.extraFlags;
        if (Sprite.game.groupsByKind[2][Sprite.game.selected] != this && trigger != null && (Sprite.game.queued == null || !Sprite.game.queued.contains(this))) {
            Sprite.game.slotTable[i][1] = (short)(Sprite.game.groupsByKind[2][Sprite.game.selected].posX + GameData.randomUpTo(20) - 10);
            Sprite.game.slotTable[i][2] = Sprite.game.snapY(Sprite.game.groupsByKind[2][Sprite.game.selected]);
        }
        else {
            Sprite.game.slotTable[i][1] = super.posX;
            Sprite.game.slotTable[i][2] = Sprite.game.snapY(this);
        }
        return true;
    }

    /**
     * Applies a row only if its linkId matches this character.
     */
    public final void restoreSnapshot(final int slot) {
        if (Sprite.game.slotTable[slot][0] != super.linkId) {
            return;
        }
        super.posX = Sprite.game.slotTable[slot][1];
        super.posY = Sprite.game.slotTable[slot][2];
        super.extraFlags = Sprite.game.slotTable[slot][3];
    }

    /**
     * With minRoll 3 and maxRoll 7 this is randomUpTo(4) + 3.
     */
    public final short rollDamage() {
        return (short)(GameData.randomUpTo(this.maxRoll - this.minRoll) + this.minRoll);
    }

    /**
     * Stops walking and aiming; walk anim 0 is replaced by idle anim 2.
     */
    public final void startWaiting() {
        this.clearFlags(1);
        this.clearFlags(2);
        this.clearFlag(512);
        if (super.animId == 0) {
            this.onStateChange((byte)2);
        }
    }

    /**
     * Leaves the flag 256 pose when there is room 20 px higher, and turns walk anim 0 into idle.
     */
    public final void checkLanding() {
        boolean stand = super.animId == 0;
        final int boxData = this.getBoxData();
        final int boxX = super.posX + (byte)(boxData >> 24);
        final int boxY = super.posY + (byte)(boxData >> 16 & 0xFF);
        if (this.hasFlag(256) && Sprite.game.canPlaceAt(this, boxX, boxY - 20, boxData >> 8 & 0xFF, boxData & 0xFF, true)) {
            this.clearFlag(256);
            stand = true;
        }
        if (stand) {
            this.onStateChange((byte)2);
        }
    }

    public final void setCooldown(final int delay) {
        super.timeoutTick = System.currentTimeMillis() + delay;
    }

    /**
     * Mode 0: the character turns and walks toward the target at 4 px per tick, and onUpdate stops
     * it on arrival. A target at the same x gets no walk bit.
     */
    public final void attachToPlatform(final ActionGroup target) {
        this.mode = 0;
        this.target = target;
        if (target.posX > super.posX) {
            if (!this.hasFlag(2)) {
                this.setFlag(2);
            }
            this.clearFlags(1);
            this.addFlags(2);
            super.velocityX = 4;
        }
        else if (target.posX < super.posX) {
            if (!this.hasFlag(1)) {
                this.setFlag(1);
            }
            this.clearFlags(2);
            this.addFlags(1);
            super.velocityX = -4;
        }
        this.clearFlag(256);
        this.onStateChange((byte)0);
    }

    /**
     * Makes a seated character visible in anim 27 with mode 3; onReset 27 removes it from the
     * group.
     */
    public final void dropFromPlatform() {
        this.onStateChange((byte)27);
        this.mode = 3;
        super.visible = true;
    }

    /**
     * Starts carrying when nothing is held: the item is paused, frame 0 of anim 5 is shown, flag
     * 1024 is set, and the character moves 4 px away from its facing side. Walking pauses for 150
     * ms.
     */
    public final void pickUp(final Creature held) {
        if (this.held != null) {
            return;
        }
        this.held = held;
        this.held.paused = true;
        this.setAnim(5, 0);
        this.setFlag(1024);
        if (this.hasFlag(1)) {
            super.posX += 4;
        }
        else if (this.hasFlag(2)) {
            super.posX -= 4;
        }
        this.pauseUntil = System.currentTimeMillis() + 150L;
        this.clearFlags(1);
        this.clearFlags(2);
    }

    /**
     * The shot ends 38 px ahead on the facing side, or at posX when the character faces neither
     * way.
     */
    public final short getShotEndX() {
        if (this.hasFlag(1)) {
            return (short)(super.posX - 38);
        }
        if (this.hasFlag(2)) {
            return (short)(super.posX + 38);
        }
        return super.posX;
    }

    /**
     * The spawn height is 36 px above posY in the flag 256 pose and 43 px above otherwise.
     */
    public final short getShotY() {
        short y;
        if (this.hasFlag(256)) {
            y = (short)(super.posY - 31);
        }
        else {
            y = (short)(super.posY - 38);
        }
        return (short)(y - 5);
    }

    /**
     * Ends aiming: the timer resets, the victim clears and a busy grab is dropped. Then walk anim
     * 0 plays if a move bit is held; otherwise idle 2 after anim 1, or 3.
     */
    public final void cancelTarget() {
        this.clearFlag(512);
        super.timeoutTick = -1L;
        this.victim = null;
        if (this.busy) {
            this.busy = false;
            this.victim = null;
            this.onStateChange((byte)2);
        }
        byte anim;
        if (this.flags != 0) {
            anim = 0;
        }
        else if (super.animId == 1) {
            anim = 2;
        }
        else {
            anim = 3;
        }
        this.onStateChange(anim);
    }

    public final void launchProjectile() {
        // No shots while shotsLocked is set. A shot already playing just restarts the cooldown timer.
        if (Sprite.game.shotsLocked) {
            return;
        }
        if (super.animating && (super.animId == 1 || super.animId == 4 || super.animId == 13)) {
            super.timeoutTick = -1L;
            return;
        }
        // The shot animation is anim 4 in the flag 256 pose and 1 otherwise. The projectile type
        // then follows the animation and facing; for example anim 1 facing left gives type 6.
        if (this.hasFlag(256)) {
            this.onStateChange((byte)4);
        }
        else {
            this.onStateChange((byte)1);
        }
        this.projectileType = -1;
        switch (super.animId) {
            case 1:
            case 4: {
                this.projectileType = (this.hasFlag(1) ? (byte)6 : (byte)2);
                break;
            }
            case 15: {
                this.projectileType = (this.hasFlag(1) ? (byte)7 : (byte)1);
                break;
            }
            case 16: {
                this.projectileType = (this.hasFlag(1) ? (byte)5 : (byte)3);
                break;
            }
            default:
                break;
        }
        if (this.projectileType != -1) {
            // The projectile range is the distance to getShotEndX, normally 38 px. Kind 1 fires
            // variant 1.
            final Projectile projectile = new Projectile(this, super.posX, this.getShotY(), this.projectileType, (short)Math.abs(super.posX - this.getShotEndX()), (this.kind == 1) ? ((byte)1) : 0);
            Sprite.game.addSprite(projectile, (byte)5);
            SoundPlayer.playClip((this.kind == 1) ? 8 : 7, 1);
        }
        if (this.hasFlag(256)) {
            this.onStateChange((byte)4);
        }
        else {
            this.onStateChange((byte)1);
        }
        // Event 6 fires for every call that gets this far, and timeoutTick is cleared so that
        // callers set the next cooldown.
        Sprite.game.onSpriteEvent(this, (byte)6);
        super.timeoutTick = -1L;
    }

    /**
     * Releases the helper sprite as well and drops the reference to it.
     */
    public final void release() {
        super.release();
        if (super.helper != null) {
            super.helper.release();
            super.helper = null;
        }
    }

    /**
     * Clears all four move bits and the aim flag with its timer; walk anim 0 becomes idle 2
     * directly.
     */
    public final void clearCombatFlags() {
        this.clearFlags(8);
        this.clearFlags(4);
        this.clearFlags(1);
        this.clearFlags(2);
        if (super.animId == 0) {
            this.startAnim(2);
        }
        if (this.hasFlag(512)) {
            this.clearFlag(512);
            super.timeoutTick = -1L;
        }
    }

    static {
        // Action-code rows per type and the kind-to-row map: kinds 0 and 4 share row 0, and kinds
        // 3 and 5 share row 3.
        PlayerCharacter.actionTable = new byte[][] { { 2, 0, 6 }, { 3, 0, 1 }, { 4, 0 }, { 2, 0 } };
        typeIndex = new byte[] { 0, 1, 2, 3, 0, 3 };
    }
}
