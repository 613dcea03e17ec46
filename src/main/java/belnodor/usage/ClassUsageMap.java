package belnodor.usage;

import java.util.HashMap;

/**
 * Method name to the set of places it is used, for one SDK.
 */
public class ClassUsageMap extends HashMap {
}
