// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.common.util.UIUtils.
package com.lannonia.droidbridge.common.util;

import android.os.Handler;
import android.os.Looper;

public class UIUtils {

    private static Handler sHandler;

    /**
     * Always queued on the main thread's looper, even when called from the main thread, so the
     * task runs later, when that looper gets to it.
     */
    public static synchronized void post(Runnable task) {
        if (sHandler == null || sHandler.getLooper() != Looper.getMainLooper()) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sHandler.post(task);
    }
}
