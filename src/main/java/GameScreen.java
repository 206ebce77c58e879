/**
 * Declares no members of its own, so implementers need only satisfy GameView.
 */
public interface GameScreen extends GameView
{
}
