/*
 * Combines a user account with its SSO token. parse reads the user_account and sso_token
 * sub-objects through UserAccount.parse and SsoToken.parse and turns any JSONException into a null
 * result. toJson nests each part's own toJson output under the same keys.
 */
package com.meldelix.authentication.sso.models

import org.json.JSONException
import org.json.JSONObject

class SsoTokenInfo(
    @JvmField val userAccount: UserAccount,
    val ssoToken: SsoToken
) {

    companion object {
        /**
         * A missing sub-object or a bad field in either part yields null for the whole object,
         * never a partial one.
         */
        fun parse(json: JSONObject): SsoTokenInfo? {
            return try {
                val userAccount = UserAccount.parse(json.getJSONObject("user_account"))
                val ssoToken = SsoToken.parse(json.getJSONObject("sso_token"))

                SsoTokenInfo(
                    userAccount,
                    ssoToken
                )
            } catch (e: JSONException) {
                e.printStackTrace()

                null
            }
        }

        @JvmStatic
        @JvmName("Parse")
        fun parse(jsonStr: String?): SsoTokenInfo? {
            return try {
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
            jsonObj.put("user_account", userAccount.toJson())
            jsonObj.put("sso_token", ssoToken.toJson())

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
