/*
 * Checks which MIDI resource the player holds in each music case by comparing event lists with the
 * resource file's. Booting with sound on must start the menu loop. Each world type selects its own
 * loop through playStageMusic and refreshMusic, and effect 2 plays a jingle. Turning sound off, or
 * setting sound mode 0, must leave no player started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.junit.Test;

public class MusicTest {
    /**
     * Flattens a sequence into the tick and raw message bytes of every event of every track. Two
     * sequences compare equal as strings only when their events match in order.
     */
    private static String notes(Sequence sequence) {
        StringBuilder notes = new StringBuilder();
        Track[] tracks = sequence.getTracks();
        for (int t = 0; t < tracks.length; ++t) {
            for (int i = 0; i < tracks[t].size(); ++i) {
                MidiEvent event = tracks[t].get(i);
                notes.append(event.getTick()).append(java.util.Arrays.toString(event.getMessage().getMessage()));
            }
        }
        return notes.toString();
    }

    /** The player was made from this resource and plays. */
    private static void assertPlays(String resource) throws Exception {
        // The player's private sequence field is read by reflection, which ties this check to the
        // emulator's player class.
        Field field = MusicPlayer.player.getClass().getDeclaredField("sequence");
        field.setAccessible(true);
        Sequence played = (Sequence) field.get(MusicPlayer.player);
        assertEquals(resource, notes(MidiSystem.getSequence(new File("src/main/resources" + resource))), notes(played));
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }

    @Test
    public void menuLoopWorldLoopsJingleAndSilenceWhenSoundIsOff() throws Exception {
        // FIRE answers the sound prompt with sound on. The value stays in Host's static for any
        // later boot in the same JVM.
        Host.soundAnswer = Host.FIRE;
        Host.boot();
        // Waits up to 5 s for the first player to exist before reading it.
        for (int i = 0; i < 100 && MusicPlayer.player == null; ++i) {
            Thread.sleep(50);
        }
        assertPlays("/SMB_opening_mod1.mid");
        assertFalse("the loop plays on", MusicPlayer.isFinished());

        String[] worlds = { "/SMB_tune5_sky_mod1.mid", "/SMB_tune1_mini07_mod1.mid", "/SMB_island.mid" };
        for (int world = 1; world <= 3; ++world) {
            // worldType is set directly, and worlds[world - 1] holds the expected loop for worlds
            // 1 to 3.
            GameScreen.worldType = world;
            GameScreen.playStageMusic();
            Host.screen.refreshMusic();
            assertPlays(worlds[world - 1]);
        }
        Host.screen.playEffect(2);
        assertPlays("/SMB_win.mid");

        GameScreen.setSoundOn(false);
        Host.screen.refreshMusic();
        assertTrue("sound off: no player plays", MusicPlayer.player.getState() != Player.STARTED);
        assertTrue("a stopped tune is finished", MusicPlayer.isFinished());

        GameScreen.setSoundOn(true);
        // Sound stays on here, yet soundOption 0 alone must keep both the music and the effect
        // from starting.
        GameScreen.soundOption = 0;
        Host.screen.refreshMusic();
        Host.screen.playEffect(2);
        assertTrue("sound mode 0: nothing plays", MusicPlayer.player.getState() != Player.STARTED);
    }
}
