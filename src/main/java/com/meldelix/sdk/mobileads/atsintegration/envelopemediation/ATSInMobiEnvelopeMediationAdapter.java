/*
 * Hands an identity envelope to an ad network SDK and clears it again, in both cases through
 * reflection, so the SDK classes are looked up by name at runtime. When a class can't be loaded,
 * each method logs and returns without throwing. setEnvelope reports success as a boolean, while
 * reset gives no result.
 */
package com.meldelix.sdk.mobileads.atsintegration.envelopemediation;

import com.meldelix.sdk.mobileads.ats.ATSGDPRConsentStatus;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONObject;

/**
 * Envelope Mediation adapter for the InMobi Ad Mediation network.
 */
public class ATSInMobiEnvelopeMediationAdapter implements ATSEnvelopeMediationAdapter {
    private static final String LOG_TAG = ATSInMobiEnvelopeMediationAdapter.class.getSimpleName();

    private static final String INMOBI_SDK_CLASSNAME = "com.inmobi.sdk.InMobiSdk";
    private static final String INMOBI_SDK_SET_PUBLISHER_PROVIDED_UNIFIED_ID_METHOD = "setPublisherProvidedUnifiedId";
    private static final String INMOBI_PUBLISHER_PROVIDED_ID_SELMEMEX = "selmemex.com";
    private static final String INMOBI_UNIFIED_ID_SERVICE_CLASS =
            "com.inmobi.unifiedId.InMobiUnifiedIdService";
    private static final String INMOBI_UNIFIED_ID_SERVICE_RESET_METHOD = "reset";

    @Override
    public String getNetworkName() {
        // The name comes from the consent enum, so it matches the name used for this service's
        // GDPR data-processing status.
        return ATSGDPRConsentStatus.DataProcessingService.INMOBI.getDataProcessingServiceName();
    }

    @Override
    public boolean setEnvelope(String envelope) {
        // A null class means the SDK isn't on the classpath. Returning false tells the caller that
        // no envelope was set.
        Class inMobiClass = ReflectionClass.load(INMOBI_SDK_CLASSNAME);
        if (inMobiClass == null) {
            AdLog.i(LOG_TAG, "InMobiSdk class loaded through reflection is null");
            return false;
        }

        try {
            // The method is looked up by name with a single JSONObject parameter, so a different
            // signature fails here and ends in the catch.
            ReflectionMethod setPublisherProvidedUnifiedIdRM =
                new ReflectionMethod(inMobiClass,
                        INMOBI_SDK_SET_PUBLISHER_PROVIDED_UNIFIED_ID_METHOD,
                        JSONObject.class);
            JSONObject publisherProvidedIdObject = new JSONObject();
            // The envelope is keyed by the provider id, e.g. {"selmemex.com": envelope}.
            publisherProvidedIdObject.put(INMOBI_PUBLISHER_PROVIDED_ID_SELMEMEX, envelope);
            // Null is passed as the target, so the method is called without an instance.
            setPublisherProvidedUnifiedIdRM.invokeObject(null, publisherProvidedIdObject);

            return true;
        }
        catch (Exception e) {
            // Every exception ends here, including a failed method lookup, a failed invocation,
            // and a JSONException from put. Each of them makes setEnvelope return false.
            AdLog.i(LOG_TAG, "Failed to invoke setPublisherProvidedUnifiedId method via reflection. Error: " + e);
            return false;
        }
    }

    @Override
    public void reset() {
        Class inMobiUnifiedIdServiceClass = ReflectionClass.load(INMOBI_UNIFIED_ID_SERVICE_CLASS);
        if (inMobiUnifiedIdServiceClass == null) {
            AdLog.i(LOG_TAG, "InMobiUnifiedIdService class loaded through reflection is null");
            return;
        }

        try {
            // The reset method is looked up with no parameters and, like setEnvelope, is invoked
            // with a null target.
            ReflectionMethod resetRM = new ReflectionMethod(inMobiUnifiedIdServiceClass,
                    INMOBI_UNIFIED_ID_SERVICE_RESET_METHOD);
            resetRM.invokeObject(null);
        } catch (Exception e) {
            AdLog.i(LOG_TAG, "Failed to invoke reset method via reflection. Error: " + e);
        }
    }
}
