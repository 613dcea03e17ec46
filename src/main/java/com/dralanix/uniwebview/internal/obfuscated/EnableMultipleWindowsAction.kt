/*
 * Toggles multiple-window handling on a host's web view.
 */
package com.dralanix.uniwebview.internal.obfuscated

class EnableMultipleWindowsAction(
        val enabled: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        // The settings always get true, and only the chrome client's flag follows enabled.
        host.webView.settings.setSupportMultipleWindows(true)
        host.webView._webChromeClient.supportMultipleWindows = enabled
    }
}
