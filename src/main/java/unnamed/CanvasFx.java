package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu panel of a world: its decorations drift across the menu screen.
 */
public final class CanvasFx {
    public final int index;
    private final int width;
    private final int height;
    private int position;

    public CanvasFx(int width, int height, int world) {
        this.width = width;
        this.height = height;
        this.index = world;
    }

    /** Moves the decorations on by the time of the last frame. */
    public void advance(int millis) {
        // Each step is clamped to 0 to 100 ms, so a long pause or a clock step back does not jump
        // the decorations.
        this.position += Math.max(0, Math.min(millis, 100));
    }

    public void paint(Graphics g, int frame, int seed) {
        Image image = GameCanvas.loader.getImage(GameScreen.worldScenery[this.index][1]);
        if (image == null) {
            return;
        }
        int span = this.width + image.getWidth();
        for (int i = 0; i < 2; ++i) {
            // Two copies half a span apart, moving one pixel per 40 ms. They sit at 20% and 70% of
            // the height and bob by up to 5 pixels.
            int x = (this.position / 40 + i * span / 2) % span - image.getWidth();
            int y = this.height * (2 + i * 5) / 10 + (frame + i * seed) / 10 % 6;
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
