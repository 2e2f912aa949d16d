package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's SeekingEvent. */
public class SeekingEvent extends PlayerEvent {}
