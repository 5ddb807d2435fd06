import static org.junit.Assert.*;

import org.junit.Test;

/** Balance-bar minigame (subState 30) and its "again?" question (31). */
public class BalanceBarTest extends BattleBase {

    /** A timed campaign level whose first script starts the balance bar (opcode 11, then script 1). */
    private void startBar() throws Exception {
        resume = true;
        timed = true;
        firstScript = 0;
        lives = 1;
        // Script 0 runs opcode 11 with script 1 as the bar's script; script 1 is the one that sets
        // the foe's state to 3.
        scripts = new short[][] {{1, 0, 11, 0, 1, 0}, {1, 0, 2, 0, 10, 3}};
        startBattle(1);
        frame();                            // opcode 11: the bar and its message
        assertEquals(30, get(engine, "nextState"));
        key(-5);
        assertEquals(30, Engine.subState);
    }

    private int marker() throws Exception {
        // markerPos carries 6 fraction bits: 64 units per pixel.
        return ((Integer) get(engine, "markerPos")) >> 6;
    }

    @Test
    public void holdingTheMarkerOnTargetRunsTheBarsScript() throws Exception {
        startBar();
        for (int i = 0; i < 100 && Engine.subState == 30; i++) {
            // push back toward the centre whenever the marker heads away from it
            int speed = (Integer) get(engine, "markerSpeed");
            // Left of centre and not already moving right, press -4; right of it and not moving
            // left, press -3.
            int steer = marker() < Engine.viewCenterX ? (speed <= 0 ? -4 : 0) : (speed >= 0 ? -3 : 0);
            engine.pressKey(steer);
            frame();
            engine.releaseKey(steer);
        }
        assertEquals(30, Engine.subState);
        // 33 pixels either side of the centre count as on target, as the drifting test also uses.
        assertTrue(Math.abs(marker() - Engine.viewCenterX) <= 33);
        runUntil(5, 30);                    // the console's end starts script 1, back to the turn
        frame();
        assertEquals("the bar's script ran", 3, foe().state);
        assertEquals(0, engine.goalProgress);
    }

    @Test
    public void driftingOffTargetAsksAgainThenRetriesOrEnds() throws Exception {
        startBar();
        runUntil(31, 100);                  // no input: the marker drifts off the track
        assertTrue(Math.abs(marker() - Engine.viewCenterX) > 33);
        assertNotNull(engine.messageLines);

        key(-6);                            // left soft: again, at the cost of a turn
        // A retry uses up a turn.
        assertEquals(1, get(engine, "turnCount"));
        assertEquals(30, get(engine, "nextState"));
        key(-5);
        assertEquals(30, Engine.subState);
        // The retried bar starts with its marker back at the centre.
        assertEquals(Engine.viewCenterX, marker());

        runUntil(31, 100);
        key(-7);                            // right soft: count the round; one round wins
        assertEquals(1, engine.goalProgress);
        assertTrue("the bar's script", Engine.isScriptRunning(Engine.scripts[1]));
        assertEquals(25, Engine.subState);
    }
}
