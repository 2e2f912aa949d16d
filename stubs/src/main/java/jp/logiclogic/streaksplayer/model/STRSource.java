package jp.logiclogic.streaksplayer.model;

/** Stand-in for the Streaks SDK's STRSource: the media source set on the player. */
public class STRSource {
    private final String videoUrl;

    public STRSource(String videoUrl) { this.videoUrl = videoUrl; }

    public String getVideoUrl() { return videoUrl; }
}
