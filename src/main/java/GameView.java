/*
 * Callbacks a screen implements: entry and handover, per-frame tick and paint, and key and command
 * input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameView {
    void handOver();
    void onEntered();
    void tick(int frameTime, int elapsed);
    void paint(Graphics g, boolean force);
    void onKeyPressed(int keyCode, int gameAction);
    void onKeyRepeated(int keyCode, int gameAction);
    void onCommand(Command command);
}
