package com.mopub.mobileads;

// Receives the track calls MeldelixMopubTracker forwards.
public interface MeldelixMopubTrackDelegate {

    void makeTrackCall(String ev1, String ev2, String ev3, String ev4, String ev5, String ev6, String ev7, String ev8);
}
