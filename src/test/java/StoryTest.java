/*
 * Drives the story stage with a synthetic "st0" resource. storySetUp prepares English texts,
 * images, sprites and a fresh campaign at level 0; st and page write the file; openStory starts
 * stage 1. Each test then presses keys and checks the shown text, the marker sprite, the camera
 * and the stage that unloadState moves to. Private engine fields are read by reflection through
 * get.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Story pages (stage 1). Engine.initStage reads "/st<n>" (loadStory), runFrame in
 * subState 27 steps through the entries (handleNavigationInput, moveCarousel) and leaves at the end.
 */
public class StoryTest extends MidpTest {

    @Before
    public void storySetUp() throws Exception {
        loadEnglish();
        GMIDlet.allocateImages(60);
        WorldMapTest.sprites(8);
        WorldMapTest.freshGame();
        GameScreen.campaignMode = true;
        Canvas2.currentLevelIndex = 0;
        Canvas2.textViewerTable = 0;
    }

    /**
     * "/st0" in loadStory's order: image 9, marker sprite 3, an int, two pages, the next stage.
     * Page 0 has camera point (10, 20) and two entries: marker animation 1 at (30, 40) with text
     * t4_3, then one without marker. Page 1 has camera point (50, 200) and one entry: animation 2
     * at (60, 70) with text t4_5.
     */
    static byte[] st(int nextStage) throws Exception {
        Bytes b = new Bytes();
        WorldMapTest.image(b, 500, 500);
        b.writeByte(3);
        b.writeInt(0);
        b.writeByte(2);
        // The stage unloadState moves to; 0 instead steps back one level, as the paging test
        // shows.
        b.writeByte(nextStage);
        b.writeShort(0);
        // An animation of -1 gives an entry without a marker, so the marker is hidden there.
        page(b, 10, 20, new int[][] {{1, 30, 40, 4, 3}, {-1, 0, 0, 0, 0}});
        page(b, 50, 200, new int[][] {{2, 60, 70, 4, 5}});
        return b.bytes();
    }

    static void page(Bytes b, int x, int y, int[][] entries) throws Exception {
        b.writeByte(0);
        b.writeShort(2);
        b.writeShort(x);
        b.writeShort(y);
        // The entry count is written before the entries.
        b.writeByte(entries.length);
        b.writeShort(0);
        // Each entry is the marker animation, x, y, then the text table and line, so {1, 30, 40,
        // 4, 3} shows t4_3 with the marker at x 30.
        for (int[] e : entries) {
            b.writeByte(e[0]);
            b.writeShort(e[1]);
            b.writeShort(e[2]);
            b.writeByte(e[3]);
            b.writeByte(e[4]);
            b.writeShort(0);
        }
    }

    /** Stage 1 as the loop opens it, then the first three frames. */
    void openStory() {
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.state = 1;
        engine.initStage();
        // The story must not leave during its opening frames.
        for (int i = 0; i < 3; i++) {
            assertFalse(engine.runFrame());
        }
    }

    /** The frames after a step. */
    void settle() {
        // 60 frames give the camera time to come to rest on a page's point.
        for (int i = 0; i < 60; i++) {
            frame();
        }
    }

    void assertView(int x, int y) throws Exception {
        assertEquals(x, get(engine, "cameraX"));
        assertEquals(y, get(engine, "cameraY"));
    }

    String[] text() throws Exception {
        return (String[]) get(engine, "textLines");
    }

    Actor marker() throws Exception {
        return (Actor) get(engine, "storyMarker");
    }

    @Test
    public void storyPagesAreReadToTheEndThenTheNextStageFollows() throws Exception {
        resource("st0", st(2));
        openStory();
        assertEquals(27, Engine.subState);
        assertArrayEquals("the first entry is shown", new String[] {"#t4_3"}, text());
        assertEquals(30, marker().posX);

        // Right moves on to the second entry of page 0.
        assertFalse(press(-4));
        assertNull("the second entry has no text", text());
        assertFalse(marker().visible);
        assertFalse(press(-5));
        assertArrayEquals("fire also goes on, to page 1", new String[] {"#t4_5"}, text());
        assertEquals(60, marker().posX);
        assertTrue("fire on the last entry leaves", press(-5));

        // as the loop does when runFrame returns true
        screen.createMenu(4, null);
        engine.unloadState();
        assertEquals("the story file names the next stage", 2, Engine.state);
        Canvas2.game = null;
        screen.onSessionEnd();
        assertEquals(4, screen.loopState);
    }

    @Test
    public void pagingStopsAtBothEndsAndTheOtherSoftKeyLeavesAtOnce() throws Exception {
        resource("st0", st(0));
        openStory();
        assertFalse(press(-3));
        assertArrayEquals("back at the first entry stays there", new String[] {"#t4_3"}, text());
        press(-4);
        press(-4);
        assertFalse(press(-4));
        assertArrayEquals("right at the last entry stays there", new String[] {"#t4_5"}, text());
        // Left from page 1's first entry goes back to page 0's last one, the entry without text or
        // marker.
        assertFalse(press(-3));
        assertNull("back goes to the last entry of page 0", text());
        assertFalse(marker().visible);
        assertFalse(press(-3));
        assertArrayEquals(new String[] {"#t4_3"}, text());

        assertTrue("the other soft key leaves from any entry", press(-7));
        Canvas2.currentLevelIndex = 3;
        // With next stage 0, unloadState lowers currentLevelIndex from 3 to 2 and returns to stage
        // 0.
        engine.unloadState();
        assertEquals("next stage 0 steps back one level", 2, Canvas2.currentLevelIndex);
        assertEquals(0, Engine.state);
    }

    @Test
    public void theViewRestsOnEachPagesPoint() throws Exception {
        resource("st0", st(2));
        openStory();
        press(-4);
        press(-4);
        settle();
        // The camera rests at the negated page point: page 1's (50, 200) gives (-50, -200).
        assertView(-50, -200);
        press(-3);
        settle();
        assertView(-10, -20);
    }

    @Test
    public void aBrokenStoryFileLeavesAtOnce() throws Exception {
        byte[] whole = st(2);
        // Cutting the last 5 bytes breaks the final entry, so initStage goes to subState 38 and
        // the first frame leaves.
        resource("st0", java.util.Arrays.copyOf(whole, whole.length - 5));
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.state = 1;
        engine.initStage();
        assertEquals(38, Engine.subState);
        assertTrue(engine.runFrame());
    }
}
