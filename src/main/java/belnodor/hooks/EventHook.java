/*
 * Generic event reporter built after the base class's emission, minus its final instruction. A new
 * block loads the SDK package into v0 and the signature into v5, calls the BrandSafetyUtils method
 * named at construction with v0, p1, p2 and v5, and returns register 2.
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
 * Reports an event to the given BrandSafetyUtils method together with the hooked method's signature.
 */
public final class EventHook extends FeedbackInstrumentorBase {
    /**
     * Name of the BrandSafetyUtils static method to call; its parameter list is fixed as String,
     * JSONObject, Object, String with a void return.
     */
    private final String methodName;

    public EventHook(RewriteContext instrumentor, String signature, String methodName, boolean doesSignatureHavePackageName) {
        super(instrumentor, false);
        // Overwrites the inherited signature field after the base constructor runs; emitInvoke
        // embeds this value as a string constant.
        this.signature = signature;
        this.methodName = methodName;
    }

    @Override
    public final void emitInvoke(CodeRewriter codeRewriter, RegisterLayout reg, int returnRegNum) {
        super.emitInvoke(codeRewriter, reg, returnRegNum);
        // the base's return would end the method before the report
        codeRewriter.removeLastInstruction();

        codeRewriter.startBlock();

        // const-string v0, "appKey"
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));

        // const-string v5, signature
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 5, new ImmutableStringReference(signature)));

        // invoke-static {v0, p1, p2, v5}, BrandSafetyUtils-><methodName>(Ljava/lang/String;Lorg/json/JSONObject;Ljava/lang/Object;Ljava/lang/String;)V
        ImmutableMethodReference method = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                methodName, Arrays.asList("Ljava/lang/String;",
                    "Lorg/json/JSONObject;", "Ljava/lang/Object;", "Ljava/lang/String;"), "V");
        // Count 4 uses v0, p1, p2 and v5; the repeated 5 fills the unused fifth slot. Example:
        // with p0 in v6, p1 and p2 are v7 and v8.
        codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 4, 0, 1 + reg.getFirstParamRegister(), 2 + reg.getFirstParamRegister(), 5, 5, method));

        // Uses the hooked method's declared return type rather than a fixed one, so one class
        // serves event methods of any return type.
        addReturnInstruction(codeRewriter, scratchRegisters, hookInfo.method.getReturnType(), 2);
    }
}
