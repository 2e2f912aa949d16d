package com.brightcove.ssai.ad;

import java.util.List;

/** Stand-in for the Brightcove SSAI plugin's AdPod: the ads of one pod. */
public class AdPod {
    private final List<?> adBreakList;

    public AdPod(List<?> adBreakList) { this.adBreakList = adBreakList; }

    public List<?> getAdBreakList() { return adBreakList; }
}
