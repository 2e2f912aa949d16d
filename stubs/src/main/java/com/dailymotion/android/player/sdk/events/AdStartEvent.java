package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's AdStartEvent. */
public class AdStartEvent extends PlayerEvent {}
