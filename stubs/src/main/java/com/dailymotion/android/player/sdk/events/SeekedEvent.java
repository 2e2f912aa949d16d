package com.dailymotion.android.player.sdk.events;

/** Stand-in for the Dailymotion SDK's SeekedEvent. */
public class SeekedEvent extends PlayerEvent {}
