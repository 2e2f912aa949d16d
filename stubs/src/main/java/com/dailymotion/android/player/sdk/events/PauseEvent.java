package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's PauseEvent. */
public class PauseEvent extends PlayerEvent {}
