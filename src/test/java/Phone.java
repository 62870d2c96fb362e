import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless runner, presses keys through
 * GameScreen2 and reads the state the game keeps.
 */
final class Phone {
    /**
     * Canvas key codes the game reads for the arrows, fire and the two soft keys; digits, * and #
     * go as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Spelltris game;
    static GameScreen2 canvas;

    static {
        // A fresh phone for each test JVM: record stores live under this folder.
        System.setProperty("user.home", new java.io.File("target/phones/" + System.nanoTime()).getAbsolutePath());
    }

    /**
     * Starts the MIDlet, or starts it again, and waits for the main menu.
     */
    static void start() throws Exception {
        launch();
        waitMenu();
    }

    static void waitMenu() throws Exception {
        waitFor("the main menu", new Check() {
            public boolean ok() throws Exception {
                // The main menu is up once the engine runs entry 0, scene 5 is loaded and no
                // reload is pending.
                return (Integer) get(game, "active") == 0 && RecordStorage.getState() == 5 && !(Boolean) get(GameCanvas.class, "needsReload");
            }
        });
    }

    /**
     * Starts the MIDlet, or starts it again, and waits for its frame loop.
     */
    static void launch() throws Exception {
        // The system class loader keeps the MIDlet's classes the test's own, so fields are read
        // directly.
        final String[] args = {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "Spelltris"};
        // Remembered so a second start waits for the new instance, not the one already running.
        final GameMIDlet old = GameMIDlet.getInstance();
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }).start();
        waitFor("the MIDlet", new Check() {
            public boolean ok() {
                return GameMIDlet.getInstance() != null && GameMIDlet.getInstance() != old;
            }
        });
        game = (Spelltris) GameMIDlet.getInstance();
        waitFor("the frame loop", new Check() {
            public boolean ok() throws Exception {
                return (Boolean) get(game, "running");
            }
        });
        canvas = game.canvas;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 20 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Presses and releases a key, then lets three frames run.
     */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    static void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static void frames(int n) throws Exception {
        // Frames are taken as 45 ms, so frames(3) waits 135 ms before the one painted frame.
        Thread.sleep(45L * n);
        paint();
    }

    /**
     * Paints one frame off screen; the game takes one key per painted frame.
     */
    static void paint() {
        // 240 by 320, the size the device is started with.
        Graphics g = Image.createImage(240, 320).getGraphics();
        canvas.paint(g);
    }

    /**
     * Moves the selection of the menu page to entry and presses fire.
     */
    static void select(int entry) throws Exception {
        // One press per step, so entryIndex must be able to reach entry or this never returns.
        while (RecordStorage.entryIndex != entry) {
            press(RecordStorage.entryIndex < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /**
     * Starts a game from the main menu entry given (0 single, 1 two players), past the tutorial,
     * the intro and the board's drop.
     */
    static void play(int entry) throws Exception {
        set(game, "firstGame", Boolean.FALSE);
        // firstGame was set false just before, so the tutorial is skipped.
        select(entry);
        waitScreen(1);
        // Fixed letters, with vowels, so no random board warns that it has none.
        Cell[][] cells = (Cell[][]) get(Spelltris.class, "cells");
        // 36 cells are two players of 18: i / 18 picks the player, i % 18 the cell; each grid gets
        // "etaoinshr" twice.
        for (int i = 0; i < 36; i++) {
            cells[i / 18][i % 18].letter = "etaoinshr".charAt(i % 9);
        }
        press(FIRE);
        waitFor("the board", new Check() {
            public boolean ok() throws Exception {
                return getInt(game, "screen") == 2 && !(Boolean) get(game, "dropping") && !(Boolean) get(game, "shaking");
            }
        });
    }

    /**
     * The letters of the current player's grid rows 3-5, row by row.
     */
    static String grid() throws Exception {
        StringBuffer b = new StringBuffer();
        // Cells 9-17 are rows 3-5, three cells a row.
        for (int i = 9; i < 18; i++) {
            b.append(cell(i).letter);
        }
        return b.toString();
    }

    static Cell cell(int index) throws Exception {
        Cell[][] cells = (Cell[][]) get(Spelltris.class, "cells");
        return cells[getInt(Spelltris.class, "currentPlayer")][index];
    }

    /**
     * Writes letters into the bottom grid row, where keys 7, 8 and 9 pick them.
     */
    static void bottomRow(String letters) throws Exception {
        for (int i = 0; i < letters.length(); i++) {
            // The bottom row starts at cell 15; letters beyond three run past the grid's 18 cells.
            cell(15 + i).letter = letters.charAt(i);
        }
    }

    /**
     * Waits until no letter falls and every cell holds a letter at rest.
     */
    static void waitSettled() throws Exception {
        waitFor("the letters to settle", new Check() {
            public boolean ok() throws Exception {
                for (int i = 0; i < 18; i++) {
                    // State 0 is a letter at rest.
                    if (cell(i).state != 0) {
                        return false;
                    }
                }
                return getInt(game, "dropTimer") <= 0;
            }
        });
    }

    /**
     * Waits for the game's own screen: 1 the intro, 2 the board.
     */
    static void waitScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Check() {
            public boolean ok() throws Exception {
                return getInt(game, "screen") == screen;
            }
        });
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return RecordStorage.getState() == state;
            }
        });
        // The engine starts the scene at the end of the frame that loaded it, and message screens
        // drop keys within 350 ms of the last one.
        frames(9);
    }

    static int state() {
        return RecordStorage.getState();
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field, read with a null receiver.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // Walks up the superclasses and rethrows once none is left to search.
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Unlike get, looks only at the owner's own class and only at instance fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static int getInt(Object owner, String name) throws Exception {
        // A field that is not an Integer throws ClassCastException.
        return (Integer) get(owner, name);
    }
}
