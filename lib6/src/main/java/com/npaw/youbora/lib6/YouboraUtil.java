package com.npaw.youbora.lib6;

import android.content.Context;

import java.util.Locale;

/**
 * Static helpers shared by the core and the adapters.
 */
public class YouboraUtil {

    /**
     * The app's label, or its package name when it has none.
     */
    public static String getApplicationName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : context.getPackageName();
    }

    /**
     * "WxH", or null when neither size is known.
     */
    public static String buildRenditionString(int width, int height) {
        return buildRenditionString(width, height, 0);
    }

    /**
     * "WxH@bitrate" with the bitrate in bps, Kbps or Mbps; parts that are not positive are left out.
     */
    public static String buildRenditionString(int width, int height, double bitrate) {
        StringBuilder rendition = new StringBuilder();
        if (width > 0 && height > 0) {
            rendition.append(width).append('x').append(height);
            if (bitrate > 0) rendition.append('@');
        }
        if (bitrate > 0) {
            if (bitrate < 1e3) rendition.append(String.format(Locale.US, "%.0fbps", bitrate));
            else if (bitrate < 1e6) rendition.append(String.format(Locale.US, "%.0fKbps", bitrate / 1e3));
            else rendition.append(String.format(Locale.US, "%.2fMbps", bitrate / 1e6));
        }
        return rendition.length() > 0 ? rendition.toString() : null;
    }
}
