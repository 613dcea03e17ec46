/*
 * Holds an anonymous session's zid, auth token and expiry, and wraps them in an ApiToken built
 * with the fixed SNID. Equality compares only zid and auth token, so sessions that differ in
 * expiry or client id are still equal. getPlayerIdFromClientStorage builds a "snid:zid" player id.
 * It prefers a zid found in AdEngineClientStorage and otherwise falls back to this session's own
 * values.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.AdEngineClientStorage;
import com.meldelix.sdk.mobileads.service.ApiToken;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousSession{

	private static final String LOG_TAG = "AnonymousSession";

	/**
	 * Every instance shares SNID. It feeds both the ApiToken and the fallback player id.
	 */
	private static final int SNID = 24;
	private final String mZid;
	private final ApiToken mApiToken;
	private final String mAuthToken;
	private final long mExpires;

	public AnonymousSession(String clientId, String zid, String authToken, long expires) {
		mZid = zid;
		mAuthToken = authToken;
		mApiToken = new ApiToken(SNID, clientId, zid, null, authToken);
		mExpires = expires;
	}

    public String getZid(){
        return mZid;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public ApiToken getApiToken(){
        return mApiToken;
    }

	public long getExpires() {
		return mExpires;
	}

	@Override
	public boolean equals(Object obj) {
		boolean rv = false;

		if (obj == this) {
			rv = true;
		}
		else if (obj == null) {
			rv = false;
		}
		else if (!(obj instanceof AnonymousSession)) {
			rv = false;
		}
		else {
			AnonymousSession rhs = (AnonymousSession)obj;

            // The comparisons are null-safe: two null zids, or two null tokens, count as equal.
            boolean zidEquals = mZid == null ? rhs.mZid == null : mZid.equals(rhs.mZid);
            boolean authTokenEquals = mAuthToken == null ? rhs.mAuthToken == null : mAuthToken.equals(rhs.mAuthToken);

			if(zidEquals
					&& authTokenEquals) {
				rv = true;
			}
		}

		return rv;
	}

	@Override
	public String toString() {
		// String.valueOf turns a null zid into "null" instead of throwing.
		return String.valueOf(mZid);
	}

	/**
     * Attempt to draw an authenticated snid:zid pair from the AdEngineClientStorage if there's one on the device.
     *
     * Otherwise, this session's own snid and zid are used.
     */
    public String getPlayerIdFromClientStorage(Context context){
        int playerIdSnid = getSnid();
        String playerIdZid = getZid();

        JSONObject authenticatedUserJsonObject = null;
        String playerIdValue = null;
        String playerIdKey =  "zm.22";

        try {
            // getString throws JSONException when the key is absent. That lands in the empty catch
            // and leaves playerIdValue null.
            authenticatedUserJsonObject = AdEngineClientStorage.getSharedStorage(context).getValuesAsJSON();

            if (authenticatedUserJsonObject != null) {
                playerIdValue = authenticatedUserJsonObject.getString(playerIdKey);
            }
        } catch (JSONException e) { }

        // Try the older key if the current one comes back null
        if (authenticatedUserJsonObject != null && playerIdValue == null) {
            // Runs only if storage returned a JSON object and the first key gave no value.
            try {
                playerIdKey = "zm.1";
                playerIdValue = authenticatedUserJsonObject.getString(playerIdKey);
            } catch (JSONException e) {
            }
        }

        try {
            if (playerIdValue != null) {
                // The stored value is itself a JSON string. Its "value" field must split on '!'
                // into exactly two tokens, and the second is taken as the zid. For example,
                // "x!abc" gives "18:abc", while "xabc" or "x!a!b" falls through to the session
                // values.
                String value = new JSONObject(playerIdValue).getString("value");
                String[] playerIdTokens = value.split("!");
                String playerIdTokenZid = "";
                if (playerIdTokens.length == 2) {
                    playerIdTokenZid = playerIdTokens[1];
                }

                if (!playerIdTokenZid.isEmpty()) {
                    // AuthenticatedPlayerId
                    StringBuilder playerId = new StringBuilder(Integer.toString(18));
                    playerId.append(":");
                    playerId.append(playerIdTokenZid);

                    return playerId.toString();
                }
            }
        } catch (JSONException e){
            // A malformed inner JSON string, or a missing "value" field, is logged here and falls
            // through to the session values.
            Log.e(LOG_TAG, "Unable to read Player Id from AdEngineClientStorage", e);
        }

        // Otherwise we have anonymous session values ready to go.
        StringBuilder playerId = new StringBuilder(Integer.toString(playerIdSnid));
        // For example, zid "abc" gives "24:abc", and a null zid gives "24:null".
        playerId.append(":");
        playerId.append(playerIdZid);

        return playerId.toString();
    }

    public int getSnid(){
        return SNID;
    }
}
