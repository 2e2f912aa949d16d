/*
 * Connects an InsideSecure MediaPlayer to Youbora analytics by making this adapter the player's
 * only listener for each callback type, turning those callbacks into start, join, buffer, seek,
 * error and stop events, and then passing each callback on to the extra listeners added through
 * the set...PluginListener methods. Bitrate and throughput are not read from the player but cached
 * from info events, while playhead and duration are read from the player in milliseconds and
 * returned in seconds. A 100 ms timer polls isPlaying and the playhead to fire start, join, pause
 * and resume. The constructor must reset values and register listeners before startTimers creates
 * the timer, and unregisterListeners relies on that timer already existing.
 */
package com.npaw.youbora.plugins.insidesecurexoplayer;

import com.insidesecure.drmagent.id3.Id3Frame;
import com.insidesecure.drmagent.mediaplayer.MediaPlayer;
import com.npaw.youbora.lib6.Timer;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.YouboraUtil;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter connecting Youbora with the {@link MediaPlayer}
 */

public class XOPlayerAdapter extends PlayerAdapter<MediaPlayer> implements
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.Id3MetadataListener {

    /**
     * Extra listeners for each callback type, since the player holds only this adapter; each
     * callback reaches them in the order they were added, after the adapter's own handling, and
     * nothing here removes entries, so a listener added twice is called twice.
     */
    private List<MediaPlayer.OnInfoListener> onInfoListeners = new ArrayList<>();
    private List<MediaPlayer.OnErrorListener> onErrorListeners = new ArrayList<>();
    private List<MediaPlayer.OnBufferingUpdateListener> onBufferingUpdateListeners = new ArrayList<>();
    private List<MediaPlayer.OnCompletionListener> onCompletionListeners = new ArrayList<>();
    private List<MediaPlayer.OnPreparedListener> onPreparedListeners = new ArrayList<>();
    private List<MediaPlayer.OnVideoSizeChangedListener> onVideoSizeChangedListeners = new ArrayList<>();
    private List<MediaPlayer.OnSeekCompleteListener> onSeekCompleteListeners = new ArrayList<>();
    private List<MediaPlayer.Id3MetadataListener> id3MetadataListeners = new ArrayList<>();

    /**
     * Cached from onInfo quality and bandwidth events; -1 means nothing reported yet, both at
     * construction and after every stop.
     */
    private long lastReportedBitrate;
    private long lastReportedThroughput;

    /**
     * Stays null until startTimers runs, so registerListeners checks for null but
     * unregisterListeners does not.
     */
    private Timer startJoinDetectorTimer = null;

    /**
     * Order matters: the timer field is still null when registerListeners runs here, so its start
     * call is skipped and startTimers starts the new timer itself.
     */
    @SuppressWarnings("unused")
    public XOPlayerAdapter(MediaPlayer player) {
        super(player);
        resetValues();
        registerListeners();
        monitorPlayhead(false, true, 800);
        startTimers();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();
        getPlayer().setOnInfoListener(this);
        getPlayer().setOnErrorListener(this);
        getPlayer().setOnBufferingUpdateListener(this);
        getPlayer().setOnCompletionListener(this);
        getPlayer().setOnPreparedListener(this);
        getPlayer().setOnVideoSizeChangedListener(this);
        getPlayer().setOnSeekCompleteListener(this);
        getPlayer().setId3MetadataListener(this);
        // Restarts the join detector when listeners are registered again after an unregister.
        if (startJoinDetectorTimer != null) startJoinDetectorTimer.start();
    }

    @Override
    public void unregisterListeners() {
        getPlayer().setOnInfoListener(null);
        getPlayer().setOnErrorListener(null);
        getPlayer().setOnBufferingUpdateListener(null);
        getPlayer().setOnCompletionListener(null);
        getPlayer().setOnPreparedListener(null);
        getPlayer().setOnVideoSizeChangedListener(null);
        getPlayer().setOnSeekCompleteListener(null);
        getPlayer().setId3MetadataListener(null);
        // Throws if startTimers has not run; the constructor always runs it first.
        startJoinDetectorTimer.stop();
        super.unregisterListeners();
    }

    @Override
    public String getVersion() {
        // Gives, for example, "6.3.0-XOplayer".
        return BuildConfig.VERSION_NAME + "-" + getPlayerName();
    }

    @Override
    public String getPlayerName() {
        return "XOplayer";
    }

    @Override
    public Double getPlayhead() {
        // The player position is in milliseconds, so 12500 becomes 12.5 seconds.
        return getPlayer().getCurrentPosition() / 1000.0;
    }

    @Override
    public Double getDuration() {
        // A null live flag counts as not live; for live content the base class value is used
        // instead of the player's duration.
        if(getIsLive() != null && getIsLive()){
            return super.getDuration();
        }

        return getPlayer().getDuration() / 1000.0;
    }

    @Override
    public String getRendition() {
        int videoWidth = getPlayer().getVideoWidth();
        int videoHeight = getPlayer().getVideoHeight();
        // Uses the cached bitrate, so before any quality-change event the string is built with -1.
        return YouboraUtil.buildRenditionString(videoWidth,videoHeight,getBitrate());
    }

    @Override
    public Long getBitrate() {
        return lastReportedBitrate;
    }

    @Override
    public Long getThroughput(){
        return lastReportedThroughput;
    }

    //--------------------------------------------------------------------------------
    // region MediaPlayer Callbacks
    //--------------------------------------------------------------------------------
    // region OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        YouboraLog.debug("onBufferingUpdate");
        for(MediaPlayer.OnBufferingUpdateListener listener : onBufferingUpdateListeners){
            listener.onBufferingUpdate(mp, percent);
        }
    }

    // endregion

    // region OnCompletionListener
    @Override
    public void onCompletion(MediaPlayer mp) {
        YouboraLog.debug("onCompletion");
        // Stop is fired before the plugin listeners run, and the fireStop override below clears
        // the cached bitrate and throughput.
        fireStop();

        for(MediaPlayer.OnCompletionListener listener : onCompletionListeners){
            listener.onCompletion(mp);
        }
    }
    // endregion

    // region OnErrorListener

    @Override
    public boolean onError(MediaPlayer mp, MediaPlayer.OnErrorEventType errorType, Object extra) {
        YouboraLog.debug("onError");

        String errorMessage = errorCodeToString(errorType);

        // Only an unknown error is reported as non-fatal; every other type ends the view as a
        // fatal error, and each uses the mapped text as both code and message.
        if(errorType == MediaPlayer.OnErrorEventType.MEDIA_ERROR_UNKNOWN){
            fireError(errorMessage, errorMessage, null);
        }else{
            fireFatalError(errorMessage, errorMessage, null);
        }


        for(MediaPlayer.OnErrorListener listener : onErrorListeners){
            listener.onError(mp, errorType, extra);
        }
        // Always returns false; the values returned by the forwarded listeners are ignored.
        return false;
    }
    // endregion

    // region OnInfoListener
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onInfo(MediaPlayer mp, MediaPlayer.OnInfoEventType infoType, Object extra) {
        YouboraLog.debug("onInfo fired " + infoType.toString());
        // Runs on every info event, whatever its type, so the live-no-seek option is set as soon
        // as the plugin reports live content.
        disableSeek();

        switch (infoType) {
            case MEDIA_INFO_BANDWIDTH:
                // For this type and the quality change below, extra must be an Integer or the cast
                // throws; the int is widened to long.
                lastReportedThroughput = ((int) extra);
                break;
            case  MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE:
                lastReportedBitrate = ((int) extra);
                break;
            case MEDIA_INFO_BUFFERING_START:
                // Buffering start also fires start, so a view can begin here even before
                // onPrepared.
                fireBufferBegin();
                fireStart();
                break;
            case MEDIA_INFO_BUFFERING_END:
                fireBufferEnd();
                break;
            case MEDIA_INFO_NOT_SEEKABLE:
                // Marks the content as not seekable in the options when the player reports it;
                // with no plugin attached, nothing is recorded.
                if(getPlugin() != null){
                    getPlugin().getOptions().setContentIsLiveNoSeek(true);
                }
                break;
        }

        for(MediaPlayer.OnInfoListener listener : onInfoListeners){
            listener.onInfo(mp, infoType, extra);
        }

        return false;
    }
    // endregion

    // region OnPreparedListener
    @Override
    public void onPrepared(MediaPlayer mp) {
        YouboraLog.debug("onPrepared");
        disableSeek();
        fireStart();

        for(MediaPlayer.OnPreparedListener listener : onPreparedListeners){
            listener.onPrepared(mp);
        }
    }
    // endregion

    // region OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        YouboraLog.debug("onSeekComplete");

        // The content counts as live if either the adapter or the plugin options say so; a null in
        // either source counts as not live.
        boolean live = getIsLive() != null && getIsLive();
        boolean isLiveOptions =  plugin != null && plugin.getOptions().getContentIsLive() != null && plugin.getOptions().getContentIsLive();

        // For live content no seek end is fired, but the listeners still get the callback.
        if (!live && !isLiveOptions) {
            fireSeekEnd();
        }

        for(MediaPlayer.OnSeekCompleteListener listener : onSeekCompleteListeners){
            listener.onSeekComplete(mp);
        }
    }
    // endregion

    // region OnVideoSizeChangedListener
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        YouboraLog.debug("onVideoSizeChanged");
        for(MediaPlayer.OnVideoSizeChangedListener listener : onVideoSizeChangedListeners){
            listener.onVideoSizeChanged(mp, width, height);
        }
    }
    // endregion

    // region Id3MetadataListener
    @Override
    public void onId3Metadata(List<Id3Frame> list) {
        YouboraLog.debug("onId3Metadata");
        for(MediaPlayer.Id3MetadataListener listener : id3MetadataListeners){
            listener.onId3Metadata(list);
        }
    }
    // endregion
    // endregion

    // region Plugins Callbacks
    public void setOnInfoPluginListener(MediaPlayer.OnInfoListener listener){
        // Appends without any check; listeners added here are never cleared, even by resetValues.
        onInfoListeners.add(listener);
    }

    public void setOnErrorPluginListener(MediaPlayer.OnErrorListener listener){
        onErrorListeners.add(listener);
    }

    public void setOnBufferingUpdatePluginListener(MediaPlayer.OnBufferingUpdateListener listener){
        onBufferingUpdateListeners.add(listener);
    }

    public void setOnCompletionPluginListener(MediaPlayer.OnCompletionListener listener){
        onCompletionListeners.add(listener);
    }

    public void setOnPreparePluginListener(MediaPlayer.OnPreparedListener listener){
        onPreparedListeners.add(listener);
    }

    public void setOnVideoSizeChangedPluginListener(MediaPlayer.OnVideoSizeChangedListener listener){
        onVideoSizeChangedListeners.add(listener);
    }

    public void setOnSeekCompletePluginListener(MediaPlayer.OnSeekCompleteListener listener){
        onSeekCompleteListeners.add(listener);
    }

    public void setId3MetadataPluginListener(MediaPlayer.Id3MetadataListener listener){
        id3MetadataListeners.add(listener);
    }

    /**
     * The plugin listener lists are left as they are, so listeners added earlier keep getting
     * callbacks after each stop.
     */
    private void resetValues(){
        lastReportedBitrate = -1;
        lastReportedThroughput = -1;
    }

    private void startTimers(){
        // Every 100 ms: when the playhead is past 0 and the player is playing, start and join fire
        // once each, as guarded by the flags; then isPlaying alone decides pause or resume.
        // Example: playhead 0.3 and playing on a fresh view fires start, then join, and no pause.
        startJoinDetectorTimer = new Timer(new Timer.TimerEventListener() {
            @Override
            public void onTimerEvent(long delta) {
                if (getPlayer() != null) {
                    boolean playing = getPlayer().isPlaying();
                    // A null playhead skips the tick entirely, including the pause and resume
                    // checks.
                    if (getPlayhead() != null) {
                        if (getPlayhead() > 0 && playing) {
                            // Fire Start & Join
                            if (!getFlags().isStarted()) fireStart();
                            if (!getFlags().isJoined()) fireJoin();
                        }
                        if (playing) {
                            // Fire Resume
                            if (getFlags().isPaused()) fireResume();
                        } else {
                            // Fire Pause
                            if (!getFlags().isPaused()) firePause();
                        }
                    }
                }
            }
        }, 100);
        startJoinDetectorTimer.start();
    }

    private String errorCodeToString(MediaPlayer.OnErrorEventType xoError){
        // Any type not listed, including unknown, maps to "Media Error Unknown"; onError uses this
        // text for both the error code and the message.
        switch (xoError){
            case MEDIA_ERROR_IO:
                return "Media Error IO";
            case MEDIA_ERROR_MALFORMED:
                return "Media Error Malformed";
            case MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                return "Media Error Not valid for progressive playback";
            case MEDIA_ERROR_SERVER_DIED:
                return "Media Error server died";
            case MEDIA_ERROR_TIMED_OUT:
                return "Media Error timed out";
            case MEDIA_ERROR_UNSUPPORTED:
                return "Media Error unsupported";
            case MEDIA_ERROR_INTERNAL:
                return "Media Error Internal";
            case MEDIA_ERROR_THIRD_PARTY_ERROR_MESSAGE:
                return "Media Error Thrid Party Error Message";
            case MEDIA_ERROR_UNKNOWN:
            default:
                return "Media Error Unknown";
        }
    }

    private void disableSeek(){
        // Needs a plugin whose live flag is set to TRUE; a null plugin or an unknown live state
        // leaves the options unchanged.
        if(getPlugin() != null && getPlugin().getIsLive() != null && getPlugin().getIsLive() == Boolean.TRUE){
            getPlugin().getOptions().setContentIsLiveNoSeek(true);
        }
    }
    //endregion

    @Override
    public void fireStop(Map<String, String> params) {
        // The base stop runs first, then bitrate and throughput go back to -1, so a later view
        // does not report values from the previous one.
        super.fireStop(params);
        this.resetValues();
    }
}
