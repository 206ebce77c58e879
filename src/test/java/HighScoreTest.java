/*
 * Drives the whole MIDlet through the Phone helper to check how a finished course's score reaches
 * the high score screen, the course's table and storage. handIn hands in a score with the same
 * three calls nextHole makes, while the first test plays a hole out through the holed and replay
 * phases instead. Each test waits on screens, titles and popup text, and the third starts a second
 * Phone after the first is destroyed to show the table and the last name kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A course's score handed in: the name entry, the course's table, and both kept over a restart. */
public class HighScoreTest {

    /**
     * The popup's first page, or a one-element array of null when there are no pages, so index 0
     * can always be read.
     */
    private static String[] text(Phone phone) throws Exception {
        String[][] pages = (String[][]) phone.get("PopupView", "pages");
        return pages == null ? new String[1] : pages[0];
    }

    /** Hands in a score as the game does at the end of a course. */
    private static void handIn(Phone phone, int course, int points, int strokes) throws Exception {
        // The same calls nextHole makes at a course's end, then waits until the name entry is
        // showing with its soft key.
        phone.invoke(phone.game("highScoreScreen"), "submitScore", course, new int[] {points, strokes});
        phone.call("RecordStorage", "setRegister", 10, 0);
        phone.call("RecordStorage", "setScreen", 2);
        phone.waitFor(() -> phone.screen() == 2 && "Enter your name".equals(phone.title()) && phone.softKey(true) != null);
    }

    @Test
    public void theLastHoleHandsInTheCourseAndATopTenScoreIsNamedAndRanked() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play(0, 1);
        phone.hole(1);
        // The game's totals are set directly: 4 strokes + the 1 stroke of this hole make the 5
        // below, and 50 + (5 + par - 1) * 10 make 120, so this hole's par must be 3.
        phone.setGame("totalStrokes", 4);
        phone.setGame("points", 50);
        phone.setGame("strokes", 1);
        phone.roll(2560, 3000, 0, -1000);
        // Phase 8 is HOLED and 9 is REPLAY; one key in REPLAY calls nextHole, which ends the
        // course here, so the hole set up must be its last.
        phone.waitFor(() -> phone.phase() == 8);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.phase() == 9);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.screen() == 2 && "Enter your name".equals(phone.title()));
        // Register 10 is left at 0, as nextHole sets it.
        assertEquals(0, phone.register(10));
        assertEquals("[A]LPHA", text(phone)[0]);
        phone.press(Phone.UP);
        phone.press(Phone.RIGHT);
        phone.press(Phone.KEY_8);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> "B[K]PHA".equals(text(phone)[0]));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> "Dragon Moat".equals(phone.title()));
        assertEquals("Well done! You are number 1", text(phone)[0]);
        assertEquals("1.  120  5", text(phone)[2]);
        // scoreNames is indexed by course first, so [1] is the course just played.
        assertEquals("BKPHA", ((String[][]) phone.field(phone.game("highScoreScreen"), "scoreNames"))[1][0]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.screen() == 0 && phone.scene() == 2 && phone.menuLoaded());
    }

    @Test
    public void aScoreBelowTheTenthIsNotInTheTopTen() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // Zero points against a table whose first row already reads 0 points and 0 strokes is
        // reported as outside the top ten.
        handIn(phone, 0, 0, 30);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> "Castle Green".equals(phone.title()));
        assertEquals("Not in the top 10", text(phone)[0]);
        assertEquals("1.  0  0", text(phone)[2]);
    }

    @Test
    public void theTableAndTheLastNameOutliveAQuit() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        handIn(phone, 0, 90, 6);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.waitFor(() -> "A[K]PHA".equals(text(phone)[0]));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> "Castle Green".equals(phone.title()));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.scene() == 2 && phone.menuLoaded());
        // Quits the MIDlet; the second half checks what was stored.
        phone.choose(5);
        phone.waitFor(() -> phone.destroyed());

        Phone again = Phone.start(false);
        again.answerSound(false);
        again.press(Phone.FIRE);
        again.waitFor(() -> again.scene() == 2 && again.screen() == 0 && again.menuLoaded());
        again.choose(1);
        again.waitFor(() -> again.screen() == 2 && again.softKey(false) != null);
        again.press(Phone.FIRE);
        again.waitFor(() -> "Castle Green".equals(again.title()));
        assertEquals("1.  90  6", text(again)[1]);
        // The name typed before the quit is kept as the course 0 entry.
        assertEquals("AKPHA", ((String[][]) again.field(again.game("highScoreScreen"), "scoreNames"))[0][0]);
        again.press(Phone.RIGHT_SOFT);
        again.waitFor(() -> "Choose a course".equals(again.title()));
        again.press(Phone.RIGHT_SOFT);
        again.waitFor(() -> again.scene() == 2 && again.menuLoaded());
        handIn(again, 1, 10, 9);
        // The next name entry starts from the last name used.
        assertTrue(text(again)[0].startsWith("[A]KPHA"));
    }
}
