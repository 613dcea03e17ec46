/*
 * Represents a session token with its issue time and a set of authentication context names. It is
 * serialized as token, issued_at in epoch milliseconds and an auth_context array. SsoTokenInfo
 * builds it through the JSONObject overload of parse.
 */
package com.meldelix.authentication.sso.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.HashSet

class SsoToken(val token: String, val issuedAt: Date, val authenticationContexts: HashSet<String>) {

    companion object {

        @JvmStatic
        @Throws(JSONException::class)
        fun parse(json: JSONObject): SsoToken {
            val token = json.getString("token")
            // toJson writes issued_at as a decimal string, and getLong also accepts that, so a
            // round trip keeps the same instant.
            val issuedAt = Date(json.getLong("issued_at"))
            val authContextArray = json.getJSONArray("auth_context")

            // The set is sized to the array length, and duplicates collapse. For example,
            // ["pwd","pwd","otp"] yields two contexts.
            val authContexts = HashSet<String>(authContextArray.length())
            for (i in 0 until authContextArray.length()) {
                authContexts.add(authContextArray.getString(i))
            }

            return SsoToken(token, issuedAt, authContexts)
        }

        fun parse(jsonStr: String?): SsoToken? {
            return try {
                // Unlike the JSONObject overload, this one logs malformed JSON and returns null
                // instead of throwing.
                parse(JSONObject(jsonStr!!))
            } catch (e: JSONException) {
                e.printStackTrace()

                null
            }
        }
    }

    fun toJson(): JSONObject?  {
        return try {
            val jsonObj = JSONObject()
            jsonObj.put("token", token)
            jsonObj.put("issued_at", issuedAt.time.toString())
            // A HashSet keeps no order, so the written array order can differ from the order that
            // was parsed.
            jsonObj.put("auth_context", JSONArray(authenticationContexts))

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
