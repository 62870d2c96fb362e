/*
 * Launches the game from scratch and checks the start sequence. The first key during splash phase
 * 0 moves to the loading picture, phase 1. A second key leaves phase 1 and starts loading. After
 * the main menu appears, loadingDone must be true and every resource field must be set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeyCutsEachSplashPictureShortAndLoadingLeadsToTheMainMenu() throws Exception {
        Phone.launch();
        // waitFor takes a Check whose ok() is the condition being waited for, named in the
        // description.
        Phone.waitFor("the splash picture", new Phone.Check() {
            public boolean ok() throws Exception {
                return Phone.getInt(Phone.game, "splashPhase") == 0;
            }
        });
        Phone.press(Phone.FIRE);
        assertEquals("the loading picture", 1, Phone.getInt(Phone.game, "splashPhase"));
        Phone.press(Phone.FIRE);
        assertTrue("a second key starts the loading", Phone.getInt(Phone.game, "splashPhase") != 1);
        Phone.waitMenu();
        assertTrue((Boolean) Phone.get(Phone.game, "loadingDone"));
        // Each game field loading must fill; a null in any of them fails the test with that
        // field's name.
        String[] images = {"letterImage", "logoImage", "timerDigits", "scoreDigits", "cloudImage", "skyTile", "groundTile", "groundLeft",
            "groundRight", "baseBar", "wipeHintIcon", "submitHintIcon", "cellImage", "highlightImage", "backgroundTile", "towerTopImage",
            "towerImage", "ropeTile", "waterTop", "lineImage", "levelMarker", "cursorAnim", "selectorAnim", "burstAnim", "comboAnim",
            "bubbleAnim", "sparkleA", "sparkleB", "sparkleC", "bonusAnim", "hintAnim", "effectAnim", "wordChecker"};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i], Phone.get(Phone.game, images[i]));
        }
        // The main menu is state 5, with eight items.
        assertEquals(5, Phone.state());
        String[] labels = (String[]) Phone.get(ScreenRenderer.class, "labels");
        assertEquals(8, Phone.getInt(ScreenRenderer.class, "itemTotal"));
        // Only the first eight labels are compared, since the array may hold more slots than
        // itemTotal.
        assertArrayEquals(new String[] {"Play", "Two players", "Options", "High scores", "Help", "About", "More games", "Exit"},
                java.util.Arrays.copyOf(labels, 8));
    }
}
