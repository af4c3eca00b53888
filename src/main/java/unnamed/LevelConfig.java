/*
 * Holds a worm's start and end points, growth, direction and length; applyDefaults fills them with
 * fixed starting values.
 */
package unnamed;

public final class LevelConfig {
    public PackedPoint startPos;
    public PackedPoint endPos;
    public int growth;
    public int direction;
    public int length;

    public final void applyDefaults() {
        direction = 3;
        growth = 4;
        length = 2;

        startPos = new PackedPoint(6, 1, 16, 3);
        endPos = new PackedPoint(6, 0, 10, 3);
    }
}
