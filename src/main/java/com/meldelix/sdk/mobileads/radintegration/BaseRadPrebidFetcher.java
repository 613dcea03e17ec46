package com.meldelix.sdk.mobileads.radintegration;

import androidx.annotation.NonNull;

import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.RadPrebidConfigData;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.prebid.mobile.api.data.FetchDemandResult;
import org.prebid.mobile.api.mediation.listeners.OnFetchCompleteListener;

/**
 * Abstract base class for RAD Prebid fetcher implementations.
 * <p>
 * This class implements the {@link RadPrebidFetcher} interface and provides the common
 * flow for all ad type fetchers.
 * <p>
 * Subclasses implement ad-type-specific logic while inheriting the common completion
 * listener creation and logging infrastructure.
 *
 * @see RadPrebidFetcher
 * @see InterstitialRadPrebidFetcher
 * @see RewardedRadPrebidFetcher
 * @see BannerRadPrebidFetcher
 */
public abstract class BaseRadPrebidFetcher implements RadPrebidFetcher {

    /**
     * Returns the logging tag for this fetcher implementation.
     *
     * @return the log tag to use for logging operations
     */
    @NonNull
    protected abstract String getLogTag();

    /**
     * Returns the ad type name for logging purposes.
     *
     * @return the human-readable ad type name (e.g., "Interstitial", "Rewarded", "Banner")
     */
    @NonNull
    protected abstract String getAdType();

    /**
     * Performs the actual fetch demand operation for the specific ad type.
     * Subclasses implement this method to create the appropriate MediationAdUnit
     * and call fetchDemand with the provided completion listener.
     *
     * @param demandPartnerContext The context containing ad slot information
     * @param radPrebidConfigData The RAD Prebid configuration data
     * @param fetchDemandCallback The callback to notify of fetch results
     */
    protected abstract void performFetchDemand(
            @NonNull DemandPartnerContext<?, ?> demandPartnerContext,
            @NonNull RadPrebidConfigData radPrebidConfigData,
            @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback);

    /**
     * This is final so every fetch logs its start before the ad-type-specific work. Subclasses
     * customise only performFetchDemand.
     */
    @Override
    public final void fetchDemand(
            @NonNull DemandPartnerContext<?, ?> demandPartnerContext,
            @NonNull RadPrebidConfigData radPrebidConfigData,
            @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback) {

        logFetchStart(radPrebidConfigData.getConfigId());
        performFetchDemand(demandPartnerContext, radPrebidConfigData, fetchDemandCallback);
    }

    /**
     * Creates a completion listener that handles the fetch result and forwards it
     * to the provided callback.
     *
     * @param fetchDemandCallback The callback to notify of success or failure
     * @return the completion listener to pass to the MediationAdUnit
     */
    @NonNull
    protected OnFetchCompleteListener createFetchCompleteListener(
            @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback) {
        // A new listener is created per fetch and bound to that fetch's callback.
        return new OnFetchCompleteListener() {
            @Override
            public void onComplete(FetchDemandResult fetchDemandResult, String responseId) {
                AdLog.d(getLogTag(), getAdType() + " demand fetch completed with result: " + fetchDemandResult + ", responseId: " + responseId);
                // Only SUCCESS counts as success. Every other result becomes a failure wrapping
                // the result value.
                if (fetchDemandResult == FetchDemandResult.SUCCESS) {
                    // The response id string is passed on as the bid result. If it is null,
                    // PrebiddingManager records an "Empty bid result" error.
                    fetchDemandCallback.onSuccess(responseId);
                } else {
                    fetchDemandCallback.onFailure(new PrebidResult.PrebidDemandPartnerError(fetchDemandResult));
                }
            }
        };
    }

    /**
     * Logs the start of a fetch operation.
     *
     * @param configId the RAD Prebid configuration ID being used
     */
    protected void logFetchStart(@NonNull String configId) {
        // The ad type is lowercased for the message, for example "Banner" becomes "banner".
        AdLog.d(getLogTag(), "Starting " + getAdType().toLowerCase() + " demand fetch for configId: " + configId);
    }
}
