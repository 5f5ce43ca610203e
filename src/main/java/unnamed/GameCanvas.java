package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game loop: each frame sets timeMillis, pumps the loader, runs updateLogic and repaints
 * through render. exitRequested ends the loop and the program.
 */
public abstract class GameCanvas extends BaseCanvas implements Runnable {
    private static final int FRAME_MILLIS = 40;
    /** The canvas whose loop runs. */
    private static GameCanvas current;

    public abstract void updateLogic();

    public abstract void render(Graphics g);

    public abstract void suspend();

    public abstract void resume();

    public abstract void quit();

    public final void start() {
        current = this;
        new Thread(this).start();
    }

    public void run() {
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // On the first frame timeMillis is still 0, so lastFrameMillis holds the whole clock
            // value.
            lastFrameMillis = now - timeMillis;
            timeMillis = now;
            // Input is taken before the logic runs, so updateLogic sees this frame's keys.
            beginFrame();
            if (loader != null) {
                loader.pump();
            }
            this.updateLogic();
            if (repaintReady) {
                repaintReady = false;
                // Waiting for the paint keeps render from overlapping the next update.
                flush(true);
            }
            // About 25 frames a second; the time this frame already took is taken off the wait.
            Timing.sleep(FRAME_MILLIS - (System.currentTimeMillis() - now));
        }
        // quit releases the loader, so a quit from the menus is not run twice
        if (loader != null) {
            this.quit();
        }
    }

    /** Repaints the screen; with wait, returns once the paint has run. */
    public static void flush(boolean wait) {
        // Copied once, so a change of current during the call does not matter.
        GameCanvas canvas = current;
        if (canvas != null) {
            canvas.repaint();
            if (wait) {
                canvas.serviceRepaints();
            }
        }
    }

    protected final void paint(Graphics g) {
        this.render(g);
    }

    /**
     * Together with pauseApp and startApp, suspend and resume may each run more than once for one
     * pause.
     */
    protected void hideNotify() {
        this.suspend();
    }

    protected void showNotify() {
        this.resume();
    }
}
