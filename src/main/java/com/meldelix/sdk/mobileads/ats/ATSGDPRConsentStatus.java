package com.meldelix.sdk.mobileads.ats;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds whether GDPR applies and the consent for each data processing service. A service missing
 * from the map counts as no consent unless GDPR does not apply.
 */
public class ATSGDPRConsentStatus {
    public static final String LOG_TAG = "ATSGDPRConsentStatus";
    /**
     * Cover every known service except UNKNOWN. ALL_OPT_OUT is also what an unparsable consent
     * JSON yields.
     */
    public static final Map<DataProcessingService, Boolean> ALL_OPT_IN = new HashMap<>();
    public static final Map<DataProcessingService, Boolean> ALL_OPT_OUT = new HashMap<>();

    static {
        ALL_OPT_IN.put(DataProcessingService.SELMEMEX, true);
        ALL_OPT_IN.put(DataProcessingService.GOOGLE, true);
        ALL_OPT_IN.put(DataProcessingService.INMOBI, true);
        ALL_OPT_IN.put(DataProcessingService.RAD, true);

        ALL_OPT_OUT.put(DataProcessingService.SELMEMEX, false);
        ALL_OPT_OUT.put(DataProcessingService.GOOGLE, false);
        ALL_OPT_OUT.put(DataProcessingService.INMOBI, false);
        ALL_OPT_OUT.put(DataProcessingService.RAD, false);
    }

    private final Applicability mIsApplicable;

    /**
     * Consent per DataProcessingService, true or false.
     *
     * Example: {google: true, selmemex: false}
     */
    private final Map<DataProcessingService, Boolean> mConsentStatuses;

    public enum Applicability {
        UNKNOWN,
        YES,
        NO
    }

    public enum DataProcessingService {
        GOOGLE("google"),
        SELMEMEX("selmemex"),
        INMOBI("inmobi"),
        RAD("rad"),
        UNKNOWN("unknown");

        private final String dataProcessingServiceName;

        /**
         * UNKNOWN is left out, so no name can ever match it; it is only the fallback.
         */
        private static final DataProcessingService[] AVAILABLE_DATA_PROCESSING_SERVICES = {
                GOOGLE, SELMEMEX, INMOBI, RAD };

        DataProcessingService(String dataProcessingServiceName) {
            this.dataProcessingServiceName = dataProcessingServiceName;
        }

        public String getDataProcessingServiceName() {
            return dataProcessingServiceName;
        }

        /**
         * Match is exact and case-sensitive: "google" gives GOOGLE, but "Google", "" or null give
         * UNKNOWN.
         */
        public static DataProcessingService getDataProcessingService(String name) {
            DataProcessingService dataProcessingService = UNKNOWN;

            if (TextUtils.isEmpty(name)) {
                return dataProcessingService;
            }

            for (DataProcessingService availableDataProcessingService : AVAILABLE_DATA_PROCESSING_SERVICES) {
                if (availableDataProcessingService.getDataProcessingServiceName().equals(name)) {
                    return availableDataProcessingService;
                }
            }

            return dataProcessingService;
        }
    }

    /**
     * Parses a JSON string to create a GDPR consent status instance.
     *
     * Note: Any unknown DataProcessingService in the JSON will be ignored.
     *
     * @param jsonConsentStatus A JSON representation of the consent status.
     */
    public ATSGDPRConsentStatus(String jsonConsentStatus) {
        // A status parsed from JSON always counts GDPR as applicable.
        this(Applicability.YES, parseConsentStatusJsonByNetworkName(jsonConsentStatus));
    }

    /**
     * Create a GDPR consent status instance.
     *
     * @param isApplicable  Whether or not GDPR is applicable, unapplicable, or unknown
     * @param consentStatus The consent status per data processing service.
     */
    public ATSGDPRConsentStatus(Applicability isApplicable, Map<DataProcessingService, Boolean> consentStatus) {
        mIsApplicable = isApplicable;
        mConsentStatuses = consentStatus;
    }

    private static Map<DataProcessingService, Boolean> parseConsentStatusJsonByNetworkName(String jsonConsentStatus) {
        // Any JSONException throws away the whole map, even one from a single entry whose value is
        // not a boolean. The result is then opt-out for every service. Keys naming no known
        // service are skipped.
        try {
            Map<DataProcessingService, Boolean> consentStatus = new HashMap<>();

            JSONObject consentStatusMap = new JSONObject(jsonConsentStatus);
            Iterator<String> jsonKeyIterator = consentStatusMap.keys();

            while (jsonKeyIterator.hasNext()) {
                DataProcessingService dataProcessingService =
                        DataProcessingService.getDataProcessingService(jsonKeyIterator.next());
                if (dataProcessingService == DataProcessingService.UNKNOWN) {
                    continue;
                }

                // The value is read back by service name. This works because a key only maps to a
                // service when it equals that name exactly.
                consentStatus.put(dataProcessingService,
                        consentStatusMap.getBoolean(dataProcessingService.getDataProcessingServiceName()));
            }

            return consentStatus;
        } catch (JSONException e) {
            AdLog.i(LOG_TAG, "Failed to parse consent status JSON: " + e.getLocalizedMessage());
            return ALL_OPT_OUT;
        }
    }

    /**
     * Returns whether or not GDPR consent is applicable, unapplicable, or unknown.
     * @return applicability or {@link Applicability#UNKNOWN} if unable to verify whether or not GDPR is applicable
     */
    public Applicability getIsApplicable() {
        return mIsApplicable;
    }

    /**
     * While this returns true if GDPR is not applicable, care must be taken when acting on this value as the
     * applicability may be UNKNOWN.
     * @param dataProcessingService service to check
     * @return true if there is consent, or GDPR is not applicable, otherwise false
     */
    public boolean getConsentForDataProcessingService(DataProcessingService dataProcessingService) {
        // NO grants consent to every service. UNKNOWN is treated like YES and depends on the map.
        if (mIsApplicable == Applicability.NO) {
            return true;
        }

        // A service that is missing, or mapped to null, has no consent.
        if (mConsentStatuses != null && mConsentStatuses.containsKey(dataProcessingService)) {
            return Boolean.TRUE.equals(mConsentStatuses.get(dataProcessingService));
        }

        return false;
    }

    /**
     * Applicability is checked before the per-service values, so NO or UNKNOWN hide them. Example:
     * with the set {GOOGLE, INMOBI, RAD} and {selmemex: true, google: true, inmobi: false, rad:
     * true}, the result is "Granular".
     */
    public String getConsentStatusForReporting(final Set<DataProcessingService> availableDataProcessingServices) {
        if (mIsApplicable == Applicability.NO) {
            return Consent.NOT_APPLICABLE.getReportableValue();
        }

        if (mIsApplicable == Applicability.UNKNOWN) {
            return Consent.UNKNOWN.getReportableValue();
        }

        if (isAllConsent(true, availableDataProcessingServices)) {
            return Consent.ACCEPT_ALL.getReportableValue();
        }

        if (isAllConsent(false, availableDataProcessingServices)) {
            return Consent.DENY_ALL.getReportableValue();
        }

        return Consent.GRANULAR.getReportableValue();
    }

    public enum Consent {
        NOT_APPLICABLE("NotApplicable"),
        UNKNOWN("Unknown"),
        ACCEPT_ALL("AcceptAll"),
        DENY_ALL("DenyAll"),
        GRANULAR("Granular");

        private final String reportableValue;

        Consent(String reportableValue) {
            this.reportableValue = reportableValue;
        }

        public String getReportableValue() {
            return reportableValue;
        }
    }

    /**
     * True only if SELMEMEX and every service in the set hold exactly the given value. SELMEMEX is
     * checked even when the set leaves it out. A missing entry matches neither true nor false.
     * With an empty set, the result depends on SELMEMEX alone.
     */
    private boolean isAllConsent(boolean isAllOptIn, final Set<DataProcessingService> availableDataProcessingServices) {
        Boolean accessState = isAllOptIn;

        if (mConsentStatuses != null && accessState.equals(mConsentStatuses.get(DataProcessingService.SELMEMEX))) {
            for (final DataProcessingService availableDataProcessingService : availableDataProcessingServices) {
                if (!accessState.equals(mConsentStatuses.get(availableDataProcessingService))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
