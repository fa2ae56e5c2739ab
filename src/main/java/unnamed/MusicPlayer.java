package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: a MIDI resource played through javax.microedition.media. Where the device has
 * no MIDI player (or the resource is missing) every call does nothing and the game goes on; the
 * callers hold no try blocks, so nothing here throws.
 */
public final class MusicPlayer {

    private Player player;

    /** loopCount -1 = loop forever. */
    public MusicPlayer(String path, int loopCount) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            Util.logError(e);
            player = null;
        }
    }

    /** Volume 0..100. */
    public final void setVolume(byte percent) {
        VolumeControl vc = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(percent);
        }
    }

    public final void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            Util.logError(e);
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            Util.logError(e);
        }
    }

    /** Releases the player. */
    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
