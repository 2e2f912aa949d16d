package com.ad.core.adManager;

import com.ad.core.adBaseManager.AdData;
import com.ad.core.adBaseManager.AdEvent;

import java.util.List;

/**
 * Stand-in for the AdsWizz SDK's AdManager: holds its ads, the current time and one listener, which
 * {@link #emitEvent} and {@link #emitError} raise.
 */
public class AdManager {

    private final List<AdData> ads;
    private double currentTime;
    private AdManagerListener listener;

    public AdManager(List<AdData> ads) {
        this.ads = ads;
    }

    public List<AdData> getAds() {
        return ads;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(double currentTime) {
        this.currentTime = currentTime;
    }

    public void setListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public void emitEvent(AdEvent.Type type) {
        listener.onEventReceived(this, new AdEvent(type));
    }

    public void emitError(AdData ad, Error error) {
        listener.onEventErrorReceived(this, ad, error);
    }
}
