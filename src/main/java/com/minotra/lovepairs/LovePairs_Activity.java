/*
 * Launcher activity that registers display preferences for tall 480-pixel-wide screens just before
 * handing the launching intent to DroidBridge.runMIDletSuite.
 */
package com.minotra.lovepairs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;

import com.lannonia.droidbridge.app.DroidBridge;
import com.lannonia.droidbridge.launcher.MIDletLauncher;

import java.util.Properties;

public class LovePairs_Activity extends MIDletLauncher
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void runMIDletSuite(Intent intent) {
        checkResolutionPreferences();
        DroidBridge.runMIDletSuite(this, intent);
    }

    private void checkResolutionPreferences() {
        Display disp = getWindowManager().getDefaultDisplay();
        int w = disp.getWidth();
        int h = disp.getHeight();
        // Only a width of exactly 480 with a height above 800 qualifies, for example 480x854. The
        // suite then gets a 480x800 display scaled to fit with filtering; other sizes register no
        // preferences.
        if (w == 480 && h > 800) {
            Properties prefs = new Properties();
            prefs.setProperty("display_width", "480");
            prefs.setProperty("display_height", "800");
            prefs.setProperty("scale_to_fit", "true");
            prefs.setProperty("scale_to_fit_filter", "true");
            DroidBridge.setMIDletPreferences(prefs);
        }
    }
}
