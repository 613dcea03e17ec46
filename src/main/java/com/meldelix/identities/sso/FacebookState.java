/*
 * Carries one verified flag for the account's facebook entry and round-trips it through a JSON
 * object under the key verified; UserAccount uses it as an optional nested part.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookState {
    public final boolean verified;

    public FacebookState(boolean verified){
        this.verified = verified;
    }

    /**
     * A missing or non-boolean verified value yields null instead of an exception.
     */
    public static FacebookState Parse(JSONObject json){
        try {
            boolean verified = json.getBoolean("verified");

            return new FacebookState(verified);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public JSONObject toJson(){
        try {
            JSONObject json = new JSONObject();
            json.put("verified", this.verified);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
