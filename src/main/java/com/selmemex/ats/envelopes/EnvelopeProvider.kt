/*
 * Keeps one cached envelope in the local database and decides, from its age, whether to return it,
 * refresh it over the network, or replace it. Every public entry point first reads the stored row
 * through getCachedEnvelope, then compares its createdAt against the expiration time and its
 * lastRefreshTime against the minimum refresh interval, both taken from configuration or from
 * Constants defaults. Network results are written back with saveEnvelope, which starts both clocks
 * fresh, or with updateEnvelope, which moves only the refresh clock. All three collaborators are
 * nullable, so a missing network provider turns fetches into null results and a missing database
 * turns the cache into a no-op.
 */
package com.selmemex.ats.envelopes

import com.selmemex.ats.ConfigurationProvider
import com.selmemex.ats.database.DatabaseManager
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.util.Constants
import com.selmemex.ats.util.logD
import java.util.Calendar

/**
 * networkProvider is a var, so the network source can be replaced after construction.
 */
open class EnvelopeProvider(var networkProvider: EnvelopeNetworkProvider?,
                            private val databaseManager: DatabaseManager?,
                            private val configurationProvider: ConfigurationProvider?
) {

    // Identifier types for which an old envelope is fetched again instead of refreshed
    private val validForceRefreshIdentifiers = setOf(
        4,
        11,
        15
    );

    open suspend fun getEnvelope(sha1: String,
                                 sha256: String,
                                 md5: String,
                                 customId: String,
                                 identifier: Int,
                                 legalRule: LegalRule,
                                 geolocation: Geolocation,
                                 applicationType: Int,
                                 applicationId: String,
                                 srcForForceRefresh: Map<String, Any> = mapOf()
    ): Envelope? {
        // Without a cached row there is nothing to refresh, so a full fetch is made and, when it
        // returns a value, stored.
        var cachedEnvelope = getCachedEnvelope()
        if (cachedEnvelope == null) {
            return generateNewEnvelope(getNewEnvelope(sha1, sha256, md5, customId, identifier, legalRule, geolocation, applicationType, applicationId))
        }
        // Built before the age checks so every fallback path below can return the stored values
        // unchanged.
        val existingEnvelope = Envelope(cachedEnvelope.envelope19, cachedEnvelope.envelope24, cachedEnvelope.envelope25, cachedEnvelope.envelope26, cachedEnvelope.envelope27)
        // Expiry is checked before refresh, so an expired row is always dropped and refetched
        // rather than refreshed.
        if (isEnvelopeExpired(cachedEnvelope)) {
            deleteCachedEnvelope(cachedEnvelope.id)
            return generateNewEnvelope(getNewEnvelope(sha1, sha256, md5, customId, identifier, legalRule, geolocation, applicationType, applicationId))
        }
        if (doesEnvelopeNeedRefresh(cachedEnvelope)) {
            // Reached only for a row created more than 24 hours ago that has not yet expired, and
            // only for the identifier types listed above; such a row is fetched again in full
            // rather than refreshed.
            if (doesEnvelopeNeedForceRefresh(cachedEnvelope) && identifier in validForceRefreshIdentifiers) {
                // If the fetch fails or there is no provider, the old envelope is returned and the
                // cache is left untouched.
                val envelopeWithPII = networkProvider?.getEnvelope(sha1, sha256, md5, customId, identifier, legalRule, geolocation, applicationType, applicationId, mapOf("src" to 9)) ?: return existingEnvelope
                deleteCachedEnvelope(cachedEnvelope.id)
                saveEnvelope(envelopeWithPII)
                return envelopeWithPII
            }
            // A successful refresh keeps the row's createdAt, so it does not postpone expiry.
            val envelope = networkProvider?.refreshEnvelope(existingEnvelope, legalRule, geolocation, applicationType, applicationId)
            if (envelope != null) {
                updateEnvelope(cachedEnvelope, envelope)
                return envelope
            }
            // Refresh failed, so a full fetch is tried; the old row is deleted only once a
            // replacement exists.
            val newEnvelope = getNewEnvelope(sha1, sha256, md5, customId, identifier, legalRule, geolocation, applicationType, applicationId)
            if (newEnvelope != null) {
                deleteCachedEnvelope(cachedEnvelope.id)
                saveEnvelope(newEnvelope)
                return newEnvelope
            }
            return existingEnvelope
        }
        logD(this, "Envelope is up to date: $cachedEnvelope")
        return existingEnvelope
    }

    suspend fun refreshEnvelope(envelope: Envelope, legalRule: LegalRule, geolocation: Geolocation, applicationType: Int, applicationId: String): Envelope? {
        val envelopeData = getCachedEnvelope()
        if (envelopeData == null) {
            val refreshedEnvelope = networkProvider?.refreshEnvelope(envelope, legalRule, geolocation, applicationType, applicationId) ?: return null
            saveEnvelope(refreshedEnvelope)
            return refreshedEnvelope
        }

        // When the caller's envelope matches the stored one, the stored row's own age decides what
        // happens, so no network call is made while it is still fresh.
        if (envelope.envelope == envelopeData.envelope19) {
            return updateEnvelopeBasedOnStatus(envelopeData, legalRule, geolocation, applicationType, applicationId)
        }
        // A different envelope is refreshed as given and replaces the cached row; if that fails,
        // the stored row is handled by its age instead.
        val refreshedEnvelope = networkProvider?.refreshEnvelope(envelope, legalRule, geolocation, applicationType, applicationId) ?: return updateEnvelopeBasedOnStatus(envelopeData, legalRule, geolocation, applicationType, applicationId)
        deleteCachedEnvelope(envelopeData.id)
        saveEnvelope(refreshedEnvelope)
        return refreshedEnvelope
    }

    suspend fun refreshEnvelopeForECST(legalRule: LegalRule, geolocation: Geolocation, applicationType: Int, applicationId: String): Envelope? {
        val envelopeData = getCachedEnvelope() ?: return null
        // A row with no stored envelope value cannot be refreshed, so null is returned.
        if (envelopeData.envelope19.isNullOrEmpty()) return null
        val refreshEnvelope = updateEnvelopeBasedOnStatus(envelopeData, legalRule, geolocation, applicationType, applicationId)
        if (refreshEnvelope != null) return refreshEnvelope
        // The row is read again because updateEnvelopeBasedOnStatus may have deleted it; after a
        // failed refresh it is still present and is returned as is.
        val updatedEnvelopeData = getCachedEnvelope() ?: return null
        return envelopeDataToEnvelope(updatedEnvelopeData)
    }

    private fun envelopeDataToEnvelope(envelopeData: EnvelopeData): Envelope {
        return Envelope(envelopeData.envelope19, envelopeData.envelope24, envelopeData.envelope25, envelopeData.envelope26, envelopeData.envelope27)
    }

    /**
     * Returns null both when the row has expired, after deleting it, and when a needed refresh
     * fails; only a fresh row or a successful refresh yields an envelope.
     */
    private suspend fun updateEnvelopeBasedOnStatus(
        envelope: EnvelopeData,
        legalRule: LegalRule,
        geolocation: Geolocation,
        applicationType: Int,
        applicationId: String
    ): Envelope? {
        return when {
            // run returns from the whole function, so the delete happens first and then null is
            // returned.
            isEnvelopeExpired(envelope) -> deleteCachedEnvelope(envelope.id).run { return null }
            doesEnvelopeNeedRefresh(envelope) -> {
                networkProvider?.refreshEnvelope(Envelope(envelope.envelope19, envelope.envelope24, envelope.envelope25, envelope.envelope26, envelope.envelope27), legalRule, geolocation, applicationType, applicationId)?.let {
                    updateEnvelope(envelope, it)
                    return it
                } ?: return null
            }
            else -> {
                logD(this, "Envelope is up to date: $envelope")
                return Envelope(
                    envelope.envelope19,
                    envelope.envelope24,
                    envelope.envelope25,
                    envelope.envelope26,
                    envelope.envelope27
                )
            }
        }
    }

    /**
     * Saves only non-null results, so a failed fetch leaves the database unchanged.
     */
    private suspend fun generateNewEnvelope(envelope: Envelope?): Envelope? {
        if (envelope == null) {
            return null
        }
        saveEnvelope(envelope)
        return envelope
    }

    suspend fun getCachedEnvelope(): EnvelopeData? {
        return databaseManager?.getEnvelope()
    }

    /**
     * A row without lastRefreshTime never counts as needing refresh. The comparison is strict:
     * with an interval of 3600000 ms, 3600000 ms elapsed gives false and 3600001 gives true.
     */
    private fun doesEnvelopeNeedRefresh(envelope: EnvelopeData): Boolean {
        val currentTime = Calendar.getInstance().timeInMillis
        val lastRefreshedAt = envelope.lastRefreshTime ?: return false
        val configuration = configurationProvider?.configuration
        val minimumRefreshTime = configuration?.envelope?.minimumRefreshTime
            ?: Constants.ENVELOPE_DEFAULT_REFRESH_INTERVAL
        return currentTime - lastRefreshedAt > minimumRefreshTime
    }

    private fun doesEnvelopeNeedForceRefresh(envelope: EnvelopeData): Boolean {
        val currentTime = Calendar.getInstance().timeInMillis
        // A row without createdAt is never force-refreshed.
        val createdAt = envelope.createdAt ?: return false
        // 24 hours
        return currentTime - createdAt > 86400000L
    }

    /**
     * A row without createdAt is never treated as expired, whatever the configured expiration
     * time.
     */
    private fun isEnvelopeExpired(envelope: EnvelopeData): Boolean {
        val defaultExpiryTtl = Constants.ENVELOPE_DEFAULT_TTL
        val configuration = configurationProvider?.configuration
        val refreshInterval = configuration?.envelope?.expirationTime ?: defaultExpiryTtl
        val createdAt = envelope.createdAt ?: return false
        val currentTime = Calendar.getInstance().timeInMillis
        return currentTime - createdAt > refreshInterval
    }

    private suspend fun getNewEnvelope(sha1: String,
                                       sha256: String,
                                       md5: String,
                                       customId: String,
                                       identifier: Int,
                                       legalRule: LegalRule,
                                       geolocation: Geolocation,
                                       applicationType: Int,
                                       applicationId: String
    ): Envelope? {
        return networkProvider?.getEnvelope(sha1, sha256, md5, customId, identifier, legalRule, geolocation, applicationType, applicationId)
    }

    /**
     * The first argument is passed as null, and lastRefreshTime and createdAt both get the same
     * timestamp, so a newly saved envelope starts its refresh and expiry clocks together.
     */
    private suspend fun saveEnvelope(envelope: Envelope) {
        val createdAt = Calendar.getInstance().timeInMillis
        databaseManager?.saveEnvelope(EnvelopeData(
            null,
            envelope.envelope,
            envelope.envelope24,
            envelope.envelope25,
            envelope.envelope26,
            envelope.envelope27,
            createdAt,
            createdAt)
        )
    }

    /**
     * Carries over userId and createdAt from the stored row and only moves lastRefreshTime to now,
     * so expiry and force refresh still count from the first save.
     */
    private suspend fun updateEnvelope(envelopeToUpdate: EnvelopeData, envelope: Envelope) {
        val updatedEnvelope = EnvelopeData(
            envelopeToUpdate.userId,
            envelope.envelope,
            envelope.envelope24,
            envelope.envelope25,
            envelope.envelope26,
            envelope.envelope27,
            Calendar.getInstance().timeInMillis,
            envelopeToUpdate.createdAt)
        // Copies the id so the database updates the existing row instead of adding a new one.
        updatedEnvelope.id = envelopeToUpdate.id
        databaseManager?.updateEnvelope(updatedEnvelope)
    }

    private suspend fun deleteCachedEnvelope(id: Long) {
        databaseManager?.deleteEnvelope(id)
    }

}
