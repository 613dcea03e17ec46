/*
 * For each argument of the invoked method whose type descriptor equals the configured type, emits
 * a null check and a subclass hook on that argument's register. These run ahead of the call that
 * AbstractInvokeRewriter builds.
 */
package belnodor.instrument;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import belnodor.debug.Debugger;

public abstract class TypedArgumentRewriter extends AbstractInvokeRewriter {
    /**
     * Type descriptor compared against each parameter type of the target.
     */
    private String paramTypeName;

    /**
     * Emits the hook for one matching argument register; it runs after the null check for that
     * register.
     */
    protected abstract void emitTypedHook(CodeRewriter codeRewriter, int register);

    protected TypedArgumentRewriter(RewriteContext wrapperGenerator, org.jf.dexlib2.iface.instruction.Instruction instruction, String paramTypeName) {
        super(wrapperGenerator, instruction);
        this.paramTypeName = paramTypeName;
    }

    @Override
    protected final void emitArgumentHooks(CodeRewriter codeHookBuilder, int paramCount, boolean hasThis) {
        int paramIndex;
        Set<Integer> indicesSet = new HashSet();
        // The first argument register is paramCount, plus one for a receiver. Example: paramCount
        // 1, an instance invoke with (String, J, String) and String configured gives registers 2
        // and 5, since the long takes 3 and 4.
        int register = paramCount + (hasThis ? 1 : 0);
        Iterator it = this.target.getParameterTypes().iterator();
        while (it.hasNext()) {
            CharSequence paramTypeId = (CharSequence) it.next();
            if (paramTypeId.equals(this.paramTypeName)) {
                indicesSet.add(Integer.valueOf(register));
            }
            register += Debugger.isWideType(paramTypeId.toString()) ? 2 : 1;
        }
        // HashSet iteration order is unspecified, so when several arguments match, the hooks are
        // not emitted in parameter order.
        it = indicesSet.iterator();
        while (it.hasNext()) {
            paramIndex = ((Integer) it.next()).intValue();
            // addNullCheck is given the target's return type along with the register.
            codeHookBuilder.addNullCheck(paramIndex, this.target.getReturnType());
            emitTypedHook(codeHookBuilder, paramIndex);
        }
    }

    @Override
    protected final void isObjectType(String type) {
        PackageRegistry.getInstance().addUsage(this.context.classDef.getType(), this.context.method, type, this.target, null);
    }
}
