/*
 * Enables or disables a registered handler by name, and an unknown name does nothing.
 */
package com.dralanix.uniwebview.internal.obfuscated

class SetHandlerEnabledAction(
        val name: String,
        val enabled: Boolean
) : () -> Unit {
    override fun invoke() {
        HandlerRegistry.instance.handlers[name]?.enabled = enabled
    }
}
