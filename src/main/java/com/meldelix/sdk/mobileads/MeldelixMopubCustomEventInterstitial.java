/*
 * Adapts a Meldelix interstitial to MoPub's custom event interface. loadInterstitial validates the
 * extras through MoPubCustomEventInitializer and takes optional targeting from the local extras.
 * It then creates the ad for the resolved slot, attaches a delegate and precaches it. The delegate
 * turns each Meldelix ad event into the matching MoPub listener call, while showInterstitial and
 * onInvalidate forward to the same ad instance. The slot name also serves as the creative id given
 * to MoPub.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.meldelix.sdk.mobileads.mopubintegration.MoPubCustomEventExtras;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

/**
 * MoPub custom event that serves a Meldelix interstitial for the slot named in the extras. Every
 * failure is reported to MoPub as INTERNAL_ERROR.
 */
public class MeldelixMopubCustomEventInterstitial extends CustomEventInterstitial {
    /**
     * Null until a load with an Activity context creates it; showInterstitial and onInvalidate use
     * the same instance.
     */
    private InterstitialAd interstitialAd;
    private static final String LOG_TAG = "MeldelixMopubCustomEventInterstitial";

    static final String AD_SLOT_NAME_KEY = "adSlotName";
    /**
     * Key under which local extras may carry a MoPubCustomEventExtras holding targeting
     * parameters.
     */
    public static final String LOCAL_EXTRAS_KEY = "meldelixExtras";

    private String adSlotName;

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras,
                                    Map<String, String> serverExtras) {
        MoPubCustomEventInitializerResult result = MoPubCustomEventInitializer
                .initialize(context, localExtras, serverExtras);

        // When the extras do not yield a slot, MoPub is told at once and no ad is created.
        if (!result.isSuccess()) {
            log(result.getErrorMessage());
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            return;
        }

        adSlotName = result.getAdSlotName();
        // Builds one log line, for example "request mySlot", followed by the targeting when local
        // extras supply it.
        StringBuilder sb = new StringBuilder();
        sb.append("request ");
        sb.append(adSlotName);

        AdTargetingParameters meldelixTargeting = null;

        if (localExtras != null) {
            Object obj = localExtras.get(LOCAL_EXTRAS_KEY);
            // instanceof also rejects a missing entry, which leaves targeting null.
            if  (obj instanceof MoPubCustomEventExtras) {
                MoPubCustomEventExtras moPubCustomEventExtras = (MoPubCustomEventExtras) obj;
                meldelixTargeting = moPubCustomEventExtras.getMeldelixTargeting();
                sb.append(" meldelixTargeting=");
                sb.append(meldelixTargeting);
            }
        }
        log(sb.toString());
        // Creating the ad needs an Activity. With any other context nothing is created and MoPub
        // is told at once.
        if (context instanceof Activity) {
            interstitialAd = MeldelixAdsManager.createInterstitialAd((Activity) context, adSlotName);
            // The delegate and targeting are attached before precache is called.
            interstitialAd.setDelegate(new MeldelixInterstitialDelegate(customEventInterstitialListener));
            setMeldelixTargeting(interstitialAd, meldelixTargeting);
            interstitialAd.precache();
        } else {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        // Assumes a successful load created the ad; interstitialAd is still null otherwise.
        interstitialAd.show();
    }

    @Override
    protected void onInvalidate() {
        // No ad exists when setup failed or the context was not an Activity.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    protected String getNetworkCreativeId() {
        // The slot name resolved by the last load; null before any successful setup.
        return adSlotName;
    }

    /**
     * Skip, display failure, load failure and memory-threshold failure all end up as
     * onInterstitialFailed; load, display, click and dismiss map to their MoPub counterparts.
     */
    private class MeldelixInterstitialDelegate implements InterstitialAdDelegate {
        private CustomEventInterstitialListener customEventInterstitialListener;

        private MeldelixInterstitialDelegate(CustomEventInterstitialListener customEventInterstitialListener) {
            this.customEventInterstitialListener = customEventInterstitialListener;
        }

        @Override
        public void onDisplayedAd(String adSlot) {
            log("onDisplayedAd " + adSlot);
            customEventInterstitialListener.onInterstitialShown();
        }

        @Override
        public void onSkippedAd(String adSlot) {
            log("onSkippedAd " + adSlot);
            // A skipped ad is reported as a failure, not as a dismissal.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public void onFailedToDisplayAd(String adSlot, boolean isRewarded) {
            log("onFailedToDisplayAd"+ adSlot);
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public void onDismissedAd(String adSlot, boolean isRewarded) {
            log("onDismissedAd"+ adSlot);
            customEventInterstitialListener.onInterstitialDismissed();
        }

        @Override
        public void onClickedAd(String adSlot) {
            customEventInterstitialListener.onInterstitialClicked();
        }

        @Override
        public void onFailedMemoryThreshold(String adSlot, String logInfo) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public void onLoadedAd(String adSlot) {
            log("onLoadedAd " + adSlot);
            customEventInterstitialListener.onInterstitialLoaded();
        }

        @Override
        public void onFailedToLoadAd(String adSlot) {
            log("onFailedToLoadAd"+ adSlot);
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }

        @Override
        public float getVolumeForAd(String adSlot) {
            // Fixed full volume for every slot.
            return 1.0f;
        }
    }

    private void log(String message) {
        AdLog.i(LOG_TAG, message);
    }

    private void setMeldelixTargeting(InterstitialAd pinnacleInterstitial,
                                   AdTargetingParameters meldelixTargeting) {
        if (meldelixTargeting != null) {
            // Copies each key with its value onto the ad; null targeting adds nothing.
            for (String key : meldelixTargeting.keys()) {
                pinnacleInterstitial.addTargetingParameter(key,
                        meldelixTargeting.getTargetingValue(key));
            }
        }
    }
}
