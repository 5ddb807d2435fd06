/*
 * Checks play menu 21, which the main menu opens through action 12, along with its confirmations:
 * menu 23 asks about overwriting a save and menu 24 comes before a new campaign. Every start that
 * succeeds is expected to create a game, set Engine.state to the stage, open loading menu 8 and
 * set loopState 4, with progress shown from 0; assertLoading checks all of this together. The
 * campaign starts change or keep the save and the level indices. The free, special, random-level
 * and puzzle starts have to leave the campaign progress unchanged, and demo mode refuses some of
 * these starts with a message instead.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The play menu (21) and its confirmations (23, 24) prepare a stage and open the loading screen. */
public class PlayMenuTest extends MidpTest {

    @Before
    public void noGameYet() throws Exception {
        // The level indices, pending data, finished flag and stage are static, so they are reset
        // to their no-game values before each test.
        Canvas2.currentLevelIndex = 0;
        Canvas2.maxLevelIndex = 0;
        GameScreen.pendingData = null;
        GameScreen.finished = false;
        Engine.state = -1;
        showMainMenu();
    }

    /** Main menu -> play (12) -> menu 21. */
    private MenuList playMenu() {
        // loopState 3 is the menu loop; without a game, action 12 from the main menu opens menu
        // 21.
        Canvas2.game = null;
        screen.loopState = 3;
        screen.setCurrentMenu(screen.mainMenu);
        choose(12);
        assertEquals(21, screen.currentMenu.menuId);
        return screen.currentMenu;
    }

    private void assertLoading(int stage) {
        assertEquals("stage", stage, Engine.state);
        assertNotNull("new game", Canvas2.game);
        assertEquals("loading menu", 8, screen.currentMenu.menuId);
        assertEquals("loop builds the stage", 4, screen.loopState);
        assertTrue(GameScreen.progressVisible);
        assertEquals(0, GameScreen.loadProgress);
    }

    /**
     * Reports whether any item in the menu carries the given action.
     */
    private static boolean offers(MenuList menu, int action) {
        for (Object o : menu.items) {
            if (((MenuItem) o).action == action) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newCampaignWithoutSaveStartsTheFirstStory() {
        playMenu();
        // With no save, the new campaign action skips the overwrite question.
        choose(102);
        assertEquals("no overwrite question without a save", 24, screen.currentMenu.menuId);
        // Action 126 starts stage 1 in campaign mode and records savedState 1.
        choose(126);
        assertLoading(1);
        assertTrue(GameScreen.campaignMode);
        assertEquals(1, screen.savedState);
        assertEquals(0, Canvas2.maxLevelIndex);
    }

    @Test
    public void overwriteQuestionOnlyWhenASaveExists() {
        // Flag 8 is set so the test can check that choosing a new campaign clears it.
        Canvas2.setFlags(8, 1);
        MenuList play = playMenu();
        // Continue (103) is offered only when a save exists.
        assertFalse("continue needs a save", offers(play, 103));
        choose(102);
        assertEquals(24, screen.currentMenu.menuId);
        assertEquals("flag 8 cleared", 0, Canvas2.computeFlag(8));

        // Setting currentData and savedData makes a save exist, so the overwrite question appears.
        GameScreen.currentData = new byte[] {1};
        GameScreen.savedData = new byte[] {2};
        Canvas2.maxLevelIndex = 4;
        Canvas2.currentLevelIndex = 4;
        play = playMenu();
        assertTrue(offers(play, 103));
        choose(102);
        assertEquals("overwrite question", 23, screen.currentMenu.menuId);
        // Saying no (-7) goes back to the play menu and keeps the save.
        screen.sendToMenu(-7);
        assertSame("no keeps the save", play, screen.currentMenu);
        assertNotNull(GameScreen.currentData);

        choose(102);
        // Saying yes (-6) opens menu 24 but starts nothing yet.
        screen.sendToMenu(-6);
        assertEquals("yes (128) goes on to menu 24", 24, screen.currentMenu.menuId);
        assertNull("nothing started yet", Canvas2.game);
        // Action 137 sets flag 8, drops both save buffers, resets the level indices and starts
        // stage 1.
        choose(137);
        assertLoading(1);
        assertEquals("137 sets flag 8", 1, Canvas2.computeFlag(8));
        assertTrue(GameScreen.campaignMode);
        assertNull("old save dropped", GameScreen.currentData);
        assertNull(GameScreen.savedData);
        assertEquals(0, Canvas2.maxLevelIndex);
        assertEquals(0, Canvas2.currentLevelIndex);
    }

    @Test
    public void continueReturnsToTheSavedStageAndLevel() {
        GameScreen.currentData = new byte[] {1};
        // Continue starts the stage in savedState and sets the current level to the highest one
        // reached, 3 here.
        screen.savedState = 2;
        Canvas2.maxLevelIndex = 3;
        playMenu();
        choose(103);
        assertLoading(2);
        assertTrue(GameScreen.campaignMode);
        assertEquals(3, Canvas2.currentLevelIndex);
        assertEquals(3, Canvas2.maxLevelIndex);
        assertNotNull("save kept", GameScreen.currentData);
    }

    @Test
    public void freeMapSpecialStartDirectBattleAndPuzzleLeaveTheCampaignAlone() {
        GameScreen.campaignMode = true;
        Canvas2.maxLevelIndex = 4;
        screen.savedState = 1;

        playMenu();
        // Action 104 starts stage 0 outside the campaign, with freeMode off.
        choose(104);
        assertLoading(0);
        assertFalse(GameScreen.campaignMode);
        assertFalse(Engine.freeMode);

        playMenu();
        // Action 138 starts stage 0 with freeMode on.
        choose(138);
        assertLoading(0);
        assertTrue("special start", Engine.freeMode);
        Engine.freeMode = false;

        playMenu();
        // Action 135 starts stage 2 on a random level in the range 0 to 3, which is below the
        // highest reached level of 4.
        choose(135);
        assertLoading(2);
        assertTrue("random level below the reached one", Canvas2.currentLevelIndex >= 0 && Canvas2.currentLevelIndex < 4);

        playMenu();
        // Action 134 starts stage 4.
        choose(134);
        assertLoading(4);
        assertFalse(GameScreen.campaignMode);

        // None of these four starts changes maxLevelIndex or savedState.
        assertEquals("campaign progress untouched", 4, Canvas2.maxLevelIndex);
        assertEquals(1, screen.savedState);
    }

    @Test
    public void demoOffersOnlyTheFirstLevels() {
        Canvas2.demoMode = true;

        playMenu();
        choose(134);
        assertDemoMenu();

        playMenu();
        choose(138);
        assertDemoMenu();
        assertFalse(Engine.freeMode);

        GameScreen.currentData = new byte[] {1};
        screen.savedState = 2;
        Canvas2.maxLevelIndex = 3;
        playMenu();
        choose(103);
        assertDemoMenu();

        // In the demo, continue is refused at level 3 but allowed at level 2.
        Canvas2.maxLevelIndex = 2;
        playMenu();
        choose(103);
        assertLoading(2);
    }

    /**
     * A refused start creates no game, stays out of the loading menu and loop 4, and shows a
     * message whose right command leads to the main menu.
     */
    private void assertDemoMenu() {
        assertNull("no game in the demo", Canvas2.game);
        assertNotEquals(8, screen.currentMenu.menuId);
        assertNotEquals(4, screen.loopState);
        assertSame("demo message leads back to the main menu", screen.mainMenu, screen.currentMenu.rightCommand.data);
    }
}
