// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.common.MIDletPreferencesPropertiesLoader.
package com.lannonia.droidbridge.common;

import java.util.Properties;

/**
 * Display preferences the host app sets before the suite starts. Keys read by MIDLetManager:
 * display_width and display_height (the MIDlet's screen size in pixels), scale_to_fit (the
 * MIDlet's screen is stretched over its view, keeping its aspect ratio) and scale_to_fit_filter
 * (stretched smoothly).
 */
public class MIDletPreferencesPropertiesLoader {

    private static Properties sExternalProperties = new Properties();


    /**
     * Replaces the preferences set before. Null clears them.
     */
    public static synchronized void setExternalProperties(Properties prefs) {
        sExternalProperties = new Properties();
        if (prefs != null) {
            for (String key : prefs.stringPropertyNames()) {
                sExternalProperties.setProperty(key, prefs.getProperty(key));
            }
        }
    }

    /**
     * Null when the preference is not set.
     */
    public static synchronized String getProperty(String key) {
        return sExternalProperties.getProperty(key);
    }
}
