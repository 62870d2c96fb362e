/*
 * Submits a score of 42, opens the Timed table from the level menu and checks its ten rows. It
 * then walks back to the main menu, exits, restarts and finds the score still there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void theLevelMenuOpensATableThatSurvivesARestart() throws Exception {
        Phone.start();
        Phone.game.hallOfFame.submit(1, new int[] {42}, null);
        while (RecordStorage.entryIndex != 3) {
            Phone.press(Phone.DOWN);
        }
        // a person's fire: frames run between the press and the release
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.frames(3);
        Phone.canvas.keyReleased(Phone.FIRE);
        Phone.waitState(4);
        Phone.frames(3);
        assertEquals("Timed", ((String[]) Phone.get(ScreenRenderer.class, "labels"))[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        String table = (String) Phone.get(ScreenRenderer.class, "body");
        // Rows are joined by backslash and n, the same break that ScreenRenderer wraps on.
        assertTrue(table, table.startsWith("1.  42\\n2.  0\\n"));
        assertTrue(table, table.endsWith("\\n10.  0"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(3);
        assertEquals("back to the level menu", 2, Phone.getInt(ScreenRenderer.class, "itemTotal"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        assertEquals(0, Phone.getInt(Phone.game, "active"));

        // Entry 7 exits the MIDlet, so the next start must read the table back from storage.
        Phone.select(7);
        Phone.start();
        Phone.select(3);
        Phone.waitState(4);
        Phone.frames(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertTrue(((String) Phone.get(ScreenRenderer.class, "body")).startsWith("1.  42\\n"));
    }
}
