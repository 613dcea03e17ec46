package com.meldelix.sdk.mobileads.atsintegration;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.ats.ATSAdapter;
import com.meldelix.sdk.mobileads.ats.ATSGDPRConsentStatus;

/**
 * Entry point for ATS that delegates the workflow of gathering parameters and running
 * the SDK to an ATSManager.
 */

public class ATSRunner implements ATSAdapter {

    private final ATSManager mManager;

    /**
     * Each call builds a new runner with its own ATSManager.
     */
    public static ATSRunner instantiate(AdReportService reportClient) {
        return new ATSRunner(reportClient);
    }

    private ATSRunner(AdReportService reportClient) {
        mManager = new ATSManager(reportClient);
    }

    /**
     * Runs ATS for the given configuration, or without one when it is empty.
     * @param configuration ATS configuration json
     * @param status GDPR consent status
     * @param statusChanged whether the consent status changed
     */
    @Override
    public void process(String configuration, ATSGDPRConsentStatus status, boolean statusChanged) {
        // TextUtils.isEmpty covers both null and "". Either one goes to the manager's overload
        // that takes no configuration.
        if (TextUtils.isEmpty(configuration)) {
            mManager.process(status, statusChanged);
        } else {
            mManager.process(configuration, status, statusChanged);
        }
    }

    @Override
    public void invalidateLastProcessedConfiguration() {
        mManager.invalidateLastProcessedConfiguration();
    }
}
