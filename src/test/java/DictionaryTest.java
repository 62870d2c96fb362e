/*
 * Checks the word list through the game's word checker, including words spelled with a lone q
 * tile, then scores such words on a real board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DictionaryTest {
    @Test
    public void wordsOfEachLengthAndTheQuTile() throws Exception {
        Phone.start();
        WordChecker words = (WordChecker) Phone.get(Phone.game, "wordChecker");
        // A lone q stands for qu, so qeen and qiet are read as queen and quiet.
        String[] good = {"a", "at", "cat", "dog", "words", "qeen", "quiet".replace("qu", "q")};
        for (int i = 0; i < good.length; i++) {
            assertTrue(good[i], words.isWord(good[i]));
        }
        String[] bad = {"q", "xq", "xqz", "xqzt", "catz", "qestion"};
        for (int i = 0; i < bad.length; i++) {
            assertFalse(bad[i], words.isWord(bad[i]));
        }

        Phone.play(0);
        String tiles = "qeen";
        for (int i = 0; i < tiles.length(); i++) {
            // Cells 9 to 12 start the current player's row 3, and keys 1 to 4 pick them.
            Phone.cell(9 + i).letter = tiles.charAt(i);
        }
        Phone.press("1234#");
        assertEquals("queen scores as five letters", 8, ((int[]) Phone.get(Phone.game, "scores"))[0]);
        assertEquals("queen", ((String[]) Phone.get(Phone.game, "bestWords"))[0]);

        Phone.waitSettled();
        tiles = "qestion";
        for (int i = 0; i < tiles.length(); i++) {
            Phone.cell(9 + i).letter = tiles.charAt(i);
        }
        Phone.press("1234567#");
        Phone.waitState(45);
        // The score stays at the 8 that the first word earned.
        assertEquals("a 7-tile q word is refused", 8, ((int[]) Phone.get(Phone.game, "scores"))[0]);
    }
}
