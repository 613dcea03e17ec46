/*
 * Hands out the methods of the given list in list order, passing hasNext and next to the list's
 * own iterator, which is taken once when the object is built.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates the methods a LazyMethodIterable converted.
 */
public class InstrumentedIterator implements Iterator {
    private final Iterator methods;

    public InstrumentedIterator(LazyMethodIterable owner, List methods) {
        this.methods = methods.iterator();
    }

    public boolean hasNext() {
        return methods.hasNext();
    }

    public Object next() {
        return methods.next();
    }
}
