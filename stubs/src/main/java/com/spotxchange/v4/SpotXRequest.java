package com.spotxchange.v4;

/**
 * Stand-in for the SpotX SDK's SpotXRequest, an ad request (only named as a return type).
 */
public class SpotXRequest {
}
