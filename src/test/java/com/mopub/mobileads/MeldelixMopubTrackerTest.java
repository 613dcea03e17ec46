/*
 * Checks that MeldelixMopubTracker forwards the eight strings of makeTrackCall, in order, to the
 * callback set by setTrackCallback, and that clearing it with null turns the call into a no-op.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MeldelixMopubTrackerTest {

    /**
     * Each test gets a fresh test object, so this starts null, and only the callback writes it.
     */
    private String[] received;

    @Test
    public void theDelegateGetsTheEightValues() {
        MeldelixMopubTracker.setTrackCallback((a, b, c, d, e, f, g, h) -> received = new String[]{a, b, c, d, e, f, g, h});

        MeldelixMopubTracker.makeTrackCall("impression", "banner", "home", "unit7", "0.42", "USD", "net1", "extra");
        assertArrayEquals(new String[]{"impression", "banner", "home", "unit7", "0.42", "USD", "net1", "extra"}, received);
    }

    @Test
    public void withNoDelegateNothingHappens() {
        MeldelixMopubTracker.setTrackCallback((a, b, c, d, e, f, g, h) -> received = new String[]{a});
        // The callback is static state in the tracker, so this test sets one and then clears it,
        // proving that null removes it rather than leaving the earlier callback in place.
        MeldelixMopubTracker.setTrackCallback(null);

        MeldelixMopubTracker.makeTrackCall("a", "b", "c", "d", "e", "f", "g", "h");
        assertNull(received);
    }
}
