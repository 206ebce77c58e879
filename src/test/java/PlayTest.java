/*
 * Plays courses on the game screen through Phone. The tests walk the menus to a hole and then
 * press keys or set the game's fields directly to put the ball in a chosen state. They read back
 * the phase, strokes, ball position, camera and messages. Some tests paint a frame into an image
 * or into Recorder to check what is drawn, and others pause and resume the MIDlet through
 * MIDletBridge to check that the game survives it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing a course on the game screen. */
public class PlayTest {

    @Test
    public void playLeadsThroughThePlayerAndCourseChoiceToTheFirstHole() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.choose(0);
        phone.waitFor(() -> phone.scene() == 8 && phone.menuLoaded());
        assertEquals(4, phone.get("PopupView", "itemCount"));
        // Row 2 of the four-row player list and row 1 of the two-row course list are expected to
        // set player 2 and course 1. The game then opens on hole 0 in phase 1, the overview.
        phone.choose(2);
        phone.waitFor(() -> phone.scene() == 9 && phone.menuLoaded());
        assertEquals(2, phone.get("PopupView", "itemCount"));
        phone.choose(1);
        phone.waitFor(() -> phone.screen() == 1 && phone.phase() == 1);
        assertEquals(2, phone.game("player"));
        assertEquals(1, phone.game("course"));
        assertEquals(3, phone.game("style"));
        assertEquals(0, phone.game("hole"));
        assertEquals(7, phone.call("CamelotFreeTrial", "getColumns"));
        assertEquals(13, phone.call("CamelotFreeTrial", "getRows"));
        // the ball on the tee (tile 23), and the fairway still under the cup that TrackGenerator cut out
        assertEquals(23, phone.call("CamelotFreeTrial", "getTileType", (int) phone.ball("X"), (int) phone.ball("Y")));
        // 2560 is 2.5 tiles at 1024 a tile, the middle of the third column.
        assertEquals(2560.0f, phone.ball("X"), 0);
        assertEquals(1, phone.call("CamelotFreeTrial", "getTileType", 2560, 2560));
        assertEquals(1024, phone.call("CamelotFreeTrial", "getGroundHeight", 2560, 2560));
        // The right soft key reads Menu only once the camera has reached state 2.
        phone.waitFor(() -> (Integer) phone.get("SceneRenderer", "cameraState") == 2);
        assertEquals("Menu", phone.softKey(false));
    }

    @Test
    public void theLoadingBarShowsItsPercentAndAPauseAbandonsTheLoad() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        // Pausing during the load is expected to end the loading thread; the wait counts a null
        // thread as ended.
        MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).pauseApp();
        phone.waitFor(() -> !((Thread) phone.game("gameThread") == null ? false : ((Thread) phone.game("gameThread")).isAlive()));
        // While paused, a progress of 50 is expected to return true, and after startApp a progress
        // of 100 is expected to return false.
        assertTrue((Boolean) phone.call("CamelotFreeTrial", "updateLoadProgress", 50));
        Image screen = Image.createImage(176, 220);
        phone.invoke(phone.midlet, "paint", screen.getGraphics(), true);
        int[] bar = new int[2];
        // With the bar at 50 percent on a 176-pixel-wide screen, the pixels at x 40 and x 120 lie
        // on either side of the midpoint, 88, so the two colors tell filled from empty.
        screen.getRGB(bar, 0, 1, 40, 114, 1, 1);
        screen.getRGB(bar, 1, 1, 120, 114, 1, 1);
        assertEquals(0xffffff, bar[0] & 0xffffff);
        assertEquals(0x2e7d32, bar[1] & 0xffffff);
        MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).startApp();
        assertFalse((Boolean) phone.call("CamelotFreeTrial", "updateLoadProgress", 100));
    }

    @Test
    public void aStrokeGoesFromTheOverviewThroughAimAndPowerToTheRollAndTheNextStroke() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 2 && (Integer) phone.get("SceneRenderer", "cameraState") == 0);
        int aim = (Integer) phone.game("aim");
        // Each LEFT press or RIGHT repeat turns the aim by 8. One step left and two repeats right
        // therefore end at the start plus 8.
        phone.press(Phone.LEFT);
        phone.waitFor(() -> (Integer) phone.game("aim") == aim - 8);
        phone.repeat(Phone.RIGHT);
        phone.repeat(Phone.RIGHT);
        phone.waitFor(() -> (Integer) phone.game("aim") == aim + 8);
        // KEY_2 is expected to set the camera distance to 15.
        phone.press(Phone.KEY_2);
        phone.waitFor(() -> (Integer) phone.get("SceneRenderer", "cameraDistance") == 15);
        // FIRE starts the power phase, KEY_5 strikes, phase 4 shows the swing motion, and phase 5
        // rolls the ball with camera state 1.
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 3 && (Integer) phone.game("power") > 0);
        phone.press(Phone.KEY_5);
        phone.waitFor(() -> phone.phase() == 4 && (Integer) phone.field(phone.get("SceneRenderer", "figureScene"), "motion") > 0);
        phone.waitFor(() -> phone.phase() == 5 && (Integer) phone.get("SceneRenderer", "cameraState") == 1);
        assertEquals(1, phone.game("strokes"));
        // The stroke ends either back in aim or holed, and in both cases the ball has moved off y
        // 8704, which is 8.5 tiles.
        phone.waitFor(() -> phone.phase() == 2 || phone.phase() == 8);
        assertNotEquals(8704.0f, phone.ball("Y"), 1);
    }

    /** A Graphics that keeps the strings drawn and the widths of the rectangles filled. */
    static final class Recorder extends Graphics {
        /**
         * Every string passed to drawString, in drawing order.
         */
        final List<String> strings = new ArrayList<>();
        /**
         * Only the width of each fillRect, so a bar's length can be matched against a value
         * computed from game state.
         */
        final List<Integer> fills = new ArrayList<>();

        public void drawString(String text, int x, int y, int anchor) {
            strings.add(text);
        }

        public void fillRect(int x, int y, int width, int height) {
            fills.add(width);
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }
    }

    @Test
    public void theScoreLineShowsCourseHoleParStrokesThePowerMeterAndMessages() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        phone.toAim();
        phone.press(Phone.FIRE);
        // Waiting for power above 20 makes the meter bar wide enough to find among the filled
        // rectangles.
        phone.waitFor(() -> phone.phase() == 3 && (Integer) phone.game("power") > 20);
        phone.setGame("strokes", 1);
        Recorder screen = new Recorder();
        phone.invoke(phone.midlet, "paint", screen, true);
        for (String text : new String[] {"Castle Green", "Hole 1 of 3", "Par 2", "Strokes 1", "Power", "Press fire to strike"}) {
            assertTrue(text, screen.strings.contains(text));
        }
        // The meter is expected to be 60 pixels at full power: for example, power 50 gives 50 * 60
        // / 100 = 30.
        assertTrue(screen.fills.contains((Integer) phone.game("power") * 60 / 100));
    }

    @Test
    public void holingTheBallShowsTheStrokesAgainstParThenTheNextHole() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        phone.setGame("strokes", 2);
        // The ball is placed 440 units below the point (2560, 2560) that the first test expects
        // under the cup, rolling toward it slowly at -1000 in y.
        phone.roll(2560, 3000, 0, -1000);
        phone.waitFor(() -> phone.phase() == 8);
        assertTrue((Boolean) phone.call("CamelotFreeTrial", "isHoled"));
        // Two strokes on a par-2 hole, so the message is Par and 50 points are given.
        assertEquals("Par", phone.game("messageText"));
        assertEquals(50, phone.game("points"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 9);
        // From phase 9, KEY_8 is expected to load the next hole. Strokes start again at 0, while
        // totalStrokes keeps the 2 from hole 0.
        phone.press(Phone.KEY_8);
        phone.waitFor(() -> (Integer) phone.game("hole") == 1 && phone.phase() == 1);
        assertEquals(0, phone.game("strokes"));
        assertFalse((Boolean) phone.call("CamelotFreeTrial", "isHoled"));
        assertEquals(2, phone.game("totalStrokes"));
    }

    @Test
    public void offTheFairwayCostsAStrokeAndTheBallGoesBackWhereItWasStruck() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 0);
        phone.hole(2);
        phone.set("CamelotFreeTrial", "ballX", 5000f);
        phone.set("CamelotFreeTrial", "ballY", 3000f);
        // Aim 0 points along +x, as angleTo in RulesTest shows, and strike at 100 is full power.
        // Phase 5 is set by hand so the roll starts at once.
        phone.setGame("aim", 0);
        phone.invoke(phone.midlet, "strike", 100);
        phone.setGame("phase", 5);
        phone.waitFor(() -> phone.phase() == 2);
        // Two strokes, one for the strike and one for the penalty, with the ball returned to the
        // exact point it was struck from.
        assertEquals(2, phone.game("strokes"));
        assertEquals(5000f, phone.ball("X"), 0);
        assertEquals(3000f, phone.ball("Y"), 0);
        assertEquals("Out of bounds! +1 stroke", phone.game("messageText"));
    }

    @Test
    public void theInGameMenuContinuesTheSameHoleOrQuitsToTheMainMenu() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(1, 0);
        phone.toAim();
        phone.hole(1);
        phone.setGame("strokes", 3);
        phone.set("CamelotFreeTrial", "ballX", 2000f);
        // The right soft key opens the in-game menu, scene 10 on screen 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.screen() == 0 && phone.scene() == 10 && phone.menuLoaded());
        // Row 0 continues the same game, keeping the hole, the strokes and the ball where they
        // were set.
        phone.choose(0);
        phone.waitFor(() -> phone.screen() == 1);
        assertEquals(1, phone.game("hole"));
        assertEquals(3, phone.game("strokes"));
        assertEquals(2000f, phone.ball("X"), 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.scene() == 10 && phone.menuLoaded());
        // Row 1 quits to the main menu, scene 2, so the next Play starts a new game from hole 0.
        phone.choose(1);
        phone.waitFor(() -> phone.scene() == 2 && phone.menuLoaded());
        // Play starts over, with the player turning behind the player list (camera state 4)
        phone.choose(0);
        phone.waitFor(() -> phone.scene() == 8 && phone.menuLoaded());
        phone.waitFor(() -> (Float) phone.field(phone.get("SceneRenderer", "camera"), "posX") == -250f);
        phone.choose(0);
        phone.waitFor(() -> phone.scene() == 9 && phone.menuLoaded());
        phone.choose(0);
        phone.waitFor(() -> phone.screen() == 1 && phone.phase() == 1);
        assertEquals(0, phone.game("hole"));
        assertEquals(0, phone.game("strokes"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.scene() == 10 && phone.menuLoaded());
        // Row 2 ends the MIDlet: destroyed needs quitRequested set and the game thread gone or
        // finished.
        phone.choose(2);
        phone.waitFor(() -> phone.destroyed());
    }

    @Test
    public void aPauseAndResumeKeepTheGameWhereItWas() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 1);
        phone.toAim();
        phone.setGame("strokes", 2);
        // A 200 ms pause and a resume in the aim phase must leave the course and strokes
        // unchanged, and FIRE still starts the power phase.
        MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).pauseApp();
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess((MIDlet) phone.midlet).startApp();
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 3);
        assertEquals(2, phone.game("strokes"));
        assertEquals(1, phone.game("course"));
    }

    @Test
    public void theGameMusicPlaysWhileTheSoundIsOn() throws Exception {
        Phone phone = Phone.toMainMenu(true);
        // Track 0 plays in the menu, and the game switches to track 1 once a hole is open.
        phone.waitFor(() -> (Integer) phone.game("music") == 0);
        phone.play(0, 0);
        phone.waitFor(() -> (Integer) phone.game("music") == 1 && phone.musicPlaying());
    }
}
