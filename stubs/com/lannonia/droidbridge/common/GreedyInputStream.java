// Stand-in for the missing J2ME-on-Android runtime class
// com.lannonia.droidbridge.common.GreedyInputStream.
package com.lannonia.droidbridge.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole source stream at once, closes it, and serves the bytes from memory, so
 * available() gives the full remaining size and mark/reset work.
 */
public class GreedyInputStream extends ByteArrayInputStream {

    public GreedyInputStream(InputStream in) {
        super(readAll(in));
    }

    /**
     * A read error keeps the bytes read so far.
     */
    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                ;
            }
        }
        return out.toByteArray();
    }
}
