// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.device.MutableImage.
package com.lannonia.droidbridge.device;

import android.graphics.Bitmap;

import com.lannonia.droidbridge.device.interfaces.IImage;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A mutable javax.microedition.lcdui.Image over an android Bitmap: a MicroEmulator mutable image
 * that starts with the bitmap's pixels. getBitmap copies what was drawn since into the bitmap.
 */
public class MutableImage extends J2SEMutableImage implements IImage {

    private Bitmap mBitmap;

    public MutableImage(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        mBitmap = bitmap;
        getGraphics().drawImage(new ImmutableImage(bitmap), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    @Override
    public Bitmap getBitmap() {
        int width = getWidth();
        int height = getHeight();
        int[] argb = ((BufferedImage) getImage()).getRGB(0, 0, width, height, null, 0, width);
        mBitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return mBitmap;
    }
}
