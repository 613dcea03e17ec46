/*
 * Sends an eCST JSON payload to a remote service through a Retrofit service and reports the result
 * as an LRError, or null on success. It reads the configuration, refreshes an envelope when it
 * can, checks the inputs in a fixed order and only then makes the request. Any exception thrown
 * along the way is caught and turned into an LRError.
 */
package com.selmemex.ats.ecst

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.LRError
import com.selmemex.ats.communication.RetrofitClient
import com.selmemex.ats.envelopes.EnvelopeProvider
import com.selmemex.ats.model.EnvelopeType
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LReCSTData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.logD
import com.selmemex.ats.util.logE
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Both providers are nullable. A null configuration provider gives an error, and a null envelope
 * provider leaves the envelope null, so the post is refused.
 */
internal open class ECSTProvider(
    private val retrofitClient: RetrofitClient,
    private val configurationProvider: ConfigurationProvider?,
    private val envelopeProvider: EnvelopeProvider?
) {

    /**
     * Returns null only when the HTTP response is successful; every other path returns an LRError.
     */
    open suspend fun postECSTData(
        eCSTData: LReCSTData,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationType: Int,
        applicationId: String?
    ): LRError? {

        try {

            // The elvis return leaves the function before any envelope refresh takes place.
            val configuration =
                configurationProvider?.configuration
                    ?: return LRError("Configuration is unavailable.")

            val ecstId = configuration.ecstId
            // The check below compares this with false, so a null approval does not block posting;
            // only an explicit false does.
            val isPlacementApproved = configuration.isPlacementApproved
            // The refresh runs before the checks below, so it happens even when the data is then
            // rejected.
            // Without a legal rule, geolocation and application id there is no refresh, so no envelope.
            val envelopeResponse =
                if (legalRule == null || geolocation == null || applicationId == null) null
                else envelopeProvider?.refreshEnvelopeForECST(
                    legalRule,
                    geolocation,
                    applicationType,
                    applicationId
                )
            val envelope = envelopeResponse?.envelope

            // The first matching branch wins: with a null eCST object and an unapproved placement,
            // only the null-data error is returned.
            return when {
                eCSTData.eCSTObject == null -> LRError("eCST data is null, can't post the data")
                isPlacementApproved == false -> LRError("Placement is not approved yet. The eCST data will not be functionally posted to system.")
                ecstId == null -> LRError("ecstId is null or empty, please check the configuration and eCST Subscription")
                // Reaching the else branch means applicationId was non-null, because a null id
                // skips the refresh and leaves the envelope null.
                envelope.isNullOrEmpty() -> LRError("Envelope data is null or empty, can't post the eCST Data")
                else -> {

                    logD(this, "Data sending to the eCST API: ${eCSTData.eCSTObject}")

                    val response = retrofitClient
                        .getECSTService()
                        .logECSTData(
                            ecstId,
                            EnvelopeType.SELMEMEX.code,
                            envelope,
                            applicationId,
                            RequestBody.create(
                                MediaType.parse("application/json"),
                                eCSTData.eCSTObject.toString()
                            )
                        )
                    // Logs the URL of the request that was actually sent, taken from the raw
                    // OkHttp response.
                    logD(this, "eCST URL: ${response.raw().request().url()}")

                    if (response.isSuccessful) {
                        logD(this, "eCST Data successfully pushed - Response code: ${response.code()}")
                        null
                    } else {
                        // The error body is read as a string; if it is absent, the text "null"
                        // appears in the message.
                        val errorResponse = "Failed to post eCST data. ${response.errorBody()?.string()}, response code: ${response.code()}"
                        logE(this, errorResponse)
                        LRError(errorResponse)
                    }
                }
            }

        } catch (e: Exception) {
            // Catches failures from the configuration lookup, the envelope refresh and the
            // request, and keeps the exception's string form in the message.
            val errorResponse = "Failed to post eCST data. $e"
            logE(this, errorResponse)
            return LRError(errorResponse)
        }
    }
}
