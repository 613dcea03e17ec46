/*
 * Ties one ad unit's prebid request to a slot UUID for each registered demand partner and to a
 * bidding manager that fetches demand. Contexts can be chained. A context built from a previous
 * one shares its PrebidBidCache and copies the previous manager's results and errors into that
 * cache for bidders in single request mode. It then seeds its own manager with the entries that
 * match its own slot UUIDs, so those bidders can reuse a bid. The registry's partner list is read
 * on each call, so before registration completes every lookup sees no partners.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrebidContext {
    private static final String LOG_TAG = "PrebidContext";
    private final Map<PrebidConstants.BidderType, String> mSlotUuidByBidderType;
    private final PrebidBidCache mPrebidBidCache;
    private final PrebiddingManager mBiddingManager;

    // When a previous context is given, its bid cache is shared and its single-request-mode bids are reused
    public PrebidContext(PrebidContext context, String adUnit) {
        // Filled first because getCachedBidResult reads this map.
        mSlotUuidByBidderType = extractSlotUuids(adUnit);
        if (context == null) {
            mPrebidBidCache = new PrebidBidCache();
            mBiddingManager = new PrebiddingManager();
        } else {
            mPrebidBidCache = context.mPrebidBidCache;
            // Must run after mPrebidBidCache is assigned, since it both fills and reads the shared
            // cache.
            PrebidResult prebidResult = getCachedBidResult(context);
            mBiddingManager = new PrebiddingManager(prebidResult);
        }
    }

    public String getSlotUuid(PrebidConstants.BidderType bidderType) {
        return mSlotUuidByBidderType.get(bidderType);
    }

    public void fetchDemandWithController(PrebiddingController controller, PrebidCompletion handler) {
        List<PrebiddingDemandPartner> partners = PrebidRegistry.getInstance().getAllRegisteredDemandPartners();

        // Asks every registered partner, not only those with a slot UUID for this ad unit, and
        // passes the handler's onComplete as the completion callback.
        mBiddingManager.fetchDemandForPartners(partners, controller, handler::onComplete);
    }

    private Map<PrebidConstants.BidderType, String> extractSlotUuids(String adUnit) {
        List<PrebiddingDemandPartner> partners = PrebidRegistry.getInstance().getAllRegisteredDemandPartners();

        Map<PrebidConstants.BidderType, String> slotUuidsByBidders = new HashMap<>();
        for (PrebiddingDemandPartner partner : partners) {
            PrebidConstants.BidderType bidderType = partner.getBidderType();
            PrebidderConfiguration bidderConfiguration = PrebidConfiguration.getInstance().getBidderConfiguration(bidderType);
            // An ad unit with no entry gives a null slot UUID, so every registered partner still
            // gets a key in the map.
            PrebidConfigData configData = bidderConfiguration.getConfigData().get(adUnit);
            slotUuidsByBidders.put(bidderType, configData != null ? configData.getSlotUuid() : null);
        }
        return slotUuidsByBidders;
    }

    private PrebidResult getCachedBidResult(PrebidContext context) {
        List<PrebiddingDemandPartner> partners = PrebidRegistry.getInstance().getAllRegisteredDemandPartners();
        PrebidResult prebidResult = new PrebidResult();
        for (PrebiddingDemandPartner partner : partners) {
            PrebidConstants.BidderType bidderType = partner.getBidderType();
            PrebidderConfiguration bidderConfiguration = PrebidConfiguration.getInstance().getBidderConfiguration(bidderType);
            // Only bidders in single request mode reuse earlier outcomes; the others start with
            // nothing in the seeded PrebidResult.
            if (bidderConfiguration != null && bidderConfiguration.isSingleRequestMode()) {
                String slotUuid = mSlotUuidByBidderType.get(bidderType);
                // Caches the previous context's outcome under the previous slot UUID, then reads
                // it back under this context's slot UUID, so a bid is reused only when both
                // contexts map the bidder to the same slot. For example, a bid cached for slot s1
                // is not found by a context whose slot is s2, but it stays cached for a later
                // context that uses s1.
                populateBidCache(context, bidderType);
                Object cachedResult = mPrebidBidCache.getResult(bidderType, slotUuid);
                PrebidResult.PrebidError cachedError = mPrebidBidCache.getError(bidderType, slotUuid);
                populateBidResult(prebidResult, bidderType, cachedResult, cachedError);
            }
        }
        return prebidResult;
    }

    private void populateBidCache(PrebidContext context, PrebidConstants.BidderType bidderType) {
        String slotUuid = context.getSlotUuid(bidderType);
        PrebidResult currentBidResult = context.getBiddingManager().getBidResult();
        Object prebidResult = currentBidResult.getResultForBidder(bidderType);
        PrebidResult.PrebidError prebidError = currentBidResult.getErrorForBidder(bidderType);
        // A result takes precedence, so an error is cached only when the previous context holds no
        // result for the bidder.
        if (prebidResult != null) {
            mPrebidBidCache.addResult(bidderType, slotUuid, prebidResult);
        } else if (prebidError != null) {
            mPrebidBidCache.addError(bidderType, slotUuid, prebidError);
        }
    }

    private void populateBidResult(PrebidResult prebidResult,
                                   PrebidConstants.BidderType bidderType,
                                   Object cachedResult,
                                   PrebidResult.PrebidError cachedError) {
        if (cachedResult != null) {
            AdLog.d(LOG_TAG, String.format("%s (singleRequestMode) will use an existing prebid result", bidderType.toString()));
            prebidResult.addResultForBidder(bidderType, cachedResult);
        } else if (cachedError != null) {
            AdLog.d(LOG_TAG, String.format("%s (singleRequestMode) will use an existing prebid error", bidderType.toString()));
            prebidResult.addErrorForBidder(bidderType, cachedError);
        }
    }

    PrebiddingManager getBiddingManager() { return mBiddingManager; }

    public interface PrebidCompletion {
        void onComplete(PrebidResult result, PrebidResult.PrebidderError error);
    }
}
