import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theSplashAndLoadingLeadToTheMainMenu() throws Exception {
        Phone.start();
        assertTrue((Boolean) Phone.get(Phone.game, "loadingDone"));
        String[] images = {"letterImage", "logoImage", "timerDigits", "scoreDigits", "cloudImage", "skyTile", "groundTile", "groundLeft",
            "groundRight", "baseBar", "wipeHintIcon", "submitHintIcon", "cellImage", "highlightImage", "backgroundTile", "surfaceImage",
            "waveImage", "waveTile", "waterTop", "lineImage", "levelMarker", "cursorAnim", "selectorAnim", "burstAnim", "comboAnim",
            "bubbleAnim", "sparkleA", "sparkleB", "sparkleC", "bonusAnim", "hintAnim", "effectAnim", "wordChecker"};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i], Phone.get(Phone.game, images[i]));
        }
        assertEquals(5, Phone.state());
        String[] labels = (String[]) Phone.get(ScreenRenderer.class, "labels");
        assertEquals(8, Phone.getInt(ScreenRenderer.class, "itemTotal"));
        assertArrayEquals(new String[] {"Play", "Two players", "Options", "High scores", "Help", "About", "More games", "Exit"},
                java.util.Arrays.copyOf(labels, 8));
    }
}
