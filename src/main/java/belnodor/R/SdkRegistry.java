/*
 * Loads a JSON database of SDK descriptions, decrypted first when the path ends in "enc", into one
 * shared registry keyed by each SDK's main package, and maps every known package of an SDK back to
 * that main package. Class names are resolved to an SDK by matching them against those package
 * prefixes, with results cached. A separate remote JSON list fills in versions when attachVersions
 * runs. loadDatabase must run before any lookup. The active-SDK and scan-prefix lists are built
 * once, on first use: later setActive calls do not rebuild them, and only deactivateSdk edits
 * them.
 */
package belnodor.R;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.Bootstrap;
import com.safedk.appwrapper.InvalidDecryptionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import belnodor.debug.Debugger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonIOException;
import belnodor.mapping.ClassDefSdkGetter;
import belnodor.manifest.PackageMappings;

public class SdkRegistry
{
    /**
     * Package names too broad to identify an SDK. attachVersions rejects a remote subPackage equal
     * to one of these when matching by prefix.
     */
    private static List genericPackageRoots = Arrays.asList("analytics", "ads", "android", "com");
    /**
     * Shared registry; resetInstance clears it so the next getInstance starts with empty maps.
     */
    private static SdkRegistry instance = null;
    /**
     * Entries keyed by main package. Reverse order makes iteration, getSdkKeys and the active list
     * run in descending string order.
     */
    private TreeMap sdksByName = new TreeMap(Collections.reverseOrder());
    /**
     * Only read during lookup: any SDK key found here makes a lookup return "".
     */
    private TreeMap disabledPackages = new TreeMap(Collections.reverseOrder());
    /**
     * Every known package, main or extra, mapped to its SDK's main package. Reverse order puts a
     * longer package before any shorter package that is a prefix of it, so "com.a.b" is tried
     * before "com.a".
     */
    private TreeMap packageToSdk = new TreeMap(Collections.reverseOrder());
    private HashMap osInterfaces = new HashMap();
    /**
     * Normalized class name (dots, lower case) to SDK main package, with "" for no match. Misses
     * are cached too, so a later registerPackage does not change a result that is already cached.
     */
    private Map classToSdkCache = new HashMap();
    /**
     * When false, lookups scan only the packages of active SDKs instead of every known package.
     */
    private boolean fullScanEnabled = true;
    private Set excludedSdks = new HashSet();
    /**
     * Parsed remote list used by attachVersions; stays null if the file is absent or unparsable.
     */
    private JsonArray remoteSdkList;
    private ArrayList activeSdkCache;
    private ArrayList scanPrefixCache;

    private SdkRegistry()
    {
    }

    public static SdkRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new SdkRegistry();
        }

        return instance;
    }

    public static void resetInstance()
    {
        instance = null;
    }

    /**
     * A failed read is logged and leaves the text null. Parsing then throws inside
     * parseSdkDatabase's catch, so no SDKs load and the "no SDKs" error below is logged.
     */
    public final void loadDatabase(String databasePath, String remotePath)
    {
        String database;
        try
        {
            Path path = Paths.get(databasePath);
            database = new String(Files.readAllBytes(path));
        }
        catch (IOException e)
        {
            AppWrapperRunner.logException(e);
            database = null;
        }

        // A decryption failure is logged, and parsing then proceeds on the undecrypted text.
        if (databasePath.endsWith("enc"))
        {
            try
            {
                database = Debugger.decrypt(database);
            }
            catch (Exception e)
            {
                AppWrapperRunner.logException(new InvalidDecryptionException());
            }
        }

        this.parseSdkDatabase(database);

        if (this.sdksByName.size() == 0)
        {
            AppWrapperRunner.logException(new RuntimeException("Could not find any SDKs in database. Please contact devsupport@sdk-vendor.example."));
        }

        // The remote list is optional. A null or empty path, a missing file, or bad JSON each
        // leave remoteSdkList unset without stopping the load.
        if (remotePath != null && !remotePath.equals(""))
        {
            try
            {
                File file = new File(remotePath);
                if (file.exists())
                {
                    Path path = Paths.get(remotePath);
                    String text = new String(Files.readAllBytes(path));
                    StringReader reader = new StringReader(text);
                    try
                    {
                        JsonParser parser = new JsonParser();
                        this.remoteSdkList = parser.parse(reader).getAsJsonArray();
                    }
                    catch (JsonIOException ex)
                    {
                        AppWrapperRunner.logException(ex);
                    }
                    catch (JsonSyntaxException ex)
                    {
                        AppWrapperRunner.logException(ex);
                    }
                }
            }
            catch (Exception e)
            {
                AppWrapperRunner.logException(e);
            }
        }
    }

    /**
     * For each array element, the first ";"-separated name in android_package_names becomes the
     * main package and the rest become extra packages. For example, "com.a;com.b" gives main
     * "com.a" and the set {com.b}. An entry whose main package repeats an earlier one replaces it.
     * Any exception stops parsing, keeps the entries added so far, and skips onDatabaseParsed.
     */
    private void parseSdkDatabase(String databaseText)
    {
        StringReader reader = null;
        String SdkPackageName;
        try
        {
            String fabricPackageName = PackageMappings.getFabricPackage();
            String sdkName;
            String uuid;
            String adapterClass;
            String parentPackage;
            String packageAlias;
            boolean shouldWrapOffline;
            boolean is_ad_network;
            Set SDKPackages;

            reader = new StringReader(databaseText);

            JsonParser parser = new JsonParser();
            JsonArray databaseData = parser.parse(reader).getAsJsonArray();

            JsonArray jsonarray = databaseData;
            for (int i = 0; i < jsonarray.size(); i++)
            {
                JsonElement element = jsonarray.get(i);
                JsonObject object = element.getAsJsonObject();

                sdkName = getStringAttribute(object, "name");

                SdkPackageName = "";
                String[] packageNames = getStringAttribute(object, "android_package_names").split(";");

                SDKPackages = new HashSet();
                // the first name is the SDK's main package, the others are added to its package set
                if (packageNames != null)
                {
                    SdkPackageName = packageNames[0];
                    for (int j = 1; j < packageNames.length; j++)
                    {
                        SDKPackages.add(packageNames[j]);
                    }
                }

                uuid = getStringAttribute(object, "uuid");
                adapterClass = getStringAttribute(object, "max_adapter_class");
                parentPackage = getStringAttribute(object, "parent_package_name");
                shouldWrapOffline = getBooleanAttribute(object, "should_wrap_in_offline_mode");
                is_ad_network = getBooleanAttribute(object, "is_ad_network");

                // An alias from Bootstrap joins the package set. If there is none, and this entry
                // is the fabric package, the fabric package name is used instead when one is set.
                packageAlias = Bootstrap.getInstance().getPackageAlias(SdkPackageName);
                if (packageAlias == null && PackageMappings.fabricPackageName().equals(SdkPackageName) && fabricPackageName != null)
                {
                    packageAlias = fabricPackageName;
                }

                if (packageAlias != null)
                {
                    SDKPackages.add(packageAlias);
                }

                // Each extra package and alias points at the main package, and the main package
                // points at itself, so getSdkInfo works from any of them.
                for (String name : (Set<String>) SDKPackages)
                {
                    this.packageToSdk.put(name, SdkPackageName);
                }

                PackageEntry sdkInfo = new PackageEntry(SdkPackageName, parentPackage, sdkName, uuid, SDKPackages, shouldWrapOffline, is_ad_network, adapterClass);
                this.packageToSdk.put(SdkPackageName, SdkPackageName);
                this.sdksByName.put(SdkPackageName, sdkInfo);
            }

            Bootstrap.getInstance().onDatabaseParsed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Missing or JSON-null attributes give an empty string, so callers such as split never see
     * null.
     */
    private static String getStringAttribute(JsonObject object, String attributeName)
    {
        JsonElement jsonElement = object.get(attributeName);
        if (jsonElement != null && !(jsonElement instanceof JsonNull))
        {
            return jsonElement.getAsString();
        }
        return new String();
    }

    /**
     * Missing or JSON-null attributes read as false.
     */
    private static boolean getBooleanAttribute(JsonObject object, String attributeName)
    {
        JsonElement jsonElement = object.get(attributeName);
        if (jsonElement != null && !(jsonElement instanceof JsonNull))
        {
            return jsonElement.getAsBoolean();
        }
        return false;
    }

    public final String getAdapterClass(String sdkPackage)
    {
        return ((PackageEntry)this.sdksByName.get(sdkPackage)).getAdapterClass();
    }

    public final String resolveSdkForClass(String className)
    {
        return this.lookupSdkPackage(className, true);
    }

    /**
     * Normalizes the class name by turning slashes into dots, lower-casing it and dropping a
     * trailing ".class". So "com/Foo/Bar.class" becomes "com.foo.bar". The cache is checked first.
     * Otherwise the first package prefix matching the start of the name gives the SDK.
     */
    public final String lookupSdkPackage(String className, boolean cacheResult)
    {
        String normalized = className.replace('/', '.').toLowerCase();

        if (normalized.endsWith(".class"))
        {
            normalized = normalized.substring(0, normalized.length() - 6);
        }

        if (this.classToSdkCache.containsKey(normalized))
        {
            return (String)this.classToSdkCache.get(normalized);
        }

        // the reverse-ordered map lets a longer package be tried before the package it extends
        Set sdkPrefixes = this.packageToSdk.keySet();
        // A HashSet has no defined order, so when several active prefixes match, the one picked is
        // not fixed.
        if (!this.fullScanEnabled)
        {
            sdkPrefixes = new HashSet(this.getScanPrefixes());
        }

        Iterator iterator = sdkPrefixes.iterator();

        String prefix;
        String sdkPackage = "";

        while (iterator.hasNext())
        {
            prefix = (String)iterator.next();
            // Only the prefix is lower-cased for comparison. The original-case prefix is still the
            // key used to fetch the SDK.
            if (normalized.startsWith(prefix.toLowerCase()))
            {
                sdkPackage = (String)this.packageToSdk.get(prefix);
                break;
            }
        }

        // An excluded or disabled SDK counts as no match, and that "" is cached like any other
        // miss.
        if (this.excludedSdks.contains(sdkPackage) || this.disabledPackages.containsKey(sdkPackage))
        {
            sdkPackage = "";
        }

        // resolveSdkForClass always caches the result. Passing false lets a caller probe without
        // fixing the answer.
        if (cacheResult)
        {
            this.classToSdkCache.put(normalized, sdkPackage);
        }

        return sdkPackage;
    }

    /**
     * The SDK package must already be a key of sdksByName. The optional getter is told which SDK
     * owns the adapter.
     */
    public final void attachAdapter(String sdkPackage, ClassRef adapter, ClassDefSdkGetter classDefSdkGetter)
    {
        PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
        sdkInfo.addAdapter(adapter);
        if (classDefSdkGetter != null)
        {
            classDefSdkGetter.setSdkPackage(sdkPackage);
        }
    }

    public final void attachConfig(String sdkPackage, ClassRef config)
    {
        PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
        sdkInfo.addConfig(config);
    }

    public final void setActive(String sdkPackage, boolean active)
    {
        PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
        sdkInfo.setActive(active);
    }

    /**
     * For each active entry still lacking a version, the remote list is searched in order and the
     * first match's "version" is taken. Entries whose primaryPackage contains "mediation" are
     * skipped.
     */
    public final void attachVersions()
    {
        long startTime = System.currentTimeMillis();
        AppWrapperRunner.getLogger().debug("starting to attach versions");

        for (Object o : sdksByName.entrySet())
        {
            Map.Entry entry = (Map.Entry) o;
            PackageEntry packageEntry = (PackageEntry) entry.getValue();
            if (packageEntry.isActive())
            {
                String sdkName = packageEntry.getPackageName();
                Collection packages = packageEntry.getPackages();
                if (packageEntry.getVersion() == null)
                {
                    JsonArray remoteList = this.remoteSdkList;
                    if (remoteList != null)
                    {
                        JsonArray array = remoteList;

                        for (JsonElement element : (Iterable<JsonElement>) array)
                        {
                            JsonObject object = element.getAsJsonObject();
                            String sdkPackage = object.get("primaryPackage").getAsString();
                            boolean isValid = false;
                            // A match is a primaryPackage that starts with the SDK's main package
                            // or with any of its packages.
                            if (!sdkPackage.contains("mediation"))
                            {
                                if (sdkPackage.startsWith(sdkName))
                                {
                                    isValid = true;
                                }
                                else
                                {
                                    isValid = false;
                                    Iterator iterator = packages.iterator();

                                    while (iterator.hasNext())
                                    {
                                        String packagePrefix = (String)iterator.next();
                                        if (sdkPackage.startsWith(packagePrefix))
                                        {
                                            isValid = true;
                                            break;
                                        }
                                    }
                                }

                                // The fallback uses subPackage. It matches if subPackage is a
                                // prefix of the main package, unless it is a generic root: for
                                // main "com.x.ads", "com.x" matches but "com" does not. It also
                                // matches if subPackage extends the main package.
                                JsonElement subPackage = object.get("subPackage");
                                if (!isValid && subPackage != null)
                                {
                                    String subPackageName = subPackage.getAsString();
                                    if (sdkName.startsWith(subPackageName) && genericPackageRoots.indexOf(subPackageName) < 0)
                                    {
                                        isValid = true;
                                    }
                                    else if (subPackageName.startsWith(sdkName))
                                    {
                                        isValid = true;
                                    }
                                }

                                if (isValid)
                                {
                                    packageEntry.setVersion(object.get("version").getAsString());
                                    break;
                                }
                            }
                        }
                    }
                }

                if (packageEntry.getVersion() == null)
                {
                    AppWrapperRunner.getLogger().debug("Didn't find version for sdkPackage: " + sdkName);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        AppWrapperRunner.getLogger().debug("attaching versions duration: " + (endTime - startTime) + " (ms)");
    }

    public final void setSdkLabel(String sdkPackage, String label)
    {
        PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
        sdkInfo.setLabel(label);
    }

    public final void setOfflineMode(String sdkPackage, boolean offline)
    {
        PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
        sdkInfo.setOfflineWrapped(offline);
    }

    /**
     * Updates the entry and the prefix map together. A later lookup then resolves classes under
     * packageName to this SDK, unless a result for that class is already cached.
     */
    public final void registerPackage(String sdkPackage, String packageName)
    {
        PackageEntry packageEntry = (PackageEntry)this.sdksByName.get(sdkPackage);
        packageEntry.addPackage(packageName);
        this.packageToSdk.put(packageName, sdkPackage);
    }

    /**
     * Removes the package from both the entry and the prefix map. Cached lookups for classes under
     * it keep their old result.
     */
    public final void unregisterPackage(String sdkPackage, String packageName)
    {
        PackageEntry packageEntry = (PackageEntry)this.sdksByName.get(sdkPackage);
        packageEntry.removePackage(packageName);
        this.packageToSdk.remove(packageName);
    }

    public final void activateSdk(String sdkPackage, int sdkStatus)
    {
        ((PackageEntry)this.sdksByName.get(sdkPackage)).setStatus(sdkStatus);
    }

    /**
     * Main packages of active entries, in the registry's descending order. The list is computed
     * once and the same instance is returned afterwards.
     */
    public final ArrayList getActiveSdks()
    {
        if (this.activeSdkCache != null)
        {
            return this.activeSdkCache;
        }
        else
        {
            this.activeSdkCache = new ArrayList();
            Iterator iterator = this.sdksByName.values().iterator();

            while (iterator.hasNext())
            {
                PackageEntry entry = (PackageEntry) iterator.next();
                if (entry.isActive())
                {
                    this.activeSdkCache.add(entry.getPackageName());
                }
            }

            return this.activeSdkCache;
        }
    }

    /**
     * Main and extra packages of active entries, used by lookups when full scan is off. Like the
     * active list, it is built once.
     */
    private ArrayList getScanPrefixes()
    {
        if (this.scanPrefixCache != null)
        {
            return this.scanPrefixCache;
        }
        else
        {
            this.scanPrefixCache = new ArrayList();
            Iterator iterator = this.sdksByName.values().iterator();

            while (iterator.hasNext())
            {
                PackageEntry entry = (PackageEntry)iterator.next();
                if (entry.isActive())
                {
                    this.scanPrefixCache.add(entry.getPackageName());

                    // The loop body is empty: the update clause adds each extra package.
                    for (Iterator packages = entry.getExtraPackages().iterator(); packages.hasNext(); this.scanPrefixCache.add((String)packages.next()))
                    {
                    }
                }
            }

            return this.scanPrefixCache;
        }
    }

    /**
     * Reads lines of 3 or 4 space-separated fields. The key is "field0.field1", and the last field
     * becomes the description, so "a b c d" gives key "a.b" and description "d". Lines with other
     * field counts are warned about and skipped. Results pile up in the shared field across calls,
     * and that field itself is returned.
     */
    public final Map loadInterfaceMap()
    {
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(
                    new InputStreamReader(SdkRegistry.class.getResourceAsStream("/resources/OsInterfaces.txt")));

            String line;
            while ((line = reader.readLine()) != null)
            {
                if (!line.isEmpty())
                {
                    String[] parts = line.split(" ");
                    String description;
                    if (parts.length < 3 || parts.length > 4)
                    {
                        AppWrapperRunner.getLogger().warn("Wrong format is SDK list: " + line);
                    }
                    else
                    {
                        if (parts.length == 4)
                        {
                            description = parts[3];
                        }
                        else
                        {
                            description = parts[2];
                        }
                        osInterfaces.put(String.format("%s.%s", parts[0], parts[1]), new MethodRef(parts[0], parts[1], "", "", description));
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            AppWrapperRunner.logException(e);
        }
        catch (IOException e)
        {
            AppWrapperRunner.logException(e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    AppWrapperRunner.logException(e);
                }
            }
        }
        return this.osInterfaces;
    }

    /**
     * Uses an exact package key, not prefix matching. Unknown packages give false.
     */
    public final boolean isOfflineWrapped(String packageName)
    {
        String sdkPackage = (String)this.packageToSdk.get(packageName);
        if (sdkPackage == null)
        {
            return false;
        }
        else
        {
            PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
            return sdkInfo == null ? false : sdkInfo.isOfflineWrapped();
        }
    }

    /**
     * Uses the same exact-key lookup as isOfflineWrapped, reporting the entry's active flag
     * instead.
     */
    public final boolean isActiveSdkPackage(String packageName)
    {
        String sdkPackage = (String)this.packageToSdk.get(packageName);
        if (sdkPackage == null)
        {
            return false;
        }
        else
        {
            PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
            return sdkInfo == null ? false : sdkInfo.isActive();
        }
    }

    public final void setOsInterface(String sdkPackage, MethodRef osInterface)
    {
        PackageEntry sdkInfo = (PackageEntry) this.sdksByName.get(sdkPackage);
        sdkInfo.addOsInterface(osInterface);
    }

    /**
     * Records the class on the entry and pins its cache result to this SDK, so later lookups skip
     * prefix matching. The cache key uses the same slash-to-dot lower-case form as lookups,
     * without the ".class" strip.
     */
    public final void mapClassToSdk(String sdkPackage, String className)
    {
        PackageEntry sdkInfo = (PackageEntry)this.sdksByName.get(sdkPackage);
        sdkInfo.addMappedClass(className);
        this.classToSdkCache.put(className.replace('/', '.').toLowerCase(), sdkPackage);
    }

    /**
     * Adds the ClassRef elements of every mapped class's getMethods result to the list from
     * getClassRefs, skipping ones already present by equals, and returns that list.
     */
    public final ArrayList collectSdkPlugins(String sdkPackage, boolean includeClasses)
    {
        ArrayList classRefs = ((PackageEntry)this.sdksByName.get(sdkPackage)).getClassRefs();
        Iterator classNames = ((PackageEntry)this.sdksByName.get(sdkPackage)).getMappedClasses().iterator();

        while (classNames.hasNext())
        {
            String className = (String)classNames.next();
            ArrayList methods = ClassHierarchy.getInstance().getClass(className).getMethods();

            Iterator methodIterator = methods.iterator();

            while (methodIterator.hasNext())
            {
                ClassRef classRef = (ClassRef)methodIterator.next();
                if (!classRefs.contains(classRef))
                {
                    classRefs.add(classRef);
                }
            }
        }

        return classRefs;
    }

    public String toString()
    {
        ArrayList activeSdks = this.getActiveSdks();
        if (activeSdks.size() == 0)
        {
            return "No SDKs found in application.\n";
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            Iterator iterator = activeSdks.iterator();

            while (iterator.hasNext())
            {
                String sdkPackage = (String)iterator.next();
                builder.append(((PackageEntry)this.sdksByName.get(sdkPackage)).toString() + "\n");
            }

            return builder.toString();
        }
    }

    /**
     * Resolves any known package, main or extra, to its SDK entry via the prefix map. Returns null
     * for a package that is not a key.
     */
    public final PackageEntry getSdkInfo(String packageName)
    {
        String sdkPackage = (String)this.packageToSdk.get(packageName);
        return sdkPackage == null ? null : (PackageEntry)this.sdksByName.get(sdkPackage);
    }

    /**
     * TreeMap keySet is a live view in descending order.
     */
    public final Set<String> getSdkKeys()
    {
        return this.sdksByName.keySet();
    }

    public final void disableFullScan(boolean enabled)
    {
        this.fullScanEnabled = false;
    }

    /**
     * True only when the class belongs neither to this SDK (as an application class) nor to a
     * related SDK, is not the owner class, and does not contain the parent package in dotted form.
     * The owner must also be known to the class hierarchy. Classes absent from the hierarchy give
     * false. The lookup here caches its result.
     */
    public final boolean isClassAllowed(String sdkPackage, String ownerClass, String className)
    {
        PackageEntry sdkInfo = this.getSdkInfo(sdkPackage);
        String parentPackage = sdkInfo.getParentPackage();
        String classSdk = this.lookupSdkPackage(className, true);
        ClassInfo classInfo = ClassHierarchy.getInstance().getClass(className);
        if (classInfo == null)
        {
            return false;
        }
        else
        {
            boolean sameSdk = sdkPackage.equals(classSdk) && classInfo.isApplicationClass() || className.equals(ownerClass);
            boolean relatedSdk = !parentPackage.isEmpty() && classInfo.isApplicationClass() && this.getSdkInfo(sdkPackage).isRelatedSdk(classSdk);
            // Tag manager classes are not counted as inside the parent package when the SDK being
            // checked is the Google analytics package.
            boolean inParentPackage = !parentPackage.isEmpty() && className.replace('/', '.').contains(parentPackage)
                    && !(className.startsWith("com/google/android/gms/tagmanager") && sdkPackage.equals("com.google.android.gms.analytics"));
            boolean ownerKnown = this.getSdkInfo(sdkPackage) != null && ClassHierarchy.getInstance().getClass(ownerClass.replace('.', '/')) != null;
            return !sameSdk && !relatedSdk && !inParentPackage && ownerKnown;
        }
    }

    /**
     * Acts only on an entry that is currently active. It clears the active and offline flags and
     * removes the SDK from both lazily built lists.
     */
    public final void deactivateSdk(String packageName)
    {
        PackageEntry sdkInfo = this.getSdkInfo(packageName);
        if (sdkInfo != null && sdkInfo.isActive())
        {
            sdkInfo.setActive(false);
            sdkInfo.setOfflineWrapped(false);
            if (this.activeSdkCache != null)
            {
                this.activeSdkCache.remove(sdkInfo.getPackageName());
            }

            if (this.scanPrefixCache != null)
            {
                this.scanPrefixCache.remove(packageName);

                String sdkPackageName;
                // The loop body is empty: the update clause removes each package after the body
                // reads it.
                for (Iterator packages = sdkInfo.getPackages().iterator(); packages.hasNext(); this.scanPrefixCache.remove(sdkPackageName))
                {
                    sdkPackageName = (String)packages.next();
                }
            }

            // Caching "" for each mapped class makes later lookups of those classes report no SDK,
            // overriding mapClassToSdk.
            Iterator mappedClasses = sdkInfo.getMappedClasses().iterator();

            while (mappedClasses.hasNext())
            {
                String mappedClass = (String)mappedClasses.next();
                this.classToSdkCache.put(mappedClass.replace('/', '.').toLowerCase(), "");
            }
        }
    }

    // maps a few package names to the SDK package they are reported under
    public static String remapPackageName(String name)
    {
        if ("com.unity3d.services.core".equals(name))
        {
            name = "com.unity3d.ads";
        }
        else if ("okhttp3".equals(name))
        {
            name = "com.vungle";
        }
        return name;
    }
}
