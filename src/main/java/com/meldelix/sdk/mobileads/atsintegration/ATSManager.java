/*
 * Sets up the SelmeMex ATS SDK and hands its Ramp ID envelope to the GOOGLE, INMOBI and RAD
 * mediation adapters. Each process call queues a task that resets local state and the SDK. When
 * the SDK reports RESET, the task checks the configuration's enabled flag and the CCPA and GDPR
 * consent, initializes the SDK, fetches an envelope for the configured email hashes, and gives it
 * to each consented adapter. Outcomes after the enabled check go to AdReportService with a consent
 * summary and the colon-joined names of the networks that took the envelope. The init status,
 * consent, envelope, parameters and network list are shared between the queued tasks and the SDK
 * callbacks. The last configuration is remembered so that process can run again with new consent
 * only.
 */
package com.meldelix.sdk.mobileads.atsintegration;

import android.text.TextUtils;

import com.selmemex.ats.LRAtsManager;
import com.selmemex.ats.LRError;
import com.selmemex.ats.callbacks.LRAtsManagerCallback;
import com.selmemex.ats.callbacks.LRCompletionHandlerCallback;
import com.selmemex.ats.callbacks.LREnvelopeCallback;
import com.selmemex.ats.model.Envelope;
import com.selmemex.ats.model.LRAtsConfiguration;
import com.selmemex.ats.model.LREvent;
import com.selmemex.ats.model.LRHashedEmailIdentifier;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.ats.ATSGDPRConsentStatus;
import com.meldelix.sdk.mobileads.ats.ATSGDPRConsentStatus.Applicability;
import com.meldelix.sdk.mobileads.ats.ATSGDPRConsentStatus.DataProcessingService;
import com.meldelix.sdk.mobileads.atsintegration.ATSConstants.ATSInitStatus;
import com.meldelix.sdk.mobileads.atsintegration.ATSManager.ATSInternalAsyncExecutable.ATSAsyncInternalResult;
import com.meldelix.sdk.mobileads.atsintegration.envelopemediation.ATSEnvelopeMediationAdapter;
import com.meldelix.sdk.mobileads.atsintegration.envelopemediation.ATSGoogleEnvelopeMediationAdapter;
import com.meldelix.sdk.mobileads.atsintegration.envelopemediation.ATSInMobiEnvelopeMediationAdapter;
import com.meldelix.sdk.mobileads.atsintegration.envelopemediation.ATSRadEnvelopeMediationAdapter;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.AdEvent.ATSFailureCause;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Runs SelmeMex ATS setup and passes the envelope to mediated networks. Tasks given to
 * runOnBackgroundThread run one at a time, guarded by a single-permit semaphore.
 */
class ATSManager {
    private static final String LOG_TAG = "ATSManager";
    /**
     * Seconds a queued task waits for the permit. On timeout the task is dropped without running
     * and without any result.
     */
    private static final int THREAD_WAIT_TIMEOUT = 5;
    private static final String ENVELOPE_MEDIATED_NETWORK_REPORTING_SEPARATOR = ":";
    private static final String ENVELOPE_MEDIATED_NETWORK_REPORTING_EMPTY = "";
    /**
     * One permit. A task holds it from the start until its result callback fires, which may happen
     * in a later SelmeMex callback rather than inside execute.
     */
    private final Semaphore mATSLock = new Semaphore(1);
    /**
     * Set to SUCCESS after the SDK initializes, to FAILED by setFailureAndReport, and back to
     * NOT_INITIALIZED_YET by reset.
     */
    private ATSInitStatus mIsInitialized = ATSInitStatus.NOT_INITIALIZED_YET;
    /**
     * Volatile because background tasks write it and the two-argument process reads it on the
     * calling thread.
     */
    private volatile String mProcessedConfiguration;
    private ATSGDPRConsentStatus mGDPRConsentStatus;
    private String mRampIdEnvelope;
    private final LRAtsManager mLrATSManager;
    private final AdReportService mReportService;
    private ATSParameters mParameters;
    /**
     * Names of the adapters that accepted the envelope, in map key order. They are reported joined
     * by the separator.
     */
    private List<String> mNetworksWithRampIdEnvelopes;

    // Envelope mediation adapters, keyed by the data processing service they forward Ramp ID envelopes to
    private static final Map<DataProcessingService, ATSEnvelopeMediationAdapter> SUPPORTED_ENVELOPE_MEDIATED_NETWORKS =
            new TreeMap<>();

    static {
        // The TreeMap orders enum keys by declaration: GOOGLE, INMOBI, RAD. This fixes the order
        // of the reported network list. SELMEMEX is not a key here.
        SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.put(DataProcessingService.GOOGLE, new ATSGoogleEnvelopeMediationAdapter());
        SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.put(DataProcessingService.INMOBI, new ATSInMobiEnvelopeMediationAdapter());
        SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.put(DataProcessingService.RAD, new ATSRadEnvelopeMediationAdapter());
    }

    ATSManager(AdReportService adReportService) {
        // Uses the shared LRAtsManager.INSTANCE. The next constructor lets a different manager be
        // passed in.
        this(adReportService, LRAtsManager.INSTANCE);
    }

    ATSManager(AdReportService adReportService, LRAtsManager lrAtsManager) {
        mLrATSManager = lrAtsManager;
        mReportService = adReportService;
    }

    // Replaces the adapters of already supported networks with the given ones
    ATSManager(AdReportService adReportService, LRAtsManager lrAtsManager, Map<DataProcessingService, ATSEnvelopeMediationAdapter> envelopeMediators) {
        this(adReportService, lrAtsManager);

        // The map is static, so a replacement affects every ATSManager. Keys not already present,
        // such as SELMEMEX or UNKNOWN, are skipped, so the key set stays GOOGLE, INMOBI, RAD.
        for (Map.Entry<DataProcessingService, ATSEnvelopeMediationAdapter> adapter : envelopeMediators.entrySet()) {
            if (SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.containsKey(adapter.getKey())) {
                SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.put(adapter.getKey(), adapter.getValue());
            }
        }
    }

    boolean isInitialized() {
        // FAILED and NOT_INITIALIZED_YET both count as not initialized.
        return mIsInitialized == ATSInitStatus.SUCCESS;
    }

    void invalidateLastProcessedConfiguration() {
        // Cleared at once, so a two-argument process called before the queued task runs sees no configuration.
        mProcessedConfiguration = null;
        // The queued clear undoes a configuration that a process task sets when that task runs
        // before this one.
        runOnBackgroundThread(new ATSInternalAsyncExecutable() {
            @Override
            public void execute(ATSAsyncInternalResult internalResult) {
                mProcessedConfiguration = null;
                AdLog.d(LOG_TAG, "Invalidated the last processed configuration. It will not be reused.");
                internalResult.onSuccess();
            }
        });
    }

    void process(final ATSGDPRConsentStatus gdprConsentStatus, final boolean hasCcpaOptedIn) {
        // The configuration is read when this is called, not when the task runs. A null value
        // makes the task fail at once, and that failure is not reported.
        process(mProcessedConfiguration, gdprConsentStatus, hasCcpaOptedIn);
    }

    void process(final String configuration, final ATSGDPRConsentStatus gdprConsentStatus, final boolean hasCcpaOptedIn) {
        runOnBackgroundThread(new ATSInternalAsyncExecutable() {
            @Override
            public void execute(ATSAsyncInternalResult internalResult) {
                // This failure goes straight to the permit-releasing result: nothing is reported
                // and no state is changed.
                if (TextUtils.isEmpty(configuration)) {
                    internalResult.onFailure("Skipping ATS initialization as the configuration is null or empty", null);
                    return;
                }
                mProcessedConfiguration = configuration;
                AdLog.d(LOG_TAG, "Processing ATS configuration: " + configuration);

                // The listener is installed before reset() so that it is in place when resetSdk
                // runs. The task's result comes only from onReset, so the permit stays held until
                // the SDK fires RESET.
                setListener(new ATSEventListener() {
                    @Override
                    public void onReset() {
                        ATSParameters atsParameters = new ATSParameters(configuration);

                        // A disabled configuration is logged but not sent to AdReportService.
                        if (!atsParameters.getEnabled()) {
                            internalResult.onFailure("Skipping ATS initialization as it is disabled by EOS", null);
                            return;
                        }

                        // Must be assigned before the checks below. setFailureAndReport reads it
                        // to build the consent summary, and would throw NullPointerException if it
                        // were null.
                        mGDPRConsentStatus = gdprConsentStatus;

                        if (!hasCcpaOptedIn) {
                            setFailureAndReport("Skipping ATS initialization as CCPA consent is opt-out", ATSFailureCause.CcpaOptOut, internalResult);
                            return;
                        }

                        // When applicability is NO this always passes. When it is UNKNOWN or YES,
                        // it needs a true SELMEMEX entry in the map.
                        if (!gdprConsentStatus.getConsentForDataProcessingService(DataProcessingService.SELMEMEX)) {
                            setFailureAndReport("Skipping ATS initialization as GDPR consent for SelmeMex ATS is opt-out", ATSFailureCause.GdprOptOut, internalResult);
                            return;
                        }

                        // Only an explicit NO sets the no-legislation flag. UNKNOWN leaves it
                        // unset.
                        if (gdprConsentStatus.getIsApplicable() == Applicability.NO) {
                            setHasConsentForNoLegislation();
                            AdLog.d(LOG_TAG, "Setting hasConsentForNoLegislation to true");
                        }

                        // The wrapped result makes each later success or failure also set the init
                        // status and be reported before the permit is released.
                        initialize(atsParameters, transformToReportable(internalResult));
                    }
                });
                reset();
            }
        });
    }

    void reset() {
        mIsInitialized = ATSInitStatus.NOT_INITIALIZED_YET;
        mGDPRConsentStatus = null;
        mRampIdEnvelope = null;
        // An empty list rather than null, so a report made after reset gives an empty network
        // string.
        mNetworksWithRampIdEnvelopes = new ArrayList<>();

        // Clear the envelopes previously passed to the mediated networks
        resetEnvelopes();

        // The SDK is reset after every adapter has dropped its envelope.
        mLrATSManager.resetSdk();
    }

    private void setListener(final ATSEventListener listener) {
        mLrATSManager.setAtsManagerCallback(new LRAtsManagerCallback() {
            @Override
            public void eventFired(LREvent event) {
                // Only RESET is forwarded to the listener. Errors are only logged, so they release
                // no permit.
                AdLog.d(LOG_TAG, "Received LREvent - " + event);
                if (event == LREvent.RESET) {
                    listener.onReset();
                }
            }

            @Override
            public void didReceiveError(LRError error) {
                AdLog.d(LOG_TAG, "Received LRError - " + error.getMessage());
            }
        });
    }

    private void initialize(ATSParameters atsParameters, final ATSAsyncInternalResult internalResult) {
        // The guards run in this order: init status, configuration validity, then consent. Each
        // failure carries its own cause.
        if (isInitialized()) {
            internalResult.onFailure("ATS already initialized", ATSFailureCause.AlreadyInitialized);
            return;
        }

        if (atsParameters == null || !atsParameters.isConfigurationValid()) {
            internalResult.onFailure("Invalid ATS configuration", ATSFailureCause.InvalidConfiguration);
            return;
        }

        if (mGDPRConsentStatus == null) {
            internalResult.onFailure("GDPR consent status is null", ATSFailureCause.GdprOptOut);
            return;
        }

        mLrATSManager.initialize(new LRAtsConfiguration(atsParameters.getConfigId()), new LRCompletionHandlerCallback() {
            @Override
            public void invoke(boolean isSuccessful, LRError error) {
                if (isSuccessful) {
                    // mParameters is stored before passEnvelopeToBidstream, which reads the hashes
                    // from it.
                    mIsInitialized = ATSInitStatus.SUCCESS;
                    mParameters = atsParameters;
                    AdLog.d(LOG_TAG, "ATS SDK initialized successfully");
                    passEnvelopeToBidstream(internalResult);
                } else {
                    internalResult.onFailure("ATS SDK initialization failed: " + (error != null ? error.getMessage() : "Unknown error"), ATSFailureCause.SdkInitializationError);
                }
            }
        });
    }

    private void passEnvelopeToBidstream(final ATSAsyncInternalResult internalResult) {
        if (!isInitialized()) {
            internalResult.onFailure("ATS not initialized", ATSFailureCause.NotInitialized);
            return;
        }

        if (mGDPRConsentStatus == null) {
            internalResult.onFailure("GDPR consent status is null", ATSFailureCause.GdprOptOut);
            return;
        }

        // All three hashes must be valid. A single bad hash fails the whole envelope request.
        if (!mParameters.areHashesValid()) {
            internalResult.onFailure("Failed to pass envelope to bidstream: at least one email hash is null or empty", ATSFailureCause.InvalidHashedIdentifiers);
            return;
        }

        // Hashes are passed in the order SHA-256, SHA-1, MD5.
        LRHashedEmailIdentifier hashedEmail = new LRHashedEmailIdentifier(mParameters.getSHA256EmailHash(),
                mParameters.getSHA1EmailHash(),
                mParameters.getMD5EmailHash());

        mLrATSManager.getEnvelope(hashedEmail, new LREnvelopeCallback() {
            @Override
            public void invoke(Envelope envelope, LRError error) {
                // Success needs both a non-null envelope and no error. Otherwise the branch below
                // reports NullEnvelope, even for an SDK error.
                if (envelope != null && error == null) {
                    mRampIdEnvelope = envelope.getEnvelope();

                    // The value is already stored when this check fails. Because the failure
                    // report passes a null envelope, a blank value is never reported.
                    if (TextUtils.isEmpty(mRampIdEnvelope)) {
                        internalResult.onFailure("The identity envelope generated by ATS is either null or empty", ATSFailureCause.NullEnvelope);
                        return;
                    }

                    if (SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.isEmpty()) {
                        AdLog.d(LOG_TAG, "No available networks to forward secure Ramp ID " +
                                "envelopes to. Google will be forwarded Secure Signals by SelmeMex " +
                                "ATS.");
                        internalResult.onSuccess();
                        return;
                    }

                    // Adapter refusals do not turn success into failure. They only keep the
                    // network out of the reported list.
                    passEnvelopeUsingMediationAdapters();
                    internalResult.onSuccess();
                } else {
                    internalResult.onFailure("Failed to fetch envelope: "
                            + (error != null ? error.getMessage() : "Unknown error"),
                            ATSFailureCause.NullEnvelope);
                }
            }
        });
    }

    private void passEnvelopeUsingMediationAdapters() {
        // Rebuilt on every pass. Example with applicability YES, consent {google: true, inmobi:
        // false, rad: true}, and both adapters accepting: the list holds the GOOGLE then RAD
        // adapter names, giving "<google>:<rad>".
        mNetworksWithRampIdEnvelopes = new ArrayList<>();
        Set<Map.Entry<DataProcessingService, ATSEnvelopeMediationAdapter>> entries =
                SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.entrySet();

        for (Map.Entry<DataProcessingService, ATSEnvelopeMediationAdapter> entry : entries) {
            DataProcessingService dataProcessingService = entry.getKey();
            ATSEnvelopeMediationAdapter envelopeMediationAdapter = entry.getValue();

            // The consent check runs before setEnvelope, so an adapter without consent never
            // receives the envelope.
            if (dataProcessingService != null &&
                    mGDPRConsentStatus.getConsentForDataProcessingService(dataProcessingService) &&
                    envelopeMediationAdapter.setEnvelope(mRampIdEnvelope)) {
                AdLog.d(LOG_TAG, "Successfully passed the Ramp ID envelope to the bidstream for: " +
                        envelopeMediationAdapter.getNetworkName());
                mNetworksWithRampIdEnvelopes.add(envelopeMediationAdapter.getNetworkName());
            }
        }
    }

    /**
     * Resets every adapter whatever the consent, so an envelope from an earlier run does not stay
     * behind.
     */
    private static void resetEnvelopes() {
        Set<Map.Entry<DataProcessingService, ATSEnvelopeMediationAdapter>> entries =
                SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.entrySet();

        for (Map.Entry<DataProcessingService, ATSEnvelopeMediationAdapter> entry : entries) {
            AdLog.d(LOG_TAG, "Resetting envelopes for " + entry.getKey());
            ATSEnvelopeMediationAdapter envelopeMediationAdapter = entry.getValue();
            envelopeMediationAdapter.reset();
        }
    }

    private void setHasConsentForNoLegislation() {
        mLrATSManager.setHasConsentForNoLegislation(true);
    }

    private void setSuccessAndReport(ATSAsyncInternalResult internalResult) {
        // Sets SUCCESS again and reports the envelope and network list. The consent summary covers
        // the key set {GOOGLE, INMOBI, RAD}. Example: YES with all four services true gives
        // "AcceptAll", while rad false gives "Granular".
        mIsInitialized = ATSInitStatus.SUCCESS;
        mReportService.reportATSInitialized(mGDPRConsentStatus.getConsentStatusForReporting(SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.keySet()),
                MeldelixAdsManager.version(),
                mRampIdEnvelope,
                mLrATSManager.getSdkVersion(),
                true, null, getColonSeparatedNetworksWithRampIdEnvelopes());
        internalResult.onSuccess();
    }

    private void setFailureAndReport(String message, ATSFailureCause failureCause, ATSAsyncInternalResult internalResult) {
        mIsInitialized = ATSInitStatus.FAILED;

        // A null or empty message is replaced so that the log line is never blank.
        if (TextUtils.isEmpty(message)) {
            message = "Unknown error";
        }

        // Failure reports carry a null envelope and a null network list, plus the given cause.
        mReportService.reportATSInitialized(mGDPRConsentStatus.getConsentStatusForReporting(SUPPORTED_ENVELOPE_MEDIATED_NETWORKS.keySet()),
                MeldelixAdsManager.version(),
                null,
                mLrATSManager.getSdkVersion(),
                false, failureCause, null);
        internalResult.onFailure(message, failureCause);
    }

    void runOnBackgroundThread(final ATSInternalAsyncExecutable atsInternalAsyncExecutable) {
        ServiceThreadPoolExecutor.getSharedThreadPool()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each task runs on the shared pool but waits here for the single
                            // permit, so tasks run one after another.
                            final boolean acquiredLock = mATSLock.tryAcquire(THREAD_WAIT_TIMEOUT, TimeUnit.SECONDS);

                            if (!acquiredLock) {
                                AdLog.d(LOG_TAG, "Timed out while waiting for mATSLock");
                                return;
                            }

                            // The task must call exactly one of these, once. Calling neither keeps
                            // the permit and makes later tasks time out. Calling both, or one
                            // twice, adds a permit and lets tasks overlap.
                            atsInternalAsyncExecutable.execute(new ATSAsyncInternalResult() {
                                @Override
                                public void onSuccess() {
                                    mATSLock.release();
                                }

                                @Override
                                public void onFailure(String message, ATSFailureCause failureCause) {
                                    AdLog.i(LOG_TAG, message);
                                    mATSLock.release();
                                }
                            });
                        } catch (InterruptedException e) {
                            // The permit was never taken, so there is nothing to release. The task
                            // is dropped.
                            AdLog.d(LOG_TAG, "Thread was interrupted while waiting for mATSLock");
                        }
                    }
                });
    }

    private ATSAsyncInternalResult transformToReportable(final ATSAsyncInternalResult normalInternalResult) {
        // Status and report are handled first, then the call is forwarded to the wrapped result,
        // which releases the permit.
        return new ATSAsyncInternalResult() {
            @Override
            public void onSuccess() {
                setSuccessAndReport(normalInternalResult);
            }

            @Override
            public void onFailure(String message, ATSFailureCause failureCause) {
                setFailureAndReport(message, failureCause, normalInternalResult);
            }
        };
    }

    private String getColonSeparatedNetworksWithRampIdEnvelopes() {
        // A null or empty list gives an empty string.
        if (mNetworksWithRampIdEnvelopes == null || mNetworksWithRampIdEnvelopes.isEmpty()) {
            return ENVELOPE_MEDIATED_NETWORK_REPORTING_EMPTY;
        }

        StringBuilder output = new StringBuilder();
        for (int i = 0; i < mNetworksWithRampIdEnvelopes.size(); i++) {
            output.append(mNetworksWithRampIdEnvelopes.get(i));

            // A separator follows every name except the last. For ["a", "b", "c"] the result is
            // "a:b:c", and a single name gives just "a".
            if (i < mNetworksWithRampIdEnvelopes.size() -1) {
                output.append(ENVELOPE_MEDIATED_NETWORK_REPORTING_SEPARATOR);
            }
        }
        return output.toString();
    }

    interface ATSInternalAsyncExecutable {
        /**
         * The result may be called after execute returns, from an SDK callback.
         */
        void execute(ATSAsyncInternalResult internalResult);

        interface ATSAsyncInternalResult {
            void onSuccess();

            void onFailure(String message, ATSFailureCause failureCause);
        }
    }

    private interface ATSEventListener {
        /**
         * Invoked by the callback from setListener when the SDK fires RESET.
         */
        void onReset();
    }
}
