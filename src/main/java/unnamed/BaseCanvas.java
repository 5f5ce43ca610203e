package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas base: the shared input and screen statics. key is a mask of the keys held:
 * 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft key, 512 right soft key.
 */
public abstract class BaseCanvas extends Canvas {
    public static ResourceLoader loader;
    public static int state;
    public static int key;
    public static long timeMillis;
    public static long lastFrameMillis;
    public static int screenWidth;
    public static int screenHeight;
    /** 1 in the frame after a key press. */
    public static int inputMode;
    public static int pendingTicks;
    public static boolean inputEnabled;
    public static boolean exitRequested;
    public static boolean repaintReady;
    public static boolean flushPending;
    public static boolean cheat;
    public static boolean lockedInput;
    public static boolean extraUnlocked;
    /** More games: shown only where the application names an address. */
    public static boolean skipAllowed;
    public static String exitUrl;
    /** The version, put in place of '#' in the about text. */
    public static String version = "1.0";
    /** Keys held, and keys pressed since the last frame: a short tap still lasts a frame. */
    private static int held;
    private static int tapped;
    private static boolean pressed;

    protected BaseCanvas() {
        this.setFullScreenMode(true);
        // One loader is shared by every canvas and is made only once.
        if (loader == null) {
            loader = new ResourceLoader();
        }
        // Read after full-screen mode is set; sizeChanged keeps both values current afterwards.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public final int width() {
        return screenWidth;
    }

    public final int height() {
        return screenHeight;
    }

    /**
     * Held keys are forgotten too, so a key still down counts again only once it is pressed anew.
     */
    public static void clearInput() {
        key = held = tapped = 0;
        inputMode = 0;
        pressed = false;
    }

    /** Starts a frame: the keys held or pressed since the last one, and whether one was pressed. */
    static void beginFrame() {
        // A key pressed and released between two frames still shows in key for one frame. Clearing
        // tapped here limits it to that frame.
        key = held | tapped;
        tapped = 0;
        inputMode = pressed ? 1 : 0;
        pressed = false;
    }

    /**
     * The soft key codes -6 and -7 get their own masks, since they have no game action. Any other
     * key with no game action gives 0.
     */
    private int maskOf(int keyCode) {
        if (keyCode == -6) {
            return 256;
        } else if (keyCode == -7) {
            return 512;
        }
        // getGameAction throws on a key code it does not accept; such a key maps to 0.
        try {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
        } catch (Throwable e) {
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        // While input is off, presses are dropped. Releases still clear held, so a key held across
        // the switch does not stick.
        if (inputEnabled) {
            held |= this.maskOf(keyCode);
            tapped |= this.maskOf(keyCode);
            pressed = true;
        }
    }

    protected void keyReleased(int keyCode) {
        held &= ~this.maskOf(keyCode);
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }
}
