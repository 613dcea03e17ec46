package belnodor.manifest;

import belnodor.R.SdkBuildResult;

/**
 * A pass over the app's dex files that records which SDK classes the app uses.
 */
public interface UsageAnalyzer {
    void analyzeUsage(SdkBuildResult buildResult);
}
