/*
 * Rewrites an app's dex files with dexlib2 by loading them, instrumenting or replacing their
 * classes, and writing the result back as classes.dex, classes2.dex and so on. instrumentDexFiles
 * loads every path and takes the last loaded file as the additional dex, then buildDexOutputs
 * sorts each class into skipped, specially rewritten, partial or regular. Regular classes go
 * through instrumentClass, which fills the per-class flag fields. instrumentMethod and
 * addInstrumentedMethods then read those flags to rewrite each method body and append generated
 * methods. Because all of this lives in instance fields, classes must be processed one at a time,
 * in that call order.
 */
package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapper;
import com.safedk.appwrapper.AppWrapperRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.jf.dexlib2.builder.BuilderTryBlock;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import belnodor.hooks.MethodInstrumentation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import belnodor.manifest.ManifestEditor;
import belnodor.manifest.PackageMappings;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.R.LifecycleMethodResolver;
import belnodor.R.MethodWriter;
import belnodor.R.PackageEntry;
import belnodor.R.PackageTree;
import belnodor.R.PartialRegistry;
import belnodor.R.SdkRegistry;
import belnodor.registry.IndexedInstruction;
import belnodor.instrument.MethodRewriter;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import belnodor.descriptor.DescriptorUtils;

public final class DexInstrumentor {

    /**
     * Class names in slash form whose absence from ClassHierarchy is only logged at the start of
     * buildDexOutputs and does not stop the run. The first entry is also the class name for which
     * addInstrumentedMethods adds getter methods.
     */
    private static final String[] mandatoryClasses = {
        "com/applovin/mediation/ads/MaxAdView",
        "com/applovin/mediation/MaxAdFormat",
        "com/applovin/mediation/nativeAds/MaxNativeAdListener",
        "com/applovin/mediation/nativeAds/MaxNativeAdLoader",
        "com/applovin/mediation/nativeAds/MaxNativeAdView"
    };

    /**
     * State for the class being instrumented, set in instrumentClass and read by instrumentMethod
     * and addInstrumentedMethods. A value left from the previous class is reset at the start of
     * the next non-skipped class.
     */
    private ClassDef currentClass = null;
    private String superClassName = null;
    /**
     * Method whose body instrumentMethod is rewriting. It is passed into RewriteContext and used
     * for logging.
     */
    private Method currentMethod = null;
    /**
     * Dotted SDK name that SdkRegistry resolved for the current class; it is empty when the class
     * belongs to no SDK. Many checks use isEmpty on it to skip SDK-only rewriting.
     */
    private String targetClassName = "";
    private PackageEntry classInfo = null;

    /**
     * Opcodes API value of the first loaded dex whose path contains "classes". It stays -1 if no
     * such path exists, and buildDexOutputs then falls back to DescriptorUtils.getDexLevel().
     */
    private int outputDexIndex = -1;
    private boolean instrumentEnabled;
    private String applicationClassName;
    private boolean keepOriginalClasses;
    private boolean isActivityLifecycle;
    private boolean isService;
    private boolean isNotifiable;
    private boolean forceInstrumentation;
    private boolean useMultidex;
    private boolean isApplicationClass;
    private boolean isInMainDex;
    private boolean isViewClass;
    private boolean isMediaPlayer;
    private boolean isClickHandler;
    private boolean isTouchHandler;
    private boolean isViewGroup;
    private boolean isExoPlayer;
    private String dexFilePath;
    /**
     * Assigned in buildDexOutputs. instrumentClass and addInstrumentedMethods use it, so they only
     * work once buildDexOutputs has started.
     */
    private PackageRegistry reporter;
    private boolean isActivity;
    private boolean isJobService;
    private boolean isBroadcastReceiver;
    private boolean isContentProvider;
    private boolean isAbstract;
    private boolean isCustomView;
    private boolean isWebView;
    private boolean isWebViewClient;
    private boolean isWebChromeClient;
    private boolean isEnum;
    private boolean isThrowable;
    /**
     * Methods for the class being rebuilt: each rewritten original method plus any helpers that
     * instrumentMethod and addInstrumentedMethods append, in the order they are produced.
     */
    private List newMethods;

    // Constructor
    public DexInstrumentor(boolean instrumentEnabled,
                           String applicationClassName,
                           boolean keepOriginalClasses,
                           boolean strict,
                           boolean forceInstrumentation,
                           boolean useMultidex,
                           String dexFilePath) {

        // The strict argument is not stored. It only sets the verbosity of the PackageRegistry
        // singleton.
        this.instrumentEnabled = instrumentEnabled;
        // A null application class name becomes "", so the isEmpty test in buildDexOutputs never
        // meets null.
        this.applicationClassName = applicationClassName == null ? "" : applicationClassName;
        this.keepOriginalClasses = keepOriginalClasses;
        this.forceInstrumentation = forceInstrumentation;
        this.useMultidex = useMultidex;
        PackageRegistry.getInstance().setVerbose(strict);
        this.dexFilePath = dexFilePath;
    }

    /**
     * Runs the whole pass and throws UncheckedIOException if any load or write fails. It expects
     * at least one non-empty path: with none, dexFiles is empty and dexFiles.get(-1) throws
     * IndexOutOfBoundsException.
     */
    public final void instrumentDexFiles(List dexPaths, boolean multiDex) {
        List dexFiles = new ArrayList<>();

        try {
            Iterator iterator = dexPaths.iterator();
            while (iterator.hasNext()) {
                String dexPath = (String) iterator.next();
                // Empty entries are skipped and not counted, so they cannot become the additional
                // dex.
                if (!dexPath.isEmpty()) {

                    DexFile dexFile = DexFileFactory.loadDexFile(dexPath, null);
                    AppWrapperRunner.getLogger().debug("DexLibApi: " + dexFile.getOpcodes().api + ", Dex file path: " + dexPath);
                    dexFiles.add(dexFile);
                    // Only the first matching path sets outputDexIndex, because later matches fail
                    // the outputDexIndex < 0 test.
                    if (outputDexIndex < 0 && dexPath.contains("classes")) {
                        outputDexIndex = dexFile.getOpcodes().api;
                        AppWrapperRunner.getLogger().debug("Set DexLibApi for output: " + outputDexIndex + " based on: " + dexPath);
                    }
                }
            }

            // The last successfully loaded file is taken as the additional dex. For example, with
            // paths [classes.dex, classes2.dex, extra.dex] it is extra.dex at index 2.
            int indexOfAdditionalFile = dexFiles.size() - 1;
            DexFile additionalDexFile = (DexFile) dexFiles.get(indexOfAdditionalFile);

            // Partial-class mappings come from the additional dex only. They are built before
            // lifecycle resolution and before any class is sorted in buildDexOutputs, which
            // queries PartialRegistry for every class.
            PartialRegistry.getInstance().buildMappings(additionalDexFile);

            long start = System.currentTimeMillis();
            LifecycleMethodResolver.getInstance().resolveLifecycleMethods();
            long timeToCalcLifecycleMethods = System.currentTimeMillis() - start;
            AppWrapperRunner.getLogger().debug("calcInstrumentationClasses took " + timeToCalcLifecycleMethods + " ms" + "\n");
            List dexFileList = buildDexOutputs(dexFiles, additionalDexFile, multiDex);

            //(re)write dex list
            AppWrapperRunner.clearDirectory(AppWrapper.getOutputDirectory(), "classes[0-9]*.dex");
            String outputDirectory = AppWrapper.getDexOutputDirectory();
            if (outputDirectory == null) {
                outputDirectory = AppWrapper.getOutputDirectory();
            }

            // Output names start at index 1, which maps to classes.dex; index 2 gives
            // classes2.dex, index 3 gives classes3.dex, and so on, following dexFileList order.
            int fileIndex = 1;
            Iterator iterator2 = dexFileList.iterator();

            while (iterator2.hasNext()) {
                DexFile file = (DexFile) iterator2.next();
                String filename = fileIndex == 1 ? "classes.dex" : "classes" + fileIndex + ".dex";
                DexFileFactory.writeDexFile(outputDirectory + File.separator + filename, file);
                ++fileIndex;
            }

        } catch (IOException ioe) {
            AppWrapperRunner.logException(ioe);
            // The run fails, so its caller does not take what is in the output folder as the app's dex.
            throw new UncheckedIOException(ioe);
        }
    }

    /**
     * Sorts every class of every loaded dex into a MainDexListBuilder, then builds the output dex
     * list at the chosen API level. Any exception is logged and rethrown, so reporter.end() and
     * the final build are skipped.
     */
    private List buildDexOutputs(List dexFiles, DexFile additionalDexFile, boolean multiDex) {
        MainDexListBuilder dexBuilder = new MainDexListBuilder(this.instrumentEnabled, this.applicationClassName, this.keepOriginalClasses, this.dexFilePath);

        Set instrumentedClasses = new HashSet();
        reporter = PackageRegistry.getInstance();

        ClassHierarchy hierarchy = ClassHierarchy.getInstance();
        String[] mandatories = mandatoryClasses;

        // Missing classes are only logged, and the loop keeps going so that every missing name is
        // reported.
        for (int i = 0; i < mandatories.length; i++) {
            String cls = mandatories[i];
            if (hierarchy.getClass(cls) == null) {
                AppWrapperRunner.logException(new Exception("Could not find mandatory file: " + DescriptorUtils.toDottedDescriptor(cls)));
            }
        }

        ManifestEditor manifestEditor = ManifestEditor.getInstance();
        String applicationName = manifestEditor.getApplicationClassName();
        // The check is skipped when the manifest names no application, or when the name starts
        // with the package prefix tested here.
        if (!applicationName.isEmpty() && !applicationName.startsWith("com.safedk") && hierarchy.getClassBySlashName(applicationName) == null) {
            AppWrapperRunner.logException(new Exception("Could not find application class name: " + applicationName));
        }

        try {
            // Opens the report for this pass. instrumentClass registers each regular class into
            // it, and end() closes it.
            reporter.begin();
            Iterator iterator = dexFiles.iterator();
            // Counts dex files in load order, so dexIndex 0 is the first loaded file.
            int dexIndex = 0;

            while (iterator.hasNext()) {
                DexFile dexFile = (DexFile) iterator.next();
                Iterator iterator2 = dexFile.getClasses().iterator();

                while (iterator2.hasNext()) {
                    ClassDef currentClass = (ClassDef) iterator2.next();
                    // Copies of these two types are taken only from the additional dex; a copy
                    // found in any other dex is dropped.
                    if (currentClass.getType().equals("Lcom/safedk/android/SafeDK;") && !dexFile.equals(additionalDexFile)) {
                        continue;
                    }
                    if (currentClass.getType().equals("Lcom/applovin/quality/AppLovinQualityService;") && !dexFile.equals(additionalDexFile)) {
                        continue;
                    }
                    // This type is left out entirely when multiDex is false.
                    if (currentClass.getType().equals("Lcom/safedk/android/SafeDKMultidexApplication;") && !multiDex) {
                        continue;
                    }
                    // Partial classes are gathered for ClassInstrumenter. Special ones among them
                    // are collected but not converted here.
                    if (PartialRegistry.isPartialClass(currentClass) && !this.isExcludedClass(currentClass)) {
                        instrumentedClasses.add(currentClass);
                        if (!PartialRegistry.isSpecialClass(currentClass)) {
                            ClassDef partialClass = ClassInstrumenter.convertClass(currentClass);
                            dexBuilder.addClass(partialClass);
                        }
                    } else if (currentClass.getType().equals("Lcom/safedk/android/utils/SdksMapping;")) {
                        // Versions are attached to SdkRegistry before SdksMappingRewriter is built
                        // from it.
                        SdkRegistry.getInstance().attachVersions();
                        SdksMappingRewriter sdksMappingRewriter = new SdksMappingRewriter(currentClass);
                        dexBuilder.addClass(sdksMappingRewriter.rewrite());
                    } else if (CreativeDiscoveryFilter.isDiscovery(currentClass)) {
                        dexBuilder.addClass(CreativeDiscoveryFilter.withoutAnnotations(currentClass));
                    } else if (CreativeDiscoveryFilter.isCreativeInfoManager(currentClass)) {
                        dexBuilder.addClass(CreativeDiscoveryFilter.withMethodIterable(currentClass));
                    } else if (currentClass.getType().equals("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;")) {
                        BrandSafetyRewriter brandSafetyRewriter = new BrandSafetyRewriter(currentClass);
                        dexBuilder.addClass(brandSafetyRewriter.rewrite());
                    } else if (PartialRegistry.isAnnotationClass(currentClass)
                        || currentClass.getType().equals("Lcom/safedk/android/utils/SdksConstants;")
                        || CreativeDiscoveryFilter.isExcluded(currentClass)) {
                        // not instrumented
                    } else if (this.isExcludedClass(currentClass)) {
                        // excluded class - not instrumented
                    } else {
                        // Regular class: instrument unless a dependency is missing or it is excluded from wrapping
                        boolean isMissingDependency = false;
                        // A class tied to an ad network class that ClassHierarchy cannot find is
                        // not instrumented and is not added here.
                        String adNetworkClass = PartialRegistry.getAdNetworkClass(currentClass);
                        if (adNetworkClass != null) {
                            String slashNamed = DescriptorUtils.toInternalName(adNetworkClass);
                            if (ClassHierarchy.getInstance().getClass(slashNamed) == null) {
                                AppWrapperRunner.getLogger().debug("Dependency class was not found: " + adNetworkClass);
                                isMissingDependency = true;
                            }
                        }

                        if (!isMissingDependency && !PartialRegistry.isExcludedFromWrapping(currentClass)) {
                            // instrumentMethod and addInstrumentedMethods read currentClass, so it
                            // must be set before instrumentClass runs.
                            this.currentClass = currentClass;
                            ClassDef instrumentedClass = this.instrumentClass(currentClass);
                            // Classes from the first loaded dex are added directly only when no
                            // application class name was given. Every other class goes through
                            // classifyClass instead.
                            if (dexIndex == 0 && this.applicationClassName.isEmpty()) {
                                dexBuilder.addClass(instrumentedClass);
                            } else {
                                dexBuilder.classifyClass(instrumentedClass);
                            }
                        }
                    }
                }
                dexIndex++;
            }

            // instrument the partial classes
            long startTime = System.currentTimeMillis();
            // Partial classes are taken out of both sets, so only non-partial entries reach
            // ClassInstrumenter, and builder copies of partial classes are dropped before the
            // converted ones are added.
            Set partialClassSet = PartialRegistry.getInstance().getPartialClasses();
            instrumentedClasses.removeAll(partialClassSet);
            dexBuilder.removeClasses(partialClassSet);

            ClassInstrumenter classInstrumenter = new ClassInstrumenter(instrumentedClasses);
            Set convertedClasses = classInstrumenter.instrumentAll();
            dexBuilder.addClasses(convertedClasses);
            // Bridge classes for the instrumented set are removed after the converted classes are
            // added.
            dexBuilder.removeBridgeClasses(instrumentedClasses);
            long timeForCreateClassDefs = System.currentTimeMillis() - startTime;
            AppWrapperRunner.getLogger().debug("createCorrespondingClassDefs took " + timeForCreateClassDefs + "ms\n");

            // add classes of ClassRegistry
            dexBuilder.addClasses(ClassRegistry.getInstance().getAllClasses());

            // end() runs only when the pass completes. An exception fails the run, so no partial
            // set of classes is written.
            reporter.end();
        } catch (Exception e) {
            AppWrapperRunner.getLogger().exception(e);
            throw e;
        }

        // Any positive outputDexIndex wins. Otherwise, for example when it is -1,
        // DescriptorUtils.getDexLevel() supplies the level.
        int level = this.outputDexIndex > 0 ? this.outputDexIndex : DescriptorUtils.getDexLevel();
        return dexBuilder.buildDexLists(level);
    }

    /**
     * Returns a rebuilt class whose methods are rewritten by instrumentMethod and extended by
     * addInstrumentedMethods. Classes under the package prefix tested here are returned unchanged,
     * except the one type handed to SafeDKRewriter.
     */
    private ClassDef instrumentClass(ClassDef classDef) {
        ClassDef classDef2 = classDef;
        if (classDef.getType().equals("Lcom/safedk/android/SafeDK;")) {
            SafeDKRewriter rewriter = new SafeDKRewriter(classDef);
            return rewriter.rewrite(this.forceInstrumentation, this.useMultidex);
        } else if (classDef.getType().startsWith("Lcom/safedk/")) {
            return classDef;
        } else {
            String className = DescriptorUtils.stripDescriptor(classDef.getType());
            // The flag fields carry over from the previously instrumented class, so they are
            // cleared before the new class is queried. isJobService and isContentProvider
            // are set only in the SDK branch below.
            this.isJobService = false;
            this.isContentProvider = false;
            this.superClassName = null;
            this.targetClassName = "";
            this.classInfo = null;
            // This local collects the main-dex decision. It reaches the field only in the SDK
            // branch, so classes outside an SDK keep false.
            boolean isInMainDex = false;
            this.isExoPlayer = false;
            this.isViewGroup = false;
            this.isTouchHandler = false;
            this.isClickHandler = false;
            this.isMediaPlayer = false;
            this.isViewClass = false;
            this.isInMainDex = false;
            this.isAbstract = false;
            this.isNotifiable = false;
            this.isThrowable = false;
            this.isApplicationClass = false;
            this.isEnum = false;
            this.isWebChromeClient = false;
            this.isWebViewClient = false;
            this.isWebView = false;
            this.isCustomView = false;
            this.isBroadcastReceiver = false;
            this.isService = false;
            this.isActivityLifecycle = false;
            this.isActivity = false;
            // Application and activity lifecycle status is computed for every class. The remaining
            // flags are computed only when an SDK is resolved.
            this.isApplicationClass = LifecycleMethodResolver.getInstance().isApplicationLifecycle(className);
            this.isActivityLifecycle = LifecycleMethodResolver.getInstance().isActivityLifecycle(className);
            String targetClassName = SdkRegistry.getInstance().resolveSdkForClass(className);
            this.targetClassName = targetClassName;
            if (!targetClassName.isEmpty()) {
                this.classInfo = SdkRegistry.getInstance().getSdkInfo(this.targetClassName);
                ClassHierarchy Inst = ClassHierarchy.getInstance();
                ClassInfo superInfo = null;
                this.isActivity = Inst.isActivity(className);
                this.isService = Inst.isService(className);
                this.isJobService = Inst.isJobService(className);
                this.isBroadcastReceiver = Inst.isBroadcastReceiver(className);
                this.isContentProvider = Inst.isContentProvider(className);
                // This local ClassInfo shadows the PackageEntry field of the same name. The lines
                // below that read classInfo use this hierarchy entry, while isNotifiable uses the
                // field.
                ClassInfo classInfo = ClassHierarchy.getInstance().getClass(className);
                this.isEnum = classInfo != null && classInfo.isEnum();
                this.isCustomView = Inst.isView(className);
                // isWebView is only queried for classes that are views; for all other classes it
                // stays false.
                if (this.isCustomView) {
                    this.isWebView = Inst.isWebView(className);
                }

                this.isWebViewClient = Inst.isWebViewClient(className);
                this.isWebChromeClient = Inst.isWebChromeClient(className);
                this.isThrowable = DescriptorUtils.isSubclassOf(className, Throwable.class);
                this.isNotifiable = this.classInfo.isNotifiable(className);
                this.isAbstract = classInfo != null && classInfo.isAbstract();

                // An unpatched class counts as main dex only if some ancestor extends the adapter
                // base class. For example, with A extends B and B extends the adapter path: A's
                // super is B, which does not match; then B's super matches, so the result is true.
                // The walk stops when ClassHierarchy has no entry for the next super name.
                if (!Inst.isSafeDkPatched(className)) {
                    // walk up the superclass chain looking for the adapter base class
                    String ironSourceAdapterPath = PackageMappings.getIronSourceAdapterPath();
                    superInfo = Inst.getClassBySlashName(className);
                    boolean primaryDex = false;
                    ClassInfo superClass = superInfo;
                    while (superClass != null) {
                        if (superClass.getSuperName().equals(ironSourceAdapterPath)) {
                            primaryDex = true;
                            break;
                        }
                        superClass = Inst.getClassBySlashName(superClass.getSuperName());
                    }

                    if (primaryDex) {
                        isInMainDex = true;
                    }
                } else {
                    isInMainDex = true;
                }

                this.isInMainDex = isInMainDex;
                this.isViewClass = Inst.isViewClass(className);
                this.isMediaPlayer = Inst.isMediaPlayerCompletionListener(className);
                this.isClickHandler = Inst.isOnClickListener(className);
                this.isTouchHandler = Inst.isOnTouchListener(className);
                superInfo = ClassHierarchy.getInstance().getClass(className);
                // superClassName comes from the hierarchy entry and is null when the class is
                // unknown to ClassHierarchy.
                this.superClassName = superInfo != null ? superInfo.getSuperName() : null;
                this.isViewGroup = ClassHierarchy.hasInterceptTouchEvent(className);
                this.isExoPlayer = ClassHierarchy.isFiveCorpMoviePlayer(className);
                // Main-dex classes of the one SDK name tested here are recorded as mediation
                // adapter paths.
                if (this.isInMainDex && this.targetClassName.equals("com.google.ads")) {
                    PackageTree.getInstance().addMediationAdapterPath(className);
                }

            } else {
                // Classes with no SDK are recorded in PackageTree. isExcludedClass reads the same
                // tree, so exclusion results can depend on which classes were instrumented
                // earlier.
                PackageTree.getInstance().addPath(className);
            }

            // Report process triage
            reporter.register(className, this.superClassName, this.targetClassName,
                    this.isActivity,
                    this.isActivityLifecycle,
                    this.isService,
                    this.isBroadcastReceiver,
                    this.isCustomView,
                    this.isWebView,
                    this.isWebViewClient,
                    this.isWebChromeClient,
                    this.isApplicationClass,
                    this.isContentProvider,
                    this.isAbstract,
                    this.isViewClass,
                    this.isMediaPlayer,
                    this.isClickHandler,
                    this.isTouchHandler,
                    this.isViewGroup,
                    this.isExoPlayer);

            // If the current class is Application - add safedk instrument here.
            if (this.isApplicationClass) {
                // Only the lifecycle methods that the resolver attributed to this exact class are
                // passed to the weaver. The weaved class then replaces classDef for the rest of
                // the method.
                Set methodSet = new HashSet();
                String appClassName = DescriptorUtils.stripDescriptor(className);
                if (appClassName.equals(LifecycleMethodResolver.getInstance().getResolvedOnCreate())) {
                    methodSet.add("onCreate");
                }

                if (appClassName.equals(LifecycleMethodResolver.getInstance().getResolvedAttachBaseContext())) {
                    methodSet.add("attachBaseContext");
                }

                AppClassWeaver weaver = new AppClassWeaver(classDef, this.instrumentEnabled);
                classDef2 = weaver.instrument(methodSet);
            }

            // A fresh list per class. instrumentMethod appends generated helpers to it during the
            // loop below, so helpers sit between the rewritten originals.
            this.newMethods = new ArrayList();
            // Rewrite existing methods

            Iterator methodIterator = classDef2.getMethods().iterator();

            while (methodIterator.hasNext()) {
                Method methodDef = (Method) methodIterator.next();
                this.currentMethod = methodDef;
                MethodLogger.log(methodDef);
                MethodImplementation origBody = methodDef.getImplementation();
                MethodImplementation weavedBody = null;
                // Methods without a body, such as abstract or native ones, keep a null
                // implementation and are copied as they are.
                if (origBody != null) {
                    weavedBody = this.instrumentMethod(origBody);
                }

                this.newMethods.add(new ImmutableMethod(methodDef.getDefiningClass(), methodDef.getName(),
                        methodDef.getParameters(),
                        methodDef.getReturnType(),
                        methodDef.getAccessFlags(),
                        methodDef.getAnnotations(),
                        methodDef.getHiddenApiRestrictions(),
                        weavedBody));
            }
            // Added methods are appended after all rewritten ones, into the same list passed to
            // the ImmutableClassDef.
            this.addInstrumentedMethods(className, this.newMethods);

            // The class keeps its fields, interfaces and annotations, and takes newMethods as its
            // complete method list.
            return new ImmutableClassDef(classDef2.getType(),
                    classDef2.getAccessFlags(), classDef2.getSuperclass(),
                    classDef2.getInterfaces(),
                    classDef2.getSourceFile(),
                    classDef2.getAnnotations(),
                    classDef2.getFields(),
                    this.newMethods);
        }
    }

    /**
     * Walks the original instructions while editing a mutable copy, so curIndex tracks the
     * position in the copy. Each rewrite may shift it and may add generated methods to newMethods.
     * For SDK classes the result may then be wrapped by MethodInstrumentation, and finally try
     * blocks that cover zero code units are dropped.
     */
    private MethodImplementation instrumentMethod(MethodImplementation origBody) {
        MethodImplementation weavedBody = null;

        MethodLogger.log("Original method:", this.currentMethod, origBody);
        MutableMethodImplementation builder = new MutableMethodImplementation(origBody);
        // Once a new-instance of a partial type is seen, every later instruction is also pushed
        // with its builder index. The stack is handed to each rewrite.
        Stack stack = new Stack();
        RewriteContext rewriteContext = new RewriteContext(this.currentClass,
                this.superClassName,
                this.currentMethod,
                builder,
                this.targetClassName,
                this.classInfo,
                this.isActivity,
                this.isService,
                this.isJobService,
                this.isBroadcastReceiver,
                this.isContentProvider,
                this.isAbstract,
                this.isEnum,
                this.isCustomView,
                this.isWebView,
                this.isWebViewClient,
                this.isWebChromeClient,
                this.isThrowable,
                this.isNotifiable,
                this.isInMainDex,
                this.isViewClass,
                this.isMediaPlayer,
                this.isClickHandler,
                this.isTouchHandler,
                this.isViewGroup,
                this.isExoPlayer);

        int curIndex = 0;
        // Return type left by the last rewrite. It is cleared by the first instruction that is not
        // rewritten.
        String castType = null;
        Iterator iterator = origBody.getInstructions().iterator();

        while (iterator.hasNext()) {
            Instruction insn = (Instruction) iterator.next();
            // When a rewritten call is followed by move-result-object, a check-cast to castType is
            // inserted right after it. For example, if the move-result sits at builder index 6,
            // the cast goes in at 7, curIndex becomes 7, and the increment at the end of the loop
            // moves to 8, the next original instruction.
            if (castType != null
                    && insn.getOpcode() == Opcode.MOVE_RESULT_OBJECT) {
                int reg = ((OneRegisterInstruction) insn).getRegisterA();
                builder.addInstruction(++curIndex, new BuilderInstruction21c(Opcode.CHECK_CAST, reg, new ImmutableTypeReference(castType)));
            }

            boolean add = true;
            String classname = DescriptorUtils.referencedClassName(insn);
            String descriptor = MethodRewriter.resolveName(this.currentClass.getType(), classname);
            // Partial-reference checks only apply to classes resolved to an SDK.
            boolean isPartialClass = !this.targetClassName.isEmpty() && PartialRegistry.getInstance().isPartialRef(rewriteContext, classname);
            if (insn.getOpcode() == Opcode.NEW_INSTANCE && isPartialClass) {
                stack.push(new IndexedInstruction(curIndex, insn));
            } else {
                if (!stack.isEmpty()) {
                    stack.push(new IndexedInstruction(curIndex, insn));
                }

                MethodRewriter methodRewrite = MethodRewriter.create(rewriteContext, insn);
                if (methodRewrite != null) {
                    String returnType = methodRewrite.getCastType(builder, curIndex);
                    ImmutableMethod generatedMethod = methodRewrite.buildMethod(insn, descriptor, returnType);
                    if (generatedMethod != null) {
                        this.newMethods.add(generatedMethod);
                    }

                    // rewrite returns the builder index to carry on from, which accounts for any
                    // instructions it added or replaced.
                    curIndex = methodRewrite.rewrite(builder, curIndex, insn, generatedMethod, descriptor, stack);
                    castType = methodRewrite.getReturnType();
                    // A rewritten instruction keeps castType set for the next instruction.
                    add = false;
                }
            }

            if (add) {
                castType = null;
            }

            ++curIndex;
        }

        MethodInstrumentation methodInstrumentation = null;
        // Hooks are only built for classes resolved to an SDK. Other methods return the edited
        // builder directly.
        if (!this.targetClassName.isEmpty()) {
            methodInstrumentation = MethodInstrumentation.create(rewriteContext);
        }

        Method helperMethodDef;
        if (methodInstrumentation != null) {
            helperMethodDef = methodInstrumentation.buildMethodDef(builder);
            if (helperMethodDef != null) {
                this.newMethods.add(helperMethodDef);
            }

            weavedBody = methodInstrumentation.buildHook();
        } else {
            weavedBody = builder;
        }

        // handlers with type index 0 are dropped
        iterator = builder.getTryBlocks().iterator();
        List handlers = new ArrayList();
        boolean remove = false;
        while (iterator.hasNext()) {
            BuilderTryBlock handler = (BuilderTryBlock) iterator.next();
            // Any try block covering zero code units triggers a rebuild of the body that keeps
            // only the non-empty try blocks taken from the builder.
            if (handler.getCodeUnitCount() == 0) {
                remove = true;
            } else {
                handlers.add(handler);
            }
        }

        if (remove) {
            weavedBody = new ImmutableMethodImplementation(weavedBody.getRegisterCount(), weavedBody.getInstructions(), handlers, weavedBody.getDebugItems());
        }

        MethodLogger.log("Weaved method:", this.currentMethod, weavedBody);
        return weavedBody;
    }

    @SuppressWarnings("unchecked")
    private void addInstrumentedMethods(String className, List methodsToAdd) {
        String sdkPackageName = SdkRegistry.getInstance().lookupSdkPackage(className, false);
        if (sdkPackageName != null && sdkPackageName.length() > 0) {
            ClassInfo classInfo = ClassHierarchy.getInstance().getClass(className);

            if (this.isCustomView) {
                // Methods are added only when neither the class nor any public method in its
                // hierarchy already has that name.
                if (lacksNamedMethod("onMeasure", classInfo)) {
                    Method methodDef = AppClassWeaver.buildOnMeasure(this.currentClass, this.targetClassName);
                    methodsToAdd.add(methodDef);
                    this.reporter.record(this.currentClass.getType(), methodDef, this.targetClassName, Stage.EXECUTION, "Added method");
                }

                if (this.targetClassName != null && !this.targetClassName.isEmpty() && lacksNamedMethod("dispatchTouchEvent", classInfo)) {
                    Method methodDef = AppClassWeaver.buildViewTouchHook(this.currentClass, this.targetClassName);
                    methodsToAdd.add(methodDef);
                    this.reporter.record(this.currentClass.getType(), methodDef, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            } else if (this.isActivity && this.targetClassName != null && !this.targetClassName.isEmpty()) {
                if (lacksNamedMethod("dispatchTouchEvent", classInfo)) {
                    Method methodDef = AppClassWeaver.buildTouchHook(this.currentClass, this.targetClassName, "activityOnTouch");
                    methodsToAdd.add(methodDef);
                    this.reporter.record(this.currentClass.getType(), methodDef, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            } else if (this.isWebViewClient && this.targetClassName != null && !this.targetClassName.isEmpty()) {
                if (lacksNamedMethod("onLoadResource", classInfo)) {
                    Method methodDef = AppClassWeaver.buildLoadResource(this.currentClass, this.targetClassName);
                    methodsToAdd.add(methodDef);
                    this.reporter.record(this.currentClass.getType(), methodDef, this.targetClassName, Stage.EXECUTION, "Added method");
                }

                String sig = "shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)";
                String sig2 = "shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)";
                if (lacksAnyMethod(classInfo, sig, sig2, "shouldInterceptRequest")) {
                    Method newMethod = AppClassWeaver.buildShouldInterceptRequest(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

                sig = "onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)";
                if (lacksMethod(classInfo, sig, "onPageStarted")) {
                    Method newMethod = AppClassWeaver.buildPageStarted(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

                sig = "onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)";
                if (lacksMethod(classInfo, sig, "onPageFinished")) {
                    Method newMethod = AppClassWeaver.buildPageFinished(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

                sig = "onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)";
                sig2 = "onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)";
                if (lacksAnyMethod(classInfo, sig, sig2, "onReceivedError")) {
                    Method newMethod = AppClassWeaver.buildReceivedError(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

                sig = "shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)";
                sig2 = "shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)";
                if (lacksAnyMethod(classInfo, sig, sig2, "shouldOverrideUrlLoading")) {
                    Method newMethod = AppClassWeaver.buildShouldOverrideUrlLoading(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            } else if (this.isMediaPlayer && this.targetClassName != null && !this.targetClassName.isEmpty()) {
                // Unlike the branches above, these handlers are added only when the class already
                // declares the named method.
                if (classInfo.hasMethodNamed("onCompletion")) {
                    Method newMethod = AppClassWeaver.buildOnCompletion(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            } else if (this.isClickHandler) {
                if (this.targetClassName != null && !this.targetClassName.isEmpty() && classInfo.hasMethodNamed("onClick")) {
                    Method newMethod = AppClassWeaver.buildOnClick(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            } else if (this.isTouchHandler) {
                if (this.targetClassName != null && !this.targetClassName.isEmpty() && classInfo.hasMethodNamed("onTouch")) {
                    Method newMethod = AppClassWeaver.buildOnTouch(this.currentClass, this.targetClassName);
                    methodsToAdd.add(newMethod);
                    this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            } else if (this.isViewGroup && this.targetClassName != null && !this.targetClassName.isEmpty() && this.targetClassName.startsWith("com.amazon")) {
                Method newMethod = AppClassWeaver.buildOnInterceptTouchEvent(this.currentClass, this.targetClassName);
                methodsToAdd.add(newMethod);
                this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.EXECUTION, "Added method");
            }

            String dottedClassName;
            Method newMethod1;
            // className is in slash form, so this matches the first mandatoryClasses entry.
            if (className.equals("com/applovin/mediation/ads/MaxAdView")) {
                if (lacksNamedMethod("getAdUnitId", classInfo)) {
                    newMethod1 = AppClassWeaver.buildAdUnitIdGetter(this.currentClass);
                    // null when the class has no impl field to read: no getter is added.
                    if (newMethod1 != null) {
                        methodsToAdd.add(newMethod1);
                        this.reporter.record(this.currentClass.getType(), newMethod1, this.targetClassName, Stage.EXECUTION, "Added method");
                    }
                }

                if (lacksNamedMethod("getAdFormat", classInfo)) {
                    newMethod1 = AppClassWeaver.buildAdFormatGetter(this.currentClass);
                    // null when the class has no impl field to read: no getter is added.
                    if (newMethod1 != null) {
                        methodsToAdd.add(newMethod1);
                        this.reporter.record(this.currentClass.getType(), newMethod1, this.targetClassName, Stage.EXECUTION, "Added method");
                    }
                }

            } else if (className.equals("com/applovin/impl/mediation/ads/MaxAdViewImpl")) {
                if (lacksNamedMethod("getAdFormat", classInfo)) {
                    newMethod1 = AppClassWeaver.buildAdFormatFieldGetter(this.currentClass);
                    // Unlike the getters above, the result is added without a null check.
                    methodsToAdd.add(newMethod1);
                    this.reporter.record(this.currentClass.getType(), newMethod1, this.targetClassName, Stage.EXECUTION, "Added method");
                }

            }

            dottedClassName = DescriptorUtils.toDottedDescriptor(className);

            MethodWriter methodWriter = PartialRegistry.getInstance().getMethodWriter(dottedClassName);
            if (methodWriter != null) {
                // Finds the first method in methodsToAdd whose name matches the writer's method
                // name. If none matches, nothing more is added.
                Iterator iterator = methodsToAdd.iterator();

                Method method;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    method = (Method) iterator.next();
                } while (!method.getName().equals(methodWriter.methodName));

                // The access flags drop public and protected and gain private. For example, public
                // final (0x1 | 0x10 = 0x11) becomes 0x10 | 0x2 = 0x12.
                methodWriter.access = (method.getAccessFlags() & ~(AccessFlags.PUBLIC.getValue() | AccessFlags.PROTECTED.getValue())) | AccessFlags.PRIVATE.getValue();
                Method newMethod = AppClassWeaver.buildDelegateMethod(this.currentClass, methodWriter);
                // Appending here is allowed because the iterator above is no longer used.
                methodsToAdd.add(newMethod);
                this.reporter.record(this.currentClass.getType(), newMethod, this.targetClassName, Stage.METHOD, "Added method");
            }

        }
    }

    /**
     * True only when the class has an SDK dependency package that is neither an active SDK package
     * nor a path in PackageTree. A class with no dependency package is never excluded.
     */
    private static boolean isExcludedClass(ClassDef classDef) {
        String pkg = PartialRegistry.getSdkDependencyPackage(classDef);
        if (pkg == null) {
            return false;
        }
        boolean isActiveOrNewlyAdded =
                SdkRegistry.getInstance().isActiveSdkPackage(pkg) || PackageTree.getInstance().hasPath(pkg);
        return !isActiveOrNewlyAdded;
    }

    /**
     * True only when neither signature is declared on the class and no public method of that name
     * exists in its hierarchy.
     */
    private static boolean lacksAnyMethod(ClassInfo classInfo, String signature, String otherSignature, String methodName) {
        if (classInfo.getMethodBySignature(signature) == null && classInfo.getMethodBySignature(otherSignature) == null) {
            ClassHierarchy hierarchy = ClassHierarchy.getInstance();
            if (!hierarchy.hasPublicMethodInHierarchy(classInfo, methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the signature is not declared on the class and no public method of that name
     * exists in its hierarchy.
     */
    private static boolean lacksMethod(ClassInfo classInfo, String signature, String methodName) {
        if (classInfo.getMethodBySignature(signature) == null) {
            ClassHierarchy hierarchy = ClassHierarchy.getInstance();
            if (!hierarchy.hasPublicMethodInHierarchy(classInfo, methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the class declares no method of that name and no public method of that name
     * exists in its hierarchy. The check is by name, so any overload counts as present.
     */
    private static boolean lacksNamedMethod(String methodName, ClassInfo classInfo) {
        if (classInfo.hasMethodNamed(methodName) == false) {
            ClassHierarchy hierarchy = ClassHierarchy.getInstance();
            if (!hierarchy.hasPublicMethodInHierarchy(classInfo, methodName)) {
                return true;
            }
        }
        return false;
    }

}
