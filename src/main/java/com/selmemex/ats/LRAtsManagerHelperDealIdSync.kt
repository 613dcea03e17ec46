/*
 * Copies the user's non-empty bloom-filter dealIDs into the caller's list and then launches a sync
 * of those same filters.
 */
package com.selmemex.ats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Add dealIDs from bloom filter data
 */
internal suspend fun CoroutineScope.addBloomFilterDealIds(
    emailHash: String,
    dealIDs: MutableList<String>
): Job {
    val bloomFilters = LRAtsManagerHelper.bloomFilterProvider
        ?.getBloomFilterDataForUser(emailHash)
        ?.filter { it.dealId.isNotEmpty() }

    bloomFilters?.let {
        dealIDs.addAll(bloomFilters.map { it.dealId })
    }

    // The list is filled before this launch, and the Job is returned without being awaited.
    return launch {
        syncDealIds(emailHash, bloomFilters)
    }
}
