package com.safedk.appwrapper;

/**
 * The SDK database could not be decrypted; its text is parsed as read.
 */
public class InvalidDecryptionException extends Exception {
    public InvalidDecryptionException() {
        super("The SDK database could not be decrypted");
    }
}
