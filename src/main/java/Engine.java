import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas holding the shared game state. paintScreen picks the screen by state, and input
 * arrives as action bits in inputFlags.
 */
public final class Engine extends Canvas implements Runnable {

    public static GMIDlet midlet2;
    public static Graphics graphics;

    private GameScreen controller;
    private boolean active = false;
    private boolean lockedFlag = false;

    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX2;
    public static int cameraY2;

    public static Engine instance;

    private int inputFlags;

    public boolean needsRedraw;
    public boolean actionReady = false;

    private boolean actionFlag;

    public static Random random;

    public String[] textLines;
    public int messageTimer;

    public int fontId;
    public int boxAlign;

    public String title;
    public Image icon;

    public static short[][] rowData;

    private boolean dirty;
    public boolean animating;

    public int activeScript = -1;

    private static int pendingIndex = -1;
    private static int savedTile = -1;
    private static int fallbackTarget = -1;
    private static int exitTile;

    private static int cursorMode;

    private int scrollX;
    private int scrollY;
    private int cameraX;
    private int cameraY;

    private int cornerX;
    private int cornerY;

    private int maxX;
    private int maxY;

    public static int scrollX2;

    public static int phase;

    public int mapMinX;
    public int mapMaxX;
    public int mapMinY;

    public int levelIndex;

    public static int state;

    private int animState;

    public static Board currentLevel;

    public static Board enemyGroup;
    public Unit focus;
    public Unit currentNode;
    public Unit target;
    public Unit pendingActor;

    public static Unit enemySprite;

    public static Actor cursor;
    public static Actor cursorLayer;

    public static Actor lastActor;

    private int playerSpawnIndex = 0;
    private int enemySpawnIndex = 0;

    private Actor[] mapObjects;
    private Actor[] effects;
    private Actor[] actors;

    public static Board2 mapLayer;

    private static int[] collisionData;

    private byte direction;

    public byte cursorMode2;

    private int bannerValue;
    private int bannerAnim;

    private int scrollStep;
    private int scrollLimit;

    private int frameIndex;

    public static int state2 = 0;

    private int nextState;

    private byte mode;

    private static int flagBits;

    private Unit activeNpc;

    private boolean hasPendingSave;
    private boolean pauseFlag = false;

    public static boolean loaded = false;

    public static int shakeTimer;
    public static int elapsedTicks;
    private byte scrollStart;
    private boolean hasMoreText;
    private boolean menuOpen;
    public boolean aborted;
    private byte[] optionIds;

    private static int sectionIndex = 0;
    private static int stepOne = 1;
    private static int stepTwo = 2;
    private static int pendingAction = 3;

    public short levelId;

    private Actor activeTile;

    private static short[][] frameTable;

    private static int dragStartX;
    private static int colIndex;
    private static int dragDelta;

    public String[] menuItems;
    public byte lives;
    public byte count;
    public boolean autoPlay;

    private byte cursorIndex = -1;
    private int npcCount;
    private UnitInfo[] listItems;
    private int animTimer;
    private int fadeOut;
    private boolean inMenuColumn;
    private int focusY;
    private int listPageCursor;
    private UnitInfo heldItem;
    private UnitInfo[] slotItems;
    private int[] slotCosts;
    private int hintTimer;
    private boolean dirty2;
    private int actionIndex;
    private Actor[] partners;
    private int dragStartY;
    private int dragOffset;
    private boolean flagU;
    public int cursorX;
    public int cursorY;
    private int[] itemCounts;
    private int[] itemMaxCounts;
    private int[] itemTotals;
    public static short[] tileFlags;
    public short[] backupFlags;
    public Actor[] sprites;
    public Actor activeTile2;
    public short spriteCount;
    public int objectCount;
    public short[] objectLayout;
    public boolean autoMode;
    public byte[] exitTiles;
    public short[][] tileCosts;
    public short[] curveControl;
    public short segmentCost;
    public short loadProgress;
    public short[] levelStarts;
    public short[] levelExits;
    public Unit currentUnit;
    public static long frameTime = 0L;
    private int bounceCount;
    private int bounceLimit;
    private PathNode menuScreen;
    private boolean busy;
    private static int[] particles = new int[300];
    public static boolean demoMode;
    public static int difficultyLevel;
    private Actor dialog;
    public static boolean autoPlay2;
    private static int bonusIndex;
    private short[] tiles;
    private short cursorCol;
    private short cursorRow;
    public static byte consoleLeftFrame;
    public static byte consoleRightFrame;
    private Actor consoleLeft;
    private Actor consoleRight;
    private int delayA;
    private int delayB;
    private int frameCounter;
    private int introFrames;
    private int scrollAccel;
    private int introLimitA;
    private int introLimitB;
    public short pendingX;
    public short pendingY;
    private Board swapScene;
    public static boolean demoMode2;
    private boolean introPending;
    private static String[] encodedStrings = new String[20];
    private static byte[] data = new byte[17380];
    private int decodeCount = 0;
    private int frameDelay;
    private long runUntil;
    private static long tickCounter;
    private static MIDlet midlet;
    private Image splashImage;
    private byte sboxKey = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int lastSleepMs;
    private int cachedNow;
    private long shaByteCount;
    private int shaBufferLen;
    private byte[] shaBuffer;
    private int[] shaWords;
    private static int debugLevel = 0;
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
            // Fills the static data array from the packed resource. Any failure is ignored and
            // data stays as allocated.
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the shared MIDlet from Canvas2 in the static midlet2.
     */
    public Engine(GameScreen controller) {
        this.controller = controller;
        this.midlet2 = Canvas2.midlet;
    }

    /**
     * Resets the per-row values and fits the camera to the map around the cursor before the first
     * draw.
     */
    public final void initView() {
        for (int i = 0; i < rowData.length; ++i) {
            rowData[i][0] = 0;
            rowData[i][1] = 0;
            rowData[i][2] = 0;
        }

        this.cursorMode = 10;

        this.mapMinX = 0;
        this.mapMaxX = this.mapLayer.width;
        this.mapMinY = 0;
        this.levelIndex = this.mapLayer.height;

        // cameraX2 and cameraY2 act as half the view size, so these are the lowest and highest
        // centres that keep the view inside the map.
        this.cornerX = this.mapMinX + cameraX2;
        this.cornerY = this.mapMinY + cameraY2;
        this.maxX = this.mapMaxX - cameraX2;
        this.maxY = this.levelIndex - cameraY2;

        this.cameraX = this.cursor.posX;
        this.scrollX = this.cameraX;
        this.cameraY = this.cursor.posY;
        this.scrollY = this.cameraY;

        // Clamps the vertical centre into the map. Example: with cameraY2 = 5 and a height of 30,
        // cameraY stays within 5..24.
        if (this.cameraY - cameraY2 < this.mapMinY) {
            this.scrollY = this.cameraY = this.mapMinY + cameraY2;
        }

        if (this.cameraY + cameraY2 > this.levelIndex - 1) {
            this.scrollY = this.cameraY = this.levelIndex - 1 - cameraY2;
        }

        // Example: a 208-pixel display puts the banner at 173. scrollStep is how many card rows
        // fit above it after one text line.
        this.bannerAnim = Canvas2.displayHeight - 20 - 15;
        this.scrollStep = (this.bannerAnim - TextRenderer.getLineHeight(4) - 15) / Unit.cardHeight();

        this.moveCamera();
        this.updateView();
        this.updateHud();
    }

    /**
     * The message depends on mode. In demoMode2, '$' is replaced by the first character of the
     * winner's label, currentLevel when won and enemyGroup otherwise.
     */
    public final void endBattle(boolean enabled) {
        this.actionFlag = enabled;
        cursor.visible = false;

        if (demoMode2) {
            String text;
            this.showStatusMessage((text = GameScreen.getText(4, 12))
                    .replace('$', ("" + (this.actionFlag ? currentLevel.label : enemyGroup.label)).charAt(0)));
        } else if (autoPlay2) {
            this.showMessage(GameScreen.getText(4, 10), -1);
        } else {
            this.showStatusMessage(GameScreen.getText(3, enabled ? 8 : 7));
        }

        // Only in state 2 is the result sent as an event. A loss with no menu open also marks the
        // game aborted.
        if (state == 2) {
            if (enabled) {
                EventSink.sendEvent(2);
            } else {
                if (!this.menuOpen) {
                    this.aborted = true;
                }

                EventSink.sendEvent(3);
            }
        }

        this.changeState(25);
        // Read after changeState, so it holds whatever state2 is once the change is made.
        this.nextState = this.state2;
    }

    private void offerCardRewards() {
        // Cards are only granted on a win in resumeMode with cards listed. Otherwise the screen is
        // ready to leave at once.
        if (currentLevel.cardIds.length > 0 && this.actionFlag && GameScreen.resumeMode) {
            for (int i = 0; i < currentLevel.cardIds.length; ++i) {
                currentLevel.addCard(currentLevel.cardIds[i], true);
            }

            this.showMessages(currentLevel.cardIds, 32);
        } else {
            this.setActionReady();
        }
    }

    private void setActionReady() {
        this.actionReady = true;
    }

    /**
     * active true blocks painting and key input. Both methods clear inputFlags so a key held
     * across the switch does not carry over.
     */
    public final void unpause() {
        this.inputFlags = 0;
        this.active = false;
    }

    public final void pause() {
        this.inputFlags = 0;
        this.active = true;
    }

    public final void pressKey(int key) {
        // Keys are ignored while active. When lockedFlag is set, they are taken only while a text
        // box is shown. Presses set action bits and releases clear them.
        if (!active && (!lockedFlag || textLines != null)) {
            this.inputFlags |= this.mapKeyToAction(key);
        }
    }

    public final void releaseKey(int key) {
        if (!active && (!lockedFlag || textLines != null)) {
            int action = this.mapKeyToAction(key);
            this.inputFlags &= ~action;
        }
    }

    public final void paintScreen() {
        if (active) {
            return;
        }

        // State 0 is further split by actionIndex into title, main menu and status screen.
        switch (state) {
            case 0:
                switch (actionIndex) {
                    case 0:
                        this.drawTitleScreen();
                        break;

                    case 1:
                        this.drawMainMenu();
                        break;

                    case 2:
                        this.drawStatusScreen(graphics);
                }
                break;

            case 1:
                this.drawWorldMap();
                break;

            case 2:
                this.drawBattle();
                break;

            case 3:
                this.drawTradeScreen();
                break;

            case 4:
                this.drawResults();
                if (this.state2 == 32) {
                    this.drawCardReward();
                }
        }

        // States 32 and 33 draw their own text, so the shared text box is skipped there.
        if (this.textLines != null && this.state2 != 32 && this.state2 != 33) {
            this.drawTextBox(graphics, this.textLines);
        }

        this.drawSoftKeys();
    }

    // Draws the bottom bar with the confirm hint and the right soft key icon for the current state
    private void drawSoftKeys() {
        int imageIndex = -1;
        boolean showHint = false;

        int iconHeight;

        // In states 34 and 31 the bar is replaced by frame 1 on the left, and the right key shows
        // frame 3.
        if (state2 != 34 && state2 != 31) {
            GMIDlet.drawStoredImage(47, 0, Canvas2.displayHeight, 36);
        } else {
            GMIDlet.drawImageCell(GMIDlet.images[45], 1, Canvas2.displayHeight - 1 - 22, 7, 1, 0, 0);
            imageIndex = 3;
        }

        switch (this.state) {
            case 0:
                switch (actionIndex) {
                    case 0:
                        if (Canvas2.pendingAction > 3) {
                            imageIndex = 6;
                        }
                        break;

                    case 1:
                        if (Canvas2.pendingAction >= 5 && Canvas2.computeFlag(8) == 1) {
                            imageIndex = 6;
                        } else {
                            imageIndex = 5;
                        }
                        break;

                    case 2:
                        imageIndex = 5;
                        break;
                }

                // The right key icon is hidden while text is shown, except in the main menu, and
                // is always hidden outside resumeMode.
                if (this.textLines != null && this.actionIndex != 1 || !GameScreen.resumeMode) {
                    imageIndex = -1;
                }

                if (this.textLines != null) {
                   showHint = true;
                }

                break;

            case 2:
                switch (state2) {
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
                        if (focus.canAct() && (focus.canAttackAny() || focus.hasNoMoreActions()) && (!demoMode || difficultyLevel > 44)) {
                            imageIndex = 2;
                        }
                        break;

                    case 6:
                    case 10:
                    case 12:
                        if (!demoMode || difficultyLevel > 44) {
                            imageIndex = 2;
                        }
                        break;

                    case 4:
                        if (GMIDlet.images[8] != null && target == null) {
                            if (pauseFlag) {
                                imageIndex = 2;
                            } else {
                                imageIndex = 5;
                            }
                        }
                        break;

                    case 7:
                        if ((!autoPlay2 || enemyGroup.isInRange(focus, 6)) && (!demoMode || difficultyLevel > 44)) {
                            imageIndex = 2;
                        }
                        break;

                    case 32:
                        showHint = true;
                        break;
                }
                break;

            case 3:
                // Frame 3 is shown while items wait in the trade slots and frame 5 otherwise,
                // matching the two actions of cancel.
                if (hasPendingItems()) {
                   imageIndex = 3;
                } else {
                   imageIndex = 5;
                }
                break;

            case 4:
                if (!this.actionFlag && this.textLines == null) {
                    if (GameScreen.resumeMode) {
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
            // The hint image holds four frames side by side. Each frame is centred on cameraX2.
            iconHeight = GMIDlet.getImageWidth(12) / 4;
            GMIDlet.drawStoredImageCell(12, cameraX2 - iconHeight / 2, Canvas2.displayHeight - GMIDlet.getImageHeight(12), 4, 1, stepOne, 0);
        }

        if (imageIndex > -1) {
            GMIDlet.drawImageCell(GMIDlet.images[45], screenWidth - 1 - 29, Canvas2.displayHeight - 1 - 22, 7, 1, imageIndex, 0);
        }
    }

    private void resetTradeSlots() {
        this.hintTimer = 0;
        this.slotItems = new UnitInfo[3];
        this.slotCosts = new int[3];
    }

    private void drawTradeScreen() {
        controller.scrollPattern();

        // Four rows of 44-pixel cells take 176 pixels, and the rest is split into five equal gaps.
        // Example: a 208-pixel screen gives gaps of 6.
        int rowGap = (screenHeight - 176) / 5;
        int startX;
        // Five 44-pixel cells span 220 pixels, so this centres the stock and card rows. The three
        // slots below span 132.
        int x = startX = (screenWidth - 220) / 2;
        int y = rowGap;

        TextRenderer.drawString(4, GameScreen.getText(2, 10), x, y - 3, 36);

        if (focusY > 0) {
            GMIDlet.drawStoredImageCell(37, startX - 9, y + 22 - 7, 2, 1, 0, 0);
        }

        for (int slot = 0; slot < 5; ++slot) {
            GMIDlet.drawStoredImage(38, x, y, 20);

            // Cells past the end of the stock stay empty.
            if (focusY + slot < animTimer) {
                this.listItems[focusY + slot].drawIcon(x, y);
            }

            x += 44;
        }

        if (focusY + 5 < animTimer) {
            GMIDlet.drawStoredImageCell(37, x + 1, y + 22 - 7, 2, 1, 1, 0);
        }

        y += 44 + rowGap;
        x = (screenWidth - 44) / 2;
        GMIDlet.drawStoredImage(38, x, y, 20);

        if (this.heldItem != null) {
            TextRenderer.drawString(4, GameScreen.getText(2, 10) + ":" + this.heldItem.getRequiredLevel(), this.cameraX2, y - 3, 33);
            this.heldItem.drawIcon(x, y);
        }

        y += 44 + rowGap;
        x = (screenWidth - 132) / 2;

        for (int slot = 0; slot < 3; ++slot) {
            GMIDlet.drawStoredImage(38, x, y, 20);

            if (slotItems[slot] != null) {
                slotItems[slot].drawIcon(x, y);
            }

            x += 44;
        }

        y += 44 + rowGap;
        x = startX;

        TextRenderer.drawString(4, GameScreen.getText(2, 11), x, y - 3, 36);

        for (int slot = 0; slot < 5; ++slot) {
            GMIDlet.drawStoredImage(38, x, y, 20);
            x += 44;
        }

        if (listPageCursor > 0) {
            GMIDlet.drawStoredImageCell(37, startX - 9, y + 22 - 7, 2, 1, 0, 0);
        }

        if (listPageCursor + 5 < this.currentLevel.totalCards()) {
            GMIDlet.drawStoredImageCell(37, x + 1, y + 22 - 7, 2, 1, 1, 0);
        }

        this.currentLevel.layoutCards(startX, y, listPageCursor, 5);

        // The selection frame marks column fadeOut, in the top row (y = rowGap) or the card row.
        GMIDlet.drawStoredImage(39, startX + fadeOut * 44 - 2, (inMenuColumn ? rowGap : y) - 2, 20);

        if (textLines == null) {
            if (inMenuColumn) {
                if (focusY + fadeOut < animTimer) {
                    this.listItems[focusY + fadeOut].drawInfo(0, screenHeight - 20, screenWidth, 20, null, 2, 32);
                }
            } else {
                if (listPageCursor + fadeOut < this.currentLevel.totalCards()) {
                    this.currentLevel.cardAt(listPageCursor + fadeOut).drawInfo(0, 10, screenWidth, 20, null, 2, 16);
                }
            }
        }
    }

    /**
     * Handles one trade-screen action per call. While a message is shown, any key only closes it.
     * Otherwise the bits are checked in a fixed order, so only the first set bit acts.
     */
    private void handleTradeInput() {
        if (textLines != null) {
            this.clearText();

            // Closing a message shows at most two follow-up hints, texts 38 and 39. After the
            // second one hintTimer is 2, and dirty2 stops any more.
            if (!dirty2) {
                this.showMessage(GameScreen.getText(5, 38 + this.hintTimer), -1);
                ++this.hintTimer;

                if (this.hintTimer > 1) {
                    dirty2 = true;
                }
            }
        } else if ((this.inputFlags & 1) != 0) {
            // Bit 1 moves the selection to the stock row (inMenuColumn true), and bit 2 moves it
            // to the card row. The column is kept.
            if (!this.inMenuColumn) {
                this.inMenuColumn = !this.inMenuColumn;
            }
        } else if ((this.inputFlags & 2) != 0) {
            if (this.inMenuColumn) {
                this.inMenuColumn = !this.inMenuColumn;
            }
        } else if ((this.inputFlags & 4) != 0) {
            // fadeOut is the selected column, 0 to 4. Past the right edge the row scrolls by one,
            // but only while an item exists beyond the five shown. Example: with 7 stock items
            // focusY stops at 2.
            if (fadeOut < 4) {
                ++fadeOut;
            } else {
                if (inMenuColumn) {
                    if (focusY + 5 < animTimer) {
                        ++focusY;
                    }
                } else if (listPageCursor + 5 < this.currentLevel.totalCards()) {
                    ++listPageCursor;
                }
            }
        } else if ((this.inputFlags & 8) != 0) {
            if (fadeOut > 0) {
                --fadeOut;
            } else {
                if (inMenuColumn) {
                    if (focusY > 0) {
                        --focusY;
                    }
                } else if (listPageCursor > 0) {
                    --listPageCursor;
                }
            }
        } else if ((this.inputFlags & 0x10) != 0) {
            if (inMenuColumn) {
                if (focusY + fadeOut < animTimer) {
                    // Only one item can be held. Picking another first sends the held item and any
                    // slot items back.
                    if (this.heldItem != null) {
                        this.returnSlotItems();
                    }

                    this.heldItem = this.listItems[focusY + fadeOut];
                    // Removes the picked entry by moving the last stock entry into its place. This
                    // is constant time, but stock order is not kept.
                    this.listItems[focusY + fadeOut] = this.listItems[animTimer - 1];
                    --animTimer;
                }
            } else {
                if (listPageCursor + fadeOut < this.currentLevel.totalCards()) {
                    for (int slot = 0; slot < 3; ++slot) {
                        if (this.slotItems[slot] == null) {
                            // The zone is read before takeCard, while the index still points at
                            // the card being taken. It is stored so returnSlotItems can put the
                            // card back where it came from.
                            this.slotCosts[slot] = this.currentLevel.zoneOf(listPageCursor + fadeOut);
                            this.slotItems[slot] = this.currentLevel.takeCard(listPageCursor + fadeOut);
                            break;
                        }
                    }
                }
            }

            // Checked after every pick, so a trade completes as soon as the slots cover the held
            // item's cost.
            this.tryTrade();
        } else if ((this.inputFlags & 0x20) != 0) {
            // Cancel first gives back pending items. Only with nothing pending does it set
            // actionReady to leave the screen.
            if (this.hasPendingItems()) {
                this.returnSlotItems();
            } else {
                this.actionReady = true;
            }
        }

        // Flags are cleared after every call, so a held key acts once rather than every frame.
        this.inputFlags = 0;
    }

    private boolean hasPendingItems() {
        if (this.heldItem == null && this.slotItems[0] == null && this.slotItems[1] == null && this.slotItems[2] == null) {
            return false;
        } else {
            return true;
        }
    }

    private void returnSlotItems() {
        if (this.heldItem != null) {
            // animTimer is the count of filled stock entries. A returned held item is appended at
            // the end.
            this.listItems[animTimer++] = this.heldItem;
            this.heldItem = null;
        }

        for (int slot = 0; slot < 3; ++slot) {
            if (this.slotItems[slot] != null) {
                this.currentLevel.placeCard(this.slotItems[slot], this.slotCosts[slot]);
                this.slotItems[slot] = null;
            }
        }
    }

    private void tryTrade() {
        // A trade needs the held item's required level to be no more than the summed required
        // levels of the filled slots. Empty slots count 0. Example: held level 5 with slots of 2
        // and 3 trades, but 2 and 2 does not.
        if (this.heldItem != null && this.heldItem.getRequiredLevel() <= this.totalSlotCost()) {
            // On success the held item's type goes to the player's cards. The offered slot items
            // join the stock list, and the held item is dropped.
            this.currentLevel.addCard(this.heldItem.typeId, false);

            if (this.slotItems[0] != null) {
                this.listItems[animTimer++] = this.slotItems[0];
            }

            if (this.slotItems[1] != null) {
                this.listItems[animTimer++] = this.slotItems[1];
            }

            if (this.slotItems[2] != null) {
                this.listItems[animTimer++] = this.slotItems[2];
            }

            this.heldItem = null;
            this.slotItems[0] = null;
            this.slotItems[1] = null;
            this.slotItems[2] = null;
        }
    }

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
     * Starts the stock with seven entries. animTimer counts them and listItems holds up to 30.
     */
    private void initTradeStock() {
        this.listItems = new UnitInfo[30];
        this.animTimer = 0;

        this.listItems[this.animTimer++] = UnitInfo.findUnit(0, 1);
        this.listItems[this.animTimer++] = UnitInfo.findUnit(0, 0);
        this.listItems[this.animTimer++] = UnitInfo.findUnit(0, 0);
        this.listItems[this.animTimer++] = UnitInfo.findUnit(0, 0);
        this.listItems[this.animTimer++] = UnitInfo.getUnit((byte) 31);
        this.listItems[this.animTimer++] = UnitInfo.getUnit((byte) 32);
        this.listItems[this.animTimer++] = UnitInfo.getUnit((byte) 35);
    }

    private void loadTradeState() {
        if (GameScreen.currentData != null) {
            DataInputStream in = null;

            try {
                in = new DataInputStream(new ByteArrayInputStream(GameScreen.currentData));
                // The player's board is replaced before reading, so a failed read leaves a new
                // board holding only part of the saved cards.
                currentLevel = new Board();

                // Fields are read in the fixed order they were stored: flag, stock count, one byte
                // per stock entry, an ignored boolean, flagU, then the cards. Any read error ends
                // loading silently with whatever was read so far.
                this.dirty2 = in.readBoolean();
                this.animTimer = in.readShort();

                if (this.listItems == null) {
                    this.listItems = new UnitInfo[30];
                }

                for (int slot = 0; slot < this.animTimer; ++slot) {
                    this.listItems[slot] = UnitInfo.getUnit(in.readByte());
                }

                in.readBoolean();
                this.flagU = in.readBoolean();
                currentLevel.loadCards(in, false);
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
}
