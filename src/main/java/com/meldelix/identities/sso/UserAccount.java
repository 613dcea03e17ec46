/*
 * Models an account with a numeric id, an optional name and optional email and facebook parts,
 * converting to and from JSON and delegating the nested parts to EmailState and FacebookState.
 */
package com.meldelix.identities.sso;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount{
    public final long id;
    public final String name;
    public final EmailState email;
    public final FacebookState facebook;

    public UserAccount(long id, String name, EmailState email, FacebookState facebook){
        this.id = id;
        this.name = name;
        this.email = email;
        this.facebook = facebook;
    }

    public static UserAccount Parse(JSONObject json){
        try {
            // Only id is required; without it getLong throws and the whole parse returns null.
            long id = json.getLong("id");
            String name = null;
            // isNull is true both for a missing key and for an explicit JSON null, and name stays
            // null in both cases.
            if(!json.isNull("name")){
                name = json.optString("name", null);
            }

            EmailState email = null;
            JSONObject email_json = json.optJSONObject("email");
            if(email_json != null) {
                // A malformed email object makes EmailState.Parse return null, so the account
                // still parses, with no email.
                email = EmailState.Parse(email_json);
            }

            FacebookState facebook = null;
            JSONObject facebook_json = json.optJSONObject("facebook");
            if(facebook_json != null) {
                facebook = FacebookState.Parse(facebook_json);
            }

            return new UserAccount(id, name, email, facebook);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public JSONObject toJson(){
        try {
            JSONObject json = new JSONObject();
            json.put("id", Long.toString(this.id));
            // JSONObject.NULL keeps a name key in the output, since putting a plain null would
            // remove the key instead.
            json.put("name", this.name == null ? JSONObject.NULL : this.name);
            if(this.email != null) {
                json.put("email", this.email.toJson());
            }
            if(this.facebook != null) {
                json.put("facebook", this.facebook.toJson());
            }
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
