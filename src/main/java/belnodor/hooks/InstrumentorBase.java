/*
 * Shared base for the completion hooks. Each constructor passes the rewrite context up and stores
 * `adapter` as the label.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

public class InstrumentorBase extends MethodInstrumentation {

    public InstrumentorBase(RewriteContext contextInfo, String adapter) {
        super(contextInfo);
        label = adapter;
    }

    /**
     * `isPublic` is accepted but not used here.
     */
    public InstrumentorBase(RewriteContext contextInfo, String adapter, boolean isPublic) {
        super(contextInfo);
        label = adapter;
    }

    public InstrumentorBase(RewriteContext contextInfo, String adapter, boolean isPublic, boolean isValue) {
        // The flag passed up is always false, whatever `isPublic` was; only `isValue` is
        // forwarded.
        super(contextInfo, false, isValue);
        label = adapter;
    }
}
