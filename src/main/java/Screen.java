import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The menu pages' methods that the engine calls.
 */
public interface Screen {
    /**
     * elapsed and time are the engine's frame values, as in GameScreen.handleKey.
     */
    void update(int elapsed, int time);

    void render(Graphics graphics, boolean full);

    void handleKeyPressed(int keyCode, int gameAction);

    void handleCommand(Command command);

    void flushTransition();
}
