import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {
    public static GMIDlet midlet2;
    public static Graphics gc;
    private GameScreen controller;
    private boolean paused;
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    public static Engine instance;
    private int inputAccumulator;
    public boolean _dirty;
    public boolean _menuPending;
    private boolean levelWon;
    public static Random random;
    public String[] strings;
    public static short[][] userScripts;
    private boolean dirty;
    public boolean launched;
    private static int pendingIndex;
    private static int savedTile;
    private static int fallbackTarget;
    private static int exitTile;
    private int scrollX;
    private int scrollY;
    private int cameraX;
    private int cameraY;
    private int maxX;
    private int maxY;
    public static int viewX;
    public static int viewY;
    public int levelIndex;
    public static int gameState;
    private int stackDepth;
    public static Board headerActions;
    public static Board flatSprites;
    public Unit activeSpriteLayer;
    public Unit currentNode;
    public Unit target;
    public Unit focusSprite;
    public static Actor cursor;
    public static Actor cursorLayer;
    private int entryId;
    private int doorCount;
    private Actor[] mapObjects;
    private Actor[] effects;
    private Actor[] actors;
    public static Board2 mapLayer;
    private static int[] collisionData;
    public byte mode;
    private int listOffset;
    private int listCount;
    private int pageSize;
    private int turnCount;
    private int turnLimit;
    public static int state;
    private int pendingState;
    private byte goalType;
    private static int goalTarget;
    private boolean hasPendingSave;
    public static boolean fullRedraw;
    private boolean menuOpen;
    public boolean aborted;
    private Actor pointer;
    private static int markX;
    private static int markY;
    private static int markIndex;
    public String[] menuItems;
    public byte requiredRounds;
    public byte roundsDone;
    public boolean levelOption;
    private byte trackedUnit;
    private int dragStartX;
    private int dragStartY;
    private int selectorMode;
    private Actor[] markers;
    private int panelSpeed;
    public static short[] starsBlinking;
    public short[] oldStars;
    public Actor[] sprites;
    public Actor mapLayer2;
    public short spriteCount;
    public int obstacleReserve;
    public boolean revealing;
    public byte[] traps;
    public short currentLoadIndex;
    public short[] levelExits;
    public Unit rectA;
    private int spotlightEffect;
    public static boolean demo;
    public static int demoLevel;
    private Actor actionMenu;
    public static boolean timedLevel;
    private static int bonusIndex;
    public static byte clockSprite;
    public static byte barSprite;
    private Actor pulses1;
    private Actor pulses2;
    private int clockX;
    private int clockY;
    public short roundScript;
    public static boolean FLAG_RADAR;
    private int timerStart;
    private int timerElapsed;

    /**
     * Reads level "/l"+currentScreen field by field. Every read must stay in file order, since
     * each Board, Effect, Unit and Actor constructor continues from where the previous read
     * stopped. Any exception ends loading silently and skips the remaining steps. Each of the 19
     * progress steps adds 6, so a full load adds 114.
     */
    private void loadLevel() {
        menuOpen = false;
        controller.addProgress(6);
        try {
            DataInputStream stream = new DataInputStream(getResourceStream(
                getClass(), new StringBuffer().append("/l").append(
                    Canvas2.currentScreen).toString()));
            controller.addProgress(6);
            // The header short and byte are read only to keep the stream aligned.
            stream.readShort();
            stream.readByte();
            cursor.posX = stream.readShort();
            cursor.posY = stream.readShort();
            cursor.snapToGrid();
            controller.addProgress(6);
            byte savedBgImageId = stream.readByte();
            short count;
            // Runs count times; a zero or negative count reads no records. Each record is a tag
            // byte followed by a payload whose size depends on the tag.
            for (count = stream.readShort(); --count >= 0;) {
                switch (stream.readByte()) {
                    case 0:
                        // Changing the goal resets goalTarget, which checkLevelEnd compares
                        // against headerActions.unitMask.
                        goalType = stream.readByte();
                        goalTarget = 0;
                        break;
                    case 1:
                        // Masked to read the byte as unsigned, 0 to 255; a stored 0xFF becomes
                        // 255.
                        turnLimit = stream.readByte()&0xff;
                        break;
                    case 2:
                        pendingIndex = stream.readShort();
                        break;
                    case 3:
                        byte id;
                        // The sprite is registered and flushed before Actor.sprites[id] is read;
                        // every sprite use in this file follows the same pair.
                        Actor.addSpriteRef(id = stream.readByte());
                        Actor.flushRefs();
                        actionMenu = new Actor(Actor.sprites[id]);
                        actionMenu.playing = true;
                        break;
                    case 4:
                        savedTile = stream.readShort();
                        break;
                    case 5:
                        fallbackTarget = stream.readShort();
                        break;
                    case 6:
                        stackDepth = stream.readByte();
                        break;
                    case 7:
                        menuOpen = stream.readBoolean();
                        break;
                    case 8:
                        timedLevel = stream.readBoolean();
                        break;
                    case 9:
                        exitTile = stream.readShort();
                        break;
                    case 10:
                        requiredRounds = stream.readByte();
                        break;
                    case 11:
                        levelOption = stream.readBoolean();
                        break;
                    case 12:
                        trackedUnit = stream.readByte();
                        break;
                    // Tags without a case consume no payload, so such tags may only mark records
                    // that have none.
                    default:
                        break;
                }
            }
            controller.addProgress(6);
            // Only a restore or quick load keeps the three script targets just read. Otherwise
            // they become -1, which runFrame treats as "no script".
            if (!GameScreen.FLAG_RESTORE && !Canvas2.bQuickLoad) {
                pendingIndex = fallbackTarget = savedTile = -1;
            }
            stream.readShort();
            headerActions = new Board(stream);
            flatSprites = new Board(stream);
            controller.addProgress(6);
            readSpriteData(stream);
            controller.addProgress(6);
            stream.readByte();
            {
                short len;
                // Two ints per entry: the raw int, then a 24-bit value.
                collisionData = new int[(len = stream.readShort()) * 2];
                for (int i = 0; i < len; i++) {
                    collisionData[i * 2] = stream.readInt();
                    // Java evaluates operands left to right, so the short is read before the byte,
                    // and << binds tighter than |. Example: short 0x1234 and byte 0x05 pack to
                    // 0x051234.
                    collisionData[i * 2 + 1] =
                            (stream.readShort() &
                             65535) |
                            (stream.readByte() &
                             255) << 16;
                    // fresh full-version games clear this flag on screens 0 and 2
                    if ((!GameScreen.FLAG_RESTORE && !demo) &&
                        (Canvas2.currentScreen == 0 || Canvas2.currentScreen == 2)) {

                        // 0x100000 is bit 20, which lies in the byte's part of the packed value.
                        collisionData[i * 2 + 1] &= ~0x100000;
                    }
                }

            }
            controller.addProgress(6);
            stream.readShort();
            Effect.table = null;
            // count is reused here for the effect total.
            Effect.table = new Effect[count = stream.readShort()];
            Effect.count = count;
            // The index is a byte, so this loop assumes at most 127 effects.
            for (byte i = 0; i < count; i++) {
                Effect e;
                (e = new Effect()).load(stream, i);
                Effect.table[i] = e;
            }

            // The three actor arrays follow in this order: map objects, effects, actors.
            stream.readShort();
            mapObjects = readActorArray(stream, false);
            controller.addProgress(6);
            effects = readActorArray(stream, true);
            controller.addProgress(6);
            actors = readActorArray(stream, false);
            controller.addProgress(6);
            // The length is always read, but the unit records are skipped when a paused game is
            // restored. Nothing else is read from this stream afterwards, so later data is
            // unaffected.
            short persistentLen = stream.readShort();
            if (!GameScreen.FLAG_RESTORE || GameScreen.pausedData == null) {

                for (int k = 0; k < persistentLen; k++) {
                    Unit u;
                    // Team 0 units go to headerActions. A type 7 unit on the last level becomes
                    // focusSprite instead of joining a board, and every other unit goes to
                    // flatSprites.
                    if ((u = new Unit(stream)).team ==
                        0) {
                        headerActions.addUnit(u);
                    } else if ((u.type == 7) &&
                               Canvas2.currentScreen ==
                               GameScreen.nLevelsCount - 1) {

                        UnitInfo.getUnit((byte) 25).initSprites();
                        // With FLAG_RADAR set, that unit is dropped: its icon is released and it
                        // joins no board.
                        if (FLAG_RADAR) {
                            u.releaseIcon();
                            continue;
                        }
                        focusSprite = u;
                    } else {
                        flatSprites.addUnit(u);
                    }
                }

            }
            controller.addProgress(6);
            stream.close();
            controller.addProgress(6);
            // Saved progress is applied only after all level data is in place and the stream is
            // closed.
            if (!FLAG_RADAR) {
                loadState();
            }
            controller.addProgress(6);
            DataInputStream dIS;
            // The background goes to image slot 5, which the map layer takes as its tile image
            // below.
            GMIDlet.readImageAt(
                    dIS = new DataInputStream(getResourceStream(
                    getClass(), new StringBuffer().append("/bg").append(
                    savedBgImageId).toString())), 5);


            dIS.close();
            controller.addProgress(6);
            stream = new DataInputStream(getResourceStream(
                    getClass(), new StringBuffer().append("/b").append(
                    Canvas2.currentScreen).toString()));

            mapLayer = new Board2(screenWidth, screenHeight);
            mapLayer.load(stream);
            stream.close();
            controller.addProgress(6);
            mapLayer.setSize(screenWidth, screenHeight);
            mapLayer.setRegion(0, 0, 1, 1);
            mapLayer.image = GMIDlet.images[5];
            // Integer division: a 160-pixel-wide image with 16-pixel tiles gives 10 columns, and a
            // partial column at the right edge is dropped.
            Board2.imageCols = mapLayer.image.getWidth() / Board2.tileWidth;
            viewX = 0;
            viewY = -mapLayer.offset;

            // Slots 48 to 50 and the two pulse actors exist only on timed levels. unloadState
            // releases slot 50 and the pulses under the same flag, but clears 48 and 49
            // unconditionally.
            if (timedLevel) {
                GMIDlet.images[48] = midlet2.loadImage("console_time");
                GMIDlet.images[49] =
                        midlet2.loadImage("consoleIBar_time");
                GMIDlet.images[50] =
                        midlet2.loadImage("left_top_corner");
                Actor.addSpriteRef(clockSprite);
                Actor.flushRefs();
                pulses1 = new Actor(Actor.sprites[clockSprite]);
                pulses1.visible = true;
                pulses1.playing = true;
                pulses1.setAnimation(1);
                pulses1.animations[2][2] = 8;
                pulses1.animations[2][0] = 1;
                Actor.addSpriteRef(barSprite);
                Actor.flushRefs();
                pulses2 = new Actor(Actor.sprites[barSprite]);
                pulses2.visible = true;
                pulses2.playing = true;
                pulses2.setAnimation(1);
            }
            controller.addProgress(6);
            // The last level loads slots 48 and 49 even when it is not timed; on a timed last
            // level they are loaded twice.
            if (Canvas2.currentScreen == GameScreen.nLevelsCount - 1) {
                GMIDlet.images[48] = midlet2.loadImage("console_time");
                GMIDlet.images[49] =
                        midlet2.loadImage("consoleIBar_time");
            }
            controller.addProgress(6);
            // Effects are initialised only after every actor array has been read.
            for (int i = 0; i < Effect.count; i++) {
                Effect.table[i].init();
            }
            for (int i = 0; i < actors.length; i++) {
                actors[i].snapToGrid();
            }
            Actor.flushRefs();
            GMIDlet.images[8] = GMIDlet.instance.loadImage("m" +
                    Canvas2.currentScreen);
            controller.addProgress(6);
            activeSpriteLayer = headerActions.getUnit(0);
            headerActions.refresh(!hasPendingSave);
            initLayout();
            controller.addProgress(6);
            return;
        } catch (Exception e) {
        }

    }

    /**
     * Reads a length-prefixed array of animated actors. Effects get collision flag 2 and are
     * snapped to the grid at once. Other actors get flag 1, and loadLevel snaps the third array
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
     * Each entry's length prefix counts bytes: a prefix of 8 yields 4 shorts, stored in a
     * 9-element array at indices 5 to 8. Indices 0 to 4 are left zero.
     */
    private void readSpriteData(DataInputStream stream) throws Exception {
        short count;
        userScripts = new short[count = stream.readShort()][];
        for (int i = 0; i < userScripts.length; i++) {
            short[] data;
            short len;
            userScripts[i] = data = new short[(len = stream.readShort()) / 2 + 5];
            for (int j = 5; j < data.length; j++) {
                data[j] = stream.readShort();
            }
        }
    }

    /**
     * Releases what the current gameState loaded, then chooses the next gameState, but only during
     * a restore. Without FLAG_RESTORE, gameState is left as it was.
     */
    public final void unloadState() {
        instance = null;
        switch (gameState) {
            case 0:
                for (int i = 0; i < spriteCount; i++) {
                    Actor.releaseSpriteRef(sprites[i].spriteIndex);
                }
                // Markers are released only in restore mode, matching when they hold references.
                if (GameScreen.FLAG_RESTORE) {
                    for (int i = 0; i < 3; i++) {
                        Actor.releaseSpriteRef(markers[i].spriteIndex);
                    }
                }
                Actor.releaseSpriteRef(mapLayer2.spriteIndex);
                GMIDlet.images[10] = GMIDlet.images[11] = null;
                traps = null;
                _menuPending = true;
                if (GameScreen.FLAG_RESTORE) {
                    saveState();
                } else {
                    // Outside a restore, the star flags are put back from oldStars instead of
                    // being saved.
                    System.arraycopy(oldStars, 0, starsBlinking, 0,
                                     starsBlinking.length);
                    oldStars = null;
                }
                headerActions = null;
                GameScreen.FLAG_CLEARED = true;
                break;
            case 1:
                GMIDlet.images[9] = null;
                if (pointer != null) {
                    Actor.releaseSpriteRef(pointer.spriteIndex);
                }
                GameScreen.FLAG_CLEARED = true;
                break;
            case 2:
                // Saving is skipped for aborted or demo play and when state is 37.
                if ((GameScreen.FLAG_RESTORE && !aborted) && (!demo) &&
                    state != 37) {
                    GameScreen.saving = null;
                    saveState();
                }
                headerActions.dispose();
                headerActions = null;
                flatSprites.dispose();
                flatSprites = null;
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
                if (actionMenu != null) {
                    Actor.releaseSpriteRef(actionMenu.spriteIndex);
                    actionMenu = null;
                }
                GMIDlet.images[5] = null;
                GMIDlet.images[8] = null;
                // Mirrors the timedLevel branch of loadLevel.
                if (timedLevel) {
                    GMIDlet.images[50] = null;
                    Actor.releaseSpriteRef(pulses1.spriteIndex);
                    Actor.releaseSpriteRef(pulses2.spriteIndex);
                }
                GMIDlet.images[48] = null;
                GMIDlet.images[49] = null;
                mapLayer = null;
                break;
            case 3:
                _menuPending = true;
                saveState();
                break;
            case 4:
                GameScreen.FLAG_CLEARED = true;
                GMIDlet.images[7] = null;
                if (GameScreen.FLAG_RESTORE) {
                    if (levelWon) {
                        saveState();
                    }
                    headerActions.dispose();
                }
                break;
            default:
                break;
        }
        // Applies all the releaseSpriteRef calls above at once.
        Actor.flushRefs();
        // FLAG_RADAR survives only an aborted exit, or leaving gameState 0 outside a restore.
        if (!aborted &&
            (gameState != 0 || GameScreen.FLAG_RESTORE)) {

            FLAG_RADAR = false;
        }
        if (GameScreen.FLAG_RESTORE) {
            if (gameState == 0) {
                // stackDepth -1 means no stored target; the default is then 2.
                if (stackDepth != -1) {
                    gameState = stackDepth;
                    return;
                }
                gameState = 2;
                return;
            }
            if (gameState == 1) {
                // A stored target of 0 steps back one screen; any other target moves forward only
                // from the last level.
                if (stackDepth == 0) {
                    Canvas2.currentScreen--;
                } else if (Canvas2.currentScreen ==
                           GameScreen.nLevelsCount - 1) {

                    Canvas2.currentScreen++;
                }
                gameState = stackDepth;
                return;
            }
            if (gameState == 2) {
                // A level counts as cleared when it was won, or when menuOpen was set and the exit
                // was not aborted. An uncleared level leaves gameState at 2.
                GameScreen.FLAG_CLEARED = levelWon ||
                                          (menuOpen && !aborted);

                if (GameScreen.FLAG_CLEARED) {
                    Canvas2.lastKey = Canvas2.currentScreen;
                    if (Canvas2.currentScreen > 2) {
                        starsBlinking[Canvas2.currentScreen - 0] |= 2;
                    }
                    if (stackDepth != -1) {
                        // Targets 1 and 2 advance to the next screen, never past the last.
                        if ((stackDepth == 2 || stackDepth == 1) &&
                            Canvas2.currentScreen < GameScreen.nLevelsCount - 1) {

                            Canvas2.currentScreen++;
                        }
                        gameState = stackDepth;
                        return;
                    }
                    // Without a stored target, screen 0 stays in gameState 2 and later screens go
                    // to 0.
                    if (Canvas2.currentScreen > 0) {
                        gameState = 0;
                        return;
                    }
                    gameState = 2;
                    return;
                }
            } else if (gameState == 3) {
                gameState = 0;
                return;
            } else if (gameState == 4) {
                if (levelWon) {
                    // Bonus flags start at index 23 of starsBlinking.
                    starsBlinking[bonusIndex + 23] |= 2;
                }
                gameState = 0;
                return;
            }
        }
    }

    /**
     * Always returns null, so callers can clear the slot in the same assignment.
     */
    private Actor releaseLayer(Actor layer) {
        if (layer != null) {
            Actor.releaseSpriteRef(layer.spriteIndex);
        }
        return null;
    }

    /**
     * Runs one frame and paces it to 70 ms. Returns _menuPending, which tells the caller to leave
     * the loop.
     */
    public final boolean runFrame() {
        // Runs once, on the first frame after frameCount exceeds 1.
        if (!_dirty && frameCount > 1) {
            _dirty = true;
            ((Canvas2) controller).setCurrentMenu((MenuList) null);
            ((Canvas2) controller).requestRepaint();
            EventSink.postEvent(1);
        }
        long time = 0;
        time = currentTimeMillisIfEnabled();
        frameCount++;
        int i;
        if (!paused) {
            fullRedraw = false;
            // Scripts advance only when no text is shown, or when dirty forces them.
            if (strings == null || dirty) {
                for (i = 0; i < userScripts.length; i++) {
                    runScript(i);
                }
            }
            switch (state) {
                case 1:
                    if (inputAccumulator != 0) {
                        handleCursorMove();
                    }
                    if (demo && demoLevel >= 61) {
                        break;
                    }
                    updateHud();
                    break;
                case 2:
                    if (inputAccumulator != 0) {
                        updateMenu();
                    }
                    break;
                case 4:
                case 7:
                case 8:
                case 10:
                case 12:
                case 14:
                    if (inputAccumulator != 0) {
                        updateCursor();
                    }
                    // Only states 8 and 14 have movement work; the other states in this group
                    // share input, HUD and camera handling.
                    switch (state) {
                        case 8:
                            if (activeSpriteLayer.moveStep()) {
                                updateActorState();
                                // Bit 0 clear in the result ends the move and goes to state 15.
                                if (((i = checkCollision(activeSpriteLayer)) &
                                     1) == 0) {
                                    changeState(15);
                                }
                            }
                            break;
                        case 14:
                            activeSpriteLayer.updateIdle();
                            if (activeSpriteLayer.isIdle() && allReady()) {
                                changeState(15);
                            }
                            break;
                        default:
                            break;
                    }
                    updateHud();
                    // state may have changed earlier in this frame; once it is 18, the camera is
                    // not moved here.
                    if (state != 18) {
                        moveCamera();
                    }
                    break;
                case 5:
                    if (inputAccumulator != 0) {
                        handleMainMenuInput();
                    }
                    updateHud();
                    break;
                case 6:
                    if (inputAccumulator != 0) {
                        handleLevelSelectInput();
                    }
                    updateHud();
                    break;
                case 16:
                    if (inputAccumulator != 0) {
                        handleSettingsInput();
                    }
                    break;
                case 18:
                    updateGame();
                    updateHud();
                    if (!timedLevel) {
                        moveCamera();
                    }
                    break;
                case 19:
                    if (inputAccumulator != 0) {
                        // Bit 1 pages up, bit 2 pages down, and any other bit ends the turn.
                        // Paging down needs more than a page left: with 12 entries, pageSize 5 and
                        // offset 5, 7 remain, so offset becomes 10. At 10 only 2 remain, so it
                        // stays.
                        if ((inputAccumulator & 1) != 0) {
                            if (listOffset >= pageSize) {
                                listOffset -= pageSize;
                            }
                        } else if ((inputAccumulator & 2) != 0) {
                            // The longer of the two boards sets the list length.
                            if (Math.max(headerActions.unitCount,
                                         flatSprites.unitCount) - listOffset >
                                pageSize) {

                                listOffset += pageSize;
                            }
                        } else {
                            checkTurnEnd();
                        }
                        inputAccumulator = 0;
                    }
                    updateHud();
                    break;
                case 22:
                    if (inputAccumulator != 0) {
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
                    if (allReady()) {
                        changeState(pendingState);
                    }
                    break;
                case 25:
                    if (inputAccumulator != 0) {
                        inputAccumulator = 0;
                        // A value of -1 in savedTile or fallbackTarget means no script, so the
                        // frame falls through to checkAutoStart.
                        if (levelWon &&
                            savedTile != -1) {

                            clearText();
                            startScript(savedTile, (short) 0, (short) 0);
                        } else if (!levelWon &&
                                   fallbackTarget != -1) {

                            clearText();
                            startScript(fallbackTarget, (short) 0, (short) 0);
                        } else {
                            checkAutoStart();
                        }
                    }
                    updateHud();
                    break;
                case 26:
                    if (inputAccumulator != 0 && !revealing) {
                        switch (selectorMode) {
                            case 0:
                                moveSelection();
                                break;
                            case 1:
                                updateLevelSelect();
                                break;
                            case 2:
                                updateMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    if (selectorMode == 1) {
                        Actor.updateAll(markers);
                    }
                    mapLayer2.update();
                    if (revealing) {
                        // Climbs by 5 to 100, which takes 20 frames or about 1.4 s at 70 ms per
                        // frame. Then each exit script runs once, with its slot set to -1, and the
                        // screen closes once no text is left.
                        if (currentLoadIndex < 100) {
                            currentLoadIndex += 5;
                        } else if (levelExits[Canvas2.lastKey] >= 0) {
                            startScript(levelExits[Canvas2.lastKey], (short) 0,
                                        (short) 0);
                            levelExits[Canvas2.lastKey] = -1;
                        } else if (strings == null) {
                            _menuPending = true;
                        }
                        if (inputAccumulator != 0 && strings != null) {
                            clearText();
                        }
                    }
                    // Input is dropped every frame in this state, including while revealing.
                    inputAccumulator = 0;
                    scrollX = sprites[obstacleReserve].posX;
                    scrollY = sprites[obstacleReserve].posY;
                    Actor.updateAll(sprites);
                    snapCamera();
                    break;
                case 27:
                    if (inputAccumulator != 0) {
                        handleNavigationInput();
                    }
                    pointer.update();
                    snapCamera();
                    break;
                case 28:
                    if (inputAccumulator != 0) {
                        handleInput();
                    }
                    break;
                case 29:
                    if (inputAccumulator != 0) {
                        if (strings != null && (inputAccumulator & 16) != 0) {
                            clearText();
                        } else {
                            updateCursor2();
                        }
                        inputAccumulator = 0;
                    }
                    break;
                case 30:
                    if (inputAccumulator != 0) {
                        updateScrollSpeed();
                    }
                    updateIntro();
                    updateHud();
                    break;
                case 31:
                    if (inputAccumulator != 0) {
                        // Bit 32 finishes a round, and reaching requiredRounds wins. Bit 256
                        // spends a turn.
                        if ((inputAccumulator & 32) != 0) {
                            menuItems = null;
                            roundsDone++;
                            startScript(roundScript, (short) 0, (short) 0);
                            if (roundsDone >= requiredRounds) {
                                showActionMenu(true);
                            } else {
                                changeState(15);
                            }
                        } else if ((inputAccumulator & 256) != 0) {
                            turnCount++;
                            menuItems = null;
                            changeState(30);
                            checkLevelEnd();
                        }
                        inputAccumulator = 0;
                    }
                    break;
                case 32:
                case 33:
                    if (inputAccumulator != 0) {
                        handleSliderInput();
                    }
                    break;
                case 34:
                    if (inputAccumulator != 0) {
                        if ((inputAccumulator & 32) != 0) {
                            menuItems = null;
                            showActionMenu(true);
                        } else if ((inputAccumulator & 256) != 0) {
                            menuItems = null;
                            changeState(15);
                        }
                        inputAccumulator = 0;
                    }
                    break;
                case 35:
                    // Shows one unit per frame: all headerActions units first, then flatSprites,
                    // then picks the next screen.
                    if (entryId < headerActions.unitCount) {
                        rectA = headerActions.getUnit(entryId);
                        showActor(rectA, 36);
                        entryId++;
                        break;
                    } else if (doorCount < flatSprites.unitCount) {
                        rectA = flatSprites.getUnit(doorCount);
                        showActor(rectA, 36);
                        doorCount++;
                        break;
                    } else if (Canvas2.currentScreen ==
                               GameScreen.nLevelsCount -
                               1 && turnCount == 3 &&
                               !hasPendingSave) {

                        // On the last level, the third turn without a pending save leads to state
                        // 3 instead.
                        rectA = null;
                        changeState(3);
                        break;
                    }
                    rectA = null;
                    chooseNextScreen();
                    break;
                case 36:
                    updateHud();
                    break;
                case 37:
                    // Bit 16 stops tracking; otherwise the tracked unit is updated every frame.
                    if ((inputAccumulator & 16) != 0) {
                        trackedUnit = -1;
                        chooseNextScreen();

                        break;
                    }
                    headerActions.findUnitByType(trackedUnit).update();
                    break;
                default:
                    break;
            }
            // Level end is checked only in gameState 2, for states below 25 other than 1.
            if (gameState == 2 && state < 25 &&
                state != 1) {

                checkLevelEnd();
            }
            ((Canvas2) controller).requestRepaint();
        }
        long dTime = 0;
        // Waits for what remains of 70 ms: a frame taking 30 ms waits 40, and one taking 70 ms or
        // more only yields. A paused frame still waits.
        dTime = time + 70 - currentTimeMillisIfEnabled();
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
        return _menuPending;
    }

    private final void updateHud() {
        // The cache is refreshed before the cursor and actors update.
        Actor.updateCache();
        cursor.update();
        cursorLayer.update();
        Actor.updateAll(actors);
    }

    /**
     * Loss is checked before win, so both menus can be requested in one call.
     */
    private void checkLevelEnd() {
        // turnCount must exceed turnLimit: with a limit of 10, the loss comes on turn 11.
        if ((headerActions.hasNoUnits() && goalTarget !=
             headerActions.unitMask) ||
            turnCount > turnLimit ||
            ((goalType == 2 || goalType == 1) && headerActions.killCount > 0)) {

            showActionMenu(false);
        }
        // In state 8, runFrame already checks collision for the moving unit.
        if (goalType == 2 && state != 8) {
            for (int i = 0; i < headerActions.unitCount; i++) {
                checkCollision(headerActions.getUnit(i));
            }
        }
        // Goal 0 is won by emptying flatSprites; goals 1 to 3 are won when goalTarget matches
        // headerActions.unitMask.
        if ((goalType == 0 &&
             (flatSprites.hasNoUnits())) ||
            (goalType == 2 && goalTarget ==
             headerActions.unitMask) ||
            (goalType == 1 && goalTarget ==
             headerActions.unitMask) ||
            (goalType == 3 && goalTarget ==
             headerActions.unitMask)) {

            showActionMenu(true);
        }
    }

    /**
     * With goalType 0, this removes every unit of one board: flatSprites when singleOnly is set,
     * headerActions otherwise. Any other goal shows the action menu with singleOnly as the result.
     */
    public final void clearUnits(boolean singleOnly) {
        if (singleOnly) {
            if (goalType != 0) {
                showActionMenu(singleOnly);
            } else {
                // Walks from the end, which stays correct if remove() also takes the unit out of
                // units.
                for (int i = flatSprites.units.size() - 1; i >= 0; i--) {
                    flatSprites.getUnit(i).remove();
                }
                target = null;
            }
            return;
        }
        if (goalType != 0) {
            showActionMenu(singleOnly);
        } else {
            for (int i = headerActions.units.size() - 1; i >= 0; i--) {
                headerActions.getUnit(i).remove();
            }
            currentNode = null;
        }
    }

}
