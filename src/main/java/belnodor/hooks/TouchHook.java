/*
 * Reports a touch event: before the base class's emission, a static call to the DetectTouchUtils
 * method named at construction receives v0 and the MotionEvent in p1.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import java.util.Arrays;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class TouchHook extends InstrumentorBase {
	/**
	 * Name of the DetectTouchUtils static method; its parameters are fixed as String and
	 * MotionEvent with a void return.
	 */
	private String methodName;

    public TouchHook(RewriteContext instrumentor, String signature, boolean doesSignatureHavePackageName, String methodName) {
        super(instrumentor, signature, false);
        this.methodName = methodName;
    }

    /**
     * Count 2 passes v0 and p1, and 3 to 5 are unused slots. Example: with p0 in v5, the event
     * comes from v6.
     */
    @Override
    protected final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int numOfRegs) {
        // [p0 = this][p1 = event]

        // invoke-static {v0, p1}, DetectTouchUtils-><methodName>(Ljava/lang/String;Landroid/view/MotionEvent;)V
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 1 + reg.getFirstParamRegister(), 3, 4, 5,
                new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
                        methodName,
                        Arrays.asList("Ljava/lang/String;", "Landroid/view/MotionEvent;"), "V")));

        // The touch report is emitted before the base class's code.
        super.emitInvoke(codeRewriter, reg, numOfRegs);
    }
}
