public final class ObjectFactory {

    public static final GameScreen2 newStage() {
        return new GameScreen2();
    }

    public static final Vibrator newSprite() {
        return new Vibrator();
    }

    public static final MidiPlayer newTimer() {
        return new MidiPlayer();
    }

    public static final HighScoreScreen newMarker() {
        return new HighScoreScreen();
    }
}
