/*
 * Reports a loaded resource: before the base class's emission, the SDK package in v0, the WebView
 * and the url are passed to CreativeInfoManager.onResourceLoaded.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.Arrays;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

/**
 * Reports loaded WebView resources to CreativeInfoManager.
 */
public final class ResourceLoadedHook extends InstrumentorBase {


    public ResourceLoadedHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // Passes false as the third base argument; doesSignatureHavePackageName is not forwarded.
        super(instrumentor, signature, false);
    }

    /**
     * Three registers are used: v0, p1 and p2, the last two at offsets 1 and 2 from the first
     * parameter register; 4 and 5 are unused slots. Example: with p0 in v7, the WebView is v8 and
     * the url v9.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // [p0 = arg0 -> WebViewClient instance][p1 = arg1 -> webView][p2 = arg2 -> url]

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // invoke-static {v0, p1, p2}, CreativeInfoManager->onResourceLoaded(Ljava/lang/String;Landroid/webkit/WebView;Ljava/lang/String;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC,
                3,
                0,
                1 + reg.getFirstParamRegister(),
                2 + reg.getFirstParamRegister(),
                4,
                5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onResourceLoaded", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")
        ));

        // The report comes first, then the base class's instructions.
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
