/*
 * Reads a file or stream fully into bytes or a UTF-8 string, and writes a string to a file,
 * creating any missing parent directories. Failures are printed and come back as null or false
 * instead of being thrown. The stream-based read closes the stream it is given through
 * closeQuietly, including the streams that the File overloads open.
 */
package com.ralnoro.iwawa.promotion.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    // 从File中读取字符串
    public static String readFileToString(File file) {
        String ret = null;
        // A missing file returns null without opening anything; readFile(InputStream) closes the
        // stream opened here.
        if (file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                ret = readFileToString(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static String readFileToString(InputStream in) {
        String ret = null;
        byte[] bytes = readFile(in);
        if (bytes != null) {
            try {
                // Null bytes from a failed read give null; otherwise the bytes are decoded as
                // UTF-8.
                ret = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    public static byte[] readFile(File file) {
        byte[] ret = null;
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                ret = readFile(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    public static byte[] readFile(InputStream in) {
        byte[] ret = null;
        if (in != null) {
            try {
                // Copies in chunks of up to 1024 bytes until read returns -1; for example, a
                // 2500-byte stream might take reads of 1024, 1024 and 452.
                byte[] b = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (true) {
                    int count = in.read(b);
                    if (count == -1) break;
                    baos.write(b, 0, count);
                }
                // If reading fails partway, ret stays null and the bytes read so far are dropped.
                ret = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed even when the caller passed it in, so callers cannot reuse
                // it afterwards.
                closeQuietly(in);
            }
        }
        return ret;
    }

    /**
     * Closes a {@link Closeable} object quietly.
     *
     * @param closeable The object to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any Throwable thrown by close is printed and swallowed.
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean writeFileFromString(File file, String content) {
        // Overwrites the file instead of appending to it.
        return writeFileFromString(file, content, false);
    }

    /**
     * Write string to file.
     */
    public static boolean writeFileFromString(File file, String content, boolean append) {
        if (file == null || content == null) return false;
        // Returns false when the path exists as a directory or the file cannot be created.
        if (!createOrExistsFile(file)) return false;
        boolean ret = false;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(file, append));
            bw.write(content);
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bw);
        }
        return ret;
    }
    private static boolean createOrExistsFile(File file) {
        if (file == null) return false;
        // 如果存在，是文件则返回 true，是目录则返回 false
        if (file.exists()) return file.isFile();
        // Parent directories are made first because createNewFile fails without them; a path with
        // no parent, so that getParentFile is null, returns false here.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean createOrExistsDir(File file) {
        // An existing path counts only if it is a directory; otherwise mkdirs creates it along
        // with any missing ancestors.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }
}
