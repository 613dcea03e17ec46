/*
 * Turns an input apk into an unsigned, instrumented copy beside it. main runs fixed steps and
 * stops at the first one that returns false: read and check the properties file, extract two dex
 * files and list.enc from the running jar, unzip the apk into a private folder, collect its dex
 * files, write a multidex keep list, run AppWrapper on them, replace the unzipped dex files with
 * its output, delete signature files, and zip the folder under a new name. The steps share static
 * paths set by setPathsAndVariables, so that step must run first. The dex list changes meaning
 * after the replace step.
 */
package com.safedk.nativeplugin;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.infra.BuildConfig;
import com.safedk.infra.JarUtils;
import com.safedk.infra.Utils;
import com.safedk.infra.communication.uploads.UploadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Wraps the dex files of an apk and writes an unsigned apk next to it.
 */
public class NativePlugin {
    // input params
    private static final String ANDROID_SDK = "androidSDK";
    private static final String API_KEY = "apiKey";
    private static final String SERVER_URL = "serverUrl";
    private static final String COMPILE_URL = "compile_url";
    private static final String LOGGER_DEBUG_MODE = "loggerDebugMode";
    private static final String REPORT_INTERVAL = "reportInterval";
    private static final String IS_ILOG = "isIlog";
    private static final String IS_MINIMAL_MAIN_DEX = "isMinimalMainDex";
    /**
     * These keys, together with apiKey and androidSDK, must be present; the remaining keys go to
     * the wrapper unchecked and may be null.
     */
    private static final String APK_FILE = "apkFile";
    private static final String VERSION_CODE = "versionCode";
    private static final String VERSION_NAME = "versionName";
    private static final String MANIFEST_FILE = "manifestFile";
    private static final String RES_PATH = "resPath";

    // variables
    static String inputAPK;
    static String rootProject;
    static String outputAPK;
    static String versionCode;
    static String versionName;
    static File androidManifestFile;
    static File resourceFolder;
    static File projectPrivateDir;
    static File appDexFile;
    static File androidSupportMultidexFile;
    static File bootClassPath;
    /**
     * Dex files the current step works on: first those unzipped from the apk, then, after
     * updateApplicationDexFile rescans, the wrapper's outputs, in the reverse of the folder
     * listing.
     */
    static List<File> applicationDexFiles = new ArrayList<File>();
    static File encSdkList;
    static String apkOutputFolder;
    static File projectSafedkDexDir;

    static final String APK_EXTENSION = ".apk";
    static final String SAFEDK_UNSIGNED = ".safedk.unsigned";
    static final String JsonOutputFile = "app_output.json";
    static final String META_INF_FOLDER = "META-INF/";
    static final String INFLATED_APK_FOLDER = "inflated_apk/";
    static String SAFEDK_PROPERTIES = "applovin-quality-service.properties";
    private static final String SDKS_LIST_PATH = "sdks_list_path";
    private static final String SDKS_LIST_ENV = "sdks_list_env";
    static Throwable exception;
    /**
     * Loaded once from the file named by args[0]; wrapDex reads the optional keys from it again.
     */
    static Properties inputProps = new Properties();

    public static void main(String[] args) {
        // args[0] must be the path of the properties file, and any further arguments are ignored.
        if (args.length == 0) {
            Log.getInstance().logError("input file containing application info not found");
            return;
        }

        if (!setPathsAndVariables(args[0])) {
            return;
        }

        if (!extractFilesFromPlugin()) {
            return;
        }

        if (!unzipApk()) {
            return;
        }

        if (!scanApplicationDexFiles(apkOutputFolder)) {
            return;
        }

        if (!createAdobeMultiDexfile()) {
            return;
        }

        if (!wrapDex()) {
            return;
        }

        if (!updateApplicationDexFile()) {
            return;
        }

        if (!removeCertificateFiles()) {
            return;
        }

        // Its result is not checked, so a failed zip ends main after only the logged exception.
        createApk();

    }

    /**
     * Deletes .DSA, .RSA and .SF files directly under META-INF. A missing folder or a failed delete
     * is ignored, and the method always returns true.
     */
    private static boolean removeCertificateFiles() {
        File metaInfDir = new File(apkOutputFolder
                + File.separator + META_INF_FOLDER);
        // listFiles gives null when the folder is absent, which skips the loop; only direct
        // children are checked, not subfolders.
        File[] certificateFiles = metaInfDir.listFiles();
        if (certificateFiles != null) {
            for (File item : certificateFiles) {
                String fileName = item.getName();
                if (item.isFile()
                        && (fileName.endsWith(".DSA") || fileName.endsWith(".RSA") || fileName.endsWith(".SF"))) {
                    Log.getInstance().logDebug("Removing file: " + fileName);
                    item.delete();
                }
            }
        }

        return true;
    }

    /**
     * Writes multidex.keep with the Adobe AIR and android support multidex classes
     * that are listed as main dex classes of the main dex file, classes.dex.
     */
    static boolean createAdobeMultiDexfile() {
        // When no dex files were found, no keep file is written and the step still succeeds.
        if (applicationDexFiles.size() == 0) {
            return true;
        }

        String tempMain = projectPrivateDir.getAbsolutePath() + File.separator + "multidex.keep.tmp";
        // The --list-main run writes the main dex class names of classes.dex into tempMain. The
        // scanned list follows the folder's listing, so any of the dex files may come first in it.
        String[] allArgs = new String[3];
        allArgs[0] = "--list-main";
        allArgs[1] = new File(apkOutputFolder, "classes.dex").getAbsolutePath();
        allArgs[2] = tempMain;

        try {
            // Runs the wrapper in the same process, and any exception from it aborts the pipeline.
            AppWrapper.main(allArgs);
        } catch (Exception e) {
            Log.getInstance().logException(e);
            return false;
        }

        BufferedReader br = null;
        PrintWriter pw = null;
        boolean success = true;
        try {
            // Opening the writer first creates or truncates multidex.keep, so the file exists
            // after this step even if reading the temporary list fails.
            pw = new PrintWriter(projectPrivateDir.getAbsolutePath() + File.separator + "multidex.keep");
            br = new BufferedReader(new FileReader(tempMain));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    // Each matching name becomes a class file path, so
                    // android/support/multidex/MultiDex gives
                    // android/support/multidex/MultiDex.class; names matching none of the three
                    // prefixes are dropped.
                    if (line.startsWith("com/adobe/air/") || line.startsWith("air/com/") || line.startsWith("android/support/multidex")) {
                        pw.println(line + ".class");
                    }
                }
            }

            pw.flush();
        } catch (IOException e) {
            success = false;
            Log.getInstance().logException(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e) {
            }
        }
        return success;
    }

    static boolean scanApplicationDexFiles(String apkFolder) {
        // Cleared first, so a rescan replaces the list instead of extending it; the method always
        // returns true.
        applicationDexFiles.clear();

        File bf = new File(apkFolder);
        File[] files = bf.listFiles();
        for (File f : files) {
            if (f.getName().endsWith(".dex")) {
                // Inserting at index 0 reverses the listing, so a.dex then b.dex yields [b.dex,
                // a.dex]; files not ending in .dex are skipped.
                applicationDexFiles.add(0, f);
            }
        }

        return true;
    }

    /**
     * unzip the apk under .safedk/inflated_apk
     */
    static boolean unzipApk() {
        // remove old output
        File oldApkFolder = new File(apkOutputFolder);
        // Clears the previous run's folder so that stale files are not zipped into the new apk.
        Utils.deleteDirectory(oldApkFolder);

        byte[] buffer = new byte[1024];

        ZipInputStream zis;
        try {
            zis = new ZipInputStream(new FileInputStream(inputAPK));
        } catch (FileNotFoundException e) {
            Log.getInstance().logException(e);
            return false;
        }

        try {
            // entries that would land outside the output folder are skipped
            String outputRoot = new File(apkOutputFolder).getCanonicalPath() + File.separator;

            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(apkOutputFolder + File.separator + fileName);
                // An entry named ../x resolves above the output root, fails the prefix check and
                // is skipped.
                if (!newFile.getCanonicalPath().startsWith(outputRoot)) {
                    ze = zis.getNextEntry();
                    continue;
                }

                // Parent folders are created before writing, since an archive need not list
                // directory entries ahead of the files inside them.
                if (newFile.getParentFile() != null) {
                    new File(newFile.getParent()).mkdirs();
                }
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    ze = zis.getNextEntry();
                    continue;
                }

                FileOutputStream fos = new FileOutputStream(newFile);

                int len;
                // read returns -1 at the end of the current entry, which ends the copy.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }

                fos.close();
                ze = zis.getNextEntry();
            }

            zis.closeEntry();

        } catch (IOException e) {
            Log.getInstance().logException(e);
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e1) {
            }
        }

        Log.getInstance().logDebug("Unzipping " + inputAPK + " successful");
        return true;
    }

    static boolean createApk() {
        System.out.print("Creating " + outputAPK);
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(outputAPK);
            zos = new ZipOutputStream(fos);

            File sourceFile = new File(apkOutputFolder);
            File[] files = sourceFile.listFiles();
            // Each top-level item is zipped under its own name, so the folder's contents become
            // the archive root; for example, inflated_apk/res/a.xml becomes res/a.xml.
            for (File f : files) {
                zipFile(f, f.getName(), zos);
            }
        } catch (IOException e) {
            Log.getInstance().logException(e);
            return false;
        } finally {
            try {
                if (zos != null) {
                    zos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }

        return true;
    }

    static void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        if (fileToZip.isDirectory()) {
            // A directory is written as an empty entry whose name ends in "/", and then its
            // children follow recursively. Entry names always use "/", whatever the platform.
            zipOut.putNextEntry(new ZipEntry(fileName + "/"));
            zipOut.closeEntry();
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
            }
            return;
        }

        // Streams one file into the entry in 1024-byte blocks; the entry is closed by the next
        // putNextEntry or when the stream is closed.
        FileInputStream fis = new FileInputStream(fileToZip);
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        byte[] bytes = new byte[1024];
        int length;
        // read returns 0 only for an empty buffer, so the loop ends on -1 at end of file.
        while ((length = fis.read(bytes)) >= 0) {
            zipOut.write(bytes, 0, length);
        }
        fis.close();
    }

    /**
     * inits all paths and input variables. Logs an error and returns false if required input is missing
     */
    private static boolean setPathsAndVariables(String inputFilePath) {
        try {
            FileReader f = new FileReader(inputFilePath);
            // Any read error, including a missing file, makes setup fail.
            inputProps.load(f);
        } catch (IOException e) {
            Log.getInstance().logError("property file was not read " + inputFilePath);
            return false;
        }

        // validate input
        String propName = API_KEY;
        // Checks run in order, and the first missing value is logged and stops setup.
        String apiKey = inputProps.getProperty(propName);
        if (apiKey == null) {
            Log.getInstance().logError(propName + " property was not found");
            return false;
        }

        propName = ANDROID_SDK;
        String sdkPath = inputProps.getProperty(propName, null);
        if (sdkPath == null) {
            Log.getInstance().logError(propName + " property was not found");
            return false;
        }

        bootClassPath = new File(sdkPath);
        // The path must exist on disk, but the file itself is not opened here.
        if (!bootClassPath.exists()) {
            Log.getInstance().logError("android sdk jar was not found");
            return false;
        }

        // validate input apk
        inputAPK = inputProps.getProperty(APK_FILE, null);
        if (inputAPK == null) {
            Log.getInstance().logError("inputAPK property was not found");
            return false;
        }

        File apkFile = new File(inputAPK);
        rootProject = apkFile.getParent();
        // A bare name such as app.apk has no parent and is rejected, since all output is placed
        // beside the apk.
        if (rootProject == null) {
            Log.getInstance().logError("inputAPK should include full path to the apk file");
            return false;
        }

        versionName = inputProps.getProperty(VERSION_NAME, null);
        if (versionName == null) {
            Log.getInstance().logError(VERSION_NAME + " property was not found");
            return false;
        }

        versionCode = inputProps.getProperty(VERSION_CODE, null);
        if (versionCode == null) {
            Log.getInstance().logError(VERSION_CODE + " property was not found");
            return false;
        }

        propName = MANIFEST_FILE;
        String manifest = inputProps.getProperty(propName, null);
        if (manifest == null) {
            Log.getInstance().logError(propName + " property was not found");
            return false;
        }
        androidManifestFile = new File(manifest);

        propName = RES_PATH;
        String res = inputProps.getProperty(propName, null);
        if (res == null) {
            Log.getInstance().logError(propName + " property was not found");
            return false;
        }
        resourceFolder = new File(res);

        // create output apk name: insert the unsigned suffix before the apk extension
        String signedAppName = apkFile.getName();
        // Every ".apk" in the name gets SAFEDK_UNSIGNED inserted before it, and the result sits in
        // the apk's own folder.
        String unsignedAppName = signedAppName.replace(APK_EXTENSION, SAFEDK_UNSIGNED + APK_EXTENSION);
        outputAPK = rootProject + File.separator + unsignedAppName;

        // .safedk project private folder
        projectPrivateDir = new File(rootProject + File.separator + ".safedk");
        if (!projectPrivateDir.exists()) {
            projectPrivateDir.mkdirs();
        }

        // Ends in a separator, since INFLATED_APK_FOLDER ends in "/".
        apkOutputFolder = projectPrivateDir + File.separator + INFLATED_APK_FOLDER;

        // safedk project folder for dex files
        projectSafedkDexDir = new File(projectPrivateDir + File.separator + "dex");
        // extractFilesFromPlugin deletes and recreates this folder again before filling it.
        if (!projectSafedkDexDir.exists()) {
            projectSafedkDexDir.mkdirs();
        }

        return true;
    }

    private static boolean extractFilesFromPlugin() {
        // target files in the safedk project folders
        String appDexName = "SafeDKAndroid-{ver}.dex".replace("{ver}", BuildConfig.APP_DEX_VERSION);
        appDexFile = new File(projectSafedkDexDir + File.separator + appDexName);

        String multiDexName = "android-support-multidex.dex";
        androidSupportMultidexFile = new File(projectSafedkDexDir + File.separator + multiDexName);

        encSdkList = new File(projectPrivateDir.getAbsolutePath() + File.separator + "list.enc");

        // get jar file
        File pluginJar = null;
        try {
            // Location of the jar or folder this class was loaded from; getPath gives it in
            // decoded form.
            pluginJar = new File(NativePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
        } catch (URISyntaxException e) {
            Log.getInstance().logException(e);
            return false;
        }

        // extract the dex files and the sdk list from the jar file
        if (projectSafedkDexDir.exists()) {
            // Removing the folder first leaves only freshly extracted files in it.
            Utils.deleteDirectory(projectSafedkDexDir);
        }
        projectSafedkDexDir.mkdirs();

        try {
            // Entries are looked up by the target files' names: the two dex files go to the dex
            // folder and list.enc to the private folder.
            JarUtils.extractEntry(pluginJar, appDexFile.getName(), projectSafedkDexDir);
            JarUtils.extractEntry(pluginJar, androidSupportMultidexFile.getName(), projectSafedkDexDir);
            JarUtils.extractEntry(pluginJar, encSdkList.getName(), projectPrivateDir);

        } catch (IOException e) {
            Log.getInstance().logException(e);
            return false;
        }
        return true;
    }

    private static boolean wrapDex() {
        boolean ret = false;
        // set app wrapper properties
        NativeWrapperProperties appWrapperProperties;
        try {
            // Optional keys may be null here, and any Throwable while building the properties
            // fails the step.
            appWrapperProperties = new NativeWrapperProperties(inputProps.getProperty(API_KEY),
                    inputProps.getProperty(COMPILE_URL), inputProps.getProperty(SERVER_URL),
                    inputProps.getProperty(LOGGER_DEBUG_MODE), inputProps.getProperty(REPORT_INTERVAL),
                    inputProps.getProperty(IS_ILOG), inputProps.getProperty(IS_MINIMAL_MAIN_DEX),
                    projectPrivateDir.getAbsolutePath(), null);
        } catch (Throwable e) {
            Log.getInstance().logException(e);
            return ret;
        }

        // Builds a colon-separated classpath from the app dex files in list order, then the
        // multidex dex, then the extracted app dex, e.g.
        // <private>/inflated_apk/classes.dex:<private>/dex/android-support-multidex.dex:<private>/dex/<app
        // dex>.
        StringBuilder inputClasspathSB = new StringBuilder();
        for (File cp : applicationDexFiles) {
            inputClasspathSB.append(cp.getAbsolutePath() + ":");
        }
        inputClasspathSB.append(androidSupportMultidexFile.getAbsolutePath() + ":");
        inputClasspathSB.append(appDexFile.getAbsolutePath());
        appWrapperProperties.setProperty("input_classpath", inputClasspathSB.toString());

        appWrapperProperties.setProperty(SDKS_LIST_PATH, encSdkList.getAbsolutePath());
        appWrapperProperties.setProperty("manifest_path", androidManifestFile.getAbsolutePath());
        appWrapperProperties.setProperty("resources_dir", resourceFolder.getAbsolutePath());
        appWrapperProperties.setProperty("boot_classpath", bootClassPath.getAbsolutePath());

        // Output/ is emptied first so that the later rescan sees only this run's results.
        File outFile = new File(projectPrivateDir + File.separator + "Output/");
        if (outFile.exists()) {
            Utils.deleteDirectory(outFile);
        }
        outFile.mkdirs();

        appWrapperProperties.setProperty("output_dir", outFile.getAbsolutePath());

        // The keep file written earlier in the pipeline, when present, switches the wrapper to
        // multidex mode and points it at that list.
        File multidexKeep = new File(projectPrivateDir.getAbsolutePath() + File.separator + "multidex.keep");
        if (multidexKeep.exists()) {
            appWrapperProperties.setProperty("support_multidex", "true");
            appWrapperProperties.setProperty("multidex_keep_path", multidexKeep.getAbsolutePath());
        }

        appWrapperProperties.setProperty("version_name", versionName);
        appWrapperProperties.setProperty("version_code", versionCode);

        String[] allArgs = new String[2];
        allArgs[0] = "--dex-no-manifest";
        // The properties are saved to a file, and its path becomes the wrapper's second argument.
        allArgs[1] = appWrapperProperties.saveAndGetPropertiesPath();

        try {
            AppWrapper.main(allArgs);
        } catch (Exception e) {
            Log.getInstance().logException(e);
            return ret;
        }
        try {
            // Upload failures are swallowed, so the step's result rests only on
            // UploadManager.apiKeyError.
            UploadManager.uploadIfNeeded(projectPrivateDir.getAbsolutePath(),
                    outFile.getAbsolutePath() + File.separator + JsonOutputFile, 20000, 50000, appWrapperProperties, new WrapperLogger());
        } catch (Throwable e) {
            // ignore
        }
        // Once the wrapper has run, only an invalid-key result makes this step fail.
        if (UploadManager.apiKeyError) {
            System.out.print("Your SafeDK API key is invalid");
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * delete all original dex files and copy the new ones into the inflated apk folder.
     */
    private static boolean updateApplicationDexFile() {
        // delete original dex files
        for (File file : applicationDexFiles) {
            // These paths point into the unzipped folder, so this removes the apk's own dex files;
            // delete results are ignored.
            file.delete();
        }

        // updating the file list with the new wrapped files
        scanApplicationDexFiles(projectPrivateDir + File.separator + "Output/");

        try {
            // copy new files
            for (File f : applicationDexFiles) {
                // Each file is copied by name, so Output/classes2.dex lands at
                // inflated_apk/classes2.dex.
                Utils.copyFile(f.getAbsolutePath(), apkOutputFolder + File.separator + f.getName());
            }
        } catch (IOException e) {
            Log.getInstance().logException(e);
            return false;
        }

        return true;
    }
}
