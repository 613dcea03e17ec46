package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.ClassInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.DexWrapperUtils;
import com.safedk.appwrapper.dexInstrumentors.InstrumentorsGenerator;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import belnodor.descriptor.DescriptorUtils;
import belnodor.e.q;
import belnodor.R.PartialRegistry;
import belnodor.registry.WrapperPartial;
import belnodor.u.l;
import belnodor.u.n;
import belnodor.u.o;

/**
 * Routes an invoke through a wrapper partial's method. For super invokes, it instead copies that
 * method into the instrumented class as a private method.
 */
public final class WrapperMethodBuilder extends InvokeRewriter {
    private belnodor.o.g currentMethod;
    private belnodor.o.c hookTarget;
    /**
     * Starts true and is reset in the constructor from whether hookTarget is a partial class.
     * buildMethod clears it so the synthesized method keeps its plain name.
     */
    private boolean renameEnabled = true;

    public WrapperMethodBuilder(InstrumentorsGenerator wrapperGenerator, belnodor.q.f instruction, WrapperPartial wrapperPartial) {
        super(wrapperGenerator, instruction);
        this.currentMethod = wrapperPartial.getMethod();
        this.hookTarget = PartialRegistry.getInstance().resolveTarget(wrapperGenerator, this.target, wrapperPartial);
        this.renameEnabled = PartialRegistry.isPartialClass(this.hookTarget);
        // This class's own markTarget does nothing, so the target is marked only here, for partial
        // methods with a special name.
        if (PartialRegistry.isSpecialName(wrapperPartial.getMethod().a())) {
            super.markTarget(this.target);
        }
    }

    /**
     * Left empty so the base rewriter's own marking calls have no effect. Marking happens only
     * through the constructor's explicit super call.
     */
    @Override
    protected final void markTarget(belnodor.s.e target) {
    }

    @Override
    protected final void isObjectType(String type) {
        // Records the usage under the partial's package; the type argument is not used.
        PackageRegistry.getInstance().addPartialUsage(this.context.classDef.a(), this.context.instrumentedClass, this.context.packagePrefix, PartialRegistry.getPartialPackage(this.currentMethod), this.target, null);
    }

    @Override
    protected final String buildName(belnodor.s.e target, String descriptor) {
        // The wrapped name is built from the partial's package rather than the given descriptor.
        return DexWrapperUtils.buildWrappedName(PartialRegistry.getPartialPackage(this.currentMethod), target.a(), target.n_(), DescriptorUtils.qualifiedMethodRefOfReference(target));
    }

    @Override
    public final l buildMethod(belnodor.q.f instruction, String accessFlag, String descriptor) {
        // Only super invokes get a synthesized method; any other invoke yields null.
        if (!isSuperInvoke(this.context.instrumentedClass, this.target, instruction.l_())) {
            return null;
        }
        // Once the private copy exists, getRenamedMethod must not add a package segment to its
        // name.
        this.renameEnabled = false;
        // Derive a lower-case simple name from the first parameter's class descriptor.
        String simpleName = "";
        // The first parameter's class descriptor gives the name, e.g. "Lcom/x/Foo;" becomes "foo"
        // (after the last '/', trailing ';' dropped). With no '/' past index 0 the name stays
        // empty. The method must have at least one parameter.
        String packageName = ((CharSequence) this.currentMethod.h().get(0)).toString();
        int packageIndex = packageName.indexOf(47);
        if (packageIndex > 0) {
            simpleName = packageName.substring(packageName.lastIndexOf(47) + 1, packageName.length() - 1).toLowerCase();
        }
        String targetMethodName = DexWrapperUtils.buildWrappedName(simpleName, this.context.classDef.a(), this.currentMethod.n_(), DescriptorUtils.methodSignatureString(this.currentMethod));
        List<o> parameterList = new ArrayList();
        // Index 0 is skipped because the first parameter becomes the receiver. The rest are named
        // p1, p2, … one per parameter, with no extra step for wide types.
        int index = 1;
        int paramIndex = 1;
        while (index < this.currentMethod.h().size()) {
            String paramType = ((CharSequence) this.currentMethod.h().get(index)).toString();
            parameterList.add(new o(paramType, null, "p" + paramIndex));
            index++;
            paramIndex++;
        }
        // The copy is private to the instrumented class, with super calls in the partial's body
        // redirected to the target. It is then rewritten against its new descriptor.
        l synMethod = new l(this.context.instrumentedClass.a(), targetMethodName, parameterList, this.currentMethod.o_(), belnodor.a.a_2.PRIVATE.a(), PartialRegistry.getNonWrapperAnnotations(this.currentMethod), this.currentMethod.j(), ClassInstrumenter.rewriteBody(new n(this.currentMethod.k().a(), replaceSuperCalls(this.currentMethod.k(), this.target), this.currentMethod.k().c(), null), this.currentMethod, false, this.context.packagePrefix, PartialRegistry.getBridgeSimpleName(this.currentMethod.a()), DescriptorUtils.buildMethodDescriptor(this.context.classDef.a(), targetMethodName, DescriptorUtils.toStringArray(parameterList), this.currentMethod.o_())));
        // From here getRenamedMethod, and so rewriteInstruction, call the synthesized method.
        // buildMethod must therefore run before rewriteInstruction.
        this.currentMethod = synMethod;
        return synMethod;
    }

    @Override
    public final int rewriteInstruction(q code, int addr, belnodor.q.f instruction, l method, Stack offsetStack) {
        l instrumentorSynMethod = getRenamedMethod(this.context.packagePrefix);
        // If return types differ, the base rewriter is told to use the original target's return
        // type.
        if (!this.target.o_().equals(instrumentorSynMethod.o_())) {
            this.returnType = this.target.o_();
        }
        return super.rewriteInstruction(code, addr, instruction, instrumentorSynMethod, offsetStack);
    }

    public final l getRenamedMethod(String packagePrefix) {
        String methodName = this.currentMethod.a();
        // A package segment is inserted only when the prefix is non-empty and renaming is still
        // enabled.
        if (!(packagePrefix.isEmpty() || !this.renameEnabled)) {
            methodName = DescriptorUtils.insertPackageSegment(methodName, packagePrefix);
        }
        return new l(methodName, this.currentMethod.n_(), this.currentMethod.e(), this.currentMethod.o_(), this.currentMethod.b(), this.currentMethod.i(), this.currentMethod.j(), this.currentMethod.k());
    }
}
