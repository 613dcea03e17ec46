package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import com.safedk.appwrapper.AppWrapperRunner;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21t;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Builds the instruction list of a generated method body. Labels, log lines and debug info are
 * kept beside the code (and logged) rather than emitted, so they take no registers and no code
 * units.
 */
public class CodeRewriter {
    private static final ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;
    private final ClassDef classDef;
    private final List<Instruction> instructions = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private int blockStart = 0;
    /** index of an if-eqz that still has to learn how far to jump, or -1 */
    private int pendingNullCheck = -1;

    public CodeRewriter(ClassDef classDef) {
        this.classDef = classDef;
    }

    public void add(Instruction insn) {
        instructions.add(insn);
        // A pending null check skips the hook up to and including its call.
        if (pendingNullCheck >= 0 && insn.getOpcode().referenceType == org.jf.dexlib2.ReferenceType.METHOD) {
            int units = 0;
            for (int i = pendingNullCheck; i < instructions.size(); i++) {
                units += instructions.get(i).getCodeUnits();
            }
            ImmutableInstruction21t check = (ImmutableInstruction21t) instructions.get(pendingNullCheck);
            instructions.set(pendingNullCheck, new ImmutableInstruction21t(Opcode.IF_EQZ, check.getRegisterA(), units));
            pendingNullCheck = -1;
        }
    }

    public void addInstruction(Instruction insn) {
        add(insn);
    }

    public void append(Instruction insn) {
        add(insn);
    }

    public void addAll(List<? extends Instruction> insns) {
        for (Instruction insn : insns) {
            add(insn);
        }
    }

    /** Copies instructions with every register moved up by registerOffset. */
    public void addInstructions(Iterable<? extends Instruction> insns, int registerOffset) {
        for (Instruction insn : insns) {
            add(DexWrapperUtils.offsetInstruction(insn, registerOffset));
        }
    }

    public List<Instruction> getInstructions() {
        return new ArrayList<>(instructions);
    }

    public List<Instruction> build() {
        return getInstructions();
    }

    public Instruction getLastInstruction() {
        return instructions.get(instructions.size() - 1);
    }

    public void removeLastInstruction() {
        instructions.remove(instructions.size() - 1);
    }

    /** Marks the start of a block of code that rewind can take back. */
    public void startBlock() {
        blockStart = instructions.size();
    }

    public void rewind() {
        while (instructions.size() > blockStart) {
            removeLastInstruction();
        }
    }

    public void addLog(String tag, String message) {
        labels.add(tag + ": " + message);
        AppWrapperRunner.getLogger().debug(tag + ": " + message);
    }

    public void addDebugInfo(String tag, String message) {
        addLog(tag, message);
    }

    public void addLabel(String tag, String message) {
        addLog(tag, message);
    }

    public void addNamedLabel(String name, String tag, String message) {
        addLog(tag + "[" + name + "]", message);
    }

    /** The prologue, the call being replaced, the parameter moves and the markers of a copied
     * constructor body are recorded; the parameters already sit where the copied body expects them. */
    public void addPrologue() {
        labels.add("prologue");
    }

    public void addTargetCall(String className, String callSite, String callTarget, int registers) {
        labels.add("target " + className + " " + callSite + " " + callTarget + " registers " + registers);
    }

    public void addParameterMoves(java.util.List parameters) {
        labels.add("parameters " + parameters.size());
    }

    public void addMarker(int marker) {
        labels.add("marker " + marker);
    }

    /** Code units placed before the copied body; labels emit none. */
    public int headerSize() {
        return 0;
    }

    public int trailerSize() {
        return 0;
    }

    public void replaceConst(int register, String value) {
        storeString(value, register);
    }

    public void storeString(String value, int register) {
        add(factory.makeInstruction21c(Opcode.CONST_STRING, register, new ImmutableStringReference(value)));
    }

    /** The method's parameters start at the given register; they stay where the caller put them. */
    public void storeParameters(int firstRegister) {
        labels.add("parameters from v" + firstRegister);
    }

    public void addReturn(String type, Object unused) {
        if (type.equals("V")) {
            add(factory.makeInstruction10x(Opcode.RETURN_VOID));
        } else {
            Opcode op = type.startsWith("L") || type.startsWith("[") ? Opcode.RETURN_OBJECT : belnodor.debug.Debugger.isWideType(type) ? Opcode.RETURN_WIDE : Opcode.RETURN;
            add(factory.makeInstruction11x(op, 0));
        }
    }

    /** Puts the generated method's name into the given register before the call it wraps. */
    public void addReturnSetup(String returnType, int register, String name) {
        storeString(name, register);
    }

    /** The first registers.. are locals of the generated body; nothing to emit. */
    public void addRegisterSetup(Object unused, int localRegisters) {
        labels.add("locals: " + localRegisters);
    }

    /** Skips the code up to the next call when the register holds null. */
    public void addNullCheck(int register, String type) {
        pendingNullCheck = instructions.size();
        instructions.add(new ImmutableInstruction21t(Opcode.IF_EQZ, register, 2));
    }

    public int getCodeUnitCount() {
        int units = 0;
        for (Instruction insn : instructions) {
            units += insn.getCodeUnits();
        }
        return units;
    }

    /** Adds nop instructions; returns the code units added. */
    public int addPadding(int units) {
        for (int i = 0; i < units; i++) {
            add(factory.makeInstruction10x(Opcode.NOP));
        }
        return units;
    }

    /** The last invoke of a constructor body: the super or this constructor call. */
    public static Instruction resolveInstruction(String className, String superName, MethodImplementation body) {
        Instruction last = null;
        for (Instruction insn : body.getInstructions()) {
            if (insn.getOpcode() == Opcode.INVOKE_DIRECT || insn.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
                last = insn;
            }
        }
        return last;
    }
}
