package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapperRunner;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import belnodor.w.L;

/**
 * Turns each bridge class into one class per member key of its bridge map, with every method body
 * rewritten for that member.
 */
public final class ClassInstrumenter {

    private Set classes;
    private boolean inSpecialsBridge = false;

    /**
     * LazyMethodIterable reads these three fields when it is iterated, not when it is built, so it
     * sees whatever values were assigned last.
     */
    String currentMember = null;
    String currentOwner = null;
    String currentDescriptor = null;

    public ClassInstrumenter(Set classes) {
        this.classes = classes;
    }

    // rebuilds the class definition from its parts
    public static belnodor.o.c convertClass(belnodor.o.c classToConvert) {
        return new belnodor.u.e(classToConvert.a(),
                classToConvert.c(),
                classToConvert.b(),
                classToConvert.e(),
                classToConvert.d(),
                classToConvert.f(),
                new IterableHolder(classToConvert.g()),
                classToConvert.h(),
                belnodor.R.s.a(classToConvert.j()),
                classToConvert.k());
    }

    public final Set instrumentAll() {
        Set ret = new HashSet<>();
        for (belnodor.o.c c : (Set<belnodor.o.c>) classes) {
            ret.addAll(instrumentClass(c));
        }

        return ret;
    }

    private Set instrumentClass(belnodor.o.c classToConvert) {
        Set ret = new HashSet<>();
        // A null map means the class has no bridge methods, so it produces no output classes.
        Map bridgeMethods = belnodor.R.s.a().h(classToConvert);
        if (bridgeMethods == null) {
            return ret;
        }
        inSpecialsBridge = classToConvert.equals("Lcom/safedk/android/internal/special/SpecialsBridge;");

        // Each member key yields its own output class, holding only the methods mapped to that
        // key.
        for (String member : (Set<String>) bridgeMethods.keySet()) {
            currentMember = member;
            currentOwner = belnodor.R.s.a(classToConvert);
            String newName;
            String packageName;
            // Specials keep the original class name and get no package prefix.
            if (inSpecialsBridge) {
                newName = classToConvert.a();
                packageName = "";
            } else {
                newName = belnodor.N.e.a(classToConvert.a(), member);
                packageName = belnodor.N.e.o(member);
            }
            // The methods are rewritten lazily: nothing is converted until this class's method
            // iterable is iterated.
            belnodor.o.c ccd = new belnodor.u.e(newName,
                    classToConvert.c(),
                    classToConvert.b(),
                    classToConvert.e(),
                    packageName + classToConvert.d(),
                    classToConvert.f(),
                    null,
                    classToConvert.h(),
                    new LazyMethodIterable(this, newName, (Set) bridgeMethods.get(member)),
                    classToConvert.k());
            ret.add(ccd);
        }

        return ret;
    }

    public static belnodor.o.h rewriteBody(belnodor.o.h methodBody, belnodor.o.g methodDef, boolean keepThis, String member, String owner, String descriptor) {
        CodeRewriter rewriter = new CodeRewriter(null);
        L factory = L.a;

        // An empty member marks a bridge in one of the specials, so it gets the fixed special
        // label instead of a named one.
        if (member.isEmpty()) {
            // no member: this is a bridge in one of the specials
            rewriter.addLabel("SafeDK-Special", "Special-" + owner + "> " + descriptor);
        } else {
            rewriter.addNamedLabel(member, owner, "Partial-" + owner + "> " + descriptor);
        }

        // The try blocks and debug items are shifted by the header plus trailer size, so they
        // still point at the original instructions after the rewrite.
        int offset = rewriter.headerSize() + rewriter.trailerSize();

        for (belnodor.q.f inst : (Iterable<belnodor.q.f>) methodBody.e()) {
            if (inst.l_() == belnodor.a.k.CONST_STRING) {
                belnodor.r.g s = (belnodor.r.g) inst;
                belnodor.s.g sref = (belnodor.s.g) s.e();
                // Only empty const-strings are replaced. Any other string constant falls through
                // and is appended unchanged.
                if (sref.a().isEmpty()) {
                    // replace an empty const string with the member name
                    rewriter.replaceConst(s.d_(), member);
                    continue;
                }
            } else if (inst.l_() == belnodor.a.k.INVOKE_STATIC) {
                belnodor.r.w iivk = (belnodor.r.w) inst;
                belnodor.s.e ref = (belnodor.s.e) iivk.e();
                if (ref.n_().equals("MethodWriter")) {
                    belnodor.R.m methodWriter = belnodor.R.s.i(methodDef);
                    if (methodWriter != null) {
                        int paramRegisters = DexWrapperUtils.countParamRegisters(methodDef);
                        // Computes the register of this, which comes just below the parameter
                        // registers. For example, with 6 registers and 2 parameter registers, this
                        // is v4.
                        int thisRegister = methodBody.a() - paramRegisters;
                        // When keepThis is set, every register shifts up by one, including those
                        // of the generated call.
                        rewriter.append(DexWrapperUtils.offsetInstruction(factory.a(belnodor.a.k.INVOKE_VIRTUAL, 1, thisRegister, 2, 3, 4, 5,
                                new belnodor.x.e(belnodor.N.e.h(methodWriter.d), methodWriter.a, null, belnodor.N.e.h(methodWriter.b))),
                                keepThis ? 1 : 0));
                    } else {
                        AppWrapperRunner.getLogger().debug("cannot replace MethodWriter call");
                    }
                } else {
                    rewriter.append(DexWrapperUtils.offsetInstruction(inst, keepThis ? 1 : 0));
                }
                continue;
            }
            rewriter.append(DexWrapperUtils.offsetInstruction(inst, keepThis ? 1 : 0));
        }

        // The body gains one register when keepThis is set, matching the one-register shift
        // applied to each instruction.
        return new belnodor.u.n(methodBody.a() + (keepThis ? 1 : 0),
                rewriter.build(),
                DexWrapperUtils.offsetTryBlocks(methodBody.c(), offset),
                DexWrapperUtils.offsetDebugItems(methodBody.d(), offset));
    }
}
