/*
 * Monitors content playback on an Ooyala player by observing its notifications and turning them
 * into the generic view handlers of PluginGeneric. It also creates an AdnalyzerOoyala on the same
 * player to report ads. startMonitoring sets the interval, seeds the cached playhead, registers
 * the observer, starts the adnalyzer, reports the current state and enables seek monitoring.
 * stopMonitoring detaches the observer and the adnalyzer before base teardown. Content getters
 * read the current Video item and its Stream, falling back to base values when these are absent.
 */
package com.npaw.youbora.plugins;

import com.npaw.youbora.adnalyzers.AdnalyzerOoyala;
import com.npaw.youbora.youboralib.managers.ViewManager;
import com.npaw.youbora.youboralib.utils.YBLog;
import com.npaw.youbora.youborapluginooyala.BuildConfig;
import com.ooyala.android.OoyalaException;
import com.ooyala.android.OoyalaNotification;
import com.ooyala.android.OoyalaPlayer;
import com.ooyala.android.item.Stream;
import com.ooyala.android.item.Video;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * PluginOoyala is the plugin provided to monitor the content of a Ooyala powered player.
 * It monitors both the content video and the ads videos.
 */
public class PluginOoyala extends PluginGeneric implements Observer {
    /**
     * Last positive content playhead in seconds. getPlayhead returns it during ads or when the
     * player reports zero.
     */
    private Double lastPlayHead;


    public PluginOoyala(String jsonPath) throws JSONException {
        super(jsonPath);
    }

    /**
     * After the base constructor applies pluginOptions, parseCDNNodeHost is set to null through
     * setOptions; the JSON constructor does not make this change.
     */
    public PluginOoyala(Map<String, Object> pluginOptions) {
        super(pluginOptions);
        Map<String, Object> opt = new HashMap<>();
        opt.put("parseCDNNodeHost", null);
        setOptions(opt);
    }

    @Override
    protected void init() {
        super.init();
        // The plugin version uses the same build version and suffix as the adnalyzer version.
        this.pluginName = "Ooyala-Android";
        this.pluginVersion = BuildConfig.VERSION_NAME + "-Ooyala-Android";
    }



    /**
     * To be called when the user wants to start monitoring the video.
     * @param player view of the Ooyala player.
     */
    @Override
    public void startMonitoring(Object player) {
        // This is a static setter, so the 400 ms interval applies to the ViewManager class as a
        // whole, not only to this plugin.
        ViewManager.setMonitoringInterval(400L);

        super.startMonitoring(player);
        // Seeds the cache from the base playhead, so getPlayhead has a value before the player
        // reports a positive time.
        this.lastPlayHead = super.getPlayhead();
        this.getPlayer().addObserver(this);
        // The adnalyzer gets the same player, so both observers receive every notification. The
        // plugin handles content events and the adnalyzer handles ad states.
        this.adnalyzer = new AdnalyzerOoyala(this);
        this.adnalyzer.startMonitoring(this.getPlayer());

        // Reports the state the player is already in, since the observer sees only notifications
        // sent after registration.
        this.processPlayerState();
        this.enableSeekMonitor();
    }

    /**
     * To be called when the user wants to stop monitoring the video.
     */
    @Override
    public void stopMonitoring() {
        // The null check covers an adnalyzer that was never created.
        this.getPlayer().deleteObserver(this);
        if (this.adnalyzer != null) {
            this.adnalyzer.stopMonitoring();
        }
        super.stopMonitoring();
    }








    //  ---------------  LISTENERS --------------------

    private OoyalaPlayer getPlayer() {
        return (OoyalaPlayer) this.player;
    }

    @Override
    public void update(final Observable observable, Object arg) {
        OoyalaPlayer player = (OoyalaPlayer) observable;
        if (this.getPlayer() != player)
            return;

        // The content cases act only when this is true, so ad playback does not alter the content
        // view.
        boolean videoIsContent = !player.isShowingAd();

        String name = OoyalaNotification.getNameOrUnknown(arg);
        switch (name) {
            case "currentItemChanged":
                if (videoIsContent) {
                    // A new item closes the current view with endedHandler before playHandler
                    // opens a view for the new item.
                    this.endedHandler();
                    this.playHandler();
                }
                break;

            case "timeChanged":
                if (videoIsContent) {
                    // Each content time tick sends start and join only while the view manager
                    // shows them unsent, so repeated ticks do not duplicate them.
                    if (!viewManager.isStartSent)
                        this.playHandler();
                    if (!viewManager.isJoinSent)
                        this.playingHandler();
                }
                break;

            case "stateChanged":
                if (videoIsContent)
                    this.processPlayerState();
                break;

            case "adPodStarted":
                // Without an adnalyzer, ad pods are reported through the ignoring and ignored
                // handlers instead of as ads.
                if (this.getAdnalyzer() == null)
                    this.ignoringAdHandler();
                break;

            case "adPodCompleted":
                if (this.getAdnalyzer() == null)
                    this.ignoredAdHandler();
                break;

            case "playStarted":
                if (videoIsContent) {
                    this.joinHandler();
                }
                break;

            // These notifications are no-ops. Buffering is reported from the LOADING and PLAYING
            // states in processPlayerState, and seekCompleted is left to the seek monitor.
            case "bufferingStarted":
                break;

            case "bufferingCompleted":
                break;

            case "bufferChanged":
                break;

            case "playCompleted":
                if (videoIsContent) {
                    this.endedHandler();
                }
                break;

            case "seekCompleted":
                break;

            case "error":
                OoyalaException ooyalaError = player.getError();
                if (ooyalaError != null) {
                    // The code is the ordinal of the Ooyala error code enum as a string, e.g. the
                    // third constant gives "2". A null error falls back to a fixed message and
                    // code.
                    this.errorHandler(ooyalaError.getLocalizedMessage(), Integer.toString(ooyalaError.getCode().ordinal()));
                } else {
                    this.errorHandler("Unknown error", "9000");
                }
                break;
        }
    }









    private void processPlayerState() {
        OoyalaPlayer.State state = this.getPlayer().getState();
        switch (state) {
            case INIT:
                YBLog.debug("state: INIT");
                break;
            case LOADING:
                YBLog.debug("state: LOADING");
                this.bufferingHandler();
                break;
            case READY:
                YBLog.debug("state: READY");
                break;
            case PLAYING:
                YBLog.debug("state: PLAYING");
                this.bufferedHandler();
                this.resumeHandler();
                break;
            case PAUSED:
                YBLog.debug("state: PAUSED");
                this.pauseHandler();
                break;
            case COMPLETED:
                YBLog.debug("state: COMPLETED");
                break;
            case SUSPENDED:
                YBLog.debug("state: SUSPENDED");
                break;
            case ERROR:
                YBLog.debug("state: ERROR");
                break;
        }
    }

    // ---------------- GETTERS -------------------------

    /**
     * @return playback time in seconds. Null to not report playhead.
     */
    @Override
    public Double getPlayhead() {
        try {
            OoyalaPlayer player = this.getPlayer();
            // Milliseconds are converted to seconds only for content and only when positive, e.g.
            // 42500 becomes 42.5. During an ad, at 0, or after an exception, the cached value is
            // returned.
            if (!player.isAdPlaying()) {
                double playhead = player.getPlayheadTime();
                if (playhead > 0)
                    this.lastPlayHead = playhead / 1000;
            }
        } catch (Exception e) {
            YBLog.error(e);
        }

        return this.lastPlayHead;
    }


    /**
     * @return A boolean to tell whether the current media is a live stream or not.
     */
    @Override
    public Boolean getIsLive() {
        Video video = this.getPlayer().getCurrentItem();
        // With no current Video item, the base value is used.
        if (video != null) {
            return video.isLive();
        }
        return super.getIsLive();
    }

    /**
     * @return The current title of the video
     */
    @Override
    public String getTitle() {
        Video video = this.getPlayer().getCurrentItem();
        if (video != null) {
            return video.getTitle();
        }
        return super.getTitle();
    }

    /**
     * @return bitrate of the media in bits/s.
     */
    @Override
    public Double getBitrate() {
        Double bitrate = super.getBitrate();
        Video video = this.getPlayer().getCurrentItem();
        if (video != null) {
            Stream stream = video.getStream();
            if (stream != null) {
                // The stream's combined bitrate is used. A value of 0 or below, or a missing item
                // or stream, leaves the base bitrate.
                bitrate = (double)stream.getCombinedBitrate();
                if (bitrate <= 0)
                    bitrate = super.getBitrate();
            }
        }
        return bitrate;
    }


    /**
     * @return The total duration of the media in seconds.
     */
    public Double getMediaDuration() {
        // Converts milliseconds to seconds, e.g. 90500 becomes 90.5. Unlike the other getters,
        // this one has no fallback to the base class.
        return (double)this.getPlayer().getDuration() / 1000;
    }

    /**
     * @return The video URL of the resource that is currently playing. Null is used if no resource retrieved.
     */
    @Override
    public String getResource() {
        String resource = super.getResource();
        Video video = this.getPlayer().getCurrentItem();
        if (video != null) {
            Stream stream = video.getStream();
            if (stream != null) {
                // The decoded stream URL replaces the base resource only when the item, the stream
                // and the URL are all non-null.
                URL url = stream.decodedURL();
                if (url != null) {
                    resource = url.toString();
                }
            }
        }
        return resource;
    }

    /**
     * @return the video player version.
     */
    public String getPlayerVersion() {
        // AdnalyzerOoyala.getAdPlayerVersion also uses this, so content and ads report the same
        // string.
        return "Ooyala " + OoyalaPlayer.getVersion();
    }

    /**
     * @return Current active rendition 480x320, 1280x720... Null if not reported.
     */
    @Override
    public String getRendition() {
        // Rendition and throughput are not read from the Ooyala player; base values are returned.
        return super.getRendition();
    }

    /**
     * @return measured throughput in bits/s. Null if not reported
     */
    @Override
    public Double getThroughput() {
        return super.getThroughput();
    }
}
