/*
 * Draws the stage backdrop in layers: a sky colour fill, the tile pattern scrolled by half the
 * map's x and y, the background strip along the bottom scrolled by a quarter of x, and a
 * decoration placed by the drift minus a third of x. The constructor loads the images once,
 * setScroll advances the drift, and paint reads it each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage backdrop behind the map: the world's tile pattern and its background picture,
 * moving slower than the map, and its decoration drifting with the turn.
 */
public final class Camera {
    private static final int[] SKY = { 9751292, 16773344, 13689087 };
    private final int width;
    private final int height;
    private final Image tile;
    private final Image background;
    private final Image decoration;
    private final int sky;
    private int drift;

    public Camera(int width, int height) {
        this.width = width;
        this.height = height;
        // worldType 0 and 1 both take entry 0 of SKY and worldScenery.
        int world = Math.max(GameScreen.worldType - 1, 0);
        long[] pair = GameScreen.worldScenery[world];
        this.tile = GameCanvas.loader.getImage(DataTables.stageResources[18]);
        this.background = GameCanvas.loader.getImage(pair[0]);
        this.decoration = GameCanvas.loader.getImage(pair[1]);
        this.sky = SKY[world];
    }

    public void setScroll(int turn) {
        // Each call moves the drift by at least 1; turn 120 adds 3.
        this.drift += turn / 50 + 1;
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(this.sky);
        g.fillRect(0, 0, this.width, this.height);
        if (this.tile != null) {
            int tw = this.tile.getWidth();
            int th = this.tile.getHeight();
            // Starting at minus the remainder puts the first tile at or above the top edge, so no
            // gap shows; y 30 with tile height 16 starts at -15.
            for (int ty = -mod(y / 2, th); ty < this.height; ty += th) {
                for (int tx = -mod(x / 2, tw); tx < this.width; tx += tw) {
                    g.drawImage(this.tile, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (this.background != null) {
            int bw = this.background.getWidth();
            for (int bx = -mod(x / 4, bw); bx < this.width; bx += bw) {
                g.drawImage(this.background, bx, this.height, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (this.decoration != null) {
            int span = this.width + this.decoration.getWidth();
            // Wrapping over the width plus the image width lets the decoration leave one side
            // fully before it comes back on the other.
            g.drawImage(this.decoration, mod(this.drift / 8 - x / 3, span) - this.decoration.getWidth(), this.height / 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Unlike %, this gives 0 to b-1 for a negative a: mod(-3, 10) is 7.
     */
    private static int mod(int a, int b) {
        return (a % b + b) % b;
    }
}
