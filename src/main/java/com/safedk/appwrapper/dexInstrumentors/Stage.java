package com.safedk.appwrapper.dexInstrumentors;

/**
 * The kind of change the wrapper made to a method, as recorded in PackageRegistry.
 */
public enum Stage {
    EXECUTION, METHOD, APPCLASS
}
