/*
 * Sets the host web view's text zoom, a percentage where 100 is normal size.
 */
package com.dralanix.uniwebview.internal.obfuscated

class SetTextZoomAction(
        val zoom: Int
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        host.webView.settings.textZoom = zoom
    }
}
