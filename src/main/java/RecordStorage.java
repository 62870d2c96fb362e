import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The engine's shared state: the value table (saved in record store "v"), flags, texts, the
 * current scene and transition, list positions, and the record stores of the game and the hall
 * of fame.
 */
public final class RecordStorage {
    public static int         entryIndex;
    public static int[]       savedEntries;
    public static int         lastKey;
    public static boolean     backgroundEnabled = true;
    public static int[]       actionStates      = new int[8];

    /**
     * Only this table is written by save() and read by load(). Flags, texts, scene and the other
     * fields start over in each run. Valid slots are 0 to 31.
     */
    private static int[]      values            = new int[32];
    private static int[]      flags             = new int[32];
    private static String[]   texts             = new String[4];
    private static int        scene,
                              transition,
                              menuMode;
    // The record that openOutput's stream is written to by closeStore
    private static String     outputName;
    private static ByteArrayOutputStream outputBytes;

    private RecordStorage() {
    }

    /**
     * A slot outside 0 to 31 throws ArrayIndexOutOfBoundsException.
     */
    public static final int getSetting(int slot) {
        return values[slot];
    }

    public static final void setSetting(int slot, int value) {
        values[slot] = value;
    }

    public static final int getFlag(int flag) {
        return flags[flag];
    }

    public static final void setFlag(int flag, int value) {
        flags[flag] = value;
    }

    public static final String loadText(int slot) {
        return texts[slot];
    }

    public static final void setText(int slot, String text) {
        texts[slot] = text;
    }

    /**
     * The scene GameCanvas loaded last; the game reads it as its state.
     */
    public static final int getState() {
        return scene;
    }

    public static final void setState(int state) {
        scene = state;
    }

    public static final int getTransition() {
        return transition;
    }

    public static final void setTransition(int value) {
        transition = value;
    }

    public static final int getMenuMode() {
        return menuMode;
    }

    public static final void setMenuMode(int mode) {
        menuMode = mode;
    }

    /**
     * A stream over record store name, or null when it holds nothing.
     */
    public static final DataInputStream openInput(String name) {
        try {
            // With createIfNecessary false, a missing store throws here and ends as the null
            // result.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read. An empty store counts as missing.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            // The store is closed before the stream is returned, so the stream reads from the
            // fetched bytes alone.
            store.closeRecordStore();
            if (data != null) {
                return new DataInputStream(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * A stream whose bytes closeStore() writes as record store name.
     */
    public static final DataOutputStream openOutput(String name) {
        // Only one output can be pending. A second openOutput before closeStore drops the first
        // stream's bytes.
        outputName = name;
        outputBytes = new ByteArrayOutputStream();
        return new DataOutputStream(outputBytes);
    }

    public static final void closeStore() {
        if (outputBytes == null) {
            return;
        }
        try {
            byte[] data = outputBytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(outputName, true);
            // Overwriting record 1 keeps the store at a single record, which is where openInput
            // reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        // Both fields are cleared even when the write failed. A failed save is lost without
        // notice, and a second call does nothing.
        outputBytes = null;
        outputName = null;
    }

    /**
     * Reads the value table saved by save(); a missing store keeps the zeros.
     */
    public static final void load() {
        DataInputStream in = openInput("v");
        try {
            // A short record throws EOFException at the first missing int. Slots read before it
            // are updated, and later slots keep their current values.
            for (int i = 0; in != null && i < values.length; i++) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {}
    }

    public static final void save() {
        DataOutputStream out = openOutput("v");
        try {
            // 32 ints make a record of 128 bytes.
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (Exception e) {}
        closeStore();
    }
}
