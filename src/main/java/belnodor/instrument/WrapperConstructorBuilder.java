package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethod;

import belnodor.R.BridgeRule;
import belnodor.R.PartialRegistry;
import belnodor.descriptor.DescriptorUtils;

/**
 * Replaces a constructor call with a call to the runtime's bridge method for that constructor,
 * which builds and returns the object (on the SDK's copy of the bridge class).
 */
public final class WrapperConstructorBuilder extends ConstructorRewriter {
    private final BridgeRule wrapper;

    public WrapperConstructorBuilder(RewriteContext context, Instruction insn, BridgeRule wrapper) {
        super(context, insn);
        this.wrapper = wrapper;
        ClassDef bridgeClass = PartialRegistry.getInstance().resolveTarget(context, this.target, wrapper);
        Method bridge = wrapper.getMethod();
        String owner = PartialRegistry.isPartialClass(bridgeClass) && !context.sdkPackage.isEmpty()
                ? DescriptorUtils.insertPackageSegment(bridge.getDefiningClass(), context.sdkPackage) : bridge.getDefiningClass();
        this.fallbackMethod = new ImmutableMethod(owner, bridge.getName(), bridge.getParameters(), bridge.getReturnType(),
                bridge.getAccessFlags(), bridge.getAnnotations(), bridge.getHiddenApiRestrictions(), bridge.getImplementation());
    }

    /** The bridge method exists in the runtime; nothing is generated. */
    @Override
    public ImmutableMethod buildMethod(Instruction insn, String mangledType, String mangledName) {
        return null;
    }

    @Override
    protected boolean hasThisArg() {
        return wrapper.isAddThisInstance();
    }
}
