package com.ralnoro.utils;

import java.io.File;

public class FileHandle {

    /**
     * Deletes the folder and everything under it. A missing folder is left as it is.
     */
    public static void deleteFolder(String path) {
        delete(new File(path));
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
