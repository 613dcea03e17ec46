/*
 * Redirects one invoke instruction to a method of a partial class described by a BridgeRule. The
 * constructor resolves the hook target and decides whether the class name gets a package segment.
 * rewriteInstruction hands the base class the renamed method as the call target. For super
 * invokes, buildMethod first copies the partial method into the calling class as a private method
 * with its first parameter dropped. It then swaps currentMethod for that copy, so later renaming
 * refers to it.
 */
package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.ClassInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.DexWrapperUtils;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import belnodor.descriptor.DescriptorUtils;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.R.PartialRegistry;
import belnodor.R.BridgeRule;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;

public final class WrapperMethodBuilder extends InvokeRewriter {
    /**
     * Partial method the invoke is sent to; buildMethod replaces it with the synthesized copy.
     */
    private org.jf.dexlib2.iface.Method currentMethod;
    /**
     * Class resolved for the target; here it only decides renaming.
     */
    private org.jf.dexlib2.iface.ClassDef hookTarget;
    /**
     * True only when the hook target is a partial class; buildMethod turns it off for its copy.
     */
    private boolean renameEnabled = true;

    public WrapperMethodBuilder(RewriteContext wrapperGenerator, org.jf.dexlib2.iface.instruction.Instruction instruction, BridgeRule wrapperPartial) {
        super(wrapperGenerator, instruction);
        this.currentMethod = wrapperPartial.getMethod();
        this.hookTarget = PartialRegistry.getInstance().resolveTarget(wrapperGenerator, this.target, wrapperPartial);
        this.renameEnabled = PartialRegistry.isPartialClass(this.hookTarget);
        // The base markTarget runs only from here, since this class overrides it with an empty
        // body.
        if (PartialRegistry.isSpecialName(wrapperPartial.getMethod().getDefiningClass())) {
            super.markTarget(this.target);
        }
    }

    @Override
    protected final void markTarget(org.jf.dexlib2.iface.reference.MethodReference target) {
    }

    @Override
    protected final void isObjectType(String type) {
        // Records partial usage under the partial method's package rather than under the type.
        PackageRegistry.getInstance().addPartialUsage(this.context.classDef.getType(), this.context.method, this.context.sdkPackage, PartialRegistry.getPartialPackage(this.currentMethod), this.target, null);
    }

    @Override
    protected final String buildName(org.jf.dexlib2.iface.reference.MethodReference target, String descriptor) {
        // The name combines the partial method's package with the target's class, name and
        // qualified reference.
        return DexWrapperUtils.buildSafedkName(PartialRegistry.getPartialPackage(this.currentMethod), target.getDefiningClass(), target.getName(), DescriptorUtils.qualifiedMethodRefOfReference(target));
    }

    @Override
    public final ImmutableMethod buildMethod(org.jf.dexlib2.iface.instruction.Instruction instruction, String accessFlag, String descriptor) {
        // Only super invokes get a synthesized copy; for any other invoke null is returned and
        // nothing is added.
        if (!isSuperInvoke(this.context.method, this.target, instruction.getOpcode())) {
            return null;
        }
        // The copy lives in the calling class, so getRenamedMethod must not add a package segment
        // to its class.
        this.renameEnabled = false;
        // Derive a lower-case simple name from the first parameter's class descriptor.
        String simpleName = "";
        // The partial method needs at least one parameter, because get(0) throws on an empty list.
        // Example: "Lpkg/Foo;" yields "foo". A descriptor with no '/' after its first character,
        // such as a primitive, leaves the name empty.
        String packageName = ((CharSequence) this.currentMethod.getParameterTypes().get(0)).toString();
        int packageIndex = packageName.indexOf(47);
        if (packageIndex > 0) {
            simpleName = packageName.substring(packageName.lastIndexOf(47) + 1, packageName.length() - 1).toLowerCase();
        }
        String targetMethodName = DexWrapperUtils.buildSafedkName(simpleName, this.context.classDef.getType(), this.currentMethod.getName(), DescriptorUtils.methodSignatureString(this.currentMethod));
        List<ImmutableMethodParameter> parameterList = new ArrayList();
        // The first partial parameter is dropped. In the private instance copy, the implicit
        // receiver takes its place as p0, and the remaining parameters are renumbered from p1.
        int index = 1;
        int paramIndex = 1;
        while (index < this.currentMethod.getParameterTypes().size()) {
            String paramType = ((CharSequence) this.currentMethod.getParameterTypes().get(index)).toString();
            parameterList.add(new ImmutableMethodParameter(paramType, null, "p" + paramIndex));
            index++;
            paramIndex++;
        }
        // Keeping the partial method's register count fits as long as the dropped first parameter
        // takes one register, like the implicit receiver. Super calls in the body are redirected
        // to the target before rewriteBody adapts the body to the new signature.
        ImmutableMethod synMethod = new ImmutableMethod(this.context.method.getDefiningClass(), targetMethodName, parameterList, this.currentMethod.getReturnType(), org.jf.dexlib2.AccessFlags.PRIVATE.getValue(), PartialRegistry.getNonSafeDKAnnotations(this.currentMethod), this.currentMethod.getHiddenApiRestrictions(), ClassInstrumenter.rewriteBody(new ImmutableMethodImplementation(this.currentMethod.getImplementation().getRegisterCount(), replaceSuperCalls(this.currentMethod.getImplementation(), this.target), this.currentMethod.getImplementation().getTryBlocks(), null), this.currentMethod, false, this.context.sdkPackage, PartialRegistry.getBridgeSimpleName(this.currentMethod.getDefiningClass()), DescriptorUtils.formatMethodSignature(this.context.classDef.getType(), targetMethodName, DescriptorUtils.toStringArray(parameterList), this.currentMethod.getReturnType())));
        // From here on, getRenamedMethod and rewriteInstruction use the copy.
        this.currentMethod = synMethod;
        return synMethod;
    }

    @Override
    public final int rewriteInstruction(MutableMethodImplementation code, int addr, org.jf.dexlib2.iface.instruction.Instruction instruction, ImmutableMethod method, Stack offsetStack) {
        ImmutableMethod instrumentorSynMethod = getRenamedMethod(this.context.sdkPackage);
        // When the renamed method's return type differs from the target's, returnType is set to
        // the target's type for the base rewrite.
        if (!this.target.getReturnType().equals(instrumentorSynMethod.getReturnType())) {
            this.returnType = this.target.getReturnType();
        }
        return super.rewriteInstruction(code, addr, instruction, instrumentorSynMethod, offsetStack);
    }

    public final ImmutableMethod getRenamedMethod(String packagePrefix) {
        String methodName = this.currentMethod.getDefiningClass();
        // The package segment is added only when a prefix is given and renaming is enabled;
        // otherwise the partial method's own class is used.
        if (!(packagePrefix.isEmpty() || !this.renameEnabled)) {
            methodName = DescriptorUtils.insertPackageSegment(methodName, packagePrefix);
        }
        // Every attribute other than the class is copied from currentMethod unchanged.
        return new ImmutableMethod(methodName, this.currentMethod.getName(), this.currentMethod.getParameters(), this.currentMethod.getReturnType(), this.currentMethod.getAccessFlags(), this.currentMethod.getAnnotations(), this.currentMethod.getHiddenApiRestrictions(), this.currentMethod.getImplementation());
    }
}
