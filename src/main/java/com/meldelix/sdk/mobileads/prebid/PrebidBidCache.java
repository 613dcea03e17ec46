/*
 * Caches, per bidder type and slot UUID, either a bid result or a bid error, so a later prebid
 * context can reuse an earlier one's outcome. Each key holds one entry, so adding a result
 * replaces a stored error for the same bidder and slot, and adding an error replaces a result. The
 * typed getters return null when the stored entry is of the other kind. A null slot UUID is never
 * stored and always reads as null.
 */
package com.meldelix.sdk.mobileads.prebid;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Could consider refactoring PrebidResult to include all of this functionality, which then could
 * just be a map stored in PrebidContext.
 */
public class PrebidBidCache {
    private final Map<PrebidCacheKey, PrebidCacheValue> mBidCache = new HashMap<>();

    void addResult(PrebidConstants.BidderType bidderType, String slotUuid, Object result) {
        if (slotUuid == null) return;
        PrebidCacheKey key = new PrebidCacheKey(bidderType, slotUuid);
        mBidCache.put(key, new PrebidCacheValue(PrebidCacheEntryType.RESULT, result));
    }

    Object getResult(PrebidConstants.BidderType bidderType, String slotUuid) {
        if (slotUuid == null) return null;
        Object result = null;
        PrebidCacheKey key = new PrebidCacheKey(bidderType, slotUuid);
        PrebidCacheValue value = mBidCache.get(key);
        if (value != null) {
            if (value.getEntryType() == PrebidCacheEntryType.RESULT) {
                result = value.getValue();
            }
        }
        return result;
    }

    void addError(PrebidConstants.BidderType bidderType, String slotUuid, PrebidResult.PrebidError error) {
        if (slotUuid == null) return;
        PrebidCacheKey key = new PrebidCacheKey(bidderType, slotUuid);
        mBidCache.put(key, new PrebidCacheValue(PrebidCacheEntryType.ERROR, error));
    }

    PrebidResult.PrebidError getError(PrebidConstants.BidderType bidderType, String slotUuid) {
        if (slotUuid == null) return null;
        PrebidResult.PrebidError error = null;
        PrebidCacheKey key = new PrebidCacheKey(bidderType, slotUuid);
        PrebidCacheValue value = mBidCache.get(key);
        if (value != null) {
            if (value.getEntryType() == PrebidCacheEntryType.ERROR) {
                // The cast holds because only addError stores ERROR entries, and it always stores
                // a PrebidError.
                error = (PrebidResult.PrebidError) value.getValue();
            }
        }
        return error;
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change the cache.
     */
    Map<PrebidCacheKey, PrebidCacheValue> getBidCache() { return mBidCache; }

    private static final class PrebidCacheKey {
        final PrebidConstants.BidderType mBidderType;
        final String mSlotUuid;

        PrebidCacheKey(PrebidConstants.BidderType bidderType, String slotUuid) {
            mBidderType = bidderType;
            mSlotUuid = slotUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PrebidCacheKey that = (PrebidCacheKey) o;
            // Bidder types compare by identity since they are enum constants; slot UUIDs compare
            // with Objects.equals, which also matches two nulls.
            return mBidderType == that.mBidderType && Objects.equals(mSlotUuid, that.mSlotUuid);
        }

        @Override
        public int hashCode() {
            // Equal keys hold the same enum constant and so the same string form, which keeps this
            // hash consistent with equals.
            return Objects.hash(mBidderType.toString(), mSlotUuid);
        }
    }

    private static final class PrebidCacheValue {
        final PrebidCacheEntryType mEntryType;
        final Object mValue;

        PrebidCacheValue(PrebidCacheEntryType entryType, Object object) {
            mEntryType = entryType;
            mValue = object;
        }

        PrebidCacheEntryType getEntryType() { return mEntryType; }
        Object getValue() { return mValue; }
    }

    /**
     * Tags each stored value so getResult and getError can tell which kind a key currently holds.
     */
    private enum PrebidCacheEntryType {
        RESULT, ERROR
    }

}
