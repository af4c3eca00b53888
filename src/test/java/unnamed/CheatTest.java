/*
 * Plays a new game and, on the pause screen (screen 2), types digit codes that switch the memory
 * display on and off, make a crash cost no life, end the level with no bonus, and jump to a chosen
 * level. After each code it waits for the resulting screen and checks the canvas or game state.
 * Each section starts where the one before it left off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    @Test
    public void codesTypedOnThePauseScreen() throws Exception {
        Host host = Host.atMenu();
        host.newGame();
        host.press('1');
        // The head reaching 6,3 shows that play has started before the first pause.
        host.waitForHead(6, 3);

        // memory display: on after Continue, off after a second entry
        for (boolean shown : new boolean[] {true, false}) {
            host.press('5');
            host.waitForScreen(2);
            host.press('2', '2', '2', '2', '2', '2', '2', '2');
            // Polls until eight more state ticks have passed, asserting on every poll, so the flag
            // must hold steady rather than flicker.
            for (int frame = host.stateTick(); host.stateTick() < frame + 8; Thread.sleep(5)) {
                assertEquals(shown, host.get(host.canvas, "showMemory"));
            }
            host.press('5');
            host.waitForScreen(1);
            assertEquals(shown, host.get(host.canvas, "showMemory"));
        }

        // invincibility: a crash costs no life
        host.press('5');
        host.waitForScreen(2);
        host.press('1', '1', '3', '3', '7', '9', '7', '9', '3', '1', '5');
        // Drops a type 1 cell two rows below the head in column 6, in the worm's path, so that a
        // crash follows.
        host.serially(() -> host.board().setCell(new PackedPoint(6, host.head().getY() + 2, 1, 0)));
        host.waitForScreen(3);
        host.waitForScreen(1);
        // Seven is the starting count, so the crash cost nothing.
        assertEquals(7, host.state().lives);

        // end of level with no bonus
        host.press('5');
        host.waitForScreen(2);
        host.press('7', '1', '7', '1', '1', '7', '3', '7', '3', '3', '9');
        host.waitForScreen(5);
        assertEquals("Too slow; No bonus", "", host.get(host.canvas, "bonusText"));
        // The bonus screen does not take keys until more than 10 ticks have passed.
        host.waitFor("the bonus screen to take keys", () -> host.stateTick() > 10);
        host.press('5');
        host.waitForLevel();
        assertEquals(2, host.state().level);
        // Level 2 is 63 columns wide.
        assertEquals(63, host.board().columns);

        // level select: 1 3 7 7 3 1 9 1 3, then the digits 1 3
        host.press('1');
        host.waitForHead(6, 3);
        host.press('5');
        host.waitForScreen(2);
        // The nine-digit code is followed by the level number, 1 then 3.
        host.press('1', '3', '7', '7', '3', '1', '9', '1', '3', '1', '3');
        host.waitForScreen(5);
        assertEquals(13, host.state().level);
        host.waitFor("the bonus screen to take keys", () -> host.stateTick() > 10);
        host.press('5');
        host.waitForLevel();
        assertEquals(70, host.board().columns);
        assertTrue(host.running());
    }
}
