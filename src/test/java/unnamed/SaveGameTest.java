/*
 * Checks the save record: a paused game survives a MIDlet pause, exit and restart cell for cell,
 * and damaged records give start status -1, -2 or -3. A direct SaveStore round trip checks the
 * byte layout and the cap on each list. The record is edited through RecordStore and then reloaded
 * by a new start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class SaveGameTest {
    @Test
    public void pausedGameIsSavedOnExitAndContinuedAfterARestart() throws Exception {
        Host host = Host.atMenu();
        host.select(5);
        // Speed 3 keeps the moves slow enough for the pause keys to land at known places.
        host.press('4', '4', '4'); // Speed: 3
        host.newGame();
        // The two segments put walls in column 6 at rows 4 and 12, and the worm knocks each out in
        // turn.
        host.segment(4, 4, 40, 40);
        host.segment(4, 12, 50, 40);
        host.press('1');
        host.waitForScreen(3); // the first wall at 6,4 is knocked out
        host.waitForScreen(1);
        host.waitForScreen(3); // the second at 6,12
        host.waitForScreen(1);
        host.waitForHead(6, 6); // the worm lies across 6,4, short of 6,12

        host.press('5');
        host.waitForScreen(2);
        host.press('5'); // Continue
        host.waitForScreen(1);
        host.press('5');
        host.waitForScreen(2);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(host.midlet);
        // A pause and restart by the platform must keep the same canvas and game.
        phone.pauseApp(); // the phone pauses the MIDlet, then starts it again
        phone.startApp();
        assertSame("the same game goes on", host.canvas, host.midlet.canvas);
        String cells = host.cells();
        assertNull(host.board().getCell(6, 12));
        // Level, score, lives and bonus ticks are kept to compare after the restart.
        int[] game = {host.state().level, host.state().score, host.state().lives, host.state().bonusTicks};
        host.press('2', '5'); // Exit
        host.waitForScreen(8);
        assertEquals("Continue is preselected", 1, host.selectedItem());
        host.choose(2);

        // The next start finds a level in progress, so Continue is preselected.
        Host again = Host.toMenu();
        assertEquals(1, again.selectedItem());
        again.press('5');
        again.waitForLevel();
        assertTrue("RESTORING", again.midlet.store.isLevelInProgress());
        assertEquals(cells, again.cells());
        assertArrayEquals(game, new int[] {again.state().level, again.state().score,
            again.state().lives, again.state().bonusTicks});
        again.press('1');
        // The restored worm goes on from 6,6 to 6,7.
        again.waitForHead(6, 7);
    }

    @Test
    public void aDamagedRecordIsReportedAtTheNextStart() throws Exception {
        Host host = Host.atMenu();
        host.choose(3); // Cntrl: DIR
        host.choose(2);

        // another format: the settings stay, the saved level is lost
        byte[] record = Host.record();
        // Two bytes change and the checksum is recomputed, so the checksum passes. The start then
        // reports -2: the settings are kept and the saved level is lost.
        record[6] = 3;
        record[20] = 5;
        record[1999] = Host.checksum(record);
        write(record);
        host = started(-2);
        assertEquals("Cntrl: DIR", host.menuItems()[3]);
        assertEquals("nothing to continue", 0, host.selectedItem());
        host.choose(2);

        // a wrong checksum: all is lost
        record = Host.record();
        // A checksum off by one gives -1 and resets every setting to its default.
        record[1999]++;
        write(record);
        host = started(-1);
        assertEquals("Cntrl: TURN", host.menuItems()[3]);
        host.choose(2);

        // a record of another size is replaced without a word
        write(new byte[10]);
        host = Host.start();
        assertEquals(-3, host.midlet.status);
        host.waitForScreen(10);
    }

    @Test
    public void savedRecordKeepsEachFieldWithinItsRoom() throws Exception {
        Host.atMenu().choose(2);
        SaveStore store = new SaveStore();
        // load returns 0 for a good record.
        assertEquals(0, store.load());
        store.setBonusTicks(70000);
        store.setSavedScore(1234567);
        store.setLevelInProgress(true);
        // Each list is capped: 400 segments keep 350, 120 knockouts keep 100, 250 marks keep 200
        // and 30 prizes keep 20.
        for (int i = 0; i < 400; i++) store.addSegment(i % 200, 2, 3, 8);
        for (int i = 0; i < 120; i++) store.addKnockout(i, 5);
        for (int i = 0; i < 250; i++) store.addMark(i % 4 + 1);
        for (int i = 0; i < 30; i++) store.addPrize(i, 7);
        store.save();

        SaveStore loaded = new SaveStore();
        assertEquals(0, loaded.load());
        assertEquals(70000, loaded.getBonusTicks());
        assertEquals(1234567, loaded.getSavedScore());
        assertTrue(loaded.canContinue());
        assertEquals(350, loaded.getSegmentCount());
        assertEquals(100, loaded.getKnockoutCount());
        assertEquals(200, loaded.getMarkCount());
        assertEquals(20, loaded.getPrizeCount());
        // Segments take 4 bytes each from byte 30, so segments end at 1430; knockouts take 2 each,
        // ending at 1630; prizes take 2 each, ending at 1670; marks take 1 each. For example, 30 +
        // 7 is the last byte of segment 1, which is 8.
        assertEquals(8, loaded.getByte(30 + 7));
        assertEquals(99, loaded.getByte(30 + 299 * 4));
        assertEquals(99, loaded.getByte(1430 + 99 * 2));
        assertEquals(19, loaded.getByte(1630 + 19 * 2));
        // Mark 199 was written as 199 % 4 + 1 = 4.
        assertEquals(4, loaded.getByte(1670 + 199));

        // clearAll drops the level and the lists but keeps the bonus ticks.
        loaded.clearAll();
        assertFalse(loaded.canContinue());
        assertEquals(0, loaded.getSegmentCount() + loaded.getKnockoutCount() + loaded.getMarkCount() + loaded.getPrizeCount());
        assertEquals(70000, loaded.getBonusTicks());
    }

    /**
     * Starts the MIDlet, expects the given status and the message screen (9), then dismisses it
     * once it takes keys.
     */
    private static Host started(int status) throws Exception {
        Host host = Host.start();
        assertEquals(status, host.midlet.status);
        host.waitForScreen(9);
        host.waitFor("the message to take keys", () -> host.stateTick() > 25);
        host.press('5');
        host.waitForScreen(8);
        return host;
    }

    /**
     * Overwrites record 1 of the game's store with the given bytes.
     */
    private static void write(byte[] record) throws Exception {
        RecordStore.openRecordStore(Host.STORE, false).setRecord(1, record, 0, record.length);
    }
}
