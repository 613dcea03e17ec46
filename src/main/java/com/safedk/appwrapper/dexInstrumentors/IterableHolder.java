package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A copy of an iterable that can be iterated any number of times.
 */
public class IterableHolder implements Iterable {
    private final List items = new ArrayList();

    public IterableHolder(Iterable source) {
        for (Object o : source) {
            items.add(o);
        }
    }

    public Iterator iterator() {
        return items.iterator();
    }
}
