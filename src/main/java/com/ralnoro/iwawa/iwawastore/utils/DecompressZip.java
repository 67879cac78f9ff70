/*
 * Extracts every entry of a zip archive, read from a file path or from a caller-supplied stream,
 * into a target directory. Each constructor stores the source, allocates one 8 KB buffer that is
 * reused for all entries, and creates the target directory at once. unzip walks the entries in
 * order and skips any whose path has a ".." segment. It makes folders for directory entries and
 * writes each file entry through a temporary file in the target directory, which is then renamed
 * into place. I/O failures surface as RuntimeException.
 */
package com.ralnoro.iwawa.iwawastore.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecompressZip {
    private String _zipFile;
    private String _location;
    private byte[] _buffer;
    private InputStream _zipStream;

    private static final int BUFFER_SIZE = 8192;

    public DecompressZip(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _buffer = new byte[BUFFER_SIZE];
        dirChecker("");
    }

    /**
     * When built from a stream, unzip reads that stream instead of _zipFile and closes it in its
     * finally block.
     */
    public DecompressZip(InputStream zipStream, String location) {
        _zipStream = zipStream;
        _location = location;
        _buffer = new byte[BUFFER_SIZE];
        dirChecker("");
    }

    public void unzip() {
        InputStream fin = null;
        ZipInputStream zin = null;
        OutputStream fout = null;
        File baseDir = new File(_location);
        File tempFile = null;

        try {
            if (_zipStream != null) {
                fin = _zipStream;
            } else {
                fin = new FileInputStream(_zipFile);
            }
            zin = new ZipInputStream(fin);

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {

                //跳过含有".."路径段的条目，防止写到目标目录之外
                if (isUnsafeEntryName(ze.getName())) {
                    continue;
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    //先将zip内容解压到临时文件，再重命名为目标文件
                    tempFile = File.createTempFile("decomp", ".tmp", baseDir);
                    fout = new BufferedOutputStream(new FileOutputStream(tempFile));
                    DownloadFile.copyStream(zin, fout, _buffer, _buffer.length);

                    zin.closeEntry();
                    // The entry is fully copied before the temp file is closed, and clearing fout
                    // afterwards stops the finally block from closing it a second time.
                    fout.close();
                    fout = null;
                    // The path is built by plain string concatenation, so _location must end with
                    // a separator, e.g. "/data/out/" plus "a/b.txt" gives "/data/out/a/b.txt".
                    File target = new File(_location + ze.getName());
                    // Archives often leave out the entries of a file's folders.
                    target.getParentFile().mkdirs();
                    tempFile.renameTo(target);
                    tempFile = null;
                }
            }

            zin.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // A non-null tempFile here means an entry failed between creating the temp file and
            // renaming it, so the partial file is removed.
            if (tempFile != null) {
                try {
                    tempFile.delete();
                } catch (Exception e) {
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (Exception e) {
                }
            }
            if (zin != null) {
                try {
                    zin.closeEntry();
                } catch (Exception e) {
                }
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static boolean isUnsafeEntryName(String name) {
        // Splitting on both '/' and '\' catches "a\..\b" as well as "a/../b", while names that
        // only contain dots, such as "..a", still pass.
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    private void dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
