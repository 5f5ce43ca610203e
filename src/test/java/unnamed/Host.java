package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in a window-less MicroEmulator (record stores in memory, the test's own
 * class loader, so the statics are shared) and plays keys on its canvas. One MIDlet a JVM.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameScreen screen;
    /** The answer to the sound prompt: no sound. */
    static int soundAnswer = SOFT_RIGHT;

    static GameScreen start(String... options) throws Exception {
        // The options from the caller go first, then these fixed ones.
        String[] args = { "--usesystemclassloader", "--resizableDevice", "240", "320", "monkey.Monkey" };
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Polls 100 times 50 ms, 5 s, for the canvas; if it never comes, the cast below fails or
        // leaves screen null.
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen); ++i) {
            Thread.sleep(50);
        }
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        return screen;
    }

    /** Starts the MIDlet and answers the prompts (go on, soundAnswer) up to the main menu. */
    static GameScreen boot(String... options) throws Exception {
        start(options);
        reach(4, 20000);
        // A press that leaves the state where it was is tried again, at most ten times.
        for (int i = 0; i < 10 && GameCanvas.state == 4; ++i) {
            press(SOFT_LEFT);
        }
        for (int i = 0; i < 10 && GameCanvas.state == 3; ++i) {
            press(soundAnswer);
        }
        reach(7, 20000);
        for (int i = 0; i < 10 && GameCanvas.state == 7; ++i) {
            press(FIRE);
        }
        // Only this last reach is checked; the waits above may time out without failing.
        if (!reach(8, 2000)) {
            throw new IllegalStateException("no main menu: state " + GameCanvas.state);
        }
        return screen;
    }

    /** The id of the menu row shown. */
    static int menu() {
        return BaseScreen.frameTable[BaseScreen.screenIndex][0];
    }

    /** Puts the cursor on an item and picks it with fire. */
    static void pick(int item) throws InterruptedException {
        // Sets the cursor straight away rather than stepping it with keys; the pause lets a frame
        // take it up before fire.
        BaseScreen.selection = item;
        Thread.sleep(100);
        press(FIRE);
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        // Held 200 ms so at least one frame sees the key down.
        Thread.sleep(200);
        screen.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** Waits for the game state and a frame of it; false if it is not reached in time. */
    static boolean reach(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Then waits for two frames drawn in that state, up to 2 s past the deadline.
        for (int frame = screen.frameCount; screen.frameCount < frame + 2 && System.currentTimeMillis() < end + 2000;) {
            Thread.sleep(20);
        }
        return GameCanvas.state == state;
    }
}
