/*
 * Reports a hooked call to BrandSafetyUtils.onPubmaticNativeCall, together with the WebView that
 * the receiver holds in an instance field. The field is found by scanning the hooked class's
 * instance fields for the first whose type the class hierarchy calls a WebView. The receiver's
 * value of that field and one argument are passed, then the base class emits the rest. If no such
 * field exists, an exception is logged and the base emission runs alone.
 */
package belnodor.hooks;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RegisterLayout;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import java.util.Arrays;
import java.util.Iterator;

import org.jf.dexlib2.Opcode;
import belnodor.descriptor.DescriptorUtils;
import belnodor.R.ClassHierarchy;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

public final class PubmaticNativeCallHook extends FeedbackInstrumentorBase {
    public PubmaticNativeCallHook(RewriteContext instrumentorsGenerator, String eventName, boolean recursive) {
        super(instrumentorsGenerator, false);
        // The label is set directly because this base constructor takes no event name.
        this.label = eventName;
    }

    @Override
    public final void emitInvoke(CodeRewriter codeHookBuilder, RegisterLayout context, int hookOffset) {
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(this.hookInfo.sdkPackage)));
        org.jf.dexlib2.iface.Field webViewField = null;
        // Takes the first matching field in the order getInstanceFields returns, so later WebView
        // fields are never used.
        Iterator it = this.hookInfo.classDef.getInstanceFields().iterator();
        while (it.hasNext()) {
            org.jf.dexlib2.iface.Field field = (org.jf.dexlib2.iface.Field) it.next();
            // Field types are descriptors, so they are stripped before asking the hierarchy
            // whether the class is a WebView.
            if (ClassHierarchy.getInstance().isWebView(DescriptorUtils.stripDescriptor(field.getType()))) {
                webViewField = field;
                break;
            }
        }
        if (webViewField == null) {
            AppWrapperRunner.logException(new Exception("Could not find mandatory field of type WebView in class JavaScriptBridge"));
            // without it only the original call is emitted
            super.emitInvoke(codeHookBuilder, context, hookOffset);
            return;
        }
        // Reads the found field from the object in the first parameter register into v4, using the
        // hooked class as the field's owner.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction22c(Opcode.IGET_OBJECT, 4, context.getFirstParamRegister(), new org.jf.dexlib2.immutable.reference.ImmutableFieldReference(this.hookInfo.classDef.getType(), webViewField.getName(), webViewField.getType())));
        // Count 2 passes v4 as the WebView and first+1 as the String; 3, 4, 5 are ignored. It is
        // emitted before the base emission, so the report runs first.
        codeHookBuilder.add(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 4, context.getFirstParamRegister() + 1, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onPubmaticNativeCall", Arrays.asList(new String[]{"Landroid/webkit/WebView;", "Ljava/lang/String;"}), "V")));
        super.emitInvoke(codeHookBuilder, context, hookOffset);
    }
}
