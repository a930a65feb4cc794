/*
 * Base for track players: create picks a subclass by the track's source type. The shared helpers
 * drive an MMAPI Player through realize, prefetch and start, and apply one volume and mute setting
 * that every instance shares. They also keep a play-time clock: playedMs, plus the time since
 * startTime while timerStopped is false. startPlayback and resumeAt restart the clock, and
 * stopPlayback and accumulateElapsed fold the running span into playedMs. A failure in start or
 * stop hands control to the PlayManager's playNextTrack.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer implements PlayerListener {
    private static TextBuilder logger = TextBuilder.of("GGPlayer");

    /**
     * Starts at 5; startPlayback sets it to 2 and stopPlayback sets it to 3.
     */
    protected byte state = 5;
    protected byte pauseMode = 1;
    /**
     * Static, so the level and mute flag set on one player carry over to every player;
     * startPlayback reapplies them to each new Player.
     */
    private static int volume = 80;
    private static boolean muted;

    protected long pausedAt;
    protected long playedMs = 0;
    private long startTime;

    /**
     * Not assigned here; a subclass must set it before startPlayback, stopPlayback or
     * notifyFinished can reach it.
     */
    protected PlayManager listener;

    private boolean timerStopped = true;
    protected Player player;
    protected TrackInfo track;
    private boolean firstStart = true;

    /**
     * Source type 1 gives an Mp3Player and 2 a LocalAudioPlayer; any other type returns null, so
     * callers must check.
     */
    public static AudioPlayer create(PlayManager callback, TrackInfo trackInfo) {
        AudioPlayer player = null;
        if (trackInfo.getSourceType() == 1) {
            player = new Mp3Player(callback, trackInfo);
        } else if (trackInfo.getSourceType() == 2) {
            player = new LocalAudioPlayer(callback, trackInfo);
        }
        return player;
    }

    protected AudioPlayer() {
    }

    public void preload() throws ErrorCodeException {
    }

    public void start() throws ErrorCodeException {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void release() {
    }

    public final byte getState() {
        return this.state;
    }

    public void playerUpdate(Player source, String event, Object data) {
    }

    protected final void notifyFinished() {
        this.listener.playNextTrack();
    }

    public final TrackInfo getTrack() {
        return this.track;
    }

    public byte getLoadPercent() {
        return 0;
    }

    public boolean isBuffering() {
        return false;
    }

    /**
     * Example: playedMs 5000 and a running clock started 2500 ms ago give 7500 ms, reported as 7
     * because the division truncates.
     */
    public final int getPositionSeconds() {
        if (this.timerStopped) {
            return (int) (this.playedMs / 1000L);
        }
        return (int) ((this.playedMs + System.currentTimeMillis() - this.startTime) / 1000L);
    }

    /**
     * Sets the elapsed base and restarts the clock but leaves timerStopped as it is, so the new
     * position shows live only if the clock is already running.
     */
    protected final void resumeAt(long ms) {
        this.playedMs = ms;
        this.startTime = System.currentTimeMillis();
    }

    protected final boolean startPlayback(Player p) {
        this.player = p;
        try {
            // Realize and prefetch are called only for states not yet reached, so a Player that is
            // already prefetched goes straight to start.
            if (this.player.getState() < Player.REALIZED) {
                this.player.realize();
            }
            if (this.player.getState() < Player.PREFETCHED) {
                this.player.prefetch();
            }
            // Volume and mute are applied after prefetch, when the Player is realized and its
            // VolumeControl can be fetched.
            setVolume(this.volume);
            setMuted(this.muted);
            this.player.start();
            this.state = 2;
            // Only the first start zeroes playedMs; later starts keep the accumulated time and
            // restart the clock from now.
            if (this.firstStart) {
                this.firstStart = false;
                this.playedMs = 0L;
                this.startTime = System.currentTimeMillis();
                this.timerStopped = false;
            } else {
                this.startTime = System.currentTimeMillis();
                this.timerStopped = false;
            }
            return true;
        } catch (MediaException me) {
            this.player = null;
            this.listener.playNextTrack();
            return false;
        }
    }

    protected final boolean stopPlayback(Player p) {
        try {
            p.stop();
            this.state = 3;

            // Elapsed time is folded in only after stop succeeds; on failure the clock keeps
            // running.
            this.accumulateElapsed();
            return true;
        } catch (MediaException me) {
            this.listener.playNextTrack();
            return false;
        }
    }

    protected final void resetPosition() {
        this.playedMs = 0;
        this.timerStopped = true;
    }

    protected final void accumulateElapsed() {
        this.playedMs += System.currentTimeMillis() - this.startTime;
        this.timerStopped = true;
    }

    public void startEarly() {
    }

    public boolean isReady() {
        return false;
    }

    public final void setMuted(boolean value) {
        this.muted = value;
        // Controls are fetched only from a realized Player; otherwise the value is just stored for
        // startPlayback to apply.
        if (this.player != null && this.player.getState() >= Player.REALIZED) {
            VolumeControl volumeControl = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setMute(this.muted);
            }
        }
    }

    public final void setVolume(int level) {
        this.volume = level;
        if (this.player != null && this.player.getState() >= Player.REALIZED) {
            VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(this.volume);
            }
        }
    }
}
