package com.ad.core.adBaseManager;

/**
 * Stand-in for the AdsWizz SDK's AdData: one ad's id, media URL, duration (s) and size.
 */
public class AdData {

    private final String id;
    private final String mediaUrlString;
    private final Double duration;
    private final Integer width;
    private final Integer height;

    public AdData(String id, String mediaUrlString, Double duration, Integer width, Integer height) {
        this.id = id;
        this.mediaUrlString = mediaUrlString;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public String getMediaUrlString() {
        return mediaUrlString;
    }

    public Double getDuration() {
        return duration;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
