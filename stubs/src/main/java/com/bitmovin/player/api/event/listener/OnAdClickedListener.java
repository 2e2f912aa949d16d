package com.bitmovin.player.api.event.listener;

import com.bitmovin.player.api.event.data.AdClickedEvent;

/** Stand-in for the Bitmovin player SDK's OnAdClickedListener: told of each AdClickedEvent. */
public interface OnAdClickedListener extends EventListener {
    void onAdClicked(AdClickedEvent event);
}
