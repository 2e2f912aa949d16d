package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's AdPauseEvent. */
public class AdPauseEvent extends PlayerEvent {}
