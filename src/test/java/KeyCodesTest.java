/*
 * Types the '#NN*' key codes one character at a time into GameScreen.keyPressed and checks what
 * each does: toggling debugging, deleting the save and ending, stepping through languages, opening
 * all levels and solving the puzzle. Each test starts on the main menu with tileFlags cleared.
 * Codes that need a game or a map therefore have nothing to act on unless a test builds one first.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The '#NN*' key codes, typed through GameScreen.keyPressed. */
public class KeyCodesTest extends MidpTest {

    @Before
    public void menusShown() throws Exception {
        // Cleared so that no tile flags left by another test reach the codes typed here.
        Engine.tileFlags = null;
        showMainMenu();
    }

    private void type(String keys) {
        // Each char is passed as its own key code, so '#' and '*' arrive as their character
        // values.
        for (char c : keys.toCharArray()) {
            screen.keyPressed(c);
        }
    }

    @Test
    public void code60TogglesDebugging() {
        type("#60*");
        assertTrue(Canvas2.debugEnabled);
        // The '*' that ends a code is still left pending, so the menu loop sees it as usual.
        assertEquals("the keys still reach the menu loop", '*', screen.pendingKey);
        type("#60*");
        assertFalse(Canvas2.debugEnabled);
    }

    @Test
    public void codeIsThreeKeysAfterTheHash() {
        // Digits without a leading '#' do nothing. The unknown "#12*" is ended by its '*', so the
        // following "60*" has no '#'. In "#6#0*" the second '#' is one of the three keys, so the
        // code is "6#0" and nothing fires.
        type("60*");
        assertFalse("no '#'", Canvas2.debugEnabled);
        type("#12*");
        assertFalse(Canvas2.debugEnabled);
        type("60*");
        assertFalse("'*' ended the unknown code", Canvas2.debugEnabled);
        type("#6#0*");
        assertFalse("a '#' inside counts as a key", Canvas2.debugEnabled);
        type("#60*");
        assertTrue(Canvas2.debugEnabled);
    }

    @Test
    public void code57DeletesTheSaveAndEndsTheApplication() throws Exception {
        // Saving and then opening proves the store exists before the code runs.
        screen.saveGame();
        RecordStore.openRecordStore("op", false).closeRecordStore();
        type("#57*");
        try {
            RecordStore.openRecordStore("op", false);
            fail("record store \"op\" still there");
        } catch (javax.microedition.rms.RecordStoreNotFoundException expected) {
        }
        // Loop state -1 makes run end the application, which destroyed confirms through the
        // MIDlet's private flag.
        assertEquals(-1, screen.loopState);
        screen.run();
        assertTrue(destroyed(midlet));
    }

    @Test
    public void code64StepsThroughTheLanguages() throws Exception {
        // The German file has section 0 named d0.. and seven tables dt<table>_<index>, laid out
        // like englishTexts but without the help sections.
        Bytes german = new Bytes().strings(named("d", 60));
        for (int table = 0; table < 7; table++) {
            german.strings(named("dt" + table + "_", 30));
        }
        resource("text__de.txt", german.bytes());
        Canvas2.languageCodes = new String[] {"en", "de"};
        Canvas2.languageCount = 2;

        // With two languages, the code moves index 0 to 1 and reloads the texts; a second press
        // wraps back to 0, and the English strings return.
        type("#64*");
        assertEquals(1, Canvas2.languageIndex);
        assertEquals("d0", Canvas2.strings[0]);
        assertEquals("dt4_9", GameScreen.getText(4, 9));
        type("#64*");
        assertEquals("wraps to the first", 0, Canvas2.languageIndex);
        assertEquals("s0", Canvas2.strings[0]);
    }

    @Test
    public void codesForAGameDoNothingWithoutOne() {
        // None of these codes has a game to act on: each one leaves '*' pending, and
        // tutorialActive keeps its value.
        Engine.tutorialActive = true;
        for (String code : new String[] {"55", "56", "58", "59", "62", "65"}) {
            type("#" + code + "*");
            assertEquals(code, '*', screen.pendingKey);
        }
        assertTrue("#55*/#56* leave the demo flag", Engine.tutorialActive);
        assertFalse(Canvas2.debugEnabled);
        // #63* is the exception and toggles textViewerMode with no game.
        type("#63*");
        assertTrue("auto text toggles even without a game", Canvas2.textViewerMode);
    }

    @Test
    public void code61OpensTheMapAndCode62SolvesThePuzzle() throws Exception {
        // #61* rewrites the flags 7 to 2 and 5 to 0 while keeping 0x42, and it sets maxLevelIndex
        // to levelCount - 1, here 6 - 1 = 5.
        Engine.tileFlags = new short[] {7, 5, 0x42};
        GameScreen.levelCount = 6;
        Canvas2.maxLevelIndex = 1;
        type("#61*");
        assertArrayEquals(new short[] {2, 0, 0x42}, Engine.tileFlags);
        assertEquals("all levels open", 5, Canvas2.maxLevelIndex);

        GMIDlet.allocateImages(60);
        startPuzzle();
        assertEquals("puzzle on screen", 1, screen.state);
        // #62* lays out the tiles in order with the blank (-1) last, marks the game won and shows
        // text t3_8; in a game the keys go to the engine, so pendingKey stays 0.
        type("#62*");
        assertArrayEquals(new short[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, -1},
                (short[]) get(Canvas2.game, "tiles"));
        assertTrue("solved", (Boolean) get(Canvas2.game, "won"));
        assertEquals("#t3_8", Canvas2.game.textLines[0]);
        assertEquals("keys went to the game", 0, screen.pendingKey);
    }
}
