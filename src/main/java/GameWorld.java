import javax.microedition.lcdui.Graphics;

/* The game's shared state that the renderer reads: its two font renderers, the screen's
 * graphics context, and fixed-point trigonometry.
 */
final class GameWorld {
    // Cached images of these two renderers share set 0 of the image cache.
    static RichTextRenderer mainRenderer;
    static RichTextRenderer secondRenderer;
    // the 240x320 screen
    static Graphics mainGraphics;
    static Graphics altGraphics;

    /**
     * Sine of an angle in degrees, scaled by 256 (256 = 1.0). For example, 90 gives 256.
     */
    static int sine(int angle) {
        // Adding 0.5 before floor rounds to nearest, halves up: 45 degrees gives 181.02, so 181;
        // 30 gives exactly 128.
        return (int) Math.floor(Math.sin(Math.toRadians(angle)) * 256 + 0.5);
    }

    /**
     * Cosine of an angle in degrees, scaled by 256. For example, 60 gives 128.
     */
    static int cosine(int angle) {
        // cos(a) = sin(a + 90).
        return sine(angle + 90);
    }
}
