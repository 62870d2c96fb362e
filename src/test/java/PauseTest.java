/*
 * Drives the pause menu from the board. Continue must bring back the same grid and the picked
 * letter. Quit, from the board after a restart or from the intro, must lead to the main menu. A
 * second test pauses and resumes the MIDlet the way the host window does, and expects the pause
 * menu with paused false.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    static String firstLabel() throws Exception {
        return ((String[]) Phone.get(ScreenRenderer.class, "labels"))[0];
    }

    @Test
    public void theMenuSoftKeyPausesContinueReturnsToTheSameBoardAndQuitAfterRestartOrAtTheIntroReachesTheMainMenu() throws Exception {
        Phone.start();
        Phone.play(0);
        Phone.press('7');
        String board = Phone.grid();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        // Scene 5 serves both the pause menu and the main menu, so the first label tells them
        // apart.
        assertEquals("the pause menu starts with Continue", "Continue", firstLabel());
        Phone.select(0);
        Phone.waitState(1);
        Phone.frames(3);
        assertEquals(2, Phone.getInt(Phone.game, "screen"));
        assertEquals(board, Phone.grid());
        assertEquals("the picked letter stays picked", 1, Phone.getInt(Phone.game, "selectionLength"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        // Entry 1 restarts the game and reaches scene 2, where fire brings up the board.
        Phone.select(1);
        Phone.waitState(2);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2);
        // The left soft key on the board quits the game.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        assertEquals("Quit leads to the main menu", "Play", firstLabel());

        Phone.select(0);
        Phone.waitScreen(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        assertEquals("Quit at the intro leads to the main menu", "Play", firstLabel());
        assertEquals("the engine runs the menu again", 0, Phone.getInt(Phone.game, "active"));
    }

    @Test
    public void afterThePhoneHidesTheAppTunesMayPlayAgain() throws Exception {
        Phone.start();
        Phone.play(0);
        // what MicroEmulator's window does when it is minimised and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.game);
        host.pauseApp();
        Phone.waitState(5);
        host.startApp();
        Phone.frames(3);
        assertEquals("Continue", firstLabel());
        assertEquals(Boolean.FALSE, Phone.get(Phone.game, "paused"));
    }
}
