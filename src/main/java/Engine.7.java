import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Engine extends Canvas implements Runnable {
	public static GMIDlet midlet2;
	public static Graphics graphics;

	private GameScreen controller;
	private boolean active;
	public static int screenWidth;
	public static int screenHeight;
	private int checkFails;
	private boolean actionFlag;

	public static Random random;
	public String[] textLines;
	public int counter;
	public boolean animating;
	private static int exitTile;
	public static Board currentLevel;

	public Unit focus;
	public Unit currentNode;
	public Unit target;
	public static Unit enemySprite;
	public static Actor cursor;
	private Actor[] actors;
	private byte direction;
	public byte selection;

	private int nextState;
	private byte mode;
	public short levelId;

	public String[] menuItems;
	private int npcCount;

	private int animTimer;
	private int fadeOut;
	private int focusY;
	private int listPageCursor;
	private int hintTimer;
	private boolean dirty2;
	private int auxCounter;

	/**
	 * bounceCount : current step of the computer-controlled unit's turn
	 * bounceLimit : step that was active before the last setState call
	 * menuScreen  : destination chosen by the movement logic
	 */
	private int bounceCount;
	private int bounceLimit;
	private PathNode menuScreen;
	private boolean busy;

	private static int[] particles;
	public static boolean demoMode;
	public static int difficultyLevel;
	private Actor dialog;
	public static boolean autoPlay2;
	private static int actionIndex;

	/**
	 * 4x4 puzzle board and the cursor position on it.
	 */
	private short[] tiles;
	private short cursorCol;
	private short cursorRow;

	/**
	 * Runs one step of the turn of the computer-controlled unit (enemySprite).
	 * Each step picks the next one through setState.
	 */
	private void updateGame() {
		switch (bounceCount) {
		case 0:
			if (enemySprite.hasNoMoreActions()) {
				setState(4);
				break;
			}
			if (enemySprite.canAttackAny() && !busy) {
				if (enemySprite.currentMove == null) {
					setState(1);
				} else {
					setState(3);
				}
				break;
			}
			if (enemySprite.canAct()) {
				setState(7);
			} else {
				enemySprite.regenerate();
				setState(14);
			}
			break;

		case 1:
			if (demoMode && (difficultyLevel == 56 || difficultyLevel == 59)) {
				enemySprite.currentMove = UnitInfo.getUnit((byte) 12);
				advanceStage();
			} else {
				enemySprite.chooseAiTarget();
			}
			setState(3);
			break;

		case 2: {
			enemySprite.partner = currentLevel.findNearestUnit(enemySprite);
			Actor partner;
			int distance = Unit.manhattan(enemySprite.gridX, enemySprite.gridY,
					(partner = enemySprite.partner).gridX, partner.gridY);
			enemySprite.chooseBestMove(distance);
			setState(3);
			break;
		}

		case 3:
			if (enemySprite.currentMove != null) {
				if (enemySprite.currentMove.isEquipped()) {
					enemySprite.findReachable(enemySprite.currentMove.quantity,
							14);
					// The first entry is dropped so it is never picked as the target.
					// findReachable must leave at least one entry, or this call throws.
					Unit.reachable.removeElementAt(0);
					if (Unit.reachable.size() > 0) {
						npcCount = 20;
						PathNode node = (PathNode) Unit.reachable
								.elementAt(randomInt(Unit.reachable.size()));
						enemySprite.performAction(Actor.gridToScreenX(
								node.gridX, node.gridY), Actor
								.gridToScreenY(node.gridX, node.gridY));
						setState(14);
					} else if (enemySprite.canAct()) {
						busy = true;
						setState(7);
					} else {
						enemySprite.regenerate();
						setState(14);
					}
				} else if (enemySprite.currentMove.unlocked) {
					int targets;
					if ((targets = enemySprite.countAttackTargets()) > 0) {
						setState(6);
					} else if (enemySprite.canAct()) {
						setState(7);
					} else if (bounceLimit == 0 || bounceLimit == 1) {
						setState(2);
					} else {
						enemySprite.regenerate();
						setState(14);
						if (demoMode
								&& (difficultyLevel == 30 || difficultyLevel == 36)) {
							advanceStage();
						}
					}
				} else {
					enemySprite.startAction((Actor) null);
					setState(13);
				}
			} else {
				busy = true;
				setState(14);
			}
			break;

		case 4: {
			int moveTargets;
			if ((moveTargets = enemySprite.countMoveTargets(4)) > 0) {
				setState(5);
			} else if (enemySprite.canAct()) {
				setState(7);
			} else {
				enemySprite.regenerate();
				setState(14);
				if (demoMode && difficultyLevel == 8) {
					advanceStage();
				}
			}
			break;
		}
		case 5:
			currentNode = (Unit) Board.registry.elementAt(0);
			enemySprite.attackUnit(currentNode);
			setState(14);
			break;

		case 6: {
			currentNode = (Unit) Board.registry.elementAt(0);
			int distance = Unit.manhattan(enemySprite.gridX, enemySprite.gridY,
					currentNode.gridX, currentNode.gridY);
			byte quantity;
			// With range to spare, there is a 30% chance the unit repositions instead of
			// attacking.
			if ((quantity = enemySprite.currentMove.quantity) > distance
					&& randomInt(100) < 30 && enemySprite.canAct()) {
				setState(7);
			} else if (currentNode.hasEffect() && enemySprite.currentMove.isReady()) {
				if (Board.registry.size() > 1) {
					int index = 0;

					Unit other;
					// Retargets the first registry unit without an effect. If all have one, the
					// unit skips the attack.
					while (true) {
						if (index >= Board.registry.size()) {
							break;
						}

						if (!(other = (Unit) Board.registry.elementAt(index))
								.hasEffect()) {
							enemySprite.startAction(other);
							setState(13);
							return;
						}

						++index;
					}
				}
				busy = true;
				if (!enemySprite.canAct()) {
					enemySprite.regenerate();
				}

				setState(14);
			} else {
				enemySprite.startAction(currentNode);
				setState(13);
			}
			break;
		}
		case 7:
			enemySprite.findReachable(enemySprite.computeDamage(), 14);
			switch (enemySprite.state) {
			case 1:
			case 2:
				menuScreen = findMoveForAxis(enemySprite.gridX,
						enemySprite.gridY, enemySprite.state == 1, false);
				setState(11);
				break;

			default:
				setState(8);
				break;

			case 6:
				setState(10);
				break;

			case 7:
				if (demoMode) {
					if (difficultyLevel == 8) {
						menuScreen = new PathNode(18, 25, 0, null);
						setState(11);
					} else if (difficultyLevel == 20) {
						menuScreen = new PathNode(18, 21, 0, null);
						setState(11);
						enemySprite.state = 4;
					}
				} else {
					// Leaves bounceCount at 7, so the next call takes the default branch to step 8
					// with the new state.
					enemySprite.state = 4;
				}
			}
			break;

		case 8:
			// The partner is refreshed when missing and otherwise every third pass, as priority
			// counts down from 3.
			if (enemySprite.partner == null || --enemySprite.priority == 0) {
				enemySprite.priority = 3;
				enemySprite.partner = currentLevel.findNearestUnit(enemySprite);
			}
			Actor partner;
			int partnerDistance = Unit.manhattan(enemySprite.gridX, enemySprite.gridY,
					(partner = enemySprite.partner).gridX, partner.gridY);
			// Farther than the move range plus 3, the unit travels along the Effect route (step
			// 10) instead of moving directly (step 9).
			if (partnerDistance >= enemySprite.computeDamage() + 3 && Effect.routeLimit != 0) {
				setState(10);
			} else {
				setState(9);
			}
			break;

		case 9:
			if (enemySprite.canAct()) {
				Actor goal;
				int goalDistance = Unit.manhattan(enemySprite.gridX, enemySprite.gridY,
						(goal = enemySprite.partner).gridX, goal.gridY);
				int offset = 0;
				int range = enemySprite.currentMove != null ? (int) enemySprite.currentMove.quantity
						: (int) enemySprite.movePoints;
				if (enemySprite.state == 4) {
					range = 0;
				} else {
					if (enemySprite.state == 5) {
						menuScreen = findMoveForAxis(goal.gridX, goal.gridY, true, true);
						setState(11);
						break;
					}

					// Example: range 5 against a goal 7 away; 80% of the time it becomes 4.
					if (range > 0 && range < goalDistance && randomInt(100) < 80) {
						range = range - 1;
					} else if (range > goalDistance && randomInt(100) < 20) {
						range = range - 1;
					} else {
						if (enemySprite.canAttackAny() || !enemySprite.hasAllFlags() || randomInt(100) >= 20) {
							enemySprite.regenerate();
							setState(14);
							break;
						}

						// In the remaining 20% case the unit moves up to twice computeDamage()
						// away.
						range = enemySprite.computeDamage() * 2;
					}
				}

				menuScreen = findNearestMove(goal.gridX, goal.gridY, range);
				if (menuScreen != null) {
					setState(11);
				} else {
					enemySprite.regenerate();
					setState(14);
				}
			} else {
				enemySprite.regenerate();
				setState(14);
			}
			break;

		case 10:
			Effect destination;
			if (enemySprite.state == 6) {
				// On reaching the tile stored in Effect.effects[mode], state 6 turns into state 3.
				if ((destination = Effect.effects[enemySprite.mode]).gridX == enemySprite.gridX
						&& destination.gridY == enemySprite.gridY) {
					enemySprite.state = 3;
				}
			} else {
				Actor followed;
				destination = Effect.findAt(
						(followed = enemySprite.partner).posX, followed.posY);
			}
			Effect current;
			if (enemySprite.sprite != null) {
				current = enemySprite.sprite;
			} else {
				current = Effect.findAt(((Actor) enemySprite).posX,
						((Actor) enemySprite).posY);
			}

			byte[] route;
			if ((route = Effect.findRoute(current.kind, destination.kind)) != null
					&& route.length > 1) {
				Effect better = null;
				if (enemySprite.state != 6) {
					better = findBestRoute(route, enemySprite);
				}

				if (better != null) {
					enemySprite.sprite = better;
					current = better;
				} else {
					// route[0] is taken as the current tile, so route[1] is the next hop.
					enemySprite.sprite = Effect.effects[route[1]];
				}
			} else {
				Unit unit;
				(unit = enemySprite).sprite = null;
			}

			// A minDist of -1 accepts every distance, because Manhattan distances are never
			// negative.
			menuScreen = findNearestMove(current.gridX, current.gridY, -1);
			setState(11);
			break;

		case 11:
			// A path length of 1 or less means there is nothing to walk, and the turn step ends.
			if (enemySprite.pathTo(menuScreen.gridX, menuScreen.gridY) > 1) {
				setState(12);
			} else {
				enemySprite.regenerate();
				setState(14);
			}
			break;

		case 12:
			if (autoPlay2
					&& !Actor.faceToward(enemySprite.gridX, enemySprite.gridY, 8)) {
				enemySprite.update();
			}

			if (enemySprite.moveStep()) {
				if (mode == 3) {
					checkCollision(enemySprite);
				}

				setState(14);
			}
			break;

		case 13:
			enemySprite.updateIdle();
			if (enemySprite.isIdle()) {
				npcCount = 0;
				enemySprite.currentMove = null;
				setState(14);
			}
			break;

		case 14:
			if (enemySprite.shouldShowHp()) {
				setState(0);
			} else {
				npcCount = 0;
				enemySprite.regenerate();
				// Ends the turn and hands control to state 24, with 3 queued as the following
				// state.
				nextState = 3;
				changeState(24);
			}
		}

	}

	/**
	 * Stores the step being left, so case 3 can tell whether it came from steps 0 or 1 and may try
	 * step 2 once. Arriving from step 2 regenerates instead, so the 2 -> 3 -> 2 cycle cannot
	 * repeat.
	 */
	private final void setState(int state) {
		bounceLimit = bounceCount;
		if ((bounceCount = state) == 13) {
			npcCount = 60;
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
			if ((dist = Unit.manhattan(x, y,
					((PathNode) Unit.reachable.elementAt(i)).gridX,
					((PathNode) Unit.reachable.elementAt(i)).gridY)) > minDist
					&& dist < closestDist
					&& (((PathNode) Unit.reachable.elementAt(i)).gridX != enemySprite.gridX || ((PathNode) Unit.reachable
							.elementAt(i)).gridY != enemySprite.gridY)) {
				closestDist = dist;
				bestMove = (PathNode) Unit.reachable.elementAt(i);
			}
		}

		// Fallback picks only from indices 0 to size - 2, so the last entry is never chosen. The
		// result stays null when no cell qualifies and there are at most one reachable cell.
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
		Effect bestRoute = null;
		int bestDist = Integer.MAX_VALUE;

		int bestIndex = 0;
		int i = 0;

		while (true) {
			if (i >= Unit.reachable.size()) {
				// Returns null when Unit.reachable is empty.
				return bestRoute;
			}

			for (int j = 0; j < route.length; ++j) {
				Effect effect;
				int dist;
				// Later route tiles get a bonus of j * 3 / 2; for example, j = 4 subtracts 6 from
				// the distance. On equal scores the later tile wins.
				if ((dist = Unit.manhattan((effect = Effect.effects[route[j]]).gridX, effect.gridY,
						((PathNode) Unit.reachable.elementAt(i)).gridX,
						((PathNode) Unit.reachable.elementAt(i)).gridY) - j * 3 / 2) < bestDist
						|| dist == bestDist && j > bestIndex) {
					bestRoute = effect;
					bestDist = dist;
					bestIndex = j;
				}
			}

			++i;
		}
	}

	private final PathNode findMoveForAxis(int x, int y, boolean sameColumn,
			boolean anyCell) {
		// Starting at 0 means a cell at distance 0 is never chosen. The farthest matching cell
		// wins, and null is returned if none matches.
		int bestDist = 0;
		PathNode bestMove = null;

		for (int i = 0; i < Unit.reachable.size(); ++i) {
			if (anyCell
					|| (sameColumn && x == ((PathNode) Unit.reachable.elementAt(i)).gridX)
					|| (!sameColumn && y == ((PathNode) Unit.reachable.elementAt(i)).gridY)) {
				int dist;
				if ((dist = Unit.manhattan(x, y,
						((PathNode) Unit.reachable.elementAt(i)).gridX,
						((PathNode) Unit.reachable.elementAt(i)).gridY)) > bestDist) {
					bestDist = dist;
					bestMove = (PathNode) Unit.reachable.elementAt(i);
				}
			}
		}

		return bestMove;
	}

	public static final int randomInt(int bound) {
		// Yields 0 to bound - 1, because the remainder's magnitude is always below bound. A bound
		// of zero throws ArithmeticException, so callers must pass a positive bound.
		return Math.abs(random.nextInt() % bound);
	}

	public static final void initParticles() {
		for (int i = 0; i < 300; ++i) {
			int px = randomInt(screenWidth);
			int py = randomInt(screenHeight);
			// Packs x into bits 0-11 and y into bits 12-23, so both must stay below 4096. The
			// random part starts at 0.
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
			x -= 2;
			y += 8;

			// x only decreases, so the wrap handles negatives: x = -1 with width 240 becomes 239.
			if (x < 0 || x > width) {
				x = (x + width) % width;
			}

			// The random value r (0-127) lowers the point where a particle resets, so streaks end
			// at different heights.
			if (y > height - 2 * r) {
				int rand = random.nextInt();
				r = rand & 0x7F;

				g.setColor(13684960);
				g.fillRect(x, y, 2, 2);
				g.setColor(11184895);
				y = 0;
			} else {
				g.drawLine(x - 1, y, x, y - length);
			}

			// r is at most 127, so r << 24 stays in bits 24-30 and the packed value remains
			// non-negative.
			particles[i] = (x | y << 12 | r << 24);
		}
	}

	/**
	 * Advances the demo step and starts the script that belongs to it.
	 */
	private void advanceStage() {
		// Increments before the switch, so the cases match the new step. The offsets map steps to
		// script ids: 29 -> 2, 41 -> 14, 46 -> 2, 49 -> 5, 57 -> 1.
		switch (++difficultyLevel) {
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
			startScript(difficultyLevel, (short) 0, (short) 0);
			break;

		case 29:
		case 30:
		case 31:
		case 33:
		case 35:
		case 37:
		case 39:
		case 41:
			startScript(difficultyLevel - 27, (short) 0, (short) 0);
			break;

		case 43:
		case 50:
			demoMode = false;
			break;

		case 46:
		case 49:
			startScript(difficultyLevel - 44, (short) 0, (short) 0);
			break;

		case 57:
			startScript(difficultyLevel - 56, (short) 0, (short) 0);
			break;

		case 61:
			startScript(exitTile, (short) 0, (short) 0);
		}

	}

	/**
	 * Checks the direction required by the current demo step.
	 * Resets checkFails and returns false when it does not match.
	 */
	private boolean checkStageConditions() {
		switch (difficultyLevel) {
		case 3:
		case 20:
		case 23:
		case 29:
			if (direction != 1) {
				checkFails = 0;
				return false;
			} else {
				if (difficultyLevel == 29) {
					setOverlayVisible(actors, (short) 11, true);
				} else if (difficultyLevel == 20) {
					setOverlayVisible(actors, (short) 12, true);
				} else if (difficultyLevel == 23) {
					setOverlayVisible(actors, (short) 13, true);
				}

				return true;
			}
		case 6:
		case 24:
		case 30:
		case 35:
		case 36:
			if (direction != 2) {
				checkFails = 0;
				return false;
			} else {
				dialog.visible = false;
				return true;
			}
		case 13:
		case 33:
		case 34:
		case 40:
			// A match falls through to default and returns true.
			if (direction != 0) {
				checkFails = 0;
				return false;
			}
		default:
			return true;
		}
	}

	/**
	 * Demo-mode restrictions used by certain steps.
	 */
	public static final boolean canMove(byte kind) {
		boolean allowed;
		if (demoMode) {
			if (difficultyLevel == 34 && kind == 7
					|| difficultyLevel == 40 && kind == 0) {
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
	private void drawDialog(int offsetX, int offsetY) {
		graphics.setColor(0);
		// The frame is 230x170 and centered on the focused unit plus the offset, so the corner is
		// 115 left and 85 up. Anchor 20 is TOP | LEFT.
		int left = ((Actor) focus).posX + offsetX - 115;
		int top = ((Actor) focus).posY + offsetY - 85;
		// These four rectangles blacken everything above, below, left and right of the frame.
		graphics.fillRect(0, 0, screenWidth, top);
		graphics.fillRect(0, top + 170, screenWidth, screenHeight - top
				- 170);
		graphics.fillRect(0, top, left, 170);
		graphics.fillRect(left + 230, top, screenWidth - left - 230, 170);
		GMIDlet.drawStoredImage(50, left, top, 20);
		GMIDlet.drawStoredImageRegion(50, left, top + 170 - 77, 0, 0, 115, 77,
				1);
		GMIDlet.drawStoredImageRegion(50, left + 230 - 115, top + 170 - 77, 0,
				0, 115, 77, 3);
		GMIDlet.drawStoredImageRegion(50, left + 230 - 115, top, 0, 0, 115, 77,
				2);
	}

	/**
	 * Switches the cursor animation depending on the unit under it.
	 */
	private void updateActorState() {
		Unit unit;
		if ((unit = currentLevel.selectUnitAt(cursor)) != null
				&& unit.shouldShowHp()) {
			cursor.setAnimation(2);
		} else {
			cursor.setAnimation(1);
		}

	}

	/**
	 * Initializes the 15-puzzle mini-game.
	 * 初始化 15 拼图小游戏内容。
	 */
	private void initPuzzle() {
		// Five calls of 20 each take the progress to 100.
		controller.addProgress(20);
		if (GameScreen.resumeMode) {
			if (actionIndex == 0) {
				showMessage(GameScreen.getText(5, 36), -1);
			}

			loadSavedState();
		}
		controller.addProgress(20);
		if (!GameScreen.resumeMode) {
			actionIndex = randomInt(4);
		}

		GMIDlet.images[7] = midlet2.loadImage("mg15_" + actionIndex);
		tiles = new short[16];
		controller.addProgress(20);
		this.resetTiles();
		controller.addProgress(20);

		int col = 3;
		int row = 3;

		// Shuffles by walking the blank with 200 random slides from the solved layout, so the
		// board always stays solvable. The walker starts on the blank at (3, 3), and a clamped
		// step just leaves it there.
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

			// The walker has moved next to the blank, so this swap puts the blank at (col, row).
			// The blank thus always follows the walker.
			this.swapNeighbors(col, row);
		}

		controller.addProgress(20);
		cursorCol = 0;
		cursorRow = 0;
	}

	private void swapNeighbors(int col, int row) {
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
			tiles[index] = index;
		}

		// Index i holds tile i, and cell 15 is the blank, marked -1.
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
		if (!actionFlag) {
			graphics.setColor(16711680);
			// A 204-pixel red backing sits behind the 4x4 grid of 50-pixel cells.
			graphics.fillRect(left - 2, top - 2, 51 * 4, 51 * 4);

			for (int cell = 0; cell < 16; ++cell) {
				if (tiles[cell] != -1) {
					int imageCol = tiles[cell] % 4;
					int imageRow = tiles[cell] / 4;
					int cellX = left + cell % 4 * 50;
					int cellY = top + cell / 4 * 50;
					GMIDlet.drawStoredImageCell(7, cellX, cellY, 4, 4, imageCol, imageRow);
					// Tile numbers are shown 1-based.
					GMIDlet.drawNumber(GMIDlet.images[29], tiles[cell] + 1, cellX + 10, cellY + 5, 0, 11, false);
				}
			}

			graphics.setColor(65280);
			graphics.drawRect(left + cursorCol * 50, top + cursorRow * 50, 50, 50);
		} else {
			// Once solved, the whole picture is drawn without the grid or the cursor.
			GMIDlet.drawStoredImage(7, left, top, 20);
		}

	}

	private void moveEmpty() {
		// Only the first adjacent blank, checked left, right, up then down, receives the tile
		// under the cursor. The cursor itself does not move.
		if (!this.moveTile(cursorCol - 1, cursorRow)
				&& !this.moveTile(cursorCol + 1, cursorRow)
				&& !this.moveTile(cursorCol, cursorRow - 1)) {
			this.moveTile(cursorCol, cursorRow + 1);
		}

		this.checkSolved();
	}

	public final void checkSolved() {
		boolean solved = true;

		// Only the first 15 cells are checked. Since tiles is a permutation, cell 15 must then be
		// -1.
		for (int i = 0; i < 15; ++i) {
			if (tiles[i] != i) {
				solved = false;
				break;
			}
		}

		// actionFlag makes the solved message appear only once.
		if (solved && !actionFlag) {
			actionFlag = true;
			this.showMessage(GameScreen.getText(3, 8), -1);
		}

	}

	private boolean moveTile(int col, int row) {
		// Bounds are checked before indexing, so edge cursors do not index outside tiles.
		if (col >= 0 && col < 4 && row >= 0 && row < 4
				&& tiles[col + row * 4] == -1) {
			this.swapTiles(cursorCol + cursorRow * 4, col + row * 4);
			return true;
		} else {
			return false;
		}
	}
}
