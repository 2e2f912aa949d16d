package jp.logiclogic.streaksplayer.player;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import java.util.ArrayList;
import java.util.List;
import jp.logiclogic.streaksplayer.enums.LifecycleEvent;
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException;
import jp.logiclogic.streaksplayer.model.STRSource;

/**
 * Stand-in for the Streaks SDK's STRPlayBackController: holds the playback values set on it and raises the
 * callbacks of its listeners through the emit* methods.
 */
public class STRPlayBackController {
    private final List<STRPlayerListener> listeners = new ArrayList<>();
    private boolean playingAd;
    private boolean live;
    private STRSource currentSource;
    private float speed = 1f;
    private long currentMsPosition;
    private long msDuration = Long.MIN_VALUE + 1; // unset

    public void addPlayerListener(STRPlayerListener listener) { listeners.add(listener); }
    public void removePlayerListener(STRPlayerListener listener) { listeners.remove(listener); }

    public boolean isPlayingAd() { return playingAd; }
    public void setPlayingAd(boolean playingAd) { this.playingAd = playingAd; }
    public boolean isLive() { return live; }
    public void setLive(boolean live) { this.live = live; }
    public STRSource getCurrentSource() { return currentSource; }
    public void setCurrentSource(STRSource currentSource) { this.currentSource = currentSource; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public long getCurrentMsPosition() { return currentMsPosition; }
    public void setCurrentMsPosition(long currentMsPosition) { this.currentMsPosition = currentMsPosition; }
    public long getMsDuration() { return msDuration; }
    public void setMsDuration(long msDuration) { this.msDuration = msDuration; }

    public void emitPlayerStateChanged(boolean playWhenReady, int state) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onPlayerStateChanged(playWhenReady, state);
    }
    public void emitPositionDiscontinuity(int reason) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onPositionDiscontinuity(reason);
    }
    public void emitLifecycleEvent(LifecycleEvent event) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onReceiveLifecycleEvent(event);
    }
    public void emitPlayerError(StreaksExoPlaybackException error) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onPlayerError(error);
    }
    public void emitAdError(STRAdLoadException error) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onAdError(error);
    }
    public void emitVideoInputFormatChanged(StreaksFormat format) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onVideoInputFormatChanged(format);
    }
    public void emitAudioInputFormatChanged(StreaksFormat format) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onAudioInputFormatChanged(format);
    }
    public void emitVideoSizeChanged(int width, int height) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.onVideoSizeChanged(width, height, 0, 1f);
    }
    public void emitAdStatus(long[] adSlotDuration, boolean[] adPlayedPosition, int count) {
        for (STRPlayerListener l : new ArrayList<>(listeners)) l.notifyAdStatus(adSlotDuration, adPlayedPosition, count);
    }
}
