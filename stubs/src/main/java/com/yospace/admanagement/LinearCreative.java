package com.yospace.admanagement;

/** Stand-in for the Yospace SDK's LinearCreative: keeps its asset URI in a private field, read by reflection. */
public class LinearCreative {
    private final String mAssetUri;

    public LinearCreative(String assetUri) { mAssetUri = assetUri; }
}
