/*
 * Starts a one-player game, writes the letters a to i into grid cells 9 to 17 row by row, presses
 * 0 and checks that every column of the 3x3 grid moved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShuffleWipeTest {
    @Test
    public void shuffleRotatesEachColumnAndWipeClearsTheGridForFivePoints() throws Exception {
        Phone.start();
        Phone.play(0);
        for (int i = 0; i < 9; i++) {
            Phone.cell(9 + i).letter = "abcdefghi".charAt(i);
        }
        Phone.press('0');
        String grid = Phone.grid();
        for (int col = 0; col < 3; col++) {
            String column = "" + grid.charAt(col) + grid.charAt(3 + col) + grid.charAt(6 + col);
            String was = "" + "abc".charAt(col) + "def".charAt(col) + "ghi".charAt(col);
            // A column is a rotation of its old order exactly when it appears inside the old
            // string doubled, and it must also differ from the old order.
            assertTrue(column + " rotates " + was, !column.equals(was) && (was + was).indexOf(column) >= 0);
        }

        ((int[]) Phone.get(Phone.game, "scores"))[0] = 12;
        // A wipe with ** takes 12 down to 7, so it costs 5 points, and it sets all nine cells to
        // state 4.
        Phone.press("**");
        assertEquals(7, ((int[]) Phone.get(Phone.game, "scores"))[0]);
        for (int i = 9; i < 18; i++) {
            assertEquals("grid cell " + i + " cleared", 4, Phone.cell(i).state);
        }
    }
}
