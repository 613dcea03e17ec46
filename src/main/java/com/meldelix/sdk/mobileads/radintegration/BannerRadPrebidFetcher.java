package com.meldelix.sdk.mobileads.radintegration;

import androidx.annotation.NonNull;

import com.applovin.mediation.adapters.prebid.utils.MaxMediationBannerUtils;
import com.applovin.mediation.ads.MaxAdView;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.RadPrebidConfigData;

import org.prebid.mobile.AdSize;
import org.prebid.mobile.api.mediation.MediationBannerAdUnit;

/**
 * RAD Prebid fetcher implementation for banner ads.
 * <p>
 * This class implements the {@link RadPrebidFetcher} interface to provide banner-specific
 * demand fetching logic using the MediationBannerAdUnit API.
 * <p>
 * This fetcher is used internally by {@link RadDemandPartner} to handle banner ad
 * demand fetching.
 *
 * @see RadPrebidFetcher
 * @see RadDemandPartner
 */
public class BannerRadPrebidFetcher extends BaseRadPrebidFetcher {

    private static final String LOG_TAG = BannerRadPrebidFetcher.class.getSimpleName();

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    @NonNull
    protected String getAdType() {
        return "Banner";
    }


    @Override
    protected void performFetchDemand(
            @NonNull DemandPartnerContext<?, ?> demandPartnerContext,
            @NonNull RadPrebidConfigData radPrebidConfigData,
            @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback) {

        // The mediated ad object must be a MaxAdView, or the cast throws. RadDemandPartner only
        // routes Banner slots with the AppLovin mediator here.
        MaxMediationBannerUtils banner = new MaxMediationBannerUtils((MaxAdView) demandPartnerContext.getMediatedAdObject());
        // The requested ad size comes from the configured width and height.
        MediationBannerAdUnit adUnit = new MediationBannerAdUnit(
                demandPartnerContext.getContext(),
                radPrebidConfigData.getConfigId(),
                new AdSize(radPrebidConfigData.getWidth(), radPrebidConfigData.getHeight()),
                banner
        );

        // The result is delivered through the shared listener, which maps it onto the callback.
        adUnit.fetchDemand(createFetchCompleteListener(fetchDemandCallback));
    }
}
