import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Engine extends Canvas
  implements Runnable
{
  private boolean active;
  public static int screenWidth;
  public static int screenHeight;
  public static Engine instance;
  private int inputFlags;
  public boolean needsRedraw;
  public boolean actionReady;
  public String[] textLines;
  public int fontId;
  public int boxAlign;
  private boolean dirty;
  public boolean animating;
  private static int exitTile;
  private static int cursorMode;
  private int cameraX;
  private int cameraY;
  private int scrollX;
  private int cornerX;
  private int cornerY;
  private int maxX;
  private int maxY;
  public static int state;
  private int animState;
  public static Board currentLevel;
  public static Board enemyGroup;
  public Unit focus;
  public Unit currentNode;
  public Unit target;
  public static Actor cursor;
  private int playerSpawnIndex;
  private int enemySpawnIndex;
  private Actor[] actors;
  public static Board2 mapLayer;
  private byte direction;
  public byte cursorMode2;
  private int bannerValue;
  private int bannerAnim;
  private int scrollStep;
  private int tempY;
  private int frameIndex;
  public static int state2;
  private int nextState;
  private static int flagBits;
  private Unit activeNpc;
  private boolean pauseFlag;
  public static boolean loaded;
  private byte scrollStart;
  private boolean hasMoreText;
  private static int sectionIndex;
  private static int loadStep;
  private static int tempX;
  private static int pendingAction;
  private Actor cursor2;
  private static short[][] frameTable;
  private static int dragStartX;
  private static int colIndex;
  private int fadeOut;
  private int focusY;
  private int actionIndex;
  private int dragStartY;
  private int dragOffset;
  private boolean flagU;
  public static short[] tileFlags;
  public Actor[] sprites;
  public Actor activeTile;
  public short spriteCount;
  public int actorIndex;
  public boolean autoMode;
  public byte[] exitTiles;
  public short[][] tileCosts;
  public short[] curveControl;
  public short segmentCost;
  public static long frameTime;
  public static boolean demoMode;
  public static int difficultyLevel;
  private Actor dialog;
  public static boolean autoPlay2;
  private static int bonusIndex;
  private int cachedNow;

  private final void handleMainMenuInput()
  {
    if ((inputFlags & 0x80) != 0) {
      loaded = true;
      return;
    }
    if ((inputFlags & 1) != 0) {
      // direction cycles 0..3 in both directions.
      if (--direction < 0) direction = 3;
    }
    else if ((inputFlags & 2) != 0) {
      if (++direction == 4) direction = 0;
    }
    else if (((inputFlags & 0x20) == 0) && ((inputFlags & 8) == 0))
    {
      if (((inputFlags & 0x40) != 0) && (focus.canMove()) && ((focus.canCast()) || (focus.canAttack())))
      {
        if ((!demoMode) || (difficultyLevel > 43)) advanceLevel();
      } else if (((inputFlags & 0x10) != 0) || ((inputFlags & 0x4) != 0))
      {
        if ((demoMode) && (!checkStageConditions())) {
          return;
        }
        switch (direction) {
        case 0:
          if (focus.canAttack()) changeState(13); else if (focus.canCast()) changeState(6);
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

        // The skip choice (2) leaves focus.speed unchanged.
        if (direction != 2) focus.speed = direction;

        if ((demoMode) && (dialog != null)) dialog.visible = false;
      }
    } else if ((currentLevel.allowsCancel(false)) && (focus.canMove()) && ((focus.canCast()) || (focus.canAttack())) && ((!demoMode) || (difficultyLevel > 43)))
    {
      changeState(4);
    }
    inputFlags = 0;
  }

  private final void handleLevelSelectInput()
  {
    short count = currentLevel.handSize;
    if ((inputFlags & 0x80) != 0) {
      loaded = true;
      return;
    }
    if ((inputFlags & 1) != 0) {
      // Wraps within the hand, so handSize must be at least 1.
      if (--cursorMode2 < 0) cursorMode2 = (byte)(count - 1);
    }
    else if ((inputFlags & 2) != 0) {
      if (++cursorMode2 == count) cursorMode2 = 0;
    }
    else if (((inputFlags & 0x20) == 0) && ((inputFlags & 8) == 0))
    {
      if ((inputFlags & 0x10) != 0) {
        UnitInfo entry = currentLevel.getHandCard(cursorMode2);
        if ((focus.canUse(entry)) && (pressKey(entry.typeId))) {
          focus.currentMove = entry;
          if (entry.active)
            changeState(11);
          else if (entry.unlocked) {
            changeState(9);
          }
          else {
            focus.startAction((Actor)null);
            changeState(14);
          }
        }
      }
    } else if ((currentLevel.allowsCancel(true)) && ((!demoMode) || (difficultyLevel > 43))) {
      changeState(5);
    }

    inputFlags = 0;
  }

  private void handleSettingsInput()
  {
    // The extra last slot clears the pending choice instead of choosing one.
    int count = Board.lastFound.length + 1;
    if ((inputFlags & 1) != 0) {
      if (--cursorMode2 < 0) cursorMode2 = (byte)(count - 1);
    }
    else if ((inputFlags & 2) != 0) {
      if (++cursorMode2 == count) cursorMode2 = 0;
    }
    else if ((inputFlags & 0x10) != 0) {
      if (cursorMode2 < count - 1) {
        Board.pendingUnit.choose(cursorMode2);
        ((Actor)Board.hoveredUnit.currentMove.sprite).animIndex = -1;
      } else {
        Board.hoveredUnit.clearPending();
      }
      changeState(18);
    }
    inputFlags = 0;
  }

  private final void handleScrollInput()
  {
    if ((inputFlags & 1) != 0) {
      // bannerValue moves only by whole steps. It stays at or above 0 and below the longer of the
      // two scroll lengths.
      if (bannerValue >= scrollStep) {
        bannerValue -= scrollStep; }  } else if ((inputFlags & 2) != 0)
    {
      if (Math.max(currentLevel.scrollLength, enemyGroup.scrollLength) - bannerValue > scrollStep) {
        bannerValue += scrollStep; }  } else if ((inputFlags & 32) != 0)
      changeState(5);
    inputFlags = 0;
  }

  private final void updateCursor()
  {
    if ((inputFlags & 128) != 0) {
      loaded = true;
      return;
    }

    long timeNow = currentTimeMillisIfEnabled();
    if (timeNow < frameTime)
    {
      return;
    }
    // Input is handled at most once per 90 ms. Presses that arrive earlier are skipped but stay in
    // inputFlags.
    frameTime = timeNow + 90L;

    int oldX = ((Actor)cursor).posX;
    int oldY = ((Actor)cursor).posY;
    // A diagonal step of 26 by 13 moves one tile on the diamond grid. The four directions keep
    // that 2:1 ratio.
    if ((inputFlags & 8) != 0) {
      ((Actor)cursor).posX -= 26;
      ((Actor)cursor).posY -= 13;
    }
    else if ((inputFlags & 4) != 0) {
      ((Actor)cursor).posX += 26;
      ((Actor)cursor).posY += 13;
    }
    else if ((inputFlags & 1) != 0) {
      ((Actor)cursor).posX += 26;
      ((Actor)cursor).posY -= 13;
    }
    else if ((inputFlags & 2) != 0) {
      ((Actor)cursor).posX -= 26;
      ((Actor)cursor).posY += 13;
    }
    else if ((inputFlags & 32) != 0) {
      if ((demoMode) && (difficultyLevel <= 43)) {
        return;
      }
      switch (state2) {
      case 4:
        if (GMIDlet.images[8] != null) pauseFlag = (!pauseFlag);
        break;
      case 7:
        moveCursorTo(focus, 5);
        break;
      case 10:
      case 12:
        moveCursorTo(focus, focus.canAttack() ? 5 : 6);
        break;
      default:
        break;
      }
      // Only the handled bit is cleared. Direction bits are left as they are for the next tick.
      inputFlags &= ~0x20;
    }
    else if ((inputFlags & 64) != 0) {
      switch (state2) {
      case 4:
      case 7:
        advanceLevel();
        break;
      case 10:
        moveCursorToNext();
        break;
      default:
        break;
      }
    } else if ((inputFlags & 16) != 0)
    {
      switch (state2) {
      case 4:
        if (currentLevel.selectUnitAt(cursor) != null) {
          focus = currentLevel.selectedUnit;
          changeState(5);
        }
        break;
      case 7:
        if ((currentLevel.selectUnitAt(cursor) != null) && (!demoMode)) {
          changeState(4);
          break;
        }
        // In demo mode some steps only accept one fixed tile.
        if ((Unit.isReachable(cursor)) && ((!demoMode) || (difficultyLevel == 5 ? cursor.gridX == 16 && cursor.gridY == 25
            : difficultyLevel == 20 ? cursor.gridX == 16 && cursor.gridY == 19
            : difficultyLevel == 23 ? cursor.gridX == 12 && cursor.gridY == 20
            : (difficultyLevel != 29) || (cursor.gridX == 20 && cursor.gridY == 24)))) {
          focus.pathTo(((Actor)cursor).posX, ((Actor)cursor).posY);
          changeState(8);
        }
        break;
      case 10:
        if (Board.matchesRegistry(cursor)) {
          if (focus.canAttack()) focus.startAction(enemyGroup.findUnit(cursor)); else focus.startAction(cursor);
          changeState(14);
        }
        break;
      case 12:
        if (Unit.isReachable(cursor)) {
          focus.performAction(((Actor)cursor).posX, ((Actor)cursor).posY);
          changeState(15);
        }
        break;
      default:
        break;
      }
      inputFlags &= ~0x10;
    }
    // In states 7 and 10, the focus is moved by its offset from the cursor after each step.
    if ((state2 == 7) || (state2 == 10))
      focus.moveBy(((Actor)focus).posX - ((Actor)cursor).posX, ((Actor)focus).posY - ((Actor)cursor).posY, 0);
    // A step that would carry the cursor outside the map, allowing for the cursor's own offsets,
    // is undone.
    if ((((Actor)cursor).posX < -cursor.getLeftOffset()) || (((Actor)cursor).posX > mapLayer.width - cursor.getRightOffset()) || (((Actor)cursor).posY < -cursor.getTopOffset()) || (((Actor)cursor).posY > mapLayer.height - cursor.getBottomOffset()))
    {
      ((Actor)cursor).posX = oldX;
      ((Actor)cursor).posY = oldY;
    }
    cursor.update();
    updateHoverState();
  }

  public final void updateHoverState()
  {
    Unit unitB;
    // Units with flag bit 4 become currentNode (in states 1, 4 and 5). Others become target.
    if ((unitB = findEntityAt(cursor)) != null) {
      if ((unitB.flags & 4) != 0) {
        if ((state2 == 1) || (state2 == 4) || (state2 == 5)) currentNode = unitB;
        target = null;
      } else {
        if (state2 == 4) currentNode = null;
        target = unitB;
      }
    } else {
      if ((state2 == 4) || (state2 == 18)) currentNode = null;
      target = null;
    }
    // Cursor animation shows over the focus or a registry match (2), a reachable tile (0), or
    // anything else (1). It is set only in the targeting states.
    if ((state2 != 7) && (state2 != 10) && (state2 != 8) && (state2 != 12))
    {
      updateActorState();
      return;
    }
    if (((cursor.isOver(focus)) && (focus.isAvailable())) || (Board.matchesRegistry(cursor))) {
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
    if ((inputFlags & 0x10) != 0) {
      clearText();

      if (demoMode) advanceStage();
      state2 = nextState;

      if (Canvas2.autoPlay)
      {
        Canvas2.levelPart += 1;

        // The part counter rolls into level 6 after 39 parts of level 5. Auto play stops at part
        // 102 of level 6, though that part's text is still shown.
        if ((Canvas2.levelIndex == 5) && (Canvas2.levelPart >= 39)) {
          Canvas2.levelPart = 0;
          Canvas2.levelIndex += 1;
        } else if ((Canvas2.levelIndex == 6) && (Canvas2.levelPart >= 102)) {
          Canvas2.autoPlay = false;
        }
        showMessage(GameScreen.getText(Canvas2.levelIndex, Canvas2.levelPart), 0);
      }
    }

    inputFlags = 0;
  }

  private void moveSelection() {
    int sel = this.actorIndex;
    selection: {
      if (this.textLines != null) {
        if ((inputFlags & 16) != 0)
          clearText();
      }
      else if ((GameScreen.resumeMode) && ((inputFlags & 32) != 0))
      {
        if (Canvas2.pendingAction > 3) {
          actionIndex = 1;
          if ((!flagU) && (exitTile != -1)) {
            flagU = true;
            startScript(exitTile, (short)0, (byte)0);
            exitTile = -1;
          } else {
            boxAlign = 3;
            textLines = currentLevel.describeSlot(dragStartY, dragOffset);
          }
        }
      } else if (((inputFlags & 4) == 0) && ((inputFlags & 1) == 0)) {
        if (((inputFlags & 8) != 0) || ((inputFlags & 2) != 0)) {
          int index = this.actorIndex;
          do {
            // If no selectable tile lies below, the labeled break leaves the selection unchanged.
            if (--index < 0) break selection;
          } while (((tileFlags[index] & 2) != 0) || ((tileFlags[index] & 1) != 0));
          this.actorIndex = index;
        }
        else if (((inputFlags & 16) != 0) && (tileFlags[this.actorIndex] & 0x1) == 0 && (tileFlags[this.actorIndex] & 0x2) == 0)
        {
          if (((tileFlags[this.actorIndex] & 0x20) == 0) && (GameScreen.resumeMode)) {
            if ((tileFlags[this.actorIndex] & 0x40) != 0)
            {
              this.animState = 3;
              this.actionReady = true;
            }
            else if ((tileFlags[this.actorIndex] & 0x80) == 0)
            {
              int var2_2 = 0;
              int var2 = this.actorIndex;
              if (this.actorIndex > 0) {
                // When the tile before is marked 0x10 and not 0x02, the move targets that earlier
                // tile and clears its 0x04 bit.
                if (((tileFlags[this.actorIndex - 1] & 0x10) != 0) && ((tileFlags[this.actorIndex - 1] & 0x2) == 0)) {
                  var2 = this.actorIndex - 1;
                  tileFlags[var2] &= ~4;
                } else if ((this.actorIndex == 11) && ((tileFlags[this.actorIndex - 1] & 0x2) == 0) && ((tileFlags[this.actorIndex - 1] & 0x10) != 0)) {
                  var2 = this.actorIndex - 1;
                  tileFlags[var2] &= ~4;
                }
                // Index 12 can also reach back two tiles to index 10.
                if ((this.actorIndex == 12) && ((tileFlags[this.actorIndex - 2] & 0x2) == 0) && ((tileFlags[this.actorIndex - 2] & 0x10) != 0)) {
                  var2 = this.actorIndex - 2;
                  tileFlags[var2] &= ~4;
                }
              }
              // var2_2 is the start tile and var2 the end. Index 0 always starts from itself.
              if (var2 > 0) {
                if ((this.actorIndex == 11) && ((tileFlags[12] & 0x2) != 0))
                  var2_2 = var2 + 1;
                else if ((this.actorIndex == 12) && ((tileFlags[11] & 0x2) == 0))
                  var2_2 = var2 - 2;
                else
                  var2_2 = var2 - 1;
              }
              // Eight shorts: the start tile position, four values from tileCosts, then the end
              // tile position. Every tileCosts row used here needs at least 5 entries, because [4]
              // is read next.
              this.curveControl = new short[] { (short)((Actor)this.sprites[var2_2]).posX, (short)((Actor)this.sprites[var2_2]).posY, this.tileCosts[var2_2][0], this.tileCosts[var2_2][1], this.tileCosts[var2_2][2], this.tileCosts[var2_2][3], (short)((Actor)this.sprites[var2]).posX, (short)((Actor)this.sprites[var2]).posY };

              this.segmentCost = this.tileCosts[var2_2][4];
              this.autoMode = true;
              this.activeTile.setAnimation(1);
              Canvas2.pendingAction = (var2 + 0);
              int var3 = 0;
              // If the target tile is listed in exitTiles, animState 1 is set. Only the first
              // match matters.
              while (var3 < this.exitTiles.length)
              {
                if (this.exitTiles[var3] == Canvas2.pendingAction)
                {
                  this.animState = 1;
                  break;
                }
                var3++;
              }
            }
            else
            {
              this.animState = 4;
              // Bonus tiles begin at index 23, so index 23 gives bonusIndex 0.
              bonusIndex = this.actorIndex - 23;
              this.actionReady = true;
            }
          } else {
            Canvas2.pendingAction = (this.actorIndex + 0);
            this.actionReady = true;
          }
        }
      } else {
        this.actorIndex = nextSelectableTile(this.actorIndex);
      }
    }

    // The animations are swapped only when the index changed: 1 for the old sprite, 0 for the new
    // one.
    if (this.actorIndex != sel) {
      this.sprites[sel].setAnimation(1);
      this.sprites[this.actorIndex].setAnimation(0);
    }
    inputFlags = 0;
  }

  /**
   * Returns tileX itself when no later tile is free of bits 1 and 2.
   */
  private int nextSelectableTile(int tileX) {
    int var3 = tileX;
    do {
      var3 += 1;
      if (var3 >= this.spriteCount) return tileX;
    } while (((tileFlags[var3] & 0x2) != 0) || ((tileFlags[var3] & 0x1) != 0));
    return var3;
  }

  /**
   * Like nextSelectableTile, but skips tiles with bit 4 or bit 2 set.
   */
  private int nextUnlockedTile(int tileX) {
    int var3 = tileX;
    do {
      var3 += 1;
      if (var3 >= this.spriteCount) return tileX;
    } while (((tileFlags[var3] & 0x4) != 0) || ((tileFlags[var3] & 0x2) != 0));
    return var3;
  }

  private void handleSliderInput()
  {
    if ((inputFlags & 1) != 0) {
      // scrollStart never goes below 0. It advances only while more text remains.
      if (scrollStart > 0) scrollStart--;
    } else if ((inputFlags & 2) != 0) {
      if (hasMoreText) scrollStart++;
    } else if ((inputFlags & 0x10) != 0)
    {
      clearText();
      if ((state2 == 32) && (Canvas2.pendingAction < GameScreen.levelCount - 1))
      {
        if (autoPlay2)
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
    if ((inputFlags & 0x24) != 0) moveCarousel(true);
    else if ((inputFlags & 0x8) != 0) moveCarousel(false);
    else if (inputFlags == 16) { requestRepaint(); }
    inputFlags = 0;
  }

  private void moveCarousel(boolean direction)
  {
    if (direction) {
      // Odd rows of frameTable hold 5-short entries (animation, x, y, text section, text line). A
      // row of 15 shorts holds 3 entries, so colIndex runs 0..2 before moving on to the next row
      // pair.
      if (++colIndex >= frameTable[(dragStartX * 2 + 1)].length / 5) {
        // Past the last row pair, the position is clamped to the final entry rather than wrapping.
        if (++dragStartX > (frameTable.length >> 1) - 1) {
          dragStartX = ((frameTable.length >> 1) - 1);
          colIndex = (frameTable[(dragStartX * 2 + 1)].length / 5 - 1);
          // These returns skip the camera and message update below, so a clamped step leaves the
          // view as it was.
          if ((inputFlags & 0x4) != 0) return;
          if (inputFlags == 32) {
            requestRepaint();
            return;
          }
        } else {
          clearText();
          colIndex = 0;
        }
      } else {
        clearText();
      }
    }
    else {
      clearText();
      if (colIndex == 0) {
        if (--dragStartX < 0) {
          dragStartX = 0;
          colIndex = 0;
        } else {
          colIndex = (frameTable[(dragStartX * 2 + 1)].length / 5 - 1);
        }
      }
      else colIndex -= 1;
    }
    // Even rows hold the camera offset at [1] and [2]. It is negated so the camera scrolls that
    // point into view.
    cameraX = -frameTable[(dragStartX * 2)][1];
    cameraY = -frameTable[(dragStartX * 2)][2];

    short id;
    // A negative animation id marks an entry with no marker sprite.
    if ((id = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 0)]) >= 0) {
      cursor2.visible = true;
      cursor2.setAnimation(id);
      cursor2.update();
      ((Actor)cursor2).posX = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 1)];
      ((Actor)cursor2).posY = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 2)];
      showMessage(GameScreen.getText(frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 3)], frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 4)]), -1);
    } else {
      cursor2.visible = false;
    }

    // With screenHeight 320, a y above 213 or below 106 gives alignment 0, and 106..213 gives 1.
    if (frameTable[(dragStartX * 2)][2] > screenHeight * 2 / 3) {
      this.boxAlign = 0;
    }
    else if (frameTable[(dragStartX * 2)][2] >= screenHeight / 3) {
      this.boxAlign = 1;
    }
    else
      this.boxAlign = 0;
  }

  private final void requestRepaint()
  {
    this.actionReady = true;
  }

  private final void initSelection() {
    boxAlign = 0;
    // cornerX and cornerY place image 9 in the bottom-right corner of the screen.
    dragStartX = 0; colIndex = 0; cornerX = screenWidth - GMIDlet.images[9].getWidth(); cornerY = screenHeight - GMIDlet.images[9].getHeight();
    cursorMode = 4;
    maxX = GMIDlet.images[9].getWidth();
    maxY = GMIDlet.images[9].getHeight();
    short pos;
    // The carousel starts on the first entry of the first row pair.
    if ((pos = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 0)]) >= 0) {
      cursor2.setAnimation(pos);
      cursor2.update();
      ((Actor)cursor2).posX = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 1)];
      ((Actor)cursor2).posY = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 2)];
      short textSection = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 3)];
      short textLine = frameTable[(dragStartX * 2 + 1)][(colIndex * 5 + 4)];
      clearText();

      showMessage(GameScreen.getText(textSection, textLine), -1);
      ((Actor)cursor2).forcedDirection = 1;
      cursor2.visible = true;
      return;
    }
    cursor2.visible = false;
  }

  // Translates a device key code into the game's input flag bits.
  public final int mapKeyToAction(int keyCode)
  {
    // In state 1, only the directions, confirm and the other soft key map to a flag. Keypad
    // 2/8/4/6 mirror the negative direction codes.
    if (state == 1)
    {
      switch (keyCode) {
      case -1: // fall through
      case 50:
        return 1;
      case -2:  // fall through
      case 56:
        return 2;
      case -3: // fall through
      case 52:
        return 8;
      case -4:  // fall through
      case 54:
        return 4;
      case -7:
        return 16;
      case -5: // fall through
      case 0: // fall through
      case 53:
        return 32;
      }
      return 0;
    }

    // While text is shown and not dirty, the confirm keys produce 16 so they advance the text.
    if ((this.textLines != null) && (!this.dirty))
    {
      switch (keyCode) {
      case -1:  // fall through
      case 50:
        return 1;
      case -2:// fall through
      case 56:
        return 2;
      case -3:// fall through
      case 52:
        return 8;
      case -4:  // fall through
      case 54:
        return 4;
      case -7:
        // In state 0 with actionIndex 1, this key yields 32. In the listed states it is swallowed.
        if ((state == 0) && (actionIndex == 1))
        {
          return 32;
        }
        if ((state2 == 1) || (state2 == 25) || (state == 0) || (state2 == 32) || (state2 == 29))
        {
          return 0;
        }
        break;
      case -5:// fall through
      case 0:// fall through
      case 53:
        break;
      default:
        return 0;
      }
      return 16;
    }

    // Key 0 maps only in the two tables above. Here '0' and '*' have their own bits.
    switch (keyCode)
    {
    case -1:
    case 50:
      return 1;
    case -2:
    case 56:
      return 2;
    case -3:
    case 52:
      return 8;
    case -4:
    case 54:
      return 4;
    case -7:
      return 32;
    case -6:
      return 256;
    case -5:
    case 53:
      return 16;
    case 48:
      return 64;
    case 42:
      return 128;
    }
    return 0;
  }

  private void advanceLevel()
  {
    Unit unitA;
    // Cycles selection to the next available unit of the current level. Nothing changes if none is
    // available.
    if ((unitA = findNextTarget(currentLevel.units, currentLevel.selectedUnit, false)) != null) {
      currentLevel.selectedUnit = unitA;
      focus = unitA;
      moveCursorTo(focus, 5);
    }
  }

  private void moveCursorToNext()
  {
    Unit unitB;
    // includeAll is true, so any registry unit can be reached, whether available or not.
    if ((unitB = findNextTarget(Board.registry, activeNpc, true)) != null) {
      activeNpc = unitB;

      ((Actor)cursor).posX = ((Actor)unitB).posX;
      ((Actor)cursor).posY = ((Actor)unitB).posY;
      cursor.update();
      updateHoverState();
      focus.moveBy(((Actor)focus).posX - ((Actor)cursor).posX, ((Actor)focus).posY - ((Actor)cursor).posY, 0);
    }
  }

  // Returns the first unit after current (wrapping around) that is available, or any unit if includeAll.
  public static final Unit findNextTarget(Vector collection, Unit current, boolean includeAll)
  {
    int limit;
    int offset1 = limit = collection.size();
    byte f = 0;
    // Only the last match counts, but the search is by identity, so a repeated entry still
    // resolves to one slot.
    for (int i = 0; i < offset1; i++)
      if (current == (Unit)collection.elementAt(i)) f = (byte)i;
    while (--offset1 >= 0) {
      if (++f >= limit) f = 0;
      Unit itemA;
      if (((itemA = (Unit)collection.elementAt(f)).isAvailable()) || (includeAll)) return itemA;
    }
    return null;
  }

  private Unit findEntityAt(Actor la) {
    // The current level is searched before the enemy group, so a unit found in both resolves to
    // the level's.
    Unit unitA = currentLevel.findUnit(la);

    if (unitA == null) unitA = enemyGroup.findUnit(la);
    return unitA;
  }
}
