package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdStartedEvent;

/** Stand-in for the Bitmovin player SDK's OnAdStartedListener: told of each AdStartedEvent. */
public interface OnAdStartedListener extends EventListener {
    void onAdStarted(AdStartedEvent event);
}
