/*
 * Turns the timer on through the menu, where items 2 then 1 set setting 13 to 1, and the right
 * soft key returns to state 5. It then starts a timed one-player game and scores "dog" for 3
 * points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedGameTest {
    @Test
    public void aTimedGameThatRunsOutEndsInTheHallOfFame() throws Exception {
        Phone.start();
        Phone.select(2);
        Phone.select(1);
        assertEquals("Timer on", 1, RecordStorage.getSetting(13));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        Phone.play(0);
        assertTrue((Boolean) Phone.get(Phone.game, "timed"));
        Phone.bottomRow("dog");
        Phone.press("789#");
        ((int[]) Phone.get(Phone.game, "timeLeft"))[0] = 300;
        Phone.waitState(14);
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        // By state 17 the score must already be saved, before the results are shown.
        assertTrue("score submitted", (Boolean) Phone.get(Phone.game, "scoreSaved"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(18);
        Phone.waitFor("the results", new Phone.Check() {
            public boolean ok() throws Exception {
                return (Boolean) Phone.get(Phone.game, "stageComplete");
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        assertEquals("the hall of fame runs", 3, Phone.getInt(Phone.game, "active"));
        String table = (String) Phone.get(ScreenRenderer.class, "body");
        // The table is checked with literal backslash-n pairs: first place with the 3 points just
        // scored, above an entry of 0.
        assertTrue(table, table.startsWith("You placed #1\\n1.  3\\n2.  0"));
    }
}
