package belnodor.registry;

import org.jf.dexlib2.iface.instruction.Instruction;

/**
 * An instruction with its index in the method being rewritten.
 */
public class IndexedInstruction {
    private final int index;
    private final Instruction instruction;

    public IndexedInstruction(int index, Instruction instruction) {
        this.index = index;
        this.instruction = instruction;
    }

    public int getIndex() { return index; }
    public Instruction getInstruction() { return instruction; }
}
