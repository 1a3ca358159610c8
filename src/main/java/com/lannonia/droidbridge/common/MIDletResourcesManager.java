/*
 * Finds MIDlet resources by trying each source in the order listed below and returning the first
 * stream that opens. The lazily created singleton needs init(Context) before lookups can reach
 * assets or the APK zip; until then the asset steps log an error and return null, and the zip step
 * is skipped. Folder registration is synchronized and appends to the list, so folders registered
 * earlier are searched first within their group.
 */
package com.lannonia.droidbridge.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannonia.utils.ZipEntryInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * Manage MIDlet resources. Resources are looked up in:
 * <ul>
 * <li>External "assets" directories provided by DroidBridge user (before)
 * <li>The MIDlet apk
 * <li>The class loader
 * <li>External "assets" directories provided by DroidBridge user (after)
 * </ul>
 * This class handles the resources overall lookup.
 */
public class MIDletResourcesManager {

    private static final String TAG = "MIDletResourcesManager";

    private static MIDletResourcesManager sInstance;

    /**
     * Set only by init: the application context, its AssetManager, and the APK opened as a zip.
     * The zip stays null if opening it failed.
     */
    private Context mContext;
    private AssetManager mAssets;
    private ZipFile mMidletApkZip;
    /**
     * Each list is created on its first add; null means no folders are registered in that group.
     */
    private Vector<String> mAssetsPathsBefore;
    private Vector<String> mAssetsPathsAfter;


    private MIDletResourcesManager() {

    }

    public static MIDletResourcesManager getInstance() {
        if (sInstance == null) sInstance = new MIDletResourcesManager();
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mAssets = mContext.getAssets();
        initMIDletApkZipFile();
    }

    public synchronized void addAssetsPathBefore(String path) {
        if (mAssetsPathsBefore == null) {
            mAssetsPathsBefore = new Vector<String>();
        }
        mAssetsPathsBefore.add(path);
    }

    public synchronized void addAssetsPathAfter(String path) {
        if (mAssetsPathsAfter == null) {
            mAssetsPathsAfter = new Vector<String>();
        }
        mAssetsPathsAfter.add(path);
    }

    /**
     * A null or empty name returns null. A relative name is made absolute from the class's
     * package: for com.foo.Game and "img/a.png" it becomes "/com/foo/img/a.png", and for a class
     * with no package it becomes "/a.png". Assets and the zip receive the name without the leading
     * slash ("com/foo/img/a.png"); the class loader receives the absolute form.
     */
    public InputStream getResourceAsStream(Class<?> clazz, String resName) {
        InputStream in = null;
        if (resName != null && resName.length() != 0) {
            // make the name absolute
            if (resName.charAt(0) != '/') {
                String pkg = clazz.getName();
                int dot = pkg.lastIndexOf('.');
                if (dot != -1) {
                    pkg = pkg.substring(0, dot).replace('.', '/');
                    resName = '/' + pkg + '/' + resName;
                } else {
                    resName = '/' + resName;
                }
            }
            String adaptedResName = resName.substring(1);
            // first look in the resources provided from the outside
            if (mAssetsPathsBefore != null) {
               in = locateResourceInAssetsPaths(mAssetsPathsBefore, adaptedResName);
               if (in != null) {
                   return in;
               }
            }
            // now look in the zip file
            if (mMidletApkZip != null){
                // Any IOException from opening the entry counts as not found, and the lookup moves
                // on to the class loader.
                try {
                    in = new ZipEntryInputStream(mMidletApkZip, adaptedResName);
                } catch (IOException e) {
                    ;
                }
            }
            if (in == null) {
                // then look in the class loader, as usual.
                in = getClass().getResourceAsStream(resName);
                if (in != null) {
                    in = new GreedyInputStream(in);
                }
            }
            // not found? Look in the "assets" after
            if (in == null && mAssetsPathsAfter != null) {
               in = locateResourceInAssetsPaths(mAssetsPathsAfter, adaptedResName);
            }
        }
        return in;
    }

    /**
     * Opens the installed APK at ApplicationInfo.sourceDir as a ZipFile. Any failure is only
     * logged and leaves mMidletApkZip null, which makes getResourceAsStream skip the zip step.
     */
    private void initMIDletApkZipFile() {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pinfo = null;
        try {
            pinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "cannot find my own package???");
        }
        if (pinfo != null) {
            ApplicationInfo ainfo = pinfo.applicationInfo;
            if (ainfo == null) {
                Log.e(TAG, "no applicationInfo in packageInfo, strange...");
            } else {
                String location = ainfo.sourceDir;
                try {
                    mMidletApkZip = new ZipFile(location);
                } catch (IOException e) {
                    Log.e(TAG, "cannot open zip: " + location);
                }
            }
        }
        if (mMidletApkZip == null) {
            Log.w(TAG, "cannot open zip file for MIDlet package. " +
                    "Resource loading will be slow");
        }
    }

    /**
     * Tries each folder in list order and returns the first asset that opens. An empty folder name
     * means the asset root: "gfx" with "com/foo/a.png" opens "gfx/com/foo/a.png", while "" opens
     * "com/foo/a.png". A missing file moves on silently; other IO errors are printed and the
     * search also moves on.
     */
    private InputStream locateResourceInAssetsPaths(Vector<String> paths, String res) {
        if (mAssets != null) {
            for (String path : paths) {
                String asset;
                if (!TextUtils.isEmpty(path)) {
                    asset = path + "/" + res;
                } else {
                    asset = res;
                }
                try {
                    InputStream result = mAssets.open(asset);
                    return result;
                } catch (FileNotFoundException e) {
                    ;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e(TAG, "no assets manager, not initialized???");
        }
        return null;
    }
}
