/*
 * Wraps an envelope string as an identifier that is valid only when the string has non-blank
 * content.
 */
package com.selmemex.ats.model

import com.selmemex.ats.LRError

class LREnvelopeIdentifier(var envelope: String) : LRIdentifierData() {

    /**
     * A whitespace-only envelope such as "  " trims to empty and is reported as invalid.
     */
    override fun isValid() =
        if (envelope.trim().isEmpty()) {
            IdentifierValidation(
                false,
                LRError("Unable to get the envelope for identifier. Identifier is not valid.")
            )
        } else {
            IdentifierValidation(true, null)
        }

    /**
     * Two identifiers are equal exactly when their envelope strings match.
     */
    override fun equals(other: Any?): Boolean {
        return other is LREnvelopeIdentifier && envelope == other.envelope
    }
}
