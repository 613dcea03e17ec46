/*
 * Helps rewrite dex method bodies with dexlib2 when calls are wrapped. It builds generated method
 * names, counts parameter and local registers, and emits move-result and return instructions
 * through a CodeRewriter. offsetInstructions shifts register numbers, while offsetTryBlocks and
 * offsetDebugItems shift code addresses; each returns its input unchanged for offset 0 and builds
 * new immutable objects otherwise. findMethodWrapper decides whether a call gets a wrapper: it
 * looks up a BridgeRule in PartialRegistry, falls back to candidates checked with isAssignableTo
 * against ClassHierarchy, caches accepted matches back into PartialRegistry, and then applies
 * per-path filters.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.PartialRegistry;
import belnodor.R.SdkRegistry;
import belnodor.R.ClassHierarchy;
import belnodor.manifest.PackageMappings;
import belnodor.debug.Debugger;
import belnodor.descriptor.DescriptorUtils;

import com.safedk.appwrapper.AppWrapperRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rms;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction51l;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public class DexWrapperUtils {

    static {
        Arrays.asList(
                PackageMappings.getFragmentPath(),
                "android/content/Intent",
                "com/google/android/gms/tasks");
        Collections.singletonList("L" + PackageMappings.getGmsApiPackage());
    }

    /**
     * Builds a name of the form safedk_[prefix_]Class_method_hash. The simple class name is the
     * part of the type descriptor after the last '/' with the final character dropped, so
     * "Lcom/example/Foo;" gives "Foo"; with no '/' it falls back to
     * DescriptorUtils.stripDescriptor. A null or empty originPrefix adds nothing. Prefix "net",
     * that type and method "load" give "safedk_net_Foo_load_" followed by
     * Debugger.signatureHash(signature).
     */
    public static String buildSafedkName(String originPrefix, String type, String methodName, String signature) {
        int start = type.lastIndexOf('/');
        String className = DescriptorUtils.stripDescriptor(type);
        if (start >= 0) {
            // Dropping the last character removes the ';' of an object descriptor, so this branch
            // expects the type to end in ';'.
            className = type.substring(start + 1, type.length() - 1);
        }
        // Removes any ';' left by the stripDescriptor path, so both branches yield a bare name.
        className = className.replace(";", "");
        String suffix = originPrefix == null || originPrefix.isEmpty() ? "" : originPrefix + "_";
        return "safedk_" + suffix + className + "_" + methodName + "_" + Debugger.signatureHash(signature);
    }

    /**
     * Adds up getCodeUnits() of every element; an empty list gives 0. Elements that are not
     * instructions throw ClassCastException.
     */
    protected static int sumRegisterSizes(final List registers) {
        int paramRegisters = 0;

        for (final org.jf.dexlib2.iface.instruction.Instruction p : (List<org.jf.dexlib2.iface.instruction.Instruction>) registers) {
            paramRegisters += p.getCodeUnits();
        }

        return paramRegisters;
    }

    /**
     * Counts the registers that hold the incoming arguments. A non-static method gets one for its
     * implicit this, and each parameter adds one, or two when Debugger.isWideType accepts its
     * type. For an instance method taking (J, I), with J counted as wide, the result is 1 + 2 + 1
     * = 4.
     */
    protected static int countParamRegisters(final org.jf.dexlib2.iface.Method targetMethod) {
        int paramRegisters = 0;

        if (!org.jf.dexlib2.AccessFlags.STATIC.isSet(targetMethod.getAccessFlags())) paramRegisters++;

        final List<org.jf.dexlib2.iface.MethodParameter> parameters = (List<org.jf.dexlib2.iface.MethodParameter>) targetMethod.getParameters();
        for (final org.jf.dexlib2.iface.MethodParameter p : parameters) {
            paramRegisters += Debugger.isWideType(p.getType()) ? 2 : 1;
        }

        return paramRegisters;
    }

    /**
     * Returns the number of non-parameter registers used in this method.
     */
    protected int countLocalRegisters(final org.jf.dexlib2.iface.Method targetMethod) {
        // Parameters occupy the last registers of a dex frame, so subtracting them from
        // getRegisterCount() leaves the locals: a frame of 6 registers with 4 parameter registers
        // has 2 locals. The method must have an implementation for getImplementation() to be
        // usable here.
        return targetMethod.getImplementation().getRegisterCount() - countParamRegisters(targetMethod);
    }

    /**
     * Appends to codeRewriter the return instruction that fits returnType, reading the value from
     * returnRegister. Object and array types (descriptors starting with L, [ or T) are checked
     * first and get return-object. "V" gets return-void and ignores the register. Wide types get
     * return-wide, which reads the register pair starting at returnRegister. Every other type gets
     * plain return.
     */
    protected static void addReturnInstruction(final CodeRewriter codeRewriter,
                                               final ImmutableInstructionFactory returnValue,
                                               final String returnType,
                                               final int returnRegister) {
        if (isObjectType(returnType)) {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, returnRegister));
        } else if (returnType.equals("V")) {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));
        } else if (Debugger.isWideType(returnType)) {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_WIDE, returnRegister));
        } else {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN, returnRegister));
        }
    }

    /**
     * Shortcut for emitMoveResultAt with register 0 as target and a return appended, so the called
     * method's result is captured in v0 and returned at once.
     */
    protected final void emitMoveResult(final CodeRewriter codeRewriter,
                                         final org.jf.dexlib2.iface.reference.MethodReference referencedMethod,
                                         final ImmutableInstructionFactory result) {
        emitMoveResultAt(codeRewriter, referencedMethod, result, 0, true);
    }

    /**
     * Copies the result of the invoke just added into register target, using the move-result form
     * that fits the called method's return type, and then optionally returns it. Dalvik accepts a
     * move-result only directly after an invoke, so this must run before anything else is added
     * after that invoke. A void method gets no move-result but still gets return-void when
     * addReturn is true. A wide result fills target and target + 1.
     */
    @SuppressWarnings("WeakerAccess")
    protected final void emitMoveResultAt(final CodeRewriter codeRewriter,
                                        final org.jf.dexlib2.iface.reference.MethodReference referencedMethod,
                                        final ImmutableInstructionFactory result,
                                        final int target,
                                        final boolean addReturn) {
        final String returnType = referencedMethod.getReturnType();
        if (isObjectType(returnType)) {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_OBJECT, target));
        } else if (Debugger.isWideType(returnType)) {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_WIDE, target));
        } else if (!returnType.equals("V")) {
            codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT, target));
        }
        // The same returnType picks the return form, so the move-result and the return always
        // agree on kind.
        if (addReturn) addReturnInstruction(codeRewriter, result, returnType, target);
    }

    /**
     * Returns a copy of insn with every register field raised by offset, keeping the opcode,
     * literal, reference, inline or vtable index and code offset as they are. For example, an
     * Instruction12x on v0, v1 with offset 3 becomes v3, v4. Range formats (3rc, 3rmi, 3rms) shift
     * only the start register and keep the count, so the whole range moves together. Branch
     * offsets in 21t, 22t and 31t stay unchanged because dex branch offsets are relative to the
     * instruction.
     */
    protected static org.jf.dexlib2.iface.instruction.Instruction offsetInstruction(final org.jf.dexlib2.iface.instruction.Instruction insn, final int offset) {
        if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction3rc) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction3rc method = (org.jf.dexlib2.iface.instruction.formats.Instruction3rc) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rc(method.getOpcode(),
                    method.getStartRegister() + offset,
                    method.getRegisterCount(),
                    method.getReference());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction3rmi) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction3rmi method = (org.jf.dexlib2.iface.instruction.formats.Instruction3rmi) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rmi(method.getOpcode(),
                    method.getStartRegister() + offset,
                    method.getRegisterCount(),
                    method.getInlineIndex());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction3rms) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction3rms method = (org.jf.dexlib2.iface.instruction.formats.Instruction3rms) insn;
            return new ImmutableInstruction3rms(method.getOpcode(),
                    method.getStartRegister() + offset,
                    method.getRegisterCount(),
                    method.getVtableIndex());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction11n) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction11n insnFill = (org.jf.dexlib2.iface.instruction.formats.Instruction11n) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction11n(insnFill.getOpcode(),
                    insnFill.getRegisterA() + offset,
                    insnFill.getNarrowLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction11x) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction11x insnGoto = (org.jf.dexlib2.iface.instruction.formats.Instruction11x) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction11x(insnGoto.getOpcode(),
                    insnGoto.getRegisterA() + offset);
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction12x) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction12x insnPacked = (org.jf.dexlib2.iface.instruction.formats.Instruction12x) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction12x(insnPacked.getOpcode(),
                    insnPacked.getRegisterA() + offset,
                    insnPacked.getRegisterB() + offset);
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction21c) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction21c insnArray = (org.jf.dexlib2.iface.instruction.formats.Instruction21c) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c(insnArray.getOpcode(),
                    insnArray.getRegisterA() + offset,
                    insnArray.getReference());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction21ih) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction21ih insnObject = (org.jf.dexlib2.iface.instruction.formats.Instruction21ih) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction21ih(insnObject.getOpcode(),
                    insnObject.getRegisterA() + offset,
                    insnObject.getNarrowLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction21lh) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction21lh insnStatic = (org.jf.dexlib2.iface.instruction.formats.Instruction21lh) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction21lh(insnStatic.getOpcode(),
                    insnStatic.getRegisterA() + offset,
                    insnStatic.getWideLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction21s) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction21s insnValue = (org.jf.dexlib2.iface.instruction.formats.Instruction21s) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction21s(insnValue.getOpcode(),
                    insnValue.getRegisterA() + offset,
                    insnValue.getNarrowLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction21t) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction21t insnSwitch = (org.jf.dexlib2.iface.instruction.formats.Instruction21t) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction21t(insnSwitch.getOpcode(),
                    insnSwitch.getRegisterA() + offset,
                    insnSwitch.getCodeOffset());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22b) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction22b insn2r = (org.jf.dexlib2.iface.instruction.formats.Instruction22b) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction22b(insn2r.getOpcode(),
                    insn2r.getRegisterA() + offset,
                    insn2r.getRegisterB() + offset,
                    insn2r.getNarrowLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22c) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction22c insn3r = (org.jf.dexlib2.iface.instruction.formats.Instruction22c) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction22c(insn3r.getOpcode(),
                    insn3r.getRegisterA() + offset,
                    insn3r.getRegisterB() + offset,
                    insn3r.getReference());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22cs) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction22cs insnFilledArray = (org.jf.dexlib2.iface.instruction.formats.Instruction22cs) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction22cs(insnFilledArray.getOpcode(),
                    insnFilledArray.getRegisterA() + offset,
                    insnFilledArray.getRegisterB() + offset,
                    insnFilledArray.getFieldOffset());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22s) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction22s insnFieldAccess = (org.jf.dexlib2.iface.instruction.formats.Instruction22s) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction22s(insnFieldAccess.getOpcode(),
                    insnFieldAccess.getRegisterA() + offset,
                    insnFieldAccess.getRegisterB() + offset,
                    insnFieldAccess.getNarrowLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22t) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction22t insnFieldAccessJumbo = (org.jf.dexlib2.iface.instruction.formats.Instruction22t) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction22t(insnFieldAccessJumbo.getOpcode(),
                    insnFieldAccessJumbo.getRegisterA() + offset,
                    insnFieldAccessJumbo.getRegisterB() + offset,
                    insnFieldAccessJumbo.getCodeOffset());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22x) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction22x insn22c = (org.jf.dexlib2.iface.instruction.formats.Instruction22x) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction22x(insn22c.getOpcode(),
                    insn22c.getRegisterA() + offset,
                    insn22c.getRegisterB() + offset);
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction23x) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction23x insn22s = (org.jf.dexlib2.iface.instruction.formats.Instruction23x) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction23x(insn22s.getOpcode(),
                    insn22s.getRegisterA() + offset,
                    insn22s.getRegisterB() + offset,
                    insn22s.getRegisterC() + offset);
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction31c) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction31c insn20bc = (org.jf.dexlib2.iface.instruction.formats.Instruction31c) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction31c(insn20bc.getOpcode(),
                    insn20bc.getRegisterA() + offset,
                    insn20bc.getReference());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction31i) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction31i insn20t = (org.jf.dexlib2.iface.instruction.formats.Instruction31i) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction31i(insn20t.getOpcode(),
                    insn20t.getRegisterA() + offset,
                    insn20t.getNarrowLiteral());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction31t) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction31t insn21s = (org.jf.dexlib2.iface.instruction.formats.Instruction31t) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction31t(insn21s.getOpcode(),
                    insn21s.getRegisterA() + offset,
                    insn21s.getCodeOffset());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction32x) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction32x insn30t = (org.jf.dexlib2.iface.instruction.formats.Instruction32x) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction32x(insn30t.getOpcode(),
                    insn30t.getRegisterA() + offset,
                    insn30t.getRegisterB() + offset);
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction35c) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction35c insn35c = (org.jf.dexlib2.iface.instruction.formats.Instruction35c) insn;
            // The register count is carried over unshifted while all five register slots are raised by offset.
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c(insn35c.getOpcode(),
                    insn35c.getRegisterCount(),
                    insn35c.getRegisterC() + offset,
                    insn35c.getRegisterD() + offset,
                    insn35c.getRegisterE() + offset,
                    insn35c.getRegisterF() + offset,
                    insn35c.getRegisterG() + offset,
                    insn35c.getReference());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction35mi) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction35mi insn35ms = (org.jf.dexlib2.iface.instruction.formats.Instruction35mi) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction35mi(insn35ms.getOpcode(),
                    insn35ms.getRegisterCount(),
                    insn35ms.getRegisterC() + offset,
                    insn35ms.getRegisterD() + offset,
                    insn35ms.getRegisterE() + offset,
                    insn35ms.getRegisterF() + offset,
                    insn35ms.getRegisterG() + offset,
                    insn35ms.getInlineIndex());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction35ms) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction35ms insn35mi = (org.jf.dexlib2.iface.instruction.formats.Instruction35ms) insn;
            return new org.jf.dexlib2.immutable.instruction.ImmutableInstruction35ms(insn35mi.getOpcode(),
                    insn35mi.getRegisterCount(),
                    insn35mi.getRegisterC() + offset,
                    insn35mi.getRegisterD() + offset,
                    insn35mi.getRegisterE() + offset,
                    insn35mi.getRegisterF() + offset,
                    insn35mi.getRegisterG() + offset,
                    insn35mi.getVtableIndex());
        } else if (insn instanceof org.jf.dexlib2.iface.instruction.formats.Instruction51l) {
            final org.jf.dexlib2.iface.instruction.formats.Instruction51l insn5rc = (org.jf.dexlib2.iface.instruction.formats.Instruction51l) insn;
            return new ImmutableInstruction51l(insn5rc.getOpcode(),
                    insn5rc.getRegisterA() + offset,
                    insn5rc.getWideLiteral());
        } else {
            // Any other format comes back as the same object, so its registers keep their old
            // numbers.
            return insn;
        }
    }

    /**
     * Maps offsetInstruction over the list in order, so output positions match input positions one
     * to one. An offset of 0 returns the very same list object rather than a copy, so callers must
     * not count on getting a fresh list to modify. Any other offset gives a new ArrayList.
     */
    protected static List offsetInstructions(final List instructions,
                                                  final int offset) {
        if (offset == 0)
            return instructions;
        else {
            final List<org.jf.dexlib2.iface.instruction.Instruction> newInstructions = new ArrayList<>();
            for (final org.jf.dexlib2.iface.instruction.Instruction i : (List<org.jf.dexlib2.iface.instruction.Instruction>) instructions) {
                newInstructions.add(offsetInstruction(i, offset));
            }

            return newInstructions;
        }
    }

    /**
     * True for descriptors whose first character is 'L' (class), '[' (array) or 'T'. Only that
     * first character is checked.
     */
    private static boolean isObjectType(final String type) {
        return type.startsWith("L") || type.startsWith("[") || type.startsWith("T");
    }

    /**
     * Returns true when sourceClassDescriptor is the target itself or one of its ancestors, or
     * when InstrumentationFilter accepts the pair. After the filter and equality checks, it walks
     * the target's superclass chain through ClassHierarchy. At each level it accepts a superclass
     * or direct interface equal to the source, a superclass the filter accepts for the source, or
     * any interface for which a recursive call succeeds. The walk ends with false once
     * ClassHierarchy has no entry for the next superclass.
     */
    public static boolean isAssignableTo(final String sourceClassDescriptor,
                                          final String targetClassDescriptor) {
        if (InstrumentationFilter.getInstance().isAssignable(sourceClassDescriptor, targetClassDescriptor)) {
            return true;
        }

        if (sourceClassDescriptor.equals(targetClassDescriptor)) {
            return true;
        }

        // Hierarchy entries are keyed by internal names, so the dotted descriptor is converted
        // before each lookup and comparison.
        belnodor.R.ClassInfo ref =
                ClassHierarchy.getInstance().getClass(DescriptorUtils.toInternalName(targetClassDescriptor));
        while (ref != null) {
            // For target C extends B extends A with source A, the first pass sees super B and
            // moves on. The second pass, with ref = B, sees super A and returns true.
            if (ref.getSuperName().equals(DescriptorUtils.toInternalName(sourceClassDescriptor))) {
                return true;
            }
            if (InstrumentationFilter.getInstance().isAssignable(sourceClassDescriptor,
                    DescriptorUtils.toDottedDescriptor(ref.getSuperName()))) {
                return true;
            }
            final Set<String> interfaces = (Set<String>) ref.getInterfaces();
            if (interfaces.contains(DescriptorUtils.toInternalName(sourceClassDescriptor))) {
                return true;
            }

            // Interfaces are searched recursively, so an interface reached only through another
            // interface also counts; each recursive call starts again with the filter check.
            for (final String iface : interfaces) {
                if (isAssignableTo(sourceClassDescriptor,
                        DescriptorUtils.toDottedDescriptor(iface))) {
                    return true;
                }
            }

            // Steps up one level. When the super name has no hierarchy entry, the lookup gives
            // null and the loop ends.
            ref = ClassHierarchy.getInstance().getClass(ref.getSuperName());
        }

        return false;
    }

    /**
     * Chooses the BridgeRule whose wrapper should replace the call from callerMethod to
     * calledMethod in code belonging to wrapperPath, or returns null when the call is to be left
     * alone. The steps run in order: an inactive SdkRegistry entry stops everything; a direct
     * PartialRegistry lookup or a candidate search proposes a wrapper; isWrapperMismatch may veto
     * it; and steps 3 to 5 can still drop it for the given path. An accepted candidate or a
     * resolved constructor is stored in PartialRegistry under the called method's reference, so
     * later calls hit step 1.
     */
    @SuppressWarnings("ConstantConditions")
    protected static belnodor.R.BridgeRule findMethodWrapper(
            final org.jf.dexlib2.iface.Method callerMethod,
            final org.jf.dexlib2.iface.reference.MethodReference calledMethod,
            final String wrapperPath) {
        // SPECIAL CASE 1: some adapters don't need wrapper code.
        final String adapterKey = SdkRegistry.remapPackageName(wrapperPath);
        // Looked up under the remapped package name rather than wrapperPath itself.
        final belnodor.R.PackageEntry adapterMetadata = SdkRegistry.getInstance().getSdkInfo(adapterKey);
        // Known metadata with isActive() false disables wrapping for this path; with no metadata the
        // search goes on.
        if (adapterMetadata != null && !SdkRegistry.getInstance().getSdkInfo(adapterKey).isActive()) {
            // Doesn't need wrapper code.
            return null;
        }

        // STEP 1
        // Find a wrapper method by looking specifically for the called method.
        belnodor.R.BridgeRule wrapperMethod =
                PartialRegistry.getInstance().findMethod(DescriptorUtils.qualifiedMethodRefOfReference(calledMethod));

        // STEP 2
        if (wrapperMethod == null) {
            // No direct wrapper; search the candidates.

            if (!calledMethod.getName().equals("<init>")) {
                // The called class and return type are turned into dotted names, as is each
                // candidate below, so isAssignableTo compares the same form.
                final String calledDotDescriptor =
                        DescriptorUtils.toDottedClassName(calledMethod.getDefiningClass());
                final String returnTypeDotDescriptor =
                        DescriptorUtils.toDottedClassName(calledMethod.getReturnType());

                // SPECIAL CASE 2
                // Accept the first candidate whose declaring class and return type fit the called method.
                String suitableCandidate = null;
                // Candidates come from PartialRegistry.getMethodKeys in its iteration order, and
                // the first that fits wins, so when several keys fit the order decides. A
                // candidate fits when its declaring class is the called class or an ancestor of
                // it, and its return type is the called return type or an ancestor of it.
                for (String candidateMethod : (Iterable<String>) PartialRegistry.getInstance().getMethodKeys(calledMethod)) {
                    final String candidateClassDescriptor =
                            DescriptorUtils.toDottedClassName(DescriptorUtils.classPartOf(candidateMethod));
                    final String candidateReturnTypeDescriptor =
                            DescriptorUtils.toDottedClassName(DescriptorUtils.returnTypeOf(candidateMethod));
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
                            PartialRegistry.getInstance().findMethod(suitableCandidate);
                    // Only a candidate that passes the mismatch check is cached. A rejected one
                    // leaves the registry untouched, so the same search runs again on the next
                    // call.
                    if (isWrapperMismatch(callerMethod, wrapperMethod, calledMethod)) {// Error to wrap this call.
                        wrapperMethod = null;
                    } else {
                        // Cache the match.
                        PartialRegistry.getInstance().addMethod(DescriptorUtils.qualifiedMethodRefOfReference(calledMethod),
                                wrapperMethod);
                    }
                }
            } else {// Searching for <init>.
                // Constructors skip the candidate search. A wrapper comes only from
                // resolveOffspringCtor, only when the registry has a handler for the called class,
                // and its result is cached without a mismatch check.
                if (PartialRegistry.getInstance().hasHandler(calledMethod.getDefiningClass())) {
                    wrapperMethod =
                            PartialRegistry.getInstance().resolveOffspringCtor(calledMethod);
                    PartialRegistry.getInstance().addMethod(DescriptorUtils.qualifiedMethodRefOfReference(calledMethod),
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
                && PartialRegistry.isPartialTarget(wrapperPath, wrapperMethod.getMethod())) {
            // STEP 3 drops the wrapper when the registry check for this path and wrapperMethod.getMethod()
            // holds.
            wrapperMethod = null;
        }

        // STEP 4
        // A wrapper with a path list only applies to those paths.
        if (wrapperMethod != null && wrapperMethod.getSdks() != null) {
            if (wrapperMethod.getSdks().contains(wrapperPath)) {
                // Even for a listed path, a call to the method named here is dropped unless the
                // caller's class lies under the package prefix tested on the next line.
                if (calledMethod.getName().equals("onNativeAdLoaded")
                        && !callerMethod.getDefiningClass().startsWith("Lcom/applovin/impl")) {
                    return null;
                }
            } else {
                return null;
            }
        }

        // STEP 5
        if (wrapperMethod != null && wrapperMethod.getMethod().getDefiningClass().contains("VideoBridge")
                && "com.mopub".equals(wrapperPath)) {
            // Undo wrapping of this call.
            AppWrapperRunner.getLogger().debug(
                    "Detected VideoBridge call in MoPub adapter -- unwrapping it");
            // Only this wrapper-class fragment combined with this exact path string is undone;
            // other paths keep the wrapper.
            wrapperMethod = null;
        }

        // Null stands for every reason not to wrap, so callers cannot tell which step rejected the
        // call.
        return wrapperMethod;
    }

    /**
     * Returns true, meaning the call must not be wrapped, only when all four of these hold. The
     * called class resolves to a non-empty SDK package and ClassHierarchy lists the called method
     * on it, and that method is not a constructor. The caller resolves to the same non-empty
     * package. The wrapper has isAddThisInstance() false. The wrapper's class is not a
     * PartialRegistry special name. So a call between two classes of one SDK, to a method the
     * hierarchy knows, is rejected unless the wrapper takes the instance or lives in a
     * special-named class.
     */
    private static boolean isWrapperMismatch(org.jf.dexlib2.iface.Method callerMethod, belnodor.R.BridgeRule wrapperMethod,
                                             org.jf.dexlib2.iface.reference.MethodReference calledMethod) {
        // Both lookups must return non-null strings, since isEmpty() is called on them. An empty
        // string means the class belongs to no known package.
        String callerPackage = SdkRegistry.getInstance().resolveSdkForClass(DescriptorUtils.stripDescriptor(callerMethod.getDefiningClass()));
        String calledPackage = SdkRegistry.getInstance().resolveSdkForClass(DescriptorUtils.stripDescriptor(calledMethod.getDefiningClass()));

        final boolean isExternalWrapperPath = PartialRegistry.isSpecialName(wrapperMethod.getMethod().getDefiningClass());

        // The caller and the called method share a package.
        boolean isCallerSameAsSource = !callerPackage.isEmpty()
                && callerPackage.equals(calledPackage);

        // The called class has an entry for the called method, and it is no constructor.
        boolean isCalledMethodCallSurrogate = false;
        if (!calledPackage.isEmpty()) {
            final belnodor.R.ClassInfo calledClass = ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(calledMethod.getDefiningClass()));
            isCalledMethodCallSurrogate = calledClass != null
                    && calledClass.getMethodByDescriptor(DescriptorUtils.qualifiedMethodRefOfReference(calledMethod)) != null
                    && !calledMethod.getName().equals("<init>");
        }

        final boolean isWrapperInstrumentable = wrapperMethod.isAddThisInstance();

        return isCalledMethodCallSurrogate && isCallerSameAsSource && !isWrapperInstrumentable
                && !isExternalWrapperPath;
    }

    /**
     * Shifts try blocks and their handler addresses by the given offset.
     */
    protected static List offsetTryBlocks(final List blocks,
                                               final int offset) {
        // Offset 0 returns the same list object. Otherwise each block and each of its handlers is
        // rebuilt as an immutable copy, keeping block order, handler order and exception types.
        if (offset == 0)
            return blocks;
        else {
            final List newBlocks = new ArrayList<>();

            for (final org.jf.dexlib2.iface.TryBlock block : (List<org.jf.dexlib2.iface.TryBlock>) blocks) {
                final List blockFragments =
                        new ArrayList<>();

                for (final org.jf.dexlib2.iface.ExceptionHandler fragment : (List<org.jf.dexlib2.iface.ExceptionHandler>) block.getExceptionHandlers()) {
                    // A negative handler address is copied as is, and only non-negative ones are
                    // shifted: with offset 4, a handler at 10 moves to 14 while one at -1 stays
                    // -1.
                    if (fragment.getHandlerCodeAddress() < 0)
                        blockFragments.add(new org.jf.dexlib2.immutable.ImmutableExceptionHandler(
                                fragment.getExceptionType(), fragment.getHandlerCodeAddress()));
                    else
                        blockFragments.add(new org.jf.dexlib2.immutable.ImmutableExceptionHandler(
                                fragment.getExceptionType(), fragment.getHandlerCodeAddress() + offset));
                }

                // Only the block start is shifted; the code unit count is carried over unchanged.
                newBlocks.add(new org.jf.dexlib2.immutable.ImmutableTryBlock(block.getStartCodeAddress() + offset,
                        block.getCodeUnitCount(), blockFragments));
            }

            return newBlocks;
        }
    }

    /**
     * Shifts the addresses of debug items by the given offset.
     */
    protected static Iterable offsetDebugItems(final Iterable debugItems,
                                                     final int offset) {
        // Offset 0 returns the same iterable; otherwise a new list of rebuilt items is returned in
        // input order.
        if (offset == 0)
            return debugItems;
        else {
            final List newDebugItems = new ArrayList<>();
            for (final org.jf.dexlib2.iface.debug.DebugItem item : (Iterable<org.jf.dexlib2.iface.debug.DebugItem>) debugItems) {
                // Items with a negative code address keep it and all others move by offset: offset
                // 4 turns address 8 into 12 and leaves -1 as it is.
                final int itemOffset = item.getCodeAddress() < 0 ? 0 : offset;
                // Each case rebuilds the item as the immutable class matching the interface it is
                // cast to, copying every field and changing only the address. Register numbers in
                // local-variable items stay as they are.
                switch (item.getDebugItemType()) {
                    case (0x03): {
                        final org.jf.dexlib2.iface.debug.StartLocal startLocal = (org.jf.dexlib2.iface.debug.StartLocal) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutableStartLocal(
                                startLocal.getCodeAddress() + itemOffset,
                                startLocal.getRegister(),
                                startLocal.getName(),
                                startLocal.getType(),
                                startLocal.getSignature()));
                        break;
                    }
                    case (0x05): {
                        final org.jf.dexlib2.iface.debug.EndLocal prologueEnd = (org.jf.dexlib2.iface.debug.EndLocal) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutableEndLocal(
                                prologueEnd.getCodeAddress() + itemOffset,
                                prologueEnd.getRegister(),
                                prologueEnd.getName(),
                                prologueEnd.getType(),
                                prologueEnd.getSignature()));
                        break;
                    }
                    case (0x06): {
                        final org.jf.dexlib2.iface.debug.RestartLocal startLocalExtended = (org.jf.dexlib2.iface.debug.RestartLocal) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutableRestartLocal(
                                startLocalExtended.getCodeAddress() + itemOffset,
                                startLocalExtended.getRegister(),
                                startLocalExtended.getName(),
                                startLocalExtended.getType(),
                                startLocalExtended.getSignature()));
                        break;
                    }
                    // Type 0x08 becomes an epilogue-begin marker and 0x07 below becomes a
                    // prologue-end marker; for both, only the address is carried over.
                    case (0x08): {
                        final org.jf.dexlib2.iface.debug.DebugItem endLocal = (org.jf.dexlib2.iface.debug.DebugItem) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutableEpilogueBegin(
                                endLocal.getCodeAddress() + itemOffset));
                        break;
                    }
                    case (0x07): {
                        final org.jf.dexlib2.iface.debug.DebugItem restartLocal = (org.jf.dexlib2.iface.debug.DebugItem) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutablePrologueEnd(
                                restartLocal.getCodeAddress() + itemOffset));
                        break;
                    }
                    case (0x09): {
                        final org.jf.dexlib2.iface.debug.SetSourceFile setFile = (org.jf.dexlib2.iface.debug.SetSourceFile) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutableSetSourceFile(
                                setFile.getCodeAddress() + itemOffset,
                                setFile.getSourceFile()));
                        break;
                    }
                    case (0x0a): {
                        final org.jf.dexlib2.iface.debug.LineNumber setPrologueEnd = (org.jf.dexlib2.iface.debug.LineNumber) item;
                        newDebugItems.add(new org.jf.dexlib2.immutable.debug.ImmutableLineNumber(
                                setPrologueEnd.getCodeAddress() + itemOffset,
                                setPrologueEnd.getLineNumber()));
                        break;
                    }
                    // Any other type is logged as an error and left out of the result, so the
                    // returned list can be shorter than the input.
                    default: {
                        AppWrapperRunner.getLogger().error(
                                "Invalid debug item type: " + item.getDebugItemType());
                    }
                }
            }
            return newDebugItems;
        }
    }
}
