/*
 * Runs AppWrapper.main in --dex-no-manifest mode over dex files and inputs built by DexFixtures in
 * a temporary folder. It then reads the results back: the rewritten dex from Output/classes.dex
 * with dexlib2, and the report from Output/app_output.json with Gson. One test follows an SDK call
 * through its generated wrapper, and one reads the roles the package registry records for an app
 * class. One points the dex output at a folder that does not exist and expects the run to fail
 * before the report is written.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;

/** The whole --dex-no-manifest run on a dex holding one SDK class and one app class. */
public class AppWrapperDexRunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrapsTheSdkCallAndReportsTheSdk() throws Exception {
        File dir = tmp.getRoot();
        // Launcher sits under com.vungle, the package of the Vungle entry in the fixture's SDK
        // list, while Main is under no listed package.
        File appDex = DexFixtures.writeDex(new File(dir, "classes.dex"),
                DexFixtures.starter("Lcom/vungle/ads/Launcher;"), DexFixtures.starter("Lcom/example/app/Main;"));

        AppWrapper.main(new String[]{"--dex-no-manifest", DexFixtures.wrapperInputs(dir, appDex).getPath()});

        DexFile out = DexFileFactory.loadDexFile(new File(dir, "Output/classes.dex"), null);
        // The SDK's startActivity goes through a generated wrapper that reports the Intent first.
        assertEquals("[Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;->onIntent, Landroid/content/Context;->startActivity]",
                wrapperCalls(out, "Lcom/vungle/ads/Launcher;").toString());
        // The app's own call still reaches startActivity.
        assertTrue(wrapperCalls(out, "Lcom/example/app/Main;").contains("Landroid/content/Context;->startActivity"));

        JsonObject report = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "Output/app_output.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("com.example.app", report.get("package_name").getAsString());
        JsonObject app = report.getAsJsonObject("app");
        // min_sdk and version_code come from the fixture manifest, which sets minSdkVersion 21 and
        // versionCode 7.
        assertEquals(21, app.get("min_sdk").getAsInt());
        assertEquals(7, app.getAsJsonArray("versions").get(0).getAsJsonObject().get("version_code").getAsInt());
        JsonObject vungle = app.getAsJsonObject("sdks").getAsJsonObject("Vungle");
        assertEquals(1, vungle.get("methods_count").getAsInt());
        assertTrue(vungle.get("is_sdk_used").getAsBoolean());
        // Other is listed in the database, but the dex holds no class under com.other.sdk, and the
        // report marks it unused.
        assertTrue(!app.getAsJsonObject("sdks").getAsJsonObject("Other").get("is_sdk_used").getAsBoolean());
    }

    @Test
    public void anAppClassAfterAnSdkProviderGetsNoneOfItsRoles() throws Exception {
        File dir = tmp.getRoot();
        ClassDef sdk = DexFixtures.starter("Lcom/vungle/ads/Provider;");
        // The provider is the starter class with its superclass switched to ContentProvider. The
        // other nulls leave it without interfaces, source file, annotations or fields.
        File appDex = DexFixtures.writeDex(new File(dir, "classes.dex"), new ImmutableClassDef(sdk.getType(), sdk.getAccessFlags(),
                "Landroid/content/ContentProvider;", null, null, null, null, sdk.getMethods()), DexFixtures.starter("Lcom/zeta/Main;"));

        AppWrapper.main(new String[]{"--dex-no-manifest", DexFixtures.wrapperInputs(dir, appDex).getPath()});

        String roles = null;
        // Scans every registry entry and keeps the roles text of the last entry for com/zeta/Main.
        // The trailing space in the prefix keeps longer class names from matching, and roles stays
        // null if nothing matches, which fails the assert.
        for (String entry : PackageRegistry.getInstance().getEntries()) {
            if (entry.startsWith("class com/zeta/Main ")) {
                roles = entry.substring(entry.indexOf("roles="));
            }
        }
        // Every role digit is zero, so the app class takes none of the provider's roles.
        assertEquals("roles=00000000000000000", roles);
    }

    @Test
    public void aDexThatCannotBeWrittenFailsTheRun() throws Exception {
        File dir = tmp.getRoot();
        File props = DexFixtures.wrapperInputs(dir, DexFixtures.writeDex(new File(dir, "classes.dex"), DexFixtures.starter("Lcom/example/app/Main;")));
        // wrapperInputs ends its properties with a newline, so the appended dex_output_dir is a
        // line of its own. Its folder, missing/dex, is never created.
        Files.write(props.toPath(), ("dex_output_dir=" + new File(dir, "missing/dex") + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        try {
            AppWrapper.main(new String[]{"--dex-no-manifest", props.getPath()});
            fail("the run ended as if the dex files were written");
        } catch (UncheckedIOException expected) {
            assertTrue(!new File(dir, "Output/app_output.json").exists());
        }
    }

    /** The calls made by the method that run() calls on its own class (the generated wrapper). */
    public static java.util.List<String> wrapperCalls(DexFile dex, String type) {
        // Takes the first method call in run, strips this class's prefix to get the callee's name,
        // and lists the calls of the method or methods by that name. If that first call goes to
        // another class, the name keeps its prefix, matches no method and gives an empty list. A
        // type not in the dex fails the test.
        for (ClassDef c : dex.getClasses()) {
            if (c.getType().equals(type)) {
                // For Launcher, dropping "Lcom/vungle/ads/Launcher;->" from run's first call
                // leaves the bare name of the generated method on Launcher.
                return calls(c, calls(c, "run").get(0).replace(type + "->", ""));
            }
        }
        throw new AssertionError(type + " missing");
    }

    /**
     * Walks every method with this name, overloads included, and records each instruction that
     * refers to a method as definingClass->name, in code order. Parameter types are left out, so
     * overloads of a callee look alike.
     */
    private static java.util.List<String> calls(ClassDef c, String name) {
        java.util.List<String> calls = new java.util.ArrayList<>();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name)) {
                for (org.jf.dexlib2.iface.instruction.Instruction insn : m.getImplementation().getInstructions()) {
                    // referenceType is METHOD for the invoke forms, plain and range, so both are
                    // collected.
                    if (insn.getOpcode().referenceType == org.jf.dexlib2.ReferenceType.METHOD) {
                        MethodReference ref = (MethodReference) ((ReferenceInstruction) insn).getReference();
                        calls.add(ref.getDefiningClass() + "->" + ref.getName());
                    }
                }
            }
        }
        return calls;
    }
}
