package com.meldelix.sdk.mobileads.radintegration;

import androidx.annotation.NonNull;

import com.applovin.mediation.adapters.prebid.utils.MaxMediationInterstitialUtils;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.RadPrebidConfigData;

import java.util.EnumSet;

import org.prebid.mobile.api.data.AdUnitFormat;
import org.prebid.mobile.api.mediation.MediationInterstitialAdUnit;

/**
 * RAD Prebid fetcher implementation for interstitial ads.
 * <p>
 * This class implements the {@link RadPrebidFetcher} interface to provide interstitial-specific
 * demand fetching logic using the MediationInterstitialAdUnit API.
 * <p>
 * This fetcher is used internally by {@link RadDemandPartner} to handle interstitial ad
 * demand fetching.
 *
 * @see RadPrebidFetcher
 * @see RadDemandPartner
 */
public class InterstitialRadPrebidFetcher extends BaseRadPrebidFetcher {

    private static final String LOG_TAG = InterstitialRadPrebidFetcher.class.getSimpleName();

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    @NonNull
    protected String getAdType() {
        return "Interstitial";
    }

    @Override
    protected void performFetchDemand(
            @NonNull DemandPartnerContext<?, ?> demandPartnerContext,
            @NonNull RadPrebidConfigData radPrebidConfigData,
            @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback) {

        // The mediated ad object must be a MaxInterstitialAd, or the cast throws. RadDemandPartner
        // only routes Interstitial slots with the AppLovin mediator here.
        MaxMediationInterstitialUtils interstitialUtils = new MaxMediationInterstitialUtils((MaxInterstitialAd) demandPartnerContext.getMediatedAdObject());
        // Both banner and video formats are allowed for the interstitial request.
        MediationInterstitialAdUnit interstitialAdUnit = new MediationInterstitialAdUnit(
                demandPartnerContext.getContext(),
                radPrebidConfigData.getConfigId(),
                EnumSet.of(AdUnitFormat.BANNER, AdUnitFormat.VIDEO),
                interstitialUtils
        );

        // The result is delivered through the shared listener, which maps it onto the callback.
        interstitialAdUnit.fetchDemand(createFetchCompleteListener(fetchDemandCallback));
    }
}
