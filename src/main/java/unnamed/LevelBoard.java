/*
 * Keeps a level board of one-byte cells, sizes it to a panel beside a HUD strip, builds each
 * level's obstacle pattern, and places random walls and prizes. setPanelSize must come before
 * setCellSize, which computes the pixel layout. buildLevel clears and reallocates the grid, draws
 * obstacles through countRegion, countBand and countEdges, and returns a number derived from the
 * free cell count. generateLayout then needs that grid to seed prizes and write the two given
 * points. All cell access runs through getCell and setCell, which ignore positions outside columns
 * by rows and treat type 0 as empty.
 */
package unnamed;

public final class LevelBoard
{
  // Each int holds four cells of one byte: low 5 bits are the type, the upper 3 bits the direction.
  private int[] cells;
  public int cellSize;
  public int columns;
  public int rows;
  /**
   * Counts of whole cells that fit the grid area, and the zero-based middle cell of each axis, all
   * set by layout; getDirection compares prize distances with half of the visible counts.
   */
  public int visibleColumns;
  public int visibleRows;
  public int centerColumn;
  public int centerRow;
  public int originX;
  public int originY;
  /**
   * Grid area in pixels, cut down to a multiple of cellSize; the cut pixels are handed to the HUD
   * strip.
   */
  public int usedWidth;
  public int usedHeight;
  /**
   * HUD strip rectangle, along the bottom or the right edge of the panel depending on the
   * layoutBottom flag given to setCellSize.
   */
  public int hudY;
  public int hudX;
  public int hudWidth;
  public int hudHeight;
  /**
   * Ints per row: columns rounded up to a multiple of four, divided by four.
   */
  private int stride;
  private int panelWidth;
  private int panelHeight;
  /**
   * Created by startPrizes; every prize method dereferences it, so they throw until startPrizes
   * has run.
   */
  private PointList prizes;
  /**
   * Receives the start points of the two walls laid by addWallSegment.
   */
  private SaveStore listener;

  /**
   * Everything starts at zero or null; the board holds no cells until buildLevel allocates them.
   */
  public LevelBoard(SaveStore listener)
  {
    this.prizes = null;
    this.panelHeight = 0;
    this.panelWidth = 0;
    this.stride = 0;
    this.hudHeight = 0;
    this.hudWidth = 0;
    this.hudX = 0;
    this.hudY = 0;
    this.usedHeight = 0;
    this.usedWidth = 0;
    this.originY = 0;
    this.originX = 0;
    this.centerRow = 0;
    this.centerColumn = 0;
    this.visibleRows = 0;
    this.visibleColumns = 0;
    this.rows = 0;
    this.columns = 0;
    this.cellSize = 0;
    this.cells = null;
    this.listener = listener;
  }

  /**
   * Only stores the size; nothing is recomputed until setCellSize, so call this first.
   */
  public final void setPanelSize(int width, int height)
  {
    this.panelWidth = width;
    this.panelHeight = height;
  }

  /**
   * size must be positive, because layout divides and takes remainders by it.
   */
  public final void setCellSize(int size, boolean layoutBottom)
  {
    this.cellSize = size;
    layout(layoutBottom);
  }

  /**
   * Splits the panel between grid and HUD. Example with a 176 by 208 panel, cell size 8, bottom
   * strip and a 12 pixel font: height 196 leaves 4 spare pixels, so usedHeight is 192, visibleRows
   * 24, centerRow 11, and the strip grows to start at 192 with height 16; width 176 divides
   * exactly, giving 22 columns and centerColumn 10.
   */
  private final void layout(boolean layoutBottom)
  {
    int width;
    int height;
    if (layoutBottom)
    {
      this.hudWidth = this.panelWidth;
      // The strip is at least 9 pixels tall even with a smaller font.
      this.hudHeight = Utils.getSmallFont().getHeight();
      if (this.hudHeight < 9) {
        this.hudHeight = 9;
      }
      this.hudX = 0;
      this.hudY = this.panelHeight - this.hudHeight;

      width = this.panelWidth;
      height = this.panelHeight - this.hudHeight;
    }
    else
    {
      // The side strip is as wide as two digits in the small font.
      this.hudWidth = Utils.getSmallFont().stringWidth("88");
      this.hudHeight = this.panelHeight;
      this.hudX = (this.panelWidth - this.hudWidth);
      this.hudY = 0;

      width = this.panelWidth - this.hudWidth;
      height = this.panelHeight;
    }

    this.usedWidth = (width - width % this.cellSize);
    this.usedHeight = (height - height % this.cellSize);
    this.originX = 0;
    this.originY = 0;
    this.visibleColumns = (this.usedWidth / this.cellSize);
    this.visibleRows = (this.usedHeight / this.cellSize);
    // With an even count the centre is the left or upper of the two middle cells, e.g. 22 columns
    // give 10.
    this.centerColumn = ((this.visibleColumns - 1) / 2);
    this.centerRow = ((this.visibleRows - 1) / 2);
    if (layoutBottom)
    {
      // Moving the strip edge back by the leftover pixels keeps grid plus strip covering the whole
      // panel with no gap.
      this.hudY -= height % this.cellSize;
      this.hudHeight += height % this.cellSize;
    }
    else
    {
      this.hudX -= width % this.cellSize;
      this.hudWidth += width % this.cellSize;
    }
  }

  public final void clear()
  {
    // Positions inside the old bounds throw until allocate runs, because columns and rows keep
    // their old values while cells is null.
    this.cells = null;
  }

  private void allocate()
  {
    // Example: 63 columns pad to 64, so stride is 16 and 63 rows need 1008 ints; the padding bytes
    // are never addressed because getCell and setCell reject x at or beyond columns.
    int paddedColumns = this.columns;
    if (paddedColumns % 4 > 0) {
      paddedColumns += 4 - paddedColumns % 4;
    }
    this.stride = (paddedColumns / 4);
    this.cells = new int[this.rows * this.stride];

    // Every cell starts at byte 0, which getCell reports as empty.
    for (int index = 0; index < this.cells.length; index++) {
      this.cells[index] = 0;
    }
  }

  /**
   * Returns null outside the board and for any cell whose type is 0, so callers treat null as
   * empty or missing; otherwise a new PackedPoint carries position, type and pointer.
   */
  public final PackedPoint getCell(int x, int y)
  {
    if ((x < 0) || (y < 0) || (y >= this.rows) || (x >= this.columns)) {
      return null;
    }
    int slot = x % 4;
    int packed = this.cells[(y * this.stride + x / 4)];
    int value = 0;

    switch (slot)
    {
      case 0:
        // Masking and dividing by 256 to the power of the slot moves the chosen byte down to the
        // low end.
        value = packed & 0xFF;
        break;
      case 1:
        value = (packed & 0xFF00) / 256;
        break;
      case 2:
        value = (packed & 0xFF0000) / 65536;
        break;
      default:
        // For the top byte the masked int is negative once bit 31 is set, so the division yields
        // -128 to -1 for bytes 0x80 to 0xFF.
        value = (packed & 0xFF000000) / 16777216;
    }

    // Tested before the sign fix; it still works because adding 256 does not change a value modulo
    // 32. Example: byte 0x85 reads as -123, -123 % 32 is -27, so not empty, and -123 + 256 gives
    // 133, type 5 and pointer 4.
    if (value % 32 == 0) {
      return null;
    }
    if (value < 0) {
      value += 256;
    }

    // The low 5 bits give the type (0 to 31), the upper 3 bits the pointer (0 to 7).
    return new PackedPoint(x, y, value % 32, value / 32);
  }

  public final PackedPoint getCellAt(PackedPoint packedPoint)
  {
    return getCell(packedPoint.getX(), packedPoint.getY());
  }

  /**
   * Type 0 with pointer 0 makes the cell read as empty.
   */
  public final void resetCell(int x, int y)
  {
    setCell(new PackedPoint(x, y, 0, 0));
  }

  /**
   * Writes outside the board are dropped silently. The type must stay below 32 and the pointer
   * below 8, or the encoded value no longer fits the cell's byte and the addition spills beyond
   * it.
   */
  public final void setCell(PackedPoint packedPoint)
  {
    int x = packedPoint.getX();
    int y = packedPoint.getY();
    if ((x < 0) || (y < 0) || (y >= this.rows) || (x >= this.columns)) {
      return;
    }
    int slot = x % 4;
    int packed = this.cells[(y * this.stride + x / 4)];
    // Example: pointer 2 and type 3 encode as 67.
    int encoded = packedPoint.getPointer() * 32 + packedPoint.getType();

    switch (slot)
    {
    case 0:
      packed = (packed & 0xFFFFFF00) + encoded;
      break;
    case 1:
      packed = (packed & 0xFFFF00FF) + encoded * 256;
      break;
    case 2:
      packed = (packed & 0xFF00FFFF) + encoded * 65536;
      break;
    default:
      // Multiplying by 16777216 may overflow into the sign bit, which still leaves exactly the
      // intended bit pattern in the top byte.
      packed = (packed & 0xFFFFFF) + encoded * 16777216;
    }
    this.cells[(y * this.stride + x / 4)] = packed;
  }

  /**
   * Clears a chain of cells from tail up to and including head. Each cell's pointer names the
   * neighbour to read next: 1 is y - 1, 3 is y + 1, 4 is x - 1 and 2 is x + 1. The loop ends only
   * when a neighbour read has head's position, so the chain must lead from tail to head through
   * occupied cells with pointers 1 to 4.
   */
  public final void removeWorm(PackedPoint head, PackedPoint tail)
  {
    PackedPoint source = null;
    PackedPoint current = tail;
    do
    {
      int dir = current.getPointer();
      if (dir == 1) {
        source = getCell(current.getX(), current.getY() - 1);
      }
      if (dir == 3) {
        source = getCell(current.getX(), current.getY() + 1);
      }
      if (dir == 4) {
        source = getCell(current.getX() - 1, current.getY());
      }
      if (dir == 2) {
        source = getCell(current.getX() + 1, current.getY());
      }
      resetCell(current.getX(), current.getY());
      if (source.comparePosition(head) == 0)
      {
        resetCell(source.getX(), source.getY());
        return;
      }

      current = source;
    }
    while (true);
  }

  /**
   * Example: 10 prizes left on a 60 by 60 board give 10 * 120 = 1200.
   */
  public final int getBonusTicks()
  {
    return getPrizeCount() * (this.columns + this.rows);
  }

  /**
   * Sets the board size for the level, allocates it, draws its obstacles and returns capacity / 47
   * plus three per level after the first. capacity starts as columns * rows and loses every cell
   * the obstacle helpers newly fill; they count only cells that were empty, so overlapping
   * obstacles are not subtracted twice. A level below 1 matches no branch: cells stays null and
   * the result is (level - 1) * 3.
   */
  public final int buildLevel(int level)
  {
    int i = 0;

    clear();
    if (level == 1)
    {
      this.columns = 60;
      this.rows = 60;
      allocate();
      // Level 1 has no obstacles: 3600 / 47 = 76, so it returns 76.
      i = this.columns * this.rows;
    }
    if (level == 2)
    {
      this.columns = 63;
      this.rows = 63;
      allocate();
      int capacity = this.columns * this.rows;
      // Example: a 48 by 5 block at (7, 29) fills 240 empty cells, leaving 3969 - 240 = 3729, and
      // 3729 / 47 + 3 = 82.
      capacity -= countRegionDefault(7, this.rows / 2 - 2, this.columns - 15, 5, 0);
      i = capacity;
    }
    if (level == 3)
    {
      this.columns = 66;
      this.rows = 66;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(this.columns / 2 - 2, 7, 5, this.rows - 15, 1);
      i = capacity;
    }
    if (level == 4)
    {
      this.columns = 69;
      this.rows = 69;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 11, 11, 4);
      capacity -= countRegionDefault(10, this.rows - 20, 11, 11, 3);
      capacity -= countRegionDefault(this.columns - 20, 10, 11, 11, 2);
      capacity -= countRegionDefault(this.columns - 20, this.rows - 20, 11, 11, 0);
      capacity -= countRegionDefault(this.columns / 2 - 5, this.rows / 2 - 5, 11, 11, 3);
      i = capacity;
    }
    if (level == 5)
    {
      this.columns = 72;
      this.rows = 72;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(10, 62, 52, 7, false, 0);
      capacity -= countBand(52, 52, 20, 5, true, 1);
      i = capacity;
    }
    if (level == 6)
    {
      this.columns = 72;
      this.rows = 72;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 20, 52, 5, 4);
      capacity -= countRegionDefault(20, 10, 5, 52, 4);
      capacity -= countEdges(35, 52);
      i = capacity;
    }
    if (level == 7)
    {
      this.columns = 75;
      this.rows = 69;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 45, 5, 0);
      capacity -= countRegionDefault(10, 54, 45, 5, 0);
      capacity -= countRegionDefault(10, 10, 5, 49, 0);
      capacity -= countRegionDefault(25, 32, 35, 5, 1);
      i = capacity;
    }
    if (level == 8)
    {
      this.columns = 60;
      this.rows = 80;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 40, 4, 0);
      capacity -= countRegionDefault(10, 10, 4, 20, 0);
      capacity -= countRegionDefault(46, 10, 4, 20, 0);
      capacity -= countRegionDefault(10, 66, 40, 4, 1);
      capacity -= countRegionDefault(10, 50, 4, 20, 1);
      capacity -= countRegionDefault(46, 50, 4, 20, 1);
      capacity -= countRegionDefault(28, 22, 5, 36, 4);
      // Only a share of the free cells counts on this level, here two thirds; levels 9, 13, 22 and
      // 25 use other fractions.
      i = capacity * 2 / 3;
    }
    if (level == 9)
    {
      this.columns = 80;
      this.rows = 80;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 3, 60, 4);
      capacity -= countRegionDefault(10, 68, 61, 3, 4);
      capacity -= countRegionDefault(68, 10, 3, 61, 4);
      capacity -= countRegionDefault(25, 10, 45, 3, 4);
      capacity -= countRegionDefault(25, 10, 3, 45, 4);
      capacity -= countRegionDefault(25, 53, 30, 3, 4);
      i = capacity / 2;
    }
    if (level == 10)
    {
      this.columns = 70;
      this.rows = 70;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(10, 30, 20, 5, false, 2);
      capacity -= countBand(40, 30, 20, 5, false, 3);
      capacity -= countBand(10, 60, 20, 5, false, 3);
      capacity -= countBand(40, 60, 20, 5, false, 2);
      i = capacity;
    }
    if (level == 11)
    {
      this.columns = 90;
      this.rows = 60;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 5, 40, 0);
      capacity -= countBand(12, 10, 20, 5, true, 0);
      capacity -= countBand(30, 30, 20, 5, false, 0);
      capacity -= countRegionDefault(48, 10, 5, 40, 0);
      capacity -= countRegionDefault(48, 28, 30, 5, 0);
      capacity -= countRegionDefault(75, 10, 5, 40, 0);
      i = capacity;
    }
    if (level == 12)
    {
      this.columns = 80;
      this.rows = 80;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 25, 3, 1);
      capacity -= countRegionDefault(45, 10, 25, 3, 1);
      capacity -= countRegionDefault(10, 10, 3, 25, 1);
      capacity -= countRegionDefault(68, 10, 3, 25, 1);
      capacity -= countRegionDefault(10, 68, 25, 3, 1);
      capacity -= countRegionDefault(45, 68, 25, 3, 1);
      capacity -= countRegionDefault(10, 45, 3, 25, 1);
      capacity -= countRegionDefault(68, 45, 3, 26, 1);
      capacity -= countRegionDefault(30, 25, 20, 3, 0);
      capacity -= countRegionDefault(30, 53, 20, 3, 0);
      capacity -= countRegionDefault(25, 30, 3, 20, 0);
      capacity -= countRegionDefault(53, 30, 3, 20, 0);
      // Some levels also take a flat number of cells off the count.
      capacity -= 30;
      i = capacity;
    }
    if (level == 13)
    {
      this.columns = 70;
      this.rows = 70;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(12, 25, 15, 3, false, 5);
      capacity -= countRegionDefault(12, 24, 15, 3, 5);
      capacity -= countBand(12, 39, 15, 3, false, 5);
      capacity -= countRegionDefault(12, 38, 15, 3, 5);
      capacity -= countBand(12, 53, 15, 3, false, 5);
      capacity -= countBand(28, 32, 15, 3, false, 5);
      capacity -= countRegionDefault(28, 31, 15, 3, 5);
      capacity -= countBand(28, 46, 15, 3, false, 5);
      capacity -= countRegionDefault(28, 45, 15, 3, 5);
      capacity -= countBand(28, 60, 15, 3, false, 5);
      capacity -= countBand(44, 25, 15, 3, false, 5);
      capacity -= countRegionDefault(44, 24, 15, 3, 5);
      capacity -= countBand(44, 39, 15, 3, false, 5);
      capacity -= countRegionDefault(44, 38, 15, 3, 5);
      capacity -= countBand(44, 53, 15, 3, false, 5);
      capacity -= countRegionDefault(44, 52, 16, 3, 5);
      i = capacity * 8 / 11;
    }
    if (level == 14)
    {
      this.columns = 100;
      this.rows = 70;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(15, 0, 7, 55, 3);
      capacity -= countRegionDefault(37, 15, 7, 55, 2);
      capacity -= countRegionDefault(59, 0, 7, 55, 3);
      capacity -= countRegionDefault(81, 15, 7, 55, 2);
      capacity -= 30;
      i = capacity;
    }
    if (level == 15)
    {
      this.columns = 80;
      this.rows = 80;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(18, 0, 5, 40, 2);
      capacity -= countRegionDefault(0, 58, 40, 5, 3);
      capacity -= countRegionDefault(58, 40, 5, 40, 2);
      capacity -= countRegionDefault(40, 18, 40, 5, 3);
      capacity -= countBand(30, 50, 20, 3, false, 1);
      capacity -= countBand(30, 30, 20, 3, true, 1);
      capacity -= 25;
      i = capacity;
    }
    if (level == 16)
    {
      this.columns = 80;
      this.rows = 80;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(19, 60, 60, 9, false, 1);
      capacity -= countBand(0, 40, 30, 7, false, 1);
      capacity -= countBand(41, 79, 29, 7, false, 1);
      capacity -= 30;
      i = capacity;
    }
    if (level == 17)
    {
      this.columns = 90;
      this.rows = 90;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(0, 0, 5, 5, true, 0);
      capacity -= countBand(7, 7, 33, 5, true, 0);
      capacity -= countRegionDefault(37, 19, 4, 20, 0);
      capacity -= countBand(0, 89, 40, 5, false, 1);
      capacity -= countRegionDefault(21, 48, 20, 4, 1);
      capacity -= countBand(49, 49, 40, 5, true, 0);
      capacity -= countRegionDefault(49, 51, 4, 20, 0);
      capacity -= countBand(49, 40, 40, 5, false, 1);
      capacity -= countRegionDefault(49, 38, 20, 4, 1);
      capacity -= 30;
      i = capacity;
    }
    if (level == 18)
    {
      this.columns = 100;
      this.rows = 70;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(10, 30, 20, 5, false, 0);
      capacity -= countRegionDefault(29, 10, 55, 4, 0);
      capacity -= countBand(10, 40, 20, 5, true, 0);
      capacity -= countRegionDefault(29, 58, 55, 4, 0);
      capacity -= countRegionDefault(40, 26, 40, 4, 3);
      capacity -= countRegionDefault(40, 41, 40, 4, 3);
      capacity -= countRegionDefault(24, 25, 18, 21, 4);
      capacity -= countBand(78, 28, 15, 5, false, 3);
      capacity -= countBand(78, 41, 15, 5, true, 3);
      capacity -= countRegionDefault(75, 33, 25, 5, 5);
      capacity -= 30;
      i = capacity;
    }
    if (level == 19)
    {
      this.columns = 90;
      this.rows = 90;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(45, 27, 5, 14, 2);
      capacity -= countRegionDefault(15, 10, 5, 45, 0);
      capacity -= countRegionDefault(15, 53, 45, 5, 0);
      capacity -= countRegionDefault(58, 25, 5, 33, 0);
      capacity -= countRegionDefault(45, 24, 18, 5, 0);
      capacity -= countRegionDefault(30, 38, 20, 5, 1);
      capacity -= countRegionDefault(30, 10, 5, 30, 1);
      capacity -= countRegionDefault(30, 10, 47, 5, 1);
      capacity -= countRegionDefault(75, 10, 5, 49, 1);
      capacity -= countRegionDefault(15, 70, 10, 10, 4);
      capacity -= countRegionDefault(42, 70, 10, 10, 4);
      capacity -= countRegionDefault(70, 70, 10, 10, 4);
      capacity -= 30;
      i = capacity;
    }
    if (level == 20)
    {
      this.columns = 105;
      this.rows = 90;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(10, 40, 35, 5, false, 0);
      capacity -= countBand(10, 38, 30, 5, true, 0);
      capacity -= countBand(38, 68, 35, 5, false, 0);
      capacity -= countBand(35, 45, 35, 5, false, 1);
      capacity -= countBand(68, 10, 30, 5, true, 1);
      capacity -= countBand(53, 83, 45, 5, false, 1);
      capacity -= 50;
      i = capacity;
    }
    if (level == 21)
    {
      this.columns = 90;
      this.rows = 110;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(10, 68, 30, 5, true, 2);
      capacity -= countBand(38, 98, 45, 5, false, 2);
      capacity -= countBand(38, 10, 45, 5, true, 2);
      capacity -= countBand(10, 40, 30, 5, false, 2);
      capacity -= countBand(10, 38, 30, 5, true, 2);
      capacity -= countBand(38, 68, 15, 5, false, 2);
      capacity -= countBand(38, 40, 15, 5, true, 2);
      capacity -= 70;
      i = capacity;
    }
    if (level == 22)
    {
      this.columns = 95;
      this.rows = 95;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(10, 10, 60, 3, 0);
      capacity -= countRegionDefault(68, 10, 3, 47, 0);
      capacity -= countRegionDefault(53, 55, 18, 3, 0);
      capacity -= countRegionDefault(10, 25, 45, 3, 1);
      capacity -= countRegionDefault(10, 25, 3, 61, 1);
      capacity -= countRegionDefault(53, 25, 3, 18, 1);
      capacity -= countRegionDefault(25, 40, 18, 3, 0);
      capacity -= countRegionDefault(25, 40, 3, 45, 0);
      capacity -= countRegionDefault(25, 83, 61, 3, 0);
      capacity -= countRegionDefault(40, 55, 3, 18, 1);
      capacity -= countRegionDefault(40, 70, 45, 3, 1);
      capacity -= countRegionDefault(83, 10, 3, 63, 1);
      i = capacity * 4 / 5;
    }
    if (level == 23)
    {
      this.columns = 95;
      this.rows = 95;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(9, 24, 3, 17, 0);
      capacity -= countBand(9, 39, 17, 3, true, 0);
      capacity -= countBand(9, 54, 17, 3, true, 1);
      capacity -= countRegionDefault(25, 69, 16, 3, 1);
      capacity -= countRegionDefault(24, 84, 17, 3, 0);
      capacity -= countBand(39, 86, 17, 3, false, 0);
      capacity -= countBand(54, 86, 17, 3, false, 1);
      capacity -= countRegionDefault(69, 54, 3, 17, 1);
      capacity -= countBand(69, 39, 17, 3, true, 0);
      capacity -= countRegionDefault(84, 55, 3, 16, 0);
      capacity -= countRegionDefault(54, 24, 17, 3, 1);
      capacity -= countBand(69, 24, 17, 3, true, 1);
      capacity -= countBand(39, 26, 17, 3, false, 0);
      capacity -= countRegionDefault(55, 9, 16, 3, 0);
      capacity -= countRegionDefault(24, 25, 3, 16, 1);
      capacity -= countBand(24, 26, 17, 3, false, 1);
      capacity -= 70;
      i = capacity;
    }
    if (level == 24)
    {
      this.columns = 100;
      this.rows = 100;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countBand(10, 10, 80, 5, true, 1);
      capacity -= countRegionDefault(10, 12, 5, 77, 1);
      capacity -= countBand(10, 90, 35, 5, false, 1);
      capacity -= countBand(55, 45, 35, 5, false, 1);
      capacity -= countRegionDefault(86, 12, 5, 77, 1);
      capacity -= 80;
      i = capacity;
    }
    if (level == 25)
    {
      this.columns = 120;
      this.rows = 120;
      allocate();
      int capacity = this.columns * this.rows;
      capacity -= countRegionDefault(8, 8, 103, 5, 0);
      capacity -= countRegionDefault(8, 8, 5, 73, 0);
      capacity -= countBand(8, 82, 54, 5, false, 0);
      capacity -= countRegionDefault(28, 28, 33, 5, 0);
      capacity -= countBand(8, 112, 104, 5, false, 0);
      capacity -= countRegionDefault(10, 108, 103, 5, 0);
      capacity -= countRegionDefault(108, 36, 5, 77, 0);
      capacity -= countBand(58, 88, 54, 5, false, 0);
      capacity -= countRegionDefault(58, 86, 34, 5, 0);
      i = capacity * 5 / 7;
    }
    // From level 26 the board grows by two per level from 110, and the obstacle style rotates
    // through kinds 0 to 5.
    if (level >= 26)
    {
      int extra = level - 26;
      this.columns = (110 + extra * 2);
      this.rows = (110 + extra * 2);
      allocate();
      // The clamp comes after allocate, so beyond 120 the array and stride keep the larger size
      // while only the first 120 columns and rows are in bounds.
      if (this.columns > 120) {
        this.columns = 120;
      }
      if (this.rows > 120) {
        this.rows = 120;
      }
      int capacity = this.columns * this.rows;

      // The chain sets kind to extra % 6.
      int kind = 5;
      if (extra % 6 == 0) {
        kind = 0;
      }
      if (extra % 6 == 1) {
        kind = 1;
      }
      if (extra % 6 == 2) {
        kind = 2;
      }
      if (extra % 6 == 3) {
        kind = 3;
      }
      if (extra % 6 == 4) {
        kind = 4;
      }
      if (extra % 6 == 5) {
        kind = 5;
      }
      // A band starting at row 10 heading to larger y, one starting at rows - 10 heading to
      // smaller y, and a horizontal and a vertical bar through the middle.
      capacity -= countBand(10, 10, this.columns - 20, 5, true, kind);
      capacity -= countBand(10, this.rows - 10, this.columns - 20, 5, false, kind);
      capacity -= countRegionDefault(10, this.rows / 2 - 2, this.columns - 20 + 1, 5, kind);
      capacity -= countRegionDefault(this.columns / 2 - 2, 10, 5, this.rows - 20 + 1, kind);

      // Adds exactly 40 * extra to the result, since 47 * 40 * extra divides evenly by 47.
      capacity += extra * 47 * 40;
      i = capacity;
    }
    return i / 47 + (level - 1) * 3;
  }

  /**
   * Lays one horizontal and one vertical 5-cell wall, each allowed one penalty point, then reports
   * both starting cells to the listener.
   */
  public final void addWallSegment()
  {
    PackedPoint first = placeRandomWall(true, 5, 1);
    PackedPoint second = placeRandomWall(false, 5, 1);
    if ((first != null) && (second != null)) {
      this.listener.addSegment(first.getX(), first.getY(), second.getX(), second.getY());
    }
  }

  /**
   * Needs a grid from buildLevel. Restarts the prize list from first, drops 10 prizes on random
   * empty cells, clears column 6 rows 0 to 19, writes first and second, then hands first to the
   * prize list's nearest search.
   */
  public final void generateLayout(PackedPoint first, PackedPoint second)
  {
    startPrizes(first);

    int count = 0;
    while (count < 10)
    {
      int x = Utils.randomRange(0, this.columns - 1);
      int y = Utils.randomRange(0, this.rows - 1);
      // Prizes avoid column 6 up to row 20, the same area placeRandomWall penalises.
      if ((x != 6) || (y > 20))
      {
        // Occupied picks are retried; the loop has no attempt limit.
        if (getCell(x, y) == null)
        {
          placePrize(x, y);
          count++;
        }
      }
    }

    // keep the start column free
    count = 0;
    while (count < 20)
    {
      resetCell(6, count);
      count++;
    }

    // Written after the clearing so that points inside column 6 are not wiped.
    setCell(first);
    setCell(second);

    findNearestPrize(first);
  }

  /**
   * Must run before any other prize method; generateLayout calls it first.
   */
  public final void startPrizes(PackedPoint packedPoint)
  {
    this.prizes = new PointList();
    this.prizes.reset(packedPoint);
  }

  public final void placePrize(int x, int y)
  {
    // Type 18 with pointer 0 marks a prize; the same point is stored in the list.
    PackedPoint marker = new PackedPoint(x, y, 18, 0);
    setCell(marker);
    this.prizes.add(marker);
  }

  // Picks random spots until one scores at least zero, then fills a line of the given length there.
  private final PackedPoint placeRandomWall(boolean horizontal, int length, int tolerance)
  {
    int offset;

    while (true)
    {
      // score starts at tolerance and loses points per problem; the spot is kept when score stays
      // at 0 or above, and there is no attempt limit.
      int score = tolerance;
      if (horizontal)
      {
        int x = Utils.randomRange(0, this.columns - length - 1);
        int y = Utils.randomRange(0, this.rows - 1);

        // Heavy penalty when the wall would cover column 6 in rows 0 to 20: with length 5 that is
        // x from 2 to 6.
        if ((x >= 6 - length + 1) && (x <= 6) && (y <= 20)) {
          score -= 100;
        }
        // One point off at either end of the x range, length points off on the first or last row.
        if ((x == 0) || (x == this.columns - length - 1)) {
          score--;
        }
        if ((y == 0) || (y == this.rows - 1)) {
          score -= length;
        }
        offset = -1;
        // Checks length + 2 columns, one past each end, and loses a point for each column with any
        // occupied cell in the three rows around the wall. With tolerance 1 a single touching
        // column is accepted, two are not.
        while (offset <= length)
        {
          if ((getCell(x + offset, y - 1) != null) || (getCell(x + offset, y) != null) || (getCell(x + offset, y + 1) != null)) {
            score--;
          }
          offset++;
        }

        if (score >= 0)
        {
          offset = 0;
          while (offset < length)
          {
            // Wall cells are type 1 with pointer 0, written over whatever was there.
            setCell(new PackedPoint(x + offset, y, 1, 0));
            offset++;
          }
          // Returns the first cell of the wall.
          return new PackedPoint(x, y);
        }
        continue;
      }

      // The vertical case mirrors the horizontal one with x and y swapped; only column 6 itself,
      // rows 0 to 20, is penalised here.
      int x = Utils.randomRange(0, this.columns - 1);
      int y = Utils.randomRange(0, this.rows - length - 1);

      if ((x == 6) && (y <= 20)) {
        score -= 100;
      }
      if ((x == 0) || (x == this.columns - 1)) {
        score -= length;
      }
      if ((y == 0) || (y == this.rows - length - 1)) {
        score--;
      }
      offset = -1;
      while (offset <= length)
      {
        if ((getCell(x - 1, y + offset) != null) || (getCell(x, y + offset) != null) || (getCell(x + 1, y + offset) != null)) {
          score--;
        }
        offset++;
      }

      if (score >= 0)
      {
        offset = 0;
        while (offset < length)
        {
          setCell(new PackedPoint(x, y + offset, 1, 0));
          offset++;
        }

        return new PackedPoint(x, y);
      }
    }
  }

  /**
   * Writes a line of type 1 cells from (x, y) along the chosen axis; positions off the board are
   * skipped by setCell.
   */
  public final void fillLine(int x, int y, int length, boolean horizontal)
  {
    PackedPoint cell = null;

    int offset = 0;
    while (offset < length)
    {
      if (horizontal) {
        cell = new PackedPoint(x + offset, y, 1, 0);
      } else {
        cell = new PackedPoint(x, y + offset, 1, 0);
      }
      PackedPoint existing = getCellAt(cell);
      // Empty cells and types 1 to 3 or 18 and above are overwritten; types 4 to 17 are kept.
      if ((existing == null) || (existing.getType() < 4) || (existing.getType() > 17)) {
        setCell(cell);
      }
      offset++;
    }
  }

  /**
   * Fills the rectangle from (x, y), width columns by height rows, and returns how many of its
   * cells were empty before. Interior types by kind: 5 gives 1, 0 gives 2, 1 gives 3, 2 alternates
   * 2 and 3 by row, 3 by column, 4 as a checkerboard; any other kind leaves 1.
   */
  private final int countRegion(int x, int y, int width, int height, int kind, boolean force)
  {
    int count = 0;

    int cx = x;
    while (cx < x + width)
    {
      int cy = y;
      while (cy < y + height)
      {
        int type = 1;

        if (kind == 5) {
          type = 1;
        } else if (kind == 0) {
          type = 2;
        } else if (kind == 1) {
          type = 3;
        } else if (kind == 2) {
          type = cy % 2 == 0 ? 2 : 3;
        } else if (kind == 3) {
          type = cx % 2 == 0 ? 2 : 3;
        } else if (kind == 4) {
          type = (cx + cy) % 2 == 0 ? 2 : 3;
        }

        // the border is always type 1
        if ((cx == x) || (cx == x + width - 1) || (cy == y) || (cy == y + height - 1)) {
          type = 1;
        }
        // Without force, a type 1 border cell does not replace an existing cell, while interior
        // types 2 and 3 do.
        count += tryPlace(new PackedPoint(cx, cy, type, 0), force);
        cy++;
      }
      cx++;
    }

    return count;
  }

  private final int countRegionDefault(int x, int y, int width, int height, int kind) {
    return countRegion(x, y, width, height, kind, false);
  }

  // Draws a slanted band row by row, moving down or up and narrowing at its ends.
  private final int countBand(int x, int y, int length, int width, boolean vertical, int kind)
  {
    int startX = x;
    int startY = y;

    // The first and last amount rows are tapered; width 5 gives amount 2 and a first row of 3
    // cells.
    int amount = (width - 1) / 2;
    int segment = width - amount;

    int count = 0;
    int cx = startX;
    int cy = startY;

    int type = 1;

    int j = 0;
    // Draws length + 1 rows.
    while (j <= length)
    {
      for (int i = 0; i < segment; i++)
      {
        if (kind == 5) {
          type = 1;
        } else if (kind == 0) {
          type = 2;
        } else if (kind == 1) {
          type = 3;
        } else if (kind == 2) {
          type = cy % 2 == 0 ? 2 : 3;
        } else if (kind == 3) {
          type = (cx + i) % 2 == 0 ? 2 : 3;
        } else if (kind == 4) {
          type = (cx + i + cy) % 2 == 0 ? 2 : 3;
        }

        // Row ends and the first and last rows are type 1; tryPlaceCell never forces, so those
        // cells leave occupied cells alone.
        if ((i == 0) || (i == segment - 1) || (j == 0) || (j == length)) {
          count += tryPlaceCell(new PackedPoint(cx + i, cy, 1, 0));
        }
        else {
          count += tryPlaceCell(new PackedPoint(cx + i, cy, type, 0));
        }
      }

      // vertical true moves to larger y, false to smaller y.
      cy += (vertical ? 1 : -1);
      // At the start the row widens on the right until it reaches width; in the middle the whole
      // row shifts right by one; near the end it shrinks from the left by one per row. Example
      // with width 5 and length 10: row widths 3, 4, 5, 5, 5, 5, 5, 5, 5, 4, 3, with the left edge
      // fixed for the first three rows, then moving right one column per row.
      if (length - (j + 1) < amount)
      {
        cx++;
        segment--;
      }
      else if (segment < width)
      {
        segment++;
      }
      else
      {
        cx++;
      }

      j++;
    }
    return count;
  }

  /**
   * Both passes force their cells, so even type 1 borders replace existing cells; the count still
   * includes only cells that were empty. The ten 4 by 14 kind 0 blocks, one every three columns,
   * overlap by one column and span x to x + 30 over rows y to y + 13.
   */
  private final int countEdges(int x, int y)
  {
    int count = 0;

    int j = 0;
    while (j < 10)
    {
      count += countRegion(x + j * 3, y, 4, 14, 0, true);
      j++;
    }

    j = 0;
    while (j < 9)
    {
      // Seven 3 by 9 kind 1 blocks cover the upper rows, offset by two columns, leaving gaps where
      // j is 2 or 6.
      if ((j != 2) && (j != 6)) {
        count += countRegion(x + j * 3 + 2, y, 3, 9, 1, true);
      }
      j++;
    }

    return count;
  }

  // Returns 1 when the cell was empty before.
  private final int tryPlace(PackedPoint packedPoint, boolean required)
  {
    // An occupied cell is overwritten when required is set or the new type is not 1, and counts 0
    // either way.
    if (getCellAt(packedPoint) != null)
    {
      if ((required) || (packedPoint.getType() != 1)) {
        setCell(packedPoint);
      }
      return 0;
    }

    setCell(packedPoint);

    return 1;
  }

  private final int tryPlaceCell(PackedPoint packedPoint) {
    return tryPlace(packedPoint, false);
  }

  /**
   * Delegates to the prize list; getDirection later reads that list's nearest prize.
   */
  public final void findNearestPrize(PackedPoint packedPoint)
  {
    this.prizes.findNearest(packedPoint);
  }

  public final void removePrize(PackedPoint packedPoint)
  {
    this.prizes.remove(packedPoint);
  }

  public final int[] getPrizeArray()
  {
    return this.prizes.toArray();
  }

  /**
   * Reads the list's count field directly.
   */
  public final int getPrizeCount()
  {
    return this.prizes.count;
  }

  /**
   * Codes the direction from the given point to the nearest prize. When the prize is more than
   * half the visible grid away on both axes the result is diagonal: 7 for smaller x and smaller y,
   * 6 for smaller x and larger or equal y, 4 for larger or equal x and smaller y, 5 otherwise.
   * Else the longer axis wins: 0 or 2 for smaller or larger y, 3 or 1 for smaller or larger x,
   * ties going to x. Example with 22 by 24 visible: offsets -15, -13 give 7; offsets 5, -8 give 0.
   */
  public final int getDirection(PackedPoint packedPoint)
  {
    PackedPoint prize = this.prizes.getNearest();

    int rawX = prize.getX() - packedPoint.getX();
    int rawY = prize.getY() - packedPoint.getY();
    int deltaX = Math.abs(rawX);
    int deltaY = Math.abs(rawY);

    if ((deltaX > this.visibleColumns / 2) && (deltaY > this.visibleRows / 2))
    {
      // deltaX differs from rawX only when rawX is negative, meaning the prize has the smaller x.
      if (deltaX != rawX) {
        return deltaY != rawY ? 7 : 6;
      }
      return deltaY != rawY ? 4 : 5;
    }

    if (deltaX < deltaY) {
      return deltaY != rawY ? 0 : 2;
    }
    return deltaX != rawX ? 3 : 1;
  }
}
