/*
 * Drives the team (crystal) and deck screens on the world map, and the deck screen that opens a
 * battle, using key presses on a campaign at level 5 whose player board is the field team. Each
 * map test opens stage 0, sometimes with option flag 8 and some cards or crystals. It then presses
 * keys and checks the board's counts, the slot bonuses, the text lines shown and which map screen
 * is active. The last test checks that a battle round cannot start from the deck screen while the
 * hand is empty.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The team/crystal screen (map mapScreen 1: updateTeamScreen, Board.toggleSlot,
 * describeSlot) and the deck screen (map mapScreen 2 and battle subState 2: updateDeckScreen).
 */
public class TeamDeckTest extends MidpTest {

    /**
     * The player's board; setup installs it as Engine.playerBoard, so the screens change it
     * directly.
     */
    Board team;

    @Before
    public void campaignMap() throws Exception {
        loadEnglish();
        GMIDlet.allocateImages(60);
        WorldMapTest.sprites(8);
        // card types 0..3: a hand card, a reserve card, an equipment card, a permanent card
        WorldMapTest.units(1, 2, 3, 0);
        resource("stMap", WorldMapTest.stMap(new short[] {2, 2, 2, 2, 2, 0}, new byte[0]));
        WorldMapTest.freshGame();
        GameScreen.campaignMode = true;
        GameScreen.stageCleared = true;
        // Level 5 reached and current; the deck screen is offered from level 5, as the second
        // test's message says.
        Canvas2.maxLevelIndex = 5;
        Canvas2.currentLevelIndex = 5;
        team = new Board();
        Engine.playerBoard = team;
    }

    /** Stage 0 as the loop opens it, then the first three frames. */
    void openMap() {
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.state = 0;
        engine.initStage();
        for (int i = 0; i < 3; i++) {
            engine.runFrame();
        }
    }

    int actionIndex() throws Exception {
        return (Integer) get(engine, "mapScreen");
    }

    String[] text() throws Exception {
        return (String[]) get(engine, "textLines");
    }

    @Test
    public void teamScreenMovesCrystalsBetweenTheQueueAndTheSlots() throws Exception {
        // Two crystals, 1 and 3, wait in the queue before the map opens.
        team.markSlot((byte) 1);
        team.markSlot((byte) 3);
        openMap();

        press(-7);
        assertEquals("right soft opens the team screen", 1, actionIndex());
        assertNull("slot 0 of member 0 is empty", text());

        // Fire on slot 0 of member 0 takes a crystal from the queue; the bonus of 10 matches
        // crystal 1.
        press(-5);
        assertEquals(1, team.queueSize);
        assertEquals(10, team.slotBonus(0, 0));
        assertArrayEquals(new String[] {"t2_15", "t2_0: +10"}, text());
        press(-5);
        assertEquals("toggled twice, the crystal is back in the queue", 2, team.queueSize);
        assertEquals(0, team.slotBonus(0, 0));
        assertNull(text());

        // Three rights from slot 0 leave the cursor on slot 2, the last one; the crystal placed
        // there gives +1.
        press(-4);
        press(-4);
        press(-4);
        press(-5);
        assertArrayEquals("the cursor stops at slot 2", new String[] {"t2_17", "t2_18: +1"}, text());
        // Down moves to member 1; the remaining queued crystal does not fit its slot 2, so the
        // queue keeps it.
        press(-2);
        press(-5);
        assertNull("no queued crystal fits slot 2 of member 1", text());
        assertEquals(1, team.queueSize);

        press(-7);
        assertEquals("without option 8 right soft goes back to the map", 0, actionIndex());
    }

    @Test
    public void deckScreenMovesCardsBetweenDeckHandReserveAndEquipment() throws Exception {
        // Option flag 8 makes right soft go on from the team screen to the deck screen.
        Canvas2.setFlags(8, 1);
        team.addCard((byte) 0, false);
        team.addCard((byte) 1, false);
        team.addCard((byte) 2, false);
        team.addCard((byte) 3, false);
        openMap();
        // Type 3 is the permanent kind, so it leaves the deck when the map opens, leaving three
        // deck cards.
        assertEquals("the permanent card left the deck", 1, team.permanent.size());

        press(-7);
        press(-7);
        assertEquals("with option 8 from level 5 the deck screen follows", 2, actionIndex());

        // Four downs reach row 3, the deck row.
        press(-2);
        press(-2);
        press(-2);
        press(-2);
        assertEquals("the deck row is the last", 3, engine.statusRow);
        // Three fires move the deck's cards into hand, reserve and equipment by kind; the fourth,
        // on an empty deck, changes nothing.
        press(-5);
        press(-5);
        press(-5);
        press(-5);
        assertEquals(1, team.handCount);
        assertEquals(0, team.hand[0].typeId);
        assertEquals(1, team.reserveCount);
        assertEquals(1, team.equippedCount);
        assertEquals("an empty deck row does nothing", 0, team.deckCount);

        // Up once is row 2 with the equipment card, then row 1, which is empty, then row 0, where
        // right selects the reserve card after the hand card.
        press(-1);
        press(-5);
        assertEquals("the equipment card goes back to the deck", 0, team.equippedCount);
        press(-1);
        press(-5);
        assertEquals("the empty row 1 takes no action", 1, team.deckCount);
        press(-1);
        press(-4);
        press(-5);
        assertEquals("the reserve card, second in row 0, goes back", 0, team.reserveCount);
        assertEquals(1, team.handCount);
        assertEquals(2, team.deckCount);

        press(-7);
        assertEquals("right soft goes back to the map", 0, actionIndex());
    }

    @Test
    public void theReserveTakesNoFifthCard() throws Exception {
        Canvas2.setFlags(8, 1);
        // All five card types are of the reserve kind (2).
        WorldMapTest.units(2, 2, 2, 2, 2);
        for (int type = 0; type < 5; type++) {
            team.addCard((byte) type, false);
        }
        openMap();
        press(-7);
        press(-7);
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        for (int i = 0; i < 5; i++) {
            press(-5);
        }
        // Four fires fill the reserve; the fifth finds it full.
        assertEquals(4, team.reserveCount);
        assertEquals("the fifth stays in the deck", 1, team.deckCount);
    }

    @Test
    public void battleDeckNeedsACardInHandToStartTheRound() throws Exception {
        Canvas2.setFlags(8, 1);
        // Outside campaign mode, in stage 2, with one enemy unit and a single type 0 card in the
        // deck.
        GameScreen.campaignMode = false;
        Engine.state = 2;
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.enemyGroup = new Board();
        Engine.enemyGroup.addUnit(new Unit(Actor.sprites[0]));
        team.addCard((byte) 0, false);
        // Entering subState 2 opens the deck screen with the deck row selected.
        engine.changeState(2);
        assertEquals(2, Engine.subState);
        assertEquals("the deck row is chosen", 3, engine.statusRow);
        for (int i = 0; i < 3; i++) {
            engine.runFrame();
        }

        // Right soft tries to start the round.
        press(-7);
        assertArrayEquals("an empty hand cannot start", new String[] {"t2_13"}, text());
        assertEquals(2, Engine.subState);
        // Fire first dismisses the warning, then moves the deck card into the hand.
        press(-5);
        assertNull(text());
        press(-5);
        assertEquals(1, team.handCount);
        press(-7);
        assertEquals("no unit of the player can act: the enemy's turn is waited for", 24, Engine.subState);
    }
}
