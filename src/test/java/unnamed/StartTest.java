/*
 * Starts the MIDlet, resets the saved data and checks the top-score rules on table 1: 10000
 * qualifies and 9999 doesn't. Adding 200000 puts it and its name in place 2, and 25000 is then
 * found in place 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndKeepsTopScores() throws Exception {
        GameScreen game = Host.start();
        assertTrue("the loop reaches the first prompt", Host.reach(4, 10000));

        game.resetData();
        assertTrue(game.qualifiesForTop(1, 10000));
        assertFalse(game.qualifiesForTop(1, 9999));
        assertTrue(game.addScore(1, 200000, new byte[] { 'A', 'B' }));
        assertEquals(200000, game.topScores[1][2]);
        assertEquals('A', game.topNames[1][2][0]);
        assertEquals(25000, game.topScores[1][5]);
    }
}
