/*
 * Mirrors the SDK dependency scan from the other side: only classes that belong to no SDK are
 * read. Each invoke in their method bodies whose target class maps to an SDK becomes a ClassRef in
 * that SDK's used classes. The ref carries no dex method, so it is identified by owner class and
 * descriptor alone.
 */
package belnodor.descriptor;

import java.io.File;
import java.io.IOException;

import com.safedk.appwrapper.AppWrapperRunner;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.reference.MethodReference;

import belnodor.R.ClassRef;
import belnodor.R.SdkBuildResult;
import belnodor.R.SdkRegistry;
import belnodor.manifest.UsageAnalyzer;

/**
 * Records which SDK classes the app's own code calls (the SDK's used classes).
 */
public class UsageAnalyzerImpl implements UsageAnalyzer {

    public void analyzeUsage(SdkBuildResult buildResult) {
        SdkRegistry registry = SdkRegistry.getInstance();
        try {
            for (File file : buildResult) {
                for (ClassDef classDef : DexFileFactory.loadDexFile(file, null).getClasses()) {
                    // A non-empty package marks an SDK class. Those classes are skipped, so calls
                    // among SDKs are not counted as app usage.
                    if (!registry.lookupSdkPackage(DescriptorUtils.stripDescriptor(classDef.getType()), false).isEmpty()) {
                        continue;
                    }
                    for (Method method : classDef.getMethods()) {
                        if (method.getImplementation() == null) {
                            continue;
                        }
                        for (Instruction insn : method.getImplementation().getInstructions()) {
                            MethodReference ref = DescriptorUtils.isInvokeInstruction(insn) ? DescriptorUtils.asMethodRef(insn) : null;
                            String owner = ref == null ? "" : DescriptorUtils.stripDescriptor(ref.getDefiningClass());
                            String sdk = ref == null ? "" : registry.lookupSdkPackage(owner, false);
                            if (!sdk.isEmpty()) {
                                // Deduplication relies on ClassRef equality over owner class and
                                // descriptor, so calls to the same method from several app classes
                                // yield one entry.
                                ClassRef used = new ClassRef(owner, ref.getName(), DescriptorUtils.descriptorOfReference(ref), false, sdk, null);
                                if (!registry.getSdkInfo(sdk).getUsedClasses().contains(used)) {
                                    registry.getSdkInfo(sdk).getUsedClasses().add(used);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The try wraps the whole loop, so an unreadable dex stops the scan for the rest of
            // the pass.
            AppWrapperRunner.logException(e);
        }
    }
}
