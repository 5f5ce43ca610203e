package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived markers over the map: each shows its type's frame of the marker sprite at a world
 * position, rises and goes out after a while.
 */
public final class Markers {
    private static final int LIFE = 600;
    public Sprite sprite;
    public boolean[] active = new boolean[16];
    private int[] x = new int[16];
    private int[] y = new int[16];
    private int[] type = new int[16];
    private int[] born = new int[16];
    /** Pixels a marker rises per 100 ms. */
    private int rise;

    public void select(int speed) {
        // Capped at 4; for example, speed 250 gives 2.
        this.rise = Math.min(Math.abs(speed) / 100, 4);
    }

    /** Adds a marker; returns its id. */
    public int add(int px, int py, int kind) {
        // A free slot is taken first. With all 16 in use, the oldest marker is replaced.
        int id = 0;
        for (int i = 0; i < this.active.length; ++i) {
            if (!this.active[i]) {
                id = i;
                break;
            } else if (this.born[i] < this.born[id]) {
                id = i;
            }
        }
        this.active[id] = true;
        this.type[id] = kind;
        this.move(id, px, py);
        return id;
    }

    /** Moves a marker and keeps it for another life time. */
    public void move(int id, int px, int py) {
        this.x[id] = px;
        this.y[id] = py;
        // Resetting born gives a moved marker another 600 ticks.
        this.born[id] = GameScreen.animTick;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < this.active.length; ++i) {
            int age = GameScreen.animTick - this.born[i];
            // A negative age means the tick counter went back; such a marker is dropped as well.
            if (this.active[i] && (age > LIFE || age < 0)) {
                this.active[i] = false;
            }
            if (this.active[i] && this.sprite != null) {
                // For example, age 300 with rise 2 lifts the marker 6 pixels.
                this.sprite.draw(g, Hud.tileToPx(this.x[i]), Hud.tileToPx(this.y[i]) - age * this.rise / 100, this.type[i]);
            }
        }
    }
}
