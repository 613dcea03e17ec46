/*
 * Hosts the compliance web view dialog in an activity of its own and turns page and network events
 * into listener callbacks. onCreate reads the URL and payload extras and registers this activity
 * with ComplianceViewController so later calls can find the dialog. It then shows the fragment
 * with the web view client and JavaScript handler defined here. The client keeps matching links
 * inside the web view and sends the rest out. It ends the gate on load and HTTP errors other than
 * favicon misses and on any SSL error, and injects the bridge script once the first page finishes.
 * The listener is a static field that must be set through setComplianceGateListener before the
 * activity starts, and each call replaces it for every instance.
 */
package com.meldelix.services.compliance;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class ComplianceWebViewActivity extends FragmentActivity {

    private static final String TAG = "ComplianceWebViewActvty";
    private final String FavIconEnding = "/favicon.ico";
    public static final String EXTRA_URL = "extraUrl";
    public static final String EXTRA_PAYLOAD = "extraPayload";

    private WebView mWebView;
    private ComplianceWebViewFragment mComplianceWebViewFragment;
    private static IComplianceGateListener mListener;
//----------------GATE CHECK JS FUNCTIONS--------
    private final String LoaderScript = "Android.loadEvent('loaded');";
    /**
     * Run as a javascript: URL after the first page loads. It fires Android.loadEvent and defines
     * a global executeNative that forwards a payload to the page's window.nativeToJavascript. If
     * that throws, executeNative returns a string starting with 'Error:' that the fragment
     * reports.
     */
    private final String InjectionScript = "javascript:{ Android.loadEvent('loaded');executeNative = function(payload) { try { window.nativeToJavascript(payload); } catch (error) { return 'Error:  '+error; } } }";
    private final String InjectionScriptTest = "javascript:{ Android.loadEvent('loaded');executeNative = function(payload) { try { Android.javascriptToNative('{\"action\": \"request_deviceaccess\"}'); window.nativeToJavascript(payload); } catch (error) { return 'Error:  '+error; } } }";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These defaults only hold when there is no intent; getStringExtra returns null for a
        // missing extra.
        String url = "";
        String payload = "";

        if (intent != null) {
            url = intent.getStringExtra(EXTRA_URL);
            payload = intent.getStringExtra(EXTRA_PAYLOAD);
        }
        try{
            // Registered before the fragment is shown so ComplianceViewController can look the
            // fragment up by WEBVIEW_TAG for script calls and dismissal.
            ComplianceViewController.SetComplianceWebViewActivity(this);
            mComplianceWebViewFragment = ComplianceWebViewFragment.newInstance(url, payload);
            // Both must be set before show(), because the fragment reads them when its view is
            // created.
            mComplianceWebViewFragment.setWebViewClient(new ComplianceWebViewClient());
            mComplianceWebViewFragment.setJavascriptHandler(new ComplianceGateJavascriptHandler());
            FragmentManager fm = getSupportFragmentManager();
            mComplianceWebViewFragment.show(fm, ComplianceWebViewFragment.WEBVIEW_TAG);

        } catch (Exception e) {
            Log.w(TAG, "DisplayWebView exception" + e.getMessage());
            ComplianceGateResult failedResult = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in DisplayWebView: " + e.getMessage());
            // Relies on the static listener having been set;
            // ComplianceViewController.DisplayWebView sets it before starting this activity.
            mListener.onResponseReceived(failedResult);
            DismissWebView();
        }
    }

    public static void setComplianceGateListener(IComplianceGateListener delegate) {mListener = delegate;}

    /**
     * Dismisses the dialog and then finishes the activity, which closes the whole gate.
     */
    private void DismissWebView(){
            mComplianceWebViewFragment.dismiss();
            finish();
    }


    public  class ComplianceWebViewClient extends WebViewClient {
        private static final String TAG = "ComplianceViewClient";
        /**
         * Makes the bridge script go in only on the first page finish, even if more pages or
         * redirects finish later.
         */
        private boolean hasInitialized = false;
        /**
         * Set by FinishWithNetworkError so a page finishing after a failure gets no injection.
         */
        private boolean blockResponses = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs containing this literal load inside the web view. Everything else opens in
            // an external app through ACTION_VIEW, and returning true stops the web view from
            // loading it.
            if(url.contains("ex path")){
                view.loadUrl(url);
                return false;
            }
            Log.w(TAG,"Loading the Url: "+ url + " in external Browser");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(view.getContext(), browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No app found to handle this action. Unable to open external links");
                Log.e(TAG, "ActivityNotFoundException: " + e.getMessage(), e);
            }
            return true;
        }

        /**
         * onReceivedError is considered deprecated, instead override onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) if possible
         *
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.w(TAG, "OnReceivedError " + errorCode + " description " + description);

            try{
                if(!failingUrl.endsWith(FavIconEnding)){
                    FinishWithNetworkError();
                }


            }catch (Exception e){
                e.printStackTrace();
                FinishWithNetworkError();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }



        // HTTP errors
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            Log.w(TAG, "onReceivedHttpError HTTP Error: " + errorResponse.getStatusCode() + " - " + errorResponse.getReasonPhrase());
            try{
                // Here a failed check is only logged. An exception, for example from a null path,
                // leaves the gate open, unlike the legacy error callback above.
                if(!(request.getUrl().getPath().endsWith(FavIconEnding))){
                    FinishWithNetworkError();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.w(TAG, "onReceivedSslError");
            // Any SSL error ends the gate with the same -2 network failure.
            FinishWithNetworkError();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(!blockResponses && !hasInitialized){
                mWebView = view;
                mWebView.loadUrl(InjectionScript);        // inject the load event and the executeNative helper
                hasInitialized = true;
            }
        }

        private void FinishWithNetworkError() {
            // Code -2 marks network failures, while exceptions elsewhere are reported as -1.
            ComplianceGateResult failedResult = ComplianceGateResult.CreateFailedComplianceGateResult(-2, "Compliance Gate encountered a network connectivity error.");
            blockResponses = true;      //prevent content from loading when there is a network failure
            // The listener hears of the failure before the dialog and activity close.
            mListener.onResponseReceived(failedResult);
            DismissWebView();
        }

        private void DummyResponseForTesting(){
            ComplianceGateResult result = ComplianceGateResult.CreateCompleteComplianceGateResult("{\"status\": \"success\",\"data\": {\"id\": 1,\"name\": \"Alice\",\"email\": \"alice@example.com\"}}");
            mListener.onResponseReceived(result);
        }

        // Logs the call and starts the activity unless the intent is null
        public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            context.startActivity(intent);
        }
    }


    // ----------------GATE CHECK JS FUNCTIONS--------
    public class ComplianceGateJavascriptHandler {

        /**
         * Called from page script on a WebView background thread, not the UI thread. The argument
         * is ignored, and the listener always receives {"action":"Loaded"}.
         */
        @JavascriptInterface
        public void loadEvent(String param) {
            try {
                HashMap<String, Object> dataObject = new HashMap<>();
                dataObject.put("action", "Loaded");
                JSONObject obj = new JSONObject(dataObject);
                String output = obj.toString();
                mListener.onResponseReceived(output);
            }
            catch (Exception e)
            {
                Log.e(TAG, "loadEvent Exception", e);
            }

        }

        /**
         * Passes the page's string to the listener unchanged; the adapter then wraps it as the
         * data field.
         */
        @JavascriptInterface
        public void  javascriptToNative(String param) {
            try {
                mListener.onResponseReceived(param);
            }
            catch (Exception e)
            {
                Log.e(TAG, "javascriptToNative Exception", e);
            }

        }
    }
}
