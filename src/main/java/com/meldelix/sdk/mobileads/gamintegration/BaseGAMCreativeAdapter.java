/*
 * Base for Ad Manager creative adapters. It merges bid-level and creative-level targeting into an
 * AdManagerAdRequest and adds the non-personalized-ads extras when consent requires them. It also
 * reports clicks and starts prebidding through a GAMPrebiddingController. Subclasses store
 * paid-event AdValue data in mRevenueData, and getRevenue and getPrecision turn that into revenue
 * in currency units and a precision label. The lifecycle hooks at the end do nothing here and are
 * meant to be overridden.
 */
package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.gamintegration.prebid.GAMDemandPartnerContext;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Base adapter for GAM creatives.
 */
public abstract class BaseGAMCreativeAdapter extends BaseCreativeAdapter implements BiddingControllerDelegate{

    private static final String LOG_TAG = BaseGAMCreativeAdapter.class.getSimpleName();
    /**
     * The value and key below form the npa=1 extra that forwardGDPRConsent adds.
     */
    private static final String NON_PERSONALIZED_ADS_ENABLED = "1";
    private static final String NON_PERSONALIZED_ADS_KEY = "npa";
    private AdManagerAdRequest mGAMRequest;

    /**
     * Divisor from micros to currency units. For example, 1,500,000 micros becomes 1.5.
     */
    public static final int ONE_MILLION = 1000000;

    /**
     * Wall-clock time in milliseconds, set at the start of fetchPrebidDemandAndLoadAd.
     */
    protected long mPrebidStartTime;

    /**
     * The strings held by these constants are what getPrecision returns for the matching AdValue
     * precision types.
     */
    public enum RevenuePrecisionType {
        PRECISION_UNKNOWN("unknown"),
        PRECISION_ESTIMATED("estimated"),
        PRECISION_PUBLISHER_PROVIDED("publisher_provided"),
        PRECISION_PRECISE("precise");

        private final String precisionType;

        RevenuePrecisionType(String reason) {
            this.precisionType = reason;
        }

        public String getPrecisionType() {
            return precisionType;
        }
    }

    /**
     * Stays null until a subclass stores a paid event. While it is null, getRevenue and
     * getPrecision return null.
     */
    protected AdValue mRevenueData = null;

    BaseGAMCreativeAdapter(LineItem ad,
                           CreativeAdapterDelegate delegate,
                           AdReportService reportService) {
        super(ad, delegate, reportService, null);
    }

    BaseGAMCreativeAdapter(LineItem ad,
                           CreativeAdapterDelegate delegate,
                           AdReportService reportService,
                           AdConfiguration creativeConfiguration) {
        super(ad, delegate, reportService, null, creativeConfiguration);
    }

    /**
     * Create a GAM ad request.
     * If the creative has GAM targeting params, they will be added to the GAM ad request as well.
     * @param bidLevelTargetingParams  Targeting params from the bid level targeting.
     * @return GAM AdManagerAdRequest.
     */
    public AdManagerAdRequest createGAMRequest(final Map<String, String> bidLevelTargetingParams) {
        // Bid-level entries go in first and creative-level GAM entries second, so GAM wins on a
        // shared key. For example, bid {pos:"top", hb:"1"} plus GAM {pos:"atf"} gives {pos:"atf",
        // hb:"1"}.
        Map<String, String> finalTargeting = new HashMap<>();
        if(bidLevelTargetingParams != null && !bidLevelTargetingParams.isEmpty()){
            finalTargeting.putAll(bidLevelTargetingParams);
        }
        if(mAd != null) {
            Map<String, String> gamTargetingKVs = mAd.getTargetingParams(MediatorType.GAM.toString());
            //Whenever there is overloaded key between bid level and gam level targeting,
            // use the value from GAM level targeting by default.
            finalTargeting.putAll(gamTargetingKVs);
        }

        AdManagerAdRequest.Builder gamRequestBuilder = new AdManagerAdRequest.Builder();
        if(!finalTargeting.isEmpty()){
            // Each final key is also written to the inherited mTargetingKeywords. This method only
            // adds to that map, so keys from earlier requests remain unless a new value overwrites
            // them.
            for(Map.Entry<String, String> entry : finalTargeting.entrySet()){
                String k = entry.getKey();
                String v = entry.getValue();
                mTargetingKeywords.put(k, v);
                gamRequestBuilder.addCustomTargeting(k, v);
            }
        }
        // Runs before build(), so the consent extras join the targeting already on the builder.
        forwardGDPRConsent(gamRequestBuilder);
        // The built request is kept in the field and returned to the caller.
        mGAMRequest = gamRequestBuilder.build();
        return mGAMRequest;
    }

    public Map<String, String> buildGAMKeywords(String keywords) {
        return GAMUtils.convertGAMKeywordsToMap(keywords);
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public void doExplicitClick() {
        if(AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by GAM creative adapters");
        }
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }
    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public AdValidation validateAd() {
        // The ad unit check runs only once base validation passes. A missing unit id is reported
        // through errorMessage on the same validation object.
        AdValidation validation = super.validateAd();

        if(!validation.isValid()){
            return validation;
        }

        if (TextUtils.isEmpty(getVic())) {
            validation.errorMessage = "GAM ad unit id is missing";
            return validation;
        }

        return validation;
    }

    @Override
    public String getNetworkLineItemId() {
        // The ad group id serves as the network line item id.
        return getAdGroupId();
    }

    /**
     * Returns the last dot-separated segment, so "a.b.AdMobAdapter" gives "AdMobAdapter", null
     * gives "", and a name without dots comes back whole.
     */
    public String getNetworkType(String className) {
        if (className == null) {
            return "";
        }
        String[] t = className.split("\\.");
        // The length check matters for input made only of dots: "..." splits into an empty array,
        // so the name is returned unchanged.
        return (t.length > 0) ? t[t.length - 1] : className;
    }

    @Override
    public Double getRevenue() {
        AdValue adValue = getRevenueData();
        // Micros are divided by one million as a double. For example, 250000 gives 0.25.
        return adValue == null ? null : adValue.getValueMicros() / ((double) ONE_MILLION);
    }

    public AdValue getRevenueData() {
        return mRevenueData;
    }

    @Override
    public String getPrecision() {
        AdValue adValue = getRevenueData();
        if (adValue == null) {
            return null;
        }
        // Maps the SDK's integer precision constants to the enum strings. Any unrecognized value
        // yields "" rather than null.
        switch (adValue.getPrecisionType()) {
            case AdValue.PrecisionType.ESTIMATED:
                return RevenuePrecisionType.PRECISION_ESTIMATED.getPrecisionType();
            case AdValue.PrecisionType.PRECISE:
                return RevenuePrecisionType.PRECISION_PRECISE.getPrecisionType();
            case AdValue.PrecisionType.PUBLISHER_PROVIDED:
                return RevenuePrecisionType.PRECISION_PUBLISHER_PROVIDED.getPrecisionType();
            case AdValue.PrecisionType.UNKNOWN:
                return RevenuePrecisionType.PRECISION_UNKNOWN.getPrecisionType();
            default:
                return "";
        }
    }

    @Override
    public void clearRevenueData() {
        mRevenueData = null;
    }

    /**
     * Applies only when Meldelix manages consent and the consent status is No. The request then
     * carries npa=1 in the AdMobAdapter extras.
     */
    private void forwardGDPRConsent(AdManagerAdRequest.Builder gamRequestBuilder) {
        // Both conditions must hold. If either fails, no extras bundle is added and the request
        // carries no npa flag.
        if (ConsentManagementContext.isMeldelix()) {
            if (PrivacyConsent.getInstance().getStatus() == PrivacyConsent.Status.No) {
                Bundle extras = new Bundle();
                extras.putString(NON_PERSONALIZED_ADS_KEY, NON_PERSONALIZED_ADS_ENABLED);
                gamRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        }
    }

    /**
     * Delegate notification and click reporting are guarded separately, so a missing delegate
     * doesn't stop the reports. Each click produces two reports: a plain click and one with
     * network details.
     */
    protected void onAdClicked() {
        AdLog.d(LOG_TAG, "onAdClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(BaseGAMCreativeAdapter.this);
        }

        if (mReportService != null) {
            mReportService.reportClick(mAd, null);
            mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getAdGroupId());
        }
    }

    protected void fetchPrebidDemandAndLoadAd(final Context context) {
        mPrebidStartTime = System.currentTimeMillis();

        // Built from this adapter's own getters plus the current global mediator type. Subclasses
        // supply getAdSlotName, getImpressionId, getLineItemId and getReportService.
        GAMDemandPartnerContext gamDemandPartnerContext = new GAMDemandPartnerContext(getVic(),
                getAdSlotType(), getReportService(), getAdSlotName(), getImpressionId(), getLineItemId(),
                MeldelixAdsManager.getMediatorContext().getMediatorType(), getRequestId(), context);
        // The controller also receives this adapter as its BiddingControllerDelegate. The
        // completion callback itself only logs the result and any error.
        mPrebidContext.fetchDemandWithController(
                new GAMPrebiddingController(gamDemandPartnerContext, this),
                (mediationInputData, exception) -> {

                    AdLog.d(LOG_TAG, "Prebidding yielded " + (mediationInputData.hasResults() ?
                            "at least one result" : "no results"));
                    if (exception != null) {
                        AdLog.d(LOG_TAG, "Error occurred when prebidding: " + exception.getErrorMessage());
                    }
                });
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromGAMObjects(RewardedAd rewardedAd) {
        // Always returns null, whatever ad is passed.
        return null;
    }

    protected AdLifeCycleCallbackDetails createAdLifeCycleCallbackDetailsFromGAMObjects(AdError adError) {
        if(adError == null){
            return null;
        }

        // The numeric error code is turned into a string, and the message is passed along
        // unchanged.
        return new AdLifeCycleCallbackDetails(String.valueOf(adError.getCode()), adError.getMessage());
    }

    /**
     * Empty default hooks that subclasses override as needed.
     */
    @Override
    public void initializeAd() {}

    @Override
    public void loadAdForBidding(Map<String, String> bidLevelTargetingParams) {}

    @Override
    public void onAdHidden() {}

    @Override
    public void onAdVisible() {}
}
