/*
 * Models a single sign-on token as the token string, its issue time and a set of authentication
 * context names, with Parse reading the JSON keys token, issued_at and auth_context and toJson
 * writing the same keys back.
 */
package com.meldelix.identities.sso;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoToken {
    public final String token;
    public final Date issuedAt;

    public final HashSet<String> authenticationContexts;

    public SsoToken(String token, Date issuedAt, HashSet<String> authenticationContexts){
        this.token = token;
        this.issuedAt = issuedAt;
        this.authenticationContexts = authenticationContexts;
    }

    public static SsoToken Parse(JSONObject json){
        try {
            String access_token = json.getString("token");
            // issued_at is milliseconds since the epoch, as Date(long) expects; toJson writes it
            // as a decimal string, which getLong here also accepts.
            Date issued_at = new Date(json.getLong("issued_at"));
            JSONArray auth_contexts = json.getJSONArray("auth_context");

            // A set drops repeats, so an array of "a", "b", "a" yields two contexts; the set's
            // iteration order, and so the array order toJson writes, is not preserved.
            final HashSet<String> contexts = new HashSet<String>(auth_contexts.length());
            for(int i = 0; i < auth_contexts.length(); i++){
                contexts.add(auth_contexts.getString(i));
            }

            return new SsoToken(access_token, issued_at, contexts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public JSONObject toJson(){
        try {
            JSONObject json = new JSONObject();
            json.put("token", this.token);
            json.put("issued_at", Long.toString(this.issuedAt.getTime()));
            json.put("auth_context", new JSONArray(this.authenticationContexts));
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
