/*
 * Shows the compliance page in a full-screen, non-cancelable dialog built around a WebView.
 * newInstance stores the URL and payload in the arguments. setWebViewClient and
 * setJavascriptHandler must be called before the view is created, because onViewCreated wires both
 * into the WebView, exposes the handler to page script as Android and loads the URL. Page requests
 * for camera or microphone are checked against runtime permissions and either granted at once or
 * held until the permission result arrives. The instance is retained, so a new view destroys the
 * previous WebView and builds a fresh one. nativeToJavascript sends payloads to the page's
 * executeNative helper and reports script errors to the listener.
 */
package com.meldelix.services.compliance;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldelix.services.compliance.complianceviewcontroller.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ComplianceWebViewFragment extends DialogFragment {
    /**
     * Uses the class name as the fragment tag; the activity shows the dialog under it and
     * ComplianceViewController finds the dialog by it.
     */
    public static final String WEBVIEW_TAG = ComplianceWebViewFragment.class.getName();
    private static final String TAG = "ComplianceWebViewFrgmnt";

    /**
     * Page script sees the handler under this name, matching the Android.loadEvent and
     * Android.javascriptToNative calls in the injected script.
     */
    public static final String COMPLIANCE_GATE_JAVASCRIPT_TAG = "Android";

    private WebView mWebView;
    private WebViewClient mWebViewClient;
    /**
     * Holds a page permission request while the runtime prompt is open; a second request before
     * the answer replaces it.
     */
    private PermissionRequest pendingWebPermissionRequest;
    private Object mJavascriptHandler;

    public static ComplianceWebViewFragment newInstance(String url, String payload) {
        Log.d(TAG, "newInstance triggered");

        ComplianceWebViewFragment frag = new ComplianceWebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("payload", payload);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView triggered");

        View v = inflater.inflate(R.layout.fragment_compliance, container, false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated triggered");

        // The fragment must be made with newInstance, since getArguments() is read here without a
        // null check.
        String url = getArguments().getString("url");
        String payload = getArguments().getString("payload");
        if (mWebView != null) {
            mWebView.destroy();                         // the retained fragment's WebView from before a configuration change
        }
        mWebView = view.findViewById(R.id.webview_compliance);
        mWebView.setInitialScale(1);                    // Allows for us to present correct scaling vs relying on viewport meta tag
        // Removing first leaves exactly one handler under the name if the same WebView is set up
        // again.
        mWebView.removeJavascriptInterface(COMPLIANCE_GATE_JAVASCRIPT_TAG);
        mWebView.addJavascriptInterface(mJavascriptHandler, COMPLIANCE_GATE_JAVASCRIPT_TAG);      // add javascript bridge

        mWebView.setBackgroundColor(Color.WHITE);
        mWebView.getSettings().setLoadWithOverviewMode(true);   // allows iframe sizing to auto occur inside the compliance gate form
        mWebView.getSettings().setUseWideViewPort(true);        // allows iframe sizing to auto occur inside the compliance gate form
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        // mWebViewClient comes from setWebViewClient; the activity's client drives error handling
        // and script injection.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebView.setWebContentsDebuggingEnabled((requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);   // debuggable builds only
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {

                Log.d(TAG, "onPermissionRequest triggered");
                // Each requested resource is mapped to a runtime permission: video capture to
                // CAMERA and audio capture to RECORD_AUDIO. Other resources add nothing to the
                // prompt but are still part of the grant. For example, a page asking for video and
                // audio while only CAMERA is held prompts for RECORD_AUDIO alone.
                String [] requestedResources = request.getResources();
                FragmentActivity activity = getActivity();


                // Get permission state and display prompt condition
                List<String> toRequest = new ArrayList<>();
                for (String r : requestedResources) {
                    switch (r) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                toRequest.add(Manifest.permission.CAMERA);
                            }
                            break;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                toRequest.add(Manifest.permission.RECORD_AUDIO);
                            }
                            break;

                    }
                }

                if (!toRequest.isEmpty()) {
                    // 1001 is the request code that onRequestPermissionsResult matches on to
                    // resolve the stored request.
                    requestPermissions(toRequest.toArray(new String[0]), 1001);
                    pendingWebPermissionRequest = request;
                } else {
                    // Nothing needs asking, so every requested resource is granted at once.
                    request.grant(requestedResources);
                }
            }
        });

        Log.w(TAG, "calling loadUrl " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate triggered");

        // The style is set before super.onCreate so the dialog is built full-screen without a
        // title.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
        // Back presses and outside touches cannot close the dialog; only dismiss() calls from the
        // controller or activity do.
        setCancelable(false);
        // Keeps this object, with its WebView, client and handler fields, across activity
        // recreation.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    // Make the dialog fill the screen
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Resized here because the dialog window exists only once the dialog has started.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView triggered");

        Dialog dialog = getDialog();

        // For a retained dialog, clearing the dismiss message keeps the view teardown during a
        // configuration change from dismissing the fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
            super.onDestroyView();
        } else {
            // Otherwise the WebView is detached from its parent, cleared, blanked and destroyed,
            // and the field is nulled.
            if (mWebView != null) {
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                if (parent != null) {
                    parent.removeView(mWebView);
                }
                mWebView.clearCache(false);
                mWebView.loadUrl("about:blank");
                mWebView.removeAllViews();
                mWebView.destroy();
                mWebView = null;
            }
            super.onDestroyView();
        }
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Log.d(TAG, "onCancel triggered");
        super.onCancel(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult triggered");

        // Only answers the prompt started by onPermissionRequest, and only while a page request is
        // waiting.
        if (requestCode == 1001 && pendingWebPermissionRequest != null) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // The page gets all of its requested resources only if every runtime permission in the
            // answer was granted; otherwise the whole request is denied.
            if (allGranted) {
                pendingWebPermissionRequest.grant(pendingWebPermissionRequest.getResources());
            } else {
                pendingWebPermissionRequest.deny();
            }

            // Cleared so a later result cannot answer the same request twice.
            pendingWebPermissionRequest = null;
        }
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        this.mWebViewClient = webViewClient;
    }

    public void setJavascriptHandler(Object javascriptHandler) {
        this.mJavascriptHandler = javascriptHandler;
    }


    /**
     * Builds {"action":"javascript_exception","error_data":{"message":param}} and sends it as a
     * string, the same path page messages take.
     */
    public void javascriptException(IComplianceGateListener listener, String param){
        HashMap<String, Object> payload = new HashMap<>();
        HashMap<String, Object> headersTmp = new HashMap<>();
        headersTmp.put("message", param);

        payload.put("action", "javascript_exception");
        payload.put("error_data", headersTmp);
        JSONObject obj = new JSONObject(payload);
        String errorOutput = obj.toString();
        listener.onResponseReceived(errorOutput);
    }

    public void nativeToJavascript(final IComplianceGateListener listener, final String payload) {
        Log.v(TAG, "nativeToJavascript(" + payload + ")");
        // WebView calls must run on its UI thread, so the script call is posted to it.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Pass the payload to the page's executeNative helper
                    mWebView.evaluateJavascript("javascript:executeNative(" + JSONObject.quote(payload) + ")",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    // value is the script result as JSON, and undefined comes back
                                    // as the text null. A caught error comes back as a quoted
                                    // string such as "Error:  ReferenceError…". After every double
                                    // quote is removed, that text starts with Error and is
                                    // reported.
                                    if (value != null) {
                                        // Report errors returned by the page script
                                        String result = value.replaceAll("\"", "");
                                        if (result.startsWith("Error")) {
                                            javascriptException(listener, result);
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Exceptions thrown by evaluateJavascript itself are reported the same way,
                    // with their message.
                    javascriptException(listener, e.getMessage());
                }
            }
        });
    }
}
