/*
 * Tests the ball's physics, the ground lookup and the course model directly on the game's static
 * state, without the emulator. Before each test, flatHole resets that state: a 10-by-10-tile
 * fairway at height 1, no borders or objects, the gate switch off and the barrier down. It also
 * moves the cup off the map, so earlier tests cannot leak into later ones. The rest helper steps
 * roll in 40 ms slices until the ball stops. Tests then set tiles, borders, objects and the cup as
 * needed and check where the ball comes to rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The ball's rules, the ground and the course model made from a hole's rows, on the game's own code (1024 a tile). */
public class RulesTest {
    static final int T = 1024;

    @Before
    public void flatHole() {
        // Each tile row holds a type, two corner tiles and two heights. Here type 1 covers x and y
        // 0 to 10 at height 1.
        hole(new byte[][] {{1, 0, 0, 10, 10, 1, 1}});
        CamelotFreeTrial.borders = new byte[0][];
        CamelotFreeTrial.objects = new byte[0][];
        CamelotFreeTrial.holed = false;
        CamelotFreeTrial.switchOn = false;
        CamelotFreeTrial.barrier = 0;
        CamelotFreeTrial.cupX = -10 * T;
        // A cup at minus ten tiles on both axes lies outside any hole used here, so no roll can
        // sink the ball by accident.
        CamelotFreeTrial.cupY = -10 * T;
    }

    private static void hole(byte[][] tiles) {
        CamelotFreeTrial.tiles = tiles;
    }

    /** Rolls the ball from a point at a speed until it rests; returns where. */
    private static float[] rest(float x, float y, float speedX, float speedY) {
        CamelotFreeTrial.ballX = x;
        CamelotFreeTrial.ballY = y;
        CamelotFreeTrial.speedX = speedX;
        CamelotFreeTrial.speedY = speedY;
        // At most 500 steps of 40 ms, 20 seconds of play. The t == 0 test forces one step even for
        // a ball that starts at rest, which is what lets a slope set it moving.
        for (int t = 0; t < 20000 && (t == 0 || CamelotFreeTrial.speedX != 0 || CamelotFreeTrial.speedY != 0); t += 40) {
            CamelotFreeTrial.roll(40);
        }
        return new float[] {CamelotFreeTrial.ballX, CamelotFreeTrial.ballY};
    }

    @Test
    public void theGroundFollowsBlocksSlopesTrianglesAndWater() {
        // Later rows cover earlier ones: the type-6 square at tile 0,0 wins over the type-1 block
        // beneath it.
        hole(new byte[][] {{1, 0, 0, 2, 2, 1, 1}, {2, 2, 0, 4, 2, 1, 3}, {3, 0, 2, 2, 4, 3, 1}, {8, 4, 0, 6, 2, 2, 2},
                {11, 6, 0, 8, 2, 2, 2}, {7, 1, 1, 2, 2, 0, 0}, {6, 0, 0, 1, 1, 1, 1}});
        // Height 1 reads as 1024 (128 * 8), so a height of h is h * 1024 units.
        assertEquals(128 * 8, CamelotFreeTrial.getGroundHeight(T / 2, T / 2));
        assertEquals(6, CamelotFreeTrial.getTileType(T / 2, T / 2));
        assertEquals(0, CamelotFreeTrial.getGroundHeight(3 * T / 2, 3 * T / 2));
        assertEquals(7, CamelotFreeTrial.getTileType(3 * T / 2, 3 * T / 2));
        // A slope of type 2 runs along x and type 3 along y. Midway the height is the average of
        // its ends: (1 + 3) / 2 = 2, giving 2048.
        assertEquals(2 * 128 * 8, CamelotFreeTrial.getGroundHeight(3 * T, T));
        assertEquals(2 * 128 * 8, CamelotFreeTrial.getGroundHeight(T, 3 * T));
        // At its starting edge the type-3 slope gives its first height, 3, or 3072.
        assertEquals(3 * 128 * 8, CamelotFreeTrial.getGroundHeight(T, 2 * T));
        assertEquals(2 * 128 * 8, CamelotFreeTrial.getGroundHeight(4 * T + 200, 2 * T - 200));
        // These points lie on either side of a triangle's diagonal: one outside gives 0, one
        // inside gives that tile's height 2.
        assertEquals(0, CamelotFreeTrial.getGroundHeight(6 * T - 200, 200));
        assertEquals(2 * 128 * 8, CamelotFreeTrial.getGroundHeight(6 * T + 200, 200));
        assertEquals(0, CamelotFreeTrial.getGroundHeight(8 * T - 200, 2 * T - 200));
        // Off every tile, the height and the type are both 0.
        assertEquals(0, CamelotFreeTrial.getGroundHeight(20 * T, T));
        assertEquals(0, CamelotFreeTrial.getTileType(20 * T, T));
    }

    @Test
    public void frictionStopsTheBallOnTheFlat() {
        float[] at = rest(5 * T, 9 * T, 0, -2400);
        assertEquals(5 * T, at[0], 1);
        // A ball rolling at -2400 is expected to stop about 2400 units away: 9216 - 2400 = 6816,
        // within 100.
        assertEquals(9 * T - 2400, at[1], 100);
    }

    @Test
    public void aSlopePullsTheBallDownhill() {
        // The slope drops from height 8 at x 0 to 1 at x 10, so a ball left at 5 tiles must end
        // past 8 tiles.
        hole(new byte[][] {{2, 0, 0, 10, 2, 8, 1}});
        float[] at = rest(5 * T, T, 0, 0);
        assertTrue(at[0] > 8 * T);
    }

    @Test
    public void aRailBouncesTheBallBack() {
        CamelotFreeTrial.borders = new byte[][] {{0, 0, 5, 10, 5}};
        CamelotFreeTrial.bounced = false;
        float[] at = rest(5 * T, 7 * T, 0, -4000);
        assertTrue(CamelotFreeTrial.bounced);
        // The ball must stay on its starting side of y = 5 tiles, at least RAIL away from it.
        assertTrue(at[1] > 5 * T + CamelotFreeTrial.RAIL - 1);
    }

    @Test
    public void theCourseModelBuildsALongSlantedRailAndDrawsOnlyTheFlatMarkings() throws Exception {
        TrackGenerator track = new TrackGenerator();
        hole(new byte[][] {{1, 0, 0, 30, 30, 1, 1}, {23, 2, 2, 3, 3, 1, 1}, {14, 4, 4, 6, 6, 1, 1}});
        // init runs twice on one generator, and the second call must rebuild from the new tiles.
        track.init(new byte[][] {{0, 1, 29, 25, 28}}, CamelotFreeTrial.tiles, new byte[0][], 1);
        assertEquals(20, -((int[]) Phone.field(TrackGenerator.class, track, "quadVertexArray"))[2] - 29 * 120, 1);
        assertEquals(1, Phone.field(TrackGenerator.class, track, "markingCount"));
        assertEquals(4, Phone.field(TrackGenerator.class, track, "animQuadCount"));
        hole(new byte[][] {{1, 0, 0, 30, 30, 1, 1}, {23, 2, 2, 18, 19, 1, 1}});
        track.init(new byte[][] {{0, 1, 29, 25, 28}}, CamelotFreeTrial.tiles, new byte[0][], 1);
        // A tee 16 by 17 tiles is expected to give 255 markings, against 1 for a one-tile tee.
        assertEquals(255, Phone.field(TrackGenerator.class, track, "markingCount"));
    }

    @Test
    public void aStepUpBouncesTheBallButItDropsDownOne() {
        // The second block, at x 5 to 10 and height 4, is a step 3 heights above the fairway.
        hole(new byte[][] {{1, 0, 0, 10, 10, 1, 1}, {1, 5, 0, 10, 10, 4, 4}});
        assertTrue(rest(2 * T, 5 * T, 3000, 0)[0] < 5 * T);
        // Coming down off the step, the ball drops and rolls on past the edge at 5 tiles instead
        // of bouncing.
        assertTrue(rest(7 * T, 5 * T, -3000, 0)[0] < 5 * T);
    }

    @Test
    public void theCupTakesOnlyASlowBall() {
        CamelotFreeTrial.cupX = 5 * T + 512;
        CamelotFreeTrial.cupY = 5 * T + 512;
        // At -5000 the ball runs over the cup without sinking, while at -1500 it drops in and
        // stops within CUP of the cup's centre.
        rest(5 * T + 512, 8 * T, 0, -5000);
        assertFalse(CamelotFreeTrial.holed);
        float[] at = rest(5 * T + 512, 6 * T, 0, -1500);
        assertTrue(CamelotFreeTrial.holed);
        assertTrue(at[1] > 5 * T + 512 - CamelotFreeTrial.CUP);
    }

    @Test
    public void offTheCourseTheBallStops() {
        // The hole ends at x 10 tiles, so the ball must come to rest on zero-height ground no more
        // than 100 units past that edge.
        rest(9 * T, 5 * T, 3000, 0);
        assertEquals(0, CamelotFreeTrial.getGroundHeight((int) CamelotFreeTrial.ballX, (int) CamelotFreeTrial.ballY));
        assertTrue(CamelotFreeTrial.ballX < 10 * T + 100);
    }

    @Test
    public void thePowerMeterRisesAndFalls() {
        // Power rises linearly to 100 at 1000 ms and falls back to 0 at 2000. For example, 500 ms
        // gives 50 and 1500 ms gives 50.
        assertEquals(0, CamelotFreeTrial.powerAt(0));
        assertEquals(50, CamelotFreeTrial.powerAt(500));
        assertEquals(100, CamelotFreeTrial.powerAt(1000));
        assertEquals(50, CamelotFreeTrial.powerAt(1500));
        assertEquals(0, CamelotFreeTrial.powerAt(2000));
    }

    @Test
    public void theAimFacesTheWayTheBallWillRoll() {
        // The sine table is filled before any angle or trigonometry lookup.
        SceneRenderer.initSinTable();
        // A full turn is 1024 units, counted from +x toward +y, so -y is 768, and fixed-point sin
        // and cos peak at 1024.
        assertEquals(0, CamelotFreeTrial.angleTo(5, 0), 2);
        assertEquals(256, CamelotFreeTrial.angleTo(0, 5), 2);
        assertEquals(512, CamelotFreeTrial.angleTo(-5, 0), 2);
        assertEquals(768, CamelotFreeTrial.angleTo(0, -5), 2);
        assertEquals(1024, CamelotFreeTrial.fixedCos(0));
        assertEquals(1024, CamelotFreeTrial.fixedSin(256));
    }

    @Test
    public void sandSlowsTheBallFasterThanTheFairway() {
        float fairway = 9 * T - rest(5 * T, 9 * T, 0, -3000)[1];
        hole(new byte[][] {{1, 0, 0, 10, 10, 1, 1}, {6, 0, 0, 10, 10, 1, 1}});
        float sand = 9 * T - rest(5 * T, 9 * T, 0, -3000)[1];
        // Over the same start and speed, the ball must roll less than a third as far on type-6
        // ground as on fairway.
        assertTrue(sand * 3 < fairway);
    }

    @Test
    public void arrowsPushTheBallTheirWay() {
        hole(new byte[][] {{1, 0, 0, 10, 10, 1, 1}, {16, 4, 4, 6, 6, 1, 1}, {14, 4, 6, 6, 8, 1, 1}});
        // Both balls are too slow to cross the two arrow tiles on their own, so ending past them
        // proves each arrow pushed in its own direction.
        assertTrue(rest(4 * T + 100, 5 * T, 100, 0)[0] > 6 * T);
        assertTrue(rest(5 * T, 8 * T - 100, 0, -100)[1] < 6 * T);
    }

    @Test
    public void theGateBlocksTheBallUntilItHasRolledOverTheSwitchPad() {
        // Type 12 at tile 5,8 acts as the switch pad, and object 44 at tile 5,5 as the gate.
        hole(new byte[][] {{1, 0, 0, 10, 10, 1, 1}, {12, 5, 8, 6, 9, 1, 1}});
        CamelotFreeTrial.objects = new byte[][] {{44, 5, 5, 0, 0}};
        assertTrue(rest(5 * T + 512, 7 * T, 0, -3000)[1] > 6 * T);
        assertFalse(CamelotFreeTrial.isGateOpen());
        // Starting on the pad at 9.5 tiles, the ball turns switchOn true and then passes the gate.
        assertTrue(rest(5 * T + 512, 9 * T + 512, 0, -5000)[1] < 5 * T);
        assertTrue(CamelotFreeTrial.isGateOpen());
    }

    @Test
    public void theBarrierBlocksOnlyWhileItIsUp() {
        CamelotFreeTrial.objects = new byte[][] {{47, 5, 5, 0, 0}};
        // A barrier value of 1024 blocks the ball and 0 lets it through; the ball and speed are
        // the same in both runs.
        CamelotFreeTrial.barrier = 1024;
        assertTrue(rest(5 * T + 512, 7 * T, 0, -3000)[1] > 6 * T);
        CamelotFreeTrial.barrier = 0;
        assertTrue(rest(5 * T + 512, 7 * T, 0, -3000)[1] < 5 * T);
    }

    @Test
    public void sceneryNeverBlocksAndTheCannonIsFoundByItsSquare() {
        CamelotFreeTrial.objects = new byte[][] {{57, 5, 5, 0, 0}, {25, 5, 6, 0, 0}, {49, 5, 3, 0, 96}};
        assertTrue(rest(5 * T + 512, 7 * T + 512, 0, -3000)[1] < 5 * T);
        // cannonAt returns the cannon's index in objects, 2 here, for any point in its square at
        // tile 5,3, and -1 for a point one tile further along y.
        assertEquals(2, CamelotFreeTrial.cannonAt(5 * T + 512, 3 * T + 100));
        assertEquals(-1, CamelotFreeTrial.cannonAt(5 * T + 512, 4 * T + 100));
    }
}
