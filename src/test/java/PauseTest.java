import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theMenuSoftKeyPausesAndContinueReturnsToTheSameBoard() throws Exception {
        Phone.start();
        Phone.play(0);
        Phone.press('7');
        String board = Phone.grid();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(5);
        assertEquals("the pause menu starts with Continue", "Continue", Phone.get(ScreenRenderer.class, "labels") == null ? null
                : ((String[]) Phone.get(ScreenRenderer.class, "labels"))[0]);
        Phone.select(0);
        Phone.waitState(1);
        Phone.frames(3);
        assertEquals(2, Phone.getInt(Phone.game, "screen"));
        assertEquals(board, Phone.grid());
        assertEquals("the picked letter stays picked", 1, Phone.getInt(Phone.game, "selectionLength"));
    }
}
