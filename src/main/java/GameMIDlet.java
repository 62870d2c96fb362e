import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine. It owns the canvas, the menu pages, the hall of fame and the sound, and runs a frame
 * about every 40 ms on its own thread: the splash until it ends, then the part that the stored
 * transition names (0 menu pages, 1 and 2 the game, 3 the hall of fame).
 */
public abstract class GameMIDlet extends MIDlet implements GameDefinition, Runnable {
    public static int     screenWidth,
                          screenHeight;
    private static GameMIDlet instance;

    public GameScreen2    canvas;
    public GameCanvas     menu;
    public HallOfFame     hallOfFame;
    public SoundPlayer    sound;

    // -1 while the splash runs, otherwise the transition being run
    private int           active = -1;
    private boolean       started,
                          running,
                          // set when the last key was pressed in the hall of fame
                          hallKey;
    /**
     * soundValue starts at -1, so the first frame calls onSoundToggled unless setting 3 reads -1.
     */
    private int           soundValue = -1,
                          localeValue;

    protected GameMIDlet() {
        // instance is set first, and the screen size is read before anything that uses screenWidth
        // or screenHeight is built.
        instance = this;
        canvas = new GameScreen2();
        canvas.midlet = this;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        RecordStorage.load();
        Resources.initialize();
        // The setting is read after RecordStorage.load(), and stored so frame() reloads the locale
        // only when it changes.
        localeValue = RecordStorage.getSetting(2);
        sound = new SoundPlayer();
        menu = new GameCanvas(canvas);
        hallOfFame = new HallOfFame();
    }

    public static final GameMIDlet getInstance() {
        return instance;
    }

    protected abstract void loadData();

    protected abstract void saveData();

    protected abstract void onStart();

    protected abstract void onShow();

    protected abstract void onHide();

    protected abstract void loadSplashImages();

    protected abstract boolean updateSplash(int elapsed, int time);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void releaseSplashImages();

    protected abstract void onSoundToggled();

    protected abstract void syncLastKey(int keyCode, int gameAction);

    protected abstract void drawBackground(Graphics graphics);

    protected final void startApp() {
        // After a pause only onShow runs; the frame thread is started once.
        if (started) {
            resumeApp();
            return;
        }
        started = true;
        hallOfFame.start(this, menu, canvas);
        loadData();
        onStart();
        loadSplashImages();
        canvas.setActive(true);
        running = true;
        new Thread(this).start();
    }

    protected final void pauseApp() {
        onHide();
    }

    public final void resumeApp() {
        onShow();
    }

    protected final void destroyApp(boolean unconditional) {
        // The loop stops after the frame that is running, and saveData runs before
        // RecordStorage.save.
        running = false;
        saveData();
        RecordStorage.save();
    }

    public final void run() {
        long start = System.currentTimeMillis();
        long last = start;
        while (running) {
            long now = System.currentTimeMillis();
            // Uses the same monitor as the synchronized key and command handlers, so input never
            // falls inside a frame.
            synchronized (this) {
                frame((int) (now - last), (int) (now - start));
            }
            last = now;
            canvas.repaint();
            canvas.serviceRepaints();
            // A frame that takes 25 ms sleeps 15 ms; an overrun still sleeps 1 ms.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {}
        }
    }

    private void frame(int elapsed, int time) {
        if (active == -1) {
            if (!updateSplash(elapsed, time)) {
                releaseSplashImages();
                // The stored transition becomes active directly; enter() and its start hooks run
                // only on later changes.
                active = RecordStorage.getTransition();
            }
        } else {
            if (active == 0) {
                menu.update(elapsed, time);
            } else if (active == 3) {
                hallOfFame.handleKey(elapsed, time);
                hallOfFame.onPause();
            } else {
                update(elapsed, time);
                processPending();
            }
            // A scene was loaded when the transition differs after the part's calls or after the
            // flush; the value after the flush says what to start.
            boolean loaded = RecordStorage.getTransition() != active;
            menu.flushTransition();
            if (loaded || RecordStorage.getTransition() != active) {
                enter(RecordStorage.getTransition());
            }
        }
        // Settings are polled every frame, so a change made in any part takes effect on the next
        // frame.
        if (RecordStorage.getSetting(3) != soundValue) {
            soundValue = RecordStorage.getSetting(3);
            onSoundToggled();
        }
        if (RecordStorage.getSetting(2) != localeValue) {
            localeValue = RecordStorage.getSetting(2);
            Resources.loadLocale(localeValue);
        }
    }

    private void enter(int transition) {
        active = transition;
        // Transition 0 only switches active; 4 saves and ends the app.
        switch (transition) {
            case 1:
                onStateChanged();
                break;
            case 2:
                startNewGame();
                break;
            case 3:
                hallOfFame.onResume();
                break;
            case 4:
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    /**
     * The game's keys: the key code for 0-9, star and pound, the game action for any other key.
     */
    public void onKey(int key) {
        // The same value goes in as both key code and game action.
        keyAction(key, key);
    }

    public final void paintGame(Graphics g) {
        if (active == -1) {
            paintSplash(g);
            // The game draws nothing yet, but its paint frees the next key, so a key can cut each
            // splash phase short.
            paintGame(g, true);
        } else if (active == 0) {
            drawBackground(g);
            menu.render(g, true);
        } else if (active == 3) {
            drawBackground(g);
            hallOfFame.paint(g, true);
        } else {
            paintGame(g, true);
        }
    }

    public final synchronized void handleCommand(Command command) {
        if (active == 0) {
            menu.handleCommand(command);
        } else if (active == 3) {
            hallOfFame.onCommand(command);
        } else if (active != -1) {
            commandAction(command);
        }
    }

    public final synchronized void handleKeyPressed(int keyCode) {
        int action = gameAction(keyCode);
        RecordStorage.lastKey = keyCode;
        syncLastKey(keyCode, action);
        // A release reaches the hall of fame only when the matching press also happened there.
        hallKey = active == 3;
        if (active == 0) {
            menu.handleKeyPressed(keyCode, action);
        } else if (active != 3) {
            boolean digit = keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9;
            // Game actions are small values (UP is 1), while the number keys carry their character
            // codes (KEY_NUM0 is 48), so one int can hold either.
            onKey(digit || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND ? keyCode : action);
        }
    }

    /**
     * A repeat counts as a press.
     */
    public final void handleKeyRepeated(int keyCode) {
        handleKeyPressed(keyCode);
    }

    public final synchronized void handleKeyReleased(int keyCode) {
        if (active == 3 && hallKey) {
            hallOfFame.handleKeyRelease(keyCode, gameAction(keyCode));
        }
    }

    private int gameAction(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Key codes that getGameAction rejects map to 0, meaning no game action.
            return 0;
        }
    }
}
