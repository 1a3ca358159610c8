// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.device.ImmutableImage.
package com.lannonia.droidbridge.device;

import android.graphics.Bitmap;

import com.lannonia.droidbridge.device.interfaces.IImage;

/**
 * An immutable javax.microedition.lcdui.Image over an android Bitmap. Width and height are the
 * bitmap's.
 */
public class ImmutableImage extends javax.microedition.lcdui.Image implements IImage {

    private Bitmap mBitmap;

    public ImmutableImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public boolean isMutable() {
        return false;
    }
}
