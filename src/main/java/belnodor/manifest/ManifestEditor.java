/*
 * Parses the main AndroidManifest.xml into a DOM document and reads the package, application
 * class, launcher activity, SDK-owned components, minimum SDK, label, version pairs, permissions
 * and features into fields. It then edits the same document in place and writes it to the output
 * directory. A single lazily created instance holds all of this state, and reset discards it. load
 * has to run first, because the edit and write methods read document or applicationElement. When
 * resources are absent, load reads only the manifest and application elements, so the version,
 * activity, permission and feature sets stay null.
 */
package belnodor.manifest;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.ProjectProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import belnodor.R.LifecycleMethodResolver;
import belnodor.R.PackageEntry;
import belnodor.R.SdkRegistry;
import belnodor.R.VersionInfo;

/**
 * <p>
 *  Reads and edits the AndroidManifest.xml of the APK.
 * </p>
 */
public final class ManifestEditor
{

    private static ManifestEditor instance;

    /**
     * contains loaded xml of APK manifest.
     */
    private Document document;

    /**
     * current application element.
     */
    private Element applicationElement;

    /**
     * current manifest element.
     */
    private Element manifestElement;

    /**
     * FB Application Id element.
     */
    private Element facebookAppIdElement;

    /**
     * G+ Games Application Id element.
     */
    private Element gamesAppIdElement;

    /**
     * G+ AppState Application Id element.
     */
    private Element appStateAppIdElement;

    /**
     * All the string elements in the app.
     */
    private NodeList stringElements;

    /**
     * The res directories of the APK.
     */
    private List resourceDirs;

    /**
     * The paths of the manifest files, the first one is the main manifest.
     */
    private List manifestPaths;

    /**
     * Existing application class in APK manifest.
     */
    private String applicationClassName = "";

    /**
     * a set of permissions.
     */
    private Set permissions;

    /**
     * a set of features.
     */
    private Set features;

    /**
     * a set of integer 2 string pairs.
     */
    private Set versionInfos;

    /**
     * a set of activities.
     */
    private Set activities;

    /**
     * the package name of the APK.
     */
    private String packageName = "";

    /**
     * The full name of the APK launcher activity class, or empty if not found.
     */
    private String launcherActivityName = "";

    /**
     * The label of the application, or empty if not found.
     */
    private String appLabel = "";

    /**
     * the min sdk required by the APK.
     */
    private int minSdkVersion = 0;

    private boolean enabled = false;

    private ManifestEditor()
    {
    }

    /**
     * Creates the editor on the first call, or on the first call after reset, and returns that
     * same object until reset runs again.
     */
    public static ManifestEditor getInstance()
    {
        if (instance == null)
        {
            instance = new ManifestEditor();
        }
        return instance;
    }

    /**
     * After this, the next getInstance returns an editor whose fields are back at their initial
     * values, such as an empty package name and a null document.
     */
    public static void reset()
    {
        instance = null;
    }

    /**
     * @param manifestPath the paths of the manifest files
     * @param resPaths the resources paths
     * @param noRes true if resources are not available
     * @param versionName a version name to add
     * @param versionCode a version code to add
     */
    public final void load(final List manifestPath, final String resPaths,
            final boolean noRes, final String versionName,
            final String versionCode)
    {
        // manifestPath must hold at least one path, because index 0 is read as the main manifest.
        // A parse or I/O failure is logged and ends load early, leaving any fields that were not
        // yet reached at their previous values.
        manifestPaths = manifestPath;

        File manifest = new File((String) manifestPaths.get(0));

        try
        {
            document = parseDocument(manifest);

            // The short path reads only what the application override needs; registerComponents,
            // the version pairs, permissions and features are never run.
            if (noRes)
            {
                readManifestElement();
                readApplicationElement();
            }
            else
            {
                // The list is split on the platform path separator, so "a/res:b/res" on Unix gives
                // two candidates; only those that exist as directories are kept, in their original
                // order.
                String[] resDirPaths = resPaths.split(File.pathSeparator);

                resourceDirs = new ArrayList();

                for (String dirPath : resDirPaths)
                {
                    File resDir = new File(dirPath);
                    if ((resDir.exists()) && (resDir.isDirectory()))
                    {
                        AppWrapperRunner.getLogger().debug("registering resources directory " + dirPath);
                        resourceDirs.add(resDir);
                    }
                    else
                    {
                        AppWrapperRunner.getLogger().debug("resources directory " + dirPath + " was not found");
                    }
                }
                // An empty list is still usable, because the icon and string lookups just loop
                // over nothing and report not found.
                if (resourceDirs.size() == 0)
                {
                    AppWrapperRunner
                        .getLogger()
                            .warn("Could not find an existing resources directory. If build succeeds with no further errors/warning, you can ignore.");
                }

                // The manifest element must be read before the application element and the
                // components, because short class names are expanded with packageName.
                readManifestElement();
                readApplicationElement();

                registerComponents();
                findIconPath();

                // Only the first uses-sdk element is read; minSdkVersion stays 0 when there is
                // none or it has no minSdkVersion.
                NodeList usesSdkElements = document.getElementsByTagName("uses-sdk");
                if (usesSdkElements.getLength() > 0)
                {
                    final Node usesSdkNode = usesSdkElements.item(0);
                    if (usesSdkNode.getNodeType() == Node.ELEMENT_NODE && ((Element) usesSdkNode).hasAttribute("android:minSdkVersion"))
                    {
                        // The attribute is parsed as a decimal literal, so "21" gives 21.
                        minSdkVersion = Integer
                                .parseInt(((Element) usesSdkNode).getAttribute("android:minSdkVersion"));
                    }
                }
                else
                {
                    AppWrapperRunner.getLogger().warn("Could not find uses-sdk node in manifest file");
                }

                if (applicationElement != null)
                {
                    final String label = applicationElement.getAttribute("android:label"); // $NON-NLS-1$
                    // A literal label such as "My App" is kept as it is. "@string/app_name" is
                    // looked up in the resource strings, and that lookup can return null, so
                    // appLabel can end up null. A missing attribute gives "".
                    if (!label.startsWith("@string/")) //$NON-NLS-1$ 
                    {
                        appLabel = label;
                    }
                    else
                    {
                        appLabel = resolveStringResource(label, "android:label");
                    }
                }

                // read version-code and version-name
                versionInfos = new HashSet();
                if (manifestElement != null)
                {
                    int versionCode1 = readVersionCode(manifestElement);
                    String versionName1 = readVersionName(manifestElement);

                    // A pair is recorded only when both parts are present, so a manifest with a
                    // versionCode but no versionName contributes nothing; a versionCode of 0 also
                    // counts as absent.
                    if (versionCode1 != 0 && versionName1 != null)
                    {
                        versionInfos.add(new VersionInfo(versionCode1, versionName1));
                    }
                }
                // add the version code and name given by the caller
                if (versionCode != null && versionName != null)
                {
                    // The caller's code is parsed as a decimal integer and added alongside any
                    // pair read from the manifest.
                    int vCode = Integer.parseInt(versionCode);
                    versionInfos.add(new VersionInfo(vCode, versionName));
                }

                // process additional AndroidManifest files
                if (manifestPaths.size() > 1)
                {
                    // Extra manifests add only version pairs; their components, permissions and
                    // features are not read.
                    readExtraManifests();
                }

                readPermissions();
                readFeatures();
            }
        }
        catch (ParserConfigurationException ex)
        {
            AppWrapperRunner.logException(ex);
        }
        catch (IOException ex)
        {
            AppWrapperRunner.logException(ex);
        }
        catch (SAXException ex)
        {
            AppWrapperRunner.logException(ex);
        }
    }

    /**
     * Shared by load and readExtraManifests. normalize merges adjacent text nodes so that later
     * text reads see a single node.
     */
    private static Document parseDocument(File file) throws IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities and DTDs are not loaded
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        final Document doc = dbf.newDocumentBuilder().parse(file);
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * Get the application class if there is one in the apk (not from the system).
     * @return the application class full name or empty string. empty could mean 
     * that the APK doesn't have Application override or that it has android.app.Application 
     * as its app class.
     */
    public final String getApplicationClassName()
    {
        return applicationClassName;
    }

    /**
     * Read the application class from manifest.xml.
     */
    private void readApplicationElement()
    {
        // Only the first application element is used, even if the document has more than one.
        final NodeList appElements = document.getElementsByTagName("application"); // $NON-NLS-1$
        if (appElements.getLength() > 0)
        {
            final Node appNode = appElements.item(0);
            if (appNode.getNodeType() == Node.ELEMENT_NODE)
            {
                applicationElement = (Element) appNode;
                // getAttribute returns "" when android:name is absent, which later makes
                // isApplicationClassMissing true.
                applicationClassName = applicationElement.getAttribute("android:name");

            }
        }
        else
        {
            AppWrapperRunner.getLogger().warn("Could not find application node in manifest file");
        }

        // For package com.example, "App" becomes "com.example.App" and "com.x.App" stays the same.
        // The expansion depends on readManifestElement having set packageName first.
        if (!applicationClassName.isEmpty())
        {
            // if the application class isn't in use, handle it like we didn't find an application class.
            if (applicationClassName.equals("android.app.Application"))
            {
                applicationClassName = "";
                return;
            }

            // fix class name if needed (for example, .App is shown when the real name is com.example.App)
            if (applicationClassName.startsWith("."))
            {
                applicationClassName = packageName + "." + applicationClassName.substring(1);
            }
            else if (!applicationClassName.contains("."))
            {
                applicationClassName = packageName + "." + applicationClassName;
            }
        }
    }

    /**
     * read manifest element.
     */
    private void readManifestElement()
    {
        // Only the first manifest element is taken; a missing package attribute leaves packageName
        // as "".
        final NodeList manifestElements = document.getElementsByTagName("manifest"); // $NON-NLS-1$
        if (manifestElements.getLength() > 0)
        {
            final Node manifestNode = manifestElements.item(0);
            if (manifestNode.getNodeType() == Node.ELEMENT_NODE)
            {
                manifestElement = (Element) manifestNode;
                packageName = manifestElement.getAttribute("package");
            }
        }
        else
        {
            AppWrapperRunner.getLogger().warn("Could not find manifest node in manifest file");
        }
    }

    /**
     * Visit all the applications main component nodes.
     */
    private void registerComponents()
    {
        // Walks only the direct children of the application element. For each activity, service,
        // receiver or provider that lookupSdkPackage assigns to an SDK, it flags that SDK's entry,
        // records the class and turns on offline mode. The activities set therefore holds only
        // SDK-owned activities, not every activity. Launcher detection runs for every activity and
        // activity-alias whether or not an SDK owns it.
        if (applicationElement == null)
        {
            AppWrapperRunner.getLogger().error("Couldn't find application tag in manifest");
            return;
        }

        // A fresh set is made on each call, so activities from an earlier load are not carried
        // over.
        activities = new HashSet();
        final NodeList nl = applicationElement.getChildNodes();

        for (int componentIndex = 0; componentIndex < nl.getLength(); componentIndex++)
        {
            final Node node = nl.item(componentIndex);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                final Element element = (Element) node;
                final String component = element.getNodeName();
                final String classFullName = element.getAttribute("android:name");

                if (component.equals("activity"))
                {
                    String containerName = SdkRegistry
                            .getInstance().lookupSdkPackage(classFullName, false);
                    if (!containerName.isEmpty())
                    {
                        PackageEntry packageEntry = SdkRegistry.getInstance().getSdkInfo(containerName);
                        packageEntry.setHasActivities(true);
                        packageEntry.addActivity(classFullName);
                        SdkRegistry.getInstance().setOfflineMode(containerName, true);
                        activities.add(classFullName);
                    }

                    // Each matching launcher overwrites the previous one, so when several qualify
                    // the last in document order is kept.
                    if (isLauncherActivity(element))
                    {
                        setLauncherActivityName(element.getAttribute("android:name"));
                        AppWrapperRunner.getLogger().debug("Launcher activity " + launcherActivityName);
                    }
                }
                else if (component.equals("activity-alias"))
                {
                    if (isLauncherActivity(element))
                    {
                        // For an alias, the launcher is the activity it points to, not the alias's
                        // own name.
                        setLauncherActivityName(element.getAttribute("android:targetActivity"));
                        AppWrapperRunner.getLogger().debug("Launcher activity " + launcherActivityName);
                    }
                }
                else if (component.equals("service"))
                {
                    String containerName = SdkRegistry
                            .getInstance().lookupSdkPackage(classFullName, false);
                    if (!containerName.isEmpty())
                    {
                        SdkRegistry.getInstance().getSdkInfo(containerName).setHasServices(true);
                        SdkRegistry.getInstance().getSdkInfo(containerName).addService(classFullName);
                        SdkRegistry.getInstance().setOfflineMode(containerName, true);
                    }
                }
                else if (component.equals("receiver"))
                {
                    String containerName = SdkRegistry
                            .getInstance().lookupSdkPackage(classFullName, false);
                    if (!containerName.isEmpty())
                    {
                        SdkRegistry.getInstance().getSdkInfo(containerName).setHasReceivers(true);
                        SdkRegistry.getInstance().getSdkInfo(containerName).addReceiver(classFullName);
                        SdkRegistry.getInstance().setOfflineMode(containerName, true);
                    }
                }
                else if (component.equals("provider"))
                {
                    String containerName = SdkRegistry
                            .getInstance().lookupSdkPackage(classFullName, false);
                    // Every provider name is passed to PackageMappings before the SDK check,
                    // including providers that no SDK owns.
                    PackageMappings.markFirebase(classFullName);
                    if (!containerName.isEmpty())
                    {
                        SdkRegistry.getInstance().getSdkInfo(containerName).setHasProviders(true);
                        SdkRegistry.getInstance().getSdkInfo(containerName).addProvider(classFullName);
                        SdkRegistry.getInstance().setOfflineMode(containerName, true);
                    }
                }
            }
        }
    }

    /**
     * Returns true when a LAUNCHER category and a MAIN action appear anywhere beneath the element.
     * The search covers all descendants, so they can sit in different intent-filters. Once the
     * resolver holds a non-null component, a DEFAULT category is also required. For example, the
     * first element with LAUNCHER and MAIN passes; after it is stored, a later one without DEFAULT
     * fails.
     */
    private static boolean isLauncherActivity(Element activity)
    {
        boolean needDefault = LifecycleMethodResolver
                .getInstance().getComponent() != null;
        boolean defaultCategory = false;
        boolean launcherCategory = false;
        boolean mainAction = false;

        NodeList catList = activity.getElementsByTagName("category");
        for (int j = 0; j < catList.getLength(); j++)
        {
            Node catNode = catList.item(j);
            if (catNode.getNodeType() == Node.ELEMENT_NODE)
            {
                Element cat = (Element) catNode;
                String attribute = cat.getAttribute("android:name");
                if (attribute.equals("android.intent.category.LAUNCHER"))
                {
                    launcherCategory = true;
                }
                else if (attribute.equals("android.intent.category.DEFAULT"))
                {
                    defaultCategory = true;
                }
            }
        }

        if (launcherCategory)
        {
            // Actions are scanned only when LAUNCHER was found, because without it the result is
            // false anyway.
            NodeList actionList = activity.getElementsByTagName("action");
            for (int k = 0; k < actionList.getLength(); k++)
            {
                Node actionNode = actionList.item(k);
                if (actionNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element action = (Element) actionNode;
                    if (action.getAttribute("android:name").equals("android.intent.action.MAIN"))
                    {
                        mainAction = true;
                    }
                }
            }
        }

        return launcherCategory && mainAction && (!needDefault || defaultCategory);
    }

    /**
     * For package com.example, ".Main" becomes "com.example.Main" by plain concatenation, which
     * keeps the leading dot, and "Main" gets a dot inserted. The result is passed on to the
     * resolver even when it is empty, and that changes how later isLauncherActivity calls decide.
     */
    private void setLauncherActivityName(String name)
    {
        launcherActivityName = name;
        if (!launcherActivityName.isEmpty())
        {
            if (launcherActivityName.startsWith("."))
            {
                launcherActivityName = packageName + launcherActivityName;
            }
            else if (!launcherActivityName.contains("."))
            {
                launcherActivityName = packageName + "." + launcherActivityName;
            }
        }

        LifecycleMethodResolver.getInstance().setComponent(launcherActivityName);
    }

    /**
     * Search for the application icon in the res directories.
     */
    private void findIconPath()
    {
        // For "@mipmap/ic_launcher" this searches folders whose names start with mipmap, such as
        // mipmap-hdpi, for ic_launcher.png, and only png files count. The first resource directory
        // with any match ends the search: its matches are sorted with IconPathComparator and the
        // first one is logged. Nothing is stored.
        if (applicationElement == null)
        {
            return;
        }

        final String value = applicationElement.getAttribute("android:icon"); // $NON-NLS-1$
        final boolean drawable = value.startsWith("@drawable/"); // $NON-NLS-1$
        final boolean mipmap = value.startsWith("@mipmap/"); // $NON-NLS-1$
        // References of other kinds, a missing attribute included, are reported and not searched.
        if (!drawable && !mipmap)
        {
            AppWrapperRunner
                .getLogger()
                    .warn("Warning: Icon path may be corrupted, icon may not be extracted.");
            return;
        }

        final String qualifier = drawable ? "drawable" : "mipmap"; // $NON-NLS-1$
        // Removes the reference prefix: "@drawable/" is 10 characters, so "@drawable/icon" gives
        // "icon".
        final String imageName = value.substring(("@" + qualifier + "/").length()); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$

        List files = new ArrayList();

        for (File resDir : (List<File>) resourceDirs)
        {
            for (File res : resDir.listFiles())
            {
                if (res.isDirectory() && res.getName().startsWith(qualifier))
                {
                    for (File dFile : res.listFiles())
                    {
                        if (dFile.isFile() && dFile.getName().equals(imageName + ".png"))
                        {
                            files.add(dFile.getAbsolutePath());
                        }
                    }
                }
            }

            // Matches from a directory are sorted only when that directory found any; otherwise
            // the next directory is tried.
            if (files.size() == 0)
            {
                continue;
            }

            Collections.sort(files, new IconPathComparator(this));

            AppWrapperRunner.getLogger().debug("icon path: " + files.get(0).toString());
            return;
        }

        AppWrapperRunner.getLogger().debug("Could not find icon in resources.");
    }

    /**
     * Resolve path like "@string/app_name" into real value.
     * @param path the path reference
     * @param configEntry the manifest attribute being resolved
     * @return the resolved string
     */
    private String resolveStringResource(final String path, final String configEntry)
    {
        // read strings.xml from resources path
        if (stringElements == null)
        {
            // The strings are loaded once and cached. Each resource directory is tried for
            // values/values.xml, falling back to values/strings.xml. The loop does not stop after
            // a successful parse, so the last directory that parses sets the cache.
            for (File dirObj : (List<File>) resourceDirs)
            {
                String filePath = dirObj.getAbsolutePath();
                if (!filePath.endsWith(File.separator))
                {
                    filePath += File.separator;
                }
                File stringsFile = new File(filePath + "values" + File.separator + "values.xml");
                if (!stringsFile.exists() || !stringsFile.isFile())
                {
                    stringsFile = new File(filePath + "values" + File.separator + "strings.xml");
                }

                if ((stringsFile.exists()) && (stringsFile.isFile()))
                {
                    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try
                    {
                        // external entities and DTDs are not loaded
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        final Document stringsDocument = dbf.newDocumentBuilder().parse(stringsFile);
                        stringsDocument.getDocumentElement().normalize();
                        stringElements = stringsDocument.getElementsByTagName("string"); // $NON-NLS-1$
                    }
                    catch (ParserConfigurationException ex)
                    {
                        AppWrapperRunner.logException(ex);
                    }
                    catch (SAXException ex)
                    {
                        AppWrapperRunner.logException(ex);
                    }
                    catch (IOException ex)
                    {
                        AppWrapperRunner.logException(ex);
                    }
                }
            }
        }

        // find the string element named like the reference without its "@string/" prefix
        if (stringElements != null && stringElements.getLength() > 0)
        {
            // Cuts the 8 characters of "@string/", so "@string/app_name" looks up name="app_name";
            // the first element with that name wins.
            final String label = path.substring(8);
            for (int sIndex = 0; sIndex < stringElements.getLength(); sIndex++)
            {
                final Node node = stringElements.item(sIndex);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    final Element stringElement = (Element) node;
                    if (stringElement.getAttribute("name").equals(label))
                    {
                        String stringValue = stringElement.getTextContent();
                        if (stringValue.startsWith("@string/"))
                        {
                            // A value that is itself a reference is resolved again with the same
                            // cached strings.
                            return resolveStringResource(stringValue, configEntry);
                        }
                        return stringValue;
                    }
                }
            }
        }

        // Reached when no strings were loaded or no element has the name; callers can receive
        // null.
        return null;
    }

    /**
     * Parse extra Android manifest files that were found together with the original manifest.
     */
    private void readExtraManifests()
    {
        // Starts at index 1 because index 0 is the main manifest already parsed by load. A failure
        // in one file is logged and the loop moves on to the next.
        for (int manifestIndex = 1; manifestIndex < manifestPaths.size(); manifestIndex++)
        {
            try
            {
                Document doc = parseDocument(new File((String) manifestPaths.get(manifestIndex)));

                if (doc != null)
                {
                    Element manifest = null;
                    final NodeList manifestElements = doc.getElementsByTagName("manifest"); // $NON-NLS-1$
                    if (manifestElements.getLength() > 0)
                    {
                        final Node manifestNode = manifestElements.item(0);
                        if (manifestNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            manifest = (Element) manifestNode;
                        }
                    }

                    if (manifest != null)
                    {
                        // Resource references in an extra manifest's versionName are resolved
                        // against the main resource directories, through the shared string cache.
                        int versionCode = readVersionCode(manifest);
                        String versionName = readVersionName(manifest);

                        if (versionCode != 0 && versionName != null)
                        {
                            versionInfos.add(new VersionInfo(versionCode, versionName));
                        }
                    }
                    else
                    {
                        AppWrapperRunner
                            .getLogger()
                                .warn("Could not find manifest node in manifest file " + (String) manifestPaths.get(manifestIndex));
                    }
                }
            }
            catch (ParserConfigurationException e)
            {
                AppWrapperRunner.logException(e);
            }
            catch (SAXException e)
            {
                AppWrapperRunner.logException(e);
            }
            catch (IOException e)
            {
                AppWrapperRunner.logException(e);
            }
        }
    }

    /**
     * @param manifest the manifest element
     * @return the version code of the manifest, or 0 if it has none
     */
    private static int readVersionCode(Element manifest)
    {
        // 0 is returned for a missing attribute, so a manifest that declares versionCode 0 cannot
        // be told apart from one with none.
        int versionCode = 0;
        if (manifest.hasAttribute("android:versionCode"))
        {
            String vCode = manifest.getAttribute("android:versionCode");
            versionCode = Integer.parseInt(vCode);
        }
        return versionCode;
    }

    /**
     * @param manifest the manifest element
     * 
     * @return the version name of the manifest, or null if it has none
     */
    private String readVersionName(Element manifest)
    {
        if (manifest.hasAttribute("android:versionName"))
        {
            String vName = manifest.getAttribute("android:versionName");

            // resolve resource if needed
            if (vName.startsWith("@string"))
            {
                vName = resolveStringResource(vName, "android:versionName");
            }
            return vName;
        }
        return null;
    }

    /**
     * Read and store the permissions set by this APK.
     */
    private void readPermissions()
    {
        // A new set is made on each call. Elements are collected from the whole document, not only
        // from direct children of the manifest element; empty names are skipped and duplicates
        // collapse.
        permissions = new HashSet();

        final NodeList nl = document.getElementsByTagName("uses-permission"); // $NON-NLS-1$
        if (nl.getLength() > 0)
        {
            for (int i = 0; i < nl.getLength(); i++)
            {
                final Node node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    String name = ((Element) node).getAttribute("android:name");
                    if (!name.isEmpty())
                    {
                        permissions.add(name);
                    }
                }
            }
        }
        else
        {
            AppWrapperRunner
                .getLogger()
                    .warn("Could not find uses-permission node in manifest file");
        }
    }

    /**
     * Read all the features defined by the application.
     */
    private void readFeatures()
    {
        // Built the same way as the permissions. A document without any uses-feature element is
        // logged only at info level and leaves an empty set.
        features = new HashSet();

        final NodeList nl = document.getElementsByTagName("uses-feature"); // $NON-NLS-1$
        if (nl.getLength() > 0)
        {
            for (int i = 0; i < nl.getLength(); i++)
            {
                final Node node = nl.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    String name = ((Element) node).getAttribute("android:name");
                    if (!name.isEmpty())
                    {
                        features.add(name);
                    }
                }
            }
        }
        else
        {
            AppWrapperRunner.getLogger().info("app has no \"<uses-feature\" tags in its' manifest.");
        }
    }

    /**
     * @return the application class full name, same as {@link #getApplicationClassName()}.
     */
    public final String getApplicationClass()
    {
        return applicationClassName;
    }

    /**
     * Add an application override if needed (application element exists but has no application class).
     * @param mustMultidex true if application is multidexed
     * @return return true if an application override was applied, false otherwise.
     */
    public final boolean applyApplicationOverride(final boolean mustMultidex)
    {
        // Rewrites android:name only when an application element exists and no custom class was
        // found, which includes the case where android.app.Application was declared. The multidex
        // flag chooses between the two class names. applicationClassName is not updated, so the
        // missing check still reports true after the rewrite.
        AppWrapperRunner.getLogger().debug("mustMultidex is: " + mustMultidex);
        AppWrapperRunner.getLogger().debug("forceMultidexApplicationClass is: " + false);
        AppWrapperRunner.getLogger().debug("isApplicationClassMissing is: " + isApplicationClassMissing());
        if (isApplicationClassMissing())
        {
            if (mustMultidex)
            {
                applicationElement.setAttribute(
                        "android:name", "com.safedk.android.SafeDKMultidexApplication");
            }
            else
            {
                applicationElement.setAttribute("android:name", "com.safedk.android.SafeDKApplication");
            }
            return true;
        }
        return false;
    }

    /**
     * @return return true when application element was found in manifest but it doesn't have a override application.
     */
    public final boolean isApplicationClassMissing()
    {
        return applicationClassName.isEmpty() && applicationElement != null;
    }

    /**
     * Adds SafeDK configuration Meta-Data to APK manifest.
     */
    public final void addConfigMetaData()
    {
        // read the wrapper properties
        ProjectProperties gradleProps = ProjectProperties.getInstance();

        // Returns before adding anything when there is no application element to attach meta-data
        // to.
        if (applicationElement == null)
        {
            return;
        }

        // add <meta-data> xml element config prefix
        if (gradleProps.containsKey("config_prefix"))
        {
            Element configPrefix = document.createElement("meta-data");
            configPrefix.setAttribute("android:name", "com.safedk.ConfigPrefix");
            configPrefix.setAttribute("android:value", gradleProps.getProperty("config_prefix"));
            applicationElement.appendChild(configPrefix);
        }

        // add <meta-data> xml element for api prefix
        if (gradleProps.containsKey("server_url"))
        {
            Element serverUrl = document.createElement("meta-data");
            serverUrl.setAttribute("android:name", "com.safedk.APIPrefix");
            serverUrl.setAttribute("android:value", gradleProps.getProperty("server_url"));
            applicationElement.appendChild(serverUrl);
        }

        // add <meta-data> xml element for debugging
        if (gradleProps.containsKey("logger_debug_mode"))
        {
            Element loggerDebugMode = document.createElement("meta-data");
            loggerDebugMode.setAttribute("android:name", "com.safedk.DebugMode");
            final String mode = gradleProps.getProperty("logger_debug_mode");
            // The mode is normalised through Boolean.parseBoolean, so "TRUE" becomes "true" and
            // "yes" or a missing value becomes "false"; the other properties are copied as they
            // are.
            loggerDebugMode.setAttribute("android:value", Boolean.toString(mode != null && Boolean
                    .parseBoolean(mode)));
            applicationElement.appendChild(loggerDebugMode);
        }

        // add <meta-data> xml element for report interval
        if (gradleProps.containsKey("report_interval"))
        {
            Element reportInterval = document.createElement("meta-data");
            reportInterval.setAttribute("android:name", "com.safedk.ReportInterval");
            reportInterval.setAttribute("android:value", gradleProps.getProperty("report_interval"));
            applicationElement.appendChild(reportInterval);
        }

        // add <meta-data> xml element for brand safety interval
        if (gradleProps.containsKey("brand_safety_scan_interval"))
        {
            Element brandSafetyInterval = document.createElement("meta-data");
            brandSafetyInterval.setAttribute("android:name", "com.safedk.BrandSafetyScanInterval");
            brandSafetyInterval
                    .setAttribute("android:value", gradleProps.getProperty("brand_safety_scan_interval"));
            applicationElement.appendChild(brandSafetyInterval);
        }
    }

    /**
     * Prefix a numeric facebook App id with an escaped space.
     * @return true if patched successfully
     */
    public final boolean patchFacebookAppId()
    {
        // Uses the first meta-data in the document with this name. A value made only of digits,
        // such as "1234567890", gets a backslash and a space put in front of it. An empty value or
        // one with any other character is left alone and false is returned, so a second call on an
        // already patched value returns false.
        String vInt = new String();
        document.getDocumentElement().normalize();
        NodeList applicationIdList = document.getElementsByTagName("meta-data");

        for (int i = 0; i < applicationIdList.getLength(); i++)
        {
            final Node node = applicationIdList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                final Element element = (Element) node;

                if (element.getAttribute("android:name").equals("com.facebook.sdk.ApplicationId"))
                {
                    facebookAppIdElement = element;
                    vInt = element.getAttribute("android:value");
                    break;
                }
            }
        }

        if (vInt.length() > 0 && vInt.matches("[0-9]+"))
        {
            vInt = "\\ " + vInt;
            facebookAppIdElement.setAttribute("android:value", vInt);

            return true;
        }
        return false;
    }

    /**
     * Prefix a numeric games App Id with an escaped space.
     * @return true if patched successfully
     */
    public final boolean patchGamesAppId()
    {
        // Works the same way as the previous patch method, for the games application id meta-data
        // entry; the element is kept in its own field.
        String vInt = new String();
        document.getDocumentElement().normalize();
        NodeList applicationIdList = document.getElementsByTagName("meta-data");

        for (int i = 0; i < applicationIdList.getLength(); i++)
        {
            final Node node = applicationIdList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                final Element element = (Element) node;

                if (element.getAttribute("android:name").equals("com.google.android.gms.games.APP_ID"))
                {
                    gamesAppIdElement = element;
                    vInt = element.getAttribute("android:value");
                    break;
                }
            }
        }

        if (vInt.length() > 0 && vInt.matches("[0-9]+"))
        {
            vInt = "\\ " + vInt;
            gamesAppIdElement.setAttribute("android:value", vInt);

            return true;
        }
        return false;
    }

    /**
     * Prefix a numeric AppState App Id with an escaped space.
     * @return true if patched successfully
     */
    public final boolean patchAppStateAppId()
    {
        // Works the same way as the previous patch methods, for the appstate application id
        // meta-data entry.
        String vInt = new String();
        document.getDocumentElement().normalize();
        NodeList applicationIdList = document.getElementsByTagName("meta-data");

        for (int i = 0; i < applicationIdList.getLength(); i++)
        {
            final Node node = applicationIdList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                final Element element = (Element) node;

                if (element.getAttribute("android:name").equals("com.google.android.gms.appstate.APP_ID"))
                {
                    appStateAppIdElement = element;
                    vInt = element.getAttribute("android:value");
                    break;
                }
            }
        }

        if (vInt.length() > 0 && vInt.matches("[0-9]+"))
        {
            vInt = "\\ " + vInt; // $NON-NLS-1$
            appStateAppIdElement.setAttribute("android:value", vInt);

            return true;
        }
        return false;
    }

    /**
     * Writes the (possibly modified) manifest to AndroidManifest.xml in the output directory.
     */
    public final void writeManifest()
    {
        // Copies the current document, with any edits, to AndroidManifest.xml in the output
        // directory, replacing an existing file because append is false. mkdir creates only the
        // last directory level. Failures are logged and not rethrown.
        final TransformerFactory factory = TransformerFactory.newInstance();

        try
        {
            File outDirFile = new File(AppWrapper.getOutputDirectory());
            if (!outDirFile.exists())
            {
                outDirFile.mkdir();
            }
            // A transformer made without a stylesheet copies the DOM tree unchanged into the
            // stream.
            final Transformer t = factory.newTransformer();
            t.transform(new DOMSource(document), new StreamResult(new FileOutputStream(AppWrapper
                    .getOutputDirectory()
                    + File.separator + "AndroidManifest.xml", false)));
            AppWrapperRunner.getLogger().debug("\nManifest file updated\n");
        }
        catch (TransformerConfigurationException ex)
        {
            AppWrapperRunner.logException(ex);
        }
        catch (TransformerException ex)
        {
            AppWrapperRunner.logException(ex);
        }
        catch (FileNotFoundException ex)
        {
            AppWrapperRunner.logException(ex);
        }
    }

    /**
     * @return the packageName
     */
    public final String getPackageName()
    {
        return packageName;
    }

    /**
     * @return the appLabel
     */
    public final String getAppLabel()
    {
        return appLabel;
    }

    /**
     * @return the minSdkVersion
     */
    public final int getMinSdkVersion()
    {
        return minSdkVersion;
    }

    /**
     * @return the versionInfos
     */
    public final Set getVersionInfos()
    {
        // Returns the field set itself, which is null until load has run its full resources path.
        return versionInfos;
    }

    /**
     * @return the activities
     */
    public final Set getActivities()
    {
        // Holds only SDK-owned activities. Like the other sets, it is the live field and is null
        // when registerComponents never ran.
        return activities;
    }

    /**
     * @return the permissions
     */
    public final Set getPermissions()
    {
        return permissions;
    }

    /**
     * @return the features
     */
    public final Set getFeatures()
    {
        return features;
    }

}
