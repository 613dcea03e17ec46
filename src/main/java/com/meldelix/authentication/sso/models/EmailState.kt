/*
 * Holds an email entry's id, verified flag and optional marketing opt-in, and converts it to and
 * from org.json objects. parse reads back what toJson writes, and a missing or JSON-null opt-in
 * both become null.
 */
package com.meldelix.authentication.sso.models

import org.json.JSONException
import org.json.JSONObject

class EmailState(
    val id: String,
    val verified: Boolean,
    val marketingOptIn: Boolean?
) {

    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(json: JSONObject): EmailState {
            val id = json.getString("id")
            val verified = json.getBoolean("verified")

            // isNull is true both when the key is absent and when it holds JSON null.
            val marketingOptIn: Boolean? = if (!json.isNull("marketing_opt_in")) {
                json.getBoolean("marketing_opt_in")
            } else {
                null
            }

            return EmailState(id, verified, marketingOptIn)
        }

        @Throws(JSONException::class)
        fun parse(jsonStr: String?): EmailState {
            // A null string fails at the non-null assertion before any JSON parsing, so callers
            // get a NullPointerException rather than a JSONException.
            return parse(JSONObject(jsonStr!!))
        }
    }

    fun toJson(): JSONObject?  {
        return try {
            val jsonObj = JSONObject()
            jsonObj.put("id", id)
            jsonObj.put("verified", verified)
            // A null opt-in is written as JSON null, so parsing this output gives null back.
            jsonObj.put("marketing_opt_in", marketingOptIn ?: JSONObject.NULL)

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
