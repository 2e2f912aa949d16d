package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.StallEndedEvent;

/** Stand-in for the Bitmovin player SDK's OnStallEndedListener: told of each StallEndedEvent. */
public interface OnStallEndedListener extends EventListener {
    void onStallEnded(StallEndedEvent event);
}
