package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's StartEvent. */
public class StartEvent extends PlayerEvent {}
