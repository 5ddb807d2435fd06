/*
 * Checks the sound and language settings that are kept in record 1 of the "op" record store. Byte
 * 0 holds the settings flags and byte 1 holds the language index. Each test drives the menus
 * through the screen and then reads the record back, or calls loadSave to check what it restores.
 * Before and after each test, the store is deleted and the shared static fields of Canvas2 and
 * GMIDlet are reset, because every test runs against the same statics. The teardown also deletes
 * the resource files the tests write, so that a second language does not leak into later tests.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sound volume, the sound question and the language, with the settings saved in "op". */
public class OptionsTest extends MidpTest {
    /**
     * The image table as it was before the test; allocateImages replaces it, and the teardown puts
     * it back.
     */
    private Image[] images;

    @Before
    public void freshSettings() throws Exception {
        // Deleting the store first means loadSave and record() see only what this test writes.
        deleteStore();
        images = GMIDlet.images;
        Canvas2.game = null;
        // Flags 5 give a volume of 1 in the low two bits and 4 in the rest, which the volume test
        // relies on.
        Canvas2.settingsFlags = 5;
        Canvas2.languageCount = 1;
        Canvas2.savedVolume = 0;
    }

    @After
    public void restoreSettings() {
        deleteStore();
        GMIDlet.images = images;
        Canvas2.settingsFlags = 5;
        Canvas2.languageCount = 0;
        Canvas2.savedVolume = 0;
        // The language tests write text__xq.txt and lang into the class path root; left there,
        // they would give later tests a second language.
        new File(MidpTest.class.getResource("/").getPath(), "text__xq.txt").delete();
        new File(MidpTest.class.getResource("/").getPath(), "lang").delete();
    }

    /**
     * Deleting a store that does not exist throws, so the exception is ignored.
     */
    static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store with create set to false, so a missing store throws instead of being created
     * empty; the store is closed even when reading fails.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("op", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** A text file in the format of /text__en.txt whose strings start with prefix. */
    static byte[] texts(String prefix) throws Exception {
        // Builds a main table of 60 strings, then 7 tables of 30; the tests expect strings[0] to
        // be prefix plus "0" and getText(3, 1) to be prefix plus "3_1".
        Bytes b = new Bytes().strings(named(prefix, 60));
        for (int table = 0; table < 7; table++) {
            b.strings(named(prefix + table + "_", 30));
        }
        return b.bytes();
    }

    /** "/lang": the language codes, then key/value pairs. */
    static void lang(String[] codes, String... pairs) throws Exception {
        // The codes are written as one string list and each key or value follows as its own UTF
        // string, in the order given.
        Bytes b = new Bytes().strings(codes);
        for (String s : pairs) {
            b.writeUTF(s);
        }
        resource("lang", b.bytes());
    }

    @Test
    public void volumeChosenInTheOptionsIsSavedAndReadBack() throws Exception {
        loadEnglish();
        // Menu 7 is the options menu; its selected item, action 8, shows the volume, and
        // optionIndex 1 matches the low bits of the flags set up before the test.
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(main);
        choose(7);
        MenuList options = screen.currentMenu;
        assertEquals(7, options.menuId);
        assertEquals(8, options.selectedItem.action);
        assertEquals(1, options.selectedItem.optionIndex);

        // Two presses of -4 raise the volume from 1 to 3, while the other flag bits stay at 4.
        screen.sendToMenu(-4);
        screen.sendToMenu(-4);
        assertEquals(3, Canvas2.computeFlag(3));
        assertEquals(4, Canvas2.settingsFlags & ~3);

        // Leaving with -7 saves 4 | 3 = 7 as byte 0 of the record.
        screen.sendToMenu(-7);
        assertSame(main, screen.currentMenu);
        assertEquals(7, record()[0]);

        // Clearing the flags proves that loadSave reads them back from the store; it returns false
        // when a record was found.
        Canvas2.settingsFlags = 0;
        assertFalse(screen.loadSave());
        assertEquals(7, Canvas2.settingsFlags);
    }

    @Test
    public void theSoundQuestionTurnsTheSavedVolumeOnOrTheSoundOff() throws Exception {
        loadEnglish();
        GMIDlet.allocateImages(2);
        MenuList main = screen.createMenu(4, null);
        // A saved volume of 3 with key -5 keeps 3, a saved volume of 0 with -5 gives 2, and -7
        // turns the sound off whatever was saved.
        int[][] cases = {
            // savedVolume (the saved volume, onLoopStart), key, volume after
            {3, -5, 3},
            {0, -5, 2},
            {3, -7, 0},
        };
        for (int[] c : cases) {
            Canvas2.savedVolume = c[0];
            // Clearing the volume bits means the value checked at the end can only come from the
            // answer to the question.
            Canvas2.setFlags(3, 0);
            screen.showFirstScreen(true, false);
            assertEquals(-1, screen.state);

            // In state -1 the first key opens the sound question (menu 12, state 2), whose text is
            // strings[46].
            screen.sendToMenu(-2);
            MenuList question = screen.currentMenu;
            assertEquals(12, question.menuId);
            assertEquals("s46", ((MenuItem) question.items.elementAt(0)).data);
            assertEquals(2, screen.state);

            screen.sendToMenu(c[1]);
            assertEquals("volume after key " + c[1] + " with saved volume " + c[0], c[2], Canvas2.computeFlag(3));
            assertSame(main, screen.currentMenu);
            // Cleared so that each case starts from the same state as the first.
            screen.waitingForKey = false;
        }
    }

    @Test
    public void firstStartOffersTheLanguagesWhoseTextsArePresent() throws Exception {
        resource("text__en.txt", englishTexts());
        resource("text__xq.txt", texts("q"));
        // Only en and xq have text files, so xm is dropped and two languages remain.
        lang(new String[] {"en", "xm", "xq"});
        GMIDlet.allocateImages(2);

        assertTrue("more than one language at the first start", screen.loadLanguages());
        assertEquals(2, Canvas2.languageCount);
        assertEquals("en", Canvas2.languageCodes[0]);
        assertEquals("xq", Canvas2.languageCodes[1]);
        assertEquals(0, Canvas2.languageIndex);
        Canvas2.loadTextResource();
        MenuList main = screen.createMenu(4, null);

        // With more than one language, the first screen opens the language menu (3) instead of
        // waiting for a key.
        screen.showFirstScreen(false, true);
        MenuList languages = screen.currentMenu;
        assertEquals(3, languages.menuId);
        assertEquals(2, languages.items.size());
        // Picking the second language loads text__xq.txt into strings and the text tables, and
        // saves index 1 as byte 1 of the record.
        choose(26);
        assertEquals(1, Canvas2.languageIndex);
        assertEquals("q0", Canvas2.strings[0]);
        assertEquals("q3_1", GameScreen.getText(3, 1));
        assertEquals(1, record()[1]);
        assertEquals(-1, screen.state);

        // the next key asks about the sound, in the new language
        screen.sendToMenu(-5);
        assertEquals(12, screen.currentMenu.menuId);
        assertEquals("q46", ((MenuItem) screen.currentMenu.items.elementAt(0)).data);
        // The question's right command leads back to the main menu.
        assertSame(main, screen.currentMenu.rightCommand.data);
    }

    @Test
    public void languageOptionOnlyWithTwoLanguagesOutsideAGame() throws Exception {
        resource("text__xq.txt", texts("q"));
        loadEnglish();
        MenuList main = screen.createMenu(4, null);

        // one language: the options hold only the volume, and language actions do nothing
        lang(new String[] {"en", "xm"});
        screen.loadLanguages();
        assertEquals(1, Canvas2.languageCount);
        screen.setCurrentMenu(main);
        choose(7);
        assertEquals(1, screen.currentMenu.items.size());
        // A hand-built item with the language action 26 must leave the index at 0 while only one
        // language is known.
        MenuItem pick = new MenuItem(0, 12);
        pick.action = 26;
        screen.onMenuItem(pick, screen.currentMenu);
        assertEquals(0, Canvas2.languageIndex);

        // two languages, but a game is running: no language item either
        lang(new String[] {"en", "xq"});
        screen.loadLanguages();
        assertEquals(2, Canvas2.languageCount);
        // While a game runs, the options menu built for it holds only the volume item.
        Canvas2.game = engine;
        assertEquals(1, screen.createMenu(7, main).items.size());
        Canvas2.game = null;

        // outside a game: right on the language item loads the texts, back saves the choice
        screen.setCurrentMenu(main);
        choose(7);
        MenuList options = screen.currentMenu;
        assertEquals(2, options.items.size());
        // Moving down selects the language item (action 10); -4 switches to xq at once, and -7
        // saves the choice.
        screen.sendToMenu(-2);
        assertEquals(10, options.selectedItem.action);
        screen.sendToMenu(-4);
        assertEquals(1, Canvas2.languageIndex);
        assertEquals("q0", Canvas2.strings[0]);
        screen.sendToMenu(-7);
        assertSame(main, screen.currentMenu);
        assertEquals(1, record()[1]);

        // The saved language index is restored by loadSave.
        Canvas2.languageIndex = 0;
        screen.loadSave();
        assertEquals(1, Canvas2.languageIndex);
    }

    @Test
    public void unreadableSettingsKeepTheCurrentValues() throws Exception {
        // no store: fresh start, values kept
        Canvas2.settingsFlags = 6;
        Canvas2.languageIndex = 0;
        // Without a store, loadSave returns true and changes no setting.
        assertTrue(screen.loadSave());
        assertEquals(6, Canvas2.settingsFlags);
        assertEquals(0, Canvas2.languageIndex);

        // a store without record 1 is dropped
        RecordStore.openRecordStore("op", true).closeRecordStore();
        // An empty store is treated as unreadable: loadSave returns true and deletes the store.
        assertTrue(screen.loadSave());
        try {
            RecordStore.openRecordStore("op", false).closeRecordStore();
            fail("the unreadable store is kept");
        } catch (RecordStoreNotFoundException e) {
        }

        // a short record sets what it holds and keeps the rest
        RecordStore store = RecordStore.openRecordStore("op", true);
        store.addRecord(new byte[] {9}, 0, 1);
        store.closeRecordStore();
        Canvas2.languageIndex = 1;
        // A one-byte record sets the flags to 9 but has no language byte, so the index stays at 1;
        // false means a record was read.
        assertFalse(screen.loadSave());
        assertEquals(9, Canvas2.settingsFlags);
        assertEquals(1, Canvas2.languageIndex);

        // a language whose text file is missing falls back to language 0
        loadEnglish();
        // xm has no text file, so loading it falls back to index 0 and the English strings.
        Canvas2.languageCodes = new String[] {"en", "xm"};
        Canvas2.languageIndex = 1;
        Canvas2.loadTextResource();
        assertEquals(0, Canvas2.languageIndex);
        assertEquals("s0", Canvas2.strings[0]);
    }
}
