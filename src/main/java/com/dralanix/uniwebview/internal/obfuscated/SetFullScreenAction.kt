/*
 * Switches a host into or out of full screen, redoing its layout only when the state actually
 * changes.
 */
package com.dralanix.uniwebview.internal.obfuscated

class SetFullScreenAction(
        val enabled: Boolean
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        // Equal state skips everything, so repeated calls do no layout work.
        if (host.fullScreen != enabled) {
            host.fullScreen = enabled
            if (enabled) {
                host.prepareFullScreen()
                host.refreshLayout()
            } else {
                // Leaving full screen applies an empty list with factor 1.0f.
                host.applyLayout(emptyList(), 1.0f)
            }
        }
    }
}
