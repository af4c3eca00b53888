/*
 * Packs x, y, type and pointer into one int, one byte each, with range checks on the setters.
 * Because setPointer caps the top byte at 127, the int stays nonnegative, which the getters' plain
 * division and modulo rely on. comparePosition compares only the x and y bytes, and copy
 * duplicates the whole packed int.
 */
package unnamed;

public final class PackedPoint {
    // Byte 0: x, byte 1: y, byte 2: type, byte 3: pointer.
    private int packed = 0;

    private void setX(int x) {
        if (x < 0 || x > 255) {
            throw new IllegalArgumentException(
                "x must be between 0 and 255! value was: " + x);
        }
        // Clearing the low byte before adding keeps the other three fields intact.
        packed = (packed & ~0xFF) + x;
    }

    public final int getX() {
        // The int is never negative, so % 256 equals the low byte.
        return packed % 256;
    }

    private void setY(int y) {
        if (y < 0 || y > 255) {
            throw new IllegalArgumentException(
                "y must be between 0 and 255! value was: " + y);
        }
        packed = (packed & ~0xFF00) + y * 256;
    }

    public final int getY() {
        return (packed & 0xFF00) / 256;
    }

    public final void setType(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(
                "value must be between 0 and 255! value was: " + value);
        }
        packed = (packed & ~0xFF0000) + value * 65536;
    }

    public final int getType() {
        return (packed & 0xFF0000) / 65536;
    }

    public final void setPointer(int value) {
        // The 127 cap keeps the sign bit clear, so the division in getPointer and the modulo in
        // getX never see a negative int.
        if (value < 0 || value > 127) {
            throw new IllegalArgumentException(
                "pointer must be between 0 and 127! value was: " + value);
        }
        packed = (packed & 0x00FFFFFF) + value * 16777216;
    }

    public final int getPointer() {
        return (packed & 0xFF000000) / 16777216;
    }

    public PackedPoint() {}

    public PackedPoint(int x, int y) {
        setX(x);
        setY(y);
    }

    public PackedPoint(int x, int y, int type, int pointer) {
        setX(x);
        setY(y);
        setType(type);
        setPointer(pointer);
    }

    private PackedPoint(int data) {
        this.packed = data;
    }

    public final int comparePosition(PackedPoint pt) {
        // The low 16 bits are y * 256 + x, so points order by y and then x, and type and pointer
        // are ignored; for (3,1) against (5,0) this gives 259 - 5 = 254, a positive result.
        return (this.packed & 0xFFFF) - (pt.packed & 0xFFFF);
    }

    public final PackedPoint copy() {
        return new PackedPoint(this.packed);
    }
}
