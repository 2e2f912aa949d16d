package com.yospace.admanagement;

import java.util.List;

/** Stand-in for the Yospace SDK's AdBreak: its position ("preroll", "midroll", "postroll") and adverts. */
public class AdBreak {
    public enum BreakType { LINEAR, NONLINEAR, DISPLAY }

    private final String position;
    private final List<Advert> adverts;

    public AdBreak(String position, List<Advert> adverts) { this.position = position; this.adverts = adverts; }
    public String getPosition() { return position; }
    public List<Advert> getAdverts() { return adverts; }
}
