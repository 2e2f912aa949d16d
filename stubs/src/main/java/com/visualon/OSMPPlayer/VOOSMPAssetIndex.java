package com.visualon.OSMPPlayer;

/** Stand-in for the VisualOn OSMP SDK's VOOSMPAssetIndex: the playing video and audio track indexes. */
public class VOOSMPAssetIndex {
    private final int videoIndex;
    private final int audioIndex;

    public VOOSMPAssetIndex(int videoIndex, int audioIndex) {
        this.videoIndex = videoIndex;
        this.audioIndex = audioIndex;
    }

    public int getVideoIndex() { return videoIndex; }
    public int getAudioIndex() { return audioIndex; }
}
