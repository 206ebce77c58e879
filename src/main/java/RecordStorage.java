/*
 * Holds global game state in static registers, slots and one string, plus scene and screen
 * numbers. It also persists byte streams to record 1 of a named RMS store. openInput reads the
 * record at once; writing is openOutput, then writes, then close, which stores the buffered bytes.
 * Stream state is static, so only one write can be pending, and every I/O failure is swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    private static int scene = 0;
    private static int screen = 5;
    public static int selectedRow = 0;
    public static int[] sceneRows;
    public static boolean dirty;
    /**
     * Store that the pending output goes to; set by openOutput.
     */
    private static String storeName = null;
    private static ByteArrayOutputStream bufferStream = null;
    private static DataOutputStream outStream = null;
    private static DataInputStream inStream = null;
    /**
     * Fixed sizes: indexes outside 0–12, 0–27 or 0 throw ArrayIndexOutOfBoundsException.
     */
    private static int[] intRegisters = new int[13];
    private static int[] intSlots = new int[28];
    private static String[] stringSlots = new String[1];

    public static final void setRegister(int index, int value) {
        intRegisters[index] = value;
    }

    public static final int getRegister(int index) {
        return intRegisters[index];
    }

    public static final void setSlot(int index, int value) {
        intSlots[index] = value;
    }

    public static final int getSlot(int index) {
        return intSlots[index];
    }

    public static final void setString(int index, String value) {
        stringSlots[index] = value;
    }

    public static final String getString(int index) {
        return stringSlots[index];
    }

    public static final void setScene(int val) {
        scene = val;
    }

    public static final int getScene() {
        return scene;
    }

    public static final void setScreen(int val) {
        screen = val;
    }

    public static final int getScreen() {
        return screen;
    }

    /**
     * Returns null when the store does not exist, since it is opened without creating, or when the
     * read fails. The store is closed right away because the record bytes are already in memory.
     */
    public static final DataInputStream openInput(String storeId) {
        try {
            RecordStore record = RecordStore.openRecordStore(storeId, false);
            inStream = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
            record.closeRecordStore();
        } catch (Exception e) {
            inStream = null;
        }
        return inStream;
    }

    /**
     * Nothing reaches RMS until close; a second call before close replaces the buffer and drops
     * earlier output.
     */
    public static final DataOutputStream openOutput(String storeId) {
        try {
            storeName = storeId;
            bufferStream = new ByteArrayOutputStream();
            outStream = new DataOutputStream(bufferStream);
        } catch (Exception e) {
        }
        return outStream;
    }

    /**
     * Flushes first so buffered bytes reach the store, then closes and clears both streams.
     */
    public static final void close() {
        try {
            if (bufferStream != null) {
                flushRecord();
            }
            if (outStream != null) {
                outStream.close();
                outStream = null;
            }
            if (inStream != null) {
                inStream.close();
                inStream = null;
            }
        } catch (Exception e) {
        }
    }

    private static void flushRecord() {
        try {
            byte[] data = bufferStream.toByteArray();
            bufferStream.close();
            bufferStream = null;
            RecordStore record;
            record = RecordStore.openRecordStore(storeName, true);
            // Overwrites record 1 when the store has records, otherwise adds the first record.
            if (record.getNumRecords() > 0) {
                record.setRecord(1, data, 0, data.length);
            } else {
                record.addRecord(data, 0, data.length);
            }
            record.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
