package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.Debugger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import belnodor.w.H;
import belnodor.w.K;
import belnodor.w.L;

/**
 * Helpers for rewriting method code: building wrapper names, counting registers, shifting register
 * numbers and code addresses by an offset, and choosing the wrapper for a call site.
 */
public class DexWrapperUtils {

    static {
        Arrays.asList(
                belnodor.M.i.f(),
                "android/content/Intent",
                "com/google/android/gms/tasks");
        Collections.singletonList("L" + belnodor.M.i.d());
    }

    /**
     * Builds "safedk_[prefix_]Class_method_" plus the value derived from signature, e.g. prefix
     * "ads", type "Lcom/foo/Bar;", method "load" gives "safedk_ads_Bar_load_" followed by that
     * value.
     */
    public static String buildSafedkName(String originPrefix, String type, String methodName, String signature) {
        int start = type.lastIndexOf('/');
        String className = belnodor.N.e.a(type);
        // Without a '/', the name comes from the helper above and only the ';' removal below
        // applies.
        if (start >= 0) {
            // Takes the text after the last '/' and drops the final character, so "Lcom/foo/Bar;"
            // becomes "Bar".
            className = type.substring(start + 1, type.length() - 1);
        }
        className = className.replace(";", "");
        // A null or empty prefix adds nothing, so no doubled underscore appears.
        String suffix = originPrefix == null || originPrefix.isEmpty() ? "" : originPrefix + "_";
        return "safedk_" + suffix + className + "_" + methodName + "_" + belnodor.E.a_2.g(signature);
    }

    /**
     * Adds up a_() of every element; an empty list gives 0. Elements that are not
     * belnodor.q.f throw ClassCastException.
     */
    protected static int sumRegisterSizes(final List registers) {
        int paramRegisters = 0;

        for (final belnodor.q.f p : (List<belnodor.q.f>) registers) {
            paramRegisters += p.a_();
        }

        return paramRegisters;
    }

    /**
     * Counts the registers the parameters occupy, including the receiver of an instance method.
     */
    protected static int countParamRegisters(final belnodor.o.g targetMethod) {
        int paramRegisters = 0;

        // Non-static methods take one extra register for the receiver.
        if (!belnodor.a.a_2.STATIC.a(targetMethod.b())) paramRegisters++;

        final List<belnodor.o.i> parameters = (List<belnodor.o.i>) targetMethod.e();
        for (final belnodor.o.i p : parameters) {
            // The same check that selects the wide move-result and return forms counts a parameter
            // as two registers. An instance method with one parameter passing it and one not needs
            // 1 + 2 + 1 = 4.
            paramRegisters += belnodor.E.a_2.a(p.a()) ? 2 : 1;
        }

        return paramRegisters;
    }

    /**
     * Returns the number of non-parameter registers used in this method.
     */
    protected int countLocalRegisters(final belnodor.o.g targetMethod) {
        // With 6 registers in total and 4 taken by parameters, 2 are local.
        return targetMethod.k().a() - countParamRegisters(targetMethod);
    }

    /**
     * Emits the return matching the descriptor; the object check runs first, so "L", "[" and "T"
     * types never reach the void or wide branches. returnRegister is not read for "V".
     */
    protected static void addReturnInstruction(final CodeRewriter codeRewriter,
                                               final L returnValue,
                                               final String returnType,
                                               final int returnRegister) {
        if (isObjectType(returnType)) {
            codeRewriter.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, returnRegister));
        } else if (returnType.equals("V")) {
            codeRewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));
        } else if (belnodor.E.a_2.a(returnType)) {
            codeRewriter.addInstruction(L.a(belnodor.a.k.RETURN_WIDE, returnRegister));
        } else {
            codeRewriter.addInstruction(L.a(belnodor.a.k.RETURN, returnRegister));
        }
    }

    /**
     * Always uses register 0 as target and appends the matching return.
     */
    protected final void emitMoveResult(final CodeRewriter codeRewriter,
                                         final belnodor.s.e referencedMethod,
                                         final L result) {
        emitMoveResultAt(codeRewriter, referencedMethod, result, 0, true);
    }

    /**
     * Must be emitted right after the invoke it reads from, since Dalvik accepts a move-result
     * only directly after an invoke. A "V" return emits no move-result.
     */
    @SuppressWarnings("WeakerAccess")
    protected final void emitMoveResultAt(final CodeRewriter codeRewriter,
                                        final belnodor.s.e referencedMethod,
                                        final L result,
                                        final int target,
                                        final boolean addReturn) {
        final String returnType = referencedMethod.o_();
        if (isObjectType(returnType)) {
            codeRewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_OBJECT, target));
        } else if (belnodor.E.a_2.a(returnType)) {
            codeRewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_WIDE, target));
        } else if (!returnType.equals("V")) {
            codeRewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT, target));
        }
        // The return reads the same register the move-result wrote, so both must agree on target.
        if (addReturn) addReturnInstruction(codeRewriter, result, returnType, target);
    }

    /**
     * Returns a copy of insn with every register number raised by offset; other fields are carried
     * over unchanged.
     */
    protected static belnodor.q.f offsetInstruction(final belnodor.q.f insn, final int offset) {
        if (insn instanceof belnodor.r.z) {
            final belnodor.r.z method = (belnodor.r.z) insn;
            return new belnodor.w.F(method.l_(),
                    method.f_() + offset,
                    method.d(),
                    method.e());
        } else if (insn instanceof belnodor.r.A) {
            final belnodor.r.A method = (belnodor.r.A) insn;
            return new belnodor.w.G(method.l_(),
                    method.f_() + offset,
                    method.d(),
                    method.e());
        } else if (insn instanceof belnodor.r.B) {
            final belnodor.r.B method = (belnodor.r.B) insn;
            return new H(method.l_(),
                    method.f_() + offset,
                    method.d(),
                    method.e());
        } else if (insn instanceof belnodor.r.c) {
            final belnodor.r.c insnFill = (belnodor.r.c) insn;
            return new belnodor.w.g(insnFill.l_(),
                    insnFill.d_() + offset,
                    insnFill.e());
        } else if (insn instanceof belnodor.r.d) {
            final belnodor.r.d insnGoto = (belnodor.r.d) insn;
            return new belnodor.w.h(insnGoto.l_(),
                    insnGoto.d_() + offset);
        } else if (insn instanceof belnodor.r.e) {
            final belnodor.r.e insnPacked = (belnodor.r.e) insn;
            return new belnodor.w.i(insnPacked.l_(),
                    insnPacked.d_() + offset,
                    insnPacked.e_() + offset);
        } else if (insn instanceof belnodor.r.g) {
            final belnodor.r.g insnArray = (belnodor.r.g) insn;
            return new belnodor.w.l(insnArray.l_(),
                    insnArray.d_() + offset,
                    insnArray.e());
        } else if (insn instanceof belnodor.r.h) {
            final belnodor.r.h insnObject = (belnodor.r.h) insn;
            return new belnodor.w.m(insnObject.l_(),
                    insnObject.d_() + offset,
                    insnObject.e());
        } else if (insn instanceof belnodor.r.i) {
            final belnodor.r.i insnStatic = (belnodor.r.i) insn;
            return new belnodor.w.n(insnStatic.l_(),
                    insnStatic.d_() + offset,
                    insnStatic.f());
        } else if (insn instanceof belnodor.r.j) {
            final belnodor.r.j insnValue = (belnodor.r.j) insn;
            return new belnodor.w.o(insnValue.l_(),
                    insnValue.d_() + offset,
                    insnValue.e());
        } else if (insn instanceof belnodor.r.k) {
            final belnodor.r.k insnSwitch = (belnodor.r.k) insn;
            return new belnodor.w.p(insnSwitch.l_(),
                    insnSwitch.d_() + offset,
                    insnSwitch.d());
        } else if (insn instanceof belnodor.r.l) {
            final belnodor.r.l insn2r = (belnodor.r.l) insn;
            return new belnodor.w.q(insn2r.l_(),
                    insn2r.d_() + offset,
                    insn2r.e_() + offset,
                    insn2r.e());
        } else if (insn instanceof belnodor.r.m) {
            final belnodor.r.m insn3r = (belnodor.r.m) insn;
            return new belnodor.w.r(insn3r.l_(),
                    insn3r.d_() + offset,
                    insn3r.e_() + offset,
                    insn3r.e());
        } else if (insn instanceof belnodor.r.n) {
            final belnodor.r.n insnFilledArray = (belnodor.r.n) insn;
            return new belnodor.w.s(insnFilledArray.l_(),
                    insnFilledArray.d_() + offset,
                    insnFilledArray.e_() + offset,
                    insnFilledArray.f());
        } else if (insn instanceof belnodor.r.o) {
            final belnodor.r.o insnFieldAccess = (belnodor.r.o) insn;
            return new belnodor.w.t(insnFieldAccess.l_(),
                    insnFieldAccess.d_() + offset,
                    insnFieldAccess.e_() + offset,
                    insnFieldAccess.e());
        } else if (insn instanceof belnodor.r.p) {
            final belnodor.r.p insnFieldAccessJumbo = (belnodor.r.p) insn;
            return new belnodor.w.u(insnFieldAccessJumbo.l_(),
                    insnFieldAccessJumbo.d_() + offset,
                    insnFieldAccessJumbo.e_() + offset,
                    insnFieldAccessJumbo.d());
        } else if (insn instanceof belnodor.r.q) {
            final belnodor.r.q insn22c = (belnodor.r.q) insn;
            return new belnodor.w.v(insn22c.l_(),
                    insn22c.d_() + offset,
                    insn22c.e_() + offset);
        } else if (insn instanceof belnodor.r.r) {
            final belnodor.r.r insn22s = (belnodor.r.r) insn;
            return new belnodor.w.w(insn22s.l_(),
                    insn22s.d_() + offset,
                    insn22s.e_() + offset,
                    insn22s.f() + offset);
        } else if (insn instanceof belnodor.r.s) {
            final belnodor.r.s insn20bc = (belnodor.r.s) insn;
            return new belnodor.w.y(insn20bc.l_(),
                    insn20bc.d_() + offset,
                    insn20bc.e());
        } else if (insn instanceof belnodor.r.t) {
            final belnodor.r.t insn20t = (belnodor.r.t) insn;
            return new belnodor.w.z(insn20t.l_(),
                    insn20t.d_() + offset,
                    insn20t.e());
        } else if (insn instanceof belnodor.r.u) {
            final belnodor.r.u insn21s = (belnodor.r.u) insn;
            return new belnodor.w.A(insn21s.l_(),
                    insn21s.d_() + offset,
                    insn21s.d());
        } else if (insn instanceof belnodor.r.v) {
            final belnodor.r.v insn30t = (belnodor.r.v) insn;
            return new belnodor.w.B(insn30t.l_(),
                    insn30t.d_() + offset,
                    insn30t.e_() + offset);
        } else if (insn instanceof belnodor.r.w) {
            final belnodor.r.w insn35c = (belnodor.r.w) insn;
            // d() is carried over unshifted while all five register slots are raised by offset.
            return new belnodor.w.C(insn35c.l_(),
                    insn35c.d(),
                    insn35c.g() + offset,
                    insn35c.h() + offset,
                    insn35c.i() + offset,
                    insn35c.j() + offset,
                    insn35c.k() + offset,
                    insn35c.e());
        } else if (insn instanceof belnodor.r.x) {
            final belnodor.r.x insn35ms = (belnodor.r.x) insn;
            return new belnodor.w.D(insn35ms.l_(),
                    insn35ms.d(),
                    insn35ms.g() + offset,
                    insn35ms.h() + offset,
                    insn35ms.i() + offset,
                    insn35ms.j() + offset,
                    insn35ms.k() + offset,
                    insn35ms.e());
        } else if (insn instanceof belnodor.r.y) {
            final belnodor.r.y insn35mi = (belnodor.r.y) insn;
            return new belnodor.w.E(insn35mi.l_(),
                    insn35mi.d(),
                    insn35mi.g() + offset,
                    insn35mi.h() + offset,
                    insn35mi.i() + offset,
                    insn35mi.j() + offset,
                    insn35mi.k() + offset,
                    insn35mi.e());
        } else if (insn instanceof belnodor.r.D) {
            final belnodor.r.D insn5rc = (belnodor.r.D) insn;
            return new K(insn5rc.l_(),
                    insn5rc.d_() + offset,
                    insn5rc.f());
        } else {
            // Formats not listed here come back as the same object, with registers unchanged.
            return insn;
        }
    }

    protected static List offsetInstructions(final List instructions,
                                                  final int offset) {
        // An offset of 0 returns the same list, not a copy, so callers must not rely on getting a
        // fresh list.
        if (offset == 0)
            return instructions;
        else {
            final List<belnodor.q.f> newInstructions = new ArrayList<>();
            for (final belnodor.q.f i : (List<belnodor.q.f>) instructions) {
                newInstructions.add(offsetInstruction(i, offset));
            }

            return newInstructions;
        }
    }

    private static boolean isObjectType(final String type) {
        // Descriptors starting with "L", "[" or "T" are handled as references for move-result and
        // return.
        return type.startsWith("L") || type.startsWith("[") || type.startsWith("T");
    }

    /**
     * Checks the filter first, then equality, then walks the lookup chain from the target
     * descriptor and its interfaces.
     */
    public static boolean isAssignableTo(final String sourceClassDescriptor,
                                          final String targetClassDescriptor) {
        if (InstrumentationFilter.getInstance().isAssignable(sourceClassDescriptor, targetClassDescriptor)) {
            return true;
        }

        if (sourceClassDescriptor.equals(targetClassDescriptor)) {
            return true;
        }

        // The walk ends when the lookup returns null; true is returned on the first match.
        belnodor.R.e ref =
                belnodor.R.f.a().a(belnodor.N.e.e(targetClassDescriptor));
        while (ref != null) {
            if (ref.b().equals(belnodor.N.e.e(sourceClassDescriptor))) {
                return true;
            }
            if (InstrumentationFilter.getInstance().isAssignable(sourceClassDescriptor,
                    belnodor.N.e.d(ref.b()))) {
                return true;
            }
            final Set<String> interfaces = (Set<String>) ref.g();
            // Interfaces listed directly are checked before recursing into each of them.
            if (interfaces.contains(belnodor.N.e.e(sourceClassDescriptor))) {
                return true;
            }

            // Recurses with each interface as the new target.
            for (final String iface : interfaces) {
                if (isAssignableTo(sourceClassDescriptor,
                        belnodor.N.e.d(iface))) {
                    return true;
                }
            }

            ref = belnodor.R.f.a().a(ref.b());
        }

        // Reached only when no match was found along the whole chain.
        return false;
    }

    /**
     * A null result leaves the call unwrapped.
     */
    @SuppressWarnings("ConstantConditions")
    protected static belnodor.R.d findMethodWrapper(
            final belnodor.o.g callerMethod,
            final belnodor.s.e calledMethod,
            final String wrapperPath) {
        // SPECIAL CASE 1: some adapters don't need wrapper code.
        final String adapterKey = belnodor.R.w.a().g(wrapperPath);
        final belnodor.R.v adapterMetadata = belnodor.R.w.a().e(adapterKey);
        // Known metadata with b() false disables wrapping for this path; with no metadata the
        // search goes on.
        if (adapterMetadata != null && !belnodor.R.w.a().e(adapterKey).b()) {
            // Doesn't need wrapper code.
            return null;
        }

        // STEP 1
        // Find a wrapper method by looking specifically for the called method.
        belnodor.R.d wrapperMethod =
                belnodor.R.s.a().a(belnodor.N.e.a(calledMethod));

        // STEP 2
        if (wrapperMethod == null) {
            // No direct wrapper; search the candidates.

            if (!calledMethod.n_().equals("<init>")) {
                final String calledDotDescriptor =
                        belnodor.N.e.b(calledMethod.a());
                final String returnTypeDotDescriptor =
                        belnodor.N.e.b(calledMethod.o_());

                // SPECIAL CASE 2
                // Accept the first candidate whose declaring class and return type fit the called method.
                String suitableCandidate = null;
                // Takes the first candidate in the order the registry returns, so that order
                // decides ties.
                for (String candidateMethod : (Iterable<String>) belnodor.R.s.a().a(calledMethod)) {
                    final String candidateClassDescriptor =
                            belnodor.N.e.b(belnodor.N.e.n(candidateMethod));
                    final String candidateReturnTypeDescriptor =
                            belnodor.N.e.b(belnodor.N.e.k(candidateMethod));
                    // Declaring class.
                    if (isAssignableTo(candidateClassDescriptor, calledDotDescriptor)) {
                        // Return type.
                        if (isAssignableTo(candidateReturnTypeDescriptor, returnTypeDotDescriptor)
                                || candidateReturnTypeDescriptor.equals(returnTypeDotDescriptor)) {
                            suitableCandidate = candidateMethod;
                            break;
                        }
                    }
                }

                if (suitableCandidate != null) {
                    wrapperMethod =
                            belnodor.R.s.a().a(suitableCandidate);
                    // Only an accepted candidate is cached; a mismatch is searched again on the
                    // next call. The cache key is the called method alone, so later hits in STEP 1
                    // are still checked against their caller.
                    if (isWrapperMismatch(callerMethod, wrapperMethod, calledMethod)) {// Error to wrap this call.
                        wrapperMethod = null;
                    } else {
                        // Cache the match.
                        belnodor.R.s.a().a(belnodor.N.e.a(calledMethod),
                                wrapperMethod);
                    }
                }
            } else {// Searching for <init>.
                // No mismatch check here: isWrapperMismatch can never return true for "<init>".
                if (belnodor.R.s.a().d(calledMethod.a())) {
                    wrapperMethod =
                            belnodor.R.s.a().b(calledMethod);
                    belnodor.R.s.a().a(belnodor.N.e.a(calledMethod),
                            wrapperMethod);
                }
            }
        } else {
            // Wrapper was found in STEP 1 -- check whether call to wrapper is valid.
            if (isWrapperMismatch(callerMethod, wrapperMethod, calledMethod))
                wrapperMethod = null;
        }

        // STEP 3
        if (wrapperMethod != null
                && belnodor.R.s.a().a(wrapperPath, wrapperMethod.a())) {
            // STEP 3 drops the wrapper when the registry check for this path and wrapperMethod.a()
            // holds.
            wrapperMethod = null;
        }

        // STEP 4
        // A wrapper with a path list only applies to those paths.
        if (wrapperMethod != null && wrapperMethod.e() != null) {
            // A path list limits the wrapper to those paths; a null list allows every path.
            if (wrapperMethod.e().contains(wrapperPath)) {
                // Even on a listed path, this callback stays unwrapped unless the caller class has
                // the prefix checked here.
                if (calledMethod.n_().equals("onNativeAdLoaded")
                        && !callerMethod.a().startsWith("Lcom/applovin/impl")) {
                    return null;
                }
            } else {
                return null;
            }
        }

        // STEP 5
        if (wrapperMethod != null && wrapperMethod.a().a().contains("VideoBridge")
                && "com.mopub".equals(wrapperPath)) {
            // Undo wrapping of this call.
            Debugger.getLogger().debug(
                    "Detected VideoBridge call in MoPub adapter -- unwrapping it");
            // STEP 5 skips wrappers whose name contains "VideoBridge" when the call comes from the
            // path checked here.
            wrapperMethod = null;
        }

        return wrapperMethod;
    }

    /**
     * True only when all four hold: caller and called share a non-empty package, the called class
     * has an entry for the method and it is no constructor, the wrapper is not instrumentable, and
     * its path is not external.
     */
    private static boolean isWrapperMismatch(belnodor.o.g callerMethod, belnodor.R.d wrapperMethod,
                                             belnodor.s.e calledMethod) {
        String callerPackage = belnodor.R.w.a().b(belnodor.N.e.a(callerMethod.a()));
        String calledPackage = belnodor.R.w.a().b(belnodor.N.e.a(calledMethod.a()));

        final boolean isExternalWrapperPath = belnodor.R.s.c(wrapperMethod.a().a());

        // The caller and the called method share a package.
        boolean isCallerSameAsSource = !callerPackage.isEmpty()
                && callerPackage.equals(calledPackage);

        // The called class has an entry for the called method, and it is no constructor.
        boolean isCalledMethodCallSurrogate = false;
        // An empty called package leaves the surrogate flag false, so the result is false.
        if (!calledPackage.isEmpty()) {
            final belnodor.R.e calledClass = belnodor.R.f.a().a(belnodor.N.e.a(calledMethod.a()));
            isCalledMethodCallSurrogate = calledClass != null
                    && calledClass.a(belnodor.N.e.c(calledMethod)) != null
                    && !calledMethod.n_().equals("<init>");
        }

        final boolean isWrapperInstrumentable = wrapperMethod.f();

        return isCalledMethodCallSurrogate && isCallerSameAsSource && !isWrapperInstrumentable
                && !isExternalWrapperPath;
    }

    /**
     * Shifts try blocks and their handler addresses by the given offset.
     */
    protected static List offsetTryBlocks(final List blocks,
                                               final int offset) {
        // An offset of 0 returns the same list, not a copy.
        if (offset == 0)
            return blocks;
        else {
            final List newBlocks = new ArrayList<>();

            for (final belnodor.o.l block : (List<belnodor.o.l>) blocks) {
                final List blockFragments =
                        new ArrayList<>();

                for (final belnodor.o.e fragment : (List<belnodor.o.e>) block.c()) {
                    // Negative handler addresses are kept as they are; with offset 5, -1 stays -1
                    // while 10 becomes 15.
                    if (fragment.c() < 0)
                        blockFragments.add(new belnodor.u.h(
                                fragment.b(), fragment.c()));
                    else
                        blockFragments.add(new belnodor.u.h(
                                fragment.b(), fragment.c() + offset));
                }

                // Only the block start is shifted; b() is carried over unchanged.
                newBlocks.add(new belnodor.u.q(block.a() + offset,
                        block.b(), blockFragments));
            }

            return newBlocks;
        }
    }

    /**
     * Shifts the addresses of debug items by the given offset.
     */
    protected static Iterable offsetDebugItems(final Iterable debugItems,
                                                     final int offset) {
        if (offset == 0)
            return debugItems;
        else {
            final List newDebugItems = new ArrayList<>();
            for (final belnodor.p.a_2 item : (Iterable<belnodor.p.a_2>) debugItems) {
                // Items at a negative address keep that address.
                final int itemOffset = item.c() < 0 ? 0 : offset;
                switch (item.f()) {
                    case (0x03): {
                        final belnodor.p.g startLocal = (belnodor.p.g) item;
                        newDebugItems.add(new belnodor.v.j(
                                startLocal.c() + itemOffset,
                                startLocal.d(),
                                startLocal.e(),
                                startLocal.a(),
                                startLocal.b()));
                        break;
                    }
                    case (0x05): {
                        final belnodor.p.b prologueEnd = (belnodor.p.b) item;
                        newDebugItems.add(new belnodor.v.c(
                                prologueEnd.c() + itemOffset,
                                prologueEnd.d(),
                                prologueEnd.e(),
                                prologueEnd.a(),
                                prologueEnd.b()));
                        break;
                    }
                    case (0x06): {
                        final belnodor.p.e startLocalExtended = (belnodor.p.e) item;
                        newDebugItems.add(new belnodor.v.g(
                                startLocalExtended.c() + itemOffset,
                                startLocalExtended.d(),
                                startLocalExtended.e(),
                                startLocalExtended.a(),
                                startLocalExtended.b()));
                        break;
                    }
                    case (0x08): {
                        final belnodor.r.E endLocal = (belnodor.r.E) item;
                        newDebugItems.add(new belnodor.v.d(
                                endLocal.c() + itemOffset));
                        break;
                    }
                    case (0x07): {
                        final belnodor.r.E restartLocal = (belnodor.r.E) item;
                        newDebugItems.add(new belnodor.v.f(
                                restartLocal.c() + itemOffset));
                        break;
                    }
                    case (0x09): {
                        final belnodor.p.f setFile = (belnodor.p.f) item;
                        newDebugItems.add(new belnodor.v.h(
                                setFile.c() + itemOffset,
                                setFile.a()));
                        break;
                    }
                    case (0x0a): {
                        final belnodor.p.c setPrologueEnd = (belnodor.p.c) item;
                        newDebugItems.add(new belnodor.v.e(
                                setPrologueEnd.c() + itemOffset,
                                setPrologueEnd.a()));
                        break;
                    }
                    // Unknown item types are logged and left out, so the result can be shorter
                    // than the input.
                    default: {
                        Debugger.getLogger().error(
                                "Invalid debug item type: " + item.f());
                    }
                }
            }
            return newDebugItems;
        }
    }
}
