/*
 * Runs the built tool jar as a separate process on a sample apk from SampleApk, then checks what
 * it printed, the hidden private folder it leaves in the temporary root and the unsigned apk it
 * writes there. run() builds the sample inputs and sets serverUrl, so each test picks the report
 * server the tool reaches: a port nobody listens on, a local ReportServer, or none at all once
 * apkFile is missing. The last test skips the jar and calls NativePlugin in-process, setting its
 * static folder and dex-list fields first, since the method reads them rather than taking
 * arguments.
 */
package com.safedk.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.safedk.appwrapper.AppWrapperDexRunTest;
import com.safedk.appwrapper.DexFixtures;
import com.safedk.infra.BuildConfig;
import com.safedk.infra.communication.uploads.ReportServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.DexFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command run from the built jar, target/apk-wrapper.jar, on the sample apk. */
public class NativePluginTest {
    /**
     * A fresh root per test matters because SampleApk.privateDir returns null unless exactly one
     * dot-folder sits in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keys named in without are dropped from the properties file, which is how the missing-apkFile
     * test triggers its error.
     */
    private File run(String serverUrl, String... without) throws Exception {
        File props = SampleApk.properties(tmp.getRoot(), SampleApk.write(tmp.getRoot()), SampleApk.androidJar(tmp.getRoot()), without);
        // Properties.store ends each entry with a line break, so the appended line is read as one
        // more key.
        Files.write(props.toPath(), ("serverUrl=" + serverUrl + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return props;
    }

    @Test
    public void wrapsTheApkWhenNoReportServerAnswers() throws Exception {
        // The port is bound and then released when the try block closes, so the tool's connection
        // to it is expected to be refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // The printed output is ignored; the files asserted below show that wrapping went on
        // without any server answer.
        SampleApk.runJar(run("http://127.0.0.1:" + closedPort + "/"));

        File privateDir = SampleApk.privateDir(tmp.getRoot());
        assertTrue(new File(privateDir, "list.enc").isFile());
        assertTrue(new File(privateDir, "dex/android-support-multidex.dex").isFile());
        // Exactly one runtime dex carrying APP_DEX_VERSION must exist; the listFiles(...)[0]
        // further down relies on this.
        assertEquals(1, new File(privateDir, "dex").list((d, n) -> n.endsWith(BuildConfig.APP_DEX_VERSION + ".dex")).length);
        // The keep list holds both sample classes in slash form without a .class suffix,
        // AdLauncher first.
        assertEquals(Arrays.asList("com/example/ads/AdLauncher", "com/example/sample/Main"),
                Files.readAllLines(new File(privateDir, "multidex.keep.tmp").toPath()));

        File[] apks = tmp.getRoot().listFiles((d, n) -> n.endsWith(".unsigned.apk"));
        assertEquals(1, apks.length);
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apks[0])) {
            zip.stream().filter(e -> !e.isDirectory()).forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("classes.dex", "AndroidManifest.xml", "assets/a.txt", "META-INF/MANIFEST.MF")));
        // SampleApk puts CERT.SF, CERT.RSA and KEY.DSA in the input, so their absence shows the
        // old signature was stripped.
        assertFalse(entries.contains("META-INF/CERT.RSA") || entries.contains("META-INF/CERT.SF") || entries.contains("META-INF/KEY.DSA"));
        // The SDK's startActivity now reports the Intent first; the runtime's classes are in the apk.
        DexFile dex = DexFileFactory.loadDexFile(new File(privateDir, "inflated_apk/classes.dex"), null);
        // Order matters: the call into BrandSafetyUtils.onIntent must come before the original
        // startActivity.
        assertEquals("[Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;->onIntent, Landroid/content/Context;->startActivity]",
                AppWrapperDexRunTest.wrapperCalls(dex, "Lcom/example/ads/AdLauncher;").toString());
        List<String> runtime = new ArrayList<>();
        DexFileFactory.loadDexFile(new File(privateDir, "dex").listFiles((d, n) -> n.endsWith(BuildConfig.APP_DEX_VERSION + ".dex"))[0], null).getClasses()
                .forEach(c -> c.getMethods().forEach(m -> runtime.add(c.getType() + "->" + m.getName())));
        assertTrue(runtime.toString(), runtime.containsAll(Arrays.asList("Lcom/safedk/android/internal/DexBridge;->appClassOnCreateBefore",
                "Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;->activityOnTouch",
                "Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;->viewOnTouch")));
        // SafeDK must sit in the app's own classes.dex, not only in the separate runtime dex.
        assertTrue(dex.getClasses().stream().anyMatch(c -> c.getType().equals("Lcom/safedk/android/SafeDK;")));
    }

    @Test
    public void refusedApiKeyWritesNoApk() throws Exception {
        File reports = tmp.newFolder("reports");
        // Port 0 lets the server take a free port; stopping it in finally keeps it from outliving
        // a failed run.
        HttpServer server = ReportServer.start(0, reports);
        String out;
        try {
            out = SampleApk.runJar(run("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }

        assertTrue(out, out.contains("API key is invalid"));
        // The first report is still written, with the package name from the text manifest, even
        // though the key is refused.
        assertTrue(new String(Files.readAllBytes(new File(reports, "report-1.json").toPath()), StandardCharsets.UTF_8)
                .contains("\"package_name\":\"com.example.sample\""));
        assertEquals(0, tmp.getRoot().listFiles((d, n) -> n.endsWith(".unsigned.apk")).length);
    }

    @Test
    public void missingApkFileStopsBeforeAnyFileIsWritten() throws Exception {
        // With apkFile removed, the tool must stop before it uses the server URL or writes any
        // folder.
        String out = SampleApk.runJar(run("http://127.0.0.1:9/", "apkFile"));

        assertTrue(out, out.contains("inputAPK property was not found"));
        assertNull(SampleApk.privateDir(tmp.getRoot()));
    }

    @Test
    public void mainDexListComesFromClassesDexWhicheverDexIsListedLast() throws Exception {
        File inflated = tmp.newFolder("inflated_apk");
        File main = DexFixtures.writeDex(new File(inflated, "classes.dex"), DexFixtures.starter("Lcom/adobe/air/Main;"));
        File second = DexFixtures.writeDex(new File(inflated, "classes2.dex"), DexFixtures.starter("Lcom/adobe/air/Extra;"));
        NativePlugin.apkOutputFolder = inflated.getPath() + File.separator;
        NativePlugin.projectPrivateDir = tmp.getRoot();
        // The scan of a folder listed as classes.dex, classes2.dex.
        NativePlugin.applicationDexFiles = new ArrayList<>(Arrays.asList(second, main));

        assertTrue(NativePlugin.createAdobeMultiDexfile());

        // Only the class of classes.dex is kept even though classes2.dex comes first in the list,
        // and this file writes names with a .class suffix.
        assertEquals(Arrays.asList("com/adobe/air/Main.class"), Files.readAllLines(new File(tmp.getRoot(), "multidex.keep").toPath()));
    }
}
