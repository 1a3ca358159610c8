// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.device.ImmutableImage.
package com.lannonia.droidbridge.device;

import android.graphics.Bitmap;

import com.lannonia.droidbridge.device.interfaces.IImage;

import java.awt.image.BufferedImage;

import org.microemu.device.j2se.J2SEImmutableImage;

/**
 * An immutable javax.microedition.lcdui.Image over an android Bitmap: a MicroEmulator image of the
 * bitmap's pixels, so MIDP graphics draw it and getRGB reads them.
 */
public class ImmutableImage extends J2SEImmutableImage implements IImage {

    private Bitmap mBitmap;

    public ImmutableImage(Bitmap bitmap) {
        super(new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB));
        mBitmap = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        ((BufferedImage) getImage()).setRGB(0, 0, width, height, argb, 0, width);
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
