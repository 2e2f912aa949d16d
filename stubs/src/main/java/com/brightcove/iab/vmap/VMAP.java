package com.brightcove.iab.vmap;

import java.util.List;

/** Stand-in for the Brightcove IAB library's VMAP: the ad breaks of a VMAP response. */
public class VMAP {
    private final List<AdBreak> adBreakList;

    public VMAP(List<AdBreak> adBreakList) { this.adBreakList = adBreakList; }

    public List<AdBreak> getAdBreakList() { return adBreakList; }
}
