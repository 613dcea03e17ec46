/*
 * Rewrites a BidMachine expand method so that it first loads the SDK package into v0 and reports
 * the WebView held in its third parameter to BrandSafetyUtils.onBidMachineOnExpandIntention, then
 * continues with the base class's emission.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.Collections;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Hook Bid Machine expand intention
 */
public final class BidMachineExpandHook extends InstrumentorBase {

    public BidMachineExpandHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // Passes true as the third base argument, as the close hook does; the signature is
        // forwarded as given.
        super(instrumentor, signature, true);
    }

    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        // [p0 -> arg0 -> this][p2 -> arg2 -> webView]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // One register is passed: the first parameter register plus 2, which is p2 in the layout
        // note above; the 35c format ignores the slots holding 2 to 5. Example: if p0 is v4, the
        // WebView argument is read from v6.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                1,
                2 + reg.getFirstParamRegister(),
                2,
                3,
                4,
                5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onBidMachineOnExpandIntention", Collections.singletonList("Landroid/webkit/WebView;"), "V")
        ));

        super.emitInvoke(codeRewriter, reg, returnRegNum);
    }
}
