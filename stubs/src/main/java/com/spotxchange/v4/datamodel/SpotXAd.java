package com.spotxchange.v4.datamodel;

/**
 * Stand-in for the SpotX SDK's SpotXAd: one ad's title, media URL, click-through URL and duration (s).
 */
public class SpotXAd {

    private final String title;
    private final String url;
    private final String clickthru;
    private final double duration;

    public SpotXAd(String title, String url, String clickthru, double duration) {
        this.title = title;
        this.url = url;
        this.clickthru = clickthru;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getClickthru() {
        return clickthru;
    }

    public double getDuration() {
        return duration;
    }
}
