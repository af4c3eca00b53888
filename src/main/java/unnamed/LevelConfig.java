package unnamed;

public final class LevelConfig {
    public PackedPoint startPos;
    public PackedPoint endPos;
    public int cellSize;
    public int initialLength;
    public int speed;

    public final void applyDefaults() {
        initialLength = 3;
        cellSize = 4;
        speed = 2;

        startPos = new PackedPoint(6, 1, 16, 3);
        endPos = new PackedPoint(6, 0, 10, 3);
    }
}
