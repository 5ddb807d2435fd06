/*
 * Tests the loading screen (menu 8) and its progress bar. buildStage does the loop's step 4:
 * initStage adds progress in fixed steps until the bar fills and hides, and the game takes the
 * screen only on its later frames. Other tests call addProgress directly to check when steps count
 * and the clamp at 100. They also paint the bar into an image to check how much of its width is
 * filled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The loading screen (menu 8) and its progress bar while the loop builds a stage (loopState 4). */
public class LoadingScreenTest extends MidpTest {

    @Before
    public void mainMenuShown() throws Exception {
        Canvas2.currentLevelIndex = 0;
        Engine.state = -1;
        GMIDlet.allocateImages(60);
        showMainMenu();
    }

    /** What Canvas2.run does in loopState 4. */
    private void buildStage() {
        // Clearing the key and moving to loopState 5 hands control to the built game.
        Canvas2.game.initStage();
        screen.pendingKey = 0;
        screen.loopState = 5;
    }

    @Test
    public void puzzleIsBuiltBehindTheLoadingScreen() throws Exception {
        // Play, then the puzzle alone: the loading menu shows, the loop is set to build (4), and
        // the bar is visible and empty.
        choose(12);
        choose(134);
        assertEquals(8, screen.currentMenu.menuId);
        assertEquals(4, screen.loopState);
        assertTrue(GameScreen.progressVisible);
        assertEquals(0, GameScreen.loadProgress);

        buildStage();
        // Five steps of 20 reach exactly 100, and reaching 100 hides the bar.
        assertEquals("five steps of 20", 100, GameScreen.loadProgress);
        assertFalse("bar hidden once built", GameScreen.progressVisible);
        assertEquals("puzzle sub-state", 29, Engine.subState);
        // A sorted copy, so the check ignores the shuffle order: fifteen tiles 0..14 and one
        // blank, -1.
        short[] tiles = ((short[]) get(Canvas2.game, "tiles")).clone();
        java.util.Arrays.sort(tiles);
        assertArrayEquals("a shuffled 15-puzzle with one blank",
                new short[] {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, tiles);

        // the loading menu stays until the game's second frame takes the screen
        assertEquals(2, screen.state);
        // runFrame returns false, so the game keeps running; state becomes 1 only after these
        // frames.
        for (int frame = 0; frame < 3; frame++) {
            assertFalse(Canvas2.game.runFrame());
        }
        assertEquals("game on screen", 1, screen.state);
    }

    @Test
    public void progressCountsOnlyWhileLoadingAndStopsAtFull() {
        // Bar hidden and loopState not 4, so addProgress ignores the step.
        GameScreen.progressVisible = false;
        GameScreen.loadProgress = 0;
        screen.addProgress(30);
        assertEquals("hidden bar outside loading ignores steps", 0, GameScreen.loadProgress);

        // resetProgress shows the bar at 0: 30 + 30 = 60 keeps it shown, + 40 = 100 hides it, and
        // later steps stay at 100.
        GameScreen.resetProgress();
        screen.addProgress(30);
        screen.addProgress(30);
        assertEquals(60, GameScreen.loadProgress);
        assertTrue(GameScreen.progressVisible);
        screen.addProgress(40);
        assertEquals(100, GameScreen.loadProgress);
        assertFalse("full bar hides", GameScreen.progressVisible);
        screen.addProgress(10);
        assertEquals(100, GameScreen.loadProgress);

        GameScreen.resetProgress();
        // 90 + 25 = 115 is clamped to 100, which also hides the bar.
        screen.addProgress(90);
        screen.addProgress(25);
        assertEquals("clamped", 100, GameScreen.loadProgress);
        assertFalse(GameScreen.progressVisible);

        GameScreen.loadProgress = 0;
        // In loopState 4, steps count even with the bar hidden.
        screen.loopState = 4;
        screen.addProgress(25);
        assertEquals("the stage loop counts a hidden bar", 25, GameScreen.loadProgress);
    }

    @Test
    public void barIsFilledInProportionToProgress() {
        int w = Canvas2.screenWidth;
        int h = Canvas2.screenHeight;
        Image target = Image.createImage(w, h);
        GMIDlet.graphics = target.getGraphics();
        GMIDlet.images[15] = solid(98, 20, 0xFFFFFF);
        GMIDlet.images[16] = solid(80, 4, 0xFF0000);
        // The 98-pixel frame is centred and its fill starts 11 pixels in; on a 240-wide screen,
        // left = (240 - 98) / 2 + 11 = 82. The row is 8 pixels below the frame's top at h - 20 - h
        // / 2.
        int left = (w - 98) / 2 + 11;
        int row = h - 20 - h / 2 + 8;

        screen.setCurrentMenu(screen.createMenu(8, null));
        // 50 % of the 80-pixel fill is 40 pixels, so offsets 0..39 are red and offset 40 is still
        // the frame's white.
        GameScreen.loadProgress = 50;
        screen.afterMenuPaint();
        assertEquals("filled part", 0xFF0000, pixel(target, left + 39, row));
        assertEquals("empty part", 0xFFFFFF, pixel(target, left + 40, row));

        // another menu shows the bar only while it is visible
        Image other = Image.createImage(w, h);
        GMIDlet.graphics = other.getGraphics();
        // On another menu, the bar is drawn only while progressVisible is set.
        screen.setCurrentMenu(screen.mainMenu);
        GameScreen.progressVisible = false;
        screen.afterMenuPaint();
        assertEquals("no bar", 0xFFFFFF, pixel(other, left, row));
        GameScreen.progressVisible = true;
        GameScreen.loadProgress = 100;
        screen.afterMenuPaint();
        // At 100, the last fill pixel, offset 79, is red.
        assertEquals("full bar", 0xFF0000, pixel(other, left + 79, row));
    }

    @Test
    public void shopStageHidesTheBarBeforeItIsFull() {
        // State 3 builds the shop on the test's own engine: three steps of 25 leave 75, yet the
        // bar is hidden and the shop text t2_12 comes first.
        Engine.state = 3;
        Canvas2.game = engine;
        GameScreen.resetProgress();
        screen.loopState = 4;
        buildStage();
        assertEquals("three steps of 25", 75, GameScreen.loadProgress);
        assertFalse(GameScreen.progressVisible);
        assertEquals("shop sub-state", 28, Engine.subState);
        assertEquals("#t2_12", engine.textLines[0]);
    }

    /**
     * A one-colour image used as the bar's frame or fill, so each pixel shows which image was
     * drawn there.
     */
    private static Image solid(int w, int h, int rgb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
