package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu base. A menu is a row of frameTable: column 0 its id, 2 its header text, 3 and 4 the left
 * soft key's label and action, 5 and 6 the right soft key's, 8 the item count, 9 the layout
 * code, and from 11 on three values per item: text, action and 0. Also draws the start-up
 * prompts and splash screens.
 */
public abstract class BaseScreen {
    public static int[][] frameTable;
    public static int screenIndex;
    public static int selection;
    public static Sprite[] sprites;
    public static int screenWidth;
    public static int screenHeight;
    public static int screenCenterX;
    public Graphics graphics;
    private int shown = -1;
    private long shownAt;

    public abstract boolean advanceSelection(int key, int[] frame);

    public abstract void handleKey(int key);

    public abstract void drawBackground();

    public abstract void drawItems();

    public abstract void drawOverlay();

    /**
     * These statics are shared by every menu, so opening one replaces the table and size for all.
     * For example, width 240 gives screenCenterX 120.
     */
    public final void open(GameCanvas game, int row, int[][] table) {
        frameTable = table;
        screenIndex = row;
        screenWidth = game.width();
        screenHeight = game.height();
        screenCenterX = screenWidth >> 1;
    }

    /** Shows the row with this id without touching the selection. */
    public final void setOffset(int id) {
        BaseScreen.changeRow(id);
    }

    /**
     * The first row with a matching id wins. If no row matches, screenIndex stays as it was.
     */
    private static void changeRow(int id) {
        for (int i = 0; i < frameTable.length; ++i) {
            if (frameTable[i][0] == id) {
                screenIndex = i;
                return;
            }
        }
    }

    /** Shows the row with this id; an id that no row has leaves the menu as it is. */
    public void changeState(int id) {
        BaseScreen.changeRow(id);
    }

    /** Field i of the selected item's entry. */
    public static int frameOf(int i) {
        // Items start at column 11, three columns each. The action of item 2 (i = 1) is column 11
        // + 6 + 1 = 18. selection must be below the row's item count in column 8.
        return frameTable[screenIndex][11 + 3 * selection + i];
    }

    public final void draw(Graphics g) {
        this.graphics = g;
        // A full fill first, so nothing from the last frame stays. The later draws cover the
        // earlier ones, so items end up on top.
        g.setColor(14216447);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.drawOverlay();
        this.drawBackground();
        this.drawItems();
    }

    /**
     * One frame of the menu: moves the selection, then a new press of fire or the left soft key
     * runs the row's left action and the right soft key its right action.
     */
    public final void select(int key) {
        // The selection may move on any frame. Actions need inputMode 1, a press new in this
        // frame, so holding fire runs an action once.
        this.advanceSelection(key, frameTable[screenIndex]);
        if (GameCanvas.inputMode == 1) {
            int[] row = frameTable[screenIndex];
            // Keys.matches needs every bit of its mask, so each key is tested on its own.
            if (Keys.matches(key, 16) || Keys.matches(key, 256)) {
                this.handleKey(row[4]);
            } else if (Keys.matches(key, 512)) {
                this.handleKey(row[6]);
            }
        }
    }

    /**
     * Shows the images one after the other, each for two seconds on its colour or until a key;
     * true once all are shown.
     */
    public final boolean waitFor(long[] ids, int[] colours, int count) {
        // Advances on the first call (-1 to 0), after 2000 ms, or on a new press. inputMode is
        // cleared so the same press is not read again in this frame.
        if (this.shown < 0 || GameCanvas.timeMillis - this.shownAt > 2000 || GameCanvas.inputMode == 1) {
            ++this.shown;
            this.shownAt = GameCanvas.timeMillis;
            GameCanvas.inputMode = 0;
        }
        // Tested after the advance. With count 3, true comes once the third image is done, and
        // every later call also returns true. ids and colours need count entries.
        if (this.shown >= count) {
            return true;
        }
        this.graphics.setColor(colours[this.shown]);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        Image image = GameCanvas.loader.getImage(ids[this.shown]);
        // If the image is missing, only its colour shows.
        if (image != null) {
            this.graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        return false;
    }

    /**
     * The first prompt: 1 when the player goes on (the left soft key or a key of keys), 0 to
     * leave (the right soft key), 2 while no answer is given.
     */
    public final int choose(int keys, int key) {
        this.drawPrompt("Start the game?", "Start", "Exit");
        // Going on is tested first, so if both answers come in one frame, the player goes on.
        return pressed(key, keys | 256) ? 1 : pressed(key, 512) ? 0 : 2;
    }

    /** The sound prompt: 1 for sound, 0 for none, -1 while no answer is given. */
    public final int pollResult(int key) {
        this.drawPrompt("Play with sound?", "Yes", "No");
        return pressed(key, 256 | 16) ? 1 : pressed(key, 512) ? 0 : -1;
    }

    /**
     * Any one key of keys is enough, unlike Keys.matches. A match clears all input so the press is
     * not read twice.
     */
    private static boolean pressed(int key, int keys) {
        if (GameCanvas.inputMode == 1 && (key & keys) != 0) {
            GameCanvas.clearInput();
            return true;
        }
        return false;
    }

    private void drawPrompt(String question, String yes, String no) {
        Graphics g = this.graphics;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Sprite font = DrawUtil.sprite;
        // The labels sit on the bottom line, 2 pixels above the edge. The right label is placed by
        // its measured width.
        int y = screenHeight - font.lineHeight - 2;
        font.alignment = 1;
        font.drawText(g, screenWidth >> 1, screenHeight / 3, question.getBytes());
        // The font keeps its alignment, so it is set back to 0 for the labels and left there.
        font.alignment = 0;
        font.drawText(g, slotX(), y, yes.getBytes());
        font.drawText(g, screenWidth - 2 - font.textWidth(no.getBytes(), 0, no.length()), y, no.getBytes());
    }

    public final int slotX() {
        return 2;
    }

    /** The x of a label at the right edge. */
    public final int slotXAlt(int label) {
        // Measured with sprites[0], which must be set before this is called.
        byte[] text = ResourceLoader.texts[label].data;
        return screenWidth - 2 - sprites[0].textWidth(text, 0, text.length);
    }

    public final int slotY() {
        return screenHeight - sprites[0].lineHeight - 2;
    }
}
