/*
 * Writes debug lines through the runner's logger. One overload logs only a method's signature. The
 * other logs a title and the signature, followed by one indented opcode name for each instruction
 * in the given body.
 */
package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;

import com.safedk.appwrapper.AppWrapperRunner;

import belnodor.descriptor.DescriptorUtils;

/**
 * Debug dumps of the methods being rewritten.
 */
public final class MethodLogger {
    private MethodLogger() {
    }

    public static void log(Method method) {
        AppWrapperRunner.getLogger().debug("method " + DescriptorUtils.methodSignatureString(method));
    }

    /**
     * A null body logs nothing at all, not even the signature.
     */
    public static void log(String title, Method method, MethodImplementation body) {
        if (body == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(title).append(' ').append(DescriptorUtils.methodSignatureString(method));
        for (Instruction insn : body.getInstructions()) {
            sb.append("\n    ").append(insn.getOpcode().name);
        }
        AppWrapperRunner.getLogger().debug(sb.toString());
    }
}
