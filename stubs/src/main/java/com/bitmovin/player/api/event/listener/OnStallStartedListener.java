package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.StallStartedEvent;

/** Stand-in for the Bitmovin player SDK's OnStallStartedListener: told of each StallStartedEvent. */
public interface OnStallStartedListener extends EventListener {
    void onStallStarted(StallStartedEvent event);
}
