/*
 * Wraps a single verified flag for a Facebook link, read from and written to a JSON object under
 * the key verified.
 */
package com.meldelix.authentication.sso.models

import org.json.JSONException
import org.json.JSONObject

class FacebookState(
    val verified: Boolean
) {

    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(json: JSONObject): FacebookState {
            // getBoolean throws JSONException if verified is missing.
            return FacebookState(json.getBoolean("verified"))
        }

        @Throws(JSONException::class)
        fun parse(jsonStr: String?): FacebookState {
            // Null input is reported as a JSONException, the same error type a malformed string
            // produces.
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
            jsonObj.put("verified", verified)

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
