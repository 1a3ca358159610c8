// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.launcher.MIDletLauncher.
package com.lannonia.droidbridge.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lannonia.droidbridge.app.DroidBridge;
import com.lannonia.droidbridge.app.MIDLetManager;

/**
 * The activity a MIDlet suite runs in, full screen without a title bar, since the MIDlet's screen
 * is sized from the whole display. Subclasses may override runMIDletSuite to set things up before
 * the launch. Pause and resume of the activity pause and resume the MIDlet; destroying the
 * activity destroys a MIDlet that still runs.
 */
public class MIDletLauncher extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        runMIDletSuite(getIntent());
    }

    protected void runMIDletSuite(Intent intent) {
        DroidBridge.runMIDletSuite(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MIDLetManager manager = myManager();
        if (manager != null) {
            manager.pauseMIDletSuite();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MIDLetManager manager = myManager();
        if (manager != null) {
            manager.resumeMIDletSuite();
        }
    }

    @Override
    protected void onDestroy() {
        MIDLetManager manager = myManager();
        if (manager != null) {
            manager.destroyMIDletSuite();
        }
        super.onDestroy();
    }

    /**
     * Keys no view took (the MIDlet's display had no focus) still go to the MIDlet.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MIDLetManager manager = myManager();
        if (manager != null && manager.dispatchKey(event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        MIDLetManager manager = myManager();
        if (manager != null && manager.dispatchKey(event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The current manager, if it is this activity's.
     */
    private MIDLetManager myManager() {
        MIDLetManager manager = MIDLetManager.getInstance();
        return manager != null && manager.getActivity() == this ? manager : null;
    }
}
