/*
 * Reads a whole file or stream into memory, as bytes or as a UTF-8 string. The File overloads open
 * a FileInputStream and pass it to the stream overloads, which read it in 1 KB chunks and then
 * close it. Every method returns null instead of throwing when the file is absent or reading
 * fails.
 */
package com.ralnoro.iwawa.iwawastore.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xutils.common.util.LogUtil;

public class IOUtils {


    public static String readFileToString(File file) {
        String string = null;
        InputStream is = null;
        // A missing file returns null without any log, because the log only covers a file that
        // exists but cannot be opened.
        if (file.exists()) {
            try {
                is = new FileInputStream(file);
                string = readFileToString(is);
            } catch (FileNotFoundException e) {
                LogUtil.e("找不到文件: " + file.getName());
            }

        }
        return string;
    }

    public static String readFileToString(InputStream is) {
        String string = null;
        byte[] bytes = readFile(is);
        if (bytes != null) {
            try {
                string = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return string;
    }

    public static byte[] readFile(File file) {
        byte[] bytes = null;
        InputStream is = null;
        if (file.exists()) {
            try {
                is = new FileInputStream(file);
                bytes = readFile(is);
            } catch (FileNotFoundException e) {
                LogUtil.e("找不到文件: " + file.getName());
            }

        }
        return bytes;
    }

    public static byte[] readFile(InputStream is) {
        byte[] bytes = null;
        if (is != null) {
            try {
                byte[] buff = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int len = -1;
                while ((len = is.read(buff)) != -1) {
                    bos.write(buff, 0, len);
                }
                bytes = bos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed here even when the caller opened it, so it cannot be reused
                // after this call.
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }


}
