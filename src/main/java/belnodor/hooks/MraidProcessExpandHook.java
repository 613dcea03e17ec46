package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.HookContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentorsGenerator;

import java.util.Arrays;

import belnodor.a.Opcode;
import belnodor.w.L;

/**
 * Reports the SDK package and a String argument before the base invoke. The recursive flag is
 * ignored.
 */
public final class MraidProcessExpandHook extends InstrumentorBase {
    public MraidProcessExpandHook(InstrumentorsGenerator instrumentorsGenerator, String eventName, boolean recursive) {
        super(instrumentorsGenerator, eventName, false);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, HookContext context, int hookOffset) {
        codeHookBuilder.add(L.a(Opcode.CONST_STRING, 0, new belnodor.x.f(this.hookInfo.sdkPackage)));
        // With a count of 2, only v0 and base+1 are passed, matching the two-String signature.
        codeHookBuilder.add(L.a(Opcode.INVOKE_STATIC, 2, 0, context.baseRegister() + 1, 3, 4, 5, new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onMraidProcessExpand", Arrays.asList(new String[]{"Ljava/lang/String;", "Ljava/lang/String;"}), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
