package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing base: the fonts, the screen-change curtain, arrows, colour blends, bobbing and the
 * time formats. WorldMap draws through it.
 */
public class DrawUtil {
    /** Big font. */
    public static Sprite sprite;
    /** Small font. */
    public static Sprite textRenderer;
    /** Menu font. */
    public static Sprite cursorSprite;
    /** Title font. */
    public static Sprite arrowSprite;
    /** The menu backdrop: the panel of a world, its index the world it shows. */
    public static CanvasFx mapInfo;
    private static long curtainStart;
    private static final int CURTAIN_MILLIS = 300;

    public Markers markers = new Markers();
    public int width;
    public int height;
    public StageScreen gameState;

    /** Takes the fonts of the start-up group. */
    public static void loadFonts() {
        // Start-up group order: 0 big font, 1 small font, 2 title font. The menu font is the small
        // font object itself.
        sprite = GameCanvas.loader.getSprite(DataTables.bootResources[0]);
        textRenderer = GameCanvas.loader.getSprite(DataTables.bootResources[1]);
        cursorSprite = textRenderer;
        arrowSprite = GameCanvas.loader.getSprite(DataTables.bootResources[2]);
        // These are the same objects, so an alignment set through one name holds for the other.
        Hud.labelText = sprite;
        Hud.valueText = textRenderer;
    }

    /** Starts the curtain that opens on a new screen. */
    public static void startCurtain() {
        curtainStart = GameCanvas.timeMillis;
    }

    /** True once the curtain is open. */
    public static boolean isCurtainOpen() {
        return GameCanvas.timeMillis - curtainStart >= CURTAIN_MILLIS;
    }

    /** Draws the curtain while it opens (or closes, without opening). */
    public static void drawCurtain(Graphics g, boolean opening) {
        // left is the time remaining in ms. Opening, each band starts at half the height and
        // shrinks; closing, the bands grow. For example, height 320 with 150 ms left gives
        // 80-pixel bands. Nothing is drawn after 300 ms either way.
        int left = (int) (CURTAIN_MILLIS - (GameCanvas.timeMillis - curtainStart));
        if (left <= 0) {
            return;
        }
        int h = GameCanvas.screenHeight * (opening ? left : CURTAIN_MILLIS - left) / CURTAIN_MILLIS / 2;
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, h);
        g.fillRect(0, GameCanvas.screenHeight - h, GameCanvas.screenWidth, h);
    }

    /** Shows the panel of a world in the menus. */
    public static void showLevelPanel(int w, int h, int world, boolean fresh) {
        // A new panel on each call, so its drift starts again from 0.
        mapInfo = new CanvasFx(w, h, world);
    }

    /**
     * Rows 0 to 7 go clockwise from right with y pointing down; rows 8 to 11 repeat right, left,
     * up and down. dir must be 0 to 13.
     */
    private static final int[][] ARROWS = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 },
                                            { 1, 0 }, { -1, 0 }, { 0, -1 }, { 0, 1 } };

    /**
     * Draws an arrow pointing in direction dir: 0 to 7 the eight directions from right turning
     * clockwise, 8 right, 9 left, 10 up, 11 down; 12 is the lock marker and 13 the done mark.
     */
    public static void drawArrow(Graphics g, int x, int y, int color, int dir) {
        g.setColor(color);
        if (dir == 12) {
            g.fillRect(x - 5, y - 3, 10, 8);
            g.drawArc(x - 4, y - 9, 8, 10, 0, 180);
            return;
        } else if (dir == 13) {
            g.drawLine(x - 5, y, x - 1, y + 4);
            g.drawLine(x - 1, y + 4, x + 6, y - 5);
            return;
        }
        // The tip is 7 pixels along the direction, and the base corners sit behind it to either
        // side. For right, the tip is (x+7, y) and the base is (x-7, y+7) and (x-7, y-7).
        int dx = ARROWS[dir][0] * 7;
        int dy = ARROWS[dir][1] * 7;
        g.fillTriangle(x + dx, y + dy, x - dx - dy, y - dy + dx, x - dx + dy, y - dy - dx);
    }

    /** Blends two RGB colours, amount from 0 (from) to 255 (to). */
    public static int blendColor(int from, int to, int amount) {
        // Blue, green and red are blended one channel at a time, and any alpha byte is dropped.
        // For example, 0 to 255 with amount 128 gives 128; amount 255 gives exactly to.
        amount = Math.max(0, Math.min(255, amount));
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= a + (b - a) * amount / 255 << shift;
        }
        return color;
    }

    /** A value that bobs between min and max; period 20 is one cycle a second. */
    public static int oscillate(int min, int max, int period) {
        return oscillateAt(min, max, period, GameScreen.animTick);
    }

    public static int oscillateAt(int min, int max, int period, int time) {
        // 12868 is a full turn in MathUtil angles. The angle completes one turn each time time *
        // period grows by 20000. The long keeps the product from overflowing.
        int angle = (int) ((long) time * period * 12868 / 20000 % 12868);
        // (4096 + sine) / 8192 runs from 0 to 1. For example, min 0 and max 10 at sine 0 give 5.
        return min + (max - min) * (4096 + MathUtil.fixedSin(angle)) / 8192;
    }

    /** Draws a time in milliseconds as minutes, seconds and hundredths; returns the next y. */
    public static int drawTextAt(Sprite font, Graphics g, int x, int y, int millis) {
        // Works in hundredths of a second. For example, 83450 ms gives cs 8345 and shows
        // "01:23.45". The minutes wrap after 99.
        int cs = millis / 10;
        byte[] text = { (byte) ('0' + cs / 60000 % 10), (byte) ('0' + cs / 6000 % 10), ':', (byte) ('0' + cs / 1000 % 6), (byte) ('0' + cs / 100 % 10),
                        '.', (byte) ('0' + cs / 10 % 10), (byte) ('0' + cs % 10) };
        return font.drawText(g, x, y, text);
    }

    public static void drawIconAt(Sprite font, Graphics g, int x, int y, int millis) {
        drawTextAt(font, g, x, y, millis);
    }
}
