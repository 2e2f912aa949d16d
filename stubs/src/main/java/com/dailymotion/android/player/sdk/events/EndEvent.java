package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's EndEvent. */
public class EndEvent extends PlayerEvent {}
