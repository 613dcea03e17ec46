package belnodor.usage;

import java.util.HashMap;

/**
 * SDK display name to its ClassUsageMap, serialised into the report's static_analysis.
 */
public class SdkUsageMap extends HashMap {
}
