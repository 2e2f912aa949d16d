/*
 * Turns Ooyala player notifications during ad playback into the generic ad handlers of
 * AdnalyzerGeneric, and answers ad metadata queries from the same player. startMonitoring
 * registers the object as an Observer on the player and stopMonitoring removes it, so update runs
 * only between those calls. Ad start, completion and skip notifications map directly to handlers.
 * State changes go to processPlayerState only while an ad is playing. The playhead and
 * roll-position getters read the player during an ad and otherwise fall back to the base class
 * values.
 */
package com.npaw.youbora.adnalyzers;

import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.plugins.PluginOoyala;
import com.npaw.youbora.youboralib.utils.YBLog;
import com.npaw.youbora.youborapluginooyala.BuildConfig;
import com.ooyala.android.OoyalaNotification;
import com.ooyala.android.OoyalaPlayer;

import java.util.Observable;
import java.util.Observer;

/**
 * AdnalyzerOoyala class to manage ads of the ooyala player.
 */
public class AdnalyzerOoyala extends AdnalyzerGeneric implements Observer {

    /**
     * @param plugin The plugin of the monitoring session.
     */
    public AdnalyzerOoyala(PluginGeneric plugin) {
        // Java requires super to come first, so the base constructor runs before the type check. A
        // plugin that is not a PluginOoyala still fails with IllegalArgumentException, which also
        // keeps the cast in getPlugin valid.
        super(plugin);
        // type check
        if (!(plugin instanceof PluginOoyala))
            throw new IllegalArgumentException("AdnalyzerOoyala needs an instance of PluginOoyala");
        adnalyzerVersion = BuildConfig.VERSION_NAME + "-Ooyala-Android";
    }


    // AD MONITORING
    /**
     * @see AdnalyzerGeneric#startMonitoring(Object)
     * @param player The player of the monitoring session.
     */
    @Override
    public void startMonitoring(Object player) {
        super.startMonitoring(player);
        getPlayer().addObserver(this);
    }

    @Override
    public void stopMonitoring() {
        // Deregistering before base teardown stops further notifications from reaching the ad
        // handlers.
        getPlayer().deleteObserver(this);
        super.stopMonitoring();
    }


    // NOTIFICATIONS
    @Override
    public void update(Observable observable, Object arg) {
        OoyalaPlayer player = (OoyalaPlayer) observable;
        if (this.getPlayer() != player)
            return;

        String name = OoyalaNotification.getNameOrUnknown(arg);

        if (name != "bufferChanged"
                && name != "timeChanged")
            YBLog.debug("ooyalaNotification - adnalyzer: " + name);

        switch (name) {
            case "adStarted":
                startJoinAdHandler();
                break;

            case "adCompleted":
                endedAdHandler();
                break;

            case "adSkipped":
                skipAdHandler();
                break;

            case "stateChanged":
                // State changes are acted on only during ad playback, so pause, resume and
                // buffering of the content video are not reported as ad events.
                if (player.isAdPlaying())
                    processPlayerState();
                break;
        }
    }

    /**
     * Maps player states to ad handlers: LOADING starts ad buffering, PLAYING ends buffering and
     * then resumes, and PAUSED pauses. The other states are only logged.
     */
    private void processPlayerState() {
        OoyalaPlayer.State state = getPlayer().getState();
        switch (state) {
            case INIT:
                YBLog.debug("state: INIT");
                break;
            case LOADING:
                YBLog.debug("state: LOADING");
                bufferingAdHandler();
                break;
            case READY:
                YBLog.debug("state: READY");
                break;
            case PLAYING:
                YBLog.debug("state: PLAYING");
                // Buffered is sent before resume, so a LOADING to PLAYING transition closes the
                // buffer period before the resume is reported.
                bufferedAdHandler();
                resumeAdHandler();
                break;
            case PAUSED:
                YBLog.debug("state: PAUSED");
                pauseAdHandler();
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

    // GETTERS
    private OoyalaPlayer getPlayer() {
        return (OoyalaPlayer) adsPlayer;
    }

    private PluginOoyala getPlugin() {
        return (PluginOoyala) plugin;
    }

    /**
     * Delegates to the plugin, so ads report the same Ooyala version string as the content player.
     */
    public String getAdPlayerVersion() {
        return getPlugin().getPlayerVersion();
    }

    /**
     * @see AdnalyzerGeneric#getAdPlayhead()
     * @return the current playhead of the ooyala player.
     */
    @Override
    public Double getAdPlayhead() {
        Double ret = null;
        try {
            OoyalaPlayer player = getPlayer();
            // Ooyala gives milliseconds, and dividing by 1000 converts to seconds, e.g. 15300
            // becomes 15.3. When no ad is playing, or the player throws, ret stays null and the
            // base playhead is returned.
            if (player.isAdPlaying())
                ret = (double)player.getPlayheadTime() / 1000;
        } catch (Exception e) {
            YBLog.error(e);
        }
        return ret != null ? ret : super.getAdPlayhead();
    }

    /**
     * @see AdnalyzerGeneric#getAdPosition()
     * @return the position of the ad.
     */
    @Override
    public String getAdPosition() {
        String pos = null;
        // Roll position is read only while an ad plays. Any other playing type, or no ad, leaves
        // pos null, and the base value is used.
        if (getPlayer().isAdPlaying()) {
            switch (getPlayer().getPlayingType()) {
                case PreRollAd:
                    pos = "pre";
                    break;
                case MidRollAd:
                    pos = "mid";
                    break;
                case PostRollAd:
                    pos = "post";
                    break;
                default:
                    break;
            }
        }
        return pos != null ? pos : super.getAdPosition();
    }

    /**
     * @see AdnalyzerGeneric#getAdBitrate()
     * @return the bitrate of the ad.
     */
    @Override
    public Double getAdBitrate() {
        // No Ooyala source is read for bitrate, duration, resource or title; these overrides
        // return the base class values unchanged.
        return super.getAdBitrate();
    }

    /**
     * @see AdnalyzerGeneric#getAdDuration()
     * @return The duration of the ad in seconds.
     */
    @Override
    public Double getAdDuration() {
        return super.getAdDuration();
    }

    /**
     * @see AdnalyzerGeneric#getAdResource()
     * @return The resource URL of te ad.
     */
    @Override
    public String getAdResource() {
        return super.getAdResource();
    }

    /**
     * @see AdnalyzerGeneric#getAdTitle()
     * @return The title of the ad.
     */
    @Override
    public String getAdTitle() {
        return super.getAdTitle();
    }
}
