// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.app.MIDLetManager.
package com.lannonia.droidbridge.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Display;

import com.lannonia.droidbridge.app.ui.MIDletScreen;
import com.lannonia.droidbridge.common.JadPropertiesManager;
import com.lannonia.droidbridge.common.MIDletPreferencesPropertiesLoader;
import com.lannonia.droidbridge.common.MIDletResourcesManager;
import com.lannonia.droidbridge.common.util.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs one MIDlet suite for its activity on MicroEmulator, inside the app's own process: a
 * headless J2SE device as big as the MIDlet's screen, the MIDlet's classes loaded by the app's
 * class loader, what MicroEmulator paints shown by the suite's MIDletScreen.
 * <p>
 * The suite's descriptor is the resource named by the launching intent's EXTRA_DESCRIPTOR,
 * else DEFAULT_DESCRIPTOR. Its MIDlet-1 names the MIDlet class. The MIDlet's getAppProperty
 * answers through JadPropertiesManager; platformRequest opens an ACTION_VIEW intent through the
 * activity; notifyDestroyed finishes the activity. Record stores are files under the app's files
 * directory, so they outlive the activity.
 */
public class MIDLetManager {

    private static final String TAG = "MIDLetManager";

    /** Intent extra: the resource name of the suite's descriptor. */
    public static final String EXTRA_DESCRIPTOR = "com.lannonia.droidbridge.DESCRIPTOR";

    public static final String DEFAULT_DESCRIPTOR = "/LovePairs.jad";

    private static final String RECORD_STORE_DIR = "midlet-rms";

    private static MIDLetManager sInstance;

    private Activity mActivity;
    private MIDletScreen mScreen;
    private SuiteContext mEmulatorContext;
    private MIDlet mMIDlet;
    private volatile boolean mStarted;
    private volatile boolean mForeground;


    private MIDLetManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * The new manager becomes the current one. A suite the previous manager still runs is
     * destroyed first.
     */
    public static MIDLetManager createMIDLetManager(Activity activity) {
        MIDLetManager previous = sInstance;
        if (previous != null) {
            previous.destroyMIDletSuite();
        }
        sInstance = new MIDLetManager(activity);
        return sInstance;
    }

    /**
     * Null until createMIDLetManager has run.
     */
    public static MIDLetManager getInstance() {
        return sInstance;
    }

    /**
     * MIDletResourcesManager's lookup. Needs no manager and no init, so it also serves the game in
     * MicroEmulator's own window (class loader only).
     */
    public static InputStream getResourceAsStream(Class<?> clazz, String resName) {
        return MIDletResourcesManager.getInstance().getResourceAsStream(clazz, resName);
    }

    /**
     * Returns false, with nothing started, when the descriptor can't be read, names no MIDlet, or
     * the MIDlet class can't be loaded, built or started.
     */
    public boolean initMIDletSuite(Intent intent) {
        try {
            MIDletResourcesManager.getInstance().init(mActivity);
        } catch (RuntimeException e) {
            // An app without an apk file (sourceDir null, as under Robolectric) fails in the zip
            // step, after the context and assets are kept: lookups go on without the zip.
            Log.w(TAG, "no MIDlet apk zip: " + e);
        }

        String descriptorName = intent == null ? null : intent.getStringExtra(EXTRA_DESCRIPTOR);
        if (descriptorName == null) {
            descriptorName = DEFAULT_DESCRIPTOR;
        }
        Properties descriptor = readDescriptor(descriptorName);
        if (descriptor == null) {
            Log.e(TAG, "cannot read the suite descriptor " + descriptorName);
            return false;
        }
        JadPropertiesManager jadProperties = JadPropertiesManager.getInstance();
        jadProperties.setDescriptorProperties(descriptor);

        Class<?> midletClass = loadMIDletClass(jadProperties.getProperty("MIDlet-1"));
        if (midletClass == null) {
            return false;
        }

        int width = preferenceInt("display_width");
        int height = preferenceInt("display_height");
        if (width <= 0 || height <= 0) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        }
        mScreen = new MIDletScreen(mActivity, width, height,
                preferenceBoolean("scale_to_fit"), preferenceBoolean("scale_to_fit_filter"));
        mScreen.showStart();

        mMIDlet = startOnMicroEmulator(midletClass, width, height);
        if (mMIDlet == null) {
            Log.e(TAG, "cannot start MIDlet " + midletClass.getName());
            mScreen.release();
            return false;
        }
        mStarted = true;
        mForeground = true;
        return true;
    }

    public boolean isMIDletSuiteStarted() {
        return mStarted;
    }

    public boolean isMIDletSuiteForeground() {
        return mStarted && mForeground;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public MIDletScreen getMIDletScreen() {
        return mScreen;
    }

    /**
     * The activity went to the background: the MIDlet's pauseApp runs once.
     */
    public void pauseMIDletSuite() {
        if (!mStarted || !mForeground) {
            return;
        }
        mForeground = false;
        MIDletAccess access = midletAccess();
        if (access != null) {
            access.pauseApp();
        }
    }

    /**
     * The activity is in front again after a pause: the MIDlet's startApp runs once.
     */
    public void resumeMIDletSuite() {
        if (!mStarted || mForeground) {
            return;
        }
        mForeground = true;
        MIDletAccess access = midletAccess();
        if (access != null) {
            try {
                access.startApp();
            } catch (Exception e) {
                Log.e(TAG, "startApp failed on resume", e);
            }
        }
    }

    /**
     * The activity is going away while the MIDlet still runs: destroyApp(true), and its display is
     * dropped.
     */
    public void destroyMIDletSuite() {
        if (mStarted) {
            mStarted = false;
            mForeground = false;
            MIDletAccess access = midletAccess();
            if (access != null) {
                try {
                    access.destroyApp(true);
                } catch (Exception e) {
                    Log.e(TAG, "destroyApp failed", e);
                }
            }
        }
        endSuite();
    }

    /**
     * A key event the activity got: the MIDlet's while its display shows.
     */
    public boolean dispatchKey(android.view.KeyEvent event) {
        return mStarted && mScreen != null && mScreen.onKey(event);
    }

    private MIDletAccess midletAccess() {
        MIDletContext context = mMIDlet == null ? null : MIDletBridge.getMIDletContext(mMIDlet);
        return context == null ? null : context.getMIDletAccess();
    }

    private void endSuite() {
        if (mScreen != null) {
            mScreen.release();
        }
        if (mEmulatorContext != null) {
            mEmulatorContext.getDeviceInputMethod().dispose();
        }
    }

    /**
     * JAD format: one "Name: value" per line, split at the first colon, both sides trimmed, UTF-8.
     * Null when the resource is missing or unreadable.
     */
    private Properties readDescriptor(String name) {
        InputStream in = getResourceAsStream(getClass(), name);
        if (in == null) {
            return null;
        }
        Properties result = new Properties();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    if (key.length() > 0) {
                        result.setProperty(key, line.substring(colon + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + name, e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                ;
            }
        }
        return result;
    }

    /**
     * MIDlet-1 is "name, icon, class". Null, logged, when it is missing or its class is not a
     * loadable MIDlet.
     */
    private Class<?> loadMIDletClass(String midlet1) {
        if (midlet1 == null) {
            Log.e(TAG, "the descriptor has no MIDlet-1");
            return null;
        }
        String[] parts = midlet1.split(",");
        String className = parts.length < 3 ? "" : parts[2].trim();
        if (className.length() == 0) {
            Log.e(TAG, "no MIDlet class in MIDlet-1: " + midlet1);
            return null;
        }
        try {
            Class<?> cls = Class.forName(className, false, MIDLetManager.class.getClassLoader());
            if (!MIDlet.class.isAssignableFrom(cls)) {
                Log.e(TAG, className + " is not a MIDlet");
                return null;
            }
            return cls;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "cannot load MIDlet class " + className, e);
        } catch (LinkageError e) {
            Log.e(TAG, "cannot load MIDlet class " + className, e);
        }
        return null;
    }

    /**
     * MicroEmulator's own start (Common.initParams, Common.initMIDlet), given a device it can't
     * build inside this process itself: the resizable J2SE device, read through this class's
     * loader, set to width x height before the start code runs. The MIDlet class is loaded by the
     * app's class loader ("--appclassloader system"). Returns the running MIDlet, or null.
     */
    private MIDlet startOnMicroEmulator(Class<?> midletClass, int width, int height) {
        if (MIDletBridge.class.getClassLoader() != MIDlet.class.getClassLoader()) {
            // javax.microedition.* and org.microemu.* must come from one class loader, else the
            // MIDP classes see another MicroEmulator than this one. Robolectric never loads javax.*
            // into its sandbox: run it with
            // -Dorg.robolectric.packagesToNotAcquire=org.microemu.,nanoxml.,com.barteo.
            Log.e(TAG, "MicroEmulator and javax.microedition come from different class loaders");
            return null;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        mEmulatorContext = new SuiteContext(midletClass);
        SuiteEmulator emulator = new SuiteEmulator(mEmulatorContext);
        try {
            DeviceImpl device = DeviceImpl.create(mEmulatorContext, MIDLetManager.class.getClassLoader(),
                    DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
            DeviceDisplayImpl display = (DeviceDisplayImpl) device.getDeviceDisplay();
            display.setDisplayRectangle(new Rectangle(0, 0, width, height));
            display.setDisplayPaintable(new Rectangle(0, 0, width, height));
            emulator.setDevice(device);
        } catch (IOException e) {
            Log.e(TAG, "cannot create the MicroEmulator device", e);
            endSuite();
            return null;
        }
        final File rmsDir = new File(mActivity.getFilesDir(), RECORD_STORE_DIR);
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            @Override
            protected File getSuiteFolder() {
                return rmsDir;
            }
        });
        mEmulatorContext.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            @Override
            public void repaintInvoked(MutableImage image) {
                int w = image.getWidth();
                int h = image.getHeight();
                int[] argb = new int[w * h];
                image.getRGB(argb, 0, w, 0, 0, w, h);
                MIDletScreen screen = mScreen;
                if (screen != null) {
                    screen.postFrame(argb);
                }
            }
        });

        List<String> params = new ArrayList<String>();
        params.add("--appclassloader");
        params.add("system");
        params.add(midletClass.getName());
        DeviceEntry deviceEntry = new DeviceEntry("Android", null, DeviceImpl.RESIZABLE_LOCATION, true, false);
        emulator.initParams(params, deviceEntry, J2SEDevice.class);
        emulator.initMIDlet(true);

        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (!midletClass.isInstance(current)) {
            endSuite();
            return null;
        }
        return current;
    }

    private static int preferenceInt(String key) {
        String value = MIDletPreferencesPropertiesLoader.getProperty(key);
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean preferenceBoolean(String key) {
        return "true".equalsIgnoreCase(MIDletPreferencesPropertiesLoader.getProperty(key));
    }

    /**
     * What MicroEmulator asks of its host: the headless parts of its J2SE device, resources through
     * MIDletResourcesManager, and platform requests as ACTION_VIEW intents.
     */
    private class SuiteContext implements EmulatorContext {

        private final Class<?> mMIDletClass;
        private final DisplayComponent mDisplayComponent = new NoUiDisplayComponent();
        private final InputMethod mInputMethod = new J2SEInputMethod();
        private final DeviceDisplay mDeviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager mFontManager = new J2SEFontManager();

        SuiteContext(Class<?> midletClass) {
            mMIDletClass = midletClass;
        }

        @Override
        public DisplayComponent getDisplayComponent() {
            return mDisplayComponent;
        }

        @Override
        public InputMethod getDeviceInputMethod() {
            return mInputMethod;
        }

        @Override
        public DeviceDisplay getDeviceDisplay() {
            return mDeviceDisplay;
        }

        @Override
        public FontManager getDeviceFontManager() {
            return mFontManager;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return MIDLetManager.getResourceAsStream(mMIDletClass, name);
        }

        /**
         * Posted to the main thread, so it also works from MIDlet threads. Returns false: the
         * MIDlet need not exit first.
         */
        @Override
        public boolean platformRequest(final String url) {
            final Activity activity = mActivity;
            UIUtils.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (RuntimeException e) {
                        Log.e(TAG, "cannot open " + url, e);
                    }
                }
            });
            return false;
        }
    }

    /**
     * MicroEmulator's Common with the app's answers: properties through JadPropertiesManager
     * (MicroEmulator's own microedition.* values where it has none), and notifyDestroyed ending the
     * suite and finishing the activity instead of showing MicroEmulator's launcher.
     */
    private class SuiteEmulator extends Common {

        SuiteEmulator(EmulatorContext context) {
            super(context);
        }

        @Override
        public String getAppProperty(String key) {
            String result = JadPropertiesManager.getInstance().getProperty(key);
            if (result == null) {
                result = super.getAppProperty(key);
            }
            return result;
        }

        @Override
        public void notifyDestroyed(MIDletContext midletContext) {
            notifyImplementationMIDletDestroyed();
            if (midletContext == null || midletContext.getMIDlet() != mMIDlet) {
                return;
            }
            mStarted = false;
            mForeground = false;
            endSuite();
            final Activity activity = mActivity;
            UIUtils.post(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
