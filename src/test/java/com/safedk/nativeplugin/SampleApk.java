package com.safedk.nativeplugin;

import com.safedk.appwrapper.DexFixtures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The sample apk of the desktop tests and the README: an app class and a class of the stand-in SDK
 * list's SDK (com.example.ads), both starting an activity, with its text manifest, res folder and the
 * command's properties file.
 */
public class SampleApk {
    static final String[] OTHER_ENTRIES = {"AndroidManifest.xml", "assets/", "assets/a.txt", "META-INF/",
            "META-INF/MANIFEST.MF", "META-INF/CERT.SF", "META-INF/CERT.RSA", "META-INF/KEY.DSA"};

    /** Arguments: a folder for the sample and an android.jar; prints the properties file's path. */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        System.out.println(properties(dir, write(dir), args[1]).getAbsolutePath());
    }

    /** Writes dir/sample.apk. */
    static File write(File dir) throws IOException {
        File dex = DexFixtures.writeDex(new File(dir, "classes.dex"),
                DexFixtures.starter("Lcom/example/sample/Main;"), DexFixtures.starter("Lcom/example/ads/AdLauncher;"));
        File apk = new File(dir, "sample.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dex.toPath()));
            for (String name : OTHER_ENTRIES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
            }
        }
        dex.delete();
        return apk;
    }

    /** Writes dir/app.properties for the apk with every required key, less the ones named in without. */
    static File properties(File dir, File apk, String androidJar, String... without) throws IOException {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.sample\" android:versionCode=\"1\" android:versionName=\"1.0\">"
                + "<uses-sdk android:minSdkVersion=\"21\"/><application android:label=\"Sample\"/></manifest>\n")
                .getBytes(StandardCharsets.UTF_8));
        File res = new File(dir, "res");
        res.mkdirs();

        Properties props = new Properties();
        props.setProperty("apiKey", "any-key");
        props.setProperty("androidSDK", androidJar);
        props.setProperty("apkFile", apk.getAbsolutePath());
        props.setProperty("versionName", "1.0");
        props.setProperty("versionCode", "1");
        props.setProperty("manifestFile", manifest.getAbsolutePath());
        props.setProperty("resPath", res.getAbsolutePath());
        for (String key : without) {
            props.remove(key);
        }
        File file = new File(dir, "app.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        return file;
    }

    /** Writes dir/android.jar holding the framework's Context class from the test class path. */
    static String androidJar(File dir) throws IOException {
        File jar = new File(dir, "android.jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
             InputStream in = SampleApk.class.getClassLoader().getResourceAsStream("android/content/Context.class")) {
            zip.putNextEntry(new ZipEntry("android/content/Context.class"));
            in.transferTo(zip);
        }
        return jar.getPath();
    }

    /** Runs the built tool jar on the properties file and returns what it printed. */
    static String runJar(File properties) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                new File("target/apk-wrapper.jar").getAbsolutePath(), properties.getPath())
                .redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        }
    }

    /** The private folder the command makes beside the apk. */
    static File privateDir(File apkDir) {
        File[] dirs = apkDir.listFiles(f -> f.isDirectory() && f.getName().startsWith("."));
        return dirs.length == 1 ? dirs[0] : null;
    }
}
