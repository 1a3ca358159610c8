// Stand-in for the missing J2ME-on-Android runtime class com.lannonia.utils.FileUtils.
package com.lannonia.utils;

/**
 * File name helpers. Only the part after the last '/' can hold the extension, so "a.b/c" has none.
 */
public class FileUtils {

    /**
     * The name without its extension: "photo.jpg" gives "photo", "photo" stays "photo".
     */
    public static String filePrefix(String fileName) {
        int dot = extensionDot(fileName);
        return dot == -1 ? fileName : fileName.substring(0, dot);
    }

    /**
     * The extension without the dot: "photo.jpg" gives "jpg". A name without one gives "".
     */
    public static String fileSuffix(String fileName) {
        int dot = extensionDot(fileName);
        return dot == -1 ? "" : fileName.substring(dot + 1);
    }

    private static int extensionDot(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot != -1 && dot < fileName.lastIndexOf('/')) {
            dot = -1;
        }
        return dot;
    }
}
