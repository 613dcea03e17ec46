package com.meldelix.sdk.mobileads.radintegration;

import androidx.annotation.NonNull;

import com.applovin.mediation.adapters.prebid.utils.MaxMediationRewardedUtils;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.RadPrebidConfigData;

import org.prebid.mobile.api.mediation.MediationRewardedVideoAdUnit;

/**
 * RAD Prebid fetcher implementation for rewarded ads.
 * <p>
 * This class implements the {@link RadPrebidFetcher} interface to provide rewarded-specific
 * demand fetching logic using the MediationRewardedVideoAdUnit API.
 * <p>
 * This fetcher is used internally by {@link RadDemandPartner} to handle rewarded ad
 * demand fetching.
 *
 * @see RadPrebidFetcher
 * @see RadDemandPartner
 */
public class RewardedRadPrebidFetcher extends BaseRadPrebidFetcher {

    private static final String LOG_TAG = RewardedRadPrebidFetcher.class.getSimpleName();

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    @NonNull
    protected String getAdType() {
        return "Rewarded";
    }

    @Override
    protected void performFetchDemand(
            @NonNull DemandPartnerContext<?, ?> demandPartnerContext,
            @NonNull RadPrebidConfigData radPrebidConfigData,
            @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback) {

        // The mediated ad object must be a MaxRewardedAd, or the cast throws. RadDemandPartner
        // only routes Rewarded slots with the AppLovin mediator here.
        MaxMediationRewardedUtils rewardedUtils = new MaxMediationRewardedUtils((MaxRewardedAd) demandPartnerContext.getMediatedAdObject());
        // Unlike banner and interstitial, no size or format set is passed, only the context,
        // config id and mediation utils.
        MediationRewardedVideoAdUnit rewardedVideoAdUnit = new MediationRewardedVideoAdUnit(
                demandPartnerContext.getContext(),
                radPrebidConfigData.getConfigId(),
                rewardedUtils
        );

        // The result is delivered through the shared listener, which maps it onto the callback.
        rewardedVideoAdUnit.fetchDemand(createFetchCompleteListener(fetchDemandCallback));
    }
}
