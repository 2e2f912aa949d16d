package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's AdTimeUpdateEvent. */
public class AdTimeUpdateEvent extends PlayerEvent {}
