package com.bitmovin.player.api.event.data;

/** Stand-in for the Bitmovin player SDK's SeekEvent: carries nothing the project reads. */
public class SeekEvent {
}
