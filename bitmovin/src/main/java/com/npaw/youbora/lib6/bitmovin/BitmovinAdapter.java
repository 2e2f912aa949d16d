/*
 * Reports Bitmovin content playback to the Youbora plugin by turning player events into fire
 * calls, and answers metadata getters from the player's current state. registerListeners builds
 * the listener list and attaches it, and unregisterListeners detaches the same instances and stops
 * the join timer. Play fires start but not join. fireStart starts a 100 ms timer that fires join
 * once the playhead passes 0.1 seconds. The first start also installs a BitmovinAdAdapter on the
 * plugin, and the ad-break listener sends break stops to that adapter.
 */
package com.npaw.youbora.lib6.bitmovin;

import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.api.event.data.AdBreakFinishedEvent;
import com.bitmovin.player.api.event.data.ErrorEvent;
import com.bitmovin.player.api.event.data.PausedEvent;
import com.bitmovin.player.api.event.data.PlayEvent;
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent;
import com.bitmovin.player.api.event.data.SeekEvent;
import com.bitmovin.player.api.event.data.StallEndedEvent;
import com.bitmovin.player.api.event.data.StallStartedEvent;
import com.bitmovin.player.api.event.listener.EventListener;
import com.bitmovin.player.api.event.listener.OnAdBreakFinishedListener;
import com.bitmovin.player.api.event.listener.OnErrorListener;
import com.bitmovin.player.api.event.listener.OnPausedListener;
import com.bitmovin.player.api.event.listener.OnPlayListener;
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener;
import com.bitmovin.player.api.event.listener.OnSeekListener;
import com.bitmovin.player.api.event.listener.OnStallEndedListener;
import com.bitmovin.player.api.event.listener.OnStallStartedListener;
import com.bitmovin.player.config.media.MediaSourceType;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.quality.VideoQuality;
import com.npaw.youbora.lib6.Timer;
import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.YouboraUtil;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.ArrayList;

public class BitmovinAdapter extends PlayerAdapter<BitmovinPlayer> {

    /**
     * Last valid audio-plus-video sum, returned while paused. It stays -1 if the view pauses
     * before any valid reading.
     */
    private Long lastReportedBitrate = -1L;
    /**
     * Created in registerListeners and started by every fireStart. It stops itself after firing
     * join once.
     */
    private Timer joinTimer;
    private ArrayList<EventListener> listeners = new ArrayList<>();

    public BitmovinAdapter(BitmovinPlayer player) {
        super(player);
        this.registerListeners();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();

        // Join
        joinTimer = new Timer(new Timer.TimerEventListener() {
            @Override
            public void onTimerEvent(long delta) { // Monitor play until playhead increases
                // Both checks are needed: the playhead must have moved past 0.1 s, and the started
                // flag must be set, so a timer tick before start never joins.
                if (getPlayhead() > 0.1 && getFlags().isStarted()) {
                    fireJoin();
                    joinTimer.stop();
                }
            }
        }, 100);

        //OnPlayListener
        listeners.add(new OnPlayListener() {
            @Override
            public void onPlay(PlayEvent playEvent) {
                fireResume();
                fireStart();
            }
        });

        //OnStallEndedListener
        listeners.add(new OnStallEndedListener() {
            @Override
            public void onStallEnded(StallEndedEvent stallEndedEvent) {
                // A stall end closes both a buffer and any seek opened by onSeek, because no
                // separate seek-end event is listened for.
                fireBufferEnd();
                fireSeekEnd();
            }
        });

        //OnStallStartedListener
        listeners.add(new OnStallStartedListener() {
            @Override
            public void onStallStarted(StallStartedEvent stallStartedEvent) {
                fireBufferBegin();
            }
        });

        //OnPausedListener
        listeners.add(new OnPausedListener() {
            @Override
            public void onPaused(PausedEvent pausedEvent) {
                firePause();
            }
        });

        //OnPlaybackFinishedListener
        listeners.add(new OnPlaybackFinishedListener() {
            @Override
            public void onPlaybackFinished(PlaybackFinishedEvent playbackFinishedEvent) {
                // Finish events raised while an ad plays do not stop the content view. A
                // post-roll's end is handled in onAdBreakFinished instead.
                if (!getPlayer().isAd()) {
                    fireStop();
                }
            }
        });

        //OnAdBreakFinishedListener
        listeners.add(new OnAdBreakFinishedListener() {
            @Override
            public void onAdBreakFinished(AdBreakFinishedEvent adBreakFinishedEvent) {
                getPlugin().getAdsAdapter().fireAdBreakStop();
                // After a post-roll break the content has already finished, so the content view is
                // stopped here as well.
                if (getPlugin().getAdsAdapter().getPosition().toString().equals("POST"))
                    fireStop();
            }
        });

        // OnSeekListener
        listeners.add(new OnSeekListener() {
            @Override
            public void onSeek(SeekEvent seekEvent) {
                fireSeekBegin();
            }
        });

        listeners.add(new OnErrorListener() {
            @Override
            public void onError(ErrorEvent errorEvent) {
                if (errorEvent.getMessage() == null)
                    fireFatalError(null, "Unknown error", null);
                else
                    fireFatalError(errorEvent.getCode()+"", errorEvent.getMessage(), null);
            }
        });

        for (EventListener listener: listeners) {
            getPlayer().addEventListener(listener);
        }
    }

    @Override
    public void unregisterListeners() {
        // Listeners are detached before the timer stops and before the superclass teardown, so no
        // player event can fire during teardown.
        for (EventListener listener: listeners) {
            getPlayer().removeEventListener(listener);
        }
        joinTimer.stop();
        super.unregisterListeners();
    }

    public Double getPlayhead() {
        return getPlayer().getCurrentTime();
    }

    @Override
    public Double getPlayrate() {
        // While paused, the superclass rate is reported rather than the player's speed setting.
        if (getFlags().isPaused()) {
            return super.getPlayrate();
        }

        // The player's speed is widened to double, e.g. 1.5 stays 1.5.
        return (double) getPlayer().getPlaybackSpeed();
    }

    @Override
    public Double getDuration() {
        Double duration = getPlayer().getDuration();
        // Zero or negative durations fall back to the superclass. Positive infinity passes
        // through, which getIsLive reads as live.
        return duration > 0 ? duration : super.getDuration();
    }

    @Override
    public Long getBitrate() {

        // A paused player reports the cached value without querying quality.
        if (getFlags().isPaused()) return lastReportedBitrate;

        int audioBitrateAvg = 0;
        int videoBitrateAvg = 0;

        // Both qualities must be present; if either is null, both averages stay 0 and the
        // superclass value is used.
        if (getPlayer().getAudioQuality() != null && getPlayer().getVideoQuality() != null) {
            audioBitrateAvg = getPlayer().getAudioQuality().getBitrate();
            videoBitrateAvg = getPlayer().getVideoQuality().getBitrate();
        }

        Long video;
        Long audio;

        // Each bitrate must be positive and below Integer.MAX_VALUE, so a value equal to the
        // maximum is rejected.
        if (audioBitrateAvg > 0 && videoBitrateAvg > 0 && audioBitrateAvg < Integer.MAX_VALUE && videoBitrateAvg < Integer.MAX_VALUE) {
            video = (long) videoBitrateAvg;
            audio = (long) audioBitrateAvg;
            YouboraLog.debug("Video bitrate: " + video + " Audio bitrate: " + audio);
            // Video and audio are summed and cached, e.g. 2,500,000 + 128,000 gives 2,628,000.
            lastReportedBitrate = video + audio;
            return lastReportedBitrate;
        }
        return super.getBitrate();
    }

    @Override
    public String getRendition() {
        VideoQuality videoQuality = getPlayer().getVideoQuality();
        // getBitrate is called here, so building a rendition can also refresh lastReportedBitrate.
        // The rendition uses the video width and height with the combined bitrate.
        if (videoQuality != null && getBitrate() != null) {
            return YouboraUtil.buildRenditionString(videoQuality.getWidth(), videoQuality.getHeight(), getBitrate());
        } else {
            return super.getRendition();
        }
    }

    @Override
    public Boolean getIsLive() {
        // An infinite duration means live and a finite positive one means VOD. Any other value
        // defers to the superclass.
        if (getDuration() != null && getDuration() == Double.POSITIVE_INFINITY) {
            return true;
        } else if (getDuration() != null && getDuration() > 0) {
            return false;
        } else {
            return super.getIsLive();
        }
    }

    @Override
    public String getResource() {
        if (getPlayer() != null && getPlayer().getConfig() != null) {
            SourceItem sourceItem = getPlayer().getConfig().getSourceItem();
            // Only DASH and HLS sources with a non-null URL are reported. Other source types use
            // the superclass resource.
            if (sourceItem.getType() == MediaSourceType.DASH && sourceItem.getDashSource().getUrl() != null) {
                return sourceItem.getDashSource().getUrl();
            } else if (sourceItem.getType() == MediaSourceType.HLS && sourceItem.getHlsSource().getUrl() != null) {
                return sourceItem.getHlsSource().getUrl();
            } else {
                return super.getResource();
            }
        } else {
            return super.getResource();
        }
    }

    public String getPlayerName() {
        return "BitmovinPlayer";
    }

    public String getVersion() {
        // Gives the module version joined to the player name, e.g. 6.0.0-BitmovinPlayer.
        return BuildConfig.VERSION_NAME + "-" + getPlayerName();
    }

    @Override
    public void fireStart() {
        // The ad adapter is installed only while not started, so repeated play events after start
        // keep the existing one.
        if (getPlugin() != null && !getFlags().isStarted()) {
            getPlugin().setAdsAdapter(new BitmovinAdAdapter(getPlayer()));
        }
        super.fireStart();
        // The join timer is started on every call, including restarts after a stop.
        joinTimer.start();
    }
}
