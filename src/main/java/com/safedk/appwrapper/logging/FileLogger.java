/*
 * Writes one line per SDK class to sdk_classes.log, the SDK name followed by the class name,
 * through a lazily created shared instance. Lines are written only after setEnabled(true) and
 * open(). reset closes the stream and drops the instance.
 */
package com.safedk.appwrapper.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import com.safedk.appwrapper.AppWrapper;

/**
 * Optional log of the SDK classes found in the app, written to sdk_classes.log in the output folder.
 */
public class FileLogger {
    private static FileLogger instance;
    private boolean enabled;
    private PrintStream out;

    public static FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    public static void reset() {
        if (instance != null && instance.out != null) {
            instance.out.close();
        }
        instance = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void open() throws FileNotFoundException {
        // Creates or truncates the file in the wrapper's output folder; that folder must already
        // exist, or this throws.
        out = new PrintStream(new FileOutputStream(new File(AppWrapper.getOutputDirectory(), "sdk_classes.log")));
    }

    public void logSdkClass(String sdk, String className) {
        if (enabled && out != null) {
            out.println(sdk + " " + className);
            out.flush();
        }
    }
}
