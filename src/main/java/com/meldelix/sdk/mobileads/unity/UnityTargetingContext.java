/*
 * Each setter asks MeldelixAdsManager.wasStarted and either forwards the value or keeps it, with a
 * later call overwriting an earlier one. addParametersToManager must then be called once the
 * manager has started to send what was kept. It sends only non-null ids and tokens, the auth
 * triple only when all three parts are set, and every kept pair wrapped in an AdTargetingValue.
 * Kept values are not cleared after a replay, so a second call sends them again.
 */
package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds ids, tokens and targeting parameters set before MeldelixAdsManager has started, for a later
 * replay through addParametersToManager. Once started, each setter forwards straight to the
 * manager and leaves the held fields untouched.
 */
public class UnityTargetingContext {
    /**
     * Keys and values here are never null, because addGlobalTargetingParameter drops null pairs
     * before storing.
     */
    private Map<String, String> mTargetingParameters;
    private String mAppNetworkUserId;
    private String mPlayerId;
    private String mZLiveId;
    private String mZLiveToken;
    private String mFacebookId;
    private String mFacebookToken;
    private String mGwfId;
    private String mGwfToken;
    private String mSnId;
    private String mSnZid;
    private String mSnAuthToken;

    public UnityTargetingContext() {
        mTargetingParameters = new HashMap<String, String>();
    }

    /**
     * Sends the ids and tokens first and the targeting pairs last; each field is checked for null
     * on its own, so any subset can be sent.
     */
    public void addParametersToManager() {
        if (mAppNetworkUserId != null) {
            MeldelixAdsManager.setAppNetworkUserId(mAppNetworkUserId);
        }
        if (mPlayerId != null) {
            MeldelixAdsManager.setPlayerId(mPlayerId);
        }
        if (mZLiveId != null) {
            MeldelixAdsManager.setZLiveId(mZLiveId);
        }
        if (mZLiveToken != null) {
            MeldelixAdsManager.setZLiveToken(mZLiveToken);
        }
        if (mFacebookId != null) {
            MeldelixAdsManager.setFacebookId(mFacebookId);
        }
        if (mFacebookToken != null) {
            MeldelixAdsManager.setFacebookToken(mFacebookToken);
        }
        if (mGwfId != null) {
            MeldelixAdsManager.setGwfId(mGwfId);
        }
        if (mGwfToken != null) {
            MeldelixAdsManager.setGwfToken(mGwfToken);
        }
        // All three parts are required; with snId and snZid set but no token, no auth info is sent
        // at all.
        if (mSnId != null && mSnZid != null && mSnAuthToken != null) {
            MeldelixAdsManager.setUserAuthInfo(mSnId, mSnZid, mSnAuthToken);
        }
        for (Map.Entry<String, String> next : mTargetingParameters.entrySet()) {
            AdTargetingValue adTargetingValue = new AdTargetingValue(next.getValue());
            MeldelixAdsManager.addGlobalTargetingParameter(next.getKey(), adTargetingValue);
        }
    }

    public void setAppNetworkUserId(String appNetworkUserId) {
        // After start even a null value is passed straight on; before start a null clears the kept
        // value, so nothing is sent for it on replay.
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setAppNetworkUserId(appNetworkUserId);
        } else {
            mAppNetworkUserId = appNetworkUserId;
        }
    }

    public void setPlayerId(String playerId) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setPlayerId(playerId);
        } else {
            mPlayerId = playerId;
        }
    }

    public void setZLiveId(String zLiveId) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setZLiveId(zLiveId);
        } else {
            mZLiveId = zLiveId;
        }
    }

    public void setZLiveToken(String zLiveToken) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setZLiveToken(zLiveToken);
        } else {
            mZLiveToken = zLiveToken;
        }
    }

    public void setFacebookId(String facebookId) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setFacebookId(facebookId);
        } else {
            mFacebookId = facebookId;
        }
    }

    public void setFacebookToken(String facebookToken) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setFacebookToken(facebookToken);
        } else {
            mFacebookToken = facebookToken;
        }
    }

    public void setGwfId(String gwfId) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setGwfId(gwfId);
        } else {
            mGwfId = gwfId;
        }
    }

    public void setGwfToken(String gwfToken) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setGwfToken(gwfToken);
        } else {
            mGwfToken = gwfToken;
        }
    }

    public void setUserAuthInfo(String snId, String snZid, String snAuthToken) {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.setUserAuthInfo(snId, snZid, snAuthToken);
        } else {
            // The three values are stored together, so a later call with any null part blocks the
            // auth replay.
            mSnId = snId;
            mSnZid = snZid;
            mSnAuthToken = snAuthToken;
        }
    }

    public void addGlobalTargetingParameter(String key, String value) {
        if (MeldelixAdsManager.wasStarted()) {
            // Once started, key and value go to the manager unchecked, including nulls.
            AdTargetingValue adTargetingValue = new AdTargetingValue(value);
            MeldelixAdsManager.addGlobalTargetingParameter(key, adTargetingValue);
        } else {
            // Before start a null key or value is silently dropped, and a repeated key replaces
            // its earlier value.
            if (key != null && value != null) {
                mTargetingParameters.put(key, value);
            }
        }
    }

    public void removeGlobalTargetingParameter(String key) {
        if (MeldelixAdsManager.wasStarted()) {
            // Before start this only edits the kept map; anything already sent to the manager is
            // left in place.
            MeldelixAdsManager.removeGlobalTargetingParameter(key);
        } else {
            if (key != null) {
                mTargetingParameters.remove(key);
            }
        }
    }

    public void removeAllGlobalTargetingParameters() {
        if (MeldelixAdsManager.wasStarted()) {
            MeldelixAdsManager.removeAllGlobalTargetingParameters();
        } else {
            // Clears only the kept targeting pairs; kept ids, tokens and auth info remain and are
            // still sent on replay.
            mTargetingParameters.clear();
        }
    }
}
