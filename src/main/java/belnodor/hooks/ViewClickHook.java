/*
 * Reports a view click: before the base class's emission, the SDK package is loaded into v0 and
 * passed with the clicked View to CreativeInfoManager.onViewClicked.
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

public final class ViewClickHook extends InstrumentorBase {


    public ViewClickHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName) {
        // Third base argument is false; doesSignatureHavePackageName is not forwarded.
        super(instrumentor, signature, false);
    }

    /**
     * Count 2 passes v0 and p1, and 3 to 5 are unused slots. Example: with p0 in v4, the View is
     * read from v5.
     */
    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // [p0 = this][p1 = view]
        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
        // invoke-static {v0, p1}, CreativeInfoManager->onViewClicked(Ljava/lang/String;Landroid/view/View;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 1 + reg.getFirstParamRegister(), 3, 4, 5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
                        "onViewClicked",
                        Arrays.asList("Ljava/lang/String;", "Landroid/view/View;"), "V")));
        // The click report runs before the base class's code.
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
