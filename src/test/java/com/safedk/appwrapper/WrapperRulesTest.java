package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21t;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.MainDexListBuilder;

import belnodor.R.SdkRegistry;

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
}
