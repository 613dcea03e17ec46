package belnodor.mapping;

/**
 * Receives the SDK package an adapter class was attached to.
 */
public interface ClassDefSdkGetter {
    void setSdkPackage(String sdkPackage);
}
