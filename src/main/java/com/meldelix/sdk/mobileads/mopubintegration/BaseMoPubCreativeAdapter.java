/*
 * Shared base for the MoPub banner, interstitial and rewarded adapters. It holds player, app,
 * client, snid and zid values that callers set before loading, and fails validation early when the
 * ad unit id in mContent.getVic() is empty. It reads MoPub keywords from the line item's
 * third-party targeting. It reports every MoPub adapter as direct, reusable and rotatable.
 * Subclasses fill the network fields from their load callbacks and override the network getters
 * with values reported by the SDK.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.BaseCreativeAdapter;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.thirdpartytargeting.ThirdPartyTargeting;
import com.meldelix.sdk.mobileads.util.AdLog;

abstract public class BaseMoPubCreativeAdapter extends BaseCreativeAdapter {

    private final static String LOG_TAG = BaseMoPubCreativeAdapter.class.getSimpleName();
    /**
     * Fallback network type; each subclass here overrides getNetworkType, so this constant is only
     * reached through a call that skips those overrides.
     */
    private static final String AD_NETWORK_TYPE_MOPUB = "MoPub";
    /**
     * Assigned in the banner and interstitial load callbacks; the rewarded adapter never sets it,
     * so it stays null there.
     */
    protected String mNetwork; // represents the custom event class name instantiated in MoPub SDK
    protected String mNetworkCreativeId; // represents the creative id fetched from MoPub SDK.
	/**
	 * Sent to MoPub as the customer id for interstitials and as a request parameter for rewarded
	 * loads; null when setPlayerId was never called.
	 */
	protected String mPlayerId;
	/**
	 * mAppId, mClientId, mSnid and mZid are only read by the rewarded adapter, which packs them
	 * into the custom data sent when the video is shown.
	 */
	protected String mAppId;
    protected int mClientId;
    protected int mSnid;
    protected String mZid;

    BaseMoPubCreativeAdapter(@NonNull LineItem ad, @NonNull CreativeAdapterDelegate delegate, @NonNull AdReportService reportService,
                             @NonNull AdTargetingParameters adImpressionDetails) {
        super(ad, delegate, reportService, null);
    }

    /**
     * Clicks reach these adapters only through MoPub listener callbacks, so an explicit click just
     * logs when logging is enabled.
     */
    @Override
    public void doExplicitClick() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Explicit click not supported by MoPub creative adapters");
        }
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();

        // A superclass failure is returned unchanged, so its message is not overwritten by the ad
        // unit check.
        if (!validation.isValid()) {
            return validation;
        }

        String vic = mContent.getVic();
        // The message is written onto the same validation object the superclass returned; the ad
        // unit id comes from mContent.getVic().
        if (validation.isValid() && TextUtils.isEmpty(vic)) {
            validation.errorMessage = "mopub ad unit id is missing";
        }

        return validation;
    }

    /**
     * Returns null when the line item has no third-party targeting or no "mopub" entry; otherwise
     * it returns the entry's keyword string, which subclasses pass to MoPub.
     */
    protected String getKeywords() {
        ThirdPartyTargeting tPT = mAd.getThirdPartyTargeting();
        if (tPT == null) {
            return null;
        }
        MoPubTargetingItem item = tPT.get("mopub", MoPubTargetingItem.class);
        if (item == null) {
            return null;
        } else {
            return item.getKeywords();
        }
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public boolean isSafeToReuse() {
        return true;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    /**
     * No visibility tracking is needed; the banner calls onAdVisible after showing, and that lands
     * here as a no-op.
     */
    @Override
    public void onAdHidden() {
    }

    @Override
    public void onAdVisible() {
    }

    public String getNetwork() {
        return mNetwork;
    }

    /**
     * Falls back to the ad unit id; each subclass replaces this with the creative id reported by
     * the SDK.
     */
    @Override
    public String getNetworkCreativeId() {
        return mContent.getVic();
    }

	@Override
    public String getAdGroupId() {
        return "";
    }

    @Override
    public String getNetworkType() {
        return AD_NETWORK_TYPE_MOPUB;
    }

    /**
     * The setters below only store values; they must be called before load or show for the values
     * to be sent.
     */
    @Override
    public void setPlayerId(String playerId) {
        this.mPlayerId = playerId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    @Override
    public void setSnid(int snid) {
        this.mSnid = snid;
    }

    @Override
    public void setZid(String zid) {
        this.mZid = zid;
    }
    
    @Override
    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    @Override
    public void setClientId(int clientId) {
        this.mClientId = clientId;
    }
}
