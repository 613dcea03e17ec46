/*
 * Starts the authentication activity for a named handler. The handler gets a random UUID as its
 * id, is stored in HandlerMap under that id, and the id is put in the intent's extras. The launch
 * goes through a helper that logs, returns on a null intent, and passes the intent to
 * BrandSafetyUtils.detectAdClick before startActivity.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.content.Context
import android.content.Intent
import com.dralanix.uniwebview.UniWebViewAuthenticationActivity
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import java.util.UUID

class StartAuthenticationAction(
        val name: String
) : () -> Unit {
    override fun invoke() {
        // An unknown name means no id is created and no activity starts.
        HandlerRegistry.instance.handlers[name]?.also { target ->
            val id = UUID.randomUUID().toString()
            // The map entry is written before the launch, so it exists by the time the activity
            // starts.
            HandlerMap.instance[id] = target
            target.handlerId = id

            startActivityWithAdCheck(target.activity, Intent(
                target.activity, UniWebViewAuthenticationActivity::class.java
            ).apply {
                putExtra("com.uniwebview.UniWebViewProxyActivity.handlerId", target.handlerId)
            })
        }
    }

    companion object {
        // Starts the activity after letting SafeDK inspect the intent for ad clicks.
        @JvmStatic
        fun startActivityWithAdCheck(context: Context, intent: Intent?) {
            // This log line runs even when intent is null, because it comes before the check.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            // The intent is checked under this package name before the actual launch.
            BrandSafetyUtils.detectAdClick(intent, "com.dralanix.uniwebview")
            context.startActivity(intent)
        }
    }
}
