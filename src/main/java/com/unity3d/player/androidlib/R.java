package com.unity3d.player.androidlib;

/**
 * Empty placeholder R class.
 */
public final class R {
	
    private R() {}
}
