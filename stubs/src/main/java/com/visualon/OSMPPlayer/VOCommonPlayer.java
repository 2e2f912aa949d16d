package com.visualon.OSMPPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VisualOn OSMP SDK's VOCommonPlayer: one event-listener slot raised through emitEvent, and the
 * state and asset properties set on it.
 */
public class VOCommonPlayer {
    private VOCommonPlayerListener listener;
    private VOOSMPAssetIndex playingAsset;
    private final Map<Integer, VOOSMPAssetProperty> videoProperties = new HashMap<>();
    private final Map<Integer, VOOSMPAssetProperty> audioProperties = new HashMap<>();
    private boolean liveStreaming;
    private double analyticsFPS;
    private long duration;
    private long position;
    private String osVersion;

    public void setOnEventListener(VOCommonPlayerListener listener) { this.listener = listener; }

    public VOOSMPType.VO_OSMP_RETURN_CODE emitEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID id, int param1, int param2,
                                                    Object obj) {
        return listener == null ? null : listener.onVOEvent(id, param1, param2, obj);
    }

    public VOOSMPAssetIndex getPlayingAsset() { return playingAsset; }
    public void setPlayingAsset(VOOSMPAssetIndex asset) { playingAsset = asset; }
    public VOOSMPAssetProperty getVideoProperty(int index) { return videoProperties.get(index); }
    public void setVideoProperty(int index, VOOSMPAssetProperty property) { videoProperties.put(index, property); }
    public VOOSMPAssetProperty getAudioProperty(int index) { return audioProperties.get(index); }
    public void setAudioProperty(int index, VOOSMPAssetProperty property) { audioProperties.put(index, property); }
    public boolean isLiveStreaming() { return liveStreaming; }
    public void setLiveStreaming(boolean live) { liveStreaming = live; }
    public double getAnalyticsFPS() { return analyticsFPS; }
    public void setAnalyticsFPS(double fps) { analyticsFPS = fps; }
    public long getDuration() { return duration; }
    public void setDuration(long durationMs) { duration = durationMs; }
    public long getPosition() { return position; }
    public void setPosition(long positionMs) { position = positionMs; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String version) { osVersion = version; }
}
