/*
 * Copies one named entry out of a jar file into a folder.
 */
package com.safedk.infra;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class JarUtils {

    /**
     * Copies the jar entry entryName to destDir/entryName. A missing entry throws IOException.
     */
    public static void extractEntry(File jar, String entryName, File destDir) throws IOException {
        JarFile jarFile = new JarFile(jar);
        try {
            ZipEntry entry = jarFile.getEntry(entryName);
            if (entry == null) {
                throw new IOException(entryName + " was not found in " + jar);
            }
            InputStream in = jarFile.getInputStream(entry);
            try {
                // The entry name is the relative path under destDir, so a name with folders needs
                // those folders to exist first. An existing file is replaced.
                Files.copy(in, new File(destDir, entryName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        } finally {
            // The finally blocks release the stream and the jar even when the entry is missing or
            // the copy fails.
            jarFile.close();
        }
    }
}
