import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Level scripts (Engine.startScript/runScript) and the tutorial (advanceStage, checkStageConditions). */
public class ScriptTest extends BattleBase {

    /**
     * Scripts 1 to 3 take this array so that script 4 sits at index 4.
     */
    private static final short[] EMPTY = {1, 0};

    @Test
    public void theLevelsFirstScriptSetsAnEnemyStateAndShowsText() throws Exception {
        resume = true;                      // the campaign keeps the level's script targets
        firstScript = 0;
        // one pass: opcode 2 (enemy type 10 -> state 3), opcode 1 (text 5 of table 4)
        scripts = new short[][] {{1, 0, 2, 0, 10, 3, 1, 0, 5, 0, -1, 4}};
        startBattle(1);                     // the first turn starts the script
        frame();
        assertEquals(3, foe().state);
        // A text shows as "#t", its table, "_" and its line.
        assertEquals("[#t4_5]", Arrays.toString(engine.textLines));
        key(-5);                            // confirm: the player's turn goes on
        assertEquals(5, Engine.subState);
        assertNull(engine.textLines);
        // After its one pass the script is no longer running.
        assertFalse("ran once", Engine.isScriptRunning(Engine.scripts[0]));
    }

    @Test
    public void aTitledTextDrawsNoCharPastItsEnd() {
        // '#' and the title char take two of the string's chars; the shared buffer holds more
        assertArrayEquals(drawnAfter("Xxxxxxxx", "#Ab"), drawnAfter("        ", "#Ab"));
        // an empty line holds no marker: the '#' left in the buffer is not read as one
        assertArrayEquals(drawnAfter("Xxxxxxxx", ""), drawnAfter("#Ab", ""));
    }

    /** The pixels of text drawn after another text went through TextRenderer's buffer. */
    static int[] drawnAfter(String before, String text) {
        // The first draw only fills the shared buffer; only the second image is compared.
        GMIDlet.graphics = Image.createImage(100, 20).getGraphics();
        TextRenderer.drawString(0, before, 0, 0, 20);
        Image image = Image.createImage(100, 20);
        GMIDlet.graphics = image.getGraphics();
        TextRenderer.drawString(0, text, 0, 0, 20);
        // 100 x 20 = 2000 pixels.
        int[] rgb = new int[100 * 20];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 20);
        return rgb;
    }

    @Test
    public void aTutorialStepAcceptsOnlyItsActionAndStartsTheNextScript() throws Exception {
        resume = true;
        firstScript = 0;
        scripts = new short[][] {
            {1, 0, 3, 0, 1, 2, 1, 0, 5, 0, -1, 4},   // tutorial on at step 2, then a text
            EMPTY, EMPTY, EMPTY,
            {1, 0, 1, 0, 6, 0, -1, 4}};             // step 4's text
        startBattle(1);
        frame();
        assertTrue(Engine.tutorialActive);
        key(-5);                            // confirming the text advances the tutorial
        assertEquals(3, Engine.tutorialStep);
        assertEquals(5, Engine.subState);

        key(-5);                            // step 3 wants "move": casting is refused
        assertEquals(5, Engine.subState);
        key(-2);
        key(-5);                            // move: the step is done and script 4 starts
        // 7 is the sub-state the player's move leads to.
        assertEquals(7, Engine.subState);
        assertEquals(4, Engine.tutorialStep);
        assertTrue(Engine.isScriptRunning(Engine.scripts[4]));
        frame();
        assertEquals("[#t4_6]", Arrays.toString(engine.textLines));
    }
}
