/*
 * Builds a CallbackHandler for the current Unity activity from the stored name, the two parameters
 * and a new ResultCallback.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.Activity
import com.unity3d.player.UnityPlayer

class CreateHandlerAction(
    val name: String,
    val param1: String,
    val param2: String
) : () -> Unit {
    override fun invoke() {
        val activity: Activity = UnityPlayer.currentActivity
        // The constructed handler is neither stored nor returned by this action.
        CallbackHandler(activity, name, param1, param2, ResultCallback())
    }
}
