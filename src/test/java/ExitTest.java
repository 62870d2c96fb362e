/*
 * Turns sound off and the joystick keypad on, exits from the main menu, then clears both settings
 * in memory. After the restart, the values can only come from reading the saved record store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheSettings() throws Exception {
        Phone.start();
        Phone.select(2);
        Phone.press(Phone.FIRE);
        Phone.select(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        Phone.select(7);
        Phone.waitFor("the exit", new Phone.Check() {
            public boolean ok() throws Exception {
                return !(Boolean) Phone.get(Phone.game, "running");
            }
        });
        RecordStorage.setSetting(3, 0);
        RecordStorage.setSetting(15, 0);
        Phone.start();
        assertEquals("sound off", 1, RecordStorage.getSetting(3));
        assertEquals("joystick", 1, RecordStorage.getSetting(15));
    }
}
