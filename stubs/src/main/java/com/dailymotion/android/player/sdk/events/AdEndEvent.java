package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's AdEndEvent. */
public class AdEndEvent extends PlayerEvent {}
