package com.visualon.OSMPPlayer;

/** Stand-in for the VisualOn OSMP SDK's VOOSMPAssetProperty: a track's properties as key/value pairs. */
public class VOOSMPAssetProperty {
    private final String[] keys;
    private final Object[] values;

    /** keysAndValues alternate: key, value, key, value... */
    public VOOSMPAssetProperty(Object... keysAndValues) {
        keys = new String[keysAndValues.length / 2];
        values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (String) keysAndValues[2 * i];
            values[i] = keysAndValues[2 * i + 1];
        }
    }

    public int getPropertyCount() { return keys.length; }
    public String getKey(int i) { return keys[i]; }
    public Object getValue(int i) { return values[i]; }
}
