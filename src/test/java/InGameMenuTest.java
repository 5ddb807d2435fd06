/*
 * Exercises the in-game menu of a running puzzle through the real GameScreen. Each test starts a
 * puzzle from the main menu and opens menu 9 by doing what the loop does with key -6
 * (openInGameMenu). It then picks items with choose and checks the screen state, the loop state
 * and the engine's private paused flag, read by reflection. Quitting is followed through to its
 * effects: the game unloaded, the image slot dropped and the settings written to record store
 * "op".
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu (key -6, menu 9): pause, resume (16), quit to the main menu (5, 6). */
public class InGameMenuTest extends MidpTest {

    @Before
    public void puzzleRunning() throws Exception {
        Engine.inGame = true;
        GMIDlet.allocateImages(60);
        // the start-up load's sprite tables (from /fr), here without sprites
        Actor.initFrames(0);
        Actor.initSprites(0);
        // Deleting the store first means the quit test's read of "op" can only see what quitting
        // wrote; a missing store throws, and that is ignored.
        try {
            RecordStore.deleteRecordStore("op");
        } catch (Exception none) {
        }
        showMainMenu();
        startPuzzle();
        assertEquals(1, screen.state);
    }

    /** What Canvas2.run does in loopState 5 when it finds key -6 pending (or comes back from a hide). */
    private void openInGameMenu(boolean resumed) {
        // On the key path, keyPressed must have left -6 pending; a resume after a hide arrives
        // with no key.
        assertTrue(resumed || screen.pendingKey == -6);
        // Clears the key so the loop does not act on it a second time, then puts the loop in its
        // menu state 3, pauses the game and shows menu 9 with no parent.
        screen.pendingKey = 0;
        screen.loopState = 3;
        Canvas2.game.pause();
        screen.setCurrentMenu(screen.createMenu(9, null));
        if (!resumed) {
            EventSink.stop();
        }
    }

    private boolean paused() throws Exception {
        // MidpTest.get returns the private boolean field boxed, hence the cast.
        return (Boolean) get(Canvas2.game, "paused");
    }

    @Test
    public void pauseResumeAndQuitToTheMainMenu() throws Exception {
        Engine game = Canvas2.game;
        // keyPressed only records -6 in pendingKey; the menu appears once openInGameMenu has done
        // the loop's part.
        screen.keyPressed(-6);
        assertEquals("menu key held for the loop", -6, screen.pendingKey);
        openInGameMenu(false);
        assertEquals(9, screen.currentMenu.menuId);
        assertEquals(2, screen.state);
        assertTrue(paused());

        // Resume (16) sets state 1 and loop state 5 and keeps the same Engine instance, so the
        // game is not rebuilt.
        choose(16);
        assertEquals("back in the game", 1, screen.state);
        assertEquals(5, screen.loopState);
        assertFalse(paused());
        assertSame(game, Canvas2.game);

        screen.keyPressed(-6);
        openInGameMenu(false);
        // Quit (5) asks the quit question (menu 6); key -6 answers yes here, while -7 in the next
        // test answers no.
        choose(5);
        assertEquals("quit question", 6, screen.currentMenu.menuId);
        screen.sendToMenu(-6);
        assertSame(screen.mainMenu, screen.currentMenu);
        assertNull("game unloaded", Canvas2.game);
        assertFalse(Engine.inGame);
        assertNull("puzzle image dropped", GMIDlet.images[7]);
        // Opening with false throws if the store is missing, so this also proves that quitting
        // wrote it; the first byte of record 1 holds the settings flags.
        RecordStore store = RecordStore.openRecordStore("op", false);
        assertEquals("settings saved", Canvas2.settingsFlags, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void noToQuitReturnsToTheInGameMenuAndTheGameKeepsRunning() throws Exception {
        Engine game = Canvas2.game;
        screen.keyPressed(-6);
        openInGameMenu(false);
        MenuList inGame = screen.currentMenu;
        choose(5);
        screen.sendToMenu(-7);
        assertSame(inGame, screen.currentMenu);
        assertSame(game, Canvas2.game);
        choose(16);
        assertFalse(paused());
        assertEquals(1, screen.state);
    }

    @Test
    public void restartIsOfferedOnlyInBattle() {
        // Menu 9 is built twice, first under the puzzle's Engine.state and then under state 2, so
        // only state 2 adds restart (17).
        MenuList puzzle = screen.createMenu(9, null);
        Engine.state = 2;
        MenuList battle = screen.createMenu(9, null);
        assertFalse(offers(puzzle, 17));
        assertTrue(offers(battle, 17));
        // The other four actions appear in both menus.
        for (int action : new int[] {16, 7, 13, 5}) {
            assertTrue(offers(puzzle, action) && offers(battle, action));
        }
    }

    @Test
    public void menuKeyGoesToTheGameOnItsQuestionsAndHidingPauses() throws Exception {
        // With subState 31, the menu key is not held; the change in inputFlags shows that the key
        // reached the engine instead.
        int before = (Integer) get(Canvas2.game, "inputFlags");
        Engine.subState = 31;
        screen.keyPressed(-6);
        assertEquals("not held for the menu", 0, screen.pendingKey);
        assertNotEquals("given to the game", before, get(Canvas2.game, "inputFlags"));
        // 29 is the puzzle sub-state that a build leaves, so the hide checks below run on the
        // puzzle again.
        Engine.subState = 29;

        // hideNotify pauses at once; after showNotify, resumeAfterHide answers true once and false
        // afterwards, so the loop opens the menu only once per hide.
        screen.hideNotify();
        assertTrue("hidden game is paused", paused());
        screen.showNotify();
        assertTrue("the loop learns of the hide once", screen.resumeAfterHide());
        assertFalse(screen.resumeAfterHide());
        openInGameMenu(true);
        assertEquals(9, screen.currentMenu.menuId);
        choose(16);
        assertFalse(paused());
    }

    /**
     * Linear scan for the first item with this action; a menu with no items gives false.
     */
    private static boolean offers(MenuList menu, int action) {
        for (Object o : menu.items) {
            if (((MenuItem) o).action == action) {
                return true;
            }
        }
        return false;
    }
}
