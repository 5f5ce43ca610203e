/*
 * Checks that the right soft key at the first prompt requests exit, and that within half a second
 * the game loop ends and drops its loader.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theExitAnswerEndsTheMidlet() throws Exception {
        Host.start();
        assertTrue(Host.reach(4, 20000));
        Host.press(Host.SOFT_RIGHT);
        assertTrue(GameCanvas.exitRequested);
        Thread.sleep(500);
        assertTrue("the loop ended and released the loader", GameCanvas.loader == null);
    }
}
