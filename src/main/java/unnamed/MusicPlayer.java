/*
 * Plays MIDI tunes through the Mobile Media API Manager, keeping a single Player in a static
 * field. setTrack picks a group and stores a looping tune number offset by 100. play then starts
 * either that looping tune or a one-shot tune looked up in trackMap for the current group. Each
 * play closes the previous player first, unless that player is still running while
 * GameScreen.soundOn is false.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

    /**
     * Pairs of resource path and MIME type: tune n has its path at index 2n and its type at 2n+1,
     * giving 14 tunes numbered 0 to 13.
     */
    public static final String[] midiResources = { "/SMB_opening_mod1.mid", "audio/midi", "/SMB_tune5_sky_mod1.mid", "audio/midi", "/SMB_tune1_mini07_mod1.mid", "audio/midi",
                                             "/SMB_island.mid", "audio/midi", "/SMB_tune4_bonus_mod1.mid", "audio/midi", "/aiai.mid", "audio/midi",
                                             "/meemee.mid", "audio/midi", "/baby.mid", "audio/midi", "/gongon.mid", "audio/midi", "/select.mid", "audio/midi",
                                             "/SMB_lose.mid", "audio/midi", "/SMB_win.mid", "audio/midi", "/1up.mid", "audio/midi", "/ballbound.mid", "audio/midi" };

    /**
     * One row per group; column i gives the tune played once by play(i), and -1 marks a slot the
     * group has no tune for, which play then ignores. For example group 1, slot 2 plays tune 11.
     */
    public static final int[][] trackMap = { { 0, 5, 6, 7, 8, 9 }, { -1, 10, 11, 12, 13, 4 } };

    public static int currentGroup;

    public static int currentTrack;

    public static Player player;

    static {
        currentGroup = -1;
        currentTrack = 100;
        player = null;
    }

    public static void setTrack(final int group, final int track) {
        if (MusicPlayer.currentGroup == group && MusicPlayer.currentTrack == track) {
            return;
        }
        MusicPlayer.currentGroup = group;
        // Storing 100 + track keeps the looping tune's number apart from the slot indexes play
        // also takes; for example setTrack(0, 3) stores 103, and play(103) then loops tune 3.
        MusicPlayer.currentTrack = 100 + track;
    }

    public static void play(final int track) {
        if (track != MusicPlayer.currentTrack && MusicPlayer.trackMap[MusicPlayer.currentGroup][track] == -1) {
            return;
        }
        try {
            if (MusicPlayer.player != null) {
                if (MusicPlayer.player.getState() == Player.STARTED && !GameScreen.soundOn) {
                    return;
                }
                MusicPlayer.player.close();
            }
            if (track == MusicPlayer.currentTrack) {
                // Because - binds tighter than <<, this is (currentTrack - 100) << 1, the path
                // index of the looping tune; loop count -1 repeats it without end.
                MusicPlayer.player = Manager.createPlayer("".getClass().getResourceAsStream(MusicPlayer.midiResources[MusicPlayer.currentTrack - 100 << 1]), MusicPlayer.midiResources[(MusicPlayer.currentTrack - 100 << 1) + 1]);
                MusicPlayer.player.setLoopCount(-1);
            }
            else {
                final int id = MusicPlayer.trackMap[MusicPlayer.currentGroup][track];
                MusicPlayer.player = Manager.createPlayer("".getClass().getResourceAsStream(MusicPlayer.midiResources[id << 1]), MusicPlayer.midiResources[(id << 1) + 1]);
            }
            MusicPlayer.player.realize();
            MusicPlayer.player.prefetch();
            if (MusicPlayer.player != null) {
                MusicPlayer.player.start();
            }
        }
        catch (Throwable e) {
            // After a failure, player may still refer to the closed previous player, which
            // isFinished counts as finished.
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (MusicPlayer.player != null) {
            try {
                MusicPlayer.player.stop();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                // The player closed itself at the end of a tune that does not loop.
            }
        }
    }

    public static void stopPlayback() {
        if (MusicPlayer.player != null) {
            try {
                MusicPlayer.player.stop();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                // The player closed itself at the end of a tune that does not loop.
            }
        }
    }

    public static boolean isFinished() {
        // A started player is not finished; one that stopped or closed is, and so is having no
        // player at all.
        if (MusicPlayer.player != null && MusicPlayer.player.getState() == Player.STARTED) {
            return false;
        }
        return true;
    }

}
