package com.meldelix.sdk.mobileads.amazon;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Appends Amazon bid keywords to the caller's MoPub keywords. The callback gets the original
 * keywords on every failure path.
 */
public class MeldelixMoPubAmazonPrebidFetcher extends MeldelixBaseAmazonPrebidFetcher {

    public interface FetcherCallback {
        void onResult(String keywords);
    }

    public MeldelixMoPubAmazonPrebidFetcher(LineItem.AdSlotType adSlotType, String adUnitId, String trackingExtra) {
        super(adSlotType, adUnitId, trackingExtra);
    }

    /**
     * Performs the prebid ad request call, waits for the call to return and returns to the
     * callback the string containing these keywords.
     */
    public void performPrebidAdLoad(final String mopubKeywords, final FetcherCallback callback) {
        // With no callback there is no one to report to, so no request is made and nothing is
        // tracked.
        if (callback == null) {
            return;
        }

        DTBAdRequest dtbRequest = initializeDTBAdRequest();

        //No request without config data; in that case jump out and return the set of old keywords
        if (dtbRequest == null) {
            AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: DTBAdRequest failed to initialize");

            // This follows the "not_started" event already sent by the base class, and ZFAMILY is
            // still null here.
            MeldelixAdsManager.makeTrackCall(MeldelixMoPubAmazonPrebidFetcher.ZCOUNTER,
                    MeldelixMoPubAmazonPrebidFetcher.ZKINGDOM,
                    "failed",
                    "amazon: request failed to initialize",
                    ZFAMILY,
                    ZGENUS,
                    null,
                    ZMILESTONE);

            //-- MoPub Ad Fetcher: send back the old set of keywords
            callback.onResult(mopubKeywords);
            return;
        }

        // Each outcome calls the callback exactly once: onFailure with the old keywords, onSuccess
        // with the merged ones.
        dtbRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());
                MeldelixAdsManager.makeTrackCall(MeldelixMoPubAmazonPrebidFetcher.ZCOUNTER,
                        MeldelixMoPubAmazonPrebidFetcher.ZKINGDOM,
                        "failed",
                        "amazon: failure with message: " + adError.getCode().name(),
                        ZFAMILY,
                        ZGENUS,
                        null,
                        ZMILESTONE);

                //-- MoPub Ad Fetcher: send back the old set of keywords
                callback.onResult(mopubKeywords);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                //-- Log the success and retrieve the bid id that can be used for tracking
                String bidId = dtbAdResponse.getBidId();
                // For example, bid id "abc" is tracked as "amazon:abc".
                String trackingBidId = "amazon:" + bidId;
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + bidId);
                MeldelixAdsManager.makeTrackCall(MeldelixMoPubAmazonPrebidFetcher.ZCOUNTER,
                        MeldelixMoPubAmazonPrebidFetcher.ZKINGDOM,
                        "succeeded",
                        trackingBidId,
                        ZFAMILY,
                        ZGENUS,
                        null,
                        ZMILESTONE);

                //append Amazon keywords
                String keywords = dtbAdResponse.getMoPubKeywords();
                String appendedKeywords;
                // Merge rules, for example: old "a:1" plus new "b:2" gives "a:1,b:2". No old
                // keywords gives "b:2". No new keywords gives the old ones unchanged, which may be
                // null.
                if (keywords != null) {
                    appendedKeywords = mopubKeywords;
                    if (appendedKeywords != null && !appendedKeywords.isEmpty()) {
                        appendedKeywords = appendedKeywords.concat(",").concat(keywords);
                    } else {
                        //-- MoPub Ad Fetcher: no old keywords, return only the new ones
                        appendedKeywords = keywords;
                    }
                } else {
                    //-- MoPub Ad Fetcher: send back the old set of keywords
                    appendedKeywords = mopubKeywords;
                    // Sent in addition to the "succeeded" event above, with the same bid id so the
                    // two can be matched.
                    MeldelixAdsManager.makeTrackCall(MeldelixMoPubAmazonPrebidFetcher.ZCOUNTER,
                            MeldelixMoPubAmazonPrebidFetcher.ZKINGDOM,
                            "amazon: missing keywords",
                            trackingBidId,
                            ZFAMILY,
                            ZGENUS,
                            null,
                            ZMILESTONE);
                }

                callback.onResult(appendedKeywords);
            }

        });
    }

}
