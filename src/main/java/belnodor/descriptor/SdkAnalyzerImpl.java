/*
 * Reads each dex of the pass and, for every class that belongs to a known SDK, scans its method
 * bodies for invoke instructions. When a call targets a class of a different SDK, the caller's SDK
 * package is added to the dependents of the called SDK. Both sides are resolved through
 * SdkRegistry.lookupSdkPackage, using the descriptor stripped to a class name.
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

import belnodor.R.SdkBuildResult;
import belnodor.R.SdkRegistry;
import belnodor.manifest.Analyzer;

/**
 * Records, for each SDK, the other SDKs whose code calls into it (its dependents).
 */
public class SdkAnalyzerImpl implements Analyzer {

    public void analyze(SdkBuildResult buildResult) {
        SdkRegistry registry = SdkRegistry.getInstance();
        try {
            for (File file : buildResult) {
                for (ClassDef classDef : DexFileFactory.loadDexFile(file, null).getClasses()) {
                    String callerSdk = registry.lookupSdkPackage(DescriptorUtils.stripDescriptor(classDef.getType()), false);
                    // An empty package means the class belongs to no SDK, such as the app's own
                    // code, so its calls are not recorded.
                    if (callerSdk.isEmpty()) {
                        continue;
                    }
                    for (Method method : classDef.getMethods()) {
                        if (method.getImplementation() == null) {
                            continue;
                        }
                        for (Instruction insn : method.getImplementation().getInstructions()) {
                            MethodReference ref = DescriptorUtils.isInvokeInstruction(insn) ? DescriptorUtils.asMethodRef(insn) : null;
                            String calledSdk = ref == null ? "" : registry.lookupSdkPackage(DescriptorUtils.stripDescriptor(ref.getDefiningClass()), false);
                            // Calls within one SDK are skipped. dependents is a set, so repeated
                            // calls add the caller only once.
                            if (!calledSdk.isEmpty() && !calledSdk.equals(callerSdk)) {
                                registry.getSdkInfo(calledSdk).getDependents().add(callerSdk);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // The try wraps the whole loop, so an unreadable dex ends the scan and the later files
            // of the pass are not read.
            AppWrapperRunner.logException(e);
        }
    }
}
