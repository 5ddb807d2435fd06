import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// State changes, script runner, camera and layer drawing
public final class Engine extends Canvas implements Runnable {
   public static Graphics g;
   private boolean hasExplicitQuit;
   public static int screenWidth;
   public static int screenHeight;
   public static int cameraX2;
   public static int cameraY2;
   public static Engine instance;
   public boolean hasInitedGame;
   public static Random random;
   public String[] strings;
   public int strIndex;
   public static short[][] rowData;
   private boolean clearStringsOnNext;
   public boolean fastForward;
   public int activeScript;
   /**
    * -1 means no script is pending.
    */
   private static int pendingIndex;
   private static int savedTile;
   private static int fallbackTarget;
   private static int exitTile;
   private static int cameraSpeed;
   private int scrollX;
   private int scrollY;
   private int cameraX;
   private int cameraY;
   private int screenX;
   private int screenY;
   private int maxScreenX;
   private int maxScreenY;
   public static Board playerGroup;
   public static Board enemyGroup;
   public Unit source1;
   public Unit currentNode;
   public Unit enemyUnit;
   public Unit reinforcementUnit;
   public static Unit enemySprite;
   public static Actor cursor;
   public static Actor markerActor;
   private int savedPlayerCount;
   private int savedEnemyIndex;
   private Actor[] mapObjects;
   private Actor[] effects;
   private Actor[] overlays;
   public static Board2 board2;
   private static int[] boardData;
   private byte mode2;
   public byte actionStep;
   private int stepCounter;
   private int turnNumber;
   public static int state;
   private int nextState;
   private byte playMode;
   /**
    * One bit per unit typeId, set by collision triggers.
    */
   private static int flags;
   private Unit target1;
   private static int regionX;
   private static int regionY;
   private static int regionWidth;
   private static int regionHeight;
   public String[] messageLines;
   public byte cardGoal;
   public byte cardCount;
   private byte addingUnitType;
   private int listOffset;
   private UnitInfo[] rewards;
   private int rewardCount;
   private int rewardIndex;
   private int rewardScroll;
   private int rewardTimer;
   public int menuType;
   public static short[] tileFlags;
   public short spriteCount;
   public Unit dyingUnit;
   private int enemyActionStep;
   private boolean enemyMoved;
   public static boolean tutorialActive;
   public static int tutorialStep;
   private Actor dialog;
   public static boolean isStandardMode;
   private Actor consoleLeft;
   private int timerCursorState;
   private int timerListState;
   public short pendingX2;
   public short pendingY2;
   public static boolean freeMode;
   private boolean justChoicedDid;

   /**
    * Cases that return hand off through a recursive call and never reach the shared assignment
    * below. Only cases that break set state to the target and run the tutorial hook.
    */
   public final void changeState(int targetState) {
      switch(targetState) {
      case 2:
         enemyGroup.prepareTurn();
         if (freeMode) {
            this.changeState(3);
            // In free mode the scene data is swapped only after state 3 has picked the next player
            // unit.
            this.swapSceneData();
            return;
         }
         if (Canvas2.computeFlag(8) == 1 && Canvas2.pendingAction >= 5) {
            this.menuType = 3;
            this.initMenu();
            // On resume at action 5 the exit script also starts; state still becomes 2.
            if (GameScreen.resumeMode && Canvas2.pendingAction == 5) {
               startScript(exitTile, (short)0, (short)0);
            }
            break;
         }
         playerGroup.prepareTurn();
         this.changeState(3);
         return;
      case 3:
         this.currentNode = null;
         if (playerGroup.selectNext(true)) {
            this.source1 = playerGroup.selectedUnit;
            moveCursorTo(this.source1, 5);
            updateActorState();
            return;
         }
         this.nextState = 17;
         this.changeState(24);
         return;
      case 5:
         // A pending index is consumed once, and state becomes 1 with 5 queued. -1 means nothing
         // is pending.
         if (pendingIndex >= 0) {
            startScript(pendingIndex, (short)0, (short)0);
            pendingIndex = -1;
            targetState = 1;
            this.nextState = 5;
         }
         if (freeMode && justChoicedDid) {
            justChoicedDid = false;
            // replace swaps a single char, so only the leading digit of the count is shown: a
            // count of 12 shows 1.
            String string = GameScreen.getText(4, 11).replace('$', String.valueOf(playerGroup.count).charAt(0));
            state = 5;
            showMessage(string, -1);
            return;
         }
         // When no enemy can reach the unit within 6, the action choice is skipped and movement
         // (state 7) starts directly.
         if (isStandardMode && !enemyGroup.canReach(this.source1, 6)) {
            this.changeState(7);
            return;
         }
         this.mode2 = this.source1.speed;
         break;
      case 6:
         this.actionStep = 0;
         break;
      case 7:
         this.source1.findReachable(this.source1.computeDamage(), 14);
         break;
      case 9:
         this.target1 = null;
         this.source1.countAttackTargets();
         this.changeState(10);
         this.beginTargeting();
         return;
      case 11:
         this.target1 = null;
         this.source1.findReachable(this.source1.currentMove.quantity, 14);
         // removeElementAt(0) drops the first reachable entry and throws if the list is empty.
         Unit.reachable.removeElementAt(0);
         this.changeState(12);
         return;
      case 13:
         this.target1 = null;
         this.source1.countMoveTargets(8);
         this.changeState(10);
         this.beginTargeting();
         return;
      case 15:
         if (this.source1.shouldShowHp()) {
            if (isStandardMode && !this.source1.canAct() && !enemyGroup.canReach(this.source1, 6)) {
               this.source1.regenerate();
               this.nextState = 17;
               this.changeState(24);
               return;
            }
            this.changeState(5);
            return;
         }
         this.source1.regenerate();
         this.nextState = 17;
         this.changeState(24);
         return;
      case 16:
         this.currentNode = Board.pendingUnit;
         this.actionStep = 0;
         break;
      case 17:
         this.currentNode = null;
         if (enemyGroup.selectNext(true)) {
            if (freeMode) {
               swapScenes();
               justChoicedDid = true;
               this.changeState(3);
               return;
            }
            this.enemyMoved = false;
            this.enemyActionStep = 0;
            this.enemyUnit = enemySprite = enemyGroup.selectedUnit;
            if (isStandardMode) {
               this.changeState(18);
               return;
            }
            moveCursorTo(enemySprite, 18);
            return;
         }
         if (playerGroup.selectNext(false)) {
            this.nextState = 3;
            this.changeState(24);
            return;
         }
         // Until both groups are done, the state is left unchanged.
         if (this.allReady()) {
            this.changeState(19);
         }
         return;
      case 19:
         this.turnNumber++;
         playerGroup.newTurn();
         enemyGroup.newTurn();
         this.stepCounter = 0;
         // In play mode 2 the per-unit flags are cleared every turn.
         if (this.playMode == 2) {
            flags = 0;
         }
         if (isStandardMode && !enemyGroup.canReach(this.source1, 6)) {
            this.changeState(3);
            return;
         }
         if (freeMode) {
            justChoicedDid = true;
            if (playerGroup.count != 0) {
               this.swapScenes();
            }
         }
         break;
      case 22:
         this.stepCounter = 0;
         break;
      case 30:
         this.prepareEventScene();
         state = targetState;
         showMessage(GameScreen.getText(4, 7), -1);
         return;
      case 31:
         this.messageLines = TextLayout.splitLines(GameScreen.getText(4, 8), 170, 0);
         break;
      case 33:
         createRowByCards(enemyGroup.cardIds, 33);
         break;
      case 34:
         // Below the goal a message is shown. At or above it the action menu opens and state is
         // not changed here.
         if (this.cardCount < this.cardGoal) {
            this.messageLines = TextLayout.splitLines(GameScreen.getText(4, 6), 170, 0);
            break;
         }
         this.showActionMenu(true);
         return;
      case 36:
         this.dyingUnit.startDeathEffect();
         break;
      case 37:
         playerGroup.findUnitByType(this.addingUnitType).setAnimation(1);
         break;
      case 38:
         this.closeMenu();
         break;
      default:
         break;
      }

      state = targetState;
      // The stage advances only for specific step and state pairs. Steps 20 and 24 count only on
      // turns 2 and 3.
      if (tutorialActive) {
         switch(state) {
         case 5:
            if (tutorialStep != 11 && tutorialStep != 17 && (tutorialStep != 20 || this.turnNumber != 2) && (tutorialStep != 24 || this.turnNumber != 3) && tutorialStep != 48 && tutorialStep != 30 && tutorialStep != 32 && tutorialStep != 34 && tutorialStep != 38 && tutorialStep != 40) {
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
      return playerGroup.isDone() && enemyGroup.isDone();
   }

   private void checkTurnEnd() {
      // These events happen only on the last level. The reinforcement joins once on turn 3 and is
      // then cleared so it cannot be added again.
      if(Canvas2.pendingAction == GameScreen.levelCount - 1) {
         if (this.reinforcementUnit != null && this.turnNumber == 3) {
            enemyGroup.addUnit(this.reinforcementUnit);
            this.reinforcementUnit = null;
            this.savedPlayerCount = playerGroup.unitCount;
            this.savedEnemyIndex = enemyGroup.unitCount - 1;
            this.changeState(35);
            return;
         }

         // On turn 10, outside free mode, the enemy of type 7 gets card 25 as its move, and the
         // cursor travels to it before its turn.
         if (this.turnNumber == 10 && !freeMode) {
            enemyGroup.selectedUnit = enemyGroup.findUnitByType((byte)7);
            this.enemyUnit = enemySprite = enemyGroup.selectedUnit;
            enemyGroup.addCard((byte)25, false);
            enemySprite.currentMove = UnitInfo.getUnit((byte)25);
            this.enemyActionStep = 0;
            moveCursorTo(enemySprite, 18);
            return;
         }
      }

      this.changeState(3);
   }

   private final void moveCamera() {
      // when set, the camera scrolls in whole tiles only once the target leaves the view
      boolean edgeScroll = false;

      switch(state) {
      case 4:
      case 6:
      case 7:
      case 10:
         this.scrollX = cursor.posX;
         this.scrollY = cursor.posY;
         edgeScroll = true;
         break;
      case 8:
         this.scrollX = ((Actor) this.source1).posX;
         this.scrollY = ((Actor) this.source1).posY;
         break;
      case 18:
         this.scrollX = ((Actor) enemySprite).posX;
         this.scrollY = ((Actor) enemySprite).posY;
         break;
      case 23:
         this.scrollX = cursor.posX;
         this.scrollY = cursor.posY;
         break;
      default:
         break;
      }

      int dX = this.cameraX;
      int dY = this.cameraY;
      int dx = this.scrollX - this.cameraX;
      int dy = this.scrollY - this.cameraY;
      if(edgeScroll) {
         // Edge scrolling moves a whole step, 26 across or 13 down, once the target comes within
         // one step of the half-view bound. With cameraX2 of 120 and the target 100 right of
         // centre, 100 + 26 > 120 shifts the camera by 26.
         if(dx - 26 < -cameraX2) {
            this.cameraX -= 26;
         } else if(dx + 26 > cameraX2) {
            this.cameraX += 26;
         }

         if(dy - 13 < -cameraY2) {
            this.cameraY -= 13;
         } else if(dy + 13 > cameraY2) {
            this.cameraY += 13;
         }
      } else {
         // Otherwise the camera eases by cameraSpeed per frame and lands exactly on the target
         // once closer than one step, so it never overshoots.
         if(Math.abs(dx) < cameraSpeed) {
            this.cameraX = this.scrollX;
         } else if(dx > 0) {
            this.cameraX += cameraSpeed;
         } else {
            this.cameraX -= cameraSpeed;
         }

         if(Math.abs(dy) < cameraSpeed) {
            this.cameraY = this.scrollY;
         } else if(dy > 0) {
            this.cameraY += cameraSpeed;
         } else {
            this.cameraY -= cameraSpeed;
         }
      }

      // After either kind of movement the camera centre is clamped to the scrollable range.
      if(this.cameraX < this.screenX) {
         this.cameraX = this.screenX;
      } else if(this.cameraX > this.maxScreenX) {
         this.cameraX = this.maxScreenX;
      }

      if(this.cameraY < this.screenY) {
         this.cameraY = this.screenY;
      } else if(this.cameraY > this.maxScreenY) {
         this.cameraY = this.maxScreenY;
      }

      // A camera that did not move this frame has reached its target. In state 23 that completes
      // the cursor move started by moveCursorTo.
      if(dX == this.cameraX && dY == this.cameraY) {
         if(state == 23) {
            this.changeState(this.nextState);
            updateHoverState();
            return;
         }
         // This reads as state 8, or state 18 with enemy step 12.
         if(state == 8 || state == 18 && this.enemyActionStep == 12) {
            Actor.sortCacheFrom(0);
         }
         return;
      }
      // The view is redrawn only when the camera actually moved.
      updateView();
   }

   private final void moveCursorTo(Actor unit, int next) {
      // nextState must be set before switching to 23, since moveCamera reads it once the camera
      // settles on the cursor.
      this.nextState = next;
      cursor.posX = unit.posX;
      cursor.posY = unit.posY;
      cursor.update();
      this.changeState(23);
   }

   /**
    * Takes one eased step per axis toward the scroll target, then clamps, without redrawing.
    */
   private void snapCamera() {
      int dx = this.scrollX - this.cameraX;
      int dy = this.scrollY - this.cameraY;
      if(Math.abs(dx) < cameraSpeed) {
         this.cameraX = this.scrollX;
      } else if(dx > 0) {
         this.cameraX += cameraSpeed;
      } else {
         this.cameraX -= cameraSpeed;
      }

      if(Math.abs(dy) < cameraSpeed) {
         this.cameraY = this.scrollY;
      } else if(dy > 0) {
         this.cameraY += cameraSpeed;
      } else {
         this.cameraY -= cameraSpeed;
      }

      if(this.cameraX < this.screenX) {
         this.cameraX = this.screenX;
      } else if(this.cameraX > this.maxScreenX) {
         this.cameraX = this.maxScreenX;
      }

      if(this.cameraY < this.screenY) {
         this.cameraY = this.screenY;
      } else if(this.cameraY > this.maxScreenY) {
         this.cameraY = this.maxScreenY;
      }

   }

   private final void updateView() {
      // The camera position is the view centre, so the board offset subtracts the half-view size.
      board2.setOffset(this.cameraX - cameraX2, this.cameraY - cameraY2);
      this.paintAt(50, 50);
   }

   public final void onAnimationDone(Actor actor, int nodeIndex) {
      if(actor == Unit.effectSprite && state == 36) {
         this.dyingUnit.isDying = false;
         this.dyingUnit.visible = true;
         this.changeState(35);
      }

      // Command 11 stores the script id in pendingX2. That script starts when the console
      // animation ends in state 30.
      if(actor == this.consoleLeft && state == 30) {
         Unit.effectSprite.visible = false;
         startScript(this.pendingX2, (short)0, (short)0);
         this.changeState(15);
      }

   }

   // Script layout: [0] read position, [1] delay counter, [2] loop counter,
   // [3]/[4] start arguments, [5] loop limit, [6] result value; commands start at 7.
   public static final short startScript(int scriptId, short tileX, short tileY) {
      // A negative id or a script that is already running (read position above 0) is refused with
      // -1.
      if(scriptId >= 0 && !hasScript(rowData[scriptId])) {
         short[] script;
         short result = (script = rowData[scriptId])[6];
         script[0] = 7;
         script[2] = 0;
         script[1] = 0;
         script[3] = tileX;
         script[4] = tileY;
         // Any stored result above 1 is reported as 0.
         if(result > 1) {
            return 0;
         }
         return result;
      }
      return -1;
   }

   public static final boolean hasScript(short[] script) {
      return script != null && script[0] > 0;
   }

   public final void runScript(int tileId) {
      if(tileId == this.activeScript) {
         return;
      }
      boolean stepped = false;
      short[] s;
      if((s = rowData[tileId]) != null && s[0] > 0) {
         // The delay counter drops once per call and a command runs only when it passes from 0 to
         // -1. A delay of 0 chains the next command into the same call; a delay of 2 leaves two
         // idle calls before it runs.
         while(--s[1] == -1) {
            stepped = true;
            if(this.clearStringsOnNext) {
               this.strings = null;
               this.clearStringsOnNext = false;
            }

            // Reaching the end counts one pass. With a positive loop limit the script stops after
            // that many passes; a limit of 0 or less restarts it at 7 without end.
            if(s[0] == s.length) {
               if(++s[2] >= s[5] && s[5] > 0) {
                  s[0] = 0;
                  // Stopping the saved or fallback script clears both markers before
                  // checkAutoStart runs.
                  if(tileId == savedTile || tileId == fallbackTarget) {
                     savedTile = -1;
                     fallbackTarget = -1;
                     this.checkAutoStart();
                  }
                  return;
               }

               s[0] = 7;
               s[1] = 0;
            }

            // Each command is an opcode, then its delay, then its own operands. An unknown opcode
            // consumes no operands, so any it carried would be read as the next command.
            short cmd = s[s[0]++];
            s[1] = s[s[0]++];
            switch(cmd) {
            case 1: {
               short textId = s[s[0]++];
               // Mode 1 clears strings before the next command runs and 0 keeps them. Other values
               // leave the setting as it is.
               switch(s[s[0]++]) {
               case 0:
                  this.clearStringsOnNext = false;
                  break;
               case 1:
                  this.clearStringsOnNext = true;
                  break;
               default:
                  break;
               }

               short next = s[s[0]++];
               // The text group operand comes after the next-target operand.
               showMessage(GameScreen.getText(s[s[0]++], textId), next);
               break;
            }
            case 2: {
               short typeId = s[s[0]++];
               short newState = s[s[0]++];

               // Only the first enemy with a matching typeId changes state.
               for(int i = 0; i < enemyGroup.unitCount; ++i) {
                  Unit n;
                  if((n = enemyGroup.getUnit(i)).typeId == typeId) {
                     n.state = (byte)newState;
                     break;
                  }
               }
               break;
            }
            case 3:
               tutorialActive = s[s[0]++] == 1;
               tutorialStep = s[s[0]++];
               if(tutorialStep == 0) {
                  this.currentNode = this.source1 = playerGroup.getUnit(0);
                  this.enemyUnit = enemyGroup.getUnit(0);
               }

               // While flag 8 is set, step 59 switches the tutorial off.
               if(Canvas2.computeFlag(8) == 1 && tutorialStep == 59) {
                  tutorialActive = false;
                  tutorialStep = 0;
               }
               break;
            case 4: {
               short animation = s[s[0]++];
               short position;
               switch(position = s[s[0]++]) {
               case 0:
                  this.dialog.posX = 100 - this.dialog.getLeftOffset();
                  this.dialog.posY = 21;
                  break;
               case 1:
                  this.dialog.posX = screenWidth - 4 - 98 - this.dialog.getRightOffset();
                  this.dialog.posY = screenHeight - 2 - 50 + 9 + 10;
                  break;
               case 2:
                  this.dialog.posX = 100 - this.dialog.getLeftOffset();
                  this.dialog.posY = 30;
                  break;
               case 3:
               case 4:
               case 5: {
                  // Positions 3 to 5 stack rows of line height plus 4, each centred in its row.
                  // With a line height of 12, position 4 gives y = 60 + 16 + 8 = 84.
                  int h = TextRenderer.getLineHeight(2) + 4;
                  this.dialog.posX = 15 + maxLabelWidth();
                  this.dialog.posY = 60 + h * (position - 3) + h / 2;
                  break;
               }
               default:
                  break;
               }

               if(animation >= 0) {
                  this.dialog.visible = true;
                  this.dialog.setAnimation(animation);
               } else {
                  this.dialog.visible = false;
               }
               break;
            }
            case 5:
               setCollisionFlag(s[s[0]++], s[s[0]++], false);
               break;
            case 6: {
               byte cardId = (byte)s[s[0]++];
               playerGroup.addCard(cardId, true);
               createRowByCards(new byte[]{cardId}, 32);
               ++this.cardCount;
               break;
            }
            case 7: {
               byte cardId = (byte)s[s[0]++];
               playerGroup.removeCard(cardId);
               break;
            }
            case 8: {
               short objectId = s[s[0]++];
               boolean v = s[s[0]++] > 0;
               // Object ids 11 to 13 live in the overlay layer; all others are map objects.
               if(objectId != 11 && objectId != 12 && objectId != 13) {
                  setOverlayVisible(this.mapObjects, objectId, v);
               } else {
                  setOverlayVisible(this.overlays, objectId, v);
               }
               break;
            }
            case 9: {
               byte slot = (byte)s[s[0]++];
               playerGroup.markSlot(slot);
               ++this.cardCount;
               // State 34 compares cardCount with cardGoal, so the count is raised first.
               this.changeState(34);
               break;
            }
            case 10: {
               short index = s[s[0]++];
               short mask = s[s[0]++];
               boolean enabled = s[s[0]++] > 0;
               // Indices at or past spriteCount are ignored.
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
               this.pendingX2 = s[s[0]++];
               this.pendingY2 = s[s[0]++];
               this.changeState(30);
               break;
            case 12: {
               short unitId = s[s[0]++];
               // At most 30 rewards are kept; later ones are dropped.
               if(this.rewardCount < 30) {
                  this.rewards[this.rewardCount++] = UnitInfo.findUnit(0, unitId);
               }
               break;
            }
            default:
               break;
            }

            // Zeroing the delay makes the next --s[1] reach -1, so fast-forward runs commands back
            // to back within one call.
            if(this.fastForward) {
               s[1] = 0;
            }
         }

         // If no command was due, the pending delay is cut so the next call runs one.
         if(this.fastForward && !stepped) {
            s[1] = 0;
         }
      }

   }

   private void setOverlayVisible(Actor[] actors, short idx, boolean visible) {
      for(int i = 0; i < actors.length; ++i) {
         if(actors[i].userData != idx) {
            continue;
         }
         actors[i].visible = visible;
         // During the tutorial, showing an object also starts its animation 1. Only the first
         // actor with the id is affected.
         if(visible && tutorialActive) {
            actors[i].setAnimation(1);
            return;
         }
         break;
      }

   }

   // Board cells are pairs of ints: the first packs x (bits 0-11), y (bits 12-23) and a script id (bits 24-31).
   private static void setCollisionFlag(int cTileX, int cTileY, boolean isBlocked) {
      int len = boardData.length;

      for(int i = 0; i < len; i += 2) {
         int tTmp;
         if((tTmp = boardData[i]) != -1 && ((tTmp & 4095) == cTileX && (tTmp & 16773120) >> 12 == cTileY)) {
            // 1048576 is bit 20 and -1048577 is its complement. Only the first cell whose origin
            // matches is changed.
            if(isBlocked) {
               boardData[i + 1] |= 1048576;
               return;
            }
            boardData[i + 1] &= -1048577;
            return;
         }
      }

   }

   public static final int checkCollision(Unit n) {
      // Positions become tiles of 26 pixels, so posX 80 lies in tile 3.
      int fPosX = ((Actor) n).posX / 26;
      int fPosY = ((Actor) n).posY / 26;
      int len = boardData.length;
      int t = 0;
      int flag = 0;

      while(t < len) {
         int tTmp;
         if((tTmp = boardData[t++]) == -1) {
            ++t;
            continue;
         }
         // second word: height (bits 0-5), width (bits 6-11), trigger flags from bit 15
         int stat = boardData[t++];
         int tileX = tTmp & 4095;
         int tileY = (tTmp & 16773120) >> 12;
         int tid = tTmp >> 24 & 255;
         int h = stat & 63;
         int w = (stat & 4032) >> 6;
         // Only cells with bit 20 set (bit 5 after the shift) take part. setCollisionFlag clears
         // that same bit, which is how a trigger is switched off.
         if(((flag = stat >> 15) & 32) == 0) {
            flag = 0;
            continue;
         }

         if(tid < 0 || fPosX <= tileX || fPosY < tileY || fPosX >= tileX + w || fPosY >= tileY + h) {
            flag = 0;
            continue;
         }

         // Trigger bits are tested in the order 1, 2, 4, then script. Only the first matching cell
         // is handled. The result is that cell's shifted flags, or 0 when none matched.
         if((flag & 1) != 0) {
            flags |= 1 << n.typeId;
            n.regenerate();
            n.remove();
            instance.changeState(17);
         } else if((flag & 2) != 0) {
            flags |= 1 << n.typeId;
         } else if((flag & 4) != 0) {
            // Outside the enemy turn (state 18) every player unit is marked at once. The cell is
            // then disabled so it fires only once.
            if(state != 18) {
               flags = playerGroup.unitMask;
            } else {
               instance.showActionMenu(false);
            }
            setCollisionFlag(fPosX, fPosY, false);
         } else {
            startScript(tid, (short)tileX, (short)tileY);
         }
         break;
      }

      return flag;
   }

   /**
    * Both arguments become the X and Y margins of paintLayers.
    */
   public final void paintAt(int count, int offsetX) {
      this.paintLayers(this.cameraX, this.cameraY, count, offsetX);
   }

   public final void paintLayers(int centerX, int centerY, int marginX, int marginY) {
      // The draw cache is reset before the layers paint and sorted from the start after the last
      // one, so all four layers are ordered together.
      Actor.resetCache();
      int cx = cameraX2 + marginX;
      int cy = cameraY2 + marginY;

      int i;
      for(i = 0; i < this.mapObjects.length; ++i) {
         this.mapObjects[i].paint(centerX, centerY, cx, cy);
      }

      for (i = 0; i < this.effects.length; ++i) {
         this.effects[i].paint(centerX, centerY, cx, cy);
      }

      playerGroup.paint(centerX, centerY, cx, cy);
      enemyGroup.paint(centerX, centerY, cx, cy);
      Actor.sortCacheFrom(0);

   }
}
