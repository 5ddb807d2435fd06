import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/**
 * The world map (stage 0). Engine.initStage reads "/stMap" through Engine.getResource,
 * then runFrame in subState 26 moves the selection, travels along the curve and ends the map.
 * The static builders here make the tiny inputs the readers expect; TeamDeckTest, StoryTest and
 * TeleportTest use them too.
 */
public class WorldMapTest extends MidpTest {

    /** Sprite index of the death effect, kept apart because its first animation is changed. */
    static final int DEATH_EFFECT = 7;

    /** Game statics other tests of the same JVM may have left set. */
    static void freshGame() {
        // Statics persist across tests in one JVM, so each one is reset here before a stage is
        // opened.
        GameScreen.finished = false;
        GameScreen.stageCleared = false;
        GameScreen.levelCount = 10;
        GameScreen.savedData = null;
        GameScreen.currentData = null;
        GameScreen.pendingData = null;
        GameScreen.cachedData = null;
        Canvas2.demoMode = false;
        Canvas2.debugEnabled = false;
        Canvas2.bQuickLoad = false;
        Canvas2.lastClearedLevel = 0;
        Canvas2.setFlags(8, 0);
        Engine.tutorialActive = false;
        Engine.freeMode = false;
        Engine.timedLevel = false;
        Engine.skipIntro = false;
        Engine.tileFlags = null;
        // An empty array, not null, so that "no scripts" reads as zero entries.
        Engine.scripts = new short[0][];
    }

    /** A PNG of the given size. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size matters, so a blank RGB image is enough.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** An image as GMIDlet.readImage reads it: short size, then the PNG. */
    static void image(Bytes b, int width, int height) throws IOException {
        byte[] png = png(width, height);
        b.writeShort(png.length);
        b.write(png);
    }

    /**
     * Sprites 0 .. count-1 as Actor.flushRefs loads them through SpriteDataStream ("spr_" index,
     * chunk "spr_0", which starts with the sprite count that SpriteDataStream(-1) reads): one variant without parts (bounds 0, 0, 10, 20) and six looping animations
     * of one node (type 16: velocity and variant). The frame and sprite tables are made as GameScreen.onLoopStart makes them, and
     * the cursors and the death effect are taken from them as it takes them.
     */
    static void sprites(int count) throws Exception {
        Bytes sprite = new Bytes();
        sprite.writeShort(0);
        sprite.writeShort(0);
        sprite.writeLong(0);
        sprite.writeShort(1);
        sprite.writeShort(0);
        sprite.write(new byte[] {0, 0, 0, 10, 20});
        sprite.writeShort(6);
        for (int anim = 0; anim < 6; anim++) {
            sprite.writeShort(1);
            sprite.writeByte(16);
            sprite.writeByte(0);
            sprite.writeByte(0);
            sprite.writeShort(1);
            sprite.writeShort(0);
            sprite.writeShort(0);
            sprite.writeShort(0);
        }
        byte[] one = sprite.bytes();
        Bytes index = new Bytes();
        Bytes chunk = new Bytes();
        index.writeInt(1 << 20);
        chunk.writeShort(count);
        for (int i = 0; i < count; i++) {
            // The chunk starts with a two-byte sprite count, so sprite i starts at 2 + i × its
            // length. With a length L, sprite 1 starts at 2 + L.
            index.writeInt(2 + i * one.length);
            chunk.write(one);
        }
        resource("spr_", index.bytes());
        resource("spr_0", chunk.bytes());
        Actor.initFrames(0);
        Actor.initSprites(count);
        // A sprite is loaded only once it has been referenced and flushRefs has run.
        Actor.addSpriteRef(0);
        Actor.flushRefs();
        // The cursor is the loaded sprite 0 itself, while cursorLayer is a new Actor made from it.
        Engine.cursor = Actor.sprites[0];
        Engine.cursor.visible = true;
        Engine.cursor.playing = true;
        Engine.cursorLayer = new Actor(Actor.sprites[0]);
        // The death effect is referenced and flushed separately, after sprite 0.
        Actor.addSpriteRef(DEATH_EFFECT);
        Actor.flushRefs();
        Unit.deathEffect = Actor.sprites[DEATH_EFFECT];
        Unit.deathEffect.visible = true;
        Unit.deathEffect.playing = true;
        Unit.deathEffect.animations[0][2] = 8;
        Unit.deathEffect.animations[0][0] = 1;
    }

    /**
     * The unit/card table as GameScreen.onLoopStart reads it with UnitInfo(DataInputStream): type i
     * gets kinds[i], image (sprite) 0, no flags and no attributes.
     */
    static void units(int... kinds) throws IOException {
        Bytes b = new Bytes();
        for (int i = 0; i < kinds.length; i++) {
            // Each record is four bytes and a short: six bytes per type.
            b.write(new byte[] {(byte) i, (byte) kinds[i], 0, 0});
            b.writeShort(0);
        }
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b.bytes()));
        UnitInfo.units = new UnitInfo[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            UnitInfo.units[i] = new UnitInfo(in);
        }
        // Sorting runs only after the whole table has been read.
        UnitInfo.sortUnits();
    }

    /**
     * "/stMap" with one tile per flag: tile i at (100 + 40 i, 100), curve rows of five shorts,
     * ten level starts and exits (-1), no exit script, no cells, no scripts. Sprite types: 0 by
     * default, then 1, 2, 3, 4 for tiles flagged 0x10, 0x20, 0x80, 0x40; partners use type 5.
     */
    static byte[] stMap(short[] flags, byte[] exitTiles) throws IOException {
        Bytes b = new Bytes();
        image(b, 400, 300);
        image(b, 8, 8);
        b.write(new byte[] {0, 1, 2, 3, 4});
        b.write(new byte[] {5, 5, 5});
        b.writeShort(exitTiles.length);
        b.write(exitTiles);
        b.writeShort(flags.length);
        for (short flag : flags) {
            b.writeShort(flag);
        }
        // Two shorts per tile: tile 2 is at (180, 100).
        b.writeShort(flags.length * 2);
        for (int i = 0; i < flags.length; i++) {
            b.writeShort(100 + 40 * i);
            b.writeShort(100);
        }
        b.writeShort(flags.length * 5);
        // Each row gives two control points and a 5. Tile 1's row is 150, 80, 170, 80, so travel
        // from tile 1 (140, 100) to tile 2 (180, 100) uses the control array the campaign test
        // expects.
        for (int i = 0; i < flags.length; i++) {
            b.writeShort(100 + 40 * i + 10);
            b.writeShort(80);
            b.writeShort(100 + 40 * i + 30);
            b.writeShort(80);
            b.writeShort(5);
        }
        // Two lists of ten -1 entries: level starts, then exits.
        for (int list = 0; list < 2; list++) {
            b.writeShort(10);
            for (int i = 0; i < 10; i++) {
                b.writeShort(-1);
            }
        }
        b.writeShort(-1);
        b.writeShort(0);
        b.writeByte(6);
        b.writeShort(0);
        b.writeShort(0);
        return b.bytes();
    }

    @Before
    public void mapSetUp() throws Exception {
        loadEnglish();
        GMIDlet.allocateImages(60);
        sprites(8);
        freshGame();
    }

    /**
     * Opens stage 0 as the loop's loopState 4 does, with a new engine stored in Canvas2.game, and
     * runs the first three frames (the third hands the screen to the game and drops keys).
     */
    Engine openMap() {
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.state = 0;
        engine.initStage();
        for (int i = 0; i < 3; i++) {
            // None of the first three frames ends the map.
            assertFalse(engine.runFrame());
        }
        return engine;
    }

    /** One key press handled by one frame; returns what runFrame returns. */
    boolean key(int key) {
        engine.pressKey(key);
        boolean done = engine.runFrame();
        engine.releaseKey(key);
        return done;
    }

    /** Runs frames, pressing key in each, until runFrame returns true; returns the frame count. */
    int travel(int key) {
        int frames = 1;
        while (!key(key)) {
            // The 40-frame limit fails the test if travel never ends.
            assertTrue("travel ends", ++frames < 40);
        }
        return frames;
    }

    int selected() throws Exception {
        return (Integer) get(engine, "selectedTile");
    }

    @Test
    public void freeMapChoosesAnOpenTileAndGoesToItsBattle() throws Exception {
        resource("stMap", stMap(new short[6], new byte[0]));
        GameScreen.campaignMode = false;
        Canvas2.maxLevelIndex = 2;
        openMap();

        assertEquals(26, Engine.subState);
        // With maxLevelIndex 2 the marker starts on tile 2.
        assertEquals("the marker starts on the last level reached", 2, selected());
        assertEquals(6, ((Actor[]) get(engine, "sprites")).length);
        // In free mode tile 3 lies past the last level reached, so the map marks it 5.
        // onSessionEnd puts the stored 0 back.
        assertEquals("tiles past the last level are locked", 5, Engine.tileFlags[3]);

        // -4 moves to the next tile and -3 to the previous one.
        assertFalse(key(-4));
        assertEquals("a locked tile is skipped", 2, selected());
        assertFalse(key(-3));
        assertEquals(1, selected());
        assertTrue("fire ends the map", key(-5));
        assertEquals(1, Canvas2.currentLevelIndex);

        // as the loop does when runFrame returns true, with the main menu made at start-up
        screen.createMenu(4, null);
        engine.unloadState();
        Canvas2.game = null;
        screen.onSessionEnd();
        assertEquals("the battle of the chosen tile follows", 2, Engine.state);
        assertEquals(4, screen.loopState);
        assertEquals("the map's flags are put back", 0, Engine.tileFlags[3]);
    }

    @Test
    public void campaignMapOpensTheNextTileAndEndsAccordingToTheTileTravelledTo() throws Exception {
        // 0 and 1 done, 2 closed (opened on arrival), 3 closed and locked, 4 shop, 5 puzzle,
        // 6 closed, 7 a story tile
        short[] flags = {2, 2, 1, 5, 0x40, 0x80, 1, 0};
        resource("stMap", stMap(flags, new byte[] {7}));
        GameScreen.campaignMode = true;
        // A cleared stage with maxLevelIndex 1 opens tile 2 by clearing its flag.
        GameScreen.stageCleared = true;
        Engine.playerBoard = new Board();
        Canvas2.maxLevelIndex = 1;
        openMap();

        assertEquals("the next closed tile becomes the target", 2, selected());
        assertEquals(0, Engine.tileFlags[2]);
        assertFalse(key(-3));
        assertEquals("done tiles cannot be chosen", 2, selected());
        // Tile 3 is flagged 5, so the marker skips from 2 to 4.
        assertFalse(key(-4));
        assertEquals("tile 3 is still closed", 4, selected());

        assertTrue("the shop is entered at once", key(-5));
        engine.unloadState();
        assertEquals(3, Engine.state);

        // tileFlags persist between map visits; the same map again, now for the puzzle
        Engine.playerBoard = new Board();
        Canvas2.maxLevelIndex = 1;
        openMap();
        // The marker moves from 2 to 4, then to 5.
        key(-4);
        key(-4);
        assertEquals(5, selected());
        assertTrue("the puzzle is entered at once", key(-5));
        engine.unloadState();
        assertEquals(4, Engine.state);

        // a plain tile: travel along the curve, then the battle (no exit tile)
        Engine.playerBoard = new Board();
        openMap();
        assertFalse(key(-5));
        assertTrue(get(engine, "autoMode").equals(Boolean.TRUE));
        assertArrayEquals("from the tile before, through its curve row, to the target",
                new short[] {140, 100, 150, 80, 170, 80, 180, 100}, (short[]) get(engine, "curveControl"));
        assertEquals(2, Canvas2.currentLevelIndex);
        // Travel advances 5 % per frame: 5 + 19 × 5 = 100, and one more frame finishes it.
        assertEquals("after the fire frame's 5 %, 19 more steps to 100 and one to finish", 20, travel(-4));
        assertEquals("keys are dropped while travelling", 2, selected());
        engine.unloadState();
        assertEquals(2, Engine.state);

        // a tile listed in storyTiles: its story pages follow the travel
        Engine.playerBoard = new Board();
        openMap();
        // Tiles 3 and 6 are skipped. Tile 7 is the last tile, so the fourth press leaves the
        // marker there.
        for (int i = 0; i < 4; i++) {
            key(-4);
        }
        assertEquals("tile 6 is closed", 7, selected());
        assertFalse(key(-5));
        assertEquals(7, Canvas2.currentLevelIndex);
        // Key 0 presses nothing, so travel runs on its own.
        travel(0);
        engine.unloadState();
        // Tile 7 is in the exit list, so state 1 follows instead of a battle.
        assertEquals(1, Engine.state);
    }
}
