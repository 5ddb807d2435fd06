/*
 * Checks the start of a battle: a tiny "/l1" level is built, stage 2 is opened on a fresh engine,
 * and frames are run while the teleport runs in subStates 35 and 36. Each unit is recorded when it
 * first becomes the current unit in subState 36. battleSetUp fills shared statics and writes the
 * background and map resources, and each test writes "l1" before calling openBattle and then
 * teleport. In campaign mode, a tagged record in the level leads to the new-member screen,
 * subState 37, which only the fire key closes.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The team is teleported in at the start of a battle (subState 35/36: one unit per frame,
 * moveCursorTo, the death effect's onAnimationDone), and the team member screen (subState 37).
 */
public class TeleportTest extends MidpTest {

    @Before
    public void battleSetUp() throws Exception {
        loadEnglish();
        GMIDlet.allocateImages(60);
        // Eight sprites so that index 7, the death effect that sprites takes from Actor.sprites,
        // exists.
        WorldMapTest.sprites(8);
        // Eight unit types, all of kind 1, so the types 0, 1 and 2 used by the levels are in
        // UnitInfo.units.
        WorldMapTest.units(1, 1, 1, 1, 1, 1, 1, 1);
        WorldMapTest.freshGame();
        Canvas2.currentLevelIndex = 1;
        Bytes bg = new Bytes();
        // The same short-size-then-PNG layout that WorldMapTest.image writes, after a leading byte
        // 0.
        bg.writeByte(0);
        byte[] png = WorldMapTest.png(160, 160);
        bg.writeShort(png.length);
        bg.write(png);
        resource("bg0", bg.bytes());
        Bytes map = new Bytes();
        map.writeShort(20);
        map.writeShort(20);
        map.writeShort(0);
        map.writeShort(40);
        map.writeShort(40);
        // Two bytes for each cell of the 40 by 40 grid: 40 * 40 * 2 = 3200 zero bytes.
        map.write(new byte[40 * 40 * 2]);
        resource("b1", map.bytes());
    }

    /**
     * "/l1" in loadBattle's order: cursor at (300, 300), background 0, the tagged records, the two
     * boards (team 0; the enemy's lists card 0), no scripts, no collisions, no effects or actors,
     * then the units: {team, type, x, y} each, mana 10, health 3, sprite 0.
     */
    static byte[] level(int cursorIndex, int[]... units) throws Exception {
        Bytes b = new Bytes();
        b.writeShort(0);
        b.writeByte(0);
        b.writeShort(300);
        b.writeShort(300);
        b.writeByte(0);
        // With a cursorIndex, one tagged record is written: tag 12 carrying the index. With a
        // negative cursorIndex, the record count is 0.
        if (cursorIndex >= 0) {
            b.writeShort(1);
            b.writeByte(12);
            b.writeByte(cursorIndex);
        } else {
            b.writeShort(0);
        }
        b.writeShort(0);
        b.writeByte(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeByte(0);
        b.writeShort(1);
        b.writeByte(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeByte(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        b.writeShort(0);
        // Each unit then takes 18 bytes: three bytes, three shorts, byte 0, an attribute count of
        // 2, and tag 6 with x and tag 7 with y.
        b.writeShort(units.length);
        for (int[] u : units) {
            b.writeByte(u[0]);
            b.writeByte(u[1]);
            b.writeByte(1);
            b.writeShort(10);
            b.writeShort(3);
            b.writeShort(0);
            b.writeByte(0);
            b.writeShort(2);
            b.writeByte(6);
            b.writeShort(u[2]);
            b.writeByte(7);
            b.writeShort(u[3]);
        }
        return b.bytes();
    }

    /** Stage 2 as the loop opens it. */
    void openBattle() {
        engine = new Engine(screen);
        Canvas2.game = engine;
        Engine.state = 2;
        engine.initStage();
    }

    /** Runs frames until the teleport is over; returns the units in the order they appeared. */
    List<Unit> teleport() {
        List<Unit> shown = new ArrayList<>();
        // The 300-frame cap ends the loop if the teleport never finishes. The loop keeps going
        // while subState is 35 or 36, or while a unit is still current.
        for (int frame = 0; frame < 300 && (Engine.subState == 35 || Engine.subState == 36 || engine.currentUnit != null); frame++) {
            engine.runFrame();
            // A unit stays current over several frames, so contains records it only once.
            if (Engine.subState == 36 && !shown.contains(engine.currentUnit)) {
                assertTrue("the unit is shown only once its effect is over", !engine.currentUnit.visible);
                shown.add(engine.currentUnit);
            }
        }
        return shown;
    }

    @Test
    public void theTeamThenTheEnemiesAreTeleportedInOneByOne() throws Exception {
        GameScreen.campaignMode = false;
        resource("l1", level(-1, new int[] {0, 0, 310, 300}, new int[] {0, 1, 340, 320}, new int[] {1, 2, 280, 280}));
        openBattle();
        assertEquals(35, Engine.subState);
        Board team = Engine.playerBoard;
        Board enemies = Engine.enemyGroup;
        assertEquals(2, team.unitCount);
        assertEquals(1, enemies.unitCount);
        assertFalse("units start hidden", team.getUnit(0).visible);

        List<Unit> shown = teleport();
        // List equality also checks order: team unit 0, then team unit 1, then the enemy.
        assertEquals(List.of(team.getUnit(0), team.getUnit(1), enemies.getUnit(0)), shown);
        for (Unit unit : shown) {
            assertTrue(unit.visible);
            assertFalse(unit.isDying);
        }
        // Either subState is accepted as the start of the player's turn.
        assertTrue("the player's turn begins", Engine.subState == 23 || Engine.subState == 5);
        assertTrue(Engine.cursor.visible);
    }

    @Test
    public void aNewTeamMemberIsPresentedAfterTheTeleportUntilFireIsPressed() throws Exception {
        GameScreen.campaignMode = true;
        // Tagged record index 1 in campaign mode is what brings up the member screen checked
        // below.
        resource("l1", level(1, new int[] {0, 0, 310, 300}, new int[] {0, 1, 340, 320}, new int[] {1, 2, 280, 280}));
        openBattle();
        teleport();
        assertEquals("the new member's screen", 37, Engine.subState);
        Unit member = Engine.playerBoard.getUnit(1);
        assertEquals(1, member.animIndex);

        engine.runFrame();
        assertEquals("other keys keep the screen", 37, Engine.subState);
        // Key -5 is fire. It leaves subState 37 and clears newMemberType to -1.
        engine.pressKey(-5);
        engine.runFrame();
        assertEquals("fire: the opponent's cards are shown", 33, Engine.subState);
        assertEquals((byte) -1, get(engine, "newMemberType"));
    }
}
