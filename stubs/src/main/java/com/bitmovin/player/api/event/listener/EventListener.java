package com.bitmovin.player.api.event.listener;

/** Stand-in for the Bitmovin player SDK's EventListener: the common type of the player's listeners. */
public interface EventListener {
}
