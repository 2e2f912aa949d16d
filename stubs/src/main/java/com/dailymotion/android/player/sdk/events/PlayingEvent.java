package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's PlayingEvent. */
public class PlayingEvent extends PlayerEvent {}
