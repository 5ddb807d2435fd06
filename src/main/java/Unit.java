/*
 * Holds one battle unit's stats, per-turn flags and card, counter, melee and damage logic, along
 * with its movement over an isometric grid, its drawing and its save and restore. A turn starts
 * with beginTurn, which resets the per-turn flags. Move, card and melee actions are then gated by
 * canMove, canAfford and canMelee, and update applies a queued card once its move reports
 * finished. Targeting and walking share the static reachable and path vectors and the static
 * pathIndex, targetX and targetY, so each new search or walk overwrites the previous one.
 * findReachable fills reachable, collectTargets turns it into Board.targets, and pathTo and
 * moveStep walk path. save and the stream constructor must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Actor supplies the sprite, screen position (posX, posY), grid tile, animation and collision
 * flags used throughout.
 */
public final class Unit extends Actor {
    /**
     * The owning Board. Its status flags (extraActionLeft, locked, doubleDamage, cooldown,
     * rollPending, limitedCardPlayed) are read and written directly by this class.
     */
    public Board army;

    /**
     * Team 0 gets collision flag 4 and chooses counters through a dialog. Any other team gets flag
     * 8 and counters through decideCounter.
     */
    public byte team;
    public byte type;
    /**
     * Tiles per move before moveRange applies doubling, slowing and board bonuses.
     */
    private byte baseMove;

    /**
     * Card costs are paid from mana. A maxMana of 0 marks a summoned, inert unit in both spawnUnit
     * and the stream constructor.
     */
    public short mana;
    public short maxMana;
    public short health;
    public short maxHealth;

    /**
     * State 3 blocks movement in canMove. save writes state twice, once under tag 1 and again
     * inside tag 3.
     */
    public byte state;
    public byte goalWaypoint;
    private int extra;
    /**
     * One bit per turn, newest in bit 0. takeDamage sets bit 0 and beginTurn shifts the history
     * left.
     */
    public byte hitHistory;

    /**
     * moveUsed, acted and done are the per-turn action flags. beginTurn clears acted and done
     * every turn, but clears moveUsed only once no timed effect is running.
     */
    private boolean moveUsed;
    private boolean acted;
    private boolean done;
    /**
     * Set when a card is queued by selectTarget or counterAttack. update clears it when the move
     * finishes and then applies the card.
     */
    private boolean hasTarget;
    /**
     * Set on the unit a card is aimed at while the incoming projectile and its shadow are drawn
     * over it.
     */
    private boolean underAttack;
    /**
     * True when the target of this unit's card chose to counter. update then starts a
     * counter-attack rather than applying the card.
     */
    public boolean pending;
    /**
     * Set on death or when a summon expires. update removes the unit once no death effect is
     * playing.
     */
    public boolean finished;

    /**
     * -1 means no timed effect. Otherwise beginTurn counts it down one per turn, and movement
     * stays blocked until it reaches -1.
     */
    private short effectTimer = -1;
    private byte effectId;
    /**
     * Frames left to show the damage number, set to 20 by a hit and counted down in update.
     */
    public short hitTimer;
    /**
     * The last damage amount, drawn as a rising number while hitTimer runs.
     */
    private short damage;

    public byte lastAction;
    public byte retargetCountdown = 3;
    /**
     * Facing animation (0 or 1) restored when an action animation ends.
     */
    private int idleAnimation = 1;

    /**
     * skillMask and extraMask are bit sets over five abilities. skillMask feeds getBoostedValue,
     * extraMask feeds getDiscountedCost, and both are drawn as icons.
     */
    public byte skillMask;
    public byte extraMask;
    public boolean extraAction;
    private boolean moveDoubled;
    private byte slowTimer;
    /**
     * Set by resolveTarget on the casting unit. applySkill reads it on the unit being hit, where
     * it doubles the base damage.
     */
    private boolean canCounter;
    public boolean inert;
    /**
     * beginTurn sets this to true and clears it again only for inert units, so only inert units
     * get an ordinary melee each turn.
     */
    private boolean meleeUsed = true;

    public byte meleeRange;
    /**
     * Melee damage dealt to the target.
     */
    private byte power;
    /**
     * Turns left before an inert summon expires. maxWait keeps the starting value for the bar.
     */
    private byte waitTurns;
    private byte maxWait;

    /**
     * The card chosen or queued this turn. beginTurn clears it.
     */
    public UnitInfo currentMove;
    private Actor projectile;
    private Actor projectileShadow;

    private Actor mainEffect;
    private Actor auxEffect;
    /**
     * Either a Unit or a Board, as chosen by resolveTarget.
     */
    private Object cardTarget;
    public Unit chaseTarget;

    public Effect waypoint;
    private Image icon;

    /**
     * Shared list of PathNode tiles. findReachable fills it, and findPath replaces it with the
     * flooded closed set.
     */
    public static Vector reachable = new Vector();
    /**
     * Shared result of findPath, running from the start tile to the goal.
     */
    public static Vector path = new Vector();
    /**
     * The walk state shared by pathTo, pathToTile, moveStep and steerToTarget: the index into path
     * and the screen point being steered to.
     */
    private static byte pathIndex;
    private static int targetX;
    private static int targetY;
    public boolean isDying;
    /**
     * One shared death animation. Each startDeathEffect moves it to the dying unit.
     */
    public static Actor deathEffect;

    /**
     * Copies sprite state from a template actor. spawnUnit then fills in the stats.
     */
    public Unit(Actor p) {
        copyFrom(p);
    }

    /**
     * Reads the record written by save. The base mana and health are taken as maxMana and maxHealth
     * first, so tag 3 can then overwrite only the current values. An unknown tag byte reads no
     * payload, so the next read starts inside whatever data followed it.
     */
    public Unit (DataInputStream dataInput) throws IOException {
        team = dataInput.readByte();
        type = dataInput.readByte();
        baseMove = dataInput.readByte();
        mana = dataInput.readShort();
        health = dataInput.readShort();
        maxHealth = health;
        maxMana = mana;

        int savedX = 0;
        int savedY = 0;
        // save always writes 4 here, one for each tag it emits.
        int fieldCount = dataInput.readShort();

        // Reads one tag byte and its payload per field.
        while (--fieldCount >= 0) {
            switch (dataInput.readByte()) {
                case 0:
                    power = dataInput.readByte();
                    break;
                case 1:
                    state = dataInput.readByte();
                    break;
                case 2:
                    goalWaypoint = dataInput.readByte();
                    break;
                case 3:
                    mana = dataInput.readShort();
                    health = dataInput.readShort();
                    meleeUsed = dataInput.readBoolean();
                    acted = dataInput.readBoolean();
                    moveUsed = dataInput.readBoolean();
                    done = dataInput.readBoolean();
                    effectTimer = dataInput.readShort();
                    effectId = dataInput.readByte();
                    state = dataInput.readByte();
                    waitTurns = dataInput.readByte();
                    power = dataInput.readByte();
                    damage = dataInput.readShort();
                    extra = dataInput.readInt();
                    moveDoubled = dataInput.readBoolean();
                    extraAction = dataInput.readBoolean();
                    slowTimer = dataInput.readByte();
                    savedX = dataInput.readInt();
                    savedY = dataInput.readInt();
            }
        }

        // Tag 3's coordinates are applied only after readSprite, so they win over any position
        // readSprite sets.
        readSprite(dataInput);
        // (0, 0) means no position was saved; the unit keeps the position readSprite gave it and
        // gets no effect sprite.
        if (savedX != 0 || savedY != 0) {
            posX = savedX;
            posY = savedY;
            // Only a unit with a running timed or slowing effect has its effect sprite rebuilt,
            // from the saved effectId.
            if (effectTimer > -1 || slowTimer > 0) {
                attachEffect(effectId);
            }
        }

        playing = true;
        // Loaded units start visible only when Engine.timedLevel is set.
        visible = Engine.timedLevel;
        snapToGrid();
        // Collision flags follow the team, as in spawnUnit and getTargetFlags.
        collisionFlags = team == 0 ? (byte) 4 : (byte) 8;

        // A unit saved with maxMana 0 is treated as inert, like the units spawnUnit builds: its melee
        // is unused and its melee range is 1.
        inert = maxMana == 0;
        if (inert) {
            meleeUsed = false;
            meleeRange = 1;
        }

        // The masks are derived from type, not loaded. For example, type 0 gets skillMask 5, which
        // is bits 0 and 2.
        switch (type) {
            case 0:
                skillMask = 5;
                break;
            case 1:
                extraMask = 10;
                break;
            case 2:
                skillMask = 16;
                break;
            case 3:
                extraMask = 2;
                break;
            case 4:
                skillMask = 8;
                break;
            case 5:
                extraMask = 16;
                break;
            case 6:
            case 13:
            case 14:
                extraMask = 20;
                break;
            case 8:
                skillMask = 4;
                break;
            default:
                break;
        }

        // The portrait is the image named "h" followed by the type number.
        icon = Engine.gameMidlet.loadImage("h" + type);
    }

    /**
     * A second action in the same turn clears extraAction and the board's extraActionLeft, which
     * canAct and canAfford use to allow a further action.
     */
    public final void summonAt(int x, int y) {
        if (acted) {
            extraAction = false;
            army.extraActionLeft = false;
        }

        // Marks the unit as having acted, which is what makes the next card or summon count as a
        // second action.
        acted = true;
        hasTarget = false;
        // The card cost is paid from mana, not from health, which takes damage in takeDamage.
        mana -= currentMove.getDiscountedCost(extraMask);
        spawnUnit(army, x, y, currentMove);
        // Assigned rather than ORed, so a summon that is not once-per-turn leaves the flag false.
        // selectTarget ORs it instead.
        army.limitedCardPlayed = currentMove.isOncePerTurn();
    }

    /**
     * Builds an inert summoned unit from a card. inert keeps growMana from changing it, and
     * waitTurns is duration + 1 so beginTurn counts it down to expiry. For example, duration 2 gives
     * waitTurns 3, so it expires on the third beginTurn.
     */
    public static final void spawnUnit(Board army, int x, int y, UnitInfo move) {
        // The summon's sprite comes from the card's main sprite.
        Unit unit = new Unit(move.mainSprite);
        unit.army = army;
        unit.team = army.team;
        unit.maxMana = 0;
        unit.mana = 0;
        unit.collisionFlags = army.team == 0 ? (byte) 4 : (byte) 8;
        unit.type = move.summonType;
        unit.health = unit.maxHealth = move.summonHealth;
        unit.power = move.power;
        unit.waitTurns = unit.maxWait = (byte) (move.duration + 1);
        unit.baseMove = move.summonMovement;
        // The damage number starts at the card's value with no skill bits applied.
        unit.damage = move.getBoostedValue((byte) 0);
        unit.meleeRange = move.range;
        unit.inert = true;
        unit.posX = x;
        unit.posY = y;
        unit.playing = true;
        unit.visible = true;
        // done = true keeps the new unit out of hasActionsLeft on the turn it is spawned.
        unit.setAnimation(0);
        unit.done = true;
        // The board takes the unit only after all stats are set.
        army.addUnit(unit);
        unit.icon = Engine.gameMidlet.loadImage("h" + unit.type);
        Engine.instance.paintAt(50, 50);
    }

    /**
     * Inert units never grow. Current mana follows the raise only when it was full, so a damaged
     * unit keeps its missing amount.
     */
    public final void growMana(short bonus) {
        // For example, maxMana 40 with mana 40 and bonus 5 becomes 45/45, while mana 30 becomes
        // 30/45.
        if (!inert) {
            if (mana == maxMana) {
                mana += bonus;
            }

            maxMana += bonus;
        }
    }

    /**
     * Integer fifth, so a maxHealth below 5 adds nothing. For example, 23 adds 4.
     */
    public final void growHealthByFifth() {
        // Passes the fifth of maxHealth to growHealth, which raises health only when it is full.
        growHealth(maxHealth / 5);
    }

    /**
     * Same rule as growMana: health rises only when it equals maxHealth.
     */
    public final void growHealth(int bonus) {
        if (health == maxHealth) {
            health += bonus;
        }

        maxHealth += bonus;
    }

    /**
     * Resets per-turn state at the start of the unit's turn. It also counts down timed effects,
     * slowing and a summon's lifetime, and may remove an expiring summon.
     */
    public final void beginTurn() {
        meleeUsed = true;
        // Cuts a running hit animation short and returns to the idle facing.
        if (hitTimer > 0) {
            hitTimer = 0;
            setAnimation(idleAnimation);
        }

        if (effectTimer > -1) {
            // With duration 1 the timer goes 1 to 0 on the first beginTurn, keeping movement
            // blocked, and 0 to -1 on the second, freeing it.
            --effectTimer;
        }

        if (effectTimer == -1) {
            moveUsed = false;
            // slowTimer is checked here before it is decremented below. A slowTimer of 1 therefore
            // keeps the effect sprites this turn, and they are dropped one turn later.
            if (slowTimer == 0) {
                mainEffect = null;
                auxEffect = null;
            }
        }

        acted = false;
        if (inert) {
            if (waitTurns > 0) {
                --waitTurns;
                // A summon that is hidden when its count reaches 0 is not marked finished.
                if (waitTurns == 0 && visible) {
                    finished = true;
                    // With another cached actor on its tile, the summon plays animation 8 instead.
                    // update then removes it, because finished is set.
                    if (!Actor.hasCachedAt(gridX, gridY, collisionFlags)) {
                        remove();
                    } else {
                        setAnimation(8);
                    }
                }
            }

            // Inert units regain their melee each turn.
            meleeUsed = false;
        }

        if (slowTimer > 0) {
            --slowTimer;
        }

        hitHistory <<= 1;
        done = false;
        hasTarget = false;
        underAttack = false;
        moveDoubled = false;
        extraAction = false;
        canCounter = false;
        // Clearing the queued card and projectiles drops any targeting left from the previous
        // turn.
        currentMove = null;
        cardTarget = null;
        projectile = null;
        projectileShadow = null;
    }

    /**
     * Draws in layers: aux effect, incoming shadow, the unit, stats or damage number, main effect,
     * queued card, exhausted cursor, and the projectile on top. It returns visible.
     */
    public final boolean drawFrame(int offsetX, int offsetY) {
        if (visible) {
            if ((effectTimer > -1 || slowTimer > 0) && auxEffect != null) {
                auxEffect.drawFrame(offsetX, offsetY);
            }

            if (underAttack && projectileShadow != null) {
                projectileShadow.drawFrame(offsetX, offsetY);
            }

            super.drawFrame(offsetX, offsetY);
            if (Engine.showStats) {
                drawStats(offsetX, offsetY);
            } else if (hitTimer > 0) {
                // The number rises one pixel per frame. At hitTimer 20 it sits at the sprite
                // offset, and at 1 it is 19 px higher.
                GMIDlet.drawNumber(GMIDlet.images[29], damage, super.posX + offsetX, super.posY + offsetY + frameData[0][2] - (20 - hitTimer), 0, 11, true);
            }

            if (effectTimer > -1 || slowTimer > 0) {
                // Relies on attachEffect having built mainEffect whenever a timer runs.
                mainEffect.drawFrame(offsetX, offsetY);
            }

            if (hasTarget) {
                currentMove.drawMain(offsetX, offsetY);
            }

            // The cursor marks living units that can no longer act this turn (hasActionsLeft is
            // false).
            if (!hasActionsLeft() && health > 0) {
                Engine.cursor.selectVariant(team == 0 ? 0 : 1, 0);
                Engine.cursor.drawFrame(offsetX + super.posX - Engine.cursor.posX, offsetY + super.posY + frameData[0][2] / 2 - Engine.cursor.posY);
            }

            // Relies on projectile being set whenever underAttack is true, as selectTarget and
            // update do.
            if (underAttack) {
                projectile.drawFrame(offsetX, offsetY);
            }
        }

        // The death effect is drawn even after the unit is hidden, so it can finish playing.
        if (isDying) {
            deathEffect.drawFrame(offsetX, offsetY);
        }

        return visible;
    }

    private void drawStats(int offsetX, int offsetY) {
        if (Engine.hashMismatch3()) {
            return;
        }

        // Bars sit 23 px left of the unit and anchor to the sprite's bottom offset, with the health
        // bar drawn 6 px above the mana bar.
        int barX = super.posX + offsetX - 23;
        int barY = super.posY + offsetY + frameData[0][2] - 6;
        drawBar(19, barX, barY - 6, health, maxHealth);
        drawBar(21, barX, barY, mana, maxMana);
        // A zero max draws nothing. A unit from spawnUnit therefore shows this wait bar and no
        // mana bar, while units without a maxWait show only mana.
        drawBar(23, barX, barY, waitTurns, maxWait);
    }

    /**
     * Draws the unit panel top-left or mirrored to the bottom-right. The direction sign flips
     * horizontal offsets and the anchor switches to the right edge.
     */
    public final void drawPanel(boolean topLeft) {
        int frameX = 2;
        int frameY = 2;
        int direction = 1;
        int offset = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (!topLeft) {
            frameX = Engine.screenWidth - 2;
            frameY = Engine.screenHeight - 2 - 50;
            anchor = Graphics.TOP | Graphics.RIGHT;
            direction = -1;
            offset = 95;
        }

        TextRenderer.drawString(4, getName(), frameX + 50 * direction, frameY - 4, anchor);
        drawMiniBar(13, frameX + 32 * direction, frameY + 9, anchor, health, maxHealth);
        drawMiniBar(15, frameX + 32 * direction, frameY + 18, anchor, mana, maxMana);
        drawMiniBar(17, frameX + 32 * direction, frameY + 18, anchor, waitTurns, maxWait);

        int iconX = frameX + 44 - offset;
        int iconY = frameY + 32;
        // Each set bit draws a frame and icon cell i of sheet 25, stepping 21 px. Skill bits come
        // first, then extra bits.
        for (int i = 0; i < 5; i++) {
            if ((skillMask & 1 << i) != 0) {
                GMIDlet.drawStoredImage(26, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                GMIDlet.drawStoredImageCell(25, iconX + 3, iconY, 5, 1, i, 0);
                iconX += 21 * direction;
            }
        }

        for (int i = 0; i < 5; i++) {
            if ((extraMask & 1 << i) != 0) {
                GMIDlet.drawStoredImage(26, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                GMIDlet.drawStoredImageCell(25, iconX + 3, iconY, 5, 1, i, 0);
                iconX += 21 * direction;
            }
        }

        // Status icons for the board's active statuses are drawn at fixed spots, 25 px apart in
        // the panel's direction.
        int statusX;
        if (topLeft) {
            statusX = 140;
        } else {
            statusX = Engine.screenWidth - 140 - 25;
        }

        if (army.rollPending) {
            GMIDlet.drawStoredImageCell(28, statusX, frameY + 18, 5, 1, 0, 0);
            statusX += 25 * direction;
        }

        if (army.locked) {
            GMIDlet.drawStoredImageCell(28, statusX, frameY + 18, 5, 1, 1, 0);
            statusX += 25 * direction;
        }

        if (extraAction) {
            GMIDlet.drawStoredImageCell(28, statusX, frameY + 18, 5, 1, 2, 0);
            statusX += 25 * direction;
        }

        if (army.doubleDamage) {
            GMIDlet.drawStoredImageCell(28, statusX, frameY + 18, 5, 1, 3, 0);
            statusX += 25 * direction;
        }

        if (army.cooldown > 0) {
            GMIDlet.drawStoredImageCell(28, statusX, frameY + 18, 5, 1, 4, 0);
        }

        // The panel frame and portrait are drawn after the bars and icons.
        GMIDlet.drawStoredImage(27, frameX, frameY, anchor);
        GMIDlet.drawImage(icon, frameX + 25 * direction, frameY + 20, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a bar frame, then the fill image clipped to the fraction current/max. For example,
     * current 30 of 60 with an 80 px fill shows 40 px. A zero max draws nothing.
     */
    public static final void drawMiniBar(int spriteId, int x, int y, int anchor, int current, int max) {
        if (max == 0) {
            return;
        }

        int direction = 1;
        int width = current * GMIDlet.getImageWidth(spriteId + 1) / max;
        int offset = 11;
        GMIDlet.drawStoredImage(spriteId, x, y, anchor);
        // Sprite 48 has a wider frame, so its fill starts 17 px in instead of 11.
        if (spriteId == 48) {
            offset = 17;
        }

        // Right-anchored bars fill towards the left
        if ((anchor & Graphics.RIGHT) != 0) {
            direction = -1;
            GMIDlet.graphics.setClip(x - offset - width, y + 8, width, 4);
        } else {
            GMIDlet.graphics.setClip(x + offset, y + 8, width, 4);
        }

        GMIDlet.drawStoredImage(spriteId + 1, x + offset * direction, y + 8, anchor);
        // The clip is reset to the full screen so later drawing is not cut.
        GMIDlet.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    /**
     * Same clipped-fill scheme as drawMiniBar, with a 3 px fill at (+8, +5), always left-anchored.
     */
    private static void drawBar(int spriteId, int x, int y, int value, int max) {
        if (max == 0) {
            return;
        }

        int width = value * GMIDlet.getImageWidth(spriteId + 1) / max;
        GMIDlet.drawStoredImage(spriteId, x, y, Graphics.TOP | Graphics.LEFT);
        GMIDlet.graphics.setClip(x + 8, y + 5, width, 3);
        GMIDlet.drawStoredImage(spriteId + 1, x + 8, y + 5, Graphics.TOP | Graphics.LEFT);
        GMIDlet.graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    /**
     * Draws the unit's card and returns the y below it. A unit with maxMana 0 still advances by the
     * mana rows, so every card has the same height as cardHeight.
     */
    public final int drawCard(int x, int y) {
        // The team backdrop uses cell 0 or 1 of a two-cell sheet, with the portrait centred on it.
        y += 25;
        GMIDlet.drawStoredImageCell(59, x - GMIDlet.getImageWidth(59) / 4, y - GMIDlet.getImageHeight(59) / 2, 2, 1, team == 0 ? 0 : 1, 0);
        GMIDlet.drawImage(icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
        y += 25;
        int lineHeight = TextRenderer.getLineHeight(0);
        TextRenderer.drawString(0, GameScreen.getText(2, 4) + ": " + health, x, y, Graphics.TOP | Graphics.HCENTER);
        y += lineHeight;
        drawMiniBar(13, x - 49, y, Graphics.TOP | Graphics.LEFT, health, maxHealth);
        y += 8;
        if (maxMana > 0) {
            drawMiniBar(15, x - 49, y, Graphics.TOP | Graphics.LEFT, mana, maxMana);
            y += 20;
            TextRenderer.drawString(0, GameScreen.getText(2, 0) + ": " + mana, x, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        } else {
            y += 20 + lineHeight;
        }

        return y + 10;
    }

    /**
     * The fixed steps in drawCard are 25 + 25 + 8 + 20 = 78 px, plus two text lines and the final
     * 10 px, the same total drawCard advances by.
     */
    public static final int cardHeight() {
        return 78 + TextRenderer.getLineHeight(0) * 2 + 10;
    }

    /**
     * Marks every reachable tile. Tile (x, y) maps to screen 26 * (y - x) across and 13 * (x + y)
     * + 13 down from the grid origin. For example, (2, 3) is at +26, +78.
     */
    public final void drawReachable(int offsetX, int offsetY) {
        for (int i = 0; i < reachable.size(); ++i) {
            PathNode node = (PathNode) reachable.elementAt(i);
            short tileX = node.gridX;
            short tileY = node.gridY;
            GMIDlet.drawStoredImage(6, Engine.gridOriginX + 26 * (tileY - tileX) + offsetX, Engine.gridOriginY + 13 * (tileX + tileY) + 13 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * A queued card fires only once the move reports itself available. The cost is paid here, and
     * the target is resolved from cardTarget, either a Unit or a Board.
     */
    public final void update() {
        // Advances the unit's animation and, once a queued card's move finishes, pays for it,
        // applies it or starts a counter, and clears statuses. It also drives effects, the hit
        // number, the death effect and deferred removal.
        super.update();
        if (hasTarget && currentMove.isFinished()) {
            mana -= currentMove.getDiscountedCost(extraMask);
            hasTarget = false;
            if (acted) {
                extraAction = false;
                army.extraActionLeft = false;
            }

            acted = true;
            if (!pending) {
                // Without a counter, the card lands on the chosen unit or board directly.
                if (cardTarget instanceof Unit) {
                    ((Unit) cardTarget).applySkill(currentMove, this);
                } else {
                    ((Board) cardTarget).applyCard(currentMove, this);
                }
            } else {
                underAttack = true;
                projectile = currentMove.altSprite;

                Unit target;
                if (cardTarget instanceof Unit) {
                    target = (Unit) cardTarget;
                } else {
                    target = ((Board) cardTarget).findBestUnit(currentMove);
                }

                // The countering unit strikes back with half the card's boosted value. For
                // example, 15 gives 7.
                target.counterAttack(this, projectile, currentMove.getBoostedValue(skillMask) / 2);
            }

            // Any card with a positive boosted value clears the board's doubleDamage and locked
            // statuses.
            if (currentMove.getBoostedValue(skillMask) > 0) {
                army.doubleDamage = false;
                army.locked = false;
            }
        }

        if (effectTimer > -1 || slowTimer > 0) {
            mainEffect.update();
            if (auxEffect != null) {
                auxEffect.update();
            }

            // A slowing effect follows the moving unit. The aux effect is assumed to exist whenever
            // slowTimer runs, because it is dereferenced without a check.
            if (slowTimer > 0) {
                auxEffect.posX = mainEffect.posX = super.posX;
                auxEffect.posY = mainEffect.posY = super.posY;
            }
        }

        // Counts down the frames the damage number stays on screen.
        if (hitTimer > 0) {
            --hitTimer;
        }

        if (isDying) {
            deathEffect.update();
            // An animIndex of -1 means the death animation ended.
            if (deathEffect.animIndex == -1) {
                isDying = false;
                return;
            }

            // At node 6 of the death animation, a finished unit is hidden while the effect plays
            // on.
            if (deathEffect.getNodeNumber() == 6) {
                visible = !finished;
                return;
            }
        } else {
            // A finished unit with no death effect playing is removed here. This is also how an
            // expiring summon from beginTurn is removed.
            if (finished) {
                remove();
                return;
            }

            // An ended action animation returns to the stored idle facing.
            if (super.animIndex == -1) {
                setAnimation(idleAnimation);
                return;
            }
        }

    }

    public final void updateIdle() {
        // Updates only when no cached actor matching its collision flags is on its tile.
        if (!Actor.hasCachedAt(gridX, gridY, collisionFlags)) {
            update();
        }

    }

    public final void remove() {
        visible = false;
        // The board receives finished before it is cleared, so it can tell death or expiry from
        // another removal.
        army.removeUnit(this, finished);
        finished = false;
        // beginTurn resets the per-turn state left on the removed unit.
        beginTurn();
        releaseIcon();
    }

    public final void releaseIcon() {
        // The sprite reference is released only when waitTurns is 0, so a summon removed with
        // turns still left keeps it.
        if (waitTurns == 0) {
            Actor.releaseSpriteRef(spriteIndex);
        }

        icon = null;
    }

    /**
     * The target takes this unit's power as damage. This unit turns to face it and plays
     * animation 6.
     */
    public final void melee(Unit target) {
        // A second melee in one turn uses up extraAction.
        if (meleeUsed) {
            extraAction = false;
        }

        meleeUsed = true;
        target.takeDamage(power);
        faceToward(super.posX - target.posX, super.posY - target.posY, 0);
        playAnimation(6);
    }

    /**
     * Queues currentMove against the resolved target and applies status cards at once. It then
     * plays the casting animation and asks the target whether it counters, storing the answer in
     * pending.
     */
    public final void selectTarget(Actor target) {
        cardTarget = resolveTarget(target);
        if (target != null) {
            faceToward(super.posX - target.posX, super.posY - target.posY, 0);
        }

        Board.castingUnit = this;
        army.limitedCardPlayed |= currentMove.isOncePerTurn();
        hasTarget = true;
        // Status cards take effect here at targeting time, before update resolves the card. Each
        // case casts cardTarget to the kind it expects.
        switch (currentMove.typeId) {
            case 16:
                ((Board) cardTarget).rollPending = true;
                break;
            case 17:
                army.doubleDamage = true;
                break;
            case 20:
                ((Board) cardTarget).locked = true;
                break;
            case 21:
                ((Board) cardTarget).grantExtraAction();
                break;
            case 22:
                army.cooldown = currentMove.duration;
                break;
            case 23:
                ((Unit) cardTarget).moveDoubled = true;
                break;
            case 24:
                ((Unit) cardTarget).slowTimer = currentMove.duration;
                ((Unit) cardTarget).attachEffect(currentMove.typeId);
                break;
            case 25:
                army.card25Played = true;
                break;
            default:
                break;
        }

        playAnimation(6);
        // A unit target gets the projectile flying from caster to target, plus its shadow.
        if (cardTarget instanceof Unit) {
            ((Unit) cardTarget).underAttack = true;
            ((Unit) cardTarget).projectile = currentMove.showSprite(super.posX, super.posY, ((Unit) cardTarget).posX, ((Unit) cardTarget).posY);
            ((Unit) cardTarget).projectileShadow = currentMove.getShadowSprite();
            pending = ((Unit) cardTarget).tryCounter(currentMove);
            return;
        }

        // A board target shows the card's main sprite at the caster.
        currentMove.placeMain(super.posX, super.posY);
        pending = ((Board) cardTarget).tryCounter(currentMove);
    }

    /**
     * Turns this unit into the attacker against target. It reuses the incoming effect sprite at
     * the given strength and drops its own incoming projectile.
     */
    public final void counterAttack(Unit target, Actor effect, int strength) {
        hasTarget = true;
        underAttack = false;
        projectile = null;
        cardTarget = target;
        playAnimation(6);
        currentMove.attach(super.posX, super.posY, target.posX, target.posY, effect, strength);
    }

    public final boolean tryCounter(UnitInfo move) {
        // A unit whose own current card targets itself does not counter. Friendly cards and a
        // locked board never draw a counter.
        if (canAct() && !army.locked && !move.friendly && cardTarget != this) {
            UnitInfo[] counters;
            if ((counters = army.findCounterCards(move, mana, extraMask)) != null) {
                if (team != 0) {
                    return decideCounter(counters, move.appliesEffect());
                }

                // The player chooses the counter move through a dialog
                Board.counterUnit = this;
                // Returns true before the player has chosen, so the card waits as pending.
                Engine.instance.changeState(16);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Takes the counter card chosen in the dialog, by index into Board.counterCards, and drops the
     * incoming projectile.
     */
    public final void selectCard(byte index) {
        projectile = null;
        underAttack = false;
        currentMove = Board.counterCards[index];
    }

    /**
     * Chance falls by 10 points for each full 10 mana missing. For example, 25 missing gives 50 -
     * 20 = 30 percent, and 50 or more missing gives no chance. A ready move counters 70 percent of
     * the time regardless.
     */
    private boolean decideCounter(UnitInfo[] counters, boolean ready) {
        // The more mana is missing, the less likely a counter
        int chance = 50 - (maxMana - mana) / 10 * 10;
        if (ready) {
            if (Engine.randomInt(100) < 70) {
                currentMove = counters[0];
                // An animIndex of -1 stops the incoming projectile's animation.
                if (projectile != null) {
                    projectile.animIndex = -1;
                }

                Board.counterUnit = this;
                return true;
            }
        } else if (Engine.randomInt(100) < chance) {
            currentMove = counters[0];
            if (projectile != null) {
                projectile.animIndex = -1;
            }

            Board.counterUnit = this;
            return true;
        }

        return false;
    }

    /**
     * 70 percent of the time this picks the inactive usable card with the highest skill-boosted
     * value, possibly null. Otherwise it tries one random card and then scans the others once in
     * wrap-around order.
     */
    public final void pickAttackCard() {
        if (Engine.randomInt(100) < 70) {
            UnitInfo best = null;
            byte bestValue = 0;
            for (int i = 0; i < army.handCount; i++) {
                UnitInfo card;
                // Summoning cards are left out: their boosted value is always 0.
                if (!(card = army.hand[i]).summonsUnit && isUsable(card) && card.getBoostedValue(skillMask) > bestValue) {
                    best = card;
                    bestValue = card.getBoostedValue(skillMask);
                }
            }

            currentMove = best;
            return;
        }

        // This branch accepts only summoning cards. If none passes, currentMove keeps its previous
        // value.
        byte index = (byte) Engine.randomInt(army.handCount);
        UnitInfo card;
        if ((card = army.hand[index]).summonsUnit && canAfford(card)) {
            currentMove = army.hand[index];
            return;
        }

        int remaining = army.handCount;
        // Checks handCount - 1 further cards, so the random start is not tested twice.
        while (--remaining > 0) {
            if (++index >= army.handCount) {
                index = 0;
            }

            if (army.hand[index].summonsUnit && isUsable(army.hand[index])) {
                currentMove = army.hand[index];
                break;
            }
        }
    }

    /**
     * Prefers the usable card with the highest skill-boosted value and a range of at least
     * minRange. Failing that, 80 percent of the time it falls back to a random card. Otherwise
     * currentMove is left as it was.
     */
    public final void pickCard(int minRange) {
        byte bestValue = 0;
        int bestIndex = -1;
        for (int i = 0; i < army.handCount; i++) {
            UnitInfo card = army.hand[i];
            if (isUsable(card) && card.getBoostedValue(skillMask) > bestValue && card.range >= minRange) {
                bestValue = army.hand[i].getBoostedValue(skillMask);
                bestIndex = i;
            }
        }

        if (bestIndex != -1) {
            currentMove = army.hand[bestIndex];
            return;
        }

        // The random fallback takes a non-summon. If the random pick is a summon or unaffordable,
        // the other cards are scanned once, wrapping around, for a usable non-summon.
        if (Engine.randomInt(100) < 80) {
            byte index = (byte) Engine.randomInt(army.handCount);
            UnitInfo card;
            if ((card = army.hand[index]).summonsUnit || !canAfford(card)) {
                int remaining = army.handCount;
                while (--remaining > 0) {
                    if (++index >= army.handCount) {
                        index = 0;
                    }

                    if (!army.hand[index].summonsUnit && isUsable(army.hand[index])) {
                        currentMove = army.hand[index];
                        break;
                    }
                }

                return;
            }

            currentMove = army.hand[index];
        }
    }

    /**
     * A card is refused when its typeId matches a status that already holds: 16 rollPending, 17
     * doubleDamage, 20 locked, or 22 a running cooldown.
     */
    private boolean isUsable(UnitInfo card) {
        // rollPending and locked are read from the player board, while doubleDamage and cooldown
        // come from this unit's own board.
        if (canAfford(card) && (!Engine.playerBoard.rollPending || card.typeId != 16) && (!army.doubleDamage || card.typeId != 17)
                && (!Engine.playerBoard.locked || card.typeId != 20) && (army.cooldown <= 0 || card.typeId != 22)) {
            return true;
        }

        return false;
    }

    public final boolean isIdle() {
        // Idle means no queued card and no counter waiting.
        if (!hasTarget && !pending) {
            return true;
        }

        return false;
    }

    /**
     * Steers along path. Within 2 px of the current waypoint it moves to the next one, and at the
     * last waypoint it stops, restores the facing animation and returns true.
     */
    public final boolean moveStep() {
        if (super.posX > targetX - 3 && super.posX < targetX + 3 && super.posY > targetY - 3 && super.posY < targetY + 3) {
            if (++pathIndex < path.size()) {
                targetX = gridToScreenX(((PathNode) path.elementAt(pathIndex)).gridX, ((PathNode) path.elementAt(pathIndex)).gridY);
                targetY = gridToScreenY(((PathNode) path.elementAt(pathIndex)).gridX, ((PathNode) path.elementAt(pathIndex)).gridY);
                steerToTarget();
                return false;
            }

            setVelocity(0, 0);
            setAnimation(super.animIndex % 2);
            // A second move in one turn uses up extraAction.
            if (moveUsed) {
                extraAction = false;
            }

            moveUsed = true;
            return true;
        }

        steerToTarget();
        return false;
    }

    /**
     * Aims at roughly 3 px per frame. For example, dx 30 and dy 40 give distance 50, steps 16 and
     * velocity (1, 2). Under 3 px it stops.
     */
    private void steerToTarget() {
        int dx = targetX - super.posX;
        int dy = targetY - super.posY;
        int steps;
        if ((steps = sqrt(dx * dx + dy * dy) / 3) == 0) {
            velY = 0;
            velX = 0;
        } else {
            velX = dx / steps;
            velY = dy / steps;
        }

        faceToward(-velX, -velY, 2);
    }

    // Integer square root by bitwise approximation
    public static final int sqrt(int value) {
        // Returns -1 for negative input. Otherwise it builds the root bit by bit, for example 50
        // gives 4, then 6, then 7.
        if (value < 0) {
            return -1;
        }

        if (value == 0) {
            return 0;
        }

        int bit;
        if (value <= 2) {
            bit = 2;
        } else {
            bit = 1 << 15;
        }

        int root = 0;
        for (; bit != 0; bit >>= 1) {
            int square;
            if ((square = (root + bit) * (root + bit)) <= value) {
                root += bit;
            }

            // An exact square returns as soon as it is matched.
            if (square == value) {
                return root;
            }
        }

        return root;
    }

    /**
     * moveDoubled doubles baseMove, slowTimer subtracts half of it, and board bonuses are added on
     * top. For example, baseMove 6 doubled gives 12, or 9 when also slowed.
     */
    public final int moveRange() {
        return baseMove + (moveDoubled ? baseMove : 0) - (slowTimer > 0 ? baseMove / 2 : 0) + (army.hasMoveBonus ? 1 : 0) + army.slotBonus(type, 2);
    }

    /**
     * Name text from table 1, indexed by type.
     */
    public final String getName() {
        if (Engine.hashMismatch3()) {
            return null;
        }

        return GameScreen.getText(1, type);
    }

    public final String getCardName() {
        if (currentMove != null) {
            // Table 0 holds two entries per card type, and the even one is used here.
            return GameScreen.getText(0, currentMove.typeId * 2);
        }

        return "";
    }

    /**
     * Friendly cards target the unit's own team flag, others the opposing one. 4 is team 0 and 8
     * is any other team, matching collisionFlags.
     */
    private byte getTargetFlags() {
        if (currentMove.friendly) {
            if (team == 0) {
                return 4;
            }

            return 8;
        }

        if (team != 0) {
            return 4;
        }

        return 8;
    }

    /**
     * Picks the board the card works on and consumes the board's roll. A powered card turns back
     * on the caster when its own board is locked or the roll backfires. With no actor given, the
     * whole board is the target.
     */
    private Object resolveTarget(Actor near) {
        Board board;
        if (currentMove.friendly) {
            board = this.army;
        } else if (team == 0) {
            board = Engine.enemyGroup;
        } else {
            board = Engine.playerBoard;
        }

        boolean backfires = this.army.consumeRoll();
        // canCounter is set only when a roll is pending and did not backfire.
        canCounter = this.army.rollPending && !backfires;
        if (currentMove.power > 0 && (this.army.locked || backfires)) {
            return this;
        }

        if (near != null) {
            // findUnit maps the clicked actor to a unit on the chosen board.
            return board.findUnit(near);
        }

        return board;
    }

    public final boolean canMove() {
        // A unit that has moved stays blocked until extraAction is set and no timed effect
        // runs. State 3 always blocks movement.
        if (moveUsed && (!extraAction || effectTimer != -1) || state == 3) {
            return false;
        }

        return true;
    }

    public final boolean canAffordAny() {
        for (int i = 0; i < army.handCount; i++) {
            // Checks cost only, unlike canAfford, which also checks the action flags and the
            // once-per-turn rule.
            if (army.hand[i].getDiscountedCost(extraMask) <= mana) {
                return true;
            }
        }

        return false;
    }

    public final boolean canMelee() {
        // A non-inert unit cannot melee while meleeUsed is set. An inert unit can melee again only
        // while extraAction is set.
        if (meleeUsed && (!extraAction || !inert)) {
            return false;
        }

        return true;
    }

    private boolean canAct() {
        // A unit that acted may act again only with its own extraAction or the board's
        // extraActionLeft.
        if (acted && !extraAction && !army.extraActionLeft) {
            return false;
        }

        return true;
    }

    public final boolean canUseCard() {
        if (canAct() && army.handCount > 0 && canAffordAny()) {
            return true;
        }

        return false;
    }

    public final boolean canAfford(UnitInfo card) {
        // Also refuses a once-per-turn card once the board's limited card is played.
        if (acted && !extraAction && !army.extraActionLeft || card.getDiscountedCost(extraMask) > mana || card.isOncePerTurn() && army.limitedCardPlayed) {
            return false;
        }

        return true;
    }

    public final boolean hasActionsLeft() {
        // In a timed level, enemy units more than 6 away from the player board count as having
        // nothing left to do.
        if (!canMove() && !canUseCard() && !canMelee() || done || health <= 0
                || Engine.timedLevel && team != 0 && !Engine.playerBoard.isUnitWithin(this, 6)) {
            return false;
        }

        return true;
    }

    public final boolean hasCounter(UnitInfo card) {
        // True when the unit may still act and holds an affordable counter to the card.
        if (canAct() && army.findCounterCards(card, mana, extraMask) != null) {
            return true;
        }

        return false;
    }

    // True when hit in each of the last three turns
    public final boolean wasHitRecently() {
        if ((hitHistory & 7) == 7) {
            return true;
        }

        return false;
    }

    public final void clearPending() {
        pending = false;
    }

    /**
     * Tests whether the actor's tile is in the current reachable list.
     */
    public static final boolean isReachable(Actor actor) {
        for (int i = 0; i < reachable.size(); i++) {
            if (((PathNode) reachable.elementAt(i)).isAt(actor.gridX, actor.gridY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Animations come in facing pairs, so animIndex % 2 is the facing and base selects the action.
     * For example, animIndex 7 with base 4 plays 5 and stores facing 1.
     */
    private void playAnimation(int base) {
        if (super.animIndex != -1) {
            if (super.animIndex > 1) {
                super.animIndex %= 2;
            }

            idleAnimation = super.animIndex;
            setAnimation(super.animIndex + base);
            return;
        }

        idleAnimation = 1;
        setAnimation(base);
    }

    /**
     * Damage comes off health. It is clamped at 0, and reaching 0 starts the death effect and
     * marks the unit finished.
     */
    private void takeDamage(short amount) {
        // Clears the shared target list, ending any targeting in progress.
        Board.targets.removeAllElements();
        this.damage = amount;
        health -= amount;
        hitHistory |= 1;
        if (amount > 0) {
            // Zero damage leaves hitTimer unchanged, so no new damage number is started.
            hitTimer = 20;
        }

        if (health <= 0) {
            health = 0;
            startDeathEffect();
            finished = true;
            playAnimation(0);
            return;
        }

        playAnimation(4);
    }

    /**
     * Card 30 against a unit whose board has card25Played wins the battle instead of dealing damage.
     * Otherwise the base damage is raised by half for hasDamageBoost, doubled for doubleDamage or
     * canCounter, and raised by half for cooldown. For example, 10 becomes 10 + 5 + 10 + 5 = 30.
     */
    public final void applySkill(UnitInfo skill, Unit attacker) {
        if (skill.typeId == 30 && army.card25Played) {
            Engine.instance.endBattle(true);
            return;
        }

        short skillDamage = skill.getBoostedValue(attacker.skillMask);
        damage = skillDamage;
        if (attacker.army.hasDamageBoost) {
            damage += skillDamage / 2;
        }

        if (attacker.army.doubleDamage || canCounter) {
            damage += skillDamage;
        }

        if (attacker.army.cooldown > 0) {
            damage += skillDamage / 2;
        }

        pending = false;
        underAttack = false;
        // Effect cards also block movement until effectTimer runs out. The effect sprite comes
        // from the attacker's current card type.
        if (skill.appliesEffect()) {
            effectTimer = skill.duration;
            moveUsed = true;
            attachEffect(attacker.currentMove.typeId);
        } else if (skill.isSpecial()) {
            skill.reset();
        }

        // The projectile is dropped before the hit animation plays.
        projectile = null;
        takeDamage(damage);
    }

    private void attachEffect(byte effectTypeId) {
        if (Engine.hashMismatch3()) {
            return;
        }

        effectId = effectTypeId;
        // The main effect uses animation 2 of the card's sprite at the unit's position. An aux
        // copy with animation 5 is added only for cards with a sub-sprite.
        mainEffect = new Actor(UnitInfo.units[effectTypeId].mainSprite);
        mainEffect.setAnimation(2);
        mainEffect.posX = super.posX;
        mainEffect.posY = super.posY;
        mainEffect.visible = true;
        if (UnitInfo.units[effectTypeId].hasSubSprite) {
            auxEffect = new Actor(mainEffect);
            auxEffect.setAnimation(5);
        }

    }

    public final boolean hasEffect() {
        return effectTimer > -1 || slowTimer > 0;
    }

    /**
     * Restores 14 percent of maxMana in 8.8 fixed point, capped at maxMana. For example, 50 gives
     * (12800 / 100 * 14) >> 8 = 6. Units that acted this turn do not heal.
     */
    public final void regenerate() {
        if (!acted) {
            mana += (maxMana << 8) / 100 * 14 >> 8;
            if (mana > maxMana) {
                mana = maxMana;
            }
        }

        done = true;
    }

    // "Wait": the unit ends its turn; state 15 then regenerates it.
    public final void skipTurn() {
        done = true;
    }

    /**
     * Searches meleeRange tiles with block flags 2, then collects the matching actors into
     * Board.targets. It returns their count.
     */
    public final int countMeleeTargets(int targetFlags) {
        Board.targets.removeAllElements();
        findReachable(meleeRange, 2);
        collectTargets(targetFlags);
        return Board.targets.size();
    }

    public final int countAttackTargets() {
        byte targetFlags = getTargetFlags();
        byte maxRange = currentMove.range;
        Board.targets.removeAllElements();
        findReachable(maxRange, 2);
        // Iterates backwards so removing a tile does not skip the next one. Tiles without a clear
        // line from the unit are dropped.
        for (int i = reachable.size() - 1; i >= 0; --i) {
            if (!isPathClear(this, (PathNode) reachable.elementAt(i))) {
                reachable.removeElementAt(i);
            }
        }

        collectTargets(targetFlags);
        return Board.targets.size();
    }

    // Walks a Bresenham line to the node, sampling every ninth pixel
    private static boolean isPathClear(Actor actor, PathNode node) {
        int x0 = actor.posX;
        int y0 = actor.posY;
        int x1 = gridToScreenX(node.gridX, node.gridY);
        int y1 = gridToScreenY(node.gridX, node.gridY);
        boolean steep;
        int errorAccumulator;
        int y;
        int tmp;
        if (steep = Math.abs(y1 - y0) > Math.abs(x1 - x0)) {
            tmp = x0;
            x0 = y0;
            y0 = tmp;
            tmp = x1;
            x1 = y1;
            y1 = tmp;
        }

        // Points are swapped so the line always runs with increasing x, whichever end is first.
        if (x0 > x1) {
            tmp = x0;
            x0 = x1;
            x1 = tmp;
            tmp = y0;
            y0 = y1;
            y1 = tmp;
        }

        int dx = x1 - x0;
        int dy = Math.abs(y1 - y0);
        // Starts the error at minus half the run, so y steps at the midpoint of each rise.
        errorAccumulator = -(dx + 1) / 2;
        y = y0;
        int yStep = y0 < y1 ? 1 : -1;

        for (int p = x0; p <= x1; ++p) {
            // The first pixel is always sampled, because p - x0 is 0 there.
            if ((p - x0) % 9 == 0) {
                if (steep) {
                    if (!isNodeReachable(y, p)) {
                        return false;
                    }
                } else if (!isNodeReachable(p, y)) {
                    return false;
                }
            }

            errorAccumulator += dy;
            if (errorAccumulator >= 0) {
                y += yStep;
                errorAccumulator -= dx;
            }
        }

        return true;
    }

    /**
     * Converts a screen pixel to its tile and checks that tile is in reachable.
     */
    private static final boolean isNodeReachable(int x, int y) {
        short tileX = Actor.toGridX(x, y);
        short tileY = Actor.toGridY(x, y);

        for (int i = 0; i < reachable.size(); ++i) {
            PathNode node = (PathNode) reachable.elementAt(i);
            if (node.isAt(tileX, tileY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans a diamond of tiles around the unit in isometric steps, 26 px across and 13 px up per
     * column. It keeps in-map tiles that are free of cached actors (hasCachedAt) and, in mode 14, tiles with flag bit 0
     * clear, then floods them from the unit. That replaces reachable with the tiles actually
     * connected within maxDistance.
     */
    public final void findReachable(int maxDistance, int blockFlags) {
        reachable.removeAllElements();
        boolean useRegion = blockFlags == 14;
        if (useRegion) {
            Engine.instance.paintLayers(super.posX, super.posY, Math.abs(Engine.viewCenterX - maxDistance * 26) + 52, Math.abs(Engine.viewCenterY - maxDistance * 13) + 26);
        } else {
            Engine.instance.paintAt(Math.abs(Engine.viewCenterX - maxDistance * 26) + 26, Math.abs(Engine.viewCenterY - maxDistance * 13) + 13);
        }

        // The scan covers a box of 2 * maxDistance + 1 columns. A tile is kept when its Manhattan
        // distance to (maxDistance, maxDistance + 1) is within maxDistance.
        int steps = maxDistance * 2;
        int originX = super.posX - steps * 26;
        int startY = super.posY;
        int tempX = originX;
        int tempY = startY;

        for (int dy = 0; dy <= steps + 1; ++dy) {
            for (int dx = 0; dx <= steps; ++dx) {
                // Tiles outside the map layer, or within 78 px of its top, are skipped.
                if (distance(maxDistance, maxDistance + 1, dx, dy) <= maxDistance && tempX > 0 && tempX < Engine.mapLayer.width && tempY > 78 && tempY < Engine.mapLayer.height) {
                    short tileX = Actor.toGridX(tempX, tempY);
                    short tileY = Actor.toGridY(tempX, tempY);
                    if (useRegion) {
                        if ((Engine.mapLayer.tileFlags(tempX, tempY) & 1) == 0 && !Actor.hasCachedAt(tileX, tileY, blockFlags)) {
                            reachable.addElement(new PathNode(tileX, tileY, 0, null));
                        }
                    } else if (!Actor.hasCachedAt(tileX, tileY, blockFlags)) {
                        reachable.addElement(new PathNode(tileX, tileY, 0, null));
                    }
                }

                tempX += 26;
                tempY -= 13;
            }

            // The next row starts 26 px right and 13 px down from the previous row's start.
            tempX = originX + Math.abs(dy) * 26;
            tempY = startY + Math.abs(dy) * 13;
        }

        if (useRegion) {
            Engine.instance.paintAt(50, 50);
        }

        findPath((short) -1, (short) -1, maxDistance);
    }

    public static final void collectTargets(int targetFlags) {
        // Goes backwards over the tiles and adds any cached actor matching targetFlags.
        for (int i = reachable.size() - 1; i >= 0; --i) {
            PathNode node = (PathNode) reachable.elementAt(i);
            Actor target;
            if ((target = findCachedAt(node.gridX, node.gridY, targetFlags)) != null) {
                Board.targets.addElement(target);
            }
        }

    }

    public static final int distance(int x1, int y1, int x2, int y2) {
        // For example, distance(0, 0, 2, 3) is 5.
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * Takes a screen point, converts it to a tile and searches within moveRange. The params hide
     * the statics, hence the Unit. prefix.
     */
    public final void pathTo(int targetX, int targetY) {
        findPath(toGridX(targetX, targetY), toGridY(targetX, targetY), moveRange());
        if (path.size() > 1) {
            // Index 1 skips the start tile, so steering begins at the first step.
            pathIndex = 1;
            Unit.targetX = gridToScreenX(((PathNode) path.elementAt(pathIndex)).gridX, ((PathNode) path.elementAt(pathIndex)).gridY);
            Unit.targetY = gridToScreenY(((PathNode) path.elementAt(pathIndex)).gridX, ((PathNode) path.elementAt(pathIndex)).gridY);
            steerToTarget();
        }

    }

    /**
     * Same as pathTo for a tile. It returns path.size(): 0 when no path was found, 1 when already
     * on the goal.
     */
    public final int pathToTile(short targetXTile, short targetYTile) {
        findPath(targetXTile, targetYTile, moveRange());
        if (path.size() > 1) {
            pathIndex = 1;
            targetX = gridToScreenX(((PathNode) path.elementAt(pathIndex)).gridX, ((PathNode) path.elementAt(pathIndex)).gridY);
            targetY = gridToScreenY(((PathNode) path.elementAt(pathIndex)).gridX, ((PathNode) path.elementAt(pathIndex)).gridY);
            steerToTarget();
        }

        return path.size();
    }

    // Breadth-first search over the reachable tiles; a goal of (-1, -1) floods all of them
    public final int findPath(short goalX, short goalY, int maxDepth) {
        // All steps cost 1, so the open set stays first-in first-out. Only the four side
        // neighbours are tried, and a tile already in the open or closed set is not queued again.
        short currentX = toGridX(super.posX, super.posY);
        short currentY = toGridY(super.posX, super.posY);
        Vector openSet = new Vector();
        Vector closedSet = new Vector();
        path.removeAllElements();
        PathNode goal = new PathNode(goalX, goalY, 0, null);
        openSet.addElement(new PathNode(currentX, currentY, 0, null));

        while (openSet.size() > 0) {
            PathNode current = (PathNode) openSet.firstElement();
            openSet.removeElementAt(0);
            if (!current.equals(goal)) {
                for (int dx = -1; dx < 2; ++dx) {
                    for (int dy = -1; dy < 2; ++dy) {
                        if (dx != 0 || dy != 0) {
                            if (Math.abs(dx) != Math.abs(dy)) {
                                PathNode neighbor = findNeighbor(current.gridX + dx, current.gridY + dy, current, maxDepth);
                                if (neighbor != null) {
                                    int openIdx;
                                    // indexOf and equals rely on PathNode's equality for tiles.
                                    if ((openIdx = openSet.indexOf(neighbor)) >= 0) {
                                        neighbor = (PathNode) openSet.elementAt(openIdx);
                                    } else {
                                        int closedIdx1;
                                        if ((closedIdx1 = closedSet.indexOf(neighbor)) >= 0) {
                                            neighbor = (PathNode) closedSet.elementAt(closedIdx1);
                                        } else {
                                            openSet.removeElement(null);
                                            closedSet.removeElement(null);
                                            insertSorted(openSet, neighbor);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                closedSet.addElement(current);
            } else {
                // The path is rebuilt from goal to start through parent links.
                while (current != null) {
                    path.insertElementAt(current, 0);
                    current = current.parent;
                }
                break;
            }
        }

        if (goalX == -1 && goalY == -1) {
            // A flood replaces reachable with every tile reached within maxDepth, including the
            // start.
            reachable = closedSet;
        }

        return path.size();
    }

    /**
     * A new node goes after every node of equal cost, which keeps equal-cost nodes in arrival
     * order.
     */
    private static final void insertSorted(Vector nodes, PathNode node) {
        for (int i = 0; i < nodes.size(); ++i) {
            PathNode compareNode = (PathNode) nodes.elementAt(i);
            if (compareNode.cost > node.cost) {
                nodes.insertElementAt(node, i);
                return;
            }
        }

        nodes.addElement(node);
    }

    /**
     * Only tiles in reachable can be stepped onto. A step beyond maxDepth from the origin is
     * refused.
     */
    private static PathNode findNeighbor(int x, int y, PathNode origin, int maxDepth) {
        for (int i = 0; i < reachable.size(); ++i) {
            PathNode node = (PathNode) reachable.elementAt(i);
            if (node.isAt(x, y)) {
                if (origin.steps + 1 > maxDepth) {
                    return null;
                }

                return new PathNode(x, y, 1, origin);
            }
        }

        return null;
    }

    /**
     * Restarts the shared death effect at this unit's position.
     */
    public final void startDeathEffect() {
        if (Engine.hashMismatch3()) {
            return;
        }

        isDying = true;
        deathEffect.setAnimation(0);
        deathEffect.visible = true;
        deathEffect.posX = super.posX;
        deathEffect.posY = super.posY;
    }

    /**
     * Draws the full info screen with the name, the unit sprite centred on screen, its move range
     * and a wrapped text row per held ability.
     */
    public final void drawInfoScreen(int frameHeight) {
        Engine.drawTiledFrame(4, 10, Engine.screenWidth - 8, frameHeight);
        TextRenderer.drawString(4, GameScreen.getText(2, 20), Engine.viewCenterX, 30, Graphics.TOP | Graphics.HCENTER);
        int nameY = 10 + frameHeight / 2 + TextRenderer.getLineHeight(4) + frameData[0][2] - 30;
        String actorName = getName();
        GMIDlet.drawStoredImage(46, Engine.viewCenterX - TextRenderer.measureString(5, actorName) / 2, nameY, Graphics.HCENTER | Graphics.VCENTER);
        TextRenderer.drawString(5, actorName, Engine.viewCenterX, nameY, Graphics.HCENTER | Graphics.VCENTER);
        int lineHeight = TextRenderer.getLineHeight(0);
        drawFrame(Canvas2.screenWidth / 2 - super.posX, Canvas2.screenHeight / 2 - super.posY);
        int textY = Canvas2.screenHeight / 2 + 2 * lineHeight;
        TextRenderer.drawString(0, GameScreen.getText(2, 18) + ": " + moveRange() + " " + GameScreen.getText(2, 27), Canvas2.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
        textY += lineHeight * 2;
        TextRenderer.drawString(1, GameScreen.getText(2, 26) + ":", Engine.viewCenterX, textY, Graphics.TOP | Graphics.HCENTER);
        textY += lineHeight;
        if ((skillMask & 4) != 0) {
            // The last argument is the ability's bit index, which picks its icon cell. For
            // example, mask 4 is bit 2.
            textY = drawSkillRow(14, textY, lineHeight, 21, 2);
        }

        if ((skillMask & 1) != 0) {
            textY = drawSkillRow(14, textY, lineHeight, 22, 0);
        }

        if ((skillMask & 16) != 0) {
            textY = drawSkillRow(14, textY, lineHeight, 25, 4);
        }

        if ((extraMask & 2) != 0) {
            textY = drawSkillRow(14, textY, lineHeight, 23, 1);
        }

        if ((extraMask & 8) != 0) {
            drawSkillRow(14, textY, lineHeight, 24, 3);
        }

    }

    /**
     * Draws the ability icon and its text wrapped to the screen width minus margins and icon. It
     * returns the y below it plus 4 px.
     */
    private int drawSkillRow(int x, int y, int textHeight, int textFieldId, int idx) {
        byte iconWidth = 21;
        byte gap = 3;
        int rowWidth = Engine.screenWidth - 28 - iconWidth - gap;
        String[] lines = MenuList.wrapText(GameScreen.getText(2, textFieldId), rowWidth, 0);
        GMIDlet.drawStoredImage(26, x, y, Graphics.TOP | Graphics.LEFT);
        GMIDlet.drawStoredImageCell(25, x + 3, y, 5, 1, idx, 0);

        for (int i = 0; i < lines.length; ++i) {
            TextRenderer.drawString(0, lines[i], x + iconWidth + gap, y, Graphics.TOP | Graphics.LEFT);
            y += textHeight;
        }

        y += 4;
        return y;
    }

    /**
     * Writes the layout the stream constructor reads: team, type, baseMove, maxMana and maxHealth as
     * the base record, then four tagged fields (0, 1, 2, 3), then what readSprite consumes. Adding
     * or reordering a field here needs the same change in the constructor, or every saved unit
     * after it is misread.
     */
    public final void save(DataOutputStream dataOutput) throws IOException {
        dataOutput.writeByte(team);
        dataOutput.writeByte(type);
        // write(int) emits only the low byte, matching readByte in the constructor.
        dataOutput.write(baseMove);
        dataOutput.writeShort(maxMana);
        dataOutput.writeShort(maxHealth);
        // The tag count, matching the four tags that follow.
        dataOutput.writeShort(4);
        dataOutput.writeByte(0);
        dataOutput.writeByte(power);
        dataOutput.writeByte(1);
        dataOutput.writeByte(state);
        dataOutput.writeByte(2);
        dataOutput.writeByte(goalWaypoint);
        dataOutput.writeByte(3);
        dataOutput.writeShort(mana);
        dataOutput.writeShort(health);
        dataOutput.writeBoolean(meleeUsed);
        dataOutput.writeBoolean(acted);
        dataOutput.writeBoolean(moveUsed);
        dataOutput.writeBoolean(done);
        dataOutput.writeShort(effectTimer);
        dataOutput.writeByte(effectId);
        dataOutput.writeByte(state);
        dataOutput.writeByte(waitTurns);
        dataOutput.writeByte(power);
        dataOutput.writeShort(damage);
        dataOutput.writeInt(extra);
        dataOutput.writeBoolean(moveDoubled);
        dataOutput.writeBoolean(extraAction);
        dataOutput.writeByte(slowTimer);
        // Positions are written inside tag 3, so the constructor restores them only when this tag
        // is read.
        dataOutput.writeInt(super.posX);
        dataOutput.writeInt(super.posY);
        dataOutput.writeByte(spriteIndex);
        // readSprite's command count: no sprite commands follow.
        dataOutput.writeShort(0);
    }
}
