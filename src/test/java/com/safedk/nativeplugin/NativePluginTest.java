package com.safedk.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.safedk.infra.BuildConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativePluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstStepsExtractUnzipAndListTheMainDexClasses() throws Exception {
        File apk = SampleApk.write(tmp.getRoot(), "Lcom/example/sample/Main;", "Lcom/example/ads/Ad;");

        SampleApk.runJar(SampleApk.properties(tmp.getRoot(), apk));

        File privateDir = SampleApk.privateDir(tmp.getRoot());
        assertTrue(new File(privateDir, "list.enc").isFile());
        assertTrue(new File(privateDir, "dex/android-support-multidex.dex").isFile());
        assertEquals(1, new File(privateDir, "dex").list((d, n) -> n.endsWith(BuildConfig.APP_DEX_VERSION + ".dex")).length);
        assertTrue(new File(privateDir, "inflated_apk/classes.dex").isFile());
        assertTrue(new File(privateDir, "inflated_apk/assets/a.txt").isFile());
        assertEquals(Arrays.asList("com/example/ads/Ad", "com/example/sample/Main"),
                Files.readAllLines(new File(privateDir, "multidex.keep.tmp").toPath()));
    }

    @Test
    public void missingApkFileStopsBeforeAnyFileIsWritten() throws Exception {
        File apk = SampleApk.write(tmp.getRoot(), "Lcom/example/sample/Main;");

        String out = SampleApk.runJar(SampleApk.properties(tmp.getRoot(), apk, "apkFile"));

        assertTrue(out, out.contains("inputAPK property was not found"));
        assertNull(SampleApk.privateDir(tmp.getRoot()));
    }
}
