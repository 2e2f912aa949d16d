package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdFinishedEvent;

/** Stand-in for the Bitmovin player SDK's OnAdFinishedListener: told of each AdFinishedEvent. */
public interface OnAdFinishedListener extends EventListener {
    void onAdFinished(AdFinishedEvent event);
}
