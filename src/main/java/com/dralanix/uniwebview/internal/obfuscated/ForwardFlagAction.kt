/*
 * Looks up a web view by id and sets one named option to enabled.
 */
package com.dralanix.uniwebview.internal.obfuscated

class ForwardFlagAction(
        val webViewId: String,
        val enabled: Boolean,
        val option: String
) : () -> Unit {
    override fun invoke() {
        // An unknown id changes nothing because of the safe call.
        WebViewRegistry.instance.find(webViewId)?.setOptionEnabled(option, enabled)
    }
}
