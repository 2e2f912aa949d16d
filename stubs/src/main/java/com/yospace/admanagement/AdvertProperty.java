package com.yospace.admanagement;

/** Stand-in for the Yospace SDK's advert property (an XML name/value pair such as "AdTitle"). */
public class AdvertProperty {
    private final String name, value;

    public AdvertProperty(String name, String value) { this.name = name; this.value = value; }
    public String getName() { return name; }
    public String getValue() { return value; }
}
