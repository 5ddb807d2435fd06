/*
 * Runs the whole application on one canvas. A loop thread steps through loopState (start the
 * thread, stop the sound, run the menu loop, set up a stage, run game frames) until loopState
 * becomes -1, and paint draws the splash, the start screen, the game or the current menu according
 * to state. Keys are either passed straight to the game or left in pendingKey for the loop thread,
 * which hands them to the current menu. Menus are built by type number in createMenu, and their
 * item actions are handled in onMenuItem. Settings and timing seeds are kept as one record in the
 * record store "op", and localized strings are loaded from per-language text resources listed in
 * "/lang".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * afterMenuPaint, drawStartScreen, onLoopStart, writeState, readState and onSessionEnd are empty
 * and not final, so they can be overridden. saveGame, loadSave, paint and run call them at fixed
 * points.
 */
public class Canvas2 extends Canvas implements Runnable
{
    /**
     * Set by the constructor; the static loadTextResource reaches the canvas through it.
     */
    public static Canvas2 instance = null;

    /**
     * Read by buildTextMenu for section 10 only, one entry per text line; a positive entry adds an
     * icon item before that line.
     */
    private static final byte[] iconBytes = { 13, 15, 25, -1, -1, -1, -1, -1 };

    public static Graphics screenGraphics;
    public MenuList currentMenu;
    public static GMIDlet midlet;
    public MenuList mainMenu;
    public static Engine game;

    public final Display display;
    public Image splashImage;
    /**
     * Counts the splash timeouts checkSplashTimeout has handled; the first one ends the splash.
     */
    public byte splashStep;
    /**
     * Screen mode used by paint and keyPressed: -3 splash, -1 start screen, 1 game running, 2 menu
     * shown.
     */
    public int state;
    public static MenuItem titleItem;
    public static int screenWidth, screenHeight;
    /**
     * Time after which the menu loop starts the menu sound; Long.MAX_VALUE means no start is
     * pending.
     */
    public long soundStartTime;

    /**
     * Step of run's state machine: 1 start the loop thread, 2 stop sound and call onLoopStart, 3
     * menu loop, 4 stage setup, 5 game frames, -1 quit.
     */
    public int loopState;
    private StringBuffer keyBuffer;
    private boolean collectingCode;
    public static boolean debugEnabled = false;
    public static boolean textViewerMode = false;
    public static int textViewerTable, textViewerLine;
    public static int savedVolume;

    public static Thread gameThread;
    /**
     * Key left by the event thread for the loop thread; 0 means none. The loop reads it and clears
     * it.
     */
    public int pendingKey;

    /**
     * Set by showNotify and zeroed by hideNotify; resumeAfterHide waits while it is 0 or less.
     */
    public long lastShowTime;
    /**
     * Non-zero after hideNotify until resumeAfterHide consumes it.
     */
    public long hideTime;
    private final Object paintLock;
    /**
     * Used only for timed waits in run and resumeAfterHide. It is private and no method here
     * notifies it, so every wait runs to its timeout.
     */
    private final Object tickLock;
    public static int stateCounter, currentLevelIndex;
    public static int scoreA, scoreB;
    public static boolean bQuickLoad;
    public int startMode, phase;
    public static int maxLevelIndex = 0;
    public static int lastClearedLevel = 0;
    /**
     * Bits 0-1 hold the volume level 0-3 (see computeFlag and setFlags); higher bits are single
     * on/off flags. The default 5 gives volume 5 & 3 = 1 with bit 4 also set.
     */
    public static byte settingsFlags = 5;
    public static String[] strings;
    /**
     * languageIndex stays -1 until loadLanguages or loadSave sets it; saveGame stores it as one
     * byte.
     */
    public static byte languageCount, languageIndex;
    public static String[] languageCodes;
    public static String portalUrl;
    public boolean waitingForKey;
    public static String demoMessage, demoUrl;
    public static boolean demoMode;

    private static long startTime;
    /**
     * Saved with the settings; onMenuItem fills both on the first menu action while baseTime is
     * still 0.
     */
    private static int baseTime, baseSeed;
    /**
     * paint draws only once after each requestRepaint, which clears this flag; paint sets it
     * again, so any other repaint is ignored.
     */
    private static boolean paintBlocked = true;

    public boolean landscapeWarning;
    /**
     * Set by sizeChanged so that the loop thread repaints once on its next pass.
     */
    public boolean layoutDirty;
    public String[] warningLines;

    public Canvas2(GMIDlet midlet) {

        // The canvas starts on the splash (state -3), and run begins at step 1.
        state = -3;
        loopState = 1;

        keyBuffer = new StringBuffer(3);

        startTime = Engine.getTime();
        paintLock = new Object();
        tickLock = new Object();
        Canvas2.midlet = midlet;
        display = Display.getDisplay(midlet);
        instance = this;
        MenuList.canvas = this;
        soundStartTime = Long.MAX_VALUE;
        languageIndex = -1;
    }

    /**
     * Runs step 1 of run on the calling thread. That step makes this canvas current, starts
     * gameThread and returns, so the caller does not block.
     */
    public final void startLoop() {
        run();
    }

    /**
     * Order matters: the landscape warning hides everything else, then state picks the game, the
     * splash or the start screen, and any other state paints the current menu over the background.
     */
    public final void paint(Graphics graphics) {
        if (Engine.hashMismatch10()) {
            return;
        }
        // Draws once per requestRepaint; repaints the platform triggers on its own fall through to
        // the return.
        if (!paintBlocked) {
            paintBlocked = true;
        } else {
            return;
        }
        // The platform Graphics is copied into the statics of GMIDlet and Engine, and all other
        // drawing code here goes through those copies.
        screenGraphics = graphics;
        GMIDlet.graphics = screenGraphics;
        Engine.graphics = screenGraphics;
        if (landscapeWarning) {
            drawWarning();
            return;
        }
        if (state == 1) {
            game.paintScreen();
            return;
        }
        if (state == -3) {
            drawSplash();
            return;
        }
        if (state == -1) {
            drawStartScreen();
            return;
        }
        if (currentMenu != null) {
            drawBackground();
            // Menus with flag 2 set, which createMenu gives the options menu when it holds the
            // language item, are painted while holding paintLock.
            if ((currentMenu.flags & 2) != 0) {
                synchronized (paintLock) {
                    currentMenu.paint(GMIDlet.graphics);
                }
            } else {
                currentMenu.paint(screenGraphics);
            }
            afterMenuPaint();
        }
    }

    public void drawSplash() {
        int displayWidth = getWidth();
        int displayHeight = getHeight();
        // Fills the screen with one colour first so that the area around a smaller splash image is
        // covered.
        screenGraphics.setColor(0x24469d);
        screenGraphics.fillRect(0, 0, displayWidth, displayHeight);
        if (splashImage != null) {
            // This centers the image on the screen.
            screenGraphics.drawImage(splashImage, displayWidth / 2, displayHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void drawBackground() {
        GMIDlet.graphics.setColor(0xafd6fe);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void afterMenuPaint() {
    }

    /**
     * Draws a filled, outlined box behind the highlighted item of the language menu (menuId 3) and
     * leaves every other menu untouched.
     */
    public void drawSelection(Graphics graphics, int anchor, MenuList menuList, MenuItem menuItem, boolean highlighted) {
        if (Engine.hashMismatch17()) {
            return;
        }
        if (menuList.menuId == 3 && highlighted) {
            int offsetX = 0;
            int savedColor = graphics.getColor();
            int boxHeight = menuItem.getHeight() + 2;
            // With HCENTER in the anchor the box shifts left by half the screen width, for example
            // -120 on a 240-wide screen. The box starts at x 4, is screenWidth - 8 wide, and starts
            // 2 pixels above the item.
            if ((anchor & Graphics.HCENTER) != 0) {
                offsetX = 0 - (screenWidth >> 1);
            }
            graphics.setColor(0x27543b);
            graphics.fillRect(offsetX + 4, menuItem.y - 2, screenWidth - 8, boxHeight);
            graphics.setColor(0x4d996d);
            graphics.drawRect(offsetX + 4, menuItem.y - 2, screenWidth - 8, boxHeight);
            // Puts back the caller's colour so that the item text drawn after the box keeps its
            // own colour.
            graphics.setColor(savedColor);
        }
    }

    public final int getItemOffset(MenuItem menuItem) {
        return 0;
    }

    public void drawStartScreen() {
    }

    /**
     * Checked with the time of a tick. The limit grows with splashStep: at step 0 it is (0 + 1) *
     * 1500 = 1500 ms, after which splashStep becomes 1 and the start screen (state -1) replaces
     * the splash. The result is false on both paths.
     */
    public final boolean checkSplashTimeout(long tickTime) {
        long elapsed = Engine.getTime() - tickTime;
        long timeoutMs = (splashStep + 1) * 1500;
        if (state == -3 && elapsed > timeoutMs) {
            splashStep++;
            if (splashStep >= 1) {
                state = -1;
                splashImage = null;
            }
            requestRepaint();
            return false;
        }
        return false;
    }

    public void onLoopStart() {
    }

    public final void showNotify() {
        // resumeAfterHide waits for this time to become positive.
        lastShowTime = Engine.getTime();
    }

    /**
     * Zeroing lastShowTime makes resumeAfterHide wait for showNotify, and Long.MAX_VALUE
     * cancels any delayed sound start.
     */
    public final void hideNotify() {
        hideTime = Engine.getTime();
        lastShowTime = 0;
        soundStartTime = Long.MAX_VALUE;
        // Sound is stopped and a running game is paused whenever the canvas is hidden.
        EventSink.stop();
        if (game != null) {
            game.pause();
        }
    }

    /**
     * Entered twice: once through startLoop for step 1, then on gameThread, which runs the loop
     * until loopState is -1 and then ends the MIDlet.
     */
    public final void run() {
        if (Engine.hashMismatch17()) {
            return;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        while (loopState != -1) {
            // A size change triggers one repaint. While the landscape warning is up and no change
            // is pending, the loop only repaints every 70 ms and skips the state machine.
            if (layoutDirty) {
                layoutDirty = false;
                requestRepaint();
            } else {
                if (landscapeWarning) {
                    requestRepaint();
                    try { Thread.sleep(70); } catch (Exception e) {}
                    continue;
                }
            }
            switch (loopState) {
                case 1: {
                    if (Engine.getCurrentDisplayable() != this) {
                        display.setCurrent(this);
                    }
                    loopState = 2;
                    // The loop thread re-enters run with loopState 2, and the calling thread
                    // returns at once.
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;
                }
                case 2: {
                    // Clears the volume bits of settingsFlags and stops any sound before the first
                    // menu.
                    setFlags(3, 0);
                    onLoopStart();
                    loopState = 3;
                    break;
                }
                case 3: {
                    while (loopState == 3) {
                        // Blocks here while the canvas is hidden, so menu keys and the sound
                        // restart wait until it is shown again.
                        resumeAfterHide();
                        long frameTime = Engine.getTime();
                        if (frameTime > soundStartTime) {
                            soundStartTime = Long.MAX_VALUE;
                            if (!EventSink.paused) {
                                EventSink.play(0);
                            }
                        }
                        if (!landscapeWarning) {
                            // The key is taken and cleared in one step, so each pending key
                            // reaches the menu at most once.
                            int key = pendingKey;
                            pendingKey = 0;
                            if (key != 0) {
                                sendToMenu(key);
                            }
                        }
                        requestRepaint();
                        long elapsed = Engine.getTime() - frameTime;
                        Thread.yield();
                        // keep the menu loop at about one frame per 70 ms
                        if (elapsed < 70) {
                            synchronized (tickLock) {
                                try {
                                    // Sleeps for the rest of the frame. A frame that took 25 ms
                                    // waits 70 - 25 = 45 ms; a frame of 70 ms or more does not
                                    // wait.
                                    tickLock.wait(70 - elapsed);
                                } catch (InterruptedException ie) {
                                }
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Sets up the stage once and drops any key pressed during setup before the
                    // frame loop begins.
                    game.initStage();
                    pendingKey = 0;
                    loopState = 5;
                    break;
                }
                case 5: {
                    while (loopState == 5) {
                        // True when the canvas came back from being hidden; that case opens the
                        // in-game menu instead of running a frame.
                        boolean resumed = resumeAfterHide();
                        if (landscapeWarning) {
                            requestRepaint();
                            try { Thread.sleep(70); } catch (Exception e) {}
                            continue;
                        }
                        // keyPressed holds key -6 in pendingKey instead of giving it to the game.
                        // While Engine.subState is 34 or 31 it goes to the game like any other key,
                        // matching the test in keyPressed.
                        if (!resumed && (pendingKey != -6 || Engine.subState == 34 || Engine.subState == 31)) {
                            // runFrame returning true ends the session: the game state is
                            // unloaded, game is dropped, the settings are saved and onSessionEnd
                            // is called.
                            if (game.runFrame()) {
                                game.unloadState();
                                game = null;
                                saveGame();
                                onSessionEnd();
                                break;
                            }
                            continue;
                        }
                        // back from a pause or the menu key: open the in-game menu
                        pendingKey = 0;
                        loopState = 3;
                        // The game is paused before menu 9 (resume, options, help, quit) is shown.
                        // Sound is stopped here only for the menu key, since hideNotify already
                        // stopped it after a hide.
                        game.pause();
                        setCurrentMenu(createMenu(9, null));
                        if (!resumed) {
                            EventSink.stop();
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // Reached only when loopState is -1.
        EventSink.stop();
        midlet.notifyDestroyed();
    }

    public void sendToMenu(int key) {
        if (currentMenu != null) {
            currentMenu.handleKey(key);
        }
    }

    public final void keyPressed(int key) {
        if (Engine.hashMismatch10()) {
            return;
        }
        // '#' followed by a three-key code triggers a debug command
        if (!collectingCode) {
            // MIDP key codes for the number keys and '*' equal their characters, so keys 5, 5, *
            // build the code "55*".
            if (key == KEY_POUND) {
                collectingCode = true;
            }
        } else {
            keyBuffer.append((char)key);
            if (keyBuffer.length() == 3) {
                String code;
                // Codes 55* and 56* clear units with false or true, 58* and 59* refill mana and
                // health, 60* toggles debugEnabled and 63* toggles the text viewer; most of them
                // need a running game.
                if ((code = keyBuffer.toString()).equals("55*") && game != null) {
                    Engine.tutorialActive = false;
                    game.clearUnits(false);
                } else if (code.equals("56*") && game != null) {
                    Engine.tutorialActive = false;
                    game.clearUnits(true);
                } else if (code.equals("57*")) {
                    try {
                        // Deletes the saved record store and then ends the application; a failed
                        // delete is ignored.
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException ex) {
                    }
                    midlet.destroyApp(true);
                } else if (code.equals("58*") && game != null) {
                    game.focus.mana = game.focus.maxMana;
                } else if (code.equals("59*") && game != null) {
                    game.focus.health = game.focus.maxHealth;
                } else if (code.equals("60*")) {
                    debugEnabled = !debugEnabled;
                } else if (code.equals("61*")) {
                    // Clears bits 0 and 2 of every tile flag and raises maxLevelIndex to the last
                    // level.
                    for (int i = 0; i < Engine.tileFlags.length; i++) {
                        Engine.tileFlags[i] &= ~1;
                        Engine.tileFlags[i] &= ~4;
                    }
                    maxLevelIndex = GameScreen.levelCount - 1;
                } else if (code.equals("62*")) {
                    if (game != null) {
                        game.resetTiles();
                        game.checkSolved();
                    }
                } else if (code.equals("63*")) {
                    textViewerMode = !textViewerMode;
                    if (textViewerMode && game != null) {
                        textViewerTable = 5;
                        textViewerLine = 0;
                        game.showMessage(GameScreen.getText(textViewerTable, textViewerLine), 0);
                    }
                } else if (code.equals("64*")) {
                    // Cycles to the next language and wraps: with 3 languages, index 2 becomes 3,
                    // which equals the count, so it becomes 0.
                    if (++languageIndex == languageCount) {
                        languageIndex = 0;
                    }
                    refreshLanguage();
                } else if (code.equals("65*") && game != null) {
                    game.changeState(19);
                    // The game then receives key 0 instead of the '*' that ended the code.
                    key = 0;
                }
                // The buffer is cleared after any three keys, known code or not, so the next '#'
                // starts a new code.
                keyBuffer.setLength(0);
                collectingCode = false;
            }
        }
        // Code keys are not consumed and still go on to the game or the menu. In a game, key -6 is
        // left for run's frame loop unless Engine.subState is 34 or 31; outside a game every key
        // goes to pendingKey.
        if (state == 1) {
            if (key != -6 || Engine.subState == 34 || Engine.subState == 31) {
                game.pressKey(key);
            } else {
                pendingKey = key;
            }
        } else {
            pendingKey = key;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases are passed on only while a game is running.
        if (state == 1 && game != null) {
            game.releaseKey(keyCode);
        }
    }

    /**
     * Called by saveGame after the fixed header, writing into the same stream; it writes nothing
     * here.
     */
    public void writeState(DataOutputStream out) throws Exception {

    }

    public void loadStrings(DataInputStream in) {
        // Overrides entries 43-45, which are option captions of the volume item built in
        // createMenu type 7.
        strings[43] = "II";
        strings[44] = "IIII";
        strings[45] = "IIIIII";
        String old = strings[41];
        int spaceIndex;
        // In strings[41], every occurrence of the character after the first space is replaced by
        // TextRenderer.normalizeChar of it; without a space the string is left as it is.
        if ((spaceIndex = old.indexOf(" ")) > -1) {
            char replace = old.charAt(spaceIndex + 1);
            strings[41] = old.replace(replace, TextRenderer.normalizeChar(replace));
        }
    }

    /**
     * Record layout: byte settingsFlags, byte languageIndex, long startTime, int baseTime, int
     * baseSeed, then writeState. loadSave reads it back in the same order, and any failure leaves
     * the old record in place.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(settingsFlags);
            out.writeByte(languageIndex);
            out.writeLong(startTime);
            out.writeInt(baseTime);
            out.writeInt(baseSeed);
            writeState(out);
            writeRecord(out, baos, true);
        } catch (Exception error) {
        }
    }

    /**
     * Mask 3 returns the volume level itself (0-3); any other mask returns 1 if any of its bits
     * are set. With settingsFlags 5: computeFlag(3) = 1, computeFlag(4) = 1, computeFlag(2) = 0.
     */
    public static final int computeFlag(int flags) {
        if (flags == 3) {
            flags &= settingsFlags;
            return flags;
        }
        if ((flags & settingsFlags) > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * For mask 3 the value is stored as the volume level; for other masks any non-zero value
     * becomes -1, so all bits of the mask are set. For example, with flags 5, setFlags(3, 2) gives
     * (~3 & 5) | (3 & 2) = 4 | 2 = 6.
     */
    public static final void setFlags(int mask, int value) {
        boolean wasSilent = (settingsFlags & 3) == 0;
        if (mask != 3 && value != 0) {
            value = -1;
        }
        settingsFlags = (byte)((~mask & settingsFlags) | (mask & value));
        if (mask == 3) {
            if (value == 0) {
                EventSink.stop();
            } else {
                EventSink.setVolume(value);
                // The menu sound starts only when no game exists and the volume was 0 before this
                // call.
                if (game == null && wasSilent) {
                    EventSink.play(0);
                }
            }
        }
    }

    /**
     * With chooseLanguage the language menu (type 3) comes first; otherwise the glyphs are
     * preloaded and the start screen is shown.
     */
    public final void showFirstScreen(boolean toMenu, boolean chooseLanguage) {
        if (chooseLanguage) {
            setCurrentMenu(createMenu(3, null));
        } else {
            TextRenderer.preload(getClass());
            showStartScreen(toMenu);
        }
    }

    private void showStartScreen(boolean forceReload) {
        // Ends the splash: state -1 makes paint call drawStartScreen and drops the splash image.
        state = -1;
        splashImage = null;
        waitingForKey = true;
    }

    /**
     * Types 0, 3, 9 and 15, 6, 7, 10, 12 through type 0 read mainMenu.textWidth, so type 4 must
     * have built mainMenu first. An unknown type returns null.
     */
    public MenuList createMenu(int type, MenuList parent) {
        MenuList menu = null;
        switch (type) {
            case 0: {
                menu = new MenuList(screenWidth, screenHeight, titleItem, null);
                menu.anchor = Graphics.TOP | Graphics.HCENTER;
                // The menu is shifted right by half the main menu's text width plus 30 pixels.
                menu.marginLeft = (mainMenu.textWidth >> 1) + 30;
                break;
            }
            case 2: {
                menu = new MenuList(screenWidth, screenHeight, titleItem, null);
                menu.flags = 1;
                menu.anchor = Graphics.TOP | Graphics.LEFT;
                menu.rightCommand = new MenuItem(10, 14, parent);
                break;
            }
            case 3: {
                menu = new MenuList(screenWidth, screenHeight, null, null);
                menu.anchor = Graphics.TOP | Graphics.HCENTER;
                menu.marginLeft = (mainMenu.textWidth >> 1) + 30;
                menu.marginTop = 80;
                // Each language item carries action 25 + i, which onMenuItem maps back to index i,
                // so up to 21 languages fit. Only the first languageCount codes are languages:
                // loadLanguages packs the present ones to the front and leaves the slots after
                // them stale or null.
                for (int i = 0; i < languageCount; i++) {
                    MenuItem flagItem = menu.addContent(0, GMIDlet.instance.loadImage("lp__".concat(languageCodes[i])), false);
                    flagItem.action = 25 + i;
                    flagItem.y = 5;
                }
                menu.leftCommand = new MenuItem(0, 0, mainMenu);
                menu.reset();
                break;
            }
            case 4: {
                mainMenu = new MenuList(screenWidth, screenHeight, titleItem, null);
                mainMenu.anchor = Graphics.TOP | Graphics.HCENTER;
                mainMenu.marginLeft = (mainMenu.textWidth >> 1) + 30;
                MenuItem playItem = new MenuItem(0, 4);
                // Actions 7, 14, 18 and 79 are dispatched in onMenuItem to the options menu, the
                // about text, the portal menu and the quit confirmation.
                mainMenu.addItemWithAction(playItem, 12);
                MenuItem optionsItem = new MenuItem(0, 3);
                mainMenu.addItemWithAction(optionsItem, 7);
                MenuItem helpItem = new MenuItem(0, 7);
                mainMenu.addItemWithAction(helpItem, 13);
                MenuItem aboutItem = new MenuItem(0, 8);
                mainMenu.addItemWithAction(aboutItem, 14);
                // The portal item appears only when "/lang" gave a portalURL that resolved to a
                // non-null value.
                if (portalUrl != null) {
                    MenuItem portalItem = new MenuItem(0, 41);
                    mainMenu.addItemWithAction(portalItem, 18);
                }
                MenuItem quitItem = new MenuItem(0, 1);
                mainMenu.addItemWithAction(quitItem, 79);
                mainMenu.reset();
                menu = mainMenu;
                break;
            }
            case 15:
            case 6: {
                menu = createMenu(0, parent);
                MenuItem backItem = new MenuItem(0, 23, mainMenu);
                // Type 15 confirms quitting the application (left action 4 exits); type 6 confirms
                // leaving the game (left action 6 returns to the main menu).
                if (type == 15) {
                    menu.addContent(3, strings[54], false);
                    backItem.action = 4;
                    menu.rightCommand = new MenuItem(10, 24, mainMenu);
                } else {
                    menu.addContent(3, strings[40], false);
                    backItem.action = 6;
                    menu.rightCommand = new MenuItem(10, 24, parent);
                }
                menu.leftCommand = backItem;
                menu.reset();
                break;
            }
            case 7: {
                menu = createMenu(0, parent);
                menu.flags |= 1;
                MenuItem volumeItem = new MenuItem(0, new int[] { 22, 43, 44, 45 }, null);
                volumeItem.captionId = 66;
                volumeItem.action = 8;
                // The volume item has four options, and its selected index is the current volume
                // level 0-3.
                volumeItem.optionIndex = computeFlag(3);
                menu.addItemWithAction(volumeItem, volumeItem.action);
                // Language switching is offered only outside a game and with more than one
                // language; it also sets flag 2, so paint draws this menu under paintLock.
                if (game == null && languageCount > 1) {
                    int[] langIds = new int[languageCount];
                    for (int i = 0; i < languageCount; i++) {
                        langIds[i] = 12;
                    }
                    MenuItem langItem = new MenuItem(0, langIds, null);
                    langItem.captionId = 11;
                    langItem.action = 10;
                    langItem.optionIndex = languageIndex;
                    langItem.y = 18;
                    menu.addItemWithAction(langItem, langItem.action);
                    menu.flags |= 2;
                }
                MenuItem saveItem = new MenuItem(10, 14, parent);
                // Leaving the options through the right command saves the settings (action 11).
                saveItem.action = 11;
                menu.rightCommand = saveItem;
                menu.reset();
                break;
            }
            case 9: {
                menu = new MenuList(screenWidth, screenHeight, titleItem, null);
                menu.anchor = Graphics.TOP | Graphics.HCENTER;
                menu.marginLeft = (mainMenu.textWidth >> 1) + 30;
                menu.addItemWithAction(new MenuItem(0, 17), 16);
                // Menu 9 is the in-game menu; action 16 resumes play and action 5 asks before
                // returning to the main menu.
                if (Engine.state == 2) {
                    menu.addItemWithAction(new MenuItem(0, 5), 17);
                }
                menu.addItemWithAction(new MenuItem(0, 3), 7);
                menu.addItemWithAction(new MenuItem(0, 7), 13);
                menu.addItemWithAction(new MenuItem(0, 13), 5);
                menu.reset();
                break;
            }
            case 10: {
                menu = createMenu(0, parent);
                menu.addContent(3, strings[42], true);
                menu.leftCommand = new MenuItem(0, 23, mainMenu);
                // Left action 19 opens portalUrl and ends the application.
                menu.leftCommand.action = 19;
                menu.rightCommand = new MenuItem(10, 14, mainMenu);
                menu.reset();
                break;
            }
            case 12: {
                menu = createMenu(0, parent);
                menu.addContent(3, strings[46], true);
                MenuItem yesItem = new MenuItem(10, 23, parent);
                // Left action 21 restores a volume, and right action 20 (set below) mutes the
                // sound.
                yesItem.action = 21;
                menu.leftCommand = yesItem;
                menu.rightCommand = new MenuItem(10, 24, parent);
                menu.rightCommand.action = 20;
                menu.reset();
                break;
            }
        }
        // menuId keeps the menu type; drawSelection draws its box only for type 3.
        if (menu != null) {
            menu.menuId = type;
        }
        return menu;
    }

    public void onMenuItem(MenuItem item, MenuList menu) {
        // baseTime 0 means not seeded yet, so the time and seed are taken once, on the first menu
        // action, and later saved by saveGame.
        if (baseTime == 0) {
            baseTime = (int)Engine.getTime();
            baseSeed = GMIDlet.nextRandom(32);
        }
        // Any menu action, even a null item, clears the paused flag so that menu sound can play
        // again.
        EventSink.paused = false;
        if (item == null) {
            return;
        }
        switch (item.action) {
            case 4: {
                midlet.exitApp();
                break;
            }
            case 5: {
                setCurrentMenu(createMenu(6, menu));
                break;
            }
            case 6: {
                // The main menu is shown before the game is unloaded and dropped, and the settings
                // are saved afterwards.
                Engine.inGame = false;
                setCurrentMenu(mainMenu);
                game.unloadState();
                game = null;
                saveGame();
                break;
            }
            case 7: {
                setCurrentMenu(createMenu(7, menu));
                break;
            }
            case 8: {
                setFlags(3, item.optionIndex);
                break;
            }
            case 10: {
                // Only changes the language when there is more than one; optionIndex of the
                // language item is the new index.
                if (languageCount <= 1) break;
                languageIndex = (byte)item.optionIndex;
                refreshLanguage();
                break;
            }
            case 11: {
                saveGame();
                break;
            }
            case 14: {
                buildTextMenu(11, menu);
                break;
            }
            case 16: {
                // Passing null sets state 1 and unpauses the game, and loopState 5 sends run back
                // to game frames.
                setCurrentMenu(null);
                loopState = 5;
                EventSink.play(1);
                break;
            }
            case 18: {
                setCurrentMenu(createMenu(10, menu));
                break;
            }
            case 19: {
                openUrl(portalUrl);
                break;
            }
            case 20: {
                setFlags(3, 0);
                break;
            }
            case 21: {
                // With savedVolume 0 the sound comes back at level 2.
                setFlags(3, (savedVolume == 0 ? 2 : savedVolume));
                break;
            }
            case 24: {
                try {
                    // Opens the demo URL and always ends the application, even when the request
                    // fails.
                    midlet.platformRequest(demoUrl);
                } catch (Exception ex) {
                }
                midlet.destroyApp(true);
                break;
            }
            case 79: {
                setCurrentMenu(createMenu(15, menu));
                break;
            }
            default: {
                // actions 25..45 pick a language from the language menu
                if (item.action >= 25 && item.action <= 45 && languageCount > 1) {
                    languageIndex = (byte)(item.action - 25);
                    // Loads the new texts, preloads glyphs, stores the choice and moves to the
                    // start screen.
                    loadTextResource();
                    TextRenderer.preload(getClass());
                    saveGame();
                    showStartScreen(true);
                }
                break;
            }
        }
    }

    /**
     * Stops sound, asks the platform to open the URL and ends the application whatever the request
     * returns.
     */
    private void openUrl(String url) {
        EventSink.stop();
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
        }
        midlet.destroyApp(true);
    }

    public final void setCurrentMenu(MenuList menu) {
        if (menu != null) {
            currentMenu = menu;
            // && binds tighter than ||, so state becomes 2 when the main menu is shown from the
            // start screen, or when any menu is shown during a game.
            if (state == -1 && menu == mainMenu || state == 1) {
                state = 2;
            }
            currentMenu.updateSoftKeyIcons();
            // Showing the main menu starts the menu sound unless sound is paused.
            if (menu == mainMenu && !EventSink.paused) {
                EventSink.play(0);
            }
        } else {
            // null means return to the game, so game must not be null here.
            state = 1;
            game.unpause();
        }
    }

    /**
     * Returns true once for each hide: it consumes hideTime, then blocks until showNotify has run.
     */
    public final boolean resumeAfterHide() {
        if (hideTime > 0) {
            hideTime = 0;
            if (state != 1) {
                EventSink.paused = true;
            }
            // wait until the canvas is shown again
            while (lastShowTime <= 0) {
                synchronized (tickLock) {
                    try {
                        tickLock.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // On a menu with no game the sound restarts 1000 ms after the canvas reappears; the
            // menu loop plays it once soundStartTime has passed.
            if (state == 2 && game == null) {
                soundStartTime = lastShowTime + 1000;
            }
            return true;
        }
        return false;
    }

    /**
     * Reads a short count followed by that many writeUTF strings; a count of 0 gives an empty
     * array.
     */
    public static final String[] readStringArray(DataInputStream in) throws IOException {
        short count = in.readShort();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = in.readUTF();
        }
        return result;
    }

    /**
     * currentMenu must be set, because its soft key icons are refreshed in the new language.
     */
    private void refreshLanguage() {
        loadTextResource();
        TextRenderer.preload(getClass());
        currentMenu.updateSoftKeyIcons();
    }

    /**
     * The strings table is replaced as a whole. If the file for the chosen language cannot be
     * read, languageIndex falls back to 0 and loading is tried once more; if index 0 also fails,
     * strings stays null.
     */
    public static final synchronized void loadTextResource() {
        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(
                    new StringBuffer().append("/text__").append(languageCodes[languageIndex]).append(".txt").toString()));
            strings = null;
            strings = readStringArray(in);
            instance.loadStrings(in);
            in.close();
        } catch (Exception error) {
            if (languageIndex != 0) {
                languageIndex = 0;
                loadTextResource();
            }
        }
    }

    /**
     * Returns true only when no language was set before (languageIndex -1) and more than one
     * language text exists; otherwise false. The method always leaves through the catch block.
     */
    public final boolean loadLanguages() {
        DataInputStream in = new DataInputStream(Engine.getResource(getClass(), "/lang"));
        try {
            languageCodes = GMIDlet.readStringArray(in);
            languageCount = 0;
            // keep only the languages whose text file is present
            for (int i = 0; i < languageCodes.length; ++i) {
                try {
                    String path = new StringBuffer().append("/text__").append(languageCodes[i]).append(".txt").toString();
                    DataInputStream dis = new DataInputStream(Engine.getResource(getClass(), path));
                    dis.close();
                    System.gc();
                } catch (Exception error) {
                    languageCodes[i] = null;
                    continue;
                }
                // The codes are packed to the front. For codes en, de, fr with de missing, the
                // array ends as en, fr, fr and languageCount is 2.
                languageCodes[languageCount++] = languageCodes[i];
            }

            // key/value pairs follow until the end of the stream
            while (true) {
                String key = in.readUTF();
                String value = in.readUTF();
                if ("portalURL".equals(key)) {
                    portalUrl = resolveUrl(value);
                }
                if ("communityURL".equals(key)) {
                    resolveUrl(value);
                }
                // The key alone turns on demo mode; its value is read and ignored.
                if ("demo".equals(key)) {
                    demoMode = true;
                }
            }
        } catch (Exception error) {
            try {
                in.close();
            } catch (Exception closeError) {
            }
            if (languageIndex < 0) {
                languageIndex = 0;
                return languageCount > 1;
            }
            return false;
        }
    }

    /**
     * The text file is a run of sections, each a short count followed by writeUTF strings. For
     * sectionIndex 11, sections 0 to 10 are skipped and section 11 becomes the lines of a type 2
     * menu. Any read error leaves the current menu unchanged.
     */
    public final void buildTextMenu(int sectionIndex, MenuList parent) {
        try {
            String path = new StringBuffer().append("/text__").append(languageCodes[languageIndex]).append(".txt").toString();
            DataInputStream dis = new DataInputStream(Engine.getResource(getClass(), path));
            MenuList menu = createMenu(2, parent);
            for (int section = 0; section < sectionIndex; section++) {
                short stringCount = dis.readShort();
                for (int i = 0; i < stringCount; i++) {
                    // A writeUTF string starts with a two-byte length, so reading it and skipping
                    // that many bytes passes over one string.
                    dis.skipBytes(dis.readShort());
                }
            }
            short lineCount = dis.readShort();
            // In demo mode the about text (section 11) starts with a "DEMO" line.
            if (demoMode && sectionIndex == 11) {
                menu.addContent(3, "DEMO", false);
            }
            for (int j = 0; j < lineCount; j++) {
                if (sectionIndex == 10 && iconBytes[j] > 0) {
                    menu.addItem(4, -1, new byte[] { iconBytes[j], 20 });
                }
                menu.addContent(3, dis.readUTF(), true);
            }
            if (sectionIndex == 11) {
                // The about text ends with a version line built from the MIDlet-Version property.
                menu.addItem(2, -1, new StringBuffer().append(strings[25]).append(": ")
                        .append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            dis.close();
            menu.reset();
            setCurrentMenu(menu);
        } catch (Exception error) {
        }
    }

    /**
     * The settings are kept in record 1 of the store "op". On an empty store, addRecord creates
     * that first record; otherwise record 1 is overwritten. Closing the DataOutputStream first
     * flushes its bytes into data, and store errors are dropped.
     */
    public static final void writeRecord(DataOutputStream out, ByteArrayOutputStream data, boolean closeStream) throws Exception {
        if (closeStream) {
            data.close();
            out.close();
        }
        byte[] record = data.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("op", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception error) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
    }

    public void readState(DataInputStream in) throws Exception {
    }

    /**
     * Returns true when no readable record exists; in that case the store is deleted so that the
     * next save starts fresh.
     */
    public final boolean loadSave() {
        boolean isFresh = true;
        DataInputStream in = null;
        RecordStore store = null;
        boolean recoverOnError = false;
        try {
            store = RecordStore.openRecordStore("op", false);
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            isFresh = false;
        } catch (Exception error) {
            recoverOnError = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            // drop a store that could not be read
            if (recoverOnError) {
                try {
                    RecordStore.deleteRecordStore("op");
                } catch (RecordStoreException ex) {
                }
            }
        }
        // With no record, in is null and the first read throws, which is caught here, so the
        // default settings remain.
        try {
            // The fields are read in the order saveGame writes them, and readState then gets the
            // rest of the stream.
            settingsFlags = in.readByte();
            languageIndex = in.readByte();
            startTime = in.readLong();
            baseTime = in.readInt();
            baseSeed = in.readInt();
            readState(in);
        } catch (Exception error) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        return isFresh;
    }

    /**
     * Needs mainMenu for its margin. With a demo URL the left command opens it (action 24);
     * otherwise only the right command, which refers to the main menu, is offered.
     */
    public final void showDemoMenu() {
        MenuList menu = new MenuList(screenWidth, screenHeight, titleItem, null);
        menu.anchor = Graphics.TOP | Graphics.HCENTER;
        menu.marginLeft = (mainMenu.textWidth >> 1) + 30;
        menu.flags = 1;
        loadDemoText();
        menu.addContent(3, demoMessage, true);
        if (demoUrl != null) {
            MenuItem openItem = new MenuItem(0, 23);
            openItem.action = 24;
            menu.leftCommand = openItem;
            menu.rightCommand = new MenuItem(10, 24, mainMenu);
        } else {
            menu.rightCommand = new MenuItem(10, 14, mainMenu);
        }
        menu.reset();
        setCurrentMenu(menu);
    }

    private void loadDemoText() {
        InputStream in = Engine.getResource(getClass(), "/lang");
        try {
            DataInputStream dis = new DataInputStream(in);
            // The language list is read only to skip it, so the scan starts at the key/value part.
            GMIDlet.readStringArray(dis);
            // Keys are the code of the current language in lower case after "demoMsg__" and
            // "demoURL__"; a missing key leaves the value null.
            String messageKey = new StringBuffer().append("demoMsg__").append(languageCodes[languageIndex].toLowerCase()).toString();
            String urlKey = new StringBuffer().append("demoURL__").append(languageCodes[languageIndex].toLowerCase()).toString();
            demoMessage = null;
            demoUrl = null;
            // scan until the end of the stream
            while (true) {
                String key = dis.readUTF();
                if (messageKey.equals(key)) {
                    demoMessage = dis.readUTF();
                }
                if (urlKey.equals(key)) {
                    demoUrl = resolveUrl(dis.readUTF());
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void requestRepaint() {
        // paint draws only after this flag is cleared, and serviceRepaints blocks until the queued
        // paint has run.
        paintBlocked = false;
        repaint();
        serviceRepaints();
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        if (Engine.hashMismatch17()) {
            return;
        }
        // A height of exactly 240 is treated as the landscape view: the warning text, localized
        // when strings[55] exists, is wrapped to 240 pixels and replaces all drawing and input.
        if (newHeight == 240) {
            String msg = "Please close the slide to continue the game - it may not work properly in landscape view";
            if (strings != null && strings[55] != null) {
                msg = strings[55];
            }
            warningLines = wrapText(msg, 240, GMIDlet.graphics.getFont());
            landscapeWarning = true;
        } else {
            landscapeWarning = false;
        }
        // The loop thread sees this flag and repaints once.
        layoutDirty = true;
    }

    /**
     * Text that fits is returned as one line. Otherwise endIndex jumps from space to space, and
     * when a piece reaches maxWidth, the line is cut at the last end that fit, dropping that
     * space. Example: "aa bb cc", where "aa" and "bb cc" fit but "aa bb" does not, gives "aa" and
     * then "bb cc".
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        if (font.stringWidth(text) > maxWidth) {
            Vector parts = new Vector();
            int startIndex = 0;
            int endIndex = 1;
            int searchIndex = 1;
            while (startIndex < endIndex) {
                if (font.stringWidth(text.substring(startIndex, endIndex)) >= maxWidth) {
                    // Steps back from the previous end until the piece fits again.
                    while (font.stringWidth(text.substring(startIndex, searchIndex)) >= maxWidth) {
                        searchIndex--;
                    }
                    if (text.charAt(searchIndex) == ' ') {
                        parts.addElement(text.substring(startIndex, searchIndex));
                    } else {
                        parts.addElement(text.substring(startIndex, searchIndex + 1));
                    }
                    // The next line starts after the cut, skipping the space at searchIndex.
                    startIndex = searchIndex + 1;
                } else if (endIndex == text.length()) {
                    parts.addElement(text.substring(startIndex, endIndex));
                    break;
                }
                searchIndex = endIndex;
                if ((endIndex = text.indexOf(32, endIndex + 1)) == -1) {
                    endIndex = text.length();
                }
            }
            String[] lines = new String[parts.size()];
            parts.copyInto(lines);
            return lines;
        }
        return new String[] { text };
    }

    private void drawWarning() {
        Graphics g = GMIDlet.graphics;
        g.setColor(0);
        int viewWidth = getWidth();
        g.fillRect(0, 0, viewWidth, getHeight());
        g.setColor(0xFFFFFF);
        // Lines are spaced by the font height plus 4 pixels and centred horizontally on a black
        // screen.
        int lineHeight = g.getFont().getHeight() + 4;
        // Lines are centered in a 240-pixel height. Three lines of a 16-pixel font step by 20 and
        // start at (240 - 60) / 2 = 90.
        int startY = (240 - warningLines.length * lineHeight) / 2;
        for (int i = 0; i < warningLines.length; i++) {
            g.drawString(warningLines[i], viewWidth / 2, startY, Graphics.TOP | Graphics.HCENTER);
            startY += lineHeight;
        }
    }

    // "jad:Property" reads a JAD property; "jad:Property|prefix" appends it URL-encoded after prefix + "&url="
    private static String resolveUrl(String jadRef) {
        if (!jadRef.startsWith("jad:")) {
            return jadRef;
        }
        String afterJad = jadRef.substring(4);
        int pipeIdx = afterJad.lastIndexOf('|');
        // The prefix form is used only when text after the last '|' is not blank; a missing
        // property gives null. For property "b c" and prefix "P" the result is "P&url=b+c"; a
        // result longer than 128 characters returns the raw property value instead.
        if (pipeIdx != -1 && afterJad.substring(pipeIdx + 1).trim().length() != 0) {
            String propName = afterJad.substring(0, pipeIdx);
            String urlPrefix = afterJad.substring(pipeIdx + 1);
            String propValue;
            if ((propValue = GMIDlet.instance.getAppProperty(propName)) == null) {
                return null;
            }
            String urlValue;
            if ((urlValue = new StringBuffer().append(urlPrefix).append("&url=").append(urlEncode(propValue)).toString()).length() > 128) {
                return propValue;
            }
            return urlValue;
        }
        // Without a usable prefix, the whole reference, or the part before '|', names the
        // property.
        String propertyKey = pipeIdx == -1 ? afterJad : afterJad.substring(0, pipeIdx);
        return GMIDlet.instance.getAppProperty(propertyKey);
    }

    /**
     * Letters, digits, '-', '_' and '.' are kept, a space becomes '+', and any other character
     * becomes '%' followed by its char code in upper-case hex; '/' (47) becomes "%2F".
     */
    private static String urlEncode(String input) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == ' ') {
                result.append("+");
            } else if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                if (ch != '-' && ch != '_' && ch != '.') {
                    result.append("%");
                    result.append(Integer.toHexString(ch).toUpperCase());
                } else {
                    result.append(ch);
                }
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Called by run after a game session has ended and the settings have been saved.
     */
    public void onSessionEnd() {
    }

}
