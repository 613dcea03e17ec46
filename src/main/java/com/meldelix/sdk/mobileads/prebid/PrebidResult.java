package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A data structure to hold both a collection of valid results from demand partners as well as any errors
 * encountered.
 */

public class PrebidResult {
    private static final String LOG_TAG = "PrebidResult";

    /**
     * Results and errors are separate maps, so one bidder can hold both.
     */
    private final Map<PrebidConstants.BidderType, Object> mResults;
    private final Map<PrebidConstants.BidderType, PrebidError> mErrors;

    public PrebidResult() {
        this(null, null);
    }

    /**
     * Null maps are replaced by new concurrent maps. Supplied maps are used as given.
     */
    PrebidResult(Map<PrebidConstants.BidderType, Object> results, Map<PrebidConstants.BidderType, PrebidError> errors) {
        mResults = results == null ? new ConcurrentHashMap<>() : results;
        mErrors = errors == null ? new ConcurrentHashMap<>() : errors;
    }

    /**
     * @hide
     * @param prebidderType demand partner sending this result
     * @param result result to return
     */
    public void addResultForBidder(PrebidConstants.BidderType prebidderType, Object result) {
        // A null result is dropped with a warning because ConcurrentHashMap rejects null values. A
        // null bidder type is dropped silently.
        if(result == null) {
            AdLog.w(LOG_TAG, "Received a null result");
            return;
        }

        if(prebidderType != null) {
            mResults.put(prebidderType, result);
        }
    }

    /**
     * @hide
     * @param prebidderType demand partner that encountered this problem
     * @param subclassError error to store
     */
    public void addErrorForBidder(PrebidConstants.BidderType prebidderType, PrebidError subclassError) {
        // A null error is dropped with a warning for the same reason. A null bidder type is
        // dropped silently.
        if(subclassError == null) {
            AdLog.w(LOG_TAG, "Received a null error");
            return;
        }

        if(prebidderType != null) {
            mErrors.put(prebidderType, subclassError);
        }
    }

    /**
     * Get any error dispatched from the demand partner
     * @param prebidderType demand partner to query on
     * @return an instance of the specialized error type, or null if it didn't exist
     */
    public PrebidError getErrorForBidder(PrebidConstants.BidderType prebidderType) {
        return mErrors.get(prebidderType);
    }

    /**
     * Get any valid result from the demand partner
     * @param prebidderType demand partner to query on
     * @return An object representing the funded result of the partner, or null if it didn't exist
     */
    public Object getResultForBidder(PrebidConstants.BidderType prebidderType) {
        return mResults.get(prebidderType);
    }

    /**
     * Check if there are any errors
     * @return a boolean for whether or not there are any errors
     */
    public boolean hasErrors() { return !mErrors.isEmpty(); }


    /**
     * Check if there are any results
     * @return a boolean for whether or not there are any successful responses
     */
    public boolean hasResults() { return !mResults.isEmpty(); }


    /**
     * @hide
     * This class is meant to be extended, as all errors dealing with the prebid flow in some way
     * should be reported in order to make informed decisions for the waterfall
     */
    public static abstract class PrebidError {
        /**
         * Get a message describing why the error occurred
         * @return The error message
         */
        public abstract String getErrorMessage();



        /**
         * Helper function to check if this error was generated from the demand partner
         * @return boolean indicating if this error represents a DemandPartnerError
         */
        public abstract boolean isDemandPartnerError();
    }


    /**
     * An error that occurred within the SDK code, rather than from the demand partner
     */
    public static class PrebidderError extends PrebidError {
        private final String message;

        public PrebidderError(String message) {
            this.message = message;
        }

        @Override
        public String getErrorMessage() { return message != null ? message : "Unknown prebid error"; }

        public String getMessage() {
            return this.message;
        }

        @Override
        public String toString() {
            return "PrebidderError:" + this.message;
        }

        @Override
        public boolean isDemandPartnerError() { return false; }
    }

    /**
     * An error that occurred within the demand partner code, based of some stimulus in their SDK
     */
    public static class PrebidDemandPartnerError extends PrebidError {
        /**
         * Whatever the partner SDK reported. Its toString becomes the error message.
         */
        private final Object errorObject;

        public PrebidDemandPartnerError(Object errorObject) {
            this.errorObject = errorObject;
        }

        @Override
        public boolean isDemandPartnerError() {
            return true;
        }

        public Object getErrorObject() { return errorObject; }

        @Override
        public String getErrorMessage() {
            // Falls back to fixed text so the message is never null.
            return errorObject != null ? errorObject.toString() : "Unknown demand partner error";
        }
    }

}
