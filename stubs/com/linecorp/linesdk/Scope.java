// Stand-in for the LINE SDK's com.linecorp.linesdk.Scope (the LINE SDK is not served here):
// a permission scope named by its code; only the constructor subclasses call.
package com.linecorp.linesdk;

public class Scope {

    protected final String code;

    protected Scope(String code) {
        this.code = code;
    }
}
