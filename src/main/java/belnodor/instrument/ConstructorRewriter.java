/*
 * Turns a constructor call on an SDK class into a call to a generated static factory that
 * allocates the object, runs the same constructor and returns it. buildMethod emits the factory
 * body. rewriteInstruction then edits the caller: it deletes the matching new-instance and any
 * moves that only copied the uninitialized object, and replaces the invoke-direct with a static
 * call. The result goes back into the receiver register and is copied into every register that
 * held a deleted copy. The target reference is captured once in the constructor and used by both
 * steps.
 */
package belnodor.instrument;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction32x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import belnodor.descriptor.DescriptorUtils;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import belnodor.registry.IndexedInstruction;
import belnodor.R.SdkRegistry;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public class ConstructorRewriter extends MethodRewriter {

    /**
     * Constructor being wrapped, taken from the invoke's reference; the factory body, its name and
     * the registry entry all read it.
     */
    protected MethodReference target = null;

    protected ConstructorRewriter(RewriteContext context, Instruction insn) {
        super(context);
        target = (MethodReference)((ReferenceInstruction) insn).getReference();
        markTarget(target);
    }

    /**
     * Finds the SDK that owns the target's class, using its descriptor with the type markers
     * stripped; an empty id means no SDK matched, and nothing is changed.
     */
    protected void markTarget(MethodReference target) {
        String sdkId = SdkRegistry.getInstance().resolveSdkForClass(DescriptorUtils.stripDescriptor(target.getDefiningClass()));
        if (!sdkId.isEmpty()) {
            SdkRegistry.getInstance().setOfflineMode(sdkId, true);
        }
    }

    @Override
    public ImmutableMethod buildMethod(Instruction insn, String mangledType, String mangledName) {
        CodeRewriter rw = new CodeRewriter(context.classDef);
        String qualifiedTarget = DescriptorUtils.qualifiedMethodRefOfReference(target);
        // The name combines the defining class, the fixed word "init" and the full constructor
        // signature, so each overload gets its own wrapper.
        String safedkMethod = buildSafedkName(null, target.getDefiningClass(), "init", qualifiedTarget);
        int registers;

        rw.addLog(mangledType, "Call> " + DescriptorUtils.qualifiedMethodRefOfReference(target));

        int thisArgSize = 1;
        rw.addRegisterSetup(null, thisArgSize);

        // The new object lives in v2. The frame is sized below so that the incoming arguments,
        // which Dalvik places in the last registers, start at v3 right after it.
        rw.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.NEW_INSTANCE, 2, new ImmutableTypeReference(target.getDefiningClass())));

        registers = 0;
        // Argument registers of the constructor, not counting the receiver.
        registers += DescriptorUtils.parameterSlotCount(target);

        if (insn.getOpcode() == Opcode.INVOKE_DIRECT) {
            // Passes v2 as the receiver and v3 onward as the arguments. With two argument slots
            // the frame has 5 registers and the call is invoke-direct {v2, v3, v4}. Slots beyond
            // the count are ignored.
            rw.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_DIRECT, registers + 1, 2,3,4,5,6,((ReferenceInstruction) insn).getReference()));
        } else if (insn.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            // The original range count already includes the receiver, so the run starting at v2
            // covers the new object and all arguments.
            Instruction3rc ivk = (Instruction3rc) insn;

            rw.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 2,
                    ivk.getRegisterCount(),
                    ((ReferenceInstruction)insn).getReference()));
        } else {
            // Neither invoke form matched, so the factory gets no constructor call and only
            // returns v2.
            AppWrapperRunner.logException(new Exception ("Unexpected opcode for constructor"));
        }

        rw.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 2));

        // registers + 3 leaves v0 and v1 below the object register in v2, with the arguments
        // filling the rest.
        ImmutableMethodImplementation code = new ImmutableMethodImplementation(registers + 3, rw.getInstructions(), null, null);

        List<ImmutableMethodParameter> parameters = new ArrayList<>();

        int index = 0;
        for (CharSequence p : target.getParameterTypes()) {
            // Parameters are named p0, p1, ... in declaration order. The receiver is not one of
            // them because the factory creates it.
            ImmutableMethodParameter par = new ImmutableMethodParameter(p.toString(), null, "p" + index);
            parameters.add(par);
            index++;
        }

        // The factory returns the constructed class. If newMethod hosts it elsewhere and returns
        // null, rewriteInstruction falls back to fallbackMethod.
        return newMethod(safedkMethod, target.getDefiningClass(), target.getDefiningClass(), parameters, code);
    }

    @Override
    public int rewriteInstruction(MutableMethodImplementation instructions, int index, Instruction insn, ImmutableMethod method,
                                  Stack<IndexedInstruction> moves) {
        // Register holding the receiver of the constructor call; after the rewrite, the static
        // call's result is written here.
        int thisIndex = 0;

        if (method == null) {
            method = fallbackMethod;
        }

        String idToMatch;

        if(insn.getOpcode() == Opcode.INVOKE_DIRECT) {
            Instruction35c call = (Instruction35c) insn;
            // A new-instance must name this same type to be paired with the call.
            idToMatch = ((MethodReference)call.getReference()).getDefiningClass();
            thisIndex = call.getRegisterC();
        } else if (insn.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            Instruction3rc call = (Instruction3rc) insn;
            idToMatch = ((MethodReference)call.getReference()).getDefiningClass();
            thisIndex = call.getStartRegister();
        } else {
            AppWrapperRunner.logException(new Exception ("Unexpected opcode for constructor"));
            // With no type to match, the search below pops the whole stack without finding a
            // new-instance.
            idToMatch = null;
        }

        List<IndexedInstruction> consumedMoves = new ArrayList<>();
        IndexedInstruction tmpMove;

        Instruction21c newInstanceCall = null;
        // Pops recent instructions, newest first, until the new-instance of the same type appears.
        // Move-object instructions met on the way are kept, and anything else popped is dropped.
        // Deleting the new-instance moves the current call back one slot, hence the index
        // decrement.
        while (newInstanceCall == null && !moves.isEmpty()) {
            tmpMove = moves.pop();
            if (tmpMove.getInstruction().getOpcode() == Opcode.NEW_INSTANCE) {
                Instruction21c newInst = (Instruction21c) tmpMove.getInstruction();

                if (((TypeReference)newInst.getReference()).getType().
                        equals(idToMatch)) {
                    instructions.removeInstruction(tmpMove.getIndex());
                    index--;
                    newInstanceCall = newInst;
                }
            } else if (tmpMove.getInstruction().getOpcode() == Opcode.MOVE_OBJECT ||
                    tmpMove.getInstruction().getOpcode() == Opcode.MOVE_OBJECT_FROM16
                    ) {
                // Inserting at the front turns the newest-first pop order back into program order.
                consumedMoves.add(0, tmpMove);
            }
        }

        Set<Integer> registersToUpdate = new HashSet<>();

        if (newInstanceCall == null) {
            AppWrapperRunner.getLogger().debug("new-instance instruction not found for ctor invocation in " +
                    context.method.getDefiningClass() + " " + context.method.getName() + " !");
        } else {
            // Registers that hold the uninitialized object; each needs the finished object copied
            // into it after the call.
            registersToUpdate.add(newInstanceCall.getRegisterA());
            // The deleted new-instance came before all these moves, so each recorded index is
            // already one too high, and every further deletion adds one more.
            int offset = 1;
            for (IndexedInstruction moveCall : consumedMoves) {
                // In dex, a move's first register is its destination and its second is its source,
                // whatever the local names say.
                TwoRegisterInstruction mv = (TwoRegisterInstruction) moveCall.getInstruction();
                int src = mv.getRegisterA();
                int dst = mv.getRegisterB();

                // The move copied a tracked register, so it is deleted and its destination is
                // tracked too. Example: new-instance v0; move-object v1, v0; invoke-direct {v0,
                // v2} tracks {v0, v1}.
                if (registersToUpdate.contains(dst)) {
                    instructions.removeInstruction(moveCall.getIndex() - offset);
                    index--;
                    registersToUpdate.add(src);
                    offset++;
                } else if (registersToUpdate.contains(src)) {
                    registersToUpdate.remove(src);
                }
            }
        }

        // The receiver is filled directly by move-result-object and needs no extra copy; in the
        // example the set becomes {v1}.
        registersToUpdate.remove(thisIndex);

        // replacing the constructor call with the wrapper call
        if(insn.getOpcode() == Opcode.INVOKE_DIRECT) {
            // When a receiver argument is kept, the first argument register comes from the
            // caller's register layout. The register count stays the same. The layout is given the
            // caller's register count minus its parameters, minus one more for a non-static
            // caller.
            if (hasThisArg()) {
                RegisterLayout rewriter = new RegisterLayout(this, context.method,
                        context.method.getImplementation().getRegisterCount() -
                        context.method.getParameters().size() - (1 ^
                        (DescriptorUtils.isStaticMethod(context.method) ? 1 : 0))
                );
                Instruction35c call = (Instruction35c) insn;

                instructions.replaceInstruction(index,
                        new BuilderInstruction35c(Opcode.INVOKE_STATIC,
                                call.getRegisterCount(),
                                rewriter.getFirstParamRegister(),
                                call.getRegisterD(), call.getRegisterE(), call.getRegisterF(), call.getRegisterG(),
                                new ImmutableMethodReference(
                                        method.getDefiningClass(), method
                                        .getName(), method.getParameterTypes(),
                                        method.getReturnType()
                                )
                        ));
            } else {
                // The receiver is dropped and only D to G are passed, so invoke-direct {v0, v2}
                // becomes invoke-static {v2}; the trailing 0 falls outside the reduced count.
                Instruction35c call = (Instruction35c) insn;

                instructions.replaceInstruction(index,
                        new BuilderInstruction35c(Opcode.INVOKE_STATIC,
                                call.getRegisterCount() - 1,
                                call.getRegisterD(), call.getRegisterE(), call.getRegisterF(), call.getRegisterG(), 0,
                                new ImmutableMethodReference(
                                        method.getDefiningClass(), method
                                        .getName(), method.getParameterTypes(),
                                        method.getReturnType()
                                )
                        ));
            }
            index++; // for new instruction inserted above

            // The factory's result goes back into the receiver register, so later code using v0
            // still sees the object.
            instructions.addInstruction(index, new BuilderInstruction11x(Opcode.MOVE_RESULT_OBJECT, ((Instruction35c) insn).getRegisterC()));
        } else if (insn.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            Instruction3rc call = (Instruction3rc) insn;

            // Drops the receiver by starting one register later with one fewer register, then
            // stores the result in the original start register.
            int promise = index + 1;
            instructions.replaceInstruction(index,
                    new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE,
                            call.getStartRegister() + 1,
                            call.getRegisterCount() - 1,
                            new ImmutableMethodReference(
                                    method.getDefiningClass(), method
                                    .getName(), method.getParameterTypes(),
                                    method.getReturnType()
                            )
                    )
            );
            index = promise;
            instructions.addInstruction(index, new BuilderInstruction11x(Opcode.MOVE_RESULT_OBJECT, call.getStartRegister()));
        }

        // Each remaining tracked register gets a move-object/16 from the receiver after the
        // move-result; the example gains move-object/16 v1, v0. The returned index is the last
        // inserted instruction.
        Iterator<Integer> regIt = registersToUpdate.iterator();
        while (regIt.hasNext()) {
            int reg = regIt.next();
            index++;
            instructions.addInstruction(index, new BuilderInstruction32x(Opcode.MOVE_OBJECT_16, reg, thisIndex));
        }

        return index;
    }

    @Override
    protected void isObjectType(String mangledName) {
        // Records this constructor call, with the calling class, method, mangled name and target,
        // in the shared package registry.
        PackageRegistry pr = PackageRegistry.getInstance();
        pr.addConstructorCall(context.classDef.getType(), context.method, mangledName, target, null);
    }

    /**
     * When true, the invoke-direct path keeps the receiver slot and takes its first register from
     * the caller's layout; here it is always false.
     */
    protected boolean hasThisArg() {
        return false;
    }
}
