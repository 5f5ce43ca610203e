/*
 * Starts the MIDlet and walks the start-up states in order, answering each prompt with a key. It
 * then checks that the main menu, after a suspend and resume, shows a pause panel that a RIGHT
 * press leaves in place and fire clears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughPromptsSplashesAndTitleToTheMainMenu() throws Exception {
        Host.start();
        assertTrue("first prompt", Host.reach(4, 10000));
        Host.press('1');
        // The key '1' is no answer, so the prompt state stays at 4. The left soft key then moves
        // on to the sound prompt.
        assertEquals("a key that is no answer changes nothing", 4, GameCanvas.state);
        Host.press(Host.SOFT_LEFT);
        assertTrue("sound prompt", Host.reach(3, 2000));
        Host.press(Host.FIRE);
        assertTrue("sound on", GameScreen.soundOption != 0);
        assertTrue("splash screens", Host.reach(6, 2000));
        assertTrue("loading", Host.reach(14, 6000));
        assertTrue("title", Host.reach(7, 10000));
        assertTrue(ResourceLoader.texts[9].toString().length() > 0);
        Host.press(Host.FIRE);
        assertTrue("main menu", Host.reach(8, 2000));
        assertEquals(-16, BaseScreen.frameTable[BaseScreen.screenIndex][0]);

        // The suspend/resume pair runs on the live screen while the game loop keeps drawing
        // frames.
        Host.screen.suspend();
        Host.screen.resume();
        Host.press(Host.RIGHT);
        assertTrue("the pause panel waits for fire or the left soft key", Host.screen.paused);
        Host.press(Host.FIRE);
        assertFalse(Host.screen.paused);
    }
}
