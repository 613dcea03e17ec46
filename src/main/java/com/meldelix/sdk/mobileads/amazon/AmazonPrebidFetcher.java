/*
 * Requests a pre-bid from Amazon Publisher Services for a single demand partner context and hands
 * the result to a PrebiddingController.FetchDemandCallback. performPrebidAdLoad checks its inputs,
 * records the ad unit and request IDs for reporting, and builds a DTBAdRequest through
 * initializeDTBAdRequest and getDtbAdRequest. Those pick the APS network from the global mediator
 * type and the ad size from the slot type. The load completes asynchronously in a DTBAdCallback.
 * The started, failed and succeeded stages are reported through MeldelixAdsManager.makeTrackCall
 * with the shared reporting fields, and a success goes to handlePrebidResponse to be shaped for
 * the mediator.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.prebid.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonPrebidFetcher {

    private static final String LOG_TAG = AmazonPrebidFetcher.class.getSimpleName();
    private static final String PREBID_DETAILS_AMAZON_NETWORK_NAME = PrebidConstants.BidderType.APS.getNetworkName();

    //Amazon Prebid Bid Failure Reasons
    private static final String FAILURE_REASON_INIT = "DTBAdRequest failed to initialize";

    //Track Call Constants
    private static final String ZCOUNTER = "ads_prebid";
    /**
     * Track call constants; the status string passed alongside them is started, failed, succeeded
     * or a missing-keywords marker.
     */
    private static final String ZKINGDOM = "load_ad";
    /**
     * Reporting hierarchy shared by the track calls: family is "amazon:<app ID>", set in
     * initializeDTBAdRequest. Genus is the ad unit ID and milestone the request ID, both set in
     * performPrebidAdLoad before the request is built.
     */
    private String mReportingFamily;
    private String mReportingGenus;
    private String mReportingMilestone;

    private final DemandPartnerContext<?, ?> mDemandPartnerContext;
    private AmazonPrebidConfigData mAmazonPrebidConfigData;

    /**
     * Either argument may be null; performPrebidAdLoad reports a failure for a null context, and
     * initializeDTBAdRequest returns null for null config data.
     */
    protected AmazonPrebidFetcher(DemandPartnerContext<?, ?> demandPartnerContext, AmazonPrebidConfigData amazonPrebidConfigData) {
        mDemandPartnerContext = demandPartnerContext;
        mAmazonPrebidConfigData = amazonPrebidConfigData;
    }

    public void performPrebidAdLoad(final PrebiddingController.FetchDemandCallback callback) {
        // With no callback there is nowhere to report, so the load is abandoned after logging,
        // without a track call.
        if (callback == null) {
            AdLog.d(LOG_TAG, "Failed to perform APS ad load: callback is null");
            return;
        }

        if (mDemandPartnerContext == null) {
            String errorMessage = "Failed to perform APS ad load: at least one of the required configuration objects is null";
            AdLog.d(LOG_TAG, errorMessage);
            callback.onFailure(new PrebidResult.PrebidderError(errorMessage));
            return;
        }

        // Set before initializeDTBAdRequest so that its started track call carries both IDs.
        mReportingGenus = mDemandPartnerContext.getAdUnitId();
        mReportingMilestone = mDemandPartnerContext.getRequestId();

        DTBAdRequest adRequest = initializeDTBAdRequest();

        if (adRequest == null) {
            AdLog.d(LOG_TAG, "Amazon Prebid: DTBAdRequest failed to initialize");
            // mReportingFamily is still null here when the config data was null, because it is
            // only assigned after that check.
            MeldelixAdsManager.makeTrackCall(
                    ZCOUNTER,
                    ZKINGDOM,
                    "failed",
                    "amazon: request failed to initialize",
                    mReportingFamily,
                    mReportingGenus,
                    null,
                    mReportingMilestone);
            callback.onFailure(new PrebidResult.PrebidderError(FAILURE_REASON_INIT));
            return;
        }

        // loadAd returns at once, and the outcome arrives later through the callbacks below.
        adRequest.loadAd(
                new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        AdLog.d(LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());

                        // The error code's enum name goes into the track call, while only the
                        // message is logged.
                        MeldelixAdsManager.makeTrackCall(
                            ZCOUNTER,
                            ZKINGDOM,
                            "failed",
                            "amazon: failure with message: " + adError.getCode().name(),
                            mReportingFamily,
                            mReportingGenus,
                            null,
                            mReportingMilestone);

                        // Local setup failures use PrebidderError, while SDK errors are wrapped in
                        // PrebidDemandPartnerError carrying the AdError.
                        callback.onFailure(new PrebidResult.PrebidDemandPartnerError(adError));
                    }

                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        String bidId = dtbAdResponse.getBidId();
                        // For example, bid ID "b1" gives "amazon:b1". It is used as the class of
                        // the success track call and of any later missing-keywords call.
                        String zclass = "amazon" + ":" + bidId;
                        AdLog.d(LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + bidId);
                        // Track prebid fetch success
                        MeldelixAdsManager.makeTrackCall(
                                ZCOUNTER,
                                ZKINGDOM,
                                "succeeded",
                                zclass,
                                mReportingFamily,
                                mReportingGenus,
                                null,
                                mReportingMilestone);

                        handlePrebidResponse(dtbAdResponse, zclass, callback);
                    }
                });
    }

   private DTBAdRequest initializeDTBAdRequest() {
       if (mAmazonPrebidConfigData == null) {
           AdLog.d(LOG_TAG, "Failed to create APS request: AmazonPrebidConfigData is null");
           return null;
       }

        // Generate reporting hierarchy
        mReportingFamily = "amazon" + ":" + mAmazonPrebidConfigData.getAmazonAppId();

        AdLog.d(LOG_TAG, "Requesting a bid from Amazon for " + mAmazonPrebidConfigData.getAdPlacementName());

        // A null return here means the mediator type has no APS network mapping, and no started
        // track call is made in that case.
        DTBAdRequest newAdRequest = getDtbAdRequest(mAmazonPrebidConfigData);

        if (newAdRequest == null) {
            AdLog.d(LOG_TAG, "Failed to create APS request: DTBAdRequest is null");
            return null;
        }
        // Track prebid fetch begin
        MeldelixAdsManager.makeTrackCall(
                ZCOUNTER,
                ZKINGDOM,
                "started",
                null,
                mReportingFamily,
                mReportingGenus,
                null,
                mReportingMilestone);

        return newAdRequest;
    }

    /**
     * The network info follows the global mediator context in MeldelixAdsManager, not the mediator
     * type in mDemandPartnerContext.
     */
    private DTBAdRequest getDtbAdRequest(AmazonPrebidConfigData amazonPrebidConfigData) {
        DTBAdNetworkInfo adNetworkInfo = null;
        // Only APPLOVIN, ADMOB and GAM map to an APS network; any other mediator type leaves
        // adNetworkInfo null, and no request is built.
        switch (MeldelixAdsManager.getMediatorContext().getMediatorType()) {
            case APPLOVIN:
                adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
                break;
            case ADMOB:
                adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.ADMOB);
                break;
            case GAM:
                adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER);
                break;
        }

        if (adNetworkInfo == null) {
            AdLog.d(LOG_TAG, "Failed to create DTBAdNetworkInfo");
            return null;
        }

        DTBAdRequest adRequest = new DTBAdRequest(adNetworkInfo);
        DTBAdSize adSize;
        // The size comes from the config data. Banners use width, height and slot UUID,
        // interstitials the UUID alone, and rewarded a DTBVideo with width and height. Other slot
        // types return the request without sizes.
        switch (mDemandPartnerContext.getAdSlotType()) {
            case Banner:
                adSize = new DTBAdSize(
                    amazonPrebidConfigData.getWidth(),
                    amazonPrebidConfigData.getHeight(),
                    amazonPrebidConfigData.getAmazonUuId());
                adRequest.setSizes(adSize);
                break;
            case Interstitial:
                adSize = new DTBAdSize.DTBInterstitialAdSize(
                    amazonPrebidConfigData.getAmazonUuId());
                adRequest.setSizes(adSize);
                break;
            case Rewarded:
                adSize = new DTBAdSize.DTBVideo(
                    amazonPrebidConfigData.getWidth(),
                    amazonPrebidConfigData.getHeight(),
                    amazonPrebidConfigData.getAmazonUuId());
                adRequest.setSizes(adSize);
                break;
        }
        return adRequest;
    }

    private void handlePrebidResponse(DTBAdResponse dtbAdResponse, String zclass, PrebiddingController.FetchDemandCallback callback) {
        // Only GAM gets the bid as a flat keyword map; every other mediator receives the raw
        // DTBAdResponse.
        if (mDemandPartnerContext.getMediatorType() == MediatorType.GAM) {
            Map<String, List<String>> keywordMap = dtbAdResponse.getDefaultDisplayAdsRequestCustomParams();

            // An empty keyword map is tracked with a missing-keywords status, and handling stops
            // here.
            if (keywordMap.isEmpty()) {
                MeldelixAdsManager.makeTrackCall(
                    ZCOUNTER,
                    ZKINGDOM,
                    "amazon: missing keywords",
                    zclass,
                    mReportingFamily,
                    mReportingGenus,
                    null,
                    mReportingMilestone);
                return;
            }

            Map<String, Object> serializedPayload = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : keywordMap.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }

                // Each list of values is joined with commas, so key k with ["a", "b"] becomes
                // "a,b"; entries with a null key or value are skipped.
                serializedPayload.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
            }
            callback.onSuccess(serializedPayload);
            return;
        }

        callback.onSuccess(dtbAdResponse);
    }
}
