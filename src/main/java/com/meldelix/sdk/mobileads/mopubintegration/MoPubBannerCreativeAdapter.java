/*
 * Drives a single MoPubView banner through load, show, reuse and destroy. loadAd gets keywords
 * and, when prebid is enabled, routes them through the prebid fetcher, whose callback supplies the
 * final keywords. internalLoadAd then swaps in a fresh view, gives it to the delegate and starts a
 * load with autorefresh off. MoPub banner callbacks become delegate calls and report-service
 * events, and each report carries network metadata read back from the current view.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {
    private final static String LOG_TAG = MoPubBannerCreativeAdapter.class.getSimpleName();
    /**
     * The only live view: null until the first load, replaced by each internalLoadAd and set to
     * null by destroyAd.
     */
    private MoPubView mMoPubBannerView;

    /**
     * Stays 0 until a banner loads, then holds MoPub's refresh interval for that banner.
     */
    private int mRotationInterval = 0;

    MoPubBannerCreativeAdapter(@NonNull LineItem ad, @NonNull CreativeAdapterDelegate delegate, @NonNull AdReportService reportService,
                               @NonNull AdTargetingParameters adImpressionDetails) {
        super(ad, delegate, reportService, adImpressionDetails);
    }

    /**
     * Has no effect before the first load, because no view exists yet.
     */
    @Override
    public void cancelLoadAd() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.cancelLoadAd();
        }

    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.resetCancelFlag();
        }

    }

    @Override
    public void loadAd(@NonNull final Context activityContext) {
        // load the top waterfall item
        final String keywords = getKeywords();
        // With prebid on, the load is deferred until the fetcher's callback, so internalLoadAd may
        // run after loadAd has returned.
        if (MeldelixAdsManager.isAmazonPrebidEnabled) {
            MeldelixMoPubAmazonPrebidFetcher fetchEngine = new MeldelixMoPubAmazonPrebidFetcher(mAd.getAdSlotType(), mContent.getVic(), mAd.getRequestId());
            fetchEngine.performPrebidAdLoad(keywords, new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {
                @Override
                public void onResult(final String keywords) {
                    // Uses the keywords the fetcher hands back, not the ones read from targeting.
                    internalLoadAd(activityContext, keywords);
                }
            });
        } else {
            internalLoadAd(activityContext, keywords);
        }
    }

    public void internalLoadAd(@NonNull final Context activityContext,  final String keywords) {

        // The previous view is destroyed first so two views never load at once. When mDelegate is
        // null the old view is still destroyed, but no new one is made.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
        }
        if (mDelegate == null) {
            return;
        }
        final MoPubView moPubView = new MoPubView(activityContext);
        mMoPubBannerView = moPubView;
        // The delegate receives the view before loading starts, so it can place it before
        // onBannerLoaded fires.
        mDelegate.onCreatedView(moPubView, this);
        moPubView.setBannerAdListener(this);
        moPubView.setAdUnitId(mContent.getVic());
        moPubView.setKeywords(keywords);
        // MoPub's own refresh is turned off; its interval is instead captured into
        // mRotationInterval in onBannerLoaded.
        moPubView.setAutorefreshEnabled(false);
        moPubView.loadAd();
    }

    @Override
    public View getContent() {
        return mMoPubBannerView;
    }

    /**
     * Destroys the view, detaches this listener so later SDK events are not delivered here, drops
     * the reference, then lets the superclass clean up.
     */
    @Override
    public void destroyAd() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
            mMoPubBannerView.setBannerAdListener(null);
            mMoPubBannerView = null;
        }
        super.destroyAd();
    }

    @Override
    public void showAd(@NonNull AdContainer container) {
        // The container is kept even when no view exists, but nothing is shown or marked visible
        // in that case.
        mContainer = container;
        if (mMoPubBannerView != null) {
            mContainer.showAd(mMoPubBannerView);
            onAdVisible();
        }
    }

    public int getRotationInterval() {
        return mRotationInterval;
    }

    @Override
    public void onReusedAd(LineItem lineItem) {
        AdLog.i(LOG_TAG, "onReusedAd");
        // Reuse reloads the same view with its existing ad unit id and keywords; there is no new
        // prebid step and no new view.
        if (mMoPubBannerView != null) {
            // reload the banner if it's getting reused.
            mMoPubBannerView.loadAd();
        }
    }

	
	/**
	 * These four getters read from the current view, so they require mMoPubBannerView to be
	 * non-null, that is after internalLoadAd and before destroyAd.
	 */
	@Override
    public String getNetworkRequestID(){
        return mMoPubBannerView.getRequestID();
    }
    @Override
    public String getNetworkType(){
        return mMoPubBannerView.getCustomEventClassName();
    }
    @Override
    public String getNetworkCreativeId(){
        return mMoPubBannerView.getNetworkCreativeId();
    }
    @Override
    public String getAdGroupId() {
        return mMoPubBannerView.getAdGroupId();
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        AdLog.i(LOG_TAG, "onBannerClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        AdLog.d(LOG_TAG, "onBannerCollapsed");
        mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        AdLog.d(LOG_TAG, "onBannerExpanded");
        mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onBannerFailed, error code = " + errorCode);
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        AdLog.i(LOG_TAG, "onBannerLoaded");
        // Network metadata and the refresh interval are stored before the delegate is told, so
        // getRotationInterval already holds the new value when onLoadedAd runs.
        mNetwork = banner.getCustomEventClassName();
        mNetworkCreativeId = banner.getNetworkCreativeId();
        mRotationInterval = banner.getRefreshInterval();
        mDelegate.onLoadedAd(this);
    }

}
