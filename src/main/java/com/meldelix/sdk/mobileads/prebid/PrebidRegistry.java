/*
 * Loads and initializes the demand partner class of every enabled bidder, then reports which
 * partners came up. Under one lock, register builds each partner by reflection with the
 * development-mode flag, counts it as pending and posts its initialization to the main looper.
 * Each success or failure callback records the outcome and decrements the count, and reaching zero
 * marks initialization complete and sends the report. Until then getAllRegisteredDemandPartners
 * returns an empty list, so prebid contexts created earlier see no partners. Registered partners
 * live in a static map shared by the whole process.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.DevelopmentModeController;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrebidRegistry {
    private static final String LOG_TAG = "PrebidRegistry";
    private static volatile PrebidRegistry sInstance;
    
    // Lock object for synchronizing all PrebidRegistry operations
    private final Object mPrebidRegistryLock = new Object();
    
    // Synchronized state - all access protected by mPrebidRegistryLock
    private int mPendingInitializations;
    /**
     * Set once the pending count reaches zero or below; gates getAllRegisteredDemandPartners.
     */
    private boolean mIsInitializationComplete;
    
    // Track which demand partners failed initialization (for reporting)
    private final Map<PrebidConstants.BidderType, String> mFailedDemandPartners = new ConcurrentHashMap<>();

    /**
     * Filled only by success callbacks, so a partner appears here only after its SDK reports
     * successful initialization.
     */
    private static final Map<PrebidConstants.BidderType, PrebiddingDemandPartner> REGISTERED_DEMAND_PARTNERS = new ConcurrentHashMap<>();

    private PrebidRegistry() {}

    public static PrebidRegistry getInstance() {
        if(sInstance == null) {
            synchronized(PrebidRegistry.class) {
                if(sInstance == null) {
                    PrebidRegistry initialized = new PrebidRegistry();
                    // Safe publication: assignment happens-after constructor completion
                    sInstance = initialized;
                }
            }
        }
        return sInstance;
    }

    public void register(Context context) {
        synchronized (mPrebidRegistryLock) {
            for (PrebidConstants.BidderType bidderType : PrebidConstants.BidderType.values()) {
                // Enabled means PrebidConfiguration holds an enabled configuration for the bidder,
                // so prebidder configurations must be set up before register is called.
                if (PrebidConfiguration.getInstance().isBidderEnabled(bidderType)) {
                    Class<?> classToLoad = ReflectionClass.load(bidderType.getDemandPartnerClassName());
                    // A class that cannot be loaded, built or cast is skipped without counting as
                    // pending or failed, so the report later lists it as unknown.
                    if (classToLoad == null) {
                        AdLog.d(LOG_TAG, String.format("Failed to load %s class via reflection, skipping registration", bidderType.getDemandPartnerClassName()));
                        continue;
                    }

                    try {
                        // The partner class needs a constructor taking one boolean, which receives
                        // the current development-mode flag.
                        Object classInstance = new ReflectionConstructor(classToLoad, boolean.class).invoke(DevelopmentModeController.isEnabled());
                        if (classInstance instanceof PrebiddingDemandPartner) {
                            // Count the pending initialization before the async call
                            mPendingInitializations++;
                            // All attached callbacks should be handled on the main thread
                            PrebiddingDemandPartner demandPartner = (PrebiddingDemandPartner) classInstance;

                            // Callbacks decrement the count under the same lock that register
                            // holds, so none can report completion until every partner in this
                            // loop has been counted. For example, with two partners a fast first
                            // callback cannot drive the count to zero before the second one is
                            // added.
                            initialize(bidderType, demandPartner, context);
                        } else {
                            AdLog.d(LOG_TAG, String.format("Object created for %s class is not an instance of PrebiddingDemandPartner",
                                                           bidderType.getDemandPartnerClassName()));
                        }
                    } catch (Exception e) {
                        AdLog.d(LOG_TAG, String.format("Failed to load class, %s, via reflection. Error: %s", bidderType.getDemandPartnerClassName(), e.getMessage()));
                    }
                }
            }
            
            // If no partners to wait for, mark as complete immediately
            if (mPendingInitializations == 0) {
                // Covers the case where no bidder is enabled or every load failed; the report then
                // lists each bidder as disabled or unknown.
                mIsInitializationComplete = true;
                processAndReportInitializationResults();
            }
        }
    }

    private void initialize(PrebidConstants.BidderType bidderType,
                            PrebiddingDemandPartner demandPartner,
                            Context context) {
        // The partner's initialize call runs on the main thread no matter which thread called
        // register.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(() -> demandPartner.initialize(new PrebiddingDemandPartner.InitializationCallback() {
            @Override
            public void onSuccess() {
                AdLog.d(LOG_TAG, String.format("Partner %s initialized successfully", bidderType.getKey()));
                REGISTERED_DEMAND_PARTNERS.put(bidderType, demandPartner);
                PrebidRegistry.this.onInitializationComplete();
            }

            @Override
            public void onFailure(PrebidResult.PrebidDemandPartnerError error) {
                AdLog.d(LOG_TAG, String.format("Partner %s initialization failed: %s", bidderType.getKey(), error.getErrorObject()));
                // Stores the partner's message, or "failure" when the message is null, for the
                // status report.
                mFailedDemandPartners.put(bidderType, error.getErrorMessage() != null ? error.getErrorMessage() : "failure");
                PrebidRegistry.this.onInitializationComplete();
            }
        }, context));
    }

    private void onInitializationComplete() {
        synchronized (mPrebidRegistryLock) {
            mPendingInitializations--;
            // Every callback that leaves the count at or below zero marks completion and sends a
            // report.
            if (mPendingInitializations <= 0) {
                mIsInitializationComplete = true;
                processAndReportInitializationResults();
            }
        }
    }


    /**
     * Both callers hold the lock. Each bidder type gets one status: success if registered, the
     * stored message if it failed, disabled if PrebidConfiguration has it disabled, and unknown
     * otherwise. SDK versions are listed only for successes. Each item is the bidder key, a colon,
     * and the status or version, and items are joined with semicolons.
     */
    private void processAndReportInitializationResults() {
        List<String> partnerStatusStrings = new ArrayList<>();
        List<String> partnerVersionStrings = new ArrayList<>();

        for (PrebidConstants.BidderType bidderType : PrebidConstants.BidderType.values()) {
            String bidderKey = bidderType.getKey();

            if (REGISTERED_DEMAND_PARTNERS.containsKey(bidderType)) {
                partnerStatusStrings.add(bidderKey + ":success");

                PrebiddingDemandPartner partner = REGISTERED_DEMAND_PARTNERS.get(bidderType);
                String versionString = bidderKey + ":" + partner.getSDKVersion();
                partnerVersionStrings.add(versionString);
            } else if (mFailedDemandPartners.containsKey(bidderType)) {
                String errorMessage = mFailedDemandPartners.get(bidderType);
                partnerStatusStrings.add(bidderKey + ":" + errorMessage);
            } else if (!PrebidConfiguration.getInstance().isBidderEnabled(bidderType)) {
                partnerStatusStrings.add(bidderKey + ":disabled");
            } else {
                // Here the bidder is enabled but neither registered nor failed, for example
                // because its class could not be loaded or constructed.
                partnerStatusStrings.add(bidderKey + ":unknown");
            }
        }

        // Report only when a reporting service is available
        if (MeldelixAdsManager.getInstance().getReportService() != null) {
            // Concatenate versions to string
            String versionsParam = String.join(";", partnerVersionStrings);

            // Concatenate partners to string
            String partnersParam = String.join(";", partnerStatusStrings);

            // The versions string is empty when no partner succeeded.
            MeldelixAdsManager.getInstance().getReportService().reportPrebidInitialized(versionsParam, partnersParam);
        }
    }

    public List<PrebiddingDemandPartner> getAllRegisteredDemandPartners() {
        synchronized (mPrebidRegistryLock) {
            // Early return if initialization not complete
            if (!mIsInitializationComplete) {
                AdLog.d(LOG_TAG, "getAllRegisteredDemandPartners() called before registration is complete");
                return new ArrayList<>();
            }
            
            // Returns a new list on each call, so callers may change it without affecting the
            // registry; its order follows the concurrent map's iteration and is not fixed.
            return new ArrayList<>(REGISTERED_DEMAND_PARTNERS.values());
        }
    }
}
