/*
 * Runs a turn-based tactics card game on a MIDP canvas as a two-level state machine: state picks
 * the screen (0 world map with team and deck pages, 1 illustrated story, 2 battle, 3 trade, 4
 * sliding puzzle) and subState picks the step within it. initStage loads the data and images of
 * the current state. runFrame then advances one paced frame at a time: it runs scripts, calls the
 * input handler for the subState and checks for the end of the level, while paintScreen draws the
 * same subState. unloadState frees what was loaded and, in campaign mode, picks the next state.
 * Key codes become action bits in inputFlags through mapKeyToAction, each handler consumes them,
 * and battle data is shared with other classes through static fields such as instance, cursor,
 * playerBoard and scripts. A second constructor shows a splash screen whose image comes from a
 * packed resource that is decrypted and checked before run() hands over to the game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Runnable serves only the startup splash loop in run(). Game frames are advanced by whoever calls
 * runFrame, and paintScreen draws them; the Canvas paint method draws only the splash.
 */
public final class Engine extends Canvas implements Runnable {

    /**
     * Set by the constructor that takes a GameScreen, from Canvas2.midlet. It loads the icon
     * images for messages, the map and story images, and the images of timed levels.
     */
    public static GMIDlet gameMidlet;
    /**
     * Every drawing method here draws through this shared Graphics. This class never assigns it,
     * so it must be set before paintScreen runs.
     */
    public static Graphics graphics;

    private GameScreen controller;
    /**
     * While true, paintScreen draws nothing, runFrame skips all frame work except its pacing, and
     * pressKey and releaseKey ignore keys. initStage holds it true for the whole load and clears
     * it through unpause at the end.
     */
    private boolean paused = false;
    /**
     * When true, keys are accepted only while a text box is up, so the only possible action is to
     * dismiss messages.
     */
    private boolean lockedFlag = false;

    /**
     * Counts runFrame calls since initStage reset it to 0. runFrame tests it before incrementing,
     * so the first-frame setup runs on the third call.
     */
    public static int frameCount;
    /**
     * screenWidth and screenHeight are copied from Canvas2 in initStage. loadStory then makes
     * screenHeight 20 pixels shorter to leave room for the footer strip of the story page.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Half the screen width and height. They serve both as the screen centre and as the
     * half-extent of the view when the camera is clamped inside the map.
     */
    public static int viewCenterX;
    public static int viewCenterY;

    /**
     * Set by initStage and cleared by unloadState. The static checkCollision calls back into the
     * running engine through it, to change state or end the battle.
     */
    public static Engine instance;

    /**
     * Bitmask of actions from mapKeyToAction: 1 up, 2 down, 4 right, 8 left, 16 fire, 32 right
     * soft key, 64 next unit, 128 stats, 256 left soft key; on the story screen 16 and 32 swap
     * keys. Most handlers act on one bit and then reset the whole mask to 0, so each press gives
     * one action.
     */
    private int inputFlags;

    /**
     * Set by runFrame on its third call after initStage, when the loading menu is removed and the
     * first repaint is requested.
     */
    public boolean firstFrameDone;
    /**
     * runFrame returns this value, and true tells the caller that the current screen is finished.
     * saveState also stores it, and loadState reads it back to tell a save made on leaving a
     * screen from one made mid-battle.
     */
    public boolean screenDone = false;

    /**
     * Outcome of the battle or of the puzzle. endBattle and checkSolved set it; unloadState reads
     * it to decide whether the level counts as cleared, whether to save and whether to set a bonus
     * tile flag.
     */
    private boolean won;

    /**
     * Shared generator for randomInt and drawParticles. Nothing in this class creates it, so it
     * must exist before either of them is called.
     */
    public static Random random;

    /**
     * Lines of the current text box, or null when none. A non-null value changes the key mapping
     * in mapKeyToAction and stops scripts in runFrame unless clearTextOnStep is set.
     */
    public String[] textLines;
    /**
     * textAnchor, fontId and boxAlign are set together by each show method and read by
     * drawTextBox. textAnchor is also passed as the anchor of every text line.
     */
    public int textAnchor;

    public int fontId;
    /**
     * 0 centres the text box vertically, 1 puts it at the top, 2 at the bottom, and 3 at the
     * bottom just above the 22-pixel soft key bar.
     */
    public int boxAlign;

    /**
     * title and icon are filled by showMessage when its icon image loads: the first wrapped line
     * becomes the title beside the icon. clearText resets both.
     */
    public String title;
    public Image icon;

    /**
     * All scripts of the current level or map, as loaded by readScripts; the header layout is
     * described at startScript. initView resets their headers, and trade and puzzle stages replace
     * the table with an empty one.
     */
    public static short[][] scripts;

    /**
     * Set by script command 1. While true, scripts keep running although a message is shown, and
     * the next command that executes removes that message first.
     */
    private boolean clearTextOnStep;
    /**
     * When true, runScript zeroes each executed command's delay, so following commands run within
     * the same frame, and a waiting script has its delay zeroed so it resumes on the next frame.
     */
    public boolean fastForward;

    /**
     * runScript skips the script with this index. The default of -1 matches no script, so all
     * scripts run.
     */
    public int activeScript = -1;

    /**
     * pendingScript, winScript, loseScript and teamScript hold script ids, and -1 means none.
     * pendingScript runs before the first action menu or when the map opens, winScript or
     * loseScript after the battle ends, and teamScript on the first team page visit.
     */
    private static int pendingScript = -1;
    private static int winScript = -1;
    private static int loseScript = -1;
    private static int teamScript;

    /**
     * Pixels per frame for eased camera moves: 10 on the map and in battle, 4 on story pages,
     * where initCarousel sets it.
     */
    private static int cameraSpeed;

    /**
     * Point the camera moves toward. moveCamera and easeCamera step cameraX and cameraY toward it
     * each frame and then clamp them.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private int cameraX;
    private int cameraY;

    /**
     * cameraMinX, cameraMinY, maxX and maxY clamp the camera centre. They come from the map layer
     * in initView, from background image 10 in loadMap and from story image 9 in initCarousel.
     */
    private int cameraMinX;
    private int cameraMinY;

    private int maxX;
    private int maxY;

    /**
     * Screen offset of the battle grid: 0 across, and the negated map layer offset down, both set
     * in loadBattle.
     */
    public static int gridOriginX;

    public static int gridOriginY;

    /**
     * Battle map bounds in pixels, from the map layer's width and height in initView; the camera
     * clamps keep the view half a screen inside them.
     */
    public int mapMinX;
    public int mapMaxX;
    public int mapMinY;

    public int mapMaxY;

    /**
     * Top-level screen: 0 world map, 1 story, 2 battle, 3 trade, 4 puzzle. initStage, paintScreen
     * and mapKeyToAction switch on it, and unloadState picks the next value in campaign mode.
     */
    public static int state;

    /**
     * State that unloadState moves to next in campaign mode; -1 leaves the choice to unloadState's
     * defaults. It comes from level, story or map data, or from moveSelection when a trade or
     * puzzle tile is confirmed.
     */
    private int nextScreen;

    /**
     * Side that is taking its turn from the controls. In freeMode swapSides exchanges it with
     * enemyGroup, so the side on the move is always playerBoard.
     */
    public static Board playerBoard;

    public static Board enemyGroup;
    /**
     * focus is the player unit being commanded. shownAlly and target are the units whose info
     * panels render draws: shownAlly through drawPanel(true), target through drawPanel(false).
     */
    public Unit focus;
    public Unit shownAlly;
    public Unit target;
    /**
     * A type 7 unit held back when the last level loads. checkTurnEnd adds it to enemyGroup on
     * turn 3 and replays the unit intro for it.
     */
    public Unit pendingActor;

    /**
     * Enemy unit currently taking its turn, driven step by step by updateEnemyTurn; changeState
     * makes it the target panel while it acts.
     */
    public static Unit enemySprite;

    /**
     * Battle cursor. updateCursor moves it in isometric steps, moveCursorTo jumps it to a unit,
     * and saveState stores its position with a mid-battle save.
     */
    public static Actor cursor;
    public static Actor cursorLayer;

    public static Actor lastActor;

    /**
     * Next unit indexes for the unit intro in subState 35: all player units are shown first, then
     * the enemies.
     */
    private int playerSpawnIndex = 0;
    private int enemySpawnIndex = 0;

    /**
     * Three actor layers read by loadBattle. mapObjects and effects are drawn only through the
     * draw cache when near the camera, while actors are animated and drawn every frame; script
     * command 8 toggles visibility in them.
     */
    private Actor[] mapObjects;
    private Actor[] effects;
    private Actor[] actors;

    /**
     * Tiled battle background loaded from /b plus the level index. updateView moves its offset
     * with the camera.
     */
    public static Board2 mapLayer;

    /**
     * Trigger zones of the battle, two ints each. checkCollision tests units against them, script
     * command 5 disables one, and saveState stores them all with a mid-battle save.
     */
    private static int[] collisionData;

    /**
     * Highlighted row of the action menu, 0 to 3: card or melee, move, skip, unit summary.
     * changeState(5) restores it from focus.lastAction.
     */
    private byte actionRow;

    /**
     * Highlighted entry in the hand list (subState 6) or the counter list (subState 16);
     * changeState resets it to 0 when either opens.
     */
    public byte cardCursor;

    /**
     * Index of the first unit shown in the summary lists of subStates 19 and 22. It moves only in
     * steps of scrollStep, and entering either list resets it to 0.
     */
    private int listOffset;
    /**
     * Height of the tall panels: screen height minus 35 from initView, or minus 20 once a puzzle
     * reward is shown.
     */
    private int panelHeight;

    /**
     * How many unit cards fit in one summary panel, computed in initView; the lists page by this
     * amount.
     */
    private int scrollStep;
    private int turnCount;

    /**
     * checkLevelEnd loses the battle once turnCount passes this value. Integer.MAX_VALUE, set in
     * initStage, means no limit and hides the turns bar in timed levels.
     */
    private int turnLimit;

    /**
     * Step within the current state. changeState sets it after doing the entry work for the new
     * step, and runFrame, render and mapKeyToAction all switch on it.
     */
    public static int subState = 0;

    /**
     * Step to return to after a message (subState 1), a camera pan (23) or a wait for idle units
     * (24).
     */
    private int nextState;

    /**
     * Battle goal from level data: 0 is won by removing every enemy, 1 to 3 are won when flagBits
     * reaches playerBoard.unitMask.
     */
    private byte goalType;

    /**
     * One bit per unit type, set by trigger zones in checkCollision and compared with
     * playerBoard.unitMask in checkLevelEnd. A goal type record and each new round under goal 2
     * reset it.
     */
    private static int flagBits;

    /**
     * Last unit picked by moveCursorToNext. Targeting steps clear it so that cycling begins from
     * the start of Board.targets.
     */
    private Unit cycledTarget;

    /**
     * True when loadState found a save made mid-battle. It skips the new member screen and sends
     * chooseNextScreen straight to the player turn, and it keeps applyBonuses from running again.
     */
    private boolean hasPendingSave;
    /**
     * Whether the minimap overlay is shown in subState 4; the right soft key toggles it when a
     * minimap image exists.
     */
    private boolean minimapShown = false;

    /**
     * runFrame clears it at the start of each frame. Handlers set it and return early without
     * clearing inputFlags, so it is set again each frame while the stats key is held.
     */
    public static boolean showStats = false;

    /**
     * Frames left of screen shake and of the particle overlay; render counts both down once per
     * drawn frame.
     */
    public static int shakeTimer;
    public static int particleTimer;
    /**
     * First card entry shown by drawCardList. hasMoreText records whether the last drawn list ran
     * past the panel, which is what allows handleCardInfoInput to scroll down.
     */
    private byte scrollStart;
    private boolean hasMoreText;
    /**
     * lossAllowed lets a lost battle still count as cleared. aborted marks a loss without it,
     * which keeps unloadState from saving, from clearing the level and from resetting freeMode.
     */
    private boolean lossAllowed;
    public boolean aborted;
    /**
     * Card type ids listed by drawCardList, set by showCardList.
     */
    private byte[] optionIds;

    /**
     * Frame numbers within the four-frame strip of image 12, used for the footer hints and the
     * confirm hint.
     */
    private static int leftArrowFrame = 0;
    private static int confirmFrame = 1;
    private static int rightArrowFrame = 2;
    private static int skipFrame = 3;

    /**
     * Sprite id of the story marker, read from the story file.
     */
    public short storyMarkerSprite;

    private Actor storyMarker;

    /**
     * Two rows per story page, as loadStory builds them; storyPage and storyEntry select the page
     * and the entry within it.
     */
    private static short[][] storyPages;

    private static int storyPage;
    private static int storyEntry;
    /**
     * Colour of the outlines drawn by drawStoryPage, read from the story file.
     */
    private static int outlineColor;

    /**
     * Lines of the balance dialogs shown in subStates 31 and 34.
     */
    public String[] messageLines;
    /**
     * goalCount is how many balance rounds win the battle. goalProgress counts them, and script
     * commands 6 and 9 raise it too.
     */
    public byte goalCount;
    public byte goalProgress;
    /**
     * When set, leaving the deck page calls playerBoard.returnDeniedCards before play starts.
     */
    public boolean dropDeniedCards;

    /**
     * Type of a unit that joins the team on this level, or -1. While set it leads to the subState
     * 37 info screen.
     */
    private byte newMemberType = -1;
    /**
     * Frames the enemy card message stays on screen; render counts it down in subStates 16 and 18.
     */
    private int enemyMessageTimer;
    /**
     * Trade stock of up to 30 entries, of which the first stockCount are valid.
     */
    private UnitInfo[] listItems;
    private int stockCount;
    /**
     * tradeColumn is the selected cell 0 to 4, inStockRow picks the stock row over the card row,
     * and stockScroll and cardScroll are the first entries each row shows.
     */
    private int tradeColumn;
    private boolean inStockRow;
    private int stockScroll;
    private int cardScroll;
    /**
     * heldItem is the stock item being bought. slotItems holds up to three cards offered for it,
     * and slotZones records the zone each card came from so it can be put back.
     */
    private UnitInfo heldItem;
    private UnitInfo[] slotItems;
    private int[] slotZones;
    /**
     * hintCount picks the next follow-up hint shown after a trade message; hintsDone stops them
     * and is saved.
     */
    private int hintCount;
    private boolean hintsDone;
    /**
     * Page of the world map state: 0 map, 1 team, 2 deck. paintScreen, runFrame and drawSoftKeys
     * switch on it.
     */
    private int mapScreen;
    /**
     * Portraits for the three team rows, loaded only in campaign mode.
     */
    private Actor[] partners;
    /**
     * Team page selection, rows 0 to 2 and columns 0 to 2 as updateTeamScreen keeps them.
     */
    private int teamRow;
    private int teamColumn;
    private boolean teamScriptShown;
    /**
     * Deck page selection: statusRow 0 hand, 1 permanent, 2 equipped, 3 deck, and statusColumn
     * within that row's visible cells.
     */
    public int statusRow;
    public int statusColumn;
    /**
     * Per deck row, indexed by statusRow: scroll offset, visible cell count and total item count.
     */
    private int[] itemOffsets;
    private int[] itemMaxCounts;
    private int[] itemTotals;
    /**
     * World map tile flags. Bit 1 hides a tile until bit 2 is set, bit 2 is set when its level is
     * cleared, a tile with bit 1 or bit 2 cannot be selected, and bits 0x10 to 0x80 pick the
     * tile's sprite and what confirming it opens.
     */
    public static short[] tileFlags;
    /**
     * Copy of tileFlags taken outside campaign mode; unloadState copies it back so those visits
     * leave no progress behind.
     */
    public short[] backupFlags;
    /**
     * One actor per map tile, in tile order; spriteCount is how many there are.
     */
    public Actor[] sprites;
    /**
     * Marker drawn on the selected tile, or along the travel curve while autoMode is set.
     */
    public Actor mapMarker;
    public short spriteCount;
    /**
     * Index of the map tile under the marker.
     */
    public int selectedTile;
    /**
     * Map labels, four shorts each, as drawWorld reads them.
     */
    public short[] mapLabels;
    /**
     * True while the marker travels along its curve. Map input is then ignored, and the screen
     * ends once the travel and any exit script are done.
     */
    public boolean autoMode;
    /**
     * Tile indexes whose level opens a story screen before the battle.
     */
    public byte[] storyTiles;
    /**
     * One row per map tile: four curve control values and a dot count, used when travel starts
     * from that tile.
     */
    public short[][] tileCurves;
    /**
     * curveControl is the eight-short control polygon of the current travel, curveDots the dots
     * per curve and curveProgress the travel so far in percent.
     */
    public short[] curveControl;
    public short curveDots;
    public short curveProgress;
    /**
     * Script ids indexed by the last cleared level: levelStarts run when the map opens, levelExits
     * after travel. -1 means none.
     */
    public short[] levelStarts;
    public short[] levelExits;
    /**
     * Unit shown by the intro in subStates 35 and 36.
     */
    public Unit currentUnit;
    /**
     * Earliest getTime value at which updateCursor takes another step, giving one step per 90 ms
     * while a key is held.
     */
    public static long nextCursorTime = 0L;
    /**
     * enemyStep : current step of the computer-controlled unit's turn
     * previousEnemyStep : step that was active before the last setEnemyStep call
     * moveTarget  : destination chosen by the movement logic
     */
    private int enemyStep;
    private int previousEnemyStep;
    private PathNode moveTarget;
    /**
     * Set once the enemy has used or given up its card this turn, so step 0 stops choosing cards
     * for it.
     */
    private boolean enemyCardDone;
    /**
     * 300 packed particles that drawParticles moves and draws.
     */
    private static int[] particles = new int[300];
    /**
     * tutorialActive turns on the tutorial restrictions. tutorialStep is the current step, moved
     * by advanceStage and by script command 3.
     */
    public static boolean tutorialActive;
    public static int tutorialStep;
    /**
     * Tutorial pointer actor; script command 4 places it and sets its animation.
     */
    private Actor tutorialPointer;
    /**
     * Level flag from data. It limits the view to a frame around the focus, loads the balance game
     * assets and changes several turn rules in changeState.
     */
    public static boolean timedLevel;
    /**
     * Which bonus puzzle is played: it picks image mg15_ plus the index and, in campaign mode, the
     * map tile 23 plus the index that a win marks.
     */
    private static int bonusIndex;
    /**
     * 4x4 puzzle board and the cursor position on it.
     */
    private short[] tiles;
    private short cursorCol;
    private short cursorRow;
    /**
     * Sprite ids of the balance game actors; they must be set before a timed level loads.
     */
    public static byte balanceTargetSprite;
    public static byte balanceMarkerSprite;
    private Actor balanceTarget;
    private Actor balanceMarker;
    /**
     * Balance game: markerPos is in 1/64 pixels, and markerSpeed and markerAccel in the same units
     * per frame. framesSinceKey counts frames since the last key, balanceFrames since the round
     * began, and driftStep and driftDivisor set the push away from the centre.
     */
    private int markerPos;
    private int markerSpeed;
    private int framesSinceKey;
    private int balanceFrames;
    private int markerAccel;
    private int driftStep;
    private int driftDivisor;
    /**
     * Script run when the balance round ends on target, and a value stored alongside it; both are
     * set by script command 11.
     */
    public short balanceScript;
    public short pendingY;
    /**
     * Holder used by swapSides while it exchanges the two boards.
     */
    private Board swapScene;
    /**
     * In freeMode both sides are played from the same controls: each side change swaps the boards,
     * and the turn is announced by player number.
     */
    public static boolean freeMode;
    public static boolean inGame;
    /**
     * Set to skip the unit intro once; initStage clears it after use.
     */
    public static boolean skipIntro;
    /**
     * Set when sides change in freeMode so the next action menu first announces whose turn it is.
     */
    private boolean introPending;
    /**
     * Twenty strings built from the first 80 bytes of the decrypted resource; paint transforms one
     * of them per call during the splash.
     */
    private static String[] encodedStrings = new String[20];
    /**
     * Packed resource read by the static initializer. loadResources replaces it with its decrypted
     * contents and then releases it.
     */
    private static byte[] data = new byte[17380];
    /**
     * How many encodedStrings paint has transformed so far.
     */
    private int decodeCount = 0;
    /**
     * Splash loop timing: each frame lasts at least frameDelay ms and adds frameDelay to
     * tickCounter, and the loop ends when tickCounter reaches runUntil. With 64 and 2048 that is
     * 32 shown frames.
     */
    private int frameDelay;
    private long runUntil;
    private static long tickCounter;
    /**
     * MIDlet given to the splash constructor. It supplies the display and is destroyed when
     * loading fails.
     */
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Version byte that decryptResource requires as the first byte of the encrypted resource.
     */
    private byte sboxKey = 2;
    /**
     * RC4 permutation and its two indexes, kept between crypt calls so the keystream continues
     * where the last call stopped.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining words: shaH0 to shaH2 are the first three, and lastSleepMs and cachedNow
     * serve as the fourth and fifth.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int lastSleepMs;
    private int cachedNow;
    /**
     * shaByteCount grows by 512 per processed block, so it counts bits. shaBuffer holds a partial
     * block of shaBufferLen bytes, and shaWords is the 80-word schedule.
     */
    private long shaByteCount;
    private int shaBufferLen;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * 0 during the splash; advanceStartupStage raises it to 1. Until then getTime returns 0,
     * getResource and getCurrentDisplayable return null, and paint draws the splash.
     */
    private static int debugLevel = 0;
    /**
     * Constants compared by the hashMismatch methods; only expectedHash3, expectedHash10 and
     * expectedHash17 are read in this class.
     */
    private static int expectedHash0 = -1480140048;
    private static long expectedHash1 = -35132837;
    private static int expectedHash2 = 466604894;
    private static long expectedHash3 = -516222615;
    private static int expectedHash4 = 294812915;
    private static long expectedHash5 = 165842264;
    private static int expectedHash6 = -679261524;
    private static long expectedHash7 = 1879647814;
    private static int expectedHash8 = 879563118;
    private static long expectedHash9 = -128478028;
    private static int expectedHash10 = -77340701;
    private static long expectedHash11 = 19546;
    private static int expectedHash12 = -1531210102;
    private static long expectedHash13 = 165842264;
    private static int expectedHash14 = -1331048618;
    private static long expectedHash15 = -573938295;
    private static int expectedHash16 = 466154666;
    private static long expectedHash17 = -128478028;
    private static int expectedHash18 = -1634563036;
    private static long expectedHash19 = -72193853;

    static {
        // Debug names of the opponent's and the game's states; not used
        String[] opponentStates = {"Select action", "Select spell by damage", "Select spell by range", "Search target for spell",
                "Search target for attack", "Prepare attack", "Cast spell", "Select behaviour model",
                "Select move type", "Select move target", "Go closer to player", "Search path", "Move", "Attack",
                "After action"};
        String[] gameStates = {"Inicialization", "Show message", "Select crystals", "Prepare turn", "Select player",
                "Select action", "Select spell", "Prepare target place", "Select target place",
                "Prepare warrior target place", "Select warriror target place", "Prepare attack target",
                "Player is moving", "Select target for spell", "Player attack", "Select counterspell",
                "Player after action", "Select opponent", "Opponen tturn", "Opponent attack", "Opponent end turn",
                "Player put crystal", "Opponent put crystal", "Players info", "Wait on end of actions",
                "End game message", "Show story map", "Show story", "Smuglers shop", "Minigame 15",
                "Minigame balance bar", "Mini game again question", "Info about new spell",
                "Info about opponents spell", "Continue question", "Teleport team", "Teleport member",
                "Team member screen", "Game end"};
        Object unused = null;
        byte[] buffer = new byte[17380];

        // Load the packed resource data
        try {
            // Fills data with a single read call. Any failure is swallowed and leaves data
            // unfilled, which decryptResource then rejects by its first byte, and loadResources
            // ends the application.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the shared MIDlet from Canvas2 in the static gameMidlet.
     */
    public Engine(GameScreen controller) {
        this.controller = controller;
        this.gameMidlet = Canvas2.midlet;
    }

    /**
     * Prepares the battle view once the level is loaded: it resets script headers, sets camera
     * bounds from the map layer, sizes the panels and places the camera on the cursor.
     */
    public final void initView() {
        // Zeroes each script's read position, delay and loop counter so none runs yet. The loop
        // limit and the result value in slots 5 and 6 keep what the level file gave them.
        for (int i = 0; i < scripts.length; ++i) {
            scripts[i][0] = 0;
            scripts[i][1] = 0;
            scripts[i][2] = 0;
        }

        this.cameraSpeed = 10;

        // Bounds in pixels from the map layer; the camera bounds below keep the centre half a view
        // inside them.
        this.mapMinX = 0;
        this.mapMaxX = this.mapLayer.width;
        this.mapMinY = 0;
        this.mapMaxY = this.mapLayer.height;

        // viewCenterX and viewCenterY act as half the view size, so these are the lowest and highest
        // centres that keep the view inside the map.
        this.cameraMinX = this.mapMinX + viewCenterX;
        this.cameraMinY = this.mapMinY + viewCenterY;
        this.maxX = this.mapMaxX - viewCenterX;
        this.maxY = this.mapMaxY - viewCenterY;

        // The camera starts on the cursor, which loadBattle placed and snapped. Target and
        // position are equal, so no pan runs at the start.
        this.cameraX = this.cursor.posX;
        this.cameraTargetX = this.cameraX;
        this.cameraY = this.cursor.posY;
        this.cameraTargetY = this.cameraY;

        // Clamps the vertical centre into the map. Example: with viewCenterY = 5 and a height of 30,
        // cameraY stays within 5..24.
        if (this.cameraY - viewCenterY < this.mapMinY) {
            this.cameraTargetY = this.cameraY = this.mapMinY + viewCenterY;
        }

        if (this.cameraY + viewCenterY > this.mapMaxY - 1) {
            this.cameraTargetY = this.cameraY = this.mapMaxY - 1 - viewCenterY;
        }

        // Panels leave 20 pixels above and 15 below. Example: a 320-pixel screen gives panelHeight
        // 285; with a 15-pixel title line and 50-pixel cards, scrollStep is (285 - 15 - 15) / 50 =
        // 5.
        this.panelHeight = Canvas2.screenHeight - 20 - 15;
        this.scrollStep = (this.panelHeight - TextRenderer.getLineHeight(4) - 15) / Unit.cardHeight();

        // moveCamera clamps the camera, updateView moves the map layer and fills the draw cache,
        // and updateHud starts the animations, so the first painted frame is complete even when
        // the camera did not move.
        this.moveCamera();
        this.updateView();
        this.updateHud();
    }

    /**
     * The message depends on mode. In freeMode, '$' is replaced by the first character of the
     * winner's label, playerBoard when won and enemyGroup otherwise.
     */
    public final void endBattle(boolean won) {
        this.won = won;
        cursor.visible = false;

        if (freeMode) {
            this.showText(GameScreen.getText(4, 12)
                    .replace('$', ("" + (this.won ? playerBoard.playerNumber : enemyGroup.playerNumber)).charAt(0)));
        } else if (timedLevel) {
            this.showMessage(GameScreen.getText(4, 10), -1);
        } else {
            this.showText(GameScreen.getText(3, won ? 8 : 7));
        }

        // Events 2 and 3 are sent only from a battle. A loss without lossAllowed sets aborted, so
        // unloadState neither saves nor counts the level as cleared.
        if (state == 2) {
            if (won) {
                EventSink.play(2);
            } else {
                if (!this.lossAllowed) {
                    this.aborted = true;
                }

                EventSink.play(3);
            }
        }

        // State 25 waits for any key, then starts winScript or loseScript, or calls
        // offerCardRewards when there is no script for the result.
        this.changeState(25);
        // Read after changeState, so it holds whatever subState is once the change is made.
        this.nextState = this.subState;
    }

    /**
     * Called from state 25 when no end script exists, or from runScript when the win or lose
     * script stops.
     */
    private void offerCardRewards() {
        // Cards are only granted on a win in campaign mode with cards listed. Otherwise the screen is
        // ready to leave at once.
        if (playerBoard.cardIds.length > 0 && this.won && GameScreen.campaignMode) {
            // Each listed card is added with the flag true and then shown in subState 32;
            // handleCardInfoInput leaves that list.
            for (int i = 0; i < playerBoard.cardIds.length; ++i) {
                playerBoard.addCard(playerBoard.cardIds[i], true);
            }

            this.showCardList(playerBoard.cardIds, 32);
        } else {
            this.setActionReady();
        }
    }

    /**
     * Marks the screen finished; runFrame returns this flag at the end of the frame so the caller
     * leaves the screen.
     */
    private void setActionReady() {
        this.screenDone = true;
    }

    /**
     * paused true blocks painting and key input. Both methods clear inputFlags so a key held
     * across the switch does not carry over.
     */
    public final void unpause() {
        this.inputFlags = 0;
        this.paused = false;
    }

    public final void pause() {
        this.inputFlags = 0;
        this.paused = true;
    }

    public final void pressKey(int key) {
        // Keys are ignored while paused. When lockedFlag is set, they are taken only while a text
        // box is shown. Presses set action bits and releases clear them.
        if (!paused && (!lockedFlag || textLines != null)) {
            this.inputFlags |= this.mapKeyToAction(key);
        }
    }

    /**
     * The bit cleared is the one mapKeyToAction gives at release time, which depends on state and
     * textLines just as at press time.
     */
    public final void releaseKey(int key) {
        if (!paused && (!lockedFlag || textLines != null)) {
            this.inputFlags &= ~this.mapKeyToAction(key);
        }
    }

    /**
     * Draws the screen of the current state, then the text box and the soft key bar on top;
     * nothing is drawn while paused.
     */
    public final void paintScreen() {
        if (paused) {
            return;
        }

        // State 0 is further split by mapScreen into the world map, team screen and deck screen.
        switch (state) {
            case 0:
                switch (mapScreen) {
                    case 0:
                        this.drawWorld();
                        break;

                    case 1:
                        this.drawTeamScreen();
                        break;

                    case 2:
                        this.drawDeckScreen(graphics);
                }
                break;

            case 1:
                this.drawStoryPage();
                break;

            case 2:
                this.render();
                break;

            case 3:
                this.drawTradeScreen();
                break;

            case 4:
                this.drawPuzzle();
                if (this.subState == 32) {
                    this.drawCardList();
                }
        }

        // In subStates 32 and 33 drawCardList draws textLines itself as the heading of the list,
        // so the box is not drawn a second time.
        if (this.textLines != null && this.subState != 32 && this.subState != 33) {
            this.drawTextBox(graphics, this.textLines);
        }

        this.drawSoftKeys();
    }

    // Draws the bottom bar with the confirm hint and the right soft key icon for the current state
    private void drawSoftKeys() {
        // Frame of image 45, seven frames side by side, for the right soft key, or -1 for no icon;
        // showHint adds the centred confirm hint.
        int imageIndex = -1;
        boolean showHint = false;

        int frameWidth;

        // In states 34 and 31 the bar is replaced by frame 0 of image 45 at x 1, and the right key
        // shows frame 3.
        if (subState != 34 && subState != 31) {
            GMIDlet.drawStoredImage(47, 0, Canvas2.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            GMIDlet.drawImageCell(GMIDlet.images[45], 1, Canvas2.screenHeight - 1 - 22, 7, 1, 0, 0);
            imageIndex = 3;
        }

        switch (this.state) {
            case 0:
                switch (mapScreen) {
                    case 0:
                        // From level 4 on, the map shows frame 6, at the same levels where the
                        // right soft key opens the team page in moveSelection.
                        if (Canvas2.currentLevelIndex > 3) {
                            imageIndex = 6;
                        }
                        break;

                    case 1:
                        // Frame 6 when the deck page follows the team page, under the same
                        // condition updateTeamScreen uses for that move; otherwise frame 5.
                        if (Canvas2.currentLevelIndex >= 5 && Canvas2.computeFlag(8) == 1) {
                            imageIndex = 6;
                        } else {
                            imageIndex = 5;
                        }
                        break;

                    case 2:
                        imageIndex = 5;
                        break;
                }

                // The right key icon is hidden while text is shown, except on the team screen, and
                // is always hidden outside campaign mode.
                if (this.textLines != null && this.mapScreen != 1 || !GameScreen.campaignMode) {
                    imageIndex = -1;
                }

                if (this.textLines != null) {
                   showHint = true;
                }

                break;

            case 2:
                switch (subState) {
                    case 1:
                    case 25:
                    case 37:
                        showHint = true;
                        break;

                    case 2:
                    case 19:
                    case 22:
                    case 33:
                        imageIndex = 2;
                        break;

                    case 5:
                        // The key is shown only while the focus can still move and either use a
                        // card or melee, and not in the early tutorial steps.
                        if (focus.canMove() && (focus.canUseCard() || focus.canMelee()) && (!tutorialActive || tutorialStep > 44)) {
                            imageIndex = 2;
                        }
                        break;

                    case 6:
                    case 10:
                    case 12:
                        if (!tutorialActive || tutorialStep > 44) {
                            imageIndex = 2;
                        }
                        break;

                    case 4:
                        // Shown only with a minimap image and no unit under the cursor: frame 2
                        // while the minimap is shown, frame 5 while it is hidden.
                        if (GMIDlet.images[8] != null && target == null) {
                            if (minimapShown) {
                                imageIndex = 2;
                            } else {
                                imageIndex = 5;
                            }
                        }
                        break;

                    case 7:
                        if ((!timedLevel || enemyGroup.isUnitWithin(focus, 6)) && (!tutorialActive || tutorialStep > 44)) {
                            imageIndex = 2;
                        }
                        break;

                    case 32:
                        showHint = true;
                        break;
                }
                break;

            case 3:
                // With a pending offer the key gives it back, shown as frame 3; with none it
                // leaves the trade screen, frame 5, just as handleTradeInput does.
                if (hasPendingItems()) {
                   imageIndex = 3;
                } else {
                   imageIndex = 5;
                }
                break;

            case 4:
                // Unsolved puzzle with no text: frame 2 in campaign mode, where the key gives up
                // the puzzle. After a win or with text, only the confirm hint shows.
                if (!this.won && this.textLines == null) {
                    if (GameScreen.campaignMode) {
                        imageIndex = 2;
                    }
                } else {
                    showHint = true;
                }
                break;

            default:
                break;
        }

        if (showHint) {
            // The hint image holds four frames side by side. Each frame is centred on viewCenterX.
            frameWidth = GMIDlet.getImageWidth(12) / 4;
            GMIDlet.drawStoredImageCell(12, viewCenterX - frameWidth / 2, Canvas2.screenHeight - GMIDlet.getImageHeight(12), 4, 1, confirmFrame, 0);
        }

        if (imageIndex > -1) {
            // The icon sits 29 pixels in from the right edge and 22 up from the bottom.
            GMIDlet.drawImageCell(GMIDlet.images[45], screenWidth - 1 - 29, Canvas2.screenHeight - 1 - 22, 7, 1, imageIndex, 0);
        }
    }

    /**
     * Clears the three offer slots and restarts the hint counter before the trade screen opens.
     */
    private void resetTradeSlots() {
        this.hintCount = 0;
        this.slotItems = new UnitInfo[3];
        this.slotZones = new int[3];
    }

    /**
     * Trade screen in four rows of 44-pixel cells: five stock cells, the held item, three offer
     * slots and five player cards, with arrows wherever a row can scroll.
     */
    private void drawTradeScreen() {
        controller.scrollPattern();

        // 176 is four rows of 44, and the remaining height is split into five equal gaps. Example:
        // screenHeight 320 gives rowGap 28. The five-cell rows are centred on a width of 220.
        int rowGap = (screenHeight - 176) / 5;
        int startX;
        int x = startX = (screenWidth - 220) / 2;
        int y = rowGap;

        TextRenderer.drawString(4, GameScreen.getText(2, 10), x, y - 3, Graphics.BOTTOM | Graphics.LEFT);

        if (stockScroll > 0) {
            GMIDlet.drawStoredImageCell(37, startX - 9, y + 22 - 7, 2, 1, 0, 0);
        }

        for (int slot = 0; slot < 5; ++slot) {
            GMIDlet.drawStoredImage(38, x, y, Graphics.TOP | Graphics.LEFT);

            // Cells past the end of the stock stay empty frames.
            if (stockScroll + slot < stockCount) {
                this.listItems[stockScroll + slot].drawIcon(x, y);
            }

            x += 44;
        }

        if (stockScroll + 5 < stockCount) {
            GMIDlet.drawStoredImageCell(37, x + 1, y + 22 - 7, 2, 1, 1, 0);
        }

        y += 44 + rowGap;
        x = (screenWidth - 44) / 2;
        GMIDlet.drawStoredImage(38, x, y, Graphics.TOP | Graphics.LEFT);

        if (this.heldItem != null) {
            // Above the held item, its required level, which the offered cards' levels must reach
            // together.
            TextRenderer.drawString(4, GameScreen.getText(2, 10) + ":" + this.heldItem.getRequiredLevel(), this.viewCenterX, y - 3, Graphics.BOTTOM | Graphics.HCENTER);
            this.heldItem.drawIcon(x, y);
        }

        y += 44 + rowGap;
        // The three offer slots are centred on a width of 132.
        x = (screenWidth - 132) / 2;

        for (int slot = 0; slot < 3; ++slot) {
            GMIDlet.drawStoredImage(38, x, y, Graphics.TOP | Graphics.LEFT);

            if (slotItems[slot] != null) {
                slotItems[slot].drawIcon(x, y);
            }

            x += 44;
        }

        y += 44 + rowGap;
        x = startX;

        TextRenderer.drawString(4, GameScreen.getText(2, 11), x, y - 3, Graphics.BOTTOM | Graphics.LEFT);

        for (int slot = 0; slot < 5; ++slot) {
            GMIDlet.drawStoredImage(38, x, y, Graphics.TOP | Graphics.LEFT);
            x += 44;
        }

        if (cardScroll > 0) {
            GMIDlet.drawStoredImageCell(37, startX - 9, y + 22 - 7, 2, 1, 0, 0);
        }

        if (cardScroll + 5 < this.playerBoard.totalCards()) {
            GMIDlet.drawStoredImageCell(37, x + 1, y + 22 - 7, 2, 1, 1, 0);
        }

        // Draws five player card icons starting at cardScroll.
        this.playerBoard.drawCardIcons(startX, y, cardScroll, 5);

        // The selection frame marks column tradeColumn, in the top row (y = rowGap) or the card row.
        GMIDlet.drawStoredImage(39, startX + tradeColumn * 44 - 2, (inStockRow ? rowGap : y) - 2, Graphics.TOP | Graphics.LEFT);

        // With no message up, details of the selected entry go in a strip at the bottom for the
        // stock row or at the top for the card row.
        if (textLines == null) {
            if (inStockRow) {
                if (stockScroll + tradeColumn < stockCount) {
                    this.listItems[stockScroll + tradeColumn].drawInfo(0, screenHeight - 20, screenWidth, 20, null, 2, Graphics.BOTTOM);
                }
            } else {
                if (cardScroll + tradeColumn < this.playerBoard.totalCards()) {
                    this.playerBoard.cardAt(cardScroll + tradeColumn).drawInfo(0, 10, screenWidth, 20, null, 2, Graphics.TOP);
                }
            }
        }
    }

    /**
     * Handles one trade key per call: dismissing a message and its hints, moving the selection,
     * buying or offering on fire, and cancelling. inputFlags is cleared afterwards.
     */
    private void handleTradeInput() {
        if (textLines != null) {
            this.clearText();

            // Closing a message shows at most two follow-up hints, texts 38 and 39. After the
            // second one hintCount is 2, and hintsDone stops any more.
            if (!hintsDone) {
                this.showMessage(GameScreen.getText(5, 38 + this.hintCount), -1);
                ++this.hintCount;

                if (this.hintCount > 1) {
                    hintsDone = true;
                }
            }
        } else if ((this.inputFlags & 1) != 0) {
            // Bit 1 moves the selection to the stock row (inStockRow true), and bit 2 moves it
            // to the card row. The column is kept.
            if (!this.inStockRow) {
                this.inStockRow = !this.inStockRow;
            }
        } else if ((this.inputFlags & 2) != 0) {
            if (this.inStockRow) {
                this.inStockRow = !this.inStockRow;
            }
        } else if ((this.inputFlags & 4) != 0) {
            // tradeColumn is the selected column, 0 to 4. Past the right edge the row scrolls by one,
            // but only while an item exists beyond the five shown. Example: with 7 stock items
            // stockScroll stops at 2.
            if (tradeColumn < 4) {
                ++tradeColumn;
            } else {
                if (inStockRow) {
                    if (stockScroll + 5 < stockCount) {
                        ++stockScroll;
                    }
                } else if (cardScroll + 5 < this.playerBoard.totalCards()) {
                    ++cardScroll;
                }
            }
        } else if ((this.inputFlags & 8) != 0) {
            if (tradeColumn > 0) {
                --tradeColumn;
            } else {
                if (inStockRow) {
                    if (stockScroll > 0) {
                        --stockScroll;
                    }
                } else if (cardScroll > 0) {
                    --cardScroll;
                }
            }
        } else if ((this.inputFlags & 0x10) != 0) {
            // Fire in the stock row makes that entry the held item, first giving back any pending
            // offer. The last stock entry fills the gap, so stock order changes. Example: stock A
            // B C D, taking B leaves A D C with stockCount 3.
            if (inStockRow) {
                if (stockScroll + tradeColumn < stockCount) {
                    if (this.heldItem != null) {
                        this.returnSlotItems();
                    }

                    this.heldItem = this.listItems[stockScroll + tradeColumn];
                    this.listItems[stockScroll + tradeColumn] = this.listItems[stockCount - 1];
                    --stockCount;
                }
            } else {
                // Fire in the card row moves the card into the first empty offer slot and
                // remembers its zone; with all three slots full nothing moves.
                if (cardScroll + tradeColumn < this.playerBoard.totalCards()) {
                    for (int slot = 0; slot < 3; ++slot) {
                        if (this.slotItems[slot] == null) {
                            this.slotZones[slot] = this.playerBoard.zoneOf(cardScroll + tradeColumn);
                            this.slotItems[slot] = this.playerBoard.takeCard(cardScroll + tradeColumn);
                            break;
                        }
                    }
                }
            }

            // Checked after every fire press, so the trade completes as soon as the offer is large
            // enough.
            this.tryTrade();
        } else if ((this.inputFlags & 0x20) != 0) {
            // Cancel first gives back pending items. Only with nothing pending does it set
            // screenDone to leave the screen.
            if (this.hasPendingItems()) {
                this.returnSlotItems();
            } else {
                this.screenDone = true;
            }
        }

        // One action per press; holding a key does not repeat it.
        this.inputFlags = 0;
    }

    private boolean hasPendingItems() {
        if (this.heldItem == null && this.slotItems[0] == null && this.slotItems[1] == null && this.slotItems[2] == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Undoes a pending offer: the held item goes back to the end of the stock, and each offered
     * card returns to the zone it came from.
     */
    private void returnSlotItems() {
        if (this.heldItem != null) {
            // stockCount is the count of filled stock entries. A returned held item is appended at
            // the end.
            this.listItems[stockCount++] = this.heldItem;
            this.heldItem = null;
        }

        for (int slot = 0; slot < 3; ++slot) {
            if (this.slotItems[slot] != null) {
                this.playerBoard.placeCard(this.slotItems[slot], this.slotZones[slot]);
                this.slotItems[slot] = null;
            }
        }
    }

    /**
     * Trades when the offered cards' required levels add up to at least the held item's. Example:
     * a level 5 item against cards of level 2 and 3 gives 5 ≤ 5, so it trades. The player gains a
     * card of the held type, and the offered cards join the stock.
     */
    private void tryTrade() {
        if (this.heldItem != null && this.heldItem.getRequiredLevel() <= this.totalSlotCost()) {
            this.playerBoard.addCard(this.heldItem.typeId, false);

            if (this.slotItems[0] != null) {
                this.listItems[stockCount++] = this.slotItems[0];
            }

            if (this.slotItems[1] != null) {
                this.listItems[stockCount++] = this.slotItems[1];
            }

            if (this.slotItems[2] != null) {
                this.listItems[stockCount++] = this.slotItems[2];
            }

            this.heldItem = null;
            this.slotItems[0] = null;
            this.slotItems[1] = null;
            this.slotItems[2] = null;
        }
    }

    /**
     * Sum of the required levels in the filled offer slots, 0 when all three are empty.
     */
    private int totalSlotCost() {
        int total = 0;

        for (int slot = 0; slot < 3; ++slot) {
            if (this.slotItems[slot] != null) {
                total += this.slotItems[slot].getRequiredLevel();
            }
        }

        return total;
    }

    /**
     * Starts the stock with seven entries. stockCount counts them and listItems holds up to 30.
     */
    private void initTradeStock() {
        this.listItems = new UnitInfo[30];
        this.stockCount = 0;

        this.listItems[this.stockCount++] = UnitInfo.findUnit(0, 1);
        this.listItems[this.stockCount++] = UnitInfo.findUnit(0, 0);
        this.listItems[this.stockCount++] = UnitInfo.findUnit(0, 0);
        this.listItems[this.stockCount++] = UnitInfo.findUnit(0, 0);
        this.listItems[this.stockCount++] = UnitInfo.getUnit((byte) 31);
        this.listItems[this.stockCount++] = UnitInfo.getUnit((byte) 32);
        this.listItems[this.stockCount++] = UnitInfo.getUnit((byte) 35);
    }

    /**
     * Restores the trade stock, hint flag, team script flag and card collection from
     * GameScreen.currentData, in the layout saveState writes. A new Board replaces playerBoard
     * before anything is read; with no data nothing changes.
     */
    private void loadTradeState() {
        if (GameScreen.currentData != null) {
            DataInputStream in = null;

            try {
                in = new DataInputStream(new ByteArrayInputStream(GameScreen.currentData));
                playerBoard = new Board();

                // Fields are read in the fixed order they were stored: flag, stock count, one byte
                // per stock entry, an ignored boolean, teamScriptShown, then the cards. Any read error ends
                // loading silently with whatever was read so far.
                this.hintsDone = in.readBoolean();
                this.stockCount = in.readShort();

                // The stock array holds 30 entries; a stored count above that throws, and loading
                // ends quietly with what was read.
                if (this.listItems == null) {
                    this.listItems = new UnitInfo[30];
                }

                for (int slot = 0; slot < this.stockCount; ++slot) {
                    this.listItems[slot] = UnitInfo.getUnit(in.readByte());
                }

                // This boolean is the screenDone flag saveState writes; loadState uses it, this
                // reader skips it.
                in.readBoolean();
                this.teamScriptShown = in.readBoolean();
                playerBoard.loadCards(in, false);
            } catch (Exception ex) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception closeEx) {
                    }
                }
            }
        }
    }



    /**
     * World map page: background image 10 shifted by the camera, one sprite per tile, the labels,
     * and the travel curve while autoMode is on.
     */
    private final void drawWorld()
    {
        
        graphics.setColor( 0x000000 );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );

        // Screen offset of the world, positive when viewCenterX is to the right of cameraX. It is
        // added to every world coordinate below.
        int offsetX =  -( cameraX - viewCenterX );
        int offsetY =  -( cameraY - viewCenterY );

        GMIDlet.drawStoredImage( 10, offsetX, offsetY, Graphics.TOP | Graphics.LEFT );

        short flags;
        for ( int i = 0; i < spriteCount; ++i )
        {
            flags = tileFlags[ i ];

            // A tile shows when it is cleared (bit 2) or not hidden (bit 1 clear), so bit 1 hides
            // a tile only until its level is cleared.
            if ( ( flags & 2 ) != 0 || ( flags & 1 ) == 0 )
            {
                // Outside autoMode the tile at Canvas2.maxLevelIndex is replaced by mapMarker,
                // placed at that tile's position.
                if ( !autoMode && i == Canvas2.maxLevelIndex )
                {
                    mapMarker.drawFrame( offsetX + sprites[ i ].posX, offsetY + sprites[ i ].posY );
                }
                else
                {
                    sprites[ i ].drawFrame( offsetX, offsetY );
                }
            }
        }



        int idx;
        String label;
        // mapLabels holds groups of four shorts: x, y, text id and anchor. In freeMode the
        // ninth group (offset 32) is skipped.
        for ( int i = 0; i < mapLabels.length; i += 4 )
        {
            if ( freeMode && i == 8 << 2 )
            {
                continue;
            }

            label = GameScreen.getText( 1, mapLabels[ i + 2 ] );

            // a '|' splits the label into two lines
            if ( ( idx = label.indexOf( "|" ) ) == -1 )
            {
                TextRenderer.drawString( 4, label,
                                         mapLabels[ i ] + offsetX, mapLabels[ i + 1 ] + offsetY,
                                         mapLabels[ i + 3 ] );
            }
            else
            {
                TextRenderer.drawString( 4, label.substring( 0, idx ),
                                         mapLabels[ i ] + offsetX, mapLabels[ i + 1 ] + offsetY,
                                         mapLabels[ i + 3 ] );
                TextRenderer.drawString( 4, label.substring( idx + 1 ),
                                         mapLabels[ i ] + offsetX, mapLabels[ i + 1 ] + offsetY + TextRenderer.getLineHeight( 4 ),
                                         mapLabels[ i + 3 ] );
            }
        }

        // During travel the marker is drawn by drawCurve at its current point on the curve, not on
        // a tile.
        if ( autoMode )
        {
            drawCurve( curveProgress, curveDots, 1, curveControl, offsetX, offsetY );
        }
    }


    /**
     * Draws a cubic Bezier from four control points (x,y pairs in vertex) up to progress t
     * percent, stepping by dt, then puts mapMarker at the last point computed. Any other vertex
     * length skips the curve and puts the tile at (cx, cy).
     */
    private void drawCurve( int t, int dotCount, int dt, short[] vertex, int cx, int cy )
    {
        long oldx = 0, oldy = 0;

        // Length 8 means four x,y control points: start, two inner points and end.
        if ( vertex.length / 2 == 4 ) //cubic bezier
        {
            oldx = vertex[ 0 ];
            oldy = vertex[ 1 ];

            long px, py;
            // i is the curve parameter in percent and runs one step past t, so with t 100 and dt 1
            // the last point is at 101 percent. Each term is the expanded cubic Bezier with the
            // powers of i scaled by 100; at i 100 the terms add up to exactly the last control
            // point.
            for ( int i = dt; i <= t + dt; i += dt )
            {
                // Compute coordinates as integers for drawing
                px = vertex[ 0 ] + ( ( 3 * i * ( vertex[ 2 ] - vertex[ 0 ] ) ) / 100 ) + ( ( 3 * i * i * ( vertex[ 0 ] + vertex[ 4 ] - ( 2 * vertex[ 2 ] ) ) ) / 10000 ) + ( ( i * i * i * ( vertex[ 6 ] - vertex[ 0 ] + ( 3 * vertex[ 2 ] ) - ( 3 * vertex[ 4 ] ) ) ) / 1000000 );
                py = vertex[ 1 ] + ( ( 3 * i * ( vertex[ 3 ] - vertex[ 1 ] ) ) / 100 ) + ( ( 3 * i * i * ( vertex[ 1 ] + vertex[ 5 ] - ( 2 * vertex[ 3 ] ) ) ) / 10000 ) + ( ( i * i * i * ( vertex[ 7 ] - vertex[ 1 ] + ( 3 * vertex[ 3 ] ) - ( 3 * vertex[ 5 ] ) ) ) / 1000000 );

                // dotCount must lie in 1..100, and a dot is drawn every 100/dotCount percent: 10 gives
                // one every 10 steps. The dot goes at the previous point, not the one just
                // computed.
                if ( i % ( 100 / dotCount ) == 0 )
                {
                    GMIDlet.drawStoredImage( 11, ( int ) ( oldx + cx ), ( int ) ( oldy + cy ), Graphics.HCENTER | Graphics.VCENTER );
                }

                oldx = px;
                oldy = py;
            }
        }

        // oldx and oldy hold the last point computed, so the marker sits one step ahead of the
        // last dot.
        mapMarker.drawFrame( ( int ) ( cx + oldx ), ( int ) ( cy + oldy ) );
    }


    /**
     * Team page: three partner rows with three slots each, then a row of five queued units, and
     * frame 39 around the selected cell.
     */
    private void drawTeamScreen()
    {
        controller.scrollPattern();

        // Four rows of 44 pixels take 176, and the remaining height gives five gaps.
        int rowGap = ( screenHeight - ( 176 ) ) / 5;

        int rowStartX;
        int cx;
        int cy = rowGap;

        drawRow( 35, cy, ( byte ) 0 );
        cy += 44 + rowGap;

        drawRow( 35, cy, ( byte ) 1 );
        cy += 44 + rowGap;

        drawRow( 35, cy, ( byte ) 2 );
        cy += 44 + rowGap;

        // Five queue cells 46 apart span 230 pixels and are centred.
        cx = ( screenWidth - 230 ) / 2;

        for ( int i = 0; i < 5; ++i )
        {
            GMIDlet.drawStoredImage( 38, cx, cy, Graphics.TOP | Graphics.LEFT );
            playerBoard.drawQueued( cx + ( 8 << 1 ) + 6, cy + ( 8 << 1 ) + 6, i );
            cx += 46;
        }

        // Rows 0 to 2 start at 79, which is drawRow's x of 35 plus the 44-pixel portrait; a queue
        // row selection would start at the queue's centred x.
        if ( teamRow < 3 )
        {
            rowStartX = 79;
        }
        else
        {
            rowStartX = ( screenWidth - 230 ) / 2;
        }

        cx = rowStartX + ( teamColumn * 46 ) - 2;

        // The row's y is teamRow × (44 + gap) plus the first gap. The −2 lets the frame
        // surround the cell.
        cy = ( teamRow * ( 44 + ( rowGap ) ) ) - 2;
        GMIDlet.drawStoredImage( 39, cx, rowGap + cy, Graphics.TOP | Graphics.LEFT );
    }


    /**
     * Draws one team row: the partner portrait with its bottom at the cells' bottom (9 lower for
     * row 1), then three 44-pixel slot cells 46 apart.
     */
    private void drawRow( int cx, int cy, byte row )
    {
        partners[ row ].drawFrame( cx, cy + 44 + ( row == 1 ? 9 : 0 ) );

        cx += 44;

        for ( int i = 0; i < 3; ++i )
        {
            GMIDlet.drawStoredImage( 38, cx, cy, Graphics.TOP | Graphics.LEFT );
            // The offset of 22 centres the slot icon in its 44-pixel cell.
            playerBoard.drawSlot( cx + ( 8 << 1 ) + 6, cy + ( 8 << 1 ) + 6, row, i );
            cx += 46;
        }
    }


    private void updateTeamScreen()
    {
        // Any key first removes the description; the same key is still handled below.
        if ( textLines != null )
        {
            clearText();
        }

        // Only one input is handled per call. 0x20 leaves to mapScreen 2 when
        // Canvas2.currentLevelIndex ≥ 5 and computeFlag(8) is 1, otherwise to 0. Bits 1/2 move up
        // and down, 8/4 move left and right, and 0x10 toggles the slot. The cursor stays within
        // rows 0–2 and columns 0–2.
        if ( ( inputFlags & 0x20 ) != 0 )
        {
            if ( Canvas2.currentLevelIndex >= 5 && Canvas2.computeFlag( 8 ) == 1 )
            {
                mapScreen = 2;
                return;
            }

            mapScreen = 0;
            return;
        }
        else if ( ( inputFlags & 1 ) != 0 )
        {
            if ( teamRow > 0 )
            {
                --teamRow;
            }
        }
        else if ( ( inputFlags & 2 ) != 0 )
        {
            if ( teamRow < 2 )
            {
                ++teamRow;
            }
        }
        else if ( ( inputFlags & 8 ) != 0 )
        {
            if ( teamColumn > 0 )
            {
                --teamColumn;
            }
        }
        else if ( ( inputFlags & 4 ) != 0 )
        {
            if ( teamColumn < 2 )
            {
                ++teamColumn;
            }
        }
        else if ( ( inputFlags & 0x10 ) != 0 )
        {
            if ( teamRow < 3 )
            {
                playerBoard.toggleSlot( teamRow, teamColumn );
            }
        }

        // Outside the tutorial the selected slot's description is shown after every key, anchored
        // just above the soft key bar.
        if ( !tutorialActive )
        {
            textAnchor = Graphics.TOP | Graphics.LEFT;
            boxAlign = 3;

            textLines = playerBoard.describeSlot( teamRow, teamColumn );
        }
    }



    /**
     * Outlines the polygon for entry storyPage, then draws a footer strip below screenHeight.
     */
    private final void drawStoryPage()
    {
        // Clips to the story area above the 20-pixel footer.
        graphics.setClip( 0, 0, screenWidth, screenHeight );

        graphics.fillRect( 0, 0, screenWidth, screenHeight );

        int sx, sy;

        int ex, ey;

        graphics.setColor( outlineColor );

        // Even rows of storyPages hold x,y pairs starting at element 1. Odd rows hold five values
        // per column, and only their count is used here.
        sx = storyPages[ ( storyPage << 1 ) ][ 1 ];
        sy = storyPages[ ( storyPage << 1 ) ][ 2 ];

        int iw, ih;
        // outline the polygon with thick segments between consecutive points
        for ( int i = 0; i < ( storyPages[ ( storyPage << 1 ) ].length - 3 ) >> 1; ++i )
        {
            ex = storyPages[ ( storyPage << 1 ) ][ i * 2 + 3 ];
            ey = storyPages[ ( storyPage << 1 ) ][ i * 2 + 4 ];

            // Each edge is filled as a 3-pixel-thick rectangle covering both end points, and a
            // reversed edge starts from its far end. Example: (50,10) to (10,10) gives iw -37, so
            // it is drawn from x 10 with width 43 and height 3.
            iw = ex - sx + 3;
            ih = ey - sy + 3;
            if ( iw < 0 )
            {
                iw = sx - ex + 3;
                sx = ex;
            }
            if ( ih < 0 )
            {
                ih = sy - ey + 3;
                sy = ey;
            }

            // Page coordinates are shifted by the camera, which moveCarousel points at the negated
            // first point of the page.
            graphics.fillRect( sx + cameraX, sy + cameraY, iw, ih );

            sx = ex;
            sy = ey;
        }

        // closing segment back to the first point
        ex = storyPages[ ( storyPage << 1 ) ][ 1 ];
        ey = storyPages[ ( storyPage << 1 ) ][ 2 ];

        iw = ex - sx + 3;
        ih = ey - sy + 3;
        if ( iw < 0 )
        {
            iw = sx - ex + 3;
            sx = ex;
        }
        if ( ih < 0 )
        {
            ih = sy - ey + 3;
            sy = ey;
        }

        graphics.fillRect( sx + cameraX, sy + cameraY, iw, ih );

        GMIDlet.drawStoredImage( 9, cameraX, cameraY, Graphics.TOP | Graphics.LEFT );

        storyMarker.drawFrame( cameraX, cameraY );

        // The footer lies just below screenHeight, which loadStory made 20 pixels shorter than the
        // canvas.
        graphics.setClip( 0, screenHeight, screenWidth, 20 );

        graphics.setColor( 0 );
        graphics.fillRect( 0, screenHeight, screenWidth, 20 );

        int cy = screenHeight + 2;
        // Left arrow unless on the very first entry, right arrow unless on the last entry of the
        // last page; the confirm and skip icons are always drawn.
        if ( storyPage > 0 || storyEntry > 0 )
        {
            GMIDlet.drawStoredImageCell( 12, viewCenterX - 30 - 10, cy, 4, 1, leftArrowFrame, 0 );
        }
        if ( storyPage != ( storyPages.length >> 1 ) - 1 || storyEntry != storyPages[ ( storyPage << 1 ) + 1 ].length / 5 - 1 )
        {
            GMIDlet.drawStoredImageCell( 12, viewCenterX + 20, cy, 4, 1, rightArrowFrame, 0 );
        }
        GMIDlet.drawStoredImageCell( 12, viewCenterX - 10, cy, 4, 1, confirmFrame, 0 );

        GMIDlet.drawStoredImageCell( 12, ( screenWidth - 40 - 2 ), cy, 4, 1, skipFrame, 0 );

        graphics.setClip( 0, 0, screenWidth, Canvas2.screenHeight );
    }


    /**
     * Battle view: map, actors and cursor as the subState needs, then cached actors, info panels,
     * particles and the overlay of the subState.
     */
    private final void render()
    {
        int offsetX =  -( cameraX - viewCenterX );
        int offsetY =  -( cameraY - viewCenterY );

        // Shake adds 0 to 9 random pixels on each axis for this frame.
        if ( Engine.shakeTimer > 0 )
        {
            Engine.shakeTimer--;
            offsetX += Engine.randomInt( 10 );
            offsetY += Engine.randomInt( 10 );
        }

        // While tutorialActive, state 1 is at once swapped for nextState. The end of this method sets it
        // back to 1 whenever text is showing.
        if ( tutorialActive && subState == 1 )
        {
            subState = nextState;
        }

        switch ( subState )
        {
            case 1 :
                mapLayer.drawView( -offsetX, -offsetY );
                graphics.setClip( 0, 0, screenWidth, screenHeight );

                // During a message that returns to movement selection, the reachable tiles stay
                // visible behind the text.
                if ( nextState == 7 )
                {
                    focus.drawReachable( offsetX, offsetY );
                }

                Actor.drawAll( actors, offsetX, offsetY );
                cursor.drawFrame( offsetX, offsetY );
                break;

            case 2 :
                drawDeckScreen( graphics );
                return;

            case 7 :
                mapLayer.drawView( -offsetX, -offsetY );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                focus.drawReachable( offsetX, offsetY );

                Actor.drawAll( actors, offsetX, offsetY );
                cursor.drawFrame( offsetX, offsetY );
                break;

            // While picking a target or summon tile the highlight is drawn over the actors; in
            // movement selection (7) it goes under them.
            case 10 :
            case 12:
                mapLayer.drawView( -offsetX, -offsetY );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                Actor.drawAll( actors, offsetX, offsetY );
                focus.drawReachable( offsetX, offsetY );
                cursor.drawFrame( offsetX, offsetY );

                break;

            case 18 :
                mapLayer.drawView( -offsetX, -offsetY );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                Actor.drawAll( actors, offsetX, offsetY );

                // Step 12 is the enemy moving, so its reachable area is drawn.
                if ( enemyStep == 12 )
                {
                    enemySprite.drawReachable( offsetX, offsetY );
                }
                break;

            case 30 :
                drawBalanceBar();
                return;

            default:
                mapLayer.drawView( -offsetX, -offsetY );
                graphics.setClip( 0, 0, screenWidth, screenHeight );
                Actor.drawAll( actors, offsetX, offsetY );
                cursor.drawFrame( offsetX, offsetY );
                break;
        }

        // Draws the actors that paintLayers cached near the camera.
        Actor.drawCache( offsetX, offsetY );

        if ( ( timedLevel ) )
        {
            // Timed levels black out everything outside a frame around the focus and, when there
            // is a turn limit, show a bar of the turns left.
            if ( focus != null )
            {
                drawFocusFrame( offsetX, offsetY );
                if ( turnLimit != Integer.MAX_VALUE )
                {
                    Unit.drawMiniBar( 48, screenWidth, 18, Graphics.TOP | Graphics.RIGHT, ( turnLimit - turnCount ), turnLimit );
                }
            }
        }

        if ( shownAlly != null )
        {
            shownAlly.drawPanel( true );
            if ( subState != 18 )
            {
                cursorLayer.drawFrame( shownAlly.posX + offsetX, shownAlly.posY + shownAlly.frameData[ 0 ][ 2 ] + offsetY );
            }
        }

        if ( target != null )
        {
            target.drawPanel( false );
        }

        if ( Engine.particleTimer > 0 )
        {
            Engine.particleTimer--;

            drawParticles( graphics, screenWidth, screenHeight, 2 );
        }

        switch ( subState )
        {
            case 4 :
                if ( minimapShown && GMIDlet.images[ 8 ] != null )
                {
                    final int fw = GMIDlet.getImageWidth( 8 );
                    final int fh = GMIDlet.getImageHeight( 8 );
                    final int x = ( screenWidth - fw ) / 2;
                    final int y = ( screenHeight - fh ) / 2;

                    GMIDlet.drawStoredImage( 8, x, y, Graphics.TOP | Graphics.LEFT );

                    //draw minimap
                    graphics.setColor( 0 );
                    graphics.drawRect( x, y, fw, fh );
                    // Scale factors: the map's width and height shifted left by 4, divided by the
                    // minimap image size. Each board plots its units, the player's in blue and the
                    // enemy's in red.
                    int zoomW = ( mapLayer.mapWidth << 4 ) / fw;
                    int zoomH = ( mapLayer.mapHeight << 4 ) / fh;

                    playerBoard.drawUnits( graphics, x, y, zoomW, zoomH, 0xff );
                    enemyGroup.drawUnits( graphics, x, y, zoomW, zoomH, 0xff0000 );
                }
                break;

            case 5 :
                drawActionMenu( false );
                break;

            case 6 :
                drawActionMenu( true );
                drawHandList();
                break;

            case 14 :
                if ( focus.pending )
                {
                    showMessage( Board.counterUnit );
                }
                break;

            // Without tutorialActive, case 16 falls through into 18, so the enemy message also shows.
            case 16 :
                drawCounterList();
                if ( tutorialActive )
                {
                    break;
                }
            case 18 :
                // enemyMessageTimer limits how many frames the enemy message is drawn.
                if ( enemySprite != null && enemyMessageTimer > 0 )
                {
                    enemyMessageTimer--;
                    showMessage( enemySprite );
                }

                break;

            case 19 :
                drawTopBanner( GameScreen.getText( 3, 4 ) + " " + turnCount );
                break;

            case 22 :
                drawTopBanner( Canvas2.strings[ 57 ] + ": " + ( turnCount + 1 ) );
                break;

            case 31 :
                drawMessage( messageLines );
                break;

            case 32 :
            case 33 :
                drawCardList();
                break;

            case 34 :
                drawMessage( messageLines );
                break;

            case 37 :
                playerBoard.findUnitByType( newMemberType ).drawInfoScreen( panelHeight );
                break;

            default:
                break;
        }

        // On the last level the first 10 turns show a countdown bar, 10 minus turnCount out of 10,
        // hidden while text or a summary is up; checkTurnEnd acts when it reaches turn 10.
        if ( Canvas2.currentLevelIndex == GameScreen.levelCount - 1 && turnCount < 10 && !freeMode && textLines == null && subState != 22 && subState != 19 )
        {
            Unit.drawMiniBar( 48, screenWidth, 18, Graphics.TOP | Graphics.RIGHT, ( 10 - turnCount ), 10 );
        }

        if ( tutorialActive )
        {
            if ( tutorialPointer != null )
            {
                tutorialPointer.update();
                tutorialPointer.drawFrame( 0, 0 );
            }
            if ( textLines != null )
            {
                subState = 1;
            }
        }
    }


    /**
     * Draws a card announcement at once without setting textLines, so it stays only while render
     * keeps calling it. The '#' prefix makes drawTextBox reserve header space.
     */
    private void showMessage( Unit u )
    {
        final String msg = "#" + u.getName() + " " + GameScreen.getText( 3, 6 ) + " " + u.getCardName();

        // Tutorial steps 61 and 62 centre the box; otherwise it sits at the bottom.
        if ( tutorialStep == 61 || tutorialStep == 62 )
        {
            boxAlign = 0;
        }
        else
        {
            boxAlign = 2;
        }
        textAnchor = Graphics.TOP | Graphics.LEFT;
        fontId = 0;

        drawTextBox( graphics, MenuList.wrapText( msg, 190, 0 ) );
    }


    /**
     * Deck page: hand (5 cells), permanent (1), equipped (3) and deck (5) rows, an arrow on the
     * selection, and details of the selected card.
     */
    private void drawDeckScreen( Graphics graphics )
    {
        controller.scrollPattern();
        int rowGap;

        // Four rows of 40 take 160, and the remaining height gives five gaps; 210 is five cells 42
        // apart.
        rowGap = ( screenHeight - ( 160 ) ) / 5;

        int cx = ( screenWidth - 210 ) / 2;
        int cy = rowGap;
        int rowStep = rowGap + 40;

        drawDeckRow( graphics, 6, 5, 0, cx, cy );
        cy += rowStep;

        TextRenderer.drawString( 4, GameScreen.getText( 2, 7 ), cx, cy - 3, Graphics.BOTTOM | Graphics.LEFT );

        GMIDlet.drawStoredImage( 32, cx, cy, Graphics.TOP | Graphics.LEFT );
        playerBoard.drawZoneIcons( cx, cy, itemOffsets[ 1 ], 5, 1 );

        cy += rowStep;

        drawDeckRow( graphics, 8, 3, 2, cx, cy );

        drawDeckRow( graphics, 9, 5, 3, cx, cy + rowStep );


        // The arrow follows column statusColumn and row statusRow. Row 1 uses image 34 instead of 33.
        drawArrow( ( statusColumn * 42 ) + cx - 1, ( statusRow * rowStep ) + rowGap - 1, statusRow == 1 );

        // Details go below row 1 for rows 0 and 1 and at the top for rows 2 and 3, so the selected
        // row stays visible.
        if ( !tutorialActive )
        {
            if ( itemOffsets[ statusRow ] + statusColumn < itemTotals[ statusRow ] )
            {
                currentItem().drawInfo( 0, statusRow >= 2 ? 0 : rowGap + 40, screenWidth, 20, null, 2, Graphics.TOP );
                return;
            }
            // An empty permanent cell with permanent items shows their summed bonus instead.
            if ( statusRow == 1 && playerBoard.permanent.size() > 0 )
            {
                int lh = TextRenderer.getLineHeight( 0 );
                int boxHeight = ( lh * 2 ) + 16;
                int y = viewCenterY;
                drawTiledFrame( 0, y, screenWidth, boxHeight );

                y += 8;

                TextRenderer.drawString( 1, GameScreen.getText( 2, 7 ), 20, y, Graphics.TOP | Graphics.LEFT );

                TextRenderer.drawString( 0, "+" + playerBoard.permanentBonus() + " " + GameScreen.getText( 2, 0 ), 20, y + lh, Graphics.TOP | Graphics.LEFT );
            }
        }
    }


    /**
     * Card under the deck arrow: the row's scroll offset plus the column, within row statusRow.
     */
    private UnitInfo currentItem()
    {
        return playerBoard.getCard( itemOffsets[ statusRow ] + statusColumn, statusRow );
    }


    private void drawArrow( int cx, int cy, boolean rowOne )
    {
        if ( rowOne )
        {
            GMIDlet.drawStoredImage( 34, cx, cy, Graphics.TOP | Graphics.LEFT );
        }
        else
        {
            GMIDlet.drawStoredImage( 33, cx, cy, Graphics.TOP | Graphics.LEFT );
        }
    }


    /**
     * textId picks the label, slotCount is the slot count, row the row index into itemOffsets and
     * itemTotals, x the x and top the y. Label 6 also shows hand plus reserve over handLimit.
     */
    private void drawDeckRow( Graphics graphics, int textId, int slotCount, int row, int x, int top )
    {
        final int startX = x;

        if ( textId == 6 )
        {
            TextRenderer.drawString( 4, GameScreen.getText( 2, textId ) + ": " + ( playerBoard.handCount + playerBoard.reserveCount ) + "/" + playerBoard.handLimit, x,
                                     top - 3, Graphics.BOTTOM | Graphics.LEFT );
        }
        else
        {
            TextRenderer.drawString( 4, GameScreen.getText( 2, textId ), x, top - 3, Graphics.BOTTOM | Graphics.LEFT );
        }

        // Left arrow when the row is scrolled; the right arrow below shows when more than
        // slotCount items remain from the offset.
        if ( itemOffsets[ row ] > 0 )
        {
            GMIDlet.drawStoredImageCell( 30, x - 14, top + 20 - 13, 2, 1, 0, 0 );
        }


        for ( int i = 0; i < slotCount; ++i )
        {
            GMIDlet.drawStoredImage( 31, x, top, Graphics.TOP | Graphics.LEFT );
            x += 42;
        }
        playerBoard.drawZoneIcons( startX, top, itemOffsets[ row ], slotCount, row );

        if ( itemTotals[ row ] - itemOffsets[ row ] > slotCount )
        {
            GMIDlet.drawStoredImageCell( 30, ( x - 2 ), top + 20 - 13, 2, 1, 1, 0 );
        }
    }


    /**
     * itemOffsets are per-row scroll offsets, itemMaxCounts the visible slot counts (5, 1, 3, 5,
     * matching drawDeckScreen) and itemTotals the item counts. statusRow is kept and statusColumn
     * goes back to 0.
     */
    private void initDeckScreen()
    {
        itemOffsets = new int[ 4 ];
        itemMaxCounts = new int[ 4 ];
        itemTotals = new int[ 4 ];

        statusColumn = 0;

        itemOffsets[ 0 ] = 0;
        itemMaxCounts[ 0 ] = 5;

        itemOffsets[ 1 ] = 0;
        itemMaxCounts[ 1 ] = 1;

        itemOffsets[ 2 ] = 0;
        itemMaxCounts[ 2 ] = 3;

        itemOffsets[ 3 ] = 0;
        itemMaxCounts[ 3 ] = 5;

        playerBoard.refreshEquipment();
        refreshDeckCounts();
    }


    /**
     * Recomputes item totals after a move: hand plus reserve, 0 for the permanent row so it never
     * scrolls, equipped, and deck.
     */
    private void refreshDeckCounts()
    {
        itemTotals[ 0 ] = playerBoard.handCount + playerBoard.reserveCount;
        itemTotals[ 1 ] = 0;
        itemTotals[ 2 ] = playerBoard.equippedCount;
        itemTotals[ 3 ] = playerBoard.deckCount;
    }


    /**
     * Handles one deck key: text dismissal, leaving, moving the arrow with scrolling at the row
     * ends, and moving the selected card between rows on fire; inputFlags is then cleared.
     */
    private void updateDeckScreen()
    {
        if ( textLines != null )
        {
            clearText();
        }
        else if ( GameScreen.campaignMode && state == 0 && ( inputFlags & 0x20 ) != 0 )
        {
            // On the map in campaign mode the right soft key goes back to the map page; in battle
            // it reaches the last branch instead, which starts play.
            mapScreen = 0;
        }
        else if ( ( inputFlags & 1 ) != 0 )
        {
            if ( statusRow > 0 )
            {
                --statusRow;
                statusColumn = 0;
            }
        }
        else if ( ( inputFlags & 2 ) != 0 )
        {
            if ( statusRow < 3 )
            {
                ++statusRow;
                statusColumn = 0;
            }
        }
        else if ( ( inputFlags & 8 ) != 0 )
        {
            if ( statusColumn > 0 )
            {
                --statusColumn;
            }
            else if ( itemOffsets[ statusRow ] > 0 )
            {
                --itemOffsets[ statusRow ];
            }
        }
        else if ( ( inputFlags & 4 ) != 0 )
        {
            // Example: 7 hand cards and 5 cells: the column moves to 4, then the offset moves up
            // to 2, showing cards 2 to 6.
            if ( statusColumn < itemMaxCounts[ statusRow ] - 1 )
            {
                ++statusColumn;
            }
            else if ( itemOffsets[ statusRow ] + itemMaxCounts[ statusRow ] < itemTotals[ statusRow ] )
            {
                ++itemOffsets[ statusRow ];
            }
        }
        else if ( ( inputFlags & 0x10 ) != 0 && statusRow != 1 )
        {
            if ( itemOffsets[ statusRow ] + statusColumn < itemTotals[ statusRow ] )
            {
                // Fire moves a deck card to equipped, a hand card back to the deck and an equipped
                // card off; counts are refreshed so arrows and bounds follow.
                if ( statusRow == 3 )
                {
                    playerBoard.equipFromDeck( itemOffsets[ statusRow ] + statusColumn );
                }
                else if ( statusRow == 0 )
                {
                    playerBoard.returnToDeck( itemOffsets[ statusRow ] + statusColumn );
                }
                else if ( statusRow == 2 )
                {
                    playerBoard.unequip( itemOffsets[ statusRow ] + statusColumn );
                }

                refreshDeckCounts();
            }
        }
        else if ( ( inputFlags & 0x20 ) != 0 )
        {
            // Play cannot begin with no cards in hand or reserve, so message 13 shows instead.
            // Otherwise denied cards may go back first, and the player turn starts with
            // changeState(3).
            if ( playerBoard.handCount == 0 && playerBoard.reserveCount == 0 )
            {
                textLines = MenuList.wrapText( GameScreen.getText( 2, 13 ), 170, 0 );
            }
            else
            {
                if ( dropDeniedCards )
                {
                    playerBoard.returnDeniedCards();
                }

                changeState( 3 );
            }
        }

        inputFlags = 0;
    }


    /**
     * Widest of the four action labels plus 8; the action menu panel and the tutorial pointer of
     * script command 4 both use it.
     */
    private int maxLabelWidth()
    {
        int maxWidth = 0;
        for ( int i = 0; i < 4; ++i )
        {
            int w = TextRenderer.measureString( 2, GameScreen.getText( 3, i ) );
            if ( w > maxWidth )
            {
                maxWidth = w;
            }
        }

        return maxWidth + 8;
    }


    /**
     * Action menu of four labels at (15, 60); highlighted switches the panel to the second colour
     * scheme, used while the hand list is open.
     */
    private final void drawActionMenu( boolean highlighted )
    {
        int rowHeight = TextRenderer.getLineHeight( 2 ) + 4;

        int x = 15;
        int y = 60;
        drawPanel( x, y, maxLabelWidth(), rowHeight * 4, actionRow, rowHeight, highlighted );

        for ( int i = 0; i < 4; ++i )
        {
            int font = 2;

            // Font 3 marks a row the focus cannot use now.
            if ( i == 0 && !focus.canUseCard() || i == 1 && !focus.canMove() )
            {
                font = 3;
            }

            String label = GameScreen.getText( 3, i );

            // An inert focus shows label 9 in row 0, drawn as usable when it can melee.
            if ( i == 0 && focus.inert )
            {
                if ( focus.canMelee() )
                {
                    font = 2;
                }
                label = GameScreen.getText( 3, 9 );
            }

            TextRenderer.drawString( font, label, x, y, Graphics.TOP | Graphics.LEFT );

            y += rowHeight;
        }
    }


    private void drawHandList()
    {
        playerBoard.drawHand( 80, cardCursor, playerBoard.hand, playerBoard.handCount, playerBoard.handCount, focus );
    }


    private void drawCounterList()
    {
        // The counter list has one more row than counter cards; handleCounterInput treats that
        // last row as declining.
        playerBoard.drawHand( 60, cardCursor, Board.counterCards, Board.counterCards.length, Board.counterCards.length + 1, Board.counterUnit );
    }


    /**
     * Round summary banner: the title, then both sides' unit cards from listOffset, with scroll
     * markers at the right.
     */
    private void drawTopBanner( String s )
    {
        int width = screenWidth - 8;
        // The frame runs from y 2 down to bot, so panelHeight is its height.
        int bot = 2 + panelHeight;

        drawTiledFrame( 4, 2, width, ( panelHeight ) );

        TextRenderer.drawString( 4, s, screenWidth / 2, 17, Graphics.TOP | Graphics.HCENTER );

        int cy = 17 + ( TextRenderer.getLineHeight( 4 ) + 10 );

        //draw cards side by side
        playerBoard.drawUnitCards( 4 + width / 4, cy, bot, listOffset );
        enemyGroup.drawUnitCards( 4 + width / 4 * 3, cy, bot, listOffset );

        int ax = 4 + screenWidth - 8 - 15;

        // An up marker shows once scrolled past the first unit. A down marker shows while more
        // than scrollStep units remain beyond listOffset in the larger group.
        if ( ( listOffset ) > 0 )
        {
            GMIDlet.drawStoredImageCell( 3, ax, 14, 1, 2, 0, 0 );
        }

        if ( Math.max( playerBoard.unitCount, enemyGroup.unitCount ) - ( listOffset ) > ( scrollStep ) )
        {
            GMIDlet.drawStoredImageCell( 3, ax, bot - ( GMIDlet.getImageHeight( 3 ) ), 1, 2, 0, 1 );
        }
    }

    /**
     * Draw a filled panel with an optional highlighted row and corner decorations
     */
    public static final void drawPanel(int x, int y, int w, int h, int selectedRow, int rowHeight, boolean highlighted) {
        // The box grows 8 pixels on each side and 13 above and below the content.
        x -= 8;
        y -= 13;
        w += 16;
        h += 26;
        graphics.setColor(highlighted ? 0x8a9fa2 : 0xd7ba80);
        graphics.fillRect(x, y, w, h);
        if (selectedRow > -1) {
            GMIDlet.graphics.setColor(highlighted ? 0x5d7074 : 0x9e7336);
            // The selected row band starts 13 pixels into the box, the same as the top margin.
            GMIDlet.graphics.fillRect(x, y + selectedRow * rowHeight + 8 + 5, w, rowHeight);
        }
        graphics.setColor(highlighted ? 0xd0d0d0 : 0xffffff);
        graphics.drawRect(x, y, w, h);
        if (selectedRow > -1) {
            int rowY = y + selectedRow * rowHeight + 8;
            // Arrows from image 44 mark both ends of the selected row.
            GMIDlet.drawStoredImageCell(44, x - 2, rowY + (rowHeight - 10) / 2 + 5, 2, 1, 0, 0);
            GMIDlet.drawStoredImageCell(44, (x + 2 + w) - 8, rowY + (rowHeight - 10) / 2 + 5, 2, 1, 1, 0);
        }
        // Corner pieces come from the four 14-pixel cells of image 43.
        GMIDlet.drawStoredImageCell(43, x - 2, y - 2, 2, 2, 0, 0);
        GMIDlet.drawStoredImageCell(43, (x + w) - 14 + 2, y - 2, 2, 2, 1, 0);
        GMIDlet.drawStoredImageCell(43, x - 2, (y + h) - 14 + 2, 2, 2, 0, 1);
        GMIDlet.drawStoredImageCell(43, (x + w) - 14 + 2, (y + h) - 14 + 2, 2, 2, 1, 1);
    }

    /**
     * Draw a frame with tiled border
     */
    public static final void drawTiledFrame(int x, int y, int w, int h) {
        int originX = x;
        int originY = y;
        // Tiles the area with 20-pixel cells from image 58: corner tiles 12, 13, 15 and 16, edge
        // tiles by side with every fourth one varied by absolute position, and the inside
        // alternating 14 and 17 as a checkerboard.
        for (int rowY = originY; rowY < originY + h; rowY += 20) {
            for (int colX = originX; colX < originX + w; colX += 20) {
                int tileIndex;
                if (colX == originX) {
                    if (rowY == originY) {
                        tileIndex = 12;
                    } else if (rowY >= (originY + h) - 20) {
                        tileIndex = 15;
                    } else {
                        tileIndex = (rowY / 20 & 1) == 1 ? 4 : 3;
                        if ((rowY / 20 & 3) == 3) {
                            tileIndex = 5;
                        }
                    }
                } else if (colX >= (originX + w) - 20) {
                    if (rowY == originY) {
                        tileIndex = 13;
                    } else if (rowY >= (originY + h) - 20) {
                        tileIndex = 16;
                    } else {
                        tileIndex = (rowY / 20 & 1) == 0 ? 10 : 9;
                        if ((rowY / 20 & 3) == 3) {
                            tileIndex = 11;
                        }
                    }
                } else if (rowY == originY) {
                    tileIndex = (colX / 20 & 1) == 1 ? 1 : 0;
                    if ((colX / 20 & 3) == 3) {
                        tileIndex = 2;
                    }
                } else if (rowY >= (originY + h) - 20) {
                    tileIndex = (colX / 20 & 1) == 1 ? 7 : 6;
                    if ((colX / 20 & 3) == 3) {
                        tileIndex = 8;
                    }
                } else {
                    tileIndex = 17;
                    if (((colX / 20 & 1) == 1 && (rowY / 20 & 1) == 1) || ((colX / 20 & 1) == 0 && (rowY / 20 & 1) == 0)) {
                        tileIndex = 14;
                    }
                }
                // When the size is not a multiple of 20, the last row and column are pulled back
                // to end flush, overlapping their neighbour, and the second-to-last row moves up
                // by half the remainder. Example: h 50 from y 0: the row at 40 is drawn at 30 and
                // the row at 20 at 15.
                int offsetX = 0;
                int offsetY = 0;
                if (rowY > ((originY + h) - 20)) {
                    offsetY = ((rowY - h) - originY) + 20;
                } else if (rowY > ((originY + h) - 40)) {
                    offsetY = (20 - (h % 20)) / 2;
                    if (offsetY >= 10) {
                        offsetY = 0;
                    }
                }
                if (colX > ((originX + w) - 20)) {
                    offsetX = ((colX - w) - originX) + 20;
                }
                // The tile sheet is three 20 px tiles wide, so tile 14 comes from column 2, row 4,
                // at source (40, 80).
                GMIDlet.graphics.drawRegion(GMIDlet.images[58], (tileIndex % 3) * 20, (tileIndex / 3) * 20,
                        20, 20, 0, -offsetX + colX, -offsetY + rowY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draw text box centered on screen
     *
     * @return Y position after drawing
     */
    private final int drawTextBox(Graphics graphics, String[] lines) {
        int result = 0;
        if (lines != null) {
            int count = lines.length;
            int lineHeight = TextRenderer.getLineHeight(fontId);
            // Lines times line height plus 16 of padding; one or two lines get 5 more.
            int boxHeight = (count * lineHeight) + 16;
            if (count < 3) {
                boxHeight += 5;
            }
            int boxX = (screenWidth - 210) / 2;
            int extraHeight = 0;
            result = (Canvas2.screenHeight - boxHeight) / 2;
            // A '#' (character 35) in the first line, or a title, grows the box by the header
            // font's line height, and an icon adds one more line.
            if (lines[0].indexOf(35) != -1 || title != null) {
                extraHeight = TextRenderer.getLineHeight(6);
                boxHeight += (extraHeight - lineHeight) + lineHeight;
                if (icon != null) {
                    boxHeight += lineHeight;
                }
            }
            // Box top: centred by default, at the bottom for 2, at the top for 1, and 22 above the
            // bottom for 3.
            if (boxAlign == 2) {
                result = Canvas2.screenHeight - boxHeight;
            } else if (boxAlign == 1) {
                result = 0;
            } else if (boxAlign == 3) {
                result = (Canvas2.screenHeight - boxHeight) - 22;
            }
            drawTiledFrame(boxX, result, 210, boxHeight);
            // Text starts 14 pixels below the box top.
            result += 14;
            // With an icon, frame 27 backs it at the left, header image 46 follows, and the title
            // is drawn after that; with only a header, image 46 alone marks it.
            if (icon != null) {
                GMIDlet.drawStoredImage(27, boxX + 10, result - 10, Graphics.HCENTER | Graphics.VCENTER);
                GMIDlet.drawImage(icon, boxX + 10, result - 10, Graphics.HCENTER | Graphics.VCENTER);
                GMIDlet.drawStoredImage(46, (boxX + 25) + 5, result - 13, Graphics.TOP | Graphics.LEFT);
                result += 8;
                TextRenderer.drawString(0, title, (((boxX + 25) + 5) + GMIDlet.getImageWidth(46)),
                        result, Graphics.TOP | Graphics.LEFT);
                result += lineHeight;
            } else if (extraHeight > 0 && textAnchor != (Graphics.BOTTOM | Graphics.HCENTER)) {
                GMIDlet.drawStoredImage(46, boxX, result - 13, Graphics.TOP | Graphics.LEFT);
            }
            // textAnchor is also the last argument passed to drawString. At HCENTER | VCENTER, as
            // set by showText, lines are placed at the screen centre viewCenterX; otherwise they
            // start 20 px inside the frame.
            if (textAnchor == (Graphics.HCENTER | Graphics.VCENTER)) {
                boxX = viewCenterX;
            } else {
                boxX += 20;
            }
            for (int line = 0; line < count; line++) {
                TextRenderer.drawString(fontId, lines[line], boxX, result, textAnchor);
                result += lineHeight;
            }
        }
        return result;
    }

    /**
     * Draw message dialog with tiled border
     */
    private void drawMessage(String[] lines) {
        // Like drawTextBox without headers or alignment: always centred on the full canvas height,
        // text 20 pixels in.
        int count = lines.length;
        int lineHeight = TextRenderer.getLineHeight(fontId);
        int boxHeight = (count * lineHeight) + 16;
        int boxX = (screenWidth - 210) / 2;
        int boxY = (Canvas2.screenHeight - boxHeight) / 2;
        drawTiledFrame(boxX, boxY, 210, boxHeight);
        boxX += 20;
        boxY += 8;
        for (int line = 0; line < count; line++) {
            TextRenderer.drawString(fontId, lines[line], boxX, boxY, Graphics.TOP | Graphics.LEFT);
            boxY += lineHeight;
        }
    }

    /**
     * Draw scrolling info screen
     */
    private final void drawCardList() {
        // Frame from y 10, panelHeight tall, heading lines from y 30, then card entries one blank
        // line below the heading.
        drawTiledFrame(4, 10, screenWidth - 8, panelHeight);
        int rowY = 30;
        int lineHeight = TextRenderer.getLineHeight(4);
        for (int line = 0; line < textLines.length; line++) {
            TextRenderer.drawString(4, textLines[line], screenWidth / 2, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += lineHeight;
        }
        int afterY = rowY + lineHeight;
        int arrowX = ((4 + screenWidth) - 8) - 15;
        if (scrollStart > 0) {
            GMIDlet.drawStoredImageCell(3, arrowX, 14, 1, 2, 0, 0);
        }
        // Clipped to the panel, so the entry that crosses its bottom is cut.
        graphics.setClip(4, 0, screenWidth - 8, panelHeight);
        hasMoreText = false;
        // Stops at the first entry reaching past panelHeight + 10, which is drawn partly, and shows
        // the down arrow. An up arrow shows when scrollStart > 0.
        for (int scrollIndex = scrollStart; scrollIndex < optionIds.length; scrollIndex++) {
            afterY = UnitInfo.units[optionIds[scrollIndex]].drawInfo(14, afterY,
                    screenWidth - 28, 4, null, 0, Graphics.TOP);
            if (afterY > panelHeight + 10) {
                hasMoreText = true;
                GMIDlet.drawStoredImageCell(3, arrowX,
                        (10 + panelHeight) - 10 - (GMIDlet.getImageHeight(3) / 2), 1, 2, 0, 1);
                break;
            }
        }
        graphics.setClip(0, 0, screenWidth, Canvas2.screenHeight);
    }

    /**
     * Show message box with icon
     */
    public final void showMessage(String text, int iconIndex) {
        // A null text shows a placeholder so the box still appears and can be dismissed.
        if (text == null) {
            textLines = new String[1];
            textLines[0] = new String("Missing text");
        } else {
            // The '#' prefix tells drawTextBox to reserve header space.
            String fullText = new StringBuffer().append("#").append(text).toString();
            if (iconIndex > -1) {
                // Icon image 'h' plus the index. When it loads, the first line wrapped to the
                // narrower header width becomes the title, and the rest is wrapped again at 170.
                icon = gameMidlet.loadImage(new StringBuffer().append("h").append(iconIndex).toString());
                if (icon != null) {
                    title = MenuList.wrapText(fullText, (185 - GMIDlet.getImageWidth(46)) - 20, 0)[0];
                    fullText = fullText.substring(title.length()).trim();
                }
            }
            textLines = MenuList.wrapText(fullText, 170, 0);
        }
        textAnchor = Graphics.TOP | Graphics.LEFT;
        fontId = 0;
        boxAlign = 0;
        // In state 2 a message switches to state 1. subState is kept as the state to return to
        // unless it is already 1, so a second message does not overwrite the saved return state.
        if (state == 2) {
            if (subState != 1) {
                nextState = subState;
            }
            changeState(1);
        }
    }

    /**
     * Show a text box without icon
     */
    public final void showText(String text) {
        // Centred text in font 6 with any icon removed; like showMessage, it saves subState and
        // switches to 1 in battle.
        textAnchor = Graphics.HCENTER | Graphics.VCENTER;
        fontId = 6;
        boxAlign = 0;
        icon = null;
        textLines = MenuList.wrapText(text, 170, 6);
        if (state == 2) {
            if (subState != 1) {
                nextState = subState;
            }
            changeState(1);
        }
    }

    /**
     * Clear all message state
     */
    private void clearText() {
        textLines = null;
        title = null;
        icon = null;
    }

    /**
     * Set up scrolling info display from option IDs
     */
    private void showCardList(byte[] cardIds, int menuKind) {
        scrollStart = 0;
        optionIds = cardIds;
        // Heading text 1 of group 4 for rewards (32), text 2 for the enemy preview (33). Only 32
        // changes state here, because changeState(33) is what calls this for 33.
        textLines = MenuList.wrapText(GameScreen.getText(4, menuKind == 32 ? 1 : 2), screenWidth - 28, 4);
        if (menuKind == 32) {
            changeState(menuKind);
        }
    }

    /**
     * Initialize for each new game state - loads data and assets
     */
    public final void initStage() {
        // Resets per-stage fields, screen sizes and script ids before loading the current state's
        // data.
        EventSink.stop();
        instance = this;
        tutorialActive = false;
        turnCount = 0;
        gridOriginX = 0;
        turnLimit = Integer.MAX_VALUE;
        goalType = 0;
        pendingScript = -1;
        winScript = -1;
        loseScript = -1;
        teamScript = -1;
        nextScreen = -1;
        cameraTargetX = 0;
        cameraTargetY = 0;
        controller.requestRepaint();
        // These are copied before the switch because loadStory then shortens screenHeight by 20
        // and recentres viewCenterY.
        screenWidth = Canvas2.screenWidth;
        screenHeight = Canvas2.screenHeight;
        viewCenterX = screenWidth >> 1;
        viewCenterY = screenHeight >> 1;
        // paused stays true while loading, so no keys or paints are handled until unpause at the
        // end.
        paused = true;
        subState = 0;
        timedLevel = false;
        switch (state) {
            case 0:
                loadMap();
                changeState(26);
                break;
            case 1:
                // The state is changed before loading so that a failed loadStory's switch to state
                // 38 takes precedence.
                changeState(27);
                loadStory();
                break;
            case 2:
                loadBattle();
                cursor.visible = false;
                // A restarted battle skips the unit intro.
                if (!timedLevel && !skipIntro) {
                    changeState(35);
                } else {
                    chooseNextScreen();
                }
                skipIntro = false;
                break;
            case 3:
                // Trade loads the saved stock and cards, empties the slots and opens with message
                // 12 and icon 24. subState is set directly, and the message leaves it alone
                // outside battle.
                controller.addProgress(25);
                loadTradeState();
                controller.addProgress(25);
                resetTradeSlots();
                controller.addProgress(25);
                subState = 28;
                // An empty script table, so runFrame's script loop does nothing on this screen.
                scripts = new short[0][];
                showMessage(GameScreen.getText(2, 12), 24);
                break;
            case 4:
                // The puzzle board is built and scrambled by initPuzzle.
                initPuzzle();
                subState = 29;
                scripts = new short[0][];
                break;
            default:
                break;
        }
        unpause();
        // frameCount 0 makes runFrame run its first-frame setup again.
        frameCount = 0;
        won = false;
        firstFrameDone = false;
        GameScreen.progressVisible = false;
    }

    /**
     * Choose the next screen once the map is shown
     */
    private void chooseNextScreen() {
        // The intro is over, so the cursor appears.
        cursor.visible = true;
        // In campaign mode a new member that is not replaying goes to 37. Replaying outside
        // debug clears the selection, rebuilds the enemy deck and goes to 3. Campaign mode with
        // cards goes to 33; anything else goes to 2.
        if (GameScreen.campaignMode && newMemberType != -1 && !hasPendingSave) {
            changeState(37);
        } else {
            if (hasPendingSave && !Canvas2.debugEnabled) {
                newMemberType = -1;
                pendingScript = -1;
                enemyGroup.rebuildDeck();
                changeState(3);
            } else {
                if (GameScreen.campaignMode) {
                    if (enemyGroup.cardIds.length > 0) {
                        changeState(33);
                    } else {
                        changeState(2);
                    }
                } else {
                    changeState(2);
                }
            }
        }
    }

    /**
     * Load world map screen (stMap)
     */
    private void loadMap() {
        // Reads /stMap in fixed order: background and dot images, sprite kinds, partner portraits,
        // story tiles, tile flags, tile positions, travel curves, level start and exit scripts,
        // labels, marker sprite and scripts. Any exception is swallowed, leaving the map partly
        // loaded.
        try {
            mapScreen = 0;
            // The marker starts on the furthest level reached.
            selectedTile = Canvas2.maxLevelIndex - 0;
            DataInputStream stream = new DataInputStream(getResource(getClass(), "/stMap"));
            GMIDlet.images[10] = gameMidlet.readImage(stream);
            controller.addProgress(7);
            GMIDlet.images[11] = gameMidlet.readImage(stream);
            controller.addProgress(7);
            // Sprite kinds for plain tiles and for tiles with 0x10, 0x20, 0x80 and 0x40 set, in
            // file order.
            byte defaultType = stream.readByte();
            byte typeFlag10 = stream.readByte();
            byte typeFlag20 = stream.readByte();
            byte typeFlag80 = stream.readByte();
            byte typeFlag40 = stream.readByte();
            controller.addProgress(7);
            // Partner portraits are needed only by the team page, so other modes skip their three
            // bytes.
            if (GameScreen.campaignMode) {
                partners = new Actor[3];
                for (int slot = 0; slot < 3; slot++) {
                    byte spriteType;
                    Actor.addSpriteRef(spriteType = stream.readByte());
                    Actor.flushRefs();
                    partners[slot] = new Actor(Actor.sprites[spriteType]);
                    partners[slot].visible = true;
                    partners[slot].playing = true;
                    partners[slot].setAnimation(1);
                }
            } else {
                stream.skipBytes(3);
            }
            controller.addProgress(7);
            storyTiles = new byte[stream.readShort()];
            stream.readFully(storyTiles);
            controller.addProgress(7);
            short tileCount = stream.readShort();
            // tileFlags is static, so the file's flags are used only on the first visit; later
            // visits skip them and keep the map progress.
            if (tileFlags == null) {
                tileFlags = new short[tileCount];
                for (int tile = 0; tile < tileCount; tile++) {
                    tileFlags[tile] = stream.readShort();
                }
            } else {
                stream.skipBytes(tileCount * 2);
            }
            controller.addProgress(7);
            // Outside campaign mode, keep a copy of the flags and reset tile states by level reached
            if (!GameScreen.campaignMode) {
                backupFlags = new short[tileFlags.length];
                System.arraycopy(tileFlags, 0, backupFlags, 0, tileFlags.length);
                int lastLevel = GameScreen.getLevel();
                // Tiles up to the last level reached get bits 0x1, 0x2 and 0x4 cleared. The
                // exceptions are tiles flagged 0x40 and, in freeMode, tiles flagged 0x80 or 0x20
                // and tiles 4 and 20; these get 0x1 and 0x4 set and 0x2 cleared, like every tile
                // past the last level. GameScreen.getLevel() must be below tileFlags.length.
                for (int tile = 0; tile <= lastLevel; tile++) {
                    if ((tileFlags[tile] & 0x40) == 0
                            && (!freeMode || (tileFlags[tile] & 0x80) == 0 && (tileFlags[tile] & 0x20) == 0 && tile != 4 && tile != 20)) {
                        tileFlags[tile] &= ~1;
                        tileFlags[tile] &= ~2;
                        tileFlags[tile] &= ~4;
                    } else {
                        tileFlags[tile] |= 1;
                        tileFlags[tile] &= ~2;
                        tileFlags[tile] |= 4;
                    }
                }
                for (int tile = lastLevel + 1; tile < tileFlags.length; tile++) {
                    tileFlags[tile] |= 1;
                    tileFlags[tile] &= ~2;
                    tileFlags[tile] |= 4;
                }
            }
            // The count is stored in shorts, two per tile position.
            spriteCount = (short) (stream.readShort() / 2);
            sprites = new Actor[spriteCount];
            // In campaign mode the marker moves on to the next tile with neither bit 4 nor bit 2
            // set.
            int targetTile = GameScreen.campaignMode
                    ? nextUnlockedTile(selectedTile) : selectedTile;
            // After a cleared stage, at the start, or from a cleared tile, the target tile is
            // revealed by clearing bit 1, and the tile after it too when the target has 0x20. Tile
            // 13 stays hidden until 11 and 12 are both cleared, and reaching 11 also reveals 12.
            if (GameScreen.stageCleared || selectedTile == 0 || (tileFlags[selectedTile] & 2) != 0) {
                if (targetTile == 13 && (
                        (tileFlags[11] & 2) == 0 || (tileFlags[12] & 2) == 0)) {
                } else {
                    tileFlags[targetTile] &= -2;
                    if ((tileFlags[targetTile] & 32) != 0) {
                        tileFlags[targetTile + 1] &= -2;
                    }
                }
                if (targetTile == 11) {
                    tileFlags[targetTile + 1] &= -2;
                }
            } else {
                // Otherwise a nonzero selectedTile whose tile lacks bit 0x2 keeps the marker where
                // it is.
                targetTile = selectedTile;
            }
            // In freeMode, tiles 4 and 20 get bit 0x1 set and the actor is placed on the tile
            // before.
            if (freeMode && (targetTile == 4 || targetTile == 20)) {
                tileFlags[targetTile] |= 1;
                targetTile--;
            }
            selectedTile = targetTile;
            // Sprite kind by flag priority 0x10, 0x20, 0x40, then 0x80. Cleared tiles use image
            // offset 1, and the selected tile plays animation 0 while the others play 1.
            for (int spriteIdx = 0; spriteIdx < spriteCount; spriteIdx++) {
                byte kind = defaultType;
                if ((tileFlags[spriteIdx] & 16) != 0) {
                    kind = typeFlag10;
                } else if ((tileFlags[spriteIdx] & 32) != 0) {
                    kind = typeFlag20;
                } else if ((tileFlags[spriteIdx] & 64) != 0) {
                    kind = typeFlag40;
                } else if ((tileFlags[spriteIdx] & 128) != 0) {
                    kind = typeFlag80;
                }
                Actor.addSpriteRef(kind);
                Actor.flushRefs();
                sprites[spriteIdx] = new Actor(Actor.sprites[kind]);
                sprites[spriteIdx].playing = true;
                sprites[spriteIdx].visible = true;
                int flagValue = 0;
                if ((tileFlags[spriteIdx] & 2) != 0) {
                    flagValue = 1;
                }
                sprites[spriteIdx].imageOffset = flagValue;
                sprites[spriteIdx].setAnimation(spriteIdx == selectedTile ? 0 : 1);
                sprites[spriteIdx].posX = stream.readShort();
                sprites[spriteIdx].posY = stream.readShort();
            }
            controller.addProgress(7);
            // Stored length in shorts, five per tile curve row.
            short rowCount = (short) (stream.readShort() / 5);
            tileCurves = new short[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                tileCurves[row] = new short[5];
                for (int col = 0; col < 5; col++) {
                    tileCurves[row][col] = stream.readShort();
                }
            }
            controller.addProgress(7);
            short levelStartCount = stream.readShort();
            levelStarts = new short[levelStartCount];
            for (int i = 0; i < levelStartCount; i++) {
                levelStarts[i] = stream.readShort();
            }
            short levelExitCount = stream.readShort();
            levelExits = new short[levelExitCount];
            for (int i = 0; i < levelExitCount; i++) {
                levelExits[i] = stream.readShort();
            }
            controller.addProgress(7);
            teamScript = stream.readShort();
            // Outside campaign mode every start and exit resets to -1, so no script starts below.
            // The loop bound is levelStarts.length, so levelExits must be at least as long.
            if (!GameScreen.campaignMode) {
                for (int i = 0; i < levelStarts.length; i++) {
                    levelStarts[i] = -1;
                    levelExits[i] = -1;
                }
                teamScript = -1;
            }
            short cellCount = stream.readShort();
            mapLabels = new short[cellCount];
            for (int i = 0; i < cellCount; i++) {
                mapLabels[i] = stream.readShort();
            }
            controller.addProgress(7);
            byte activeType;
            // Marker sprite, then a skipped short and the map scripts.
            Actor.addSpriteRef(activeType = stream.readByte());
            Actor.flushRefs();
            controller.addProgress(7);
            mapMarker = new Actor(Actor.sprites[activeType]);
            mapMarker.playing = true;
            mapMarker.visible = true;
            mapMarker.setAnimation(0);
            stream.readShort();
            controller.addProgress(7);
            readScripts(stream);
            // Canvas2.lastClearedLevel indexes levelStarts and must be in range. Key 8 is cancelled while
            // tile 21 has bit 0x1 clear.
            pendingScript = levelStarts[Canvas2.lastClearedLevel];
            if (Canvas2.lastClearedLevel == 8
                    && (tileFlags[21] & 1) == 0) {
                pendingScript = -1;
            }
            // The camera centre stays half a view inside background image 10.
            cameraMinX = viewCenterX;
            cameraMinY = viewCenterY;
            cameraSpeed = 10;
            maxX = GMIDlet.images[10].getWidth() - viewCenterX;
            maxY = GMIDlet.images[10].getHeight() - viewCenterY;
            // Start script for the level last cleared, if there is one.
            if (pendingScript >= 0) {
                startScript(pendingScript, (short) 0, (short) 0);
            }
            stream.close();
            controller.addProgress(7);
            // Campaign mode restores trade data and prepares the deck page before the camera is
            // placed.
            if (GameScreen.campaignMode) {
                loadTradeState();
            }
            controller.addProgress(7);
            if (GameScreen.campaignMode) {
                initDeckScreen();
            }
            // Set last, once selectedTile is final and any saved state has been loaded.
            cameraTargetX = cameraX = sprites[selectedTile].posX;
            cameraTargetY = cameraY = sprites[selectedTile].posY;
            controller.addProgress(7);
        } catch (Exception ex) {
        }
    }

    /**
     * Load a level's data file (/st followed by the level index)
     */
    private void loadStory() {
        DataInputStream stream = null;
        scripts = new short[0][];
        try {
            // Story files are named /st followed by the level index, for example /st3.
            stream = new DataInputStream(getResource(getClass(), new StringBuffer().append("/st").append(Canvas2.currentLevelIndex).toString()));
            controller.addProgress(20);
            // The level view is 20 px shorter than the canvas, and viewCenterY is recentred to match.
            screenHeight = Canvas2.screenHeight - 20;
            viewCenterY = screenHeight >> 1;
            GMIDlet.images[9] = gameMidlet.readImage(stream);
            controller.addProgress(20);
            // Header: marker sprite, outline colour, page count and the state that follows the
            // story.
            storyMarkerSprite = stream.readByte();
            outlineColor = stream.readInt();
            byte pageCount = stream.readByte();
            nextScreen = stream.readByte();
            controller.addProgress(20);
            stream.readShort();
            // Two rows per page: the outline (header byte, then pageLength shorts of x,y pairs)
            // and the entries, five values each; each entry's trailing short is skipped.
            storyPages = new short[pageCount * 2][];
            for (int pairIndex = 0; pairIndex < pageCount * 2; pairIndex += 2) {
                byte headerByte = stream.readByte();
                short pageLength = stream.readShort();
                storyPages[pairIndex] = new short[pageLength + 1];
                storyPages[pairIndex][0] = headerByte;
                for (int part = 1; part < pageLength + 1; part++) {
                    storyPages[pairIndex][part] = stream.readShort();
                }
                byte entryCount = stream.readByte();
                stream.readShort();
                storyPages[pairIndex + 1] = new short[entryCount * 5];
                for (int row = 0; row < entryCount; row++) {
                    storyPages[pairIndex + 1][row * 5 + 0] = stream.readByte();
                    storyPages[pairIndex + 1][row * 5 + 1] = stream.readShort();
                    storyPages[pairIndex + 1][row * 5 + 2] = stream.readShort();
                    storyPages[pairIndex + 1][row * 5 + 3] = stream.readByte();
                    storyPages[pairIndex + 1][row * 5 + 4] = stream.readByte();
                    stream.readShort();
                }
            }
            stream.close();
            stream = null;
            controller.addProgress(20);
            // The marker sprite and the first entry are set up once the file is closed.
            Actor.addSpriteRef(storyMarkerSprite);
            Actor.flushRefs();
            storyMarker = new Actor(Actor.sprites[storyMarkerSprite]);
            storyMarker.playing = true;
            storyMarker.visible = true;
            initCarousel();
            controller.addProgress(20);
        } catch (Exception ex) {
            changeState(38);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads level "/l"+Canvas2.currentLevelIndex field by field. Every read must stay in file order, since
     * each Board, Effect, Unit and Actor constructor continues from where the previous read
     * stopped. Any exception ends loading silently and skips the remaining steps. Each of the 19
     * progress steps adds 6, so a full load adds 114.
     */
    private void loadBattle() {
        lossAllowed = false;
        controller.addProgress(6);
        try {
            DataInputStream stream = new DataInputStream(getResource(
                getClass(), new StringBuffer().append("/l").append(
                    Canvas2.currentLevelIndex).toString()));
            controller.addProgress(6);
            // Skips a short and a byte, then places the cursor and snaps it to the grid.
            stream.readShort();
            stream.readByte();
            cursor.posX = stream.readShort();
            cursor.posY = stream.readShort();
            cursor.snapToGrid();
            controller.addProgress(6);
            // Background image id, used after the main file is closed.
            byte savedBgImageId = stream.readByte();
            short count;
            // Option records: a count, then a tag byte and its value; an unknown tag reads no
            // value.
            for (count = stream.readShort(); --count >= 0;) {
                switch (stream.readByte()) {
                    case 0:
                        // Changing the goal resets flagBits, which checkLevelEnd compares
                        // against playerBoard.unitMask.
                        goalType = stream.readByte();
                        flagBits = 0;
                        break;
                    case 1:
                        // Read as unsigned, so a stored byte of -1 gives 255 turns.
                        turnLimit = stream.readByte()&0xff;
                        break;
                    case 2:
                        pendingScript = stream.readShort();
                        break;
                    case 3:
                        byte id;
                        Actor.addSpriteRef(id = stream.readByte());
                        Actor.flushRefs();
                        tutorialPointer = new Actor(Actor.sprites[id]);
                        tutorialPointer.playing = true;
                        break;
                    case 4:
                        winScript = stream.readShort();
                        break;
                    case 5:
                        loseScript = stream.readShort();
                        break;
                    case 6:
                        nextScreen = stream.readByte();
                        break;
                    case 7:
                        lossAllowed = stream.readBoolean();
                        break;
                    case 8:
                        timedLevel = stream.readBoolean();
                        break;
                    case 9:
                        teamScript = stream.readShort();
                        break;
                    case 10:
                        goalCount = stream.readByte();
                        break;
                    case 11:
                        dropDeniedCards = stream.readBoolean();
                        break;
                    case 12:
                        newMemberType = stream.readByte();
                        break;
                    default:
                        break;
                }
            }
            controller.addProgress(6);
            // Only campaign mode or a quick load keeps the three script targets just read. Otherwise
            // they become -1, which runFrame treats as "no script".
            if (!GameScreen.campaignMode && !Canvas2.bQuickLoad) {
                pendingScript = loseScript = winScript = -1;
            }
            stream.readShort();
            // Both boards read their units from the same stream in turn, player first.
            playerBoard = new Board(stream);
            enemyGroup = new Board(stream);
            controller.addProgress(6);
            readScripts(stream);
            controller.addProgress(6);
            stream.readByte();
            {
                short len;
                collisionData = new int[(len = stream.readShort()) * 2];
                for (int i = 0; i < len; i++) {
                    collisionData[i * 2] = stream.readInt();
                    // The second word packs the short in bits 0 to 15 and the byte in bits 16 to
                    // 23. Bit 0x100000 is the zone's active bit, which checkCollision reads as
                    // (stat >> 15) & 32 and setCollisionFlag toggles.
                    collisionData[i * 2 + 1] =
                            (stream.readShort() &
                             65535) |
                            (stream.readByte() &
                             255) << 16;
                    // outside campaign mode and the tutorial, levels 0 and 2 clear this flag
                    if ((!GameScreen.campaignMode && !tutorialActive) &&
                        (Canvas2.currentLevelIndex == 0 || Canvas2.currentLevelIndex == 2)) {

                        collisionData[i * 2 + 1] &= ~0x100000;
                    }
                }

            }
            controller.addProgress(6);
            stream.readShort();
            Effect.table = null;
            // Route nodes used by the enemy's movement in updateEnemyTurn; each loads with its
            // table index.
            Effect.table = new Effect[count = stream.readShort()];
            Effect.count = count;
            for (byte i = 0; i < count; i++) {
                Effect e;
                (e = new Effect()).load(stream, i);
                Effect.table[i] = e;
            }

            stream.readShort();
            mapObjects = readActorArray(stream, false);
            controller.addProgress(6);
            effects = readActorArray(stream, true);
            controller.addProgress(6);
            actors = readActorArray(stream, false);
            controller.addProgress(6);
            // The length is always read, but the unit records are skipped in campaign mode when
            // pendingData holds them. Nothing else is read from this stream afterwards, so later data is
            // unaffected.
            short persistentLen = stream.readShort();
            if (!GameScreen.campaignMode || GameScreen.pendingData == null) {

                for (int k = 0; k < persistentLen; k++) {
                    Unit u;
                    // Team 0 units go to playerBoard. A type 7 unit on the last level becomes
                    // pendingActor instead of joining a board, and every other unit goes to
                    // enemyGroup.
                    if ((u = new Unit(stream)).team ==
                        0) {
                        playerBoard.addUnit(u);
                    } else if ((u.type == 7) &&
                               Canvas2.currentLevelIndex ==
                               GameScreen.levelCount - 1) {

                        UnitInfo.getUnit((byte) 25).initSprites();
                        // In freeMode that unit is dropped: its icon is released and it
                        // joins no board.
                        if (freeMode) {
                            u.releaseIcon();
                            continue;
                        }
                        pendingActor = u;
                    } else {
                        enemyGroup.addUnit(u);
                    }
                }

            }
            controller.addProgress(6);
            stream.close();
            controller.addProgress(6);
            if (!freeMode) {
                // Outside freeMode, saved cards and any mid-battle snapshot are applied now, after
                // the units are read.
                loadState();
            }
            controller.addProgress(6);
            DataInputStream dIS;
            // The background goes into image slot 5, which becomes the map layer's tile sheet.
            GMIDlet.readImageAt(
                    dIS = new DataInputStream(getResource(
                    getClass(), new StringBuffer().append("/bg").append(
                    savedBgImageId).toString())), 5);


            dIS.close();
            controller.addProgress(6);
            stream = new DataInputStream(getResource(
                    getClass(), new StringBuffer().append("/b").append(
                    Canvas2.currentLevelIndex).toString()));

            // Map layer from /b plus the level index, sized to the screen, with the tile sheet's
            // column count computed from its width.
            mapLayer = new Board2(screenWidth, screenHeight);
            mapLayer.load(stream);
            stream.close();
            controller.addProgress(6);
            mapLayer.setSize(screenWidth, screenHeight);
            mapLayer.setMargins(0, 0, 1, 1);
            mapLayer.image = GMIDlet.images[5];
            Board2.imageCols = mapLayer.image.getWidth() / Board2.tileWidth;
            gridOriginX = 0;
            // The battle grid starts at the map layer's vertical offset.
            gridOriginY = -mapLayer.offset;

            // Timed levels load the console images, the corner frame and the balance game actors;
            // unloadState frees them in its own timedLevel branch.
            if (timedLevel) {
                GMIDlet.images[48] = gameMidlet.loadImage("console_time");
                GMIDlet.images[49] =
                        gameMidlet.loadImage("consoleIBar_time");
                GMIDlet.images[50] =
                        gameMidlet.loadImage("left_top_corner");
                Actor.addSpriteRef(balanceTargetSprite);
                Actor.flushRefs();
                balanceTarget = new Actor(Actor.sprites[balanceTargetSprite]);
                balanceTarget.visible = true;
                balanceTarget.playing = true;
                balanceTarget.setAnimation(1);
                balanceTarget.animations[2][2] = 8;
                balanceTarget.animations[2][0] = 1;
                Actor.addSpriteRef(balanceMarkerSprite);
                Actor.flushRefs();
                balanceMarker = new Actor(Actor.sprites[balanceMarkerSprite]);
                balanceMarker.visible = true;
                balanceMarker.playing = true;
                balanceMarker.setAnimation(1);
            }
            controller.addProgress(6);
            if (Canvas2.currentLevelIndex == GameScreen.levelCount - 1) {
                GMIDlet.images[48] = gameMidlet.loadImage("console_time");
                GMIDlet.images[49] =
                        gameMidlet.loadImage("consoleIBar_time");
            }
            controller.addProgress(6);
            for (int i = 0; i < Effect.count; i++) {
                Effect.table[i].init();
            }
            // Actors are snapped only now, once everything they depend on is loaded.
            for (int i = 0; i < actors.length; i++) {
                actors[i].snapToGrid();
            }
            Actor.flushRefs();
            // Minimap image 'm' plus the level; render and drawSoftKeys check it for null.
            GMIDlet.images[8] = GMIDlet.instance.loadImage("m" +
                    Canvas2.currentLevelIndex);
            controller.addProgress(6);
            // The first player unit starts as focus. Bonuses apply unless a mid-battle save was
            // loaded, and initView then places the camera.
            focus = playerBoard.getUnit(0);
            playerBoard.applyBonuses(!hasPendingSave);
            initView();
            controller.addProgress(6);
            return;
        } catch (Exception e) {
        }

    }

    /**
     * Reads a length-prefixed array of animated actors. Effects get collision flag 2 and are
     * snapped to the grid at once. Other actors get flag 1, and loadBattle snaps the third array
     * itself later.
     */
    private Actor[] readActorArray(DataInputStream stream, boolean isEffect) throws
            Exception {
        short count;
        Actor[] result;
        int i = 0;
        for (result = new Actor[count = stream.readShort()];
             i < count; i++) {

            result[i] = new Actor();
            result[i].readSprite(stream);
            result[i].playing = true;
            if (isEffect) {
                result[i].collisionFlags = 2;
                result[i].snapToGrid();
            } else {
                result[i].collisionFlags = 1;
            }
        }
        return result;
    }


    /**
     * Each script gets its length in bytes divided by 2 shorts plus 5 header slots. File data
     * fills from index 5, so slots 5 and 6 come from the file and commands start at 7.
     */
    private void readScripts(DataInputStream stream) throws Exception {
        scripts = new short[stream.readShort()][];
        for (int i = 0; i < scripts.length; i++) {
            short[] script;
            scripts[i] = script = new short[stream.readShort() / 2 + 5];
            for (int j = 5; j < script.length; j++) {
                script[j] = stream.readShort();
            }
        }
    }

    /**
     * Releases what the current state loaded, then chooses the next state, but only in campaign
     * mode. Otherwise state is left as it was.
     */
    public final void unloadState() {
        instance = null;
        switch (state) {
            case 0:
                // Releases tile sprites, partner portraits and the marker, then saves or restores
                // the tile flags.
                for (int i = 0; i < spriteCount; i++) {
                    Actor.releaseSpriteRef(sprites[i].spriteIndex);
                }
                // Markers are released only in campaign mode, matching when they hold references.
                if (GameScreen.campaignMode) {
                    for (int i = 0; i < 3; i++) {
                        Actor.releaseSpriteRef(partners[i].spriteIndex);
                    }
                }
                Actor.releaseSpriteRef(mapMarker.spriteIndex);
                GMIDlet.images[10] = GMIDlet.images[11] = null;
                storyTiles = null;
                screenDone = true;
                if (GameScreen.campaignMode) {
                    saveState();
                } else {
                    // Outside campaign mode, tileFlags are put back from backupFlags instead of
                    // being saved.
                    System.arraycopy(backupFlags, 0, tileFlags, 0,
                                     tileFlags.length);
                    backupFlags = null;
                }
                playerBoard = null;
                // stageCleared lets the next map visit reveal the following tile.
                GameScreen.stageCleared = true;
                break;
            case 1:
                GMIDlet.images[9] = null;
                if (storyMarker != null) {
                    Actor.releaseSpriteRef(storyMarker.spriteIndex);
                }
                GameScreen.stageCleared = true;
                break;
            case 2:
                // Only campaign mode saves; an aborted game, the tutorial and subState 37 do not.
                if ((GameScreen.campaignMode && !aborted) && (!tutorialActive) &&
                    subState != 37) {
                    GameScreen.currentData = null;
                    saveState();
                }
                playerBoard.dispose();
                playerBoard = null;
                enemyGroup.dispose();
                enemyGroup = null;
                // Each actor layer's sprite references are released and its slots nulled.
                for (int i = 0; i < mapObjects.length; i++) {
                    mapObjects[i] = releaseLayer(mapObjects[i]);
                }
                mapObjects = null;
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = releaseLayer(effects[i]);
                }
                effects = null;

                for (int i = 0; i < actors.length; i++) {
                    actors[i] = releaseLayer(actors[i]);
                }
                actors = null;
                if (tutorialPointer != null) {
                    Actor.releaseSpriteRef(tutorialPointer.spriteIndex);
                    tutorialPointer = null;
                }
                GMIDlet.images[5] = null;
                GMIDlet.images[8] = null;
                // Mirrors the timedLevel branch of loadBattle.
                if (timedLevel) {
                    GMIDlet.images[50] = null;
                    Actor.releaseSpriteRef(balanceTarget.spriteIndex);
                    Actor.releaseSpriteRef(balanceMarker.spriteIndex);
                }
                GMIDlet.images[48] = null;
                GMIDlet.images[49] = null;
                mapLayer = null;
                break;
            case 3:
                screenDone = true;
                saveState();
                break;
            case 4:
                GameScreen.stageCleared = true;
                GMIDlet.images[7] = null;
                if (GameScreen.campaignMode) {
                    if (won) {
                        saveState();
                    }
                    playerBoard.dispose();
                }
                break;
            default:
                break;
        }
        // Frees sprites that are no longer referenced.
        Actor.flushRefs();
        // freeMode survives only an aborted exit, or leaving state 0 outside campaign mode.
        if (!aborted &&
            (state != 0 || GameScreen.campaignMode)) {

            freeMode = false;
        }
        if (GameScreen.campaignMode) {
            if (state == 0) {
                // nextScreen -1 means no stored target; the default is then 2.
                if (nextScreen != -1) {
                    state = nextScreen;
                    return;
                }
                state = 2;
                return;
            }
            if (state == 1) {
                // After a story, going to the map steps the level index back, and on the last
                // level it steps forward; the state becomes nextScreen.
                if (nextScreen == 0) {
                    Canvas2.currentLevelIndex--;
                } else if (Canvas2.currentLevelIndex ==
                           GameScreen.levelCount - 1) {

                    Canvas2.currentLevelIndex++;
                }
                state = nextScreen;
                return;
            }
            if (state == 2) {
                // A level counts as cleared when it was won, or when lossAllowed was set and the exit
                // was not aborted. An uncleared level leaves state at 2.
                GameScreen.stageCleared = won ||
                                          (lossAllowed && !aborted);

                if (GameScreen.stageCleared) {
                    Canvas2.lastClearedLevel = Canvas2.currentLevelIndex;
                    if (Canvas2.currentLevelIndex > 2) {
                        // Levels past 2 mark their own map tile cleared.
                        tileFlags[Canvas2.currentLevelIndex - 0] |= 2;
                    }
                    if (nextScreen != -1) {
                        // Going on to another battle or story advances the level index, except on
                        // the last level.
                        if ((nextScreen == 2 || nextScreen == 1) &&
                            Canvas2.currentLevelIndex < GameScreen.levelCount - 1) {

                            Canvas2.currentLevelIndex++;
                        }
                        state = nextScreen;
                        return;
                    }
                    // Without a stored target, screen 0 stays in state 2 and later screens go
                    // to 0.
                    if (Canvas2.currentLevelIndex > 0) {
                        state = 0;
                        return;
                    }
                    state = 2;
                    return;
                }
            } else if (state == 3) {
                state = 0;
                return;
            } else if (state == 4) {
                if (won) {
                    // Bonus flags start at index 23 of tileFlags.
                    tileFlags[bonusIndex + 23] |= 2;
                }
                state = 0;
                return;
            }
        }
    }

    private Actor releaseLayer(Actor layer) {
        if (layer != null) {
            Actor.releaseSpriteRef(layer.spriteIndex);
        }
        return null;
    }

    /**
     * Runs one frame and paces it to 70 ms. Returns screenDone, which tells the caller to leave
     * the loop.
     */
    public final boolean runFrame() {
        // On the third frame the loading menu is removed, the screen repainted and event 1 sent.
        if (!firstFrameDone && frameCount > 1) {
            firstFrameDone = true;
            controller.setCurrentMenu(null);
            controller.requestRepaint();
            EventSink.play(1);
        }
        long time = getTime();
        frameCount++;
        int i;
        if (!paused) {
            showStats = false;
            // Scripts advance only when no text is shown, or when clearTextOnStep forces them.
            if (textLines == null || clearTextOnStep) {
                for (i = 0; i < scripts.length; i++) {
                    runScript(i);
                }
            }
            switch (subState) {
                case 1:
                    // A message is up, so any key goes to handleConfirmInput.
                    if (inputFlags != 0) {
                        handleConfirmInput();
                    }
                    if (tutorialActive && tutorialStep >= 61) {
                        break;
                    }
                    updateHud();
                    break;
                case 2:
                    if (inputFlags != 0) {
                        updateDeckScreen();
                    }
                    break;
                case 4:
                case 7:
                case 8:
                case 10:
                case 12:
                case 14:
                    if (inputFlags != 0) {
                        updateCursor();
                    }
                    switch (subState) {
                        case 8:
                            // When the move ends the focus goes on to step 15, unless a zone with
                            // flag 1 removed the unit, which has already switched to 17.
                            if (focus.moveStep()) {
                                updateCursorAnimation();
                                if ((checkCollision(focus) & 1) == 0) {
                                    changeState(15);
                                }
                            }
                            break;
                        case 14:
                            focus.updateIdle();
                            // Waits for the action to finish and for every unit to be idle.
                            if (focus.isIdle() && allReady()) {
                                changeState(15);
                            }
                            break;
                        default:
                            break;
                    }
                    updateHud();
                    // subState may have changed earlier in this frame; once it is 18, the camera is
                    // not moved here.
                    if (subState != 18) {
                        moveCamera();
                    }
                    break;
                case 5:
                    if (inputFlags != 0) {
                        handleActionMenuInput();
                    }
                    updateHud();
                    break;
                case 6:
                    if (inputFlags != 0) {
                        handleCardSelectInput();
                    }
                    updateHud();
                    break;
                case 16:
                    if (inputFlags != 0) {
                        handleCounterInput();
                    }
                    break;
                case 18:
                    // The enemy turn advances one step per frame.
                    updateEnemyTurn();
                    updateHud();
                    if (!timedLevel) {
                        moveCamera();
                    }
                    break;
                case 19:
                    if (inputFlags != 0) {
                        // Bit 1 pages up, bit 2 pages down, and any other bit ends the turn.
                        // Paging down needs more than a page left: with 12 entries, scrollStep 5 and
                        // listOffset 5, 7 remain, so listOffset becomes 10. At 10 only 2 remain, so it
                        // stays.
                        if ((inputFlags & 1) != 0) {
                            if (listOffset >= scrollStep) {
                                listOffset -= scrollStep;
                            }
                        } else if ((inputFlags & 2) != 0) {
                            if (Math.max(playerBoard.unitCount,
                                         enemyGroup.unitCount) - listOffset >
                                scrollStep) {

                                listOffset += scrollStep;
                            }
                        } else {
                            checkTurnEnd();
                        }
                        inputFlags = 0;
                    }
                    updateHud();
                    break;
                case 22:
                    if (inputFlags != 0) {
                        handleScrollInput();
                    }
                    updateHud();
                    break;
                case 23:
                    updateHud();
                    moveCamera();
                    break;
                case 24:
                    updateHud();
                    // Waits until all units are idle, then enters the saved step.
                    if (allReady()) {
                        changeState(nextState);
                    }
                    break;
                case 25:
                    if (inputFlags != 0) {
                        inputFlags = 0;
                        // A value of -1 in winScript or loseScript means no script, so the
                        // frame falls through to offerCardRewards.
                        if (won &&
                            winScript != -1) {

                            clearText();
                            startScript(winScript, (short) 0, (short) 0);
                        } else if (!won &&
                                   loseScript != -1) {

                            clearText();
                            startScript(loseScript, (short) 0, (short) 0);
                        } else {
                            offerCardRewards();
                        }
                    }
                    updateHud();
                    break;
                case 26:
                    if (inputFlags != 0 && !autoMode) {
                        switch (mapScreen) {
                            case 0:
                                moveSelection();
                                break;
                            case 1:
                                updateTeamScreen();
                                break;
                            case 2:
                                updateDeckScreen();
                                break;
                            default:
                                break;
                        }
                    }
                    if (mapScreen == 1) {
                        Actor.updateAll(partners);
                    }
                    mapMarker.update();
                    if (autoMode) {
                        // The marker advances 5 percent per frame, so travel takes 20 frames. Then
                        // the last cleared level's exit script runs once, and the screen ends when
                        // no text remains.
                        if (curveProgress < 100) {
                            curveProgress += 5;
                        } else if (levelExits[Canvas2.lastClearedLevel] >= 0) {
                            startScript(levelExits[Canvas2.lastClearedLevel], (short) 0,
                                        (short) 0);
                            levelExits[Canvas2.lastClearedLevel] = -1;
                        } else if (textLines == null) {
                            screenDone = true;
                        }
                        if (inputFlags != 0 && textLines != null) {
                            clearText();
                        }
                    }
                    inputFlags = 0;
                    // The camera follows the selected tile.
                    cameraTargetX = sprites[selectedTile].posX;
                    cameraTargetY = sprites[selectedTile].posY;
                    Actor.updateAll(sprites);
                    easeCamera();
                    break;
                case 27:
                    if (inputFlags != 0) {
                        handleNavigationInput();
                    }
                    storyMarker.update();
                    easeCamera();
                    break;
                case 28:
                    if (inputFlags != 0) {
                        handleTradeInput();
                    }
                    break;
                case 29:
                    if (inputFlags != 0) {
                        // Puzzle: fire dismisses text, and any other key reaches handlePuzzleInput
                        // even with text up.
                        if (textLines != null && (inputFlags & 16) != 0) {
                            clearText();
                        } else {
                            handlePuzzleInput();
                        }
                        inputFlags = 0;
                    }
                    break;
                case 30:
                    if (inputFlags != 0) {
                        handleBalanceBarInput();
                    }
                    updateBalanceBar();
                    updateHud();
                    break;
                case 31:
                    if (inputFlags != 0) {
                        // Bit 32 finishes a round, and reaching goalCount wins. Bit 256
                        // spends a turn.
                        if ((inputFlags & 32) != 0) {
                            messageLines = null;
                            goalProgress++;
                            startScript(balanceScript, (short) 0, (short) 0);
                            if (goalProgress >= goalCount) {
                                endBattle(true);
                            } else {
                                changeState(15);
                            }
                        } else if ((inputFlags & 256) != 0) {
                            turnCount++;
                            messageLines = null;
                            changeState(30);
                            checkLevelEnd();
                        }
                        inputFlags = 0;
                    }
                    break;
                case 32:
                case 33:
                    if (inputFlags != 0) {
                        handleCardInfoInput();
                    }
                    break;
                case 34:
                    if (inputFlags != 0) {
                        if ((inputFlags & 32) != 0) {
                            messageLines = null;
                            endBattle(true);
                        } else if ((inputFlags & 256) != 0) {
                            messageLines = null;
                            changeState(15);
                        }
                        inputFlags = 0;
                    }
                    break;
                case 35:
                    // Shows one unit per frame: all playerBoard units first, then enemyGroup,
                    // then picks the next screen.
                    if (playerSpawnIndex < playerBoard.unitCount) {
                        currentUnit = playerBoard.getUnit(playerSpawnIndex);
                        // Each unit is shown by panning to it (23), playing its effect (36), and
                        // coming back here from onAnimationDone.
                        moveCursorTo(currentUnit, 36);
                        playerSpawnIndex++;
                        break;
                    } else if (enemySpawnIndex < enemyGroup.unitCount) {
                        currentUnit = enemyGroup.getUnit(enemySpawnIndex);
                        moveCursorTo(currentUnit, 36);
                        enemySpawnIndex++;
                        break;
                    } else if (Canvas2.currentLevelIndex ==
                               GameScreen.levelCount -
                               1 && turnCount == 3 &&
                               !hasPendingSave) {

                        currentUnit = null;
                        changeState(3);
                        break;
                    }
                    currentUnit = null;
                    chooseNextScreen();
                    break;
                case 36:
                    updateHud();
                    break;
                case 37:
                    if ((inputFlags & 16) != 0) {
                        newMemberType = -1;
                        chooseNextScreen();

                        break;
                    }
                    playerBoard.findUnitByType(newMemberType).update();
                    break;
                default:
                    break;
            }
            // Level end is checked only in state 2, for states below 25 other than 1.
            if (state == 2 && subState < 25 &&
                subState != 1) {

                checkLevelEnd();
            }
            controller.requestRepaint();
        }
        // Waits until 70 ms after the frame began, or yields when the frame took longer. getTime
        // returns 0 while debugLevel is 0, so then every frame waits 70 ms.
        long dTime = time + 70 - getTime();
        if (dTime > 0) {
            synchronized (this) {
                try {
                    wait(dTime);
                } catch (InterruptedException e) {
                }
            }
        } else {
            Thread.yield();
        }
        return screenDone;
    }

    /**
     * Per-frame animation of the cursor, its layer and all actors, after the draw cache updates.
     */
    private final void updateHud() {
        Actor.updateCache();
        cursor.update();
        cursorLayer.update();
        Actor.updateAll(actors);
    }

    final void checkLevelEnd() {
        // Loses when the player has no units left, unless all of them reached the goal (flagBits
        // equals unitMask), when turns pass the limit, or, for goals 1 and 2, when
        // playerBoard.killCount is above 0.
        if ((playerBoard.hasNoUnits() && flagBits !=
             playerBoard.unitMask) ||
            turnCount > turnLimit ||
            ((goalType == 2 || goalType == 1) && playerBoard.killCount > 0)) {

            endBattle(false);
        }
        // Under goal 2 changeState(19) resets flagBits each round, so zones are checked again for
        // every player unit here; step 8 is left out because the moving unit is checked when it
        // arrives.
        if (goalType == 2 && subState != 8) {
            for (int i = 0; i < playerBoard.unitCount; i++) {
                checkCollision(playerBoard.getUnit(i));
            }
        }
        // Goal 0 is won by emptying enemyGroup; goals 1 to 3 are won when flagBits matches
        // playerBoard.unitMask.
        if ((goalType == 0 &&
             (enemyGroup.hasNoUnits())) ||
            (goalType == 2 && flagBits ==
             playerBoard.unitMask) ||
            (goalType == 1 && flagBits ==
             playerBoard.unitMask) ||
            (goalType == 3 && flagBits ==
             playerBoard.unitMask)) {

            endBattle(true);
        }
    }

    /**
     * With goalType 0, this removes every unit of one board: enemyGroup when won is set,
     * playerBoard otherwise. Any other goal ends the battle with won as the result.
     */
    public final void clearUnits(boolean won) {
        if (won) {
            if (goalType != 0) {
                endBattle(won);
            } else {
                for (int i = enemyGroup.units.size() - 1; i >= 0; i--) {
                    enemyGroup.getUnit(i).remove();
                }
                target = null;
            }
            return;
        }
        if (goalType != 0) {
            endBattle(won);
        } else {
            for (int i = playerBoard.units.size() - 1; i >= 0; i--) {
                playerBoard.getUnit(i).remove();
            }
            shownAlly = null;
        }
    }

  private final void handleActionMenuInput()
  {
    // The stats key only sets showStats and keeps inputFlags, so stats stay on screen while the
    // key is held.
    if ((inputFlags & 0x80) != 0) {
      showStats = true;
      return;
    }
    if ((inputFlags & 1) != 0) {
      // actionRow cycles 0..3 in both directions.
      if (--actionRow < 0) actionRow = 3;
    }
    else if ((inputFlags & 2) != 0) {
      if (++actionRow == 4) actionRow = 0;
    }
    else if (((inputFlags & 0x20) == 0) && ((inputFlags & 8) == 0))
    {
      // Next unit, allowed once the tutorial is past step 43; the right soft key or left key
      // reaches the final branch and returns to unit selection (4).
      if (((inputFlags & 0x40) != 0) && (focus.canMove()) && ((focus.canUseCard()) || (focus.canMelee())))
      {
        if ((!tutorialActive) || (tutorialStep > 43)) selectNextUnit();
      } else if (((inputFlags & 0x10) != 0) || ((inputFlags & 0x4) != 0))
      {
        // In the tutorial, fire accepts only the row the current step requires.
        if ((tutorialActive) && (!checkStageConditions())) {
          return;
        }
        switch (actionRow) {
        case 0:
          // Row 0 melees when possible and otherwise opens the hand; row 1 moves, row 2 skips and
          // ends the action, row 3 opens the unit summary.
          if (focus.canMelee()) changeState(13); else if (focus.canUseCard()) changeState(6);
          break;
        case 1:
          if (focus.canMove()) changeState(7);
          break;
        case 2:
          focus.skipTurn();
          changeState(15);
          break;
        case 3:
          changeState(22);
          break;
        default:
          break;
        }

        // The skip choice (2) leaves focus.lastAction unchanged.
        if (actionRow != 2) focus.lastAction = actionRow;

        if ((tutorialActive) && (tutorialPointer != null)) tutorialPointer.visible = false;
      }
    } else if ((playerBoard.selectAvailableUnit(false)) && (focus.canMove()) && ((focus.canUseCard()) || (focus.canMelee())) && ((!tutorialActive) || (tutorialStep > 43)))
    {
      changeState(4);
    }
    inputFlags = 0;
  }

  private final void handleCardSelectInput()
  {
    short handCount = playerBoard.handCount;
    if ((inputFlags & 0x80) != 0) {
      showStats = true;
      return;
    }
    if ((inputFlags & 1) != 0) {
      // Wraps within the hand, so handCount must be at least 1.
      if (--cardCursor < 0) cardCursor = (byte)(handCount - 1);
    }
    else if ((inputFlags & 2) != 0) {
      if (++cardCursor == handCount) cardCursor = 0;
    }
    else if (((inputFlags & 0x20) == 0) && ((inputFlags & 8) == 0))
    {
      if ((inputFlags & 0x10) != 0) {
        UnitInfo entry = playerBoard.getHandCard(cardCursor);
        // The card must be affordable and allowed by the tutorial. Summons pick a tile (11),
        // targeted cards pick a unit (9), and others act at once (14).
        if ((focus.canAfford(entry)) && (isCardAllowed(entry.typeId))) {
          focus.currentMove = entry;
          if (entry.summonsUnit)
            changeState(11);
          else if (entry.targeted) {
            changeState(9);
          }
          else {
            focus.selectTarget(null);
            changeState(14);
          }
        }
      }
    } else if ((playerBoard.selectAvailableUnit(true)) && ((!tutorialActive) || (tutorialStep > 43))) {
      changeState(5);
    }

    inputFlags = 0;
  }

  private void handleCounterInput()
  {
    // One entry per counter card plus a final entry for none.
    int choiceCount = Board.counterCards.length + 1;
    if ((inputFlags & 1) != 0) {
      if (--cardCursor < 0) cardCursor = (byte)(choiceCount - 1);
    }
    else if ((inputFlags & 2) != 0) {
      if (++cardCursor == choiceCount) cardCursor = 0;
    }
    else if ((inputFlags & 0x10) != 0) {
      // A counter card is chosen for the countered unit, while none clears the caster's pending
      // card; either way the enemy turn resumes.
      if (cardCursor < choiceCount - 1) {
        Board.counterUnit.selectCard(cardCursor);
        Board.castingUnit.currentMove.altSprite.animIndex = -1;
      } else {
        Board.castingUnit.clearPending();
      }
      changeState(18);
    }
    inputFlags = 0;
  }

  /**
   * Pages the unit summary up or down by whole pages; the right soft key returns to the action
   * menu.
   */
  private final void handleScrollInput()
  {
    if ((inputFlags & 1) != 0) {
      // listOffset moves only by whole steps. It stays at or above 0 and below the longer of the
      // two scroll lengths.
      if (listOffset >= scrollStep) {
        listOffset -= scrollStep; }  } else if ((inputFlags & 2) != 0)
    {
      if (Math.max(playerBoard.unitCount, enemyGroup.unitCount) - listOffset > scrollStep) {
        listOffset += scrollStep; }  } else if ((inputFlags & 32) != 0)
      changeState(5);
    inputFlags = 0;
  }

  private final void updateCursor()
  {
    if ((inputFlags & 128) != 0) {
      showStats = true;
      return;
    }

    // Keys repeat at most every 90 ms.
    long timeNow = getTime();
    if (timeNow < nextCursorTime)
    {
      return;
    }
    nextCursorTime = timeNow + 90L;

    int oldX = cursor.posX;
    int oldY = cursor.posY;
    // Moves one isometric step of 26 across and 13 down: left is up-left, right down-right, up
    // up-right and down down-left.
    if ((inputFlags & 8) != 0) {
      cursor.posX -= 26;
      cursor.posY -= 13;
    }
    else if ((inputFlags & 4) != 0) {
      cursor.posX += 26;
      cursor.posY += 13;
    }
    else if ((inputFlags & 1) != 0) {
      cursor.posX += 26;
      cursor.posY -= 13;
    }
    else if ((inputFlags & 2) != 0) {
      cursor.posX -= 26;
      cursor.posY += 13;
    }
    else if ((inputFlags & 32) != 0) {
      // Right soft key: minimap toggle in 4, back to the action menu from 7, and from 10 and 12 to
      // the menu or the hand. Only its bit is cleared, so a held direction still acts.
      if ((tutorialActive) && (tutorialStep <= 43)) {
        return;
      }
      switch (subState) {
      case 4:
        if (GMIDlet.images[8] != null) minimapShown = (!minimapShown);
        break;
      case 7:
        moveCursorTo(focus, 5);
        break;
      case 10:
      case 12:
        moveCursorTo(focus, focus.canMelee() ? 5 : 6);
        break;
      default:
        break;
      }
      inputFlags &= ~0x20;
    }
    else if ((inputFlags & 64) != 0) {
      // Next key: next player unit in 4 and 7, next target in 10.
      switch (subState) {
      case 4:
      case 7:
        selectNextUnit();
        break;
      case 10:
        moveCursorToNext();
        break;
      default:
        break;
      }
    } else if ((inputFlags & 16) != 0)
    {
      // Fire in 4 selects the unit under the cursor.
      switch (subState) {
      case 4:
        if (playerBoard.selectUnitAt(cursor) != null) {
          focus = playerBoard.selectedUnit;
          changeState(5);
        }
        break;
      case 7:
        // In 7, fire on another player unit returns to selection; otherwise a reachable tile
        // starts the move (8).
        if ((playerBoard.selectUnitAt(cursor) != null) && (!tutorialActive)) {
          changeState(4);
          break;
        }
        // In demo mode some steps only accept one fixed tile.
        if ((Unit.isReachable(cursor)) && ((!tutorialActive) || (tutorialStep == 5 ? cursor.gridX == 16 && cursor.gridY == 25
            : tutorialStep == 20 ? cursor.gridX == 16 && cursor.gridY == 19
            : tutorialStep == 23 ? cursor.gridX == 12 && cursor.gridY == 20
            : (tutorialStep != 29) || (cursor.gridX == 20 && cursor.gridY == 24)))) {
          focus.pathTo(cursor.posX, cursor.posY);
          changeState(8);
        }
        break;
      case 10:
        // In 10 a listed target gets melee or the card; in 12 a reachable tile gets the summon.
        if (Board.matchesTarget(cursor)) {
          if (focus.canMelee()) focus.melee(enemyGroup.findUnit(cursor)); else focus.selectTarget(cursor);
          changeState(14);
        }
        break;
      case 12:
        if (Unit.isReachable(cursor)) {
          focus.summonAt(cursor.posX, cursor.posY);
          changeState(15);
        }
        break;
      default:
        break;
      }
      inputFlags &= ~0x10;
    }
    // In states 7 and 10, the focus is turned by its offset from the cursor after each step.
    if ((subState == 7) || (subState == 10))
      focus.faceToward(focus.posX - cursor.posX, focus.posY - cursor.posY, 0);
    // A step that would leave the map is undone.
    if ((cursor.posX < -cursor.getLeftOffset()) || (cursor.posX > mapLayer.width - cursor.getRightOffset()) || (cursor.posY < -cursor.getTopOffset()) || (cursor.posY > mapLayer.height - cursor.getBottomOffset()))
    {
      cursor.posX = oldX;
      cursor.posY = oldY;
    }
    cursor.update();
    updateHoverState();
  }

  public final void updateHoverState()
  {
    Unit hovered;
    // Units of team 0 (collision flag 4) become shownAlly (in states 1, 4 and 5). Others become target.
    if ((hovered = findEntityAt(cursor)) != null) {
      if ((hovered.collisionFlags & 4) != 0) {
        if ((subState == 1) || (subState == 4) || (subState == 5)) shownAlly = hovered;
        target = null;
      } else {
        if (subState == 4) shownAlly = null;
        target = hovered;
      }
    } else {
      if ((subState == 4) || (subState == 18)) shownAlly = null;
      target = null;
    }
    // Cursor animation shows over the focus or a Board.targets match (2), a reachable tile (0), or
    // anything else (1). It is set only in the targeting states.
    if ((subState != 7) && (subState != 10) && (subState != 8) && (subState != 12))
    {
      updateCursorAnimation();
      return;
    }
    if (((cursor.sameGridCell(focus)) && (focus.hasActionsLeft())) || (Board.matchesTarget(cursor))) {
      cursor.setAnimation(2);
      return;
    }
    if (Unit.isReachable(cursor)) {
      cursor.setAnimation(0);
      return;
    }
    cursor.setAnimation(1);
  }

  private final void handleConfirmInput()
  {
    // Fire closes the message, advances the tutorial and returns to the saved step.
    if ((inputFlags & 0x10) != 0) {
      clearText();

      if (tutorialActive) advanceStage();
      subState = nextState;

      if (Canvas2.textViewerMode)
      {
        Canvas2.textViewerLine += 1;

        if ((Canvas2.textViewerTable == 5) && (Canvas2.textViewerLine >= 39)) {
          Canvas2.textViewerLine = 0;
          Canvas2.textViewerTable += 1;
        } else if ((Canvas2.textViewerTable == 6) && (Canvas2.textViewerLine >= 102)) {
          Canvas2.textViewerMode = false;
        }
        showMessage(GameScreen.getText(Canvas2.textViewerTable, Canvas2.textViewerLine), 0);
      }
    }

    inputFlags = 0;
  }

  /**
   * Map page input: dismiss text, open the team page, move the marker between selectable tiles, or
   * confirm a tile.
   */
  private void moveSelection() {
    int previous = this.selectedTile;
    // Labelled so the backward search can stop without changing the selection.
    selection: {
      if (this.textLines != null) {
        if ((inputFlags & 16) != 0)
          clearText();
      }
      else if ((GameScreen.campaignMode) && ((inputFlags & 32) != 0))
      {
        if (Canvas2.currentLevelIndex > 3) {
          mapScreen = 1;
          if ((!teamScriptShown) && (teamScript != -1)) {
            teamScriptShown = true;
            startScript(teamScript, (short)0, (byte)0);
            teamScript = -1;
          } else {
            boxAlign = 3;
            textLines = playerBoard.describeSlot(teamRow, teamColumn);
          }
        }
      } else if (((inputFlags & 4) == 0) && ((inputFlags & 1) == 0)) {
        // Left or down: the previous tile with neither bit 1 nor bit 2; when none is found the
        // selection stays.
        if (((inputFlags & 8) != 0) || ((inputFlags & 2) != 0)) {
          int index = this.selectedTile;
          do {
            if (--index < 0) break selection;
          } while (((tileFlags[index] & 2) != 0) || ((tileFlags[index] & 1) != 0));
          this.selectedTile = index;
        }
        else if (((inputFlags & 16) != 0) && (tileFlags[this.selectedTile] & 0x1) == 0 && (tileFlags[this.selectedTile] & 0x2) == 0)
        {
          // Fire works only on a tile with bits 1 and 2 clear. Tiles with 0x20, or any tile
          // outside campaign mode, open their level at once.
          if (((tileFlags[this.selectedTile] & 0x20) == 0) && (GameScreen.campaignMode)) {
            if ((tileFlags[this.selectedTile] & 0x40) != 0)
            {
              // Flag 0x40 opens the trade screen.
              this.nextScreen = 3;
              this.screenDone = true;
            }
            else if ((tileFlags[this.selectedTile] & 0x80) == 0)
            {
              // A battle tile starts travel. If the tile before it has 0x10 and is not cleared,
              // travel ends there instead and that tile loses bit 4; tile 12 can end at tile 10
              // the same way.
              int startTile = 0;
              int endTile = this.selectedTile;
              if (this.selectedTile > 0) {
                if (((tileFlags[this.selectedTile - 1] & 0x10) != 0) && ((tileFlags[this.selectedTile - 1] & 0x2) == 0)) {
                  endTile = this.selectedTile - 1;
                  tileFlags[endTile] &= ~4;
                } else if ((this.selectedTile == 11) && ((tileFlags[this.selectedTile - 1] & 0x2) == 0) && ((tileFlags[this.selectedTile - 1] & 0x10) != 0)) {
                  endTile = this.selectedTile - 1;
                  tileFlags[endTile] &= ~4;
                }
                if ((this.selectedTile == 12) && ((tileFlags[this.selectedTile - 2] & 0x2) == 0) && ((tileFlags[this.selectedTile - 2] & 0x10) != 0)) {
                  endTile = this.selectedTile - 2;
                  tileFlags[endTile] &= ~4;
                }
              }
              // startTile is the start tile and endTile the end. Index 0 always starts from itself.
              if (endTile > 0) {
                if ((this.selectedTile == 11) && ((tileFlags[12] & 0x2) != 0))
                  startTile = endTile + 1;
                else if ((this.selectedTile == 12) && ((tileFlags[11] & 0x2) == 0))
                  startTile = endTile - 2;
                else
                  startTile = endTile - 1;
              }
              // Eight shorts: the start tile position, four values from tileCurves, then the end
              // tile position. Every tileCurves row used here needs at least 5 entries, because [4]
              // is read next.
              this.curveControl = new short[] { (short)this.sprites[startTile].posX, (short)this.sprites[startTile].posY, this.tileCurves[startTile][0], this.tileCurves[startTile][1], this.tileCurves[startTile][2], this.tileCurves[startTile][3], (short)this.sprites[endTile].posX, (short)this.sprites[endTile].posY };

              this.curveDots = this.tileCurves[startTile][4];
              this.autoMode = true;
              this.mapMarker.setAnimation(1);
              // The level index becomes the tile where travel ends.
              Canvas2.currentLevelIndex = endTile;
              int i = 0;
              // If the target tile is listed in storyTiles, nextScreen 1 is set. Only the first
              // match matters.
              while (i < this.storyTiles.length)
              {
                if (this.storyTiles[i] == Canvas2.currentLevelIndex)
                {
                  this.nextScreen = 1;
                  break;
                }
                i++;
              }
            }
            else
            {
              // Flag 0x80 opens the bonus puzzle for tile 23 plus bonusIndex.
              this.nextScreen = 4;
              bonusIndex = this.selectedTile - 23;
              this.screenDone = true;
            }
          } else {
            Canvas2.currentLevelIndex = this.selectedTile;
            this.screenDone = true;
          }
        }
      } else {
        // Right or up: the next selectable tile.
        this.selectedTile = nextSelectableTile(this.selectedTile);
      }
    }

    // Swaps the idle and selected animations.
    if (this.selectedTile != previous) {
      this.sprites[previous].setAnimation(1);
      this.sprites[this.selectedTile].setAnimation(0);
    }
    inputFlags = 0;
  }

  /**
   * Next tile after index with neither bit 2 nor bit 1, or index itself when none is left.
   * Example: from 3 with tiles 4 and 5 hidden, 6 is returned.
   */
  private int nextSelectableTile(int index) {
    int next = index;
    do {
      next += 1;
      if (next >= this.spriteCount) return index;
    } while (((tileFlags[next] & 0x2) != 0) || ((tileFlags[next] & 0x1) != 0));
    return next;
  }

  /**
   * Like nextSelectableTile, but skips tiles with bit 4 or bit 2.
   */
  private int nextUnlockedTile(int index) {
    int next = index;
    do {
      next += 1;
      if (next >= this.spriteCount) return index;
    } while (((tileFlags[next] & 0x4) != 0) || ((tileFlags[next] & 0x2) != 0));
    return next;
  }

  private void handleCardInfoInput()
  {
    if ((inputFlags & 1) != 0) {
      if (scrollStart > 0) scrollStart--;
    } else if ((inputFlags & 2) != 0) {
      if (hasMoreText) scrollStart++;
    } else if ((inputFlags & 0x10) != 0)
    {
      clearText();
      // After rewards (32) before the last level, timed levels go to the balance dialog (34) and
      // others end the screen (38); the enemy preview, or the last level, starts play (2).
      if ((subState == 32) && (Canvas2.currentLevelIndex < GameScreen.levelCount - 1))
      {
        if (timedLevel)
          changeState(34);
        else
          changeState(38);
      }
      else
        changeState(2);
    }
    inputFlags = 0;
  }

  private void handleNavigationInput() {
    // 0x24 is right or fire, which go forward; left goes back; the soft key alone (16) ends the
    // story.
    if ((inputFlags & 0x24) != 0) moveCarousel(true);
    else if ((inputFlags & 0x8) != 0) moveCarousel(false);
    else if (inputFlags == 16) { setActionReady(); }
    inputFlags = 0;
  }

  private void moveCarousel(boolean forward)
  {
    if (forward) {
      // Odd rows of storyPages hold 5-short entries (animation, x, y, text section, text line). A
      // row of 15 shorts holds 3 entries, so storyEntry runs 0..2 before moving on to the next row
      // pair.
      if (++storyEntry >= storyPages[(storyPage * 2 + 1)].length / 5) {
        // Past the last entry it stays there; right does nothing more, and fire alone ends the
        // story.
        if (++storyPage > (storyPages.length >> 1) - 1) {
          storyPage = ((storyPages.length >> 1) - 1);
          storyEntry = (storyPages[(storyPage * 2 + 1)].length / 5 - 1);
          if ((inputFlags & 0x4) != 0) return;
          if (inputFlags == 32) {
            setActionReady();
            return;
          }
        } else {
          clearText();
          storyEntry = 0;
        }
      } else {
        clearText();
      }
    }
    else {
      clearText();
      if (storyEntry == 0) {
        if (--storyPage < 0) {
          storyPage = 0;
          storyEntry = 0;
        } else {
          storyEntry = (storyPages[(storyPage * 2 + 1)].length / 5 - 1);
        }
      }
      else storyEntry -= 1;
    }
    // The camera goes to the negated first point of the page, so drawStoryPage shifts that point
    // to the screen origin.
    cameraTargetX = -storyPages[(storyPage * 2)][1];
    cameraTargetY = -storyPages[(storyPage * 2)][2];

    short id;
    // A negative animation id hides the marker; otherwise the marker moves and its text shows.
    if ((id = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 0)]) >= 0) {
      storyMarker.visible = true;
      storyMarker.setAnimation(id);
      storyMarker.update();
      storyMarker.posX = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 1)];
      storyMarker.posY = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 2)];
      showMessage(GameScreen.getText(storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 3)], storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 4)]), -1);
    } else {
      storyMarker.visible = false;
    }

    // Pages whose first point lies in the middle third put the box at the top, all others centre
    // it.
    if (storyPages[(storyPage * 2)][2] > screenHeight * 2 / 3) {
      this.boxAlign = 0;
    }
    else if (storyPages[(storyPage * 2)][2] >= screenHeight / 3) {
      this.boxAlign = 1;
    }
    else
      this.boxAlign = 0;
  }

  private final void initCarousel() {
    boxAlign = 0;
    // cameraMinX and cameraMinY place image 9 in the bottom-right corner of the screen.
    storyPage = 0; storyEntry = 0; cameraMinX = screenWidth - GMIDlet.images[9].getWidth(); cameraMinY = screenHeight - GMIDlet.images[9].getHeight();
    // The story camera eases at 4 pixels per frame, and its upper bounds are the image size.
    cameraSpeed = 4;
    maxX = GMIDlet.images[9].getWidth();
    maxY = GMIDlet.images[9].getHeight();
    short id;
    if ((id = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 0)]) >= 0) {
      storyMarker.setAnimation(id);
      storyMarker.update();
      storyMarker.posX = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 1)];
      storyMarker.posY = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 2)];
      short textSection = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 3)];
      short textLine = storyPages[(storyPage * 2 + 1)][(storyEntry * 5 + 4)];
      clearText();

      showMessage(GameScreen.getText(textSection, textLine), -1);
      storyMarker.forcedDirection = 1;
      storyMarker.visible = true;
      return;
    }
    storyMarker.visible = false;
  }

  // Translates a device key code into the game's input flag bits.
  public final int mapKeyToAction(int keyCode)
  {
    // Story keys: fire gives 32 and the right soft key gives 16.
    if (state == 1)
    {
      switch (keyCode) {
      case -1: // fall through
      case KEY_NUM2:
        return 1;
      case -2:  // fall through
      case KEY_NUM8:
        return 2;
      case -3: // fall through
      case KEY_NUM4:
        return 8;
      case -4:  // fall through
      case KEY_NUM6:
        return 4;
      case -7:
        return 16;
      case -5: // fall through
      case 0: // fall through
      case KEY_NUM5:
        return 32;
      }
      return 0;
    }

    // While text is shown and not clearTextOnStep, the confirm keys produce 16 so they advance the text.
    if ((this.textLines != null) && (!this.clearTextOnStep))
    {
      switch (keyCode) {
      case -1:  // fall through
      case KEY_NUM2:
        return 1;
      case -2:// fall through
      case KEY_NUM8:
        return 2;
      case -3:// fall through
      case KEY_NUM4:
        return 8;
      case -4:  // fall through
      case KEY_NUM6:
        return 4;
      case -7:
        // In state 0 with mapScreen 1, this key yields 32. In the listed states it is swallowed.
        if ((state == 0) && (mapScreen == 1))
        {
          return 32;
        }
        if ((subState == 1) || (subState == 25) || (state == 0) || (subState == 32) || (subState == 29))
        {
          return 0;
        }
        break;
      case -5:// fall through
      case 0:// fall through
      case KEY_NUM5:
        break;
      default:
        return 0;
      }
      return 16;
    }

    // Normal mapping; the left soft key gives 256, which the balance dialogs use.
    switch (keyCode)
    {
    case -1:
    case KEY_NUM2:
      return 1;
    case -2:
    case KEY_NUM8:
      return 2;
    case -3:
    case KEY_NUM4:
      return 8;
    case -4:
    case KEY_NUM6:
      return 4;
    case -7:
      return 32;
    case -6:
      return 256;
    case -5:
    case KEY_NUM5:
      return 16;
    case KEY_NUM0:
      return 64;
    case KEY_STAR:
      return 128;
    }
    return 0;
  }

  /**
   * Focuses the next player unit with actions left, pans to it and then opens the action menu.
   */
  private void selectNextUnit()
  {
    Unit next;
    if ((next = findNextTarget(playerBoard.units, playerBoard.selectedUnit, false)) != null) {
      playerBoard.selectedUnit = next;
      focus = next;
      moveCursorTo(focus, 5);
    }
  }

  private void moveCursorToNext()
  {
    Unit next;
    // includeAll is true, so any Board.targets unit can be reached, whether available or not.
    if ((next = findNextTarget(Board.targets, cycledTarget, true)) != null) {
      cycledTarget = next;

      cursor.posX = next.posX;
      cursor.posY = next.posY;
      cursor.update();
      updateHoverState();
      focus.faceToward(focus.posX - cursor.posX, focus.posY - cursor.posY, 0);
    }
  }

  // Returns the first unit after current (wrapping around) that is available, or any unit if includeAll.
  public static final Unit findNextTarget(Vector collection, Unit current, boolean includeAll)
  {
    int size;
    // Starts after current and goes once round the list. Example: current at 1 of 3 tries 2, 0,
    // then 1. A current not in the list starts from index 1.
    int remaining = size = collection.size();
    byte index = 0;
    for (int i = 0; i < remaining; i++)
      if (current == (Unit)collection.elementAt(i)) index = (byte)i;
    while (--remaining >= 0) {
      if (++index >= size) index = 0;
      Unit unit;
      if (((unit = (Unit)collection.elementAt(index)).hasActionsLeft()) || (includeAll)) return unit;
    }
    return null;
  }

  private Unit findEntityAt(Actor actor) {
    Unit unit = playerBoard.findUnit(actor);

    if (unit == null) unit = enemyGroup.findUnit(actor);
    return unit;
  }

   /**
    * Runs the entry work of targetState, then sets subState. Many cases redirect by calling
    * changeState again and returning, so the final subState can differ from targetState.
    */
   public final void changeState(int targetState) {
      switch(targetState) {
      // Start of play: in freeMode the turn starts and the player's cards are copied; after level
      // 5 with flag 8 the deck page opens on the deck row; otherwise the deck is rebuilt and the
      // turn starts.
      case 2:
         enemyGroup.rebuildDeck();
         if (freeMode) {
            this.changeState(3);
            // In free mode the player's cards are copied to the enemy only after state 3 has picked
            // the next player unit.
            this.copyCardsToEnemy();
            return;
         }
         if (Canvas2.computeFlag(8) == 1 && Canvas2.currentLevelIndex >= 5) {
            this.statusRow = 3;
            this.initDeckScreen();
            if (GameScreen.campaignMode && Canvas2.currentLevelIndex == 5) {
               startScript(teamScript, (short)0, (short)0);
            }
            break;
         }
         playerBoard.rebuildDeck();
         this.changeState(3);
         return;
      // Player turn: focus the next unit with actions, or go to the enemy phase once every unit is
      // idle.
      case 3:
         this.shownAlly = null;
         if (playerBoard.selectAvailableUnit(true)) {
            this.focus = playerBoard.selectedUnit;
            moveCursorTo(this.focus, 5);
            updateCursorAnimation();
            return;
         }
         this.nextState = 17;
         this.changeState(24);
         return;
      case 5:
         // A pending level script runs before the first action menu; its message shows in step 1
         // and then returns to 5.
         if (pendingScript >= 0) {
            startScript(pendingScript, (short)0, (short)0);
            pendingScript = -1;
            targetState = 1;
            this.nextState = 5;
         }
         // freeMode announces whose turn it is by player number.
         if (freeMode && introPending) {
            introPending = false;
            String string = GameScreen.getText(4, 11).replace('$', String.valueOf(playerBoard.playerNumber).charAt(0));
            subState = 5;
            showMessage(string, -1);
            return;
         }
         // In timed levels a unit with no enemy within 6 goes straight to movement.
         if (timedLevel && !enemyGroup.isUnitWithin(this.focus, 6)) {
            this.changeState(7);
            return;
         }
         this.actionRow = this.focus.lastAction;
         break;
      case 6:
         this.cardCursor = 0;
         break;
      case 7:
         this.focus.findReachable(this.focus.moveRange(), 14);
         break;
      case 9:
         this.cycledTarget = null;
         this.focus.countAttackTargets();
         this.changeState(10);
         this.moveCursorToNext();
         return;
      case 11:
         this.cycledTarget = null;
         this.focus.findReachable(this.focus.currentMove.range, 14);
         // The first reachable entry is dropped before a tile is picked.
         Unit.reachable.removeElementAt(0);
         this.changeState(12);
         return;
      case 13:
         this.cycledTarget = null;
         this.focus.countMeleeTargets(8);
         this.changeState(10);
         this.moveCursorToNext();
         return;
      case 15:
         // After an action the menu returns if the focus can still act; otherwise it regenerates
         // and the enemy phase follows. Timed levels also end the action when it cannot move and
         // no enemy is near.
         if (this.focus.hasActionsLeft()) {
            if (timedLevel && !this.focus.canMove() && !enemyGroup.isUnitWithin(this.focus, 6)) {
               this.focus.regenerate();
               this.nextState = 17;
               this.changeState(24);
               return;
            }
            this.changeState(5);
            return;
         }
         this.focus.regenerate();
         this.nextState = 17;
         this.changeState(24);
         return;
      case 16:
         this.shownAlly = Board.counterUnit;
         this.cardCursor = 0;
         break;
      case 17:
         this.shownAlly = null;
         // Enemy phase: the next available enemy acts, after a pan unless the level is timed, and
         // freeMode swaps sides instead. Remaining player units return to 3; otherwise the round
         // ends once all are idle.
         if (enemyGroup.selectAvailableUnit(true)) {
            if (freeMode) {
               swapSides();
               introPending = true;
               this.changeState(3);
               return;
            }
            this.enemyCardDone = false;
            this.enemyStep = 0;
            this.target = enemySprite = enemyGroup.selectedUnit;
            if (timedLevel) {
               this.changeState(18);
               return;
            }
            moveCursorTo(enemySprite, 18);
            return;
         }
         if (playerBoard.selectAvailableUnit(false)) {
            this.nextState = 3;
            this.changeState(24);
            return;
         }
         if (this.allReady()) {
            this.changeState(19);
         }
         return;
      case 19:
         // New round: turn count up, unit turns reset, lists back to the top, and goal 2 zones
         // must be reached again.
         this.turnCount++;
         playerBoard.resetTurn();
         enemyGroup.resetTurn();
         this.listOffset = 0;
         if (this.goalType == 2) {
            flagBits = 0;
         }
         if (timedLevel && !enemyGroup.isUnitWithin(this.focus, 6)) {
            this.changeState(3);
            return;
         }
         if (freeMode) {
            introPending = true;
            if (playerBoard.playerNumber != 0) {
               this.swapSides();
            }
         }
         break;
      case 22:
         this.listOffset = 0;
         break;
      case 30:
         // Balance round: reset, then its intro message.
         this.resetBalanceBar();
         subState = targetState;
         showMessage(GameScreen.getText(4, 7), -1);
         return;
      case 31:
         this.messageLines = MenuList.wrapText(GameScreen.getText(4, 8), 170, 0);
         break;
      case 33:
         showCardList(enemyGroup.cardIds, 33);
         break;
      case 34:
         // Another round is offered until goalCount is reached, then the battle is won.
         if (this.goalProgress < this.goalCount) {
            this.messageLines = MenuList.wrapText(GameScreen.getText(4, 6), 170, 0);
            break;
         }
         this.endBattle(true);
         return;
      case 36:
         this.currentUnit.startDeathEffect();
         break;
      case 37:
         playerBoard.findUnitByType(this.newMemberType).setAnimation(1);
         break;
      case 38:
         this.setActionReady();
         break;
      default:
         break;
      }

      subState = targetState;
      // Tutorial steps that wait for a given step advance here.
      if (tutorialActive) {
         switch(subState) {
         case 5:
            if (tutorialStep != 11 && tutorialStep != 17 && (tutorialStep != 20 || this.turnCount != 2) && (tutorialStep != 24 || this.turnCount != 3) && tutorialStep != 48 && tutorialStep != 30 && tutorialStep != 32 && tutorialStep != 34 && tutorialStep != 38 && tutorialStep != 40) {
               break;
            }
            this.advanceStage();
            return;
         case 6:
            if (tutorialStep == 13) {
               this.advanceStage();
               return;
            }
            break;
         case 7:
            if (tutorialStep == 3) {
               this.advanceStage();
               return;
            }
            break;
         case 10:
            if (tutorialStep == 15 || tutorialStep == 33) {
               this.advanceStage();
               return;
            }
            break;
         case 16:
            if (tutorialStep == 60) {
               this.advanceStage();
            }
            break;
         case 18:
            if (tutorialStep == 6 || tutorialStep == 45) {
               this.advanceStage();
               return;
            }
            break;
         default:
            break;
         }
      }
   }

   private boolean allReady() {
      return playerBoard.allUnitsIdle() && enemyGroup.allUnitsIdle();
   }

   private void checkTurnEnd() {
      // Last level: on turn 3 the held unit joins the enemies with an intro; on turn 10 the type 7
      // enemy gets card 25 and acts at once.
      if(Canvas2.currentLevelIndex == GameScreen.levelCount - 1) {
         if (this.pendingActor != null && this.turnCount == 3) {
            enemyGroup.addUnit(this.pendingActor);
            this.pendingActor = null;
            this.playerSpawnIndex = playerBoard.unitCount;
            this.enemySpawnIndex = enemyGroup.unitCount - 1;
            this.changeState(35);
            return;
         }

         if (this.turnCount == 10 && !freeMode) {
            enemyGroup.selectedUnit = enemyGroup.findUnitByType((byte)7);
            this.target = enemySprite = enemyGroup.selectedUnit;
            enemyGroup.addCard((byte)25, false);
            enemySprite.currentMove = UnitInfo.getUnit((byte)25);
            this.enemyStep = 0;
            moveCursorTo(enemySprite, 18);
            return;
         }
      }

      this.changeState(3);
   }

   /**
    * Moves the battle camera one frame toward a target chosen by subState and refreshes the map
    * view when it moved.
    */
   private final void moveCamera() {
      // when set, the camera scrolls in whole tiles only once the target leaves the view
      boolean edgeScroll = false;

      switch(subState) {
      case 4:
      case 6:
      case 7:
      case 10:
         this.cameraTargetX = cursor.posX;
         this.cameraTargetY = cursor.posY;
         edgeScroll = true;
         break;
      case 8:
         this.cameraTargetX = this.focus.posX;
         this.cameraTargetY = this.focus.posY;
         break;
      case 18:
         this.cameraTargetX = enemySprite.posX;
         this.cameraTargetY = enemySprite.posY;
         break;
      case 23:
         this.cameraTargetX = cursor.posX;
         this.cameraTargetY = cursor.posY;
         break;
      default:
         break;
      }

      int oldCameraX = this.cameraX;
      int oldCameraY = this.cameraY;
      int dx = this.cameraTargetX - this.cameraX;
      int dy = this.cameraTargetY - this.cameraY;
      if(edgeScroll) {
         // Edge scrolling moves a whole step, 26 across or 13 down, once the target comes within
         // one step of the half-view bound. With viewCenterX of 120 and the target 100 right of
         // centre, 100 + 26 > 120 shifts the camera by 26.
         if(dx - 26 < -viewCenterX) {
            this.cameraX -= 26;
         } else if(dx + 26 > viewCenterX) {
            this.cameraX += 26;
         }

         if(dy - 13 < -viewCenterY) {
            this.cameraY -= 13;
         } else if(dy + 13 > viewCenterY) {
            this.cameraY += 13;
         }
      } else {
         // Otherwise the camera eases cameraSpeed pixels per frame, snapping when closer than
         // that.
         if(Math.abs(dx) < cameraSpeed) {
            this.cameraX = this.cameraTargetX;
         } else if(dx > 0) {
            this.cameraX += cameraSpeed;
         } else {
            this.cameraX -= cameraSpeed;
         }

         if(Math.abs(dy) < cameraSpeed) {
            this.cameraY = this.cameraTargetY;
         } else if(dy > 0) {
            this.cameraY += cameraSpeed;
         } else {
            this.cameraY -= cameraSpeed;
         }
      }

      // Clamped so the view stays inside the bounds.
      if(this.cameraX < this.cameraMinX) {
         this.cameraX = this.cameraMinX;
      } else if(this.cameraX > this.maxX) {
         this.cameraX = this.maxX;
      }

      if(this.cameraY < this.cameraMinY) {
         this.cameraY = this.cameraMinY;
      } else if(this.cameraY > this.maxY) {
         this.cameraY = this.maxY;
      }

      // No movement: in 23 the pan is done and the saved step begins; while a unit moves, the draw
      // cache is sorted again.
      if(oldCameraX == this.cameraX && oldCameraY == this.cameraY) {
         if(subState == 23) {
            this.changeState(this.nextState);
            updateHoverState();
            return;
         }
         if(subState == 8 || subState == 18 && this.enemyStep == 12) {
            Actor.sortCacheFrom(0);
         }
         return;
      }
      // The map offset and draw cache change only when the camera moved.
      updateView();
   }

   /**
    * Jumps the cursor to the unit and pans there in 23; subState becomes next once the camera
    * stops.
    */
   private final void moveCursorTo(Actor unit, int next) {
      this.nextState = next;
      cursor.posX = unit.posX;
      cursor.posY = unit.posY;
      cursor.update();
      this.changeState(23);
   }

   /**
    * Same easing and clamping as moveCamera, without state changes or map updates; the map and
    * story pages use it.
    */
   private void easeCamera() {
      int dx = this.cameraTargetX - this.cameraX;
      int dy = this.cameraTargetY - this.cameraY;
      if(Math.abs(dx) < cameraSpeed) {
         this.cameraX = this.cameraTargetX;
      } else if(dx > 0) {
         this.cameraX += cameraSpeed;
      } else {
         this.cameraX -= cameraSpeed;
      }

      if(Math.abs(dy) < cameraSpeed) {
         this.cameraY = this.cameraTargetY;
      } else if(dy > 0) {
         this.cameraY += cameraSpeed;
      } else {
         this.cameraY -= cameraSpeed;
      }

      if(this.cameraX < this.cameraMinX) {
         this.cameraX = this.cameraMinX;
      } else if(this.cameraX > this.maxX) {
         this.cameraX = this.maxX;
      }

      if(this.cameraY < this.cameraMinY) {
         this.cameraY = this.cameraMinY;
      } else if(this.cameraY > this.maxY) {
         this.cameraY = this.maxY;
      }

   }

   /**
    * The map offset is the view's top-left corner, and paintLayers caches actors within 50 pixels
    * around the view.
    */
   private final void updateView() {
      mapLayer.setOffset(this.cameraX - viewCenterX, this.cameraY - viewCenterY);
      this.paintAt(50, 50);
   }

   public final void onAnimationDone(Actor actor, int animIndex) {
      // End of a unit intro effect: the unit is shown and the next one follows.
      if(actor == Unit.deathEffect && subState == 36) {
         this.currentUnit.isDying = false;
         this.currentUnit.visible = true;
         this.changeState(35);
      }

      // Command 11 stores the script id in balanceScript. That script starts when the
      // balanceTarget animation ends in state 30.
      if(actor == this.balanceTarget && subState == 30) {
         Unit.deathEffect.visible = false;
         startScript(this.balanceScript, (short)0, (short)0);
         this.changeState(15);
      }

   }

   // Script layout: [0] read position, [1] delay counter, [2] loop counter,
   // [3]/[4] start arguments, [5] loop limit, [6] result value; commands start at 7.
   public static final short startScript(int scriptId, short tileX, short tileY) {
      // Starts only when not running: position to 7, delay and loop counter to 0, and the tile
      // arguments stored. Returns slot 6 when it is 0 or 1, 0 for larger values, and -1 when not
      // started.
      if(scriptId >= 0 && !isScriptRunning(scripts[scriptId])) {
         short[] script;
         short result = (script = scripts[scriptId])[6];
         script[0] = 7;
         script[2] = 0;
         script[1] = 0;
         script[3] = tileX;
         script[4] = tileY;
         if(result > 1) {
            return 0;
         }
         return result;
      }
      return -1;
   }

   public static final boolean isScriptRunning(short[] script) {
      // Position 0 means stopped.
      return script != null && script[0] > 0;
   }

   public final void runScript(int scriptId) {
      if(scriptId == this.activeScript) {
         return;
      }
      boolean stepped = false;
      short[] script;
      if((script = scripts[scriptId]) != null && script[0] > 0) {
         // Slot 1 counts down each frame, and a command runs when it passes 0 and loads its own
         // delay. A delay of 0 runs the next command in the same frame. Example: delay 2 waits two
         // frames and runs on the third.
         while(--script[1] == -1) {
            stepped = true;
            if(this.clearTextOnStep) {
               this.textLines = null;
               this.clearTextOnStep = false;
            }

            if(script[0] == script.length) {
               // At the end the loop counter rises; the script stops once slot 5 is reached, or
               // repeats forever when slot 5 is 0.
               if(++script[2] >= script[5] && script[5] > 0) {
                  script[0] = 0;
                  // Stopping the win or lose script clears both ids before
                  // offerCardRewards runs.
                  if(scriptId == winScript || scriptId == loseScript) {
                     winScript = -1;
                     loseScript = -1;
                     this.offerCardRewards();
                  }
                  return;
               }

               script[0] = 7;
               script[1] = 0;
            }

            // Each command is an opcode, a delay, then its operands.
            short cmd = script[script[0]++];
            script[1] = script[script[0]++];
            switch(cmd) {
            case 1: {
               // Command 1: text id, clear mode, icon, then text group.
               short textId = script[script[0]++];
               switch(script[script[0]++]) {
               case 0:
                  this.clearTextOnStep = false;
                  break;
               case 1:
                  this.clearTextOnStep = true;
                  break;
               default:
                  break;
               }

               short iconIndex = script[script[0]++];
               // The text group operand comes after the icon operand.
               showMessage(GameScreen.getText(script[script[0]++], textId), iconIndex);
               break;
            }
            case 2: {
               // Command 2: sets the state of the first enemy of the given type.
               short typeId = script[script[0]++];
               short newState = script[script[0]++];

               for(int i = 0; i < enemyGroup.unitCount; ++i) {
                  Unit unit;
                  if((unit = enemyGroup.getUnit(i)).type == typeId) {
                     unit.state = (byte)newState;
                     break;
                  }
               }
               break;
            }
            case 3:
               // Command 3: tutorial on or off, and its step. Step 0 focuses the first units, and
               // step 59 ends the tutorial when flag 8 is set.
               tutorialActive = script[script[0]++] == 1;
               tutorialStep = script[script[0]++];
               if(tutorialStep == 0) {
                  this.shownAlly = this.focus = playerBoard.getUnit(0);
                  this.target = enemyGroup.getUnit(0);
               }

               if(Canvas2.computeFlag(8) == 1 && tutorialStep == 59) {
                  tutorialActive = false;
                  tutorialStep = 0;
               }
               break;
            case 4: {
               // Command 4: pointer animation (negative hides it) and a preset position; positions
               // 3 to 5 point at action menu rows.
               short animation = script[script[0]++];
               short position;
               switch(position = script[script[0]++]) {
               case 0:
                  this.tutorialPointer.posX = 100 - this.tutorialPointer.getLeftOffset();
                  this.tutorialPointer.posY = 21;
                  break;
               case 1:
                  this.tutorialPointer.posX = screenWidth - 4 - 98 - this.tutorialPointer.getRightOffset();
                  this.tutorialPointer.posY = screenHeight - 2 - 50 + 9 + 10;
                  break;
               case 2:
                  this.tutorialPointer.posX = 100 - this.tutorialPointer.getLeftOffset();
                  this.tutorialPointer.posY = 30;
                  break;
               case 3:
               case 4:
               case 5: {
                  int h = TextRenderer.getLineHeight(2) + 4;
                  this.tutorialPointer.posX = 15 + maxLabelWidth();
                  this.tutorialPointer.posY = 60 + h * (position - 3) + h / 2;
                  break;
               }
               default:
                  break;
               }

               if(animation >= 0) {
                  this.tutorialPointer.visible = true;
                  this.tutorialPointer.setAnimation(animation);
               } else {
                  this.tutorialPointer.visible = false;
               }
               break;
            }
            case 5:
               // Command 5: disables the zone at the tile given by the next two operands.
               setCollisionFlag(script[script[0]++], script[script[0]++], false);
               break;
            case 6: {
               // Command 6: grants a card, shows it and counts a goal.
               byte cardId = (byte)script[script[0]++];
               playerBoard.addCard(cardId, true);
               showCardList(new byte[]{cardId}, 32);
               ++this.goalProgress;
               break;
            }
            case 7: {
               byte cardId = (byte)script[script[0]++];
               playerBoard.removeCard(cardId);
               break;
            }
            case 8: {
               // Command 8: shows or hides an overlay; ids 11 to 13 live in actors, all others in
               // mapObjects.
               short objectId = script[script[0]++];
               boolean visible = script[script[0]++] > 0;
               if(objectId != 11 && objectId != 12 && objectId != 13) {
                  setOverlayVisible(this.mapObjects, objectId, visible);
               } else {
                  setOverlayVisible(this.actors, objectId, visible);
               }
               break;
            }
            case 9: {
               // Command 9: marks a slot, counts a goal and opens the balance dialog.
               byte slot = (byte)script[script[0]++];
               playerBoard.markSlot(slot);
               ++this.goalProgress;
               // State 34 compares goalProgress with goalCount, so goalProgress is raised first.
               this.changeState(34);
               break;
            }
            case 10: {
               // Command 10: sets or clears tileFlags bits for a tile in range.
               short index = script[script[0]++];
               short mask = script[script[0]++];
               boolean enabled = script[script[0]++] > 0;
               if(index < this.spriteCount) {
                  if(enabled) {
                     tileFlags[index] |= mask;
                  } else {
                     tileFlags[index] &= ~mask;
                  }
               }
               break;
            }
            case 11:
               // Command 11: stores the balance script and a value, then starts the balance round.
               this.balanceScript = script[script[0]++];
               this.pendingY = script[script[0]++];
               this.changeState(30);
               break;
            case 12: {
               // Command 12: adds a stock item while the stock has fewer than 30.
               short unitId = script[script[0]++];
               if(this.stockCount < 30) {
                  this.listItems[this.stockCount++] = UnitInfo.findUnit(0, unitId);
               }
               break;
            }
            default:
               break;
            }

            if(this.fastForward) {
               script[1] = 0;
            }
         }

         if(this.fastForward && !stepped) {
            script[1] = 0;
         }
      }

   }

   private void setOverlayVisible(Actor[] actors, short objectId, boolean visible) {
      // Only the first actor with that userData changes; in the tutorial a shown overlay also
      // plays animation 1.
      for(int i = 0; i < actors.length; ++i) {
         if(actors[i].userData != objectId) {
            continue;
         }
         actors[i].visible = visible;
         if(visible && tutorialActive) {
            actors[i].setAnimation(1);
            return;
         }
         break;
      }

   }

   // collisionData cells are pairs of ints: the first packs x (bits 0-11), y (bits 12-23) and a script id (bits 24-31).
   private static void setCollisionFlag(int tileX, int tileY, boolean enabled) {
      int len = collisionData.length;

      for(int i = 0; i < len; i += 2) {
         int cell;
         // Entries starting with -1 are skipped; the matching zone's active bit 0x100000 is set or
         // cleared.
         if((cell = collisionData[i]) != -1 && ((cell & 4095) == tileX && (cell & 16773120) >> 12 == tileY)) {
            if(enabled) {
               collisionData[i + 1] |= 1048576;
               return;
            }
            collisionData[i + 1] &= -1048577;
            return;
         }
      }

   }

   /**
    * Tests the unit's tile against the active zones and applies the first match; returns that
    * zone's flags shifted down by 15, or 0.
    */
   public static final int checkCollision(Unit unit) {
      int unitTileX = unit.posX / 26;
      int unitTileY = unit.posY / 26;
      int len = collisionData.length;
      int t = 0;
      int flag = 0;

      while(t < len) {
         int cell;
         if((cell = collisionData[t++]) == -1) {
            ++t;
            continue;
         }
         // second word: height (bits 0-5), width (bits 6-11), trigger flags from bit 15
         int stat = collisionData[t++];
         int tileX = cell & 4095;
         int tileY = (cell & 16773120) >> 12;
         int scriptId = cell >> 24 & 255;
         int h = stat & 63;
         int w = (stat & 4032) >> 6;
         if(((flag = stat >> 15) & 32) == 0) {
            flag = 0;
            continue;
         }

         // A match needs a column above tileX and below tileX plus w, and a row from tileY to
         // below tileY plus h. Example: tileX 5 and w 3 match columns 6 and 7.
         if(scriptId < 0 || unitTileX <= tileX || unitTileY < tileY || unitTileX >= tileX + w || unitTileY >= tileY + h) {
            flag = 0;
            continue;
         }

         // Flag 1: the unit exits (counted, removed, enemy phase). Flag 2: counted only. Flag 4:
         // the goal is reached on the player turn or the battle lost on the enemy turn, and the
         // zone is disabled. Otherwise the zone's script runs with its tile.
         if((flag & 1) != 0) {
            flagBits |= 1 << unit.type;
            unit.regenerate();
            unit.remove();
            instance.changeState(17);
         } else if((flag & 2) != 0) {
            flagBits |= 1 << unit.type;
         } else if((flag & 4) != 0) {
            if(subState != 18) {
               flagBits = playerBoard.unitMask;
            } else {
               instance.endBattle(false);
            }
            setCollisionFlag(unitTileX, unitTileY, false);
         } else {
            startScript(scriptId, (short)tileX, (short)tileY);
         }
         break;
      }

      return flag;
   }

   public final void paintAt(int marginX, int marginY) {
      this.paintLayers(this.cameraX, this.cameraY, marginX, marginY);
   }

   /**
    * Rebuilds the draw cache from the objects, effects and units within half a view plus the
    * margin of the given centre, then sorts it.
    */
   public final void paintLayers(int centerX, int centerY, int marginX, int marginY) {
      Actor.resetCache();
      int cx = viewCenterX + marginX;
      int cy = viewCenterY + marginY;

      int i;
      for(i = 0; i < this.mapObjects.length; ++i) {
         this.mapObjects[i].cacheIfWithin(centerX, centerY, cx, cy);
      }

      for (i = 0; i < this.effects.length; ++i) {
         this.effects[i].cacheIfWithin(centerX, centerY, cx, cy);
      }

      playerBoard.cacheUnitsWithin(centerX, centerY, cx, cy);
      enemyGroup.cacheUnitsWithin(centerX, centerY, cx, cy);
      Actor.sortCacheFrom(0);

   }

	/**
	 * Runs one step of the turn of the computer-controlled unit (enemySprite).
	 * Each step picks the next one through setEnemyStep.
	 */
	private void updateEnemyTurn() {
		switch (enemyStep) {
		case 0:
			// Step 0 priority: melee, then a card (choosing one first if none), then a move, else
			// end.
			if (enemySprite.canMelee()) {
				setEnemyStep(4);
				break;
			}
			if (enemySprite.canUseCard() && !enemyCardDone) {
				if (enemySprite.currentMove == null) {
					setEnemyStep(1);
				} else {
					setEnemyStep(3);
				}
				break;
			}
			if (enemySprite.canMove()) {
				setEnemyStep(7);
			} else {
				enemySprite.regenerate();
				setEnemyStep(14);
			}
			break;

		case 1:
			// Tutorial steps 56 and 59 force card 12.
			if (tutorialActive && (tutorialStep == 56 || tutorialStep == 59)) {
				enemySprite.currentMove = UnitInfo.getUnit((byte) 12);
				advanceStage();
			} else {
				enemySprite.pickAttackCard();
			}
			setEnemyStep(3);
			break;

		case 2: {
			enemySprite.chaseTarget = playerBoard.nearestUnit(enemySprite);
			Actor partner;
			int distance = Unit.distance(enemySprite.gridX, enemySprite.gridY,
					(partner = enemySprite.chaseTarget).gridX, partner.gridY);
			enemySprite.pickCard(distance);
			setEnemyStep(3);
			break;
		}

		case 3:
			if (enemySprite.currentMove != null) {
				if (enemySprite.currentMove.isSummon()) {
					enemySprite.findReachable(enemySprite.currentMove.range,
							14);
					Unit.reachable.removeElementAt(0);
					// Summons land on a random reachable tile; with none, the unit moves or ends
					// its turn.
					if (Unit.reachable.size() > 0) {
						enemyMessageTimer = 20;
						PathNode node = (PathNode) Unit.reachable
								.elementAt(randomInt(Unit.reachable.size()));
						enemySprite.summonAt(Actor.gridToScreenX(
								node.gridX, node.gridY), Actor
								.gridToScreenY(node.gridX, node.gridY));
						setEnemyStep(14);
					} else if (enemySprite.canMove()) {
						enemyCardDone = true;
						setEnemyStep(7);
					} else {
						enemySprite.regenerate();
						setEnemyStep(14);
					}
				} else if (enemySprite.currentMove.targeted) {
					// Targeted cards attack when a target is in range; otherwise the unit moves,
					// or picks a card by distance once, right after steps 0 or 1.
					if (enemySprite.countAttackTargets() > 0) {
						setEnemyStep(6);
					} else if (enemySprite.canMove()) {
						setEnemyStep(7);
					} else if (previousEnemyStep == 0 || previousEnemyStep == 1) {
						setEnemyStep(2);
					} else {
						enemySprite.regenerate();
						setEnemyStep(14);
						if (tutorialActive
								&& (tutorialStep == 30 || tutorialStep == 36)) {
							advanceStage();
						}
					}
				} else {
					// Untargeted cards act at once.
					enemySprite.selectTarget(null);
					setEnemyStep(13);
				}
			} else {
				enemyCardDone = true;
				setEnemyStep(14);
			}
			break;

		case 4: {
			if (enemySprite.countMeleeTargets(4) > 0) {
				setEnemyStep(5);
			} else if (enemySprite.canMove()) {
				setEnemyStep(7);
			} else {
				enemySprite.regenerate();
				setEnemyStep(14);
				if (tutorialActive && tutorialStep == 8) {
					advanceStage();
				}
			}
			break;
		}
		case 5:
			// The first target listed is attacked.
			shownAlly = (Unit) Board.targets.elementAt(0);
			enemySprite.melee(shownAlly);
			setEnemyStep(14);
			break;

		case 6: {
			shownAlly = (Unit) Board.targets.elementAt(0);
			int distance = Unit.distance(enemySprite.gridX, enemySprite.gridY,
					shownAlly.gridX, shownAlly.gridY);
			// With range to spare the unit moves first 30 percent of the time; cards that apply an
			// effect look for a target without one.
			if (enemySprite.currentMove.range > distance
					&& randomInt(100) < 30 && enemySprite.canMove()) {
				setEnemyStep(7);
			} else if (shownAlly.hasEffect() && enemySprite.currentMove.appliesEffect()) {
				if (Board.targets.size() > 1) {
					int index = 0;

					Unit other;
					// Retargets the first Board.targets unit without an effect. If all have one, the
					// unit skips the attack.
					while (true) {
						if (index >= Board.targets.size()) {
							break;
						}

						if (!(other = (Unit) Board.targets.elementAt(index))
								.hasEffect()) {
							enemySprite.selectTarget(other);
							setEnemyStep(13);
							return;
						}

						++index;
					}
				}
				enemyCardDone = true;
				if (!enemySprite.canMove()) {
					enemySprite.regenerate();
				}

				setEnemyStep(14);
			} else {
				enemySprite.selectTarget(shownAlly);
				setEnemyStep(13);
			}
			break;
		}
		case 7:
			enemySprite.findReachable(enemySprite.moveRange(), 14);
			// Movement plan by the unit's state: 1 and 2 along an axis, 6 along route nodes, 7
			// scripted in the tutorial, the rest toward the player.
			switch (enemySprite.state) {
			case 1:
			case 2:
				moveTarget = findMoveForAxis(enemySprite.gridX,
						enemySprite.gridY, enemySprite.state == 1, false);
				setEnemyStep(11);
				break;

			default:
				setEnemyStep(8);
				break;

			case 6:
				setEnemyStep(10);
				break;

			case 7:
				if (tutorialActive) {
					if (tutorialStep == 8) {
						moveTarget = new PathNode(18, 25, 0, null);
						setEnemyStep(11);
					} else if (tutorialStep == 20) {
						moveTarget = new PathNode(18, 21, 0, null);
						setEnemyStep(11);
						enemySprite.state = 4;
					}
				} else {
					// Leaves enemyStep at 7, so the next call takes the default branch to step 8
					// with the new state.
					enemySprite.state = 4;
				}
			}
			break;

		case 8:
			// The chaseTarget is refreshed when missing and otherwise every third pass, as
			// retargetCountdown counts down from 3.
			if (enemySprite.chaseTarget == null || --enemySprite.retargetCountdown == 0) {
				enemySprite.retargetCountdown = 3;
				enemySprite.chaseTarget = playerBoard.nearestUnit(enemySprite);
			}
			Actor partner;
			int partnerDistance = Unit.distance(enemySprite.gridX, enemySprite.gridY,
					(partner = enemySprite.chaseTarget).gridX, partner.gridY);
			// Targets far away use route nodes when links exist; near ones use direct movement.
			if (partnerDistance >= enemySprite.moveRange() + 3 && Effect.linkCount != 0) {
				setEnemyStep(10);
			} else {
				setEnemyStep(9);
			}
			break;

		case 9:
			if (enemySprite.canMove()) {
				Actor goal;
				int goalDistance = Unit.distance(enemySprite.gridX, enemySprite.gridY,
						(goal = enemySprite.chaseTarget).gridX, goal.gridY);
				int offset = 0;
				int range = enemySprite.currentMove != null ? enemySprite.currentMove.range
						: enemySprite.meleeRange;
				// State 4 moves right up to the target; state 5 moves away along any axis.
				if (enemySprite.state == 4) {
					range = 0;
				} else {
					if (enemySprite.state == 5) {
						moveTarget = findMoveForAxis(goal.gridX, goal.gridY, true, true);
						setEnemyStep(11);
						break;
					}

					// Out of range, 80 percent move to one less than range; in range, 20 percent
					// step closer; otherwise the unit stays, unless it was hit recently and cannot
					// use a card.
					if (range > 0 && range < goalDistance && randomInt(100) < 80) {
						range = range - 1;
					} else if (range > goalDistance && randomInt(100) < 20) {
						range = range - 1;
					} else {
						if (enemySprite.canUseCard() || !enemySprite.wasHitRecently() || randomInt(100) >= 20) {
							enemySprite.regenerate();
							setEnemyStep(14);
							break;
						}

						// In the remaining 20% case the unit moves up to twice moveRange()
						// away.
						range = enemySprite.moveRange() * 2;
					}
				}

				moveTarget = findNearestMove(goal.gridX, goal.gridY, range);
				if (moveTarget != null) {
					setEnemyStep(11);
				} else {
					enemySprite.regenerate();
					setEnemyStep(14);
				}
			} else {
				enemySprite.regenerate();
				setEnemyStep(14);
			}
			break;

		case 10:
			Effect destination;
			if (enemySprite.state == 6) {
				// On reaching the tile stored in Effect.table[enemySprite.mode], state 6 turns into state 3.
				if ((destination = Effect.table[enemySprite.goalWaypoint]).gridX == enemySprite.gridX
						&& destination.gridY == enemySprite.gridY) {
					enemySprite.state = 3;
				}
			} else {
				Actor followed;
				destination = Effect.findNearest(
						(followed = enemySprite.chaseTarget).posX, followed.posY);
			}
			Effect current;
			if (enemySprite.waypoint != null) {
				current = enemySprite.waypoint;
			} else {
				current = Effect.findNearest(enemySprite.posX,
						enemySprite.posY);
			}

			// Next node on the route from the current node, or a better one from findBestRoute;
			// then the reachable tile nearest that node.
			byte[] route;
			if ((route = Effect.findRoute(current.tableIndex, destination.tableIndex)) != null
					&& route.length > 1) {
				Effect better = null;
				if (enemySprite.state != 6) {
					better = findBestRoute(route, enemySprite);
				}

				if (better != null) {
					enemySprite.waypoint = better;
					current = better;
				} else {
					enemySprite.waypoint = Effect.table[route[1]];
				}
			} else {
				enemySprite.waypoint = null;
			}

			moveTarget = findNearestMove(current.gridX, current.gridY, -1);
			setEnemyStep(11);
			break;

		case 11:
			// Moves only when the path is longer than one tile.
			if (enemySprite.pathToTile(moveTarget.gridX, moveTarget.gridY) > 1) {
				setEnemyStep(12);
			} else {
				enemySprite.regenerate();
				setEnemyStep(14);
			}
			break;

		case 12:
			if (timedLevel
					&& !Actor.hasCachedAt(enemySprite.gridX, enemySprite.gridY, 8)) {
				enemySprite.update();
			}

			// When the move ends, goal 3 zones are checked.
			if (enemySprite.moveStep()) {
				if (goalType == 3) {
					checkCollision(enemySprite);
				}

				setEnemyStep(14);
			}
			break;

		case 13:
			enemySprite.updateIdle();
			if (enemySprite.isIdle()) {
				enemyMessageTimer = 0;
				enemySprite.currentMove = null;
				setEnemyStep(14);
			}
			break;

		case 14:
			if (enemySprite.hasActionsLeft()) {
				setEnemyStep(0);
			} else {
				enemyMessageTimer = 0;
				enemySprite.regenerate();
				nextState = 3;
				changeState(24);
			}
		}

	}

	private final void setEnemyStep(int step) {
		previousEnemyStep = enemyStep;
		// Step 13 keeps the card message up for 60 frames.
		if ((enemyStep = step) == 13) {
			enemyMessageTimer = 60;
		}

	}

	/**
	 * Picks the nearest reachable cell that is farther than minDist from (x, y)
	 * and not the unit's own cell; falls back to a random reachable cell.
	 */
	private final PathNode findNearestMove(int x, int y, int minDist) {
		int closestDist = Integer.MAX_VALUE;
		PathNode bestMove = null;

		for (int i = 0; i < Unit.reachable.size(); ++i) {
			int dist;
			if ((dist = Unit.distance(x, y,
					((PathNode) Unit.reachable.elementAt(i)).gridX,
					((PathNode) Unit.reachable.elementAt(i)).gridY)) > minDist
					&& dist < closestDist
					&& (((PathNode) Unit.reachable.elementAt(i)).gridX != enemySprite.gridX || ((PathNode) Unit.reachable
							.elementAt(i)).gridY != enemySprite.gridY)) {
				closestDist = dist;
				bestMove = (PathNode) Unit.reachable.elementAt(i);
			}
		}

		// The fallback picks a random reachable entry other than the last; with one entry or none
		// it gives null.
		if (bestMove == null && Unit.reachable.size() > 1) {
			bestMove = (PathNode) Unit.reachable.elementAt(randomInt(Unit.reachable.size() - 1));
		}

		return bestMove;
	}

	/**
	 * Scores each tile of the route against the reachable cells, preferring
	 * tiles close to a reachable cell and favoring ones later in the route.
	 */
	private static final Effect findBestRoute(byte[] route, Unit unit) {
		// Scores each route node by its distance to a reachable tile minus 1.5 per route position,
		// in integers; ties go to the later node. Example: node 4 at distance 8 scores 2.
		Effect bestTile = null;
		int bestDist = Integer.MAX_VALUE;

		int bestIndex = 0;
		int i = 0;

		while (true) {
			if (i >= Unit.reachable.size()) {
				return bestTile;
			}

			for (int j = 0; j < route.length; ++j) {
				Effect effect;
				int dist;
				if ((dist = Unit.distance((effect = Effect.table[route[j]]).gridX, effect.gridY,
						((PathNode) Unit.reachable.elementAt(i)).gridX,
						((PathNode) Unit.reachable.elementAt(i)).gridY) - j * 3 / 2) < bestDist
						|| dist == bestDist && j > bestIndex) {
					bestTile = effect;
					bestDist = dist;
					bestIndex = j;
				}
			}

			++i;
		}
	}

	/**
	 * Farthest reachable tile in the same column (sameColumn), the same row, or anywhere
	 * (anyCell); null when none is farther than 0.
	 */
	private final PathNode findMoveForAxis(int x, int y, boolean sameColumn,
			boolean anyCell) {
		int bestDist = 0;
		PathNode bestMove = null;

		for (int i = 0; i < Unit.reachable.size(); ++i) {
			if (anyCell
					|| (sameColumn && x == ((PathNode) Unit.reachable.elementAt(i)).gridX)
					|| (!sameColumn && y == ((PathNode) Unit.reachable.elementAt(i)).gridY)) {
				int dist;
				if ((dist = Unit.distance(x, y,
						((PathNode) Unit.reachable.elementAt(i)).gridX,
						((PathNode) Unit.reachable.elementAt(i)).gridY)) > bestDist) {
					bestDist = dist;
					bestMove = (PathNode) Unit.reachable.elementAt(i);
				}
			}
		}

		return bestMove;
	}

	/**
	 * 0 to bound minus 1; bound must be positive.
	 */
	public static final int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	public static final void initParticles() {
		// x in bits 0 to 11, y from bit 12, and r starts at 0.
		for (int i = 0; i < 300; ++i) {
			int px = randomInt(screenWidth);
			int py = randomInt(screenHeight);
			particles[i] = (px | py << 12);
		}
	}

	/**
	 * Each particle packs x (bits 0-11), y (bits 12-23) and a random value
	 * (bits 24-30) into one int.
	 */
	public static final void drawParticles(Graphics g, int width, int height,
			int length) {
		g.setColor(11184895);

		for (int i = 0; i < 300; i++) {
			int p = particles[i];

			int x = p & 0xFFF;
			int r = (p & 0x7F000000) >> 24;
			int y = (p & 0xFFF000) >> 12;
			// Each frame a drop moves 2 left and 8 down, with x wrapping; past height minus twice
			// r it splashes and restarts at the top with a new r.
			x -= 2;
			y += 8;

			if (x < 0 || x > width) {
				x = (x + width) % width;
			}

			if (y > height - 2 * r) {
				r = random.nextInt() & 0x7F;

				g.setColor(13684960);
				g.fillRect(x, y, 2, 2);
				g.setColor(11184895);
				y = 0;
			} else {
				g.drawLine(x - 1, y, x, y - length);
			}

			particles[i] = (x | y << 12 | r << 24);
		}
	}

	/**
	 * Advances the demo step and starts the script that belongs to it.
	 */
	private void advanceStage() {
		// Step to script id: listed steps up to 25 use their own id, odd steps 29 to 41 use id
		// minus 27, 46 and 49 id minus 44, 57 script 1, 61 the team script; 43 and 50 end the
		// tutorial. Example: step 30 runs script 3.
		switch (++tutorialStep) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
		case 12:
		case 13:
		case 14:
		case 16:
		case 18:
		case 19:
		case 21:
		case 22:
		case 25:
			startScript(tutorialStep, (short) 0, (short) 0);
			break;

		case 29:
		case 30:
		case 31:
		case 33:
		case 35:
		case 37:
		case 39:
		case 41:
			startScript(tutorialStep - 27, (short) 0, (short) 0);
			break;

		case 43:
		case 50:
			tutorialActive = false;
			break;

		case 46:
		case 49:
			startScript(tutorialStep - 44, (short) 0, (short) 0);
			break;

		case 57:
			startScript(tutorialStep - 56, (short) 0, (short) 0);
			break;

		case 61:
			startScript(teamScript, (short) 0, (short) 0);
		}

	}

	/**
	 * Checks the actionRow required by the current demo step.
	 * Resets checkFails and returns false when it does not match.
	 */
	private boolean checkStageConditions() {
		// Required rows: steps 3, 20, 23 and 29 move (1); 6, 24, 30, 35 and 36 skip (2); 13, 33,
		// 34 and 40 card (0). A wrong row discards the key.
		switch (tutorialStep) {
		case 3:
		case 20:
		case 23:
		case 29:
			if (actionRow != 1) {
				inputFlags = 0;
				return false;
			} else {
				// Movement steps show the overlay that marks the target tile.
				if (tutorialStep == 29) {
					setOverlayVisible(actors, (short) 11, true);
				} else if (tutorialStep == 20) {
					setOverlayVisible(actors, (short) 12, true);
				} else if (tutorialStep == 23) {
					setOverlayVisible(actors, (short) 13, true);
				}

				return true;
			}
		case 6:
		case 24:
		case 30:
		case 35:
		case 36:
			if (actionRow != 2) {
				inputFlags = 0;
				return false;
			} else {
				tutorialPointer.visible = false;
				return true;
			}
		case 13:
		case 33:
		case 34:
		case 40:
			if (actionRow != 0) {
				inputFlags = 0;
				return false;
			}
		default:
			return true;
		}
	}

	/**
	 * Demo-mode restrictions used by certain steps.
	 */
	public static final boolean isCardAllowed(byte kind) {
		boolean allowed;
		if (tutorialActive) {
			if (tutorialStep == 34 && kind == 7
					|| tutorialStep == 40 && kind == 0) {
				allowed = false;
			} else {
				allowed = true;
			}
		} else {
			allowed = true;
		}

		return allowed;
	}

	/**
	 * Blacks out the screen around a frame centered on the focused unit.
	 */
	private void drawFocusFrame(int offsetX, int offsetY) {
		graphics.setColor(0);
		// The frame is 230x170 and centered on the focused unit plus the offset, so the corner is
		// 115 left and 85 up.
		int left = focus.posX + offsetX - 115;
		int top = focus.posY + offsetY - 85;
		graphics.fillRect(0, 0, screenWidth, top);
		graphics.fillRect(0, top + 170, screenWidth, screenHeight - top
				- 170);
		graphics.fillRect(0, top, left, 170);
		graphics.fillRect(left + 230, top, screenWidth - left - 230, 170);
		GMIDlet.drawStoredImage(50, left, top, Graphics.TOP | Graphics.LEFT);
		GMIDlet.drawStoredImageRegion(50, left, top + 170 - 77, 0, 0, 115, 77,
				Sprite.TRANS_MIRROR_ROT180);
		GMIDlet.drawStoredImageRegion(50, left + 230 - 115, top + 170 - 77, 0,
				0, 115, 77, Sprite.TRANS_ROT180);
		GMIDlet.drawStoredImageRegion(50, left + 230 - 115, top, 0, 0, 115, 77,
				Sprite.TRANS_MIRROR);
	}

	/**
	 * Switches the cursor animation depending on the unit under it.
	 */
	private void updateCursorAnimation() {
		Unit unit;
		if ((unit = playerBoard.selectUnitAt(cursor)) != null
				&& unit.hasActionsLeft()) {
			cursor.setAnimation(2);
		} else {
			cursor.setAnimation(1);
		}

	}

	/**
	 * Initializes the 15-puzzle mini-game.
	 */
	private void initPuzzle() {
		// Campaign mode loads the cards and shows the intro for bonus 0; other modes pick a random
		// image.
		controller.addProgress(20);
		if (GameScreen.campaignMode) {
			if (bonusIndex == 0) {
				showMessage(GameScreen.getText(5, 36), -1);
			}

			loadTradeState();
		}
		controller.addProgress(20);
		if (!GameScreen.campaignMode) {
			bonusIndex = randomInt(4);
		}

		GMIDlet.images[7] = gameMidlet.loadImage("mg15_" + bonusIndex);
		tiles = new short[16];
		controller.addProgress(20);
		this.resetTiles();
		controller.addProgress(20);

		// Scrambles with 200 random legal slides from the solved board, so the result stays
		// solvable.
		int col = 3;
		int row = 3;

		for (int step = 0; step < 200; ++step) {
			switch (randomInt(4)) {
			case 0:
				col = col > 0 ? col - 1 : 0;
				break;
			case 1:
				col = col < 3 ? col + 1 : 3;
				break;
			case 2:
				row = row > 0 ? row - 1 : 0;
				break;
			case 3:
				row = row < 3 ? row + 1 : 3;
			}

			this.swapNeighbors(col, row);
		}

		controller.addProgress(20);
		cursorCol = 0;
		cursorRow = 0;
	}

	private void swapNeighbors(int col, int row) {
		// Slides the tile at (col, row) into an adjacent blank; only one neighbour can be blank,
		// so at most one swap happens.
		if (col > 0 && tiles[row * 4 + (col - 1)] == -1) {
			this.swapTiles(row * 4 + (col - 1), row * 4 + col);
		}

		if (col < 3 && tiles[row * 4 + (col + 1)] == -1) {
			this.swapTiles(row * 4 + (col + 1), row * 4 + col);
		}

		if (row > 0 && tiles[(row - 1) * 4 + col] == -1) {
			this.swapTiles(row * 4 + col, (row - 1) * 4 + col);
		}

		if (row < 3 && tiles[(row + 1) * 4 + col] == -1) {
			this.swapTiles((row + 1) * 4 + col, row * 4 + col);
		}

	}

	public final void resetTiles() {
		for (short index = 0; index < 16; ++index) {
			// Solved order: tile i at cell i, blank at 15.
			tiles[index] = index;
		}

		tiles[15] = -1;
	}

	private void swapTiles(int first, int second) {
		short tmp = tiles[first];
		tiles[first] = tiles[second];
		tiles[second] = tmp;
	}

	private void drawPuzzle() {
		controller.scrollPattern();
		int left = (screenWidth - GMIDlet.getImageWidth(7)) / 2;
		int top = (screenHeight - GMIDlet.getImageHeight(7)) / 2;
		if (!won) {
			graphics.setColor(16711680);
			// Red backing for 4 cells of 50 pixels plus a border; each tile shows its image cell
			// and number.
			graphics.fillRect(left - 2, top - 2, 51 * 4, 51 * 4);

			for (int cell = 0; cell < 16; ++cell) {
				if (tiles[cell] != -1) {
					int imageCol = tiles[cell] % 4;
					int imageRow = tiles[cell] / 4;
					int cellX = left + cell % 4 * 50;
					int cellY = top + cell / 4 * 50;
					GMIDlet.drawStoredImageCell(7, cellX, cellY, 4, 4, imageCol, imageRow);
					GMIDlet.drawNumber(GMIDlet.images[29], tiles[cell] + 1, cellX + 10, cellY + 5, 0, 11, false);
				}
			}

			graphics.setColor(65280);
			graphics.drawRect(left + cursorCol * 50, top + cursorRow * 50, 50, 50);
		} else {
			// Solved: the whole image.
			GMIDlet.drawStoredImage(7, left, top, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Slides the cursor tile into a blank to the left, right, above or below, first match only,
	 * then checks for a win.
	 */
	private void moveEmpty() {
		if (!this.moveTile(cursorCol - 1, cursorRow)
				&& !this.moveTile(cursorCol + 1, cursorRow)
				&& !this.moveTile(cursorCol, cursorRow - 1)) {
			this.moveTile(cursorCol, cursorRow + 1);
		}

		this.checkSolved();
	}

	public final void checkSolved() {
		boolean solved = true;

		// Tiles 0 to 14 in place leave the blank at 15.
		for (int i = 0; i < 15; ++i) {
			if (tiles[i] != i) {
				solved = false;
				break;
			}
		}

		// won makes the solved message appear only once.
		if (solved && !won) {
			won = true;
			this.showMessage(GameScreen.getText(3, 8), -1);
		}

	}

	/**
	 * Swaps the cursor cell with (col, row) when that cell is the blank.
	 */
	private boolean moveTile(int col, int row) {
		if (col >= 0 && col < 4 && row >= 0 && row < 4
				&& tiles[col + row * 4] == -1) {
			this.swapTiles(cursorCol + cursorRow * 4, col + row * 4);
			return true;
		} else {
			return false;
		}
	}

    /**
     * The cursor wraps. Fire slides a tile, or after solving gives a reward card or finishes; the
     * right soft key gives up in campaign mode.
     */
    private void handlePuzzleInput() {
        if ((this.inputFlags & 8) != 0) {
            this.cursorCol--;
            if (this.cursorCol < 0) {
                this.cursorCol = 3;
            }
        } else if ((this.inputFlags & 4) != 0) {
            this.cursorCol++;
            if (this.cursorCol >= 4) {
                this.cursorCol = 0;
            }
        } else if ((this.inputFlags & 1) != 0) {
            this.cursorRow--;
            if (this.cursorRow < 0) {
                this.cursorRow = 3;
            }
        } else if ((this.inputFlags & 2) != 0) {
            this.cursorRow++;
            if (this.cursorRow >= 4) {
                this.cursorRow = 0;
            }
        } else if ((this.inputFlags & 16) != 0) {
            if (!this.won) {
                this.moveEmpty();
            } else if (GameScreen.campaignMode) {
                this.panelHeight = screenHeight - 20;
                // Looks up with 2 when bonusIndex is above 2, otherwise 1; the card is added to
                // playerBoard and shown in state 32.
                byte unitId = UnitInfo.findUnit(0, bonusIndex > 2 ? 2 : 1).typeId;
                playerBoard.addCard(unitId, true);
                this.showCardList(new byte[]{unitId}, 32);
            } else {
                this.setActionReady();
            }
        } else if ((this.inputFlags & 32) != 0 && GameScreen.campaignMode && !this.won) {
            this.setActionReady();
        }
    }

    /**
     * Marker at the centre, counters cleared, drift constants set.
     */
    private void resetBalanceBar() {
        // markerPos holds the marker position in 1/64 pixels, so shifting by 6 starts it at viewCenterX.
        this.markerPos = viewCenterX << 6;
        this.framesSinceKey = 0;
        this.balanceFrames = 0;
        this.driftStep = 93;
        this.driftDivisor = 85;
        this.balanceTarget.setAnimation(1);
        this.balanceTarget.update();
    }

    private void drawBalanceBar() {
        int middleY = screenHeight / 2;
        int markerX = this.markerPos >> 6;
        this.controller.scrollPattern();
        // The bar counts down 100 frames; after that the effect replaces the marker.
        if (this.balanceFrames < 100) {
            graphics.setColor(0);
            graphics.fillRect(viewCenterX - 100, middleY + 25, 200, 20);
            Unit.drawMiniBar(48, viewCenterX + 50, middleY + 50, Graphics.TOP | Graphics.RIGHT, 100 - this.balanceFrames, 100);
        }
        if (this.balanceFrames < 100) {
            this.balanceMarker.drawFrame(markerX, middleY + 34);
        } else {
            Unit.deathEffect.drawFrame(viewCenterX, middleY);
        }
        this.balanceTarget.drawFrame(viewCenterX, middleY);
    }

    private void updateBalanceBar() {
        int roll = randomInt(4);
        this.markerSpeed += this.markerAccel;
        this.markerPos += this.markerSpeed;
        // Each key press resets markerSpeed, so drift is skipped on the first frame after a press and
        // afterwards pushes speed further in its current direction.
        if (this.framesSinceKey++ > 0) {
            int drift = this.driftStep * ((roll & 4) != 0 ? this.balanceFrames / this.driftDivisor : 1);
            if (this.markerSpeed > 0) {
                this.markerSpeed += drift;
            } else {
                this.markerSpeed -= drift;
            }
        }
        // Speed is capped at ±210, about 3.3 pixels per frame.
        if (this.markerSpeed > 210) {
            this.markerSpeed = 210;
        }
        if (this.markerSpeed < -210) {
            this.markerSpeed = -210;
        }
        this.balanceFrames++;
        // At frame 100 on target the round is won with an effect; off target it is lost (31).
        // Leaving the bar, ±100 from the centre, loses at once.
        if (this.balanceFrames == 100) {
            if (this.isOnTarget()) {
                this.balanceTarget.setAnimation(2);
                Unit.deathEffect.posX = 0;
                Unit.deathEffect.posY = 0;
                Unit.deathEffect.visible = true;
                Unit.deathEffect.setAnimation(0);
            } else {
                this.changeState(31);
            }
        } else if (this.balanceFrames < 100) {
            if (this.isOnTarget()) {
                // Animations swap as the marker enters or leaves the target window.
                if (this.balanceMarker.animIndex == 1) {
                    this.balanceMarker.setAnimation(0);
                    this.balanceTarget.setAnimation(1);
                }
            } else if (this.balanceMarker.animIndex == 0) {
                this.balanceMarker.setAnimation(1);
                this.balanceTarget.setAnimation(0);
            }
            int markerX = this.markerPos >> 6;
            if (markerX < viewCenterX - 100 || markerX > viewCenterX + 100) {
                this.changeState(31);
            }
        }
        this.balanceMarker.update();
        this.balanceTarget.update();
        Unit.deathEffect.update();
    }

    private boolean isOnTarget() {
        int markerX = this.markerPos >> 6;
        // An inclusive 67-pixel window around viewCenterX.
        return markerX >= viewCenterX - 33 && markerX <= viewCenterX + 33;
    }

    /**
     * A press pushes acceleration against the marker, harder at speed: 1 plus speed over 8.
     * Reversing direction snaps speed to ±55. Example: speed 80, accel 0, left: accel -11, speed
     * 69.
     */
    private void handleBalanceBarInput() {
        if ((this.inputFlags & 8) != 0) {
            int previous = this.markerAccel;
            this.markerAccel -= 1 + Math.abs(this.markerSpeed) / 8;
            if (previous > 0 && this.markerSpeed <= 0) {
                this.markerAccel = 0;
                this.markerSpeed = -55;
            } else {
                this.markerSpeed += this.markerAccel;
            }
            this.framesSinceKey = 0;
        } else if ((this.inputFlags & 4) != 0) {
            int previous = this.markerAccel;
            this.markerAccel += 1 + Math.abs(this.markerSpeed) / 8;
            if (previous < 0 && this.markerSpeed >= 0) {
                this.markerAccel = 0;
                this.markerSpeed = 55;
            } else {
                this.markerSpeed += this.markerAccel;
            }
            this.framesSinceKey = 0;
        }
    }

    /**
     * freeMode: the enemy side gets the player's cards.
     */
    private void copyCardsToEnemy() {
        enemyGroup.setCards(playerBoard.getCards());
        playerBoard.rebuildDeck();
        enemyGroup.rebuildDeck();
    }

    /**
     * Exchanges the boards so the side to move is playerBoard.
     */
    private void swapSides() {
        this.swapScene = playerBoard;
        playerBoard = enemyGroup;
        enemyGroup = this.swapScene;
        playerBoard.setSide(false);
        enemyGroup.setSide(true);
    }

    private final void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // loadState reads these in the same order: hintsDone, stockCount as a short, one type
            // id per stock entry, screenDone, teamScriptShown, then the cards.
            stream.writeBoolean(this.hintsDone);
            // A missing stock is filled with the seven defaults first.
            if (this.listItems == null) {
                this.initTradeStock();
            }
            stream.writeShort(this.stockCount);
            for (int j = 0; j < this.stockCount; j++) {
                stream.writeByte(this.listItems[j].typeId);
            }
            stream.writeBoolean(this.screenDone);
            stream.writeBoolean(this.teamScriptShown);
            playerBoard.saveCards(stream);
            bytes.close();
            stream.close();
            GameScreen.currentData = bytes.toByteArray();
            // The cards-only copy is refreshed while not finished and Canvas2.currentLevelIndex has
            // reached cachedLevel, or always at the last level.
            if ((!GameScreen.finished && GameScreen.cachedLevel <= Canvas2.currentLevelIndex) || Canvas2.currentLevelIndex == GameScreen.levelCount - 1) {
                GameScreen.cachedLevel = Canvas2.currentLevelIndex;
                bytes = new ByteArrayOutputStream();
                stream = new DataOutputStream(bytes);
                playerBoard.saveCards(stream);
                bytes.close();
                stream.close();
                GameScreen.cachedData = bytes.toByteArray();
            }
            // A completed game keeps currentData as savedData and, in campaign mode, drops the
            // mid-game snapshot. Otherwise both boards, counters and cursor go into pendingData.
            if (this.screenDone) {
                GameScreen.savedData = GameScreen.currentData;
                if (GameScreen.campaignMode) {
                    GameScreen.pendingData = null;
                }
            } else {
                bytes = new ByteArrayOutputStream();
                stream = new DataOutputStream(bytes);
                playerBoard.saveState(stream);
                enemyGroup.saveState(stream);
                stream.writeInt(this.turnCount);
                for (int j = 0; j < collisionData.length; j++) {
                    stream.writeInt(collisionData[j]);
                }
                stream.writeInt(Engine.cursor.posX);
                stream.writeInt(Engine.cursor.posY);
                bytes.close();
                stream.close();
                GameScreen.pendingData = bytes.toByteArray();
            }
        } catch (Exception ex) {
        }
    }

    private final void loadState() throws IOException {
        this.hasPendingSave = false;
        // Outside campaign mode, cached cards take priority, and the deck and flags are not
        // restored.
        if (!GameScreen.campaignMode && GameScreen.cachedData != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameScreen.cachedData));
            playerBoard.loadCards(stream, true);
            stream.close();
            return;
        }
        if (GameScreen.currentData != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(GameScreen.currentData));
            this.hintsDone = stream.readBoolean();
            this.stockCount = stream.readShort();
            if (this.listItems == null) {
                // Fixed at 30 entries; a stored stockCount above 30 makes the loop throw.
                this.listItems = new UnitInfo[30];
            }
            for (int j = 0; j < this.stockCount; j++) {
                this.listItems[j] = UnitInfo.getUnit(stream.readByte());
            }
            boolean wasCompleted = stream.readBoolean();
            this.hasPendingSave = !wasCompleted;
            if (!GameScreen.stageCleared) {
                playerBoard.deck.removeAllElements();
            }
            this.teamScriptShown = stream.readBoolean();
            playerBoard.loadCards(stream, true);
            stream.close();
            if (GameScreen.campaignMode && !wasCompleted) {
                // An unfinished game in campaign mode needs pendingData here, read in the order
                // saveState wrote it.
                stream = new DataInputStream(new ByteArrayInputStream(GameScreen.pendingData));
                playerBoard.loadState(stream);
                enemyGroup.loadState(stream);
                this.turnCount = stream.readInt();
                int i = 0;
                while (i < collisionData.length) {
                    collisionData[i] = stream.readInt();
                    ++i;
                }
                Engine.cursor.posX = stream.readInt();
                Engine.cursor.posY = stream.readInt();
                Engine.pendingScript = -1;
                stream.close();
            }
            return;
        }
        // With no saved data, a game outside campaign mode starts with card 7.
        if (!GameScreen.campaignMode) {
            playerBoard.addCard((byte) 7, true);
        }
    }

    // RC4 key schedule
    private void initCipher(final byte[] key) {
        // Identity permutation, then key mixing with signed bytes masked by 0xFF; the indexes
        // reset so crypt starts a fresh keystream.
        for (int i = 0; i < 256; ++i) {
            this.rc4State[i] = (byte) i;
        }
        int n = 0;
        for (int j = 0; j < 256; ++j) {
            n = (n + this.rc4State[j] + key[j % key.length]) & 0xFF;
            final byte b = this.rc4State[j];
            this.rc4State[j] = this.rc4State[n];
            this.rc4State[n] = b;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Seeded with 147; from the last byte to the first it multiplies by 147 and XORs the byte.
     * Example: 'A' gives 147 × 147 ^ 65 = 21544.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Real time only after the startup stage; 0 before it.
     */
    public static long getTime() {
        if (debugLevel >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Null before the startup stage; with a class it uses that class's resource lookup, otherwise
     * a leading '/' is added.
     */
    public static InputStream getResource(final Class type, String name) {
        if (debugLevel >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Each character becomes (c − 1) XOR its index.
     */
    private String decodeString(final String text) {
        final char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int counter = (char) 0;
        for (int j = 0; j < chars.length; ++j) {
            chars[j] = (char) (chars[j] - 1 ^ counter++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to input
    private void crypt(final byte[] input, int inputOffset, final byte[] output, final int outputOffset, final int length) {
        // RC4 output that continues the keystream from the saved indexes.
        int i = this.rc4I;
        int j = this.rc4J;
        for (int n = 0; n < length; ++n) {
            i = i + 1 & 0xFF;
            j = j + this.rc4State[i] & 0xFF;

            byte swap = this.rc4State[i];
            this.rc4State[i] = this.rc4State[j];
            this.rc4State[j] = swap;
            output[outputOffset + n] = (byte) (input[inputOffset + n] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xFF]);
        }

        this.rc4I = i;
        this.rc4J = j;
    }

    // SHA-1 initial state
    private final void resetDigest() {
        // SHA-1 initial values; cachedNow is set twice, and the second value is the one used.
        this.shaH0 = 0x67452301;
        this.shaH1 = -271733879;
        this.shaH2 = -1732584194;
        this.lastSleepMs = 0x10325476;
        this.cachedNow = 0;
        this.shaByteCount = 0L;
        this.shaBufferLen = 0;
        this.cachedNow = -1009589776;
        this.shaBuffer = new byte[64];
        this.shaWords = new int[80];
    }

    /**
     * Writes a big-endian int into four bytes.
     */
    private static void putInt(final byte[] out, int offset, final int value) {
        out[offset++] = (byte) (value >>> 24);
        out[offset++] = (byte) (value >>> 16);
        out[offset++] = (byte) (value >>> 8);
        out[offset++] = (byte) value;
    }

    /**
     * SHA-1 compression: 16 words read big-endian, expanded to 80, then four rounds of 20.
     */
    private void processBlock(final byte[] data, int offset) {
        final int[] w = this.shaWords;
        for (int j = 0; j < 16; ++j) {
            w[j] = (data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF));
            offset += 4;
        }
        for (int k = 16; k < 80; ++k) {
            final int mixed = w[k - 3] ^ w[k - 8] ^ w[k - 14] ^ w[k - 16];
            w[k] = (mixed << 1 | mixed >>> 31);
        }
        int a = this.shaH0;
        int b = this.shaH1;
        int c = this.shaH2;
        int d = this.lastSleepMs;
        int e = this.cachedNow;
        int n = 0;
        while (n < 20) {
            final int temp = (a << 5 | a >>> 27) + (d ^ (b & (c ^ d))) + e + w[n] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        while (n < 40) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[n] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        while (n < 60) {
            final int temp = (a << 5 | a >>> 27) + ((b & c) | (d & (b | c))) + e + w[n] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        while (n < 80) {
            final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[n] + 0xCA62C1D6;
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
            ++n;
        }
        this.shaH0 += a;
        this.shaH1 += b;
        this.shaH2 += c;
        this.lastSleepMs += d;
        this.cachedNow += e;
        this.shaByteCount += 512L;
    }

    private final void finishDigest(final byte[] out, final int offset) {
        final byte[] buffer = this.shaBuffer;
        if (null != buffer) {
            // Padding: 0x80, zeros up to byte 56, then the 64-bit bit length. More than 55 bytes
            // buffered needs an extra block. Example: 23 bytes fit in one block.
            long totalBits = this.shaByteCount + (this.shaBufferLen << 3);
            int position = this.shaBufferLen;
            final int next = position + 1;
            buffer[position] = -128;
            if (next > 56) {
                for (int j = next; j < 64; ++j) {
                    buffer[j] = 0;
                }
                this.processBlock(buffer, 0);
                for (int k = 0; k < 56; ++k) {
                    buffer[k] = 0;
                }
            }
            else {
                for (int l = next; l < 56; ++l) {
                    buffer[l] = 0;
                }
            }
            putInt(buffer, 56, (int) (totalBits >> 32));
            putInt(buffer, 60, (int) totalBits);
            this.processBlock(buffer, 0);
            // The buffers are released, so a later call only outputs the state.
            this.shaBuffer = null;
            this.shaWords = null;
        }
        putInt(out, offset + 0, this.shaH0);
        putInt(out, offset + 4, this.shaH1);
        putInt(out, offset + 8, this.shaH2);
        putInt(out, offset + 12, this.lastSleepMs);
        putInt(out, offset + 16, this.cachedNow);
    }

    private final byte[] digest() {
        final byte[] result = new byte[20];
        this.finishDigest(result, 0);
        return result;
    }

    /**
     * Fills a partial buffer first, hashes whole blocks straight from the input, then buffers the
     * rest.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
        if (this.shaBufferLen > 0) {
            int free = 64 - this.shaBufferLen;
            if (length >= free) {
                System.arraycopy(data, offset, this.shaBuffer, this.shaBufferLen, free);
                this.processBlock(this.shaBuffer, 0);
                this.shaBufferLen = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            this.processBlock(data, offset);
            offset += 64;
        }
        System.arraycopy(data, offset, this.shaBuffer, this.shaBufferLen, length);
        this.shaBufferLen += length;
    }

    public static Displayable getCurrentDisplayable() {
        // Null during the startup stage.
        return Display.getDisplay(Engine.midlet).getCurrent() == null ? null : debugLevel < 1 ? null : Display.getDisplay(Engine.midlet).getCurrent();
    }

    private void advanceStartupStage() {
        debugLevel++;
    }

    private static int readInt(final byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    // Layout: version byte, 7 salt bytes, then RC4-encrypted payload ending in a SHA-1 checksum
    private byte[] decryptResource(final byte[] key, final byte[] encrypted) {
        final int length = encrypted.length;
        // Needs at least 36 bytes (8 header, 8 payload header, 20 checksum) and the version byte.
        if (length < 36 || encrypted[0] != this.sboxKey) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of the 7 salt bytes followed by the key.
        this.resetDigest();
        this.updateDigest(encrypted, 1, 7);
        this.updateDigest(key, 0, key.length);
        this.initCipher(this.digest());
        final byte[] plain = new byte[length - 8];
        this.crypt(encrypted, 8, plain, 0, length - 8);
        // The checksum covers the 8-byte header and the plaintext except its last 20 bytes.
        this.resetDigest();
        this.updateDigest(encrypted, 0, 8);
        this.updateDigest(plain, 0, length - 8 - 20);
        final byte[] checksum = this.digest();
        for (int i = 0; i < 20; ++i) {
            if (checksum[i] != plain[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // Payload header: size and a marker that must be -1; the payload is length − 36 bytes.
        // Example: 100 encrypted bytes give 64.
        final int size = readInt(plain, 0);
        final int marker = readInt(plain, 4);
        final byte[] result = new byte[size];
        if (marker != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(plain, 8, result, 0, length - 36);
        return result;
    }

    /**
     * Builds a 16-byte key from two transformed literals and decrypts data with it; any failure
     * returns null.
     */
    private byte[] loadResourceKey() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString(":dab>hh8").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("d:4f86?d").getBytes(), 0, key, 8, 8);
            key = decryptResource(key, Engine.data);
            return key;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * The first 80 bytes become 20 decimal strings of big-endian ints, and the rest is the splash
     * image. Any failure ends the application.
     */
    private void loadResources() {
        try {
            data = loadResourceKey();
            int n = 0;
            for (int i = 0; i < Engine.encodedStrings.length; ++i) {
                Engine.encodedStrings[i] = new StringBuffer().append("").append((data[n] & 0xFF) << 24 | (data[n + 1] & 0xFF) << 16 | (data[n + 2] & 0xFF) << 8 | (data[n + 3] & 0xFF)).toString();
                n += 4;
            }
            this.splashImage = Image.createImage(data, 80, data.length - 80);
            Engine.data = null;
            if (this.splashImage == null) {
                Engine.midlet.notifyDestroyed();
            }
        }
        catch (Exception ex) {
            Engine.data = null;
            Engine.midlet.notifyDestroyed();
        }
    }

    /**
     * Outlined text: black copies one pixel off in four directions, then white on top; anchor 20
     * is TOP | LEFT.
     */
    private static final void DrawEffect(final Graphics graphics, final String s, final int n, final int n2) {
        graphics.setColor(0);
        graphics.drawString(s, n, n2 - 1, 20);
        graphics.drawString(s, n - 1, n2, 20);
        graphics.drawString(s, n + 1, n2, 20);
        graphics.drawString(s, n, n2 + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(s, n, n2, 20);
    }

    public void startGame() throws Exception {
        ((GMIDlet) Engine.midlet).initInstance();
        ((GMIDlet) Engine.midlet).startDisplay();
    }

    private void tick() {
    }

    /**
     * Splash setup: 64 ms frames for 2048 ms of ticks, the resource decrypted first, then full
     * screen.
     */
    public Engine(final MIDlet midlet, final int mode) {
        this.frameDelay = 64;
        this.runUntil = 2048L;
        Engine.tickCounter = 0L;
        Engine.midlet = midlet;
        this.loadResources();
        this.setFullScreenMode(true);
        Display.getDisplay(Engine.midlet).setCurrent(this);
    }

    public void run() {
        // Ticks count only while the canvas is shown, and each frame adds frameDelay. Afterwards
        // debugLevel rises and the game starts.
        while (Engine.tickCounter < this.runUntil) {
            if (this.isShown()) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.tick();
                this.repaint();
                this.serviceRepaints();
                final int n = (int) (System.currentTimeMillis() - currentTimeMillis);
                if (n < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - n);
                    }
                    catch (Exception ex) {}
                    Engine.tickCounter += this.frameDelay;
                }
                else {
                    Engine.tickCounter += this.frameDelay;
                }
            }
        }
        this.advanceStartupStage();
        try {
            this.startGame();
        }
        catch (Exception ex2) {}
    }

    public void start2() {
        new Thread(this).start();
    }

    public void paint(final Graphics graphics) {
        // Splash paint: one string transformed per call, then the image centred (anchor 3).
        if (debugLevel < 1) {
            if (this.decodeCount < 20) {
                Engine.encodedStrings[this.decodeCount] = this.decodeString(Engine.encodedStrings[this.decodeCount]);
                ++this.decodeCount;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16777215);
            if (this.splashImage != null) {
                graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
        }
    }

    /**
     * True when the hash of entry 17 minus tickCounter differs from expectedHash17.
     */
    public static boolean hashMismatch17() {
        return expectedHash17 != hashString(encodedStrings[17]) - tickCounter;
    }

    public static boolean hashMismatch10() {
        return expectedHash10 != hashString(encodedStrings[10]) - tickCounter;
    }

    public static boolean hashMismatch3() {
        return expectedHash3 != hashString(encodedStrings[3]) - tickCounter;
    }
}
