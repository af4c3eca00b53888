/*
 * Checks the splash and main menu: the version format, the scroll limits of the eight menu rows,
 * the range of each setting, and that settings and the exit record persist in the record store.
 * Each test walks the menu with real key presses through the emulator host.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void splashShowsTheVersionAndAnyKeyOpensTheMenuWhichScrolls() throws Exception {
        Host host = Host.start();
        host.waitForScreen(10);
        // The version must be three dot-separated numbers, such as 1.2.3.
        assertTrue(host.midlet.getAppProperty("MIDlet-Version").matches("\\d+\\.\\d+\\.\\d+"));
        host.waitFor("the splash to take keys", () -> host.stateTick() > 10);
        host.press('1');
        host.waitForScreen(8);
        assertEquals("New game", host.menuItems()[0]);
        assertEquals(0, host.selectedItem());
        // Ten presses of 8 stop at the last row, 7. selectedItem adds the scroll offset, so the
        // list scrolls rather than wrapping.
        for (int i = 0; i < 10; i++) host.press('8');
        assertEquals(7, host.selectedItem());
        assertTrue(host.menuItems()[7].startsWith("StatBar"));
        host.press('2');
        assertEquals(6, host.selectedItem());
    }

    @Test
    public void settingsStayInTheirRangesAndComeBackAtTheNextStart() throws Exception {
        Host host = Host.atMenu();
        // These are the defaults after the record store is emptied.
        assertArrayEquals(new String[] {"New game", "Continue", "Exit", "Cntrl: TURN", "Y swap: OFF",
            "Speed: 6", "Zoom: Normal", "StatBar: Right"}, host.menuItems());
        host.choose(3);
        host.choose(4);
        host.choose(5);
        // Speed starts at 6. Three presses of 6 give only 8, and six presses of 4 then give only
        // 3, so Speed stays within 3 to 8.
        host.press('6', '6', '6');
        assertEquals("Speed: 8", host.menuItems()[5]);
        host.press('4', '4', '4', '4', '4', '4');
        assertEquals("Speed: 3", host.menuItems()[5]);
        host.choose(6);
        // Four presses of 4 stop at Tiny, and the two presses of 9 then bring it back to Normal.
        host.press('4', '4', '4', '4');
        assertEquals("Zoom: Tiny", host.menuItems()[6]);
        host.press('9', '9');
        host.choose(7);
        String[] changed = {"New game", "Continue", "Exit", "Cntrl: DIR", "Y swap: ON",
            "Speed: 3", "Zoom: Normal", "StatBar: Bottom"};
        assertArrayEquals(changed, host.menuItems());

        host.choose(2);
        // A second start reads the settings back from the record store.
        Host again = Host.toMenu();
        assertArrayEquals(changed, again.menuItems());
    }

    @Test
    public void exitSavesTheRecordStoreAndEndsTheMidlet() throws Exception {
        Host host = Host.atMenu();
        host.choose(7);
        host.choose(2);
        assertFalse(host.running());
        byte[] record = Host.record();
        assertEquals(2000, record.length);
        // StatBar: Bottom is kept as bit value 8 of byte 0.
        assertTrue("StatBar: Bottom is saved", (record[0] & 8) != 0);
        // The last byte must equal the byte sum of the first 1999.
        assertEquals(Host.checksum(record), record[1999]);
    }
}
