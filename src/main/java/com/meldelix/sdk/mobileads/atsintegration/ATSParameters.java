/*
 * Parses a JSON configuration string once, in the constructor, into an enabled flag, a config id
 * and three optional email hashes, which callers read through the getters and check with
 * areHashesValid and isConfigurationValid. When "enabled" is false, parsing stops early and the
 * other fields stay null. Any JSONException, from malformed or null input or from a missing
 * required key, is logged, and the fields keep whatever was set before the failure.
 */
package com.meldelix.sdk.mobileads.atsintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class acts as a delegate to the Android Targeting SDK to manage the different parameters
 * sent by the ATS configuration that fosters the entire ATS SDK workflow.
 */
public class ATSParameters {
    private static final String LOG_TAG = ATSParameters.class.getSimpleName();

    private boolean mEnabled;
    private String mConfigId;
    private String mSHA1EmailHash;
    private String mSHA256EmailHash;
    private String mMD5EmailHash;

    public ATSParameters(String parametersJsonString) {
        ingest(parametersJsonString);
    }

    private void ingest(String parametersJsonString) {
        try {
            JSONObject parameters = new JSONObject(parametersJsonString);

            // getBoolean throws when the key is absent, so in that case mEnabled stays false.
            mEnabled = parameters.getBoolean("enabled");
            if (!mEnabled) {
                AdLog.d(LOG_TAG, "ATS is disabled by EOS. Defaults will be used");
                return;
            }

            // mEnabled is already true here, so an enabled object without "configId" ends up
            // enabled with a null config id, and isConfigurationValid then returns false.
            mConfigId = parameters.getString("configId");
            // The has() checks make each hash optional. A missing key gives null instead of an
            // exception.
            mSHA1EmailHash = parameters.has("email_sha1") ? parameters.getString("email_sha1") : null;
            mSHA256EmailHash = parameters.has("email_sha256") ? parameters.getString("email_sha256") : null;
            mMD5EmailHash = parameters.has("email_md5") ? parameters.getString("email_md5") : null;
        } catch (JSONException e) {
            AdLog.d(LOG_TAG, "Received ATS parameters that are null or empty," +
                    " or do not contain all the required fields. Defaults will be used");
        }
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public String getConfigId() {
        return mConfigId;
    }

    public String getSHA1EmailHash() {
        return mSHA1EmailHash;
    }

    public String getSHA256EmailHash() {
        return mSHA256EmailHash;
    }

    public String getMD5EmailHash() {
        return mMD5EmailHash;
    }

    /**
     * All three hashes must be non-empty. If any one of them is null or "", the result is false.
     */
    public boolean areHashesValid() {
        return (!TextUtils.isEmpty(mSHA1EmailHash)
                && !TextUtils.isEmpty(mSHA256EmailHash)
                && !TextUtils.isEmpty(mMD5EmailHash));
    }

    public boolean isConfigurationValid() {
        return !TextUtils.isEmpty(mConfigId);
    }
}
