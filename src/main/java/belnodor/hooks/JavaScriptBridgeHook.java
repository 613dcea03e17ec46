/*
 * Injects a call to a configurable static BrandSafetyUtils method. The call receives the SDK
 * package, two values taken from the hooked method's parameters, the WebView stored in a field of
 * the hooked class, and a fixed description. The WebView field is the first field whose type
 * ClassHierarchy recognises as a WebView. The base emitInvoke runs once before the writer is
 * rewound and again after the injected call, or right away when no such field exists.
 */
package belnodor.hooks;

import java.util.Arrays;
import java.util.Iterator;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;

import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import belnodor.R.ClassHierarchy;
import belnodor.descriptor.DescriptorUtils;

public final class JavaScriptBridgeHook extends FeedbackInstrumentorBase {
   /**
    * Name of the BrandSafetyUtils method called; it must take (String, String, String, WebView,
    * String) and return void.
    */
   private final String callbackMethod;
   /**
    * Passed as the last String argument of the call.
    */
   private final String description;

   public JavaScriptBridgeHook(RewriteContext target, String description, String callbackMethod, boolean enabled) {
      super(target, false);
      this.description = description;
      this.callbackMethod = callbackMethod;
   }

   @Override
   public final void emitInvoke(CodeRewriter writer, RegisterLayout registers, int firstRegister) {
      super.emitInvoke(writer, registers, firstRegister);
      writer.rewind();
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(hookInfo.sdkPackage)));
      // look for the bridge's WebView field
      Iterator iterator = hookInfo.classDef.getFields().iterator();

      Field field;
      String fieldType;
      // Stops at the first matching field; if the fields run out, field becomes null.
      do {
         if(!iterator.hasNext()) {
            field = null;
            break;
         }

         field = (Field)iterator.next();
         fieldType = DescriptorUtils.stripDescriptor(field.getType());
      } while(!ClassHierarchy.getInstance().isWebView(fieldType));

      // A missing field is only logged here, not thrown; then only the original call is emitted.
      if(field == null) {
         AppWrapperRunner.logException(new Exception("Could not find mandatory field of type WebView in class JavaScriptBridge"));
         super.emitInvoke(writer, registers, firstRegister);
         return;
      }

      // Reads the WebView field from the object in the first parameter register into v4.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction22c(Opcode.IGET_OBJECT, 4, registers.getFirstParamRegister(), new ImmutableFieldReference(hookInfo.classDef.getType(), field.getName(), field.getType())));
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 5, new ImmutableStringReference(this.description)));
      ImmutableMethodReference callback = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", this.callbackMethod, Arrays.asList("Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"), "V");
      // The five arguments, in order, are v0 as the package, the two registers right after the
      // first parameter register as Strings, v4 as the WebView and v5 as the description.
      writer.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 5, 0, registers.getFirstParamRegister() + 1, registers.getFirstParamRegister() + 2, 4, 5, callback));
      super.emitInvoke(writer, registers, firstRegister);
   }
}
