package com.spotxchange.v4.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SpotX SDK's SpotXAdGroup: the ads of one break.
 */
public class SpotXAdGroup {

    private final ArrayList<SpotXAd> ads;

    public SpotXAdGroup(List<SpotXAd> ads) {
        this.ads = new ArrayList<>(ads);
    }

    public ArrayList<SpotXAd> getAds() {
        return ads;
    }
}
