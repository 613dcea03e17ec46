package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.iface.Method;

/**
 * Where a hooked method's registers lie in the generated body: the locals come first, then the
 * receiver and the parameters from the first parameter register on.
 */
public class RegisterLayout {
    private final Method method;
    private final int firstParamRegister;

    public RegisterLayout(DexWrapperUtils owner, Method method, int firstParamRegister) {
        this.method = method;
        this.firstParamRegister = firstParamRegister;
    }

    /** The register of the receiver (or of the first parameter of a static method). */
    public int getFirstParamRegister() {
        return firstParamRegister;
    }

    /** Locals plus the registers of the receiver and the parameters. */
    public int getRegisterCount() {
        return firstParamRegister + DexWrapperUtils.countParamRegisters(method);
    }
}
