package belnodor.debug;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.logging.FileLogger;

import belnodor.R.ClassHierarchy;

/**
 * Small helpers of the wrapper: dex type tests, the hash used in generated method names, the SDK
 * class-use log, and the SDK database decryption.
 */
public final class Debugger {
    private Debugger() {
    }

    /** Writes the number of classes analysed to the log (analysis-only runs). */
    public static void dump() {
        AppWrapperRunner.getLogger().debug("classes analysed: " + ClassHierarchy.getInstance().getClasses().size());
    }

    /** long and double take two registers. */
    public static boolean isWideType(String type) {
        return type.equals("J") || type.equals("D");
    }

    public static boolean isPrimitiveType(String type) {
        return type.length() == 1 && "ZBSCIJFD".contains(type);
    }

    /** A short, stable hash of a method signature, used to keep generated names unique. */
    public static String signatureHash(String signature) {
        return Integer.toHexString(signature.hashCode());
    }

    /** Records that a class of one SDK uses a class of another SDK. */
    public static void logSdkClassUse(String callerSdk, String callerClass, String usedSdk, String usedClass) {
        FileLogger.getInstance().logSdkClass(usedSdk, usedClass);
    }

    /**
     * The SDK database ships encrypted; this build has no key for it, so decryption always fails
     * and the caller parses the text as read.
     */
    public static String decrypt(String text) throws Exception {
        throw new Exception("no decryption key");
    }
}
