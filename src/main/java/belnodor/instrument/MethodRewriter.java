/*
 * Base for the rewriters that replace one call site with a call to a generated static wrapper.
 * create picks a subclass for an instruction, or none. rewrite registers the call first and then
 * lets the subclass edit the instruction list. newMethod builds the wrapper, but if the current
 * class is an interface or the return type is a non-public class of another package, it puts the
 * wrapper in the class registry, stores it in fallbackMethod and returns null. rewriteInstruction
 * implementations use fallbackMethod when given no method.
 */
package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.ClassRegistry;
import com.safedk.appwrapper.dexInstrumentors.DexWrapperUtils;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import belnodor.debug.Debugger;
import belnodor.descriptor.DescriptorUtils;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rc;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.registry.IndexedInstruction;
import belnodor.R.BridgeRule;
import belnodor.R.PartialRegistry;
import belnodor.R.SdkRegistry;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public abstract class MethodRewriter extends DexWrapperUtils {

    protected RewriteContext context;
    /**
     * Shared factory for the immutable instructions the wrappers emit.
     */
    protected ImmutableInstructionFactory emitter = ImmutableInstructionFactory.INSTANCE;
    /**
     * Stays null unless a subclass records a differing return type.
     */
    protected String returnType = null;
    private boolean isInterface = false;
    /**
     * Last wrapper that newMethod put in the class registry instead of returning it.
     */
    protected ImmutableMethod fallbackMethod = null;

    protected MethodRewriter(RewriteContext context) {
        this.context = context;
        this.isInterface = AccessFlags.INTERFACE.isSet(context.classDef.getAccessFlags());
    }

    /**
     * Intent and Uri arguments come before any SDK rule, and after that only enabled SDKs and
     * reference instructions are considered. A rule whose bridge is in the special internal
     * package is used at once, even outside an SDK package and without the partial-class checks.
     * Returns null when nothing applies.
     */
    public static MethodRewriter create(RewriteContext context, Instruction insn) {
        MethodRewriter rewriter = null;

        if (DescriptorUtils.passesIntentArg(insn)) {
            rewriter = new IntentCallRewriter(context, insn);
        } else if (DescriptorUtils.passesUriArg(insn)) {
            rewriter = new UriCallRewriter(context, insn);
        }

        if (rewriter == null && context.sdkConfig != null) {
            SdkRegistry sr = SdkRegistry.getInstance();
            String packageName = sr.remapPackageName(context.sdkPackage);

            // The SDK package name is remapped first, and the enabled flag is read for the
            // remapped name.
            if (SdkRegistry.getInstance().getSdkInfo(packageName).isEnabled()) {
                if (insn instanceof ReferenceInstruction) {
                    MethodReference ref = null;
                    BridgeRule wrapper = null;

                    if (DescriptorUtils.isInvokeInstruction(insn)) {
                        ref = (MethodReference) ((ReferenceInstruction) insn).getReference();
                        wrapper = findMethodWrapper(context.method, ref, context.sdkPackage);

                        if (wrapper != null && wrapper.getMethod().getDefiningClass().startsWith("Lcom/safedk/android/internal/special/")) {
                            if (DescriptorUtils.isConstructorCall(insn)) {
                                rewriter = new WrapperConstructorBuilder(context, insn, wrapper);
                            } else {
                                rewriter = new WrapperMethodBuilder(context, insn, wrapper);
                            }

                            return rewriter;
                        }
                    }


                    if (!context.sdkPackage.isEmpty()) {
                        if (DescriptorUtils.isInvokeInstruction(insn)) {
                            if (DescriptorUtils.isConstructorCall(insn)) {
                                // A constructor call is wrapped only when a rule exists and the
                                // class is not treated as a partial constructor call.
                                if (!PartialRegistry.getInstance().isPartialCtorCall(context, DescriptorUtils.stripDescriptor(ref.getDefiningClass())) && (wrapper != null)) {
                                    Method caller = context.method;
                                    // a constructor calling another constructor of its own partial class is left alone
                                    if (!(caller != null && ref.getName().equals("<init>") && caller.getName().equals("<init>")
                                            && ref.getDefiningClass().startsWith("Lcom/safedk/android/internal/partials/")
                                            && ref.getDefiningClass().equals(caller.getDefiningClass()))) {
                                        rewriter = new WrapperConstructorBuilder(context, insn, wrapper);
                                    }
                                }
                            } else if (wrapper != null) {
                                rewriter = new WrapperMethodBuilder(context, insn, wrapper);
                            }

                        } else if (DescriptorUtils.isFieldAccessInstruction(insn)) {
                            // Field accesses get no rewriter; the field reference is only
                            // registered as a pattern with the partial registry.
                            FieldReference fldRef = (FieldReference) ((ReferenceInstruction) insn).getReference();
                            PartialRegistry.getInstance().registerPattern(context, fldRef);
                        }
                    }

                }
            }
        }

        return rewriter;
    }

    public final int rewrite(MutableMethodImplementation instructions, int index, Instruction insn, ImmutableMethod method,
                             String mangledName, Stack<IndexedInstruction> moves) {
        // Registration runs while the original instruction is still in place.
        isObjectType(mangledName);
        return rewriteInstruction(instructions, index, insn, method, moves);
    }

    protected final ImmutableMethod newMethod(String wrappedName, String wrappedReturnType, String sootReturnType,
                                      List<ImmutableMethodParameter> wrappedParameters, ImmutableMethodImplementation methodBody) {
        ImmutableMethod result = null;
        String sdkForReturn;
        // True only when the return type's package differs from the current class's and the return
        // class is known and not public; an unknown class counts as accessible.
        ClassInfo classInfo = ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(wrappedReturnType));
        boolean differentPackages = !DescriptorUtils.packageOf(wrappedReturnType).equals(DescriptorUtils.packageOf(context.classDef.getType())) &&
                ((classInfo != null) && !classInfo.isPublic());
        String dottedClazz = context.classDef.getType();

        // The host class is remapped through the class registry, using the SDK that owns
        // sootReturnType.
        if (isInterface || differentPackages) {
            sdkForReturn = SdkRegistry.getInstance().resolveSdkForClass(DescriptorUtils.stripDescriptor(sootReturnType));
            dottedClazz = ClassRegistry.mapSignature(dottedClazz, sdkForReturn);
        }

        // Every wrapper is built public and static.
        result = new ImmutableMethod(dottedClazz, wrappedName, wrappedParameters, wrappedReturnType,
                AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue(), null, null, methodBody);

        // The caller then gets null and must use fallbackMethod, which each such call overwrites.
        if ((isInterface || differentPackages))  {
            fallbackMethod = result;
            // the wrapper is kept in the class registry instead of being returned
            ClassRegistry.getInstance().addMethod(dottedClazz, result);
            result = null;
        }

        return result;
    }

    /**
     * Register slots a value occupies: 0 for void, 2 for wide types, 1 otherwise.
     */
    protected static int registerWidth(String typeStr) {
        int result;

        if (typeStr.equals("V")) {
            result = 0;
        } else if (Debugger.isWideType(typeStr)) {
            result = 2;
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Copies the instructions, turning matching virtual or interface calls into invoke-super on
     * superMethodRefRef. A call matches when its class passes the assignability check against the
     * super method's class and differs from the current method's class. It must also have the same
     * name, parameter count and return type; parameter types are not compared. Everything else is
     * copied unchanged.
     */
    protected final List<Instruction> replaceSuperCalls(MethodImplementation methodImpl, MethodReference superMethodRefRef) {
        List<Instruction> result = new LinkedList<>();

        for (Instruction insn : methodImpl.getInstructions()) {

            MethodReference ref = null;
            if (insn instanceof Instruction35c && ((insn.getOpcode() == Opcode.INVOKE_VIRTUAL) ||
                    (insn.getOpcode() == Opcode.INVOKE_INTERFACE))) {
                ref = (MethodReference) ((Instruction35c) insn).getReference();
            } else if (insn instanceof Instruction3rc && ((insn.getOpcode() == Opcode.INVOKE_VIRTUAL_RANGE) ||
                    (insn.getOpcode() == Opcode.INVOKE_INTERFACE_RANGE))) {
                ref = (MethodReference) ((Instruction3rc) insn).getReference();
            }

            boolean replaceVirtualWithSuper = (ref != null) && isAssignableTo(DescriptorUtils.toDottedClassName(ref.getDefiningClass()),
                    DescriptorUtils.toDottedClassName(superMethodRefRef.getDefiningClass()));

            if (replaceVirtualWithSuper && (!ref.getDefiningClass().equals(context.method.getDefiningClass())) &&
                    ref.getName().equals(superMethodRefRef.getName()) &&
                    (ref.getParameterTypes().size() == superMethodRefRef.getParameterTypes().size()) &&
                    (ref.getReturnType().equals(superMethodRefRef.getReturnType()))) {

                if (insn instanceof Instruction35c) {
                    Instruction35c vinst = (Instruction35c) insn;
                    insn = new ImmutableInstruction35c(Opcode.INVOKE_SUPER, vinst.getRegisterCount(), vinst.getRegisterC(),
                            vinst.getRegisterD(), vinst.getRegisterE(), vinst.getRegisterF(), vinst.getRegisterG(),
                            superMethodRefRef);
                } else {
                    Instruction3rc vinst = (Instruction3rc) insn;
                    // Registers are kept; only the opcode and reference change.
                    insn = new ImmutableInstruction3rc(Opcode.INVOKE_SUPER_RANGE, vinst.getStartRegister(), vinst.getRegisterCount(),
                            superMethodRefRef);
                }
            }

            result.add(insn);
        }

        return result;
    }

    /**
     * Returns the owning SDK id when the super type belongs to an SDK that allows it for this
     * receiver class, otherwise null.
     */
    public static String resolveName(String receiverClass, String superTypeName) {
        String rsdk = SdkRegistry.getInstance().resolveSdkForClass(superTypeName);
        String resolved = (!rsdk.isEmpty() && SdkRegistry.getInstance().
                isClassAllowed(rsdk, superTypeName, DescriptorUtils.stripDescriptor(receiverClass))) ? rsdk : null;
        return resolved;
    }

    public final String getReturnType() {
        return returnType;
    }

    /**
     * Edits the list in place and returns the index of the last instruction written, so the caller
     * carries on after it.
     */
    protected abstract int rewriteInstruction(MutableMethodImplementation instructions, int index, Instruction insn,
                                              ImmutableMethod method, Stack<IndexedInstruction> moves);
    /**
     * By default no cast type is known.
     */
    public String getCastType(MutableMethodImplementation instructions, int newIndex) {
        return null;
    }
    /**
     * May return null when newMethod hosts the wrapper in the class registry.
     */
    public abstract ImmutableMethod buildMethod(Instruction insn, String mangledType, String mangledName);
    /**
     * Called by rewrite, before any edit, to record the call site in the package registry.
     */
    protected abstract void isObjectType(String mangledName);
}
