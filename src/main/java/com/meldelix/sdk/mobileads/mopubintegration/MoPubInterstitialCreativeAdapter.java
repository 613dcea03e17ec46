/*
 * Wraps one MoPubInterstitial at a time. Loading follows the same keyword and optional prebid path
 * as the banner. internalLoadAd replaces the interstitial, sets its listener, keywords and
 * customer id, and starts the load. The ad appears through showDirectAd rather than showAd.
 * mIsPresenting is set while showing, and it decides whether a MoPub failure is reported as a
 * display failure or a load failure.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MoPubInterstitialCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubInterstitial.InterstitialAdListener {

    private final static String LOG_TAG = MoPubInterstitialCreativeAdapter.class.getSimpleName();
    /**
     * Replaced on each internalLoadAd and set to null by destroyAd; the getters below need it
     * non-null.
     */
    private MoPubInterstitial mMoPubInterstitial;
    /**
     * True from showDirectAd until dismissal or a failure, and used only to route
     * onInterstitialFailed.
     */
    private boolean mIsPresenting = false;

    MoPubInterstitialCreativeAdapter(@NonNull LineItem ad, @NonNull CreativeAdapterDelegate delegate, @NonNull AdReportService reportService,
                                     @NonNull AdTargetingParameters adImpressionDetails) {
        super(ad, delegate, reportService, adImpressionDetails);
    }

    @Override
    public void cancelLoadAd() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.cancelLoadAd();
        }

    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.resetCancelFlag();
        }

    }

    @Override
    public void loadAd(@NonNull final Context activityContext) {
        // load the top waterfall item
        final String keywords = getKeywords();
        if (MeldelixAdsManager.isAmazonPrebidEnabled) {
            MeldelixMoPubAmazonPrebidFetcher fetchEngine = new MeldelixMoPubAmazonPrebidFetcher(mAd.getAdSlotType(), mContent.getVic(), mAd.getRequestId());
            // The fetcher's callback supplies the keywords actually sent to MoPub.
            fetchEngine.performPrebidAdLoad(keywords, new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {
                @Override
                public void onResult(@NonNull final String keywords) {
                    internalLoadAd(activityContext, keywords);
                }
            });
        } else {
            internalLoadAd(activityContext, keywords);
        }

    }

    public void internalLoadAd(@NonNull final Context activityContext,  final String keywords) {

        // The previous interstitial is destroyed before the new one is made. With no delegate the
        // method stops there, and no new load starts.
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
        }

        if (mDelegate == null) {
            return;
        }

        mMoPubInterstitial = new MoPubInterstitial(activityContext, mContent.getVic());
        mMoPubInterstitial.setInterstitialAdListener(this);
        mMoPubInterstitial.setKeywords(keywords);
        // Uses the player id stored by setPlayerId, which is null if it was never set.
        mMoPubInterstitial.setCustomerId(getPlayerId());
        mMoPubInterstitial.load();
    }

    /**
     * Interstitials have no container view; display goes through showDirectAd.
     */
    @Override
    public void showAd(AdContainer adContainer) {
    }

    @Override
    public void destroyAd() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }
        super.destroyAd();
    }

    @Override
    public void showDirectAd() {
        // Does nothing when no interstitial exists. The flag is set before show so that any
        // failure callback during display is routed as a display failure.
        if (mMoPubInterstitial != null) {
            mIsPresenting = true;
            mMoPubInterstitial.show();
        }
    }

	
	/**
	 * These getters read from mMoPubInterstitial and so require a prior internalLoadAd and no
	 * destroyAd since.
	 */
	@Override
    public String getNetworkRequestID(){
        return mMoPubInterstitial.getRequestID();
    }
    @Override
    public String getNetworkType(){
        return mMoPubInterstitial.getCustomEventClassName();
    }
    @Override
    public String getNetworkCreativeId(){
        return mMoPubInterstitial.getNetworkCreativeId();
    }
    @Override
    public String getAdGroupId() {
        return mMoPubInterstitial.getAdGroupId();
    }

    /**
     * Unlike the banner, only the plain click is reported, with no click details.
     */
    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        mReportService.reportClick(mAd, null);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialDismissed");
        // The delegate is notified before the flag is cleared.
        mDelegate.onDirectAdClosed(this);
        mIsPresenting = false;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onInterstitialFailed, error code = " + errorCode);
        // Example: showDirectAd sets the flag, MoPub then fails, so the delegate gets
        // onFailedToDisplayDirectAd and the flag resets. Without the flag, the same error goes to
        // onFailedToLoadAd with the error code name.
        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdLog.i(LOG_TAG, "onInterstitialLoaded");
        // Metadata is captured before onLoadedAd, so the delegate sees the loaded creative's
        // values.
        mNetwork = interstitial.getCustomEventClassName();
        mNetworkCreativeId = interstitial.getNetworkCreativeId()  ;
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialShown");
        mDelegate.onDisplayedDirectAd(this);
    }
}
