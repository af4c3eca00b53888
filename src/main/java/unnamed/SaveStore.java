/*
 * Keeps the game settings and one saved game in a 2000-byte array that is stored as the single
 * record of an RMS record store. load reads and verifies that record, falling back to reset
 * defaults, and save stamps the checksum and writes the array back. Between these calls the typed
 * getters and setters read and write fixed offsets: a flag byte at 0, settings and counters in
 * bytes 1 to 29, then segment, knockout, prize and mark lists at offsets 30, 1430, 1630 and 1670.
 * load must run before any accessor, since every one of them indexes data.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private RecordStore recordStore;
    // 2000-byte record; the last byte holds the checksum of the others.
    private byte[] data;

    /**
     * These four copies are used only to carry settings across a reset when the stored format
     * version differs.
     */
    private int flags;
    private int zoom;
    private int speed;
    private int hiScore;

    private final void loadFields() {
        flags = toUnsigned(data[0]);
        zoom = getZoom();
        speed = getSpeed();
        hiScore = getHiScore();
    }

    private final void saveFields() {
        data[0] = (byte) flags;
        setZoom(zoom);
        setSpeed(speed);
        setHiScore(hiScore);
    }

    // Returns 0 on success, a negative code when defaults were restored.
    public final int load() {
        try {
            int status = 0;

            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(
                    "SampleDevsTurboWormPersStore", true);
            }

            // Any count other than exactly one record, including a newly created empty store,
            // gives defaults and -4.
            if (recordStore.getNumRecords() != 1) {
                reset();
                status = -4;
            }
            else {
                ByteArrayInputStream stream =
                    new ByteArrayInputStream(recordStore.getRecord(1));

                // A record of the wrong size is discarded with -3.
                if (stream.available() != 2000) {
                    reset();
                    status = -3;
                }
                else {
                    data = new byte[2000];
                    stream.read(data, 0, 2000);

                    // checksum() adds up bytes 0 to 1998 of the array just read, so a mismatch
                    // with byte 1999 gives -1.
                    if (data[1999] != checksum()) {
                        reset();
                        status = -1;
                    }
                    else if (data[6] != 2) {
                        // Other format version: keep the settings, drop the rest.
                        loadFields();
                        // reset replaces data, so the settings read into fields just above are
                        // written back into the new array after it.
                        reset();
                        saveFields();
                        status = -2;
                    }
                }
                stream.close();
            }

            return status;
        }
        catch (Throwable t) {
            // Any failure, such as an error opening the store or reading the record, gives
            // defaults and -5, so data is usable after load returns.
            reset();
            return -5;
        }
    }

    private final void reset() {
        data = null;
        data = new byte[2000];
        for (int i = 0; i < 2000; i++) data[i] = 0;

        // Byte 6 is the format version that load checks. The defaults are turn control on, speed
        // 6, zoom 2, music off, status bar not at the bottom, and high score 0.
        data[6] = 2;
        setTurnControl(true);
        setYSwap(false);
        setSpeed(6);
        setMusic(false);
        setZoom(2);
        setStatBarBottom(false);
        setHiScore(0);
    }

    public final void save() {
        try {
            // The checksum is stamped before writing so that the next load's check passes.
            data[1999] = checksum();

            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(
                    "SampleDevsTurboWormPersStore", true);
            }

            // A store with no records gets its first record added; otherwise record 1 is
            // overwritten. Failures are discarded, so the caller gets no sign that a save failed.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (Throwable t) {}
    }

    private final byte checksum() {
        byte sum = 0;

        for (int index = 0; index < 1999; index++) {
            // Byte addition wraps modulo 256; for example, two bytes of 0x80 add up to 0.
            sum += data[index];
        }
        return sum;
    }

    public final boolean canContinue() {
        // There is a game to continue when a level was left in progress or the saved level is past
        // the first.
        return isLevelInProgress() || getLevel() > 1;
    }

    public final void addSegment(int x0, int y0, int x1, int y1) {
        int count = getSegmentCount();
        // A full list ignores further adds without any signal; 350 segments of 4 bytes fill
        // offsets 30 to 1429.
        if (count >= 350) return;

        // Segment n takes four bytes at 30 + 4n; for example, n = 2 uses bytes 38 to 41 for x0,
        // y0, x1 and y1. Each coordinate is cut to its low byte.
        data[30 + count * 4 + 0] = (byte) x0;
        data[30 + count * 4 + 1] = (byte) y0;
        data[30 + count * 4 + 2] = (byte) x1;
        data[30 + count * 4 + 3] = (byte) y1;

        setSegmentCount(count + 1);
    }

    public final void addKnockout(int x0, int y0) {
        int count = getKnockoutCount();
        if (count >= 100) return;

        // Knockout n takes two bytes at 1430 + 2n, so 100 of them reach up to byte 1629.
        data[1430 + count * 2 + 0] = (byte) x0;
        data[1430 + count * 2 + 1] = (byte) y0;

        setKnockoutCount(count + 1);
    }

    public final void addMark(int value) {
        int count = getMarkCount();
        if (count >= 200) return;

        // Marks take one byte each, so 200 of them fill bytes 1670 to 1869.
        data[1670 + count] = (byte) value;
        setMarkCount(count + 1);
    }

    public final void addPrize(int x0, int y0) {
        int count = getPrizeCount();
        if (count >= 20) return;

        // Prize n is at 1630 + 2n, so 20 prizes end at byte 1669, just before the marks.
        data[1630 + count * 2] = (byte) x0;
        data[1630 + count * 2 + 1] = (byte) y0;
        setPrizeCount(count + 1);
    }

    public final void clearAll() {
        // Settings, level, score and lives are left untouched; only the in-progress flag and the
        // four lists are wiped.
        setLevelInProgress(false);
        clearMarks();
        clearKnockouts();
        clearSegments();
        clearPrizes();
    }

    public final void clearMarks() {
        for (int i = 1670; i < 1870; i++) data[i] = 0;
        setMarkCount(0);
    }

    private void clearKnockouts() {
        for (int i = 1430; i < 1630; i++) data[i] = 0;
        setKnockoutCount(0);
    }

    private void clearSegments() {
        for (int i = 30; i < 1430; i++) data[i] = 0;
        setSegmentCount(0);
    }

    public final void clearPrizes() {
        for (int i = 1630; i < 1670; i++) data[i] = 0;
        setPrizeCount(0);
    }

    private static int toUnsigned(byte b) {
        // Reads a stored byte as 0 to 255; for example, -56 becomes 200.
        return b >= 0 ? b : b + 256;
    }

    private static byte withBit(byte b, int bit, boolean value) {
        byte mask = (byte) (1 << bit);

        // To clear, XOR with the bit's current value turns it off if it is set and leaves the byte
        // unchanged if it is not.
        return value
            ? (byte) (b | mask)
            : (byte) (b ^ (b & mask));
    }

    private static boolean testBit(byte b, int bit) {
        // Callers pass only bits 0 to 3, so the test against zero holds for a set bit.
        return (b & (byte) (1 << bit)) > 0;
    }

    public final void setTurnControl(boolean value) {
        // Byte 0 holds the flags: bit 0 turn control, bit 1 Y swap, bit 2 music, bit 3 status bar
        // at the bottom.
        data[0] = withBit(data[0], 0, value);
    }

    public final boolean isTurnControl() {
        return testBit(data[0], 0);
    }

    public final void setYSwap(boolean value) {
        data[0] = withBit(data[0], 1, value);
    }

    public final boolean isYSwap() {
        return testBit(data[0], 1);
    }

    public final void setMusic(boolean value) {
        data[0] = withBit(data[0], 2, value);
    }

    public final boolean isMusic() {
        return testBit(data[0], 2);
    }

    public final void setStatBarBottom(boolean value) {
        data[0] = withBit(data[0], 3, value);
    }

    public final boolean isStatBarBottom() {
        return testBit(data[0], 3);
    }

    public final void setHiScore(int value) {
        // The value is stored as 24-bit big-endian; for example, 70000 is 0x011170, stored as 1,
        // 17 and 112, and read back as 65536 + 4352 + 112. Bits above 24 are lost.
        data[3] = (byte) ((value & 0xFF0000) / 65536);
        data[4] = (byte) ((value & 0xFF00) / 256);
        data[5] = (byte) (value & 0xFF);
    }

    public final int getHiScore() {
        return 65536 * toUnsigned(data[3])
            + 256 * toUnsigned(data[4])
            + toUnsigned(data[5]);
    }

    public final void setSpeed(int value) {
        data[1] = (byte) value;
    }

    public final int getSpeed() {
        return toUnsigned(data[1]);
    }

    public final void setZoom(int value) {
        data[2] = (byte) value;
    }

    public final int getZoom() {
        return toUnsigned(data[2]);
    }

    public final void setLevelInProgress(boolean value) {
        data[10] = withBit(data[10], 0, value);
    }

    public final boolean isLevelInProgress() {
        return testBit(data[10], 0);
    }

    public final void setSavedScore(int value) {
        data[13] = (byte) ((value & 0xFF0000) / 65536);
        data[14] = (byte) ((value & 0xFF00) / 256);
        data[15] = (byte) (value & 0xFF);
    }

    public final int getSavedScore() {
        return 65536 * toUnsigned(data[13])
            + 256 * toUnsigned(data[14])
            + toUnsigned(data[15]);
    }

    public final void setBonusTicks(int value) {
        data[27] = (byte) ((value & 0xFF0000) / 65536);
        data[28] = (byte) ((value & 0xFF00) / 256);
        data[29] = (byte) (value & 0xFF);
    }

    public final int getBonusTicks() {
        return 65536 * toUnsigned(data[27])
            + 256 * toUnsigned(data[28])
            + toUnsigned(data[29]);
    }

    public final void setLives(int value) {
        data[16] = (byte) value;
    }

    public final int getLives() {
        return toUnsigned(data[16]);
    }

    public final void setSavedSpeed(int value) {
        data[11] = (byte) value;
    }

    public final int getSavedSpeed() {
        return toUnsigned(data[11]);
    }

    public final void setSavedZoom(int value) {
        data[12] = (byte) value;
    }

    public final int getSavedZoom() {
        return toUnsigned(data[12]);
    }

    public final void setWormLength(int value) {
        data[17] = (byte) value;
    }

    public final int getWormLength() {
        return toUnsigned(data[17]);
    }

    public final void setGrowth(int value) {
        data[18] = (byte) value;
    }

    public final int getGrowth() {
        return toUnsigned(data[18]);
    }

    public final void setHeadDirection(int value) {
        data[19] = (byte) value;
    }

    public final int getHeadDirection() {
        return toUnsigned(data[19]);
    }

    public final void setLevel(int value) {
        data[20] = (byte) value;
    }

    public final int getLevel() {
        return toUnsigned(data[20]);
    }

    public final void setTailX(int value) {
        data[21] = (byte) value;
    }

    public final int getTailX() {
        return toUnsigned(data[21]);
    }

    public final void setTailY(int value) {
        data[22] = (byte) value;
    }

    public final int getTailY() {
        return toUnsigned(data[22]);
    }

    public final int getByte(int index) {
        // Reads any offset as unsigned, so index must be in 0 to 1999.
        return toUnsigned(data[index]);
    }

    private void setPrizeCount(int value) {
        data[23] = (byte) value;
    }

    public final int getPrizeCount() {
        return toUnsigned(data[23]);
    }

    private void setSegmentCount(int value) {
        // The count can reach 350, more than one byte holds, so its high byte goes in byte 7 and
        // its low byte in byte 24; for example, 300 stores 1 and 44 and reads back as 256 + 44.
        data[7] = (byte) (value / 256);
        data[24] = (byte) value;
    }

    public final int getSegmentCount() {
        return 256 * toUnsigned(data[7]) + toUnsigned(data[24]);
    }

    private void setKnockoutCount(int value) {
        data[25] = (byte) value;
    }

    public final int getKnockoutCount() {
        return toUnsigned(data[25]);
    }

    private void setMarkCount(int value) {
        data[26] = (byte) value;
    }

    public final int getMarkCount() {
        return toUnsigned(data[26]);
    }
}
