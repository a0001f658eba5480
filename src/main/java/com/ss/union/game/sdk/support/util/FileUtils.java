/*
 * Copies an input stream into a file in 4 KB chunks, either replacing or appending to its content.
 */
package com.ss.union.game.sdk.support.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the stream into the file; false when anything fails.
     */
    public static boolean writeToFile(InputStream inputStream, File file, boolean append) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream; only the bytes read, not the whole buffer, are
            // written.
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The output file is closed on every path and a failing close is ignored, so it cannot
            // change the result; the input stream is left open for the caller.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
