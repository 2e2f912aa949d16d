package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's PlayEvent. */
public class PlayEvent extends PlayerEvent {}
