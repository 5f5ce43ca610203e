/*
 * Exercises the resource loader on a booted MIDlet. Id lists queued at start-up must already be
 * cached, and further lists are queued and waited on until the loader reaches state 2. A
 * hand-built pack whose entry points at a separate PNG file must yield an image, and every level
 * map must parse with one start, one goal and the expected world. Ids are longs whose upper 32
 * bits the tests read as an offset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {
    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    /**
     * An id whose upper half is -1 counts as cached without a lookup. Otherwise getBytes must
     * return non-null, and a ClassCastException from getBytes is also accepted as cached.
     */
    private static void assertCached(long[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            boolean cached = (int) (ids[i] >> 32) == -1;
            try {
                cached |= GameCanvas.loader.getBytes(ids[i]) != null;
            } catch (ClassCastException e) {
                cached = true;
            }
            assertTrue("entry " + i, cached);
        }
    }

    /**
     * queueLoad must return 0. The loader is then polled every 20 ms for up to 10 s until its
     * state is 2, after which every id is checked in the cache.
     */
    private static void load(long[] ids) throws InterruptedException {
        assertEquals(0, GameCanvas.loader.queueLoad(ids));
        for (int i = 0; i < 500 && GameCanvas.loader.state != 2; ++i) {
            Thread.sleep(20);
        }
        assertEquals("the queue completes", 2, GameCanvas.loader.state);
        assertCached(ids);
    }

    @Test
    public void startUpMenuAndStageQueuesCompleteIntoTheCache() throws Exception {
        // the splash images go when the menus load, the title background when the title is left
        assertCached(DataTables.bootResources);
        // Entries 0 and 2 of menuResources are left out of this check.
        assertCached(new long[] { DataTables.menuResources[1], DataTables.menuResources[3], DataTables.menuResources[4], DataTables.menuResources[5], DataTables.menuResources[6] });
        assertCached(DataTables.secondWorldScenery);
        assertCached(DataTables.firstWorldScenery);
        load(DataTables.characterSprites);
        load(DataTables.stageResources);
        load(DataTables.ballSprites);
        load(DataTables.thirdWorldScenery);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    @Test
    public void anImageInAFileOfItsOwnLoadsIntoTheCache() throws Exception {
        // a pack whose one entry names a file beside it; the file holds the logo's PNG
        byte[] pack = new byte[239098];
        // readFully throws if the resource is shorter than the buffer.
        new DataInputStream("".getClass().getResourceAsStream("/data.spg")).readFully(pack);
        // The logo's offset is the upper half of bootResources[5]. At that offset a big-endian int
        // gives the image length, and the image bytes begin 9 bytes in.
        int offset = (int) (DataTables.bootResources[5] >> 32);
        byte[] png = new byte[Timing.readInt(pack, offset)];
        System.arraycopy(pack, offset + 9, png, 0, png.length);
        File dir = new File(ResourceTest.class.getResource("/more.jad").toURI()).getParentFile();
        write(new File(dir, "logo.png"), png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream entry = new DataOutputStream(bytes);
        // The built pack holds the int 12, entry id 7, flag byte 0x81, the PNG length, then the
        // file name. writeBytes keeps only the low byte of each char.
        entry.writeInt(4 + 8);
        entry.writeInt(7);
        entry.writeByte(0x81);
        entry.writeInt(png.length);
        entry.writeBytes("logo.png");
        write(new File(dir, "own.spg"), bytes.toByteArray());

        // The game's loader is swapped for one opened on own.spg and is put back in finally, so
        // later tests use the game's cache again.
        ResourceLoader game = GameCanvas.loader;
        ResourceLoader own = new ResourceLoader();
        own.open(bytes.size(), 4, 0, "own.spg");
        GameCanvas.loader = own;
        try {
            // -4294967296L has -1 in its upper half and 0 below, the form assertCached skips. Id 7
            // is the entry written above.
            load(new long[] { -4294967296L, 7L });
            assertNotNull(own.getImage(7L));
        } finally {
            GameCanvas.loader = game;
        }
    }

    @Test
    public void everyLevelParsesFromStartToGoal() throws Exception {
        // All maps are queued first, then each is parsed by Levels.loadMap and its cell types
        // inspected.
        load(DataTables.levelMaps);
        for (int level = 0; level < DataTables.levelMaps.length; ++level) {
            Levels.loadMap(level);
            int[] types = Levels.types();
            int start = -1;
            int goals = 0;
            for (int i = 0; i < types.length; ++i) {
                // The last cell of type 1 is kept as the start. Type-4 cells are counted, and
                // there must be exactly one.
                start = types[i] == 1 ? i : start;
                goals += types[i] == 4 ? 1 : 0;
            }
            assertTrue("level " + level + " has a start and a goal", start >= 0 && goals == 1);
            // The first value of the start cell's data indexes a cell that must have type 2.
            assertTrue("the start leads to a route", types[Levels.cellData(start)[0]] == 2);
            int world = Levels.levelDefs[level][0];
            // Levels with level % 15 of 11 or more are world 3, the rest are level / 15. For
            // example, level 12 gives world 3, level 17 gives 1 and level 30 gives 2.
            assertEquals(level % 15 >= 11 ? 3 : level / 15, world);
        }
    }
}
