package com.meldelix.sdk.mobileads.applovinintegration;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.AppLovinMediator;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.NetworkResponse;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.AppLovinPrebiddingController;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinBaseDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.utils.StringUtils;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAppLovinCreativeAdapter extends BaseCreativeAdapter implements MaxAdRevenueListener {
    private static final String LOG_TAG = BaseAppLovinCreativeAdapter.class.getSimpleName();

    private static final String AD_NETWORK_TYPE_APPLOVIN = "AppLovin";
    protected static final String APPLOVIN_PREFIX = "A";

    protected static final int MAX_ERROR_CODE_NO_FILL = 204;

    protected static final String ADAPTIVE_BANNER_WIDTH = "adaptive_banner_width";
    protected static final String CUSTOM_TARGETING_KEY = "custom_targeting";
    protected static final String ENABLE_ADAPTIVE_BANNER_NAME = "adaptive_banner";

    // Targeting key name of the prescribed bid floor
    private static final String BID_FLOOR_NAME = "BidFloor";

    protected Context mContext;

    protected boolean mDidLoadWithPrebid;

    protected String mPostbidAdUnitId;

    private String mNetworkRequestId;

    protected String mAdUnitId;

    protected String mNetworkName;

    private String mNetworkPlacement;

    private String mRevenuePrecision;

    protected double mRevenue;

    protected double mLoadedAdRevenue;

    private String mNetworkLineItemId;

    private String mNetworkLineItemName;

    private Double mPrice;

    private String mAuctionId;

    protected final AtomicBoolean mPostbidLoaded = new AtomicBoolean(false);

    protected final AtomicBoolean mAdShown = new AtomicBoolean(false);

    protected final Object mPostbidLock = new Object();

    // timestamp of when the postbid load attempt started
    protected long mPostbidAttemptStartTime;

    protected long mPrebidStartTime;

    protected final AppLovinBidFloorParameters mBidFloorParameters;

    BaseAppLovinCreativeAdapter(final LineItem sdkLineItem, final CreativeAdapterDelegate delegate,
            AdReportService reportService, AdConfiguration adConfiguration,
            AppLovinBidFloorParameters bidFloorParameters) {
        super(sdkLineItem, delegate, reportService, null, adConfiguration);
        mBidFloorParameters = bidFloorParameters;
        // Runs before any subclass constructor body, so setPrescribedBidFloor must not depend on
        // subclass fields; it runs only when bid floor parameters are enabled.
        if (MeldelixAdsManager.isBidFloorParametersEnabled()) {
            bidFloorParameters.setPrescribedBidFloor(this);
        }
    }

    /**
     * AppLovin adapters ignore explicit clicks; only SDK-reported clicks reach onAdClick.
     */
    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            logDebug(LOG_TAG, "Explicit click not supported by AppLovin creative adapters");
        }
        // no explicit click support in applovin sdk
    }

    protected abstract void setExtraParameters();

    protected abstract void setExtraParameter(String name, String value);

    protected abstract void setLocalExtraParameter(String key, Map<String, String> value);

    @Override
    public AdValidation validateAd() {
        AdValidation adValidation = super.validateAd();

        if (!adValidation.isValid()) {
            return adValidation;
        }

        // This check runs only after base validation passes; a missing ad unit marks the result
        // invalid with its own message.
        if (TextUtils.isEmpty(getVic())) {
            adValidation.errorMessage = "AppLovin ad unit is missing";
        }

        return adValidation;
    }

    @Override
    public String getNetworkRequestID() {
        return mNetworkRequestId;
    }

    @Override
    public boolean isDirect() {
        // Always reported as direct, regardless of which mediated network served the ad.
        return true;
    }

    @Override
    public String getNetworkType() {
        // Without a network name the type is "AppLovin" plus the reporting ad type. With one it is
        // "A" + network name + ad type, and spaces are then removed by removeSpaceInString, e.g.
        // "Some Net" with type "" becomes "ASomeNet".
        if (getNetworkName() == null) {
            return AD_NETWORK_TYPE_APPLOVIN + getReportingAdType();
        } else {
            StringBuffer networkType = new StringBuffer(APPLOVIN_PREFIX);
            networkType.append(getNetworkName()).append(getReportingAdType());
            return StringUtils.removeSpaceInString(networkType.toString());
        }
    }

    /**
     * Empty by default; subclasses return a suffix that is appended to the network type.
     */
    protected String getReportingAdType() {
        return "";
    }

    @Override
    public boolean isSafeToReuse() { return true; }

    @Override
    public boolean isSafeToRotate() { return true; }

    @Override
    public void clearRevenueData() { /* no-op for applovin */ }

    @Override
    public String getAdGroupId() {
        return mAdUnitId;
    }

    @Override
    public String getAdGroupName() {
        return mNetworkPlacement;
    }

    @Override
    public String getPrecision() {
        return mRevenuePrecision;
    }

    @Override
    public String getCountry() {
        return AppLovinMediator.getCountryCode();
    }

    @Override
    public String getNetworkName() {
        return mNetworkName;
    }

    @Override
    public String getEosNetworkName() {
        return getNetworkName();
    }

    @Override
    public String getNetworkLineItemId() {
        return mAdUnitId;
    }

    @Override
    public String getNetworkLineItemName() {
        return mNetworkPlacement;
    }

    @Override
    public Double getRevenue() {
        return mRevenue;
    }

    @Override
    public Double getLoadedAdRevenue() {
        return mLoadedAdRevenue;
    }

    @Override
    public Double getPublisherRevenue() {
        return getRevenue();
    }

    @Override
    public AdReportService getReportService() {
        return mReportService;
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Overwrites the values captured in onAdLoaded with the ones from the paid impression, so
        // later getters report the paid ad.
        mRevenue = ad.getRevenue();
        mRevenuePrecision = ad.getRevenuePrecision();
        mNetworkName = ad.getNetworkName();
        mAdUnitId = ad.getAdUnitId();
        mNetworkPlacement = ad.getNetworkPlacement();

        // Notify the delegate that impression-level revenue data was received
        if (mDelegate != null && mAd != null) {
            mDelegate.onReceivedIlrd(mAd.getImpressionId());
        }
    }

    protected void onAdLoaded(MaxAd ad) {
        mAdUnitId = ad.getAdUnitId();
        mNetworkName = ad.getNetworkName();
        mNetworkPlacement = ad.getNetworkPlacement();
        mRevenue = ad.getRevenue();

        // Prebid details are reported only when this load went through prebidding and the winning
        // MAX network maps to a known prebid bidder; latency falls back to 0 if prebidding never
        // stamped a start time.
        if (mDidLoadWithPrebid && prebidNetworkName(ad) != null) {
            mReportService.reportPrebidDetails(
                    getAdSlotName(),
                    getImpressionId(),
                    ad.getRevenue(),
                    (mPrebidStartTime > 0) ? (System.currentTimeMillis() - mPrebidStartTime) : 0,
                    prebidNetworkName(ad));
        }
    }

    protected void onAdClick(String adUnitId) {
        logDebug(LOG_TAG, "Ad clicked for ad unit id: " + adUnitId);
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        // The click is reported even when no delegate is attached.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
    }

    // ====== LOG FUNCTIONS =======

    protected void logDebug(final String tag, final String message) {
        logDebug(tag, message, null);
    }

    /**
     * logDebug logs debug log messages for all applovin creative adapters.
     *
     * @param tag  Debug tag of the log message.
     * @param message  The log message.
     * @param adapterOrAdObject An optional CreativeAdapter or creative object associated with the log.
     */

    protected void logDebug(final String tag, final String message, final Object adapterOrAdObject) {
        StringBuilder builder = new StringBuilder()
                .append(message);
        // The ad unit and hash code are appended only when an object is supplied, so entries can
        // be correlated per ad instance.
        if (adapterOrAdObject != null) {
            builder
                    .append(", adUnitId: ").append(getVic())
                    .append(", ad hashCode: ").append(adapterOrAdObject.hashCode());
        }
        AdLog.d(tag, builder.toString());
    }

    protected void logError(final String tag, final String message) {
        // Error lines are always prefixed with the ad unit so they can be traced without an
        // object.
        AdLog.e(tag, getVic() + ", " + message);
    }

    // ====== END LOG FUNCTIONS =======

    // Provide any list of local parameters that needed to pass along to applovin ads by request
    protected void setLocalExtraParameters() {
        // Meldelix first-party targeting
        Map<String, String> targetingKeywords = getFirstPartyTargetingKeywords(
                MediatorType.APPLOVIN.toString());
        // First-party targeting is passed as one map under the custom_targeting local parameter.
        setLocalExtraParameter(CUSTOM_TARGETING_KEY, targetingKeywords);
    }

    // ======= POSTBIDDING ====================

    /**
     * shouldPostbid returns true if postbidding is enabled and the loaded network is not in the
     * postbid network blocklist.
     *
     * @return boolean value that determines should we attempt to postbid or not.
     */
    protected boolean shouldPostbid() {
        // No network name means no postbid. The blocklist is checked against the lowercased name,
        // so blocklist entries must be lowercase to match.
        if (TextUtils.isEmpty(mNetworkName)) {
            return false;
        }

        return MeldelixAdsManager.isPostbidEnabled() && !MeldelixAdsManager.getPostbidConfiguration()
                .getNetworkBlocklist().contains(mNetworkName.toLowerCase());
    }

    /**
     * Create AdLifeCycleCallbackDetails from the MaxAd or MaxError object passed from AppLovin's
     * callback. Parsing a waterfall object returned from MaxAd or MaxError objects.
     * The priority of parsing a waterfall object is:
     *   1. MaxError.getWaterfall()
     *   2. MaxAd.getWaterfall()
     *
     * @param maxad AppLovin class containing data on an ad impression.
     * @param error AppLovin class containing data related to ad failure.
     * @return an AdLifeCycleCallbackDetails object to use for reporting.
     */
    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromAppLovinObjects(
            MaxAd maxad, MaxError error) {
        AdLifeCycleCallbackDetails callbackDetails;
        MaxAdWaterfallInfo waterfall = null;
        // An error takes precedence: its code and message fill the details, and its waterfall is
        // used even if an ad is also passed.
        if (error != null) {
            callbackDetails = new AdLifeCycleCallbackDetails(
                    String.valueOf(error.getCode()),
                    error.getMessage());
            waterfall = error.getWaterfall();
        } else {
            // On success the details carry null code and message.
            callbackDetails = new AdLifeCycleCallbackDetails(null, null);
            if (maxad != null) {
                waterfall = maxad.getWaterfall();
            }
        }
        // Without a waterfall the details are returned with no network responses.
        if (waterfall == null)
            return callbackDetails;

        List<MaxNetworkResponseInfo> responses = waterfall.getNetworkResponses();
        for (MaxNetworkResponseInfo respInfo: responses) {
            // Null and malformed entries are skipped or caught individually, so one bad response
            // never drops the rest of the list.
            if (respInfo == null) {
                continue;
            }
            try {
                // Responses without a mediated network are skipped
                String lineItemName = respInfo.getMediatedNetwork() != null ? respInfo.getMediatedNetwork().getName() : null;
                if (TextUtils.isEmpty(lineItemName)) {
                    AdLog.w(LOG_TAG, String.format(
                            "MaxNetworkResponseInfo has no network: %s", respInfo.toString()));
                    continue;
                }

                String status = respInfo.getAdLoadState() != null ? respInfo.getAdLoadState().toString() : null;
                // The credentials are an optional part
                String credentials = respInfo.getCredentials() != null ? respInfo.getCredentials().toString() : null;
                long latencyMs = respInfo.getLatencyMillis();
                String error_n = respInfo.getError() != null ? respInfo.getError().getMessage() : null;
                NetworkResponse network_resp = new NetworkResponse(
                        lineItemName, status, credentials, latencyMs, error_n);
                callbackDetails.addNetworkResponse(network_resp);
            } catch (Exception e) {
                AdLog.w(LOG_TAG,
                        String.format("Failed to add MAX network response info to network response list: %s Exception %s",
                                respInfo.toString(), e));
            }
        }
        return callbackDetails;
    }

    /**
     * getAppLovinBidFloorParameters returns the AppLovinBidFloorParameters for the specific ad unit
     *
     * @return AppLovinBidFloorParameters for this ad unit
     */
    protected AppLovinBidFloorParameters getAppLovinBidFloorParameters() {
        return mBidFloorParameters;
    }

    /**
     * getTargetingKeywordsString overrides the Base class method with a LinkedHashMap instance to
     * ensure fixing the BidFloor KV while sorting.
     *
     * @return a SORTED targeting keywords string representation.
     */
    @Override
    public String getTargetingKeywordsString() {
        // Get bid floor string to guarantee BidFloor would be the FIRST element
        final String bidFloorString = mTargetingKeywords.get(BID_FLOOR_NAME);

        // LinkedHashMap keeps insertion order, so inserting BidFloor first puts it first in the
        // serialized output. For example, {a=1, BidFloor=0.5} is emitted with BidFloor ahead of a.
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        // BidFloor must be the FIRST element
        if (bidFloorString != null) {
            linkedHashMap.put(BID_FLOOR_NAME, bidFloorString);
        }

        for (Map.Entry<String, String> entry : mTargetingKeywords.entrySet()) {
            // Skips BidFloor so it is not re-inserted later in the order.
            if (!entry.getKey().equals(BID_FLOOR_NAME)) {
                linkedHashMap.put(entry.getKey(), entry.getValue());
            }
        }

        return StringUtils.serializeMap(linkedHashMap);
    }

    /**
     * Static method replaceKeyIfNecessary takes a TK key, if it's a pre-listed one, a remapped
     * value would be returned.
     *
     * @param originalKey original TK key
     * @return remapped or original TK key.
     */
    protected static String replaceKeyIfNecessary(final String originalKey) {
        // Exact, case-sensitive match; a null key throws here rather than passing through.
        return originalKey.equals("jC7Fp")
                ? BID_FLOOR_NAME : originalKey;
    }

    /**
     * addTargetingKeyword override the base class method to ensure we replace jC7Fp with BidFloor
     *
     * @param key  targeting keyword key
     * @param value  targeting keyword value
     */

    @Override
    public void addTargetingKeyword(String key, String value) {
        // Remapping on insert means stored keys already use BidFloor, which
        // getTargetingKeywordsString relies on to find the floor.
        super.addTargetingKeyword(replaceKeyIfNecessary(key), value);
    }

    protected long calculatePostbidLoadTime() {
        // Returns -1 as a sentinel when no postbid attempt started. Otherwise it returns elapsed
        // milliseconds, e.g. start 1000 and now 1250 gives 250.
        if (mPostbidAttemptStartTime == 0) {
            // No postbid attempt has been started
            return -1;
        }
        return System.currentTimeMillis() - mPostbidAttemptStartTime;
    }

    // ======= POSTBIDDING ENDS =================

    /*
    subscribeIlrd does a no-op
   */
    protected void subscribeIlrd() {
        // OVERRIDE
    }

    /*
        unsubscribeIlrd does a no-op
       */
    protected void unsubscribeIlrd() {
        // OVERRIDE
    }

    /**
     * Derives prebid network name from the given AppLovin ad.
     * @param ad AppLovin ad instance
     * @return Network name
     */
    private String prebidNetworkName(final MaxAd ad) {
        String networkName = ad.getNetworkName();
        // The network name must be non-null here, because a switch on a null String throws
        // NullPointerException; any unmapped name yields null, which suppresses prebid reporting.
        switch(networkName) {
            case MAX_NETWORK_NAME_RAD:
                return PrebidConstants.BidderType.RAD.getNetworkName();
            case MAX_NETWORK_NAME_AMAZON_AD_MARKETPLACE:
                return PrebidConstants.BidderType.APS.getNetworkName();
            default:
                return null;
        }
    }

    // MAX's network name for the Prebid network
    private static final String MAX_NETWORK_NAME_RAD = "PrebidCustomNetwork";

    // MAX's AmazonAdMarketplace network name for the bidding requests
    private static final String MAX_NETWORK_NAME_AMAZON_AD_MARKETPLACE = "Amazon Ad Marketplace";

    protected <T> void fetchPrebidDemandAndLoadAd(AppLovinBaseDemandPartnerContext<T> partnerContext) {
        // Stamped before the fetch, so the latency reported from onAdLoaded covers the prebid
        // round trip plus the ad load.
        mPrebidStartTime = System.currentTimeMillis();

        mPrebidContext.fetchDemandWithController(
                new AppLovinPrebiddingController<>(partnerContext),
                (prebidResult, prebidError) -> {
                    // Set in the callback, before loadAd, so onAdLoaded sees the prebid outcome
                    // for this load; prebidResult is dereferenced even when prebidError is set.
                    mDidLoadWithPrebid = prebidResult.hasResults();
                    AdLog.d(LOG_TAG, "Prebidding yielded "
                            + (mDidLoadWithPrebid ? "at least one result" : "no results"));
                    if (prebidError != null) {
                        AdLog.d(LOG_TAG, "Error occurred when prebidding: "
                                + prebidError.getErrorMessage());
                    }

                    // The ad load always waits for prebidding to finish and then proceeds, whether
                    // prebidding returned results, returned none or reported an error.
                    partnerContext.getMediatedAdAdapter().loadAd();
                });
    }
}
