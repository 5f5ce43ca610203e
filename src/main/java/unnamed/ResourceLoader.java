/*
 * Loads game assets named by 64-bit queue entries into a Hashtable cache of images, sprites and
 * byte arrays. open sets up the pack buffer, the loaders and the cache; queueLoad then hands over
 * an array of entries, and each pump call works one entry. An entry whose high 32 bits are -1 runs
 * a loader from the loaders table; any other is read at its high-32-bit offset in the pack held in
 * data and cached under its low 32 bits. Pack bytes arrive only through readChunk, and loadEntry
 * does nothing until that read has set loaded. getProgress blends queue position with read
 * progress, and loadTexts fills the static text table from a per-language resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader extends BaseLoader {

    private static byte[] scratchBuffer;

    private static String fileBase;

    private static String resourceDir;

    private static String spgExtension;

    private static String binExtension;

    public static final String[] languageCodes;

    private static StringBuffer pathBuffer;

    public long[] loadQueue;

    public int queueIndex;

    private InputStream stream;

    private DataInputStream dataStream;

    /**
     * Set only by readChunk once the pack is fully read; until then loadEntry caches nothing, so
     * processQueue uses up its retries.
     */
    private boolean loaded;

    private byte[] data;

    private Loader[] loaders;

    private Hashtable cache;

    /**
     * One mutable key object for every lookup: each access first sets value to the low 32 bits of
     * the long key.
     */
    private CacheKey cacheKey;

    private int retries;

    /**
     * Key of the most recent cached or found entry, -1 when none; handed to runLoader along with
     * the next loader command.
     */
    private long lastKey;

    private int readPos;

    private int progress;

    public static int textCount;

    public static int textIndex;

    public static TextItem[] texts;

    public int langIndex;

    /** The score and the top-score table that name entry stores. */
    public static int resultCode;

    public static int selectedStage;

    static {
        ResourceLoader.fileBase = "M_3D";
        ResourceLoader.resourceDir = "/res/";
        ResourceLoader.spgExtension = ".spg";
        ResourceLoader.binExtension = ".bin";
        languageCodes = new String[] { "en", "fr", "it", "de", "es", "nl", "pt" };
    }

    /**
     * Call before open, since initialize copies resourceDir into pathBuffer only once.
     */
    public static void setResourcePaths(final String dir, final String ext) {
        ResourceLoader.resourceDir = dir;
        ResourceLoader.spgExtension = ext;
    }

    public ResourceLoader() {
        this.lastKey = -1L;
        this.readPos = 0;
        this.progress = -1;
        this.langIndex = Defaults.DEFAULT_LANG;
    }

    public final int open(final int dataSize, final int cacheSize, final int reserved, final String baseName) {
        return this.initialize(dataSize, cacheSize, baseName);
    }

    private int initialize(final int dataSize, final int cacheSize, final String fileBase) {
        ResourceLoader.fileBase = fileBase;
        if (dataSize > 0) {
            this.data = new byte[dataSize];
        }
        else {
            this.data = null;
        }
        // Four slots, of which only 0 and 1 get loaders here; a queue command naming an empty slot
        // throws inside runLoader, where the exception is swallowed.
        this.loaders = new Loader[4];
        this.setLoader(1, new StreamLoader());
        this.setLoader(0, new BufferLoader());
        ResourceLoader.pathBuffer = new StringBuffer(128);
        ResourceLoader.pathBuffer.insert(0, ResourceLoader.resourceDir);
        this.cache = new Hashtable(cacheSize);
        this.cacheKey = new CacheKey(0);
        this.state = 2;
        this.retries = 3;
        return 0;
    }

    public final int release() {
        for (int i = 0; i < this.loaders.length; ++i) {
            this.loaders[i] = null;
        }
        this.loaders = null;
        ResourceLoader.texts = null;
        this.cache = null;
        this.cacheKey = null;
        ResourceLoader.pathBuffer = null;
        this.data = null;
        return 0;
    }

    public final int pump() {
        int processQueue = 0;
        // Only state 6, set by queueLoad, does work, one queue entry per call. The result is -1
        // when an entry could not be cached, else 0.
        if (this.state == 6) {
            processQueue = this.processQueue();
        }
        return processQueue;
    }

    public final Image getImage(final long key) {
        // Looks up by the low 32 bits only; the result is null if nothing is cached, and the cast
        // throws ClassCastException if the key holds a sprite or byte array.
        this.cacheKey.value = (int) key;
        return (Image) this.cache.get(this.cacheKey);
    }

    public final Sprite getSprite(final long key) {
        this.cacheKey.value = (int) key;
        return (Sprite) this.cache.get(this.cacheKey);
    }

    public final int queueLoad(final long[] queue) {
        if (this.state == 0) {
            return -1;
        }
        // Refuses a new queue while one is running, or before open has set idle state 2.
        if (this.state != 2) {
            return -1;
        }
        Timing.tick();
        this.loadQueue = queue;
        this.queueIndex = 0;
        this.state = 6;
        return 0;
    }

    public final byte[] getBytes(final long key) {
        this.cacheKey.value = (int) key;
        return (byte[]) this.cache.get(this.cacheKey);
    }

    private final boolean isCached(final long key) {
        this.cacheKey.value = (int) key;
        return this.cache.containsKey(this.cacheKey);
    }

    public final void readChunk() {
        // Without a pack buffer (dataSize 0 at open) there is nothing to read into.
        if (this.data == null) {
            return;
        }
        try {
            if (this.stream == null) {
                this.stream = this.getClass().getResourceAsStream(new StringBuffer().append(ResourceLoader.resourceDir).append(ResourceLoader.fileBase).append(ResourceLoader.spgExtension).toString());
            }
            // Reads at most 1048576 bytes per call, or the rest of data when less remains.
            int min = 1048576;
            if (this.data.length - this.readPos < 1048576) {
                min = this.data.length - this.readPos;
            }
            final int read;
            // Once readPos reaches data.length the requested length is 0 and read returns 0, so a
            // full buffer ends the read the same way as the end of the stream.
            if ((read = this.stream.read(this.data, this.readPos, min)) == -1 || read == 0) {
                this.progress = 100;
                this.readPos = this.data.length;
                this.stream.close();
                this.loaded = true;
                return;
            }
            this.readPos += read;
            // Percent read: with data.length 1001 and readPos 500, 100 * 1000 / 500 = 200 and
            // 10000 / 200 = 50.
            this.progress = 10000 / (100 * (this.data.length - 1) / this.readPos);
            // If this runs from a loader command during a queue step, the decrement cancels
            // processQueue's final increment, so the same command runs again on the next pump
            // until the read ends.
            --this.queueIndex;
        }
        catch (Exception ex) {}
    }

    private final int processQueue() {
        // A flush seen before the step drops the previous entry from the cache and moves back to
        // it, so it is loaded again on this step.
        if (BaseCanvas.flushPending) {
            if (this.queueIndex > 0 && (int) (this.loadQueue[this.queueIndex] >> 32) != -1) {
                this.removeEntry(this.loadQueue[--this.queueIndex]);
                if (this.queueIndex > 0) {
                    this.lastKey = this.loadQueue[this.queueIndex - 1];
                }
                else {
                    this.lastKey = -1L;
                }
            }
            BaseCanvas.flushPending = false;
        }
        final long entry;
        // A 0 entry is skipped; high 32 bits of -1 mark a loader command whose low 32 bits pick
        // the slot in loaders.
        if ((entry = this.loadQueue[this.queueIndex]) != 0L) {
            if ((int) (entry >> 32) == -1) {
                this.runLoader(this.lastKey, (int) entry);
                this.lastKey = -1L;
            }
            else if (!this.isCached(entry)) {
                System.gc();
                this.retries = 3;
                boolean found = false;
                while (!found) {
                    // Up to four tries: retries goes 3, 2, 1, 0 and the fourth failure takes it to
                    // -1. Then pump returns -1 with queueIndex unchanged, so the next pump tries
                    // the same entry again.
                    this.loadEntry(entry);
                    this.cacheKey.value = (int) entry;
                    if (this.cache.get(this.cacheKey) != null) {
                        found = true;
                        this.lastKey = entry;
                        continue;
                    }
                    if (--this.retries < 0) {
                        return -1;
                    }
                    Timing.tick();
                }
            }
            else {
                this.lastKey = entry;
            }
        }
        // A flush raised during the load drops the entry just handled and steps back one, so the
        // increment below leaves queueIndex on it and the next pump loads it again.
        if (BaseCanvas.flushPending) {
            if (this.queueIndex >= 0 && (int) (this.loadQueue[this.queueIndex] >> 32) != -1) {
                this.removeEntry(this.loadQueue[this.queueIndex]);
                Timing.tick();
                --this.queueIndex;
                if (this.queueIndex > 0) {
                    this.lastKey = this.loadQueue[this.queueIndex - 1];
                }
                else {
                    this.lastKey = -1L;
                }
            }
            BaseCanvas.flushPending = false;
        }
        if (++this.queueIndex == this.loadQueue.length) {
            this.state = 2;
            Timing.tick();
        }
        return 0;
    }

    private final void runLoader(final long key, final int loaderIndex) {
        final Loader loader = this.loaders[loaderIndex];
        try {
            loader.load();
        }
        catch (Exception ex) {}
    }

    /**
     * Type codes: 1 is an image; 2, 3, 4, 6, 7 and 15 are raw bytes; 11 is a sprite. Any other
     * type caches nothing.
     */
    private final void loadByType(final byte type, final DataInputStream input, final int size, final long key) throws IOException {
        switch (type) {
            case 1: {
                this.readImage(input, size, key);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 15: {
                this.readBytes(input, size, key);
                return;
            }
            case 11: {
                this.readSprite(input, size, key);
                break;
            }
        }
    }

    /**
     * Same codes as loadByType, except that 15 is not handled here, so a type-15 entry stored
     * inside the pack caches nothing.
     */
    private final void loadFromBuffer(final byte type, final int offset, final int length, final long key) throws Exception {
        switch (type) {
            case 1: {
                this.readImageBuffer(offset, length, key);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 6:
            case 7: {
                this.readBytesBuffer(offset, length, key);
                return;
            }
            case 11: {
                this.readSpriteBuffer(offset, length, key);
                break;
            }
        }
    }

    private final byte loadEntry(final long entry) {
        byte type = -1;
        try {
            if (this.loaded) {
                // The entry header sits at the offset in the high 32 bits: an int size, an int
                // cache key, then one type byte.
                int pos = (int) (entry >> 32);
                final int entrySize = Timing.readInt(this.data, pos);
                pos += 4;
                // This key, not the entry's low 32 bits, is what gets cached, so the two must
                // match or processQueue never finds the item.
                final int entryKey = Timing.readInt(this.data, pos);
                pos += 4;
                type = this.data[pos];
                ++pos;
                // high bit set: the data lives in a separate resource whose name follows
                if ((type & 0x80) == 0x80) {
                    type &= 0x7F;
                    // External entries add the file's size, and the name takes entrySize - 4
                    // bytes, one char per byte.
                    final int fileSize = Timing.readInt(this.data, pos);
                    pos += 4;
                    final int length = ResourceLoader.resourceDir.length();
                    for (int k = 0; k < entrySize - 4; ++k) {
                        ResourceLoader.pathBuffer.append((char) this.data[pos++]);
                    }
                    try {
                        this.loadFromResource(type, ResourceLoader.pathBuffer.toString(), fileSize, entryKey);
                    }
                    finally {
                        // Trims the path back to the resource directory so the shared buffer can
                        // be reused for the next name, also when the load failed.
                        ResourceLoader.pathBuffer.delete(length, 128 - length);
                    }
                }
                else {
                    // Inline data starts right after the 9-byte header and is entrySize bytes
                    // long.
                    this.loadFromBuffer(type, pos, entrySize, entryKey);
                }
            }
        }
        catch (Exception ex) {}
        return type;
    }

    private final void loadFromResource(final byte type, final String path, final int size, final int key) throws IOException {
        this.stream = this.getClass().getResourceAsStream(path);
        if (this.stream == null) {
            Timing.tick();
        }
        try {
            this.dataStream = new DataInputStream(this.stream);
            this.loadByType(type, this.dataStream, size, key);
        }
        finally {
            this.stream.close();
        }
    }

    /**
     * Layout: an int tableSize, tableSize bytes of 16-bit values, then the image bytes. size
     * includes the leading int, so with size 1000 and tableSize 40 there are 20 values and 956
     * image bytes.
     */
    private final int readSprite(final DataInputStream input, int size, final long key) throws IOException {
        final int tableSize = input.readInt();
        size -= 4;
        final byte[] table = new byte[tableSize];
        input.readFully(table, 0, tableSize);
        final byte[] imageData = new byte[size - tableSize];
        input.readFully(imageData, 0, size - tableSize);
        final Image image = Image.createImage(imageData, 0, size - tableSize);
        final short[] values = new short[tableSize / 2];
        for (int i = 0; i < tableSize / 2; ++i) {
            values[i] = Timing.readShort(table, i * 2);
        }
        final Sprite textRenderer;
        (textRenderer = new Sprite()).init(image, values);
        this.cacheKey.value = (int) key;
        this.cache.put(this.cacheKey, textRenderer);
        return 0;
    }

    /**
     * Same layout as readSprite, but the image is decoded in place from data, starting right after
     * the value table.
     */
    private final int readSpriteBuffer(final int offset, final int length, final long key) throws IOException {
        final int tableSize = Timing.readInt(this.data, offset);
        final int remaining = length - 4;
        int pos = offset + 4;
        final short[] values = new short[tableSize / 2];
        for (int i = 0; i < tableSize / 2; ++i) {
            values[i] = Timing.readShort(this.data, pos);
            pos += 2;
        }
        final Image image = Image.createImage(this.data, pos, remaining - tableSize);
        final Sprite textRenderer;
        (textRenderer = new Sprite()).init(image, values);
        this.cacheKey.value = (int) key;
        this.cache.put(this.cacheKey, textRenderer);
        return 0;
    }

    private final int readBytes(final DataInputStream input, final int size, final long key) throws IOException {
        final byte[] bytes = new byte[size];
        input.readFully(bytes, 0, size);
        this.cacheKey.value = (int) key;
        this.cache.put(this.cacheKey, bytes);
        return 0;
    }

    private final int readBytesBuffer(final int offset, final int length, final long key) throws IOException {
        final byte[] bytes = new byte[length];
        System.arraycopy(this.data, offset, bytes, 0, length);
        this.cacheKey.value = (int) key;
        this.cache.put(this.cacheKey, bytes);
        return 0;
    }

    private final int readImage(final DataInputStream input, final int size, final long key) throws IOException {
        // Uses a shared static buffer, made larger when an image does not fit in it.
        if (ResourceLoader.scratchBuffer == null || ResourceLoader.scratchBuffer.length < size) {
            ResourceLoader.scratchBuffer = new byte[size];
        }
        input.readFully(ResourceLoader.scratchBuffer, 0, size);
        final Image image = Image.createImage(ResourceLoader.scratchBuffer, 0, size);
        this.cacheKey.value = (int) key;
        this.cache.put(this.cacheKey, image);
        return 0;
    }

    private final int readImageBuffer(final int offset, final int length, final long key) throws Exception {
        final Image image = Image.createImage(this.data, offset, length);
        this.cacheKey.value = (int) key;
        this.cache.put(this.cacheKey, image);
        return 0;
    }

    public final int unloadAll(final long[] entries) {
        for (int i = 0; i < entries.length; ++i) {
            if ((int) (entries[i] >> 32) != -1) {
                this.removeEntry(entries[i]);
            }
        }
        return 0;
    }

    /**
     * Returns -1 when nothing was cached under the low 32 bits of key.
     */
    public final int removeEntry(final long key) {
        this.cacheKey.value = (int) key;
        if (this.cache.remove(this.cacheKey) == null) {
            return -1;
        }
        return 0;
    }

    public final int getProgress() {
        if (this.state == 2) {
            return 100;
        }
        // Queue position counts for three quarters and pack reading for one. With 11 entries,
        // queueIndex 5 and progress 100: 10000 / (100 * 10 / 5) = 50, then 50 / 4 * 3 + 100 / 4 =
        // 36 + 25 = 61.
        if (this.state == 6 && this.loadQueue.length > 0 && this.queueIndex > 0) {
            final int queuePercent = 10000 / (100 * (this.loadQueue.length - 1) / this.queueIndex);
            return queuePercent / 4 * 3 + this.progress / 4;
        }
        return 0;
    }

    public static void setTextLayout(final int textCount, final int textIndex, final int ignoredFirst, final int ignoredSecond) {
        ResourceLoader.textCount = textCount;
        ResourceLoader.textIndex = textIndex;
    }

    public final void loadTexts() {
        // texts gets textCount slots, so setTextLayout must have set the count and the index
        // first.
        ResourceLoader.texts = new TextItem[ResourceLoader.textCount];
        int offset = 0;
        final byte[] buffer = new byte[10240];
        // The file is resourceDir + "cUItext_" + language code + ".bin", for example
        // /res/cUItext_fr.bin for langIndex 1. It is read into a 10240-byte buffer, so a longer
        // file is cut off.
        this.readResource(buffer, new StringBuffer().append("cUItext_").append(ResourceLoader.languageCodes[this.langIndex]).append(ResourceLoader.binExtension).toString());
        try {
            for (int i = 0; i < ResourceLoader.textCount; ++i) {
                // Each text is a 2-byte length followed by that many bytes; a parse error prints a
                // stack trace and leaves the remaining slots null.
                final short length = Timing.readLength(buffer, offset);
                offset += 2;
                ResourceLoader.texts[i] = new TextItem(buffer, offset, length);
                offset += length;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final byte[] marker = { 35 };
        // The text at textIndex is rewritten with the version's bytes, using '#' (35) as the marker
        // character.
        ResourceLoader.texts[ResourceLoader.textIndex].translate(BaseCanvas.version.getBytes(), marker);
        Timing.tick();
    }

    /** Loads what the menus need beside the pack: the texts. */
    public static void initAll() {
        GameCanvas.loader.loadTexts();
    }

    /**
     * Returns 0 on success, -3 when reading fails and -4 when opening or closing the stream fails;
     * a resource longer than storage is cut at storage.length.
     */
    private final int readResource(final byte[] storage, final String name) {
        int result;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append(ResourceLoader.resourceDir).append(name).toString());
            final int success = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            try {
                // A single read call may fill only part of storage, so reads go on until the end
                // of the stream or a full buffer.
                int total = 0;
                int read;
                while (total < storage.length && (read = dataInputStream.read(storage, total, storage.length - total)) > 0) {
                    total += read;
                }
                result = success;
            }
            catch (Exception ex) {
                result = -3;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            result = -4;
        }
        return result;
    }

    private void setLoader(final int index, final Loader value) {
        this.loaders[index] = value;
    }

}
