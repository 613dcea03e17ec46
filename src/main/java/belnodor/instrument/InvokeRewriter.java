/*
 * Redirects an ordinary method call on an SDK class to a generated static wrapper that makes the
 * call and returns its result. The constructor stores the target and flags its SDK. buildMethod
 * emits the wrapper body, first letting resolveOpcode swap the target for a bridge method when a
 * rule matches. rewriteInstruction then points the call site at the wrapper and keeps its
 * registers. The target and returnType fields are changed by resolveOpcode and read by the later
 * steps.
 */
package belnodor.instrument;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import belnodor.debug.Debugger;
import belnodor.descriptor.DescriptorUtils;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import belnodor.registry.IndexedInstruction;
import belnodor.R.BridgeRule;
import belnodor.R.SdkRegistry;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public class InvokeRewriter extends MethodRewriter {

    protected MethodReference target = null;

    protected InvokeRewriter(RewriteContext context, Instruction insn) {
        super(context);
        target = (MethodReference)((ReferenceInstruction) insn).getReference();

        markTarget(target);
    }

    /**
     * Besides flagging the owning SDK, logs which caller class in which SDK package used the
     * class.
     */
    protected void markTarget(MethodReference target) {
        SdkRegistry sr = SdkRegistry.getInstance();
        String qualifiedClazzName =
                DescriptorUtils.stripDescriptor(target.getDefiningClass());
        String sdkId = sr.resolveSdkForClass(qualifiedClazzName);
        if (!sdkId.isEmpty()) {
            SdkRegistry.getInstance().setOfflineMode(sdkId, true);
            Debugger.logSdkClassUse(context.sdkPackage, DescriptorUtils.stripDescriptor(context.classDef.getType()),
                    sdkId, qualifiedClazzName);
        }
    }

    @Override
    public ImmutableMethod buildMethod(Instruction insn, String mangledType, String mangledName) {
        CodeRewriter rw = new CodeRewriter(context.classDef);

        rw.addLog(mangledType, "Call> " + DescriptorUtils.qualifiedMethodRefOfReference(target));

        String tgtRet = target.getReturnType();
        // regOffset starts at 1, gains 2 for the return setup at v1 and the result at v2, then the
        // return type's width, at least 1. A long return gives 1+2+2 = 5, and a void or int return
        // gives 4.
        int regOffset = 1;

        rw.addReturnSetup(tgtRet, 1, mangledName);
        regOffset += 2;

        regOffset += Math.max(registerWidth(target.getReturnType()), 1);
        // The name is built from the target before resolveOpcode may replace it, with the mangled
        // name appended.
        String safedkMethod = buildName(target, mangledName);

        DescriptorUtils.qualifiedMethodRefOfReference(target);

        Opcode invokeOrigOpcode = insn.getOpcode();
        // May swap target for a bridge method and return INVOKE_STATIC, so every step below uses
        // the possibly swapped target.
        Opcode opcode = resolveOpcode(insn, invokeOrigOpcode);
        int registers = 0;
        boolean hasThis = false;
        // Every non-static kind passes a receiver and takes one extra register; a static call
        // falls out of the switch without one.
        switch (opcode) {
            case INVOKE_SUPER:
            case INVOKE_DIRECT:
            case INVOKE_VIRTUAL:
            case INVOKE_INTERFACE:

            case INVOKE_SUPER_RANGE:
            case INVOKE_DIRECT_RANGE:
            case INVOKE_VIRTUAL_RANGE:
            case INVOKE_INTERFACE_RANGE:
                hasThis = true;
                ++registers;
        }

        registers += DescriptorUtils.parameterSlotCount(target);

        // The 35c format holds at most five registers, so larger calls switch to the matching
        // range opcode.
        if (registers > 5) {
            switch (opcode) {
                case INVOKE_DIRECT: opcode = Opcode.INVOKE_DIRECT_RANGE;
                break;
                case INVOKE_VIRTUAL: opcode = Opcode.INVOKE_VIRTUAL_RANGE;
                break;
                case INVOKE_STATIC: opcode = Opcode.INVOKE_STATIC_RANGE;
                break;
                case INVOKE_INTERFACE: opcode = Opcode.INVOKE_INTERFACE_RANGE;
                break;
                case INVOKE_SUPER: opcode = Opcode.INVOKE_SUPER_RANGE;
                break;
            }
        }

        switch (opcode) {
            case INVOKE_SUPER:
            case INVOKE_DIRECT:
            case INVOKE_VIRTUAL:
            case INVOKE_STATIC:
            case INVOKE_INTERFACE:
                // The arguments are v(regOffset) upward. Since the frame has registers + regOffset
                // registers, these are exactly the wrapper's incoming parameters in the last
                // registers.
                rw.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(opcode, registers, regOffset,regOffset + 1,
                        regOffset + 2,regOffset + 3,regOffset + 4, target));
                break;
            case INVOKE_DIRECT_RANGE:
            case INVOKE_VIRTUAL_RANGE:
            case INVOKE_STATIC_RANGE:
            case INVOKE_INTERFACE_RANGE:
            case INVOKE_SUPER_RANGE:
                // The range count is read from the original instruction, so this path expects insn
                // to be a range invoke.
                Instruction3rc iorgn = (Instruction3rc) insn;
                rw.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(opcode, regOffset, iorgn.getRegisterCount(), target));
                break;
            default:
                AppWrapperRunner.logException(new Exception("Unexpected method opcode: " + opcode));
        }

        // The call's result is moved into v2 and returned from there, with the return type
        // choosing the move and return kind.
        emitMoveResultAt(rw, target, emitter, 2, false);
        addReturnInstruction(rw, emitter, target.getReturnType(), 2);

        ImmutableMethodImplementation code = new ImmutableMethodImplementation(registers + regOffset, rw.getInstructions(), null, null);

        List<ImmutableMethodParameter> parameters = new ArrayList<>();

        int index = 0;
        if (hasThis) {
            // The receiver becomes p0, typed as the target's defining class, and the declared
            // parameters follow as p1, p2, ...
            ImmutableMethodParameter par = new ImmutableMethodParameter(target.getDefiningClass(), null, "p" + index);
            parameters.add(par);
            index++;
        }
        for (CharSequence p : target.getParameterTypes()) {
            ImmutableMethodParameter par = new ImmutableMethodParameter(p.toString(), null, "p" + index);
            parameters.add(par);
            index++;
        }

        // newMethod may return null and keep the wrapper in the class registry instead.
        return newMethod(safedkMethod, target.getReturnType(), target.getDefiningClass(), parameters, code);
    }

    protected static boolean isSuperInvoke(Method method, MethodReference target, Opcode invokeOrrigOpcode) {
        // True only for an invoke-super whose target class passes the assignability check against
        // the caller's class.
        return  (invokeOrrigOpcode == Opcode.INVOKE_SUPER || invokeOrrigOpcode == Opcode.INVOKE_SUPER_RANGE) &&
                isAssignableTo(DescriptorUtils.toDottedClassName(target.getDefiningClass()),
                        DescriptorUtils.toDottedClassName(method.getDefiningClass()));
    }

    protected final Opcode resolveOpcode(Instruction insn, Opcode invokeOrrigOpcode) {
        Opcode opcode = invokeOrrigOpcode;
        BridgeRule sw;
        // Only calls made from inside an SDK package are checked against bridge rules.
        if (!context.sdkPackage.isEmpty()) {
            sw = findMethodWrapper(context.method, target, context.sdkPackage);
            if (sw != null) {
                // A super call keeps its opcode and target only when accepts approves the rule,
                // which this class never does.
                if (isSuperInvoke(context.method, target, invokeOrrigOpcode) && accepts(sw)) {
                    opcode = invokeOrrigOpcode;
                } else {
                    WrapperMethodBuilder wr = new WrapperMethodBuilder(context, insn, sw);
                    Method wrapped = wr.getRenamedMethod(context.sdkPackage);
                    // Records the original return type when the bridge returns a different one;
                    // otherwise returnType is left as it was.
                    if (!target.getReturnType().equals(wrapped.getReturnType())) {
                        returnType = target.getReturnType();
                    }
                    opcode = Opcode.INVOKE_STATIC;
                    // Replaces the shared target field, so the wrapper body calls the bridge
                    // method statically.
                    target = new ImmutableMethodReference(wrapped.getDefiningClass(), wrapped.getName(),
                                                            wrapped.getParameters(),
                                                            wrapped.getReturnType());
                }
            }
        }
        return opcode;
    }

    @Override
    public final String getCastType(MutableMethodImplementation instructions, int newIndex) {
        String desc = null;
        if (!target.getReturnType().equals("V")) {
            if ((instructions.getInstructions().size() > (newIndex + 2)) &&
                    (instructions.getInstructions().get(newIndex + 1).getOpcode() == Opcode.MOVE_RESULT_OBJECT) &&
                    (instructions.getInstructions().get(newIndex + 2).getOpcode() == Opcode.CHECK_CAST)) {
                desc = ((TypeReference)((Instruction21c) instructions.getInstructions().get(newIndex + 2)).getReference()).getType();
            }
        }
        return desc;
    }

    @Override
    public int rewriteInstruction(MutableMethodImplementation instructions, int index, Instruction insn, ImmutableMethod method,
                                  Stack<IndexedInstruction> moves) {
        if (method == null) {
            method = fallbackMethod;
        }

        Opcode invKind = insn.getOpcode();
        // A private wrapper is called with invoke-direct, and any other with invoke-static.
        boolean isPrivate = AccessFlags.PRIVATE.isSet(method.getAccessFlags());

        switch (invKind) {
            case INVOKE_SUPER:
            case INVOKE_DIRECT:
            case INVOKE_VIRTUAL:
            case INVOKE_STATIC:
            case INVOKE_INTERFACE:
                // Every register of the original call, receiver included, is passed unchanged,
                // because the wrapper takes the receiver as its first parameter.
                Instruction35c rsw = (Instruction35c) insn;
                invKind = (isPrivate) ? Opcode.INVOKE_DIRECT : Opcode.INVOKE_STATIC;
                BuilderInstruction35c rsi = new BuilderInstruction35c(invKind, rsw.getRegisterCount(), rsw.getRegisterC(),
                        rsw.getRegisterD(),
                        rsw.getRegisterE(),
                        rsw.getRegisterF(),
                        rsw.getRegisterG(),
                        new ImmutableMethodReference(method.getDefiningClass(), method.getName(), method.getParameterTypes(), method.getReturnType())
                );
                instructions.replaceInstruction(index, rsi);
                break;

            case INVOKE_DIRECT_RANGE:
            case INVOKE_VIRTUAL_RANGE:
            case INVOKE_STATIC_RANGE:
            case INVOKE_INTERFACE_RANGE:
            case INVOKE_SUPER_RANGE:
                Instruction3rc rvi = (Instruction3rc) insn;
                invKind = (isPrivate) ? Opcode.INVOKE_DIRECT_RANGE : Opcode.INVOKE_STATIC_RANGE;
                BuilderInstruction3rc rsrngi = new BuilderInstruction3rc(invKind, rvi.getStartRegister(),
                        rvi.getRegisterCount(),
                        new ImmutableMethodReference(method.getDefiningClass(), method.getName(), method.getParameterTypes(), method.getReturnType())
                );
                instructions.replaceInstruction(index, rsrngi);
                break;

            default:
                AppWrapperRunner.logException(new Exception("Unexpected method opcode: " + invKind));
        }

        // Only the one instruction is replaced, so the index is unchanged.
        return index;
    }

    /**
     * callKind, when given, is appended to the qualified signature, so the same target with
     * different mangled names gets distinct wrapper names.
     */
    protected String buildName(MethodReference target, String callKind) {

        String qualifiedTarget = DescriptorUtils.qualifiedMethodRefOfReference(target);
        if (callKind != null) {
            qualifiedTarget += callKind;
        }
        String result = buildSafedkName(null, target.getDefiningClass(), target.getName(), qualifiedTarget);
        return result;
    }

    @Override
    protected void isObjectType(String mangledName) {
        // Records the call in the shared package registry.
        PackageRegistry pr = PackageRegistry.getInstance();
        pr.addMethodCall(context.classDef.getType(), context.method, mangledName, target, null);
    }

    /**
     * When true, an accepted super call stays unchanged; here it is always false.
     */
    protected boolean accepts(BridgeRule sw) {
        return false;
    }
}
