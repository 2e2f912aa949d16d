/*
 * Reports ad playback from a Bitmovin player to the Youbora ads adapter. Listeners turn ad start,
 * finish, skip, click, error and stall events into fire calls. The position string recorded at ad
 * start is later mapped to an AdPosition by getPosition. The constructor registers the listeners,
 * and the shared list lets unregisterListeners detach exactly those instances. fireStart is
 * overridden to fire join straight after start, so an ad's join does not wait for playback
 * progress.
 */
package com.npaw.youbora.lib6.bitmovin;

import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.api.event.data.AdClickedEvent;
import com.bitmovin.player.api.event.data.AdErrorEvent;
import com.bitmovin.player.api.event.data.AdFinishedEvent;
import com.bitmovin.player.api.event.data.AdSkippedEvent;
import com.bitmovin.player.api.event.data.AdStartedEvent;
import com.bitmovin.player.api.event.data.StallEndedEvent;
import com.bitmovin.player.api.event.data.StallStartedEvent;
import com.bitmovin.player.api.event.listener.EventListener;
import com.bitmovin.player.api.event.listener.OnAdClickedListener;
import com.bitmovin.player.api.event.listener.OnAdErrorListener;
import com.bitmovin.player.api.event.listener.OnAdFinishedListener;
import com.bitmovin.player.api.event.listener.OnAdSkippedListener;
import com.bitmovin.player.api.event.listener.OnAdStartedListener;
import com.bitmovin.player.api.event.listener.OnStallEndedListener;
import com.bitmovin.player.api.event.listener.OnStallStartedListener;
import com.npaw.youbora.lib6.adapter.AdAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmovinAdAdapter extends AdAdapter<BitmovinPlayer> {

    /**
     * Set only in onAdStarted and never cleared, so after an ad stops it keeps that ad's value
     * until the next ad starts.
     */
    private String adPosition;
    private ArrayList<EventListener> listeners = new ArrayList<>();

    public BitmovinAdAdapter(BitmovinPlayer player) {
        super(player);
        registerListeners();
    }

    @Override
    public void registerListeners() {
        super.registerListeners();

        listeners.add(new OnAdStartedListener() {
            @Override
            public void onAdStarted(AdStartedEvent adStartedEvent) {
                adPosition = adStartedEvent.getPosition();
                // Resume goes before start, and because fireStart is overridden below, each ad
                // start reports resume, start and join in that order.
                fireResume();
                fireStart();
            }
        });

        listeners.add(new OnAdFinishedListener() {
            @Override
            public void onAdFinished(AdFinishedEvent adFinishedEvent) {
                fireStop();
            }
        });

        listeners.add(new OnAdSkippedListener() {
            @Override
            public void onAdSkipped(AdSkippedEvent adSkippedEvent) {
                // A skip is reported as a stop carrying skipped=true, while a normal finish stops
                // with no parameters.
                fireStop(new HashMap<String, String>() {{ put("skipped", "true"); }});
            }
        });

        listeners.add(new OnAdClickedListener() {
            @Override
            public void onAdClicked(AdClickedEvent adClickedEvent) {
                // The ad's click-through URL is sent as the adUrl parameter of the click.
                fireClick(new HashMap<String, String>() {{ put("adUrl",adClickedEvent.getClickThroughUrl());}});
            }
        });

        listeners.add(new OnAdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent adErrorEvent) {
                // With no message, the event's code is dropped and null is sent with the text
                // Unknown error. Otherwise the numeric code becomes a string, e.g. 402 is sent as
                // "402".
                if (adErrorEvent.getMessage() == null)
                    fireFatalError(null, "Unknown error", null);
                else
                    fireFatalError(adErrorEvent.getCode()+"", adErrorEvent.getMessage(), null);
            }
        });

        listeners.add(new OnStallEndedListener() {
            @Override
            public void onStallEnded(StallEndedEvent stallEndedEvent) {
                fireBufferEnd();
            }
        });

        listeners.add(new OnStallStartedListener() {
            @Override
            public void onStallStarted(StallStartedEvent stallStartedEvent) {
                fireBufferBegin();
            }
        });


        // The listeners are kept in a list so that unregisterListeners can detach the same
        // instances.
        for (EventListener listener: listeners) {
            getPlayer().addEventListener(listener);
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();

        for (EventListener listener: listeners) {
            getPlayer().removeEventListener(listener);
        }
    }

    @Override
    public void fireStart() {
        super.fireStart();
        // Join follows start at once, unlike the content adapter, which polls the playhead before
        // joining.
        fireJoin();
    }

    @Override
    public AdPosition getPosition() {
        // "pre" and "post" map to their positions, and any other scheduled position (a percentage
        // such as "10%" or a time) is a mid-roll. Null gives UNKNOWN.
        if (adPosition == null) {
            return AdPosition.UNKNOWN;
        }

        if (adPosition.equals("pre")) {
            return AdPosition.PRE;
        } else if (adPosition.equals("10%")) {
            return AdPosition.MID;
        } else if (adPosition.equals("post")) {
            return AdPosition.POST;
        }

        // Any string that is not pre or post falls through to MID, e.g. "25%" or a time value.
        return AdPosition.MID;
    }
}
