/*
 * Holds an email address's id with its verified and marketing opt-in flags, and converts it to and
 * from a JSON object under the keys id, verified and marketing_opt_in, so toJson output parses
 * back with Parse.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailState {
    public final String id;
    public final boolean verified;
    public final boolean marketingOptIn;

    public EmailState(String id, boolean verified, boolean marketingOptIn){
        this.id = id;
        this.verified = verified;
        this.marketingOptIn = marketingOptIn;
    }

    /**
     * All three keys are required; a missing key or wrong type throws JSONException, which is
     * logged and turned into a null return rather than propagated.
     */
    public static EmailState Parse(JSONObject json){
        try {
            String id = json.getString("id");
            boolean verified = json.getBoolean("verified");
            boolean marketingOptIn = json.getBoolean("marketing_opt_in");

            return new EmailState(id, verified, marketingOptIn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public JSONObject toJson(){
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("verified", this.verified);
            json.put("marketing_opt_in", this.marketingOptIn);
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
