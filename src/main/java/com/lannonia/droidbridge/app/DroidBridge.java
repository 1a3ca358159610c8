/*
 * Static entry points that let the hosting Android app start a MIDlet suite and adjust it. Most
 * methods forward a single call to a singleton (MIDLetManager, PushRegistryManager,
 * JadPropertiesManager, MIDletResourcesManager, AndroidSMSReceiver) or to MIDletScreen. The
 * remaining setters only store styling values in public static fields. Methods that need a running
 * suite fetch MIDLetManager.getInstance() and fall back to false, null or no action when it
 * returns null, so they can be called before runMIDletSuite.
 */
package com.lannonia.droidbridge.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.lannonia.droidbridge.app.ui.MIDletScreen;
import com.lannonia.droidbridge.common.JadPropertiesManager;
import com.lannonia.droidbridge.common.MIDletPreferencesPropertiesLoader;
import com.lannonia.droidbridge.common.MIDletResourcesManager;
import com.lannonia.droidbridge.common.util.UIUtils;
import com.lannonia.droidbridge.device.ImmutableImage;
import com.lannonia.droidbridge.device.MutableImage;
import com.lannonia.droidbridge.device.interfaces.IImage;
import com.lannonia.droidbridge.pushregistry.PushRegistryManager;
import com.lannonia.droidbridge.wma.AndroidSMSReceiver;

import java.io.InputStream;
import java.util.Properties;

public class DroidBridge {

    /**
     * Style ids stay 0 and the soft-key labels stay null until the matching setter below is
     * called; nothing here checks the values.
     */
    public static int mFormListViewStyleId = 0;
    public static int mFormLabelTextStyleId = 0;
    public static int mStringItemPlainStyleId = 0;
    public static int mTickerStyleId = 0;
    public static String mLeftSKLabel = null;
    public static String mRightSKLabel = null;

    /**
     * Layout id plus the left and right soft-key view ids; setControlAreaLayoutId always writes
     * all three together.
     */
    public static int mControlAreaLayoutId = 0;
    public static int mControlAreaLsk = 0;
    public static int mControlAreaRsk = 0;


    /**
     * Creates the manager bound to this activity and asks it to start the suite from the launching
     * intent; a false result finishes the activity.
     */
    public static void runMIDletSuite(Activity activity, Intent intent) {
        MIDLetManager manager = MIDLetManager.createMIDLetManager(activity);
        boolean res = manager.initMIDletSuite(intent);
        if (!res) activity.finish();
    }

    /**
     * Passes the service's context and intent to the push-registry singleton's start.
     */
    public static void startPushRegistryService(Context context, Intent intent, int startId) {
        PushRegistryManager prManager = PushRegistryManager.getInstance();
        prManager.start(context, intent);
    }

    public static void setPushRegistryServiceClass(Class<?> cls) {
        PushRegistryManager.setPushRegistryServiceClass(cls);
    }

    public static void registerPropertiesBefore(Properties props) {
        JadPropertiesManager.getInstance().registerPropertiesBefore(props);
    }

    public static void registerPropertiesAfter(Properties props) {
        JadPropertiesManager.getInstance().registerPropertiesAfter(props);
    }

    /**
     * Always passes true as the fourth argument of MIDletScreen.setExternalView; height and
     * bottomTop go through unchanged.
     */
    public static void setExternalView(View v, int height, boolean bottomTop) {
        MIDletScreen.setExternalView(v, height, bottomTop, true);
    }

    public static void setSplashView(View v) {
        MIDletScreen.setSplashView(v);
    }

    /**
     * Does nothing when no manager exists yet. Otherwise the screen lookup runs inside a Runnable
     * handed to UIUtils.post, so the screen is read when that Runnable runs, and a null screen at
     * that point is skipped.
     */
    public static void setMIDletDisplayable(final View view) {
        final MIDLetManager manager = MIDLetManager.getInstance();
        if (manager != null) {
            UIUtils.post(new Runnable() {
                @Override
                public void run() {
                    MIDletScreen ms = manager.getMIDletScreen();
                    if (ms != null) {
                        ms.setMIDletDisplayable(view);
                    }
                }
            });
        }
    }

    public static void setMIDletPreferences(Properties prefs) {
        MIDletPreferencesPropertiesLoader.setExternalProperties(prefs);
    }

    public static void addResourcesAssetsPathBefore(String path) {
        MIDletResourcesManager.getInstance().addAssetsPathBefore(path);
    }

    public static void addResourcesAssetsPathAfter(String path) {
        MIDletResourcesManager.getInstance().addAssetsPathAfter(path);
    }

    /**
     * Uses the static MIDLetManager.getResourceAsStream, so no manager instance is looked up here.
     */
    public static InputStream getResourceAsStream(Class<?> clazz, String resName) {
        InputStream result = MIDLetManager.getResourceAsStream(clazz, resName);
        return result;
    }

    public static void registerExternalSMSReceiver(Context context, short port) {
        AndroidSMSReceiver receiver = AndroidSMSReceiver.getInstance(context);
        receiver.registerExternalSMSReceiver(port);
    }

    public static void reportSMSReceived(Context context, Intent intent) {
        AndroidSMSReceiver receiver = AndroidSMSReceiver.getInstance(context);
        receiver.reportSMSReceived(intent);
    }


    public static boolean isMIDletSuiteStarted() {
        MIDLetManager manager = MIDLetManager.getInstance();
        // no manager - MIDlet not started
        return manager == null ? false : manager.isMIDletSuiteStarted();
    }

    public static boolean isMIDletSuiteForeground() {
        MIDLetManager manager = MIDLetManager.getInstance();
        // in case there is no manager, MIDlet also not started nor in fg
        return manager == null ? false : manager.isMIDletSuiteForeground();
    }

    /**
     * The cast throws ClassCastException for any Image that does not implement IImage.
     */
    public static Bitmap extractBitmapFromImage(javax.microedition.lcdui.Image image) {
        IImage iimage = (IImage) image;
        Bitmap result = iimage.getBitmap();
        return result;
    }

    /**
     * Picks the wrapper from the bitmap's own flag: a mutable Bitmap becomes a MutableImage and
     * any other becomes an ImmutableImage. A null bitmap throws NullPointerException at isMutable.
     */
    public static javax.microedition.lcdui.Image createImageFromBitmap(Bitmap bitmap) {
        javax.microedition.lcdui.Image result;
        if (bitmap.isMutable()) {
            result = new MutableImage(bitmap);
        } else {
            result = new ImmutableImage(bitmap);
        }
        return result;
    }

    public static void setFormLabelTextStyle(int styleId) {
        DroidBridge.mFormLabelTextStyleId = styleId;
    }

    public static void setFormListViewStyle(int styleId) {
        DroidBridge.mFormListViewStyleId = styleId;
    }

    public static void setTickerStyle(int styleId) {
        DroidBridge.mTickerStyleId = styleId;
    }

    /**
     * Replaces both labels at once, so passing null for one of them clears that label.
     */
    public static void setLeftRightSKLabels(String left, String right) {
        DroidBridge.mLeftSKLabel = left;
        DroidBridge.mRightSKLabel = right;
    }

    public static void setStringItemPlainStyle(int styleId) {
        DroidBridge.mStringItemPlainStyleId = styleId;
    }

    public static void setControlAreaLayoutId(int layoutId, int lskId, int rskId) {
        DroidBridge.mControlAreaLayoutId = layoutId;
        DroidBridge.mControlAreaLsk = lskId;
        DroidBridge.mControlAreaRsk = rskId;
    }

    /**
     * Returns the activity only while a manager exists and reports the suite in the foreground; a
     * suite that has started but is in the background yields null.
     */
    public static Activity getActivity() {
        MIDLetManager manager = MIDLetManager.getInstance();
        return manager != null && manager.isMIDletSuiteForeground() ? manager.getActivity() : null;
    }
}
