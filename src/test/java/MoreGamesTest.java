/*
 * Runs the packaged jar in MicroEmulator's headless runner with a JAD that adds a carrier id of 7.
 * The test opens the more games entry from the main menu and presses the left soft key.
 * MicroEmulator reports the requested page through its message listener, and the test checks that
 * the address carries the carrier id and that the MIDlet then stops running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    static int state(MIDlet m) throws Exception {
        // The jar's RecordStorage is a different class from the test's own copy, so the scene is
        // read through the MIDlet's class loader.
        return (Integer) Phone.get(m.getClass().getClassLoader().loadClass("RecordStorage"), "scene");
    }

    @Test
    public void moreGamesHandsThePageToThePhoneAndExits() throws Exception {
        final StringBuffer shown = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                shown.append(text);
            }
        });
        File jad = new File("target/carrier.jad");
        String text = new String(Files.readAllBytes(new File("target/wordtower.jad").toPath()), "UTF-8");
        FileWriter out = new FileWriter(jad);
        // The copy keeps the built JAD and adds the carrier attribute on a line of its own.
        out.write(text.trim() + "\nDChoc-Carrier-ID: 7\n");
        out.close();
        final String[] args = {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", jad.getAbsolutePath()};
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }).start();
        // Started from a JAD, the MIDlet's classes come from the jar through MicroEmulator's own
        // class loader, so it is reached by reflection.
        Phone.waitFor("the MIDlet from the jar", new Phone.Check() {
            public boolean ok() throws Exception {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // A different class loader shows that this is the MIDlet started from the jar and
                // not one left from an earlier launch in this JVM.
                return m != null && m.getClass().getClassLoader() != Spelltris.class.getClassLoader()
                        && Phone.get(m, "active").equals(0) && state(m) == 5
                        && !(Boolean) Phone.get(m.getClass().getClassLoader().loadClass("GameCanvas"), "needsReload");
            }
        });
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Six presses move the selection from entry 0 to entry 6. The pauses let the emulator
        // paint a frame for each key, since the game takes one key per painted frame.
        for (int i = 0; i < 6; i++) {
            display.keyPressed(Phone.DOWN);
            display.keyReleased(Phone.DOWN);
            Thread.sleep(150);
        }
        display.keyPressed(Phone.FIRE);
        display.keyReleased(Phone.FIRE);
        Phone.waitFor("More games", new Phone.Check() {
            public boolean ok() throws Exception {
                return state(midlet) == 12;
            }
        });
        Thread.sleep(150);
        display.keyPressed(Phone.SOFT_LEFT);
        Phone.waitFor("the page request", new Phone.Check() {
            public boolean ok() {
                return shown.indexOf("http") >= 0;
            }
        });
        assertTrue(shown.toString(), shown.toString().endsWith("http://localhost:8080/games?&clk=0&car=7&lng=en"));
        Thread.sleep(150);
        // After handing over the page, the MIDlet has stopped its frame loop.
        assertFalse((Boolean) Phone.get(midlet, "running"));
    }
}
