/*
 * Sets tFlag on the web view with the given id, and a missing id is ignored.
 */
package com.dralanix.uniwebview.internal.obfuscated

class SetWebViewTFlagAction(
        val webViewId: String,
        val value: Boolean
) : () -> Unit {
    override fun invoke() {
        WebViewRegistry.instance.find(webViewId)?.also { it.tFlag = value }
    }
}
