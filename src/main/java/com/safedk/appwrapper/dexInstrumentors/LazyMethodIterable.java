package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

// rewrites the methods of a bridge class when iterated
final class LazyMethodIterable implements Iterable {
    private Set methods;
    private String className;
    private ClassInstrumenter owner;

    LazyMethodIterable(ClassInstrumenter owner, String className, Set methods) {
        this.owner = owner;
        this.className = className;
        this.methods = methods;
    }

    @Override
    public final Iterator iterator() {
        List borrowedMethods = new LinkedList<>();

        for (belnodor.o.g m : (Set<belnodor.o.g>) methods) {
            this.owner.currentDescriptor = belnodor.N.e.a(className, m.n_(), belnodor.N.e.a(m.h()), m.o_());

            boolean isStatic = belnodor.a.a_2.STATIC.a(m.b());

            // A non-static method needs one extra register for this.
            int srcRegisters = belnodor.N.e.h(m) + (isStatic ? 0 : 1);
            // keepThis holds only when the body has exactly srcRegisters registers. In that case
            // rewriteBody shifts all registers up by one.
            boolean keepThis = srcRegisters == m.k().a();

            belnodor.u.l conv = new belnodor.u.l(className,
                    m.n_(),
                    m.e(),
                    m.o_(),
                    m.b(),
                    belnodor.R.s.b(m),
                    m.j(),
                    ClassInstrumenter.rewriteBody(m.k(), m, keepThis, this.owner.currentMember, this.owner.currentOwner, this.owner.currentDescriptor));
            borrowedMethods.add(conv);
        }
        return new InstrumentedIterator(this, borrowedMethods);
    }
}
