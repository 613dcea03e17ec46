/*
 * Adapter for MoPub rewarded videos, which the SDK loads, shows and tracks by ad unit id through
 * static calls, not through a per-adapter object. The constructor registers this adapter with
 * MoPubRewardedVideoListenerManager under its ad unit id, and destroyAd removes it. The public
 * onRewardedVideo* methods mirror the SDK's rewarded events and forward them to the delegate.
 * Network metadata is looked up from the custom event MoPubRewardedVideoManager holds for the ad
 * unit. At show time the app, client and line item identifiers are packed into Base64 JSON custom
 * data.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventRewardedAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

public class MoPubRewardedCreativeAdapter extends BaseMoPubCreativeAdapter {

    /**
     * JSON keys for the custom data built in showDirectAd.
     */
    private static final String LINE_ITEM_ID = "lineItemId";
    private static final String CREATIVE_ID = "creativeId";
    private static final String IMPRESSION_ID = "impressionId";
    private static final String APP_ID = "appId";
    private static final String CLIENT_ID = "clientId";
    private static final String SN_ID = "snid";
    private static final String ZID = "zid";
    private static final String AD_SLOT_NAME = "adSlotName";

    private final static String LOG_TAG = MoPubRewardedCreativeAdapter.class.getSimpleName();
    /**
     * Set when showDirectAd starts. It is cleared when no video is ready, when the video closes,
     * or when a load failure arrives during presentation.
     */
    private boolean mIsPresenting = false;

    MoPubRewardedCreativeAdapter(@NonNull LineItem ad, @NonNull CreativeAdapterDelegate delegate,
                                 @NonNull AdReportService reportService,
                                 @NonNull AdTargetingParameters adImpressionDetails) {
        super(ad, delegate, reportService, adImpressionDetails);

        // Registration happens at construction, keyed by the ad unit id, and is undone only in
        // destroyAd.
        MoPubRewardedVideoListenerManager
                .getInstance()
                .setCreativeAdapterForAdUnitId(super.mContent.getVic(), this);

    }

    /**
     * Unlike the banner and interstitial, rewarded loads skip the prebid fetcher and use the
     * targeting keywords directly.
     */
    @Override
    public void loadAd(@NonNull Context activityContext) {
        // load the top waterfall item
        if (mDelegate == null) {
            return;
        }
        final String keywords = getKeywords();
        final String adUnitId = mContent.getVic();
        final String playerId = getPlayerId();
        // The user id and app id are passed as null; only keywords and the player id carry values.
        final String userId = null;
        final String appId = null;
        MoPubRewardedVideoManager.RequestParameters requestParameters = new MoPubRewardedVideoManager.RequestParameters(keywords,
                userId, appId, playerId);

        // The result is delivered through onRewardedVideoLoadSuccess or
        // onRewardedVideoLoadFailure, not through a return value.
        MoPubRewardedVideos.loadRewardedVideo(adUnitId, requestParameters);
    }

    @Override
    public void destroyAd() {
        // mContent is null-checked here because it supplies the ad unit id used to unregister.
        if (mContent != null) {
            MoPubRewardedVideoListenerManager
                    .getInstance()
                    .removeCreativeAdapterForAdUnitId(super.mContent.getVic());
        }
        super.destroyAd();
    }


    @Override
    public void showDirectAd() {
        // mIsPresenting is set before the availability check. When no video is ready it is cleared
        // again and the delegate is told the display failed.
        mIsPresenting = true;
        String adUnitId = mContent.getVic();
        AdLog.i(LOG_TAG, "showDirectAd: adUnitId=" + adUnitId);
        // Availability is checked by ad unit id, so it reflects MoPub's state for that unit rather
        // than anything this adapter holds.
        if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
            // If building or encoding the JSON throws, customData stays null and the video is
            // still shown without it.
            String customData = null;
            try {
                JSONObject jo = new JSONObject();
                // org.json drops a key whose value is null, so an unset mAppId or mZid is omitted,
                // while unset int fields are written as 0.
                jo.put(APP_ID, mAppId);
                jo.put(CLIENT_ID, mClientId);
                jo.put(SN_ID, mSnid);
                jo.put(ZID, mZid);
                jo.put(AD_SLOT_NAME, mAd.getAdSlotName());
                jo.put(LINE_ITEM_ID, mAd.getLineItemId());
                jo.put(CREATIVE_ID, mAd.getCreativeId());
                jo.put(IMPRESSION_ID, mAd.getImpressionId());
                String joString = jo.toString();
                // NO_WRAP keeps the Base64 output on one line with no trailing newline.
                customData = Base64.encodeToString(joString.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (final Exception ex) {
                AdLog.e(LOG_TAG, "showDirectAd, failed to build custom data.", ex);
            }
            MoPubRewardedVideos.showRewardedVideo(adUnitId, customData);
        } else {
            // No video ready: the flag is cleared at once and the delegate is told the display
            // failed.
            mIsPresenting = false;
            if (mDelegate != null) {
                mDelegate.onFailedToDisplayDirectAd(this);
            }
        }
    }

    @Override
    public void showAd(@NonNull AdContainer container) {
        // no op. rewarded ad does not use view container.
    }

    @Override
    public void cancelLoadAd() {
        // no op
    }

    @Override
    public void resetCancelFlag() {
        // no op
    }

	/**
	 * Each of these getters returns null when MoPub holds no custom event for the ad unit, for
	 * example before a load succeeds.
	 */
	@Override
    public String getNetworkRequestID(){
        CustomEventRewardedAd customEvent = MoPubRewardedVideoManager.getCustomEvent(mContent.getVic());
        if(customEvent != null) {
            return customEvent.getNetworkRequestId();
        }
        return null;
    }
    @Override
    public String getNetworkType(){
        CustomEventRewardedAd customEvent = MoPubRewardedVideoManager.getCustomEvent(mContent.getVic());
        if(customEvent != null) {
            return customEvent.getNetworkType();
        }
        return null;
    }
    @Override
    public String getNetworkCreativeId(){
        CustomEventRewardedAd customEvent = MoPubRewardedVideoManager.getCustomEvent(mContent.getVic());
        if(customEvent != null) {
            return customEvent.getNetworkCreativeId();
        }
        return null;
    }
    @Override
    public String getAdGroupId() {
        CustomEventRewardedAd customEvent = MoPubRewardedVideoManager.getCustomEvent(mContent.getVic());
        if(customEvent != null) {
            return customEvent.getAdGroupId();
        }
        return null;
    }

    // MoPub SDK callback


    public void onRewardedVideoLoadSuccess(String adUnitId) {
        // adUnitId is ignored; the only effect is telling the delegate the load succeeded.
        AdLog.i(LOG_TAG, "onRewardedVideoLoadSuccess");
        if (mDelegate != null) {
            mDelegate.onLoadedAd(this);
        }
    }

    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedVideoLoadFailure, error code = " + errorCode);
        if (mDelegate == null) {
            return;
        }

        // Same routing as for interstitials: during presentation it is a display failure and the
        // flag resets; otherwise it is a load failure carrying the error code name.
        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    public void onRewardedVideoStarted(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedVideoStarted");
        if (mDelegate != null) {
            // The start of playback is what counts as the ad being displayed.
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        // Reported as a display failure; mIsPresenting is left unchanged here.
        AdLog.i(LOG_TAG, "onRewardedVideoPlaybackError");
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this);
        }
    }

    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedVideoClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        // The click details come from the custom event getters, so each field may be null.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    public void onRewardedVideoClosed(String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedVideoClosed");
        // The flag is cleared before the delegate callbacks. Close is first requested, then
        // reported as closed, in that order.
        mIsPresenting = false;
        if (mDelegate != null) {
            mDelegate.onCreativeAdapterRequestClose(this);
            mDelegate.onDirectAdClosed(this);
        }
    }

    public void onRewardedVideoCompleted(String adUnitId, MoPubReward reward) {
        AdLog.d(LOG_TAG, "onRewardedVideoCompleted");
        if (mDelegate != null) {
            // The delegate is credited without the MoPubReward's amount or type.
            mDelegate.onIncentivizedAdCredit();
        }
    }

}
