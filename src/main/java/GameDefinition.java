/*
 * Declares the methods a game class supplies; GameMIDlet implements it and calls them for frame
 * updates, painting, key and command input, and transitions.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The game's methods that the engine calls.
 */
public interface GameDefinition {
    void update(int elapsed, int time);

    void processPending();

    void paintGame(Graphics graphics, boolean full);

    void keyAction(int keyCode, int gameAction);

    void commandAction(Command command);

    void onStateChanged();

    void startNewGame();

    int[][] getLevels();

    String formatValue(int id, int kind, int value);
}
