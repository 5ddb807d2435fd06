/*
 * Drives the game's front end: it loads the startup resources, builds the game-specific menus,
 * starts and ends engine sessions, and stores progress. onLoopStart must run first, because it
 * reads the "/l" bundle in a fixed order and fills the images, levelCount, text tables and cursor
 * actors that every later drawing and menu method uses. Menu actions reach onMenuItem, which sets
 * campaignMode, Engine.state and the level indices and then calls enterState to replace any
 * running Engine. When that engine ends, onSessionEnd picks the next stage, a menu or the end of
 * the campaign. The static data blocks and the Canvas2 level and score fields are shared state
 * that writeData and readData carry to and from the save stream in one matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fills in Canvas2's hooks. Where a method calls super (loadStrings, createMenu, onMenuItem,
 * sendToMenu, drawSplash), the base behaviour runs first and this class only adds its own cases.
 */
public final class GameScreen extends Canvas2 {

    /**
     * Read as a single byte from "/l". In campaign mode, onSessionEnd ends the game once
     * currentLevelIndex reaches this value, and getLevel returns levelCount - 1 after that.
     */
    public static int levelCount;
    /**
     * Seven arrays filled by loadStrings. getText indexes them and returns a marker string instead
     * of throwing when an index is out of range.
     */
    public static String[][] textTables;

    /**
     * Action 132 and action 139 copy savedData into currentData and clear pendingData before
     * starting stage 2. Menu 21 offers the continue item (0x67) only while currentData is set, and
     * action 102 chooses menu 23 or menu 24 by the same test.
     */
    public static byte[] savedData = null;
    public static byte[] currentData = null;
    public static byte[] cachedData = null;
    public static byte[] pendingData = null;
    /**
     * Saved and loaded only together with cachedData, so it is meaningful only while cachedData is
     * non-null.
     */
    public static int cachedLevel = 0;
    /**
     * When true, onSessionEnd goes straight into the next campaign session instead of showing menu
     * 26. clearSaveData resets it.
     */
    public static boolean stageCleared = false;
    /**
     * Set when a campaign passes the last level, and written to the save. getLevel then returns
     * levelCount - 1. clearSaveData leaves it unchanged.
     */
    public static boolean finished = false;
    public static boolean campaignMode = false;

    /**
     * The Engine.state recorded by enterState in campaign mode. Action 103 restores it, and it is
     * saved as the second int.
     */
    public int savedState;
    /**
     * Non-null only between startup with language choice and the first key on the start screen,
     * which releases its sprite reference.
     */
    public Actor languageCursor;
    /**
     * Countdown that drives the blinking "press key" prompt in drawStartScreen.
     */
    private int blinkCounter = 5;
    /**
     * Offset of the scrolling background tiles. Each call to scrollPattern adds one to panX and
     * panY, and each value wraps back to 0 once it passes the tile size.
     */
    public int panX = 0;
    public int panY = 0;
    /**
     * Percentage from 0 to 100 shown by drawProgressBar. addProgress clamps it at 100.
     */
    public static int loadProgress = 0;
    public static boolean progressVisible = false;
    
    /**
     * Seeds the engine's shared Random from the current time, so each run gets a different
     * sequence.
     */
    public GameScreen(GMIDlet midlet) {
        super(midlet);
        Engine.random = new Random(Engine.getTime());
    }

    /**
     * Loads everything the menus need. It reads "/l" in a fixed order: two actor ids, tagged ids,
     * units, images, level count and event data. It then loads the save, languages, frames,
     * sprites and text, and calls showFirstScreen. There are nine addProgress(12) steps: after
     * eight the bar reads 96, and the ninth clamps it to 100 and hides it. Any exception in the
     * outer block is swallowed, so state is not set to 2 and showFirstScreen is not called.
     */
    public final void onLoopStart() {
        long startTime = Engine.getTime();
        System.out.println("loading....");
        // A splash image and a repaint are requested before the blocking reads, so something is on
        // screen while loading.
        state = -3;
        splashImage = Canvas2.midlet.loadImage("br0");
        requestRepaint();
        DataInputStream dis;
        try {
            int cnt;
            dis = new DataInputStream(Engine.getResource(getClass(), "/l"));
            // The first two bytes are the sprite indices of the cursor actor and the monster
            // actor, which are set up further down.
            byte cursorActorId = dis.readByte();
            byte monsterActorId = dis.readByte();
            // These keep -1 unless a tagged entry supplies them.
            byte deathEffectActorId = -1;
            byte languageCursorActorId = -1;
            cnt = dis.readShort();
            // tagged entries: the tag byte selects which value the next byte sets
            while (--cnt >= 0) {
                byte type = dis.readByte();
                switch (type) {
                    case 0:
                        deathEffectActorId = dis.readByte();
                        break;
                    case 1:
                        Engine.balanceTargetSprite = dis.readByte();
                        break;
                    case 2:
                        Engine.balanceMarkerSprite = dis.readByte();
                        break;
                    case 3:
                        languageCursorActorId = dis.readByte();
                        break;
                }
            }
           
            cnt = dis.readShort();
            // The unit count is a short, and each UnitInfo constructor reads its own record from
            // the same stream. Sorting happens only after every record is read.
            UnitInfo.units = new UnitInfo[cnt];
            for (int i = 0; i < cnt; ++i) {
                UnitInfo.units[i] = new UnitInfo(dis);
            }
            checkSplashTimeout(startTime);
            UnitInfo.sortUnits();
         
            // An image count byte is followed by one byte that is read and ignored. Images 0 and 1
            // are read first, and i is advanced to 2 so the loop continues from the third image.
            byte imageCount = dis.readByte();
            dis.readByte();
            GMIDlet.allocateImages(imageCount);
            int i = 0;
            ++i;
            GMIDlet.readImageAt(dis, 0);
            ++i;
            GMIDlet.readImageAt(dis, 1);
            while (i < imageCount) {
                GMIDlet.readImageAt(dis, i++);
                checkSplashTimeout(startTime);
            }
            
            resetProgress();
            addProgress(12);
   
            // The title item uses image 0, whose height drawBackground also uses to place its
            // panel.
            Canvas2.titleItem = new MenuItem(4, -1, GMIDlet.images[0]);
            Canvas2.titleItem.y = 0;
       
            levelCount = dis.readByte();
            checkSplashTimeout(startTime);
            addProgress(12);
           
            // The event data is the last part of "/l", so the stream can be closed right after it.
            EventSink.readFrom(dis);
            dis.close();
            checkSplashTimeout(startTime);
            addProgress(12);
            boolean isFresh = loadSave();
            addProgress(12);
            // Keeps the current value of flag 3 in savedVolume and then clears the flag.
            savedVolume = Canvas2.computeFlag(3);
            setFlags(3, 0);
         
            // Its result decides whether the language menu and its cursor are set up below.
            boolean chooseLanguage = loadLanguages();
            addProgress(12);
            InputStream frStream = Engine.getResource(getClass(), "/fr");
            try {
                dis = new DataInputStream(frStream);
                // The frame count is read as an unsigned byte, so a stored 200 gives 200 rather
                // than -56.
                Actor.initFrames(dis.readByte() & 255);             
                Actor.loadRegions(dis);
                dis.close();
                
                // frStream is reassigned here, so the finally block closes the sprite stream. The
                // "/fr" stream was already closed through dis.
                frStream = new DataInputStream(new SpriteDataStream(-1));
                dis = new DataInputStream(frStream);
                Actor.initSprites(dis.readShort());
            } catch (Exception exceptionDetail) {
                exceptionDetail.printStackTrace();
            } finally {
                try {
                    frStream.close();
                } catch (Exception exception) {}
            }
            addProgress(12);
           
            // Each actor is taken from Actor.sprites only after addSpriteRef and flushRefs for its
            // id.
            Actor.addSpriteRef(cursorActorId);
            Actor.flushRefs();
            Engine.cursor = Actor.sprites[cursorActorId];
            Engine.cursor.visible = true;
            Engine.cursor.playing = true;
            Engine.cursor.setAnimation(0);
            // cursorLayer is a second actor on the cursor's sprite, started on animation 5. Engine
            // draws it over the unit whose panel is shown (shownAlly).
            Engine.cursorLayer = new Actor(Actor.sprites[cursorActorId]);
            Engine.cursorLayer.visible = true;
            Engine.cursorLayer.setAnimation(5);
            Engine.cursorLayer.playing = true;
            Actor.addSpriteRef(monsterActorId);
            Actor.flushRefs();
            Engine.lastActor = Actor.sprites[monsterActorId];
            Engine.lastActor.visible = true;
            Engine.lastActor.playing = true;
            Engine.lastActor.setAnimation(0);
            Actor.addSpriteRef(deathEffectActorId);
            Actor.flushRefs();
            Unit.deathEffect = Actor.sprites[deathEffectActorId];
            Unit.deathEffect.visible = true;
            // Like the actors above it must play, or Actor.update never
            // advances it and the teleport (state 36) and dying units wait for its end forever.
            Unit.deathEffect.playing = true;
            Unit.deathEffect.animations[0][2] = 8;
            Unit.deathEffect.animations[0][0] = 1;
            addProgress(12);
    
            Canvas2.loadTextResource();
            addProgress(12);
 
            createMenu(4, null);
            // Without the language menu, languageCursor stays null. drawSelection depends on the
            // language menu (type 3) appearing only when chooseLanguage was true.
            if (!chooseLanguage) {
                startMode = 0;
            } else {
                Actor.addSpriteRef(languageCursorActorId);
                Actor.flushRefs();
                languageCursor = Actor.sprites[languageCursorActorId];
                languageCursor.visible = true;
                languageCursor.playing = true;
                languageCursor.setAnimation(1);
            }
            addProgress(12);
         
            // Loading counts as done here. The menu state must be set before showFirstScreen
            // chooses what to show.
            state = 2;
            showFirstScreen(isFresh, chooseLanguage);
        } catch (Exception exceptionDetail) {}
    }

    /**
     * The game's seven tables come first in the stream, and Canvas2's own strings follow. A
     * failure here is swallowed, and super.loadStrings still reads from wherever the stream
     * stopped.
     */
    public final void loadStrings(DataInputStream dis) {
        try {
            textTables = new String[7][];
            for (int i = 0; i < 7; ++i) {
                textTables[i] = GMIDlet.readStringArray(dis);
            }
        } catch (Exception exceptionDetail) {}
        super.loadStrings(dis);
    }

    /**
     * Out-of-range lookups return a marker that shows the requested table, the table count and the
     * index. For example, getText(9, 2) with seven tables returns "!TXT(9/7 :2) ".
     */
    public static final String getText(int tableIndex, int stringIndex) {
        return tableIndex >= 0 && tableIndex < textTables.length ? ((stringIndex >= 0 && stringIndex < textTables[tableIndex].length) ? textTables[tableIndex][stringIndex] : "!TXT(" + tableIndex + "/" + textTables.length + " :" + stringIndex + ") ") : "!TXT(" + tableIndex + "/" + textTables.length + " :" + stringIndex + ") ";
    }


    public final void drawSplash() {
        if (phase == 2) {
            return;
        }
        super.drawSplash();
    }

    /**
     * Draws image 1 centred on black. Once sendToMenu clears images[1], nothing is drawn. With
     * waitingForKey set, a framed prompt (table 4, entry 13) blinks. Otherwise the progress bar is
     * shown, except under the language menu.
     */
    public final void drawStartScreen() {
        Image splash = null;
        if (GMIDlet.images != null) {
            splash = GMIDlet.images[1];
        }
        if (splash != null) {
            int w = screenWidth;
            int h = screenHeight;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, w, h);
            screenGraphics.drawImage(splash, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (waitingForKey) {
                int fontId = 4;
                String msg = getText(fontId, 13);
                int lineH = TextRenderer.getLineHeight(fontId);
                int msgW = TextRenderer.measureString(fontId, msg);
                // Pads the message by 10 pixels on each side. For example, with msgW 100 and lineH
                // 12 on a 240x320 screen, the frame is at (60, 286), 120 wide and 32 high, and the
                // text bottom is at 308.
                Engine.drawTiledFrame((screenWidth - msgW) / 2 - 10, screenHeight - lineH * 2 - 10, msgW + 20, lineH + 20);
                // The counter runs down from 10. For values 5 and above the prompt is drawn, below
                // 5 it is hidden, and after reaching -1 it reloads. This gives a
                // 5-frame-on, 6-frame-off blink.
                if (--blinkCounter < 5) {
                    if (blinkCounter < 0) {
                        blinkCounter = 10;
                   }
                } else {
                    TextRenderer.drawString(fontId, msg, screenWidth / 2, screenHeight - lineH, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (currentMenu == null || currentMenu.menuId != 3) {
                drawProgressBar();
            }
        }
    }

    /**
     * Only the active item of the language menu gets a cursor. That menu appears only when
     * languageCursor was created, so the field is non-null here.
     */
    public final void drawSelection(Graphics g, int anchor, MenuList menuList, MenuItem item, boolean active) {
        if (menuList.menuId == 3 && active) {
            // The language cursor is placed half an item width to the left of the centred item.
            // With HCENTER in the anchor it is moved a further half screen left.
            int x = menuList.marginLeft - item.getWidth() / 2;
            int y = item.y + item.getHeight() / 2;
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= screenWidth >> 1;
            }
            languageCursor.posX = x;
            languageCursor.posY = y;
            languageCursor.drawFrame(0, 0);
        }
    }

    /**
     * A menu supplied by super is returned untouched. Otherwise ids 8, 21 and 23 to 27 are built
     * on base menu 0, tagged with their id and reset, and any other id gives null.
     */
    public final MenuList createMenu(int menuId, MenuList returnMenu) {
        MenuList menu = null;
        // When Engine.hashMismatch3() is true no menu is built and null is returned. Callers such as
        // setCurrentMenu then receive null.
        if (Engine.hashMismatch3()) {
            return null;
        }
        menu = super.createMenu(menuId, returnMenu);
        if (menu != null) {
            return menu;
        }
        int tableIndex = 4;
        switch (menuId) {
            case 8: {
                // Every game menu starts from base menu 0. The menuId is stored in the menu's
                // menuId afterwards, which drawBackground and afterMenuPaint test.
                menu = this.createMenu(0, returnMenu);
                // Menu 8 is the loading screen set by enterState. afterMenuPaint draws the
                // progress bar whenever this menu is current.
                menu.flags |= 1;
                menu.addItem(2, 31, null);
                break;
            }
            case 21: {
                menu = createMenu(0, returnMenu);
                // The hex actions match onMenuItem cases. 0x67 is 103 (continue), 0x66 is 102,
                // 0x87 is 135, 0x68 is 104, 0x86 is 134 and 0x8A is 138.
                if (currentData != null) {
                    menu.addItemWithAction(new MenuItem(0, 6), 0x67);
                }
                menu.addItemWithAction(new MenuItem(0, -1, getText(tableIndex, 9)), 0x66);
                menu.addItemWithAction(new MenuItem(0, 67), 0x87);
                menu.addItemWithAction(new MenuItem(0, 20), 0x68);
                menu.addItemWithAction(new MenuItem(0, -1, getText(tableIndex, 3)), 0x86);
                menu.addItemWithAction(new MenuItem(0, 68), 0x8A);
                menu.rightCommand = new MenuItem(10, 14, mainMenu);
                break;
            }
            case 23: {
                menu = createMenu(0, returnMenu);
                // Reached through action 102 when currentData exists. Its left command (128)
                // clears flag 8 and opens menu 24, and its right command goes back to returnMenu.
                menu.addContent(3, getText(tableIndex, 0), true);
                menu.leftCommand = new MenuItem(0, 23);
                menu.leftCommand.action = 128;
                menu.rightCommand = new MenuItem(10, 24, returnMenu);
                break;
            }
            case 26: {
                menu = createMenu(0, returnMenu);
                // Shown by onSessionEnd after a campaign session that was not cleared. Its left
                // command (132) restarts stage 2 from savedData, and its right command (133)
                // resumes at stage 0 or returns to the main menu.
                menu.addContent(3, getText(tableIndex, 5), true);
                menu.leftCommand = new MenuItem(0, 23);
                menu.leftCommand.action = 132;
                menu.rightCommand = new MenuItem(0, 24);
                menu.rightCommand.action = 133;
                break;
            }
            case 24: {
                menu = createMenu(0, returnMenu);
                // 0x7E is action 126, which clears the save and starts the campaign. 0x89 is
                // action 137, which sets flag 8 first and then does the same.
                menu.addItemWithAction(new MenuItem(0, 59), 0x7E);
                menu.addItemWithAction(new MenuItem(0, 60), 0x89);
                menu.rightCommand = new MenuItem(10, 14, mainMenu);
                break;
            }
            case 25: {
                tableIndex = 3;
                menu = createMenu(0, returnMenu);
                // Uses text table 3 instead of 4. Actions 0x81 to 0x83 (129 to 131) open text
                // menus 8, 9 and 10.
                menu.addItemWithAction(new MenuItem(0, -1, getText(tableIndex, 10)), 0x81);
                menu.addItemWithAction(new MenuItem(0, -1, getText(tableIndex, 11)), 0x82);
                menu.addItemWithAction(new MenuItem(0, -1, getText(tableIndex, 12)), 0x83);
                menu.rightCommand = new MenuItem(10, 14, returnMenu);
                break;
            }
            case 27: {
                menu = createMenu(0, returnMenu);
                // Reached through action 17. Its left command (139) restarts stage 2 from
                // savedData.
                menu.addContent(3, Canvas2.strings[70], true);
                menu.leftCommand = new MenuItem(0, 23);
                menu.leftCommand.action = 139;
                menu.rightCommand = new MenuItem(10, 24, returnMenu);
            }
        }
        if (menu != null) {
            menu.menuId = menuId;
            menu.reset();
        }
        return menu;
    }

    /**
     * The base handler runs first. Every case here ends the method through return or break, except
     * the two that fall through as their comments describe.
     */
    public final void onMenuItem(MenuItem item, MenuList currentMenu) {
        super.onMenuItem(item, currentMenu);
        if (item == null) {
            return;
        }
        switch (item.action) {
            case 12: {
                setCurrentMenu(this.createMenu(21, currentMenu));
                return;
            }
            case 17: {
                setCurrentMenu(this.createMenu(27, this.currentMenu));
                return;
            }
            case 13: {
                setCurrentMenu(this.createMenu(25, this.currentMenu));
                return;
            }
            // This case has no return and runs on into case 126, so flag 8 is set and the save
            // data is cleared before campaign mode starts at stage 1.
            case 137: {
                setFlags(8, 1);
            }

            case 126: {
                clearSaveData();
                campaignMode = true;
                Engine.state = 1;
                enterState();
                return;
            }

            // Outside demo mode this runs on into case 104 with Engine.freeMode set, starting a fresh
            // game at stage 0.
            case 138: {
                if (Canvas2.demoMode) {
                    showDemoMenu();
                    return;
                }
                Engine.freeMode = true;
            }

            case 104: {
                campaignMode = false;
                Engine.state = 0;
                enterState();
                return;
            }

            case 102: {
                if (currentData != null)
                    setCurrentMenu(this.createMenu(23, currentMenu));
                else {
                    setFlags(8, 0);
                    setCurrentMenu(this.createMenu(24, currentMenu));
                }
                return;
            }

            case 135: {
                Engine.state = 2;
                // Starts stage 2 outside campaign mode, on a level that Engine.randomInt picks
                // with getLevel() as its bound.
                Canvas2.currentLevelIndex = Engine.randomInt(getLevel());
                campaignMode = false;
                enterState();
                return;
            }

            case 128: {
                setFlags(8, 0);
                setCurrentMenu(this.createMenu(24, currentMenu));
                return;
            }

            case 129: {
                buildTextMenu(8, this.currentMenu);
                return;
            }

            case 130: {
                buildTextMenu(9, this.currentMenu);
                break;

            }

            case 131: {
                buildTextMenu(10, this.currentMenu);
                break;


            }

            // Outside demo mode this starts a non-campaign session at stage 4.
            case 134: {
                if (demoMode) {
                    showDemoMenu();
                    break;
                }

                campaignMode = false;
                Engine.state = 4;
                enterState();
                return;
            }

            case 133: {
                // Resumes at stage 0 only while a valid level index is set. A negative index falls
                // back to the main menu.
                if (Canvas2.currentLevelIndex >= 0) {
                    Engine.state = 0;
                    this.enterState();

                } else
                    setCurrentMenu(mainMenu);
                break;


            }

            case 132: {
                Engine.state = 2;
                currentData = savedData;
                pendingData = null;
                enterState();
                return;
            }

            case 103: {
                // Resumes the campaign at the recorded level and stage. Because campaignMode is
                // set, enterState records the same values again.
                Canvas2.currentLevelIndex = Canvas2.maxLevelIndex;
                campaignMode = true;
                Engine.state = savedState;
                enterState();
                return;
            }

            case 101: {
                // Only in demo mode does this stop events, dispose of the running engine and
                // return to the demo menu. Otherwise the action has no effect here.
                if (Canvas2.demoMode) {
                    loopState = 3;
                    state = 2;
                    EventSink.stop();
                    if (Canvas2.game != null) {
                        Canvas2.game.unloadState();
                        Canvas2.game = null;
                    }

                    showDemoMenu();
                    return;
                }
                break;
            }

            case 139: {
                Engine.state = 2;
                Canvas2.game.skipIntro = true;
                currentData = savedData;
                pendingData = null;
                enterState();
                break;
            }

        }

    }

    /**
     * When a sound has ended, the flag is cleared, and the sound start time restarts while no game
     * is running.
     */
    public final void sendToMenu(int key) {
        if (EventSink.soundEnded) {
            EventSink.soundEnded = false;
            if (Canvas2.game == null) {
                soundStartTime = Engine.getTime();
            }
        }
        // A key on the start screen frees the language cursor and drops the start picture
        // (images[1]) that drawStartScreen draws.
        if (state == -1 && waitingForKey) {
            // The first key on the start screen is used up here and is not passed to super. The
            // main menu is reset before menu 12 is shown on top of it.
            mainMenu.reset();
            state = 2;
            setCurrentMenu(createMenu(12, mainMenu));
            if (languageCursor != null) {
                Actor.releaseSpriteRef(languageCursor.spriteIndex);
                Actor.flushRefs();
                languageCursor = null;
            }
            GMIDlet.images[1] = null;
            return;
        }
        super.sendToMenu(key);
    }

    /**
     * The language menu gets the start screen plus a frame sized to its text. Every other menu
     * gets the scrolling pattern and a panel 223 pixels wide, built from parts of image 54 and
     * centred horizontally.
     */
    public final void drawBackground() {
        if (currentMenu.menuId == 3) {
            drawStartScreen();
            Engine.drawTiledFrame(currentMenu.marginLeft - currentMenu.textWidth / 2, currentMenu.marginTop, currentMenu.textWidth, currentMenu.listHeight);
            return;
        }
        this.scrollPattern();
        int x = (screenWidth - 223) / 2;
        int panelTop = GMIDlet.getImageHeight(0) + 0 + 7;
        int dialogH = screenHeight - panelTop - 10 - 35;
        screenGraphics.setColor(15990269);
        screenGraphics.fillRect(x + 35, panelTop + 25, 154, dialogH - 25);
        GMIDlet.drawStoredImageRegion(54, x + 35, panelTop, 35, 0, 154, 35, 0);
        GMIDlet.drawStoredImage(56, screenWidth / 2, panelTop - 14, Graphics.TOP | Graphics.HCENTER);
        GMIDlet.drawStoredImageRegion(54, x, panelTop + 15, 0, 0, 35, 70, 0);
        GMIDlet.drawStoredImageRegion(54, x + 35 + 154, panelTop + 15, 189, 0, 35, 70, 0);
        // For example, with image 0 40 pixels high on a 240x320 screen, panelTop is 47 and dialogH
        // is 228. That gives (228 - 47 + 15) / 41 = 4 side segments from y 117, bottomPosY 241 and
        // x 8.
        int segmentCount = (dialogH - panelTop + 15) / 41;
        int currentSegY = panelTop + 70;
        int j = 0;
        while (j < segmentCount) {
            GMIDlet.drawStoredImageRegion(54, x, currentSegY, 0, 29, 35, 41, 0);
            GMIDlet.drawStoredImageRegion(54, x + 35 + 154, currentSegY, 189, 29, 35, 41, 0);
            currentSegY += 41;
            ++j;
        }
        int bottomPosY = panelTop + (25 + dialogH - 34 - 25);
        GMIDlet.drawStoredImageRegion(54, x + 7, bottomPosY, 43, 35, 69, 34, 0);
        GMIDlet.drawStoredImageRegion(54, x + 2, bottomPosY + 34, 3, 70, 75, 25, 0);
        GMIDlet.drawStoredImageRegion(54, x + 2 + 75, bottomPosY + 34, 78, 70, 68, 35, 0);
        GMIDlet.drawStoredImage(57, screenWidth / 2, bottomPosY + 34 + 10, Graphics.TOP | Graphics.HCENTER);
        GMIDlet.drawStoredImageRegion(54, x + 7 + 2 + 75 + 68, bottomPosY, 116, 35, 69, 34, 0);
        GMIDlet.drawStoredImageRegion(54, x + 2 + 75 + 68, bottomPosY + 34, 146, 70, 75, 25, 0);
        if (demoMode) {
            // Moves the origin back to the screen corner, so the "Demo" label sits at the top
            // right whatever translation the menu drew with.
            screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
            int fontId = 4;
            int lineH = TextRenderer.getLineHeight(fontId);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(screenWidth - 50, 36, 50, lineH + 2);
            TextRenderer.drawString(fontId, "Demo", screenWidth, 36, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Tiling starts one tile left of and above the screen, so shifting by panX and panY never
     * leaves an uncovered strip. For example, with a 32-pixel tile, panX cycles from 0 to 32, and
     * the first column then starts between -32 and 0.
     */
    public final void scrollPattern() {
        int patternW = GMIDlet.getImageWidth(55);
        int patternH = GMIDlet.getImageHeight(55);
        int y = -patternH;
        while (y < screenHeight) {
            for (int x = -patternW; x < screenWidth; x += patternW) {
                GMIDlet.drawStoredImage(55, x + panX, y + panY, Graphics.TOP | Graphics.LEFT);
            }
            y += patternH;
            
        }
        
        panX++;
        if (panX > patternW) {
            panX = 0;
        }
        panY++;
        if (panY > patternH) {
            panY = 0;
        }
    }

    /**
     * Moves the origin to (0, -screenHeight/2), so the bar that drawProgressBar places 20 pixels
     * above the bottom appears 20 pixels above the middle. On a 320-pixel screen that is y 140.
     */
    public final void afterMenuPaint() {
        if (Engine.hashMismatch3()) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        if (currentMenu.menuId == 8 || progressVisible) {
            g.translate(-g.getTranslateX(), -g.getTranslateY() - (screenHeight / 2));
            drawProgressBar();
        }
    }

    /**
     * Runs when a running game ends. In campaign mode a level below levelCount either continues
     * straight on (stageCleared) or asks through menu 26. Reaching levelCount marks the game
     * finished and wipes the progress. A game run from stage 0 moves on to stage 2.
     */
    public final void onSessionEnd() {
        if (Engine.hashMismatch3()) {
            return;
        }
        // The session is dropped and the menu state restored before deciding what comes next, so
        // enterState or setCurrentMenu starts from a clean state.
        loopState = 3;
        state = 2;
        Canvas2.game = null;
        if (campaignMode) {
            if (Canvas2.currentLevelIndex < levelCount) {
                if (!stageCleared) {
                    setCurrentMenu(this.createMenu(26, this.currentMenu));
                } else {
                    enterState();
                }
            } else {
                // clearSaveData leaves finished set, so the save written next keeps the finished
                // flag with zeroed progress.
                finished = true;
                clearSaveData();
                saveGame();
                setCurrentMenu(mainMenu);
            }
        } else if (Engine.state == 0) {
            Engine.state = 2;
            enterState();
        } else if (demoMode) {
            showDemoMenu();
        } else {
            setCurrentMenu(mainMenu);
        }
    }

    /**
     * In demo mode only levels 0 to 2 can be entered; anything higher returns to the menu. In
     * campaign mode the stage and level are recorded first so that action 103 and the save can
     * return to them. Any running engine is told to quit and disposed before the new one is made,
     * so only one engine exists at a time.
     */
    private final void enterState() {
        if (demoMode && Canvas2.currentLevelIndex > 2) {
            showDemoMenu();
            return;
        }
        // Progress restarts at 0 and becomes visible, and the loading menu set below shows it.
        resetProgress();
        if (campaignMode) {
            savedState = Engine.state;
            Canvas2.maxLevelIndex = Canvas2.currentLevelIndex;
        }
        if (Canvas2.game != null) {
            Canvas2.game.aborted = true;
            Canvas2.game.unloadState();
        }
        Canvas2.game = new Engine(this);
        setCurrentMenu(createMenu(8, null));
        // loopState 4 lets addProgress keep counting while the new engine loads, even after the
        // bar is hidden.
        loopState = 4;
    }

    /**
     * For example, with maxLevelIndex 0 this returns 1, and after finishing with levelCount 10 it
     * returns 9.
     */
    public static final int getLevel() {
        if (finished) {
            return levelCount - 1;
        }
        return Math.max(1, Canvas2.maxLevelIndex);
    }

    /**
     * When Engine.hashMismatch3() is true, nothing is written, and readState likewise reads
     * nothing.
     */
    public final void writeState(DataOutputStream dos) throws Exception {
        if (Engine.hashMismatch3()) {
            return;
        }
        this.writeData(dos);
    }

    public final void readState(DataInputStream dis) throws Exception {
        if (Engine.hashMismatch3()) {
            return;
        }
        this.readData(dis);
    }

    /**
     * Save layout, read back in the same order by readData: maxLevelIndex, savedState, scoreA,
     * scoreB, finished, then length-prefixed blocks. A zero length stands for a null block, so a
     * present but empty array is restored as null.
     */
    private void writeData(DataOutputStream dos) throws Exception {
        dos.writeInt(Canvas2.maxLevelIndex);
        dos.writeInt(savedState);
        dos.writeInt(Canvas2.scoreA);
        dos.writeInt(Canvas2.scoreB);
        dos.writeBoolean(finished);
        if (cachedData != null) {
            // The length goes out as a short, so blocks longer than 32767 bytes read back as a
            // negative length and are skipped by readData's "> 0" test. That leaves the block's
            // bytes unread in the stream.
            dos.writeShort(cachedData.length);
            dos.write(cachedData);
            // cachedLevel is only written when cachedData is present, and readData only reads it
            // in that case, so the two conditions must stay matched.
            dos.writeInt(cachedLevel);
        } else {
            dos.writeShort(0);
        }
        // readData always reads four length shorts after the cached block, so without currentData
        // all four are written as zero. Adding or reordering blocks must keep both methods in step.
        if (currentData != null) {
            int i;
            if (Engine.tileFlags != null) {
                dos.writeShort(Engine.tileFlags.length);
                for (i = 0; i < Engine.tileFlags.length; ++i) {
                    dos.writeShort(Engine.tileFlags[i]);
                }
            } else {
                dos.writeShort(0);
            }
            if (savedData != null) {
                dos.writeShort(savedData.length);
                dos.write(savedData);
            } else {
                dos.writeShort(0);
            }
            if (currentData != null) {
                dos.writeShort(currentData.length);
                dos.write(currentData);
            } else {
                dos.writeShort(0);
            }
            if (pendingData != null) {
                dos.writeShort(pendingData.length);
                dos.write(pendingData);
            } else {
                dos.writeShort(0);
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                dos.writeShort(0);
            }
        }
    }

    /**
     * Lengths are read as signed shorts, and only a positive length replaces a block. A zero
     * length leaves the existing field as it was rather than setting it to null.
     */
    private void readData(DataInputStream dis) throws Exception {
        int stateLen;
        Canvas2.maxLevelIndex = dis.readInt();
        savedState = dis.readInt();
        Canvas2.scoreA = dis.readInt();
        Canvas2.scoreB = dis.readInt();
        finished = dis.readBoolean();
        stateLen = dis.readShort();
        if (stateLen > 0) {
            cachedData = new byte[stateLen];
            dis.readFully(cachedData);
            cachedLevel = dis.readInt();
        }
        stateLen = dis.readShort();
        if (stateLen > 0) {
            int i;
            // Tile flags are stored as a count followed by that many shorts, two bytes each.
            Engine.tileFlags = new short[stateLen];
            for (i = 0; i < stateLen; ++i) {
                Engine.tileFlags[i] = dis.readShort();
            }
        }
        stateLen = dis.readShort();
        if (stateLen > 0) {
            savedData = new byte[stateLen];
            dis.readFully(savedData);
        }
        stateLen = dis.readShort();
        if (stateLen > 0) {
            currentData = new byte[stateLen];
            dis.readFully(currentData);
        }
        stateLen = dis.readShort();
        if (stateLen > 0) {
            pendingData = new byte[stateLen];
            dis.readFully(pendingData);
        }
    }

    public static final void resetProgress() {
        progressVisible = true;
        loadProgress = 0;
    }

    /**
     * For example, at 96, adding 12 clamps the value to 100 and hides the bar.
     */
    public final void addProgress(int amount) {
        // Progress only counts while the bar is visible or during loopState 4. Reaching 100 hides
        // the bar. Each step calls requestRepaint to show the new value straight away during blocking
        // loads.
        if (loopState == 4 || progressVisible) {
            if (loadProgress + amount >= 100) {
                loadProgress = 100;
                progressVisible = false;
            } else {
                loadProgress += amount;
            }
            requestRepaint();
        }
    }

    /**
     * Drawn only once images[16] is loaded. The bar is centred for a 98-pixel width, 20 pixels
     * above the bottom, and shows loadProgress out of 100.
     */
    private void drawProgressBar() {
        if (GMIDlet.images != null) {
            if (GMIDlet.images[16] != null) {
                Unit.drawMiniBar(15, (screenWidth - 98) / 2, screenHeight - 20, Graphics.TOP | Graphics.LEFT, loadProgress, 100);
            }
        }
    }

    /**
     * This resets the progress, scores and data blocks but leaves cachedData, cachedLevel and
     * finished as they are.
     */
    private void clearSaveData() {
        Canvas2.maxLevelIndex = 0;
        Canvas2.scoreA = 0;
        Canvas2.currentLevelIndex = 0;
        Canvas2.scoreB = 0;
        savedData = null;
        currentData = null;
        pendingData = null;
        stageCleared = false;
        Engine.tileFlags = null;
    }
}
