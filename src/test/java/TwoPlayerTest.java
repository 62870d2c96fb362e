/*
 * Starts a two-player game with one turn left for each player. Player 1 scores "cat" for 3 points,
 * which ends that turn and opens the handover dialog, state 24 on screen 10, with currentPlayer 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TwoPlayerTest {
    @Test
    public void turnsPassBetweenPlayersAndTheResultNamesTheWinner() throws Exception {
        Phone.start();
        Phone.play(1);
        assertTrue((Boolean) Phone.get(Phone.game, "twoPlayer"));
        int[] turnsLeft = (int[]) Phone.get(Phone.game, "turnsLeft");
        turnsLeft[0] = 1;
        turnsLeft[1] = 1;
        Phone.bottomRow("cat");
        Phone.press("789#");
        Phone.waitState(24);
        assertEquals("player 2's turn dialog", 10, Phone.getInt(Phone.game, "screen"));
        assertEquals(1, Phone.getInt(Spelltris.class, "currentPlayer"));
        assertEquals("Player 2, your turn", Phone.get(ScreenRenderer.class, "body"));
        Phone.press(Phone.FIRE);
        // Player 2 waits for the play screen and for the grid to settle before using the turn on a
        // wipe.
        Phone.waitScreen(2);
        Phone.waitSettled();
        Phone.press("**");
        Phone.waitState(21);
        String result = (String) Phone.get(ScreenRenderer.class, "body");
        // The result lists both scores, 3 and 0, then the winner, joined by literal backslash-n
        // pairs.
        assertTrue(result, result.startsWith("Player 1: 3\\nPlayer 2: 0\\nPlayer 1 wins"));
    }
}
