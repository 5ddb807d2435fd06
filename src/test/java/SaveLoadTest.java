/*
 * Checks that saved progress and in-game snapshots read back what was written: GameScreen.saveGame
 * and loadSave through the record store, Board's card and state streams, and Engine's saveState
 * and loadState. GameScreen, Canvas2 and Engine keep this data in static fields, so noStore
 * deletes the store and clears those fields before each test. Each test sets distinct values,
 * writes them, clears or replaces the holders, reads into fresh objects and compares field by
 * field. The helpers build byte records in the layouts the UnitInfo and Unit constructors read,
 * fill UnitInfo.units and Actor.sprites, and reach private members by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Progress in the record store "op", and Engine's and Board's snapshots. */
public class SaveLoadTest extends MidpTest {

    @Before
    public void noStore() throws Exception {
        // Deleting throws when no store named "op" exists; the exception is ignored so setup works
        // whether or not an earlier test left one behind.
        try {
            RecordStore.deleteRecordStore("op");
        } catch (Exception none) {
        }
        // These static holders outlive each test, so they are cleared here; otherwise a block
        // written by one test could be loaded by the next.
        GameScreen.cachedData = GameScreen.savedData = GameScreen.currentData = GameScreen.pendingData = null;
        GameScreen.cachedLevel = 0;
        GameScreen.finished = GameScreen.campaignMode = GameScreen.stageCleared = false;
        Engine.tileFlags = null;
    }

    /** A card as UnitInfo(DataInputStream) reads it: header bytes, then the rank attribute (tag 0). */
    static UnitInfo card(int typeId, int rank) throws Exception {
        // The type id appears twice in the header; the short 1 and tag byte 0 come before the rank
        // byte.
        Bytes b = new Bytes();
        b.write(new byte[] {(byte) typeId, 0, (byte) typeId, 0});
        b.writeShort(1);
        b.writeByte(0);
        b.writeByte(rank);
        return new UnitInfo(new DataInputStream(new ByteArrayInputStream(b.bytes())));
    }

    /**
     * Fills UnitInfo.units with n cards, card i having type id i and rank i % 3 (card 5: rank 2).
     * Boards resolve saved type bytes to entries of this table, as the assertSame checks show.
     */
    static void cards(int n) throws Exception {
        UnitInfo.units = new UnitInfo[n];
        for (int i = 0; i < n; i++) {
            UnitInfo.units[i] = card(i, i % 3);
        }
    }

    static boolean storeExists() {
        // listRecordStores gives null when the MIDlet has no stores, hence the null check before
        // searching for "op".
        String[] stores = RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains("op");
    }

    @Test
    public void savedProgressIsReadBackIntoAFreshScreen() throws Exception {
        // Every field saveGame stores gets a distinct non-default value, so a field skipped on
        // save or on load fails its own assertion.
        Canvas2.settingsFlags = 6;
        Canvas2.languageIndex = 2;
        Canvas2.maxLevelIndex = 4;
        screen.savedState = 3;
        Canvas2.scoreA = 11;
        Canvas2.scoreB = 22;
        GameScreen.finished = true;
        GameScreen.cachedData = new byte[] {1, 2, 3};
        GameScreen.cachedLevel = 2;
        // 600 does not fit in a byte, so this element must round trip as a full short.
        Engine.tileFlags = new short[] {5, 600, 7};
        GameScreen.savedData = new byte[] {9};
        GameScreen.currentData = new byte[] {4, 5};
        GameScreen.pendingData = new byte[] {8, 8, 8};
        screen.saveGame();

        // Cleared before loading; settingsFlags gets 5 rather than 0, so a restored 6 can only
        // come from the record.
        Canvas2.settingsFlags = 5;
        Canvas2.maxLevelIndex = Canvas2.scoreA = Canvas2.scoreB = GameScreen.cachedLevel = 0;
        GameScreen.finished = false;
        GameScreen.cachedData = GameScreen.savedData = GameScreen.currentData = GameScreen.pendingData = null;
        Engine.tileFlags = null;
        // The constructor sets languageIndex to -1, so the 2 seen after loadSave comes from the
        // record.
        GameScreen fresh = new GameScreen(midlet);
        assertEquals(-1, Canvas2.languageIndex);

        // loadSave returns false after reading a record and true when none was read, as the next
        // test shows.
        assertFalse("a record was read", fresh.loadSave());
        assertEquals(6, Canvas2.settingsFlags);
        assertEquals(2, Canvas2.languageIndex);
        assertEquals(4, Canvas2.maxLevelIndex);
        assertEquals(3, fresh.savedState);
        assertEquals(11, Canvas2.scoreA);
        assertEquals(22, Canvas2.scoreB);
        assertTrue(GameScreen.finished);
        assertArrayEquals(new byte[] {1, 2, 3}, GameScreen.cachedData);
        assertEquals(2, GameScreen.cachedLevel);
        assertArrayEquals(new short[] {5, 600, 7}, Engine.tileFlags);
        assertArrayEquals(new byte[] {9}, GameScreen.savedData);
        assertArrayEquals(new byte[] {4, 5}, GameScreen.currentData);
        assertArrayEquals(new byte[] {8, 8, 8}, GameScreen.pendingData);
    }

    @Test
    public void missingEmptyShortAndOverwrittenRecords() throws Exception {
        // No store: nothing is read, the settings stay, and no store is left behind.
        Canvas2.settingsFlags = 7;
        assertTrue(screen.loadSave());
        assertEquals(7, Canvas2.settingsFlags);
        assertFalse(storeExists());

        // A store without record 1 cannot be read: it is deleted.
        RecordStore.openRecordStore("op", true).closeRecordStore();
        assertTrue(storeExists());
        assertTrue(screen.loadSave());
        assertFalse(storeExists());

        // Without currentData the blocks after the cached one are written empty.
        Canvas2.maxLevelIndex = 3;
        Canvas2.scoreA = 30;
        GameScreen.cachedData = new byte[] {7};
        GameScreen.cachedLevel = 1;
        screen.saveGame();
        // A second save overwrites the one record.
        Canvas2.maxLevelIndex = 5;
        screen.saveGame();
        RecordStore store = RecordStore.openRecordStore("op", false);
        // A count of 1 rather than 2 shows that the second save replaced record 1 instead of
        // adding another record.
        assertEquals(1, store.getNumRecords());
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        record.skipBytes(18);               // settings, language, startTime, baseTime, baseSeed
        // readState must consume every remaining byte, so zero available confirms that each empty
        // block written for the missing data is read back with nothing left over.
        screen.readState(record);
        assertEquals("read to its end", 0, record.available());

        Canvas2.maxLevelIndex = Canvas2.scoreA = GameScreen.cachedLevel = 0;
        GameScreen.cachedData = null;
        // A non-null tileFlags before loading lets the assertion below see that the empty block
        // left it untouched instead of replacing it.
        Engine.tileFlags = new short[] {1};
        // This load succeeds, returning false, and restores the second save's values:
        // maxLevelIndex 5, not 3.
        assertFalse(screen.loadSave());
        assertEquals(5, Canvas2.maxLevelIndex);
        assertEquals(30, Canvas2.scoreA);
        assertArrayEquals(new byte[] {7}, GameScreen.cachedData);
        assertEquals(1, GameScreen.cachedLevel);
        assertArrayEquals("a zero-length block keeps the value", new short[] {1}, Engine.tileFlags);
        // A readable record keeps the store, unlike the empty store deleted above.
        assertTrue(storeExists());
    }

    @Test
    public void boardCardsAndStateRoundTrip() throws Exception {
        cards(36);
        // Board.saveCards's layout: queue, 3x3 grid, hand, reserve, equipped, permanent, deck.
        Bytes b = new Bytes();
        // Queue of two crystals, 3 and 1.
        b.writeShort(2);
        b.write(new byte[] {3, 1});
        // Nine grid cells; only three are non-zero, holding 1, 2 and 3.
        b.write(new byte[] {1, 0, 0, 0, 2, 0, 0, 0, 3});
        b.writeShort(2);
        b.write(new byte[] {1, 2});
        b.writeShort(1);
        b.writeByte(3);
        b.writeShort(1);
        b.writeByte(4);
        b.writeShort(2);
        b.write(new byte[] {5, 6});
        // The deck holds type 7 twice plus type 0; all three are kept, giving deckCount 3.
        b.writeShort(3);
        b.write(new byte[] {7, 0, 7});
        byte[] saved = b.bytes();

        Board board = new Board();
        board.loadCards(new DataInputStream(new ByteArrayInputStream(saved)), false);
        assertEquals(2, board.queueSize);
        assertEquals(2, board.handCount);
        assertSame(UnitInfo.units[2], board.hand[1]);
        assertSame(UnitInfo.units[3], board.reserve[0]);
        assertSame(UnitInfo.units[4], board.equipped[0]);
        assertEquals(2, board.permanent.size());
        assertEquals(3, board.deckCount);
        // 9 = hand 2 + reserve 1 + equipped 1 + permanent 2 + deck 3; the two queued crystals are
        // not counted.
        assertEquals(9, board.totalCards());
        // Cell (0, 0) holds 1 and gives a bonus of 10, cell (2, 2) holds 3 and gives 1, and an
        // empty cell gives none.
        assertEquals(10, board.slotBonus(0, 0));
        assertEquals(1, board.slotBonus(2, 2));
        assertEquals(0, board.slotBonus(1, 0));

        Bytes again = new Bytes();
        board.saveCards(again);
        // Saving the loaded board must reproduce the input byte for byte, which also pins down the
        // order of the sections.
        assertArrayEquals(saved, again.bytes());

        // saveState / loadState: flags, cooldown and the units.
        loadedSprites(36);
        board.addUnit(unit());
        board.rollPending = true;
        board.locked = true;
        board.cooldown = 9;
        board.limitedCardPlayed = true;
        Bytes state = new Bytes();
        board.saveState(state);
        Board loaded = new Board();
        loaded.loadState(new DataInputStream(new ByteArrayInputStream(state.bytes())));
        assertTrue(loaded.rollPending);
        // doubleDamage was never set, so it must come back false while the other flags come back
        // true.
        assertFalse(loaded.doubleDamage);
        assertTrue(loaded.locked);
        assertEquals(9, loaded.cooldown);
        assertTrue(loaded.limitedCardPlayed);
        // The single unit added comes back and sets bit 2 of unitMask.
        assertEquals(1, loaded.unitCount);
        assertEquals(1 << 2, loaded.unitMask);
        Unit unit = loaded.getUnit(0);
        // The loaded unit is attached to the board that read it, not to the one that saved it.
        assertSame(loaded, unit.army);
        assertEquals(1, unit.team);
        assertEquals(2, unit.type);
        // Current mana 15 and health 2 come from the tag 3 block of unit(); the maxima 20 and 4
        // come from its base record.
        assertEquals(15, unit.mana);
        assertEquals(20, unit.maxMana);
        assertEquals(2, unit.health);
        assertEquals(4, unit.maxHealth);
        assertEquals(board.getUnit(0).posY, unit.posY);
    }

    /** A unit record as Unit(DataInputStream) reads it: base record, tag 3 (current values), sprite 0. */
    static Unit unit() throws Exception {
        Bytes b = new Bytes();
        // Team 1 and type 2, as asserted after loadState; the third byte is not asserted.
        b.write(new byte[] {1, 2, 3});
        // Maximum mana 20, then maximum health 4.
        b.writeShort(20);
        b.writeShort(4);
        // The short 1 and tag 3 precede the block with current mana 15 and health 2.
        b.writeShort(1);
        b.writeByte(3);
        b.writeShort(15);
        b.writeShort(2);
        b.write(new byte[] {1, 0, 0, 0});
        b.writeShort(-1);
        b.write(new byte[] {0, 0, 0, 0});
        b.writeShort(0);
        b.writeInt(0);
        b.write(new byte[] {0, 0, 0});
        b.writeInt(0);
        b.writeInt(0);
        b.writeByte(0);
        b.writeShort(0);
        return new Unit(new DataInputStream(new ByteArrayInputStream(b.bytes())));
    }

    @Test
    public void engineSnapshotsRoundTrip() throws Exception {
        cards(36);
        loadedSprites(36);
        Canvas2.game = engine;
        // Campaign mode makes loadState read the full snapshot rather than the cards-only copy, as
        // the end of this test shows.
        GameScreen.campaignMode = true;
        GameScreen.levelCount = 10;
        // Level 1 becomes the cachedLevel saved with the cards-only copy.
        Canvas2.currentLevelIndex = 1;
        Engine.playerBoard = new Board();
        Engine.enemyGroup = new Board();
        Engine.playerBoard.addCard((byte) 5, false);
        Engine.playerBoard.equipped[0] = UnitInfo.units[6];
        Engine.playerBoard.equippedCount = 1;
        Engine.playerBoard.cooldown = 4;
        Engine.enemyGroup.doubleDamage = true;
        // collisionData is private and static, so it is set by reflection; the load below starts
        // from a zeroed array, so {12, 34} must come from the snapshot.
        setStatic(Engine.class, "collisionData", new int[] {12, 34});
        Engine.cursor = new Actor();
        Engine.cursor.posX = 70;
        Engine.cursor.posY = 80;
        set(engine, "turnCount", 2);
        // saveState is private and takes no arguments; call finds it on Engine by reflection.
        call(engine, "saveState");

        assertNotNull(GameScreen.currentData);
        assertNotNull("mid-battle snapshot", GameScreen.pendingData);
        // cachedData holds only the player board's cards, byte for byte what saveCards writes.
        assertArrayEquals("cards-only copy", cardsOf(Engine.playerBoard), GameScreen.cachedData);
        assertEquals(1, GameScreen.cachedLevel);

        // A new Engine, fresh boards, a zeroed collisionData and a new cursor, so every value
        // checked below must come from the saved data.
        Engine loaded = new Engine(screen);
        Engine.playerBoard = new Board();
        Engine.enemyGroup = new Board();
        setStatic(Engine.class, "collisionData", new int[2]);
        Engine.cursor = new Actor();
        call(loaded, "loadState");
        assertEquals(1, Engine.playerBoard.deckCount);
        assertSame(UnitInfo.units[5], Engine.playerBoard.deck.elementAt(0));
        assertSame(UnitInfo.units[6], Engine.playerBoard.equipped[0]);
        assertEquals(4, Engine.playerBoard.cooldown);
        assertTrue(Engine.enemyGroup.doubleDamage);
        assertEquals(2, get(loaded, "turnCount"));
        assertArrayEquals(new int[] {12, 34}, (int[]) get(Engine.class, "collisionData"));
        assertEquals(70, Engine.cursor.posX);
        assertEquals(80, Engine.cursor.posY);
        // hasPendingSave is true: the mid-battle snapshot written above was found.
        assertEquals(Boolean.TRUE, get(loaded, "hasPendingSave"));
        // the trade stock was saved too (the seven entries initTradeStock starts with)
        assertEquals(7, get(loaded, "stockCount"));

        // A finished game: no mid-game snapshot, and savedData takes the deck.
        loaded.screenDone = true;
        // A non-null pendingData makes its clearing by saveState visible.
        GameScreen.pendingData = new byte[] {1};
        call(loaded, "saveState");
        assertNull(GameScreen.pendingData);
        // assertSame: savedData is the very array held by currentData, not a copy.
        assertSame(GameScreen.currentData, GameScreen.savedData);

        // Outside resume mode the cards-only copy is what is loaded.
        GameScreen.campaignMode = false;
        // This cards-only copy holds type 2, unlike the saved deck's type 5, so the deck loaded
        // below shows which source was used.
        GameScreen.cachedData = cardsOf(boardWith((byte) 2));
        Engine.playerBoard = new Board();
        call(loaded, "loadState");
        assertEquals(1, Engine.playerBoard.deckCount);
        assertSame(UnitInfo.units[2], Engine.playerBoard.deck.elementAt(0));
    }

    static Board boardWith(byte type) {
        Board board = new Board();
        board.addCard(type, false);
        return board;
    }

    static byte[] cardsOf(Board board) throws Exception {
        Bytes b = new Bytes();
        board.saveCards(b);
        return b.bytes();
    }

    /** n sprites already loaded and referenced (without frames), so that flushRefs keeps them. */
    static void loadedSprites(int n) throws Exception {
        Actor.initFrames(0);
        Actor.initSprites(n);
        // spriteRefs is private; each count is set to 1 so every sprite counts as referenced.
        int[] refs = (int[]) get(Actor.class, "spriteRefs");
        for (int i = 0; i < n; i++) {
            Actor.sprites[i] = new Actor();
            Actor.sprites[i].spriteIndex = i;
            // An empty frame array marks the sprite as loaded but without any frames.
            Actor.sprites[i].frameData = new byte[0][];
            refs[i] = 1;
        }
    }

    static void call(Object target, String name) throws Exception {
        // getDeclaredMethod searches only the target's own class, so the method must be declared
        // there and take no parameters; setAccessible lets private methods run.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }
}
