// Stand-in for the missing J2ME-on-Android runtime interface
// com.lannonia.droidbridge.device.interfaces.IImage.
package com.lannonia.droidbridge.device.interfaces;

import android.graphics.Bitmap;

/**
 * An lcdui Image that is backed by an android Bitmap.
 */
public interface IImage {

    Bitmap getBitmap();
}
