package unnamed;

import static org.junit.Assert.assertTrue;

import com.talvara.mobi.TurboWorm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs TurboWorm in MicroEmulator's headless host (record store in memory),
 * presses keys through the host as a player would and reads the canvas's state.
 */
final class Host {
    /**
     * The game saves to this record store; record() and SaveGameTest open it directly.
     */
    static final String STORE = "SampleDevsTurboWormPersStore";

    final TurboWorm midlet;
    final GameCanvas canvas;

    private Host(TurboWorm midlet) {
        this.midlet = midlet;
        // The canvas is taken once; SaveGameTest checks that a pause and restart keep the same
        // one.
        this.canvas = midlet.canvas;
    }

    /** Starts the MIDlet; the first call in a JVM starts the host, later ones start the MIDlet again in it. */
    static Host start() throws Exception {
        // Once the host exists, the MIDlet is started in it through Common's private startMidlet
        // rather than by starting a second host.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--appclassloader", "system",
                TurboWorm.class.getName(), "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        }
        else {
            Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            startMidlet.invoke(MIDletBridge.getMicroEmulator(), TurboWorm.class, MIDletBridge.getMIDletAccess());
        }
        // Every read goes through the canvas, so the wait lasts until the new TurboWorm has set
        // it.
        poll("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof TurboWorm
            && ((TurboWorm) MIDletBridge.getCurrentMIDlet()).canvas != null);
        return new Host((TurboWorm) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet with an empty record store and waits for the main menu. */
    static Host atMenu() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof TurboWorm) {
            // The order matters: deleting after the destroy also removes anything written on the
            // way out.
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        // Before the first start there is no host and, with the store in memory, nothing to
        // delete.
        if (MIDletBridge.getMicroEmulator() != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return toMenu();
    }

    /** Starts the MIDlet and goes from the splash screen to the main menu. */
    static Host toMenu() throws Exception {
        Host host = start();
        host.waitForScreen(10);
        // The splash takes keys only once its tick passes 10, so an earlier press would be lost.
        host.waitFor("the splash to take keys", () -> host.stateTick() > 10);
        host.press('5');
        host.waitForScreen(8);
        return host;
    }

    private static void poll(String what, BooleanSupplier condition) throws InterruptedException {
        // Each wait gets 30 seconds, then fails with an assertion naming what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Waits for the condition, then for the frame that met it to end. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        poll(what, condition);
        // The empty serial call returns after the event thread's pending work, so callers see the
        // frame complete; it is skipped once the MIDlet has ended.
        if (running()) serially(() -> {});
    }

    void waitForScreen(int screen) throws InterruptedException {
        waitFor("screen " + screen + " (now " + screen() + ")",
            () -> screen() == screen && (screen == 1 || stateTick() > 0));
    }

    /** Runs the action on the host's event thread, between two paints. */
    void serially(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // countDown follows the action, so await returns only after the action has run.
        Display.getDisplay(midlet).callSerially(() -> { action.run(); done.countDown(); });
        done.await();
    }

    /** Presses the keys through the host and waits until the game has taken them; in play they steer the next moves. */
    void press(char... keys) throws InterruptedException {
        // In play all keys go in at once and wait in keyQueue; sending them one by one would let
        // the worm move between them.
        if (screen() == 1) {
            for (char key : keys) MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            serially(() -> {});
            // Leaving play, for example on a crash, also ends the wait, since the queue may then
            // never empty.
            waitFor("the keys to steer", () -> screen() != 1 || keyQueue().isEmpty());
            return;
        }
        for (char key : keys) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            serially(() -> {});
            // lastKey goes back to -1 once the canvas has taken the key.
            waitFor("key " + key + " to be taken", () -> lastKey() == -1);
            int tick = stateTick();
            // On the main menu the tick must change so the new row is drawn; other screens need no
            // wait, and neither does an ended MIDlet after Exit.
            waitFor("the menu to show it", () -> screen() != 8 || stateTick() != tick || !running());
        }
    }

    /** Selects the main menu row and presses 5 on it. */
    void choose(int item) throws InterruptedException {
        select(item);
        press('5');
    }

    /**
     * Key 2 moves up a row, 8 down, until the row index, scroll included, matches.
     */
    void select(int item) throws InterruptedException {
        while (selectedItem() > item) press('2');
        while (selectedItem() < item) press('8');
    }

    /** New game from the main menu, stopped at "PRESS ANY KEY". */
    void newGame() throws InterruptedException {
        choose(0);
        waitForLevel();
    }

    void waitForLevel() throws InterruptedException {
        waitFor("PRESS ANY KEY", () -> screen() == 4 && stateTick() == 3);
    }

    /** Puts the level's prizes at the given cells instead of the generated ones. */
    void layout(int... prizes) throws InterruptedException {
        serially(() -> {
            LevelBoard board = board();
            int[] generated = board.getPrizeArray();
            // The prize array holds flat x, y pairs; e.g. layout(6, 4, 30, 4) puts prizes at 6,4
            // and 30,4 after the generated ones are cleared.
            for (int i = 0; i < generated.length; i += 2) board.resetCell(generated[i], generated[i + 1]);
            board.startPrizes(snake().startPos);
            for (int i = 0; i < prizes.length; i += 2) board.placePrize(prizes[i], prizes[i + 1]);
            // The nearest prize is found again so the arrow points at the placed prizes.
            board.findNearestPrize(snake().startPos);
        });
    }

    /** Clears the board around the worm at the top of column 6. */
    void clearStart() throws InterruptedException {
        serially(() -> {
            for (int x = 0; x < 20; x++) {
                // Rows 0 and 1 of column 6 are kept, leaving the worm's cells there.
                for (int y = x == 6 ? 2 : 0; y < 20; y++) board().resetCell(x, y);
            }
        });
    }

    /** A wall segment of the level, as the level generation records it. */
    void segment(int x0, int y0, int x1, int y1) throws InterruptedException {
        serially(() -> {
            // The store records the segment so a saved game rebuilds it; then each end point gets
            // fillLine with 5.
            midlet.store.addSegment(x0, y0, x1, y1);
            board().fillLine(x0, y0, 5, true);
            board().fillLine(x1, y1, 5, false);
        });
    }

    /** Every cell of the board as x, y, type and direction. */
    String cells() throws InterruptedException {
        // The buffer is filled on the event thread and read only after the latch has released.
        StringBuffer out = new StringBuffer();
        serially(() -> {
            for (int y = 0; y < board().rows; y++) {
                for (int x = 0; x < board().columns; x++) {
                    PackedPoint cell = board().getCell(x, y);
                    // Empty cells are left out, so boards with the same occupied cells give the
                    // same string.
                    if (cell != null) out.append(x + "," + y + ":" + cell.getType() + "/" + cell.getPointer() + " ");
                }
            }
        });
        return out.toString();
    }

    void waitForHead(int x, int y) throws InterruptedException {
        waitFor("the head at " + x + "," + y, () -> head().getX() == x && head().getY() == y);
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** The worm's length with the growth still to come. */
    int length() throws InterruptedException {
        int[] length = new int[1];
        // After a prize, length 6 with growth 6 gives 12.
        serially(() -> length[0] = snake().length + snake().growth);
        return length[0];
    }

    PackedPoint head() {
        return snake().startPos;
    }

    /** The saved record as the game wrote it. */
    static byte[] record() throws Exception {
        // The game keeps a single record, id 1.
        return RecordStore.openRecordStore(STORE, false).getRecord(1);
    }

    /** The sum of the record's bytes but the last, which holds it. */
    static byte checksum(byte[] record) {
        byte sum = 0;
        // Byte addition wraps at 8 bits: 100 + 100 gives -56.
        for (int i = 0; i < 1999; i++) sum += record[i];
        return sum;
    }

    int screen() { return (Integer) get(canvas, "screen"); }
    int stateTick() { return (Integer) get(canvas, "stateTick"); }
    int lastKey() { return (Integer) get(canvas, "lastKey"); }
    /**
     * selectedRow counts from the top of the view; adding scrollOffset gives the index into
     * menuItems.
     */
    int selectedItem() { return (Integer) get(canvas, "selectedRow") + (Integer) get(canvas, "scrollOffset"); }
    String[] menuItems() { return (String[]) get(canvas, "menuItems"); }
    /**
     * These four are static fields of GameCanvas, read with a null target.
     */
    Vector keyQueue() { return (Vector) get(null, "keyQueue"); }
    WormState state() { return (WormState) get(null, "state"); }
    LevelBoard board() { return (LevelBoard) get(null, "board"); }
    LevelConfig snake() { return (LevelConfig) get(null, "snake"); }

    Object get(Object target, String name) {
        try {
            // Fields are looked up by name, so renaming one in GameCanvas fails only at run time,
            // as IllegalStateException.
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch (ReflectiveOperationException exc) {
            throw new IllegalStateException(exc);
        }
    }
}
