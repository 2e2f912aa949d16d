package jp.logiclogic.streaksplayer.player;

import com.google.android.exoplayer2.StreaksExoPlaybackException;
import com.google.android.exoplayer2.StreaksFormat;
import jp.logiclogic.streaksplayer.enums.LifecycleEvent;
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException;
import jp.logiclogic.streaksplayer.model.STRAd;
import jp.logiclogic.streaksplayer.model.STRMeta;
import jp.logiclogic.streaksplayer.model.STRSource;
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray;

/** Stand-in for the Streaks SDK's STRPlayerListener: the player callbacks (states 1 idle, 2 buffering, 3 ready, 4 ended). */
public interface STRPlayerListener {
    void onLoadingChanged(boolean isLoading);
    void onTracksChanged(STRTrackGroupArray trackGroups);
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onPositionDiscontinuity(int reason);
    void onPlayerError(StreaksExoPlaybackException error);
    void onReceiveLifecycleEvent(LifecycleEvent event);
    void onVideoInputFormatChanged(StreaksFormat format);
    void onAudioInputFormatChanged(StreaksFormat format);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onLoadSucceed(String url);
    void onLoadFailed(String url, Throwable error);
    void onAdError(STRAdLoadException error);
    void onFallBackExecuted(String from, String to);
    void onRenderedFirstFrame();
    void onSurfaceSizeChanged(int width, int height);
    void notifyAdStatus(long[] adSlotDuration, boolean[] adPlayedPosition, int count);
    void onSeekProcessed();
    void onAdModeChanged(boolean hasAdRoll, int murlHashCode, int currentTrackIndex);
    void notifyLiveAdStatus(long[][] adAreaTimeList);
    void onCSAILoadingChanged(boolean isLoading, int i);
    void onAdPlayerStateChanged(boolean playWhenReady, int state);
    void onAdPlayerError(StreaksExoPlaybackException error);
    void onAdPositionDiscontinuity(int reason);
    void onAdEvent(STRAd ad);
    void onReachToLiveEdge(long currentPositionMs);
    void onDetectMetadata(STRMeta meta);
    void onCurrentMediaSet(STRSource source);
}
