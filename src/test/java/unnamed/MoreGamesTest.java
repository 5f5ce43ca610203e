/*
 * Boots with a JAD that supplies an address and checks that the more-games item shows. It then
 * picks that item (6, row -11) and confirms with item 1, which must end the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void theAddressOfTheApplicationIsOpenedAndTheMidletQuits() throws Exception {
        Host.boot("--propertiesjad", "src/test/resources/more.jad");
        assertTrue("more games shows", GameCanvas.skipAllowed);
        assertEquals("http://127.0.0.1/more", GameCanvas.exitUrl);
        Host.pick(6);
        assertEquals(-11, Host.menu());
        Host.pick(1);
        assertTrue("the MIDlet quits", GameCanvas.exitRequested);
    }
}
