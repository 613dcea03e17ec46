/*
 * Yields rewritten copies of one member's bridge methods and rebuilds them on each iterator()
 * call. Each copy moves to className, keeps only the annotations PartialRegistry returns for it,
 * and gets its body from ClassInstrumenter.rewriteBody using the owner's current member and owner
 * values.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.PartialRegistry;
import belnodor.descriptor.DescriptorUtils;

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

        for (org.jf.dexlib2.iface.Method m : (Set<org.jf.dexlib2.iface.Method>) methods) {
            // Written to the shared instrumenter before the body is rewritten, since rewriteBody
            // reads it for its label.
            this.owner.currentDescriptor = DescriptorUtils.formatMethodSignature(className, m.getName(), DescriptorUtils.toStringArray(m.getParameterTypes()), m.getReturnType());

            boolean isStatic = org.jf.dexlib2.AccessFlags.STATIC.isSet(m.getAccessFlags());

            int srcRegisters = DescriptorUtils.parameterSlotCountOfMethod(m) + (isStatic ? 0 : 1);
            // True only when the body has no registers beyond its parameters and this; for
            // example, two slots on an instance method give 3, so a 3-register body qualifies.
            boolean keepThis = srcRegisters == m.getImplementation().getRegisterCount();

            org.jf.dexlib2.immutable.ImmutableMethod conv = new org.jf.dexlib2.immutable.ImmutableMethod(className,
                    m.getName(),
                    m.getParameters(),
                    m.getReturnType(),
                    m.getAccessFlags(),
                    PartialRegistry.getNonSafeDKAnnotations(m),
                    m.getHiddenApiRestrictions(),
                    ClassInstrumenter.rewriteBody(m.getImplementation(), m, keepThis, this.owner.currentMember, this.owner.currentOwner, this.owner.currentDescriptor));
            borrowedMethods.add(conv);
        }
        return new InstrumentedIterator(this, borrowedMethods);
    }
}
