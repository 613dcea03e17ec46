/*
 * Drives the age gate end to end under Robolectric. A host activity asks the adapter to display a
 * URL, and the test starts the gate activity from the intent the host launched. The WebView inside
 * the gate's dialog fragment is then driven as the page would drive it. Every message the adapter
 * hands to its send-data callback is parsed and kept in order in sent, so each test checks the
 * JSON that reaches Unity. The main looper is idled after each step that posts work, because the
 * tests read their results only after that work has run.
 */
package com.meldelix.services.compliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.meldelix.PotterMatchUnityActivity.PotterMatchUnityActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComplianceUnityAdapterTest {

    /**
     * The tests compare this with what the WebView reports as last loaded, so it is passed
     * unchanged to DisplayWebView.
     */
    private static final String URL = "http://127.0.0.1:8080/age-gate/index.html";

    /** What Unity's AgeGateInterface proxy receives. */
    private final List<JSONObject> sent = new ArrayList<>();
    private ComplianceUnityAdapter adapter;
    private ComplianceWebViewActivity gate;
    private WebView webView;

    /** Unity opens the gate from its host activity; the system starts the activity Unity asked for. */
    @Before
    public void openTheGate() throws Exception {
        PotterMatchUnityActivity host = Robolectric.buildActivity(PotterMatchUnityActivity.class).setup().get();
        // The adapter gets a name, the callback id "cb-7" that comes back in each message, and the
        // send-data callback. A message that is not a JSON object fails the test at once through
        // AssertionError rather than being dropped.
        adapter = new ComplianceUnityAdapter("AgeGate", "cb-7", data -> {
            try {
                sent.add(new JSONObject(data));
            } catch (Exception e) {
                throw new AssertionError(data, e);
            }
        });
        adapter.DisplayWebView(URL, "{\"locale\":\"en\"}");

        // The host only records the intent it started, so the gate activity is built from that
        // intent here. Idling the main looper then lets the pending fragment transaction add the
        // WebView fragment.
        gate = Robolectric.buildActivity(ComplianceWebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's root view is the WebView itself, hence the plain cast.
        webView = (WebView) fragment().getView();
    }

    /**
     * Looks the fragment up by its tag on each call, so after the gate closes it returns null,
     * which the closing tests assert.
     */
    private DialogFragment fragment() {
        return (DialogFragment) gate.getSupportFragmentManager().findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);
    }

    /** Keeps what the gate sets for remote debugging of the app's WebViews. */
    @Implements(WebView.class)
    public static class ShadowDebuggingSwitch extends ShadowWebView {
        /**
         * Static and boxed: null means the gate never called the switch, which the test tells
         * apart from an explicit false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggingSwitch.class)
    public void theGateOpensRemoteDebuggingOnlyInADebuggableBuild() {
        // the app under test is a release build (its manifest asks for no debugging)
        assertEquals(Boolean.FALSE, ShadowDebuggingSwitch.debugging);
    }

    @Test
    public void displayLoadsTheUrlAndTheFinishedPageGetsTheBridge() {
        ShadowWebView page = shadowOf(webView);
        assertEquals(URL, page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // the page has loaded: the gate injects its load event and the executeNative helper
        page.getWebViewClient().onPageFinished(webView, URL);
        // The injected script is loaded as a javascript: URL, so it replaces the page URL as the
        // last loaded one.
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:{ Android.loadEvent('loaded');executeNative = function(payload)"));
    }

    @Test
    public void thePagesMessagesReachSendData() throws Exception {
        // The gate registers its handler under the name "Android", the same name the injected
        // script calls.
        ComplianceWebViewActivity.ComplianceGateJavascriptHandler android =
                (ComplianceWebViewActivity.ComplianceGateJavascriptHandler) shadowOf(webView).getJavascriptInterface("Android");
        android.loadEvent("loaded");
        android.javascriptToNative("{\"action\":\"age_verified\",\"age\":21}");

        // The first message is the load event. Its data is a JSON string rather than an object,
        // hence the second parse, and the event "loaded" is reported with the action "Loaded".
        assertEquals("cb-7", sent.get(0).getString("callbackId"));
        assertEquals("Loaded", new JSONObject(sent.get(0).getString("data")).getString("action"));
        // A page message is passed on as the raw string, unchanged.
        assertEquals("{\"action\":\"age_verified\",\"age\":21}", sent.get(1).getString("data"));

        // Unity's answer reaches the page's executeNative; an error the page returns comes back to Unity
        adapter.nativeToJavascript("\"{\"token\":\"abc\"}\"");
        shadowOf(Looper.getMainLooper()).idle();
        // Worked example: the argument "{"token":"abc"}" keeps its outer quotes and each inner
        // quote is escaped, giving executeNative("{\"token\":\"abc\"}").
        assertEquals("javascript:executeNative(\"{\\\"token\\\":\\\"abc\\\"}\")", shadowOf(webView).getLastEvaluatedJavascript());
        // The evaluation result arrives JSON-quoted. The adapter strips the quotes and puts the
        // text in error_data.message of a javascript_exception message.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Error:  TypeError\"");
        JSONObject error = new JSONObject(sent.get(2).getString("data"));
        assertEquals("javascript_exception", error.getString("action"));
        assertEquals("Error:  TypeError", error.getJSONObject("error_data").getString("message"));
    }

    @Test
    public void aNetworkErrorReachesSendDataAndClosesTheGate() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // ERROR_HOST_LOOKUP is -2, and that code is what comes back as data.status.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", URL);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one message is sent: the failure report, with no load event before it.
        assertEquals(1, sent.size());
        assertEquals("cb-7", sent.get(0).getString("callbackId"));
        assertEquals(-2, sent.get(0).getJSONObject("data").getInt("status"));
        assertEquals("Compliance Gate encountered a network connectivity error.", sent.get(0).getString("error"));
        // The gate both finishes its activity and removes its fragment.
        assertTrue(gate.isFinishing());
        assertNull(fragment());
    }

    @Test
    public void disposeClosesTheGate() {
        // dispose closes the gate without sending anything to Unity.
        adapter.dispose();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(gate.isFinishing());
        assertNull(fragment());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void disposeBeforeTheGatesActivityExistsReportsAFailure() throws Exception {
        // Clearing the controller's activity reference leaves dispose nothing to close, so it
        // reports status -1 instead.
        ComplianceViewController.SetComplianceWebViewActivity(null);   // as before the system has created the activity
        adapter.dispose();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, sent.get(0).getJSONObject("data").getInt("status"));
    }
}
