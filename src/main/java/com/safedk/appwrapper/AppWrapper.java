package com.safedk.appwrapper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import com.safedk.appwrapper.logging.IWrapperLoggable;

/**
 * Command entry of the wrapper. NativePlugin calls it in-process with one of its flags.
 */
public class AppWrapper {
    private static String outputDirectory;
    private static String dexOutputDirectory;
    private static String buildInfo;

    public static void main(String[] args) throws Exception {
        // "--list-main <dexPath> <outFile>": every class of the dex, one per line, in slash form.
        if (args.length == 3 && args[0].equals("--list-main")) {
            listMainDexClasses(args[1], args[2]);
            return;
        }

        // "--dex-no-manifest <propsPath>": instruments the dex files the properties name and writes
        // classes*.dex and app_output.json into output_dir.
        if (args.length == 2 && args[0].equals("--dex-no-manifest")) {
            wrapDexFiles(args[1]);
            return;
        }

        throw new IllegalArgumentException("usage: --list-main <dex> <outFile> | --dex-no-manifest <properties>");
    }

    /**
     * Writes the class names of the dex at dexPath to outFile, for example "Lcom/x/Foo;" as
     * "com/x/Foo".
     */
    static void listMainDexClasses(String dexPath, String outFile) throws IOException {
        PrintWriter pw = new PrintWriter(outFile);
        try {
            for (ClassDef classDef : DexFileFactory.loadDexFile(dexPath, null).getClasses()) {
                String type = classDef.getType();
                pw.println(type.substring(1, type.length() - 1));
            }
        } finally {
            pw.close();
        }
    }

    /**
     * Loads the properties NativePlugin saved and runs the wrapper over input_classpath, whose last
     * entry is the runtime dex. The manifest is read for the report but not written back.
     */
    private static void wrapDexFiles(String propertiesPath) throws Exception {
        AppWrapperRunner runner = new AppWrapperRunner();
        ProjectProperties.loadFrom(propertiesPath);
        ProjectProperties props = ProjectProperties.getInstance();
        outputDirectory = props.getProperty("output_dir");
        dexOutputDirectory = props.getProperty("dex_output_dir");
        new File(outputDirectory).mkdirs();
        JsonObject info = new JsonObject();
        info.addProperty("rootProjectDir", props.getProperty("root_project_dir", new File(propertiesPath).getAbsoluteFile().getParent()));
        buildInfo = info.toString();

        boolean multidex = Boolean.parseBoolean(props.getProperty("support_multidex", "false"));
        List inputs = new ArrayList(Arrays.asList(props.getProperty("input_classpath").split(":")));
        String manifest = props.getProperty("manifest_path");
        runner.disablePostSteps();
        runner.setPaths(props.getProperty("version_name"), props.getProperty("version_code"));
        runner.run(inputs, props.getProperty("boot_classpath"), props.getProperty("resources_dir"),
                manifest == null ? Collections.emptyList() : Collections.singletonList(manifest),
                props.getProperty("sdks_list_path"), null, multidex, multidex, props.getProperty("multidex_keep_path"),
                false, false, false, null, null, multidex, new ConsoleLogger());
    }

    public static String getOutputDirectory() {
        return outputDirectory;
    }

    public static String getDexOutputDirectory() {
        return dexOutputDirectory;
    }

    public static String getBuildInfo() {
        return buildInfo;
    }

    /** Logs to standard error; debug lines only when the wrapper_debug system property is set. */
    static final class ConsoleLogger implements IWrapperLoggable {
        public void debug(String message) {
            if (Boolean.getBoolean("wrapper_debug")) {
                System.err.println(message);
            }
        }

        public void info(String message) { System.err.println(message); }

        public void warn(String message) { System.err.println("WARN " + message); }

        public void error(String message) { System.err.println("ERROR " + message); }

        public void exception(Exception e) { System.err.println("ERROR " + e); }
    }
}
