package belnodor.manifest;

import belnodor.R.SdkBuildResult;

/**
 * A pass over the app's dex files that records what each SDK does.
 */
public interface Analyzer {
    void analyze(SdkBuildResult buildResult);
}
