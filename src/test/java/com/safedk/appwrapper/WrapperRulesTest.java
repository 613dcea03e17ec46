package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21t;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.MainDexListBuilder;

import belnodor.R.SdkRegistry;
import belnodor.descriptor.DescriptorUtils;
import belnodor.hooks.JavaScriptBridgeHook;
import belnodor.hooks.ResponseWithHeadersHook;
import belnodor.hooks.VolleyRequestCtorHook;
import belnodor.manifest.ManifestEditor;
import belnodor.manifest.PackageMappings;

/** The rules the --dex-no-manifest run rests on. */
public class WrapperRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshRun() {
        new AppWrapperRunner();
        AppWrapperRunner.logger = new AppWrapper.ConsoleLogger();
    }

    @Test
    public void sdkLookupTakesTheLongestKnownPackage() throws Exception {
        File db = DexFixtures.write(tmp.newFile("sdks.json"), "[{\"name\":\"Ads\",\"android_package_names\":\"com.acme\"},"
                + "{\"name\":\"Ads Video\",\"android_package_names\":\"com.acme.video;com.acmevid\"}]");
        SdkRegistry.getInstance().loadDatabase(db.getPath(), null);
        assertEquals("com.acme.video", SdkRegistry.getInstance().lookupSdkPackage("com/acme/video/Player", false));
        assertEquals("com.acme.video", SdkRegistry.getInstance().lookupSdkPackage("com/acmevid/Ui", false));
        assertEquals("com.acme", SdkRegistry.getInstance().lookupSdkPackage("com/acme/Banner", false));
        assertEquals("", SdkRegistry.getInstance().lookupSdkPackage("com/example/Main", false));
    }

    @Test
    public void mainDexListKeepsListedClassesInTheFirstDex() throws Exception {
        File keep = DexFixtures.write(tmp.newFile("multidex.keep"), "com/example/App.class\n");
        MainDexListBuilder builder = new MainDexListBuilder(true, keep.getPath(), true, null);
        ClassDef app = DexFixtures.starter("Lcom/example/App;");
        ClassDef other = DexFixtures.starter("Lcom/example/Other;");
        builder.classifyClass(app);
        builder.classifyClass(other);
        List<DexFile> dexes = builder.buildDexLists(21);
        assertEquals(2, dexes.size());
        assertEquals("Lcom/example/App;", dexes.get(0).getClasses().iterator().next().getType());
        assertEquals("Lcom/example/Other;", dexes.get(1).getClasses().iterator().next().getType());
    }

    @Test
    public void nullCheckSkipsTheHookCallOnly() {
        CodeRewriter rewriter = new CodeRewriter(null);
        rewriter.addNullCheck(3, "V");
        rewriter.storeString("com.acme", 0);
        rewriter.add(DexFixtures.F.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 3, 0, 0, 0,
                new ImmutableMethodReference("Lx/Hook;", "onIntent", DexFixtures.list("Ljava/lang/String;", "Landroid/content/Intent;"), "V")));
        rewriter.add(DexFixtures.F.makeInstruction10x(Opcode.RETURN_VOID));
        List<Instruction> code = rewriter.getInstructions();
        Instruction21t check = (Instruction21t) code.get(0);
        assertEquals(Opcode.IF_EQZ, check.getOpcode());
        assertEquals(3, check.getRegisterA());
        // if-eqz (2 units) + const-string (2) + invoke (3): the branch lands on the return.
        assertEquals(7, check.getCodeOffset());
    }

    @Test
    public void activeFlagFollowsTheCallerAndEveryPackageOfTheSdk() throws Exception {
        SdkRegistry registry = SdkRegistry.getInstance();
        registry.loadDatabase(DexFixtures.write(tmp.newFile("sdks.json"), "[{\"name\":\"Ads\",\"android_package_names\":\"com.acme;com.acmevid\"}]").getPath(), null);
        registry.setActive("com.acme", true);
        registry.setActive("com.acme", false);
        assertFalse(registry.getSdkInfo("com.acme").isActive());
        registry.setActive("com.acme", true);
        assertEquals("[com.acme]", registry.getActiveSdks().toString());
        registry.deactivateSdk("com.acmevid");
        assertEquals("[]", registry.getActiveSdks().toString());
    }

    @Test
    public void twoDimensionalArraysStayOneType() {
        assertEquals("[[I J", String.join(" ", DescriptorUtils.parseParamTypes("([[IJ)V")));
        assertEquals("[[Lx/Y;", DescriptorUtils.mapTypeName("[[Lcom/a/B;", Collections.singletonMap("Lcom/a/B;", "Lx/Y;")));
    }

    @Test
    public void manifestWithoutApplicationOrMinSdkLoads() throws Exception {
        File manifest = DexFixtures.write(tmp.newFile("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\"><uses-sdk android:targetSdkVersion=\"30\"/></manifest>");
        ManifestEditor editor = ManifestEditor.getInstance();
        editor.load(DexFixtures.list(manifest.getPath()), tmp.getRoot().getPath(), false, "1.7", "7");
        assertEquals("com.example.app", editor.getPackageName());
        assertEquals("", editor.getApplicationClassName());
        assertEquals(0, editor.getMinSdkVersion());
        assertEquals(1, editor.getVersionInfos().size());
    }

    @Test
    public void dottedRelocationsMoveFragmentActivityAndTheAdapter() {
        try {
            PackageMappings.applyOverrides("androidx.fragment.app.FragmentActivity", "x.y.FragmentActivity");
            PackageMappings.applyOverrides("com.ironsource.mediationsdk.AbstractAdapter", "x.y.AbstractAdapter");
            assertEquals("Lx/y/FragmentActivity;", PackageMappings.getPathMap().get("Landroidx/fragment/app/FragmentActivity;"));
            assertEquals("x/y/AbstractAdapter", PackageMappings.getIronSourceAdapterPath());
        } finally {
            PackageMappings.applyOverrides("androidx.fragment.app.FragmentActivity", "androidx.fragment.app.FragmentActivity");
            PackageMappings.applyOverrides("com.ironsource.mediationsdk.AbstractAdapter", "com.ironsource.mediationsdk.AbstractAdapter");
        }
    }

    @Test
    public void hooksReachTheirReportAndReadTheirArguments() throws Exception {
        SdkRegistry.getInstance().loadDatabase(DexFixtures.write(tmp.newFile("sdks.json"), "[{\"name\":\"Ads\",\"android_package_names\":\"com.acme\"}]").getPath(), null);
        // The response goes to the report after the original call, and the report's answer is returned.
        assertEquals("[const-string, invoke-virtual/range, move-result-object, const-string, invoke-static, move-result-object, return-object]",
                opcodes(new ResponseWithHeadersHook(DexFixtures.hookContext("shouldInterceptRequest", "Landroid/webkit/WebResourceResponse;",
                        "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;"), "x", false).buildHook()));
        // A bridge with no WebView field keeps only the original call.
        assertEquals("[const-string, invoke-virtual/range, return-void]", opcodes(new JavaScriptBridgeHook(DexFixtures.hookContext("open", "V",
                "Ljava/lang/String;", "Ljava/lang/String;"), "mraid.open", "onMraidOpen", false).buildHook()));
        // The constructor gets this in v4, the url in v5 and the listener in v6.
        List<Instruction> ctor = code(new VolleyRequestCtorHook(DexFixtures.hookContext("<init>", "V", "Ljava/lang/String;",
                "Lcom/android/volley/Response$Listener;"), "x", false).buildHook());
        Instruction35c report = (Instruction35c) ctor.get(ctor.size() - 2);
        assertEquals("onVolleyStringRequestCtor 5 6", ((ImmutableMethodReference) report.getReference()).getName() + " " + report.getRegisterD() + " " + report.getRegisterE());
    }

    private static List<Instruction> code(MethodImplementation body) {
        List<Instruction> code = new ArrayList<>();
        body.getInstructions().forEach(code::add);
        return code;
    }

    private static String opcodes(MethodImplementation body) {
        return code(body).stream().map(i -> i.getOpcode().name).collect(Collectors.toList()).toString();
    }
}
