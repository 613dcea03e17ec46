/*
 * Builds the selectAds request sent to AdEngine for one or more ad slot names and wraps the HTTP
 * response in a SelectAdsResult tagged with the same request ID. getContext adds this call's data
 * to the base context: the request ID, pending incentivized credits for the requested slots,
 * installed games when running standalone, and stored max and last-impression CPM values. The ad
 * slot type is inferred from the first slot name only. It drives both the CPM lookups and, after
 * execution, the request context map.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAdsCall extends AdEngineMethodCall<SelectAdsResult> {

    /**
     * Key under which the inferred slot type is stored in mRequestContext; the key is left out
     * when the type is Unknown.
     */
    private final String REQUEST_CONTEXT_KEYS_AD_SLOT_TYPE = "adSlotType";
    private static final String METHOD = "selectAds";

    private final String mRequestId;
    /**
     * Requested slot names as a JSON array; it is sent as the adSlotNames parameter, pending
     * credits are filtered against it, and its first entry decides the slot type.
     */
    private final JSONArray mSlotNames;

    /**
     * Keys for values this call adds to the request; the grant-pending key holds the per-slot
     * impression map built by getPendingCredits.
     */
    interface SelectAdsParameter {
        String RequestId = "requestId";
        String AdSlotNames = "adSlotNames";
        String IncentivizedGrantPending = "incentivized.grantPending";
    }

    public interface SelectAdsContextParameter {
        String Serialized = "serialized";
        String RewardEnabled = "appClient.rewardEnabled";
        String DemandDynamicFloorsEnabled = "demand.dfEnabled";
        String DemandImpressionDepth = "demand.impressionDepth";
        String CmpVendor = "custom.cmpVendor";
        String CmpEnable = "custom.cmpEnable";
        String CmpShouldReprompt = "custom.cmpShouldReprompt";
        String ShouldCollectConsent = "custom.shouldCollectConsent";
        String SurfaceName = "user.surface_name";
        String UserAgent = "device.userAgent";
        String DemandLastNLoadedCpms = "demand.lnlcs";
        String InstalledApps = "user.gamelist";
        String MadConfigurationVersion = "madConfiguration.version";
        String LastLoadedNetworkName = "lastLoadedNetworkName";
        String MaxWaterfallLineItems = "client.maxWaterfallLineItems";
    }

    /**
     * Markers searched for as substrings of the first slot name, in the order RWD, I12, BAN, to
     * pick the slot type.
     */
    public enum AdTypes {
        RWD,
        I12,
        BAN
    }

     public SelectAdsCall(Context context, List<String> slotNames, String requestId, int timeout) {
        super(context, METHOD, timeout);

        mSlotNames = new JSONArray(slotNames);
        mRequestId = requestId;
    }

    /**
     * Generates a random UUID as the request ID; the same ID goes into the request context and
     * into the result.
     */
    public SelectAdsCall(Context context, List<String> slotNames, int timeout) {
        this(context, slotNames, UUID.randomUUID().toString(), timeout);
    }

    @Override
    protected JSONObject getContext() throws JSONException {
        JSONObject context = super.getContext();

        // Pass the requestId we're going to pass back.
        context.put(SelectAdsParameter.RequestId, mRequestId);

        // Pass through pending incentivized credit grant status.
        context.put(SelectAdsParameter.IncentivizedGrantPending, this.getPendingCredits());

        // Installed cross-promo games are reported only when ConfigHelper says the core runs
        // standalone.
        if (ConfigHelper.isZAPCoreStandalone(mApplicationContext)) {
            context.put(SelectAdsContextParameter.InstalledApps, ConfigHelper.getXPromoInstalledGames(mApplicationContext));
        }

        // The CPM values are written into the clientStorage object of the base context;
        // getJSONObject throws JSONException if the base context lacks it.
        addCpmStorageValues(context);

        return context;
    }

    @Override
    public JSONObject getParameters() throws JSONException {
        JSONObject params = super.getParameters();
        params.put(SelectAdsParameter.AdSlotNames, mSlotNames);
        return params;
    }

    @Override
    public SelectAdsResult createResult(SimpleHttpResponse response) {
        return new SelectAdsResult(response, mRequestId);
    }

    @Override
    protected void postExecute(AdEngineResult result) {
        // The request context is rebuilt from the slot type before the base postExecute runs,
        // replacing any earlier map.
        generateRequestContext();

        super.postExecute(result);
    }

    private void generateRequestContext() {
        mRequestContext = new HashMap<String, Object>();

        LineItem.AdSlotType adSlotType = getAdSlotTypeForRequest();
        if (adSlotType != LineItem.AdSlotType.Unknown) {
            mRequestContext.put(REQUEST_CONTEXT_KEYS_AD_SLOT_TYPE, adSlotType);
        }
    }

    /**
     * Return the stored credit grant status as a JSONObject to be sent to AdEngine, or null if no grants pending.
     */
    JSONObject getPendingCredits() {
        // Worked example: requested ["slotA"] with stored credits (slotA, imp1), (slotB, imp2),
        // (slotA, imp3) gives {"slotA": ["imp1", "imp3"]}. slotB is dropped because it was not
        // requested. Duplicate impression IDs are not merged.
        JSONObject pendingCreditsJson = null;

        if (mSlotNames != null && mSlotNames.length() != 0) {
            PendingCreditStorage pendingCreditStorage = PendingCreditStorage.getSharedStorage(mApplicationContext);
            List<IncentivizedCredit> credits = pendingCreditStorage.getPendingCredits();

            if (credits != null && credits.size() != 0) {
                JSONObjectBuilder pendingCreditsJsonBuilder = new JSONObjectBuilder();
                for (IncentivizedCredit credit : credits) {
                    // Only include pending credit grants for slots requested for this call.
                    if (!TextUtils.isEmpty(credit.getAdSlotName()) && !TextUtils.isEmpty(credit.getImpressionId())) {
                        boolean foundAdSlot = false;
                        // Linear scan of the requested names; credits with an empty slot name or
                        // impression ID were already skipped above.
                        for (int i = 0; i < mSlotNames.length(); i++) {
                            String slotName = mSlotNames.optString(i);
                            if (credit.getAdSlotName().equals(slotName)) {
                                foundAdSlot = true;
                                break;
                            }
                        }
                        if (foundAdSlot) {
                            // The first credit for a slot creates its array, and later credits for
                            // the same slot append to it.
                            JSONArray impressionsForAdSlot = pendingCreditsJsonBuilder.getJSONObject().optJSONArray(credit.getAdSlotName());
                            if (impressionsForAdSlot == null) {
                                impressionsForAdSlot = new JSONArray();
                                pendingCreditsJsonBuilder.put(credit.getAdSlotName(), impressionsForAdSlot);
                            }
                            impressionsForAdSlot.put(credit.getImpressionId());
                        }
                    }
                }
                // Returns null rather than an empty object when no credit matched a requested
                // slot.
                if (pendingCreditsJsonBuilder.getJSONObject().length() > 0) {
                    pendingCreditsJson = pendingCreditsJsonBuilder.getJSONObject();
                }
            }
        }

        return pendingCreditsJson;
    }

    private LineItem.AdSlotType getAdSlotTypeForRequest() {
        // optString(0) yields an empty string for an empty array, which matches no marker and
        // gives Unknown. Matching is by substring and checked in order, so a name like
        // "home_RWD_BAN" counts as Rewarded.
        String slotName = mSlotNames.optString(0);
        if (slotName.contains(AdTypes.RWD.toString())) {
            return LineItem.AdSlotType.Rewarded;
        } else if (slotName.contains(AdTypes.I12.toString())) {
            return LineItem.AdSlotType.Interstitial;
        } else if (slotName.contains(AdTypes.BAN.toString())) {
            return LineItem.AdSlotType.Banner;
        }
        return LineItem.AdSlotType.Unknown;
    }

    private void addCpmStorageValues(JSONObject context) throws JSONException {
        LineItem.AdSlotType adSlotTypeForRequest = getAdSlotTypeForRequest();
        // Storage is looked up per slot type, so an Unknown type adds no CPM values.
        if (adSlotTypeForRequest == LineItem.AdSlotType.Unknown) {
            return;
        }

        ClientStorageValue maxCpm = AdEngineClientStorage.getSharedStorage(mApplicationContext).getMaxCpmForAdType(adSlotTypeForRequest);
        if (maxCpm != null) {
            // The stored value is added as a JSON string, not as a nested object.
            context.getJSONObject("clientStorage").put("demand.maxCpm", maxCpm.getJSON(false).toString());
        }

        ClientStorageValue lastImpressionCpm = AdEngineClientStorage.getSharedStorage(mApplicationContext).getLastImpressionCpmForAdType(adSlotTypeForRequest);
        if (lastImpressionCpm != null) {
            context.getJSONObject("clientStorage").put("demand.lastImpressionCpm", lastImpressionCpm.getJSON(false).toString());
        }
    }
}
