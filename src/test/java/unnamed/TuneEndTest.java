/*
 * Boots with sound on and lets each click's player close by itself before acting. Turning music
 * off must still return to options and be saved, read back by a fresh GameScreen's private
 * loadData, and a stage must still load from the main menu afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** With sound on, a click that has ended (its player closed) is stopped by the menus and the stage. */
public class TuneEndTest {
    /**
     * Polls the current player every 50 ms for up to 5 s until it is CLOSED.
     */
    static void waitForTheEnd() throws InterruptedException {
        for (int i = 0; i < 100 && MusicPlayer.player.getState() != Player.CLOSED; ++i) {
            Thread.sleep(50);
        }
        assertEquals("the tune ended", Player.CLOSED, MusicPlayer.player.getState());
    }

    @Test
    public void musicGoesOffAndAStageStartsAfterAClickHasEnded() throws Exception {
        Host.soundAnswer = Host.FIRE;
        Host.boot();
        Host.pick(4);
        Host.pick(0);
        assertEquals(-7, Host.menu());
        Host.press(Host.RIGHT);
        assertEquals("off", 1, BaseScreen.selection);
        waitForTheEnd();
        Host.press(Host.FIRE);
        assertEquals("the options menu", -3, Host.menu());
        // soundOn is forced true before the read, so a false result shows the saved option was
        // loaded.
        GameScreen.soundOn = true;
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadData");
        load.setAccessible(true);
        load.invoke(new GameScreen(null));
        assertFalse("music off was saved", GameScreen.soundOn);

        Host.press(Host.SOFT_RIGHT);
        assertEquals(-16, Host.menu());
        waitForTheEnd();
        Host.screen.startStage(0, 0, 0);
        assertTrue("the stage loads", Host.reach(9, 10000));
    }
}
