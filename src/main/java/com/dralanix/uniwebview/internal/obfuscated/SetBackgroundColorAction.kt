package com.dralanix.uniwebview.internal.obfuscated

import android.graphics.Color

/**
 * The color elements (red, green, and blue) are float values in the range 0.0f to 1.0f.
 */
class SetBackgroundColorAction(
        val webViewId: String,
        val red: Float,
        val green: Float,
        val blue: Float
) : () -> Unit {
    override fun invoke() {
        // Each channel is scaled by 255 and truncated, so 0.5f becomes 127 and 1.0f becomes 255.
        WebViewRegistry.instance.find(webViewId)?.backgroundColor = Color.rgb(
                (red * 0xFF).toInt(), (green * 0xFF).toInt(), (blue * 0xFF).toInt()
        )
    }
}
