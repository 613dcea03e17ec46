/*
 * Robolectric tests that play Unity's part: they drive GooglePlayBillingBridge and read its
 * answers from UnityPlayer.messages, each an array of object name, callback name and JSON text.
 * BillingClient.testProducts and testPurchases decide what the store offers and owns. These lists
 * are static and outlive a test, so setUp clears them. It also installs a Play Store package and
 * builds a fresh bridge with a new RSA public key. Each test fills the store lists, calls one
 * bridge method, and uses answer() to pick the newest message on a callback name. The last test
 * checks the BillingUtils rules directly.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;

/** Unity's part is played here: it makes the bridge and reads the answers in UnityPlayer.messages. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingBridgeTest {
    /**
     * The bridge takes these pipe-separated names as the Unity methods it answers on, such as
     * OnInit for initialize.
     */
    private static final String CALLBACKS = "OnInit|OnProducts|OnPurchase|OnRestore|OnFinish|OnLog|OnUserData|OnUnconsumed";
    /**
     * The micros field is the price times a million: 1.99 × 1,000,000 = 1990000, matching
     * formattedPrice.
     */
    private static final String GEMS = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\",\"description\":\"A pouch\","
            + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"EUR 1.99\",\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\"}}";
    private static final String GEMS_PURCHASE =
            "{\"productId\":\"gems_100\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0,\"obfuscatedAccountId\":\"req-7\"}";

    private String publicKey;
    private GooglePlayBillingBridge bridge;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        BillingClient.testProducts.clear();
        BillingClient.testPurchases.clear();
        // The purchase test expects OLD_GOOGLE_PLAY_VERSION false, which agrees with
        // isOldPlayStore for this version's major number of 41.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.versionName = "41.2.21-31 [0] [PR] 638473212";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        // only the public half is used: no test purchase is signed with this key
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The bridge gets the X.509-encoded public key as one unwrapped base64 line.
        publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // setup() takes the activity through create, start and resume before the bridge is made on
        // it.
        Activity activity = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        bridge = new GooglePlayBillingBridge(activity, "IAPManager", publicKey, CALLBACKS);
    }

    /**
     * Scanning from the end returns the latest answer, which matters where a test calls the same
     * method twice; an answer to any object but IAPManager fails the test.
     */
    private static JSONObject answer(String method) throws Exception {
        for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
            String[] message = UnityPlayer.messages.get(i);
            if (message[1].equals(method)) {
                assertEquals("IAPManager", message[0]);
                return new JSONObject(message[2]);
            }
        }
        throw new AssertionError("no answer on " + method);
    }

    @Test
    public void initializeAnswersConnected() throws Exception {
        bridge.initialize();

        JSONObject answer = answer("OnInit");
        assertTrue(answer.getBoolean("success"));
        assertEquals(BillingResponseCode.OK, answer.getJSONObject("data").getInt("RESPONSE_CODE"));
    }

    @Test
    public void getProductsAnswersTheOfferedProducts() throws Exception {
        BillingClient.testProducts.add(new ProductDetails(GEMS));

        // Only gems_100 is offered, so gems_500 is dropped silently and products holds one entry,
        // not an error.
        bridge.getProducts("inapp", new String[]{"gems_100", "gems_500"});

        JSONArray products = answer("OnProducts").getJSONObject("data").getJSONArray("products");
        assertEquals(1, products.length());
        JSONObject gems = products.getJSONObject(0);
        assertEquals("gems_100", gems.getString("productId"));
        assertEquals("100 gems", gems.getString("title"));
        assertEquals("EUR 1.99", gems.getString("price"));
        assertEquals(1990000, gems.getLong("price_amount_micros"));
    }

    @Test
    public void purchaseUnpaidAnswersTheResponseCode() throws Exception {
        BillingClient.testProducts.add(new ProductDetails(GEMS));

        // No purchase is queued in testPurchases, so the flow ends as USER_CANCELED, reported both
        // as code and inside data.
        bridge.purchase("gems_100", "inapp", "req-7");

        JSONObject answer = answer("OnPurchase");
        assertFalse(answer.getBoolean("success"));
        assertEquals(BillingResponseCode.USER_CANCELED, answer.getInt("code"));
        assertEquals(BillingResponseCode.USER_CANCELED, answer.getJSONObject("data").getInt("RESPONSE_CODE"));
        assertFalse(answer.getJSONObject("data").getBoolean("OLD_GOOGLE_PLAY_VERSION"));

        // a product the store does not offer
        bridge.purchase("gems_500", "inapp", "req-8");
        // An id missing from testProducts yields ITEM_UNAVAILABLE instead of a cancel.
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, answer("OnPurchase").getInt("code"));
    }

    @Test
    public void purchaseWithBadSignatureAnswersInvalidSignature() throws Exception {
        BillingClient.testProducts.add(new ProductDetails(GEMS));
        // The signature bytes were never made with the private half of publicKey, so verification
        // must fail.
        BillingClient.testPurchases.add(new Purchase(GEMS_PURCHASE, Base64.encodeToString(new byte[128], Base64.NO_WRAP)));

        bridge.purchase("gems_100", "inapp", "req-7");

        // A failed check sends exactly one message, the OnPurchase error, with no other callback
        // beside it.
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject answer = answer("OnPurchase");
        assertFalse(answer.getBoolean("success"));
        assertEquals(BillingUtils.INVALID_SIGNATURE, answer.getInt("code"));
        // The error message names the purchase token so Unity can tell which purchase failed.
        assertTrue(answer.getString("message").contains("tok-1"));

        // the same purchase, still owned, met again among the unconsumed ones
        UnityPlayer.messages.clear();
        bridge.getUnconsumedProducts();
        // The unconsumed scan re-checks owned purchases, and a bad one is reported on OnPurchase
        // while OnUnconsumed still succeeds.
        assertEquals(BillingUtils.INVALID_SIGNATURE, answer("OnPurchase").getInt("code"));
        assertTrue(answer("OnUnconsumed").getBoolean("success"));
    }

    @Test
    public void finishPurchaseAnswersTheConsumedToken() throws Exception {
        // The test expects success with an empty signature, so consuming by token does not hinge
        // on the signature.
        BillingClient.testPurchases.add(new Purchase(GEMS_PURCHASE, ""));

        bridge.finishPurchase("tok-1");

        JSONObject answer = answer("OnFinish");
        assertTrue(answer.getBoolean("success"));
        assertEquals("tok-1", answer.getJSONObject("data").getString("token"));

        // consumed, so no longer owned: the error answer still names the token
        bridge.finishPurchase("tok-1");
        answer = answer("OnFinish");
        // The first consume removed the purchase, so the second gets ITEM_NOT_OWNED yet still
        // returns the token in data.
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, answer.getInt("code"));
        assertEquals("tok-1", answer.getJSONObject("data").getString("token"));
    }

    @Test
    public void billingUtilsRules() {
        // a Play Store is new enough only strictly above 26.3; what is not "major.minor..." counts as old
        assertTrue(BillingUtils.isOldPlayStore("26.3.5"));
        // Only major and minor count here: 26.4 is above 26.3, and the -all suffix on the patch is
        // ignored.
        assertFalse(BillingUtils.isOldPlayStore("26.4.10-all"));
        assertTrue(BillingUtils.isOldPlayStore("25.9"));
        assertFalse(BillingUtils.isOldPlayStore("27.0"));
        assertTrue(BillingUtils.isOldPlayStore("unknown"));

        // a malformed signature fails the check without throwing
        assertFalse(BillingUtils.verifyPurchase(publicKey, GEMS_PURCHASE, "not base64 %%%"));
    }
}
