/*
 * Builds the synthetic method that stands in for one invoke instruction. buildMethod reserves low
 * registers and lets the subclass emit argument hooks. It then either inlines the body in
 * methodInfo or re-issues the original invoke on the parameter registers and moves the result. The
 * parameters are declared in p0.. order, with the receiver first for instance invokes. When
 * methodInfo is set, the assembled body is also passed through ClassInstrumenter.rewriteBody with
 * the new method's signature.
 */
package belnodor.instrument;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.dexInstrumentors.ClassInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.DexWrapperUtils;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.Opcode;
import belnodor.descriptor.DescriptorUtils;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import belnodor.R.PartialRegistry;
import belnodor.debug.Debugger;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public abstract class AbstractInvokeRewriter extends InvokeRewriter {
    /**
     * When a subclass sets this, its implementation is inlined in place of a plain call to the
     * target.
     */
    protected org.jf.dexlib2.iface.Method methodInfo = null;
    /**
     * Field initializers run after the superclass constructor, so this takes the target as that
     * constructor left it.
     */
    protected org.jf.dexlib2.iface.reference.MethodReference invokedMethod = this.target;

    /**
     * Called before the call or inlined body is emitted. paramCount is the first parameter
     * register, and hasThis says whether that register holds the receiver.
     */
    protected abstract void emitArgumentHooks(CodeRewriter codeRewriter, int paramCount, boolean hasThis);

    protected AbstractInvokeRewriter(RewriteContext wrapperGenerator, org.jf.dexlib2.iface.instruction.Instruction instruction) {
        super(wrapperGenerator, instruction);
    }

    @Override
    protected void isObjectType(String type) {
        // Records in PackageRegistry that the calling class and method use the target through the
        // given type.
        PackageRegistry.getInstance().addUsage(this.context.classDef.getType(), this.context.method, type, this.target, null);
    }

    @Override
    public final org.jf.dexlib2.immutable.ImmutableMethod buildMethod(org.jf.dexlib2.iface.instruction.Instruction instruction, String accessFlag, String descriptor) {
        CodeRewriter codeHookBuilder = new CodeRewriter(this.context.classDef);
        codeHookBuilder.addLog("Wrapper-Special", "Call> " + DescriptorUtils.qualifiedMethodRefOfReference(this.target));
        Opcode op = instruction.getOpcode();
        // The low registers are sized by the return type's register width, never fewer than one.
        // The parameter registers start above them, because Dalvik places a method's arguments in
        // its highest registers.
        int payloadParamCount = registerWidth(this.target.getReturnType());
        int paramCount = Math.max(1, payloadParamCount);
        String synMethodName = buildName(this.target, descriptor);
        Opcode invokeOpCode = resolveOpcode(instruction, op);
        boolean hasThis;
        // Every instance-invoke form, range or not, carries a receiver; static invokes and any
        // other opcode do not.
        switch (invokeOpCode) {
            case INVOKE_DIRECT:
            case INVOKE_DIRECT_RANGE:
            case INVOKE_VIRTUAL:
            case INVOKE_VIRTUAL_RANGE:
            case INVOKE_INTERFACE:
            case INVOKE_INTERFACE_RANGE:
            case INVOKE_SUPER:
            case INVOKE_SUPER_RANGE:
                hasThis = true;
                break;
            default:
                hasThis = false;
                break;
        }
        // Hooks are emitted first so they run before the target is called.
        emitArgumentHooks(codeHookBuilder, paramCount, hasThis);
        int registerCount;
        if (this.methodInfo != null) {
            // The inlined body keeps its own registers (offset 0), with super calls redirected to
            // the target.
            codeHookBuilder.addAll(DexWrapperUtils.offsetInstructions(replaceSuperCalls(this.methodInfo.getImplementation(), this.target), 0));
            // At least one register, so an inlined method with no parameter slots still has a
            // frame.
            registerCount = Math.max(DescriptorUtils.parameterSlotCountOfMethod(this.methodInfo), 1);
        } else {
            Iterator it = this.target.getParameterTypes().iterator();
            // Counts parameter slots: one for the receiver, two for each long or double, one for
            // everything else. Example: a virtual call to (J, I) gives 1 + 2 + 1 = 4.
            registerCount = hasThis ? 1 : 0;
            while (it.hasNext()) {
                registerCount += Debugger.isWideType(((CharSequence) it.next()).toString()) ? 2 : 1;
            }
            switch (invokeOpCode) {
                case INVOKE_DIRECT:
                case INVOKE_VIRTUAL:
                case INVOKE_INTERFACE:
                case INVOKE_SUPER:
                case INVOKE_STATIC:
                    // Non-range invokes list the parameter registers from paramCount, and only the
                    // first registerCount of them (at most five) count. With paramCount 1 and the
                    // example above, this is {v1, v2, v3, v4}.
                    codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(invokeOpCode, registerCount, paramCount, paramCount + 1, paramCount + 2, paramCount + 3, paramCount + 4, this.target));
                    break;
                case INVOKE_DIRECT_RANGE:
                case INVOKE_VIRTUAL_RANGE:
                case INVOKE_INTERFACE_RANGE:
                case INVOKE_SUPER_RANGE:
                case INVOKE_STATIC_RANGE:
                    // Range invokes start at paramCount and take their register count from the
                    // original instruction.
                    codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(invokeOpCode, paramCount, ((Instruction3rc) instruction).getRegisterCount(), this.target));
                    break;
                default:
                    AppWrapperRunner.logException(new Exception("Unexpected method opcode: " + invokeOpCode));
                    break;
            }
            emitMoveResult(codeHookBuilder, this.target, this.emitter);
        }
        // The frame size is the parameter slots plus the reserved low registers: 4 + 1 = 5 for the
        // example, so p0..p3 map to v1..v4.
        ImmutableMethodImplementation tempAlgo = new ImmutableMethodImplementation(registerCount + paramCount, codeHookBuilder.getInstructions(), null, null);
        List<ImmutableMethodParameter> paramInfo = new ArrayList();
        // Parameters are named by position, not by register, so a wide type still advances the
        // name by one. Declared parameters start at p1 for instance invokes and at p0 for static
        // ones.
        int paramIndex = 1;
        if (hasThis) {
            // Instance invokes take the receiver as p0.
            paramInfo.add(new ImmutableMethodParameter(this.target.getDefiningClass(), null, "p0"));
        } else {
            paramIndex = 0;
        }
        Iterator it2 = this.target.getParameterTypes().iterator();
        while (it2.hasNext()) {
            CharSequence paramType = (CharSequence) it2.next();
            paramInfo.add(new ImmutableMethodParameter(paramType.toString(), null, "p" + paramIndex));
            paramIndex++;
        }
        if (this.methodInfo != null) {
            // Runs once every parameter is added, for static and instance invokes alike.
            tempAlgo = (ImmutableMethodImplementation) ClassInstrumenter.rewriteBody(tempAlgo, this.methodInfo, false, this.context.sdkPackage, PartialRegistry.getBridgeSimpleName(this.methodInfo.getDefiningClass()), DescriptorUtils.formatMethodSignature(this.context.classDef.getType(), synMethodName, DescriptorUtils.toStringArray(paramInfo), this.methodInfo.getReturnType()));
        }
        return newMethod(synMethodName, this.target.getReturnType(), this.target.getDefiningClass(), paramInfo, tempAlgo);
    }
}
