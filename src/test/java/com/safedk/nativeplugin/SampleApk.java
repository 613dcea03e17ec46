package com.safedk.nativeplugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;

/** Small apks and the command's properties file for the desktop tests. */
public class SampleApk {
    static final String MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.example.sample\"><application/></manifest>\n";

    /** Writes a dex holding empty public classes of the given types. */
    public static void writeDex(File file, String... types) throws IOException {
        List<ClassDef> classes = new ArrayList<>();
        for (String type : types) {
            classes.add(new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;",
                    null, null, null, null, null));
        }
        DexFileFactory.writeDexFile(file.getPath(), new ImmutableDexFile(Opcodes.getDefault(), classes));
    }

    /** Writes dir/sample.apk with classes.dex of the given types, a manifest, an asset and signature files. */
    static File write(File dir, String... types) throws IOException {
        File dex = new File(dir, "classes.dex");
        writeDex(dex, types);
        File apk = new File(dir, "sample.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(java.nio.file.Files.readAllBytes(dex.toPath()));
            for (String name : new String[] {"AndroidManifest.xml", "assets/a.txt", "META-INF/MANIFEST.MF",
                    "META-INF/CERT.SF", "META-INF/CERT.RSA"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
            }
        }
        dex.delete();
        return apk;
    }

    /** Writes dir/app.properties for the apk with every required key, less the ones named in without. */
    static File properties(File dir, File apk, String... without) throws IOException {
        File manifest = new File(dir, "AndroidManifest.xml");
        try (Writer w = new FileWriter(manifest)) {
            w.write(MANIFEST);
        }
        File res = new File(dir, "res/values");
        res.mkdirs();
        File androidJar = new File(dir, "android.jar");
        androidJar.createNewFile();

        Properties props = new Properties();
        props.setProperty("apiKey", "any-key");
        props.setProperty("androidSDK", androidJar.getPath());
        props.setProperty("apkFile", apk.getAbsolutePath());
        props.setProperty("versionName", "1.0");
        props.setProperty("versionCode", "1");
        props.setProperty("manifestFile", manifest.getPath());
        props.setProperty("resPath", res.getParent());
        for (String key : without) {
            props.remove(key);
        }
        File file = new File(dir, "app.properties");
        try (Writer w = new FileWriter(file)) {
            props.store(w, null);
        }
        return file;
    }

    /** Runs the built tool jar on the properties file and returns what it printed. */
    static String runJar(File properties) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                new File("target/apk-wrapper.jar").getAbsolutePath(), properties.getPath())
                .redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            String out = new String(in.readAllBytes(), "UTF-8");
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
