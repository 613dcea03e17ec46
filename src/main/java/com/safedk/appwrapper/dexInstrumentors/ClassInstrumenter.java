/*
 * Builds new dex class definitions from the bridge methods that PartialRegistry maps to each input
 * class. instrumentAll collects, for every class, one ImmutableClassDef per member key, named by
 * DescriptorUtils from the class type and that member. Their direct methods come from
 * LazyMethodIterable, which sends each method through rewriteBody on every iteration to add a
 * label, fill empty string constants with the member, swap calls named MethodWriter for a virtual
 * call and shift registers. currentMember, currentOwner and currentDescriptor are mutable state
 * shared with that iterable, and it reads them when it iterates, not when the class is built.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.PartialRegistry;
import belnodor.descriptor.DescriptorUtils;

import com.safedk.appwrapper.AppWrapperRunner;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class ClassInstrumenter {

    /**
     * Raw set of input class definitions, iterated as dexlib2 ClassDef values by instrumentAll.
     */
    private Set classes;
    /**
     * Picks the naming branch in instrumentClass and is set again for each class processed.
     */
    private boolean inSpecialsBridge = false;

    /**
     * Member key in use: instrumentClass sets it for each key, and LazyMethodIterable passes it to
     * rewriteBody as the member.
     */
    String currentMember = null;
    String currentOwner = null;
    String currentDescriptor = null;

    public ClassInstrumenter(Set classes) {
        this.classes = classes;
    }

    // rebuilds the class definition from its parts
    public static org.jf.dexlib2.iface.ClassDef convertClass(org.jf.dexlib2.iface.ClassDef classToConvert) {
        // Type, flags, hierarchy, annotations, instance fields and virtual methods pass through as
        // they are; static fields are wrapped in IterableHolder, and direct methods go through
        // PartialRegistry.filterUnbridged.
        return new org.jf.dexlib2.immutable.ImmutableClassDef(classToConvert.getType(),
                classToConvert.getAccessFlags(),
                classToConvert.getSuperclass(),
                classToConvert.getInterfaces(),
                classToConvert.getSourceFile(),
                classToConvert.getAnnotations(),
                new IterableHolder(classToConvert.getStaticFields()),
                classToConvert.getInstanceFields(),
                PartialRegistry.filterUnbridged(classToConvert.getDirectMethods()),
                classToConvert.getVirtualMethods());
    }

    public final Set instrumentAll() {
        // The outputs of all classes merge into one HashSet, so equal class definitions appear
        // only once.
        Set ret = new HashSet<>();
        for (org.jf.dexlib2.iface.ClassDef c : (Set<org.jf.dexlib2.iface.ClassDef>) classes) {
            ret.addAll(instrumentClass(c));
        }

        return ret;
    }

    private Set instrumentClass(org.jf.dexlib2.iface.ClassDef classToConvert) {
        Set ret = new HashSet<>();
        Map bridgeMethods = PartialRegistry.getInstance().getBridgeMethods(classToConvert);
        // A class with no bridge map adds no classes, and neither does one with an empty map.
        if (bridgeMethods == null) {
            return ret;
        }
        inSpecialsBridge = classToConvert.equals("Lcom/safedk/android/internal/special/SpecialsBridge;");

        for (String member : (Set<String>) bridgeMethods.keySet()) {
            currentMember = member;
            currentOwner = PartialRegistry.getPartialName(classToConvert);
            String newName;
            String packageName;
            // In one branch the class keeps its type and source file name; in the other, the type
            // gets a package segment derived from the member, and the source file name gets the
            // matching prefix.
            if (inSpecialsBridge) {
                newName = classToConvert.getType();
                packageName = "";
            } else {
                newName = DescriptorUtils.insertPackageSegment(classToConvert.getType(), member);
                packageName = DescriptorUtils.toPackageSegment(member);
            }
            // Static fields are left out, and the direct methods are the member's method set,
            // rewritten only when the class's direct methods are iterated.
            org.jf.dexlib2.iface.ClassDef ccd = new org.jf.dexlib2.immutable.ImmutableClassDef(newName,
                    classToConvert.getAccessFlags(),
                    classToConvert.getSuperclass(),
                    classToConvert.getInterfaces(),
                    packageName + classToConvert.getSourceFile(),
                    classToConvert.getAnnotations(),
                    null,
                    classToConvert.getInstanceFields(),
                    new LazyMethodIterable(this, newName, (Set) bridgeMethods.get(member)),
                    classToConvert.getVirtualMethods());
            ret.add(ccd);
        }

        return ret;
    }

    /**
     * Copies a method body into a fresh CodeRewriter behind one label and adjusts some
     * instructions on the way; keepThis adds one register and shifts every copied instruction's
     * registers by one.
     */
    public static org.jf.dexlib2.iface.MethodImplementation rewriteBody(org.jf.dexlib2.iface.MethodImplementation methodBody, org.jf.dexlib2.iface.Method methodDef, boolean keepThis, String member, String owner, String descriptor) {
        CodeRewriter rewriter = new CodeRewriter(null);
        ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

        if (member.isEmpty()) {
            // no member: this is a bridge in one of the specials
            rewriter.addLabel("SafeDK-Special", "Special-" + owner + "> " + descriptor);
        } else {
            // The label text joins owner and descriptor, so owner X and descriptor d give
            // "Partial-X> d".
            rewriter.addNamedLabel(member, owner, "Partial-" + owner + "> " + descriptor);
        }

        // Space the rewriter adds before and after the body; try blocks and debug items are
        // shifted by this sum so they stay lined up with the copied code.
        int offset = rewriter.headerSize() + rewriter.trailerSize();

        for (org.jf.dexlib2.iface.instruction.Instruction inst : (Iterable<org.jf.dexlib2.iface.instruction.Instruction>) methodBody.getInstructions()) {
            if (inst.getOpcode() == org.jf.dexlib2.Opcode.CONST_STRING) {
                org.jf.dexlib2.iface.instruction.formats.Instruction21c s = (org.jf.dexlib2.iface.instruction.formats.Instruction21c) inst;
                org.jf.dexlib2.iface.reference.StringReference sref = (org.jf.dexlib2.iface.reference.StringReference) s.getReference();
                // Only empty constants are replaced; a non-empty one falls through and is copied
                // like any other instruction.
                if (sref.getString().isEmpty()) {
                    // replace an empty const string with the member name
                    rewriter.replaceConst(s.getRegisterA(), member);
                    continue;
                }
            } else if (inst.getOpcode() == org.jf.dexlib2.Opcode.INVOKE_STATIC) {
                org.jf.dexlib2.iface.instruction.formats.Instruction35c iivk = (org.jf.dexlib2.iface.instruction.formats.Instruction35c) inst;
                org.jf.dexlib2.iface.reference.MethodReference ref = (org.jf.dexlib2.iface.reference.MethodReference) iivk.getReference();
                // The match is on the method name alone, whatever class declares it.
                if (ref.getName().equals("MethodWriter")) {
                    belnodor.R.MethodWriter methodWriter = PartialRegistry.buildMethodWriter(methodDef);
                    // When the registry gives no writer, the call is dropped from the body and
                    // only logged.
                    if (methodWriter != null) {
                        int paramRegisters = DexWrapperUtils.countParamRegisters(methodDef);
                        // With 5 registers and 2 counted parameter registers, the call uses
                        // register 3.
                        int thisRegister = methodBody.getRegisterCount() - paramRegisters;
                        // A register count of 1 means only thisRegister is passed, and 2 to 5 fill
                        // unused slots; like every copied instruction, it is shifted by one
                        // register when keepThis is set.
                        rewriter.append(DexWrapperUtils.offsetInstruction(factory.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_VIRTUAL, 1, thisRegister, 2, 3, 4, 5,
                                new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(DescriptorUtils.javaTypeToDescriptor(methodWriter.className), methodWriter.methodName, null, DescriptorUtils.javaTypeToDescriptor(methodWriter.returnType))),
                                keepThis ? 1 : 0));
                    } else {
                        AppWrapperRunner.getLogger().debug("cannot replace MethodWriter call");
                    }
                } else {
                    rewriter.append(DexWrapperUtils.offsetInstruction(inst, keepThis ? 1 : 0));
                }
                // Skips the shared append below so that an invoke is never added twice.
                continue;
            }
            rewriter.append(DexWrapperUtils.offsetInstruction(inst, keepThis ? 1 : 0));
        }

        // One extra register when keepThis is set, matching the shift applied to each copied
        // instruction.
        return new org.jf.dexlib2.immutable.ImmutableMethodImplementation(methodBody.getRegisterCount() + (keepThis ? 1 : 0),
                rewriter.build(),
                DexWrapperUtils.offsetTryBlocks(methodBody.getTryBlocks(), offset),
                DexWrapperUtils.offsetDebugItems(methodBody.getDebugItems(), offset));
    }
}
