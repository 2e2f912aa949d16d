package com.visualon.OSMPPlayer;

/** Stand-in for the VisualOn OSMP SDK's VOOSMPPlaylistData: the URL of a downloaded playlist. */
public class VOOSMPPlaylistData {
    private final String url;

    public VOOSMPPlaylistData(String url) { this.url = url; }

    public String getUrl() { return url; }
}
