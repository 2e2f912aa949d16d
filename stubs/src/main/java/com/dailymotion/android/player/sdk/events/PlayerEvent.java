package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's PlayerEvent: the base of every player event; its name is its class's. */
public abstract class PlayerEvent {
    public String getName() { return getClass().getSimpleName(); }
}
