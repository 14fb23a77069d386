package com.telradex.common.io;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private String location;
    private String zipFile;

    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;

        // Creates the target directory up front so top-level entries have a place to go.
        dirChecker("");
    }

    public void unzip() {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze = null;
            // The trailing separator stops a sibling such as "out2" from passing the prefix check
            // meant for "out".
            String basePath = new File(location).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {

                // skip entries that would resolve outside the target directory
                if (!new File(location, ze.getName()).getCanonicalPath().startsWith(basePath)) {
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    try (FileOutputStream fout = new FileOutputStream(location + "/" + ze.getName())) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ( (len = zis.read(buffer)) != -1 )
                            fout.write(buffer, 0, len);
                    }

                    zis.closeEntry();
                }

            }
        } catch(Exception e) {
            // Any failure is logged and not rethrown. Files already extracted stay on disk.
            Log.e("Decompress", "unzip", e);
        }

    }

    private void dirChecker(String dir) {
        File f = new File(location + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
