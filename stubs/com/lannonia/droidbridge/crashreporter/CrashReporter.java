// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.crashreporter.CrashReporter.
package com.lannonia.droidbridge.crashreporter;

import android.util.Log;

/**
 * Game threads hand their crashes here. Nothing is sent anywhere: the throwable is logged with its
 * stack trace.
 */
public class CrashReporter {

    private static final String TAG = "CrashReporter";

    /**
     * Logged through android.util.Log. Off Android (the game in MicroEmulator's window) Log has no
     * native side, so the trace goes to System.err instead.
     */
    public static void crashReport(Throwable t) {
        try {
            Log.e(TAG, "crash in " + Thread.currentThread().getName(), t);
        } catch (Throwable noAndroidLog) {
            System.err.println(TAG + ": crash in " + Thread.currentThread().getName());
            t.printStackTrace();
        }
    }
}
