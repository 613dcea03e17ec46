/*
 * Runs one pass over an app's code and manifest and reports which SDKs it contains and uses. The
 * constructor first resets the static registries the whole run shares. run then loads its optional
 * inputs, reads components from either a JSON list or the manifest, and can analyze the classes.
 * It can then patch and write the manifest, instrument the dex files and write app_output.json.
 * The registries, chiefly SdkRegistry and ManifestEditor, carry state from step to step, so each
 * step relies on the ones before it. Static helpers merge jars, empty an output folder and expose
 * the logger.
 */
package com.safedk.appwrapper;

import com.safedk.appwrapper.dexInstrumentors.CreativeDiscoveryFilter;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.PackageRegistry;
import com.safedk.appwrapper.dexInstrumentors.ClassRegistry;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationFilter;
import com.safedk.appwrapper.logging.FileLogger;
import com.safedk.appwrapper.logging.IWrapperLoggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import belnodor.usage.ClassUsageMap;
import belnodor.usage.SdkNameResolver;
import belnodor.usage.SdkUsageMap;
import belnodor.debug.Debugger;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassRef;
import belnodor.R.ComponentRegistry;
import belnodor.R.DexReferenceRegistry;
import belnodor.R.LifecycleMethodResolver;
import belnodor.R.MethodRef;
import belnodor.R.PackageEntry;
import belnodor.R.PackageTree;
import belnodor.R.PartialRegistry;
import belnodor.R.SdkBuildResult;
import belnodor.R.SdkRegistry;
import belnodor.R.VersionInfo;
import belnodor.R.ViewRegistry;
import belnodor.manifest.Analyzer;
import belnodor.manifest.ClassCollector;
import belnodor.manifest.ManifestEditor;
import belnodor.manifest.ManifestHelper;
import belnodor.manifest.PackageMappings;
import belnodor.manifest.ProgenyDetector;
import belnodor.manifest.UsageAnalyzer;
import belnodor.descriptor.DescriptorUtils;
import belnodor.descriptor.SdkAnalyzerImpl;
import belnodor.descriptor.UsageAnalyzerImpl;

/**
 * Build an instance, apply the enable/disable setters and setPaths, then call run once. Analysis,
 * instrumentation and the post steps all start enabled.
 */
public class AppWrapperRunner {

    /**
     * When true, run adds config metadata, patches several app ids and writes the manifest after
     * analysis and before instrumentation.
     */
    private boolean postStepsEnabled = true;
    /**
     * Also changes analysis and the report. When true, analyzeSdks drops the last input and skips
     * usage analysis, and the report holds manifest data instead of the AdMob is_really_used
     * check.
     */
    private boolean instrumentEnabled = true;
    private boolean analysisEnabled = true;
    /**
     * When true, run reads components from a JSON file named by the first element of libs instead
     * of loading the manifest through ManifestEditor.
     */
    private boolean fromManifestFile = false;
    /**
     * When true, run enables and opens the FileLogger before reading the manifest.
     */
    private boolean loggingEnabled = false;

    /**
     * Passed as-is to the DexInstrumentor constructor.
     */
    private boolean fullInstrumentation = false;

    private String apkPath;
    private String outputPath;

    /**
     * Set by clearDirectory to its folderName. It is static, so it outlives any one runner.
     */
    static String tempFilePrefix;
    /**
     * Static, so getLogger and logException see whatever the latest run assigned. The constructor
     * resets it to null, so logging through these helpers needs run to have started.
     */
    static IWrapperLoggable logger;

    /**
     * Clears every shared registry, so results from an earlier runner in the same process cannot
     * leak into this one. ViewRegistry gets getInstance before its static clear.
     */
    AppWrapperRunner() {
        belnodor.R.SdkRegistry.resetInstance();
        ClassHierarchy.resetInstance();
        ComponentRegistry.reset();
        LifecycleMethodResolver.resetInstance();
        PartialRegistry.reset();
        ManifestEditor.reset();
        ClassRegistry.reset();
        InstrumentationFilter.reset();
        logger = null;
        PackageRegistry.reset();
        ProjectProperties.reset();
        DexReferenceRegistry.reset();
        ViewRegistry.getInstance();
        ViewRegistry.clear();
        Bootstrap.reset();
        PackageTree.resetInstance();
        FileLogger.reset();
        CreativeDiscoveryFilter.reset();
    }

    final void disablePostSteps() {
        this.postStepsEnabled = false;
    }

    final void disableInstrumentation() {
        this.instrumentEnabled = false;
    }

    final void disableAnalysis() {
        this.analysisEnabled = false;
    }

    final void enableFullInstrumentation() {
        this.fullInstrumentation = true;
    }

    final void setPaths(String apkPath, String outputPath) {
        this.apkPath = apkPath;
        this.outputPath = outputPath;
    }

    final void enableManifestFile() {
        this.fromManifestFile = true;
    }

    final void enableLogging() {
        this.loggingEnabled = true;
    }

    /**
     * Steps run in a fixed order because each one reads registries filled by the earlier ones.
     * Optional inputs load only when their path is non-null, then components are read and the
     * analysis runs. After that come the post steps, then instrumentation, then the report.
     */
    final void run(List inputFiles, String filterFilePath, String manifestRootPath, List libs, String analyticsFilePath, String nameMapFilePath, boolean isMultiDex, boolean applyOverride, String bootstrapPathString, boolean requiresUpgrade, boolean forceInstrumentation, boolean dexMerge, String applicationClassName, String extractUsageFilePath, boolean isVerbose, IWrapperLoggable loggerImpl) {
        logger = loggerImpl;
        if (analyticsFilePath != null) {
            SdkRegistry.getInstance().loadDatabase(analyticsFilePath, applicationClassName);
        }

        if (nameMapFilePath != null) {
            SdkNameResolver.load(nameMapFilePath);
        }

        if (filterFilePath != null) {
            InstrumentationFilter.getInstance().loadFilters(filterFilePath);
        }

        // If the log file cannot be opened, file logging is switched back off and the run goes on
        // without it.
        if (loggingEnabled) {
            FileLogger fileLogger = FileLogger.getInstance();
            fileLogger.setEnabled(true);
            try {
                fileLogger.open();
            } catch (FileNotFoundException e) {
                fileLogger.setEnabled(false);
                e.printStackTrace();
            }
        }

        ManifestEditor lManifestEditor = ManifestEditor.getInstance();
        if (fromManifestFile) {
            ManifestHelper dedicatedManifestEditor = new ManifestHelper();
            // libs must be non-empty here, and its first element is a path, not a library.
            String lString = (String) libs.get(0);

            FileReader lReader = null;
            try {
                lReader = new FileReader(new File(lString));
                // The JSON must be an object with the arrays activities, services, receivers,
                // providers, views and fragments. Gson returns null for a missing key, so a
                // missing array fails at its size() call.
                JsonObject lObject = (JsonObject) new JsonParser().parse(lReader);
                JsonArray lActivities = lObject.getAsJsonArray("activities");
                for (int i = 0; i < lActivities.size(); ++i) {
                    String name = lActivities.get(i).getAsString();
                    // A non-empty result is the key of the SDK that owns the class. An empty
                    // result skips the class, so app-owned components are not recorded.
                    String sdk = SdkRegistry.getInstance().lookupSdkPackage(name, false);
                    if (!sdk.isEmpty()) {
                        SdkRegistry.getInstance().getSdkInfo(sdk).setHasActivities(true);
                        SdkRegistry.getInstance().getSdkInfo(sdk).addActivity(name);
                        FileLogger.getInstance().logSdkClass(sdk, name);
                    }
                }

                JsonArray lServices = lObject.getAsJsonArray("services");
                for (int i = 0; i < lServices.size(); ++i) {
                    String name = lServices.get(i).getAsString();
                    String sdk = SdkRegistry.getInstance().lookupSdkPackage(name, false);
                    if (!sdk.isEmpty()) {
                        SdkRegistry.getInstance().getSdkInfo(sdk).setHasServices(true);
                        SdkRegistry.getInstance().getSdkInfo(sdk).addService(name);
                        FileLogger.getInstance().logSdkClass(sdk, name);
                    }
                }

                JsonArray lReceivers = lObject.getAsJsonArray("receivers");
                for (int i = 0; i < lReceivers.size(); ++i) {
                    String name = lReceivers.get(i).getAsString();
                    String sdk = SdkRegistry.getInstance().lookupSdkPackage(name, false);
                    if (!sdk.isEmpty()) {
                        SdkRegistry.getInstance().getSdkInfo(sdk).setHasReceivers(true);
                        SdkRegistry.getInstance().getSdkInfo(sdk).addReceiver(name);
                        FileLogger.getInstance().logSdkClass(sdk, name);
                    }
                }

                JsonArray lProviders = lObject.getAsJsonArray("providers");
                for (int i = 0; i < lProviders.size(); ++i) {
                    String name = lProviders.get(i).getAsString();
                    String sdk = SdkRegistry.getInstance().lookupSdkPackage(name, false);
                    // Every provider goes to markFirebase, including those that match no SDK.
                    PackageMappings.markFirebase(name);
                    if (!sdk.isEmpty()) {
                        SdkRegistry.getInstance().getSdkInfo(sdk).setHasProviders(true);
                        SdkRegistry.getInstance().getSdkInfo(sdk).addProvider(name);
                        FileLogger.getInstance().logSdkClass(sdk, name);
                    }
                }

                JsonArray lViews = lObject.getAsJsonArray("views");
                for (int i = 0; i < lViews.size(); ++i) {
                    String name = lViews.get(i).getAsString();
                    // Every view is added to ViewRegistry whether or not an SDK owns it. Fragments
                    // below take the same path, and the owning SDK records them through addView.
                    ViewRegistry.getInstance().addViewClass(name);
                    String sdk = SdkRegistry.getInstance().lookupSdkPackage(name, false);
                    if (!sdk.isEmpty()) {
                        SdkRegistry.getInstance().getSdkInfo(sdk).addView(name);
                        FileLogger.getInstance().logSdkClass(sdk, name);
                    }
                }

                JsonArray lFragments = lObject.getAsJsonArray("fragments");
                for (int i = 0; i < lFragments.size(); ++i) {
                    String name = lFragments.get(i).getAsString();
                    ViewRegistry.getInstance().addViewClass(name);
                    String sdk = SdkRegistry.getInstance().lookupSdkPackage(name, false);
                    if (!sdk.isEmpty()) {
                        SdkRegistry.getInstance().getSdkInfo(sdk).addView(name);
                        FileLogger.getInstance().logSdkClass(sdk, name);
                    }
                }
            }
            catch (FileNotFoundException e) {
                logException(e);
            }
            finally {
                if (lReader != null) {
                    try {
                        lReader.close();
                    } catch (IOException e) {
                        logException(e);
                    }
                }
            }
        } else {
            // The third argument is true only when neither analysis nor instrumentation will run,
            // that is, a manifest-only pass.
            lManifestEditor.load(libs, manifestRootPath, !analysisEnabled && !instrumentEnabled, apkPath, outputPath);
            lManifestEditor.applyApplicationOverride(applyOverride);
        }

        // Runs after either manifest path, so the component registrations above are in place
        // first.
        PackageMappings.migrateAnalytics();

        if (analysisEnabled) {
            analyzeSdks(inputFiles, lManifestEditor.getApplicationClass());
        }
        // In analysis-only mode, the debugger state and the whole SDK registry are dumped for
        // inspection.
        if (analysisEnabled && !instrumentEnabled) {
            Debugger.dump();
            loggerImpl.debug(SdkRegistry.getInstance().toString());
        }

        if (postStepsEnabled) {
            lManifestEditor.addConfigMetaData();
            lManifestEditor.patchFacebookAppId();
            lManifestEditor.patchGamesAppId();
            lManifestEditor.patchAppStateAppId();
            lManifestEditor.writeManifest();
        }

        if (instrumentEnabled) {
            // The dex level is initialised just before the instrumentor is built, and only when
            // instrumenting.
            DescriptorUtils.initDexLevel();
            DexInstrumentor instrumentor = new DexInstrumentor(isMultiDex, bootstrapPathString, forceInstrumentation, dexMerge, fullInstrumentation, isVerbose, extractUsageFilePath);
            long t = System.currentTimeMillis();
            instrumentor.instrumentDexFiles(inputFiles, applyOverride);
            logger.info("\nInstrumentation took " + (System.currentTimeMillis() - t) + " ms\n");
        }

        // The two flags are opposites, so the report holds either the manifest section or the
        // AdMob is_really_used check, never both.
        if (analysisEnabled || instrumentEnabled) {
            writeReport(this.instrumentEnabled, !this.instrumentEnabled);
        }
    }


    /**
     * Registers the classes of the inputs, links subclasses to their ancestors and, in
     * analysis-only mode, works out which SDK code is used. The results go into SdkRegistry and
     * the other registries rather than being returned.
     */
    private void analyzeSdks(List inputStreams, String applicationClassName) {
        ClassCollector pkgExtractor = new ClassCollector(this.instrumentEnabled);
        UsageAnalyzer usageAnalyzer = new UsageAnalyzerImpl();
        Analyzer sdkAnalyzer = new SdkAnalyzerImpl();
        ProgenyDetector progenyDetector = new ProgenyDetector();
        try {
            List updatedFiles = new ArrayList();
            int lindex = 0;
            // When instrumenting, the last input is left out of the analysis. For example, with
            // three inputs only the first two are analyzed.
            if (instrumentEnabled) {
                lindex = 1;
            }
            for (int i = 0; i < inputStreams.size() - lindex; i++) {
                updatedFiles.add(inputStreams.get(i));
            }
            // Only inputs that exist on disk go on to class registration.
            SdkBuildResult buildResult = pkgExtractor.filterExistingFiles(updatedFiles);
            long t = System.currentTimeMillis();
            pkgExtractor.registerClasses(buildResult);
            logger.debug("\nextractSdksInterface took: " + String.valueOf(System.currentTimeMillis() - t) + " ms");

            // Called after every class is registered and before the hierarchy is walked.
            SdkRegistry.getInstance().disableFullScan(false);

            t = System.currentTimeMillis();
            progenyDetector.detectProgenies();
            logger.debug("detectProgenies took: " + String.valueOf(System.currentTimeMillis() - t) + " ms");
            PackageMappings.pruneAuth();
            // Usage marking and SDK analysis run only without instrumentation. When instrumenting,
            // only class registration and progeny detection take place.
            if(!instrumentEnabled) {
                t = System.currentTimeMillis();
                ProgenyDetector.markUsedViewsHierarchy();
                logger.debug("MarkUsedViewsHierarchy took: " + String.valueOf(System.currentTimeMillis() - t) + " ms");

                t = System.currentTimeMillis();
                usageAnalyzer.analyzeUsage(buildResult);
                logger.debug("analyzeSdksUsage took: " + String.valueOf(System.currentTimeMillis() - t) + " ms");

                t = System.currentTimeMillis();
                sdkAnalyzer.analyze(buildResult);
                logger.debug("sdk analyzer took: " + String.valueOf(System.currentTimeMillis() - t) + " ms\n");
            }
            // Reached only on success; an IOException skips it and is logged.
            buildResult.release();
        } catch (IOException e) {
            logException(e);
        }
    }

    /**
     * Joins several jars into one. combinedLibs is split on the platform path separator, for
     * example "a.jar:b.jar" on Unix. Repeated paths collapse in the set, and its order is
     * unspecified. When two jars hold the same entry name, the first one written is kept and later
     * copies are skipped. JarInputStream reads each input's manifest separately, so those
     * manifests are not copied as entries.
     */
    static void mergeJars(String combinedLibs, String outputJar) throws IOException {
        HashSet<String> libs = new HashSet<>(Arrays.asList(combinedLibs.split(File.pathSeparator)));
        FileOutputStream fosblibootstrap = null;
        JarOutputStream jarOut = null;

        try {
            fosblibootstrap = new FileOutputStream(outputJar);
            jarOut = new JarOutputStream(fosblibootstrap);

            for (String libName : libs) {
                FileInputStream fis = new FileInputStream(libName);
                JarInputStream jais = new JarInputStream(fis);

                try {
                    byte[] buffer = new byte[1024];
                    JarEntry entry;
                    while ((entry = jais.getNextJarEntry()) != null) {
                        try {
                            // A ZipException here is allowed only for a duplicate name. Any other
                            // ZipException is thrown again and ends the merge.
                            jarOut.putNextEntry(entry);
                        } catch (ZipException e) {
                            if (!e.getMessage().contains("duplicate entry")) {
                                throw e;
                            }
                            continue;
                        }
                        int count;
                        // Copies the entry's bytes in chunks of up to 1024 bytes until the input
                        // entry ends.
                        while ((count = jais.read(buffer, 0, buffer.length)) != -1) {
                            jarOut.write(buffer, 0, count);
                        }
                    }
                } finally {
                    jais.close();
                    fis.close();
                }
            }
        } finally {
            if (jarOut != null) {
                jarOut.close();
            }
            if (fosblibootstrap != null) {
                fosblibootstrap.close();
            }
        }
    }


    /**
     * Deletes the files in output_jar_path that JarFileFilter accepts. Subfolders are not visited,
     * and delete results are ignored.
     */
    public static void clearDirectory(String output_jar_path, String folderName) {
        tempFilePrefix = folderName;
        File dir = new File(output_jar_path);

        File[] files = dir.listFiles(new JarFileFilter());
        // A folder that does not exist yet holds nothing to delete.
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }


    /**
     * Builds the report in two passes. The first maps each SDK name to its method names, each with
     * an empty set. The second replaces each SDK's entry with a full record. Gson then writes the
     * tree as UTF-8 to app_output.json in the output directory.
     */
    private static void writeReport(boolean writeManifestEdits, boolean writeIsReallyUsed) {
        SdkUsageMap omap = new SdkUsageMap();
        // Keys are SDK display names from getName. Two registry keys with the same name therefore
        // share one entry, and the later one overwrites it.
        for (String sdk : SdkRegistry.getInstance().getSdkKeys()) {
            PackageEntry pkg = SdkRegistry.getInstance().getSdkInfo(sdk);
            String sdkName = pkg.getName();

            for (MethodRef method : pkg.getMethods()) {
                String methodName = method.getName();
                if (!omap.containsKey(sdkName)) {
                    omap.put(sdkName, new ClassUsageMap());
                }

                // The cast needs ClassUsageMap to be a HashMap at runtime.
                HashMap cmap = (HashMap) omap.get(sdkName);
                if (!cmap.containsKey(methodName)) {
                    cmap.put(methodName, new HashSet());
                }
            }
        }

        Gson serializer = new Gson();
        JsonParser parser = new JsonParser();
        // The Gson round trip turns the map into a JsonObject, so the loop below can swap in
        // per-SDK records.
        JsonObject methods = (JsonObject) parser.parse(serializer.toJson(omap));

        for (String sdk : SdkRegistry.getInstance().getSdkKeys()) {
            PackageEntry pkg = SdkRegistry.getInstance().getSdkInfo(sdk);

            String sdkName = pkg.getName();

            // An SDK with no methods never got an entry, so it gets an empty usage object.
            JsonObject usage = methods.getAsJsonObject(sdkName);
            if (usage == null) {
                usage = new JsonObject();
            }

            JsonObject sdkData = new JsonObject();
            // Method names show only for used SDKs. For example, a used SDK with methods a and b
            // gets {"a":[],"b":[]}, and an unused one gets {}.
            if (pkg.isUsed()) {
                sdkData.add("static_analysis", usage);
            } else {
                sdkData.add("static_analysis", new JsonObject());
            }
            sdkData.addProperty("methods_count", pkg.getMethodsCount());
            sdkData.addProperty("is_sdk_wrapped", true);
            sdkData.addProperty("is_sdk_used", pkg.isUsed());
            sdkData.addProperty("version", pkg.getVersion());

            JsonObject extraData = new JsonObject();
            if (pkg.isFabricKit()) {
                extraData.addProperty("is_fabric_kit", true);
            }
            // Only in analysis-only mode. The com.google.ads entry is flagged as not really used
            // when it is used but has no manifest components and no views, and every class it uses
            // is the advertising id client.
            if (writeIsReallyUsed && sdk.equals("com.google.ads") && pkg.isUsed() && !pkg.hasManifestComponents() && pkg.getViews().size() == 0 && onlyUsesAdvertisingId(pkg)) {
                logger.debug("\nmarking AdMob as not really used (only used for the AdvertisingId); method count = " + pkg.getMethodsCount());
                extraData.addProperty("is_really_used", false);
            }
            sdkData.add("extra_data", extraData);

            JsonArray deps = (JsonArray) parser.parse(serializer.toJson(pkg.getDependents()));
            if (deps.size() > 0) {
                sdkData.add("dependents", deps);
            }

            // Removing first makes the method stub be replaced rather than merged.
            methods.remove(sdkName);
            methods.add(sdkName, sdkData);
        }

        JsonObject namespaces = new JsonObject();
        JsonObject lroot = new JsonObject();
        ManifestEditor manifestEditor = ManifestEditor.getInstance();
        // App name, package, versions, permissions and features are written only when
        // instrumenting.
        if (writeManifestEdits) {
            lroot.addProperty("app_name", manifestEditor.getAppLabel());
            lroot.addProperty("package_name", manifestEditor.getPackageName());
            // min_sdk is left out when the version is zero or negative.
            if (ManifestEditor.getInstance().getMinSdkVersion() > 0) {
                namespaces.addProperty("min_sdk", manifestEditor.getMinSdkVersion());
            }
            Set versionInfoSet = ManifestEditor.getInstance().getVersionInfos();
            if (versionInfoSet.size() > 0) {
                JsonArray jVersions = new JsonArray();
                Iterator iterator = versionInfoSet.iterator();
                while ((iterator.hasNext())) {
                    VersionInfo vi = (VersionInfo) iterator.next();
                    JsonObject jVersionInfo = new JsonObject();
                    jVersionInfo.addProperty("version_code", vi.getVersionCode());
                    jVersionInfo.addProperty("version_name", vi.getVersionName());
                    jVersions.add(jVersionInfo);
                }
                namespaces.add("versions", jVersions);
            }
            JsonArray jPermissions = (JsonArray) parser.parse(serializer.toJson(manifestEditor.getPermissions()));
            if (jPermissions.size() > 0) {
                namespaces.add("permissions", jPermissions);
            }
            JsonArray jFeatures = (JsonArray) parser.parse(serializer.toJson(manifestEditor.getFeatures()));
            if (jFeatures.size() > 0) {
                namespaces.add("features", jFeatures);
            }
        }
        // Build info is added only when present and non-empty, and loadConfig must be able to
        // parse it.
        String imap = AppWrapper.getBuildInfo();
        if (imap != null && !imap.equals("")) {
            namespaces.add("build_info", loadConfig(imap));
        }

        Set uncategorized_sdks = PackageTree.getInstance().getAllPaths();

        namespaces.add("sdks", methods);
        if (uncategorized_sdks.size() > 0) {
            namespaces.add("other_sdks", (JsonArray) parser.parse(serializer.toJson(uncategorized_sdks)));
        }

        namespaces.add("dex_references", parser.parse(DexReferenceRegistry.getInstance().toJson()));

        lroot.add("app", namespaces);
        // mkdir creates only the last folder, so the parent must already exist.
        File f = new File(AppWrapper.getOutputDirectory());
        if (!f.exists()) {
            f.mkdir();
        }

        File file = new File(String.format("%s/%s", AppWrapper.getOutputDirectory(), "app_output.json"));
        // The resources close in reverse order, the writer first, so its buffered text reaches the
        // file.
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8")) {
            String jsonText = lroot.toString();
            writer.write(jsonText, 0, jsonText.length());
        } catch (IOException e) {
            logException(e);
        }
    }

    /**
     * Parses config as a JSON object and adds every project property under input_properties.
     */
    static JsonObject loadConfig(String config) {
        JsonParser parser = new JsonParser();
        JsonObject obj = (JsonObject) parser.parse(config);
        // The value is discarded, but the call fails when rootProjectDir is absent or not a
        // primitive. The config must therefore carry that key.
        obj.get("rootProjectDir").getAsString();

        Set props = ProjectProperties.getProperties().stringPropertyNames();
        if (props != null) {
            JsonObject jProps = new JsonObject();
            Iterator iterator = props.iterator();
            while (iterator.hasNext()) {
                String propKey = (String) iterator.next();
                jProps.addProperty(propKey, ProjectProperties.getProperties().getProperty(propKey));
            }
            obj.add("input_properties", jProps);
        }

        return obj;
    }

    /**
     * Returns true when every used class name starts with the AdvertisingIdClient path, and also
     * when none are used. Nested classes such as AdvertisingIdClient$Info match through the
     * prefix.
     */
    static boolean onlyUsesAdvertisingId(PackageEntry admob) {
        for (ClassRef classRef : admob.getUsedClasses()) {
            if (!classRef.getName().startsWith("com/google/android/gms/ads/identifier/AdvertisingIdClient")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the logger.
     */
    public static IWrapperLoggable getLogger() {
        // Null after construction until run assigns it.
        return logger;
    }

    /**
     * Logs the given exception.
     */
    public static void logException(Exception e){
        // Needs a non-null logger; before run it throws NullPointerException.
        logger.exception(e);
    }
}
