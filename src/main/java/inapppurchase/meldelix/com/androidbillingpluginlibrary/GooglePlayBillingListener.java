package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives purchase, consume and acknowledge results from the billing client and forwards them to
 * the Unity object named mGameObjectName.
 */
public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {
    private static final String LOG_TAG = "GooglePlayBillingListen";
    private String mGameObjectName;
    private String mPublicKey;
    private BillingUtils mBillingUtils;
    private GooglePlayBillingBridge mBillingBridge;

    public GooglePlayBillingListener( GooglePlayBillingBridge billingBridge, String gameObjectName, String publicKey, BillingUtils billingUtils ){
        mGameObjectName = gameObjectName;
        mPublicKey = publicKey;
        mBillingUtils = billingUtils;
        mBillingBridge = billingBridge;
    }
    /**
     * Purchase Completed, this callback gets invoked when billing has successfully updated the user
     * data of a given purchase
     * @param purchases This can be null or empty if the list of purchases includes a canceled transaction
     * */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {

        Log.d(LOG_TAG, "inside onPurchasesUpdated()");
        int responseCode = billingResult.getResponseCode();

        // On OK, purchases must be non-null, because both helpers iterate the list directly.
        // Acknowledgement is issued before the purchases are verified and reported.
        if(responseCode == BillingResponseCode.OK){
            // The billing was successful and the purchases list should contain the purchase info
            acknowledgeUserPurchases(purchases);
            processPurchases(responseCode, purchases);
        } else {
        // Something happened along the way
            Log.d(LOG_TAG, "inside onPurchasesUpdated(). Billing Response is not ok. Response code = " + responseCode);
            handleErrorResponse(responseCode);
            Map<String, Object> jsonMap = new HashMap<>();
            jsonMap.put( BillingUtils.KEY_RESPONSE_CODE, responseCode);
            if( purchases != null && !purchases.isEmpty()) {
                Purchase purchase = purchases.get(0);
                if (purchase.getAccountIdentifiers() != null) {
                    jsonMap.put(BillingUtils.KEY_REQUEST_ID, purchase.getAccountIdentifiers().getObfuscatedAccountId());
                }
            }
            // The Play Store age is sent with every purchase error, so Unity can tell failures on
            // stores at or below 26.3.
            boolean isVersionOld = BillingUtils.isOldPlayStore(mBillingBridge.getGooglePlayVersion());
            jsonMap.put(BillingUtils.OLD_GOOGLE_PLAY_VERSION, isVersionOld);
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, responseCode, jsonMap);
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult,
                                  String purchaseToken) {
        int responseCode = billingResult.getResponseCode();
        Log.d(LOG_TAG, "onConsumeResponse: responseCode = " + responseCode + ", purchaseToken = " + purchaseToken);
        Map<String, Object> consumeJSONMap = new HashMap<>();
        // The token goes into both success and error payloads, so Unity can match the result to
        // the purchase it finished.
        consumeJSONMap.put(BillingUtils.KEY_TOKEN, purchaseToken);
        if(responseCode == BillingClient.BillingResponseCode.OK) {
            // success!
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, consumeJSONMap);
        } else {
            // something went wrong. Return code to Unity
            UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, responseCode, consumeJSONMap );
            // Unity is notified before the error is logged. handleErrorResponse only logs and does
            // not affect what was sent.
            handleErrorResponse(responseCode);
        }
    }

    /**
     * Receives the result of acknowledging a purchase.
     * */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Received the result of acknowledging the purchase; it is only logged.
        Log.d(LOG_TAG, "inside onAcknowledgePurchaseResponse(), response code = " + billingResult.getResponseCode());
    }

    /**
     * Acknowledge any purchases the user has made that have not yet been acknowledged.
     *
     * @param purchaseList - A Purchase list received in onPurchasesUpdated()
     */
    private void acknowledgeUserPurchases(List<Purchase> purchaseList) {
        for (Purchase purchase : purchaseList) {
            // Pending purchases and purchases already acknowledged are skipped. Only completed,
            // unacknowledged ones get an acknowledge request.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingBridge.acknowledgeUserPurchase(acknowledgePurchaseParams);
            }
        }
    }

    /**
     * After receiving a Purchase object from onPurchasesUpdated(), verify each purchase and send the result
     * to UNITY for processing
     * */
    public void processPurchases(int response, List<Purchase> currentItems) {
        String purchaseData = "";
        String signature = "";
        Log.d(LOG_TAG, "Inside process purchase. Purchases List size: " + currentItems.size());
        for (Purchase item : currentItems ) {
            purchaseData = item.getOriginalJson();
            signature = item.getSignature();
            Log.d(LOG_TAG, "processPurchases: currentItems: productIds = " + item.getProducts() + ", purchase Token = " + item.getPurchaseToken());


            // Verification uses the raw original JSON and its signature exactly as received.
            // Changing either string breaks the signature check.
            if(BillingUtils.verifyPurchase(mPublicKey, purchaseData, signature)){
                // We've successfully verified this purchase
                Log.d(LOG_TAG, "processPurchases: Purchase verified for items = " + item.getProducts());
                Map<String, Object> jsonMap = new HashMap<>();
                jsonMap.put(BillingUtils.KEY_RESULT_CODE, -1);
                jsonMap.put(BillingUtils.KEY_RESPONSE_CODE, response);
                jsonMap.put(BillingUtils.OLD_GOOGLE_PLAY_VERSION, BillingUtils.isOldPlayStore(mBillingBridge.getGooglePlayVersion()));

                if(item.getAccountIdentifiers() != null) {
                    jsonMap.put(BillingUtils.KEY_REQUEST_ID, item.getAccountIdentifiers().getObfuscatedAccountId());
                }
                jsonMap.put("INAPP_PURCHASE_DATA", purchaseData);
                jsonMap.put("INAPP_DATA_SIGNATURE", signature);
                // The purchase state is passed through, so Unity receives both completed and
                // pending purchases that pass verification.
                jsonMap.put("INAPP_PURCHASE_STATE", item.getPurchaseState() );
                UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, jsonMap);
            } else {
                // The product failed verification
                Log.d(LOG_TAG, "processPurchases: Something went wrong with the verification of purchase with productIds = " + item.getProducts());
                String errorMessage = "";
                errorMessage += String.format("PublicKey: %s, PurchaseData: %s, Signature: %s", mPublicKey, purchaseData, signature);
                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, BillingUtils.INVALID_SIGNATURE, errorMessage);
            }
        }
    }

    /**
     * Only logs a description of the code. It sends nothing to Unity and changes no state, and
     * unknown codes fall to the default message.
     */
    private void handleErrorResponse(int responseCode) {
        switch (responseCode){
            case BillingResponseCode.SERVICE_DISCONNECTED:
                // The billing client is not connected to the Play Store service
                Log.w(LOG_TAG, "handleErrorResponse: Billing client disconnected. Response code = " + responseCode);
                break;
            case BillingResponseCode.USER_CANCELED:
                // The user pressed back or canceled a dialog
                Log.w(LOG_TAG, "handleErrorResponse: User cancelled. Response code = " + responseCode);
                break;
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Service unavailable. Response code = " + responseCode);
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                Log.w(LOG_TAG, "handleErrorResponse: Billing Unavailable. Response code = " + responseCode);
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                // The item cannot be purchased
                Log.w(LOG_TAG, "handleErrorResponse: Item Unavailable. Response code = " + responseCode);
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                // Associated with invalid arguments
                Log.w(LOG_TAG, "handleErrorResponse: Developer error. Response code = " + responseCode);
                break;
            case BillingResponseCode.ERROR:
                // Fatal error during API Action
                Log.w(LOG_TAG, "handleErrorResponse: Generic error. Response code = " + responseCode);
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                // Failure to purchase since the item is already owned
                Log.w(LOG_TAG, "handleErrorResponse: Item Already owned. Response code = " + responseCode);
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                // Failure to consume since item is not owned
                Log.w(LOG_TAG, "handleErrorResponse: Item not owned. Response code = " + responseCode);
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                // The requested feature is not supported by the Play Store on the device
                Log.w(LOG_TAG, "handleErrorResponse: Feature Not supported. Response code = " + responseCode);
                break;
            case BillingResponseCode.NETWORK_ERROR:
                Log.w(LOG_TAG, "handleErrorResponse: Network error. Response code = " + responseCode);
                break;
            default:
                Log.w(LOG_TAG, "handleErrorResponse: Something went very wrong. Response code = " + responseCode);


        }
    }
}
