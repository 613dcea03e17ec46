package com.safedk.nativeplugin;

/**
 * Logger handed to the upload; it writes through the command's Log.
 */
public class WrapperLogger {

    public void debug(String message) {
        Log.getInstance().logDebug(message);
    }

    public void error(String message) {
        Log.getInstance().logError(message);
    }
}
