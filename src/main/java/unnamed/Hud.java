package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stage drawing base: the stage fonts, the camera, world units to pixels, fades, connectors and
 * the time formats of the results.
 */
public class Hud extends DrawUtil {
    public static Sprite labelText;
    public static Sprite valueText;
    public static Camera camera;
    /** Steps of the current fade, 0 to 8. */
    public static int fadeStep;

    /** A 12-bit fixed-point world coordinate in pixels. */
    public static int fixedToPx(int value) {
        // The shift rounds toward minus infinity: 8192 gives 2 and -1 gives -1.
        return value >> 12;
    }

    /** A whole world coordinate in pixels. */
    public static int tileToPx(int value) {
        return value;
    }

    /** Sets the camera up for a view of w by h pixels. */
    public static void layoutView(int w, int h, int viewWidth, boolean keep) {
        // With keep, the existing camera and its drift carry on. Otherwise the world's images are
        // loaded again, and only then do w and h take effect.
        if (!keep || camera == null) {
            camera = new Camera(w, h);
        }
    }

    /** Fades from black (in) or to black, a step a frame. */
    public static void drawFade(Graphics g, boolean in) {
        // Stops at 8, so a new fade needs fadeStep set back to 0. For example, height 320 fading
        // in at step 2 gives 120-pixel bands. At step 8, fading in draws nothing and fading out
        // covers the screen.
        if (fadeStep < 8) {
            ++fadeStep;
        }
        int h = GameCanvas.screenHeight * (in ? 8 - fadeStep : fadeStep) / 16;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, h);
        g.fillRect(0, GameCanvas.screenHeight - h, GameCanvas.screenWidth, h);
    }

    /** A line with a shadow one pixel below. */
    public static void drawConnector(Graphics g, int x1, int y1, int x2, int y2, int color, int shadow) {
        g.setColor(shadow);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /** A time difference in milliseconds with its sign; returns the next y. */
    public static int drawRank(Sprite font, Graphics g, int x, int y, int millis) {
        int cs = Math.abs(millis) / 10;
        // For example, -1234 shows "-1.23" and 0 shows "+0.00". Whole seconds are not capped.
        String text = (millis < 0 ? "-" : "+") + cs / 100 + "." + cs / 10 % 10 + cs % 10;
        return font.drawText(g, x, y, text.getBytes());
    }

    public static int drawCounter(Sprite font, Graphics g, int x, int y, int millis) {
        return drawTextAt(font, g, x, y, millis);
    }
}
