/*
 * Plays real levels through the emulator: level 1 generation, eating and turning under TURN and
 * DIR controls, timing at two speeds, the cell size of each zoom, losing lives down to game over,
 * and the end-of-level bonus. Tests clear the start area and place prizes and walls themselves, so
 * the worm's path is known. Screens: 1 is play, 2 pause, 3 crash, 4 level start, 5 bonus, 7 score
 * and 8 menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void newGameGeneratesLevelOneThenTheWormEatsAndTurns() throws Exception {
        Host host = Host.atMenu();
        host.newGame();
        assertEquals(1, host.state().level);
        assertEquals(60, host.board().columns);
        assertEquals(10, host.board().getPrizeCount());
        host.clearStart();
        // One prize goes at 6,4, just below where the worm first appears, and one far right at
        // 30,4.
        host.layout(6, 4, 30, 4);
        host.press('1');
        // staticIndex is the arrow direction: 2 is down and 1 is right, the same codes
        // getDirection uses.
        host.waitFor("the arrow to point down", () -> (Integer) host.get(host.canvas, "staticIndex") == 2);
        assertEquals(6, host.length());
        host.waitFor("the prize to be eaten", () -> host.state().score == 25);
        assertEquals(1, host.board().getPrizeCount());
        // Eating adds 25 points and 6 to the length: 6 becomes 12, the pending growth included.
        assertEquals("the worm grows by 6", 12, host.length());
        host.waitFor("the arrow to point right", () -> (Integer) host.get(host.canvas, "staticIndex") == 1);
        assertEquals(7, host.state().lives);

        // TURN: 6 turns the worm from down to left, 4 back to down
        int y = host.head().getY();
        host.press('6');
        host.waitFor("a move left", () -> host.head().getX() < 6);
        assertEquals(4, host.snake().direction);
        host.press('4');
        // The head must move more than one row past y, so the turn back to down is shown by moves,
        // not just set.
        host.waitFor("a move down", () -> host.head().getY() > y + 1);
        assertEquals(3, host.snake().direction);
        assertTrue(host.running());
    }

    @Test
    public void directionControlsFollowTheKeysWithAndWithoutYSwapAtTheChosenSpeed() throws Exception {
        Host host = Host.atMenu();
        host.choose(3); // Cntrl: DIR
        for (int swap = 0; swap < 2; swap++) {
            host.newGame();
            host.clearStart();
            host.layout(30, 30);
            host.press('1');
            host.waitForHead(6, 3);
            long start = System.currentTimeMillis();
            // From row 3 to row 6 is three moves. The elapsed time bounds each speed from below:
            // at least 400 ms at speed 6 and at least 900 ms at speed 3.
            host.waitForHead(6, 6);
            long took = System.currentTimeMillis() - start;
            // Under DIR, 8 asks for the opposite of the current direction, which is not taken.
            host.press('8'); // ignored while moving down
            host.press('6');
            host.waitFor("a move right", () -> host.head().getX() > 6);
            host.press('2');
            // With Y swap off, 2 turns the worm up (1); with it on, 2 turns it down (3).
            int up = swap == 0 ? 1 : 3;
            host.waitFor("a move " + (swap == 0 ? "up" : "down"), () -> host.snake().direction == up);
            host.press('5');
            host.waitForScreen(2);
            // On the pause screen, 8 then 5 selects the row that leads back to the menu.
            host.press('8', '5');
            host.waitForScreen(8);
            if (swap == 0) {
                assertTrue("3 moves at speed 6 took " + took, took >= 400);
                host.choose(4); // Y swap: ON
                host.select(5);
                host.press('4', '4', '4'); // Speed: 3
            }
            else {
                assertTrue("3 moves at speed 3 took " + took, took >= 900);
            }
        }
    }

    @Test
    public void eachZoomDrawsTheBoardAtItsCellSize() throws Exception {
        Host host = Host.atMenu();
        host.select(6);
        // Two presses of 4 set the smallest zoom. choose(6) at the end of each pass steps to the
        // next, giving cell sizes 3, 5, 7 and 9.
        host.press('4', '4');
        for (int zoom = 0; zoom < 4; zoom++) {
            if (zoom == 2) host.choose(7); // StatBar: Bottom, with the score
            host.newGame();
            int size = new int[] {3, 5, 7, 9}[zoom];
            assertEquals(size, host.board().cellSize);
            LevelBoard board = host.board();
            // The board plus the status bar fills the canvas: its width while the bar is on the
            // right, its height after zoom 2 puts the bar at the bottom.
            if (zoom < 2) assertEquals(host.canvas.getWidth(), board.usedWidth + board.hudWidth);
            else assertEquals(host.canvas.getHeight(), board.usedHeight + board.hudHeight);
            host.press('1');
            host.waitForHead(6, 3);
            host.press('5');
            host.waitForScreen(2);
            host.press('8', '5');
            host.waitForScreen(8);
            host.choose(6);
        }
    }

    @Test
    public void crashesCostLivesUntilGameOverAndTheHiScoreIsKept() throws Exception {
        Host host = Host.atMenu();
        host.newGame();
        host.clearStart();
        // The prize at 6,3 is eaten at once for 25 points. The segment's wall line from 4,6
        // crosses column 6, so the worm crashes at 6,6.
        host.layout(6, 3, 30, 30);
        host.segment(4, 6, 40, 40);
        host.press('1');
        // into a wall: the wall cell is knocked out
        host.waitForScreen(3);
        assertEquals(25, host.state().score);
        assertNull(host.board().getCell(6, 6));
        assertEquals(6, host.state().lives);
        int length = host.length();
        host.waitForScreen(1);
        // A crash leaves the length as it was, and the worm restarts at the top of column 6.
        assertEquals(length, host.length());
        assertEquals(6, host.head().getX());
        assertTrue("back at the top", host.head().getY() <= 2);

        // into itself
        host.waitForHead(6, 5);
        // Three right turns under TURN bring the head back into its own body.
        host.press('6', '6', '6');
        host.waitForScreen(3);
        assertEquals(5, host.state().lives);
        host.waitForScreen(1);

        // off the board
        host.press('6');
        host.waitForScreen(3);
        assertEquals(4, host.state().lives);
        assertTrue(host.head().getX() == 0);

        // A wall at 6,4 right after each restart costs one life per pass, from 3 down to -1. Only
        // then does the score screen (7) appear.
        for (int lives = 3; lives >= -1; lives--) {
            host.waitForScreen(1);
            host.serially(() -> host.board().setCell(new PackedPoint(6, 4, 1, 0)));
            host.waitForScreen(3);
            assertEquals(lives, host.state().lives);
        }
        host.waitForScreen(7);
        // The canvas still shows the old high score of 0, while the store already holds 25.
        assertEquals(0, host.get(host.canvas, "hiScore"));
        assertEquals(25, host.midlet.store.getHiScore());
        host.waitFor("the score screen to take keys", () -> host.stateTick() > 25);
        host.press('5');
        host.waitForScreen(8);
        assertEquals("no game to continue", 0, host.selectedItem());
        host.choose(2);
        // A restart reads the high score back from the record store.
        assertEquals(25, Host.start().midlet.store.getHiScore());
    }

    @Test
    public void eatingTheLastPrizeGivesTheBonusAndTheNextLevel() throws Exception {
        Host host = Host.atMenu();
        host.newGame();
        host.clearStart();
        host.layout(6, 4);
        host.press('1');
        host.waitForScreen(5);
        // The score, less the 25 for the prize, is the bonus. Passing 1000 points raises the lives
        // from 7 to 8.
        int bonus = host.state().score - 25;
        assertTrue("bonus " + bonus, bonus > 1100);
        assertEquals("" + bonus, host.get(host.canvas, "bonusText"));
        assertEquals("1000 points give a life", 8, host.state().lives);
        assertEquals(true, host.get(host.canvas, "extraLifeShown"));
        assertEquals(2, host.state().level);
        host.waitFor("the bonus screen to take keys", () -> host.stateTick() > 10);
        host.press('5');
        host.waitForLevel();
        assertEquals(63, host.board().columns);
        assertEquals(10, host.board().getPrizeCount());
        // Level 2 has a wall cell at 7,29.
        assertEquals(1, host.board().getCell(7, 29).getType());
    }
}
