/*
 * Keeps an anonymous session current by running every refresh on one Looper thread through Handler
 * messages. refreshNow and shutdown only post messages. handleMessage asks the provider for a
 * session when none exists or a refresh is forced, then blocks that thread on a latch until the
 * provider's completion arrives. A successful result is stored in mUserSession and reported first
 * to the shared SessionCallback, then to the caller's callback. After each refresh a delayed
 * renewal is queued, one hour after success or five minutes after failure, until a shutdown
 * message clears the queue.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AnonymousSessionResult;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.CountDownLatch;

public class DapiAnonAuthHandler extends Handler
{
    private final static String LOG_TAG = "DapiAnonAuthHandler";
    /**
     * 3,600,000 ms; the delay to the next renewal after a refresh succeeds, including when an
     * existing session was reused without contacting the provider.
     */
    private final static long ANON_AUTH_RENEW_DELAY_MILLIS = 60 * 60 * 1000; // 1 hour
    /**
     * 300,000 ms; the shorter delay used after a refresh fails, so a missing token is retried
     * sooner.
     */
    private final static long ANON_AUTH_RETRY_DELAY_MILLIS = 5 * 60 * 1000; // 5 minutes
    /**
     * Message codes for handleMessage; NOW and LATER are handled alike, except that a LATER
     * without a callback is turned into a forced refresh.
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_REFRESH_ANON_TOKEN_NOW = 1;
    private static final int MSG_REFRESH_ANON_TOKEN_LATER = 2;

    private final Context mContext;

    private AnonymousAuthorizationProvider mProvider;
    /**
     * Last session a provider returned; null until the first success and never cleared afterwards,
     * so a failed refresh leaves the previous session in place.
     */
    private AnonymousSession mUserSession = null;

    /**
     * Called without a null check on every successful refresh, before the caller's callback, so it
     * must not be null.
     */
    private SessionCallback mSessionCallback;

    public DapiAnonAuthHandler(Context context, AnonymousAuthorizationProvider authProvider, Looper looper, SessionCallback sessionCallback) {
        super(looper);
        // Stores the application context, not the one given, and passes it to the provider on each
        // refresh.
        mContext = context.getApplicationContext();
        mProvider = authProvider;
        mSessionCallback = sessionCallback;
    }

    public AnonymousSession getUserSession() {
        return mUserSession;
    }

    /**
     * Queues a refresh with no callback. It only contacts the provider when no session exists yet,
     * and it still reschedules the periodic renewal.
     */
    public boolean refreshNow() {
        return sendEmptyMessage(MSG_REFRESH_ANON_TOKEN_NOW);
    }

    /**
     * The callback travels as msg.obj. With forceRefresh true the provider is asked even if a
     * session exists; otherwise an existing session is handed to onSuccess at once. Returns false
     * if the message could not be queued.
     */
    public boolean refreshNow(AnonAuthCallback callback) {
        Message msg = obtainMessage(MSG_REFRESH_ANON_TOKEN_NOW, callback);
        return sendMessage(msg);
    }

    /**
     * Shutdown runs in queue order, so refreshes queued ahead of it still run; a later refreshNow
     * restarts the renewal cycle.
     */
    public boolean shutdown() {
        return sendEmptyMessage(MSG_SHUTDOWN);
    }

    //region Implementation
    protected boolean refreshSessionAndNotifyListener(AnonAuthCallback callback) {
        // Refreshes only when forced or when no session exists; for example a null callback with a
        // stored session skips the provider and returns true.
        if ((callback != null && callback.isForcedRefresh()) || (mUserSession == null)) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Refreshing session...");
            }

            AnonymousAuthListenerImpl authListener = new AnonymousAuthListenerImpl(callback);
            authenticateAnonUser(authListener);

            // Blocks this looper thread until the listener's latch is released; the result decides
            // the renewal delay chosen in handleMessage.
            return waitForResults(authListener);
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session already available");
            }

            // There is already a session. Directly notify listener of success if available.
            if (callback != null) {
                callback.onSuccess(mUserSession);
            }
        }

        return true;
    }

    /**
     * Refreshes the anonymous token
     * @param authCallback to notify on completion
     */
    protected void authenticateAnonUser(AnonymousAuthListenerImpl authCallback) {
        // With no provider the listener completes synchronously with a null session, so the latch
        // is already released and waitForResults returns false immediately.
        if (mProvider == null) {
            // No auth provider. Just complete with no session.
            authCallback.onComplete(new AnonymousSessionResult(null, "AuthProvider is null"));
            return;
        }

        // The provider must eventually call authCallback.onComplete, either inside this call or
        // from another thread, because the looper thread stays blocked until then.
        mProvider.authenticateAnonymousUser(mContext, authCallback);
    }

    protected boolean waitForResults(AnonymousAuthListenerImpl authListener) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Waiting for session refresh result...");
        }

        // Wait for the completion handler to be called, indicating that the session authorization process is complete.
        if (authListener.waitForResult()) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh succeeded");
            }

            return true;
        }

        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Session refresh failed");
        }

        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_ANON_TOKEN_NOW:
            case MSG_REFRESH_ANON_TOKEN_LATER:
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received refresh message");
                }

                AnonAuthCallback callback = extractAuthCallback(msg);
                if (callback == null && msg.what == MSG_REFRESH_ANON_TOKEN_LATER) {
                    // The scheduled renewal carries no callback but must still ask the provider
                    // for a new token, even with a session in place.
                    callback = new AnonAuthCallback(true) {
                        @Override
                        public void onSuccess(AnonymousSession session) {
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    };
                }
                // A null callback here comes from a plain refreshNow(), which does nothing when a
                // session exists.
                boolean success = refreshSessionAndNotifyListener(callback);
                // If there is still no immediate refresh pending, then schedule the next refresh.
                if (!hasMessages(MSG_REFRESH_ANON_TOKEN_NOW)) {
                    // Example: success waits 3,600,000 ms before the next renewal, failure 300,000
                    // ms. Skipped while a NOW message is queued, because that refresh schedules
                    // its own renewal when handled.
                    long delayMillis = success ? ANON_AUTH_RENEW_DELAY_MILLIS : ANON_AUTH_RETRY_DELAY_MILLIS;
                    scheduleSessionRefresh(delayMillis);
                } else if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Not scheduling delayed refresh since an immediate is already queued");
                }
                break;
            // Drops every pending message, including queued refreshNow requests, whose callbacks
            // are then never called.
            case MSG_SHUTDOWN:
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Received shutdown message");
                }

                // Cancel any pending refresh.
                removeCallbacksAndMessages(null);
                break;
        }
    }

    /**
     * Schedules the refresh of anonymous token.
     * @param delayMillis time after which anonymous token will be refreshed
     */
    private void scheduleSessionRefresh(long delayMillis) {
        // Remove any pending session refresh
        removeMessages(MSG_REFRESH_ANON_TOKEN_LATER);

        // Removing first keeps at most one delayed renewal queued; none is queued while a shutdown
        // message is waiting.
        if (!hasMessages(MSG_SHUTDOWN)) {
            sendEmptyMessageDelayed(MSG_REFRESH_ANON_TOKEN_LATER, delayMillis);

            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh scheduled after " + delayMillis + " ms");
            }
        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Session refresh not scheduled due to pending shutdown");
            }
        }
    }

    protected AnonAuthCallback extractAuthCallback(Message msg) {
        // Returns null for a message without obj or with any other object type, as sent by
        // refreshNow() and by scheduled renewals.
        if (msg.obj != null && msg.obj instanceof AnonAuthCallback) {
            return (AnonAuthCallback) msg.obj;
        }

        return null;
    }
    //endregion

    //region Anonymous auth listener
    public static abstract class AnonAuthCallback
    {
        private boolean mForceRefresh;

        public AnonAuthCallback(boolean forceRefresh) {
            mForceRefresh = forceRefresh;
        }

        public boolean isForcedRefresh() {
            return mForceRefresh;
        }

        public abstract void onSuccess(AnonymousSession session);

        public abstract void onError(String errorMessage);
    }

    /**
     * Bridges the provider's completion to the blocked looper thread: onComplete records the
     * outcome and counts the one-shot latch down, while waitForResult awaits it. A new instance is
     * made for each refresh.
     */
    protected class AnonymousAuthListenerImpl implements CompletionBlock<AnonymousSessionResult>
    {
        private AnonAuthCallback mAuthCallback;
        private CountDownLatch mDoneSignal;
        private boolean mResult;

        public AnonymousAuthListenerImpl(AnonAuthCallback callback) {
            mAuthCallback = callback;
            mDoneSignal = new CountDownLatch(1);
            mResult = false;
        }

        public boolean waitForResult() {
            try {
                // The latch makes mResult, written on the completing thread, visible here after
                // await returns. An interrupt ends the wait early and returns mResult as it
                // stands, which is false if onComplete has not run.
                mDoneSignal.await();
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    AdLog.w(LOG_TAG, "Done signal interruped: " + e);
                }
            }

            return mResult;
        }

        @Override
        public void onComplete(AnonymousSessionResult result) {
            // Determine if the session authorization process resulted in a valid session
            AnonymousSession session = result.getSession();
            // Only a non-null session replaces mUserSession, and mSessionCallback hears of it
            // before the caller's callback does.
            if (session != null) {
                mResult = true;
                mUserSession = session;
                // Notify that a new session is available
                mSessionCallback.onComplete();
            } else {
                // Otherwise, mark the refresh as failed
                mResult = false;
            }

            try {
                // Notify listener of success or error
                if (mAuthCallback != null) {
                    if (session == null) {
                        mAuthCallback.onError(result.getErrorMessage());
                    } else {
                        mAuthCallback.onSuccess(session);
                    }
                }
            } finally {
                // Counting down in finally releases the waiting thread even if the caller's
                // callback throws.
                mDoneSignal.countDown();
            }
        }
    }
    //endregion

    public static abstract class SessionCallback
    {
        public abstract void onComplete();
    }
}
