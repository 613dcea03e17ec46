package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The direct methods of CreativeInfoManager, iterated through ClassMethodIterator, which fills in
 * the discovery registrations.
 */
public class ClassMethodIterable implements Iterable<Method> {
    final ClassDef classDef;

    public ClassMethodIterable(ClassDef classDef) {
        this.classDef = classDef;
    }

    public Iterator<Method> iterator() {
        return new ClassMethodIterator(this);
    }
}
