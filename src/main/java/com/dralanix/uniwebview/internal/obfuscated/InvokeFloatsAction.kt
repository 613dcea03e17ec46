/*
 * Passes three stored floats to the host's updateValues in x, y, z order.
 */
package com.dralanix.uniwebview.internal.obfuscated

class InvokeFloatsAction(
        val x: Float,
        val y: Float,
        val z: Float
) : (WebViewHost) -> Unit {
    override fun invoke(host: WebViewHost) {
        host.updateValues(x, y, z)
    }
}
