/*
 * Models a user account with a numeric id, an optional name and optional email, Facebook and
 * Google states, each handled by its own class's parse and toJson. When parsing, id is the only
 * required field, and absent or non-object sub-entries become null. toJson leaves out null
 * sub-states but writes a null name as JSON null.
 */
package com.meldelix.authentication.sso.models

import org.json.JSONException
import org.json.JSONObject

class UserAccount(
    @JvmField val id: Long,
    val name: String?,
    val email: EmailState?,
    val facebook: FacebookState?,
    val google: GoogleState?
) {

    companion object {

        @Throws(JSONException::class)
        fun parse(json: JSONObject): UserAccount {
            // getLong accepts a number or a numeric string, which matters because toJson writes id
            // as a string.
            val id = json.getLong("id")
            // A missing key and an explicit null both give null here, never an empty string.
            val name = if (!json.isNull("name")) {
                json.optString("name")
            } else {
                null
            }
            // If an email object is present but lacks a required field, EmailState.parse throws
            // and the whole account parse fails.
            val email = json.optJSONObject("email")?.let { EmailState.parse(it) }
            val facebook = json.optJSONObject("facebook")?.let { FacebookState.parse(it) }
            val google = json.optJSONObject("google")?.let { GoogleState.parse(it) }

            return UserAccount(
                id,
                name,
                email,
                facebook,
                google
            )
        }

        @Throws(JSONException::class)
        fun parse(jsonStr: String?): UserAccount {
            if (jsonStr == null) {
                throw JSONException("string to parse is null")
            } else {
                return parse(JSONObject(jsonStr))
            }
        }
    }

    fun toJson(): JSONObject?  {
        return try {
            val jsonObj = JSONObject()
            // The id is written as a decimal string; for example, 42 becomes "42", which getLong
            // in parse reads back.
            jsonObj.put("id", id.toString())

            if (name != null) {
                jsonObj.put("name", name)
            } else {
                jsonObj.put("name", JSONObject.NULL)
            }

            if (email != null) {
                jsonObj.put("email", email.toJson())
            }
            if (facebook != null) {
                jsonObj.put("facebook", facebook.toJson())
            }
            if (google != null) {
                jsonObj.put("google", google.toJson())
            }

            jsonObj
        } catch (e: JSONException) {
            e.printStackTrace()

            null
        }
    }

    override fun toString(): String {
        return toJson().toString()
    }
}
