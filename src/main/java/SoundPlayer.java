import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI data of Resources 52-60 through MMAPI, one tune at a time. A player that cannot
 * be made or started is skipped.
 */
public final class SoundPlayer {
    private Player  player;
    private boolean enabled = true;

    /**
     * Loops -1 plays the tune for ever.
     */
    public final void play(int id, int loops) {
        // Closing the old player first means at most one tune plays at a time.
        stop();
        if (!enabled) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(Resources.getBytes(id)), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {}
            // The player is dropped even if close throws.
            player = null;
        }
    }

    /**
     * Off stops the tune and keeps the player silent until it is on again.
     */
    public final void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }
}
