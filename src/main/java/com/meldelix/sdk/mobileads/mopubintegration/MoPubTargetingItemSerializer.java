/*
 * Builds a MoPubTargetingItem from a JSON targeting object by reading its "data" value as the
 * keyword text. A null object or a missing key is logged and yields null instead of an item.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargetingItemSerializer;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

public class MoPubTargetingItemSerializer implements ThirdPartyTargetingItemSerializer{

    static final String LOG_TAG = MoPubTargetingItemSerializer.class.getSimpleName();
    static final String ERROR_MESSAGE_NULL_JSON = "Failed to get MoPub keywords from null json";
    static final String ERROR_MESSAGE_MISSING_KEYWORDS_PREFIX = "Failed to get MoPub keywords from json ";

    public static final String KEYWORDS_KEY = "data";

    @Override
    public MoPubTargetingItem fromJSON(JSONObject targeting) {
       if (targeting == null) {
            AdLog.e(LOG_TAG, ERROR_MESSAGE_NULL_JSON);
            return null;
        }
        // The null fallback makes an absent key come back as null, which is what the check below
        // tests for.
        String keywords = targeting.optString(KEYWORDS_KEY, null);
        if (keywords == null) {
            AdLog.e(LOG_TAG,  ERROR_MESSAGE_MISSING_KEYWORDS_PREFIX + targeting);
            return null;
        }
        return new MoPubTargetingItem(keywords);
    }
}
