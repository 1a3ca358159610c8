// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.common.JadPropertiesManager.
package com.lannonia.droidbridge.common;

import java.util.Properties;

/**
 * Answers the MIDlet's getAppProperty. Lookup order: properties registered "before" (they
 * override the descriptor), the suite's descriptor, then properties registered "after" (they
 * only fill keys the descriptor lacks). Registrations add up; a later one replaces the same key.
 */
public class JadPropertiesManager {

    private static JadPropertiesManager sInstance;

    private Properties mBefore = new Properties();
    private Properties mDescriptor = new Properties();
    private Properties mAfter = new Properties();


    private JadPropertiesManager() {

    }

    public static synchronized JadPropertiesManager getInstance() {
        if (sInstance == null) sInstance = new JadPropertiesManager();
        return sInstance;
    }

    public synchronized void registerPropertiesBefore(Properties props) {
        copy(props, mBefore);
    }

    public synchronized void registerPropertiesAfter(Properties props) {
        copy(props, mAfter);
    }

    /**
     * The descriptor of the suite being started; it replaces any earlier suite's.
     */
    public synchronized void setDescriptorProperties(Properties descriptor) {
        mDescriptor = descriptor;
    }

    /**
     * Null when no source has the key.
     */
    public synchronized String getProperty(String key) {
        String result = mBefore.getProperty(key);
        if (result == null) {
            result = mDescriptor.getProperty(key);
        }
        if (result == null) {
            result = mAfter.getProperty(key);
        }
        return result;
    }

    /**
     * Defaults of the given Properties count as its keys too.
     */
    private static void copy(Properties from, Properties to) {
        for (String key : from.stringPropertyNames()) {
            to.setProperty(key, from.getProperty(key));
        }
    }
}
