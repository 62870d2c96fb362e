/*
 * Checks four parts of the game against the one running game that start() brings up: the menu
 * script, the record store, text paging in the renderer, and animation timing. The tests share
 * that game, so flags, settings and renderer state changed in one test are still there for the
 * next. Changes to the game's data are made while holding the lock on Phone.game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    /**
     * Runs once for the class, so every test drives the same started game.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Reads the renderer's static labels field through Phone.get; the cast fails if that field is
     * not a String array.
     */
    static String[] labels() throws Exception {
        return (String[]) Phone.get(ScreenRenderer.class, "labels");
    }

    @Test
    public void menuScriptHidesEntriesWrapsOptionsAndJumps() throws Exception {
        // Flags 8 and 12 are set before scene 5 loads, so the script sees them when it builds its
        // entries: eight items, with "Continue" third and "More games" eighth.
        synchronized (Phone.game) {
            RecordStorage.setFlag(8, 0);
            RecordStorage.setFlag(12, 1);
            Phone.game.menu.loadScene(5);
        }
        // Lets three frames pass before itemTotal and the labels are read.
        Phone.frames(3);
        assertEquals(8, Phone.getInt(ScreenRenderer.class, "itemTotal"));
        assertEquals("Continue", labels()[2]);
        assertEquals("More games", labels()[7]);
        // Item 3 leads to state 3, where left and right cycle setting 3 through its two options:
        // from 0 left gives 1, and from 1 right gives 0, with the label changing to match.
        Phone.select(3);
        Phone.waitState(3);

        Phone.press(Phone.LEFT);
        assertEquals("left from the first option wraps to the last", 1, RecordStorage.getSetting(3));
        assertEquals("Sound [Off]", labels()[0]);
        Phone.press(Phone.RIGHT);
        assertEquals("right from the last option wraps to the first", 0, RecordStorage.getSetting(3));
        assertEquals("Sound [On]", labels()[0]);

        // Scene 11 jumps on setting 7: with 1 the game goes to state 5, and with 0 to state 1.
        synchronized (Phone.game) {
            RecordStorage.setSetting(7, 1);
            Phone.game.menu.loadScene(11);
        }
        assertEquals("jump on value 7 = 1", 5, Phone.state());
        synchronized (Phone.game) {
            RecordStorage.setSetting(7, 0);
            Phone.game.menu.loadScene(11);
        }
        assertEquals("jump on value 7 = 0", 1, Phone.state());
    }

    @Test
    public void recordsRoundTripAndReplace() throws Exception {
        // A name never written gives null rather than an empty stream.
        assertNull(RecordStorage.openInput("none"));
        DataOutputStream out = RecordStorage.openOutput("t");
        out.writeUTF("first");
        out.writeInt(7);
        RecordStorage.closeStore();
        // Opening "t" a second time replaces the record, so the read below gets "second" with no
        // bytes left over, and the earlier int 7 is gone.
        out = RecordStorage.openOutput("t");
        out.writeUTF("second");
        RecordStorage.closeStore();
        DataInputStream in = RecordStorage.openInput("t");
        assertEquals("second", in.readUTF());
        assertEquals(0, in.available());
    }

    @Test
    public void textBreaksAtBackslashNAndPages() throws Exception {
        // The Java literal "\\n" is a backslash followed by n, not a newline, and is what
        // showBanner breaks lines on. Forty short lines and one long sentence give more than 41
        // lines.
        synchronized (Phone.game) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < 40; i++) {
                text.append("line ").append(i).append("\\n");
            }
            text.append("a long closing sentence that does not fit on one line of the box at all");
            ScreenRenderer.showBanner(null, "Help", 0, 0, 0, -1, -1, text.toString());
            Vector lines = (Vector) Phone.get(ScreenRenderer.class, "lines");
            assertEquals("line 1", lines.elementAt(1));
            assertTrue("the last sentence wraps", lines.size() > 41);
            int pages = 1;
            // Pages are counted by scrolling until isLastPage is true, and the count must equal
            // the line count divided by linesPerPage, rounded up. For example, 43 lines at 10 per
            // page give 5 pages.
            while (!ScreenRenderer.isLastPage()) {
                ScreenRenderer.scroll(1);
                pages++;
            }
            int perPage = Phone.getInt(ScreenRenderer.class, "linesPerPage");
            assertEquals((lines.size() + perPage - 1) / perPage, pages);
            // One step back from the last page must leave it, which shows that scrolling works in
            // both directions.
            ScreenRenderer.scroll(-1);
            assertFalse(ScreenRenderer.isLastPage());
            // Resets the static renderer state so later tests do not start with this banner
            // showing.
            ScreenRenderer.reset();
        }
    }

    @Test
    public void animationFramesTimeAndFollowOn() throws Exception {
        // Two metric lookups on frame 0 give 40 and 50, depending on the last argument, 4 or 5.
        AnimationPlayer companion = new AnimationPlayer(0x80000000 | 42);
        assertEquals(40, companion.getFrameMetric(0, 0, 4));
        assertEquals(50, companion.getFrameMetric(0, 0, 5));
        companion.setAnimation(1);
        // Exactly 100 ms keeps frame 0. One more millisecond moves to frame 1, so a frame advances
        // only once its time has been passed.
        companion.update(100);
        assertEquals("a frame lasts its 100 ms", 0, companion.currentFrame);
        companion.update(1);
        assertEquals(1, companion.currentFrame);
        companion.setFollowAnimation(3);
        // 250 ms runs past the end of animation 1, so the queued animation 3 starts and carries on
        // into its frame 1, and the queue is cleared to -1.
        companion.update(250);
        assertEquals("the follow-on animation starts at the end", 3, companion.currentAnimation);
        assertEquals(1, companion.currentFrame);
        assertEquals(-1, companion.queuedAnimation);
    }
}
