import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** The smugglers' shop (stage 3, sub-state 28). */
public class ShopTest extends MidpTest {

    @Before
    public void shop() throws Exception {
        // texts as loadEnglish makes them, with 40 lines per table: the shop's hints are lines 38 and 39 of table 5
        Bytes texts = new Bytes().strings(named("s", 60));
        for (int table = 0; table < 7; table++) {
            texts.strings(named("t" + table + "_", 40));
        }
        for (int section = 8; section <= 11; section++) {
            texts.strings(named("h" + section + "_", 3));
        }
        resource("text__shop.txt", texts.bytes());
        // The resource name above carries the code "shop".
        Canvas2.languageCodes = new String[] {"shop"};
        Canvas2.languageIndex = (byte) 0;
        Canvas2.loadTextResource();
        // type i requires level rank + 1: types 0, 3 need 1; 1, 4 need 2; 2, 5 need 3
        UnitInfo.units = new UnitInfo[36];
        for (int i = 0; i < UnitInfo.units.length; i++) {
            Bytes b = new Bytes();
            b.write(new byte[] {(byte) i, 0, (byte) i, 0});
            b.writeShort(1);
            b.writeByte(0);
            b.writeByte(i % 3);
            UnitInfo.units[i] = new UnitInfo(new DataInputStream(new ByteArrayInputStream(b.bytes())));
        }
        Actor.initFrames(0);
        Actor.initSprites(36);
        GameScreen.campaignMode = true;
        // With these cleared, the shop reads only the trade state in currentData.
        GameScreen.cachedData = GameScreen.savedData = GameScreen.pendingData = null;
        Canvas2.game = engine;
        Engine.state = 3;
    }

    /** The trade state loadTradeState reads: hints seen, the stock, then the player's cards (Board.saveCards). */
    static byte[] tradeState(boolean hintsSeen, byte[] stock, byte[] deck) throws Exception {
        Bytes b = new Bytes();
        b.writeBoolean(hintsSeen);
        // The stock: its count, then one type id per item.
        b.writeShort(stock.length);
        b.write(stock);
        b.writeBoolean(false);
        b.writeBoolean(false);
        // From here Board.saveCards's layout: an empty queue and grid, empty hand, reserve,
        // equipped and permanent lists, then the deck.
        b.writeShort(0);
        b.write(new byte[9]);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(deck.length);
        b.write(deck);
        return b.bytes();
    }

    /**
     * Sorted, so the assertions do not depend on the order of the cards.
     */
    int[] types(UnitInfo[] cards, int count) {
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = cards[i].typeId;
        }
        java.util.Arrays.sort(types);
        return types;
    }

    int[] stock() throws Exception {
        // Only the first stockCount entries of listItems belong to the stock.
        return types((UnitInfo[]) get(engine, "listItems"), (Integer) get(engine, "stockCount"));
    }

    int[] playerCards() {
        UnitInfo[] cards = Engine.playerBoard.getCards();
        return types(cards, cards.length);
    }

    @Test
    public void tradingTwoCardsForAStockItem() throws Exception {
        GameScreen.currentData = tradeState(true, new byte[] {2}, new byte[] {1, 0});
        enter();
        assertEquals(28, Engine.subState);
        // substring(1) drops the marker character in front of the text.
        assertEquals("t2_12", engine.textLines[0].substring(1));

        press(-5); // closes the greeting
        assertNull(engine.textLines);
        press(-1); // up to the stock row
        press(-5); // takes the item (level 3)
        assertEquals(2, ((UnitInfo) get(engine, "heldItem")).typeId);
        press(-2); // down to the player's cards
        press(-5); // offers card 1 (level 2): not enough
        assertNotNull(get(engine, "heldItem"));
        press(-5); // offers card 0 (level 1): 2 + 1 covers 3
        assertNull(get(engine, "heldItem"));
        assertArrayEquals(new int[] {2}, playerCards());
        assertArrayEquals(new int[] {0, 1}, stock());
        assertTrue("leaves the shop", press(-7));

        // the loop then unloads the stage, which saves the trade; back on the map after it
        engine.unloadState();
        assertEquals(0, Engine.state);
        // A new engine, so the stock and the cards seen next come from the saved trade.
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.state = 3;
        enter();
        assertArrayEquals(new int[] {2}, playerCards());
        assertArrayEquals(new int[] {0, 1}, stock());
    }

    @Test
    public void hintsRefusedTradeCancelAndRepick() throws Exception {
        GameScreen.currentData = tradeState(false, new byte[] {5, 4, 3}, new byte[] {0, 1});
        enter();
        press(-5); // the greeting is followed by two hints, then no more
        assertEquals("t5_38", engine.textLines[0].substring(1));
        press(-5);
        assertEquals("t5_39", engine.textLines[0].substring(1));
        press(-5);
        assertNull(engine.textLines);

        press(-1);
        press(-5); // holds type 5 (level 3)
        press(-2);
        press(-5); // offers card 0 (level 1): 1 < 3, no trade
        assertEquals(5, ((UnitInfo) get(engine, "heldItem")).typeId);
        assertArrayEquals(new int[] {1}, playerCards());
        // The offered card is held back and the item stays out of the stock until the trade is
        // cancelled.
        assertArrayEquals(new int[] {3, 4}, stock());

        assertFalse("cancel first gives the items back", press(-7));
        assertNull(get(engine, "heldItem"));
        assertArrayEquals(new int[] {0, 1}, playerCards());
        assertArrayEquals(new int[] {3, 4, 5}, stock());

        press(-1);
        press(-5);
        assertEquals(3, ((UnitInfo) get(engine, "heldItem")).typeId);
        press(-5); // picking again puts the held item back first
        assertEquals(5, ((UnitInfo) get(engine, "heldItem")).typeId);
        assertArrayEquals(new int[] {3, 4}, stock());
        // With nothing held, the first press of the other soft key returns false and the second
        // leaves the shop.
        assertFalse(press(-7));
        assertTrue(press(-7));
    }
}
