/*
 * Serializable logging settings in which every field is nullable and defaults to zero, empty or
 * false.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class AdvancedLogging (

    val port: Int? = 0,
    val url : String? = "",
    val isEnabled : Boolean? = false
)
