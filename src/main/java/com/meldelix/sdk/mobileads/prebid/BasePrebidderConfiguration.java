/*
 * Builds a bidder's prebid settings from an EOS assignment in steps whose outputs chain together.
 * initializeFromEOS checks the assignment and reads singleRequestMode, and parseContextJson turns
 * the 'context' variable into a JSON object. loadPrebidJsonConfig then picks the array for the
 * current mediator, and setupPrebidData turns that array into a map from ad unit to config data. A
 * null from any step flows into the next, which treats it as missing, so a broken context ends
 * with a tracked failure and a null map rather than an exception. Subclasses supply the log tag
 * and build each PrebidConfigData entry.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePrebidderConfiguration implements PrebidderConfiguration {
    /**
     * Keyed by each entry's ad_unit string; null before setupPrebidData runs and after it fails,
     * so callers of getConfigData must expect null.
     */
    protected Map<String, PrebidConfigData> mPrebidData;
    protected boolean mSingleRequestMode;
    protected boolean mEnabled;



    protected boolean initializeFromEOS(EOSAssignment eosAssignment) {
        if (eosAssignment == null) {
            AdLog.d(getLogTag(), "No EOS assignment provided for " + getBidderName());
            return false;
        }

        if (!eosAssignment.variableExists("context")) {
            AdLog.d(getLogTag(), "Failed to set up " + getBidderName() + " Prebid Configuration - 'context' does not exist in EOS assignment");
            return false;
        }

        AdLog.d(getLogTag(), "Setting up " + getBidderName() + " Prebid Configuration");
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; a missing
        // variable gives null and therefore false.
        mSingleRequestMode = Boolean.parseBoolean(eosAssignment.getVariable("singleRequestMode"));
        return true;
    }

    protected JSONObject parseContextJson(EOSAssignment eosAssignment) {
        try {
            return new JSONObject(eosAssignment.getVariable("context"));
        } catch (JSONException e) {
            AdLog.e(getLogTag(), "Failed to encode json object", e);
        }
        return null;
    }

    protected JSONArray loadPrebidJsonConfig(JSONObject contextJson) {
        if (contextJson == null) {
            return null;
        }

        try {
            // The key is the mediator type's enum name in lower case, so the context JSON needs
            // one array per mediator; a missing key or a non-array value ends in null.
            return contextJson.getJSONArray(MeldelixAdsManager.getInstance().getMediatorType().name().toLowerCase());
        } catch (JSONException e) {
            AdLog.w(getLogTag(), "Failed to get configContext");
        }
        return null;
    }

    protected void setupPrebidData(JSONArray contextJson, String adZone) {
        mPrebidData = new HashMap<>();

        if (contextJson == null || contextJson.length() == 0) {
            MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data missing", adZone, null, null, null);
            mPrebidData = null;
            return;
        }

        for (int i = 0, N = contextJson.length(); i < N; i++) {
            try {
                JSONObject configData = contextJson.getJSONObject(i);
                PrebidConfigData prebidData = createConfigData(configData);
                // createConfigData runs before validation, so it must cope with entries that later
                // prove invalid. One bad entry, for example one with height -1, drops the whole
                // configuration and leaves mEnabled unchanged.
                if (prebidData == null || !isValidConfigData(configData)) {
                    MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data invalid", adZone, null, null, null);
                    mPrebidData = null;
                    return;
                }

                String adUnit = configData.getString("ad_unit");
                // On a repeated ad_unit the first entry is kept, and the later one only raises a
                // warning track call.
                if (!mPrebidData.containsKey(adUnit)) {
                    mPrebidData.put(adUnit, prebidData);
                } else {
                    MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "warning", "zade: duplicate adUnit entry", adZone, null, null, null);
                }
            } catch (JSONException e) {
                // Also reached from isValidConfigData when name, ad_unit, height or width is
                // missing or has the wrong type.
                MeldelixAdsManager.makeTrackCall("ads_prebid", "initialize_library", "failed", "zade: config-data parsing exception", adZone, null, null, null);
                mPrebidData = null;
                return;
            }
        }
        // Reached only when every entry has been parsed, validated and handled.
        mEnabled = true;
    }

    /**
     * Empty strings or negative sizes return false, while zero height or width passes; missing
     * keys throw instead of returning false.
     */
    private boolean isValidConfigData(JSONObject configData) throws JSONException {
        String name = configData.getString("name");
        String prebidAdUnit = configData.getString("ad_unit");
        int height = configData.getInt("height");
        int width = configData.getInt("width");

        return !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(prebidAdUnit)
                && height >= 0
                && width >= 0;
    }

    @Override
    public boolean isSingleRequestMode() { return mSingleRequestMode; }

    protected abstract String getLogTag();

    protected abstract PrebidConfigData createConfigData(JSONObject configData) throws JSONException;

    @Override
    public Map<String, PrebidConfigData> getConfigData() { return mPrebidData; }

    @Override
    public boolean isEnabled() { return mEnabled; }

}
