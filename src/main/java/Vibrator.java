/*
 * Vibrates through the MIDlet's Display for the given milliseconds while enabled is true.
 */
import javax.microedition.lcdui.Display;

public final class Vibrator {

    public boolean enabled = true;

    public final void vibrate(int duration) {
        if (enabled) {
            Display.getDisplay(GameMIDlet.getInstance()).vibrate(duration);
        }
    }
}
