/*
 * Adds extra permission scopes beyond those the SDK's Scope class defines, as shared constants
 * that each wrap a scope string, usable wherever a Scope is accepted.
 */
package com.linecorp.trident.interop.lineadapter;

import android.support.annotation.NonNull;

import com.linecorp.linesdk.Scope;

public class LINEInternalScope extends Scope {

    public static final Scope TIMELINE_POST = new LINEInternalScope("timeline.post");

    public static final Scope OPEN_CHAT_ROOM_CREATE_JOIN =
            new LINEInternalScope("openchat.create.join");

    public static final Scope OPEN_CHAT_SUBSCRIPTION_INFO = new LINEInternalScope("openchat.info");

    public static final Scope OPEN_CHAT_TERM_STATUS =
            new LINEInternalScope("openchat.term.agreement.status");

    /**
     * Protected, so only this class and subclasses can create new scopes.
     */
    protected LINEInternalScope(@NonNull String value) {
        super(value);
    }
}
