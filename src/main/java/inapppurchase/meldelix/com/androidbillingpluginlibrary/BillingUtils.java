/*
 * Shared constants and static helpers for the Play Billing bridge to Unity. The constructor turns
 * one pipe-separated string into the Unity callback names that GooglePlayBillingListener uses when
 * it sends results. verifyPurchase checks a purchase's RSA signature against the app's public key.
 * ProductDetailsToJSONObject and SkuDetailsToJSONObject flatten a product into one JSON shape,
 * with the same keys for both library types. isOldPlayStore turns a version string into the
 * OLD_GOOGLE_PLAY_VERSION flag attached to purchase messages. No field is mutable, so the static
 * methods can be called in any order.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BillingUtils {

	private static final String LOG_TAG               = "GooglePlayBillingUtils";
	/**
	 * Plugin-defined code that the purchase callback receives when verifyPurchase rejects a
	 * purchase; it belongs to the same 10000 range as the internal codes below.
	 */
	static final int INVALID_SIGNATURE                = 10004;
	static final int GOOGLEPLAY_BILLING_SERVICE_NOT_INITIALIZED    = -1;

	/**
	 * Copies of BillingClient.BillingResponseCode values, so code handling the reported codes can
	 * compare against them through this class.
	 */
	public static final int BILLING_RESPONSE_FEATURE_NOT_SUPPORTED = BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
    public static final int BILLING_RESPONSE_SERVICE_DISCONNECTED  = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    public static final int BILLING_RESPONSE_RESULT_OK             = BillingClient.BillingResponseCode.OK;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED  = BillingClient.BillingResponseCode.USER_CANCELED;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = BillingClient.BillingResponseCode.DEVELOPER_ERROR;
    public static final int BILLING_RESPONSE_RESULT_ERROR          = BillingClient.BillingResponseCode.ERROR;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;

    public static final int BILLING_RESPONSE_RESULT_NETWORK_ERROR = BillingClient.BillingResponseCode.NETWORK_ERROR;
    /**
     * Plugin-defined code, next after USER_DATA_RESPONSE_FAILED (10014) in the internal range.
     */
    static final int GOOGLE_PLAY_STORE_TOO_OLD = 10015;

    /**
     * Unity callback names, one per kind of result. The constructor fixes them, and each message
     * sent to Unity carries one of them as its callback name; for example, OnIAPPurchaseCallback
     * is used for both successful and failed purchases.
     */
    public final String OnIAPInitializationCallback;
	public final String OnIAPGetProductsCallback;
	public final String OnIAPPurchaseCallback;
	public final String OnIAPRestorePurchaseCallback;
	public final String OnIAPFinishPurchaseCallback;
	public final String OnIAPNativeLogCallback;
	public final String OnIAPGetUserDataCallback;
	public final String OnIAPGetUnconsumedProductsCallback;

	// Exception message
	static final String ERROR_PURCHASE_EXCEPTION      = "Exception occurred during purchase";
	static final String ERROR_PARSING_PAYLOAD    = "An error occurred when parsing payload. Payload=";

	//JSON Keys
	static final String KEY_RESPONSE_CODE             = "RESPONSE_CODE";
	static final String KEY_PRODUCTS                  = "products";
	static final String KEY_GOOGLE_PRODUCT_ID         = "productId";
	static final String KEY_GOOGLE_PRODUCT_TYPE       = "type";
	static final String KEY_PRICE                     = "price";
	static final String KEY_TITLE                     = "title";
	static final String KEY_DESCRIPTION               = "description";
	static final String KEY_PRODUCT_ID                = "product_id";
	static final String KEY_PRODUCT_TYPE              = "product_type";
	static final String KEY_USER_ID                   = "user_id";
	static final String KEY_REQUEST_ID                = "request_id";
	static final String KEY_RECEIPT_ID                = "receipt_id";
	static final String KEY_MARKET_PLACE              = "market_place";
	static final String KEY_SANDBOX_MODE              = "sandbox_mode";
	static final String KEY_PURCHASE_DATE             = "purchase_date";
	static final String KEY_NO_TRANSACTION            = "no_transaction";
	static final String KEY_DEVELOPER_PAYLOAD         = "developer_payload";
	static final String KEY_SM_ICON_URL               = "sm_icon_url";
	static final String KEY_ITEM_TYPE                 = "itemType";
	static final String KEY_RESET                     = "reset";
	static final String KEY_TOKEN                     = "token";
	static final String KEY_RESULT_CODE               = "RESULT_CODE";
	static final String KEY_FULFILLMENT_RESULT        = "fulfillment_result";
	static final String OLD_GOOGLE_PLAY_VERSION       = "OLD_GOOGLE_PLAY_VERSION";
	// ================ INTERNAL ERROR CODES ================ //
	static final int UNEXPECTED_EXCEPTION                = 10000;
	static final int REMOTE_EXCEPTION                    = 10001;
	static final int JSON_EXCEPTION                      = 10002;
	static final int BILLING_NOT_SUPPORTED               = 10003;
	static final int BIND_SERVICE_FAILED                 = 10005;
	static final int QUERY_SERVICE_FAILED                = 10006;
	static final int PRODUCT_DATA_RESPONSE_FAILED        = 10007;
	static final int PURCHASE_RESPONSE_FAILED            = 10008;
	static final int PURCHASE_UPDATES_RESPONSE_FAILED    = 10009;
	static final int NULL_INAPP_BILLING_SERVICE          = 10010;
	static final int BILLING_SERVICE_DISCONNECTED        = 10011;
	static final int BILLING_SERVICE_RECONNECTED         = 10012;
	static final int BILLING_SERVICE_CONNECTED            	   = 10013;
	static final int USER_DATA_RESPONSE_FAILED           = 10014;

	// ================ INTERNAL ERROR MESSAGES ================ //
    static final String ERROR_BIND_SERVICE  = "Failed to bind service";

    /**
     * Threshold for isPlayStoreNewEnough: a Play Store version must be strictly above 26.3 to
     * count as new enough.
     */
    static final int GOOGLE_PLAY_STORE_MAJOR = 26;
    static final int GOOGLE_PLAY_STORE_MINOR =  3;

	/**
	 * Splits on "|" (escaped because split takes a regex) and assigns fields by position, so the
	 * string needs at least eight fields in the order of the assignments below. Extra fields are
	 * ignored. String.split drops trailing empty strings, so "a|b|c|d|e|f|g|" yields only seven
	 * elements and the last assignment throws ArrayIndexOutOfBoundsException.
	 */
	public BillingUtils(String callbacks){
        if(callbacks == null) {
            Log.e(LOG_TAG, "Could not set up BillingUtils, callback string is null");
        }
        String[] callbackStrings = callbacks.split("\\|");

		OnIAPInitializationCallback         = callbackStrings[0];
		OnIAPGetProductsCallback            = callbackStrings[1];
		OnIAPPurchaseCallback               = callbackStrings[2];
		OnIAPRestorePurchaseCallback        = callbackStrings[3];
		OnIAPFinishPurchaseCallback         = callbackStrings[4];
		OnIAPNativeLogCallback              = callbackStrings[5];
		OnIAPGetUserDataCallback            = callbackStrings[6];
		OnIAPGetUnconsumedProductsCallback  = callbackStrings[7];
	}
	/**
	 * Returns true only when the signature is valid for signedData. key must be a Base64 X.509
	 * (SubjectPublicKeyInfo) RSA public key, and signature a Base64 SHA1withRSA signature over the
	 * bytes of signedData. A null key, a mismatch, or any exception from decoding, key parsing or
	 * verification (for example, malformed Base64 or a null signature) all give false. Callers
	 * therefore cannot tell a bad key from a rejected purchase.
	 */
	public static boolean verifyPurchase(String key, String signedData, String signature) {
		PublicKey    publicKey;
		Signature    sig;
		KeyFactory   kf;
		X509EncodedKeySpec keySpec;
		if (key == null) {
			return false;
		}

		try {
			byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
			kf                = KeyFactory.getInstance("RSA");
			keySpec           = new X509EncodedKeySpec(decodedKey);
			publicKey         = kf.generatePublic(keySpec);
			sig               = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(LOG_TAG, "Signature verification failed.");
				return false;
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception occurred when verifying purchase", e);
			return false;
		}

		return true;
	}

	/**
	 * Returns null, not a partial object, when offer data is missing or any call throws, so
	 * callers must null-check each result.
	 */
	public static JSONObject ProductDetailsToJSONObject(ProductDetails productDetail) {
        try{
            Log.d(LOG_TAG, "ProductDetailsToJSONObject: ProductDetails toString = " + productDetail.toString());

            JSONObject json = new JSONObject();
            json.put(KEY_GOOGLE_PRODUCT_ID, productDetail.getProductId() );
            json.put(KEY_GOOGLE_PRODUCT_TYPE, productDetail.getProductType());
            json.put(KEY_TITLE, productDetail.getTitle());
            json.put(KEY_DESCRIPTION, productDetail.getDescription());

            // Any product type other than "inapp" is handled as a subscription.
            if (productDetail.getProductType().equals("inapp")) {
                // Handle one-time purchase
                ProductDetails.OneTimePurchaseOfferDetails otp = productDetail.getOneTimePurchaseOfferDetails();
                if (otp == null) {
                    Log.w(LOG_TAG, "OneTimePurchaseOfferDetails was null.");
                    return null;
                }
                json.put(KEY_PRICE, otp.getFormattedPrice());
                json.put("price_amount_micros", otp.getPriceAmountMicros());
                json.put("price_currency_code", otp.getPriceCurrencyCode());
            } else {
                // Handle Subscription
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetail.getSubscriptionOfferDetails();
                if(subscriptionOfferDetailsList == null || subscriptionOfferDetailsList.size() == 0 ){
                    Log.w(LOG_TAG, "Found no subscriptionOfferDetails.");
                    return null;
                }
                if(subscriptionOfferDetailsList.size() > 1 ){
                    Log.w(LOG_TAG,"Expected to find 1 subscriptionOfferDetail, but found " + subscriptionOfferDetailsList.size() +
                            ". Continuing with the first subscriptionOffer.");
                }
                // Only the first offer's pricing phases are used; any further offers are counted
                // in the warning above and otherwise ignored.
                List<ProductDetails.PricingPhase> phases = subscriptionOfferDetailsList.get(0).getPricingPhases().getPricingPhaseList();
                if(phases.isEmpty()){
                    Log.w(LOG_TAG, "Subscription contains no pricing phases.");
                    return null;
                }

                // Most common options
                ProductDetails.PricingPhase freeTrial = null;
                ProductDetails.PricingPhase regularPhase = null;
                // Maps phases by count. [regular] gives no trial, and [trial, regular] uses both.
                // With three or more, the first becomes freeTrial and the last becomes
                // regularPhase, so in [trial, intro, regular] the middle phase is left out of the
                // JSON. The first of several phases is reported as the trial whatever its price.
                switch(phases.size()){
                    case 1:
                        // no freeTrial, 1 pricingPhase
                        regularPhase = phases.get(0);
                        break;
                    case 2:
                        // 1 freeTrial, 1 pricingPhase
                        freeTrial = phases.get(0);
                        regularPhase = phases.get(1);
                        break;
                    default:
                        // Unknown configuration: first phase as trial, last phase as regular price
                        Log.w(LOG_TAG, "Subscription may not be configured correctly. Expected 1 or 2 pricing phases, found " + phases.size() + ".");
                        freeTrial = phases.get(0);
                        regularPhase = phases.get(phases.size() - 1);
                }

                json.put(KEY_PRICE, regularPhase.getFormattedPrice());
                json.put("price_amount_micros", regularPhase.getPriceAmountMicros());
                json.put("price_currency_code", regularPhase.getPriceCurrencyCode());

                json.put("subscriptionPeriod", regularPhase.getBillingPeriod());
                // The key is always present, empty when there is no trial phase, so the key set is
                // the same either way.
                json.put("freeTrialPeriod", (freeTrial == null ? "" : freeTrial.getBillingPeriod()));

                // Only used by SKU. Keeping consistent between them.
                json.put("introductoryPrice", "");
                json.put("introductoryPriceAmountMicros", 0L);
                json.put("introductoryPricePeriod", "");
                json.put("introductoryPriceCycles", 0L);
            }

            return json;
        } catch(Exception e) {
            Log.w(LOG_TAG, "Exception occurred while fetching product " + productDetail.getProductId(), e);
            return null;
        }
    }

    /**
     * Produces the same key set as ProductDetailsToJSONObject: an in-app item carries seven keys,
     * and the subscription keys are added only for SUBS. Like that method, it returns null on any
     * exception.
     */
    public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetail) {
        try{
            Log.d(LOG_TAG, "SkuDetailsToJSONObject: SkuDetails toString = " + skuDetail.toString());

            JSONObject json = new JSONObject();
            json.put(KEY_GOOGLE_PRODUCT_ID, skuDetail.getSku() );
            json.put(KEY_GOOGLE_PRODUCT_TYPE, skuDetail.getType());
            json.put(KEY_PRICE, skuDetail.getPrice());
            json.put("price_amount_micros", skuDetail.getPriceAmountMicros());
            json.put("price_currency_code", skuDetail.getPriceCurrencyCode());
            json.put(KEY_TITLE, skuDetail.getTitle());
            json.put(KEY_DESCRIPTION, skuDetail.getDescription());

            // The constant is the receiver of equals, so a null type skips the subscription block
            // instead of throwing.
            if(BillingClient.SkuType.SUBS.equals(skuDetail.getType())) {
                json.put("subscriptionPeriod", skuDetail.getSubscriptionPeriod());
                json.put("freeTrialPeriod", skuDetail.getFreeTrialPeriod());

                json.put("introductoryPrice", skuDetail.getIntroductoryPrice());
                json.put("introductoryPriceAmountMicros", skuDetail.getIntroductoryPriceAmountMicros());
                json.put("introductoryPricePeriod", skuDetail.getIntroductoryPricePeriod());
                json.put("introductoryPriceCycles", skuDetail.getIntroductoryPriceCycles());
            }

            return json;
        } catch(Exception e) {
            Log.w(LOG_TAG, "Exception occured while fetching product " + skuDetail.getSku(), e);
            return null;
        }
    }

    /**
     *
     * @param googlePlayVersion   The Google Play version. Must include a major
     *                  and minor number.
     * @param playStoreMajor Compare the major version against this number.
     * @param playStoreMinor Compare the minor version against this number.
     * @return true if the Google Play Store is newer than that version, else false.
     */
    public static boolean isVersionGreaterThan(String googlePlayVersion, int playStoreMajor, int playStoreMinor){
        // The pattern must match the whole string, so it needs a leading "digits.digits" and
        // accepts anything after. "26.4.12-all" matches with major 26 and minor 4, while "v26.4"
        // or "26" does not match and returns false.
        Pattern p = Pattern.compile("([0-9]+)\\.([0-9]+).*");
        Matcher m = p.matcher(googlePlayVersion);
        if(!m.matches()){
            return false;
        }

        // Only looking for the major and minor version number
        int currentMajor = Integer.parseInt(m.group(1));
        // The major number decides unless it is equal; only then is the minor compared, strictly.
        // Against 26 and 3: "27.0" gives true, "25.9" gives false, "26.4" gives true, and
        // "26.3.99" gives false because 3 is not greater than 3.
        if(currentMajor > playStoreMajor) {
            return true;
        } else if (currentMajor < playStoreMajor) {
            return false;
        }

        // A group too long for an int makes parseInt throw NumberFormatException, which this
        // method does not catch.
        int currentMinor = Integer.parseInt(m.group(2));
        return (currentMinor > playStoreMinor);
    }

    /**
     * The comparison is strictly greater than 26.3, so a Play Store reporting exactly 26.3.x is
     * not new enough.
     */
    public static boolean isPlayStoreNewEnough(String googlePlayVersion){
        return BillingUtils.isVersionGreaterThan(googlePlayVersion, BillingUtils.GOOGLE_PLAY_STORE_MAJOR, BillingUtils.GOOGLE_PLAY_STORE_MINOR );
    }

    /**
     * Negation of isPlayStoreNewEnough, so a version string the pattern cannot parse also counts
     * as old; GooglePlayBillingListener sends this value as OLD_GOOGLE_PLAY_VERSION.
     */
    public static boolean isOldPlayStore(String googlePlayVersion){
        return !BillingUtils.isPlayStoreNewEnough(googlePlayVersion);
    }
}
