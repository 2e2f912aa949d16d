package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's VideoStartEvent. */
public class VideoStartEvent extends PlayerEvent {}
