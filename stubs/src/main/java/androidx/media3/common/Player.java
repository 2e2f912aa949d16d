/*
 * Any Player.Listener overrides only the callbacks it needs, because every callback here does
 * nothing by default. The state and discontinuity-reason constants keep the values that Media3
 * gives them.
 */
package androidx.media3.common;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import java.util.List;

/** Stand-in for the Media3 (androidx.media3) SDK's Player: its constants, nested types and Listener (no-op defaults). */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_REMOVE = 4;

    /**
     * Events and Commands hold no flags here, unlike Media3, where both can be asked whether they
     * contain a given flag.
     */
    final class Events {}

    final class Commands {}

    /**
     * PositionInfo holds only positionMs here. Media3's PositionInfo also carries the item, period
     * and ad indices and the content position.
     */
    final class PositionInfo {
        public final long positionMs;

        public PositionInfo(long positionMs) { this.positionMs = positionMs; }
    }

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onEvents(Player player, Events events) {}
        default void onAvailableCommandsChanged(Commands availableCommands) {}
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
        default void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}
        default void onIsLoadingChanged(boolean isLoading) {}
        default void onPositionDiscontinuity(int reason) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        default void onSeekProcessed() {}
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        default void onMetadata(Metadata metadata) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onAudioAttributesChanged(AudioAttributes audioAttributes) {}
        default void onAudioSessionIdChanged(int audioSessionId) {}
        default void onVolumeChanged(float volume) {}
        default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
        default void onDeviceInfoChanged(DeviceInfo deviceInfo) {}
        default void onDeviceVolumeChanged(int volume, boolean muted) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onSurfaceSizeChanged(int width, int height) {}
        default void onRenderedFirstFrame() {}
        default void onCues(List<Cue> cues) {}
        default void onCues(CueGroup cueGroup) {}
        default void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}
        default void onSeekBackIncrementChanged(long seekBackIncrementMs) {}
        default void onLoadingChanged(boolean isLoading) {}
        default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
        default void onPlayerErrorChanged(PlaybackException error) {}
        default void onRepeatModeChanged(int repeatMode) {}
        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
        default void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}
    }
}
