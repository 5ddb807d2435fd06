import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The 15-puzzle (stage 4, sub-state 29) and its reward card. */
public class PuzzleTest extends MidpTest {
    private Image[] images;

    @Before
    public void puzzle() throws Exception {
        loadEnglish();
        // the pictures mg15_0 .. mg15_3, as GMIDlet.readImage reads them: a short length, then a PNG
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 image is enough, since only its loading is checked.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        for (int n = 0; n < 4; n++) {
            Bytes b = new Bytes();
            b.writeShort(png.size());
            b.write(png.toByteArray());
            resource("mg15_" + n, b.bytes());
        }
        images = GMIDlet.images;
        // 60 slots, because the puzzle picture is read into slot 7.
        GMIDlet.allocateImages(60);
        Canvas2.game = engine;
        Engine.state = 4;
        // Outside the campaign, fire after solving leaves the puzzle.
        GameScreen.campaignMode = false;
        GameScreen.currentData = null;
    }

    @After
    public void images() {
        GMIDlet.images = images;
    }

    short[] tiles() throws Exception {
        return (short[]) get(engine, "tiles");
    }

    /** The solved board with the blank moved to the given cell and the tile 15-cell there. */
    void nearlySolved(int blank) throws Exception {
        // The solved board holds tile i at cell i and the blank (-1) at cell 15. Cells count row
        // by row, four to a row, so (column, row) is cell row * 4 + column. Only a blank at 11 or
        // 14 leaves the board one slide from solved.
        engine.resetTiles();
        short[] tiles = tiles();
        tiles[15] = tiles[blank];
        tiles[blank] = -1;
    }

    @Test
    public void lastSlideSolvesThePuzzle() throws Exception {
        enter();
        assertEquals(29, Engine.subState);
        assertNotNull("picture mg15_<n>", GMIDlet.images[7]);
        nearlySolved(11);

        press(-1); // the cursor wraps from row 0 to row 3
        press(-3); // and from column 0 to column 3
        press(-5); // tile 11 slides up into the blank
        assertEquals(11, tiles()[11]);
        assertEquals(-1, tiles()[15]);
        assertEquals("t3_8", engine.textLines[0].substring(1));

        press(-5); // closes the message
        assertNull(engine.textLines);
        assertTrue("standalone: fire leaves", press(-5));
    }

    @Test
    public void shuffleCursorAndIllegalMoves() throws Exception {
        enter();
        // The shuffle keeps the set of tiles, so sorted it reads -1, then 0 .. 14.
        short[] sorted = tiles().clone();
        java.util.Arrays.sort(sorted);
        assertEquals(-1, sorted[0]);
        for (int i = 1; i < 16; i++) {
            assertEquals("a permutation of the tiles", i - 1, sorted[i]);
        }

        // blank at (1, 1): cursor on (0, 0) touches no blank
        nearlySolved(5);
        short[] before = tiles().clone();
        press(-5);
        assertArrayEquals("illegal move leaves the board", before, tiles());
        press(-7); // the right soft key does nothing outside resume mode
        assertArrayEquals(before, tiles());
        assertFalse(engine.screenDone);

        press(-4); // (1, 0): the blank is below
        press(-5);
        assertEquals(1, tiles()[5]);
        assertEquals(-1, tiles()[1]);
        press(-5); // the cursor stays on the cell that is now blank: nothing moves
        assertEquals(-1, tiles()[1]);
        press(-3); // (0, 0): the blank is to the right
        press(-5);
        assertEquals(0, tiles()[1]);
        assertEquals(-1, tiles()[0]);
        press(-2); // (0, 1): the blank is above
        press(-5);
        assertEquals(4, tiles()[0]);
        assertEquals(-1, tiles()[4]);
        press(-4); // (1, 1): the blank is to the left
        press(-5);
        assertEquals(1, tiles()[4]);
        assertEquals(-1, tiles()[5]);
        assertNull("not solved", engine.textLines);
        press(-2);
        press(-2);
        press(-2); // down wraps from row 3 to row 0
        press(-4);
        press(-4);
        press(-4); // right wraps from column 3 to column 0
        press(-5); // (0, 0) is no neighbour of the blank at (1, 1)
        assertEquals(-1, tiles()[5]);
        assertEquals(4, tiles()[0]);
    }

    @Test
    public void solvedInResumeModeGivesARewardCard() throws Exception {
        // 36 units are built from short byte records, so that the reward card can be looked up.
        UnitInfo.units = new UnitInfo[36];
        for (int i = 0; i < UnitInfo.units.length; i++) {
            Bytes b = new Bytes();
            b.write(new byte[] {(byte) i, 0, 0, 0});
            b.writeShort(1);
            b.writeByte(0);
            b.writeByte(i % 3);
            UnitInfo.units[i] = new UnitInfo(new DataInputStream(new ByteArrayInputStream(b.bytes())));
        }
        // sprite 0 loaded and referenced, so that initSprites finds it
        Actor.initFrames(0);
        Actor.initSprites(1);
        Actor.sprites[0] = new Actor();
        Actor.sprites[0].frameData = new byte[0][];
        ((int[]) get(Actor.class, "spriteRefs"))[0] = 1;
        // the player's cards come from currentData: no stock, deck card 1
        Bytes data = new Bytes();
        // The first five bytes are the header that the reading below skips: a flag, a zero block
        // length and two more flags. The card data follows.
        data.write(new byte[] {1, 0, 0, 0, 0});
        data.writeShort(0);
        data.write(new byte[9]);
        data.write(new byte[8]);
        data.writeShort(1);
        data.writeByte(1);
        GameScreen.currentData = data.bytes();
        GameScreen.campaignMode = true;
        // bonusIndex 3 selects picture 3 and the bonus tile 23 + 3 = 26.
        setStatic(Engine.class, "bonusIndex", 3);
        // 30 entries, so index 26 exists.
        Engine.tileFlags = new short[30];

        enter();
        assertEquals(1, Engine.playerBoard.deckCount);
        nearlySolved(14);
        // The cursor wraps to (3, 3), which is cell 15, next to the blank at 14.
        press(-1);
        press(-3);
        press(-5); // tile 14 slides left: solved
        press(-5); // closes the message
        press(-5); // takes the reward
        assertEquals(32, Engine.subState);
        assertEquals(2, Engine.playerBoard.deckCount);
        UnitInfo reward = (UnitInfo) Engine.playerBoard.deck.elementAt(1);
        assertEquals("picture 3 gives a rank 2 card", 2, reward.rank);
        assertNotNull(reward.mainSprite);

        // leaving saves the cards and marks the bonus tile (23 + picture)
        engine.unloadState();
        assertEquals(2, Engine.tileFlags[26]);
        assertEquals(0, Engine.state);
        Board saved = new Board();
        // The header is skipped as it was laid out above, then the cards are read back.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen.currentData));
        in.readBoolean();
        in.skipBytes(in.readShort());
        in.readBoolean();
        in.readBoolean();
        saved.loadCards(in, false);
        assertEquals(2, saved.deckCount);
        assertSame(reward, saved.deck.elementAt(1));
    }
}
