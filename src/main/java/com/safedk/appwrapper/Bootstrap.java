package com.safedk.appwrapper;

import java.util.HashMap;
import java.util.Map;

import belnodor.manifest.PackageMappings;

/**
 * Package relocations of the app (an SDK whose packages were moved, e.g. by shading): the relocated
 * path of a known package or class, and the alias package of an SDK's main package.
 */
public class Bootstrap {
    private static Bootstrap instance;
    private final Map<String, String> overrides = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();

    public static Bootstrap getInstance() {
        if (instance == null) {
            instance = new Bootstrap();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /** The relocated form of a package or class path, or null when it is not relocated. */
    public String findOverride(String path) {
        return overrides.get(path);
    }

    /** The package an SDK's main package was moved to, or null. */
    public String getPackageAlias(String sdkMainPackage) {
        return aliases.get(sdkMainPackage);
    }

    /** Once the SDK list is known, the moved SDK packages update the paths PackageMappings uses. */
    public void onDatabaseParsed() {
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            PackageMappings.applyOverrides(alias.getKey(), alias.getValue());
        }
    }
}
