/*
 * Keeps one shared Properties object for the wrapper run, created on the first getInstance call
 * and filled by loadFrom; reset discards it, so the next access begins empty.
 */
package com.safedk.appwrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The wrapper properties of the current run, loaded by AppWrapper from the file NativePlugin saves.
 */
public class ProjectProperties extends Properties {
    private static ProjectProperties instance;

    public static ProjectProperties getInstance() {
        if (instance == null) {
            instance = new ProjectProperties();
        }
        return instance;
    }

    public static Properties getProperties() {
        return getInstance();
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Loads into the existing instance, so keys from an earlier load stay unless reset runs first.
     */
    static void loadFrom(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            getInstance().load(in);
        }
    }
}
