/*
 * Maps a requested adapter type to the matching MoPub adapter. It takes the line item, delegate,
 * report service and targeting parameters from a shared map under fixed keys. MoPub location use
 * is switched off on every call.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import com.mopub.common.MoPub;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.CreativeAdapterFactory;
import com.meldelix.sdk.mobileads.CreativeAdapterType;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

public class MoPubCreativeAdapterFactory extends CreativeAdapterFactory {

    public static CreativeAdapter instantiate(CreativeAdapterType creativeAdapterType, Map<String, Object> adUtils) {
        // Disable use of location by MoPub SDK.
        MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
        CreativeAdapter creativeAdapter = null;

        // An absent key yields null and passes it on to the adapter; a value of the wrong type
        // throws ClassCastException here.
        LineItem ad = (LineItem) adUtils.get("CreativeAdapterFactoryAd");
        CreativeAdapterDelegate delegate = (CreativeAdapterDelegate) adUtils.get("CreativeAdapterFactoryDelegate");
        AdReportService reportService = (AdReportService) adUtils.get("CreativeAdapterFactoryReportService");
        AdTargetingParameters adImpressionDetails = (AdTargetingParameters) adUtils.get("CreativeAdapterFactoryAdImpressionDetails");
        // Only the banner, interstitial and rewarded types build an adapter; any other type
        // returns null. A null type throws NullPointerException at the switch.
        switch (creativeAdapterType) {
            case CreativeBannerAdapter:
                creativeAdapter = new MoPubBannerCreativeAdapter(ad, delegate, reportService, adImpressionDetails);
                break;
            case CreativeInterstitialAdapter:
                creativeAdapter = new MoPubInterstitialCreativeAdapter(ad, delegate, reportService, adImpressionDetails);
                break;
            case CreativeRewardedAdapter:
                creativeAdapter = new MoPubRewardedCreativeAdapter(ad, delegate, reportService, adImpressionDetails);
                break;
        }
        return creativeAdapter;
    }
}
