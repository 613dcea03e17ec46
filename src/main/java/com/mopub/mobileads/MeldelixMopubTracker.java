/*
 * Holds one static delegate for track calls; setting it replaces any earlier delegate, and passing
 * null turns makeTrackCall into a no-op.
 */
package com.mopub.mobileads;

// Forwards track calls to the registered delegate, if any.
public class MeldelixMopubTracker {

    static MeldelixMopubTrackDelegate mTrackCallback;
    
    public static void setTrackCallback(MeldelixMopubTrackDelegate in_callback){
        mTrackCallback = in_callback;
    }
    
    /**
     * The eight strings are passed through unchanged and in order.
     */
    public static void makeTrackCall(String ev1, String ev2, String ev3, String ev4, String ev5, String ev6, String ev7, String ev8){
        if(mTrackCallback != null) {
            mTrackCallback.makeTrackCall(ev1, ev2, ev3, ev4, ev5, ev6, ev7, ev8);
        }
    }

}
