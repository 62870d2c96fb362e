/*
 * Changes each option and checks where it lands: sound in the sound player and the game, the
 * language in Resources, and the timer and joystick keypad in a started game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    static String label(int i) throws Exception {
        return ((String[]) Phone.get(ScreenRenderer.class, "labels"))[i];
    }

    @Test
    public void optionsReachTheSoundPlayerTheGameAndTheStrings() throws Exception {
        Phone.start();
        Phone.select(2);
        Phone.waitState(3);
        assertEquals("Sound [On]", label(0));
        Phone.press(Phone.FIRE);
        assertEquals("Sound [Off]", label(0));
        assertEquals(Boolean.FALSE, Phone.get(Phone.game.sound, "enabled"));
        assertEquals(Boolean.FALSE, Phone.get(Phone.game, "soundOn"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(Phone.game.sound, "enabled"));
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "soundOn"));

        Phone.select(1);
        Phone.select(2);
        assertEquals("Keypad [Joystick]", label(2));
        Phone.select(3);
        // Entry 3 opens scene 54, where entry 1 picks locale 1 and returns to the options.
        Phone.waitState(54);
        Phone.select(1);
        Phone.waitState(3);
        assertEquals(1, Phone.getInt(Resources.class, "currentLocale"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);

        Phone.play(0);
        // The test expects the timer on here, after entry 1 was toggled above.
        assertTrue("Timer on", (Boolean) Phone.get(Phone.game, "timed"));
        // In joystick mode the 2 key moves the cursor instead of picking a cell.
        Phone.press('2');
        assertEquals("2 moves the cursor up", 0, Phone.getInt(Phone.game, "cursorRow"));
        assertEquals("and picks nothing", 0, Phone.getInt(Phone.game, "selectionLength"));
    }
}
