import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The course specials the 3D classes draw from the game's state, in play. */
public class SpecialsTest {
    static final int T = 1024;

    @Test
    public void everySpecialStandsInAHole() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        Set<Integer> tiles = new HashSet<>();
        Set<Integer> objects = new HashSet<>();
        for (int course = 0; course < 2; course++) {
            phone.invoke(phone.midlet, "newGame", 0, course);
            for (byte[][][] hole : (byte[][][][]) phone.game("holes")) {
                for (byte[] row : hole[0]) {
                    tiles.add((int) row[0]);
                }
                for (byte[] row : hole[2]) {
                    objects.add((int) row[0]);
                }
            }
        }
        for (int type : new int[] {3, 6, 7, 12, 14, 23}) {
            assertTrue("tile " + type, tiles.contains(type));
        }
        for (int type : new int[] {44, 47, 48, 49, 57, 25, 26, 31, 33, 41, 50, 56}) {
            assertTrue("object " + type, objects.contains(type));
        }
    }

    @Test
    public void theWaterSinksTheBallWithTheViewHeldThenCostsAStroke() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        phone.hole(2);
        phone.setGame("strikeX", 2.5f * T);
        phone.setGame("strikeY", 11.5f * T);
        phone.setGame("strokes", 1);
        phone.roll(2.5f * T, 9 * T, 0, -2000);
        phone.waitFor(() -> phone.phase() == 6 && (Integer) phone.get("SceneRenderer", "cameraState") == 3);
        assertEquals("In the water! +1 stroke", phone.game("messageText"));
        phone.waitFor(() -> phone.phase() == 2);
        assertEquals(2, phone.game("strokes"));
        assertEquals(11.5f * T, phone.ball("Y"), 0);
    }

    @Test
    public void theCannonFiresTheBallOutOfItsMouth() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 1);
        phone.hole(1);
        Object spark = ((Object[]) phone.field(phone.get("SceneRenderer", "figureScene"), "parts"))[2];
        assertEquals("SparkActor", spark.getClass().getName());
        phone.roll(2.5f * T, 7.5f * T, 0, -1500);
        phone.waitFor(() -> phone.phase() == 7 && (Integer) phone.get("SceneRenderer", "cameraState") == 7);
        phone.waitFor(() -> (Long) phone.field(spark, "startTime") > 0);
        phone.waitFor(() -> (Integer) phone.call("CamelotFreeTrial", "getCannonOffset") < -100);
        phone.waitFor(() -> (Integer) phone.get("SceneRenderer", "cameraState") == 8);
        phone.waitFor(() -> phone.phase() != 7);
        assertEquals(0, phone.call("CamelotFreeTrial", "getCannonOffset"));
        assertTrue(phone.ball("Y") < 5.6f * T);
        assertTrue((Float) phone.get("CamelotFreeTrial", "speedY") < 0 || phone.phase() == 8);
    }

    @Test
    public void theCannonsSparksKeepTheirOwnTextureShapeWhenAnotherShadowIsMade() throws Exception {
        Shadow sparks = new Shadow(36);
        new Shadow(40);
        sparks.setSize(100, 100, 100);
        assertEquals(100, ((int[]) Phone.field(Shadow.class, sparks, "params"))[0]);
    }

    @Test
    public void theSwitchPadOpensTheGateAndTheBarrierRisesAndFalls() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 1);
        assertFalse((Boolean) phone.call("CamelotFreeTrial", "isGateOpen"));
        phone.roll(4.5f * T, 9.5f * T, 0, -1500);
        phone.waitFor(() -> (Boolean) phone.call("CamelotFreeTrial", "isGateOpen"));
        phone.hole(1);
        assertFalse((Boolean) phone.call("CamelotFreeTrial", "isGateOpen"));
        int low = 1024;
        int high = 0;
        for (long end = System.currentTimeMillis() + 4500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            int height = (Integer) phone.call("CamelotFreeTrial", "getBarrierHeight");
            low = Math.min(low, height);
            high = Math.max(high, height);
        }
        assertTrue(low < 100 && high > 924);
    }

    @Test
    public void aReplayOfTheLastStrokeRunsAfterTheHoleUntilAKey() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        phone.toAim();
        phone.invoke(phone.midlet, "strike", 71);
        phone.setGame("phase", 5);
        phone.waitFor(() -> phone.phase() == 8);
        assertTrue((Integer) phone.game("replayLength") > 30);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 9);
        assertTrue((Boolean) phone.get("SceneRenderer", "showMessage"));
        Object figures = phone.get("SceneRenderer", "figureScene");
        Set<Float> seen = new HashSet<>();
        for (int i = 0; i < 20; i++, Thread.sleep(40)) {
            seen.add((Float) phone.field(figures, "posZ"));
        }
        assertTrue(seen.size() > 5);
        phone.press(Phone.POUND);
        phone.waitFor(() -> phone.phase() == 1 && (Integer) phone.game("hole") == 1);
        assertFalse((Boolean) phone.get("SceneRenderer", "showMessage"));
    }
}
