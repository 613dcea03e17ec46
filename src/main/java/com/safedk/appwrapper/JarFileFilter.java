package com.safedk.appwrapper;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files of the output folder whose names match the pattern
 * AppWrapperRunner.clearDirectory set (e.g. classes[0-9]*.dex).
 */
public class JarFileFilter implements FileFilter {
    public boolean accept(File file) {
        return file.isFile() && file.getName().matches(AppWrapperRunner.tempFilePrefix);
    }
}
