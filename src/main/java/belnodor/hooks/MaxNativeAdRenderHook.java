/*
 * Inserts a static call to CreativeInfoManager.onMaxNativeAdLoaded(MaxNativeAdView, MaxAd) ahead
 * of the code FeedbackInstrumentorBase.emitInvoke emits, forwarding two of the hooked method's
 * parameters.
 */
package belnodor.hooks;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

public final class MaxNativeAdRenderHook extends FeedbackInstrumentorBase {
   public MaxNativeAdRenderHook(RewriteContext target) {
      // Hands the base the fixed text MaxNativeAdLoader render.
      super(target, false, "MaxNativeAdLoader render");
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
      // Count 2 passes the two registers after the first parameter register as the view and the
      // ad; operands 3, 4 and 5 are unused.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, registers.getFirstParamRegister() + 1, registers.getFirstParamRegister() + 2, 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onMaxNativeAdLoaded", Arrays.asList("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;", "Lcom/applovin/mediation/MaxAd;"), "V")));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
