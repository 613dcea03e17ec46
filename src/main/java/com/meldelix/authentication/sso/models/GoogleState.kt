/*
 * Pairs a verified flag with a zid string and maps them to and from a JSON object. parse requires
 * both keys, so toJson output parses back to the same two values.
 */
package com.meldelix.authentication.sso.models

import org.json.JSONException
import org.json.JSONObject

class GoogleState(
    val verified: Boolean,
    val zid: String
) {

    fun toJson(): JSONObject? {
        return try {
            val obj = JSONObject()
            obj.put("verified", verified)
            obj.put("zid", zid)
            obj
        } catch (e: JSONException) {
            e.printStackTrace()

            null
        }
    }

    override fun toString(): String {
        return toJson().toString()
    }

    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(json: JSONObject): GoogleState {
            val verified = json.getBoolean("verified")
            // getString throws JSONException when zid is absent, failing the whole parse.
            val zid = json.getString("zid")
            return GoogleState(verified, zid)
        }

        @Throws(JSONException::class)
        fun parse(jsonStr: String?): GoogleState {
            // Null input becomes a JSONException, so callers handle one exception type.
            if (jsonStr == null) {
                throw JSONException("string to parse is null")
            }
            return parse(JSONObject(jsonStr))
        }
    }

}
