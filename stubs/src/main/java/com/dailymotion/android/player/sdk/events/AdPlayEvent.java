package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's AdPlayEvent. */
public class AdPlayEvent extends PlayerEvent {}
