/*
 * Routes MoPub's single rewarded-video listener to per-ad-unit adapters. The one instance
 * registers itself with MoPubRewardedVideos when first created. Adapters then register and
 * unregister by ad unit id in a concurrent map. Each callback logs, looks up the adapter for its
 * id and forwards the event, dropping it when no adapter is registered. Completion arrives with a
 * set of ids, and every registered adapter in that set gets the same reward.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.support.annotation.NonNull;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideoListenerManager implements MoPubRewardedVideoListener {

    private static final String LOG_TAG = MoPubRewardedVideoListenerManager.class.getSimpleName();

    /**
     * Volatile so that a thread reading a non-null value in the unlocked check of getInstance also
     * sees the fully constructed object.
     */
    private static volatile MoPubRewardedVideoListenerManager sInstance;

    /**
     * Written by register and unregister calls and read by callbacks, possibly on different
     * threads; a ConcurrentHashMap rejects null keys and values, so a null id or adapter throws
     * NullPointerException.
     */
    private Map<String, MoPubRewardedCreativeAdapter> mAdapterMap = new ConcurrentHashMap<>();

    private MoPubRewardedVideoListenerManager() {
        // Routing only starts once getInstance has been called at least once, since that first
        // call is what runs this registration.
        MoPubRewardedVideos.setRewardedVideoListener(this);
    }

    /**
     * Double-checked locking: the lock is only taken while the instance is still null, and the
     * second check keeps two racing threads from both constructing and registering.
     */
    public static MoPubRewardedVideoListenerManager getInstance() {
        if (sInstance == null) {
            synchronized (MoPubRewardedVideoListenerManager.class) {
                if (sInstance == null) {
                    sInstance = new MoPubRewardedVideoListenerManager();
                }
            }
        }

        return sInstance;
    }

    public void setCreativeAdapterForAdUnitId(String adUnitId, MoPubRewardedCreativeAdapter adapter) {
        // A second registration for the same id replaces the first, so only the latest adapter
        // receives events.
        mAdapterMap.put(adUnitId, adapter);
    }

    public void removeCreativeAdapterForAdUnitId(String adUnitId) {
        if (mAdapterMap.containsKey(adUnitId)) {
            mAdapterMap.remove(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedVideoLoadSuccess");

        // Events for ids with no registered adapter are logged above and otherwise ignored.
        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onRewardedVideoLoadFailure, error code = " + errorCode);

        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedVideoLoadFailure(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        AdLog.i(LOG_TAG, "onRewardedVideoStarted");

        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedVideoStarted(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        AdLog.i(LOG_TAG, "onRewardedVideoPlaybackError");

        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedVideoPlaybackError(adUnitId, errorCode);
        }
    }

    @Override
    public void onRewardedVideoClicked(@NonNull String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedVideoClicked");

        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedVideoClicked(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        AdLog.d(LOG_TAG, "onRewardedVideoClosed");

        MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
        if (adapter != null) {
            adapter.onRewardedVideoClosed(adUnitId);
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        AdLog.d(LOG_TAG, "onRewardedVideoCompleted");

        // One reward is fanned out per id; for ids {"a", "b"} with only "a" registered, only that
        // adapter is called.
        for (String adUnitId: adUnitIds) {
            MoPubRewardedCreativeAdapter adapter = mAdapterMap.get(adUnitId);
            if (adapter != null) {
                adapter.onRewardedVideoCompleted(adUnitId, reward);
            }
        }
    }
}
