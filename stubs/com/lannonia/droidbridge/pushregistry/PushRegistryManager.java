// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.pushregistry.PushRegistryManager.
package com.lannonia.droidbridge.pushregistry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts the host app's push registry service. The service class is set once by the host app;
 * until then start does nothing but log.
 */
public class PushRegistryManager {

    private static final String TAG = "PushRegistryManager";

    private static PushRegistryManager sInstance;
    private static Class<?> sServiceClass;


    private PushRegistryManager() {

    }

    public static PushRegistryManager getInstance() {
        if (sInstance == null) sInstance = new PushRegistryManager();
        return sInstance;
    }

    public static void setPushRegistryServiceClass(Class<?> cls) {
        sServiceClass = cls;
    }

    /**
     * The service gets an explicit intent for the registered class carrying the given intent's
     * action, data and extras.
     */
    public void start(Context context, Intent intent) {
        if (sServiceClass == null) {
            Log.w(TAG, "no push registry service class set");
            return;
        }
        Intent service = new Intent(context, sServiceClass);
        if (intent != null) {
            service.setAction(intent.getAction());
            service.setData(intent.getData());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                service.putExtras(extras);
            }
        }
        context.startService(service);
    }
}
