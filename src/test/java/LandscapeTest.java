/*
 * Covers the landscape warning. sizeChanged with a height of exactly 240 sets landscapeWarning and
 * wraps the warning text into warningLines. paint then draws the warning on black instead of the
 * game, and the menu loop leaves a pending key alone until the warning clears. Frames are painted
 * into off-screen images and read back pixel by pixel.
 */
import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A screen 240 pixels high (the slide opened) shows the landscape warning instead of the game. */
public class LandscapeTest extends MidpTest {

    /** One frame, as requestRepaint lets paint draw it. */
    void paint(Image frame) throws Exception {
        // paint draws nothing while paintBlocked is set, so it is cleared before each call.
        setStatic(Canvas2.class, "paintBlocked", false);
        screen.paint(frame.getGraphics());
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /**
     * True if any pixel is pure white, ignoring alpha; taken as a sign that the warning text was
     * drawn.
     */
    static boolean hasWhite(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int c : rgb) {
            if ((c & 0xffffff) == 0xffffff) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void landscapeWarningReplacesTheScreenUntilTheSlideCloses() throws Exception {
        loadEnglish();
        Image frame = Image.createImage(Canvas2.screenWidth, Canvas2.screenHeight);
        paint(frame);
        // Colour of the normal screen's top-left pixel; it turns black (0) once the warning shows.
        assertEquals(0x24469d, pixel(frame, 0, 0));

        // At 320x240 the height is 240, so the warning is on; with English loaded, its only line
        // is string 55.
        screen.sizeChanged(320, 240);
        assertTrue(screen.landscapeWarning);
        assertArrayEquals(new String[] {"s55"}, screen.warningLines);
        frame = Image.createImage(Canvas2.screenWidth, Canvas2.screenHeight);
        paint(frame);
        assertEquals(0, pixel(frame, 0, 0));
        assertTrue("the warning text", hasWhite(frame));

        // Going back to 240x320 clears the flag, and the same image shows the normal screen again.
        screen.sizeChanged(240, 320);
        assertFalse(screen.landscapeWarning);
        paint(frame);
        assertEquals(0x24469d, pixel(frame, 0, 0));
    }

    @Test
    public void warningTextIsWrappedToTheLandscapeWidth() throws Exception {
        Font font = Font.getDefaultFont();
        GMIDlet.graphics = Image.createImage(Canvas2.screenWidth, Canvas2.screenHeight).getGraphics();
        GMIDlet.graphics.setFont(font);

        // before any texts are loaded, the built-in English message
        Canvas2.strings = null;
        // With strings null, the built-in message is used. Joining the lines with single spaces
        // gives the message back, so the text is split only at spaces.
        screen.layoutDirty = false;
        screen.sizeChanged(320, 240);
        assertTrue(screen.layoutDirty);
        String message = "Please close the slide to continue the game - it may not work properly in landscape view";
        assertTrue(screen.warningLines.length > 1);
        assertEquals(message, String.join(" ", screen.warningLines));
        for (String line : screen.warningLines) {
            // Every line must be narrower than 240 pixels in the default font.
            assertTrue(line, font.stringWidth(line) < 240);
        }

        // a long text of the language is wrapped the same way
        loadEnglish();
        Canvas2.strings[55] = "Bitte schliessen Sie den Schieber, um das Spiel fortzusetzen - quer geht es nicht";
        screen.sizeChanged(320, 240);
        assertEquals(Canvas2.strings[55], String.join(" ", screen.warningLines));
        assertTrue(screen.warningLines.length > 1);

        // only the height 240 warns
        screen.layoutDirty = false;
        // Only the height decides: 240x241 clears the warning but still marks the layout dirty,
        // and 240x240 warns although it is not wider than tall.
        screen.sizeChanged(240, 241);
        assertFalse(screen.landscapeWarning);
        assertTrue(screen.layoutDirty);
        screen.sizeChanged(240, 240);
        assertTrue(screen.landscapeWarning);
    }

    @Test
    public void menuLoopHoldsTheKeyWhileTheWarningShows() throws Exception {
        loadEnglish();
        GMIDlet.graphics = Image.createImage(Canvas2.screenWidth, Canvas2.screenHeight).getGraphics();
        MenuList main = screen.createMenu(4, null);
        screen.setCurrentMenu(screen.createMenu(15, main));
        screen.sizeChanged(320, 240);
        // fire on the quit question, pressed while the slide is open
        screen.pendingKey = -5;
        screen.loopState = 3;

        AtomicInteger heldKey = new AtomicInteger();
        AtomicBoolean forced = new AtomicBoolean();
        // After 500 ms, the helper records pendingKey, which must still be -5, and clears the
        // warning as sizeChanged would. If the loop has not ended 3 s later, it forces loopState
        // -1 and flags that, so a stuck loop fails the test instead of hanging.
        Thread slide = new Thread(() -> {
            try {
                Thread.sleep(500);
                heldKey.set(screen.pendingKey);
                // the slide closes: what sizeChanged(240, 320) sets
                screen.landscapeWarning = false;
                screen.layoutDirty = true;
                Thread.sleep(3000);
                if (screen.loopState != -1) {
                    forced.set(true);
                    screen.loopState = -1;
                }
            } catch (InterruptedException e) {
            }
        });
        // Daemon, so that a thread still sleeping cannot keep the JVM alive.
        slide.setDaemon(true);
        slide.start();
        // run blocks this thread until loopState becomes -1.
        screen.run();
        slide.interrupt();

        assertEquals("key held during the warning", -5, heldKey.get());
        assertFalse("the key was taken once the slide closed", forced.get());
        assertTrue(destroyed(midlet));
    }
}
