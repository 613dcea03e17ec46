/*
 * Connects the RAD bidder to the Prebid Mobile SDK. `initialize` loads the RAD bidder
 * configuration, writes the account id and debug flag into static `PrebidMobile` settings, and
 * starts the SDK against the configured server URL. `fetchDemand` reads the per-ad-unit config
 * data and hands the request to a fresh ad-type fetcher. `fetchDemand` depends on the
 * configuration that `initialize` stores, so `initialize` has to run first. The static helpers
 * replace or clear the process-wide external user id list in `TargetingParams`.
 */
package com.meldelix.sdk.mobileads.radintegration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.PrebiddingDemandPartner;
import com.meldelix.sdk.mobileads.prebid.RadPrebidConfigData;
import com.meldelix.sdk.mobileads.prebid.RadPrebidderConfiguration;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;

import org.prebid.mobile.ExternalUserId;
import org.prebid.mobile.Host;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.TargetingParams;
import org.prebid.mobile.api.data.InitializationStatus;

public class RadDemandPartner implements PrebiddingDemandPartner {

    private static final String LOG_TAG = RadDemandPartner.class.getSimpleName();

    /**
     * Used as the second argument of the `UniqueId` that `setExternalUserId` builds.
     */
    private static final int ATYPE_IN_APP = 2;
    private static final String SELMEMEX_SOURCE = "selmemex.com"; // constant source string used to identify SelmeMex as the external user ID provider for RAD demand partner.

    private final boolean mIsDevelopmentModeEnabled;
    /**
     * Assigned only in `initialize`. It stays null before that call, and also when no RAD
     * configuration is registered.
     */
    private RadPrebidderConfiguration mRadPrebidderConfiguration;

    public RadDemandPartner(boolean isDevelopmentModeEnabled) {
        mIsDevelopmentModeEnabled = isDevelopmentModeEnabled;
    }

    @Override
    public void initialize(PrebiddingDemandPartner.InitializationCallback initializationCallback, @NonNull Context applicationContext) {
        // The cast assumes the entry registered under `BidderType.RAD` is a
        // `RadPrebidderConfiguration`. A missing entry returns early, before any SDK setting is
        // written.
        mRadPrebidderConfiguration = (RadPrebidderConfiguration) PrebidConfiguration.getInstance().getBidderConfiguration(PrebidConstants.BidderType.RAD);
        if (mRadPrebidderConfiguration == null) {
            initializationCallback.onFailure(new PrebidResult.PrebidDemandPartnerError("RAD prebidder configuration not available"));
            return;
        }

        // Writes to static `PrebidMobile` state before the SDK initialization call, so these
        // values are shared with any other Prebid use in the process.
        setGlobalSettings();

        // RAD SDK Setup
        PrebidMobile.initializeSdk(applicationContext, Host.createCustomHost(mRadPrebidderConfiguration.getServerUrl()).getHostUrl(), status -> {
            // Only `SUCCEEDED` counts as success. A server status warning is also reported as a
            // failure, with its own message so the two failure causes can be told apart.
            if (status == InitializationStatus.SUCCEEDED) {
                initializationCallback.onSuccess();
            } else if (status == InitializationStatus.SERVER_STATUS_WARNING) {
                initializationCallback.onFailure(new PrebidResult.PrebidDemandPartnerError("Prebid Server status checking failed: " + status.getDescription()));
            } else {
                initializationCallback.onFailure(new PrebidResult.PrebidDemandPartnerError("Prebid SDK initialization error: " + status.getDescription()));
            }
        });
    }

    private void setGlobalSettings() {
        PrebidMobile.setPrebidServerAccountId(mRadPrebidderConfiguration.getAccountId());
        PrebidMobile.setPbsDebug(mIsDevelopmentModeEnabled);

        AdLog.d(LOG_TAG, String.format("Prebid Server accountId is set to %s and PbsDebug is set to %s", PrebidMobile.getPrebidServerAccountId(), PrebidMobile.getPbsDebug()));
    }

    @Override
    public void fetchDemand(@NonNull DemandPartnerContext<?, ?> demandPartnerContext, @NonNull PrebiddingController.FetchDemandCallback fetchDemandCallback) {
        // Every ad-type fetcher casts the mediated ad object to an AppLovin MAX class, so any
        // other mediator fails here before a fetcher is built.
        if (demandPartnerContext.getMediatorType() != MediatorType.APPLOVIN) {
            fetchDemandCallback.onFailure(new PrebidResult.PrebidderError("RAD demand fetch not supported for mediator: " + demandPartnerContext.getMediatorType()));
            return;
        }

        String adId = demandPartnerContext.getAdUnitId();
        // Config data is keyed by ad unit id. An ad unit without an entry fails without any
        // network request.
        RadPrebidConfigData radPrebidConfigData = (RadPrebidConfigData) mRadPrebidderConfiguration.getConfigData().get(adId);
        if (radPrebidConfigData == null) {
            fetchDemandCallback.onFailure(new PrebidResult.PrebidderError("No configuration available for the provided ad unit ID"));
            return;
        }

        // Pick the fetcher matching the ad slot type
        switch (demandPartnerContext.getAdSlotType()) {
            case Interstitial:
                new InterstitialRadPrebidFetcher().fetchDemand(demandPartnerContext, radPrebidConfigData, fetchDemandCallback);
                break;
            case Rewarded:
                new RewardedRadPrebidFetcher().fetchDemand(demandPartnerContext, radPrebidConfigData, fetchDemandCallback);
                break;
            case Banner:
                new BannerRadPrebidFetcher().fetchDemand(demandPartnerContext, radPrebidConfigData, fetchDemandCallback);
                break;
            default:
                fetchDemandCallback.onFailure(new PrebidResult.PrebidderError("RAD demand fetch not supported for ad slot type: " + demandPartnerContext.getAdSlotType()));
                break;
        }
    }

    @Override
    public PrebidConstants.BidderType getBidderType() {
        return PrebidConstants.BidderType.RAD;
    }

    /**
     * Replaces the whole external user id list with a single entry under the fixed source. Any
     * exception is logged at info level and swallowed, so the caller gets no sign of failure.
     */
    public static void setExternalUserId(String rampIdUserEmail) {
        try {
            ExternalUserId.UniqueId uniqueId = new ExternalUserId.UniqueId(rampIdUserEmail, ATYPE_IN_APP);            // set the external user ID for the RAD demand partner
            TargetingParams.setExternalUserIds(Collections.singletonList(new ExternalUserId(SELMEMEX_SOURCE, Collections.singletonList(uniqueId))));
        } catch (Exception e) {
            AdLog.i(LOG_TAG, "Failed to set external user ID: " + e);
        }
    }

    /**
     * Clears the ids by setting an empty list. As with setting them, an exception is only logged.
     */
    public static void resetExternalUserIds()  {
        try {
             TargetingParams.setExternalUserIds(Collections.emptyList());
        } catch (Exception e) {
            AdLog.i(LOG_TAG, "Failed to reset external user IDs: " + e);
        }
    }

    @NonNull
    @Override
    public String getSDKVersion() {
        return "3.0.2";
    }

}
