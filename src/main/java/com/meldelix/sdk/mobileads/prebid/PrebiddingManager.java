package com.meldelix.sdk.mobileads.prebid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Coordinates demand fetching from prebidding.
 *  It fetches demand from multiple demand partners and reports errors and results. */
public class PrebiddingManager {
    private static final String LOG_TAG = PrebiddingManager.class.getSimpleName();

    // The maximum time to wait for all demand partners to respond.
    private static final long TIMEOUT_MS = 5000L;

    /**
     * Callback interface for completion of bidding manager operations.
     */
    public interface BiddingManagerCompletion {
        /**
         * Called when bidding manager completes.
         * @param bidResult the result of the bidding manager
         * @param error the error if demand fetching failed, may be null
         */
        void onComplete(@NonNull PrebidResult bidResult, @Nullable PrebidResult.PrebidderError error);
    }

    /**
     * Both the fetch tasks and the waiting task run on these three threads. The waiting task is
     * submitted after all the fetch tasks for a call, and it holds one thread for up to
     * TIMEOUT_MS.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    /**
     * Set by the waiting task once the latch wait ends. While it is true, partner callbacks return
     * early, so they add nothing to mBidResult and send no reports.
     */
    private final AtomicBoolean mDemandFetchTimedOut = new AtomicBoolean();

    @NonNull
    private final PrebidResult mBidResult;

    /**
     * Creates a new PrebiddingManager instance.
     * @param prebidResult optional existing PrebidResult to merge results into. If null, a new one will be created.
     */
    public PrebiddingManager(@Nullable PrebidResult prebidResult) {
        // A passed-in result is shared rather than replaced. Bidders that already have an entry in
        // it are skipped by fetchDemandForPartners.
        mBidResult = prebidResult != null ? prebidResult : new PrebidResult();
    }

    /**
     * Creates a new PrebiddingManager instance with a new empty PrebidResult.
     */
    public PrebiddingManager() {
        this(null);
    }

    /**
     * Fetches demand from the provided list of prebidding demand partners using the given context and controller.
     * Reports both results and errors, and calls the completion callback when done or on timeout.
     *
     * @param demandPartners list of demand partners to fetch from
     * @param controller the prebidding controller managing the demand fetch
     * @param completion callback to invoke when fetching is complete
     */
    public void fetchDemandForPartners(
            @Nullable List<PrebiddingDemandPartner> demandPartners,
            @Nullable PrebiddingController controller,
            @NonNull BiddingManagerCompletion completion) {

        // A missing controller is reported with a fresh empty result, and mBidResult is left
        // untouched.
        if (controller == null) {
            completion.onComplete(
                    new PrebidResult(),
                    new PrebidResult.PrebidderError("BiddingController is null")
            );
            return;
        }

        // An empty or null list counts as success with no error. The caller gets a fresh result,
        // not mBidResult.
        if (demandPartners == null || demandPartners.isEmpty()) {
            AdLog.d(LOG_TAG, "No demand partners provided to fetchDemandForPartners.");
            completion.onComplete(new PrebidResult(), null);
            return;
        }

        List<PrebiddingDemandPartner> validPartners = new ArrayList<>();
        for (PrebiddingDemandPartner partner : demandPartners) {
            if (partner != null) {
                validPartners.add(partner);
            }
        }

        if (validPartners.isEmpty()) {
            AdLog.d(LOG_TAG, "All demand partners provided were null.");
            completion.onComplete(new PrebidResult(), null);
            return;
        }

        // The count covers every non-null partner, including ones skipped below. For example, with
        // 3 partners where 1 already has an entry, one countdown happens at once and the other two
        // come from callbacks.
        final CountDownLatch latch = new CountDownLatch(validPartners.size());
        // A new call clears the flag, so an earlier call's timeout does not drop this call's callbacks.
        mDemandFetchTimedOut.set(false);
        final DemandPartnerContext<?, ?> demandPartnerContext = controller.getDemandPartnerContext();

        for (final PrebiddingDemandPartner partner : validPartners) {
            // Skip if partner already has result or error in BidResult
            // Single mode is requested before, we should skip it to avoid duplicate requests
            if (mBidResult.getResultForBidder(partner.getBidderType()) != null ||
                    mBidResult.getErrorForBidder(partner.getBidderType()) != null) {
                AdLog.d(LOG_TAG, String.format("%s (singleRequestMode) already has a result or error entry, skipping demand fetch",
                        partner.getBidderType().toString()));
                // A skipped partner gets no callback, so it must count down here or the wait would
                // always run to the timeout.
                latch.countDown();
                continue;
            }

            mExecutor.submit(new Runnable() {
                public void run() {

                    // only applovin users can include ad unit ids
                    String adUnitId = demandPartnerContext.getMediatorType().isAppLovin() ? demandPartnerContext.getAdUnitId() : "";

                    demandPartnerContext.getReportService().reportPrebidRequest(demandPartnerContext.getAdSlotName(), demandPartnerContext.getImpressionId(), demandPartnerContext.getLineItemId(), adUnitId, partner.getBidderType().getNetworkName());
                    controller.fetchDemandForPartner(partner, new PrebiddingController.FetchDemandCallback() {
                        @Override
                        public void onSuccess(@Nullable Object bidResult) {
                            // A callback arriving after the timeout is dropped without counting
                            // down, because nothing is waiting on the latch any more.
                            if (mDemandFetchTimedOut.get()) {
                                return;
                            }
                            // A null bid is recorded as an error, so hasErrors() reports it after
                            // an on-time finish.
                            if (bidResult != null) {
                                demandPartnerContext.getReportService().reportPrebidResponseSuccess(demandPartnerContext.getAdSlotName(), demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName());
                                mBidResult.addResultForBidder(partner.getBidderType(), bidResult);
                            } else {
                                PrebidResult.PrebidderError error = new PrebidResult.PrebidderError("Empty bid result");
                                demandPartnerContext.getReportService().reportPrebidResponseFailure(demandPartnerContext.getAdSlotName(), demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName(), error.getErrorMessage());
                                mBidResult.addErrorForBidder(partner.getBidderType(), error);
                            }
                            latch.countDown();
                        }

                        @Override
                        public void onFailure(@Nullable PrebidResult.PrebidError error) {
                            if (mDemandFetchTimedOut.get()) {
                                return;
                            }
                            // A null error counts down but records nothing. The partner then has
                            // neither a result nor an error entry.
                            if (error != null) {
                                demandPartnerContext.getReportService().reportPrebidResponseFailure(demandPartnerContext.getAdSlotName(), demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName(), error.getErrorMessage());
                                mBidResult.addErrorForBidder(partner.getBidderType(), error);
                            }
                            // Each callback must count down exactly once. A missing countdown
                            // makes the wait run the full TIMEOUT_MS.
                            latch.countDown();
                        }
                    });
                }
            });
        }

        // The wait runs on the executor so the caller is not blocked. processResult and the
        // completion therefore run on a pool thread.
        mExecutor.submit(() -> {
            PrebidResult.PrebidderError result = null;
            try {
                // Wait until all demand fetches are done or the timeout is reached
                mDemandFetchTimedOut.set(!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
                if (mDemandFetchTimedOut.get()) {
                    // Some or all fetches timed out; report for those partners with no result and no error
                    for (PrebiddingDemandPartner partner : validPartners) {
                        // Partners skipped at the start already have an entry, so they are never
                        // reported as timeouts here.
                        if (mBidResult.getErrorForBidder(partner.getBidderType()) == null &&
                                mBidResult.getResultForBidder(partner.getBidderType()) == null) {
                            demandPartnerContext.getReportService().reportPrebidResponseFailure(demandPartnerContext.getAdSlotName(), demandPartnerContext.getImpressionId(), partner.getBidderType().getNetworkName(), "Timeout");
                        }
                    }
                    // Results that did arrive in time are still passed to the completion along
                    // with this error.
                    result = new PrebidResult.PrebidderError("Timeout occurred while waiting for demand partners");
                } else {
                    // All fetches completed in time; check for any errors
                    result = mBidResult.hasErrors() ? new PrebidResult.PrebidderError("At least one demand partner returned an error") : null;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
                result = new PrebidResult.PrebidderError("Thread was interrupted during demand fetching");
                AdLog.d(LOG_TAG, "Thread was interrupted while waiting: " + e.getMessage());
            }

            // This runs before the completion on every path, including timeout and interrupt.
            controller.processResult(mBidResult);

            completion.onComplete(
                    mBidResult,
                    result
            );
        });
    }

    /**
     * Shuts down the executor used for demand fetching and releases resources.
     * Call this method when bidding manager is no longer needed.
     */
    public void shutdown() {
        // Tasks already queued still run. Later submissions are rejected by the executor, so this
        // manager cannot fetch again.
        mExecutor.shutdown();
    }

    /**
     * Gets the result object containing all bidder responses and errors.
     * @return the prebid result containing bids and errors
     */
    @VisibleForTesting
    PrebidResult getBidResult() {
        return mBidResult;
    }
}
