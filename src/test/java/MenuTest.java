/*
 * Drives the main menu's rows through Phone in the headless emulator. Each test starts fresh at
 * the main menu and picks a row with choose. It then waits for the scene or screen that row leads
 * to and reads the popup panel, a register, the soft-key labels or the music and vibrator state.
 * Every wait polls its condition and fails after 15 seconds, so no test relies on a fixed delay of
 * its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's rows and the scenes they lead to. */
public class MenuTest {

    @Test
    public void highScoresListTheCoursesThenACoursesTableAndBackReturns() throws Exception {
        // Sound is refused at the prompt, and row 1 leads to screen 2, the high scores, whose
        // first panel lists the courses.
        Phone phone = Phone.toMainMenu(false);
        phone.choose(1);
        phone.waitFor(() -> phone.screen() == 2 && phone.softKey(false) != null);
        assertEquals(0, phone.register(10));
        assertEquals("Choose a course", ((String[]) phone.get("PopupView", "lines"))[0]);
        // Two courses are listed, so one DOWN moves from the first to the second, Dragon Moat.
        assertEquals(2, phone.get("PopupView", "itemCount"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(() -> "Dragon Moat".equals(phone.title()));
        String[] page = ((String[][]) phone.get("PopupView", "pages"))[0];
        assertEquals("  Points  Strokes  ", page[0]);
        // Storage was emptied when the game started, so the first rank of the table holds zero
        // points and zero strokes.
        assertEquals("1.  0  0", page[1]);
        // The right soft key steps back one level at a time: table to course list, then course
        // list to scene 2 on the menu screen.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> "Choose a course".equals(phone.title()));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.screen() == 0 && phone.scene() == 2 && phone.menuLoaded());
    }

    @Test
    public void theSoundRowStopsAndStartsTheMusicAtOnce() throws Exception {
        // Sound is accepted at the prompt, so the menu music is already running before the options
        // open.
        Phone phone = Phone.toMainMenu(true);
        phone.waitFor(() -> phone.musicPlaying());
        phone.choose(2);
        phone.waitFor(() -> phone.scene() == 3 && phone.menuLoaded());
        // On the first options row, RIGHT turns sound off at once: register 3 becomes 1 and the
        // music stops without leaving the menu.
        phone.press(Phone.RIGHT);
        phone.waitFor(() -> phone.register(3) == 1 && !phone.musicPlaying());
        assertEquals("Sound [Off]", ((String[][]) phone.get("PopupView", "itemLines"))[0][0]);
        // FIRE on the same row turns it back on, so register 3 returns to 0 and the music
        // restarts.
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.register(3) == 0 && phone.musicPlaying());
    }

    @Test
    public void theVibrationRowSetsRegisterZeroAndTheVibrator() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.choose(2);
        phone.waitFor(() -> phone.scene() == 3 && phone.menuLoaded());
        // DOWN moves to the second row, and LEFT there sets register 0 to 1 and disables the
        // midlet's vibrator.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        phone.waitFor(() -> phone.register(0) == 1);
        phone.waitFor(() -> !(Boolean) phone.field(phone.field(phone.midlet, "vibrator"), "enabled"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> (Boolean) phone.field(phone.field(phone.midlet, "vibrator"), "enabled"));
        assertEquals(0, phone.register(0));
    }

    @Test
    public void theLanguageListChangesEveryStringAtOnce() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.choose(2);
        phone.waitFor(() -> phone.scene() == 3 && phone.menuLoaded());
        // Row 2 of the options, scene 3, opens the language list, scene 14, which holds two
        // languages.
        phone.choose(2);
        phone.waitFor(() -> phone.scene() == 14 && phone.menuLoaded());
        assertEquals(2, phone.get("PopupView", "itemCount"));
        // Picking the second language returns to the options with register 2 at 1. The title and
        // both soft-key labels are already German, so every string changed without a restart.
        phone.choose(1);
        phone.waitFor(() -> phone.scene() == 3 && phone.menuLoaded());
        assertEquals(1, phone.register(2));
        assertEquals("Optionen", ((String[]) phone.get("PopupView", "lines"))[0]);
        assertEquals("Wählen", phone.softKey(true));
        assertEquals("Zurück", phone.softKey(false));
    }

    @Test
    public void helpIsATextPanelThatScrollsAndCloses() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.choose(3);
        phone.waitFor(() -> phone.scene() == 4 && phone.menuLoaded());
        assertEquals("HOW TO PLAY", ((String[][]) phone.get("PopupView", "pages"))[0][0]);
        // The help text is longer than one page, so it is not at its end and DOWN can scroll it by
        // one line.
        assertFalse((Boolean) phone.get("PopupView", "atEnd"));
        phone.press(Phone.DOWN);
        phone.waitFor(() -> (Integer) phone.get("PopupView", "scrollIndex") == 1);
        // FIRE closes help and returns to the main menu, scene 2.
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.scene() == 2 && phone.menuLoaded());
    }

    @Test
    public void aboutIsAMessageThatOkCloses() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.choose(4);
        phone.waitFor(() -> phone.scene() == 5 && phone.menuLoaded());
        assertEquals("About", ((String[]) phone.get("PopupView", "lines"))[0]);
        assertTrue(((String[][]) phone.get("PopupView", "pages"))[0][0].startsWith("Crazy Golf"));
        // The about message offers OK on the left soft key, and pressing it returns to scene 2.
        assertEquals("OK", phone.softKey(true));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(() -> phone.scene() == 2 && phone.menuLoaded());
    }
}
