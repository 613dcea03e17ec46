package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.HookContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentorsGenerator;

import java.util.Collections;

import belnodor.a.Opcode;
import belnodor.w.L;

/**
 * Reports a String argument before the base invoke. The recursive flag is ignored and true is
 * passed.
 */
public final class MobileFuseSetStateHook extends InstrumentorBase {
    public MobileFuseSetStateHook(InstrumentorsGenerator instrumentorsGenerator, String eventName, boolean recursive) {
        super(instrumentorsGenerator, eventName, true);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, HookContext context, int hookOffset) {
        codeHookBuilder.add(L.a(Opcode.CONST_STRING, 0, new belnodor.x.f(this.hookInfo.sdkPackage)));
        // With a count of 1, only base+1 is passed, and it must hold the String.
        codeHookBuilder.add(L.a(Opcode.INVOKE_STATIC, 1, context.baseRegister() + 1, 2, 3, 4, 5, new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onMobileFuseSetState", Collections.singletonList("Ljava/lang/String;"), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
