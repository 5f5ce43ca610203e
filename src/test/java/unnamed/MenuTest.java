/*
 * Drives the main menu tree on one booted MIDlet, one test per branch. The tests share the
 * screen's statics and the menu position, so they run in name order, and each returns to the main
 * menu (row id -16) before the next begins. Items are chosen by setting BaseScreen.selection and
 * pressing fire, and the row shown is read from the frame table. The last test quits the MIDlet,
 * which is why its name sorts last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * One boot serves the whole class; the first test expects the main menu reached here.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    @Test
    public void aWheelMovesAndSoftKeysLeadInAndBack() throws Exception {
        assertEquals(-16, Host.menu());
        assertFalse("no address, no more games", GameCanvas.skipAllowed);
        // A raw press and release 400 ms apart with no frames awaited afterwards, so the selection
        // is read straight away.
        Host.screen.keyPressed(Host.RIGHT);
        Thread.sleep(400);
        Host.screen.keyReleased(Host.RIGHT);
        assertTrue("the wheel moved right", BaseScreen.selection > 0);
        // Item 0 opens the play row (-28), and the right soft key leads back.
        Host.pick(0);
        assertEquals("play", -28, Host.menu());
        Host.press(Host.SOFT_RIGHT);
        assertEquals(-16, Host.menu());
    }

    @Test
    public void bOptionsSetSoundAndResetData() throws Exception {
        // Item 4 opens options (-3), its item 0 the sound row (-7), where item 1 turns sound off
        // and returns to options.
        Host.pick(4);
        assertEquals(-3, Host.menu());
        Host.pick(0);
        assertEquals(-7, Host.menu());
        Host.pick(1);
        assertFalse("sound off", GameScreen.soundOn);
        assertEquals(-3, Host.menu());
        // A 250000 score is added to table 0 so the reset has a change to undo. Item 2 asks for
        // confirmation (-38), and item 0 confirms.
        Host.screen.addScore(0, 250000, new byte[] { 'Z' });
        Host.pick(2);
        assertEquals(-38, Host.menu());
        Host.pick(0);
        assertEquals(-3, Host.menu());
        assertEquals("the tables are back to their first scores", 300000, Host.screen.topScores[0][0]);
        assertEquals(200000, Host.screen.topScores[0][1]);

        // A fresh GameScreen reads the stored data through the private loadData. soundOn is forced
        // true first, so reading false back shows the saved option was loaded.
        GameScreen restarted = new GameScreen(null);
        Method load = GameScreen.class.getDeclaredMethod("loadData");
        load.setAccessible(true);
        GameScreen.soundOn = true;
        load.invoke(restarted);
        assertFalse("the sound option was saved", GameScreen.soundOn);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(-16, Host.menu());
    }

    @Test
    public void cHelpPagesTurnAndGoBack() throws Exception {
        Host.pick(2);
        assertEquals(-21, Host.menu());
        // The help page is kept in MenuScreen's private frameIndex. Three RIGHTs move it past its
        // start, and three LEFTs bring it back exactly.
        java.lang.reflect.Field page = MenuScreen.class.getDeclaredField("frameIndex");
        page.setAccessible(true);
        assertEquals(226, page.getInt(Host.screen.menu));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertTrue("a later page pair", page.getInt(Host.screen.menu) > 226);
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals("back to the first page", 226, page.getInt(Host.screen.menu));
        Host.press(Host.SOFT_RIGHT);
        assertEquals(-16, Host.menu());
    }

    @Test
    public void dRecordsShowTablesAndScrollTheTotals() throws Exception {
        Host.pick(1);
        assertEquals(-23, Host.menu());
        // With the cursor put on item 4, DOWN is expected to scroll the totals by one row.
        BaseScreen.selection = 4;
        Host.press(Host.DOWN);
        assertEquals(1, Host.screen.menu.scrollOffset);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(-16, Host.menu());
    }

    /**
     * The dark pixels of the band below the wheel, where a level's stars or lock are written, once
     * the wheel has stopped growing (two reads, frames apart, agree).
     */
    private static String textBelowTheWheel() throws Exception {
        // Samples a 240x60 strip from y 170 of the display image, marking as '#' each pixel whose
        // RGB value, read as one number, is below 0x404040. It retries up to 30 times, 200 ms
        // apart, until two samples match, and returns the last sample even if none did.
        String last = null;
        for (int tries = 0; tries < 30; ++tries) {
            Thread.sleep(200);
            // With the current state and 0 ms, reach returns from its first loop at once and only
            // waits for two more frames, bounded to 2 s.
            Host.reach(GameCanvas.state, 0);
            int[] rgb = new int[240 * 60];
            ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 240, 0, 170, 240, 60);
            StringBuilder dark = new StringBuilder();
            for (int i = 0; i < rgb.length; ++i) {
                dark.append((rgb[i] & 0xFFFFFF) < 0x404040 ? '#' : '.');
            }
            if (dark.toString().equals(last)) {
                break;
            }
            last = dark.toString();
        }
        return last;
    }

    @Test
    public void dSpecialLevelIsLockedInTheSecondWorldAsInTheFirst() throws Exception {
        // eight levels of the first world open the second; its sixth stays locked
        for (int level = 6; level < 14; ++level) {
            Host.screen.raiseStars(1, level);
        }
        // Four picks of item 0 descend from the main menu to the first world's level wheel (-33).
        Host.pick(0);
        Host.pick(0);
        Host.pick(0);
        Host.pick(0);
        assertEquals("the first world's levels", -33, Host.menu());
        // The cursor is set straight onto slot 10. The first world's band is the reference and
        // must contain dark pixels.
        BaseScreen.selection = 10;
        String first = textBelowTheWheel();
        assertTrue(first.indexOf('#') >= 0);
        Host.press(Host.SOFT_RIGHT);
        // One step back, then item 1 opens the second world's wheel under the same row id. Its
        // band must match pixel for pixel.
        Host.pick(1);
        assertEquals("the second world's levels", -33, Host.menu());
        BaseScreen.selection = 10;
        assertEquals("its sixth level is locked too", first, textBelowTheWheel());
        // Four backs climb from the level wheel to the main menu.
        for (int i = 0; i < 4; ++i) {
            Host.press(Host.SOFT_RIGHT);
        }
        assertEquals(-16, Host.menu());
    }

    @Test
    public void eKeySequenceSwitchesOnDemoMode() throws Exception {
        // Each key is pressed and released with no frame between. Demo mode stays off after the
        // keys and turns on only with the left soft key that follows.
        int[] keys = { Host.UP, Host.UP, Host.DOWN, Host.DOWN, Host.LEFT, Host.RIGHT, Host.LEFT, Host.RIGHT };
        for (int i = 0; i < keys.length; ++i) {
            Host.screen.keyPressed(keys[i]);
            Host.screen.keyReleased(keys[i]);
            Thread.sleep(100);
        }
        assertFalse(Host.screen.demoMode);
        Host.press(Host.SOFT_LEFT);
        assertTrue(Host.screen.demoMode);
        Host.press(Host.SOFT_RIGHT);
    }

    @Test
    public void fNameEntryStoresTheScoreInItsTable() throws Exception {
        // Fakes a finished run by setting stage 2 and a result of 120000 in the loader's statics,
        // then jumps the menu straight to row -26.
        ResourceLoader.selectedStage = 2;
        ResourceLoader.resultCode = 120000;
        Host.screen.menu.changeState(-26);
        Thread.sleep(200);
        // After these picks and soft keys, the records row (-23) must show the name's table, with
        // the score and the name "B" in place 2 of table 2.
        Host.pick(1);
        BaseScreen.selection = 4;
        Thread.sleep(100);
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.SOFT_RIGHT);
        Host.pick(37);
        assertEquals("records", -23, Host.menu());
        assertEquals("the name's table", 2, BaseScreen.selection);
        assertEquals(120000, Host.screen.topScores[2][2]);
        assertEquals("B", new String(Host.screen.topNames[2][2]).trim());
        Host.press(Host.SOFT_RIGHT);
    }

    @Test
    public void zExitNoGoesBackAndYesQuits() throws Exception {
        // Item 5 opens the exit question (-8). Item 0 answers no and returns to the main menu;
        // item 1 quits.
        Host.pick(5);
        assertEquals(-8, Host.menu());
        Host.pick(0);
        assertEquals(-16, Host.menu());
        Host.pick(5);
        Host.pick(1);
        assertTrue("quit saved, released the loader and ended the loop", GameCanvas.loader == null && GameCanvas.exitRequested);
    }
}
