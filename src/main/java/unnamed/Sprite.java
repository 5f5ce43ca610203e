package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sheet and a bitmap font. Each frame is a rectangle of the image and an anchor, the
 * point that lands on the draw position. As a font, frame i is the glyph of character 32 + i,
 * and alignment places the text: 0 left of x, 1 centred on x, 2 right of x.
 */
public final class Sprite {
    public Image image;
    public int lineHeight;
    public int alignment;
    /** x, y, width, height, anchor x, anchor y of each frame. */
    private short[] frames;
    private int count;
    private int spacing = 1;

    /** Frames from a table: the count, then six values per frame. */
    public final void init(Image image, short[] table) {
        this.image = image;
        this.count = table[0];
        this.frames = new short[this.count * 6];
        System.arraycopy(table, 1, this.frames, 0, this.frames.length);
        this.lineHeight = 0;
        for (int i = 0; i < this.count; ++i) {
            // The line height is the tallest frame plus 2.
            this.lineHeight = Math.max(this.lineHeight, this.frames[i * 6 + 3] + 2);
        }
    }

    /** A horizontal strip of equal frames, anchored at their centres. */
    public final void init(Image image, int frameCount) {
        int w = image.getWidth() / frameCount;
        this.init(image, w, image.getHeight(), w / 2, image.getHeight() / 2);
        // Integer division can give more columns than frameCount (width 11 with 4 frames: w 2, 5
        // columns). Count is set back so only frameCount frames are used.
        this.count = frameCount;
    }

    /** A grid of equal frames, row by row. */
    public final void init(Image image, int frameW, int frameH, int anchorX, int anchorY) {
        int columns = image.getWidth() / frameW;
        int n = columns * (image.getHeight() / frameH);
        short[] table = new short[1 + n * 6];
        table[0] = (short) n;
        for (int i = 0; i < n; ++i) {
            table[1 + i * 6] = (short) (i % columns * frameW);
            table[2 + i * 6] = (short) (i / columns * frameH);
            table[3 + i * 6] = (short) frameW;
            table[4 + i * 6] = (short) frameH;
            table[5 + i * 6] = (short) anchorX;
            table[6 + i * 6] = (short) anchorY;
        }
        this.init(image, table);
    }

    /** The glyphs of another font with other spacing between letters and lines. */
    public final void init(Sprite font, int letterSpacing, int lineSpacing) {
        this.image = font.image;
        // Shares the other font's frame array, so both fonts read the same glyphs.
        this.frames = font.frames;
        this.count = font.count;
        this.spacing = letterSpacing;
        this.lineHeight = font.lineHeight + lineSpacing;
    }

    public final int frameWidth(int frame) {
        return this.frames[this.wrapFrame(frame) * 6 + 2];
    }

    private int wrapFrame(int frame) {
        // For example, with count 8, frame -1 gives 7 and frame 9 gives 1. count must be above 0;
        // draw checks that, frameWidth does not.
        frame %= this.count;
        return frame < 0 ? frame + this.count : frame;
    }

    public final void draw(Graphics g, int x, int y, int frame) {
        this.draw(g, x, y, frame, 0);
    }

    /** Draws a frame; transform is a MIDP sprite transform (2 mirror, 3, 5, 6 rotations). */
    public final void draw(Graphics g, int x, int y, int frame, int transform) {
        if (g == null || this.image == null || this.count == 0) {
            return;
        }
        int o = this.wrapFrame(frame) * 6;
        int w = this.frames[o + 2];
        int h = this.frames[o + 3];
        int ax = this.frames[o + 4];
        int ay = this.frames[o + 5];
        int t;
        // The anchor turns with the region so it still lands on (x, y). For rotation 5, a 20 by 10
        // frame anchored at (5, 2) anchors at (8, 5). Other transforms keep the anchor as given.
        switch (transform) {
            case 2:
                ax = w - ax;
                break;
            case 3:
                ax = w - ax;
                ay = h - ay;
                break;
            case 5:
                t = ax;
                ax = h - ay;
                ay = t;
                break;
            case 6:
                t = ax;
                ax = ay;
                ay = w - t;
                break;
        }
        g.drawRegion(this.image, this.frames[o], this.frames[o + 1], w, h, transform, x - ax, y - ay, Graphics.TOP | Graphics.LEFT);
    }

    private int glyph(int c) {
        c &= 0xFF;
        // Without lower-case glyphs, a letter falls back to upper case. For example, with count
        // 59, 'a' maps to the glyph of 'A'.
        if (c >= 'a' && c <= 'z' && c - 32 >= this.count) {
            c -= 32;
        }
        c -= 32;
        return c >= 0 && c < this.count ? c : -1;
    }

    private int charWidth(int c) {
        int f = this.glyph(c);
        // A character with no glyph takes the width of frame 0.
        return (f < 0 ? this.frames[2] : this.frames[f * 6 + 2]) + this.spacing;
    }

    /** The width of the bytes from start up to end or a 0 byte. */
    public final int textWidth(byte[] text, int start, int end) {
        int w = 0;
        // A 0 byte ends the text early.
        for (int i = start; i < end && text[i] != 0; ++i) {
            w += this.charWidth(text[i]);
        }
        return w;
    }

    private void drawChars(Graphics g, int x, int y, byte[] text, int start, int end) {
        if (g == null || this.image == null) {
            return;
        }
        if (this.alignment == 1) {
            // Measured over the same range, so the whole line moves as one.
            x -= this.textWidth(text, start, end) / 2;
        } else if (this.alignment == 2) {
            x -= this.textWidth(text, start, end);
        }
        for (int i = start; i < end && text[i] != 0; ++i) {
            int f = this.glyph(text[i]);
            // Frame 0, the space glyph, and characters with no glyph are not drawn but still move
            // x on.
            if (f > 0) {
                int o = f * 6;
                g.drawRegion(this.image, this.frames[o], this.frames[o + 1], this.frames[o + 2], this.frames[o + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += this.charWidth(text[i]);
        }
    }

    public final int drawChar(Graphics g, int x, int y, byte c) {
        return this.drawText(g, x, y, new byte[] { c });
    }

    /** Draws one line; returns the y of the next line. */
    public final int drawText(Graphics g, int x, int y, byte[] text) {
        this.drawChars(g, x, y, text, 0, text.length);
        return y + this.lineHeight;
    }

    /** Draws text number textId on one line; returns the y of the next line. */
    public final int drawLine(Graphics g, int x, int y, int textId) {
        return this.drawText(g, x, y, ResourceLoader.texts[textId].data);
    }

    /** Draws a number with at least digits digits; returns the y of the next line. */
    public final int drawValue(Graphics g, int x, int y, int value, int digits) {
        // The sign is not counted in digits: -5 with 3 digits gives "-005".
        StringBuffer s = new StringBuffer().append(Math.abs(value));
        while (s.length() < digits) {
            s.insert(0, '0');
        }
        if (value < 0) {
            s.insert(0, '-');
        }
        return this.drawText(g, x, y, s.toString().getBytes());
    }

    /**
     * Draws the text from start, wrapped at spaces to width w, in as many lines as fit in h; a
     * line feed breaks the line. Returns the index of the first byte not drawn, or the last index
     * of the text when all of it was drawn. With a null Graphics it only measures.
     */
    public final int drawBox(Graphics g, int x, int y, int w, int h, byte[] text, int start) {
        int pos = start;
        // The anchor for each line; drawChars applies the alignment offset to each line.
        int lineX = this.alignment == 1 ? x + w / 2 : this.alignment == 2 ? x + w : x;
        // Only lines that fit wholly within h are drawn.
        for (int lineY = y; lineY + this.lineHeight <= y + h; lineY += this.lineHeight) {
            // Spaces left from a wrap are skipped so no line starts with one.
            while (pos < text.length && text[pos] == ' ') {
                ++pos;
            }
            if (pos >= text.length || text[pos] == 0) {
                // Empty text gives -1.
                return text.length - 1;
            }
            int end = pos;
            int fit = pos;
            int width = 0;
            while (end < text.length && text[end] != '\n' && text[end] != 0) {
                width += this.charWidth(text[end]);
                if (width > w) {
                    break;
                }
                ++end;
                // fit marks the last word end seen: before a space, line feed, 0 byte or the end
                // of the text.
                if (end == text.length || text[end] == ' ' || text[end] == '\n' || text[end] == 0) {
                    fit = end;
                }
            }
            // A word wider than w is cut where it stops fitting. At least one byte is taken so the
            // loop always moves on.
            if (fit == pos) {
                fit = Math.max(end, pos + 1);
            }
            this.drawChars(g, lineX, lineY, text, pos, fit);
            pos = fit;
            // The line feed is used up so the next line starts after it.
            if (pos < text.length && text[pos] == '\n') {
                ++pos;
            }
        }
        return pos >= text.length ? text.length - 1 : pos;
    }
}
