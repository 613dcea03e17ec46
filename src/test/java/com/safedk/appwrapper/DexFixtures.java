/*
 * Builds the inputs the wrapper tests run on: tiny classes made with dexlib2's immutable types,
 * dex files written from them, and the set of files a --dex-no-manifest run reads, tied together
 * by a properties file. starter gives every class the same run method calling startActivity, so
 * any test can look for that call after rewriting. hookContext builds the RewriteContext a hook is
 * given for one code-less method of a class under com.acme.
 */
package com.safedk.appwrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.writer.io.FileDataStore;
import org.jf.dexlib2.writer.pool.DexPool;

import com.safedk.appwrapper.dexInstrumentors.RewriteContext;

/** Small dex files and wrapper inputs the tests build. */
public final class DexFixtures {
    /**
     * A shared instruction factory, also used by WrapperRulesTest to make its own instructions.
     */
    static final ImmutableInstructionFactory F = ImmutableInstructionFactory.INSTANCE;

    /** A public class whose only method is run(Context, Intent) calling context.startActivity(intent). */
    public static ClassDef starter(String type) {
        // Three registers and three ins (this, Context, Intent) put the ins in v0, v1 and v2.
        // invoke-virtual with count 2 and registers 1 and 2 is therefore c.startActivity(i), and
        // the zeros fill the unused slots.
        List<Instruction> code = Arrays.asList(
                F.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 2, 1, 2, 0, 0, 0,
                        new ImmutableMethodReference("Landroid/content/Context;", "startActivity",
                                Collections.singletonList("Landroid/content/Intent;"), "V")),
                F.makeInstruction10x(Opcode.RETURN_VOID));
        // registerCount 3 equals the number of ins, so the method has no locals.
        ImmutableMethod run = new ImmutableMethod(type, "run",
                Arrays.asList(new ImmutableMethodParameter("Landroid/content/Context;", null, "c"),
                        new ImmutableMethodParameter("Landroid/content/Intent;", null, "i")),
                "V", AccessFlags.PUBLIC.getValue(), null, null, new ImmutableMethodImplementation(3, code, null, null));
        return new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, null, null, null,
                Collections.singletonList(run));
    }

    public static File writeDex(File file, ClassDef... classes) throws IOException {
        // The dex is written with API 21 opcodes, and the same file is returned so calls can be
        // chained into other fixtures.
        DexPool.writeTo(new FileDataStore(file), new ImmutableDexFile(Opcodes.forApi(21), Arrays.asList(classes)));
        return file;
    }

    /** The inputs of a --dex-no-manifest run over appDex in dir; returns the properties file. */
    static File wrapperInputs(File dir, File appDex) throws IOException {
        // The runtime dex holds one class, Lcom/safedk/android/SafeDK;, built like any other
        // starter.
        File runtime = writeDex(new File(dir, "runtime.dex"), starter("Lcom/safedk/android/SafeDK;"));
        // Two SDKs: Vungle, an ad network under com.vungle, and Other under com.other.sdk, which
        // no fixture class uses.
        File db = write(new File(dir, "sdks.json"), "[{\"name\":\"Vungle\",\"android_package_names\":\"com.vungle\",\"uuid\":\"u1\","
                + "\"is_ad_network\":true},{\"name\":\"Other\",\"android_package_names\":\"com.other.sdk\",\"uuid\":\"u2\"}]");
        // Package com.example.app, versionCode 7, versionName 1.7 and minSdkVersion 21 are the
        // values the report tests read back.
        File manifest = write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\" android:versionCode=\"7\" android:versionName=\"1.7\">"
                + "<uses-sdk android:minSdkVersion=\"21\"/><application android:label=\"Example\"/></manifest>");
        // An empty resources folder whose path is passed as resources_dir.
        new File(dir, "res").mkdirs();
        // input_classpath joins the app dex and the runtime dex with a colon. The text ends with a
        // newline so a test can append more properties.
        return write(new File(dir, "wrapper.properties"), "input_classpath=" + appDex + ":" + runtime
                + "\nsdks_list_path=" + db + "\nmanifest_path=" + manifest + "\nresources_dir=" + new File(dir, "res")
                + "\noutput_dir=" + new File(dir, "Output") + "\nversion_name=1.7\nversion_code=7\n");
    }

    /** What a hook sees of the public method name(params) of a field-less class of the SDK com.acme. */
    static RewriteContext hookContext(String name, String returnType, String... params) {
        // Parameters have no names, and the method is built with no implementation.
        List<ImmutableMethodParameter> parameters = new ArrayList<>();
        for (String p : params) {
            parameters.add(new ImmutableMethodParameter(p, null, null));
        }
        ImmutableMethod method = new ImmutableMethod("Lcom/acme/Bridge;", name, parameters, returnType, AccessFlags.PUBLIC.getValue(), null, null, null);
        ClassDef bridge = new ImmutableClassDef("Lcom/acme/Bridge;", AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, null, null, null,
                Collections.singletonList(method));
        // The class is given in descriptor form, its superclass in slash form and the SDK package
        // dotted. All the boolean flags are false.
        return new RewriteContext(bridge, "java/lang/Object", method, null, "com.acme", null, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    static File write(File file, String text) throws IOException {
        // Files.write without options creates or truncates, so an existing file is overwritten.
        // The text is written as UTF-8.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static List<String> list(String... s) {
        // Returns a mutable copy, unlike the fixed-size list that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(s));
    }
}
