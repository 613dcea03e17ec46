package com.meldelix.services.compliance;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;

/* This class provides functionality for webview lifecycle management as well as callbacks via javascript
 * and showing a custom activity instead of just a fragment on demand.
 */
public class ComplianceViewController {

    public static ComplianceWebViewActivity mWebViewActivity;

    private static final String TAG = "ComplianceViewControl";

    private ComplianceViewController mComplianceViewController;

    private IComplianceActivityDelegate mDelegate;
    private IComplianceGateListener mListener;

    public ComplianceViewController(IComplianceActivityDelegate delegate, IComplianceGateListener listener){
        this.mDelegate = delegate;
        this.mListener = listener;
    }

    // OPENS using Activity instance separate from  main activity
    public void DisplayWebView(String url, String payload){
        ComplianceWebViewActivity.setComplianceGateListener(mListener);    // add a callbacklistener to handle the eventual callback based on user interaction with the activity

        // start the activity
        Intent intent = new Intent(mDelegate.getActivity(),ComplianceWebViewActivity.class);
        intent.putExtra(ComplianceWebViewActivity.EXTRA_URL,url);
        intent.putExtra(ComplianceWebViewActivity.EXTRA_PAYLOAD,payload);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mDelegate.getActivity(), intent);
    }


    // launch a native-to-javascript message to the webview session
    public void NativeToJavascript(String payload){
        mDelegate.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Fragment fragment = mWebViewActivity.getSupportFragmentManager().findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);

                    if(fragment !=null){
                        ComplianceWebViewFragment webViewFragment = (ComplianceWebViewFragment) fragment;
                        Log.w(TAG,"Handle A JS callback");
                        webViewFragment.nativeToJavascript(mListener, payload);
                    }
                } catch (Exception e) {
                    ComplianceGateResult failedResult = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in NativeToJavascript: " + e.getMessage());
                    mListener.onResponseReceived(failedResult);
                }
            }
        });

    }


    // dismiss the webviewfragment and finish the activity indirectly
    public void DismissWebViewFragment(){
        mDelegate.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Fragment fragment = mWebViewActivity.getSupportFragmentManager().findFragmentByTag(ComplianceWebViewFragment.WEBVIEW_TAG);

                    if(fragment !=null){
                        ComplianceWebViewFragment webViewFragment = (ComplianceWebViewFragment) fragment;
                        Log.w(TAG,"Dismiss the fragment");
                        webViewFragment.dismiss();
                    }

                } catch (Exception e) {
                    ComplianceGateResult failedResult = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in RemoveComplianceWebView: " + e.getMessage());
                    mListener.onResponseReceived(failedResult);
                } finally {
                    if (mWebViewActivity != null) {
                        mWebViewActivity.finish();
                    }
                }
            }
        });

    }

    public static void SetComplianceWebViewActivity(ComplianceWebViewActivity activity){
        mWebViewActivity = activity;
    }

    // Logs the call and starts the activity unless the intent is null
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // Here we define an interface to deal with Activity methods in a generic fashion
    public interface IComplianceActivityDelegate {
        Activity getActivity();
    }

}
