package com.ralnoro.iwawa.iwawastore.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadFile {

    /**
     * Copies everything left in the input to the output, at most size bytes of buffer at a time.
     * Neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer, int size) throws IOException {
        int count;
        while ((count = in.read(buffer, 0, size)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
