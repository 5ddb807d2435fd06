import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game engine - main canvas, rendering, state management.
 */
public final class Engine extends Canvas implements Runnable {

    public static GMIDlet midlet2;

    public static Graphics graphics;

    private GameScreen controller;

    private boolean active;

    public static int frameCount;

    public static int screenWidth;

    public static int screenHeight;

    public static int cameraX2;

    public static int cameraY2;

    public static Engine instance;

    public boolean needsRedraw;

    private boolean animating;

    public String[] textLines;

    public int messageTimer;

    public int fontId;

    public int boxAlign;

    public String title;

    public Image icon;

    public static short[][] rowData;

    public boolean keyHandled;

    private static int pendingIndex;

    private static int savedTile;

    private static int fallbackTarget;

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

    public static int animFrame;

    public static int state;

    private int animState;

    public static Board enemyGroup;

    public static Actor cursor;

    private byte phase;

    private int bannerAnim;

    private int idleTicks;

    private int minimum;

    public static int state2;

    private int nextState;

    private byte direction;

    private boolean replaying;

    public static boolean demoMode;

    private byte scrollStart;

    private boolean hasMoreText;

    private byte[] optionIds;

    private static int loadStep;

    public short levelId;

    private Actor cursor2;

    private static short[][] frameTable;

    private static int levelOffset;

    private byte selectedSlot;

    private int tickCount;

    private boolean restored;

    private int actionIndex;

    private Actor[] partners;

    public static short[] tileFlags;

    public short[] savedTileFlags;

    public Actor[] sprites;

    public Actor activeTile;

    public short spriteCount;

    public int actorIndex;

    public short[] objectLayout;

    public byte[] mapData;

    public short[][] tileCosts;

    public short[] levelStarts;

    public short[] levelExits;

    public static boolean actionFlag;

    public static boolean loaded;

    public static boolean demoMode2;

    private int counter;

    /**
     * Draw a filled panel with an optional highlighted row and corner decorations
     */
    public static final void drawPanel(int x, int y, int w, int h, int selectedRow, int rowHeight, boolean highlighted) {
        // Grows the panel by 8 px on the left and right and by 13 px on the top and bottom around
        // the content area.
        x -= 8;
        y -= 13;
        w += 16;
        h += 26;
        graphics.setColor(highlighted ? 0x8a9fa2 : 0xd7ba80);
        graphics.fillRect(x, y, w, h);
        if (selectedRow > -1) {
            GMIDlet.graphics.setColor(highlighted ? 0x5d7074 : 0x9e7336);
            // The +8+5 equals the 13 px top margin, so row 0 lines up with the caller's original
            // y.
            GMIDlet.graphics.fillRect(x, y + selectedRow * rowHeight + 8 + 5, w, rowHeight);
        }
        graphics.setColor(highlighted ? 0xd0d0d0 : 0xffffff);
        graphics.drawRect(x, y, w, h);
        if (selectedRow > -1) {
            int rowY = y + selectedRow * rowHeight + 8;
            // Centres the 10 px selection markers vertically in the row, one at each side.
            GMIDlet.drawStoredImageCell(44, x - 2, rowY + (rowHeight - 10) / 2 + 5, 2, 1, 0, 0);
            GMIDlet.drawStoredImageCell(44, (x + 2 + w) - 8, rowY + (rowHeight - 10) / 2 + 5, 2, 1, 1, 0);
        }
        // Corner cells are drawn last so they cover the rectangle's corners, each overhanging it
        // by 2 px.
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
        for (int rowY = originY; rowY < originY + h; rowY += 20) {
            for (int colX = originX; colX < originX + w; colX += 20) {
                int tileIndex;
                if (colX == originX) {
                    if (rowY == originY) {
                        tileIndex = 12;
                    } else if (rowY >= (originY + h) - 20) {
                        tileIndex = 15;
                    } else {
                        // Edge variants alternate by the parity of the absolute grid cell
                        // (coordinate / 20), not by the offset from the origin, and every fourth
                        // cell uses a third variant. The pattern therefore depends on where the
                        // frame sits on screen.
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
                    // Interior tiles form a checkerboard of 14 and 17.
                    if (((colX / 20 & 1) == 1 && (rowY / 20 & 1) == 1) || ((colX / 20 & 1) == 0 && (rowY / 20 & 1) == 0)) {
                        tileIndex = 14;
                    }
                }
                int offsetX = 0;
                int offsetY = 0;
                // When h is not a multiple of 20 the last row would overhang the bottom edge, so
                // it is pulled up to end flush, overlapping the row above. Example: h = 50 gives
                // rows at 0, 20 and 40, and the last one is shifted up 10 to cover 30–50.
                if (rowY > ((originY + h) - 20)) {
                    offsetY = ((rowY - h) - originY) + 20;
                } else if (rowY > ((originY + h) - 40)) {
                    offsetY = (20 - (h % 20)) / 2;
                    if (offsetY >= 10) {
                        offsetY = 0;
                    }
                }
                // The last column is pulled back the same way: with w = 50 the third column is
                // drawn at 30 instead of 40.
                if (colX > ((originX + w) - 20)) {
                    offsetX = ((colX - w) - originX) + 20;
                }
                // The tile sheet is three 20 px tiles wide, so tile 14 comes from column 2, row 4,
                // at source (40, 80). Anchor 20 is TOP|LEFT.
                GMIDlet.graphics.drawRegion(GMIDlet.images[58], (tileIndex % 3) * 20, (tileIndex / 3) * 20,
                        20, 20, 0, -offsetX + colX, -offsetY + rowY, 20);
            }
        }
    }

    /**
     * Draw text box centered on screen
     *
     * @return Y position after drawing
     */
    private final int drawTextBox(Graphics graphics, String[] lines) {
        // Stays 0 when lines is null; otherwise it becomes the Y just below the last line.
        int result = 0;
        if (lines != null) {
            int count = lines.length;
            int lineHeight = TextRenderer.getLineHeight(fontId);
            int boxHeight = (count * lineHeight) + 16;
            // Messages of one or two lines get 5 px of extra padding.
            if (count < 3) {
                boxHeight += 5;
            }
            int boxX = (screenWidth - 210) / 2;
            int extraHeight = 0;
            result = (Canvas2.screenHeight - boxHeight) / 2;
            // Character 35 is '#', which showMessage prepends to mark a titled message. A title
            // also counts, because once an icon is found the start of the text moves into title.
            // lines must hold at least one entry.
            if (lines[0].indexOf(35) != -1 || title != null) {
                extraHeight = TextRenderer.getLineHeight(6);
                // The net effect is to add extraHeight, the line height of font 6.
                boxHeight += (extraHeight - lineHeight) + lineHeight;
                if (icon != null) {
                    boxHeight += lineHeight;
                }
            }
            // A boxAlign of 0 keeps the box centred, 1 puts it at the top, 2 at the bottom, and 3
            // at 22 px above the bottom.
            if (boxAlign == 2) {
                result = Canvas2.screenHeight - boxHeight;
            } else if (boxAlign == 1) {
                result = 0;
            } else if (boxAlign == 3) {
                result = (Canvas2.screenHeight - boxHeight) - 22;
            }
            drawTiledFrame(boxX, result, 210, boxHeight);
            result += 14;
            if (icon != null) {
                GMIDlet.drawStoredImage(27, boxX + 10, result - 10, 3);
                GMIDlet.drawImage(icon, boxX + 10, result - 10, 3);
                GMIDlet.drawStoredImage(46, (boxX + 25) + 5, result - 13, 20);
                result += 8;
                TextRenderer.drawString(0, title, (((boxX + 25) + 5) + GMIDlet.getImageWidth(46)),
                        result, 20);
                result += lineHeight;
            } else if (extraHeight > 0 && messageTimer != 33) {
                GMIDlet.drawStoredImage(46, boxX + 0, result - 13, 20);
            }
            // messageTimer is also the last argument passed to drawString. At 3, as set by
            // showText, lines are placed at the screen centre cameraX2; otherwise they start 20 px
            // inside the frame.
            if (messageTimer == 3) {
                boxX = cameraX2;
            } else {
                boxX += 20;
            }
            for (int line = 0; line < count; line++) {
                TextRenderer.drawString(fontId, lines[line], boxX, result, messageTimer);
                result += lineHeight;
            }
        }
        return result;
    }

    /**
     * Draw message dialog with tiled border
     */
    private void drawMessage(String[] lines) {
        // lines must not be null here, unlike in drawTextBox.
        int count = lines.length;
        int lineHeight = TextRenderer.getLineHeight(fontId);
        int boxHeight = (count * lineHeight) + 16;
        int boxX = (screenWidth - 210) / 2;
        int boxY = (Canvas2.screenHeight - boxHeight) / 2;
        drawTiledFrame(boxX, boxY, 210, boxHeight);
        boxX += 20;
        boxY += 8;
        for (int line = 0; line < count; line++) {
            TextRenderer.drawString(fontId, lines[line], boxX, boxY, 20);
            boxY += lineHeight;
        }
    }

    /**
     * Draw scrolling info screen
     */
    private final void drawMenuScreen() {
        drawTiledFrame(4, 10, screenWidth - 8, bannerAnim);
        int rowY = 30;
        int lineHeight = TextRenderer.getLineHeight(4);
        for (int line = 0; line < textLines.length; line++) {
            TextRenderer.drawString(4, textLines[line], screenWidth / 2, rowY, 17);
            rowY += lineHeight;
        }
        int afterY = rowY + lineHeight;
        int arrowX = ((4 + screenWidth) - 8) - 15;
        if (scrollStart > 0) {
            GMIDlet.drawStoredImageCell(3, arrowX, 14, 1, 2, 0, 0);
        }
        // Entries are clipped to the frame. The clip is reset to the full screen afterwards, since
        // setClip replaces the clip rather than narrowing it.
        graphics.setClip(4, 0, screenWidth - 8, bannerAnim);
        hasMoreText = false;
        // Stops at the first entry reaching past bannerAnim + 10, which is drawn partly, and shows
        // the down arrow. An up arrow shows when scrollStart > 0.
        for (int scrollIndex = scrollStart; scrollIndex < optionIds.length; scrollIndex++) {
            afterY = UnitInfo.units[optionIds[scrollIndex]].drawInfo(14, afterY,
                    screenWidth - 28, 4, null, 0, 16);
            if (afterY > bannerAnim + 10) {
                hasMoreText = true;
                GMIDlet.drawStoredImageCell(3, arrowX,
                        (10 + bannerAnim) - 10 - (GMIDlet.getImageHeight(3) / 2), 1, 2, 0, 1);
                break;
            }
        }
        graphics.setClip(0, 0, screenWidth, Canvas2.screenHeight);
    }

    /**
     * Show message box with icon
     */
    public final void showMessage(String text, int iconIndex) {
        // Null text shows a placeholder line instead.
        if (text == null) {
            textLines = new String[1];
            textLines[0] = new String("Missing text");
        } else {
            // The leading '#' marks the message as titled for drawTextBox.
            String fullText = new StringBuffer().append("#").append(text).toString();
            if (iconIndex > -1) {
                icon = midlet2.loadImage(new StringBuffer().append("h").append(iconIndex).toString());
                if (icon != null) {
                    // With an icon, the first line wrapped to the room right of image 46 becomes
                    // the title, and the rest is trimmed and rewrapped to 170 px.
                    title = MenuList.wrapText(fullText, (185 - GMIDlet.getImageWidth(46)) - 20, 0)[0];
                    String remainder;
                    fullText = (remainder = fullText.substring(title.length())).trim();
                }
            }
            textLines = MenuList.wrapText(fullText, 170, 0);
        }
        messageTimer = 20;
        fontId = 0;
        boxAlign = 0;
        // In state 2 a message switches to state 1. state2 is kept as the state to return to
        // unless it is already 1, so a second message does not overwrite the saved return state.
        if (state == 2) {
            if (state2 != 1) {
                nextState = state2;
            }
            changeState(1);
        }
    }

    /**
     * Show a text box without icon
     */
    public final void showText(String text) {
        messageTimer = 3;
        fontId = 6;
        boxAlign = 0;
        icon = null;
        textLines = MenuList.wrapText(text, 170, 6);
        if (state == 2) {
            if (state2 != 1) {
                nextState = state2;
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
    private void loadMenu(byte[] optionData, int menuKind) {
        scrollStart = 0;
        optionIds = optionData;
        // Kind 32 shows text 1 and enters state 32; any other kind shows text 2 and leaves the
        // state alone.
        textLines = MenuList.wrapText(GameScreen.getText(4, menuKind == 32 ? 1 : 2), screenWidth - 28, 4);
        if (menuKind == 32) {
            changeState(menuKind);
        }
    }

    /**
     * Initialize for each new game state - loads data and assets
     */
    public final void initStage() {
        EventSink.flush();
        instance = this;
        actionFlag = false;
        idleTicks = 0;
        animFrame = 0;
        minimum = Integer.MAX_VALUE;
        direction = 0;
        pendingIndex = -1;
        savedTile = -1;
        fallbackTarget = -1;
        exitTile = -1;
        animState = -1;
        scrollX = 0;
        scrollY = 0;
        ((Canvas2) controller).requestRepaint();
        // These are copied before the switch because loadLevel then shortens screenHeight by 20
        // and recentres cameraY2.
        screenWidth = Canvas2.screenWidth;
        screenHeight = Canvas2.screenHeight;
        cameraX2 = screenWidth >> 1;
        cameraY2 = screenHeight >> 1;
        active = true;
        state2 = 0;
        loaded = false;
        switch (state) {
            case 0:
                loadMap();
                changeState(26);
                break;
            case 1:
                // The state is changed before loading so that a failed loadLevel's switch to state
                // 38 takes precedence.
                changeState(27);
                loadLevel();
                break;
            case 2:
                loadLevel2();
                cursor.visible = false;
                if (!loaded) {
                    changeState(35);
                } else {
                    chooseNextScreen();
                }
                break;
            case 3:
                controller.addProgress(25);
                loadSavedState();
                controller.addProgress(25);
                initBuffers();
                controller.addProgress(25);
                state2 = 28;
                rowData = new short[0][];
                showMessage(GameScreen.getText(2, 12), 24);
                break;
            case 4:
                initPuzzle();
                state2 = 29;
                rowData = new short[0][];
                break;
            default:
                break;
        }
        unlockKeys();
        frameCount = 0;
        animating = false;
        needsRedraw = false;
        GameScreen.progressVisible = false;
    }

    /**
     * Choose the next screen once the map is shown
     */
    private void chooseNextScreen() {
        cursor.visible = true;
        // A resumed game with a selected slot that is not replaying goes to 37. Replaying outside
        // debug clears the selection, rebuilds the enemy deck and goes to 3. A resumed game with
        // cards goes to 33; anything else goes to 2.
        if (GameScreen.resumed && selectedSlot != -1 && !replaying) {
            changeState(37);
        } else {
            if (replaying && !Canvas2.debugEnabled) {
                selectedSlot = -1;
                pendingIndex = -1;
                enemyGroup.rebuildDeck();
                changeState(3);
            } else {
                if (GameScreen.resumed) {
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
        try {
            actionIndex = 0;
            actorIndex = Canvas2.maxLevelIndex - 0;
            // Fields are read in the fixed order of the stMap resource, so adding, removing or
            // reordering a read shifts everything after it. A failure is caught below and leaves
            // the fields read so far in place.
            DataInputStream stream = new DataInputStream(getResourceStream(getClass(), "/stMap"));
            GMIDlet.images[10] = midlet2.readImage(stream);
            controller.addProgress(7);
            GMIDlet.images[11] = midlet2.readImage(stream);
            controller.addProgress(7);
            // There are five sprite types: a default, then one each for tile flag bits 0x10, 0x20,
            // 0x80 and 0x40, in that file order.
            byte defaultType = stream.readByte();
            byte typeFlag10 = stream.readByte();
            byte typeFlag20 = stream.readByte();
            byte typeFlag80 = stream.readByte();
            byte typeFlag40 = stream.readByte();
            controller.addProgress(7);
            if (GameScreen.resumed) {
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
                // The partner types are still present in the file, so they are skipped to keep the
                // stream aligned.
                stream.skipBytes(3);
            }
            controller.addProgress(7);
            mapData = new byte[stream.readShort()];
            stream.readFully(mapData);
            controller.addProgress(7);
            short tileCount = stream.readShort();
            // tileFlags is static and filled only on the first load. Later loads skip its bytes,
            // so flag changes persist between map visits.
            if (tileFlags == null) {
                tileFlags = new short[tileCount];
                for (int tile = 0; tile < tileCount; tile++) {
                    tileFlags[tile] = stream.readShort();
                }
            } else {
                stream.skipBytes(tileCount * 2);
            }
            controller.addProgress(7);
            // Outside a resumed game, keep a copy of the flags and reset tile states by level reached
            if (!GameScreen.resumed) {
                savedTileFlags = new short[tileFlags.length];
                System.arraycopy(tileFlags, 0, savedTileFlags, 0, tileFlags.length);
                int lastLevel = GameScreen.getLastLevel();
                // Tiles up to the last level reached get bits 0x1, 0x2 and 0x4 cleared. The
                // exceptions are tiles flagged 0x40 and, in demoMode2, tiles flagged 0x80 or 0x20
                // and tiles 4 and 20; these get 0x1 and 0x4 set and 0x2 cleared, like every tile
                // past the last level. getLastLevel must be below tileFlags.length.
                for (int tile = 0; tile <= lastLevel; tile++) {
                    if ((tileFlags[tile] & 0x40) == 0
                            && (!demoMode2 || (tileFlags[tile] & 0x80) == 0 && (tileFlags[tile] & 0x20) == 0 && tile != 4 && tile != 20)) {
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
            // The length field counts shorts and each sprite reads two (posX, posY), so 40 gives
            // 20 sprites. Sprite i uses tileFlags[i], so spriteCount must not exceed
            // tileFlags.length.
            spriteCount = (short) (stream.readShort() / 2);
            sprites = new Actor[spriteCount];
            int target = GameScreen.resumed
                    ? nextUnlockedTile(actorIndex) : actorIndex;
            // -2 is ~1, so this clears bit 0x1 on the target, and also on the following tile when
            // the target has bit 0x20. Tile 13 is left unchanged unless tiles 11 and 12 both have
            // bit 0x2. Tile 11 also clears 0x1 on tile 12.
            if (GameScreen.flagCleared || actorIndex == 0 || (tileFlags[actorIndex] & 2) != 0) {
                if (target == 13 && (
                        (tileFlags[11] & 2) == 0 || (tileFlags[12] & 2) == 0)) {
                } else {
                    tileFlags[target] &= -2;
                    if ((tileFlags[target] & 32) != 0) {
                        tileFlags[target + 1] &= -2;
                    }
                }
                if (target == 11) {
                    tileFlags[target + 1] &= -2;
                }
            } else {
                // Otherwise a nonzero actorIndex whose tile lacks bit 0x2 keeps the actor where it
                // is.
                target = actorIndex;
            }
            // In demoMode2, tiles 4 and 20 get bit 0x1 set and the actor is placed on the tile
            // before.
            if (demoMode2 && (target == 4 || target == 20)) {
                tileFlags[target] |= 1;
                target--;
            }
            actorIndex = target;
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
                sprites[spriteIdx].setAnimation(spriteIdx == actorIndex ? 0 : 1);
                sprites[spriteIdx].posX = stream.readShort();
                sprites[spriteIdx].posY = stream.readShort();
            }
            controller.addProgress(7);
            // Each row holds five shorts and the length field counts shorts, so 25 gives 5 rows.
            short rowCount = (short) (stream.readShort() / 5);
            tileCosts = new short[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                tileCosts[row] = new short[5];
                for (int col = 0; col < 5; col++) {
                    tileCosts[row][col] = stream.readShort();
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
            exitTile = stream.readShort();
            // Outside a resumed game every start and exit resets to -1, so no script starts below.
            // The loop bound is levelStarts.length, so levelExits must be at least as long.
            if (!GameScreen.resumed) {
                for (int i = 0; i < levelStarts.length; i++) {
                    levelStarts[i] = -1;
                    levelExits[i] = -1;
                }
                exitTile = -1;
            }
            short cellCount = stream.readShort();
            objectLayout = new short[cellCount];
            for (int i = 0; i < cellCount; i++) {
                objectLayout[i] = stream.readShort();
            }
            controller.addProgress(7);
            byte activeType;
            Actor.addSpriteRef(activeType = stream.readByte());
            Actor.flushRefs();
            controller.addProgress(7);
            activeTile = new Actor(Actor.sprites[activeType]);
            activeTile.playing = true;
            activeTile.visible = true;
            activeTile.setAnimation(0);
            stream.readShort();
            controller.addProgress(7);
            readSpriteData(stream);
            // Canvas2.lastKey indexes levelStarts and must be in range. Key 8 is cancelled while
            // tile 21 has bit 0x1 clear.
            pendingIndex = levelStarts[Canvas2.lastKey];
            if (Canvas2.lastKey == 8
                    && (tileFlags[21] & 1) == 0) {
                pendingIndex = -1;
            }
            cornerX = cameraX2;
            cornerY = cameraY2;
            cursorMode = 10;
            // Keeps the camera centre at least half a screen from each map edge. Example: a 480 px
            // map on a 240 px screen allows 120 to 360.
            maxX = GMIDlet.images[10].getWidth() - cameraX2;
            maxY = GMIDlet.images[10].getHeight() - cameraY2;
            if (pendingIndex >= 0) {
                startScript(pendingIndex, (short) 0, (short) 0);
            }
            stream.close();
            controller.addProgress(7);
            if (GameScreen.resumed) {
                loadSavedState();
            }
            controller.addProgress(7);
            if (GameScreen.resumed) {
                initOverlay();
            }
            // Set last, once actorIndex is final and any saved state has been loaded.
            scrollX = cameraX = sprites[actorIndex].posX;
            scrollY = cameraY = sprites[actorIndex].posY;
            controller.addProgress(7);
        } catch (Exception ex) {
        }
    }

    /**
     * Load a level's data file (/st followed by the level index)
     */
    private void loadLevel() {
        DataInputStream stream = null;
        rowData = new short[0][];
        try {
            // Level files are named /st followed by the level index, for example /st3.
            stream = new DataInputStream(getResourceStream(getClass(), new StringBuffer().append("/st").append(Canvas2.levelIndex).toString()));
            controller.addProgress(20);
            // The level view is 20 px shorter than the canvas, and cameraY2 is recentred to match.
            screenHeight = Canvas2.screenHeight - 20;
            cameraY2 = screenHeight >> 1;
            GMIDlet.images[9] = midlet2.readImage(stream);
            controller.addProgress(20);
            levelId = (short) stream.readByte();
            levelOffset = stream.readInt();
            // The cast back to byte keeps the value in -128..127 despite the mask.
            byte patternCount = (byte) (stream.readByte() & 255);
            animState = stream.readByte();
            controller.addProgress(20);
            stream.readShort();
            // There are two entries per pattern. The even index holds the header byte followed by
            // the pattern's shorts. The odd index holds five values per tail row (byte, short,
            // short, byte, byte), and the short after each row is discarded. Example: 3 patterns
            // give 6 entries.
            frameTable = new short[patternCount * 2][];
            for (int pairIndex = 0; pairIndex < patternCount * 2; pairIndex += 2) {
                byte headerByte = (byte) (stream.readByte() & 255);
                short patternLength = stream.readShort();
                frameTable[pairIndex] = new short[patternLength + 1];
                frameTable[pairIndex][0] = headerByte;
                for (int part = 1; part < patternLength + 1; part++) {
                    frameTable[pairIndex][part] = stream.readShort();
                }
                byte tailCount = (byte) (stream.readByte() & 255);
                stream.readShort();
                frameTable[pairIndex + 1] = new short[tailCount * 5];
                for (int row = 0; row < tailCount; row++) {
                    frameTable[pairIndex + 1][row * 5 + 0] = (byte) (stream.readByte() & 255);
                    frameTable[pairIndex + 1][row * 5 + 1] = stream.readShort();
                    frameTable[pairIndex + 1][row * 5 + 2] = stream.readShort();
                    frameTable[pairIndex + 1][row * 5 + 3] = (byte) (stream.readByte() & 255);
                    frameTable[pairIndex + 1][row * 5 + 4] = (byte) (stream.readByte() & 255);
                    stream.readShort();
                }
            }
            stream.close();
            // Nulled after closing so the finally block does not close it again.
            stream = null;
            controller.addProgress(20);
            Actor.addSpriteRef(levelId);
            Actor.flushRefs();
            cursor2 = new Actor(Actor.sprites[levelId]);
            cursor2.playing = true;
            cursor2.visible = true;
            initSelection();
            controller.addProgress(20);
        } catch (Exception ex) {
            // Any read or setup failure switches to state 38.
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

}
