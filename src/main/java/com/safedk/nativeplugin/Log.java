package com.safedk.nativeplugin;

/**
 * Console log of the command: errors go to standard error, the rest to standard output.
 */
public class Log {
    private static final Log instance = new Log();

    public static Log getInstance() {
        return instance;
    }

    public void logError(String message) {
        System.err.println("ERROR: " + message);
    }

    public void logDebug(String message) {
        System.out.println(message);
    }

    public void logException(Throwable e) {
        System.err.println("ERROR: " + e);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
