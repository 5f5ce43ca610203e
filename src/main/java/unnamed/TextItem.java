/*
 * Holds one text as its own byte array, copied out of a larger buffer. translate can widen it by
 * putting a byte sequence in place of each marker byte, and toString decodes the bytes with the
 * platform's default charset.
 */
package unnamed;

/**
 * One text of the text file, as bytes.
 */
public final class TextItem {
    public byte[] data;

    /**
     * Copies len bytes from off, so later writes to buf don't reach this text.
     */
    public TextItem(byte[] buf, int off, int len) {
        this.data = new byte[len];
        System.arraycopy(buf, off, this.data, 0, len);
    }

    public int length() {
        return this.data.length;
    }

    /** Puts bytes in place of every occurrence of the marker byte. */
    public void translate(byte[] bytes, byte[] marker) {
        // A first pass counts the matches so the result can be sized exactly. Each match grows the
        // text by bytes.length - 1; for example, 3 markers and a 4-byte replacement add 9 bytes.
        // Only marker[0] is compared.
        int count = 0;
        for (int i = 0; i < this.data.length; ++i) {
            if (this.data[i] == marker[0]) {
                ++count;
            }
        }
        byte[] result = new byte[this.data.length + count * (bytes.length - 1)];
        int pos = 0;
        for (int i = 0; i < this.data.length; ++i) {
            if (this.data[i] == marker[0]) {
                System.arraycopy(bytes, 0, result, pos, bytes.length);
                pos += bytes.length;
            } else {
                result[pos++] = this.data[i];
            }
        }
        this.data = result;
    }

    /**
     * Bytes are decoded with the default charset, so non-ASCII texts depend on the device's
     * setting.
     */
    public String toString() {
        return new String(this.data);
    }
}
