/*
 * Keeps one targeting item per mediator key and returns it cast to the type the caller asks for.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

public class ThirdPartyTargeting {

    static final String LOG_TAG = "ThirdPartyTargeting";

    private Map<String, ThirdPartyTargetingItem> map = new HashMap<>();

    public void add(String key, ThirdPartyTargetingItem item) {
        map.put(key, item);
    }

    public <T extends ThirdPartyTargetingItem> T get(String key, Class<T> clazz) {
        T result = null;
        try {
            // A missing key gives null. An item of another type logs the cast error and also gives
            // null.
            result = clazz.cast(map.get(key));
        } catch (ClassCastException e) {
            AdLog.e(LOG_TAG, e.getMessage());
        }

        return result;
    }
}
