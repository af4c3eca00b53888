/*
 * Holds shared helpers: one clock-seeded random source, three fixed fonts created once when the
 * class loads, and console logging.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;

public final class Utils {
    private static final Random random = new Random(
        System.currentTimeMillis());

    private static final Font defaultFont = Font.getDefaultFont();
    private static final Font boldFont =
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static final Font smallFont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font getDefaultFont() {
        return defaultFont;
    }

    public static final Font getBoldFont() {
        return boldFont;
    }

    public static final Font getSmallFont() {
        return smallFont;
    }

    public static final int randomRange(int start, int end) {
        // The span end - start is the divisor and must not be zero; randomRange(2, 5) with a draw
        // of 7 gives 7 % 3 + 2 = 3.
        return Math.abs(random.nextInt()) % (end - start) + start;
    }

    public static final void log(String data) {
        System.out.println(data);
    }
}
