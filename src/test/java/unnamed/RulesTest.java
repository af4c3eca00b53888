/*
 * Tests LevelBoard and WormState directly, without the emulator: cell packing, walls and worm
 * removal, the layouts of levels 1 to 60, the nearest-prize arrow, and how level numbers wrap.
 * Each board comes from buildLevel with no canvas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    private static LevelBoard board() {
        LevelBoard board = new LevelBoard(null);
        board.buildLevel(1);
        return board;
    }

    @Test
    public void fourCellsShareAnIntWithoutTouchingEachOther() {
        LevelBoard board = board();
        for (int x = 0; x < 4; x++) {
            // Columns 0 to 3 of one row are set in turn. Each cell must keep its own type and
            // pointer after its neighbours change.
            board.setCell(new PackedPoint(x, 7, 17, 4));
            assertEquals(17, board.getCell(x, 7).getType());
            assertEquals(4, board.getCell(x, 7).getPointer());
            board.setCell(new PackedPoint(x, 8, 1 + x, x));
        }
        board.resetCell(1, 7);
        assertNull(board.getCell(1, 7));
        for (int x = 0; x < 4; x++) {
            // The cleared column is compared as 0, so getCell is not called where it returns null.
            assertEquals(x == 1 ? 0 : 17, x == 1 ? 0 : board.getCell(x, 7).getType());
            assertEquals(1 + x, board.getCell(x, 8).getType());
            assertEquals(x, board.getCell(x, 8).getPointer());
        }
        // Coordinates outside the board give null; level 1 is 60 columns wide, so 60 is just past
        // the edge.
        assertNull(board.getCell(-1, 0));
        assertNull(board.getCell(60, 0));
    }

    @Test
    public void wallsSpareTheWormAndACrashErasesItFromTailToHead() {
        LevelBoard board = board();
        board.setCell(new PackedPoint(2, 2, 13, 2));
        board.setCell(new PackedPoint(3, 2, 8, 3));
        PackedPoint head = new PackedPoint(3, 3, 16, 3);
        board.setCell(head);
        // A type 18 cell at 5,3 lies in the wall's path, apart from the worm cells.
        board.setCell(new PackedPoint(5, 3, 18, 0));

        // The wall line of five cells from 1,3 leaves the type 16 head at 3,3 but replaces the
        // type 18 cell with 1.
        board.fillLine(1, 3, 5, true);
        assertEquals(16, board.getCell(3, 3).getType());
        assertEquals(1, board.getCell(5, 3).getType());
        assertEquals(1, board.getCell(1, 3).getType());

        // Removal from 2,2 to the head clears the three worm cells and leaves the wall at 2,3.
        board.removeWorm(head, board.getCell(2, 2));
        assertNull(board.getCell(2, 2));
        assertNull(board.getCell(3, 2));
        assertNull(board.getCell(3, 3));
        assertEquals(1, board.getCell(2, 3).getType());
    }

    @Test
    public void everyLevelFitsTheBoardAndLeavesTheStartColumnFree() {
        int previous = 0;
        for (int level = 1; level <= 60; level++) {
            LevelBoard board = new LevelBoard(null);
            int steps = board.buildLevel(level);
            assertTrue("level " + level, steps > 0 && board.columns <= 120 && board.rows <= 120);
            // Rows 0 to 20 of column 6, where the worm starts, must be empty on every level.
            for (int y = 0; y <= 20; y++) assertNull("level " + level + " at 6," + y, board.getCell(6, y));
            int walls = 0;
            for (int x = 0; x < board.columns; x++) {
                // The layout is hashed as walls*31 + type over all cells, row by row within each
                // column. Level 1 hashes to 0 because it has no walls, and each later level must
                // differ from the one before it.
                for (int y = 0; y < board.rows; y++) walls = walls * 31 + (board.getCell(x, y) == null ? 0 : board.getCell(x, y).getType());
            }
            assertTrue("level " + level + " has its own layout", level == 1 ? walls == 0 : walls != previous);
            previous = walls;
        }
    }

    @Test
    public void theArrowPointsAtTheNearestPrizeLeft() {
        LevelBoard board = board();
        board.visibleColumns = 20;
        board.visibleRows = 20;
        PackedPoint head = new PackedPoint(30, 30);
        board.startPrizes(head);
        board.placePrize(30, 25);
        board.placePrize(33, 30);
        board.placePrize(30, 40);
        board.placePrize(22, 30);
        board.placePrize(50, 50);
        board.findNearestPrize(head);
        // Arrow codes are 0 up, 1 right, 2 down and 3 left. Prizes are eaten nearest first: 33,30
        // at distance 3, then 30,25, 22,30 and 30,40. Last, 50,50 gives 5.
        int[] expected = {1, 0, 3, 2, 5};
        int[][] eaten = {{33, 30}, {30, 25}, {22, 30}, {30, 40}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], board.getDirection(head));
            board.removePrize(new PackedPoint(eaten[i][0], eaten[i][1]));
            board.findNearestPrize(head);
        }
        assertEquals("far below right", expected[4], board.getDirection(head));
        assertEquals(1, board.getPrizeCount());
        assertArrayEquals(new int[] {50, 50}, board.getPrizeArray());
    }

    @Test
    public void levelNumbersOutsideThePlayedRangeStartAgainAtOne() {
        WormState state = new WormState();
        // 150 and 255 fall back to 1, while 201 is kept. Of the two levels tried, only 23 is
        // special.
        state.setLevel(150);
        assertEquals(1, state.level);
        state.setLevel(255);
        assertEquals(1, state.level);
        state.setLevel(201);
        assertEquals(201, state.level);
        state.setLevel(23);
        assertTrue(state.special);
        state.setLevel(22);
        assertFalse(state.special);
    }
}
