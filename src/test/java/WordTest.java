/*
 * Plays one valid and one invalid word in a one-player game. "cat" in the bottom row, picked with
 * 789 and sent with #, scores 3 and sets a tower shift.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordTest {
    @Test
    public void aWordScoresAndLiftsTheTowerANonWordOpensTheDialog() throws Exception {
        Phone.start();
        Phone.play(0);
        Phone.bottomRow("cat");
        Phone.press("789#");
        assertEquals("a 3-letter word scores 3", 3, ((int[]) Phone.get(Phone.game, "scores"))[0]);
        int shift = Phone.getInt(Phone.game, "pendingShift");
        // At no more than 9 units a point, 3 points allow a shift from 1 to 27.
        assertTrue("the tower rises 9 units a point: " + shift, shift > 0 && shift <= 27);

        Phone.waitSettled();
        Phone.bottomRow("xzq");
        Phone.press("789");
        // MicroEmulator releases # as 3, so it takes # as held and sends the next one as a repeat
        Phone.canvas.keyRepeated('#');
        Phone.frames(3);
        // "xzq" is rejected: state 45 shows the dialog on screen 10, counts one failure, leaves
        // the score at 3 and sets hasSaved.
        Phone.waitState(45);
        assertEquals("the not-a-word dialog", 10, Phone.getInt(Phone.game, "screen"));
        assertEquals(1, ((int[]) Phone.get(Phone.game, "wordFails"))[0]);
        assertEquals(3, ((int[]) Phone.get(Phone.game, "scores"))[0]);
        assertTrue(ScreenRenderer.hasSaved);
    }
}
