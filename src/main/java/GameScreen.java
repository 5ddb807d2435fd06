import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas2 {

    public static int levelCount;
    public static String[][] textTables;

    public static byte[] savedData = null;
    public static byte[] currentData = null;
    public static byte[] cachedData = null;
    public static byte[] pendingData = null;
    public static int cachedCount = 0;
    public static boolean flagCleared = false;
    public static boolean finished = false;
    public static boolean resumeMode = false;

    public int savedState;
    public Actor introActor;
    private int blinkCounter = 5;
    public int panX = 0;
    public int panY = 0;
    public static int loadProgress = 0;
    public static boolean progressVisible = false;
    
    public GameScreen(GMIDlet aApp) {
        super(aApp);
        Engine.random = new Random(Engine.nowMillis());
    }

    public final void loadGame() {
        long startTime = Engine.nowMillis();
        System.out.println("loading....");
        state = -3;
        background = Canvas2.textRenderer.copyToBuffer("br0");
        flush();
        DataInputStream dis;
        try {
            int cnt;
            dis = new DataInputStream(Engine.openResource(getClass(), "/l"));
            byte commandActorId = dis.readByte();
            byte monsterActorId = dis.readByte();
            byte commandEffectIndex = -1;
            byte iconActorId = -1;
            // Tagged entries: the tag byte picks which value the next byte sets. Unknown tags
            // consume no value byte, so any other tag would misalign the rest of the stream.
            cnt = dis.readShort();
            // tagged entries: the tag byte selects which value the next byte sets
            while (--cnt >= 0) {
                byte type = dis.readByte();
                switch (type) {
                    case 0:
                        commandEffectIndex = dis.readByte();
                        break;
                    case 1:
                        Engine.d_10 = dis.readByte();
                        break;
                    case 2:
                        Engine.e_9 = dis.readByte();
                        break;
                    case 3:
                        iconActorId = dis.readByte();
                        break;
                }
            }
           
            cnt = dis.readShort();
            UnitInfo.units = new UnitInfo[cnt];
            for (int i = 0; i < cnt; ++i) {
                UnitInfo.units[i] = new UnitInfo(dis);
            }
            updateTiming(startTime);
            UnitInfo.sortUnits();
         
            // The byte after the image count is read and ignored. Images 0 and 1, the title and
            // the splash, are read before the loop so the loop starts at index 2. This assumes
            // imageCount is at least 2.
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
                updateTiming(startTime);
            }
            
            resetProgress();
            addProgress(12);
   
            // Progress goes up in steps of 12 over nine calls. 9 × 12 = 108, so the last call
            // clamps the value to 100 and hides the bar.
            Canvas2.titleItem = new MenuItem(4, -1, GMIDlet.images[0]);
            Canvas2.titleItem.y = 0;
       
            levelCount = dis.readByte();
            updateTiming(startTime);
            addProgress(12);
           
            EventSink.readFrom(dis);
            dis.close();
            updateTiming(startTime);
            addProgress(12);
            boolean hasSaveData = canContinue();
            addProgress(12);
            table = Canvas2.loadTable(3);
            setFlag(3, 0);
         
            boolean hasIntro = hasTutorial();
            addProgress(12);
            InputStream frStream = Engine.openResource(getClass(), "/fr");
            try {
                dis = new DataInputStream(frStream);
                // The count is masked to an unsigned byte, so a stored value of -1 means 255
                // actors.
                Actor.allocate(dis.readByte() & 255);             
                Actor.readEntries(dis);
                dis.close();
                
                frStream = new DataInputStream(new SpriteDataStream(-1));
                dis = new DataInputStream(frStream);
                Actor.readSpecs(dis.readShort());
            } catch (Exception exceptionDetail) {
                exceptionDetail.printStackTrace();
            } finally {
                try {
                    frStream.close();
                } catch (Exception exception) {}
            }
            addProgress(12);
           
            Actor.select(commandActorId);
            Actor.commit();
            Engine.heroActor = Actor.actors[commandActorId];
            Engine.heroActor.visible = true;
            Engine.heroActor.active = true;
            Engine.heroActor.setState(0);
            // The enemy is a separate copy built from the same actor spec as the hero. It differs
            // from the hero only in its starting state, 5.
            Engine.enemyActor = new Actor(Actor.actors[commandActorId]);
            Engine.enemyActor.visible = true;
            Engine.enemyActor.setState(5);
            Engine.enemyActor.active = true;
            Actor.select(monsterActorId);
            Actor.commit();
            Engine.allyActor = Actor.actors[monsterActorId];
            Engine.allyActor.visible = true;
            Engine.allyActor.active = true;
            Engine.allyActor.setState(0);
            Actor.select(commandEffectIndex);
            Actor.commit();
            Unit.deathEffect = Actor.actors[commandEffectIndex];
            Unit.deathEffect.visible = true;
            // Frame 0 of the death effect is given fixed values here rather than the loaded ones.
            Unit.deathEffect.frames[0][2] = 8;
            Unit.deathEffect.frames[0][0] = 1;
            addProgress(12);
    
            Canvas2.initGame();
            addProgress(12);
 
            createMenu(4, null);
            // With no tutorial, introActor stays null. paintItemOverlay and updateFrame depend on
            // the intro menu (anchor 3) appearing only when hasIntro was true.
            if (!hasIntro) {
                startMode = 0;
            } else {
                Actor.select(iconActorId);
                Actor.commit();
                introActor = Actor.actors[iconActorId];
                introActor.visible = true;
                introActor.active = true;
                introActor.setState(1);
            }
            addProgress(12);
         
            state = 2;
            start(hasSaveData, hasIntro);
        } catch (Exception exceptionDetail) {}
    }

    public final void readTextTables(DataInputStream dis) {
        try {
            textTables = new String[7][];
            for (int i = 0; i < 7; ++i) {
                textTables[i] = GMIDlet.readStringArray(dis);
            }
        } catch (Exception exceptionDetail) {}
        super.readTextTables(dis);
    }

    public static final String getText(int tableIndex, int stringIndex) {
        // Out-of-range indices return a visible "!TXT(table/count :index)" marker instead of
        // throwing. For example, getText(9, 2) with 7 tables gives "!TXT(9/7 :2) ".
        return tableIndex >= 0 && tableIndex < textTables.length ? ((stringIndex >= 0 && stringIndex < textTables[tableIndex].length) ? textTables[tableIndex][stringIndex] : "!TXT(" + tableIndex + "/" + textTables.length + " :" + stringIndex + ") ") : "!TXT(" + tableIndex + "/" + textTables.length + " :" + stringIndex + ") ";
    }


    public final void updateScreen() {
        if (phase == 2) {
            return;
        }
        super.updateScreen();
    }

    public final void drawSplash() {
        Image splash = null;
        if (GMIDlet.images != null) {
            splash = GMIDlet.images[1];
        }
        if (splash != null) {
            int w = screenWidth;
            int h = screenHeight;
            graphics.setColor(0);
            graphics.fillRect(0, 0, w, h);
            graphics.drawImage(splash, w >> 1, h >> 1, 3);
            if (ready) {
                int fontId = 4;
                String msg = getText(fontId, 13);
                int lineH = TextRenderer.getLineHeight(fontId);
                int msgW = TextRenderer.measureString(fontId, msg);
                Engine.drawPanel((screenWidth - msgW) / 2 - 10, screenHeight - lineH * 2 - 10, msgW + 20, lineH + 20);
                // The counter runs down from 10. For values 5 and above the prompt is drawn, below
                // 5 it is hidden, and after reaching -1 it reloads. This gives roughly a
                // 6-frame-on, 5-frame-off blink.
                if (--blinkCounter < 5) {
                    if (blinkCounter < 0) {
                        blinkCounter = 10;
                   }
                } else {
                    TextRenderer.drawString(fontId, msg, screenWidth / 2, screenHeight - lineH, 33);
                }
            } else if (menu == null || menu.anchorX != 3) {
                drawProgressBar();
            }
        }
    }

    public final void paintItemOverlay(Graphics g, int flags, MenuList menuList, MenuItem item, boolean active) {
        if (menuList.anchorX == 3 && active) {
            // The intro actor is placed half an item width to the left of the centred item, as a
            // cursor. With flag bit 1 set it is moved a further half screen left.
            int x = menuList.marginLeft - item.getWidth() / 2;
            int y = item.y + item.getHeight() / 2;
            if ((flags & 1) != 0) {
                x -= screenWidth >> 1;
            }
            introActor.move(x, y);
            introActor.draw();
        }
    }

    public final MenuList createMenu(int menuId, MenuList returnMenu) {
        int align;
        MenuList menu = null;
        // While the engine is busy no menu is built and null is returned. Callers such as setMenu
        // then receive null.
        if (Engine.isBusy()) {
            return null;
        }
        menu = super.createMenu(menuId, returnMenu);
        if (menu != null) {
            return menu;
        }
        int fontId = 4;
        switch (menuId) {
            case 8: {
                // Every game menu starts from base menu 0. The menuId is stored in anchorX
                // afterwards, which drawBackground and applyViewport test.
                menu = this.createMenu(0, returnMenu);
                align = 1;
                menu.flags |= align;
                menu.addItem(2, 31, null);
                break;
            }
            case 21: {
                menu = createMenu(0, returnMenu);
                if (currentData != null) {
                    menu.addItemWithOffset(new MenuItem(0, 6), 0x67);
                }
                menu.addItemWithOffset(new MenuItem(0, -1, getText(fontId, 9)), 0x66);
                menu.addItemWithOffset(new MenuItem(0, 67), 0x87);
                menu.addItemWithOffset(new MenuItem(0, 20), 0x68);
                menu.addItemWithOffset(new MenuItem(0, -1, getText(fontId, 3)), 0x86);
                menu.addItemWithOffset(new MenuItem(0, 68), 0x8A);
                menu.rightCommand = new MenuItem(10, 14, rootMenu);
                break;
            }
            case 23: {
                menu = createMenu(0, returnMenu);
                menu.addContent(3, getText(fontId, 0), true);
                menu.leftCommand = new MenuItem(0, 23);
                menu.leftCommand.action = 128;
                menu.rightCommand = new MenuItem(10, 24, returnMenu);
                break;
            }
            case 26: {
                menu = createMenu(0, returnMenu);
                menu.addContent(3, getText(fontId, 5), true);
                menu.leftCommand = new MenuItem(0, 23);
                menu.leftCommand.action = 132;
                menu.rightCommand = new MenuItem(0, 24);
                menu.rightCommand.action = 133;
                break;
            }
            case 24: {
                menu = createMenu(0, returnMenu);
                menu.addItemWithOffset(new MenuItem(0, 59), 0x7E);
                menu.addItemWithOffset(new MenuItem(0, 60), 0x89);
                menu.rightCommand = new MenuItem(10, 14, rootMenu);
                break;
            }
            case 25: {
                fontId = 3;
                menu = createMenu(0, returnMenu);
                menu.addItemWithOffset(new MenuItem(0, -1, getText(fontId, 10)), 0x81);
                menu.addItemWithOffset(new MenuItem(0, -1, getText(fontId, 11)), 0x82);
                menu.addItemWithOffset(new MenuItem(0, -1, getText(fontId, 12)), 0x83);
                menu.rightCommand = new MenuItem(10, 14, returnMenu);
                break;
            }
            case 27: {
                menu = createMenu(0, returnMenu);
                menu.addContent(3, Canvas2.labels[70], true);
                menu.leftCommand = new MenuItem(0, 23);
                menu.leftCommand.action = 139;
                menu.rightCommand = new MenuItem(10, 24, returnMenu);
            }
        }
        if (menu != null) {
            menu.anchorX = menuId;
            menu.reset();
        }
        return menu;
    }

    public final void onCommand(MenuItem item, MenuList currentMenu) {
        super.onCommand(item, currentMenu);
        if (item == null) {
            return;
        }
        switch (item.action) {
            case 12: {
                MenuList menu = this.createMenu(21, currentMenu);
                setMenu(menu);
                return;
            }
            case 17: {
                setMenu(this.createMenu(27, menu));
                return;
            }
            case 13: {
                setMenu(this.createMenu(25, menu));
                return;
            }
            // This case has no return and runs on into case 126, so flag 8 is set and the save
            // data is cleared before resume mode starts at stage 1.
            case 137: {
                setFlag(8, 1);
            }

            case 126: {
                clearSaveData();
                resumeMode = true;
                Engine.stage = 1;
                enterState();
                return;
            }

            // Outside demo mode this runs on into case 104 with specialStart set, starting a fresh
            // game at stage 0.
            case 138: {
                if (Canvas2.demoMode) {
                    exitToMenu();
                    return;
                }
                Engine.specialStart = true;
            }

            case 104: {
                resumeMode = false;
                Engine.stage = 0;
                enterState();
                return;
            }

            case 102: {
                if (currentData != null)
                    setMenu(this.createMenu(23, currentMenu));
                else {
                    setFlag(8, 0);
                    setMenu(this.createMenu(24, currentMenu));
                }
                return;
            }

            case 135: {
                Engine.stage = 2;
                Canvas2.currentLevel = Engine.selectLevel(getLevel());
                resumeMode = false;
                enterState();
                return;
            }

            case 128: {
                setFlag(8, 0);
                setMenu(this.createMenu(24, currentMenu));
                return;
            }

            case 129: {
                openSubmenu(8, menu);
                return;
            }

            case 130: {
                openSubmenu(9, menu);
                break;

            }

            case 131: {
                openSubmenu(10, menu);
                break;


            }

            case 134: {
                if (demoMode) {
                    exitToMenu();
                    break;
                }

                resumeMode = false;
                Engine.stage = 4;
                enterState();
                return;
            }

            case 133: {
                if (Canvas2.currentLevel >= 0) {
                    Engine.stage = 0;
                    this.enterState();

                } else
                    setMenu(rootMenu);
                break;


            }

            case 132: {
                Engine.stage = 2;
                currentData = savedData;
                pendingData = null;
                enterState();
                return;
            }

            case 103: {
                Canvas2.currentLevel = Canvas2.unlockedLevel;
                resumeMode = true;
                Engine.stage = savedState;
                enterState();
                return;
            }

            case 101: {
                if (Canvas2.demoMode) {
                    transition = 3;
                    state = 2;
                    EventSink.clear();
                    if (Canvas2.engine != null) {
                        Canvas2.engine.dispose();
                        Canvas2.engine = null;
                    }

                    exitToMenu();
                    return;
                }
                break;
            }

            case 139: {
                Engine.stage = 2;
                Canvas2.engine.skipIntro = true;
                currentData = savedData;
                pendingData = null;
                enterState();
                break;
            }

        }

    }

    public final void updateFrame(int elapsed) {
        if (EventSink.dirty) {
            EventSink.dirty = false;
            if (Canvas2.engine == null) {
                timer = Engine.nowMillis();
            }
        }
        // Leaving the intro frees the intro actor and drops the splash image (images[1]), so
        // drawSplash has nothing left to draw afterwards.
        if (state == -1 && ready) {
            rootMenu.reset();
            state = 2;
            setMenu(createMenu(12, rootMenu));
            if (introActor != null) {
                Actor.release(introActor.id);
                Actor.commit();
                introActor = null;
            }
            GMIDlet.images[1] = null;
            return;
        }
        super.updateFrame(elapsed);
    }

    public final void drawBackground() {
        if (menu.anchorX == 3) {
            drawSplash();
            Engine.drawPanel(menu.marginLeft - menu.textWidth / 2, menu.marginTop, menu.textWidth, menu.listHeight);
            return;
        }
        this.scrollPattern();
        // The frame is 223 pixels wide: a 35-pixel left edge, a 154-pixel centre and a 35-pixel
        // right edge, with 35 + 154 + 35 = 224, so the frame overlaps the centred width by one
        // pixel. Everything is drawn in pieces from stored image 54.
        int x = (screenWidth - 223) / 2;
        int panelTop = GMIDlet.getImageHeight(0) + 0 + 7;
        int dialogH = screenHeight - panelTop - 10 - 35;
        graphics.setColor(15990269);
        graphics.fillRect(x + 35, panelTop + 25, 154, dialogH - 25);
        GMIDlet.drawStoredImageRegion(54, x + 35, panelTop, 35, 0, 154, 35, 0);
        GMIDlet.drawStoredImage(56, screenWidth / 2, panelTop - 14, 17);
        GMIDlet.drawStoredImageRegion(54, x, panelTop + 15, 0, 0, 35, 70, 0);
        GMIDlet.drawStoredImageRegion(54, x + 35 + 154, panelTop + 15, 189, 0, 35, 70, 0);
        // The number of 41-pixel side segments that fit below the 70-pixel top corners. Integer
        // division drops any partial segment.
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
        GMIDlet.drawStoredImage(57, screenWidth / 2, bottomPosY + 34 + 10, 17);
        GMIDlet.drawStoredImageRegion(54, x + 7 + 2 + 75 + 68, bottomPosY, 116, 35, 69, 34, 0);
        GMIDlet.drawStoredImageRegion(54, x + 2 + 75 + 68, bottomPosY + 34, 146, 70, 75, 25, 0);
        if (demoMode) {
            // The translation is reset so the "Demo" label sits at fixed screen coordinates
            // whatever offset the menu applied.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            int fontId = 4;
            int lineH = TextRenderer.getLineHeight(fontId);
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 50, 36, 50, lineH + 2);
            TextRenderer.drawString(fontId, "Demo", screenWidth, 36, 24);
        }
    }

    public final void scrollPattern() {
        int patternW = GMIDlet.getImageWidth(55);
        int patternH = GMIDlet.getImageHeight(55);
        int y = -patternH;
        while (y < screenHeight) {
            for (int x = -patternW; x < screenWidth; x += patternW) {
                GMIDlet.drawStoredImage(55, x + panX, y + panY, 20);
            }
            y += patternH;
            
        }
        
        // The pattern is shifted one pixel a frame on both axes and wraps once the offset passes
        // the tile size. Drawing starts one tile before 0 so the shifted tiles still cover the
        // top-left edge.
        panX++;
        if (panX > patternW) {
            panX = 0;
        }
        panY++;
        if (panY > patternH) {
            panY = 0;
        }
    }

    public final void applyViewport() {
        if (Engine.isBusy()) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        if (menu.anchorX == 8 || progressVisible) {
            // The progress bar is drawn half a screen up from its usual bottom position, in
            // untranslated coordinates.
            g.translate(-g.getTranslateX(), -g.getTranslateY() - (screenHeight / 2));
            drawProgressBar();
        }
    }

    /**
     * Runs when a running game ends. In resume mode a level below levelCount either continues
     * straight on (flagCleared) or asks through menu 26. Reaching levelCount marks the game
     * finished and wipes the progress. A game run from stage 0 moves on to stage 2.
     */
    public final void onAction() {
        if (Engine.isBusy()) {
            return;
        }
        transition = 3;
        state = 2;
        Canvas2.engine = null;
        if (resumeMode) {
            if (Canvas2.currentLevel < levelCount) {
                if (!flagCleared) {
                    MenuList menu = this.createMenu(26, this.menu);
                    setMenu(menu);
                } else {
                    enterState();
                }
            } else {
                finished = true;
                clearSaveData();
                reset();
                setMenu(rootMenu);
            }
        } else if (Engine.stage == 0) {
            Engine.stage = 2;
            enterState();
        } else if (demoMode) {
            exitToMenu();
        } else {
            setMenu(rootMenu);
        }
    }

    /**
     * In demo mode only levels 0 to 2 can be entered; anything higher returns to the menu. In
     * resume mode the stage and level are recorded first so that action 103 and the save can
     * return to them. Any running engine is told to quit and disposed before the new one is made,
     * so only one engine exists at a time.
     */
    private final void enterState() {
        if (demoMode && Canvas2.currentLevel > 2) {
            exitToMenu();
            return;
        }
        resetProgress();
        if (resumeMode) {
            savedState = Engine.stage;
            Canvas2.unlockedLevel = Canvas2.currentLevel;
        }
        if (Canvas2.engine != null) {
            Canvas2.engine.quitRequested = true;
            Canvas2.engine.dispose();
        }
        Canvas2.engine = new Engine(this);
        setMenu(createMenu(8, null));
        transition = 4;
    }

    /**
     * Never returns less than 1 before the game is finished. Once it is finished it returns the
     * last level index, levelCount - 1.
     */
    public static final int getLevel() {
        if (finished) {
            return levelCount - 1;
        }
        return Math.max(1, Canvas2.unlockedLevel);
    }

    public final void save(DataOutputStream dos) throws Exception {
        if (Engine.isBusy()) {
            return;
        }
        this.writeState(dos);
    }

    public final void load(DataInputStream dis) throws Exception {
        if (Engine.isLoading()) {
            return;
        }
        this.readState(dis);
    }

    /**
     * Save layout, read back in the same order by readState: unlockedLevel, savedState, scoreA,
     * scoreB, finished, then length-prefixed blocks. A zero length stands for a null block, so a
     * present but empty array is restored as null.
     */
    private void writeState(DataOutputStream dos) throws Exception {
        dos.writeInt(Canvas2.unlockedLevel);
        dos.writeInt(savedState);
        dos.writeInt(Canvas2.scoreA);
        dos.writeInt(Canvas2.scoreB);
        dos.writeBoolean(finished);
        if (cachedData != null) {
            // The length goes out as a short, so blocks longer than 32767 bytes read back as a
            // negative length and are skipped by readState's "> 0" test. That leaves the block's
            // bytes unread in the stream.
            dos.writeShort(cachedData.length);
            dos.write(cachedData);
            // cachedCount is only written when cachedData is present, and readState only reads it
            // in that case, so the two conditions must stay matched.
            dos.writeInt(cachedCount);
        } else {
            dos.writeShort(0);
        }
        // When currentData is null only one zero short is written here, yet readState always reads
        // four length shorts after the cached block. A save made without currentData is therefore
        // shorter than the reader expects, and adding or reordering blocks must keep both methods
        // in step.
        if (currentData != null) {
            int i;
            if (Engine.pickedCards != null) {
                dos.writeShort(Engine.pickedCards.length);
                for (i = 0; i < Engine.pickedCards.length; ++i) {
                    dos.writeShort(Engine.pickedCards[i]);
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
            dos.writeShort(0);
        }
    }

    /**
     * Blocks whose stored length is zero or less leave the existing static value untouched rather
     * than clearing it. Stale data from earlier in the session can therefore survive a load.
     */
    private void readState(DataInputStream dis) throws Exception {
        int stateLen;
        Canvas2.unlockedLevel = dis.readInt();
        savedState = dis.readInt();
        Canvas2.scoreA = dis.readInt();
        Canvas2.scoreB = dis.readInt();
        finished = dis.readBoolean();
        stateLen = dis.readShort();
        if (stateLen > 0) {
            cachedData = new byte[stateLen];
            dis.readFully(cachedData);
            cachedCount = dis.readInt();
        }
        stateLen = dis.readShort();
        if (stateLen > 0) {
            int i;
            Engine.pickedCards = new short[stateLen];
            for (i = 0; i < stateLen; ++i) {
                Engine.pickedCards[i] = dis.readShort();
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

    public final void addProgress(int amount) {
        // Progress only counts while the bar is visible or during transition 4. Reaching 100 hides
        // the bar. Each step calls flush to show the new value straight away during blocking
        // loads.
        if (transition == 4 || progressVisible) {
            if (loadProgress + amount >= 100) {
                loadProgress = 100;
                progressVisible = false;
            } else {
                loadProgress += amount;
            }
            flush();
        }
    }

    private void drawProgressBar() {
        if (GMIDlet.images != null) {
            // The bar is drawn only once image 16 is loaded.
            if (GMIDlet.images[16] != null) {
                Unit.drawBar(15, (screenWidth - 98) / 2, screenHeight - 20, 20, loadProgress, 100);
            }
        }
    }

    /**
     * This resets the progress, scores and data blocks but leaves cachedData, cachedCount and
     * finished as they are.
     */
    private void clearSaveData() {
        Canvas2.unlockedLevel = 0;
        Canvas2.scoreA = 0;
        Canvas2.currentLevel = 0;
        Canvas2.scoreB = 0;
        savedData = null;
        currentData = null;
        pendingData = null;
        flagCleared = false;
        Engine.pickedCards = null;
    }
}
