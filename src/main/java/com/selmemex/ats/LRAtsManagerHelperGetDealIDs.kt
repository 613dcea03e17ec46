/*
 * Builds and dispatches the dealID result for one hashed email. Cached dealIDs come first, and
 * bloom-filter dealIDs are added only when the cache is empty. Network availability decides
 * whether leftover filters are pruned, how a needed refresh is triggered, and which flag
 * getDealIDStatus receives.
 */
package com.selmemex.ats

import com.selmemex.ats.callbacks.LRDealIDCallback
import com.selmemex.ats.model.DealIDResult
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.LRDealIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.util.logD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.getDealIDs(
    id: LRDealIdentifier,
    callback: LRDealIDCallback
) {
    // A null sha256 falls back to an empty string, which is then used as the key everywhere below.
    val hashedEmail = id.sha256 ?: ""

    try {
        // The callback is used only in this check, and an early return dispatches nothing here.
        if (LRAtsManagerHelper.isDealIDAlreadyRequestedForIdentifier(hashedEmail, callback)) return

        val dealIDs = mutableListOf<String>().apply {
            LRAtsManagerHelper.dealIDProvider?.getCachedDealIDsForUser(hashedEmail)?.let {
                addAll(it)
            }
        }

        // Take care of expired bloom filters first
        LRAtsManagerHelper.bloomFilterProvider?.removeExpiredBloomFilters()

        // If no cached dealIDs is found, check for valid available bloom filters.
        if (dealIDs.isEmpty()) {
            try {
                // withContext waits for its children, so the sync launched inside
                // addBloomFilterDealIds finishes before execution continues.
                withContext(Dispatchers.IO) {
                    addBloomFilterDealIds(hashedEmail, dealIDs)
                }
            } catch (ex: Exception) {
                LRAtsManagerHelper.dispatchGenerateDealIDResult(
                    null,
                    LRError("Error occurred while getting the dealID list: ${ex.message}"),
                    hashedEmail
                )
            }
        }

        var dealIdStatus: DealIDStatus? = null

        // If network is up and running, take the opportunity to free up any leftover non-existing bloom filters.
        if (LRAtsManagerHelper.networkHandler?.hasInternet() == true) {
            LRAtsManagerHelper.bloomFilterProvider?.removeNonExistingBloomFilters()

            if (LRAtsManagerHelper.needToRefreshBloomFilters()) {
                if (LRAtsManagerHelper.configurationProvider?.configuration?.syncConfiguration?.isAutomaticSyncEnabled == true) {
                    // This is a child launch, so the result below is dispatched without waiting
                    // for the sync.
                    launch {
                        performAutomaticSync()
                    }
                } else {
                    LRAtsManagerHelper.dispatchEvent(LREvent.SHOULD_SYNCHRONIZE)
                }
            }

            dealIdStatus = LRAtsManagerHelper.bloomFilterProvider?.getDealIDStatus(false)
        } else {
            dealIdStatus = LRAtsManagerHelper.bloomFilterProvider?.getDealIDStatus(true)
        }

        // The dispatch below reads the status back from this shared field.
        LRAtsManagerHelper.dealIDStatus = dealIdStatus
        LRAtsManagerHelper.dispatchGenerateDealIDResult(
            DealIDResult(dealIDs, LRAtsManagerHelper.dealIDStatus),
            null,
            hashedEmail
        )
    } catch (ex: CancellationException) {
        // Cancellation dispatches an error with a null key, and other exceptions propagate to the
        // caller.
        logD("Generating dealIDs has been canceled.")
        LRAtsManagerHelper.dispatchGenerateDealIDResult(null, LRError("Generating dealIDs has been canceled."), null)
    }
}
