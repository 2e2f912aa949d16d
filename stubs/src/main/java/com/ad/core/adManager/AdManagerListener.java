package com.ad.core.adManager;

import com.ad.core.adBaseManager.AdData;
import com.ad.core.adBaseManager.AdEvent;

/**
 * Stand-in for the AdsWizz SDK's AdManagerListener: the AdManager's events and errors.
 */
public interface AdManagerListener {

    void onEventReceived(AdManager adManager, AdEvent event);

    void onEventErrorReceived(AdManager adManager, AdData ad, Error error);
}
