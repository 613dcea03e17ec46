package belnodor.manifest;

/**
 * Manifest handling of the component-list mode, where the manifest is not read (the list already
 * names the components).
 */
public class ManifestHelper {
}
