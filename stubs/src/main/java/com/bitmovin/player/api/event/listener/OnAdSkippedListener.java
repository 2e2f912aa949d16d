package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdSkippedEvent;

/** Stand-in for the Bitmovin player SDK's OnAdSkippedListener: told of each AdSkippedEvent. */
public interface OnAdSkippedListener extends EventListener {
    void onAdSkipped(AdSkippedEvent event);
}
