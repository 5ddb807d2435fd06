import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Battle, player's turn: pick a unit, move, attack, cast a card, unit list, minimap. */
public class BattleTurnTest extends BattleBase {

    @Test
    public void playerMovesAndAttacksWithACard() throws Exception {
        // Without FOE_SHIELD the enemy has nothing to counter the bolt.
        foeCards = new byte[] {FOE_BOLT};   // no counter-spell in the enemy's reserve
        startBattle();
        foe().mana = 1;                       // too little mana for its bolt on its turn
        Unit hero = hero();
        assertSame(hero, engine.focus);

        // -2 moves the action choice down from 0 to 1.
        key(-2);                            // action 1: move
        key(-5);
        assertEquals(7, Engine.subState);
        // On this isometric grid the up-right step lowers gridX by one, as asserted below.
        key(-1);                            // one tile up-right, then go
        key(-5);
        assertEquals(8, Engine.subState);
        runUntil(5, 60);
        assertEquals(HERO_X - 1, hero.gridX);
        assertEquals(HERO_Y, hero.gridY);

        key(-1);                            // action 0: cast a card
        key(-5);
        assertEquals(6, Engine.subState);
        // The bolt is dealt into the hand by loadState, not drawn from heroCards.
        assertSame(UnitInfo.getUnit(BOLT), Engine.playerBoard.hand[0]);
        key(-5);                            // the bolt; the cursor jumps to the only target
        assertEquals(10, Engine.subState);
        assertTrue(Engine.cursor.sameGridCell(foe()));
        key(-5);
        assertEquals(14, Engine.subState);
        runUntil(19, 200);                  // the hero is done; the enemy's turn; a new round
        // Bolt power 10 against 20 health; its price 10 out of 30 mana.
        assertEquals("foe's health", 20 - 10, foe().health);
        assertEquals("hero's mana", 30 - 10, hero.mana);
    }

    @Test
    public void aUnitWithNoManaAttacksTheEnemyBesideItWithItsPower() throws Exception {
        // With no mana no card is castable, so action 0 is the plain attack.
        heroMana = 0;                       // inert: no card, only the plain attack
        heroPower = 7;
        // The foe one row below the hero, beside it.
        foeY = HERO_Y + 1;
        startBattle();
        assertTrue(hero().canMelee());
        key(-5);                            // action 0: attack; targets are chosen (13)
        assertEquals(10, Engine.subState);
        assertTrue(Engine.cursor.sameGridCell(foe()));
        key(-5);
        assertEquals(14, Engine.subState);
        // The plain attack deals heroPower: 20 - 7 = 13.
        assertEquals("foe's health", 20 - 7, foe().health);
    }

    @Test
    public void animationsWithoutAVariantPerNodeStillReadFourShortsANode() throws Exception {
        // Type 1 lacks bit 16, yet each node still carries four shorts; the animation and state
        // checks fail if the reader drifts off them.
        animType = 1;
        startBattle();
        for (int i = 0; i < 10; i++) {
            frame();
        }
        assertEquals("the idle animation loops on", 1, hero().animIndex);
        assertEquals(5, Engine.subState);
    }

    @Test
    public void movementReachesAsFarAsTheUnitsMovementAndNotThroughWallsOrUnits() throws Exception {
        wall = new int[] {HERO_X, HERO_Y - 1};
        startBattle();
        key(-2);
        key(-5);
        assertEquals(7, Engine.subState);
        // The hero's reach is 3, the third value unit writes for it.
        assertTrue(reachable(HERO_X, HERO_Y + 3));          // 3 steps: the unit's movement
        assertFalse(reachable(HERO_X, HERO_Y + 4));
        assertFalse(reachable(HERO_X, HERO_Y - 1));         // the wall
        assertFalse(reachable(FOE_X + 0, FOE_Y - 0));       // another unit's tile
        // Two rows away, but the wall forces a detour of 4 steps, e.g. (x+1, y), (x+1, y-1), (x+1,
        // y-2), (x, y-2).
        assertFalse(reachable(HERO_X, HERO_Y - 2));         // around the wall only: 4 steps

        // a tile four steps away is refused: fire leaves the unit choosing
        for (int i = 0; i < 4; i++) {
            // Four presses put the cursor at HERO_Y + 4, one past the reach.
            key(-4);                                         // gridY + 1
        }
        key(-5);
        assertEquals(7, Engine.subState);
        key(-3);                                             // back to three steps: the unit goes
        key(-5);
        assertEquals(8, Engine.subState);
        runUntil(5, 80);
        assertEquals(HERO_Y + 3, hero().gridY);
        assertFalse("moved once this turn", hero().canMove());
    }

    @Test
    public void aCardCostingMoreThanTheManaLeftCannotBeCast() throws Exception {
        // One mana short of the bolt's price.
        heroMana = 9;                                        // the bolt costs 10
        startBattle();
        key(-5);                                             // action 0: cast
        assertEquals("no card menu", 5, Engine.subState);
        assertFalse(hero().canUseCard());
    }

    @Test
    public void unitListAndMinimapReturnToTheUnitsActions() throws Exception {
        startBattle();
        // From action 0, up wraps to the last action, 3.
        key(-1);                                             // action 3 (wraps up from 0): unit list
        key(-5);
        assertEquals(22, Engine.subState);
        // Right soft leaves the list and returns to the unit's actions.
        key(-7);
        assertEquals(5, Engine.subState);

        key(-7);                                             // free cursor over the map
        assertEquals(4, Engine.subState);
        key(-7);                                             // minimap on
        assertEquals(Boolean.TRUE, get(engine, "minimapShown"));
        key(-7);
        assertEquals(Boolean.FALSE, get(engine, "minimapShown"));
        key(-5);                                             // fire on the hero picks it again
        assertEquals(5, Engine.subState);
        assertSame(hero(), engine.focus);
    }

    private static boolean reachable(int gx, int gy) {
        for (int i = 0; i < Unit.reachable.size(); i++) {
            if (((PathNode) Unit.reachable.elementAt(i)).isAt(gx, gy)) {
                return true;
            }
        }
        return false;
    }
}

/**
 * A battle as Engine.loadBattle builds it from tiny "/l0", "/bg0" and "/b0" inputs, with sprites
 * read from "spr_"/"spr_0": one hero (team 0) and one enemy (team 1) on an open 40 x 30 tile map.
 */
abstract class BattleBase extends MidpTest {
    /**
     * Same column, four rows apart: beyond a plain attack, within the bolt's range 8.
     */
    static final int HERO_X = 2, HERO_Y = 12, FOE_X = 2, FOE_Y = 16;
    /** Cards: 7 the hero's bolt (loadState deals it), 8 the hero's counter, 10 the enemy's bolt, 11 its counter. */
    static final byte BOLT = 7, SHIELD = 8, FOE_BOLT = 10, FOE_SHIELD = 11;

    /** Per-level knobs a test may change before startBattle. */
    int level = 0, goal = 0, turnLimit = 20, heroMana = 30, heroHealth = 40, foeMana = 30, foeHealth = 20;
    int foeX = FOE_X, foeY = FOE_Y, foeState = 0, lives = 0, firstScript = -1, heroPower = 0;
    /** The sprites' animation type: 1 adds each node's move to the velocity, 16 gives each node a variant. */
    int animType = 17;
    boolean resume, timed;
    short[][] scripts = new short[0][];
    byte[] heroCards = {SHIELD};
    byte[] foeCards = {FOE_BOLT, FOE_SHIELD};
    int[][] extraUnits = new int[0][]; // {team, type, baseMove, mana, health, gx, gy}

    /**
     * Grid to map pixels on the isometric grid, e.g. (2, 12) gives x 26 * 10 = 260 and y 13 * 14 +
     * 13 = 195.
     */
    static int cellX(int gx, int gy) { return 26 * (gy - gx); }
    static int cellY(int gx, int gy) { return 13 * (gx + gy) + 13; }

    void startBattle() throws Exception {
        startBattle(5);
    }

    /** Builds the battle, loads it as the loop does (initStage) and runs it to subState {@code until}. */
    void startBattle(int until) throws Exception {
        loadEnglish();
        resources();
        UnitInfo.units = cards();
        GMIDlet.allocateImages(64);
        Actor.initFrames(1);
        Actor.initSprites(8);
        // the battle actors GameScreen.loadGame takes from the sprite set
        Actor.addSpriteRef(0);
        Actor.flushRefs();
        Engine.cursor = Actor.sprites[0];
        Engine.cursor.visible = true;
        Engine.cursor.playing = true;
        Engine.cursor.setAnimation(0);
        Engine.cursorLayer = new Actor(Actor.sprites[0]);
        Engine.cursorLayer.setAnimation(5);
        Engine.cursorLayer.playing = true;
        Actor.addSpriteRef(4);
        Actor.flushRefs();
        Unit.deathEffect = Actor.sprites[4];
        Unit.deathEffect.visible = true;
        Unit.deathEffect.playing = true;
        Unit.deathEffect.animations[0][2] = 8;
        Unit.deathEffect.animations[0][0] = 1;

        Engine.state = 2;
        Canvas2.currentLevelIndex = level;
        GameScreen.levelCount = 10;
        GameScreen.campaignMode = resume;
        Engine.balanceTargetSprite = 5;
        Engine.balanceMarkerSprite = 6;
        // Cleared so the level is read from the resources below, not from an earlier test.
        GameScreen.cachedData = GameScreen.currentData = GameScreen.pendingData = null;
        Engine.freeMode = false;
        Engine.skipIntro = true;
        Engine.tutorialStep = 0;
        // Also zeroed after every key, so each key is taken at once rather than held back until
        // the next cursor time.
        setStatic(Engine.class, "nextCursorTime", 0L);
        // Static, so targets left by an earlier test would carry over.
        Board.targets.removeAllElements();
        screen.mainMenu = screen.createMenu(4, null);
        Canvas2.game = engine;
        enter(until);
    }

    /** initStage and the first frames of a battle, up to subState {@code until}. */
    void enter(int until) {
        Engine.mapLayer = null;
        engine.initStage();
        assertNotNull("level loaded", Engine.mapLayer);
        for (int i = 0; i < 60 && Engine.subState != until; i++) {
            // a resumed campaign first shows the opponent's cards (33)
            frame();
            if (Engine.subState == 33) {
                key(-5);
            }
        }
        assertEquals(until, Engine.subState);
        // the loop's one-time hand-over from the loading menu (it drops keys held at that frame)
        while (!engine.firstFrameDone) {
            frame();
        }
    }

    /** One frame with the key pressed, then released, as the key handler and the loop do. */
    void key(int code) {
        engine.pressKey(code);
        frame();
        engine.releaseKey(code);
        setStaticQuiet("nextCursorTime", 0L);
    }

    void runUntil(int state2, int frames) {
        for (int i = 0; i < frames && Engine.subState != state2; i++) {
            frame();
        }
        assertEquals("state2", state2, Engine.subState);
    }

    Unit hero() { return Engine.playerBoard.getUnit(0); }
    Unit foe() { return Engine.enemyGroup.getUnit(0); }

    /** Every draw of Engine.randomInt gives this value (mod its bound). */
    static void rolls(int value) {
        // Only nextInt() is overridden; draws through other Random methods still vary.
        Engine.random = new java.util.Random() {
            public int nextInt() { return value; }
        };
    }

    static void setStaticQuiet(String name, Object value) {
        try {
            setStatic(Engine.class, name, value);
        } catch (Exception e) {
            // Rethrown unchecked so key() and its callers need not declare reflection errors; any
            // failure fails the test.
            throw new AssertionError(e);
        }
    }

    private void resources() throws IOException {
        // sprite set: chunk size, then each sprite's start offset. Sprites 0..2 (cursor, units)
        // loop their idle and walk animations 0..3; sprites 3.. (cards, death effect) play all once.
        byte[] looping = sprite(true), once = sprite(false);
        Bytes index = new Bytes();
        // A chunk size of 1 << 20 keeps every sprite in the single chunk "spr_0".
        index.writeInt(1 << 20);
        for (int i = 0; i < 8; i++) {
            // Sprites 0..2 share the looping sprite at offset 0; 3..7 share the play-once sprite
            // after it.
            index.writeInt(i < 3 ? 0 : looping.length);
        }
        resource("spr_", index.bytes());
        Bytes chunk = new Bytes();
        chunk.write(looping);
        chunk.write(once);
        resource("spr_0", chunk.bytes());

        // One 16-pixel tile, matching Board2.tileWidth.
        BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", png);
        Bytes bg = new Bytes();
        bg.writeByte(0);
        bg.writeShort(png.size());
        bg.write(png.toByteArray());
        resource("bg0", bg.bytes());
        // The minimap is the background resource without its leading byte.
        resource("m" + level, java.util.Arrays.copyOfRange(bg.bytes(), 1, bg.bytes().length)); // minimap

        Bytes map = new Bytes();
        map.writeShort(40);
        map.writeShort(30);
        map.writeShort(0);          // grid origin
        map.writeShort(40);         // cols
        map.writeShort(30);         // rows
        // 40 * 30 = 1200 cells, all cell 0 rather than 255, so every tile is painted.
        map.write(new byte[1200]);  // tiles
        map.write(walls());         // flags, bit 0 = no entry
        resource("b" + level, map.bytes());

        resource("l" + level, level());
    }

    /** A sprite as Actor.readFrameData reads it: one empty variant, animations 0..8 of one node. */
    private byte[] sprite(boolean loopBase) throws IOException {
        Bytes sprite = new Bytes();
        sprite.writeShort(0);
        sprite.writeShort(0);
        sprite.writeLong(0);
        sprite.writeShort(1);
        sprite.writeShort(0);
        sprite.write(new byte[5]);
        sprite.writeShort(9);
        for (int a = 0; a < 9; a++) {
            sprite.writeShort(1);
            sprite.writeByte(animType);
            // Only the looping sprite's animations 0..3 loop; all others play once.
            sprite.writeByte(loopBase && a < 4 ? 0 : 1);
            sprite.writeByte(0);
            sprite.writeShort(1);
            sprite.writeShort(0);
            sprite.writeShort(0);
            sprite.writeShort(0);
        }
        return sprite.bytes();
    }

    /** A tile the map walls off (flag bit 0), or null. */
    int[] wall;

    private byte[] walls() {
        byte[] flags = new byte[1200];
        if (wall != null) {
            // Flags are indexed by the wall cell's pixel position, e.g. (2, 11) at (234, 182) is
            // tile row 11, column 14: index 11 * 40 + 14 = 454.
            flags[cellY(wall[0], wall[1]) / 16 * 40 + cellX(wall[0], wall[1]) / 16] = 1;
        }
        return flags;
    }

    private byte[] level() throws IOException {
        Bytes l = new Bytes();
        l.writeShort(0);
        l.writeByte(0);
        l.writeShort(cellX(HERO_X, HERO_Y));   // cursor
        l.writeShort(cellY(HERO_X, HERO_Y));
        l.writeByte(0);                         // background id
        l.writeShort(5);
        l.writeByte(0);                         // goal
        l.writeByte(goal);
        l.writeByte(1);                         // turn limit
        l.writeByte(turnLimit);
        l.writeByte(2);                         // script started with the first turn
        l.writeShort(firstScript);
        l.writeByte(10);                        // rounds of the continue question
        l.writeByte(lives);
        l.writeByte(8);                         // timed level (balance bar consoles)
        l.writeBoolean(timed);
        l.writeShort(0);
        l.writeByte(0);                         // the player's board: team 0, deck, no sections
        l.writeShort(heroCards.length);
        l.write(heroCards);
        l.writeShort(0);
        l.writeByte(1);                         // the enemy's board
        l.writeShort(foeCards.length);
        l.write(foeCards);
        l.writeShort(0);
        l.writeShort(scripts.length);           // scripts: byte length, then the shorts from [5] on
        for (short[] script : scripts) {
            // The length is in bytes: two per short.
            l.writeShort(script.length * 2);
            for (short s : script) {
                l.writeShort(s);
            }
        }
        l.writeByte(0);
        l.writeShort(0);                        // collision triggers
        l.writeShort(0);
        l.writeShort(0);                        // waypoints
        l.writeShort(0);
        l.writeShort(0);                        // map objects, effects, actors
        l.writeShort(0);
        l.writeShort(0);
        // The hero comes first, so hero() and foe() can read unit 0 of each board.
        l.writeShort(2 + extraUnits.length);
        unit(l, 0, 9, 3, heroMana, heroHealth, HERO_X, HERO_Y, 0, heroPower);
        unit(l, 1, 10, 3, foeMana, foeHealth, foeX, foeY, foeState, 0);
        for (int[] u : extraUnits) {
            unit(l, u[0], u[1], u[2], u[3], u[4], u[5], u[6], 0, 0);
        }
        return l.bytes();
    }

    private static void unit(Bytes l, int team, int type, int attack, int hp, int health, int gx, int gy, int state, int power) throws IOException {
        l.writeByte(team);
        l.writeByte(type);
        l.writeByte(attack);
        l.writeShort(hp);
        l.writeShort(health);
        l.writeShort(2);
        l.writeByte(1);                         // behaviour state
        l.writeByte(state);
        l.writeByte(0);                         // power, a plain attack's damage
        l.writeByte(power);
        l.writeByte(2);                         // sprite
        l.writeShort(2);
        l.writeByte(6);
        l.writeShort(cellX(gx, gy));
        l.writeByte(7);
        l.writeShort(cellY(gx, gy));
    }

    /** 32 card types; all but the four battle cards are empty permanents. */
    private static UnitInfo[] cards() throws IOException {
        UnitInfo[] cards = new UnitInfo[32];
        for (int id = 0; id < cards.length; id++) {
            Bytes b = new Bytes();
            // Each card's first byte is its id, equal to its index in the table.
            b.writeByte(id);
            switch (id) {
                case BOLT: attack(b, 1, 1, 10, 10, 8); break;
                // The enemy's bolt costs the same 10 but hits for 12.
                case FOE_BOLT: attack(b, 1, 2, 10, 12, 8); break;
                case SHIELD: attack(b, 2, 2, 5, 6, 0); break;
                case FOE_SHIELD: attack(b, 2, 1, 5, 6, 0); break;
                default:
                    b.writeByte(0);
                    b.writeByte(3);
                    b.writeByte(0);
                    b.writeShort(0);
            }
            cards[id] = new UnitInfo(new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.bytes())));
        }
        return cards;
    }

    private static void attack(Bytes b, int kind, int flags, int price, int power, int range) throws IOException {
        b.writeByte(kind);
        b.writeByte(3);                         // sprite
        b.writeByte(flags);
        b.writeShort(4);
        b.writeByte(2);
        b.writeByte(price);
        b.writeByte(3);
        b.writeByte(power);
        b.writeByte(4);
        b.writeByte(range);
        b.writeByte(5);
        // Only bolts (kind 1) are aimed; shields are not.
        b.writeBoolean(kind == 1);              // targeted
    }
}
