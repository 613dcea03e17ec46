/*
 * Base for the Amazon prebid fetchers: it holds the slot type, ad unit id and tracking values, and
 * builds a DTBAdRequest from the Amazon config that MeldelixAdsManager has registered for the ad
 * unit. initializeDTBAdRequest sizes the request by slot type and reports "not_started" or
 * "started" through makeTrackCall, using the ZCOUNTER and ZKINGDOM constants. Subclasses call it
 * before loading an ad and read ZFAMILY afterwards, so they must call it first.
 */
package com.meldelix.sdk.mobileads.amazon;

import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;

public abstract class MeldelixBaseAmazonPrebidFetcher {

    protected LineItem.AdSlotType adSlotType;
    protected String adUnitId;
    /**
     * ZGENUS is set to the same value as adUnitId. ZFAMILY stays null until initializeDTBAdRequest
     * finds a config entry.
     */
    protected String ZGENUS;
    protected String ZFAMILY;
    protected String ZMILESTONE;

    protected static final String ZCOUNTER = "ads_prebid";
    protected static final String ZKINGDOM = "load_ad";


    protected MeldelixBaseAmazonPrebidFetcher(LineItem.AdSlotType adSlotType,
                                           String adUnitId,
                                           String trackingExtra) {
        this.ZGENUS = adUnitId;
        this.adUnitId = adUnitId;
        this.ZMILESTONE = trackingExtra;
        this.adSlotType = adSlotType;
    }

    /**
     * Builds the DTB request for this ad unit, or returns null if no Amazon config data exists for it.
     */
    protected DTBAdRequest initializeDTBAdRequest() {
        AmazonPrebidConfigData config = null;
        HashMap<String, AmazonPrebidConfigData> configData = MeldelixAdsManager.getAmazonPrebidConfigData();

        //-- Prep the DTB request if we can
        if ((configData == null) || (!configData.containsKey(adUnitId))) {
            // A null map or a missing key means no request can be built. The track call passes
            // "amazon:unknown" because the app id, and so ZFAMILY, is not known yet.
            MeldelixAdsManager.makeTrackCall(MeldelixBaseAmazonPrebidFetcher.ZCOUNTER,
                    MeldelixBaseAmazonPrebidFetcher.ZKINGDOM,
                    "not_started",
                    "zade: config-data missing",
                    "amazon:unknown",
                    ZGENUS,
                    null,
                    ZMILESTONE);

            return null;
        }

        config = configData.get(adUnitId);
        // ZFAMILY is set here as a side effect, so the subclass's later track calls carry the app
        // id. For example, app id "A1" gives "amazon:A1".
        ZFAMILY = "amazon:" + config.getAmazonAppId();
        DTBAdRequest dtbRequest = new DTBAdRequest();

        //- Setup the DTBAdRequest
        if (adSlotType == LineItem.AdSlotType.Banner) {
            // Banner uses the configured width and height, and interstitial uses the interstitial
            // size. Any other slot type leaves the request with no sizes set.
            DTBAdSize adSize = new DTBAdSize(config.getWidth(),
                    config.getHeight(),
                    config.getAmazonUuId());
            dtbRequest.setSizes(adSize);
        } else if (adSlotType == LineItem.AdSlotType.Interstitial) {
            DTBAdSize adSize = new DTBAdSize.DTBInterstitialAdSize(config.getAmazonUuId());
            dtbRequest.setSizes(adSize);
        }

        AdLog.d(AdEvent.LOG_TAG, "Requesting a bid from Amazon for " + config.getAdPlacementName());
        MeldelixAdsManager.makeTrackCall(MeldelixBaseAmazonPrebidFetcher.ZCOUNTER,
                MeldelixBaseAmazonPrebidFetcher.ZKINGDOM,
                "started",
                null,
                ZFAMILY,
                ZGENUS,
                null,
                ZMILESTONE);

        return dtbRequest;
    }

}
