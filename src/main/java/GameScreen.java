import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The hall of fame's methods that the engine calls.
 */
public interface GameScreen {
    /**
     * Called once before any other method of the hall of fame.
     */
    void start(GameMIDlet midlet, GameCanvas canvas, GameScreen2 commandHandler);

    void handleKey(int elapsed, int time);

    void onPause();

    void onResume();

    void paint(Graphics g, boolean tick);

    /**
     * Takes the same key code and game action pair as Screen.handleKeyPressed.
     */
    void handleKeyRelease(int keyCode, int gameAction);

    void onCommand(Command command);
}
