// Stand-in for the missing J2ME-on-Android runtime class com.lannonia.utils.ZipEntryInputStream.
package com.lannonia.utils;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The stream of one entry of a zip file (the MIDlet apk). The zip itself stays open; closing this
 * stream closes only the entry.
 */
public class ZipEntryInputStream extends FilterInputStream {

    /**
     * A missing entry throws FileNotFoundException, an IOException, so callers can move on to
     * their next place to look.
     */
    public ZipEntryInputStream(ZipFile zip, String entryName) throws IOException {
        super(openEntry(zip, entryName));
    }

    private static java.io.InputStream openEntry(ZipFile zip, String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null || entry.isDirectory()) {
            throw new FileNotFoundException("no entry " + entryName + " in " + zip.getName());
        }
        return zip.getInputStream(entry);
    }
}
