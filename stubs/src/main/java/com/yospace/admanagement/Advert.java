package com.yospace.admanagement;

import java.util.List;

/** Stand-in for the Yospace SDK's Advert: its duration in milliseconds, ids, properties and linear creative. */
public class Advert {
    private final String identifier, mediaIdentifier;
    private final double duration;
    private final List<AdvertProperty> properties;
    private final LinearCreative linearCreative;

    public Advert(String identifier, String mediaIdentifier, double duration, List<AdvertProperty> properties,
                  LinearCreative linearCreative) {
        this.identifier = identifier;
        this.mediaIdentifier = mediaIdentifier;
        this.duration = duration;
        this.properties = properties;
        this.linearCreative = linearCreative;
    }
    public String getIdentifier() { return identifier; }
    public String getMediaIdentifier() { return mediaIdentifier; }
    public double getDuration() { return duration; }
    public List<AdvertProperty> getProperties() { return properties; }
    public LinearCreative getLinearCreative() { return linearCreative; }
}
