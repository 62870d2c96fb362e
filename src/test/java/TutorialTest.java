/*
 * Walks the tutorial, pressing each step's key only once its state is reached: the soft key, fire,
 * the digits 789, fire, '#', fire, fire, '**' and fire. It then expects state 1 showing the game's
 * intro, screen 1, with firstGame now false.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void theTutorialRunsOnItsKeysAndThenStartsAGame() throws Exception {
        Phone.start();
        Phone.select(0);
        Phone.waitState(34);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(35);
        Phone.press(Phone.FIRE);
        Phone.waitState(40);
        Phone.press("789");
        Phone.waitState(37);
        Phone.press(Phone.FIRE);
        Phone.waitState(40);
        Phone.press('#');
        Phone.waitState(38);
        Phone.press(Phone.FIRE);
        Phone.waitState(36);
        Phone.press(Phone.FIRE);
        Phone.waitState(41);
        Phone.press("**");
        Phone.waitState(39);
        Phone.press(Phone.FIRE);
        Phone.waitState(1);
        assertEquals("the game's intro", 1, Phone.getInt(Phone.game, "screen"));
        assertEquals(Boolean.FALSE, Phone.get(Phone.game, "firstGame"));
    }
}
