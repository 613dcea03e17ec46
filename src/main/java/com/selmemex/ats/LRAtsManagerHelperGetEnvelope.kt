/*
 * Looks up the stored envelope identifier on the IO dispatcher and, if it is non-empty, passes it
 * to LRAtsManagerHelper.getEnvelope with the same callback.
 */
package com.selmemex.ats

import com.selmemex.ats.callbacks.LREnvelopeCallback
import com.selmemex.ats.model.LREnvelopeIdentifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getEnvelope(callback: LREnvelopeCallback) {
    val envelopeNumber = withContext(Dispatchers.IO) {
        readEnvelopeIdentifierData()
    }?.takeIf { it.isNotEmpty() }

    if (envelopeNumber != null) {
        LRAtsManagerHelper.getEnvelope(LREnvelopeIdentifier(envelopeNumber), callback)
    } else {
        // Missing data and empty data both end here with an error and no envelope.
        callback.invoke(
            null,
            LRError("No existing envelope found. Please call getEnvelope with Identifier Data.")
        )
    }
}
