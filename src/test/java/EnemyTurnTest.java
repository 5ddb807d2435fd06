import static org.junit.Assert.*;

import org.junit.Test;

/** Battle, enemy's turn: the AI, new rounds, counter-spells. */
public class EnemyTurnTest extends BattleBase {

    /** The hero waits; the enemy takes its turn (17, 18) and the player's turn comes back. */
    private void heroWaits() {
        key(-2);                            // action 2: wait
        key(-2);
        // Fire confirms the chosen action, which ends the hero's turn and hands the round to the
        // enemy.
        key(-5);
    }

    @Test
    public void enemyWalksTowardTheNearestHero() throws Exception {
        // Ten tiles away, out of reach in one turn, so one move of three tiles leaves 10 - 3 = 7.
        foeY = HERO_Y + 10;
        foeState = 4;                       // behaviour: close in on the nearest hero
        startBattle();
        foe().mana = 1;                       // too little mana for its bolt: it only walks
        // Fixed rolls make the enemy's random choices repeat from run to run.
        rolls(0);
        heroWaits();
        runUntil(18, 60);
        // By subState 18 the enemy is the unit being animated.
        assertSame(foe(), Engine.enemySprite);
        runUntil(19, 200);                  // both sides done: the "turn" banner
        // three tiles (its movement) closer, on its own turn only
        assertEquals(7, Unit.distance(foe().gridX, foe().gridY, HERO_X, HERO_Y));
        // The hero only waited, so it stays on its start tile.
        assertEquals(HERO_X, hero().gridX);
        assertEquals(HERO_Y, hero().gridY);
    }

    @Test
    public void enemyPicksItsStrongestAffordableCardAndCastsIt() throws Exception {
        foeY = HERO_Y + 10;
        foeState = 4;
        startBattle();
        rolls(0);                           // the 70 % branch: the strongest usable card
        heroWaits();
        runUntil(16, 200);                  // cast at the hero: the counter-spell dialog
        // The chosen card stays in currentMove while the hero is asked for a counter.
        assertSame(UnitInfo.getUnit(FOE_BOLT), foe().currentMove);
        assertSame(hero(), Board.counterUnit);
    }

    @Test
    public void aNewRoundRestoresEveryUnitAndCountsTheTurn() throws Exception {
        foeState = 3;                       // behaviour: hold
        startBattle();
        foe().mana = 1;                       // too little mana for its bolt
        heroWaits();
        runUntil(19, 200);
        // One round with both sides done counts as one turn.
        assertEquals(1, get(engine, "turnCount"));
        key(-5);                            // any key ends the banner: the player's turn again
        runUntil(5, 60);
        assertTrue(hero().hasActionsLeft());
        assertTrue(hero().canMove());
        // The new round gives focus back to the hero, not to the enemy.
        assertSame(hero(), engine.focus);
    }

    @Test
    public void enemyCounterSpellStrikesTheAttackerWithHalfItsValue() throws Exception {
        startBattle();
        rolls(0);                           // the enemy's 50 % counter roll succeeds
        key(-5);                            // cast the bolt (power 10) at the enemy
        key(-5);
        key(-5);
        assertEquals(14, Engine.subState);
        runUntil(5, 300);                   // the hero may still move
        assertEquals("foe untouched", 20, foe().health);
        assertEquals("foe paid its counter", 30 - 5, foe().mana);
        // The start values are health 40 and mana 30; half of the bolt's power 10 comes back as 5
        // damage.
        assertEquals("hero hit back with half", 40 - 5, hero().health);
        assertEquals("hero paid the bolt", 30 - 10, hero().mana);
    }

    @Test
    public void playerChoosesACounterSpellAgainstTheEnemysCard() throws Exception {
        startBattle();
        rolls(99);                          // the enemy does not step aside before casting
        // Set directly, because this test leaves out the enemy's own card choice.
        foe().currentMove = UnitInfo.getUnit(FOE_BOLT);   // as pickCard leaves it
        heroWaits();
        runUntil(16, 200);                  // the counter-spell dialog
        assertSame(hero(), Board.counterUnit);
        assertSame(UnitInfo.getUnit(SHIELD), Board.counterCards[0]);
        key(-5);                            // the shield (first entry)
        assertEquals(18, Engine.subState);
        runUntil(19, 300);
        assertEquals("hero untouched", 40, hero().health);
        assertEquals("hero paid the shield", 30 - 5, hero().mana);
        // The shield sends half of the foe's bolt value 12 back at the caster: 20 - 6.
        assertEquals("foe hit back with half of 12", 20 - 6, foe().health);
        assertEquals("foe paid its bolt", 30 - 10, foe().mana);
    }
}
