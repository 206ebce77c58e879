/**
 * Static creators that each return a new instance of the canvas, vibrator, MIDI player or
 * high-score screen.
 */
public final class ObjectFactory {

    public static final MainCanvas newCanvas() {
        return new MainCanvas();
    }

    public static final Vibrator newVibrator() {
        return new Vibrator();
    }

    public static final MidiPlayer newMidiPlayer() {
        return new MidiPlayer();
    }

    public static final HighScoreScreen newHighScoreScreen() {
        return new HighScoreScreen();
    }
}
