/*
 * Wraps one Play billing client for a Unity game. Each public call starts an asynchronous store
 * request, and its callback answers a named method on the game object through UnityHelper. The
 * client, the listener and the callback names are built once in the constructor and shared by
 * every call. Purchase updates and the results of consume and acknowledge go to the listener,
 * while the initialize, product and purchase queries answer through reply. initialize has to
 * connect before the other calls can succeed.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part Unity calls: owns the Play billing client and answers on the Unity object through the
 * callbacks BillingUtils names. Purchase and consume results come back through
 * GooglePlayBillingListener. Unity makes one with new AndroidJavaObject(host activity, game object
 * name, the app's Base64 public key, "Init|GetProducts|Purchase|Restore|Finish|NativeLog|GetUserData|GetUnconsumed")
 * and calls initialize() first.
 */
public class GooglePlayBillingBridge {
    private static final String LOG_TAG = "GooglePlayBillingBridge";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private final Activity mActivity;
    private final String mGameObjectName;
    private final BillingUtils mBillingUtils;
    private final GooglePlayBillingListener mListener;
    private final BillingClient mBillingClient;

    public GooglePlayBillingBridge(Activity activity, String gameObjectName, String publicKey, String callbacks) {
        mActivity = activity;
        mGameObjectName = gameObjectName;
        mBillingUtils = new BillingUtils(callbacks);
        // The listener is handed this bridge and the same BillingUtils, so both answer under the
        // same callback names.
        mListener = new GooglePlayBillingListener(this, gameObjectName, publicKey, mBillingUtils);
        // The listener receives every purchase update. Pending purchases are enabled for one-time
        // products only.
        mBillingClient = BillingClient.newBuilder(activity).setListener(mListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    /** Connects to the store; answers OnIAPInitializationCallback (again, with 10011, if the connection drops). */
    public void initialize() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A fresh map is passed because reply adds the response code to it.
                reply(mBillingUtils.OnIAPInitializationCallback, billingResult, new HashMap<>());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The disconnect answer carries a message instead of a data map and goes to the
                // same init callback, so Unity can receive it even after an earlier success.
                UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback,
                        BillingUtils.BILLING_SERVICE_DISCONNECTED, "Billing service disconnected");
            }
        });
    }

    /** productType: "inapp" or "subs". Answers OnIAPGetProductsCallback with {"products":[...]}. */
    public void getProducts(String productType, String[] productIds) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every id is queried with the same product type, so a mix of inapp and subs ids needs two
        // calls.
        for (String productId : productIds) {
            products.add(product(productId, productType));
        }
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> {
                    List<JSONObject> json = new ArrayList<>();
                    // Details that BillingUtils can't turn into JSON are dropped, so the products
                    // list can be shorter than the ids requested. The response code still reflects
                    // the whole query.
                    for (ProductDetails details : productDetailsList) {
                        JSONObject product = BillingUtils.ProductDetailsToJSONObject(details);
                        if (product != null) {
                            json.add(product);
                        }
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put(BillingUtils.KEY_PRODUCTS, json);
                    reply(mBillingUtils.OnIAPGetProductsCallback, billingResult, data);
                });
    }

    /** requestId comes back as request_id in the OnIAPPurchaseCallback answer (the listener's). */
    public void purchase(String productId, String productType, String requestId) {
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product(productId, productType))).build(),
                (billingResult, productDetailsList) -> {
                    // An OK answer with no details means the store doesn't know the product id. It
                    // is turned into ITEM_UNAVAILABLE and takes the failure path below.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK && productDetailsList.isEmpty()) {
                        billingResult = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE).build();
                    }
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        // Failures reach Unity through the listener's purchase path, the same one
                        // a real purchase result takes, with no purchases attached.
                        mListener.onPurchasesUpdated(billingResult, null);
                        return;
                    }
                    // Only one product was asked for, so the first details entry is the one to
                    // buy.
                    ProductDetails details = productDetailsList.get(0);
                    BillingFlowParams.ProductDetailsParams.Builder product =
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                    List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                    // Subscriptions need an offer token, and the first offer is chosen. One-time
                    // products have no offers and skip this step.
                    if (offers != null && !offers.isEmpty()) {
                        product.setOfferToken(offers.get(0).getOfferToken());
                    }
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(product.build()))
                            .setObfuscatedAccountId(requestId).build();
                    // The billing flow is launched on the UI thread, since the query callback may
                    // run on another thread.
                    mActivity.runOnUiThread(() -> {
                        BillingResult launched = mBillingClient.launchBillingFlow(mActivity, params);
                        // Only a failed launch is reported here; a successful one answers later
                        // through the listener's purchase update.
                        if (launched.getResponseCode() != BillingResponseCode.OK) {
                            mListener.onPurchasesUpdated(launched, null);
                        }
                    });
                });
    }

    /** Owned purchases of productType go to OnIAPPurchaseCallback; then OnIAPRestorePurchaseCallback answers. */
    public void restorePurchases(String productType) {
        queryPurchases(productType, mBillingUtils.OnIAPRestorePurchaseCallback);
    }

    /** Owned (not yet consumed) in-app purchases go to OnIAPPurchaseCallback; then OnIAPGetUnconsumedProductsCallback answers. */
    public void getUnconsumedProducts() {
        queryPurchases(BillingClient.ProductType.INAPP, mBillingUtils.OnIAPGetUnconsumedProductsCallback);
    }

    /** Consumes the purchase; the listener answers OnIAPFinishPurchaseCallback with its token. */
    public void finishPurchase(String purchaseToken) {
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), mListener);
    }

    /**
     * Returns the Play Store app's version name, or an empty string when it isn't installed.
     */
    public String getGooglePlayVersion() {
        try {
            return mActivity.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "Play Store not installed");
            return "";
        }
    }

    public void acknowledgeUserPurchase(AcknowledgePurchaseParams params) {
        // The result goes to the listener; the caller builds the params, including the purchase
        // token.
        mBillingClient.acknowledgePurchase(params, mListener);
    }

    private void queryPurchases(String productType, String callback) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    // On failure no purchases are processed, but the callback still gets an error
                    // answer with the code.
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        mListener.processPurchases(BillingResponseCode.OK, purchases);
                    }
                    reply(callback, billingResult, new HashMap<>());
                });
    }

    /**
     * Builds one product entry for a details query.
     */
    private static QueryProductDetailsParams.Product product(String productId, String productType) {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build();
    }

    private void reply(String callback, BillingResult billingResult, Map<String, Object> data) {
        int responseCode = billingResult.getResponseCode();
        data.put(BillingUtils.KEY_RESPONSE_CODE, responseCode);
        // Any code other than OK is sent as an error, with the code both at the top level and
        // inside data. For example, USER_CANCELED (1) gives
        // {"success":false,"code":1,"data":{...}}.
        if (responseCode == BillingResponseCode.OK) {
            UnityHelper.UnitySendSuccessMessage(mGameObjectName, callback, data);
        } else {
            UnityHelper.UnitySendErrorMessage(mGameObjectName, callback, responseCode, data);
        }
    }
}
