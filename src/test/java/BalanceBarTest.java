import static org.junit.Assert.*;

import org.junit.Test;

/** Balance-bar minigame (state2 30) and its "again?" question (31). */
public class BalanceBarTest extends BattleBase {

    /** A timed campaign level whose first script starts the balance bar (opcode 11, then script 1). */
    private void startBar() throws Exception {
        resume = true;
        timed = true;
        firstScript = 0;
        lives = 1;
        scripts = new short[][] {{1, 0, 11, 0, 1, 0}, {1, 0, 2, 0, 10, 3}};
        startBattle(1);
        frame();                            // opcode 11: the bar and its message
        assertEquals(30, get(engine, "nextState"));
        key(-5);
        assertEquals(30, Engine.state2);
    }

    private int marker() throws Exception {
        return ((Integer) get(engine, "delayA")) >> 6;
    }

    @Test
    public void holdingTheMarkerOnTargetRunsTheBarsScript() throws Exception {
        startBar();
        for (int i = 0; i < 100 && Engine.state2 == 30; i++) {
            // push back toward the centre whenever the marker heads away from it
            int speed = (Integer) get(engine, "delayB");
            int steer = marker() < Engine.cameraX2 ? (speed <= 0 ? -4 : 0) : (speed >= 0 ? -3 : 0);
            engine.pressKey(steer);
            frame();
            engine.releaseKey(steer);
        }
        assertEquals(30, Engine.state2);
        assertTrue(Math.abs(marker() - Engine.cameraX2) <= 33);
        runUntil(5, 30);                    // the console's end starts script 1, back to the turn
        frame();
        assertEquals("the bar's script ran", 3, foe().state);
        assertEquals(0, engine.count);
    }

    @Test
    public void driftingOffTargetAsksAgainThenRetriesOrEnds() throws Exception {
        startBar();
        runUntil(31, 100);                  // no input: the marker drifts off the track
        assertTrue(Math.abs(marker() - Engine.cameraX2) > 33);
        assertNotNull(engine.menuItems);

        key(-6);                            // left soft: again, at the cost of a turn
        assertEquals(1, get(engine, "scrollLimit"));
        assertEquals(30, get(engine, "nextState"));
        key(-5);
        assertEquals(30, Engine.state2);
        assertEquals(Engine.cameraX2, marker());

        runUntil(31, 100);
        key(-7);                            // right soft: count the round; one round wins
        assertEquals(1, engine.count);
        assertTrue("the bar's script", Engine.hasScript(Engine.rowData[1]));
        assertEquals(25, Engine.state2);
    }
}
