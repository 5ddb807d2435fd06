/*
 * Plays battles to their end through BattleBase and checks what follows: a win shows text "t3_8"
 * and a passed turn limit shows "t3_7", after which the campaign grants cards, offers a retry or
 * asks the continue question. Each test sets BattleBase's per-level fields, then startBattle loads
 * the level and runs it to a given subState. key presses a key for one frame and then releases it.
 * The retry and restart tests end or replace the session through the screen, then switch to the
 * new Canvas2.game and enter it again.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Battle end: win or loss, card rewards, retry (132, 133), continue question (34), restart (17, 27, 139). */
public class BattleEndTest extends BattleBase {

    /**
     * False while no text lines are set; otherwise looks for the id anywhere in the joined list.
     */
    private boolean shows(String text) {
        return engine.textLines != null && Arrays.asList(engine.textLines).toString().contains(text);
    }

    @Test
    public void killingTheLastEnemyWinsAndEndsTheSession() throws Exception {
        // A health of 10 equals the bolt's power of 10, so one cast kills the foe, and the foe's
        // own bolt is its only card.
        foeHealth = 10;
        foeCards = new byte[] {FOE_BOLT};
        startBattle();
        key(-5);                            // cast the bolt (10) at the enemy
        key(-5);
        key(-5);
        runUntil(25, 200);
        assertTrue(Engine.enemyGroup.hasNoUnits());
        assertTrue("won", shows("t3_8"));
        assertFalse(engine.screenDone);
        key(-5);                            // no rewards outside the campaign: the session ends
        assertTrue(engine.screenDone);
    }

    @Test
    public void theTurnLimitLosesAndTheCampaignOffersARetry() throws Exception {
        // With a limit of 0, the first new round already passes it.
        turnLimit = 0;
        foeState = 3;
        resume = true;
        startBattle();
        foe().mana = 1;                       // too little mana for its bolt: it holds
        key(-2);                            // wait
        key(-2);
        key(-5);
        runUntil(25, 200);                  // the first new round passes the limit
        assertTrue("lost", shows("t3_7"));
        assertTrue(engine.aborted);
        key(-5);
        assertTrue(engine.screenDone);

        // as the loop ends the session
        engine.unloadState();
        Canvas2.game = null;
        screen.onSessionEnd();
        assertEquals(132, screen.currentMenu.leftCommand.action);
        screen.sendToMenu(-5);              // retry (the question's left command)
        assertEquals(2, Engine.state);
        assertEquals(4, screen.loopState);
        // The retry builds a new game object, so the test follows Canvas2.game before entering the
        // level.
        engine = Canvas2.game;
        enter(5);
        // The retried level starts over, with full health and a turn count of 0.
        assertEquals(heroHealth, hero().health);
        assertEquals(0, get(engine, "turnCount"));
    }

    @Test
    public void aScriptedWinInTheCampaignGrantsTheLevelsCards() throws Exception {
        level = 1;
        resume = true;
        heroCards = new byte[] {SHIELD, BOLT};
        firstScript = 0;
        lives = 1;
        scripts = new short[][] {{1, 0, 9, 0, 1}};   // mark slot 1: the continue question
        startBattle(25);
        assertTrue("won", shows("t3_8"));
        int deck = Engine.playerBoard.deckCount;
        key(-5);
        assertEquals(32, Engine.subState);   // new card info
        // The level's two cards are appended, so SHIELD ends up second from the end of the deck.
        assertEquals(deck + 2, Engine.playerBoard.deckCount);
        assertEquals(SHIELD, Engine.playerBoard.getCards()[Engine.playerBoard.getCards().length - 2].typeId);
        key(-5);
        assertEquals(38, Engine.subState);
        assertTrue(engine.screenDone);
    }

    @Test
    public void theContinueQuestionAsksUntilTheRoundsAreDone() throws Exception {
        resume = true;
        firstScript = 0;
        // Two rounds are needed, so after the script counts one round the question is still asked.
        lives = 2;
        scripts = new short[][] {{1, 0, 9, 0, 1}};
        startBattle(34);
        assertEquals(1, engine.goalProgress);
        assertNotNull(engine.messageLines);
        key(-7);                            // right soft: take the win
        assertEquals(25, Engine.subState);
        assertTrue("won", shows("t3_8"));
    }

    @Test
    public void restartFromTheGameMenuSkipsTheUnitIntro() throws Exception {
        startBattle();
        // Loads a text table so the game menu and its confirm question have their strings.
        Bytes texts = new Bytes().strings(named("s", 80));
        for (int table = 0; table < 7; table++) {
            texts.strings(named("t" + table + "_", 30));
        }
        resource("text__en.txt", texts.bytes());
        Canvas2.loadTextResource();
        // Cleared first, so the check below shows that the restart itself sets it.
        Engine.skipIntro = false;
        MenuList gameMenu = screen.createMenu(9, null);
        for (int i = 0; i < gameMenu.items.size(); i++) {
            MenuItem item = (MenuItem) gameMenu.items.elementAt(i);
            if (item.action == 17) {
                screen.onMenuItem(item, gameMenu);  // restart
            }
        }
        MenuList confirm = screen.currentMenu;
        assertEquals(139, confirm.leftCommand.action);
        screen.onMenuItem(confirm.leftCommand, confirm);    // yes
        assertTrue(Engine.skipIntro);
        assertEquals(4, screen.loopState);
        assertNotSame(engine, Canvas2.game);
        engine = Canvas2.game;
        // initStage uses the flag: it skips the unit intro (35) and clears the flag again.
        engine.initStage();
        assertNotEquals("no unit intro", 35, Engine.subState);
        assertFalse(Engine.skipIntro);
    }
}
