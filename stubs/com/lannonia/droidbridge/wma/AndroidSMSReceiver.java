// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.wma.AndroidSMSReceiver.
package com.lannonia.droidbridge.wma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Receives data SMS sent to the ports the MIDlet listens on and keeps them, per port, until the
 * MIDlet takes them. The port of a data SMS is the port of the intent's data URI,
 * e.g. sms://localhost:5000.
 */
public class AndroidSMSReceiver extends BroadcastReceiver {

    private static final String TAG = "AndroidSMSReceiver";

    private static AndroidSMSReceiver sInstance;

    private Context mContext;
    private Vector<Short> mPorts = new Vector<Short>();
    private Hashtable<Short, Vector<SmsMessage>> mMessages = new Hashtable<Short, Vector<SmsMessage>>();


    private AndroidSMSReceiver(Context context) {
        mContext = context;
    }

    /**
     * One receiver per application context. A new application context (a new process, or a new
     * test application) gets a new receiver.
     */
    public static synchronized AndroidSMSReceiver getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) sInstance = new AndroidSMSReceiver(app);
        return sInstance;
    }

    /**
     * Listens for DATA_SMS_RECEIVED to that port. A port registered twice is listened to once.
     */
    public synchronized void registerExternalSMSReceiver(short port) {
        if (mPorts.contains(port)) {
            return;
        }
        mPorts.add(port);
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION);
        filter.addDataScheme("sms");
        filter.addDataAuthority("*", String.valueOf(port & 0xffff));
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        reportSMSReceived(intent);
    }

    /**
     * Messages to a port nobody registered, or that can't be read from the intent, are dropped.
     */
    public synchronized void reportSMSReceived(Intent intent) {
        Uri data = intent.getData();
        int port = data == null ? -1 : data.getPort();
        if (port == -1 || !mPorts.contains((short) port)) {
            Log.d(TAG, "data SMS for a port not registered: " + data);
            return;
        }
        SmsMessage[] messages = null;
        try {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot read the messages of " + intent, e);
        }
        if (messages == null) {
            return;
        }
        Vector<SmsMessage> kept = mMessages.get((short) port);
        if (kept == null) {
            kept = new Vector<SmsMessage>();
            mMessages.put((short) port, kept);
        }
        for (SmsMessage message : messages) {
            if (message != null) {
                kept.add(message);
            }
        }
    }

    /**
     * The MIDlet's side: takes the oldest message kept for the port, or null when there is none.
     */
    public synchronized SmsMessage receive(short port) {
        Vector<SmsMessage> kept = mMessages.get(port);
        if (kept == null || kept.isEmpty()) {
            return null;
        }
        return kept.remove(0);
    }
}
