import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameView {
    void onShow();
    void onHide();
    void onPointerPressed(int x, int y);
    void paint(Graphics g, boolean mode);
    void onPointerMoved(int x, int y);
    void onPointerReleased(int x, int y);
    void onCommand(Command command);
}
