package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides methods to upload events to the remote service
 */
class AdEventUploader extends Handler {

    /**
     * Handler on the uploader looper. handleMessage and the runnables posted here run on that one
     * thread, so mState, mPaused and mPendingUpload need no locks.
     */
    private static final String LOG_TAG = "AdEventUploader";

    public static final String BUNDLE_KEY_FORCED = "bundleForcedKey";

    /*
     * Message ID's
     */
    private static final int MSG_SHUTDOWN = 0;
    private static final int MSG_UPLOAD_EVENTS = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESUME = 3;

    /**
     * Instance variables
     */

    // State of uploading events
    enum State {

        // No events are being uploaded and no events are pending
        IDLE,

        // Events are currently being uploaded
        UPLOADING,

        // Events are pending to be uploaded
        PENDING
    }

    private AdRemoteService mRemoteService;

    private AdLocalStorage mStore;

    private AdConfiguration mConfig;

    // Indicats the instance is going down
    private boolean mDead;

    // Current state
    private State mState;

    // Whether this thread is paused, so that it does not retry uploading events right now
    private boolean mPaused;

    /**
     * Records an upload request that arrived while paused, so MSG_RESUME can replay it exactly
     * once.
     */
    private boolean mPendingUpload;

    /**
     * Creates a new AdEventUploader instance
     *
     * @param remoteService The remote service that will be used to upload events
     * @param store The local store to get the events from, that must be uploaded
     * @param config The Ads SDK configuration object with application settings
     * @param eventUploaderLooper The looper associated with the thread where the object is running
     */
    AdEventUploader(final AdRemoteService remoteService,
                    final AdLocalStorage store,
                    final AdConfiguration config,
                    final Looper eventUploaderLooper) {
        super(eventUploaderLooper);
        mRemoteService = remoteService;
        mStore = store;
        mDead = false;
        mConfig = config;
        setState(State.IDLE);
    }

    /**
     * Pauses this thread
     */
    void pause() {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    /**
     * Resumes (unpauses) this thread
     */
    void resume() {
        sendMessage(obtainMessage(MSG_RESUME));
    }

    /**
     * Queues an upload of all events, ignoring the pause state of the thread
     */
    void sendEventsImmediately() {
        // The forced flag bypasses the pause. Removing queued uploads first replaces a scheduled
        // delayed upload instead of running both.
        final Bundle data = new Bundle();
        data.putBoolean(BUNDLE_KEY_FORCED, true);
        final Message msg = obtainMessage(MSG_UPLOAD_EVENTS);
        msg.setData(data);
        removeMessages(MSG_UPLOAD_EVENTS);
        sendMessage(msg);
    }

    /**
     * Shuts down this object
     */
    void shutdown() {
        // Queued uploads are dropped before marking dead. From then on every message is ignored,
        // including MSG_SHUTDOWN itself.
        removeMessages(MSG_UPLOAD_EVENTS);
        mDead = true;
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    /**
     * Handles upload event requests
     */
    @Override
    public void handleMessage(final Message msg) {
        // While a MSG_SHUTDOWN is still queued, any other message handled first is dropped.
        if (!mDead && msg != null && !hasMessages(MSG_SHUTDOWN)) {
            Bundle data = msg.getData();
            boolean forced = false;
            if (data != null) {
                forced = data.getBoolean(BUNDLE_KEY_FORCED);
            }

            if (AdLog.isEnabled()) {
                AdLog.v(LOG_TAG, "Handling message " + getMessageWhatString(msg.what));
            }

            // Collapses duplicates of this kind. For example, handling a forced upload discards
            // the periodic one waiting in the queue.
            removeMessages(msg.what);

            switch (msg.what) {
                case MSG_UPLOAD_EVENTS: {
                    if (!mPaused || forced) {
                        // A request during an upload becomes a single follow-up run instead of a
                        // parallel upload.
                        if (getState() == State.UPLOADING || getState() == State.PENDING) {
                            setState(State.PENDING);
                        } else {
                            setState(State.UPLOADING);
                            uploadEvents();
                        }
                    } else {
                        mPendingUpload = true;
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "Message not handled because the service is paused");
                        }
                    }
                    break;
                }

                case MSG_RESUME: {
                    mPaused = false;
                    if (mPendingUpload) {
                        mPendingUpload = false;
                        removeMessages(MSG_UPLOAD_EVENTS);
                        sendMessage(obtainMessage(MSG_UPLOAD_EVENTS));
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "resuming uploading of events, service is resumed.");
                        }
                    }
                    break;
                }

                case MSG_PAUSE: {
                    mPaused = true;
                    break;
                }
            }

        } else {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Message not handled because it's null or shutting down");
            }
        }
    }

    /**
     * Uploads all the events obtained from the local store
     */
    private void uploadEvents() {
        final List<AdEvent> events = mStore.getNonPendingEvents();
        if (events != null && events.size() > 0) {
            AdLog.d(LOG_TAG, String.format("Found %d events to send", events.size()));
            // Marked before the remote call so a later getNonPendingEvents does not return them
            // again while this request is in flight.
            mStore.setEventsPending(events);
            try {
                // The callbacks may arrive on another thread; both handlers post back to this
                // looper.
                mRemoteService.reportEvents(events, new ReportEventsListener() {
                    @Override
                    public void onReportedEvents(final List<AdEvent> reportedEvents) {
                        if (AdLog.isEnabled()) {
                            AdLog.d(LOG_TAG, String.format("Reported %d events successfully", reportedEvents.size()));
                        }
                        handleUploadEventsSuccess(reportedEvents);
                    }

                    @Override
                    public void onFailedToReportEvents(final List<AdEvent> failedEvents,
                                                       final boolean shouldRetry,
                                                       final String error) {
                        AdLog.e(LOG_TAG, "report fail! " + error);
                        handleUploadEventsFailure(failedEvents, shouldRetry, error);
                    }
                });
            } catch (Exception ex) {
                AdLog.e(LOG_TAG, "Failed to report " + events.size() + " events to remote service", ex);
                // A synchronous throw is treated as retryable for the whole batch.
                handleUploadEventsFailure(events, true, ex.getLocalizedMessage());
            }
        } else {
            AdLog.d(LOG_TAG, "No events to send right now");
            // A null or empty batch still takes the success path, so the state returns to IDLE and
            // the next poll gets scheduled.
            handleUploadEventsSuccess(events);
        }
    }

    /**
     * Handles the result of successful upload events
     */
    private void handleUploadEventsSuccess(final List<AdEvent> events) {
        // Runs on the looper thread. A posted runnable skips the mDead check, so it can still
        // execute after shutdown().
        post(new Runnable() {
            @Override
            public void run() {
                if (events != null && events.size() > 0) {
                    mStore.deleteEvents(events);
                }

                // If pending events need to be sent, do so right away
                if (getState() == State.PENDING) {
                    // Follows up right away with a forced upload when a request arrived
                    // mid-upload. Otherwise the next poll is scheduled, e.g. a retry interval of
                    // 30 seconds gives 30000 ms.
                    setState(State.IDLE);
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    if (!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a success");
                    }
                }
            }
        });
    }

    /**
     * Handles the result of failed upload events. Deletes event that have failed permanently and
     * reschedule the rest
     */
    private void handleUploadEventsFailure(final List<AdEvent> events,
                                           final boolean shouldRetry,
                                           final String error) {
        post(new Runnable() {
            @Override
            public void run() {
                List<AdEvent> toDelete = new ArrayList<AdEvent>();
                if (shouldRetry) {
                    // Increment attempt count for all events
                    ListIterator iter = events.listIterator(events.size());
                    while (iter.hasPrevious()) {
                        final AdEvent event = (AdEvent) iter.previous();
                        event.incrementAttemptCount();
                        if (event.getAttemptCount() >= mConfig.getEventRetryLimit()) {
                            toDelete.add(event);
                            iter.remove();
                        }
                    }
                    // Only events still under the limit remain in the list at this point.
                    mStore.updateEventAttemptCount(events);

                    if (AdLog.isEnabled() && toDelete.size() > 0) {
                        AdLog.v(LOG_TAG, "Retry limit reached for " + toDelete.size() + " event(s), will delete");
                    }

                    mStore.deleteEvents(toDelete);
                    mStore.resetEvents(events);
                } else {
                    // Non-retryable failures drop the whole batch without counting attempts.
                    mStore.deleteEvents(events);
                }

                // If pending events need to be sent, do so right away
                if (getState() == State.PENDING) {
                    setState(State.IDLE);
                    sendEventsImmediately();
                } else {
                    setState(State.IDLE);
                    if (!sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L)) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a failure");
                    }
                }
            }
        });
    }

    /*
     * Getter and setters
     */

    private State getState() {
        return mState;
    }

    private void setState(final State newState) {
        mState = newState;
    }

    /**
     * Helper method to stringfy the MSG_WHAT value
     */
    private String getMessageWhatString(final int msgWhat) {
        switch(msgWhat) {
            case MSG_SHUTDOWN:
                return "SHUTDOWN";
            case MSG_UPLOAD_EVENTS:
                return "UPLOAD_EVENTS";
            case MSG_RESUME:
                return "RESUME";
            case MSG_PAUSE:
                return "PAUSE";
            default:
                return "UNKNOWN";
        }
    }
}
