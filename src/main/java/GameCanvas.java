/*
 * Runs a side-scrolling tile game on a full-screen 176 x 208 canvas. A self-rescheduling run()
 * tick asks for a synchronous repaint every frameDelay milliseconds, and paint dispatches on the
 * static state byte to draw and update the splash, menu, loader, play, transition and summary
 * screens. During play, key presses arrive as single-bit masks in keyState. moveHero turns them
 * into scroll changes, actions and tile edits on a three-layer map, and enemies, the thrown
 * projectile and the HUD are drawn over the tiles. Levels load in two phases: a background thread
 * fills images and tiles and sets pendingLoad, then paint finishes in state 2 and switches to
 * play. saveState writes tile and enemy snapshots through SaveData when a part of a level is left,
 * and the map loaders read those snapshots back.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves both as the visible Canvas and as the Runnable that run() re-posts through
 * Display.callSerially, so frame logic executes inside paint; the static instance field refers to
 * the most recently constructed canvas.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Highest selectable row on the current menu page; drawMenu recomputes it for pages 0, 1 and
     * 5, and up/down presses wrap menuIndex between 0 and this value.
     */
    private int maxMenuIndex;
    /**
     * Target milliseconds per frame; run() paces the loop with it and drawHud's countdown converts
     * frames to seconds with it.
     */
    private int frameDelay;
    /**
     * Highlighted row of the current menu page; on menu page 4 it is instead a non-positive scroll
     * offset, each step moving the text by 12 px.
     */
    private int menuIndex;
    /**
     * Set by keyReleased; paint clears keyState at the end of the frame when this is set, so a
     * released key stops acting after that frame.
     */
    private boolean releasePending;
    /**
     * Two HUD images from menu sheet entries 14 and 15: index 0 sits before the coin count, index
     * 1 is repeated once per health point.
     */
    private Image[] hudIcons;
    // Tile data: 26 rows x 64 columns x 3 layers.
    public static byte[] tileMap;
    /**
     * Two images from menu sheet entries 21 and 22, drawn below and above the aiming crosshair.
     */
    private Image[] padButtons;
    /**
     * Four projectile frames from menu sheet entries 17 to 20; updateEffects shows them in reverse
     * order of bubbleFrame.
     */
    private Image[] bubbleFrames;
    /**
     * Current level: 1 to 5 are played, 6 is the scripted demo. Per-level arrays with five entries
     * are read at level - 1, while resetLevel's startColumns has six.
     */
    public static byte level;
    /**
     * Menu page drawn by drawMenu: 0 main, 1 settings, 2 high scores, 3 and 4 text pages, 5 level
     * select.
     */
    private byte menuState;
    /**
     * Display this canvas is shown on and through which run() re-posts itself every frame.
     */
    private Display display;
    /**
     * Overlay drawn on top of every tile of value 125 in drawTiles; menu sheet entry 16.
     */
    private Image markerImage;
    /**
     * Enemies of the loaded stage; most loops here test for null first and read each entry's
     * active flag, layer, pixel position and tile position.
     */
    public static Enemy[] enemies;
    /**
     * Enemy image sets loaded once by loadStartImages from enemy sheet ranges 0-15, 16-31 and
     * 32-62; being public static, they are reachable without an instance.
     */
    public static Image[] enemyImagesA;
    public static Image[] enemyImagesB;
    public static Image[] enemyImagesC;
    private Font fontLarge;
    private Font fontMedium;
    private Font fontBold;
    /**
     * Graphics of the paint call in progress, kept so helpers such as drawDigit, drawLetterbox and
     * updateEffects draw without a parameter; only meaningful during paint.
     */
    protected static Graphics graphics;
    /**
     * Counts paint calls; screens reset it for their own timing, and some states add a second
     * increment per paint, so their frame numbers step by 2.
     */
    private int frameCounter;
    /**
     * 0 in day and 1 at night; drawTransition flips it, and saveState uses it to choose between
     * the night and day snapshots.
     */
    private static byte dayOrNight = 0;
    /**
     * All clips from /sounds.cf, loaded once on the first startup screen (state 9).
     */
    private static Sound[] sounds;
    /**
     * Hero's tile column and row on the 64 x 26 map, recomputed at the start of moveHero from
     * screen position and scroll.
     */
    public static int heroCol;
    public static int heroRow;
    /**
     * 2 faces toward higher columns and 4 toward lower ones; 8 and 16 come from vertical moves and
     * make updateScroll set cameraLow to true and false.
     */
    private byte facing;
    /**
     * Frame chosen from actionFrames on each paint; negative values pick the mirrored image.
     */
    private byte frameIndex;
    private Image[] heroImages;
    /**
     * Current move and row of actionFrames, e.g. 0 walk, 1 jump, 2 the down-key action, 3 stand, 4
     * climb, 6 throw, 7 attack, 10 hop, 12 fall, 13 push, 16 stun.
     */
    private byte playerAction;
    private byte[][] actionFrames;
    /**
     * Hero sprite position on screen; updateScroll moves it together with the scroll, while
     * changing it alone shifts the hero's tile position.
     */
    private int heroX;
    private int heroY;
    /**
     * Two backdrop images (background sheet entries 31 and 32) drawn by drawSky in day mode; null
     * at night.
     */
    private Image[] bgImagesB;
    /**
     * Tile images: day holds background sheet entries 0-23 and night 24-30; drawTiles draws a tile
     * value v in 1..length as bgImages[v - 1].
     */
    private Image[] bgImages;
    /**
     * True while a message box is up; any key press outside the demo clears it.
     */
    private boolean showingText;
    /**
     * Sound setting, toggled on menu page 1 and stored through SaveData.
     */
    public static boolean soundOn;
    /**
     * Vibration setting, read and stored through SaveData.
     */
    private static boolean vibrationOn;
    /**
     * A solid block with an empty cell below falls in drawTiles only above this row: 22 in day, 21
     * at night.
     */
    private static int blockRows;
    /**
     * Resting vertical scroll of the current layer and mode; layer changes move it by 32 or 48 px,
     * and falls stop at it.
     */
    public static int scrollBaseY;
    /**
     * Day resting scroll, -192: the first visible row is -scrollY / 16 = 12.
     */
    private static int startScrollY;
    /**
     * Night resting scroll, -176, whose first visible row is 11.
     */
    private static int nightScrollY;
    /**
     * Bit mask of the latest key press (see keyToMask); menus and play read it, and many branches
     * clear it once used.
     */
    public static int keyState;
    public static int soundError;
    /**
     * Index of the last clip started; playSound checks it to stop that clip before the next one.
     */
    public static int currentSound;
    /**
     * Splash image, loaded on demand and released when its screen ends.
     */
    private Image splashImage;
    /**
     * Number of levels shown on the level-select page, read from SaveData and at least 1.
     */
    private byte unlockedLevels;
    /**
     * Jump-planning flags, set on the jump's first step and cleared on its last: wallAhead removes
     * the 8 px sideways moves, landsHigher skips the descent.
     */
    private boolean wallAhead;
    private boolean landsHigher;
    /**
     * Per-level day scroll used by drawTransition when returning to day while a night snapshot
     * exists.
     */
    public static int[] levelStartX;
    /**
     * Set by updateScroll when it moved the view this frame; several moveHero checks wait for it
     * to be false.
     */
    private boolean cameraMoving = false;
    /**
     * Side on which the view keeps the hero, taken from the last horizontal facing.
     */
    private boolean facingLeftSide = false;
    /**
     * Vertical camera target: true aims heroY at heroStartY, false at floorY + 56.
     */
    private boolean cameraLow = true;
    /**
     * Set when updateScroll moved vertically; walking waits a frame, and updateGroundWalk then
     * takes a 16 px fall step.
     */
    private boolean scrolledThisFrame = false;
    /**
     * Shows key hints on the aiming pad until the aim is first changed.
     */
    private boolean padHighlight;
    /**
     * Aiming mode: paint skips moveHero and drawAimPad handles the keys.
     */
    private boolean aiming;
    /**
     * Projectile in flight; paint runs updateEffects each frame and moveHero drops keys.
     */
    private boolean projectileActive;
    /**
     * Gate opened this level (tile 112 turned into 113 for coins); finishing the level requires
     * it, and it moves the restart point in state 14.
     */
    private boolean levelDone;
    /**
     * True in the east half of a day level; it selects the map section and the snapshot.
     */
    public static boolean eastPart;
    /**
     * Set by climbing; lets a later high row switch the camera target once.
     */
    boolean climbed;
    /**
     * A game is in progress; the main menu then changes its second row and resets before a new
     * start.
     */
    private boolean hasSave;
    /**
     * False until the first load completes; later passes through state 2 reload the images there.
     */
    private boolean loaded;
    /**
     * Set by the loader thread when its work is done; state 2 then enters play.
     */
    private boolean pendingLoad;
    /**
     * Loader thread started; state 2 switches to its spinner.
     */
    private boolean initDone;
    /**
     * Half-level loading flags for states 12 and 13; both are reset when play resumes.
     */
    private boolean loadFinished;
    private boolean loadStarted;
    /**
     * Night mode: changes tile values, image sets, resting scroll and several movement rules.
     */
    public static boolean darkMode = false;
    /**
     * First-hint flag for tile 86; cleared after the hint or a failed use there.
     */
    private boolean firstHint;
    /**
     * Four one-shot hints for level 1; resetGame restores them.
     */
    private boolean[] hintFlags;
    /**
     * One-frame lock after a star or pound camera shift; the next frame flips cameraLow back.
     */
    private boolean cameraLocked = false;
    /**
     * A snapshot exists for the night, east day or west day part; loadMap and loadLevelTiles then
     * take item and gate tiles from it.
     */
    public static boolean nightSaved;
    public static boolean eastSaved;
    public static boolean daySaved;
    /**
     * Lets the next aim start from offset 0; cleared once aiming begins.
     */
    private boolean resetAim;
    /**
     * True while the night timed event (40 ticks every 250 frames) runs; finishing a level
     * requires it.
     */
    private boolean trainPassing;
    /**
     * Throwing allowed: set by tile 89, and from level 3 on by loadLevelTiles.
     */
    private boolean weaponUnlocked;
    /**
     * Vertical aim in steps of 4, roughly -40 to 40 depending on facing; it bends the projectile
     * path and moves the crosshair.
     */
    private int aimOffset;
    /**
     * Projectile screen position.
     */
    private int bubbleX;
    private int bubbleY;
    /**
     * Position in the demo script.
     */
    private int replayIndex;
    /**
     * Tile layer the hero walks on, 1 or 2, with layer 0 always drawn behind; tileAt, heroTile and
     * setTile all use it.
     */
    public static int layer;
    /**
     * Seconds allowed per level, the base of the finish time bonus.
     */
    public static int[] levelTimes;
    /**
     * Score of each level, set when the level ends; drawLevelSummary sums them.
     */
    public static int[] levelScores;
    /**
     * Projectile animation frame, 0 to 3.
     */
    private byte bubbleFrame;
    /**
     * Position in the current action's frame list; paint wraps it.
     */
    private int animStep;
    /**
     * tileMap index of a 125 block being broken, 0 if none; a nonzero value makes the broken block
     * leave a coin.
     */
    private int savedTile;
    /**
     * Run score; the summary screens recompute it from levelScores.
     */
    public static int totalScore;
    /**
     * 104 minus the hero image height, set by the loader thread; the high camera target is floorY
     * + 56.
     */
    private int floorY;
    /**
     * Screen x targets updateScroll slides the hero to: heroMinX 64 when facing 2, heroMaxX - 16 =
     * 80 when facing 4.
     */
    private int heroMinX;
    private int heroMaxX;
    /**
     * Hero's resting screen y, 176, which is the low camera target.
     */
    private int heroStartY;
    /**
     * Tick of the night timed event: 0 when idle, 1 to 40 while running.
     */
    private int trainTick;
    /**
     * Time bonus in seconds: allowed time minus elapsed, floored at 0, plus 15.
     */
    private long timeDue;
    /**
     * Time at which the current level entered play.
     */
    private long startTime;
    /**
     * Alternates 1 and 0 while pushing, so the block moves every second frame.
     */
    private byte toggleCount;
    /**
     * Throw step: 4 launches the projectile, 5 ends the throw.
     */
    private byte throwStep;
    /**
     * Projectile step counter: outward below 5, back from 5, done at 10.
     */
    private byte bubbleTimer;
    /**
     * Projectile x step per frame, plus or minus 16 px.
     */
    private byte bubbleStep;
    /**
     * Step of a scripted layer move or climb.
     */
    private byte climbStep;
    /**
     * Coins held; they pay for gates and health packs and add to the score when a level ends.
     */
    public static byte coins;
    /**
     * Frames left in the healing pause.
     */
    private byte pauseCount;
    /**
     * Health packs usable at tile 86, set at level start.
     */
    public static byte healthPacks;
    public static int kills;
    /**
     * Frames spent falling; more than 12 costs health on landing, more than 1 stomps enemies.
     */
    private byte fallCount;
    /**
     * Coins placed in each level.
     */
    public static byte[] levelCoins;
    /**
     * Blink frames after a hit; the hero is drawn only on even values.
     */
    private byte hurtFlash;
    /**
     * Horizontal sprite offset: 8 px when not facing 2, shifted further during attacks.
     */
    private byte heroOffsetX;
    /**
     * Health from 0 to 10; reaching 0 costs a life.
     */
    private static byte health;
    /**
     * Stun frames left after touching an enemy.
     */
    private byte stunCount;
    /**
     * Step counters of the jump (1-5), hop (1-8) and melee attack (1-8).
     */
    private byte jumpStep;
    /**
     * Lives; reaching 0 ends the run.
     */
    private static byte lives;
    private byte attackStep;
    private byte hopStep;
    /**
     * Coins carried from the finished level into the next level's health pack count.
     */
    public static byte carriedCoins;
    /**
     * Coins needed to open each level's gate.
     */
    public static byte[] levelCosts;
    /**
     * Main-menu images, loaded lazily and released by the loader.
     */
    private Image[] menuImages;
    /**
     * Menu string table from /menu.cf.
     */
    private String[] menuTexts;
    /**
     * Screen selector for paint: 0 pause, 1 and 9 splash, 2 loader, 3 play, 4 level result, 7 and
     * 15 run summary, 8 menu, 11 day/night transition, 12 and 13 half-level load, 14 life lost, 16
     * help.
     */
    public static byte state;
    /**
     * Frame number that picks drawRoadLines' alternating pattern.
     */
    private int trainFrame;
    /**
     * Images for the progress-map screen, loaded when it first needs them.
     */
    private Image[] nextLevelImages;
    /**
     * Strip of digit glyphs, 7 px each, used by drawDigit.
     */
    public static Image digitsImage;
    /**
     * Object tile images; a tile value v above 80 draws objectImages[v - 81].
     */
    public static Image[] objectImages;
    /**
     * In-game string table from /pop60.cf.
     */
    private String[] texts;
    private Font messageFont;
    /**
     * Number of lines in the current message.
     */
    private short messageCount;
    private String[] messageLines;
    private Image[] iconImages;
    /**
     * Set when leaving a state, often to the state left; some screens branch on it, e.g.
     * drawTransition skips saving when it is 4.
     */
    public static byte nextState;
    /**
     * Most recently constructed canvas.
     */
    public static GameCanvas instance;
    /**
     * Target time of the current frame in run().
     */
    private long nextFrameTime;
    /**
     * Display names of levels 1 to 5.
     */
    public String[] levelNames;
    /**
     * Horizontal world offset in pixels: screen x equals world x plus scrollX, so moving toward
     * higher columns lowers it.
     */
    private int scrollX;
    /**
     * Walking step, 8 px; the camera slides by twice this.
     */
    private static int stepSize;
    /**
     * Vertical world offset, at or near scrollBaseY when resting; the first visible row is
     * -scrollY / 16.
     */
    private int scrollY;
    /**
     * Vertical step, 8 px; camera slides and fall steps move by up to twice this.
     */
    private static int scrollSpeed;

    static {
        eastPart = false;
        nightSaved = false;
        daySaved = false;
        eastSaved = false;
        startScrollY = -192;
        nightScrollY = -176;
        blockRows = 22;
        layer = 1;
        stepSize = 8;
        scrollSpeed = 8;
        lives = 3;
        coins = 0;
        health = 10;
        totalScore = 0;
        levelScores = new int[]{0, 0, 0, 0, 0};
        kills = 0;
        sounds = null;
        soundError = 0;
        currentSound = 0;
        levelStartX = new int[]{-752, -752, -752, -752, -752};
        levelTimes = new int[]{90, 100, 110, 120, 130};
        levelCosts = new byte[]{4, 5, 6, 7, 8};
        // With levelCosts and carriedCoins this sets the health pack count: (levelCoins -
        // levelCosts + carriedCoins) / 2, e.g. (12 - 4 + 0) / 2 = 4 on level 1.
        levelCoins = new byte[]{12, 12, 12, 12, 12};
        carriedCoins = 0;
        healthPacks = 0;
        heroCol = 0;
        heroRow = 0;
        enemyImagesA = null;
        enemyImagesB = null;
        enemyImagesC = null;
        objectImages = null;
        // paint starts in state 2, the loader, which reads texts and then starts the background
        // initialiser.
        state = 2;
        nextState = 2;
        keyState = 0;
        level = 1;
    }

    /**
     * Sets per-instance defaults, switches to full-screen drawing (all coordinates assume 176 x
     * 208), becomes the current screen and posts the first run() tick, which starts the frame
     * loop.
     */
    public GameCanvas(Display display) {
        climbed = false;
        trainPassing = false;
        trainTick = 0;
        trainFrame = 0;
        landsHigher = false;
        wallAhead = false;
        jumpStep = 0;
        hopStep = 0;
        climbStep = 0;
        attackStep = 0;
        throwStep = 0;
        weaponUnlocked = false;
        resetAim = true;
        fallCount = 0;
        bubbleFrame = 0;
        pauseCount = 0;
        stunCount = 0;
        toggleCount = 0;
        projectileActive = false;
        bubbleX = 0;
        bubbleY = 0;
        bubbleStep = 0;
        bubbleTimer = 0;
        aiming = false;
        padHighlight = false;
        aimOffset = 0;
        scrollX = 0;
        scrollY = scrollBaseY;
        heroMaxX = 96;
        heroStartY = 176;
        heroMinX = 64;
        animStep = 0;
        heroOffsetX = 0;
        releasePending = false;
        hasSave = false;
        replayIndex = 0;
        levelDone = false;
        savedTile = 0;
        firstHint = true;
        hintFlags = new boolean[]{true, true, true, true};
        hurtFlash = 0;
        menuState = 0;
        unlockedLevels = 0;
        menuTexts = null;
        texts = null;
        menuImages = null;
        bubbleFrames = null;
        markerImage = null;
        padButtons = null;
        menuIndex = 0;
        maxMenuIndex = 7;
        loadStarted = false;
        loadFinished = false;
        levelNames = new String[]{"Main Street", "Harbour Road", "Market Square", "Station Lane", "City Bridge"};
        // One frame list per playerAction value 0 to 16; paint loops through it with animStep, and
        // a negative entry selects the mirrored image.
        actionFrames = new byte[][]{{1, 2, 3, 4}, {5, 6, 7, 7, 6}, {8}, {0}, {9, -9}, {9}, {11, 12, 13, 13, 12},
                {14, 15, 16, 17, 17, 16, 15, 14}, {9, 10, 9, 10}, {10, 9, 10, 9}, {18, 19, 20, 21, 22, 22, 21, 18}, {23, 24},
                {25}, {26, 27}, {9, 10, 9, 10}, {9, -9}, {28, 29}};
        playerAction = 0;
        frameIndex = 0;
        facing = 2;
        heroY = heroStartY;
        // Starts 32 px right of heroMinX, so updateScroll slides the hero back during the first
        // frames.
        heroX = heroMinX + 32;
        showingText = false;
        messageCount = 0;
        messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        splashImage = null;
        heroImages = null;
        nextLevelImages = null;
        frameDelay = 80;
        frameCounter = 0;
        nextFrameTime = 0L;
        startTime = 0L;
        timeDue = 0L;
        initDone = false;
        pendingLoad = false;
        loaded = false;
        fontLarge = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontMedium = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBold = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        setFullScreenMode(true);
        this.display = display;
        // instance is set before the first tick is queued.
        instance = this;
        this.display.setCurrent(this);
        this.display.callSerially(this);
    }

    /**
     * Advances and draws the thrown projectile for one frame; paint calls it only while
     * projectileActive. bubbleTimer counts steps: 0-4 fly outward, 5-9 fly back, and reaching 10
     * ends the throw. Hitting a solid tile (87, 94, 125) or an enemy while outward mirrors the
     * timer to 10 - t, so a hit at t = 3 jumps to 7 and the projectile returns over the remaining
     * three steps.
     */
    private void updateEffects() {
        // Timer 0 means a fresh throw: the start point is fixed relative to the hero, and the
        // horizontal step is 16 px per frame, negative when facing 4.
        if (bubbleTimer == 0) {
            bubbleX = heroX + 8;
            bubbleY = heroY - 48;
            if (facing == 4) {
                bubbleX = heroX + 16;
                bubbleStep = -16;
            } else {
                bubbleStep = 16;
            }
        }
        // bubbleFrame cycles 0..3; frame 0 shows image 3 and frame 3 shows image 0.
        if (bubbleFrame > 3) {
            bubbleFrame = 0;
        }
        if (bubbleFrame == 3) {
            graphics.drawImage(bubbleFrames[0], bubbleX, bubbleY, 20);
        }
        if (bubbleFrame == 2) {
            graphics.drawImage(bubbleFrames[1], bubbleX, bubbleY, 20);
        }
        if (bubbleFrame == 1) {
            graphics.drawImage(bubbleFrames[2], bubbleX, bubbleY, 20);
        }
        if (bubbleFrame == 0) {
            graphics.drawImage(bubbleFrames[3], bubbleX, bubbleY, 20);
        }
        bubbleFrame++;
        // The same step is applied outward for five frames and reversed for five, so without a hit
        // the projectile ends where it started horizontally.
        if (bubbleTimer < 5) {
            bubbleX += bubbleStep;
        } else {
            bubbleX -= bubbleStep;
        }
        bubbleTimer++;
        // With a nonzero aim the path bends on each frame whose timer is not a multiple of
        // aimOffset. Outward, facing 2 with aimOffset 8 adds 5 + 4 = 9 px per frame; on the way
        // back it subtracts 5 + 8 / 3 = 7 px.
        if (aimOffset != 0 && bubbleTimer % aimOffset != 0) {
            if (bubbleTimer < 5) {
                if (aimOffset > 0) {
                    bubbleY += 5;
                }
                if (facing == 2) {
                    bubbleY += aimOffset / 2;
                }
                if (facing == 4) {
                    bubbleY -= aimOffset / 2;
                }
            } else {
                if (aimOffset > 0) {
                    bubbleY -= 5;
                }
                if (facing == 2) {
                    bubbleY -= aimOffset / 3;
                }
                if (facing == 4) {
                    bubbleY += aimOffset / 3;
                }
            }
        }
        // World column of the projectile is screen x minus scrollX over 16, e.g. bubbleX 100 with
        // scrollX -96 is column 12; the tile is read one row below the computed row.
        int col = (bubbleX - scrollX) / 16;
        byte tile = tileAt((bubbleY - scrollY) / 16 + 1, col);
        if ((tile == 87 || tile == 94 || tile == 125) && bubbleTimer < 5) {
            bubbleTimer = (byte) (10 - bubbleTimer);
        }
        // Each active enemy on the hero's layer whose row difference is 3 or 4 and column
        // difference 0 or 1 takes three hits per frame of contact.
        if (enemies != null) {
            for (byte k = 0; k < enemies.length; k++) {
                if (enemies[k].active) {
                    int rowDiff = (enemies[k].posY + 8) / 16 - (bubbleY - scrollY) / 16 + 1;
                    int colDiff = (bubbleX - scrollX) / 16 - enemies[k].posX / 16;
                    if (enemies[k].layer == layer && (rowDiff > 2 && rowDiff < 5 && colDiff > -1 && colDiff < 2)) {
                        enemies[k].takeHit();
                        enemies[k].takeHit();
                        enemies[k].takeHit();
                        if (bubbleTimer < 5) {
                            bubbleTimer = (byte) (10 - bubbleTimer);
                        }
                    }
                }
            }
        }
        // Timer 10 ends the throw and clears projectileActive, which also releases moveHero's
        // input lock.
        if (bubbleTimer == 10) {
            bubbleTimer = 0;
            projectileActive = false;
        }
    }

    private final void drawAimPad(int keys) {
        // Without the weapon the keys become 0x40, so the throw branch runs at once and aiming
        // ends on its first frame.
        if (!weaponUnlocked) {
            keys = 64;
        }
        if ((keys & 0x4008) != 0) {
            padHighlight = false;
            // Facing 2 limits: up stops at -40, reached exactly from 0 in steps of 4, and down
            // stops at 28, because the test < 25 still allows the step from 24. Facing 4 mirrors
            // this with 40 and -28.
            if (facing == 2 && aimOffset > -40) {
                aimOffset -= 4;
            }
            if (facing == 4 && aimOffset < 40) {
                aimOffset += 4;
            }
        } else if ((keys & 0x8200) != 0) {
            padHighlight = false;
            if (facing == 2 && aimOffset < 25) {
                aimOffset += 4;
            }
            if (facing == 4 && aimOffset > -25) {
                aimOffset -= 4;
            }
        } else if ((keys & 0x40) != 0) {
            animStep = 0;
            playerAction = 6;
            throwStep++;
            aiming = false;
        } else if ((keys & 0x120b4) != 0) {
            aiming = false;
        }
        // With cameraLow false the pad is drawn 47 px higher.
        int shift = 0;
        if (!cameraLow) {
            shift = -47;
        }
        int padY;
        int padX;
        // Beyond plus or minus 4 the offset is applied twice, so the crosshair moves twice as
        // fast: facing 2 with aimOffset -20 puts padY at 136 - 20 - 20 = 96.
        if (facing == 2) {
            padY = 136 + aimOffset + shift;
            padX = 144;
            if (aimOffset > 4) {
                padY += aimOffset;
            }
            if (aimOffset < -4) {
                padY += aimOffset;
            }
        } else {
            padY = 136 - aimOffset + shift;
            padX = 16;
            if (aimOffset > 4) {
                padY -= aimOffset;
            }
            if (aimOffset < -4) {
                padY -= aimOffset;
            }
        }
        // The crosshair is built from filled rectangles and lines relative to (left, top), with a
        // cross in a second colour; the two button images sit 12 px below and 5 px above it.
        if (weaponUnlocked) {
            graphics.setColor(0);
            int left;
            if (facing == 2) {
                left = padX - 10;
            } else {
                left = padX + 10;
            }
            int top = padY + 10;
            graphics.fillRect(left + 1, top + 4, 9, 4);
            graphics.fillRect(left + 4, top + 1, 4, 9);
            graphics.drawLine(left + 5, top, left + 6, top);
            graphics.drawLine(left, top + 5, left, top + 6);
            graphics.drawLine(left + 4, top + 10, left + 6, top + 10);
            graphics.drawLine(left + 5, top + 11, left + 6, top + 11);
            graphics.drawLine(left + 10, top + 5, left + 10, top + 7);
            graphics.drawLine(left + 11, top + 6, left + 11, top + 6);
            graphics.setColor(255, 255, 99);
            graphics.drawLine(left + 5, top + 1, left + 5, top + 9);
            graphics.drawLine(left + 1, top + 5, left + 9, top + 5);
            graphics.setColor(0);
            graphics.drawLine(left + 5, top + 5, left + 5, top + 5);
            graphics.drawImage(padButtons[0], left + 2, top + 12, 20);
            graphics.drawImage(padButtons[1], left + 2, top - 5, 20);
            // padHighlight, set when aiming starts and cleared by the first aim change, shows the
            // digits 8 and 2 over the buttons, matching the KEY_NUM8 and KEY_NUM2 masks that steer
            // the aim.
            if (padHighlight) {
                graphics.fillRect(left + 1, top + 17, 9, 10);
                drawDigit(8, left + 2, top + 17);
                graphics.fillRect(left + 1, top - 15, 9, 10);
                drawDigit(2, left + 2, top - 15);
            }
        }
    }

    /**
     * Reports whether the cell the hero faces is blocked by a solid tile (87, 94, 125) or an
     * active enemy on the same layer; with hit true it also calls takeHit on every such enemy. A
     * solid tile returns true at once, so no enemy behind it is hit. Facing 2 matches enemies only
     * in heroCol; other facings match heroCol, heroCol - 1 and heroCol - 2. The hero's row must
     * equal the enemy's tile row or the row above it. With enemies null the result is false unless
     * a tile blocked.
     */
    private boolean checkAhead(boolean hit) {
        boolean result = false;
        if (facing == 2) {
            byte tile = heroTile(0, 1);
            if (tile == 125 || tile == 94 || tile == 87) {
                return true;
            }
            if (enemies != null) {
                for (byte k = 0; k < enemies.length; k++) {
                    if (enemies[k].active && (enemies[k].layer == layer
                            && (heroCol == enemies[k].posX / 16 && (heroRow == enemies[k].posY / 16 - 1 || heroRow == enemies[k].posY / 16)))) {
                        if (!hit) {
                            return true;
                        }
                        enemies[k].takeHit();
                        result = true;
                    }
                }
                return result;
            }
        } else {
            byte tile = heroTile(0, -1);
            if (tile == 87 || tile == 125 || tile == 94) {
                return true;
            }
            if (enemies != null) {
                for (byte k = 0; k < enemies.length; k++) {
                    if (enemies[k].active && (enemies[k].layer == layer && ((heroCol - 1 == enemies[k].posX / 16 || heroCol - 2 == enemies[k].posX / 16
                            || heroCol == enemies[k].posX / 16) && (heroRow == enemies[k].posY / 16 - 1 || heroRow == enemies[k].posY / 16)))) {
                        if (!hit) {
                            return true;
                        }
                        enemies[k].takeHit();
                        result = true;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Picks up items in the hero's cell and the cell above, so an item at either body height
     * counts, with at most one item per cell per call. The tile is cleared as the counter changes,
     * so an item is never counted twice: 88 adds a coin, 99 a life, and 89 unlocks the weapon and
     * shows texts 7 and 8.
     */
    private void collectTiles() {
        byte tile = heroTile(0, 0);
        byte tileAbove = heroTile(-1, 0);
        if (tile == 88) {
            playSound(5);
            setTile(0, 0, 0);
            coins++;
        } else if (tile == 99) {
            playSound(9);
            setTile(0, 0, 0);
            lives++;
        } else if (tile == 89) {
            playSound(9);
            setTile(0, 0, 0);
            weaponUnlocked = true;
            showMessage(new String[]{texts[7], texts[8]});
        }
        if (tileAbove == 88) {
            playSound(5);
            setTile(-1, 0, 0);
            coins++;
        } else if (tileAbove == 99) {
            playSound(9);
            setTile(-1, 0, 0);
            lives++;
        } else if (tileAbove == 89) {
            playSound(9);
            setTile(-1, 0, 0);
            weaponUnlocked = true;
            showMessage(new String[]{texts[7], texts[8]});
        }
    }

    /**
     * Advances to the next level and stores the unlock only if it exceeds the stored value. State
     * 11 with nextState 4 plays the day/night transition, whose drawTransition skips saveState for
     * nextState 4, so no snapshot of the finished level is written.
     */
    private final void nextLevel() {
        frameCounter = 0;
        level++;
        if (SaveData.readUnlockedLevels() < level) {
            SaveData.saveUnlockedLevels(level);
            unlockedLevels = level;
        }
        nextState = 4;
        state = 11;
    }

    /**
     * Reads object records from a resource and writes those of one section into tileMap. Each
     * record is four bytes: tile, layer, column, row. A row of -2 closes a section and -1 ends the
     * data, which is also what in.read() gives at end of stream once cast to byte. Example:
     * section 2 skips everything until two -2 markers have passed, loads until the third, and the
     * loop ends once current exceeds section.
     */
    public void loadMap(String path, int section) {
        byte row = 0;
        int current = 0;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            while (row != -1 && current <= section) {
                byte tile = (byte) in.read();
                byte tileLayer = (byte) in.read();
                byte col = (byte) in.read();
                row = (byte) in.read();
                // Marker records are never written, and only records of the requested section are.
                if (row != -2 && section == current && row != -1) {
                    // The three snapshot cases match the three parts: day west uses daySaved, day
                    // east eastSaved, night nightSaved; any other combination loads every record.
                    if (!darkMode && daySaved && !eastPart || darkMode && nightSaved || !darkMode && eastSaved && eastPart) {
                        // Collectibles and gates come from the saved state instead.
                        if (tile != 99 && tile != 88 && tile != 94 && tile != 87 && tile != 125 && tile != 112 && tile != 113
                                && tile != 89 && tileLayer != 0 && tile != 0) {
                            // Index = row * 192 + column * 3 + layer; e.g. row 2, column 5, layer
                            // 1 is 2 * 192 + 15 + 1 = 400. Records for layer 0 or tile 0 are never
                            // stored.
                            tileMap[row * 64 * 3 + col * 3 + tileLayer] = tile;
                        }
                    } else if (tileLayer != 0 && tile != 0) {
                        tileMap[row * 64 * 3 + col * 3 + tileLayer] = tile;
                    }
                }
                if (row == -2) {
                    current++;
                }
            }
            in.close();
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recentres the camera a little each frame. Facings 2 and 4 set which side the hero should sit
     * on; 8 and 16 set cameraLow. When the hero is off its target x, hero and scrollX move
     * together by 16 px, so the hero's world position stays fixed while the view slides: facing 2
     * at heroX 96 takes two frames to reach heroMinX 64. The vertical target works the same with
     * floorY + 56 and heroStartY.
     */
    public void updateScroll() {
        cameraMoving = false;
        scrolledThisFrame = false;
        if (facing == 4) {
            facingLeftSide = true;
        } else if (facing == 2) {
            facingLeftSide = false;
        } else if (facing == 8) {
            cameraLow = true;
        } else if (facing == 16) {
            cameraLow = false;
        }
        // At or above the resting scroll the camera target is forced low unless moveHero locked it
        // this frame.
        if (scrollY <= scrollBaseY && !cameraLocked) {
            cameraLow = true;
        }
        if (heroX > heroMinX && !facingLeftSide) {
            heroX -= stepSize * 2;
            scrollX -= stepSize * 2;
            cameraMoving = true;
        } else if (heroX < heroMaxX - 16 && facingLeftSide) {
            heroX += stepSize * 2;
            scrollX += stepSize * 2;
            cameraMoving = true;
        }
        // Vertical slides also set scrolledThisFrame, which makes moveHero skip walking this frame
        // and changes the fall step in updateGroundWalk.
        if (heroY > floorY + 48 + 8 && !cameraLow) {
            heroY -= scrollSpeed * 2;
            scrollY -= scrollSpeed * 2;
            cameraMoving = true;
            scrolledThisFrame = true;
        } else if (heroY < heroStartY && cameraLow) {
            heroY += scrollSpeed * 2;
            scrollY += scrollSpeed * 2;
            cameraMoving = true;
            scrolledThisFrame = true;
        }
    }

    /**
     * True when the cell at the offset is not a solid tile (87, 94, 125) and tile 82 is absent one
     * row up and one or two columns to the left. moveHero calls it with row offsets of plus or
     * minus 2 after changing layer, so the cell is read on the new layer.
     */
    private boolean canStandAt(int rowOffset, int colOffset) {
        boolean free = true;
        byte tile = heroTile(rowOffset, colOffset);
        if (tile == 125 || tile == 94 || tile == 87 || heroTile(rowOffset - 1, colOffset - 1) == 82 || heroTile(rowOffset - 1, colOffset - 2) == 82) {
            free = false;
        }
        return free;
    }

    /**
     * Decides whether the hero stays unsupported and, while falling (action 12), moves one fall
     * step. Support tiles are 87, 94, 125, 80 and 97 in the row below, checked only when scrollY
     * is a multiple of 16, that is when the hero is exactly on a row boundary. Returns the
     * possibly cleared mayFall flag.
     */
    private final boolean updateGroundWalk(boolean mayFall) {
        // heroRow + 2 < 26 keeps the row below inside the 26-row map with a row to spare.
        if (heroRow + 2 < 26) {
            byte below = heroTile(1, 0);
            // Facing 2 with scrollX on a tile boundary also checks the column behind, since the
            // sprite then spans two columns; otherwise the second test repeats the first.
            if (facing == 2 && scrollY % 16 == 0) {
                if (below == 87 || below == 94 || below == 125 || below == 80 || below == 97) {
                    mayFall = false;
                }
                if (scrollX % 16 == 0) {
                    below = heroTile(1, -1);
                }
                if (below == 87 || below == 94 || below == 125 || below == 80 || below == 97) {
                    mayFall = false;
                }
            } else if (scrollY % 16 == 0 && (below == 87 || below == 94 || below == 125 || below == 80 || below == 97)) {
                mayFall = false;
            }
        }
        // A fall step is 8 px when mid-tile and the camera has not moved this frame, else 16 px,
        // so a fall that starts off-grid realigns to a tile boundary: scrollY -200 becomes -208.
        if (playerAction == 12 && mayFall) {
            if (scrollY % 16 != 0 && !scrolledThisFrame) {
                scrollY -= scrollSpeed;
            } else {
                scrollY -= scrollSpeed * 2;
            }
            // Below the resting scroll the view stops: scrollY is raised by 16 px and the sprite
            // moves down by scrollSpeed on screen instead.
            if (scrollY < scrollBaseY) {
                heroY += scrollSpeed;
                scrollY += scrollSpeed * 2;
            }
            fallCount++;
            // On the first fall frame the hero is nudged 8 px toward the facing side if the cells
            // there are free, so a walk off a ledge clears its edge.
            if (fallCount == 1) {
                if (facing == 4) {
                    byte near = heroTile(0, -1);
                    byte below1 = heroTile(1, -1);
                    byte below2 = heroTile(2, -1);
                    if (near != 125 && near != 94 && near != 87 && below1 != 125 && below1 != 94 && below1 != 87 && below2 != 125 && below2 != 94
                            && below2 != 87 && below2 != 80 && below2 != 80) {
                        scrollX += stepSize;
                    }
                } else {
                    byte near = heroTile(0, 1);
                    byte below1 = heroTile(1, 1);
                    if (near != 87 && near != 125 && near != 94 && near != 80 && below1 != 87 && below1 != 125 && below1 != 94 && below1 != 80
                            || scrollX % 16 == 0) {
                        scrollX -= stepSize;
                    }
                }
            }
        }
        return mayFall;
    }

    /**
     * Closing letterbox: black bars grow 6 px per frame from top and bottom, so at frameCounter 18
     * (108 px each) they overlap and the 208 px screen is black.
     */
    public void drawLetterbox() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, frameCounter * 6);
        graphics.fillRect(0, 208 - frameCounter * 6, 176, frameCounter * 6);
    }

    /**
     * Tests the thrown shot of enemy index against tiles and the hero; paint calls it for type 2
     * enemies that are throwing. The shot column is (posX + shotX) / 16, plus 2 when lastDir is 1.
     * A solid tile one row and column lower in index stops the shot: shotLanded is set, and
     * stateTimer becomes -1 on the first landing only. If the shot row equals heroRow or heroRow -
     * 1 and the column equals heroCol or heroCol - 1, the hero loses one health point and blinks
     * for 10 frames.
     */
    private final void checkEnemyHit(int index) {
        if (enemies[index].shotStep > 0) {
            boolean sameRow = false;
            int col = (enemies[index].posX + enemies[index].shotX) / 16;
            if (enemies[index].lastDir == 1) {
                col += 2;
            }
            int row = (enemies[index].posY + enemies[index].shotY) / 16;
            if (row == heroRow || row == heroRow - 1) {
                sameRow = true;
            }
            byte tile = tileAt(row - 1, col - 1);
            if (tile == 87 || tile == 94 || tile == 125) {
                if (!enemies[index].shotLanded) {
                    enemies[index].stateTimer = -1;
                }
                enemies[index].shotLanded = true;
            }
            if (sameRow && (heroCol == col || heroCol - 1 == col)) {
                hurtFlash = 10;
                health--;
                if (!enemies[index].shotLanded) {
                    enemies[index].stateTimer = -1;
                }
                enemies[index].shotLanded = true;
                onHealthChange();
                if (health <= 0) {
                    loseLife();
                }
            }
        }
    }

    /**
     * Checks the close-range attacks of type 0 and type 1 enemies against walls and the hero. The
     * attack column moves 4 px per attackPhase in lastDir's direction: posX 160, lastDir -1 and
     * phase 5 give (160 - 20) / 16 = 8. An enemy in the hero's row hits only when the hero is not
     * in action 2, while an enemy row one below heroRow always counts. Type 0 stops attacking
     * after a hit; type 1 has several shots 8 px apart, each cleared on its own hit.
     */
    private final void updateEnemies() {
        for (byte k = 0; k < enemies.length; k++) {
            if (enemies[k].type == 0 && enemies[k].attacking) {
                boolean sameRow = false;
                int col = (enemies[k].posX + enemies[k].lastDir * enemies[k].attackPhase * 4) / 16;
                if (enemies[k].lastDir == 1) {
                    col += 2;
                }
                int row = enemies[k].posY / 16;
                if (row == heroRow && playerAction != 2) {
                    sameRow = true;
                } else if (row == heroRow + 1) {
                    sameRow = true;
                }
                byte tile = tileAt(row - 1, col - 1);
                if (tile == 87 || tile == 94 || tile == 125) {
                    enemies[k].attacking = false;
                }
                if (sameRow && (heroCol == col || heroCol + 1 == col)) {
                    hurtFlash = 10;
                    health--;
                    enemies[k].attacking = false;
                    onHealthChange();
                    if (health <= 0) {
                        loseLife();
                    }
                }
            }
            if (enemies[k].type == 1 && enemies[k].attacking) {
                for (int shot = 0; shot < enemies[k].triggered.length; shot++) {
                    if (enemies[k].triggered[shot]) {
                        boolean sameRow = false;
                        int col = (enemies[k].posX + enemies[k].lastDir * enemies[k].attackPhase * 4 + shot * 8) / 16;
                        if (enemies[k].lastDir == 1) {
                            col += 2;
                        }
                        int row = enemies[k].posY / 16;
                        if (row == heroRow && playerAction != 2) {
                            sameRow = true;
                        } else if (row == heroRow + 1) {
                            sameRow = true;
                        }
                        byte tile = tileAt(row - 1, col - 1);
                        if (tile == 87 || tile == 94 || tile == 125) {
                            enemies[k].attacking = false;
                        }
                        if (sameRow && (heroCol == col || heroCol + 1 == col)) {
                            hurtFlash = 10;
                            health--;
                            enemies[k].triggered[shot] = false;
                            onHealthChange();
                            if (health <= 0) {
                                loseLife();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads an image container: a count, then for each entry an int length and that many bytes.
     * Every entry is read so the stream stays in step, but only entries from to to - 1 are
     * decoded, into a fresh array of to - from slots; e.g. (10, 11) yields one image, sheet entry
     * 10. Slots for entries the file lacks stay null, and any Throwable, including running out of
     * memory, is swallowed, so callers may get null or a partly filled array.
     */
    private final Image[] loadImageSheet(String path, int from, int to) {
        Image[] images = null;
        try {
            try {
                InputStream in = path.getClass().getResourceAsStream(path);
                DataInputStream data = new DataInputStream(in);
                int count = data.readInt();
                images = new Image[to - from];
                for (int k = 0; k < count; k++) {
                    int size = data.readInt();
                    byte[] bytes = new byte[size];
                    int offset = 0;
                    int read;
                    do {
                        read = data.read(bytes, offset, size - offset);
                        offset += read;
                    } while (read != -1 && offset < size);
                    if (k >= from && k < to) {
                        images[k - from] = Image.createImage(bytes, 0, bytes.length);
                    }
                }
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("error in crearing Image " + path);
            }
        } catch (Throwable e) {}
        Runtime.getRuntime().gc();
        return images;
    }

    /**
     * Rebuilds tileMap for the current level and part: base tiles from loadTiles, then object
     * records from loadMap, then, if the part has a snapshot, its saved item and gate tiles. The
     * map holds 26 rows x 64 columns x 3 layers = 4992 bytes, one byte per cell and layer.
     */
    private final void loadLevelTiles() {
        tileMap = null;
        tileMap = new byte[4992];
        savedTile = 0;
        trainTick = 0;
        // Night columns come from 19 strips of the source map: three 2-wide strips from column 57,
        // thirteen 4-wide from column 59, then three more 2-wide, 6 + 52 + 6 = 64 columns. Day
        // uses columns 0-56 followed by columns 0-6 again, 57 + 7 = 64.
        byte[] nightColumns = {57, 57, 57, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 59, 57, 57, 57};
        byte[] nightWidths = {2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2};
        if (level > 2) {
            weaponUnlocked = true;
        }
        // Each level owns three consecutive map sections: (level - 1) * 3 for day west, plus 1 for
        // day east, plus 2 for night; level 6 has only section 15, for day west.
        switch (level) {
            case 1:
                if (!darkMode && !eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 0);
                    break;
                }
                if (!darkMode && eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 1);
                    break;
                }
                loadTiles(nightColumns, nightWidths);
                loadMap("/allObjects.cf", 2);
                break;
            case 2:
                if (!darkMode && !eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 3);
                    break;
                }
                if (!darkMode && eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 4);
                    break;
                }
                loadTiles(nightColumns, nightWidths);
                loadMap("/allObjects.cf", 5);
                break;
            case 3:
                if (!darkMode && !eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 6);
                    break;
                }
                if (!darkMode && eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 7);
                    break;
                }
                loadTiles(nightColumns, nightWidths);
                loadMap("/allObjects.cf", 8);
                break;
            case 4:
                if (!darkMode && !eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 9);
                    break;
                }
                if (!darkMode && eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 10);
                    break;
                }
                loadTiles(nightColumns, nightWidths);
                loadMap("/allObjects.cf", 11);
                break;
            case 5:
                if (!darkMode && !eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 12);
                    break;
                }
                if (!darkMode && eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 13);
                    break;
                }
                loadTiles(nightColumns, nightWidths);
                loadMap("/allObjects.cf", 14);
                break;
            case 6:
                if (!darkMode && !eastPart) {
                    loadTiles(new byte[]{0, 0}, new byte[]{57, 7});
                    loadMap("/allObjects.cf", 15);
                }
                break;
            default:
                break;
        }
        // Saved entries are triples: tile value, index high byte, index low byte.
        if (!darkMode && daySaved && !eastPart) {
            // Decoding mirrors saveState: the high byte is shifted up and masked to 16 bits and
            // the low byte masked to 8, so bytes 0x12 and 0x34 give index 4660. A null snapshot
            // falls through, and the map keeps only what loadMap wrote.
            byte[] saved = SaveData.readDayTiles();
            if (saved != null) {
                for (int k = 0; k < saved.length; k += 3) {
                    int low = 0xff & saved[k + 2];
                    int index = (0xffff & saved[k + 1] << 8) + low;
                    tileMap[index] = saved[k];
                }
                return;
            }
        } else if (!darkMode && eastSaved && eastPart) {
            byte[] saved = SaveData.readEastTiles();
            if (saved != null) {
                for (int k = 0; k < saved.length; k += 3) {
                    int low = 0xff & saved[k + 2];
                    int index = (0xffff & saved[k + 1] << 8) + low;
                    tileMap[index] = saved[k];
                }
                return;
            }
        } else if (darkMode && nightSaved) {
            byte[] saved = SaveData.readNightTiles();
            if (saved != null) {
                for (int k = 0; k < saved.length; k += 3) {
                    int low = 0xff & saved[k + 2];
                    int index = (0xffff & saved[k + 1] << 8) + low;
                    tileMap[index] = saved[k];
                }
                return;
            }
        }
    }

    /**
     * Reads the sound container with the same length-prefixed layout as loadImageSheet and builds
     * one Sound per entry, passing format code 1 for the first four entries and 5 for the rest.
     * Errors are printed or swallowed and may leave null slots or a null array.
     */
    private final Sound[] loadSounds(String path) {
        Sound[] result = null;
        try {
            try {
                InputStream in = path.getClass().getResourceAsStream(path);
                DataInputStream data = new DataInputStream(in);
                int count = data.readInt();
                result = new Sound[count];
                for (int k = 0; k < count; k++) {
                    int size = data.readInt();
                    byte[] bytes = new byte[size];
                    int offset = 0;
                    int read;
                    do {
                        read = data.read(bytes, offset, size - offset);
                        offset += read;
                    } while (read != -1 && offset < size);
                    result[k] = new Sound(bytes, k < 4 ? 1 : 5);
                }
                data.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("error in creating sound " + path);
            }
        } catch (Throwable e) {}
        Runtime.getRuntime().gc();
        return result;
    }

    /**
     * Decodes the base tile map into a full 64-column buffer and copies selected column strips
     * into tileMap, which must already be allocated. The first two bytes give the stored row and
     * column counts; cells outside them are read but dropped. Values stream cell by cell along
     * each row, and a cell's values fill layer slots 0, 1, 2 in order.
     */
    public void loadTiles(byte[] columns, byte[] widths) {
        byte[] full = new byte[4992];
        try {
            InputStream in = getClass().getResourceAsStream("/allTiles.cf");
            int rows = in.read();
            int cols = in.read();
            int row = 0;
            int col = 0;
            int count = 0;
            byte[] cell = new byte[16];
            while (row != 26) {
                boolean lastInCell = false;
                byte value = (byte) in.read();
                // A negative byte marks the last value of a cell.
                if (value < 0) {
                    // Subtracting 128 from the negative byte wraps to its low seven bits: the byte
                    // 0x85 reads as -123, and -123 - 128 = -251 narrows to 5.
                    value -= 128;
                    lastInCell = true;
                }
                cell[count] = value;
                count++;
                if (lastInCell) {
                    if (row >= 0 && row < rows && col >= 0 && col < cols) {
                        for (int k = 0; k < count; k++) {
                            // At night nonzero values drop by 24, so a stored 25 becomes 1 and
                            // draws bgImages[0], which at night holds background sheet entry 24.
                            if (!darkMode) {
                                full[row * 64 * 3 + col * 3 + k] = cell[k];
                            } else if (cell[k] != 0) {
                                full[row * 64 * 3 + col * 3 + k] = (byte) (cell[k] - 24);
                            }
                        }
                    }
                    col++;
                    count = 0;
                }
                // Reading stops once 26 rows of 64 cells are done.
                if (col == 64) {
                    col = 0;
                    row++;
                }
            }
            in.close();
            int target = 0;
            // Each strip (columns[k], widths[k]) is copied for all 26 rows and placed right after
            // the previous strip, three bytes per column, so target advances by width * 3.
            for (int k = 0; k < widths.length; k++) {
                byte start = columns[k];
                byte width = widths[k];
                for (int r = 0; r < 26; r++) {
                    int dest = r * 64 * 3 + target;
                    for (int src = start * 3; src < width * 3 + start * 3; src++) {
                        tileMap[dest] = full[src + r * 64 * 3];
                        dest++;
                    }
                }
                target += width * 3;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Costs one life. At zero lives the run ends in state 7: coins add 25 points each, and this
     * level's score is stored as the total minus earlier levels, e.g. a total of 300 with 200
     * earned before gives 100. Otherwise state 14 restarts the current part.
     */
    private final void loseLife() {
        lives--;
        if (lives <= 0) {
            hasSave = false;
            menuIndex = 0;
            nextState = 3;
            frameCounter = 0;
            state = 7;
            playSound(1);
            totalScore += coins * 25;
            levelScores[level - 1] = totalScore - earlierLevelScores();
        } else {
            nextState = 3;
            frameCounter = 0;
            state = 14;
        }
    }

    /**
     * Sum of the stored scores of the levels before the current one; 0 on level 1.
     */
    private static int earlierLevelScores() {
        int sum = 0;
        for (int k = 0; k < level - 1; k++) {
            sum += levelScores[k];
        }
        return sum;
    }

    /**
     * Day background: a flat fill, then two backdrop images each drawn twice, at x 0 and 88, in
     * bands starting at y 0 and 56.
     */
    private void drawSky() {
        graphics.setColor(173, 182, 198);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(bgImagesB[0], 0, 0, 20);
        graphics.drawImage(bgImagesB[0], 88, 0, 20);
        graphics.drawImage(bgImagesB[1], 0, 56, 20);
        graphics.drawImage(bgImagesB[1], 88, 56, 20);
    }

    /**
     * Draws lives, coins, the health pips and, during night play, a countdown.
     */
    private final void drawHud(Graphics g) {
        byte x = 2;
        g.setFont(fontMedium);
        // Lives and coins use one glyph per drawDigit call; coins from 10 to 99 draw two digits 7
        // px apart, and 0 or 100 and above draw nothing.
        if (lives > 0) {
            g.drawImage(objectImages[18], x, 2, 20);
            drawDigit(lives, x + 11, 10);
            x += 18;
            if (lives > 9) {
                x += 7;
            }
        }
        if (coins > 0 && coins < 100) {
            if (coins < 10) {
                g.drawImage(hudIcons[0], x, 2, 20);
                drawDigit(coins, x + 11, 10);
            } else {
                g.drawImage(hudIcons[0], x, 2, 20);
                drawDigit(coins / 10, x + 11, 10);
                drawDigit(coins % 10, x + 7 + 11, 10);
            }
        }
        g.drawImage(iconImages[0], 3, 197, 20);
        byte pipX = 45;
        // One pip per health point, 9 px apart from x 45, anchored by its bottom-left corner at y
        // 206.
        for (byte k = 0; k < health; k++) {
            g.drawImage(hudIcons[1], pipX, 206, 36);
            pipX += 9;
        }
        // The countdown restarts every 250 frames, in step with paint's timed event: (frameCounter
        // % 250) * frameDelay / 1000 seconds have passed, so at 80 ms frame 125 shows 20 - 10 = 10
        // and frame 249 shows 1.
        if (darkMode && state == 3) {
            int secondsLeft = 20 - frameCounter % 250 * frameDelay / 1000;
            g.drawImage(objectImages[39], 76, 0, 20);
            drawDigit(0, 140, 7);
            g.setColor(16762624);
            g.fillRect(148, 9, 1, 1);
            g.fillRect(148, 14, 1, 1);
            int tens = secondsLeft / 10;
            int ones = secondsLeft % 10;
            drawDigit(tens, 150, 7);
            drawDigit(ones, 157, 7);
        }
    }

    /**
     * Level result lines: title, kills, coins, time bonus and total, centred at x 88 with an
     * outline.
     */
    private void drawResultStats(Graphics g) {
        g.setFont(fontLarge);
        drawText(g, texts[17], 51, 15, 16762632, 0, true, 20, true);
        g.setFont(fontBold);
        drawText(g, texts[18] + " " + kills, 88, 48, 16777215, 0, true, 18, true);
        drawText(g, texts[19] + " " + coins, 88, 72, 16777215, 0, true, 18, true);
        drawText(g, texts[20] + " " + timeDue, 88, 98, 16777215, 0, true, 18, true);
        drawText(g, texts[21] + " " + totalScore, 88, 120, 16777215, 0, true, 18, true);
    }

    /**
     * Lists each finished level's score, 25 px apart, and their sum. It recomputes totalScore from
     * levelScores on every call, so the score stored at the end of the summary is this sum;
     * finished picks the heading.
     */
    private void drawLevelSummary(Graphics g, boolean finished) {
        g.setFont(fontLarge);
        if (finished) {
            g.setFont(fontLarge);
            drawText(g, texts[22], 88, 12, 16762632, 0, true, 18, true);
        } else {
            drawText(g, texts[23], 88, 8, 16762632, 0, true, 18, true);
        }
        g.setFont(fontBold);
        totalScore = 0;
        for (int k = 0; k < level; k++) {
            drawText(g, texts[24] + " " + (k + 1) + ": " + levelScores[k], 88, 40 + k * 25, 16777215, 0, true, 18, true);
            totalScore += levelScores[k];
        }
        drawText(g, texts[25] + " " + totalScore, 88, 40 + level * 25, 16777215, 0, true, 18, true);
    }

    /**
     * Help page: eight lines from menuTexts 22 to 29, 20 px apart on black, and a button label
     * from menuTexts 30.
     */
    private void drawHelpScreen(Graphics g) {
        g.setFont(fontLarge);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        for (int k = 0; k < 8; k++) {
            drawText(g, menuTexts[k + 22], 88, 20 + k * 20, 16773888, 0, false, 18, true);
        }
        g.setColor(16773888);
        g.fillRoundRect(0, 193, 73, 16, 2, 2);
        drawText(g, menuTexts[30], 6, 195, 0, 0, false, 20, true);
    }

    /**
     * Draws one layer of the visible tiles and advances tile animation and falling blocks as it
     * goes. The window spans one tile beyond each screen edge, columns firstCol - 1 to firstCol +
     * 11 and rows firstRow - 1 to firstRow + 13, covering 176 x 208 px at any sub-tile scroll.
     * Values 1 to bgImages.length draw background images; values above 80 are objects drawn from
     * objectImages[value - 81], with 125 using image 13 plus markerImage.
     */
    public void drawTiles(Graphics g, int tileLayer) {
        int firstRow = -scrollY / 16;
        int firstCol = -scrollX / 16;
        try {
            for (int col = firstCol - 1; col < firstCol + 11 + 1; col++) {
                for (int row = firstRow - 1; row < firstRow + 13 + 1; row++) {
                    if (row >= 0 && col >= 0 && row < 26 && col < 64) {
                        int index = row * 64 * 3 + col * 3 + tileLayer;
                        if (tileMap[index] != 0 && tileMap[index] <= bgImages.length) {
                            g.drawImage(bgImages[tileMap[index] - 1], col * 16 + scrollX, row * 16 + scrollY, 20);
                        } else if (tileMap[index] > 80) {
                            if (tileMap[index] != 87 && tileMap[index] != 125 && tileMap[index] != 94) {
                                // Animated tiles alternate between two frames.
                                if (tileMap[index] == 92) {
                                    // The swap happens on every draw, so tiles 92 and 93 change
                                    // frame once per frame.
                                    tileMap[index] = 93;
                                } else if (tileMap[index] == 93) {
                                    tileMap[index] = 92;
                                }
                            } else if (row < blockRows && tileMap[index + 192] == 0) {
                                // Unsupported blocks drop one row.
                                tileMap[index + 192] = tileMap[index];
                                // Rows are visited top-down within each column, so the moved block
                                // is met again on the next row and keeps dropping in the same pass
                                // until it rests or reaches row blockRows.
                                tileMap[index] = 0;
                            }
                            if (tileMap[index] == 125) {
                                g.drawImage(objectImages[13], col * 16 + scrollX, row * 16 + scrollY, 20);
                                g.drawImage(markerImage, col * 16 + scrollX + 5, row * 16 + scrollY + 3, 20);
                            } else if (tileMap[index] != 0) {
                                g.drawImage(objectImages[tileMap[index] - 81], col * 16 + scrollX, row * 16 + scrollY, 20);
                            }
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the current menu page and handles its input in the same call; keyState is cleared at
     * the end, so each press acts on one frame only. Menu images and texts load lazily, and the
     * loader drops them again.
     */
    private final void drawMenu(Graphics g) {
        if (menuImages == null) {
            menuImages = loadImageSheet("/images_menu.cf", 0, 10);
        }
        if (menuTexts == null) {
            menuTexts = loadTexts("/menu.cf");
        }
        // A stored unlock count of 0 still shows one level.
        if (unlockedLevels < 1) {
            try {
                unlockedLevels = SaveData.readUnlockedLevels();
                if (unlockedLevels == 0) {
                    unlockedLevels = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            g.setFont(fontMedium);
            g.setColor(214, 207, 189);
            g.fillRect(0, 0, 176, 79);
            g.drawImage(menuImages[0], 0, 79, 20);
            // Bars are drawn for 8 rows on the main page, 1 on settings and one per unlocked level
            // on level select; the highlight bar then covers row menuIndex.
            if (menuState == 0) {
                for (int k = 0; k < 8; k++) {
                    g.setColor(16775143);
                    g.fillRect(22, 10 + k * 20, 144, 1);
                    g.setColor(14077885);
                    g.fillRect(22, 11 + k * 20, 144, 14);
                    g.setColor(9210475);
                    g.fillRect(22, 25 + k * 20, 144, 1);
                }
                maxMenuIndex = 7;
            } else if (menuState == 1) {
                g.setColor(14077885);
                for (int k = 0; k < 1; k++) {
                    g.setColor(16775143);
                    g.fillRect(22, 10 + k * 20, 144, 1);
                    g.setColor(14077885);
                    g.fillRect(22, 11 + k * 20, 144, 14);
                    g.setColor(9210475);
                    g.fillRect(22, 25 + k * 20, 144, 1);
                }
                maxMenuIndex = 0;
            } else if (menuState == 5) {
                g.setColor(14077885);
                for (int k = 0; k < unlockedLevels; k++) {
                    g.setColor(16775143);
                    g.fillRect(22, 10 + k * 20, 144, 1);
                    g.setColor(14077885);
                    g.fillRect(22, 11 + k * 20, 144, 14);
                    g.setColor(9210475);
                    g.fillRect(22, 25 + k * 20, 144, 1);
                }
                maxMenuIndex = unlockedLevels - 1;
            }
            g.setColor(16773888);
            if (menuState == 0) {
                g.fillRect(22, 10 + menuIndex * 20, 145, 15);
            } else if (menuState == 5 || menuState == 1) {
                g.fillRect(22, 10 + menuIndex * 20, 145, 15);
            }
            switch (menuState) {
                case 0:
                    // Up and down wrap: up from row 0 goes to maxMenuIndex, down from maxMenuIndex
                    // goes to 0.
                    if ((keyState & 0x4008) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = maxMenuIndex;
                        }
                    } else if ((keyState & 0x8200) != 0) {
                        if (menuIndex < maxMenuIndex) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else if ((keyState & 0x840) != 0) {
                        // Selection is the 0x840 mask, set by codes -5, -6 or KEY_NUM5.
                        switch (menuIndex) {
                            case 0:
                                // New game: a running game is reset to level 1 first; either way
                                // the help screen (state 16) runs before loading.
                                if (hasSave) {
                                    level = 1;
                                    lives = 0;
                                    resetLevel();
                                    resetGame();
                                    frameCounter = 0;
                                }
                                state = 16;
                                keyState = 0;
                                break;
                            case 1:
                                // With a game in progress, row 1 resumes it when coming from play
                                // (nextState 3) by reloading through state 2 straight into play;
                                // otherwise it starts level 1 through the help screen. Without a
                                // game it starts the demo.
                                if (hasSave) {
                                    if (nextState != 3) {
                                        state = 16;
                                        keyState = 0;
                                        frameCounter = 0;
                                        level = 1;
                                        break;
                                    }
                                    state = 2;
                                    frameCounter = 0;
                                    nextState = 8;
                                    break;
                                }
                                // Level 6 is the self-running demo.
                                replayIndex = 0;
                                level = 6;
                                resetGame();
                                state = 2;
                                frameCounter = 0;
                                nextState = 8;
                                break;
                            case 2:
                                menuState = 5;
                                break;
                            case 3:
                                menuState = 1;
                                break;
                            case 4:
                                menuState = 2;
                                break;
                            case 5:
                                menuState = 4;
                                break;
                            case 6:
                                menuState = 3;
                                break;
                            case 7:
                                // Row 7 exits through the MIDlet's destroyApp.
                                Superoo_Street_Fight.instance.destroyApp(true);
                                break;
                            default:
                                break;
                        }
                        // menuIndex returns to 0 for the new page; leaving a sub-page sets it back
                        // to the row that opened it.
                        keyState = 0;
                        menuIndex = 0;
                    }
                    g.drawImage(menuImages[1], 5, 12, 20);
                    for (byte k = 1; k < 8; k++) {
                        g.drawImage(menuImages[k], 5, 12 + k * 20, 20);
                    }
                    g.setFont(fontBold);
                    drawText(g, menuTexts[0], 26, 13, 0, 0, false, 20, true);
                    // Row 1's label depends on hasSave; rows 2 to 7 use menuTexts 1 to 6.
                    for (int k = 1; k < 8; k++) {
                        if (hasSave && k == 1) {
                            drawText(g, menuTexts[16], 26, 13 + 20 * k, 0, 0, false, 20, true);
                        } else if (k == 1) {
                            drawText(g, menuTexts[17], 26, 13 + 20 * k, 0, 0, false, 20, true);
                        } else {
                            drawText(g, menuTexts[k - 1], 26, 13 + 20 * k, 0, 0, false, 20, true);
                        }
                    }
                    g.setColor(16773120);
                    g.fillRoundRect(1, 193, 42, 15, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[15], 5, 196, 20);
                    g.drawRoundRect(1, 193, 42, 15, 2, 2);
                    break;
                case 1:
                    if ((keyState & 0x4008) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = maxMenuIndex;
                        }
                    } else if ((keyState & 0x8200) != 0) {
                        if (menuIndex < maxMenuIndex) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else if ((keyState & 0x840) != 0) {
                        switch (menuIndex) {
                            case 0:
                                // Only row 0 is drawn and selectable here (maxMenuIndex 0), and it
                                // toggles sound and stores the setting.
                                if (soundOn) {
                                    soundOn = false;
                                } else {
                                    soundOn = true;
                                }
                                SaveData.saveSound(soundOn);
                                break;
                            case 1:
                                if (vibrationOn) {
                                    vibrationOn = false;
                                } else {
                                    vibrationOn = true;
                                }
                                SaveData.saveVibration(vibrationOn);
                                break;
                            default:
                                break;
                        }
                    } else if ((keyState & 0x1000) != 0) {
                        menuState = 0;
                        menuIndex = 3;
                    }
                    for (int k = 8; k < 9; k++) {
                        g.drawImage(menuImages[k], 5, 12 + (k - 8) * 20, 20);
                    }
                    g.setFont(fontBold);
                    drawText(g, soundOn ? menuTexts[7] : menuTexts[8], 26, 13, 0, 0, false, 20, true);
                    g.setColor(16773120);
                    g.fillRoundRect(1, 193, 42, 15, 2, 2);
                    g.fillRoundRect(133, 193, 38, 15, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[15], 5, 195, 20);
                    g.drawString(menuTexts[14], 140, 195, 20);
                    g.drawRoundRect(1, 193, 42, 15, 2, 2);
                    g.drawRoundRect(133, 193, 38, 15, 2, 2);
                    break;
                case 2:
                    // 0x800 clears the stored high scores and reloads them before returning to the
                    // main page.
                    if ((keyState & 0x800) != 0) {
                        SaveData.resetScores();
                        SaveData.highScores = SaveData.readHighScores();
                        menuState = 0;
                        menuIndex = 4;
                    } else if ((keyState & 0x1000) != 0) {
                        menuState = 0;
                        menuIndex = 4;
                    }
                    g.setFont(fontLarge);
                    g.setColor(0);
                    g.drawString(menuTexts[3], 54, 3, 20);
                    g.setFont(fontBold);
                    // One ranked line per stored high score, 20 px apart.
                    for (byte k = 0; k < SaveData.highScores.length; k++) {
                        g.setColor(0);
                        g.drawString("" + (k + 1) + ".", 5, 30 + k * 20, 20);
                        drawText(g, "" + SaveData.highScores[k], 22, 30 + k * 20, 16773120, 0, false, 20, false);
                    }
                    g.setColor(0);
                    g.drawString(menuTexts[11], 70, 158, 20);
                    g.setColor(16773120);
                    g.fillRoundRect(1, 195, 32, 14, 8, 8);
                    g.fillRoundRect(140, 195, 32, 14, 8, 7);
                    g.setColor(0);
                    g.drawString(menuTexts[12], 9, 197, 20);
                    g.drawString(menuTexts[13], 151, 197, 20);
                    g.drawRoundRect(1, 195, 32, 14, 8, 8);
                    g.drawRoundRect(140, 195, 32, 14, 8, 7);
                    break;
                case 3:
                    if ((keyState & 0x1000) != 0) {
                        menuState = 0;
                        menuIndex = 6;
                    }
                    g.setFont(fontLarge);
                    for (byte k = 18; k < 22; k++) {
                        drawText(g, menuTexts[k], 88, 10 + 16 * (k - 16), 0, 0, false, 18, true);
                    }
                    g.setFont(fontBold);
                    g.setColor(16773120);
                    g.fillRoundRect(133, 193, 38, 15, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[14], 140, 195, 20);
                    g.drawRoundRect(133, 193, 38, 15, 2, 2);
                    break;
                case 4:
                    if ((keyState & 0x4008) != 0) {
                        // Page 4 scrolls text: up raises menuIndex toward 0, down lowers it to
                        // -(menuTexts.length - 56); with 70 texts the limit is -14.
                        if (menuIndex < 0) {
                            menuIndex++;
                        }
                    } else if ((keyState & 0x8200) != 0 && menuIndex > -(menuTexts.length - 39 - 2 - 15)) {
                        menuIndex--;
                    } else if ((keyState & 0x1000) != 0) {
                        menuState = 0;
                        menuIndex = 5;
                    }
                    drawText(g, menuTexts[40], 88, 1, 0, 0, false, 18, true);
                    // Lines from menuTexts 41 on sit 12 px apart and shift 12 px per menuIndex
                    // step; the clip keeps them between y 17 and 185, below the heading.
                    g.setClip(0, 17, 176, 168);
                    for (byte k = 41; k < menuTexts.length; k++) {
                        drawText(g, menuTexts[k], 1, -19 + (menuIndex * 12 + 12 * (k - 39)), 0, 0, false, 20, true);
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setFont(fontBold);
                    g.setColor(16773120);
                    g.fillRoundRect(133, 193, 38, 15, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[14], 140, 195, 20);
                    g.drawRoundRect(133, 193, 38, 15, 2, 2);
                    break;
                case 5:
                    if ((keyState & 0x4008) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = maxMenuIndex;
                        }
                    } else if ((keyState & 0x8200) != 0) {
                        if (menuIndex < maxMenuIndex) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else if ((keyState & 0x1000) != 0) {
                        menuState = 0;
                        menuIndex = 2;
                    } else if ((keyState & 0x840) != 0) {
                        // Choosing a level resets the game for it and sends paint to the loader;
                        // the extra resetLevel for nextState 3 rewinds a level left from play, and
                        // lives is set to 3 afterwards in both cases.
                        if (SaveData.readUnlockedLevels() == 0) {
                            level = 1;
                        } else {
                            level = (byte) (menuIndex + 1);
                        }
                        resetGame();
                        if (nextState == 3) {
                            state = 2;
                            frameCounter = 0;
                            nextState = 8;
                            lives = 0;
                            resetLevel();
                        }
                        state = 2;
                        frameCounter = 0;
                        nextState = 8;
                        menuState = 0;
                        lives = 3;
                        menuIndex = 0;
                    }
                    for (byte k = 0; k < unlockedLevels; k++) {
                        g.drawImage(menuImages[2], 5, 12 + k * 20, 20);
                    }
                    g.setFont(fontBold);
                    for (byte k = 0; k < unlockedLevels; k++) {
                        drawText(g, levelNames[k], 26, 13 + 20 * k, 0, 0, false, 20, true);
                    }
                    g.setColor(16773120);
                    g.fillRoundRect(1, 193, 42, 15, 2, 2);
                    g.fillRoundRect(133, 193, 38, 15, 2, 2);
                    g.setColor(0);
                    g.drawString(menuTexts[15], 5, 195, 20);
                    g.drawString(menuTexts[14], 140, 195, 20);
                    g.drawRoundRect(1, 193, 42, 15, 2, 2);
                    g.drawRoundRect(133, 193, 38, 15, 2, 2);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when no branch used the key.
        keyState = 0;
    }

    /**
     * Progress-map screen between levels. For frameCounter up to 23 it only closes the letterbox;
     * after that it frees hero and background images, loads four menu images once, and shows each
     * level name beside a marker, past levels in one text colour and the current one in another.
     */
    private final void drawNextLevelScreen(Graphics g) {
        // Six (x, y) marker positions, one per spot on the map.
        int[] markers = {8, 82, 30, 96, 14, 110, 36, 124, 20, 138, 40, 152};
        int half = 23;
        if (frameCounter * 6 <= 138) {
            g.setColor(0);
            g.fillRect(0, 0, 176, frameCounter * 6);
            g.fillRect(0, 208 - frameCounter * 6, 176, frameCounter * 6);
        } else {
            if (nextLevelImages == null) {
                try {
                    heroImages = null;
                    bgImages = null;
                    bgImagesB = null;
                    nextLevelImages = new Image[4];
                    nextLevelImages[0] = loadImageSheet("/images_menu.cf", 0, 1)[0];
                    nextLevelImages[1] = loadImageSheet("/images_menu.cf", 10, 11)[0];
                    nextLevelImages[2] = loadImageSheet("/images_menu.cf", 11, 12)[0];
                    nextLevelImages[3] = loadImageSheet("/images_menu.cf", 2, 3)[0];
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("error in loadinf next level e = " + e.toString());
                }
            }
            g.setColor(214, 207, 189);
            g.fillRect(0, 0, 176, 79);
            g.drawImage(nextLevelImages[0], 0, 79, 20);
            g.drawImage(nextLevelImages[1], 12, 9, 20);
            g.drawImage(nextLevelImages[2], 0, 153, 20);
            g.setFont(fontMedium);
            int extra = 0;
            // At night the highlighted marker and name are those at index level, one past the
            // current level, and extra makes the current level count among the finished ones.
            if (level != 6) {
                if (darkMode) {
                    extra = 1;
                    int x = markers[level * 2];
                    int y = markers[level * 2 + 1];
                    g.drawImage(nextLevelImages[3], x, y, 20);
                    drawText(g, levelNames[level], x + 20, y + 3, 16773120, 0, true, 20, false);
                } else {
                    int x = markers[(level - 1) * 2];
                    int y = markers[(level - 1) * 2 + 1];
                    g.drawImage(nextLevelImages[3], x, y, 20);
                    drawText(g, levelNames[level - 1], x + 20, y + 3, 16773120, 0, true, 20, false);
                }
                for (int k = 0; k < level - 1 + extra; k++) {
                    int x = markers[k * 2];
                    int y = markers[k * 2 + 1];
                    g.drawImage(nextLevelImages[3], x, y, 20);
                    drawText(g, levelNames[k], x + 20, y + 3, 13946297, 0, true, 20, false);
                }
                g.setColor(0);
                // Reopening bars: frameCounter - (frameCounter - 23) * 2 equals 46 - frameCounter,
                // so bars are 132 px at frame 24 and gone at 46.
                g.fillRect(0, 0, 176, (frameCounter - (frameCounter - half) * 2) * 6);
                g.fillRect(0, 208 - (frameCounter - (frameCounter - half) * 2) * 6, 176, (frameCounter - (frameCounter - half) * 2) * 6);
                return;
            }
        }
    }

    /**
     * Draws one digit from the horizontal digits strip: clips to a 7 x 10 window and shifts the
     * strip left by digit * 7, e.g. digit 3 at x 50 draws the strip at x 29, then resets the clip
     * to the full screen. It uses the static graphics, so it only works during paint.
     */
    public static void drawDigit(int digit, int x, int y) {
        graphics.setClip(x, y, 7, 10);
        graphics.drawImage(digitsImage, x - digit * 7, y, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws text with a one-pixel outline. anchor 18 centres on x by half the string width, 20
     * keeps x as the left edge, and every string is then drawn top-left anchored. outlineTop draws
     * the five offsets on the top row and right column, noOutlineBottom false draws the three on
     * the left and bottom, and both together cover all eight neighbours. The main colour is drawn
     * last so it sits over the outline.
     */
    public final void drawText(Graphics g, String s, int x, int y, int color, int outlineColor, boolean outlineTop, int anchor, boolean noOutlineBottom) {
        int shift = 0;
        if (anchor == 20) {
            shift = 0;
        } else if (anchor == 18) {
            shift = g.getFont().stringWidth(s) / 2;
        }
        g.setColor(outlineColor);
        if (outlineTop) {
            g.drawString(s, x - 1 - shift, y - 1, 20);
            g.drawString(s, x + 1 - shift, y - 1, 20);
            g.drawString(s, x + 1 - shift, y, 20);
            g.drawString(s, x + 1 - shift, y + 1, 20);
            g.drawString(s, x - shift, y - 1, 20);
        }
        if (!noOutlineBottom) {
            g.drawString(s, x - 1 - shift, y, 20);
            g.drawString(s, x - 1 - shift, y + 1, 20);
            g.drawString(s, x - shift, y + 1, 20);
        }
        g.setColor(color);
        g.drawString(s, x - shift, y, 20);
    }

    /**
     * Day/night switch over 46 frames. Frames 1 to 23 close the letterbox, with a message on frame
     * 23 chosen by the mode being left. Frame 24 saves the part being left (unless nextState is
     * 4), flips dayOrNight and reloads images, scroll and tiles for the new mode. The following
     * frames draw the new map under reopening bars, and frame 46 returns to play.
     */
    private final void drawTransition(Graphics g) {
        g.setFont(fontLarge);
        int half = 23;
        if (frameCounter * 6 <= 138) {
            g.setColor(0);
            g.fillRect(0, 0, 176, frameCounter * 6);
            g.fillRect(0, 208 - frameCounter * 6, 176, frameCounter * 6);
            // 138 / 6 = 23, so the message appears only on the last closing frame.
            if (frameCounter * 6 == 138) {
                if (dayOrNight == 0) {
                    drawText(g, texts[14], 28, 104, 16773120, 0, false, 20, false);
                } else {
                    drawText(g, texts[15], 88, 80, 16773120, 0, false, 18, false);
                    drawText(g, texts[16], 88, 110, 16773120, 0, false, 18, false);
                }
            }
        } else {
            if (frameCounter == half + 1) {
                if (nextState != 4) {
                    saveState();
                }
                // Saving happens before this flip, so saveState still writes to the snapshot of
                // the mode being left.
                dayOrNight = dayOrNight == 0 ? (byte) 1 : (byte) 0;
                try {
                    objectImages = null;
                    bgImages = null;
                    bgImagesB = null;
                    Runtime.getRuntime().gc();
                    if (dayOrNight != 0) {
                        tileMap = null;
                        bgImagesB = null;
                        heroX = heroMinX;
                        scrollX = -112;
                        scrollY = scrollBaseY = nightScrollY;
                        blockRows = 21;
                        darkMode = true;
                        trainPassing = false;
                        objectImages = loadImageSheet("/images_objects.cf", 0, 40);
                        // Night keeps only object images 0 and 6 of the first seven; indices 1 to
                        // 5 are set to null before gc.
                        for (int k = 0; k < 7; k++) {
                            if (k != 0 && k != 6) {
                                objectImages[k] = null;
                            }
                        }
                        Runtime.getRuntime().gc();
                        bgImages = loadImageSheet("/images_bg.cf", 24, 31);
                        // SaveData.loadStage runs before loadLevelTiles, the same order used by
                        // the other loading paths.
                        SaveData.loadStage();
                        loadLevelTiles();
                    } else {
                        // Back in day, a saved night places the view at the level's levelStartX;
                        // otherwise at -96.
                        if (nightSaved) {
                            scrollX = levelStartX[level - 1];
                        } else {
                            scrollX = -96;
                        }
                        scrollY = scrollBaseY = startScrollY;
                        blockRows = 22;
                        darkMode = false;
                        heroX = heroMinX;
                        objectImages = loadImageSheet("/images_objects.cf", 0, 19);
                        bgImagesB = loadImageSheet("/images_bg.cf", 31, 33);
                        bgImages = loadImageSheet("/images_bg.cf", 0, 24);
                        SaveData.loadStage();
                        loadLevelTiles();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (frameCounter >= 2 * half) {
                state = 3;
                nextState = 11;
                frameCounter = 0;
            }
            g.setColor(124, 137, 147);
            g.fillRect(0, 0, 176, 208);
            drawTiles(g, 0);
            drawTiles(g, 1);
            drawTiles(g, 2);
            g.setColor(0);
            g.fillRect(0, 0, 176, (frameCounter - (frameCounter - half) * 2) * 6);
            g.fillRect(0, 208 - (frameCounter - (frameCounter - half) * 2) * 6, 176, (frameCounter - (frameCounter - half) * 2) * 6);
        }
    }

    /**
     * Draws the night timed-event overlay; top follows the view's offset from scrollBaseY so the
     * drawing stays fixed to the map. Odd and even frames alternate two block patterns, and every
     * tenth frame adds a vertical bar.
     */
    private final void drawRoadLines(int frame) {
        int top = scrollY - scrollBaseY + 80;
        graphics.setColor(112, 112, 112);
        graphics.drawLine(0, 60 + top, 176, 60 + top);
        graphics.setColor(25, 25, 25);
        graphics.fillRect(0, 60 + top, 176, 15);
        graphics.fillRect(0, 100 + top, 176, 50);
        if (frame % 2 == 0) {
            graphics.fillRect(18, 75 + top, 30, 25);
            graphics.fillRect(83, 75 + top, 30, 25);
        } else {
            graphics.fillRect(0, 75 + top, 14, 25);
            graphics.fillRect(50, 75 + top, 30, 25);
            graphics.fillRect(114, 75 + top, 14, 25);
        }
        if (frame % 10 == 0) {
            graphics.setColor(112, 112, 112);
            graphics.fillRect(100, 62 + top, 4, 64);
        }
    }

    /**
     * Closing text page from menuTexts 31 to 38. Any key sets frameCounter to 240, which paint's
     * state 15 takes as the end of the screen in the same frame.
     */
    private void drawGameOver() {
        graphics.setFont(fontLarge);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        for (int k = 0; k < 8; k++) {
            drawText(graphics, menuTexts[k + 31], 88, 20 + k * 20, 16773888, 0, false, 18, true);
        }
        graphics.setColor(16773888);
        graphics.fillRoundRect(0, 193, 73, 16, 2, 2);
        drawText(graphics, menuTexts[30], 6, 195, 0, 0, false, 20, true);
        if (keyState != 0) {
            frameCounter = 240;
        }
    }

    /**
     * Starts the one-time loader thread and returns; paint shows a spinner until the thread sets
     * pendingLoad. The thread loads images, then tiles, then stage data, and sets floorY from the
     * first hero image's height before pendingLoad, so play never starts without floorY; a 40 px
     * image gives floorY 64.
     */
    private final void scheduleInit() {
        drawNextLevelScreen(graphics);
        initDone = true;
        new Thread(new Runnable() {
            public void run() {
                System.out.println("firstInit(); 1");
                loadStartImages();
                Runtime.getRuntime().gc();
                System.out.println("firstInit(); 2");
                loadLevelTiles();
                Runtime.getRuntime().gc();
                System.out.println("free memory before Create Enemy " + Runtime.getRuntime().freeMemory());
                SaveData.loadStage();
                Runtime.getRuntime().gc();
                floorY = 104 - heroImages[0].getHeight();
                pendingLoad = true;
            }
        }).start();
    }

    /**
     * Reads the tile at an absolute row and column on the current layer. Rows outside 0-25 read as
     * 0 (empty); the column is not checked, so callers keep it in 0-63.
     */
    private final byte tileAt(int row, int col) {
        if (row < 26 && row >= 0) {
            return tileMap[row * 64 * 3 + col * 3 + layer];
        }
        return 0;
    }

    /**
     * Reads the tile at an offset from the hero's cell on the current layer with no bounds check;
     * moveHero guards some reads below the hero with heroRow + 1 < 26 or heroRow + 2 < 26.
     */
    private final byte heroTile(int rowOffset, int colOffset) {
        return tileMap[(heroRow + rowOffset) * 64 * 3 + (heroCol + colOffset) * 3 + layer];
    }

    /**
     * Turns a key code into one bit of keyState; codes -11 and -12 end the application at once.
     * Game code tests bits in pairs, such as 0x4008 for -1 or KEY_NUM2 and 0x10080 for -4 or
     * KEY_NUM6, while -5 and KEY_NUM5 share the bit 0x40 itself. Unlisted keys give 0.
     */
    private final int keyToMask(int keyCode) {
        if (keyCode == -11 || keyCode == -12) {
            Superoo_Street_Fight.instance.destroyApp(true);
        }
        switch (keyCode) {
            case -7:
                return 4096;
            case -6:
                return 2048;
            case -5:
                return 64;
            case -4:
                return 65536;
            case -3:
                return 8192;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case KEY_POUND:
                return 33554432;
            case KEY_STAR:
                return 16777216;
            case KEY_NUM0:
                return 2;
            case KEY_NUM1:
                return 4;
            case KEY_NUM2:
                return 8;
            case KEY_NUM3:
                return 16;
            case KEY_NUM4:
                return 32;
            case KEY_NUM5:
                return 64;
            case KEY_NUM6:
                return 128;
            case KEY_NUM7:
                return 256;
            case KEY_NUM8:
                return 512;
            case KEY_NUM9:
                return 1024;
            default:
                return 0;
        }
    }

    /**
     * When the canvas is hidden during play, paint switches to the pause screen (state 0);
     * keyState is cleared so no key stays held.
     */
    protected void hideNotify() {
        if (state == 3) {
            nextState = 3;
            state = 0;
        }
        keyState = 0;
    }

    /**
     * During the demo (level 6 in play) only codes -5, -6 and -7 act, ending the demo and
     * returning to the menu with images freed; other presses are ignored so the script alone
     * drives keyState. Otherwise the new press replaces keyState, so one key is active at a time,
     * and closes any message.
     */
    public void keyPressed(int keyCode) {
        if (level == 6 && state == 3) {
            if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
                level = 1;
                resetGame();
                hasSave = false;
                state = 8;
                menuIndex = 0;
                nextState = 3;
                keyState = 0;
                heroImages = null;
                bgImages = null;
                bgImagesB = null;
                objectImages = null;
                bgImagesB = null;
            }
        } else {
            keyState = keyToMask(keyCode);
            showingText = false;
        }
    }

    /**
     * Ignored during the demo so a release cannot clear scripted input.
     */
    public void keyReleased(int keyCode) {
        if (level != 6 || state != 3) {
            releasePending = true;
        }
    }

    /**
     * Switches between the west and east halves of a day level on paint's own thread: state 12
     * enters the east half at scrollX -48, state 13 the west half at -784. saveState runs before
     * eastPart changes, so the snapshot goes to the half being left, and the reload then uses the
     * other half's snapshot if one exists.
     */
    private void enterLevel() {
        Runtime.getRuntime().gc();
        loadStarted = true;
        try {
            if (state == 12) {
                scrollX = -48;
                saveState();
                eastPart = true;
            } else {
                scrollX = -784;
                saveState();
                eastPart = false;
            }
            SaveData.loadStage();
            loadLevelTiles();
            loadFinished = true;
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Reads a string table: an int count, then one byte per character with '|' ending each entry,
     * so text after the last '|' is dropped. Bytes above 200 are moved up by 1280 into a higher
     * Unicode range, e.g. 208 becomes character 1488.
     */
    private static final String[] loadTexts(String path) {
        String[] result = null;
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            result = new String[data.readInt()];
            String current = "";
            short index = 0;
            int read;
            while ((read = data.read()) != -1) {
                if (read > 200) {
                    read += 1280;
                }
                // '|' separates the entries.
                if (read != 124) {
                    current = current + (char) read;
                    continue;
                }
                result[index] = current;
                index++;
                current = "";
            }
            data.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error in loading texts e = " + e.toString());
        }
        return result;
    }

    /**
     * Turns one frame's key mask into hero movement. The first if-chain checks tiles, enemies,
     * exits and ladders for the pressed direction and sets flags; the second applies walking,
     * jumping, climbing, attacking, throwing and layer changes, mostly by moving scrollX and
     * scrollY while the sprite stays near its screen target. Then it handles the star and pound
     * keys, the camera, falling, landing and pickups. Multi-step moves keep counters and advance
     * one step per frame with keys ignored.
     */
    private final void moveHero(int keys) {
        // Hero cell from screen position plus scroll: heroX 64 with scrollX -96 gives column 4 + 6
        // + 1 = 11; heroY 176 with scrollY -192 gives row 11 + 12 - 1 = 22.
        int rowOffset = -scrollY / 16;
        int colOffset = -scrollX / 16;
        heroCol = heroX / 16 + colOffset + 1;
        heroRow = heroY / 16 + rowOffset - 1;
        boolean mayFall = true;
        boolean climbing = false;
        boolean blocked = false;
        boolean pushing = false;
        // The sprite is drawn 8 px further right when not facing 2.
        if (facing != 2) {
            heroOffsetX = 8;
        } else {
            heroOffsetX = 0;
        }
        // Input lock: while any multi-frame move, pause, stun or the projectile runs, keys are
        // dropped and falling is held off, except that a down press is kept while the projectile
        // flies and the hero stands (action 3). While falling (action 12) with nothing else
        // running, keys are also dropped.
        if (throwStep == 0 && jumpStep == 0 && hopStep == 0 && attackStep == 0 && climbStep == 0 && !projectileActive && pauseCount == 0 && stunCount == 0) {
            if (playerAction == 12) {
                keys = 0;
            }
        } else if (!projectileActive || (keys & 0x8200) == 0 || playerAction != 3) {
            mayFall = false;
            keys = 0;
        }
        // Right press (0x10080): checks made before walking toward higher columns.
        if ((keys & 0x10080) != 0) {
            // One-off hints in level 1, each shown once through hintFlags and only on its layer.
            if (level == 1) {
                if (!darkMode) {
                    if (heroCol > 11 && hintFlags[0]) {
                        hintFlags[0] = false;
                        if (layer == 1) {
                            showMessage(new String[]{texts[13]});
                        }
                    } else if (heroCol > 21 && hintFlags[1]) {
                        hintFlags[1] = false;
                        if (layer == 2) {
                            showMessage(new String[]{texts[13]});
                        }
                    }
                } else if (heroCol > 17 && hintFlags[2]) {
                    hintFlags[2] = false;
                    if (layer == 1) {
                        showMessage(new String[]{texts[13]});
                    }
                }
            }
            // Reaching column 56 in the west day half starts loading the east half (state 12).
            if (heroCol >= 56 && !darkMode && !eastPart) {
                state = 12;
                frameCounter = 0;
            }
            // A ladder (97) or support tile diagonally below ahead keeps the hero from starting to
            // fall.
            if (heroRow + 1 < 26 && heroTile(1, 1) == 97) {
                mayFall = false;
            }
            if (heroRow + 2 < 26 && scrollY % 16 == 0) {
                byte below = heroTile(1, 1);
                if (below == 94 || below == 87 || below == 80 || below == 125 || below == 97) {
                    mayFall = false;
                }
            }
            // The cell ahead is tested only while the view is mid-tile or sliding: a solid tile
            // (87, 94, 125) is pushed, and 92, 93 or 80 block; 92 or 93 at head height turns a
            // push into a block.
            if (scrollX % 16 != 0 || cameraMoving) {
                byte ahead = heroTile(0, 1);
                byte aheadUp = heroTile(-1, 1);
                if (ahead != 87 && ahead != 94 && ahead != 125) {
                    if (ahead != 93 && ahead != 92) {
                        if (ahead == 80) {
                            blocked = true;
                        }
                    } else {
                        blocked = true;
                    }
                } else {
                    pushing = true;
                }
                if (aheadUp == 92 || aheadUp == 93) {
                    pushing = false;
                    blocked = true;
                }
                // A closed gate (112) ahead at head height blocks until levelDone and shows its
                // price from levelCosts.
                if (aheadUp == 112) {
                    if (!levelDone) {
                        showMessage(new String[]{texts[0], texts[1] + " " + levelCosts[level - 1] + " " + texts[2]});
                        blocked = true;
                    }
                } else if (heroTile(-2, 0) == 86 && firstHint && level == 1) {
                    firstHint = false;
                    showMessage(new String[]{texts[3], texts[4], texts[5]});
                }
                // Walking into an active enemy in the same column costs one health point and stuns
                // for two frames (action 16), or a life at zero health.
                if (enemies != null) {
                    for (byte k = 0; k < enemies.length; k++) {
                        if (enemies[k].active && ((heroRow == enemies[k].tileY || heroRow == enemies[k].tileY - 1) && enemies[k].tileX == heroCol)) {
                            health--;
                            hurtFlash = 2;
                            onHealthChange();
                            blocked = true;
                            keys = 0;
                            stunCount = 2;
                            if (health <= 0) {
                                loseLife();
                            } else {
                                playerAction = 16;
                            }
                        }
                    }
                }
            }
            // Tile 82 up and behind, or 103 overhead, starts the day/night transition.
            if (heroTile(-1, -1) == 82) {
                frameCounter = 0;
                nextState = 3;
                state = 11;
            } else if (heroTile(-1, 0) == 103) {
                frameCounter = 0;
                nextState = 3;
                state = 11;
            }
        } else if ((keys & 0x2020) != 0) {
            // Left press (0x2020): at column 6 or less in the east day half it loads the west half
            // (state 13); the other checks mirror the right press on the lower-column side.
            if (heroCol <= 6 && !darkMode && eastPart) {
                state = 13;
                frameCounter = 0;
            }
            if (heroRow + 1 < 26 && heroTile(1, -1) == 97) {
                mayFall = false;
            }
            if (heroRow + 2 < 26 && scrollY % 16 == 0) {
                byte below = heroTile(1, -1);
                if (below == 94 || below == 87 || below == 125 || below == 80 || below == 97) {
                    mayFall = false;
                }
            }
            byte ahead = heroTile(0, -1);
            byte aheadUp = heroTile(-1, -1);
            if (ahead != 87 && ahead != 94 && ahead != 125) {
                if (ahead != 92 && ahead != 93) {
                    if (ahead == 80) {
                        blocked = true;
                    }
                } else {
                    blocked = true;
                }
            } else {
                pushing = true;
            }
            if (aheadUp == 92 || aheadUp == 93) {
                pushing = false;
                blocked = true;
            }
            if (heroTile(-2, -1) == 86 && firstHint && level == 1) {
                firstHint = false;
                showMessage(new String[]{texts[3], texts[4], texts[5]});
            }
            if (enemies != null) {
                for (byte k = 0; k < enemies.length; k++) {
                    if (enemies[k].active && ((heroRow == enemies[k].tileY || heroRow == enemies[k].tileY - 1) && enemies[k].tileX == heroCol - 1)) {
                        health--;
                        hurtFlash = 2;
                        onHealthChange();
                        blocked = true;
                        keys = 0;
                        stunCount = 2;
                        if (health <= 0) {
                            loseLife();
                        } else {
                            playerAction = 16;
                        }
                    }
                }
            }
            // Tile 82 three columns back blocks walking left, and at night 103 two columns back
            // starts the transition.
            if (heroTile(-1, -3) == 82) {
                pushing = false;
                blocked = true;
            }
            if (darkMode && heroTile(-1, -2) == 103) {
                frameCounter = 0;
                nextState = 3;
                state = 11;
            }
        } else if ((keys & 0x401c) != 0) {
            // Up-type press (0x401c) checks ladders first: a ladder one column back at head height
            // pulls the hero onto it, and a ladder in the hero's own column that reaches a row
            // higher, or with the view mid-row, starts climbing with x aligned to half a tile.
            if ((keys & 0x4008) != 0) {
                if (heroTile(-1, -1) == 97 && (heroTile(-2, -1) == 97 || scrollY % 16 != 0)) {
                    scrollX += 16;
                    heroCol--;
                }
                if (heroTile(-1, 0) == 97 && (heroTile(-2, 0) == 97 || scrollY % 16 != 0)) {
                    if (scrollX % 16 == 0) {
                        scrollX -= 8;
                    }
                    climbing = true;
                    climbed = true;
                }
            }
            // KEY_NUM3 faces higher columns and KEY_NUM1 lower ones, so those keys jump
            // diagonally.
            if ((keys & 0x10) != 0) {
                facing = 2;
            }
            if ((keys & 4) != 0) {
                facing = 4;
            }
            // At night on layer 2, standing on a ladder tile starts the scripted climb (action 15)
            // and resets scrollBaseY to the night rest.
            if (!climbing && darkMode && layer > 1 && heroTile(0, 0) == 97) {
                playerAction = 15;
                animStep = 0;
                scrollBaseY = nightScrollY;
                climbStep++;
                climbing = true;
                climbed = true;
                keys = 0;
            }
            if (!climbing) {
                // Mid-row without a pure up key, the checks use the row below.
                if (scrollY % 16 != 0 && (keys & 0x4008) == 0) {
                    heroRow++;
                }
                // Jump clearance toward higher columns: a gate 112 ahead, tile 82 nearby, a solid
                // ceiling over an empty cell, or tiles 92/93 in the path cancel the jump by
                // clearing keys; a solid block at head height with free space above turns it into
                // a hop onto the block (action 10).
                if (facing == 2) {
                    if (heroTile(-1, 1) != 87 && heroTile(-1, 1) != 94 && heroTile(-1, 1) != 80 && heroTile(-1, 1) != 125) {
                        if (heroTile(-1, 1) != 112 && heroTile(-1, 2) != 112 && heroTile(-1, 0) != 82 && heroTile(-1, -1) != 82) {
                            byte upNear = heroTile(-1, 1);
                            byte upFar = heroTile(-1, 2);
                            byte near = heroTile(0, 1);
                            byte far = heroTile(0, 2);
                            if ((heroTile(-2, 1) == 87 || heroTile(-2, 1) == 125 || heroTile(-2, 1) == 94) && upNear == 0) {
                                keys = 0;
                            }
                            if (upNear == 92 || upNear == 93) {
                                keys = 0;
                            }
                            if (upFar == 92 || upFar == 93) {
                                keys = 0;
                            }
                            if (near == 92 || far == 92 || near == 93 || far == 93) {
                                keys = 0;
                            }
                        } else {
                            keys = 0;
                        }
                    } else if (heroTile(-2, 1) != 87 && heroTile(-2, 1) != 94 && heroTile(-2, 1) != 125 && heroTile(-2, 1) != 80) {
                        playerAction = 10;
                    } else {
                        keys = 0;
                    }
                }
                // Same clearance test toward lower columns, where tiles 82 and 103 further back
                // also cancel the jump.
                if (facing == 4) {
                    if (heroTile(-1, -3) != 82 && heroTile(-1, -4) != 82 && heroTile(-1, -2) != 103 && heroTile(-1, -3) != 103) {
                        if (heroTile(-1, -1) != 87 && heroTile(-1, -1) != 125 && heroTile(-1, -1) != 94 && heroTile(-1, -1) != 80) {
                            byte upNear = heroTile(-1, -1);
                            byte upFar = heroTile(-1, -2);
                            byte near = heroTile(0, -1);
                            byte far = heroTile(0, -2);
                            if ((heroTile(-2, -1) == 87 || heroTile(-2, -1) == 125 || heroTile(-2, -1) == 94) && upNear == 0) {
                                keys = 0;
                            }
                            if (upNear == 92 || upNear == 93) {
                                keys = 0;
                            }
                            if (upFar == 92 || upFar == 93) {
                                keys = 0;
                            }
                            if (near == 92 || far == 92 || near == 93 || far == 93) {
                                keys = 0;
                            }
                        } else if (heroTile(-2, -1) != 125 && heroTile(-2, -1) != 87 && heroTile(-2, -1) != 94 && heroTile(-2, -1) != 80) {
                            playerAction = 10;
                        } else {
                            keys = 0;
                        }
                    } else {
                        keys = 0;
                    }
                }
            }
        } else if ((keys & 0x8200) != 0) {
            // Down press (0x8200): without a ladder below or in the hero's cell this becomes
            // action 2, which paint ends once keys are released; with a ladder the x is snapped
            // half a tile and climbing starts.
            byte below = 0;
            if (facing != 2) {
                if (heroY > floorY + 16 && !cameraLow) {
                    below = heroTile(1, 0);
                } else {
                    below = heroTile(0, 0);
                }
            } else if (scrollX % 16 == 0) {
                if (heroY > floorY + 16 && !cameraLow) {
                    below = heroTile(1, -1);
                } else {
                    below = heroTile(0, -1);
                }
            }
            if (below != 97 && (cameraLow || heroTile(0, 0) != 97) && heroTile(1, 0) != 97) {
                playerAction = 2;
            } else {
                if (scrollX % 16 == 0 && facing == 4) {
                    scrollX -= 8;
                }
                if (scrollX % 16 == 0 && facing == 2) {
                    scrollX += 8;
                }
                climbing = true;
                climbed = true;
            }
        }
        // A press against the current facing only turns the hero this frame. Walking moves scrollX
        // by stepSize (8 px); pushing alternates toggleCount so a block moves one cell every
        // second frame, and only into an empty cell with no solid tile above the block.
        if ((keys & 0x10080) != 0 && !scrolledThisFrame) {
            if (facing == 4) {
                facing = 2;
                mayFall = false;
            } else {
                facing = 2;
                playerAction = 0;
                if (!blocked && !pushing) {
                    scrollX -= stepSize;
                } else if (pushing) {
                    toggleCount++;
                    if (toggleCount == 2) {
                        toggleCount = 0;
                    }
                    playerAction = 13;
                    byte beyond = heroTile(0, 2);
                    byte aboveAhead = heroTile(-1, 1);
                    if (toggleCount == 0 && beyond == 0 && aboveAhead != 125 && aboveAhead != 94 && aboveAhead != 87) {
                        // The block is copied one cell further and its old cell cleared, then the
                        // hero follows by 8 px.
                        setTile(0, 2, heroTile(0, 1));
                        setTile(0, 1, 0);
                        scrollX -= stepSize;
                    }
                }
            }
        } else if ((keys & 0x2020) != 0 && !scrolledThisFrame) {
            if (facing == 2) {
                facing = 4;
                mayFall = false;
            } else {
                facing = 4;
                playerAction = 0;
                if (!blocked && !pushing) {
                    scrollX += stepSize;
                } else if (pushing) {
                    toggleCount++;
                    if (toggleCount == 2) {
                        toggleCount = 0;
                    }
                    playerAction = 13;
                    byte beyond = heroTile(0, -2);
                    byte aboveAhead = heroTile(-1, -1);
                    if (toggleCount == 0 && beyond == 0 && aboveAhead != 125 && aboveAhead != 94 && aboveAhead != 87) {
                        setTile(0, -2, heroTile(0, -1));
                        setTile(0, -1, 0);
                        scrollX += stepSize;
                    }
                } else if (pushing && toggleCount != 0) {
                    toggleCount++;
                    playerAction = 13;
                    if (toggleCount == 2) {
                        toggleCount = 0;
                    }
                }
            }
        } else if ((keys & 0x4008) != 0) {
            // Up while climbing (keys exactly one up bit) climbs by scrollSpeed, and once scrollY
            // / 16 is below -3 facing 8 sets the low camera target. Otherwise up starts a jump
            // unless a hop or climb is running.
            if (climbing && (keys == 8 || keys == 16384)) {
                playerAction = 4;
                scrollY += scrollSpeed;
                if (scrollY / 16 < -3) {
                    facing = 8;
                }
            } else if (!cameraMoving && playerAction != 10 && playerAction != 4 && playerAction != 5) {
                playerAction = 1;
            }
        } else if (!cameraMoving && (keys & 0x14) != 0) {
            // KEY_NUM1 or KEY_NUM3 alone also jumps, but only while the camera is still.
            if (playerAction != 10) {
                playerAction = 1;
            }
        } else if ((keys & 0x8200) != 0) {
            // Down climbs (action 4) by scrollSpeed; facing 16 above row 18 off layer 2, else 8,
            // sets the camera target in updateScroll.
            if (playerAction != 2) {
                if (layer != 2 && heroRow < 18) {
                    facing = 16;
                } else {
                    facing = 8;
                }
                scrollY -= scrollSpeed;
                playerAction = 4;
            }
        } else if (keys == 0) {
            // No keys: continue whatever timed action is running.
            if (playerAction != 0 && playerAction != 13) {
                if (playerAction != 4 && (playerAction != 3 || heroTile(0, 0) != 97)) {
                    // Melee attack (action 7), one step per frame: step 6 cracks a breakable block
                    // (94 or 125) ahead into 95, storing a 125's cell in savedTile, and hits
                    // enemies through checkAhead; step 7 turns 95 into 96 with sound 4; step 8
                    // clears 96, leaving a coin (88) instead when savedTile was set, and returns
                    // to standing.
                    if (playerAction == 7) {
                        attackStep++;
                        if (facing == 2) {
                            if (attackStep == 6) {
                                byte near = heroTile(0, 1);
                                byte upNear = heroTile(-1, 1);
                                if ((near == 94 || near == 125) && upNear != 92 && upNear != 93) {
                                    if (near == 125) {
                                        savedTile = heroRow * 64 * 3 + (heroCol + 1) * 3 + layer;
                                    }
                                    setTile(0, 1, 95);
                                }
                                checkAhead(true);
                            }
                            if (attackStep == 7 && heroTile(0, 1) == 95) {
                                setTile(0, 1, 96);
                                playSound(4);
                            }
                        } else {
                            // Facing lower columns, the sprite shifts back 4 px on step 4 and 10
                            // px more on step 5.
                            if (attackStep == 4) {
                                heroOffsetX -= 4;
                            }
                            if (attackStep == 5) {
                                heroOffsetX -= 10;
                            }
                            if (attackStep == 6) {
                                byte near = heroTile(0, -1);
                                byte upNear = heroTile(-1, -1);
                                if ((near == 94 || near == 125) && upNear != 92 && upNear != 93) {
                                    if (near == 125) {
                                        savedTile = heroRow * 64 * 3 + (heroCol - 1) * 3 + layer;
                                    }
                                    setTile(0, -1, 95);
                                }
                                checkAhead(true);
                            }
                            if (attackStep == 7 && heroTile(0, -1) == 95) {
                                playSound(4);
                                setTile(0, -1, 96);
                            }
                        }
                        if (attackStep == 8) {
                            if (facing == 2) {
                                byte near = heroTile(0, 1);
                                if (near == 96 && savedTile == 0) {
                                    setTile(0, 1, 0);
                                } else if (near == 96 && savedTile != 0) {
                                    savedTile = 0;
                                    setTile(0, 1, 88);
                                }
                            }
                            if (facing == 4) {
                                byte near = heroTile(0, -1);
                                if (near == 96 && savedTile == 0) {
                                    setTile(0, -1, 0);
                                } else if (near == 96 && savedTile != 0) {
                                    savedTile = 0;
                                    setTile(0, -1, 88);
                                }
                            }
                            playerAction = 3;
                            attackStep = 0;
                        }
                    } else if (playerAction == 6) {
                        // Throw (action 6): step 4 launches the projectile, step 5 ends the throw.
                        throwStep++;
                        if (throwStep == 4) {
                            projectileActive = true;
                        }
                        if (throwStep == 5) {
                            playerAction = 3;
                            throwStep = 0;
                        }
                    } else if (playerAction == 11) {
                        // Healing pause (action 11) and stun (action 16) count their frames down
                        // and return to standing at 0.
                        pauseCount--;
                        if (pauseCount == 0) {
                            playerAction = 3;
                        }
                    } else if (playerAction == 16) {
                        stunCount--;
                        if (stunCount == 0) {
                            playerAction = 3;
                        }
                    }
                } else {
                    // Releasing on a ladder (action 4, or action 3 on a ladder tile) holds there
                    // as action 5 with x aligned to the ladder.
                    playerAction = 5;
                    if (facing == 2) {
                        if (scrollX % 16 != 0) {
                            scrollX -= 8;
                        } else {
                            scrollX -= 16;
                        }
                    }
                    if (facing == 4 && scrollX % 16 == 0) {
                        scrollX -= 8;
                    }
                    climbed = true;
                }
            } else {
                playerAction = 3;
            }
            // Scripted moves advance climbStep once per idle frame and apply fixed offsets: action
            // 15 shifts scrollY by up to 12 + 4 + 6 + 7 = 29 px and snaps it to scrollBaseY at
            // step 8; action 8 and day moves shift scrollSpeed per step; the night move 14 uses
            // its own offsets. Most end at step 5, while action 15 ends at step 9 and drops one
            // layer.
            if (climbStep != 0) {
                climbStep++;
                if (playerAction == 15) {
                    if (climbStep == 1) {
                        scrollY += 12;
                    } else if (climbStep == 2) {
                        scrollY += 4;
                    } else if (climbStep == 3) {
                        scrollY += 6;
                    } else if (climbStep == 4) {
                        scrollY += 7;
                    } else if (climbStep == 7) {
                        if (facing == 2) {
                            scrollX += 11;
                        } else {
                            scrollX -= 11;
                        }
                    } else if (climbStep == 8) {
                        scrollY = scrollBaseY;
                        scrollX -= 5;
                    }
                } else if (playerAction == 8) {
                    scrollY += scrollSpeed;
                } else if (!darkMode) {
                    scrollY -= scrollSpeed;
                } else {
                    playerAction = 14;
                    if (climbStep == 1) {
                        scrollY -= 4;
                        if (facing == 2) {
                            scrollX -= 8;
                        } else {
                            scrollX += 8;
                        }
                    } else if (climbStep == 2) {
                        scrollY -= 4;
                        if (facing == 2) {
                            scrollX += 6;
                        } else {
                            scrollX -= 6;
                        }
                    } else if (climbStep == 3) {
                        scrollY -= 4;
                        if (facing == 2) {
                            scrollX--;
                        } else {
                            scrollX++;
                        }
                    } else if (climbStep == 4) {
                        if (facing == 2) {
                            scrollX -= 5;
                        } else {
                            scrollX += 5;
                        }
                    }
                }
                if (climbStep == 5 && playerAction != 15) {
                    if (playerAction == 14) {
                        // Only the night layer move re-enables falling when it finishes.
                        mayFall = true;
                    }
                    playerAction = 3;
                    climbStep = 0;
                } else if (climbStep == 9 && playerAction == 15) {
                    facing = 2;
                    playerAction = 3;
                    climbStep = 0;
                    layer--;
                }
            }
        } else if ((keys & 0x40) != 0 && playerAction == 3) {
            // Action key while standing: with something directly ahead it starts a melee attack,
            // otherwise it enters aiming, clearing the offset only when resetAim allows and
            // consuming the key.
            if (attackStep == 0 && checkAhead(false)) {
                animStep = 0;
                playerAction = 7;
                attackStep++;
            } else {
                playerAction = 3;
                mayFall = false;
                padHighlight = true;
                aiming = true;
                if (resetAim) {
                    aimOffset = 0;
                }
                resetAim = false;
                keys = 0;
                keyState = 0;
            }
        } else if ((keys & 2) != 0 && scrollY == scrollBaseY) {
            // KEY_NUM0 at the resting scroll changes layer or, at night during the timed event on
            // layer 1 with the gate open, finishes the level.
            if (layer < 2) {
                if (trainPassing && darkMode && levelDone) {
                    frameCounter = 0;
                    // Levels 1 to 4 go to the result screen with coins worth 50 each plus a time
                    // bonus of levelTimes minus elapsed seconds, floored at 0, plus 15; e.g. 70 s
                    // on level 1 gives 90 - 70 + 15 = 35. Level 5 ends the run in state 15 with
                    // coins worth 25.
                    if (level < 5) {
                        playSound(3);
                        state = 4;
                        totalScore += coins * 50;
                        carriedCoins = coins;
                        timeDue = System.currentTimeMillis() - startTime;
                        timeDue = levelTimes[level - 1] - timeDue / 1000L;
                        levelDone = false;
                        if (timeDue < 0L) {
                            timeDue = 0L;
                        }
                        timeDue += 15L;
                        totalScore = (int) (totalScore + timeDue);
                        levelScores[level - 1] = totalScore - earlierLevelScores();
                    } else {
                        frameCounter = 0;
                        totalScore += coins * 25;
                        levelScores[level - 1] = totalScore - earlierLevelScores();
                        state = 15;
                        playSound(2);
                        menuIndex = 0;
                        hasSave = false;
                    }
                } else if (!trainPassing || !darkMode) {
                    // The move to the next layer raises layer first, then undoes it unless the
                    // cell two rows down on that layer is clear, the hero is not at a night 101
                    // tile and the camera is still; the resting scroll drops 32 px in day and 48
                    // at night.
                    layer++;
                    boolean canMove = canStandAt(2, 0);
                    if (scrollX % 16 == 0 && canMove) {
                        canMove = canStandAt(2, -1);
                    }
                    if (darkMode && (heroTile(0, 0) == 101 || heroTile(0, -1) == 101 && scrollX % 16 == 0)) {
                        canMove = false;
                    }
                    if (canMove && !cameraMoving) {
                        if (layer == 2 && !darkMode) {
                            scrollBaseY -= 32;
                        }
                        if (layer == 2 && darkMode) {
                            scrollBaseY -= 48;
                        }
                        if (!darkMode) {
                            playerAction = 9;
                        } else {
                            playerAction = 14;
                        }
                        animStep = 0;
                        climbStep++;
                    } else {
                        layer--;
                    }
                }
            } else if (layer > 1) {
                // Moving back a layer works the same with the cell two rows up; at night the layer
                // is restored, so it succeeds only in day.
                layer--;
                boolean canMove = canStandAt(-2, 0);
                if (scrollX % 16 == 0 && canMove) {
                    canMove = canStandAt(-2, -1);
                }
                if (canMove && !cameraMoving) {
                    if (!darkMode) {
                        playerAction = 8;
                        climbStep++;
                    } else {
                        layer++;
                    }
                    if (layer == 1 && !darkMode) {
                        scrollBaseY += 32;
                    }
                } else {
                    layer++;
                }
            }
        } else {
            mayFall = false;
        }
        // Jump (action 1). Its first step plans the landing from the cells ahead: wall tile 80 or
        // solid tiles set wallAhead, which removes the 8 px moves on steps 3 and 5, and
        // landsHigher, which skips the descent. scrollY changes by +8, +12, -12, -8 (net 0), or
        // ends 16 px, one row, off with landsHigher; scrollX travels 8 + 16 + 8 = 32 px, two
        // columns, or 16 with wallAhead. The jump ends on step 5.
        if (playerAction == 1) {
            if (jumpStep == 0) {
                mayFall = false;
                animStep = 0;
                // Vertical facings are replaced by the side facing first, so the jump always goes
                // sideways.
                if (facing == 8 || facing == 16) {
                    if (facingLeftSide) {
                        facing = 4;
                    } else {
                        facing = 2;
                    }
                }
                if (facing == 2) {
                    // Jumping at column 55 or more in the west day half also loads the east half.
                    if (heroCol >= 55 && !darkMode && !eastPart) {
                        state = 12;
                        frameCounter = 0;
                    }
                    if (heroRow + 1 < 26) {
                        byte upFar = heroTile(-1, 2);
                        byte far = heroTile(0, 2);
                        byte belowFar = heroTile(1, 3);
                        byte near = heroTile(0, 1);
                        if (heroTile(-1, 3) == 80 || far == 80 || heroTile(-1, 1) == 80) {
                            if (scrollX % 16 != 0) {
                                scrollX += 8;
                            }
                            wallAhead = true;
                            if (near == 87 || near == 125 || near == 94) {
                                landsHigher = true;
                            }
                        }
                        if (near == 80 || far == 80) {
                            landsHigher = true;
                        }
                        if (upFar != 87 && upFar != 125 && upFar != 94) {
                            if (belowFar != 87 && belowFar != 125 && belowFar != 94) {
                                if (far != 87 && far != 125 && far != 94) {
                                    if (scrollX % 16 == 0 && (near == 125 || near == 87 || near == 94)) {
                                        scrollX -= 8;
                                        landsHigher = true;
                                    }
                                } else {
                                    landsHigher = true;
                                }
                            } else {
                                byte nearAgain = heroTile(0, 1);
                                wallAhead = true;
                                if (nearAgain == 87 || nearAgain == 125 || nearAgain == 94) {
                                    landsHigher = true;
                                }
                            }
                        } else {
                            wallAhead = true;
                            if (near == 87 || near == 125 || near == 94) {
                                landsHigher = true;
                            }
                        }
                    }
                }
                if (facing == 4) {
                    if (heroCol <= 7 && !darkMode && eastPart) {
                        state = 13;
                        frameCounter = 0;
                    }
                    if (heroRow + 1 < 26) {
                        byte upFar = heroTile(-1, -2);
                        byte far = heroTile(0, -2);
                        byte belowFar = heroTile(1, -3);
                        byte near = heroTile(0, -1);
                        byte farther = heroTile(0, -3);
                        if (heroTile(-1, -3) == 80 || upFar == 80 || heroTile(-1, -1) == 80) {
                            if (scrollX % 16 == 0) {
                                scrollX -= 8;
                            }
                            wallAhead = true;
                            if (near == 87 || near == 125 || near == 94) {
                                landsHigher = true;
                            }
                        }
                        if (near == 80 || far == 80) {
                            landsHigher = true;
                        }
                        if (upFar != 80 && upFar != 87 && upFar != 125 && upFar != 94) {
                            if (belowFar != 87 && belowFar != 125 && belowFar != 94) {
                                if (far == 87 || far == 125 || far == 94) {
                                    landsHigher = true;
                                }
                            } else {
                                wallAhead = true;
                                if (near == 87 || near == 125 || near == 94) {
                                    landsHigher = true;
                                }
                            }
                        } else {
                            wallAhead = true;
                            if (near == 87 || near == 125 || near == 94) {
                                landsHigher = true;
                            }
                        }
                        if (scrollX % 16 == 0 && (farther == 125 || farther == 94 || farther == 87)) {
                            scrollX -= 8;
                            landsHigher = true;
                        }
                    }
                }
            }
            jumpStep++;
            if (facing == 4) {
                if (!wallAhead && (jumpStep == 3 || jumpStep == 5)) {
                    scrollX += stepSize;
                }
                if (jumpStep == 4) {
                    scrollX += stepSize * 2;
                }
            }
            if (facing == 2) {
                if (!wallAhead && (jumpStep == 3 || jumpStep == 5)) {
                    scrollX -= stepSize;
                }
                if (jumpStep == 4) {
                    scrollX -= stepSize * 2;
                }
            }
            if (jumpStep == 2) {
                scrollY += 8;
            } else if (jumpStep == 3) {
                scrollY += 12;
            } else if (jumpStep == 4 && !landsHigher) {
                scrollY -= 12;
            } else if (jumpStep == 5 && !landsHigher) {
                scrollY -= 8;
            } else if (jumpStep == 4 && landsHigher) {
                scrollY -= 4;
            }
            if (jumpStep == 5) {
                playerAction = 0;
                keyState = 0;
                jumpStep = 0;
                landsHigher = false;
                wallAhead = false;
            }
        } else if (playerAction == 10) {
            // Hop onto a block (action 10) over 8 steps: scrollY moves 12 + 11 + 9 = 32 px (two
            // rows) and scrollX 12 + 1 + 3 = 16 px (one column) toward the facing side.
            if (hopStep == 0) {
                animStep = 0;
            }
            hopStep++;
            if (hopStep == 4) {
                scrollY += 12;
                if (facing == 4) {
                    scrollX += 12;
                } else {
                    scrollX -= 12;
                }
            } else if (hopStep == 5) {
                if (facing == 4) {
                    scrollX++;
                } else {
                    scrollX--;
                }
            } else if (hopStep == 6) {
                scrollY += 11;
            } else if (hopStep == 7) {
                scrollY += 9;
                if (facing == 4) {
                    scrollX += 3;
                } else {
                    scrollX -= 3;
                }
            }
            if (hopStep == 8) {
                playerAction = 3;
                hopStep = 0;
            }
        }
        // Star key: at a closed gate ahead at head height it opens it (113) and sets levelDone if
        // enough coins are held, paying levelCosts; at tile 86 it spends a health pack and 2 coins
        // for 5 health, capped at 10, with a 6-frame pause; elsewhere, when standing above scroll
        // 0, it shifts hero and view 16 px and locks the camera for one frame.
        if ((keys & 0x1000000) != 0) {
            if (heroTile(-1, 1) == 112) {
                if (!levelDone && coins >= levelCosts[level - 1]) {
                    keyState = 0;
                    setTile(-1, 1, 113);
                    levelDone = true;
                    coins -= levelCosts[level - 1];
                    if (level == 1) {
                        showMessage(new String[]{texts[10]});
                    }
                } else {
                    showMessage(new String[]{texts[6]});
                }
            } else if (heroTile(-2, 0) != 86 && heroTile(-2, -1) != 86) {
                if (scrollY < 0 && playerAction == 3) {
                    mayFall = false;
                    cameraLocked = true;
                    heroY += scrollSpeed * 2;
                    scrollY += scrollSpeed * 2;
                    cameraLow = true;
                }
            } else if (healthPacks > 0) {
                if (coins >= 2) {
                    playSound(8);
                    healthPacks--;
                    coins -= 2;
                    playerAction = 11;
                    pauseCount = 6;
                    health += 5;
                    if (health > 10) {
                        health = 10;
                    }
                } else {
                    firstHint = false;
                    showMessage(new String[]{texts[6]});
                }
            } else {
                firstHint = false;
                showMessage(new String[]{texts[9]});
            }
        } else if ((keys & 0x2000000) != 0 && layer == 1) {
            // Pound key on layer 1 at or past the resting scroll shifts hero and view 16 px the
            // other way and sets cameraLow false.
            mayFall = false;
            if (scrollY >= scrollBaseY && playerAction == 3) {
                cameraLocked = true;
                heroY -= scrollSpeed * 2;
                scrollY -= scrollSpeed * 2;
                cameraLow = false;
            }
        } else if (cameraLocked) {
            // The frame after a star or pound shift flips cameraLow and unlocks, so updateScroll
            // moves the view back.
            cameraLow = !cameraLow;
            cameraLocked = false;
        } else if (heroRow > 19 && !cameraMoving) {
            // Rows past 19 force the low camera target; reaching row 7 or less after a climb
            // switches it once the other way.
            cameraLow = true;
        } else if (heroRow < 8 && playerAction == 3 && climbed) {
            climbed = false;
            cameraLow = false;
        }
        if (cameraMoving && playerAction == 3) {
            mayFall = false;
        }
        if (playerAction == 0) {
            mayFall = true;
        }
        // The hero falls (action 12) when unsupported, in a standing, walking, pushing or falling
        // action, and above the resting scroll once the sprite's offset from heroStartY is
        // counted.
        if (updateGroundWalk(mayFall) && (playerAction == 3 || playerAction == 0 || playerAction == 13 || playerAction == 12)
                && scrollY - (heroY - heroStartY) > scrollBaseY) {
            playerAction = 12;
        } else {
            if (fallCount > 1) {
                // Landing on an enemy hits it.
                for (byte k = 0; k < enemies.length; k++) {
                    // Landing after two or more fall frames stomps active enemies in the hero's
                    // landing cells: hits is set to 1 before takeHit.
                    int rowShift = 0;
                    int colShift = 0;
                    if (cameraLow) {
                        rowShift = -1;
                    }
                    if (facing == 2) {
                        colShift = -1;
                    }
                    if (enemies[k].active && (heroRow == enemies[k].tileY + rowShift
                            && (enemies[k].tileX == heroCol + colShift || enemies[k].tileX == heroCol - 1 + colShift))) {
                        enemies[k].hits = 1;
                        enemies[k].takeHit();
                    }
                }
            }
            if (playerAction == 12) {
                playerAction = 3;
                // A fall of more than 12 frames costs one health point on landing.
                if (fallCount > 12) {
                    hurtFlash = 10;
                    health--;
                    onHealthChange();
                    if (health <= 0) {
                        loseLife();
                    }
                }
                fallCount = 0;
            }
        }
        // Pickup reads the row above the hero, so it runs only from row 2 down.
        if (heroRow > 1) {
            collectTiles();
        }
        // Any action other than standing or throwing lets the next aim start from 0 again.
        if (playerAction != 3 && playerAction != 6) {
            resetAim = true;
        }
    }

    /**
     * Feeds the demo: paint advances replayIndex every second frame, and this maps the script
     * entry to a key mask: 6 to 0x80, 4 to 0x20, 2 to 0x4000, 5 to 0x40, 10 to 0x2, 8 to 0x8000
     * and 0 to no key. Once replayIndex reaches the last index the demo ends the way keyPressed
     * ends it, and true tells paint to stop this frame.
     */
    private boolean advanceReplay() {
        boolean finished = false;
        byte[] script = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 2, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6,
                5, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 6, 6, 10, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 8, 0, 0, 0,
                0, 4, 4, 4, 4, 4, 4, 0, 0, 10, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 0, 0, 0};
        if (script.length - 1 <= replayIndex) {
            level = 1;
            resetGame();
            hasSave = false;
            state = 8;
            menuIndex = 0;
            nextState = 3;
            keyState = 0;
            heroImages = null;
            bgImages = null;
            bgImagesB = null;
            objectImages = null;
            bgImagesB = null;
            finished = true;
        } else if (script[replayIndex] == 6) {
            keyState = 128;
        } else if (script[replayIndex] == 0) {
            keyState = 0;
        } else if (script[replayIndex] == 4) {
            keyState = 32;
        } else if (script[replayIndex] == 2) {
            keyState = 16384;
        } else if (script[replayIndex] == 5) {
            keyState = 64;
        } else if (script[replayIndex] == 10) {
            keyState = 2;
        } else if (script[replayIndex] == 8) {
            keyState = 32768;
        }
        return finished;
    }

    /**
     * Reopening letterbox for state 14: bar height (46 - frameCounter) * 6.
     */
    public void drawFadeBars() {
        int half = 23;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, (frameCounter - (frameCounter - half) * 2) * 6);
        graphics.fillRect(0, 208 - (frameCounter - (frameCounter - half) * 2) * 6, 176, (frameCounter - (frameCounter - half) * 2) * 6);
    }

    /**
     * Runs one frame: counts it, stores the Graphics for helpers and dispatches on state. Game
     * logic runs here as well, so the state being drawn is the one that consumes keyState.
     */
    protected void paint(Graphics g) {
        frameCounter++;
        GameCanvas.graphics = g;
        switch (state) {
            case 0:
                // Pause screen: 0x1000 resumes play, 0x800 frees the level images and opens the
                // main menu at row 1.
                if ((keyState & 0x1000) != 0) {
                    state = 3;
                    keyState = 0;
                    nextState = 0;
                }
                if ((keyState & 0x800) != 0) {
                    heroImages = null;
                    bgImages = null;
                    bgImagesB = null;
                    objectImages = null;
                    bgImagesB = null;
                    state = 8;
                    menuIndex = 1;
                    nextState = 3;
                    keyState = 0;
                }
                g.setFont(fontLarge);
                drawText(g, texts[12], 88, 94, 16773120, 0, true, 18, false);
                break;
            case 1:
                // Second splash: waits for 0x800 or 0x1000, then opens the menu.
                if (splashImage == null) {
                    try {
                        splashImage = loadImageSheet("/images_menu.cf", 12, 13)[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                g.drawImage(splashImage, 88, 104, 3);
                if ((keyState & 0x800) == 0 && (keyState & 0x1000) == 0) {
                    break;
                }
                splashImage = null;
                frameCounter = 0;
                state = 8;
                nextState = 1;
                keyState = 0;
                break;
            case 2:
                // Loader, first phase: frees menu assets and loads texts; each paint adds 2 to
                // frameCounter, so scheduleInit runs on the 25th paint after a reset to 0.
                if (!initDone) {
                    menuImages = null;
                    menuTexts = null;
                    Runtime.getRuntime().gc();
                    if (texts == null) {
                        texts = loadTexts("/pop60.cf");
                    }
                    frameCounter++;
                    drawNextLevelScreen(g);
                    if (frameCounter == 50) {
                        scheduleInit();
                    }
                    break;
                }
                // While the thread works, four squares with one highlighted by frameCounter % 4
                // act as a spinner.
                if (initDone && !pendingLoad) {
                    for (byte k = 0; k < 4; k++) {
                        g.setColor(16776960);
                        if (frameCounter % 4 == k) {
                            g.setColor(16777215);
                        }
                        g.fillRect(5 + 10 * k, 196, 8, 8);
                        g.setColor(0);
                        g.drawRect(5 + 10 * k, 196, 8, 8);
                    }
                    g.setFont(fontMedium);
                    drawText(g, texts[11], 50, 196, 16776960, 0, false, 20, false);
                    break;
                }
                // On later loads (loaded already true) the images freed by menus and transitions
                // are reloaded here for the current mode; the first load keeps what
                // loadStartImages read.
                if (pendingLoad) {
                    if (loaded) {
                        g.drawImage(menuImages[0], 0, 0, 20);
                        menuImages = null;
                        menuTexts = null;
                        splashImage = null;
                        nextLevelImages = null;
                        Runtime.getRuntime().gc();
                        heroImages = loadImageSheet("/images_hero.cf", 0, 63);
                        if (dayOrNight != 0) {
                            bgImagesB = null;
                            objectImages = loadImageSheet("/images_objects.cf", 0, 40);
                            for (int k = 0; k < 7; k++) {
                                if (k != 0 && k != 6) {
                                    objectImages[k] = null;
                                }
                            }
                            Runtime.getRuntime().gc();
                            bgImages = loadImageSheet("/images_bg.cf", 24, 31);
                        } else {
                            objectImages = loadImageSheet("/images_objects.cf", 0, 19);
                            bgImages = loadImageSheet("/images_bg.cf", 0, 24);
                            bgImagesB = loadImageSheet("/images_bg.cf", 31, 33);
                        }
                    }
                    loaded = true;
                    frameCounter = 0;
                    state = 3;
                    hasSave = true;
                    nextState = 2;
                    // startTime is the base of the time bonus, and healthPacks come from the
                    // level's coin surplus.
                    startTime = System.currentTimeMillis();
                    if (level != 6) {
                        healthPacks = (byte) ((levelCoins[level - 1] - levelCosts[level - 1] + carriedCoins) / 2);
                    }
                }
                break;
            case 3:
                // In the demo, every second frame reads the next script entry.
                if (level == 6 && frameCounter % 2 == 0) {
                    replayIndex++;
                    if (advanceReplay()) {
                        return;
                    }
                }
                // Action 2 lasts only while a key is held.
                if (playerAction == 2 && keyState == 0) {
                    playerAction = 3;
                    keyState = 0;
                    throwStep = 0;
                }
                if ((keyState & 0x800) != 0 && frameCounter > 5) {
                    heroImages = null;
                    bgImages = null;
                    bgImagesB = null;
                    objectImages = null;
                    bgImagesB = null;
                    state = 8;
                    menuIndex = 1;
                    nextState = 3;
                    keyState = 0;
                    break;
                }
                if ((keyState & 0x1000) != 0) {
                    state = 0;
                    keyState = 0;
                    nextState = 3;
                    break;
                }
                // The camera moves first, then the hero; tiles, enemies and hero are drawn back to
                // front, with layer 2 tiles behind the hero when it is on layer 2 and in front of
                // it on layer 1.
                updateScroll();
                // While aiming, the hero stands still unless a message is up, and drawAimPad takes
                // the keys.
                if (!aiming || showingText) {
                    moveHero(keyState);
                }
                if (darkMode && !cameraLocked) {
                    g.setColor(2170913);
                    g.fillRect(0, 0, 176, 208);
                }
                if (!darkMode) {
                    drawSky();
                }
                drawTiles(g, 0);
                drawTiles(g, 1);
                if (enemies != null && layer != 1) {
                    for (byte k = 0; k < enemies.length; k++) {
                        if (enemies[k] != null) {
                            enemies[k].render(scrollX, scrollY);
                        }
                    }
                }
                // Beyond the map's last row (scrollY below -208) the rest of the screen gets a
                // flat colour.
                if (scrollY < -208) {
                    int fillHeight = -208 - scrollY;
                    if (!darkMode) {
                        g.setColor(10262148);
                    } else {
                        g.setColor(2170913);
                    }
                    g.fillRect(0, 208 - fillHeight, 176, fillHeight);
                }
                if (layer == 2) {
                    drawTiles(g, 2);
                }
                // animStep wraps when the action's frame list is shorter than it.
                if (actionFrames[playerAction].length <= animStep) {
                    animStep = 0;
                }
                frameIndex = actionFrames[playerAction][animStep];
                if (hurtFlash % 2 == 0) {
                    // Negative frames and left facing use the mirrored half of the sheet.
                    if (facing != 4) {
                        // A positive frame f draws image f facing 2 and f + 31 facing 4; a
                        // negative frame -f draws f + 31 facing 2 and f facing 4, so frame -9 is
                        // image 40 facing 2 and 9 facing 4.
                        if (frameIndex >= 0) {
                            g.drawImage(heroImages[frameIndex], heroX + heroOffsetX, heroY, 36);
                        } else {
                            g.drawImage(heroImages[-frameIndex + 31], heroX + heroOffsetX, heroY, 36);
                        }
                    } else if (frameIndex >= 0) {
                        g.drawImage(heroImages[frameIndex + 31], heroX + heroOffsetX, heroY, 36);
                    } else {
                        g.drawImage(heroImages[-frameIndex], heroX + heroOffsetX, heroY, 36);
                    }
                    // Animation advances only on drawn frames, so blinking slows it.
                    animStep++;
                }
                if (hurtFlash > 0) {
                    hurtFlash--;
                }
                if (enemies != null && layer == 1) {
                    for (byte k = 0; k < enemies.length; k++) {
                        if (enemies[k] != null) {
                            enemies[k].render(scrollX, scrollY);
                        }
                    }
                }
                if (projectileActive) {
                    updateEffects();
                }
                // Per enemy: draw its attack sprites and advance attackPhase, ending the attack at
                // 24, then run hit tests except during layer moves 8 and 9. updateEnemies scans
                // every enemy and is reached once for each enemy that is not a throwing type 2.
                if (enemies != null) {
                    for (byte k = 0; k < enemies.length; k++) {
                        int offset;
                        // Attack sprites sit 32 px right of the enemy when lastDir is 1, else 16
                        // px left.
                        if (enemies[k].lastDir == 1) {
                            offset = 32;
                        } else {
                            offset = -16;
                        }
                        if (enemies[k].attacking) {
                            if (enemies[k].type == 0) {
                                g.drawImage(objectImages[9], offset + enemies[k].posX + scrollX + enemies[k].lastDir * enemies[k].attackPhase * 4, enemies[k].posY + scrollY - 20, 36);
                            } else if (enemies[k].type == 1) {
                                for (int shot = 0; shot < enemies[k].attackPhase && shot < enemies[k].triggered.length; shot++) {
                                    int lift = 0;
                                    // Odd-numbered shots of a type 1 attack are drawn 4 px higher.
                                    if (shot % 2 != 0) {
                                        lift = 4;
                                    }
                                    if (enemies[k].triggered[shot]) {
                                        g.drawImage(objectImages[9], offset + enemies[k].posX + scrollX + enemies[k].lastDir * enemies[k].attackPhase * 4 + shot * 8,
                                                enemies[k].posY + scrollY - 20 - lift, 36);
                                    }
                                }
                            }
                            enemies[k].attackPhase++;
                            if (enemies[k].attackPhase >= 24) {
                                enemies[k].attacking = false;
                            }
                        }
                        if (playerAction != 8 && playerAction != 9) {
                            if (enemies[k].type == 2 && enemies[k].throwing) {
                                if (enemies[k].active) {
                                    checkEnemyHit(k);
                                }
                            } else {
                                updateEnemies();
                            }
                        }
                    }
                }
                if (layer == 1) {
                    drawTiles(g, 2);
                }
                if (aiming) {
                    drawAimPad(keyState);
                }
                drawHud(g);
                // Night timed event: every 250 frames (20 s at 80 ms) it plays sound 11 and runs
                // for 40 ticks; being on layer 2 when it starts, outside action 15, costs a life.
                if (darkMode) {
                    if (trainTick > 0) {
                        byte[] pattern = {1, 1, 0, 0, 0, 0, 0, 1, 1};
                        // Level 1's hint shows once when the event runs after the gate is open.
                        if (trainTick == 5 && level == 1 && hintFlags[3] && levelDone) {
                            hintFlags[3] = false;
                            showMessage(new String[]{texts[13]});
                        }
                        // pattern is read at trainTick / 5, entries 0 to 8; trainFrame advances on
                        // ticks whose entry is 0, and for entries of 1 the inner test never
                        // passes, so it holds.
                        byte step = pattern[trainTick / 5];
                        if (step != 0 && frameCounter != 0) {
                            if (step % frameCounter == 0 && step != 1) {
                                trainFrame++;
                            }
                        } else {
                            trainFrame++;
                        }
                        drawRoadLines(trainFrame);
                        trainTick++;
                        if (trainTick > 40) {
                            trainTick = 0;
                            trainPassing = false;
                        }
                    } else if (frameCounter % 250 == 0 && frameCounter != 0) {
                        playSound(11);
                        trainTick = 1;
                        trainPassing = true;
                        if (layer == 2 && playerAction != 15) {
                            onHealthChange();
                            loseLife();
                        }
                    }
                }
                if (showingText) {
                    g.setColor(0);
                    g.fillRect(0, 208 - 12 * messageCount - 4, 176, 208);
                    g.setFont(messageFont);
                    for (short line = 0; line < messageCount; line++) {
                        drawText(g, messageLines[line], 88, 208 - 11 * messageCount + 11 * line - 3, 16773120, 0, false, 18, true);
                    }
                }
                break;
            case 4:
                // Level result: bars close, stats show on frames 26 to 44 and the map from 45, and
                // on frame 80 the next level is prepared and nextLevel starts the transition;
                // frameCounter grows by 2 per paint.
                drawLetterbox();
                frameCounter++;
                if (frameCounter < 45 && frameCounter > 25) {
                    drawResultStats(g);
                }
                if (frameCounter >= 45) {
                    drawNextLevelScreen(g);
                }
                if (frameCounter == 80) {
                    // Per-level state and snapshot flags are reset before nextLevel; the
                    // transition that follows toggles dayOrNight and loads that mode's images.
                    healthPacks = (byte) ((levelCoins[level - 1] - levelCosts[level - 1] + carriedCoins) / 2);
                    kills = 0;
                    trainPassing = false;
                    firstHint = true;
                    nightSaved = false;
                    daySaved = false;
                    eastSaved = false;
                    eastPart = false;
                    facing = 2;
                    heroY = heroStartY;
                    heroX = heroMinX;
                    facingLeftSide = false;
                    scrollY = scrollBaseY = startScrollY;
                    scrollX = -96;
                    nextLevelImages = null;
                    bgImages = loadImageSheet("/images_bg.cf", 24, 31);
                    bgImagesB = null;
                    heroImages = loadImageSheet("/images_hero.cf", 0, 63);
                    Runtime.getRuntime().gc();
                    nextLevel();
                }
                break;
            case 7:
            case 15:
                // Run summary: state 7 after losing the last life, state 15 after the final level.
                // Frame 20 runs resetLevel and restores the counter; state 7 ends at frame 70,
                // while state 15 shows the closing page and ends at 240 or on a key.
                if (menuTexts == null) {
                    menuTexts = loadTexts("/menu.cf");
                }
                drawLetterbox();
                frameCounter++;
                if (frameCounter > 20) {
                    if (state == 15) {
                        drawLevelSummary(g, true);
                    } else {
                        drawLevelSummary(g, false);
                    }
                }
                if (frameCounter == 20) {
                    resetLevel();
                    frameCounter = 20;
                }
                if (frameCounter == 69) {
                    keyState = 0;
                }
                if (frameCounter > 70 && state == 15) {
                    drawGameOver();
                }
                // Ending stores the score as a high score, resets to level 1 and returns to the
                // menu with nextState 7.
                if (frameCounter == 70 && state == 7 || frameCounter == 240 && state == 15) {
                    level = 1;
                    lives = 0;
                    resetLevel();
                    SaveData.insertScore(totalScore);
                    resetGame();
                    SaveData.highScores = SaveData.readHighScores();
                    nextState = 7;
                    state = 8;
                }
                break;
            case 8:
                drawMenu(g);
                break;
            case 9:
                // First startup screen: reads settings, loads all sounds once and plays clip 0,
                // then after 20 frames moves to the second splash.
                soundOn = SaveData.readSoundFlag();
                vibrationOn = SaveData.readVibrationFlag();
                if (splashImage == null) {
                    try {
                        splashImage = loadImageSheet("/images_menu.cf", 13, 14)[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sounds == null) {
                    sounds = loadSounds("/sounds.cf");
                    playSound(0);
                }
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(splashImage, 88, 104, 3);
                if (frameCounter >= 20) {
                    splashImage = null;
                    frameCounter = 0;
                    state = 1;
                    nextState = 9;
                }
                break;
            case 11:
                // Day/night transition; sound 10 plays on its first frame.
                drawTransition(g);
                if (frameCounter == 1) {
                    playSound(10);
                }
                break;
            case 12:
                // Half-level load: enterLevel runs on the first frame and finishes before
                // returning, so the next frame goes back to play; the level name shows meanwhile.
                if (!loadStarted) {
                    loadStarted = true;
                    enterLevel();
                } else if (loadStarted && loadFinished) {
                    nextState = 12;
                    state = 3;
                    loadStarted = false;
                    loadFinished = false;
                }
                g.setFont(fontLarge);
                drawText(g, levelNames[level - 1], 88, 104, 16773120, 0, false, 18, true);
                break;
            case 13:
                if (!loadStarted) {
                    loadStarted = true;
                    enterLevel();
                } else if (loadStarted && loadFinished) {
                    nextState = 13;
                    state = 3;
                    loadStarted = false;
                    loadFinished = false;
                }
                g.setFont(fontLarge);
                drawText(g, levelNames[level - 1], 88, 104, 16773120, 0, false, 18, true);
                break;
            case 14: {
                // After losing a life: bars close for 23 frames, frame 24 resets hero and view
                // while keeping frameCounter, and with the gate already open the view starts 46 *
                // 8 = 368 px, 23 columns, further along; play resumes at frame 46.
                int half = 23;
                if (frameCounter <= half) {
                    drawLetterbox();
                    break;
                }
                if (frameCounter == half + 1) {
                    int savedFrame = frameCounter;
                    resetLevel();
                    frameCounter = savedFrame;
                    if (levelDone) {
                        scrollX -= stepSize * 46;
                    }
                }
                if (frameCounter >= 2 * half) {
                    nextState = 14;
                    state = 3;
                    frameCounter = 0;
                }
                g.setColor(124, 137, 147);
                g.fillRect(0, 0, 176, 208);
                drawTiles(g, 0);
                drawTiles(g, 1);
                drawTiles(g, 2);
                drawFadeBars();
                break;
            }
            case 16:
                // Help screen before loading: leaves at frame 80 (2 per paint) or on any key.
                frameCounter++;
                drawHelpScreen(g);
                if (frameCounter != 80 && keyState == 0) {
                    break;
                }
                frameCounter = 0;
                state = 2;
                nextState = 16;
                break;
            default:
                break;
        }
        // A key release takes effect only after this frame has used the key.
        if (releasePending) {
            releasePending = false;
            keyState = 0;
        }
    }

    /**
     * Plays one clip once when sound is on. A clip still playing is stopped first, so at most one
     * plays at a time, and the gain is set only when nothing was playing. currentSound records the
     * clip for that check; exceptions are printed and ignored.
     */
    public static void playSound(int index) {
        if (soundOn) {
            try {
                System.out.println("1 playSound(); " + index);
                if (sounds[currentSound].getState() != Sound.SOUND_PLAYING) {
                    System.out.println("2 playSound(); " + index);
                    sounds[index].setGain(255);
                    sounds[index].play(1);
                } else {
                    System.out.println("3 playSound(); " + index);
                    sounds[currentSound].stop();
                    sounds[index].play(1);
                }
                currentSound = index;
            } catch (Exception e) {
                e.printStackTrace();
                soundError = 0;
            }
        }
    }

    /**
     * Puts the hero back at the start of the current part after a lost life and restores its
     * counters and health to 10; coins, items and the tile map are kept.
     */
    private void resetLevel() {
        short[] startColumns = {-400, -400, -400, -400, -400, -400};
        playerAction = 3;
        climbed = false;
        resetAim = true;
        frameCounter = 0;
        layer = 1;
        cameraLow = true;
        heroY = heroStartY;
        heroX = heroMinX;
        facingLeftSide = false;
        jumpStep = 0;
        hopStep = 0;
        stunCount = 0;
        climbStep = 0;
        attackStep = 0;
        throwStep = 0;
        fallCount = 0;
        bubbleFrame = 0;
        projectileActive = false;
        bubbleX = 0;
        bubbleY = 0;
        bubbleStep = 0;
        bubbleTimer = 0;
        aiming = false;
        aimOffset = 0;
        health = 10;
        if (darkMode) {
            scrollY = scrollBaseY = nightScrollY;
            scrollX = -112;
        } else {
            // In the west day half a scrollX below -400 restarts at -400, anything else at -96:
            // -600 gives -400 and -200 gives -96. The east half always uses -96.
            if (!eastPart && scrollX < startColumns[level - 1]) {
                scrollX = startColumns[level - 1];
            } else {
                scrollX = -96;
            }
            scrollY = scrollBaseY = startScrollY;
        }
    }

    /**
     * Resets everything for a new run on the current level: scores up to it (kept for the demo),
     * counters, mode and snapshot flags and camera. It frees the images, which the loader reloads,
     * and rebuilds the tile map for the day west part through loadStage and loadLevelTiles.
     */
    private void resetGame() {
        if (level != 6) {
            for (int k = 0; k < level; k++) {
                levelScores[k] = 0;
            }
        }
        carriedCoins = 0;
        kills = 0;
        totalScore = 0;
        heroImages = null;
        bgImagesB = null;
        bgImages = null;
        objectImages = null;
        weaponUnlocked = false;
        darkMode = false;
        nightSaved = false;
        daySaved = false;
        eastPart = false;
        eastSaved = false;
        climbed = false;
        landsHigher = false;
        jumpStep = 0;
        stunCount = 0;
        hopStep = 0;
        climbStep = 0;
        attackStep = 0;
        throwStep = 0;
        fallCount = 0;
        bubbleFrame = 0;
        projectileActive = false;
        aimOffset = 0;
        layer = 1;
        animStep = 0;
        pauseCount = 0;
        heroOffsetX = 0;
        lives = 3;
        coins = 0;
        levelDone = false;
        savedTile = 0;
        firstHint = true;
        for (int k = 0; k < 4; k++) {
            hintFlags[k] = true;
        }
        health = 10;
        playerAction = 0;
        frameIndex = 0;
        facing = 2;
        showingText = false;
        scrollBaseY = startScrollY;
        scrollX = -96;
        blockRows = 22;
        scrollY = scrollBaseY;
        dayOrNight = 0;
        SaveData.loadStage();
        loadLevelTiles();
    }

    /**
     * One tick of the frame loop: forces a synchronous paint when visible, sleeps out the rest of
     * frameDelay (at least 5 ms) and re-posts itself through callSerially. With 80 ms per frame
     * and a 30 ms paint it sleeps 50 ms.
     */
    public void run() {
        try {
            nextFrameTime = System.currentTimeMillis();
            if (isShown()) {
                repaint(0, 0, 176, 208);
                serviceRepaints();
            }
            nextFrameTime += (long) frameDelay;
            Thread.sleep(Math.max(5L, nextFrameTime - System.currentTimeMillis()));
            display.callSerially(this);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error in thread RUNNING e = " + e.toString());
        }
    }

    /**
     * Snapshots the current part so items and gates survive leaving it. Each item or gate tile
     * (99, 88, 94, 87, 125, 89, 113, 112) is stored as value, index high byte, index low byte,
     * e.g. index 4660 as 0x12, 0x34; each enemy as 11 bytes: start x (2), range (2), hits, start y
     * (2), start layer, difficulty, max hits, type. dayOrNight and eastPart pick the night, east
     * or west day storage, and the matching saved flag makes later loads use it.
     */
    private void saveState() {
        try {
            ByteArrayOutputStream tileBytes = new ByteArrayOutputStream();
            DataOutputStream tileOut = new DataOutputStream(tileBytes);
            for (int k = 0; k < tileMap.length; k++) {
                if (tileMap[k] == 99 || tileMap[k] == 88 || tileMap[k] == 94 || tileMap[k] == 87 || tileMap[k] == 125 || tileMap[k] == 89 || tileMap[k] == 113
                        || tileMap[k] == 112) {
                    tileOut.write(tileMap[k]);
                    tileOut.write(0xff & k >> 8);
                    tileOut.write((byte) (0xff & k));
                }
            }
            byte[] tiles = tileBytes.toByteArray();
            ByteArrayOutputStream enemyBytes = new ByteArrayOutputStream();
            DataOutputStream enemyOut = new DataOutputStream(enemyBytes);
            if (enemies != null) {
                for (byte k = 0; k < enemies.length; k++) {
                    int startX = enemies[k].startX;
                    enemyOut.write(0xff & startX >> 8);
                    enemyOut.write(0xff & startX);
                    int range = enemies[k].range;
                    enemyOut.write(0xff & range >> 8);
                    enemyOut.write(0xff & range);
                    enemyOut.write(enemies[k].hits);
                    int startY = enemies[k].startY;
                    enemyOut.write(0xff & startY >> 8);
                    enemyOut.write(0xff & startY);
                    enemyOut.write(0xff & enemies[k].startLayer);
                    enemyOut.write(0xff & enemies[k].difficulty);
                    enemyOut.write(0xff & enemies[k].maxHits);
                    enemyOut.write(0xff & enemies[k].type);
                }
            }
            byte[] enemyData = enemyBytes.toByteArray();
            if (dayOrNight == 0) {
                if (eastPart) {
                    SaveData.saveEastTiles(tiles);
                    SaveData.saveEastEnemies(enemyData);
                    eastSaved = true;
                } else {
                    SaveData.saveDayTiles(tiles);
                    SaveData.saveDayEnemies(enemyData);
                    daySaved = true;
                }
            } else {
                SaveData.saveNightTiles(tiles);
                SaveData.saveNightEnemies(enemyData);
                nightSaved = true;
            }
            tileOut.close();
            tileBytes.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a tile at an offset from the hero's cell on the current layer, unchecked like
     * heroTile.
     */
    private final void setTile(int rowOffset, int colOffset, int value) {
        tileMap[(heroRow + rowOffset) * 64 * 3 + (heroCol + colOffset) * 3 + layer] = (byte) value;
    }

    /**
     * Shows lines in the message box unless one is already up; the array is kept by reference, and
     * the next key press closes the box.
     */
    public void showMessage(String[] lines) {
        if (!showingText) {
            try {
                showingText = true;
                messageCount = (short) lines.length;
                messageLines = lines;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void showNotify() {}

    /**
     * Runs on the loader thread: sets the start scroll and loads the image sets used in play,
     * namely the HUD, digits, projectile, pad, hero, three enemy sets, day backgrounds and
     * objects, with gc between groups.
     */
    private void loadStartImages() {
        try {
            menuImages = null;
            nextLevelImages = null;
            splashImage = null;
            scrollBaseY = startScrollY;
            scrollY = scrollBaseY;
            scrollX = -32;
            iconImages = new Image[1];
            System.gc();
            System.out.println("startInit(); 3 free m: " + Runtime.getRuntime().freeMemory());
            iconImages[0] = Image.createImage("/res/power.png");
            digitsImage = Image.createImage("/res/numbers.png");
            bubbleFrames = loadImageSheet("/images_menu.cf", 17, 21);
            markerImage = loadImageSheet("/images_menu.cf", 16, 17)[0];
            padButtons = loadImageSheet("/images_menu.cf", 21, 23);
            hudIcons = loadImageSheet("/images_menu.cf", 14, 16);
            heroImages = loadImageSheet("/images_hero.cf", 0, 63);
            Runtime.getRuntime().gc();
            System.out.println("startInit(); 4");
            enemyImagesA = loadImageSheet("/images_enemy.cf", 0, 16);
            enemyImagesB = loadImageSheet("/images_enemy.cf", 16, 32);
            enemyImagesC = loadImageSheet("/images_enemy.cf", 32, 63);
            Runtime.getRuntime().gc();
            bgImagesB = loadImageSheet("/images_bg.cf", 31, 33);
            bgImages = loadImageSheet("/images_bg.cf", 0, 24);
            objectImages = loadImageSheet("/images_objects.cf", 0, 19);
            System.out.println("startInit(); 5");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onHealthChange() {}
}
