package com.spotxchange.v4;

import com.spotxchange.internal.adplayer.SpotXAdPlayerBase;
import com.spotxchange.v4.datamodel.SpotXAd;
import com.spotxchange.v4.datamodel.SpotXAdGroup;

/**
 * Stand-in for the SpotX SDK's SpotXAdPlayer and its Observer, the callbacks of an ad player.
 */
public class SpotXAdPlayer extends SpotXAdPlayerBase {

    public interface Observer {
        void onLoadedAds(SpotXAdPlayer adPlayer, SpotXAdGroup adGroup, Exception exception);

        SpotXRequest requestForPlayer(SpotXAdPlayer player);

        void onGroupStart(SpotXAdGroup adGroup);

        void onPlay(SpotXAd ad);

        void onStart(SpotXAd ad);

        /** @param playhead seconds into the ad */
        void onTimeUpdate(SpotXAd ad, double playhead);

        void onPause(SpotXAd ad);

        void onComplete(SpotXAd ad);

        void onUserClose(SpotXAd ad);

        void onClick(SpotXAd ad);

        void onGroupComplete(SpotXAdGroup adGroup);

        void onError(SpotXAd ad, Exception exception);

        void onSkip(SpotXAd ad);
    }
}
