/*
 * Turns a JSON object of mediator keys into a ThirdPartyTargeting. For each key it loads a
 * serializer class by name through reflection and has it parse that key's value. A key is logged
 * and skipped if its value isn't an object, if it has no mapped class, or if the serializer yields
 * null. The result holds only the keys that parsed.
 */
package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ThirdPartyTargetingSerializer {

    static final String LOG_TAG = "ThirdPartyTargetingSerializer";
    static final String ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX = "Failed to get json value for key ";
    static final String ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX = "Failed to get targeting item for key ";

    /**
     * key=mediator key
     * value=item serializer class name
     */
    private Map<String, String> mMap;
    /**
     * The default map knows only "mopub". Any other key is skipped unless a map is passed to the
     * package-private constructor.
     */
    private static final Map<String, String> defaultMap = new HashMap<String, String>() {{
        put("mopub", "com.meldelix.sdk.mobileads.mopubintegration.MoPubTargetingItemSerializer");
    }};

    public ThirdPartyTargetingSerializer() {
        this(defaultMap);
    }

    ThirdPartyTargetingSerializer(Map<String, String> map) {
        mMap = map;
    }

    public ThirdPartyTargeting fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // An empty JSON object yields an empty, non-null targeting. Only null input returns null.
        ThirdPartyTargeting targeting = new ThirdPartyTargeting();
        Iterator<String> key = jsonObject.keys();
        while (key.hasNext()) {
            String k = key.next();
            JSONObject v = jsonObject.optJSONObject(k);
            if (v == null) {
                AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_JSON_PREFIX + k);
                continue;
            }
            ThirdPartyTargetingItem item = getItem(k, v);
            if (item == null) {
                AdLog.e(LOG_TAG, ERROR_MESSAGE_FAIL_TO_GET_ITEM_PREFIX + k);
                continue;
            }
            targeting.add(k, item);
        }
        return targeting;
    }

    private ThirdPartyTargetingItem getItem(String key, JSONObject jsonObject) {
        String className = mMap.get(key);
        if (className == null) {
            return null;
        }
        Class<?> cls = ReflectionClass.load(className);
        // The serializer class is built with a no-argument constructor. The checks reject a
        // missing object and any class that is not a ThirdPartyTargetingItemSerializer.
        Object object = new ReflectionConstructor(cls).invoke();
        if (object == null || !(object instanceof ThirdPartyTargetingItemSerializer)) {
            return null;
        }

        return ((ThirdPartyTargetingItemSerializer) object).fromJSON(jsonObject);
    }
}
