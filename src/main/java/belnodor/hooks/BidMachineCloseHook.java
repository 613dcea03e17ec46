/*
 * Rewrites a BidMachine close method so that, before the base class emits its own instructions,
 * the hooked code loads the SDK package into v0 and makes a static call to
 * BrandSafetyUtils.onBidMachineOnClose.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Hook Bid Machine close
 */
public final class BidMachineCloseHook extends InstrumentorBase {

    public BidMachineCloseHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // The third base argument is true here, while the WebView page and error hooks pass false;
        // the signature is forwarded unchanged.
        super(instrumentor, signature, true);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // A register count of 0 means the call takes no arguments, so the values 1 to 5 only fill
        // the unused 35c slots; this matches a reference with no parameter list and a void return.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                0,
                1,
                2,
                3,
                4,
                5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onBidMachineOnClose", null, "V")
        ));

        super.emitInvoke(codeRewriter, reg, returnRegNum);
    }
}
