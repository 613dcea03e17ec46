/*
 * Unit tests for the pieces a --dex-no-manifest run relies on, each called directly without a
 * whole run: SDK lookup and activation, the main dex split, the null check of CodeRewriter, the
 * methods AppClassWeaver generates, descriptor parsing, manifest loading, package relocation, and
 * the code three hooks build. SdkRegistry, ManifestEditor and PackageMappings are reached as
 * singletons or through static calls, so each test loads what it needs itself, and the relocation
 * test puts the mapping back in a finally block. Generated code is checked by walking its
 * instructions, either with assertValidCalls or by comparing opcode names.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.iface.instruction.formats.Instruction21t;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.dexInstrumentors.AppClassWeaver;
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
        // Before every test, constructs a runner and drops the object, then sets the static logger
        // to a console logger.
        new AppWrapperRunner();
        AppWrapperRunner.logger = new AppWrapper.ConsoleLogger();
    }

    @Test
    public void sdkLookupTakesTheLongestKnownPackage() throws Exception {
        // Ads Video lists two packages separated by a semicolon, and Ads lists one that is a
        // prefix of the first.
        File db = DexFixtures.write(tmp.newFile("sdks.json"), "[{\"name\":\"Ads\",\"android_package_names\":\"com.acme\"},"
                + "{\"name\":\"Ads Video\",\"android_package_names\":\"com.acme.video;com.acmevid\"}]");
        SdkRegistry.getInstance().loadDatabase(db.getPath(), null);
        // com/acme/video/Player falls under both com.acme and com.acme.video, and the longer one
        // wins.
        assertEquals("com.acme.video", SdkRegistry.getInstance().lookupSdkPackage("com/acme/video/Player", false));
        // com/acmevid/Ui falls under com.acmevid, yet the answer is com.acme.video, the package
        // Ads Video lists first.
        assertEquals("com.acme.video", SdkRegistry.getInstance().lookupSdkPackage("com/acmevid/Ui", false));
        assertEquals("com.acme", SdkRegistry.getInstance().lookupSdkPackage("com/acme/Banner", false));
        // A class under no listed package gives an empty string, not null.
        assertEquals("", SdkRegistry.getInstance().lookupSdkPackage("com/example/Main", false));
    }

    @Test
    public void mainDexListKeepsListedClassesInTheFirstDex() throws Exception {
        // The keep file names classes in slash form ending in .class, one per line.
        File keep = DexFixtures.write(tmp.newFile("multidex.keep"), "com/example/App.class\n");
        MainDexListBuilder builder = new MainDexListBuilder(true, keep.getPath(), true, null);
        ClassDef app = DexFixtures.starter("Lcom/example/App;");
        ClassDef other = DexFixtures.starter("Lcom/example/Other;");
        builder.classifyClass(app);
        builder.classifyClass(other);
        // Only App is listed, so it fills the first dex and Other goes to a second one, even
        // though both are tiny.
        List<DexFile> dexes = builder.buildDexLists(21);
        assertEquals(2, dexes.size());
        assertEquals("Lcom/example/App;", dexes.get(0).getClasses().iterator().next().getType());
        assertEquals("Lcom/example/Other;", dexes.get(1).getClasses().iterator().next().getType());
    }

    @Test
    public void nullCheckSkipsTheHookCallOnly() {
        CodeRewriter rewriter = new CodeRewriter(null);
        // The null check comes first and tests v3, the Intent argument later passed to the hook.
        // Its branch target can only be known once the following code has been added.
        rewriter.addNullCheck(3, "V");
        // Puts the SDK package in v0 as the hook's first argument.
        rewriter.storeString("com.acme", 0);
        rewriter.add(DexFixtures.F.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 3, 0, 0, 0,
                new ImmutableMethodReference("Lx/Hook;", "onIntent", DexFixtures.list("Ljava/lang/String;", "Landroid/content/Intent;"), "V")));
        rewriter.add(DexFixtures.F.makeInstruction10x(Opcode.RETURN_VOID));
        List<Instruction> code = rewriter.getInstructions();
        // The first instruction must be the if-eqz produced by addNullCheck.
        Instruction21t check = (Instruction21t) code.get(0);
        assertEquals(Opcode.IF_EQZ, check.getOpcode());
        assertEquals(3, check.getRegisterA());
        // if-eqz (2 units) + const-string (2) + invoke (3): the branch lands on the return.
        assertEquals(7, check.getCodeOffset());
    }

    @Test
    public void generatedHooksCallWithTheirOwnRegistersAndReturn() {
        ClassDef sdk = DexFixtures.starter("Lcom/amazon/device/ads/AdView;");
        // Builds four generated methods for an SDK view class and checks each one with
        // assertValidCalls.
        for (Method m : java.util.Arrays.asList(AppClassWeaver.buildOnClick(sdk, "com.amazon"), AppClassWeaver.buildOnTouch(sdk, "com.amazon"),
                AppClassWeaver.buildOnCompletion(sdk, "com.amazon"), AppClassWeaver.buildOnInterceptTouchEvent(sdk, "com.amazon"))) {
            assertValidCalls(m);
        }
        // The intercepted touch is reported with the view and the event.
        List<String> hooks = new java.util.ArrayList<>();
        // Collects the names of the static calls in the intercept method, where only one,
        // viewOnTouch, is expected.
        for (Instruction insn : AppClassWeaver.buildOnInterceptTouchEvent(sdk, "com.amazon").getImplementation().getInstructions()) {
            if (insn.getOpcode() == Opcode.INVOKE_STATIC) {
                hooks.add(((MethodReference) ((Instruction35c) insn).getReference()).getName());
            }
        }
        assertEquals("[viewOnTouch]", hooks.toString());
    }

    /** Each call takes as many registers as its method's parameters, each set before; the code ends in a return. */
    private static void assertValidCalls(Method m) {
        // The registers set at entry are the ins: the last parameter-count registers plus one
        // below them for this. For example, five registers and two parameters make v2, v3 and v4
        // set.
        int count = m.getImplementation().getRegisterCount();
        java.util.Set<Integer> set = new java.util.HashSet<>();
        for (int r = count - 1 - m.getParameterTypes().size(); r < count; r++) {
            set.add(r);
        }
        Instruction last = null;
        for (Instruction insn : m.getImplementation().getInstructions()) {
            if (insn instanceof Instruction35c) {
                Instruction35c call = (Instruction35c) insn;
                // A 35c instruction holds at most five argument registers, and only the first
                // getRegisterCount of them are checked.
                int[] regs = {call.getRegisterC(), call.getRegisterD(), call.getRegisterE(), call.getRegisterF(), call.getRegisterG()};
                List<? extends CharSequence> params = ((MethodReference) call.getReference()).getParameterTypes();
                // Non-static invokes take the receiver as an extra register, hence the added one.
                assertEquals(m.getName() + " calls " + call.getReference(), params.size() + (insn.getOpcode() == Opcode.INVOKE_STATIC ? 0 : 1), call.getRegisterCount());
                for (int i = 0; i < call.getRegisterCount(); i++) {
                    assertTrue(m.getName() + " passes unset v" + regs[i], set.contains(regs[i]));
                }
            } else if (insn.getOpcode().name().startsWith("RETURN") && insn instanceof OneRegisterInstruction) {
                // A return that carries a value must return a register that is already set.
                assertTrue(set.contains(((OneRegisterInstruction) insn).getRegisterA()));
            } else if (insn instanceof OneRegisterInstruction) {
                // Any other one-register instruction writes register A. If it also reads register
                // B, then B must already be set.
                assertTrue(!(insn instanceof TwoRegisterInstruction) || set.contains(((TwoRegisterInstruction) insn).getRegisterB()));
                set.add(((OneRegisterInstruction) insn).getRegisterA());
            }
            last = insn;
        }
        // The last instruction in the listing must be a return.
        assertTrue(m.getName() + " falls off its end", last.getOpcode().name().startsWith("RETURN"));
    }

    @Test
    public void adViewGetsAnAdUnitIdGetterOnlyFromItsImplField() {
        String impl = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";
        // An ad view extending View, with a private field impl of the impl type and no methods.
        ClassDef withImpl = new ImmutableClassDef("Lcom/applovin/mediation/ads/MaxAdView;", AccessFlags.PUBLIC.getValue(), "Landroid/view/View;",
                null, null, null, java.util.Collections.singletonList(new ImmutableField("Lcom/applovin/mediation/ads/MaxAdView;", "impl", impl,
                        AccessFlags.PRIVATE.getValue(), (org.jf.dexlib2.iface.value.EncodedValue) null, null, null)), null);
        // The getter is built from the impl field, is named getAdUnitId and returns String.
        Method getter = AppClassWeaver.buildAdUnitIdGetter(withImpl);
        assertEquals("getAdUnitId", getter.getName());
        assertEquals("Ljava/lang/String;", getter.getReturnType());
        // A newer ad view without the impl field gets no getter.
        assertNull(AppClassWeaver.buildAdUnitIdGetter(DexFixtures.starter("Lcom/applovin/mediation/ads/MaxAdView;")));
        // Without the field, the ad format getter is null as well.
        assertNull(AppClassWeaver.buildAdFormatGetter(DexFixtures.starter("Lcom/applovin/mediation/ads/MaxAdView;")));
    }

    @Test
    public void appClassKeepsItsAttachBaseContextWithoutMultidex() {
        // attachBaseContext with two registers, this and base, that only returns.
        Method attach = new org.jf.dexlib2.immutable.ImmutableMethod("Lcom/example/App;", "attachBaseContext",
                java.util.Collections.singletonList(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/content/Context;", null, "base")),
                "V", AccessFlags.PROTECTED.getValue(), null, null, new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2,
                        java.util.Collections.singletonList(DexFixtures.F.makeInstruction10x(Opcode.RETURN_VOID)), null, null));
        ClassDef app = new ImmutableClassDef("Lcom/example/App;", AccessFlags.PUBLIC.getValue(), "Landroid/app/Application;", null, null, null,
                null, java.util.Collections.singletonList(attach));

        // false is passed as the constructor flag, and attachBaseContext is named in the set given
        // to instrument.
        ClassDef woven = new AppClassWeaver(app, false).instrument(java.util.Collections.singleton("attachBaseContext"));

        List<String> names = new java.util.ArrayList<>();
        woven.getMethods().forEach(m -> names.add(m.getName()));
        // The woven class keeps its single method and gains none.
        assertEquals("[attachBaseContext]", names.toString());
    }

    @Test
    public void activeFlagFollowsTheCallerAndEveryPackageOfTheSdk() throws Exception {
        SdkRegistry registry = SdkRegistry.getInstance();
        registry.loadDatabase(DexFixtures.write(tmp.newFile("sdks.json"), "[{\"name\":\"Ads\",\"android_package_names\":\"com.acme;com.acmevid\"}]").getPath(), null);
        // With two calls in a row, the flag follows the last one.
        registry.setActive("com.acme", true);
        registry.setActive("com.acme", false);
        assertFalse(registry.getSdkInfo("com.acme").isActive());
        registry.setActive("com.acme", true);
        assertEquals("[com.acme]", registry.getActiveSdks().toString());
        // Deactivating through the other package, com.acmevid, clears the SDK, since both packages
        // belong to one SDK.
        registry.deactivateSdk("com.acmevid");
        assertEquals("[]", registry.getActiveSdks().toString());
    }

    @Test
    public void twoDimensionalArraysStayOneType() {
        assertEquals("[[I J", String.join(" ", DescriptorUtils.parseParamTypes("([[IJ)V")));
        // Mapping replaces the element type and keeps the [[ prefix.
        assertEquals("[[Lx/Y;", DescriptorUtils.mapTypeName("[[Lcom/a/B;", Collections.singletonMap("Lcom/a/B;", "Lx/Y;")));
    }

    @Test
    public void manifestWithoutApplicationOrMinSdkLoads() throws Exception {
        File manifest = DexFixtures.write(tmp.newFile("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\"><uses-sdk android:targetSdkVersion=\"30\"/></manifest>");
        ManifestEditor editor = ManifestEditor.getInstance();
        // Loads a manifest with no application element and a uses-sdk holding only
        // targetSdkVersion. Version name 1.7 and code 7 are passed in.
        editor.load(DexFixtures.list(manifest.getPath()), tmp.getRoot().getPath(), false, "1.7", "7");
        assertEquals("com.example.app", editor.getPackageName());
        // The missing pieces give an empty class name and a min SDK of 0, and one version entry is
        // built from the passed version.
        assertEquals("", editor.getApplicationClassName());
        assertEquals(0, editor.getMinSdkVersion());
        assertEquals(1, editor.getVersionInfos().size());
    }

    @Test
    public void dottedRelocationsMoveFragmentActivityAndTheAdapter() {
        try {
            // Overrides take dotted names, while the path map holds descriptors and the IronSource
            // adapter path is in slash form without L and semicolon.
            PackageMappings.applyOverrides("androidx.fragment.app.FragmentActivity", "x.y.FragmentActivity");
            PackageMappings.applyOverrides("com.ironsource.mediationsdk.AbstractAdapter", "x.y.AbstractAdapter");
            assertEquals("Lx/y/FragmentActivity;", PackageMappings.getPathMap().get("Landroidx/fragment/app/FragmentActivity;"));
            assertEquals("x/y/AbstractAdapter", PackageMappings.getIronSourceAdapterPath());
        } finally {
            // PackageMappings is static, so each override is set back to its identity mapping even
            // if an assert fails.
            PackageMappings.applyOverrides("androidx.fragment.app.FragmentActivity", "androidx.fragment.app.FragmentActivity");
            PackageMappings.applyOverrides("com.ironsource.mediationsdk.AbstractAdapter", "com.ironsource.mediationsdk.AbstractAdapter");
        }
    }

    @Test
    public void hooksReachTheirReportAndReadTheirArguments() throws Exception {
        // The hook context's SDK package, com.acme, is loaded into the registry first.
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
        // The report call is second to last, just before the return. Its RegisterD and RegisterE
        // are its second and third arguments.
        Instruction35c report = (Instruction35c) ctor.get(ctor.size() - 2);
        assertEquals("onVolleyStringRequestCtor 5 6", ((ImmutableMethodReference) report.getReference()).getName() + " " + report.getRegisterD() + " " + report.getRegisterE());
    }

    private static List<Instruction> code(MethodImplementation body) {
        // Copies the instructions into a list so they can be read by position.
        List<Instruction> code = new ArrayList<>();
        body.getInstructions().forEach(code::add);
        return code;
    }

    private static String opcodes(MethodImplementation body) {
        // opcode.name is the dex mnemonic, such as invoke-static, not the enum constant name.
        return code(body).stream().map(i -> i.getOpcode().name).collect(Collectors.toList()).toString();
    }
}
