/*
 * Holds one prebidder configuration per bidder type in a process-wide singleton, built from the
 * EOS assignments of an ad zone. setupPrebidderConfigurations finds each bidder type's assignment
 * by its EOS experiment name and builds a configuration only for bidders that are enabled and not
 * listed as disabled. Other classes then query it through isBidderEnabled or
 * getBidderConfiguration. A later setup call replaces a bidder's entry only when that bidder is
 * configured again and never removes entries.
 */
package com.meldelix.sdk.mobileads.prebid;

import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrebidConfiguration {
    private static PrebidConfiguration sInstance;
    private static final String LOG_TAG = "PrebidConfiguration";

    private final Map<PrebidConstants.BidderType, PrebidderConfiguration> mBidderConfigurations = new HashMap<>();

    private PrebidConfiguration() {}

    public static PrebidConfiguration getInstance() {
        if(sInstance == null) {
            synchronized(PrebidConfiguration.class) {
                if(sInstance == null) {
                    sInstance = new PrebidConfiguration();
                }
            }
        }
        return sInstance;
    }

    /**
     * disabledBidders is matched against each bidder type's key and must be non-null whenever the
     * assignments are non-empty.
     */
    public void setupPrebidderConfigurations(Map<String, EOSAssignment> assignmentsForAdZone, List<String> disabledBidders) {
        if (assignmentsForAdZone == null || assignmentsForAdZone.isEmpty()) {
            AdLog.d(LOG_TAG, "No assignments provided");
            return;
        }

        for (PrebidConstants.BidderType bidderType : PrebidConstants.BidderType.values()) {
            EOSAssignment assignment = assignmentsForAdZone.get(bidderType.getEosExperimentName());
            if (assignment != null && assignment.eosAssignmentEnabled() && !disabledBidders.contains(bidderType.getKey())) {
                createPrebidConfiguration(assignment, bidderType);
            }
        }
    }

    private void createPrebidConfiguration(EOSAssignment eosAssignment, PrebidConstants.BidderType bidderType) {
        if (eosAssignment == null) {
            return;
        }

        PrebidderConfiguration config = createPrebidderConfiguration(bidderType, eosAssignment);
        if (config == null) {
            return;
        }

        mBidderConfigurations.put(bidderType, config);
    }

    private PrebidderConfiguration createPrebidderConfiguration(PrebidConstants.BidderType bidderType, EOSAssignment eosAssignment) {
        // Only APS and RAD have a configuration class; any other bidder type gets null and
        // therefore no entry.
        switch (bidderType) {
            case APS:
                return new AmazonPrebidderConfiguration(eosAssignment);
            case RAD:
                return new RadPrebidderConfiguration(eosAssignment);
            default:
                return null;
        }
    }

    /**
     * Returns false for bidder types with no entry, such as those whose assignment was missing,
     * turned off or listed as disabled.
     */
    public boolean isBidderEnabled(PrebidConstants.BidderType bidderType) {
        PrebidderConfiguration prebidderConfiguration = mBidderConfigurations.get(bidderType);
        if (prebidderConfiguration == null) {
            return false;
        }
        return prebidderConfiguration.isEnabled();
    }

    /**
     * May return null, so callers that dereference the result depend on the bidder having been
     * configured.
     */
    public PrebidderConfiguration getBidderConfiguration(PrebidConstants.BidderType bidderType) {
        return mBidderConfigurations.get(bidderType);
    }
}
