package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's TimeUpdateEvent. */
public class TimeUpdateEvent extends PlayerEvent {}
