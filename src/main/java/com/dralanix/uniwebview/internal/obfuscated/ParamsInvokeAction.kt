package com.dralanix.uniwebview.internal.obfuscated

// Passes the stored frame parameters to the host and returns whatever the host returns.
class ParamsInvokeAction(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val scaleX: Float,
    val scaleY: Float,
    val url: String
) : (WebViewHost) -> Any? {
    /**
     * Returns the host's result unchanged, so callers get exactly what applyFrame yields.
     */
    override fun invoke(host: WebViewHost): Any? {
        return host.applyFrame(x, y, width, height, scaleX, scaleY, url)
    }
}
