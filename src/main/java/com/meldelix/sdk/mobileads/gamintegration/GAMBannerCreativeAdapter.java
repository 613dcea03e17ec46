/*
 * Shows an Ad Manager banner. loadAd either starts prebidding, when the APS bidder is enabled, or
 * creates a fresh view and loads it right away. loadAdForBidding instead loads into a view created
 * earlier by initializeAd. The listener on each view forwards load results to the delegate, stores
 * paid-event revenue in mRevenueData for the base class's revenue getters, and reports expand,
 * collapse and click events. Network type, name and request id come from the view's ResponseInfo
 * and are null while there is no view or response.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;

import java.util.Locale;
import java.util.Map;

/**
 * GAM creative adapter for banner ads.
 */
public class GAMBannerCreativeAdapter extends BaseGAMCreativeAdapter {

    private static final String LOG_TAG = GAMBannerCreativeAdapter.class.getSimpleName();
    private GAMPrebiddingController mBiddingController;
    private Context mContext;
    private AdManagerAdView mGAMBannerView;
    private AdManagerAdRequest mGAMRequest;
    /**
     * The maximum size decides between a medium rectangle and an adaptive banner in
     * gamBannerMediumSizeOrAdaptiveSize.
     */
    private int mMaxAdWidth;
    private int mMaxAdHeight;

    GAMBannerCreativeAdapter(LineItem ad,
                             CreativeAdapterDelegate delegate,
                             AdReportService reportService,
                             AdConfiguration creativeConfiguration,
                             int maxAdWidth,
                             int maxAdHeight) {
        super(ad, delegate, reportService, creativeConfiguration);
        mMaxAdWidth = maxAdWidth;
        mMaxAdHeight = maxAdHeight;
    }

    @Override
    public View getContent() {
        return mGAMBannerView;
    }

    @Override
    public String getNetworkType() {
        ResponseInfo responseInfo = getResponseInfo();
        // Appends a banner suffix to the adapter's short class name, so "x.AdMobAdapter" becomes
        // "AdMobAdapter:BAN".
        return responseInfo != null ? super.getNetworkType(responseInfo.getMediationAdapterClassName()) + ":BAN" : null;
    }

    @Override
    public String getNetworkName() {
        ResponseInfo responseInfo = getResponseInfo();
        return responseInfo != null ? super.getNetworkType(responseInfo.getMediationAdapterClassName()) : null;
    }

    @Override
    public String getNetworkRequestID() {
        ResponseInfo responseInfo = getResponseInfo();
        return responseInfo != null ? responseInfo.getResponseId() : null;
    }

    @Override
    public Long getBannerAdSize() {

        // Null when there is no view or no size yet. Otherwise the width and height are packed
        // into one Long by BannerAdSizes.
        return mGAMBannerView != null && mGAMBannerView.getAdSize() != null ? BannerAdSizes.convertAdSizeToLong(mGAMBannerView.getAdSize().getWidth(), mGAMBannerView.getAdSize().getHeight()) : null;
    }

    @Override
    public void loadAd(Context context) {
        AdLog.d(LOG_TAG, "loadAd");
        // The context must be stored before either path runs, because view creation and adaptive
        // sizing both read mContext.
        mContext = context;
        if(PrebidConfiguration.getInstance().isBidderEnabled(PrebidConstants.BidderType.APS)){
            fetchPrebidDemandAndLoadAd(mContext);
        }else {
            internalLoadAd();
        }

    }

    private void internalLoadAd() {
        AdLog.d(LOG_TAG, "internalLoadAd");
        // The view must exist before loading. A null map means only the creative-level GAM
        // targeting and the consent extras go into the request.
        initializeGAMBannerView();
        mGAMRequest = createGAMRequest(null);
        mGAMBannerView.loadAd(mGAMRequest);
    }

    private void initializeGAMBannerView(){
        AdLog.d(LOG_TAG, "initializeGAMBannerView");

        // Destroying the old view first keeps at most one live view per adapter when
        // initialization runs again.
        if (mGAMBannerView != null) {
            mGAMBannerView.destroy();
        }

        mGAMBannerView = new AdManagerAdView(mContext);

        // The delegate receives the view before its sizes, ad unit and listener are set.
        mDelegate.onCreatedView(mGAMBannerView, this);

        // Preferred size first, standard banner as fallback
        mGAMBannerView.setAdSizes(gamBannerMediumSizeOrAdaptiveSize(), AdSize.BANNER);

        mGAMBannerView.setAdUnitId(mContent.getVic());

        AdListener bannerAdListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                AdLog.d(LOG_TAG, "onAdLoaded");

                try {
                    // The paid-event listener is attached on each successful load. A failure here
                    // is logged and does not stop the load from being reported below.
                    mGAMBannerView.setOnPaidEventListener((revenueData) -> {
                        // Stored so that getRevenue and getPrecision in the base class can read
                        // it.
                        mRevenueData = revenueData;
                        ResponseInfo mResponseInfo = getResponseInfo();
                        String mSourceAdNetworkName =
                                mResponseInfo != null ? mResponseInfo.getMediationAdapterClassName() : "";
                        AdLog.i(LOG_TAG, String.format(Locale.getDefault(),
                                "Paid event of value %d microcents in currency %s of precision %s%n occurred for ad unit %s from ad network %s.",
                                revenueData.getValueMicros(),
                                revenueData.getCurrencyCode(),
                                revenueData.getPrecisionType(),
                                mGAMBannerView.getAdUnitId(),
                                mSourceAdNetworkName));

                        // send ILRD notification
                        if (mDelegate != null && mAd != null) {
                            mDelegate.onReceivedIlrd(mAd.getImpressionId());
                        }
                    });
                } catch (Throwable e) {
                    AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + e.getMessage());
                }

                // Reached whether or not the paid-event listener could be attached.
                if (mDelegate != null) {
                    mDelegate.onLoadedAd(GAMBannerCreativeAdapter.this, null);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AdLog.e(LOG_TAG, "onAdFailedToLoad, error code = " + error.getCode());
                if (mDelegate != null) {
                    mDelegate.onFailedToLoadAd(GAMBannerCreativeAdapter.this, error.getMessage(), null);
                }
            }

            @Override
            public void onAdOpened() {
                AdLog.d(LOG_TAG, "onAdOpened");
                mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());

            }

            @Override
            public void onAdClicked() {
                // Qualified with the outer class so it calls the adapter's click handling rather
                // than this listener's own onAdClicked, which would call itself.
                GAMBannerCreativeAdapter.this.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                AdLog.d(LOG_TAG, "onAdClosed");
                mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
            }
        };

        mGAMBannerView.setAdListener(bannerAdListener);
    }

    @Override
    public void initializeAd() {
        initializeGAMBannerView();
    }

    @Override
    public void loadAdForBidding(final Map<String, String> bidLevelTargetingParams) {
        // Precondition: initializeAd must already have created the view. Otherwise this logs and
        // returns without loading.
        if(mDelegate == null){
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mDelegate is null");
            return;
        }

        if(mGAMBannerView == null){
            AdLog.e(LOG_TAG, "loadAdForConcurrentBidding, mGAMBannerView is null");
            return;
        }

        // The bid-level targeting is merged with creative targeting, and GAM values take
        // precedence on shared keys.
        mGAMRequest = createGAMRequest(bidLevelTargetingParams);
        mGAMBannerView.loadAd(mGAMRequest);
    }

    @Override
    public void showAd(AdContainer container) {
        AdLog.d(LOG_TAG, "showAd");
        // The container is kept even when there is no view to show yet.
        mContainer = container;
        if (mGAMBannerView != null) {
            mContainer.showAd(mGAMBannerView);
        }
    }

    @Override
    public void onReusedAd(LineItem adWrapper) {
        AdLog.d(LOG_TAG, "onReusedAd");
        if (mGAMBannerView != null) {
            // Reload with a plain request, without targeting
            AdManagerAdRequest adReq = new AdManagerAdRequest.Builder()
                .build();
            mGAMBannerView.loadAd(adReq);
        }
    }

    @Override
    public void destroyAd() {
        AdLog.d(LOG_TAG, "destroyAd");
        if (mGAMBannerView != null) {
            // The view is nulled so the ResponseInfo-based getters return null afterwards. Revenue
            // is cleared only when a view existed.
            mGAMBannerView.destroy();
            mGAMBannerView = null;
            mRevenueData = null;
        }
        super.destroyAd();
    }

    private AdSize gamBannerMediumSizeOrAdaptiveSize(){
        AdSize adSize;
        // Only an exact match on both dimensions selects a medium rectangle. Any other pair gets
        // an anchored adaptive banner as wide as mMaxAdWidth in the current orientation, which
        // reads mContext.
        if (mMaxAdWidth == BannerAdSizes.MEDIUM_WIDTH && mMaxAdHeight == BannerAdSizes.MEDIUM_HEIGHT) {
            // use gam medium rectangle
            adSize = AdSize.MEDIUM_RECTANGLE;
        }else{
            // use adaptive banner ad size
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, mMaxAdWidth);
        }
        AdLog.d(LOG_TAG, "Setting banner ad size to " + adSize +
                " with default banner ad size 320x50 to avoid Yield Group targeting being filtered out.");
        return adSize;
    }

    private ResponseInfo getResponseInfo() {
        return mGAMBannerView != null ? mGAMBannerView.getResponseInfo() : null;
    }

    @Override
    public String getAdSlotName() {
        // These getters read the inherited mAd and feed the GAMDemandPartnerContext built in
        // fetchPrebidDemandAndLoadAd.
        return mAd.getAdSlotName();
    }

    @Override
    public String getImpressionId() {
        return mAd.getImpressionId();
    }

    @Override
    public long getLineItemId() {
        return mAd.getLineItemId();
    }

    @Override
    public AdReportService getReportService() {
        return mReportService;
    }
}
