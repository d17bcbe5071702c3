/*
 * Runs the whole game from one object. A background thread steps a phase machine about every 55
 * ms, moving through timed splash images, menus, level loading and play, and repaints the canvas
 * after each step. A level is read from a resource stream into seven sprite groups, which the
 * loop, the key handlers and the sprite callbacks all share through groupsByKind, groupSizes and
 * the selected character index. Area queries go through collectSprites, which returns its results
 * in the nearby array. Settings, progress, the running score and a five-entry score table live in
 * numbered records through GameData. The constructor must run before start2, which starts the
 * loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {

    /**
     * Font identifiers handed to TextRenderer. SUB_FONT is the font message text is wrapped with,
     * and its height sets linesPerPage.
     */
    public static int SELECTED_TEXT_FONT = 1, SUB_FONT = 2, DEFAULT_FONT = 3, maxOutlinedFont = SELECTED_TEXT_FONT;

    /**
     * Volume for each stored value of setting 2, so only values 0 to 3 are meaningful.
     * applySetting looks the value up inside a try, so an out-of-range value leaves the volume
     * unchanged.
     */
    private static byte[] volumeLevels = {
        0, 25, 50, 100
    };

    /**
     * Maps a level number 0 to 7 to the text section that GameData loads for it. Levels 0 and 1
     * share section 0, so the table must keep eight entries while level can reach 7.
     */
    private static byte levelSections[] =
    {
        0, 0, 1, 2, 3, 4, 5, 6
    };

    /**
     * Bit mask of the effect sprites built by setSlots, one sprite per set bit. 0 means none are
     * showing, which clearSlots checks first.
     */
    public byte stage = 0;
    /**
     * When true, restoreFlags brings back savedFlags instead of recomputing the blocked actions,
     * and clearSlots returns without removing the effects.
     */
    public boolean paused = false;
    public short savedFlags = 0;
    public Sprite[] effects = null;
    /**
     * Intro sequence marker for level 0. 100 waits for deadline, 101 shows the locked intro
     * message, and 102 waits again before setSlots(3); -1 means idle. restoreFlags resets any
     * value above 100 to -1, and sprite event 6 clears the effects when the value is 1.
     */
    public byte countdown = -1;
    /**
     * Absolute time in milliseconds for the next countdown step, or -1 when none is pending.
     */
    public long deadline = -1;
    /**
     * Actions currently refused in play. Bit 1 blocks action 5, 2 blocks action 6, 4 blocks action
     * 3, 8 blocks action 4, 16 blocks action 2, 32 blocks action 8, 64 blocks action 10, and 0x80
     * blocks switching characters. restoreFlags derives it as the 8-bit complement of flags.
     */
    private short flagBits = 0;
    /**
     * Allowed-action bits, the inverse of flagBits. resetLevel sets all eight (255), which makes
     * flagBits 0 once restoreFlags runs.
     */
    public short flags = 0;
    /**
     * Trigger run when a message is dismissed or the effects are cleared. tryMove will not execute
     * this trigger on contact.
     */
    public Trigger callback = null;
    /**
     * While it is non-null and not hidden, key actions other than 8 and 10 are not passed to the
     * selected character. Monster movement (event 0) hides it whenever any monster overlaps it.
     */
    public Trigger dialog = null;
    /**
     * Set only for level 0. The first event 27 in that level clears it and shows messages[1] as an
     * auto-dismissing message.
     */
    private boolean needsIntro = false;

    /**
     * Time when the random frame is next redrawn. Only level 7 enables it, at 250 ms intervals.
     */
    private long nextBlink = -1;
    /**
     * Random frame picked every 250 ms on level 7 from random.nextInt() % 3. The remainder follows
     * the sign of the random int, so the value ranges from -2 to 2.
     */
    public byte frame = 0;
    private Random random = new Random();
    /**
     * When true, the play loop adds real frame gaps into elapsed. At 1500 ms it runs the timed
     * triggers and turns itself off.
     */
    public boolean timing = false;
    /**
     * lastTick is the time of the previous timed frame. Gaps of 200 ms or more are left out of
     * elapsed, so a stall does not count toward the 1500 ms limit.
     */
    public long lastTick, elapsed;

    public long hideAt = -1;
    /**
     * Next time the idle sound may play during play. Each time it passes, it is moved 5 seconds
     * plus GameData.randomUpTo(5) seconds ahead. The clip plays only when no message is up and
     * actions 5 and 6 are not blocked.
     */
    public long timeoutAt = -1;

    public static GameEngine instance = null;

    public GameCanvas display = null;
    public TileMap viewport = null;

    public MenuScreen menuScreen = null;

    /**
     * Text slot index, stored as setting 0 and passed to GameData when strings and level sections
     * are loaded. -1 means no slot has been chosen.
     */
    public int saveSlot = -1;


    /**
     * slotNames is filled by loadStrings with messages[1] of each section that loads, keeping up
     * to seven entries.
     */
    public static String[] itemNames; public static String[] slotNames;

    public static String titleText;

    public static String subtitleText;

    public static String footerText;

    public static String buttonText;

    /**
     * Strings of the currently loaded section, read after GameData.loadLevelSection. messages[2]
     * is the level 0 intro, messages[1] is the text of the first event 27, and showEnding may copy
     * messages[1] over messages[0].
     */
    public static String[] messages;
    /**
     * Speaker names indexed by the face byte of showMessage and prefixed to the message text.
     */
    public static String[] labels = null;


    /**
     * Animation index of the face sprite for each face byte of showMessage. labels must hold a
     * name at the same index.
     */
    private static byte[] tileTypes = {
        2, 2, 5, 3, 4, 6
    };

    /**
     * Selector animation for each character kind 0 to 5. Kind 5 is also the kind that sets
     * finished when it leaves, and at tier 4 it starts in the queue.
     */
    private static byte selectorAnims[] =
    {
        7, 8, 9, 9, 10, 16
    };

    /**
     * Loop flag for run. Once it is false, the loop ends and the app is destroyed.
     */
    public boolean running;

//  CORE STATE
    public byte phase = 0;
    /**
     * Level number 0 to 7. loadLevel reads resource "/m" + level, and levelSections maps it to a
     * text section.
     */
    public byte level = -1;
    /**
     * True after a level was picked directly by commands 103 to 109. Winning such a level does not
     * raise stored progress, and command 100 then returns to the main menu instead of going on.
     */
    private boolean levelCleared = false;
    /**
     * Win rule checked in the play loop, from 0 to 5; each value has its own case in the finish
     * switch in run.
     */
    public byte mode = -1;
    /**
     * Counter drained once per second in mode 5 while the selected character is in view, and the
     * level fails at 0. The value -1 means it is unused, and saveCheckpoint skips it then.
     */
    public short lives = -1;
    /**
     * Next drain time for mode 5, or -1 once lives has reached 0.
     */
    private long extraDeadline = -1;

    /**
     * Tier of the current level. It is compared with stored progress on a win and picks the exit
     * image "/cs_" + (saveTier + 1) + ".png". At tier 4 it queues kind 5 characters and widens
     * wake-ups to the whole view. At tier 7 the game is finished when no monster is left.
     */
    public byte saveTier = -1;
    /**
     * Cleared only for the projectile launched by choice action 0, then set again.
     */
    public boolean shotsLocked = false;

    /**
     * Outcome of the finish check in run: true means the level was won, false means it was lost.
     * saveProgress reads it to decide whether ratings are tallied.
     */
    public boolean canAct = false;
    /**
     * Set in mode 2 when an invulnerable monster reaches event 8. It makes the next finish check a
     * loss.
     */
    private boolean bonusAvailable = false;
    /**
     * Finish condition that modes 3 and 5 wait for.
     */
    public boolean finishReady = false;
    /**
     * Forces the finish check to a loss while it is set.
     */
    public boolean frozen = false;
    /**
     * While true and no menu is open, run does nothing but repaint. Dismissing a message in play
     * clears it.
     */
    public boolean dialogOpen = false;
    /**
     * Global pause: while it is true, run only repaints.
     */
    public static boolean hidden = false;
    /**
     * Set by choice action 0, by a kind 5 character leaving, or by the last monster leaving at
     * tier 7. It selects which choice children run and which ending image and text showEnding
     * uses.
     */
    public boolean finished = false;

    /**
     * Sprites of the level by group. Group 0 holds the interactive types that tryMove and
     * canPlaceAt check, including triggers (type 21). Group 1 holds monsters (type 8), 2 player
     * characters (type 0) and 3 heroes (type 28). Groups 4 and 6 hold the remaining types, updated
     * only in view, and group 5 is updated every tick. Only the first groupSizes[i] entries of a
     * row are valid.
     */
    public Sprite[][] groupsByKind = new Sprite[7][];
    /**
     * Visibility of each sprite from the last play tick: 1 in the camera view, 2 in the wider band
     * around it, 0 otherwise. addSprite starts type 17 at 1.
     */
    public byte[][] groupStatus = new byte[groupsByKind.length][];
    public short[] groupSizes = new short[groupsByKind.length];

    /**
     * Index of the controlled character in group 2. removeSprite keeps it pointing at the same
     * sprite when the last entry is moved.
     */
    public int selected = 0;
    /**
     * Animated marker whose animation follows the selected character's kind.
     */
    public Sprite selector = null;
    /**
     * Wrapped lines of the message on screen, or null when there is none. While it is set, actions
     * 0, 1 and 2 page or dismiss the message.
     */
    public String[] messageLines = null;
    public Sprite hintSprite = null;
    private Sprite cursorSprite = null;

    /**
     * Shared timer. During splash phases it is the time when run advances the phase. In play it is
     * the time when the current message page turns by itself, or -1 if the page waits for a key.
     */
    private long messageDeadline = -1;
    /**
     * Set to 1 by showMessage. Timed paging in play only happens while it is below 100.
     */
    private byte messageTicks = -1;

    /**
     * Message lines per page, set by loadStrings from the SUB_FONT height. showMessage divides by
     * it.
     */
    public byte linesPerPage = 0;
    private byte pageCount = 0;
    public byte pageIndex = 0;
    public boolean suppressInput = false;
    /**
     * Set when a hero that is not busy gets event 8. Key presses and releases in play are then
     * ignored until resetLevel.
     */
    private boolean inputLocked = false;

    /**
     * True while the camera still has to travel toward focus. run moves it up to 30 px per axis
     * per tick.
     */
    private boolean needsCamera = false;
    /**
     * Sprite the camera follows. When it is not a player character, run updates only that sprite.
     */
    public Sprite focus = null;

    public Sprite panel = null;
    private Sprite hud = null;

    public Image titleImage = null;
    public Image pulseImage = null;
    public Image[] itemImages = null;
    public static Image[] softkeyImages = null;
    public Image[] bgImages = null;
    public Image logoImage = null;
    public Image endImage = null;

//  COLLECTIBLE COUNTS
    public byte bonusCount = 0;
    /**
     * Count of type 45 objects picked up.
     */
    public byte extraBonus = 0;

    /**
     * Number of type 10 objects still in group 0. Mode 4 is won at 0, and tryMove recounts after
     * each pickup.
     */
    private byte bossCount = 0;

    public boolean stepping = false;
    /**
     * Triggers fired by a key action equal to their linkIndex, or, for triggerType 4, by event 8
     * of a monster they contain. A trigger fired by a key is removed from the list.
     */
    private Vector bonusSprites = null;
    /**
     * Root trigger of triggerType 9 that is not done. On a win, its image is shown and it runs in
     * phase 12 before the result menu.
     */
    public Trigger exitDoor = null;
    /**
     * Characters held out of group 2; cycleQueue swaps them with the active ones.
     */
    public Vector queued = null;
    /**
     * Toggled by each cycleQueue, so a checkpoint knows whether to swap once more after reloading.
     */
    private boolean flipFlag = false;

    private Sprite shotPreload = null;
    private Sprite timerPreload = null;
    public Sprite ghost = null;
    public boolean closeLocked = false;
    public boolean choiceOpen = false;
    /**
     * Loading progress counters reset by loadLevel; here only objectsToLoad and objectsLoaded are
     * advanced.
     */
    public int rowsToLoad = 0;
    public int rowsLoaded = 0;

    public short objectsToLoad = 0;
    public short objectsLoaded = 0;
    public short setsLoaded = 0;
    public short imagesLoaded = 0;

    /**
     * Cycles through 0, 1 and 2 on each simulated tick. Heroes in the outer band update only when
     * it is 1, one tick in three.
     */
    private byte tickPhase = 0;
    /**
     * Time of the next animCounter step.
     */
    private long animDeadline = -1;
    /**
     * Countdown started at 20 by event 3. It steps after 50 ms on even values and 100 ms on odd
     * ones, and stops at -1. resetLevel starts it at 0 with the deadline already passed, so one
     * step takes it to -1.
     */
    public byte animCounter = -1;

    /**
     * Group orders searched by collectSprites. A query for any type searches groups 0, 1, 3 and 2.
     * Type 0 searches only group 2, type 8 only group 1, type 28 only group 3, and any other type
     * only group 0.
     */
    private byte[] orderAll =
    {
        0, 1, 3, 2
    };

    private byte[] orderZero =
    {
        2
    };

    private byte[] orderOne =
    {
        1
    };

    private byte[] orderThree =
    {
        3
    };

    private byte[] orderFour =
    {
        0
    };

    /**
     * Result buffer of collectSprites. Each call replaces it with a new array, so a reference
     * saved from an earlier call keeps its contents while later calls run. Callers copy it to a
     * local before they query again.
     */
    public Sprite[] nearby = new Sprite[10];

    /**
     * Groups isFree tests a projectile against: 2, 1, 3, then 0. Groups 4 to 6 do not stop a
     * projectile.
     */
    private byte[] orderMain =
    {
        2, 1, 3, 0
    };

    /**
     * Characters carried by the current ActionGroup. leaveGroup completes the group when this list
     * empties.
     */
    private Vector grabbed = null;

    /**
     * One checkpoint step per restorable object, sized on a fresh load. Entry [0] of a step is the
     * object's linkId, which restoreFromCheckpoint matches.
     */
    public short slotTable[][] = null;
    /**
     * True once saveCheckpoint has run in this level. It is cleared on a win and by command 9, and
     * command 18 reloads from the snapshot only while it is true.
     */
    private boolean snapshotTaken = false;
    private short savedGameFlags = 0;
    private short savedLives = -1;
    private byte savedBonusCount = 0;
    private byte savedExtraBonus = 0;
    private boolean savedFlip = false;

    /**
     * Groups walked by saveCheckpoint, in this order, before the queue.
     */
    private byte[] slotOrder =
    {
        0, 1, 2, 3
    };

    /**
     * Stack of up to 25 position marks, with the newest at index 0. slotLevel holds each mark's
     * kind (3, 4, 5 or 6, with -5 and -6 also tested), and -100 marks an empty entry. registerSlot
     * pushes and pops marks; findSlot and slotAt read them.
     */
    public byte[] slotLevel = new byte[25];
    /**
     * Whether the registering character had flag 1, compared by findSlot with the caller's flag 1.
     */
    private boolean[] slotFlags = new boolean[slotLevel.length];
    /**
     * Up to three linkIds of characters that have joined each mark, with -1 as a free place. A
     * full entry accepts no more members.
     */
    private short[][] slotMembers = new short[slotLevel.length][3];
    /**
     * x and y of each mark, or -1 when the entry is empty.
     */
    public short[][] slotPos = new short[slotLevel.length][2];

//  PLAYER STATISTICS
    public byte[] stats = new byte[5];
    /**
     * Counters left by the level before level 1, carried into level 1's result by saveProgress.
     */
    private byte[] savedStats = new byte[5];

    /**
     * Characters that left play through event 8. Their full maxHealth still counts toward the
     * health rating.
     */
    private PlayerCharacter[] spareSprites = null;

    /**
     * Score parts of the last result, computed by saveProgress. rank and healthRank are set to 1,
     * 2 or 3 when rated.
     */
    public long captureScore = 0;
    public long defeatScore = 0;
    private long extraScore = 0;
    public long survivorScore = 0;
    public byte rank = 0;
    public byte healthRank = 0;

//  ACCUMULATED SCORES
    private long pendingCaptureScore, pendingDefeatScore, pendingExtraScore, pendingSurvivorScore;
    private byte pendingRank;

//  TALLY COUNTERS
    public byte topRatings = 0;
    public byte midRatings = 0;
    public byte lowRatings = 0;

    /**
     * Running total over levels, stored in record 3 as an 8-byte long.
     */
    public long scoreTotal = 0;
    /**
     * Total before the last saveProgress. Retry commands 9 and 18 restore it so a replay does not
     * add the score twice.
     */
    private long lastScore = 0;
    /**
     * Five best totals, highest first, stored in record 2.
     */
    public long[] scores = null;
    /**
     * Place returned by the last insertScore, or -1 if there is none.
     */
    public byte lastRank = -1;

    // most recent key codes, newest first
    private int[] recentKeys = new int[10];
    /**
     * The last pattern entry is compared with the newest key, so the pattern lists keys in the
     * order they are pressed.
     */
    private static final int[][] comboPattern =
    {
        {
            55, 56, 53, 51, 50
        }
    };
    /**
     * Toggled by each completed pattern in play. While it is true, the next finish check in run
     * wins the level and clears it.
     */
    private static boolean[] comboDone =
    {
        false
    };

    /**
     * Registers the new engine as the static instance, with the canvas and with Sprite, so it must
     * be built before sprites or the canvas reach back to it.
     */
    public GameEngine(GameCanvas canvas) {
        instance = this;
        display = canvas;
        canvas.setGame(this);
        Sprite.setGame(this);
    }

    /**
     * advanceState shows the first splash and moves to phase 1 before the loop thread starts. The
     * rest of the setup then runs on the calling thread while the loop is already repainting.
     */
    public final void start2() {
        advanceState();
        running = true;
        (new Thread(this)).start();

        // A missing record store named RAW is treated as a first run: a default settings record is
        // written and the score table is created.
        boolean needInit = true;
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals("RAW")) {
                    needInit = false;
                    break;
                }
            }
        }

        if (needInit) {
            // Settings layout used by this class: 0 text slot (-1 for none), 1 sound mode, 2
            // volume level, 4 progress, 5 endings seen.
            byte[] se = new byte[6];
            se[0] = (byte) -1;
            se[1] = (byte) 0;
            se[2] = (byte) 0;
            se[3] = (byte) 0;
            se[4] = (byte) 0;
            se[5] = (byte) 0;
            GameData.saveRecord(1, se);
            loadScores();
        }

        ((Canvas) display).repaint();
        ((Canvas) display).serviceRepaints();
        // The splash is painted synchronously before the sprite sheets load, so it is on screen
        // during that work.
        SpriteSheet.load();
        // Volume starts at level 0 on every launch, while the stored sound mode is reapplied.
        applySetting((byte) 2, (byte) 0);
        applySetting((byte) 1, (byte) readSetting((byte) 1));
        saveSlot = readSetting((byte) 0);
        saveSlot = 0;
        TextRenderer.initFonts();
        if (saveSlot != -1) {
            loadStrings();
        }
        // Gives phase 1 three seconds before run calls advanceState; until this line the deadline
        // is -1 and the phase holds.
        messageDeadline = System.currentTimeMillis() + 3000;
    }

    /**
     * A failing image aborts the remaining loads without reporting an error. Images loaded before
     * it stay set.
     */
    public final void loadImages() {
        try {
            titleImage = Image.createImage("/menu_bg2.png");
            softkeyImages = new Image[4];
            for (int i = 0; i < softkeyImages.length; i++) {
                softkeyImages[i] = Image.createImage("/c" + (i + 1) + ".png");
            }

            pulseImage = Image.createImage("/menu_item_pulse.png");
            bgImages = new Image[8];
            for (int i = 0; i < bgImages.length; i++) {
                bgImages[i] = Image.createImage("/menu_transp_bg_0" + (i + 1) + ".png");
            }

            itemImages = new Image[4];
            for (int i = 0; i < itemImages.length; i++) {
                itemImages[i] = Image.createImage("/menu_item_0" + (i + 1) + ".png");
            }

            logoImage = Image.createImage("/mt.png");

        } catch (Exception e) {
        }

    }


    /**
     * Moves one step along the startup chain 0, 1, 15, 2, 3, 5, 7, loading the next splash and
     * setting messageDeadline for splash phases. run calls it when that deadline passes. run
     * treats phase 5 as a menu phase, so leaving phase 5 needs another caller.
     */
    public final void advanceState() {
        switch (phase) {
            case 0:
                try {
                    display.logo = Image.createImage("/d.png");
                } catch (Exception e) {
                }
                phase = 1;
                break;
            case 1:
                try {
                    display.logo = Image.createImage("/p.png");
                } catch (Exception e) {
                }
                // Each splash stays up until messageDeadline: "/p.png" for 2 s, and "/sp.png" and
                // "/s.png" for 3 s.
                messageDeadline = System.currentTimeMillis() + 2000;
                phase = 15;
                break;
            case 15:
                try {
                    display.logo = Image.createImage("/sp.png");
                } catch (Exception e) {
                }
                messageDeadline = System.currentTimeMillis() + 3000;
                phase = 2;
                break;
            case 2:
                try {
                    display.logo = Image.createImage("/s.png");
                } catch (Exception e) {
                }
                // With a text slot chosen, the loaded splash is drawn into a mutable image of the
                // same size, which replaces it. If that fails, the loaded image is kept.
                if (saveSlot != -1) {
                    try {
                        // copy the splash into a mutable image
                        Image convertedImage = Image.createImage(display.logo.getWidth(), display.logo.getHeight());
                        Graphics g = convertedImage.getGraphics();
                        g.drawImage(display.logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                        display.logo.getWidth();
                        display.logo.getHeight();
                        display.logo = null;
                        display.logo = convertedImage;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                messageDeadline = System.currentTimeMillis() + 3000;
                phase = 3;
                GameCanvas.instance.fade(true);
                break;
            // Ends the splash chain: drops the logo, opens menu 5, and sets messageDeadline to -1
            // so run stops advancing phases.
            case 3: {
                readSetting((byte) 0);
                GameCanvas.instance.fade(false);
                display.logo = null;
                menuScreen = new MenuScreen((byte) 5);
                phase = 5;
                menuScreen.updateLayout(false);
                messageDeadline = -1;
            }
            break;
            case 4:
                display.logo = null;
                menuScreen = new MenuScreen((byte) 5);
                phase = 5;
                messageDeadline = -1;
                break;
            // Creates the main menu only if none exists yet, so a menu made earlier is kept.
            case 5:
                if (menuScreen == null) {
                    menuScreen = new MenuScreen((byte) 0);
                }
                phase = 7;
                menuScreen.updateLayout(false);
                break;
        }
    }

    /**
     * With b true, continues saved progress: level becomes stored progress + 1, and the total is
     * read back from record 3. With b false, starts over at level 0 and zeroes both stores.
     * Example: stored progress 2 gives level 3, and a missing setting reads -1 and gives level 0.
     */
    private void restoreProgress(boolean b) {
        scores = null;
        lowRatings = 0;
        midRatings = 0;
        topRatings = 0;
        scoreTotal = 0;
        if (b) {
            level = (byte) (readSetting((byte) 4) + 1);
            byte[] rec = GameData.loadRecord(3);
            ByteArrayInputStream bais = new ByteArrayInputStream(rec);
            DataInputStream dis = new DataInputStream(bais);

            try {
                // If record 3 is missing or short, the read throws and scoreTotal stays 0.
                scoreTotal = (dis.readLong());
            } catch (Exception e) {
            } finally {
                try {
                    dis.close();
                } catch (Exception ie) {
                }
            }
        } else {
            level = 0;
            applySetting((byte) 4, (byte) 0);
            // Eight zero bytes are the encoding of a long 0, so a later continue reads a total of
            // 0.
            GameData.saveRecord(3, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});

        }

        lastRank = -1;
        resetFlags();
        levelCleared = false;
    }

    /**
     * Builds the level from resource "/m" + level: a header short, the tile map, then the objects,
     * each sorted into a group. With fromSnapshot, only objects that have a checkpoint step are
     * kept and restored, and the saved counters are put back. Returns false only when the first
     * read fails.
     */
    private boolean loadLevel(boolean fromSnapshot) {

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/m" + level));
        int useTimer = 0;

        rowsToLoad = 0;
        rowsLoaded = 0;
        objectsToLoad = 0;
        objectsLoaded = 0;
        setsLoaded = 0;
        imagesLoaded = 0;
        // Probe read. A missing or empty resource fails here, before resetLevel, so the current
        // level is left untouched and false is returned.
        try {
            dis.readShort();
        } catch (Exception e) {
            try {
                dis.close();
            } catch (Exception ie) {
            }
            return false;
        }
        // The tile map object is created once for the screen size and reused for every level.
        if (viewport == null) {
            viewport = new TileMap((short) display.getWidth(), (short) display.getHeight());
        }
        // Releases the old level and clears all groups before objects are added; when level is 1
        // it also copies the scores aside.
        resetLevel();
        panel = new Sprite(23);

        // The tile map reads its part of the same stream, so the object list must follow it.
        viewport.load(dis);
        TileMap.allocBuffer(display.getWidth(), display.getHeight());
        int slotCount = 0;
        Vector linked = new Vector();
        selected = 0;

        bossCount = 0;

        try {

            short objectCount = dis.readShort();

            Sprite[] objects = new Sprite[objectCount];
            objectsToLoad = objectCount;
            for (int i = 0; i < objectCount; i++) {
                Sprite go;
                (go = Sprite.readObject(dis, objects)).linkId = (short) i;
                // Counts objects of the restorable types, the same list restoreFromCheckpoint
                // uses, so slotTable gets exactly one step per such object. The two lists have to
                // be changed together.
                if (!fromSnapshot) {
                    switch (go.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 8:
                        case 10:
                        case 14:
                        case 15:
                        case 17:
                        case 21:
                        case 28:
                        case 44:
                        case 45:
                            slotCount++;
                            break;
                    }
                } else {
                    // Objects with no step in the checkpoint were gone when it was taken. They are
                    // released and left null in objects.
                    if (!restoreFromCheckpoint(go)) {
                        go.release();
                        continue;
                    }
                }

                if (go != null) {

                    if (go.type == 8) {
                        addSprite(go, (byte) 1);
                    } else if (go.type == 0) {

                        // Sets the count to 1, not adds, whenever a character loads on a level
                        // above 0.
                        if (level > 0) {
                            bonusCount = 1;
                        }
                        // At tier 4, characters of kind 5 start in the queue instead of in play;
                        // cycleQueue swaps them in.
                        if (saveTier == 4 && ((PlayerCharacter) go).kind == 5) {
                            if (queued == null) {
                                queued = new Vector();
                            }
                            queued.addElement(go);
                        } else {
                            addSprite(go, (byte) 2);
                        }
                    } else if (go.type == 28) {
                        addSprite(go, (byte) 3);
                    } else if (go.type == 23 || go.type == 29 || ((go.type == 3 || go.type == 30 || go.type == 46 || go.type == 47 || go.type == 38) && (go.animId % 2) == 0)) {
                        addSprite(go, (byte) 4);
                    } else if (go.type != 2 && go.type != 44 && go.type != 21 && go.type != 1 && go.type != 26 && go.type != 20 && go.type != 14 && go.type != 10 && go.type != 15 && go.type != 17 && go.type != 45) {
                        addSprite(go, (byte) 6);
                    } else {
                        addSprite(go, (byte) 0);
                    }

                    // For triggers: any trigger with a nonzero mode makes the level create the
                    // timer sprite. A root triggerType 9 that is not done becomes the exit door,
                    // and other linked roots run once after loading. triggerType 4 triggers, and
                    // triggerType 3 triggers whose linkIndex is not -1, go to bonusSprites.
                    if (go.type == 21) {
                        if (((Trigger) go).mode != 0) {
                            useTimer = 1;
                        }
                        if (((Trigger) go).triggerType == 9 && ((Trigger) go).parent == null && !((Trigger) go).done) {
                            exitDoor = (Trigger) go;
                        } else if (((Trigger) go).linked && ((Trigger) go).parent == null) {
                            linked.addElement(go);
                        } else if (((Trigger) go).triggerType == 4 || ((((Trigger) go).triggerType == 3 || ((Trigger) go).triggerType == 4) && ((Trigger) go).linkIndex != -1)) {
                            if (bonusSprites == null) {
                                bonusSprites = new Vector();
                            }
                            bonusSprites.addElement(go);
                        }
                    }

                    objects[i] = go;
                }
                objectsLoaded++;
                // Repaints every fifth object so the loading screen can show progress.
                if (objectsLoaded % 5 == 0) {
                    ((Canvas) display).repaint();
                    ((Canvas) display).serviceRepaints();
                }
            }

            ((Canvas) display).repaint();
            ((Canvas) display).serviceRepaints();
        } catch (Exception e) {
            // A read error ends the object list early; objects read so far stay in their groups.
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception ie) {
            }
        }
        // Counts type 10 objects for mode 4, which is won when the count reaches 0.
        for (int i = 0; i < groupSizes[0]; i++) {
            if (groupsByKind[0][i].type == 10) {
                bossCount++;
            }
        }

        if (!fromSnapshot) {

            // On a fresh load, one empty step is made for each object of a restorable type.
            // saveCheckpoint fills them in when a snapshot is taken.
            slotTable = new short[slotCount][];
            for (int i = 0; i < slotCount; i++) {
                slotTable[i] = null;
            }

        }

        // Numbers the other characters now that group 2 is complete.
        assignOrder();

        cursorSprite = new Sprite(67);
        shotPreload = new Projectile(null, (short) 0, (short) 0, (byte) 0, (short) 0, (byte) 0);

        hud = new Sprite(42);
        if (useTimer != 0) {
            timerPreload = new Sprite(45);
        }

        // Assumes the level put at least one character in group 2, since entry 0 is read here and
        // below.
        selector = new Sprite(23);
        selector.startAnim(selectorAnims[((PlayerCharacter) groupsByKind[2][selected]).kind]);

        Sprite.clearCache();
        // Only level 7 turns on the random frame, redrawn every 250 ms.
        if (level == 7) {
            nextBlink = System.currentTimeMillis() + 250;
            frame = 0;
        } else {
            nextBlink = -1;
            frame = 0;
        }

        // Camera start: the character's posX minus half the view width, and its posY minus four
        // thirds of the view height. Each value is then clamped to between 0 and the map size
        // minus the view size. Example: a character at (500, 400) in a 176 x 208 view gives 412
        // and 400 - 208 - 69 = 123.
        int m = groupsByKind[2][selected].posX - viewport.viewWidth / 2;
        int n = groupsByKind[2][selected].posY - viewport.viewHeight - viewport.viewHeight / 3;
        short cX = viewport.cameraX, cY = viewport.cameraY;
        viewport.cameraX = (short) (m > viewport.pixelWidth - viewport.viewWidth
                ? viewport.pixelWidth - viewport.viewWidth : m);
        viewport.cameraY = (short) (n > viewport.pixelHeight - viewport.viewHeight
                ? viewport.pixelHeight - viewport.viewHeight : n);
        if (viewport.cameraX < 0) {
            viewport.cameraX = 0;
        }
        if (viewport.cameraY < 0) {
            viewport.cameraY = 0;
        }

        if (cX != viewport.cameraX || cY != viewport.cameraY) {
        }
        viewport.refreshView();

        // A fresh level 0 starts the intro: countdown 100 with a 1 s deadline, and every action
        // blocked because flags 0 makes flagBits 255. Input stays suppressed until the intro
        // message is dismissed.
        if (level == 0 && !fromSnapshot) {
            suppressInput = true;
            countdown = 100;
            deadline = System.currentTimeMillis() + 1000;
            flags = 0;
            restoreFlags();
            stepping = false;

        } else {
            // If level 0's intro was still past step 100 when level 1 loads, level 1 allows only
            // the five lowest action bits (flags 31, flagBits 224).
            if (level == 1 && countdown > 100) {
                flags = (short) 31;
            }
            countdown = -1;
            deadline = -1;
            restoreFlags();
            stepping = true;
        }

        // Restoring a snapshot brings back the flags, lives, bonus counts and queue side saved by
        // saveCheckpoint.
        if (fromSnapshot) {
            flags = savedGameFlags;
            restoreFlags();
            lives = savedLives;
            bonusCount = savedBonusCount;
            extraBonus = savedExtraBonus;

            if (savedFlip) {
                cycleQueue();
            }

        }


        // Forgets characters that left in an earlier attempt, so the health rating counts only
        // this load.
        spareSprites = null;
        focus = groupsByKind[2][selected];
        // Linked root triggers run once now, with the selected character as the actor.
        if (linked.size() > 0) {
            for (int i = 0; i < linked.size(); i++) {
                ((Trigger) linked.elementAt(i)).execute(groupsByKind[2][selected]);
            }
        }

        // Mode 5 starts draining lives one second after loading.
        if (mode == 5) {
            extraDeadline = System.currentTimeMillis() + 1000;
        }

        return true;

    }

    /**
     * Swaps the active characters with the queued ones: the current group 2 sprites become the new
     * queue, and the old queue enters play. The mark stack is cleared, selection returns to index
     * 0 and the camera moves to that character. Does nothing while the queue is empty.
     */
    public final void cycleQueue() {
        if (queued == null || queued.size() == 0) {
            return;
        }
        flipFlag = !flipFlag;
        Vector vdss = new Vector();
        for (int i = 0; i < groupSizes[2]; i++) {
            vdss.addElement(groupsByKind[2][i]);
        }

        // Clearing without releasing keeps the old characters alive in vdss for the new queue.
        clearSprites((byte) 2, true);
        resetSlotTable();
        for (int i = 0; i < queued.size(); i++) {
            addSprite((Sprite) queued.elementAt(i), (byte) 2);
        }

        queued.removeAllElements();
        queued = null;

        queued = vdss;

        selected = 0;
        selector = new Sprite(23);
        selector.startAnim(selectorAnims[((PlayerCharacter) groupsByKind[2][selected]).kind]);

        setFocus(groupsByKind[2][selected]);
        assignOrder();
    }

    /**
     * Releases every sprite of the level, the tile map and the level-wide helper sprites, and
     * leaves each group null with size 0. resetLevel has to run before addSprite is used again.
     * With b true the sprite sheets are refreshed as well.
     */
    private void releaseLevel(boolean b) {
        for (int i = 0; i < groupsByKind.length; i++) {
            for (int j = 0; j < groupSizes[i]; j++) {
                groupsByKind[i][j].release();
                groupsByKind[i][j] = null;
            }
            groupsByKind[i] = null;
            groupSizes[i] = 0;
        }

        viewport.release();

        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }

        if (shotPreload != null) {
            shotPreload.release();
            shotPreload = null;
        }

        if (timerPreload != null) {
            timerPreload.release();
            timerPreload = null;
        }
        if (ghost != null) {
            ghost.release();
            ghost = null;
        }

        if (panel != null) {
            panel.release();
            panel = null;
        }

        if (hud != null) {
            hud.release();
            hud = null;
        }

        if (selector != null) {
            selector.release();
            selector = null;
        }

        // Static helper sprites of PlayerCharacter are released together with the level.
        if (PlayerCharacter.sharedIcon != null) {
            PlayerCharacter.sharedIcon.release();
            PlayerCharacter.sharedIcon = null;
        }

        if (PlayerCharacter.placeholderItem != null) {
            PlayerCharacter.placeholderItem.release();
            PlayerCharacter.placeholderItem = null;
        }

        if (PlayerCharacter.markerSprite != null) {
            PlayerCharacter.markerSprite.release();
            PlayerCharacter.markerSprite = null;
        }

        if (b) {
            SpriteSheet.refresh();
        }
    }

    /**
     * Gives every group a fresh ten-place array and returns level state to its start values: all
     * actions allowed (flags 255), no message, effects or queue, and the idle sound timer 8 s
     * away.
     */
    private void resetLevel() {
        releaseLevel(false);
        for (int i = 0; i < groupsByKind.length; i++) {
            groupsByKind[i] = new Sprite[10];
            groupStatus[i] = new byte[10];
            groupSizes[i] = 0;
        }

        resetSlotTable();

        // Entering level 1 keeps the scores and counters left before it, so saveProgress can add
        // them into level 1's result.
        if (level == 1) {
            pendingCaptureScore = captureScore;
            pendingDefeatScore = defeatScore;
            pendingExtraScore = extraScore;
            pendingSurvivorScore = survivorScore;
            pendingRank = rank;
            for (int a = 0; a < (stats.length); a++) {
                savedStats[a] = stats[a];

            }
        }

        for (int a = 0; a < stats.length; a++) {
            stats[a] = 0;
        }

        animDeadline = -1;
        animCounter = 0;

        captureScore = defeatScore = extraScore = survivorScore = 0;
        rank = 0;

        messageLines = null;
        messageTicks = -1;
        messageDeadline = -1;
        needsIntro = (level == 0);
        flagBits = 0;
        flags = (short) 255;
        stage = 0;
        effects = null;
        bonusAvailable = false;
        canAct = false;
        finishReady = false;
        inputLocked = false;
        bonusSprites = null;
        exitDoor = null;
        frozen = false;

        queued = null;
        flipFlag = false;
        extraDeadline = -1;
        timeoutAt = System.currentTimeMillis() + 8000;

        finished = false;

        selected = 0;
        closeLocked = false;
        choiceOpen = false;

        bonusCount = 0;
        extraBonus = 0;
    }

    /**
     * Each tick runs the current phase and repaints synchronously. It then sleeps so the tick
     * takes about 55 ms, or 1 ms when the work took longer. Exceptions in a tick are printed and
     * the loop goes on.
     */
    public final void run() {
        long now = System.currentTimeMillis();
        long delta = 0;

        while (running) {
            try {

                // Nothing but repainting happens while hidden, or while a dialog is open and no
                // menu exists.
                if ((menuScreen != null || !dialogOpen) && !hidden) {
                    switch (phase) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 15:
                            // Splash phases advance once their deadline passes; -1 holds the
                            // phase.
                            if (messageDeadline != -1) {
                                if (messageDeadline < System.currentTimeMillis()) {
                                    advanceState();
                                }
                            }
                            break;
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 11:
                        case 14:
                            if (menuScreen != null) {
                                menuScreen.update();
                            }

                            break;
                        case 9: {
                            // mark sprites on screen (1) and in the surrounding band (2)
                            int scX, scY;
                            // The outer band starts half a view left of and above the camera,
                            // clamped to 0, and ends one full view past the camera's right and
                            // bottom edges. Example: cameraX 100 and viewWidth 176 give scX 12 and
                            // sW 440, covering x 12 to 452.
                            scX = viewport.cameraX - viewport.viewWidth / 2;
                            scY = viewport.cameraY - viewport.viewHeight / 2;
                            if (scX < 0) {
                                scX = 0;
                            }
                            if (scY < 0) {
                                scY = 0;
                            }
                            int sW, sH;
                            sW = viewport.cameraX + viewport.viewWidth + viewport.viewWidth - scX;
                            sH = viewport.cameraY + viewport.viewHeight + viewport.viewHeight - scY;

                            for (int i = 0; i < groupsByKind.length; i++) {
                                for (int j = 0; j < groupSizes[i]; j++) {
                                    // A sprite inside the view gets status 1 only; the band test
                                    // runs just for sprites outside it.
                                    groupStatus[i][j] = 0;
                                    if (groupsByKind[i][j] != null) {
                                        if (groupsByKind[i][j].intersects(viewport.cameraX, viewport.cameraY, viewport.viewWidth, viewport.viewHeight)) {
                                            groupStatus[i][j] |= 1;
                                        }
                                        if (groupStatus[i][j] == 0) {
                                            if (groupsByKind[i][j].intersects(scX, scY, sW, sH)) {
                                                groupStatus[i][j] |= 2;
                                            }
                                        }
                                    }
                                }
                            }

                            if (timing) {
                                delta = System.currentTimeMillis() - lastTick;
                                if (delta < 200) {
                                    elapsed += delta;
                                }
                                lastTick = System.currentTimeMillis();
                                // When 1500 ms have passed, the first child of each triggerType 13
                                // trigger runs for the selected character and timing stops.
                                if (elapsed > 1500) {
                                    for (int i = 0; i < groupSizes[0]; i++) {
                                        if (groupsByKind[0][i].type == 21 && ((Trigger) groupsByKind[0][i]).triggerType == 13
                                                && ((Trigger) groupsByKind[0][i]).children != null) {
                                            ((Trigger) (((Trigger) groupsByKind[0][i]).children.elementAt(0)))
                                                    .execute(groupsByKind[2][selected]);
                                            closeLocked = true;
                                            timing = false;
                                        }
                                    }
                                }
                            }

                            // Intro step one: one second after level 0 loads, the locked intro
                            // text messages[2] appears and the countdown moves to 101. Dismissing
                            // the text moves it to 102.
                            if (countdown == 100 && System.currentTimeMillis() > deadline) {
                                deadline = -1;
                                countdown = 101;
                                showMessage(messages[2], (byte) 1, (byte) 1, true, false);
                            }
                            if (nextBlink != -1 && nextBlink < System.currentTimeMillis()) {
                                nextBlink = System.currentTimeMillis() + 250;
                                frame = (byte) (random.nextInt() % 3);
                            }

                            if (selector != null) {
                                selector.advanceFrame();
                            }
                            if (hintSprite != null) {
                                hintSprite.advanceFrame();
                            }

                            // Intro step two: one second after the dismissal, the effect sprites
                            // for bits 1 and 2 appear. flagBits 252 then blocks every action
                            // except 5 and 6.
                            if (countdown == 102 && deadline != -1 && System.currentTimeMillis() > deadline) {
                                deadline = -1;
                                setSlots(3);
                                flagBits = (short) 252;
                            }

                            // With a character in focus, the level simulates only while
                            // viewport.collidesWith reports the selected character. With any other
                            // focus, only that sprite updates.
                            if (focus.type == 0) {

                                if (selected != -1 && viewport.collidesWith(groupsByKind[2][selected])) {
                                    // Mode 5 drains one life per second. When lives is already 0,
                                    // the drain timer stops instead.
                                    if (mode == 5 && extraDeadline != -1 && extraDeadline < System.currentTimeMillis()) {
                                        extraDeadline = System.currentTimeMillis() + 1000;
                                        if (lives > 0) {
                                            lives--;
                                        } else {
                                            extraDeadline = -1;
                                        }
                                    }

                                    tickPhase++;
                                    if (tickPhase == 3) {
                                        tickPhase = 0;
                                    }

                                    if (timeoutAt != -1 && timeoutAt < System.currentTimeMillis()) {
                                        timeoutAt = System.currentTimeMillis() + (GameData.randomUpTo(5) + 5) * 1000;
                                        if (messageLines == null && (flagBits & 3) == 0) {
                                            SoundPlayer.playClip(12, 1);
                                        }
                                    }

                                    // Monsters that are not frozen get their per-frame flag
                                    // cleared before anything moves.
                                    for (int i = 0; i < groupSizes[1]; i++) {
                                        if (!((Monster) (groupsByKind[1][i])).frozen) {
                                            ((Monster) (groupsByKind[1][i])).flagDone = false;
                                        }
                                    }

                                    // Update order: the selected character first, then the other
                                    // characters, then group 0 sprites that are in view or are
                                    // airborne types 17 and 2. Groups 4 and 6 follow when in view,
                                    // then every monster, the heroes, and all of group 5.
                                    PlayerCharacter active = ((PlayerCharacter) (groupsByKind[2][selected]));
                                    active.onUpdate();

                                    for (int i = 0; i < groupSizes[2]; i++) {
                                        if (((PlayerCharacter) (groupsByKind[2][i])) != active) {
                                            groupsByKind[2][i].onUpdate();
                                        }
                                    }

                                    for (int i = 0; i < groupSizes[0]; i++) {
                                        if (groupStatus[0][i] == 1 || (groupsByKind[0][i].type == 17 && ((Creature) (groupsByKind[0][i])).isAirborne())
                                                || (groupsByKind[0][i].type == 2 && ((Character) groupsByKind[0][i]).isAirborne())) {
                                            groupsByKind[0][i].onUpdate();
                                        }
                                    }

                                    for (int i = 0; i < groupSizes[4]; i++) {
                                        if (groupStatus[4][i] == 1) {
                                            groupsByKind[4][i].onUpdate();
                                        }
                                    }

                                    for (int i = 0; i < groupSizes[6]; i++) {
                                        if (groupStatus[6][i] == 1) {
                                            groupsByKind[6][i].onUpdate();
                                        }
                                    }

                                    for (int i = 0; i < groupSizes[1]; i++) {
                                        groupsByKind[1][i].onUpdate();
                                    }

                                    for (int i = 0; i < groupSizes[3]; i++) {
                                        // Heroes update every tick on level 4 or when in view, and
                                        // in the outer band on one tick in three.
                                        if (level == 4 || groupStatus[3][i] == 1 || groupStatus[3][i] == 2 && tickPhase == 1) {
                                            groupsByKind[3][i].onUpdate();
                                        }
                                    }

                                    for (int i = 0; i < groupSizes[5]; i++) {
                                        groupsByKind[5][i].onUpdate();
                                    }
                                    // A timed message turns a page every 4 s. The break leaves the
                                    // phase for this tick, so the camera step and the finish check
                                    // are skipped.
                                    if (messageDeadline != -1 && messageDeadline < System.currentTimeMillis() && messageTicks < 100) {
                                        pageIndex++;
                                        if (pageIndex < pageCount) {
                                            messageDeadline = System.currentTimeMillis() + 4000;
                                            break;
                                        }
                                        dismissMessage(false);
                                        break;
                                    }

                                }
                            } else {
                                // The focused sprite only updates once the camera has arrived and
                                // the view contains it.
                                if (viewport.collidesWith(focus) && !needsCamera) {
                                    focus.onUpdate();
                                }
                                // Pages turn every 3 s here instead of 4.
                                if (messageDeadline != -1 && messageDeadline < System.currentTimeMillis() && messageTicks < 100) {
                                    pageIndex++;
                                    if (pageIndex < pageCount) {
                                        messageDeadline = System.currentTimeMillis() + 3000;
                                        break;
                                    }
                                    dismissMessage(false);
                                    break;
                                }
                            }

                            if (animCounter != -1 && animDeadline < System.currentTimeMillis()) {
                                animCounter--;
                                animDeadline = System.currentTimeMillis() + (animCounter % 2 == 0 ? 50 : 100);
                            }

                            if (effects != null) {
                                try {
                                    for (int i = 0; i < effects.length; i++) {
                                        effects[i].advanceFrame();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            // Camera step: each axis moves up to 30 px toward its target, and less
                            // when closer, so it stops exactly on target. Vertically the target
                            // keeps focus within 3 px of the line two thirds down the view.
                            // Example: viewHeight 210 and focus 150 px below cameraY give dY = 150
                            // - 210 + 70 - 3 = 7.
                            if (needsCamera) {

                                int dX = 0, dY = 0, vel = 30;
                                if (focus.posY < viewport.cameraY + viewport.viewHeight
                                        - viewport.viewHeight / 3 - 3) {
                                    if (viewport.cameraY + viewport.viewHeight - viewport.viewHeight / 3 - 3 - focus.posY < 30) {
                                        vel = viewport.cameraY + viewport.viewHeight - viewport.viewHeight / 3 - 3 - focus.posY;
                                    }
                                    dY = -vel;
                                } else if (focus.posY > viewport.cameraY + viewport.viewHeight
                                        - viewport.viewHeight / 3 + 3) {
                                    if (focus.posY - viewport.cameraY - viewport.viewHeight + viewport.viewHeight / 3 - 3 < 30) {
                                        vel = focus.posY - viewport.cameraY - viewport.viewHeight + viewport.viewHeight / 3 - 3;
                                    }
                                    dY = vel;
                                }

                                vel = 30;
                                // A character with flag 1 is kept 40 px left of the view's right
                                // edge and one with flag 2 is kept 40 px right of the left edge.
                                // Otherwise it is centred in 30 px steps with no dead zone.
                                // Example: viewWidth 176, cameraX 0, flag 2 and posX 55 give dX
                                // 15.
                                if (focus.type == 0) {
                                    PlayerCharacter player = (PlayerCharacter) focus;
                                    if (player.hasFlag(1)) {
                                        if (player.posX < viewport.cameraX + viewport.viewWidth - 40) {
                                            if (viewport.cameraX + viewport.viewWidth - 40 - player.posX < 30) {
                                                vel = viewport.cameraX + viewport.viewWidth - 40 - player.posX;
                                            }
                                            dX = -vel;
                                        } else if (player.posX > viewport.cameraX + viewport.viewWidth - 40) {
                                            if (player.posX - viewport.cameraX - viewport.viewWidth + 40 < 30) {
                                                vel = player.posX - viewport.cameraX - viewport.viewWidth + 40;
                                            }
                                            dX = vel;
                                        }

                                    } else if (player.hasFlag(2)) {
                                        if (player.posX < viewport.cameraX + 40) {
                                            if (viewport.cameraX + 40 - player.posX < 30) {
                                                vel = viewport.cameraX + 40 - player.posX;
                                            }
                                            dX = -vel;
                                        } else if (player.posX > viewport.cameraX + 40) {
                                            if (player.posX - (viewport.cameraX + 40) < 30) {
                                                vel = player.posX - (viewport.cameraX + 40);
                                            }
                                            dX = vel;
                                        }

                                    } else {
                                        if (focus.posX < viewport.cameraX + viewport.viewWidth / 2) {
                                            dX = -30;
                                        } else if (focus.posX > viewport.cameraX + viewport.viewWidth / 2) {
                                            dX = 30;
                                        }
                                    }
                                } else if (focus.posX < viewport.cameraX + viewport.viewWidth / 2 - 3) {
                                    if (viewport.cameraX + viewport.viewWidth / 2 - 3 - focus.posX < 30) {
                                        vel = viewport.cameraX + viewport.viewWidth / 2 - 3 - focus.posX;
                                    }
                                    dX = -vel;
                                } else if (focus.posX > viewport.cameraX + viewport.viewWidth / 2 + 3) {
                                    if (focus.posX - viewport.cameraX - viewport.viewWidth / 2 - 3 < 30) {
                                        vel = focus.posX - viewport.cameraX - viewport.viewWidth / 2 - 3;
                                    }
                                    dX = vel;
                                }

                                // The camera stops when no axis needs to move, or when clamping at
                                // the map edge left it where it was.
                                if (dX == 0 && dY == 0) {
                                    needsCamera = false;

                                } else {

                                    short cX = viewport.cameraX, cY = viewport.cameraY;
                                    viewport.cameraX += dX;
                                    viewport.cameraY += dY;
                                    if (viewport.cameraX > viewport.pixelWidth - viewport.viewWidth) {
                                        viewport.cameraX = (short) (viewport.pixelWidth - viewport.viewWidth);
                                    }
                                    if (viewport.cameraX < 0) {
                                        viewport.cameraX = 0;
                                    }
                                    if (viewport.cameraY > viewport.pixelHeight - viewport.viewHeight) {
                                        viewport.cameraY = (short) (viewport.pixelHeight - viewport.viewHeight);
                                    }
                                    if (viewport.cameraY < 0) {
                                        viewport.cameraY = 0;
                                    }

                                    if (cX != viewport.cameraX || cY != viewport.cameraY) {
                                        needsCamera = true;
                                    } else {
                                        needsCamera = false;
                                    }
                                }
                            }

                            // Finish check, where the first match wins. The key pattern forces a
                            // win. A nonzero stats[4] with no message up, no characters, frozen,
                            // or mode 5 out of lives each force a loss. Otherwise the mode
                            // decides. The check is skipped while input is suppressed or a choice
                            // is open.
                            if (!suppressInput && !choiceOpen) {
                                boolean checkFinish = false;
                                if (comboDone[0]) {
                                    comboDone[0] = false;
                                    canAct = true;
                                    checkFinish = true;
                                } else if (stats[4] > 0 && messageLines == null) {
                                    canAct = false;
                                    checkFinish = true;
                                } else if (groupSizes[2] == 0 || frozen) {
                                    canAct = false;
                                    checkFinish = true;
                                } else if (mode == 5 && lives <= 0) {
                                    canAct = false;
                                    checkFinish = true;
                                } else {
                                    switch (mode) {
                                        // Mode 0 is won when there are no monsters or every one
                                        // was captured, that is, stats[3] equals the monster
                                        // count.
                                        case 0:
                                            if (groupSizes[1] == 0 || stats[3] == groupSizes[1]) {
                                                canAct = true;
                                                checkFinish = true;
                                            }
                                            break;
                                        // Mode 1 also ends when stats[4] rises, and it is a win
                                        // only with stats[4] at 0.
                                        case 1:
                                            if (groupSizes[1] == 0 || stats[3] == groupSizes[1] || stats[4] > 0) {
                                                canAct = stats[4] == 0;
                                                checkFinish = true;
                                            }
                                            break;
                                        // Mode 2 is lost once bonusAvailable is set, and won when
                                        // every invulnerable monster is hidden.
                                        case 2:
                                            if (bonusAvailable) {
                                                canAct = false;
                                                checkFinish = true;
                                            } else {
                                                boolean cleared = true;
                                                for (int i = 0; i < groupSizes[1]; i++) {
                                                    if (((Monster) groupsByKind[1][i]).invulnerable) {
                                                        if (!((Monster) groupsByKind[1][i]).hidden) {
                                                            cleared = false;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (cleared) {
                                                    canAct = true;
                                                    checkFinish = true;
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (finishReady) {
                                                canAct = true;
                                                checkFinish = true;
                                            }
                                            break;
                                        case 4:
                                            if (bossCount == 0) {
                                                canAct = true;
                                                checkFinish = true;
                                            }
                                            break;
                                        case 5:
                                            if (finishReady) {
                                                canAct = lives > 0;
                                                checkFinish = true;
                                            }
                                            break;

                                    }
                                }

                                if (checkFinish) {
                                    // Winning level 0 goes straight into level 1 without a result
                                    // screen or saveProgress. Phase 13 is in effect while
                                    // loadLevel repaints.
                                    if (level == 0 && canAct) {
                                        snapshotTaken = false;
                                        level++;
                                        phase = 13;
                                        loadLevel(false);
                                        phase = 9;
                                    } else {
                                        if (canAct) {
                                            // Progress stores tier + 1 and rises only for levels
                                            // not picked directly. Example: a stored 3 gives hi 2,
                                            // so a won tier 3 stores 4 and a won tier 2 leaves the
                                            // value unchanged.
                                            int hi = readSetting((byte) 4) - 1;
                                            if (!levelCleared && saveTier > hi) {
                                                applySetting((byte) 4, (byte) (saveTier + 1));
                                            }
                                            // A won level discards its checkpoint.
                                            snapshotTaken = false;
                                        }

                                        if (canAct) {
                                            // With an exit door, its image "/cs_" + (saveTier + 1)
                                            // + ".png" and its trigger run in phase 12 instead of
                                            // the result menu.
                                            if (exitDoor != null) {
                                                try {
                                                    endImage = Image.createImage("/cs_" + (saveTier + 1) + ".png");
                                                } catch (Exception e) {
                                                }
                                                GameCanvas.instance.fade(false);
                                                phase = 12;
                                                exitDoor.execute(null);
                                                exitDoor = null;
                                                GameCanvas.instance.fade(true);
                                            } else {
                                                menuScreen = new MenuScreen((byte) (2));
                                                phase = 10;
                                            }

                                            // On this path, scores are saved only for a win; a
                                            // loss opens the result menu without them.
                                            saveProgress();
                                        } else {
                                            menuScreen = new MenuScreen((byte) 2);
                                            phase = 10;
                                        }
                                        // The level is released in both outcomes. Clip 1 then
                                        // plays for a win and clip 2 for a loss.
                                        releaseLevel(true);
                                        SoundPlayer.stopClip();
                                        SoundPlayer.playClip(canAct ? 1 : 2, 1);
                                    }
                                }

                            }
                            break;
                        }
                    }
                }
                ((Canvas) display).repaint();
                ((Canvas) display).serviceRepaints();
            } catch (Exception e) {
                e.printStackTrace();
            }

            delta = System.currentTimeMillis() - now;
            try {
                if (delta < 55) {
                    Thread.sleep((55 - delta));
                } else {
                    Thread.sleep(1);
                }
            } catch (Exception e) {
            }

            Thread.yield();
            now = System.currentTimeMillis();
        }
        Main.instance.destroyApp(true);
    }


    /**
     * Returns byte ind of settings record 1, or -1 when the record is missing or too short. A
     * stored -1 reads the same.
     */
    public static int readSetting(byte ind) {
        byte[] data;
        if ((data = GameData.loadRecord(1)) != null && data.length > ind) {
            return data[ind];
        }

        return -1;
    }

    /**
     * Applies a setting at once and stores it in record 1. Index 0 picks the text slot and reloads
     * strings. Index 1 sets the sound mode: 0 MIDI only, 1 sampled only, 2 both. Index 2 sets the
     * volume level.
     */
    public final void applySetting(byte ind, byte val) {
        byte[] data = GameData.loadRecord(1);

        switch (ind) {
            case 0:
                saveSlot = val;
                loadStrings();
                break;
            case 1:
                boolean wasEnabled = SoundPlayer.midiEnabled;
                switch (val) {
                    case 0:
                        SoundPlayer.midiEnabled = true;
                        SoundPlayer.sampledEnabled = false;
                        break;
                    case 1:
                        SoundPlayer.midiEnabled = false;
                        SoundPlayer.sampledEnabled = true;
                        break;
                    case 2:
                        SoundPlayer.midiEnabled = true;
                        SoundPlayer.sampledEnabled = true;
                        break;
                }

                if (!SoundPlayer.midiEnabled) {
                    SoundPlayer.stopClip();
                } else {
                    // Turning MIDI on from off restarts clip 0 looping, but only once phase 5 or
                    // later is reached.
                    if (!wasEnabled && phase >= 5) {
                        SoundPlayer.playClip(0, -1);
                    }
                }
                break;
            case 2:
                try {
                    SoundPlayer.setVolume(volumeLevels[val]);
                } catch (Exception e) {
                }

                try {
                    // data[ind] still holds the old value here. A new value of 0 stops playback,
                    // and raising the volume from a stored 0 restarts clip 0. With no record, the
                    // lookup throws and only the volume is set.
                    if (val == 0) {
                        SoundPlayer.stopClip();
                    } else if (data[ind] == 0) {
                        SoundPlayer.playClip(0, -1);
                    }
                } catch (Exception e) {
                }
                break;
        }

        // A missing or short settings record is extended to hold this index. In a new record the
        // other positions read as -1; an extended one keeps the old data and reads 0 past it.
        if (data == null) {
            data = new byte[ind + 1];
            for (int i = 0; i < data.length - 1; i++) {
                data[i] = (byte) -1;
            }

        } else if (data.length <= ind) {
            byte[] temp = new byte[ind + 1];
            for (int i = 0; i < data.length; i++) {
                temp[i] = data[i];
            }

            data = temp;
        }

        data[ind] = val;
        GameData.saveRecord(1, data);

    }

    /**
     * Turns a key press into an action and routes it by phase. Menu phases pass it to the menu. In
     * play (phase 9) it goes through choices, the key pattern, message paging and character
     * switching before it reaches the character. Phase 12 only pages or dismisses its message.
     */
    public final void onKeyPressed(int kCode, int unused) {
        int action = keyToAction(kCode);

        switch (phase) {
            // Phases 4 and 5 assume a menu exists.
            case 4:
            case 5:
                menuScreen.handleKey(action);
                return;
            case 7:
            case 8:
            case 10:
            case 11:
            case 14:
                if (menuScreen != null) {
                    menuScreen.handleKey(action);
                }
                break;
            case 9: {
                // While closeLocked is set, action 1 is ignored.
                if (closeLocked && action == 1) {
                    return;
                }

                // While choiceOpen is set, only actions 0 and 1 are accepted. Both choices clear
                // choiceOpen and run the first child of a triggerType 14 trigger whose flag bit 2 matches
                // the choice: set if action 0 fired, clear otherwise.
                if (choiceOpen) {
                    // Action 0 fires one projectile with shotsLocked cleared just for that call,
                    // then sets finished. Action 1 declines the choice.
                    switch (action) {
                        case 0:
                            shotsLocked = false;
                            ((PlayerCharacter) groupsByKind[2][selected]).launchProjectile();
                            shotsLocked = true;
                            finished = true;
                            break;
                        case 1:
                            break;
                        default:
                            return;
                    }
                    // If no child matches the choice, handling goes on below with the same key.
                    choiceOpen = false;
                    closeLocked = true;
                    for (int j = 0; j < groupSizes[0]; j++) {
                        Trigger c;
                        if (groupsByKind[0][j].type == 21 && ((Trigger) groupsByKind[0][j]).triggerType == 14) {
                            if ((c = (Trigger) groupsByKind[0][j]).children != null) {
                                for (int k = 0; k < c.children.size(); k++) {
                                    Trigger t = (Trigger) c.children.elementAt(k);
                                    if (finished && (t.flags & 2) > 0 || !finished && (t.flags & 2) == 0) {
                                        t.execute(groupsByKind[2][selected]);
                                        closeLocked = true;
                                        timing = false;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                if (inputLocked) {
                    return;
                }
                // Shifts the key history one place to make room for the newest key at index 0; the
                // oldest key falls off.
                for (int i = recentKeys.length - 2; i >= 0; i--) {
                    recentKeys[i + 1] = recentKeys[i];
                }

                recentKeys[0] = kCode;

                // a completed key sequence toggles its combo flag and swallows the key
                for (int i = 0; i < comboPattern.length; i++) {
                    boolean matches = true;
                    // Compares the pattern from its end against the newest keys. Only a full match
                    // counts, and the key that completes it is swallowed.
                    for (int j = comboPattern[i].length - 1, k = 0; j >= 0; j--) {
                        if (comboPattern[i][j] != recentKeys[k++]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        if (phase == 9) {
                            comboDone[i] = !comboDone[i];
                        }
                        return;
                    }
                }

                boolean handled = false;
                boolean tryAction = false;
                switch (action) {
                    case 0:
                        // Action 0 turns a message page, or, with no message up, opens the in-game
                        // menu in phase 8.
                        if (messageLines != null) {
                            pageIndex++;
                            if (pageIndex < pageCount) {
                                // A timed message gets a fresh 4 s for the new page; an untimed
                                // one keeps waiting.
                                if (messageDeadline != -1) {
                                    messageDeadline = System.currentTimeMillis() + 4000;
                                }
                                tryAction = true;
                            } else {
                                dismissMessage(false);
                            }
                        } else {
                            phase = 8;
                            menuScreen = new MenuScreen((byte) 1);
                        }
                        break;
                    case 1:
                        if (messageLines != null) {
                            // Action 1 accepts and dismisses the message, which runs the
                            // callback's trigger.
                            dismissMessage(true);
                        } else {
                            tryAction = true;
                        }
                        break;
                    case 2:
                        if (messageLines != null) {
                            pageIndex++;
                            if (pageIndex < pageCount) {
                                if (messageDeadline != -1) {
                                    messageDeadline = System.currentTimeMillis() + 4000;
                                }
                            } else {
                                dismissMessage(false);
                            }
                        } else {
                            tryAction = true;
                        }
                        break;
                    case 18:
                        // switch to the next character that can act
                        if (!suppressInput && !dialogOpen && focus.type == 0 && (flagBits & 0x80) <= 0) {
                            ((PlayerCharacter) groupsByKind[2][selected]).releaseTarget();
                            // Only an idle character can hand over control, and only to the next
                            // index, wrapping to 0. If that character cannot attack, the selection
                            // stays where it was.
                            if (((PlayerCharacter) groupsByKind[2][selected]).isIdle()) {
                                int previous = selected;
                                selected++;
                                if (selected >= groupSizes[2]) {
                                    selected = 0;
                                }
                                if (((PlayerCharacter) groupsByKind[2][selected]).canAttack()) {
                                    ((PlayerCharacter) groupsByKind[2][previous]).resetAction();
                                    ((PlayerCharacter) groupsByKind[2][selected]).startWaiting();
                                    setFocus(groupsByKind[2][selected]);
                                    assignOrder();
                                    selector.startAnim(selectorAnims[((PlayerCharacter) groupsByKind[2][selected]).kind]);
                                    if ((flagBits & 0x80) == 0) {
                                        restoreFlags();
                                        clearSlots();
                                    }
                                    handled = true;
                                } else {
                                    selected = previous;
                                }
                            }
                        } else {
                            tryAction = true;
                        }
                        break;
                    default:
                        tryAction = true;
                        break;
                }

                if (tryAction && !dialogOpen) {
                    if (selected != -1 && !suppressInput) {
                        PlayerCharacter cur = (PlayerCharacter) groupsByKind[2][selected];
                        // The character gets the action when no visible dialog is up and the
                        // action's bit in flagBits is clear; every action passes when flagBits is
                        // 0. Actions 8 and 10 need only their own bit (32 or 64) clear, even with
                        // a dialog showing.
                        if ((cur != null && (dialog == null || dialog.hidden)
                                && (flagBits == 0
                                || (action == 5 && (flagBits & 1) == 0)
                                || (action == 6 && (flagBits & 2) == 0)
                                || (action == 3 && (flagBits & 4) == 0)
                                || (action == 4 && (flagBits & 8) == 0)
                                || (action == 2 && (flagBits & 16) == 0)))
                                || (action == 8 && (flagBits & 32) == 0)
                                || (action == 10 && (flagBits & 64) == 0)) {
                            restoreFlags();
                            dialog = null;
                            cur.handleInput(action);
                            handled = true;
                        }
                    }
                }

                if (handled) {
                    int actionCode = action;
                    // A handled action fires each bonus trigger whose linkIndex equals the action
                    // and whose parent is done or absent, then drops it from the list. i--
                    // revisits the index that the next element moved into.
                    if (bonusSprites != null) {
                        for (int i = 0; i < bonusSprites.size(); i++) {
                            Trigger t = ((Trigger) bonusSprites.elementAt(i));
                            if ((t.triggerType == 3 || t.triggerType == 4) && t.linkIndex == actionCode
                                    && (t.parent == null || t.parent.done)) {
                                t.execute(groupsByKind[2][selected]);
                                bonusSprites.removeElement(t);
                                i--;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            // During the exit door scene, actions 0 and 2 page and action 1 accepts; other keys
            // are ignored.
            case 12:

                switch (action) {
                    case 0:
                    case 2:
                        ++pageIndex;
                        if (pageIndex < pageCount) {
                            if (messageDeadline != -1) {
                                messageDeadline = System.currentTimeMillis() + 4000;
                            }
                        } else {
                            dismissMessage(false);
                        }
                        break;
                    case 1:
                        dismissMessage(true);
                        break;

                }
                return;
        }
    }

    /**
     * Key releases in play are passed to the selected character as actions; in menus they stop
     * scrolling.
     */
    public final void onKeyReleased(int kCode, int unused) {
        int action = keyToAction(kCode);

        switch (phase) {
            case 9:

                if (inputLocked) {
                    return;
                }
                int actionCode = action;
                if (selected != -1 && groupsByKind != null && groupsByKind[2] != null && groupsByKind[2][selected] != null) {
                    ((PlayerCharacter) groupsByKind[2][selected]).onKeyPressed(actionCode);
                }
                break;
            case 7:
            case 8:
            case 10:
            case 11:
            case 14:

                if (menuScreen != null) {
                    menuScreen.stopScroll();
                }
                break;

        }
    }

    /**
     * Gives every character except the selected one an attackRange from 1 upward, in index order
     * starting at 0. Example: three characters with selected 1 give index 0 range 1 and index 2
     * range 2. With one character, the do-while runs once and assigns nothing.
     */
    private void assignOrder() {
        int i = 1;
        int k = 0;
        do {
            if (k == selected) {
                k++;
                if (k >= groupSizes[2]) {
                    k = 0;
                }
            } else {
                ((PlayerCharacter) groupsByKind[2][k]).attackRange = (byte) (i++);
                k++;
                if (k >= groupSizes[2]) {
                    k = 0;
                }
            }
        } while (i < groupSizes[2]);
    }

    /**
     * Maps fixed key codes to actions first. Other codes go through the canvas game action, where
     * UP, LEFT, RIGHT, DOWN and FIRE (1, 2, 5, 6, 8) give actions 3, 5, 6, 4 and 2. Anything else,
     * or a code that getGameAction rejects, returns -500.
     */
    private int keyToAction(int kCode) {
        int action = -500;

        switch (kCode) {
            case -7:
                action = 1;
                break;
            case -6:
                action = 0;
                break;
            case 98:
                action = 4;
                break;
            case 102:
                action = 5;
                break;
            case 103:
                action = 2;
                break;
            case 104:
                action = 6;
                break;
            case 106:
                action = 17;
                break;
            case 109:
                action = 7;
                break;
            case 110:
                action = 16;
                break;
            case 114:
                action = 8;
                break;
            case 116:
                action = 3;
                break;
            case 117:
                action = 18;
                break;
            case 118:
                action = 14;
                break;
            case 122:
                action = 10;
                break;
        }

        if (action == -500) {
            int gameAction;
            try {
                gameAction = ((Canvas) display).getGameAction(kCode);
            } catch (Exception e) {
                return action;
            }
            switch (gameAction) {
                case 1:
                    action = 3;
                    break;
                case 2:
                    action = 5;
                    break;
                case 5:
                    action = 6;
                    break;
                case 6:
                    action = 4;
                    break;
                case 8:
                    action = 2;
                    break;
            }

        }

        return action;
    }

    /**
     * Reacts to sprite events. Player characters (type 0) handle their events in the first switch
     * and return after it; monsters, heroes and other sprites are handled in the second switch.
     */
    public final void onSpriteEvent(Actor obj, byte event) {
        if (obj.type == 0) {
            PlayerCharacter player = (PlayerCharacter) obj;
            switch (event) {
                case 0: {
                    // Box data packs the signed x offset in the top byte, then the signed y
                    // offset, then width and height as unsigned bytes. Example: 0xFCF00810 gives
                    // offsets -4 and -16, width 8 and height 16.
                    int box = player.getBoxData();
                    int boxX = player.posX + (byte) (box >> 24);
                    int boxY = player.posY + (byte) ((box >> 16) & 255);
                    int boxW = ((box >> 8) & 255);
                    int boxH = ((box) & 255);
                    needsCamera = true;

                    // The touch box reaches 15 px further left with flag 1, or 15 px further right
                    // with flag 2.
                    if (player.hasFlag(1)) {
                        boxX -= 15;
                        boxW += 15;
                    } else if (player.hasFlag(2)) {
                        boxW += 15;
                    }

                    // Only the selected character touches objects through this event.
                    if (player == groupsByKind[2][selected] && !tryMove(player, boxX, boxY, boxW, boxH) && messageLines != null
                            && messageDeadline == -1) {
                        return;
                    }
                    break;
                }
                case 4:
                    if (player.isCarrying()) {
                        player.dropItem();
                        return;
                    }
                    break;
                case 5:
                    needsCamera = true;
                    player.releaseTarget();
                    return;
                case 6:
                    // Event 6 from the selected character clears the effect sprites while
                    // countdown is 1.
                    if (countdown == 1 && player == groupsByKind[2][selected]) {
                        clearSlots();
                        countdown = -1;
                        return;
                    }
                    break;
                case 7:
                    SoundPlayer.playClip(6, 1);
                    return;
                case 8:
                    // A leaving character of kind 5 marks the game finished. Every leaving
                    // character is appended to spareSprites, which grows by one each time.
                    if (player.kind == 5) {
                        finished = true;
                    }
                    SoundPlayer.playClip(13, 1);
                    if (spareSprites == null) {
                        spareSprites = new PlayerCharacter[1];
                    } else {
                        PlayerCharacter[] newArray = new PlayerCharacter[spareSprites.length + 1];
                        for (int i = 0; i < spareSprites.length; i++) {
                            newArray[i] = spareSprites[i];
                        }
                        spareSprites = null;
                        spareSprites = newArray;
                    }
                    spareSprites[spareSprites.length - 1] = player;
                    // If the leaver was selected, control passes to the first other character that
                    // can attack. When none can, the selection is left unchanged.
                    if (groupsByKind[2][selected] == player) {
                        boolean found = false;
                        for (int i = 0; i < groupSizes[2]; i++) {
                            if (i != selected) {
                                if (((PlayerCharacter) groupsByKind[2][i]).canAttack()) {
                                    selected = i;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) {
                            setFocus(groupsByKind[2][selected]);
                            ((PlayerCharacter) groupsByKind[2][selected]).startWaiting();
                            selector.startAnim(selectorAnims[((PlayerCharacter) groupsByKind[2][selected]).kind]);

                        }
                        return;
                    }
                    break;

                case 9:
                    removeSprite(player, (byte) 2);
                    break;
            }
            return;
        }

        switch (event) {
            case 0:
                // A moving monster hides the dialog while any monster overlaps it, and shows it
                // again once none do.
                if (obj.type == 8 && dialog != null) {
                    dialog.hidden = false;
                    for (int i = 0; i < groupSizes[1]; i++) {
                        Monster m = (Monster) groupsByKind[1][i];
                        dialog.hidden |= dialog.overlaps(m);
                    }
                    return;
                }
                break;
            // Event 1 removes the sprite from group 3 and puts a type 101 creature at the same
            // spot in group 6. That creature's event 1 then runs at once.
            case 1: {
                removeSprite(obj, (byte) 3);
                Creature item = new Creature((byte) 101, obj.posX, obj.posY);
                item.flags = 1;
                addSprite(item, (byte) 6);
                dispatchEvent(item, (byte) 1);
                break;
            }
            case 6:
                return;
            case 7:
                SoundPlayer.playClip(6, 1);
                return;
            // Monster event 8. In mode 2, an invulnerable monster sets bonusAvailable and handling
            // stops. Otherwise every monster resumes its chase, characters aimed at this monster
            // cancel their target, and the first unfinished triggerType 4 bonus trigger containing
            // it fires.
            case 8:
                if (obj.type == 8) {
                    SoundPlayer.playClip(10, 1);
                    if (mode == 2 && ((Monster) obj).invulnerable) {
                        bonusAvailable = true;
                        return;
                    }

                    for (int k = 0; k < groupSizes[1]; k++) {
                        ((Monster) groupsByKind[1][k]).resumeChase();
                    }
                    for (int k = 0; k < groupSizes[2]; k++) {
                        if (((PlayerCharacter) groupsByKind[2][k]).victim == obj) {
                            ((PlayerCharacter) groupsByKind[2][k]).cancelTarget();
                        }
                    }
                    if (bonusSprites != null) {
                        for (int i = 0; i < bonusSprites.size(); i++) {
                            Trigger t = ((Trigger) bonusSprites.elementAt(i));
                            if (t.triggerType == 4 && !t.done && t.containsTarget(obj)) {
                                t.execute(obj);
                                break;
                            }
                        }
                    }

                    break;
                }
                // A hero that is not busy takes the camera and locks key input; a busy one runs
                // the callback if there is one.
                if (obj.type == 28) {
                    if (!((Hero) obj).busy) {
                        setFocus(obj);
                        inputLocked = true;
                        return;
                    }
                    if (callback != null) {
                        callback.execute(null);
                        return;
                    }
                }
                break;

            // Removing the last monster at tier 7 marks the game finished.
            case 9:
                if (obj.type == 8) {
                    removeSprite(obj, (byte) 1);
                    if (saveTier == 7 && groupSizes[1] == 0) {
                        finished = true;
                        return;
                    }
                    break;
                }

                if (obj.type == 28) {
                    removeSprite(obj, (byte) 3);
                    return;
                }

                break;
            // Event 27 sets every other monster chasing again. The first such event in level 0
            // also shows messages[1] for 5 s.
            case 27:
                for (int i = 0; i < groupSizes[1]; i++) {
                    if (groupsByKind[1][i] != obj) {
                        ((Monster) groupsByKind[1][i]).resumeChase();
                    }
                }
                if (needsIntro) {
                    needsIntro = false;
                    showMessage(messages[1], (byte) -1, (byte) 1, false, true);
                    return;
                }
                break;
        }
    }

    /**
     * Resets the given sprite; the second parameter is not used.
     */
    public static void stopSprite(Sprite sprite, int unused) {
        sprite.onReset();
    }

    /**
     * Clears the per-frame flag of monsters and heroes that are inside the
     * camera view.
     */
    public final void updateVisibility() {
        int count = collectSprites(viewport.cameraX, viewport.cameraY,
                viewport.viewWidth, viewport.viewHeight, (byte) -1);
        Sprite[] entities = nearby;
        for (int i = 0; i < count; i++) {
            // Dead monsters and removed heroes keep their flags.
            if (entities[i].type == 8) {
                Monster monster;
                if (!(monster = (Monster) entities[i]).dead) {
                    monster.flagDone = false;
                }
            } else if (entities[i].type == 28) {
                Hero hero;
                if (!(hero = (Hero) entities[i]).removed) {
                    hero.finished = false;
                }
            }
        }
    }

    /**
     * Wakes monsters and marks heroes finished in front of a character. At tier 4 it covers the
     * whole view. Otherwise it acts only when a type 2 object lies within 30 px on the flag's side
     * (left for flag 1, right for flag 2), and then covers 176 px that way in a 10 px band.
     */
    public final void markReachable(PlayerCharacter mySprite) {
        int edge = 0;
        Sprite[] found = null;

        if (saveTier == 4) {
            edge = collectSprites(viewport.cameraX,
                    viewport.cameraY, viewport.viewWidth, viewport.viewHeight, (byte) -1);
            found = nearby;
        } else if (mySprite.hasFlag(1)) {
            if (collectSprites(mySprite.posX - 30, mySprite.posY - 10, 30, 10, (byte) 2) > 0) {
                edge = collectSprites(mySprite.posX - 176, mySprite.posY - 10, 176, 10, (byte) -1);
                found = nearby;
            }
        } else if (mySprite.hasFlag(2) && collectSprites(mySprite.posX, mySprite.posY - 10, 30, 10, (byte) 2) > 0) {
            edge = collectSprites(mySprite.posX, mySprite.posY - 10, 176, 10, (byte) -1);
            found = nearby;
        }

        if (found == null) {
            return;
        }
        for (int i = 0; i < edge; i++) {
            if (found[i].type == 8) {
                ((Monster) found[i]).wake();
            } else {
                Hero hero;
                if (found[i].type == 28 && !(hero = (Hero) found[i]).finished) {
                    hero.finished = true;
                }
            }
        }
    }

    /**
     * Strikes monsters and heroes on the character's line: a 6 px band on the flag's side,
     * reaching to the nearest wall or object at most 320 px away. A target is spared when an idle
     * type 2 object stands between it and the character within 320 px.
     */
    public final void hitTargets(PlayerCharacter activeCharacter) {
        int len = 0;
        Sprite[] list = null;
        Sprite[] obstacleList = null;
        int obstacleLen = 0;
        if (activeCharacter.hasFlag(1)) {
            len = collectSprites(findEdge(activeCharacter.posX, activeCharacter.posY, 320, true), activeCharacter.posY - 3,
                    activeCharacter.posX - findEdge(activeCharacter.posX, activeCharacter.posY, 320, true),
                    6, (byte) -1);
            list = nearby;
        } else if (activeCharacter.hasFlag(2)) {
            len = collectSprites(activeCharacter.posX, activeCharacter.posY - 3,
                    findEdge(activeCharacter.posX, activeCharacter.posY, 320, false) - activeCharacter.posX,
                    6, (byte) -1);
            list = nearby;
        }

        if (list == null) {
            return;
        }
        if (activeCharacter.hasFlag(1)) {
            obstacleLen = collectSprites(activeCharacter.posX - 320, activeCharacter.posY - 3, 320, 6, (byte) 2);
            obstacleList = nearby;
        } else if (activeCharacter.hasFlag(2)) {
            obstacleLen = collectSprites(activeCharacter.posX, activeCharacter.posY - 3, 320, 6, (byte) 2);
            obstacleList = nearby;
        }

        boolean atkres = false;
        for (int i = 0; i < len; i++) {
            if (list[i].type == 8 || list[i].type == 28) {
                if (obstacleList != null) {
                    boolean blocked = false;

                    for (int m = 0; m < obstacleLen; m++) {
                        // An obstacle counts only when its x lies strictly between the target's x
                        // and the character's x.
                        if (((Character) obstacleList[m]).isIdle()
                                && (obstacleList[m].posX > list[i].posX && obstacleList[m].posX < activeCharacter.posX
                                || obstacleList[m].posX < list[i].posX && obstacleList[m].posX > activeCharacter.posX)) {
                            blocked = true;
                            break;
                        }
                    }

                    if (!blocked) {
                        if (list[i].type == 8) {
                            if (((Monster) (list[i])).markDestroyed()) {
                                atkres = true;
                            }
                        } else if (list[i].type == 28) {
                            ((Hero) (list[i])).kill();
                        }
                    }
                } else if (list[i].type == 8) {
                    if (((Monster) (list[i])).markDestroyed()) {
                        atkres = true;
                    }
                } else if (list[i].type == 28) {
                    ((Hero) (list[i])).kill();
                }
                if (atkres) {
                    SoundPlayer.playClip(11, 1);
                }
            }
        }
    }

    /**
     * Points the camera at sprite. run updates only this sprite until focus is a player character
     * again.
     */
    public final void setFocus(Sprite sprite) {
        focus = sprite;
        needsCamera = true;
    }

    /**
     * Applies a projectile hit. A character's projectile hits every visible monster it touches,
     * and a monster's projectile only the first visible character. Any projectile hits every
     * visible hero it touches, and each hit rolls its own damage.
     */
    public final void notifyCollision(Projectile projectile) {
        if (projectile.owner.type == 0) {
            for (int i = 0; i < groupSizes[1]; i++) {
                if (viewport.containsSprite(groupsByKind[1][i]) && ((Actor) (groupsByKind[1][i])).collidesWith(projectile)) {
                    ((Actor) groupsByKind[1][i]).onAttach(projectile.owner, projectile.owner.rollDamage());
                }
            }
        }

        if (projectile.owner.type == 8) {

            for (int i = 0; i < groupSizes[2]; i++) {
                if (viewport.containsSprite(groupsByKind[2][i]) && ((Actor) (groupsByKind[2][i])).collidesWith(projectile)) {
                    ((Actor) groupsByKind[2][i]).onAttach(projectile.owner, projectile.owner.rollDamage());
                    break;
                }

            }
        }

        for (int i = 0; i < groupSizes[3]; i++) {

            if (viewport.containsSprite(groupsByKind[3][i]) && ((Actor) (groupsByKind[3][i])).collidesWith(projectile)) {
                ((Actor) groupsByKind[3][i]).onAttach(projectile.owner, projectile.owner.rollDamage());
            }

        }
    }

    /**
     * Handles events from creatures, decoding box data as in onSpriteEvent.
     */
    public final void dispatchEvent(Creature obj, byte event) {
        int boxData = obj.getBoxData();
        int boxX = obj.posX + (byte) (boxData >> 24);
        int boxY = obj.posY + (byte) ((boxData >> 16) & 255);
        int boxW = ((boxData >> 8) & 255);
        int boxH = ((boxData) & 255);
        boolean condition = false;

        switch (event) {
            case 0:
                tryMove(obj, boxX, boxY, boxW, boxH);
                return;
            // Event 1 covers an area from 50 px left to 50 px right of the creature and 20 px up
            // from its y. Characters inside it are attacked unless a type 1 object lies between
            // them and the creature.
            case 1: {
                Vector v = new Vector();
                for (int i = 0; i < groupSizes[2]; i++) {
                    if (groupsByKind[2][i].intersects(obj.posX - 50, obj.posY - 20, 100, 20)
                            && collectSprites(Math.min(groupsByKind[2][i].posX, obj.posX),
                            groupsByKind[2][i].posY - 10,
                            Math.abs(groupsByKind[2][i].posX - obj.posX),
                            10, (byte) 1) <= 0) {
                        ((PlayerCharacter) groupsByKind[2][i]).onAttacked(obj);
                    }
                }
                // A type 2 creature hits monsters on the line toward its target that lie within
                // its box widened by 16 px; farther ones, up to the edge at most 320 px away, only
                // change state. Other creatures hit every monster in the event area.
                if (obj.type == 2) {
                    boolean left = ((Character) obj).target.posX < obj.posX;
                    int px = findEdge(obj.posX, obj.posY, 320, !left);
                    int l = collectSprites((left ? boxX : px), obj.posY - 30,
                            (left ? px - boxX : boxX + boxW - px), 30, (byte) 8);
                    Sprite[] res = nearby;
                    if (l > 0) {
                        for (int k = 0; k < l; k++) {
                            Monster mr = (Monster) res[k];
                            if (mr.intersects(boxX - (left ? 0 : 16), obj.posY - 30, boxW + 16, 30)) {
                                mr.hitBy(obj);
                            } else {
                                mr.onStateChange((PlayerCharacter) ((Character) obj).target, event);
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < groupSizes[1]; i++) {
                        if (groupsByKind[1][i].intersects(obj.posX - 50, obj.posY - 20, 100, 20)) {
                            ((Monster) groupsByKind[1][i]).hitBy(obj);
                        }
                    }
                }
                // Type 1 and 2 objects in the area are collected first and removed afterwards,
                // because removeSprite moves the last entry into the gap while group 0 is being
                // scanned. Characters holding them drop them first.
                for (int i = groupSizes[0] - 1; i >= 0; i--) {
                    Sprite scene;
                    if ((scene = groupsByKind[0][i]) != obj && scene.intersects(obj.posX - 50, obj.posY - 20, 100, 20)) {
                        switch (scene.type) {
                            case 1:
                            case 2:
                                v.addElement(scene);
                                for (int m = 0; m < groupSizes[2]; m++) {
                                    if (((PlayerCharacter) groupsByKind[2][m]).isHolding(scene)) {
                                        ((PlayerCharacter) groupsByKind[2][m]).dropItem();
                                    }
                                }
                                break;
                        }
                    }
                }
                if (v.size() > 0) {
                    for (int i = 0; i < v.size(); i++) {
                        removeSprite((Sprite) v.elementAt(i), (byte) 0);
                    }
                }
                v.removeAllElements();

                for (int m = 0; m < groupSizes[2]; m++) {
                    if (((PlayerCharacter) groupsByKind[2][m]).isHolding(obj)) {
                        ((PlayerCharacter) groupsByKind[2][m]).dropItem();
                    }
                }

                // A type 2 creature then alerts monsters in a 176 px window anchored at its box
                // that were not hit.
                if (obj.type == 2 && ((Character) obj).target != null) {

                    boolean left = ((Character) obj).target.posX < obj.posX;

                    int l = collectSprites(boxX + (left ? 0 : boxW - 176), obj.posY - 30,
                            176, 30, (byte) 8);
                    Sprite[] res = nearby;
                    if (l > 0) {
                        for (int k = 0; k < l; k++) {
                            Monster mr = (Monster) res[k];
                            if (!mr.intersects(boxX - (left ? 0 : 16), obj.posY - 30, boxW + 16, 30)) {
                                mr.onStateChange((PlayerCharacter) ((Character) obj).target, event);
                            }
                        }
                        return;
                    }
                }
                break;
            }
            case 2:
                removeSprite(obj, (byte) 0);
                return;
            // Event 3 removes the creature and starts the 20-step animCounter. Each monster within
            // 176 px on either side, in a 5 px band, flees unless a type 44 object or an idle type
            // 2 object lies between it and the creature.
            case 3: {
                SoundPlayer.playClip(4, 1);
                removeSprite(obj, (byte) 0);
                animDeadline = 0;
                animCounter = 20;

                int monsterCount = collectSprites(obj.posX - 176, obj.posY - 30, 352, 5, (byte) 8);
                Sprite[] ref = nearby;

                if (monsterCount > 0) {
                    for (int i = 0; i < monsterCount; i++) {
                        int lc = ref[i].posX < obj.posX ? ref[i].posX : obj.posX;
                        int n = Math.abs(obj.posX - ref[i].posX);
                        int top = ref[i].posY - 30;
                        int characterCount = collectSprites(lc, top, n, 30, (byte) 2);
                        Sprite[] characters = nearby;
                        int walls = collectSprites(lc, top, n, 30, (byte) 44);
                        boolean ch = walls == 0;
                        if (ch && characterCount > 0) {
                            for (int m = 0; m < characterCount; m++) {
                                if (((Character) (characters[m])).isIdle()) {
                                    ch = false;
                                    break;
                                }
                            }
                        }
                        if (ch) {
                            ((Monster) (ref[i])).flee();
                        }
                    }
                    return;
                }
                break;
            }
            // Event 4 makes any character holding the creature drop it.
            case 4:
                for (int m = 0; m < groupSizes[2]; m++) {
                    if (((PlayerCharacter) groupsByKind[2][m]).isHolding(obj)) {
                        ((PlayerCharacter) groupsByKind[2][m]).dropItem();
                    }
                }
                return;
            // Event 11 turns every monster in view toward the creature's x.
            case 11: {
                int monsterCount = collectSprites(viewport.cameraX, viewport.cameraY,
                        viewport.viewWidth, viewport.viewHeight, (byte) 8);
                Sprite[] ref = nearby;
                if (monsterCount > 0) {
                    for (int i = 0; i < monsterCount; i++) {
                        ((Monster) ref[i]).turnTo(obj.posX);
                    }
                    return;
                }
                break;
            }
            case 17:
                beginGroup((ActionGroup) obj);
                return;
            case 18:
                endGroup((ActionGroup) obj);
                return;
            case 19:
            case 20:
            // Events 19, 20 and 22 need a target. On the line toward it, near monsters (within the
            // box widened by 16 px) are knocked back and far ones change state. condition holds
            // when none were found or all ended in state 4, and event 20 then plays clip 9.
            case 22: {
                if (((Character) obj).target == null) {
                    return;
                }

                boolean left = ((Character) obj).target.posX < obj.posX;
                ((Character) obj).locked = true;
                int px = findEdge(obj.posX, obj.posY, 320, !left);
                int l = collectSprites((left ? boxX : px), obj.posY - 30,
                        (left ? px - boxX : boxX + boxW - px), 30, (byte) 8);
                Sprite[] res = nearby;
                ((Character) obj).locked = false;
                if (l > 0) {
                    int blockCount = 0;
                    for (int k = 0; k < l; k++) {
                        Monster mr = (Monster) res[k];
                        if (mr.intersects(boxX - (left ? 0 : 16), obj.posY - 30, boxW + 16, 30)) {
                            mr.knockBack(!left, event);
                        } else {
                            mr.onStateChange((PlayerCharacter) ((Character) obj).target, event);
                        }
                        if (mr.state == 4) {
                            blockCount++;
                        }
                    }
                    if (blockCount == l) {
                        condition = true;
                    }
                } else {
                    condition = true;
                }

                if (event == 20 && condition) {
                    SoundPlayer.playClip(9, 1);
                    return;
                }
                break;
            }
            case 23:
            case 24:
            case 25:
            // Events 23 to 26 work the same way, with a 32 px reach for event 25. Near monsters
            // end their interaction on 23 and 25 and count as dodged, or are knocked back on 24
            // and 26. Far ones count when they reach state 4, and clip 9 plays when all are
            // counted and the creature is not idle.
            case 26: {
                boolean left = ((Character) obj).target.posX < obj.posX;
                ((Character) obj).locked = true;
                int px = findEdge(obj.posX, obj.posY, 320, !left);

                int l = collectSprites((left ? boxX : px), obj.posY - 30,
                        (left ? px - boxX : boxX + boxW - px), 30, (byte) 8);
                Sprite[] res = nearby;
                ((Character) obj).locked = false;
                if (l > 0) {
                    int reach = event == 25 ? 32 : 16;

                    int dodgeCount = 0;

                    for (int k = 0; k < l; k++) {

                        Monster mr = (Monster) res[k];

                        if (mr.intersects(boxX - (left ? 0 : reach), obj.posY - 30,
                                boxW + reach, 30)) {
                            if (event != 23 && event != 25) {
                                mr.knockBack(!left, event);
                            } else {
                                mr.endInteraction(null);
                                dodgeCount++;
                            }
                        } else {
                            mr.onStateChange((PlayerCharacter) ((Character) obj).target, event);
                            if (mr.state == 4) {
                                dodgeCount++;
                            }
                        }

                    }

                    if (l == dodgeCount) {
                        condition = true;
                    }
                } else {
                    condition = true;
                }

                if (condition && !((Character) obj).isIdle()) {
                    SoundPlayer.playClip(9, 1);
                }
                break;
            }
        }
    }

    /**
     * Sets a 4.5 s cooldown on every other character in a 96 px wide, 10 px tall band. The band
     * runs from posX - 10 to posX + 86 with flag 1, otherwise from posX - 96 to posX.
     */
    public final void pushAway(PlayerCharacter player, final int dirPosX) {

        Sprite res[];
        int playerCount = collectSprites(player.posX - (player.hasFlag(1) ? 10 : 96),
                player.posY - 5, 96, 10, (byte) 0);
        res = nearby;

        if (playerCount > 0) {
            for (int i = 0; i < playerCount; i++) {
                if (res[i] != player) {
                    ((PlayerCharacter) res[i]).setCooldown(4500);
                }
            }
        }
    }

    /**
     * Resolves a sprite's contact with group 0 objects that are in the view and overlap the given
     * box. Returns true when something was consumed or fired. Types 15 and 45 end the scan even
     * when they do not apply.
     */
    public final boolean tryMove(Sprite sprite, int srcX, int srcY, int srcW, int srcH) {

        Sprite target;

        for (int i = 0; i < groupSizes[0]; i++) {

            target = groupsByKind[0][i];
            if (viewport.collidesWith(target) && target.intersects(srcX, srcY, srcW, srcH)) {
                switch (target.type) {
                    case 1:
                        // Only the selected character picks up, and only with flag 1 or 2 set and
                        // flag 256 clear.
                        if (sprite.type == 0 && sprite == groupsByKind[2][selected]
                                && !((PlayerCharacter) sprite).hasFlag(256) && (((PlayerCharacter) sprite).flags & 3) > 0) {
                            ((PlayerCharacter) sprite).pickUp((Creature) target);
                        }
                        break;

                    case 2:
                        if (sprite.type == 0 && ((Character) target).isIdle()) {
                            ((PlayerCharacter) sprite).onContact(target);
                        }
                        break;

                    case 10:
                        if (sprite.type == 0) {
                            SoundPlayer.playClip(5, 1);
                            removeSprite(target, (byte) 0);
                            bossCount = 0;
                            for (int a = 0; a < groupSizes[0]; a++) {
                                if (groupsByKind[0][a].type == 10) {
                                    bossCount++;
                                }
                            }
                            return true;
                        }
                        break;
                    // Type 15 heals every character to maxHealth. When nobody is hurt, it returns
                    // true and the object stays in place.
                    case 15:
                        if (sprite.type != 0) {
                            return false;
                        }
                        boolean hurt = false;
                        for (int j = 0; j < groupSizes[2]; j++) {
                            if (((PlayerCharacter) groupsByKind[2][j]).extraFlags < ((PlayerCharacter) groupsByKind[2][j]).maxHealth) {
                                hurt = true;
                                break;
                            }
                        }
                        if (!hurt) {
                            return true;
                        }

                        if (Creature.isCombatant(target)) {
                            SoundPlayer.playClip(5, 1);
                            for (int j = 0; j < groupSizes[2]; j++) {
                                ((PlayerCharacter) groupsByKind[2][j]).extraFlags =
                                        (short) ((PlayerCharacter) groupsByKind[2][j]).maxHealth;
                            }
                            removeSprite(target, (byte) 0);
                            return true;
                        }
                        return false;
                    case 17:
                        if (sprite.type == 0 && Creature.isCombatant(target)) {
                            SoundPlayer.playClip(5, 1);
                            bonusCount++;
                            removeSprite(target, (byte) 0);
                            return true;
                        }
                        break;
                    case 21:
                        if (sprite.type == 0 && !((Trigger) target).linked && callback != target
                                && ((Trigger) target).execute(sprite)) {
                            return true;
                        }
                        break;
                    case 44:
                        if (sprite.type == 0 && ((Creature) target).deadline == null) {
                            ((PlayerCharacter) sprite).onContact(target);
                        }
                        break;
                    case 45:
                        if (sprite.type == 0 && Creature.isCombatant(target)) {
                            SoundPlayer.playClip(5, 1);
                            extraBonus++;
                            removeSprite(target, (byte) 0);
                            return true;
                        }
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * Fills nearby with sprites of entityType (-1 for any type) whose boxes intersect the
     * rectangle, searching only that type's group, and returns the count. Entries past the count
     * are null. The array starts at the size of the previous nearby and grows by half when full,
     * for example 10 to 15 to 22.
     */
    public final int collectSprites(int srcX, int srcY, int srcW, int srcH, byte entityType) {
        byte groups[] = orderAll;
        int listLength;
        int k, m;

        Sprite[] returnedList = new Sprite[(listLength = nearby.length)];
        if (entityType != -1) {
            switch (entityType) {
                case 0:
                    groups = orderZero;
                    break;
                case 8:
                    groups = orderOne;
                    break;
                case 28:
                    groups = orderThree;
                    break;
                default:
                    groups = orderFour;
                    break;
            }
        }
        k = 0;

        for (m = 0; m < groups.length; m++) {
            for (int i = 0; i < groupSizes[groups[m]]; i++) {
                if ((entityType == -1 || groupsByKind[groups[m]][i].type == entityType)
                        && groupsByKind[(groups[m])][i].intersects(srcX, srcY, srcW, srcH)) {
                    returnedList[k++] = groupsByKind[groups[m]][i];

                    if (k >= returnedList.length) {
                        Sprite[] newArray = new Sprite[returnedList.length + (returnedList.length >> 1)];
                        for (int n = 0; n < returnedList.length; n++) {
                            newArray[n] = returnedList[n];
                        }
                        returnedList = newArray;
                    }

                }
            }
        }

        nearby = null;
        nearby = returnedList;
        return k;
    }

    /**
     * Returns the x where travel from startX stops: the nearest tile wall, no farther than
     * maxDist, pulled in to the nearest collidable object on the way. Characters and monsters do
     * not count, and type 2 objects count only while idle. Example: moving right from 100 with a
     * wall at 300 and an obstacle box starting at 180 returns 180.
     */
    public final int findEdge(int startX, int startY, int maxDist, boolean leftTravel) {
        int wallX = viewport.findWall(startX, startY - 3, leftTravel);

        final int obstacleCount;

        if (leftTravel) {
            if (wallX < startX - maxDist) {
                wallX = startX - maxDist;
            }

            obstacleCount = collectSprites(wallX, startY - 3, startX - wallX, 3, (byte) -1);

        } else {

            if (wallX > startX + maxDist) {
                wallX = startX + maxDist;
            }

            obstacleCount = collectSprites(startX, startY - 3, wallX - startX, 3, (byte) -1);
        }

        final Sprite[] nearbySprites = nearby;
        if (obstacleCount <= 0) {
            return wallX;
        }

        for (int j = 0; j < obstacleCount; j++) {
            if (nearbySprites[j].type != 0 && nearbySprites[j].type != 8) {

                if (nearbySprites[j].collidable) {
                    if (nearbySprites[j].type != 2 || ((Character) nearbySprites[j]).isIdle()) {

                        int boxData = nearbySprites[j].getBoxData();
                        int obstacleLeft = nearbySprites[j].posX + (byte) (boxData >> 24);
                        // Width minus one, so a left-travel stop lands on the obstacle's last
                        // pixel column.
                        int obstacleWidth = ((boxData >> 8) & 255) - 1;

                        if (leftTravel) {
                            final int rightEdge = obstacleLeft + obstacleWidth;
                            if (wallX < rightEdge) {
                                wallX = rightEdge;
                            }
                        } else {
                            if (wallX > obstacleLeft) {
                                wallX = obstacleLeft;
                            }
                        }

                    }
                }

            }

        }
        return wallX;
    }

    /**
     * A projectile is free when the 5 x 5 box around its position is clear of tiles and it touches
     * no sprite in groups 2, 1, 3 or 0 whose type differs from its owner's.
     */
    public final boolean isFree(Projectile p) {
        int entX = p.posX - 2, entY = p.posY - 2;

        if (viewport.isBlocked(entX, entY, 5, 5, false, true)) {
            return false;
        }

        for (int i = 0; i < orderMain.length; i++) {
            for (int j = 0; j < groupSizes[orderMain[i]]; j++) {
                if (groupsByKind[orderMain[i]][j].type != (p.owner.type)) {
                    if (groupsByKind[orderMain[i]][j].collidesWith(p)) {
                        return false;
                    }
                }

            }
        }

        return true;
    }

    /**
     * Tests whether a box is open for the sprite. It must not hit a blocking tile or a collidable
     * group 0 object other than the sprite itself; type 2 objects count only while idle, and type
     * 26 always blocks a type 1 sprite. A monster also may not enter an area holding a trigger
     * that would fire on it.
     */
    public final boolean canPlaceAt(Sprite sprite, int srcX, int srcY,
            int srcW, int srcH, boolean type) {

        if (viewport.isBlocked(srcX, srcY, srcW, srcH, false, false)) {
            return false;
        }
        for (int j = 0; j < groupSizes[0]; j++) {

            if (sprite != groupsByKind[0][j]) {

                if ((sprite.type == 1 && groupsByKind[0][j].type == 26) || groupsByKind[0][j].collidable) {
                    if (groupsByKind[0][j].type != 2 || ((Character) groupsByKind[0][j]).isIdle()) {
                        if (groupsByKind[0][j].intersects(srcX, srcY, srcW, srcH)) {
                            return false;
                        }
                    }

                }

            }
        }

        if (sprite.type == 8) {
            int l = collectSprites(srcX, srcY, srcW, srcH, (byte) 21);
            Sprite[] res = nearby;
            if (l > 0) {
                for (int i = 0; i < l; i++) {
                    if (((Trigger) res[i]).canTrigger((Actor) sprite)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Drops the sprite to snapY and reports whether it moved.
     */
    public final boolean snapVertical(Sprite sprite) {

        short floorY = snapY(sprite);

        if (sprite.posY == floorY) {
            return false;
        }

        sprite.posY = floorY;

        return true;
    }

    /**
     * Finds where the sprite comes to rest: the tile floor found under a 6 px strip at its x,
     * raised to one pixel above the highest collidable group 0 top between the sprite and that
     * floor. Example: posY 100, floor 160 and an object top at 140 give 139. With no floor, the
     * current y is returned.
     */
    public final short snapY(Sprite sprite) {
        int sprbX, sprbY, sprbW;

        int sBoxData = sprite.getBoxData();
        sprbX = sprite.posX + (byte) (sBoxData >> 24);
        sprbY = sprite.posY + (byte) ((sBoxData >> 16) & 255);
        sprbW = ((sBoxData >> 8) & 255);
        short floorY, maxY;
        maxY = floorY = (short) viewport.findFloor(sprite.posX - 3, sprite.posY, 6);

        if (floorY != -1) {
            // stop on top of any solid object between the sprite and the floor
            for (int i = 0; i < groupSizes[0]; i++) {
                if (groupsByKind[0][i].collidable
                        && groupsByKind[0][i].intersects(sprbX, sprbY + 1, sprbW, floorY - sprbY + 3)) {

                    int boxData = groupsByKind[0][i].getBoxData();

                    int ly = groupsByKind[0][i].posY + (byte) ((boxData >> 16) & 255);

                    // The highest collidable top found below the sprite and above the floor becomes
                    // the new stop line, one pixel above that top.
                    if (ly >= sprite.posY && ly - 1 < maxY) {
                        maxY = (short) (ly - 1);
                    }
                }
            }
            return maxY;
        }
        return sprite.posY;
    }

    /**
     * Horizontal distance to the nearest character at exactly the same y whose path from the
     * monster is clear of walls and obstacles, or -1 when none qualifies.
     */
    public final int distanceToPartner(Monster monster) {

        int best;

        best = 10000;

        for (int i = 0; i < groupSizes[2]; i++) {

            PlayerCharacter candidate = (PlayerCharacter) groupsByKind[2][i];
            if (candidate.posY != monster.posY) {
                continue;
            }

            final int edge = findEdge(monster.posX, monster.posY,
                    Math.abs(candidate.posX - monster.posX), candidate.posX < monster.posX);

            // The edge must reach the candidate; otherwise something stands between them.
            if (monster.posX < candidate.posX) {
                if (edge >= candidate.posX && best > candidate.posX - monster.posX) {
                    best = candidate.posX - monster.posX;
                }
            } else if (edge <= candidate.posX && best > monster.posX - candidate.posX) {
                best = monster.posX - candidate.posX;
            }
        }

        if (best == 10000) {
            return -1;
        }

        return best;
    }

    /**
     * Attaches the selected character, and every other character at the same y within 100 px on
     * either side, to the platform group, recording them in grabbed.
     */
    private void beginGroup(ActionGroup group) {

        PlayerCharacter leader = (((PlayerCharacter) (groupsByKind[2][selected])));
        grabbed = new Vector();

        grabbed.addElement(leader);

        leader.attachToPlatform(group);
        for (int i = 0; i < groupSizes[2]; i++) {
            if (selected != i) {
                if (groupsByKind[2][i].posY == leader.posY
                        && groupsByKind[2][i].intersects(leader.posX - 100, leader.posY - 5, 200, 10)) {
                    grabbed.addElement(groupsByKind[2][i]);
                    ((PlayerCharacter) (groupsByKind[2][i])).attachToPlatform(group);

                }
            }
        }
    }

    /**
     * grabbed now refers to the group's own children vector, so leaveGroup's removals change that
     * vector.
     */
    private void endGroup(ActionGroup group) {
        grabbed = group.children;

        for (int i = 0; i < grabbed.size(); i++) {
            ((PlayerCharacter) (grabbed.elementAt(i))).dropFromPlatform();
        }
    }

    /**
     * When the last member leaves, grabbed is dropped and the group reached through the member's
     * target is completed.
     */
    public final void leaveGroup(PlayerCharacter member) {
        grabbed.removeElement(member);
        if (grabbed.isEmpty()) {
            grabbed = null;
            ((ActionGroup) member.target).complete();
        }
    }

    /**
     * Appends a sprite to group addMode, growing the row by half when full (10, 15, 22 and so on).
     * The new status row starts at 0 because run recomputes statuses each play tick. Type 17
     * starts at status 1.
     */
    public final void addSprite(Sprite dsgs, byte addMode) {

        if (groupSizes[(addMode)] >= groupsByKind[(addMode)].length) {

            Sprite[] newArray = new Sprite[groupsByKind[(addMode)].length
                    + (groupsByKind[(addMode)].length / 2)];
            byte[] x = new byte[groupsByKind[(addMode)].length
                    + (groupsByKind[(addMode)].length / 2)];

            for (int i = 0; i < groupsByKind[(addMode)].length; i++) {
                newArray[i] = groupsByKind[(addMode)][i];
            }
            groupsByKind[(addMode)] = null;
            groupStatus[(addMode)] = null;

            groupsByKind[(addMode)] = newArray;
            groupStatus[addMode] = x;

        }
        groupsByKind[(addMode)][groupSizes[(addMode)]] = dsgs;
        groupStatus[(addMode)][groupSizes[(addMode)]] = (byte) (dsgs.type == 17 ? 1 : 0);
        groupSizes[(addMode)]++;
    }

    /**
     * Removes the first match by moving the group's last entry into its place, so order is not
     * kept, and the selected index follows a character that moved. Example: three characters with
     * selected 2; removing index 0 moves index 2 to 0 and sets selected to 0. The removed sprite
     * is released, and a sprite that is not found is ignored.
     */
    public final void removeSprite(Sprite s, byte remMode) {

        int i;

        for (i = 0; i < groupSizes[(remMode)]; i++) {

            if (groupsByKind[(remMode)][i] == s) {
                groupsByKind[(remMode)][i] = null;
                groupStatus[(remMode)][i] = 0;
                groupsByKind[(remMode)][i] = groupsByKind[(remMode)][groupSizes[(remMode)] - 1];
                if (remMode == 2 && selected == groupSizes[2] - 1) {
                    selected = i;
                }

                groupsByKind[(remMode)][groupSizes[(remMode)] - 1] = null;
                groupSizes[(remMode)]--;
                s.release();
                return;

            }
        }
    }

    /**
     * Empties group 2 without releasing its sprites, so cycleQueue can keep them in the queue.
     */
    private void clearSprites(byte usage, boolean wden) {
        for (int i = 0; i < groupSizes[2]; i++) {
            groupsByKind[2][i] = null;
        }
        groupSizes[2] = 0;
    }

    public final void saveCheckpoint(Trigger caller) {
        int w = 0;
        int s;
        // Every step is cleared first. saveSnapshot numbers the objects that accept a step, in the
        // order of groups 0, 1, 2, 3 and then the queue.
        for (s = 0; s < slotTable.length; s++) {
            slotTable[s] = null;
        }

        for (s = 0; s < slotOrder.length; s++) {
            for (int i = 0; i < groupSizes[(slotOrder[s])]; i++) {
                if (groupsByKind[(slotOrder[s])][i].saveSnapshot(w, caller)) {
                    w++;
                }

            }
        }

        if (queued != null) {
            for (int i = 0; i < queued.size(); i++) {
                if (((PlayerCharacter) queued.elementAt(i)).saveSnapshot(w, caller)) {
                    w++;
                }
            }
        }

        // Also stores flags, the bonus counts and the queue side for loadLevel(true). Lives is
        // stored only when in use, that is, when it is not -1.
        snapshotTaken = true;
        savedGameFlags = flags;
        savedBonusCount = bonusCount;
        savedExtraBonus = extraBonus;
        savedFlip = flipFlag;
        if (lives != -1) {
            savedLives = lives;
        }
    }

    /**
     * Non-restorable types are kept as they are. A restorable object is kept only if some step's
     * first entry equals its linkId, and it is then restored from that step's index.
     */
    private boolean restoreFromCheckpoint(Sprite entI) {
        switch (entI.type) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 10:
            case 14:
            case 15:
            case 17:
            case 21:
            case 28:
            case 44:
            case 45:
                for (int i = 0; i < slotTable.length; i++) {
                    if (slotTable[i] != null && slotTable[i][0] == entI.linkId) {
                        entI.restoreSnapshot(i);
                        return true;
                    }
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Loads section 7 and builds the ending. When finished, messages[1] replaces messages[0].
     * Otherwise the overlay "/cs_fl.png" is drawn at x 29 onto a mutable copy of "/cs_f.png".
     * Setting 5 counts endings up to 4, then menu 14 opens.
     */
    public final void showEnding() {
        GameData.loadLevelSection(saveSlot, (byte) 7);
        if (finished) {
            messages[0] = messages[1];
        }

        try {
            endImage = Image.createImage("/cs_f.png");
            if (!finished) {
                Image convertedImage = Image.createImage(endImage.getWidth(), endImage.getHeight());
                Image overlay = Image.createImage("/cs_fl.png");
                Graphics g = convertedImage.getGraphics();
                g.drawImage(endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(overlay, 29, 0, Graphics.TOP | Graphics.LEFT);
                endImage = null;
                endImage = convertedImage;
            }
        } catch (Exception e) {
        }

        // A missing setting reads -1 and is stored as 0.
        int endingCount = readSetting((byte) 5);
        if (endingCount < 4) {
            endingCount++;
            applySetting((byte) 5, (byte) endingCount);
        }

        menuScreen = new MenuScreen((byte) 14);
        phase = 14;
    }

    /**
     * Wraps text into messageLines and counts pages of linesPerPage lines, so loadStrings must
     * have set linesPerPage first. With lock, input is suppressed and every character's combat
     * flags are cleared. With autoDismiss, the first page turns after 5 s.
     */
    public final void showMessage(String text, byte faceByte, byte speed, boolean lock, boolean autoDismiss) {

        suppressInput = lock;

        if (lock) {
            for (int i = 0; i < groupSizes[2]; i++) {
                ((PlayerCharacter) groupsByKind[2][i]).clearCombatFlags();
            }
        }

        hintSprite = null;
        // With a face, the speaker's label is prefixed and the first page is wrapped 94 px
        // narrower than the screen. Later lines are joined and rewrapped 30 px narrower.
        if (faceByte > -1) {

            messageLines = TextRenderer.wrapText(labels[faceByte] + ": " + text,
                    display.getWidth() - 94, SUB_FONT);
            hintSprite = new Sprite(23);
            hintSprite.startAnim(tileTypes[faceByte]);

            // lines after the first page use the full width
            if (messageLines.length > linesPerPage) {
                String text2 = "";
                for (int i = linesPerPage; i < messageLines.length; i++) {
                    text2 += messageLines[i] + " ";
                }
                String[] l2 = TextRenderer.wrapText(text2,
                        display.getWidth() - 30, SUB_FONT);

                String[] newlines = new String[l2.length + linesPerPage];
                for (int i = 0; i < linesPerPage; i++) {
                    newlines[i] = messageLines[i];
                }
                for (int i = 0; i < l2.length; i++) {
                    newlines[linesPerPage + i] = l2[i];
                    l2[i] = null;
                }

                for (int i = 0; i < messageLines.length; i++) {
                    messageLines[i] = null;
                }
                messageLines = null;

                messageLines = newlines;
                // Rounds the page count up. Example: linesPerPage 3 and 7 lines give 2 + 1 = 3
                // pages.
                pageCount = (byte) (messageLines.length / linesPerPage + (messageLines.length % linesPerPage > 0 ? 1 : 0));
            } else {
                pageCount = 1;
            }
        } else {
            // Without a face, the text is wrapped 34 px narrower than the screen.
            messageLines = TextRenderer.wrapText(text, display.getWidth() - 34,
                    SUB_FONT);
            pageCount = (byte) (messageLines.length
                    / linesPerPage + (messageLines.length % linesPerPage > 0 ? 1 : 0));
        }
        messageTicks = 1;
        pageIndex = 0;

        if (autoDismiss) {
            messageDeadline = System.currentTimeMillis() + 5000;
        } else {
            messageDeadline = -1;
        }

    }

    /**
     * Clears the message and its face. accept runs the callback's trigger for the selected
     * character, or with null in phase 12, and drops the callback once it is finished. Otherwise
     * the callback executes unless the selected character is busy.
     */
    public final void dismissMessage(boolean accept) {

        suppressInput = false;
        messageLines = null;
        messageDeadline = -1;
        if (hintSprite != null) {
            hintSprite.release();
            hintSprite = null;
        }

        // Ends intro step 101. When not paused, restoreFlags drops countdown to -1 and applies
        // flags 3; the countdown then moves to 102 with a 1 s wait.
        if (countdown == 101) {
            restoreFlags();
            countdown = 102;
            deadline = System.currentTimeMillis() + 1000;
        }

        boolean invstr = false;
        if (callback != null) {
            if (accept) {

                callback.trigger((phase == 12 ? null : groupsByKind[2][selected]));
                if (callback != null && callback.finished) {
                    callback = null;
                }
                invstr = true;
            } else {

                if (phase == 12 || groupsByKind[2][selected] == null
                        || !((PlayerCharacter) groupsByKind[2][selected]).busy) {
                    callback.execute(phase == 12 ? null : groupsByKind[2][selected]);
                }
            }

        } else {
            invstr = true;
        }

        // In phase 12 this ends the exit door scene by opening the result menu in phase 10. In
        // play it closes an open dialog.
        if (invstr) {
            if (phase == 12) {
                phase = 13;
                menuScreen = new MenuScreen((byte) 2);
                phase = 10;
                endImage = null;
                return;
            }
            if (phase == 9 && dialogOpen) {
                dialogOpen = false;
                endImage = null;
            }
        }

    }

    /**
     * Builds one effect sprite per set bit in the low 8 bits of flag, all at (0, -30). Bits 1 to
     * 16 use animations 0 to 4, bits 32 and 64 both use animation 5 on layers 2 and 3, and bit 128
     * uses animation 6. Example: flag 3 makes two sprites with animations 0 and 1.
     */
    public final void setSlots(int flag) {
        int egtCount = 0;
        stage = (byte) (flag);
        for (int i = 0; i < 8; i++) {
            if ((stage & (1 << i)) > 0) {
                egtCount++;
            }
        }

        effects = new Sprite[egtCount];
        egtCount = 0;
        if ((stage & 1) > 0) {
            effects[0] = new Sprite(45);
            effects[0].startAnim(0);
            effects[0].posX = 0;
            effects[0].posY = -30;
            egtCount++;
        }

        if ((stage & 2) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].startAnim(1);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
            egtCount++;
        }
        if ((stage & 4) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].startAnim(2);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
            egtCount++;
        }
        if ((stage & 8) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].startAnim(3);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
            egtCount++;
        }
        if ((stage & 16) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].startAnim(4);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
            egtCount++;
        }

        if ((stage & 32) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].layer = 2;
            effects[egtCount].startAnim(5);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
            egtCount++;
        }
        if ((stage & 64) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].layer = 3;
            effects[egtCount].startAnim(5);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
            egtCount++;
        }
        if ((stage & 128) > 0) {
            effects[egtCount] = new Sprite(45);
            effects[egtCount].startAnim(6);
            effects[egtCount].posX = 0;
            effects[egtCount].posY = -30;
        }
    }

    /**
     * Removes all effect sprites, ends the countdown and runs the callback for the selected
     * character. Does nothing when there are no effects or while paused.
     */
    public final void clearSlots() {
        if (stage == 0 || paused) {
            return;
        }

        for (int i = 0; i < effects.length; i++) {

            effects[i].release();
            effects[i] = null;
        }
        countdown = -1;
        effects = null;

        stage = 0;

        paused = false;
        if (callback != null) {
            callback.execute(groupsByKind[2][selected]);
        }
    }

    /**
     * Blocks exactly the actions in initFlags now and marks every other action allowed for later.
     * Example: initFlags 0x0C blocks actions 3 and 4 and ORs 0xF3 into flags. With saveState,
     * restoreFlags brings the same block back.
     */
    public final void setFlags(short initFlags, boolean saveState) {
        flags |= (0xFF ^ initFlags);
        flagBits = initFlags;
        paused = saveState;
        savedFlags = (paused ? (short) flagBits : 0);
    }

    /**
     * Recomputes the blocked actions as the complement of flags, or restores savedFlags while
     * paused. An intro countdown above 100 is cut off here, which leaves only actions 5 and 6
     * allowed (flags 3).
     */
    public final void restoreFlags() {

        if (paused) {
            flagBits = savedFlags;
        } else {
            if (countdown > 100) {
                flags = 3;
                countdown = -1;
                deadline = -1;
            }
            flagBits = (short) (0xFF ^ (flags));
        }
    }

    /**
     * Empties the mark stack: every position becomes -1, every kind -100 and every member -1.
     */
    private void resetSlotTable() {
        for (int i = 0; i < slotPos.length; i++) {
            slotPos[i][0] = -1;
            slotPos[i][1] = -1;
            slotLevel[i] = -100;
            for (int j = 0; j < slotMembers[i].length; j++) {
                slotMembers[i][j] = -1;
            }
        }
    }

    /**
     * Pops the newest mark by shifting all entries up one place and clearing the last. With
     * enforceOwnership, it refuses and returns false while the newest mark has a member other than
     * caller.
     */
    private boolean tryRemoveSlot(boolean enforceOwnership, PlayerCharacter caller) {
        if (enforceOwnership) {
            boolean movedSlot = false;
            for (int j = 0; j < slotMembers[0].length && !movedSlot; j++) {
                if (slotMembers[0][j] != -1 && slotMembers[0][j] != (caller.linkId)) {
                    movedSlot = true;
                }
            }

            if (movedSlot) {
                return false;
            }
        }
        for (int j = 0; j < slotPos.length - 1; j++) {
            slotPos[j][0] = slotPos[j + 1][0];
            slotPos[j][1] = slotPos[j + 1][1];
            slotLevel[j] = slotLevel[j + 1];
            slotFlags[j] = slotFlags[j + 1];
            for (int k = 0; k < slotMembers[j].length; k++) {
                slotMembers[j][k] = slotMembers[j + 1][k];
            }

        }

        slotLevel[slotPos.length - 1] = -100;
        slotPos[(slotPos.length - 1)][0] = -1;
        slotPos[(slotPos.length - 1)][1] = -1;
        for (int k = 0; k < slotMembers[(slotPos.length - 1)].length; k++) {
            slotMembers[slotPos.length - 1][k] = -1;
        }
        return true;
    }

    /**
     * Brings from in line with to and adds it to the marks. When from lacks flag 128, is not
     * triggered and has mode -1, its flags clear and it takes to's stateFlags masked by 0x903
     * (bits 1, 2, 256, 2048) and to's layer. Unless from is triggered with animId 22, it then
     * joins every used mark it is not on, except the newest when x equals that mark's x.
     */
    public final void copyState(PlayerCharacter from, PlayerCharacter to, int x) {

        if (!from.hasFlag(128) && !from.triggered && from.mode == -1) {
            from.flags = 0;
            from.stateFlags = to.stateFlags & 0x903;
            if (!from.hasFlag(2048) && !from.busy) {
                from.onStateChange(from.hasFlag(256) ? (byte) 3 : (byte) 2);
            }
            from.layer = to.layer;
        }

        if (!from.triggered || from.animId != 22) {
            for (int i = 0; i < slotLevel.length && slotLevel[i] != -100; i++) {
                boolean check = false;
                for (int j = 0; j < slotMembers[i].length; j++) {
                    if ((slotMembers[i][j]) == (from.linkId)) {
                        check = true;
                    }
                }

                if (!check && (i != 0 || x != slotPos[i][0])) {
                    for (int j = 0; j < slotMembers[i].length; j++) {
                        if ((slotMembers[i][j]) == -1) {
                            slotMembers[i][j] = (from.linkId);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes a mark of slotType at (x, y), unless a rule below reuses or pops the newest mark. A
     * mark at the same x with the negated kind (or kind 4 for type 3), or a negated mark
     * elsewhere, is popped without a push when caller is its only member. Kinds 5 and 6 replace
     * each other at the top. The same kind 5 or 6 adds nothing.
     */
    public final void registerSlot(byte slotType, PlayerCharacter caller, short x, short y) {

        boolean exists = false;
        if (slotPos[0][0] == x && ((slotType == 5 || slotType == 6) && -slotLevel[0] == slotType
                || slotType == 3 && slotLevel[0] == 4)) {
            if (tryRemoveSlot(true, caller)) {
                exists = true;
            }
        } else if (slotType == 5 && slotLevel[0] == 6 || slotType == 6 && slotLevel[0] == 5) {
            tryRemoveSlot(false, caller);
        } else if (slotType == 5 && slotLevel[0] == -5 || slotType == 6 && slotLevel[0] == -6) {
            if (tryRemoveSlot(true, caller)) {
                exists = true;
            }
        } else if ((slotType == 5 || slotType == 6) && slotType == slotLevel[0]) {
            exists = true;
        }

        if (!exists) {
            // Shifts every used mark one place down and clears its members at the old place, so
            // the new top starts empty. With 25 marks in use, the oldest is overwritten.
            for (int i = slotPos.length - 2; i >= 0; i--) {
                if (slotLevel[i] != -100) {
                    slotPos[(i + 1)][0] = slotPos[i][0];
                    slotPos[(i + 1)][1] = slotPos[i][1];
                    slotLevel[(i + 1)] = slotLevel[i];
                    slotFlags[i + 1] = slotFlags[i];
                    for (int k = 0; k < slotMembers[i].length; k++) {
                        slotMembers[i + 1][k] = slotMembers[i][k];
                        slotMembers[i][k] = -1;
                    }
                }
            }
            slotLevel[0] = slotType;
            slotFlags[0] = caller.hasFlag(1);
            slotPos[0][0] = x;
            slotPos[0][1] = y;
            for (int k = 0; k < slotMembers[0].length; k++) {
                if ((slotMembers[0][k]) == -1) {
                    slotMembers[0][k] = caller.linkId;
                    return;
                }
            }
        }
    }

    /**
     * Looks at the oldest mark caller has not joined and decides there. Match 0 needs noTilemap.
     * Match 1 needs the caller's flag 1 equal to the mark's, y within 1 px, and x at most 2 px
     * right of the mark with flag 1, or 2 px left with flag 2. Match 2 is for opposite-flag
     * callers on kinds 6 and 5. cb joins a matching mark; only matches 0 and 1 return the index.
     */
    public final byte findSlot(PlayerCharacter caller, boolean cb, boolean noTilemap) {
        boolean beCaught = false;
        for (int i = slotPos.length - 1; i >= 0; i--) {
            if (slotLevel[i] != -100) {

                for (int j = 0; j < slotMembers[i].length && !beCaught; j++) {
                    if (slotMembers[i][j] == caller.linkId) {
                        beCaught = true;
                    }
                }

                if (!beCaught) {
                    int match = -1;
                    if (noTilemap) {
                        match = 0;
                    } else if (slotFlags[i] == caller.hasFlag(1)
                            && caller.posY >= slotPos[i][1] - 1
                            && caller.posY <= slotPos[i][1] + 1
                            && (caller.hasFlag(1) && caller.posX <= slotPos[i][0] + 2
                            || caller.hasFlag(2) && caller.posX >= slotPos[i][0] - 2)) {
                        match = 1;
                    } else if ((slotLevel[i] == 6 && !caller.hasFlag(1) || slotLevel[i] == 5 && caller.hasFlag(1))
                            && slotFlags[i] != caller.hasFlag(1)
                            && caller.posY >= slotPos[i][1] - 1
                            && caller.posY <= slotPos[i][1] + 1
                            && (caller.hasFlag(1) && caller.posX <= slotPos[i][0] + 2
                            || caller.hasFlag(2) && caller.posX >= slotPos[i][0] - 2)) {
                        match = 2;
                    }

                    if (match >= 0) {
                        if (cb) {
                            for (int j = 0; j < slotMembers[i].length; j++) {
                                if (slotMembers[i][j] == -1) {
                                    slotMembers[i][j] = caller.linkId;
                                    break;
                                }
                            }
                        }
                        if (match < 2) {
                            return (byte) i;
                        }
                    }
                    return -1;
                }
                beCaught = false;
            }
        }

        return -1;
    }

    /**
     * Returns the x of the oldest mark of non-negative kind within 4 px of caller's y that caller
     * has not joined, or -1.
     */
    public final short slotAt(PlayerCharacter caller, byte slotType) {

        boolean check = false;
        for (int i = slotPos.length - 1; i >= 0; i--) {

            if (slotLevel[i] >= 0 && Math.abs(slotPos[i][1] - caller.posY) <= 4) {

                for (int j = 0; j < slotMembers[i].length; j++) {
                    if (slotMembers[i][j] == caller.linkId) {
                        check = true;
                        break;
                    }
                }

                if (!check) {
                    return slotPos[i][0];
                }
                check = false;
            }
        }
        return -1;
    }

    /**
     * Carries out a menu command: start or continue a game, resume, retry, leave, open a sub-menu,
     * move to the next level, pick a level directly, or choose sound.
     */
    public final void handleCommand(byte command) {
        switch (command) {
            // Command 0 continues saved progress and command 1 starts a new game. Both clear the
            // strings, load the level's section and open the level intro menu in phase 11.
            case 0:
                restoreProgress(true);
                messages = null;
                GameData.loadLevelSection(saveSlot, levelSections[level]);
                menuScreen.dispose();
                menuScreen = new MenuScreen((byte) 3);
                phase = 11;
                return;
            case 1:
                restoreProgress(false);
                messages = null;
                GameData.loadLevelSection(saveSlot, levelSections[level]);
                menuScreen.dispose();
                menuScreen = new MenuScreen((byte) 3);
                phase = 11;
                return;
            // Command 8 resumes play with the idle sound timer reset.
            case 8:
                timeoutAt = System.currentTimeMillis() + 8000;
                phase = 9;
                menuScreen.dispose();
                menuScreen = null;
                return;
            // Command 9 restarts the level from the beginning, and command 18 restarts from the
            // checkpoint when one was taken. Both undo the last score addition first.
            case 9:
            case 18:
                scoreTotal = lastScore;
                if (command == 9) {
                    snapshotTaken = false;
                }
                phase = 13;
                menuScreen.dispose();
                menuScreen = null;
                loadLevel(snapshotTaken);
                phase = 9;
                return;
            // Command 10 leaves the level for the main menu without changing phase.
            case 10:
                releaseLevel(true);
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 0);
                return;
            // Command 14 reloads strings and keeps the current menu.
            case 14:
                loadStrings();
                break;
            case 50:
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 10);
                return;
            case 51:
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 11);
                return;
            case 52:
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 12);
                return;
            case 60:
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 13);
                return;
            // Command 61 wipes stored progress before showing menu 15.
            case 61:
                applySetting((byte) 4, (byte) 0);
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 15);
                return;
            // Command 100 moves to the next level, or to the ending after level 7. After a level
            // picked directly, it returns to the main menu instead.
            case 100:
                if (!levelCleared) {
                    level++;
                    if (level < 8) {
                        messages = null;
                        GameData.loadLevelSection(saveSlot, levelSections[level]);
                        menuScreen.dispose();
                        menuScreen = new MenuScreen((byte) 3);
                        phase = 11;
                        return;
                    }
                    showEnding();
                    return;
                }
                menuScreen.dispose();
                menuScreen = null;
                menuScreen = new MenuScreen((byte) 0);
                return;
            // Command 101 loads the level and starts clip 0 looping.
            case 101:
                SoundPlayer.stopClip();
                phase = 13;
                menuScreen.dispose();
                menuScreen = null;
                loadLevel(false);
                phase = 9;
                SoundPlayer.playClip(0, -1);
                return;
            case 102:
                menuScreen.dispose();
                menuScreen = null;
                saveProgress();
                menuScreen = new MenuScreen((byte) 2);
                phase = 10;
                return;
            // Commands 103 to 109 pick levels 0 and 2 to 7 directly; levelCleared keeps such runs
            // from raising stored progress.
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                menuScreen.dispose();
                menuScreen = null;
                SoundPlayer.stopClip();
                switch (command) {
                    case 103:
                        level = 0;
                        break;
                    case 104:
                        level = 2;
                        break;
                    case 105:
                        level = 3;
                        break;
                    case 106:
                        level = 4;
                        break;
                    case 107:
                        level = 5;
                        break;
                    case 108:
                        level = 6;
                        break;
                    case 109:
                        level = 7;
                        break;
                }
                levelCleared = true;
                messages = null;
                lastRank = -1;
                GameData.loadLevelSection(saveSlot, levelSections[level]);
                menuScreen = new MenuScreen((byte) 3);
                phase = 11;
                return;
            // Command 110 turns sound on at volume level 2 and command 111 turns it off; both
            // return to phase 7.
            case 110:
                applySetting((byte) 2, (byte) 2);
                SoundPlayer.playClip(0, -1);
                menuScreen.resolveOptions();
                phase = 7;
                return;
            case 111:
                SoundPlayer.setVolume(0);
                applySetting((byte) 2, (byte) 0);
                phase = 7;
                return;
        }
    }

    /**
     * Loads the text header for saveSlot, then sections 0 to 9, collecting each section's
     * messages[1]. At the first section that fails, slotNames keeps the first seven names
     * collected. linesPerPage is then 58 divided by the SUB_FONT height plus 2; a 12 px font gives
     * 58 / 14 = 4.
     */
    private void loadStrings() {
        String[] names = new String[10];
        boolean failed = false;
        GameData.loadLevelHeader(saveSlot);
        if (menuScreen != null) {
            menuScreen.loadLabels();
        }
        int i = 0;
        while (i < 10) {
            try {
                GameData.loadLevelSection(saveSlot, (byte) i);
                if (messages != null) {
                    names[i] = messages[1];
                } else {
                    failed = true;
                }
            } catch (Exception e) {
                failed = true;
            }
            if (!failed) {
                i++;
                continue;
            }
            slotNames = new String[7];
            for (int j = 0; j < slotNames.length; j++) {
                slotNames[j] = names[j];
            }
            break;
        }
        linesPerPage = (byte) (58 / (TextRenderer.getFontHeight(SUB_FONT) + 2));
    }

    /**
     * index runs from 0 to 4; the stats field lists what each index means.
     */
    public final void addCount(byte index) {
        stats[index]++;
    }

    /**
     * Computes the level's score parts and ratings, adds them to the running total and writes the
     * total to record 3. For level 1, the parts kept from before are added back first and cleared
     * when the level was won.
     */
    private void saveProgress() {
        if (level == 1) {
            captureScore += pendingCaptureScore;
            defeatScore += pendingDefeatScore;
            extraScore += pendingExtraScore;
            survivorScore += pendingSurvivorScore;
            rank += pendingRank;
            for (int i = 0; i < savedStats.length; i++) {
                stats[i] += savedStats[i];
            }
            if (canAct) {
                pendingCaptureScore = 0;
                pendingDefeatScore = 0;
                pendingExtraScore = 0;
                pendingSurvivorScore = 0;
                pendingRank = 0;
                for (int i = 0; i < savedStats.length; i++) {
                    savedStats[i] = 0;
                }
            }
        }
        // Example: 4 captures give 40000, and 2 in stats[0] with 1 in stats[2] give (2 + 3) * 2000
        // = 10000. A character with extraFlags 3 adds 65000 to the survivor score.
        captureScore = stats[3] * 5 * 2000;
        defeatScore = (stats[0] + stats[2] * 3) * 2000;
        for (int i = 0; i < groupSizes[2]; i++) {
            survivorScore += 50000 + ((PlayerCharacter) groupsByKind[2][i]).extraFlags * 5000;
        }
        // The total before this addition is kept so retry commands can undo it.
        lastScore = scoreTotal;
        scoreTotal += captureScore + defeatScore + extraScore + survivorScore;
        byte[] data = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(scoreTotal);
            data = baos.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                dos.close();
            } catch (Exception ie) {
            }
        }
        GameData.saveRecord(3, data);
        int kills;
        // Capture rating, given only when stats[1] is 0 and there is at least one kill. Over 74 %
        // captured rates 3, over 40 % rates 2, and anything else rates 1; tallies count only on a
        // win. Example: 3 of 4 is 75 %, rating 3.
        if (stats[1] == 0 && (kills = stats[0] + stats[2] + stats[3]) > 0) {
            int percent;
            if ((percent = stats[3] * 100 / kills) > 74) {
                rank = 3;
                if (canAct) {
                    topRatings++;
                }
            } else if (percent > 40) {
                rank = 2;
                if (canAct) {
                    midRatings++;
                }
            } else {
                rank = 1;
                if (canAct) {
                    lowRatings++;
                }
            }
        }
        // Health rating, given only when stats[4] is 0: the share of health lost across all
        // characters, counting the full maxHealth of those that left. Losing none rates 3 and up
        // to 40 % rates 2. Example: two characters with 10 each, one at 6, lose 4 of 20 = 20 %,
        // rating 2.
        if (stats[4] == 0) {
            int lost = 0;
            if (spareSprites != null) {
                for (int i = 0; i < spareSprites.length; i++) {
                    lost += spareSprites[i].maxHealth;
                }
            }
            int total = lost;
            for (int i = 0; i < groupSizes[2]; i++) {
                total += ((PlayerCharacter) groupsByKind[2][i]).maxHealth;
                lost += ((PlayerCharacter) groupsByKind[2][i]).maxHealth - ((PlayerCharacter) groupsByKind[2][i]).extraFlags;
            }
            int percent;
            if ((percent = lost * 100 / total) == 0) {
                healthRank = 3;
                topRatings++;
                return;
            }
            if (percent <= 40) {
                healthRank = 2;
                midRatings++;
                return;
            }
            healthRank = 1;
            lowRatings++;
        }
    }

    /**
     * Reads five scores, four big-endian bytes each, from record 2. A missing record becomes five
     * zeros and is written back.
     */
    public final void loadScores() {
        byte[] data = GameData.loadRecord(2);
        scores = new long[5];
        if (data == null) {
            for (int i = 0; i < scores.length; i++) {
                scores[i] = 0;
            }
            storeScores();
            return;
        }
        // four big-endian bytes per score
        int p = 0;
        for (int i = 0; i < scores.length; i++) {
            scores[i] = ((data[p++] & 0xff) << 24) + ((data[p++] & 0xff) << 16) + ((data[p++] & 0xff) << 8)
                    + (data[p++] & 0xff);
        }
    }

    /**
     * Writes the low 32 bits of each score big-endian, four bytes per score.
     */
    private void storeScores() {
        byte[] data = new byte[scores.length << 2];
        for (int i = 0; i < scores.length; i++) {
            data[i << 2] = (byte) ((scores[i] & ~0xffffffL) >> 24);
            data[(i << 2) + 1] = (byte) ((scores[i] & 0xff0000L) >> 16);
            data[(i << 2) + 2] = (byte) ((scores[i] & 0xff00L) >> 8);
            data[(i << 2) + 3] = (byte) (scores[i] & 0xffL);
        }
        GameData.saveRecord(2, data);
    }

    /**
     * Inserts score above the first lower entry, shifting the rest down and dropping the last; a
     * tie stays below the older equal scores. Example: [500, 300, 300, 100, 0] with 300 becomes
     * [500, 300, 300, 300, 100] at place 3. Returns -1 and writes nothing when the score beats no
     * entry.
     */
    public final byte insertScore(long score) {
        byte position = -1;
        if (scores == null) {
            loadScores();
        }
        int i = 0;
        while (i < scores.length) {
            if (scores[i] >= score) {
                i++;
                continue;
            }
            for (int j = scores.length - 1; j > i; j--) {
                scores[j] = scores[j - 1];
            }
            scores[i] = score;
            position = (byte) i;
            break;
        }
        if (position != -1) {
            storeScores();
        }
        lastRank = position;
        return position;
    }

    /**
     * Clears every key-pattern flag so a new or continued game does not start with a forced win.
     */
    private static void resetFlags() {
        for (int j = 0; j < comboDone.length; j++) {
            comboDone[j] = false;
        }
    }

}
