/*
 * Distributes classes into dex files under a per-file reference limit. Classes enter through
 * addClass or addClasses and are sorted into a main-dex set and a secondary set. Meanwhile,
 * EnclosingMethod and EnclosingClass annotations build maps between nested and enclosing types.
 * buildDexLists then places each class together with every class sharing its outermost enclosing
 * type. It fills the main dex first, then secondary files, opening a new one when
 * DexReferenceRegistry would count 65500 or more references. The forced main-dex names come from a
 * legacy list file or, when it exists, a dex layout file that replaces it. All classes must be
 * added before buildDexLists, since grouping reads the complete maps.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.PartialRegistry;
import belnodor.R.DexReferenceRegistry;
import belnodor.manifest.ManifestEditor;
import belnodor.descriptor.DescriptorUtils;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.logging.IWrapperLoggable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MainDexListBuilder {

	/**
	 * Type descriptors forced into the main dex; not null once the constructor returns.
	 */
	private Set mainDexNames = null;
	/**
	 * Enclosing type descriptor to the set of types that name it as their direct enclosing class.
	 */
	private Map enclosedClasses = new HashMap();
	/**
	 * Type descriptor to its direct enclosing type, followed in chains by resolveEnclosingClass.
	 */
	private Map enclosingClasses = new HashMap();
	private Set mainDexClasses = new HashSet();
	private Set secondaryClasses = new HashSet();
	private boolean multiDexEnabled;
	private boolean legacyMode;
	
	/**
	 * True only when the layout file exists; membership in mainDexNames then alone decides
	 * main-dex placement.
	 */
	private boolean dexLayoutOptimized;

	public MainDexListBuilder(boolean multiDexEnabled, String legacyMainDexListFilePath, boolean legacyMode, String dexLayoutOptimizerFilePath) {
		this.multiDexEnabled = multiDexEnabled;
		this.legacyMode = legacyMode;
		// The legacy list is read only with multidex on and a non-empty path; otherwise the forced
		// set starts empty.
		if (multiDexEnabled && legacyMainDexListFilePath != null && !legacyMainDexListFilePath.isEmpty()) {
			loadMainDexList(legacyMainDexListFilePath);
		}
		else {
			mainDexNames = new HashSet();
		}

		if(dexLayoutOptimizerFilePath != null) {
			File file = new File(dexLayoutOptimizerFilePath);
			if(file.exists()) {
				dexLayoutOptimized = true;
				AppWrapperRunner.getLogger().debug("dex layout optimization is enabled, classes file : " + dexLayoutOptimizerFilePath);
				// The layout file's names replace any legacy list loaded above.
				mainDexNames = new HashSet();
				loadDexLayout(dexLayoutOptimizerFilePath);
			} else {
				AppWrapperRunner.getLogger().debug("dex layout optimization is enabled, but file : " + dexLayoutOptimizerFilePath + " cannot be found");
			}
		}
	}

	private void loadMainDexList(String filePath) {
		File file = new File(filePath);
		Set classes = new HashSet();
		if (file.exists()) {
			try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
				String className;
				while ((className = reader.readLine()) != null) {
					className = className.trim();
					if (!className.isEmpty()) {
						// Turns a path entry into a descriptor: "com/foo/Bar.class" becomes
						// "Lcom/foo/Bar.class;" and then "Lcom/foo/Bar;". Entries without the
						// .class suffix are only wrapped.
						classes.add(("L" + className + ";").replace(".class;", ";"));
					}
				}
			} catch (IOException e) {
				AppWrapperRunner.logException(e);
			}

			// Partial constructor keys are added only when the file exists; a missing file leaves
			// the set empty.
			classes.addAll(PartialRegistry.getInstance().getPartialCtorKeys());
		}

		mainDexNames = classes;
	}

	private void loadDexLayout(String filePath) {

		File file = new File(filePath);
		Set classes = new HashSet();
		if (file.exists()) {
			try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
				String className;
				while ((className = reader.readLine()) != null) {
					className = className.trim();
					// Only lines starting with "L" are kept, taken as descriptors exactly as
					// written; the contains check just skips duplicates.
					if (!className.isEmpty() && className.startsWith("L") && !classes.contains(className)) {
						classes.add((className));
					}
				}
			} catch (IOException e) {
				AppWrapperRunner.logException(e);
			}
			// Adds into the set the constructor created just before this call, so that assignment
			// must come first.
			mainDexNames.addAll(classes);
		}
	}

	public final void addClass(org.jf.dexlib2.iface.ClassDef classDef) {
		// In layout mode, a listed class goes straight to the main dex and an unlisted one to
		// classifyClass, which files it as secondary. Outside layout mode, every class added here
		// lands in the main dex. Both direct paths skip classifyClass, so their enclosure
		// annotations are not recorded.
		if (dexLayoutOptimized && !mainDexNames.contains(classDef.getType())) {
			classifyClass(classDef);
		} else {
			mainDexClasses.add(classDef);
		}
	}

	public final void addClasses(Set classes) {
		for (org.jf.dexlib2.iface.ClassDef classDef : (Set<org.jf.dexlib2.iface.ClassDef>) classes) {
			classifyClass(classDef);
		}
	}

	public final void removeClasses(Set classes) {
		// Only the main-dex set changes; the same classes stay in secondaryClasses if present
		// there.
		mainDexClasses.removeAll(classes);
	}

	public final void removeBridgeClasses(Set classes) {
		for (org.jf.dexlib2.iface.ClassDef aClass : (Set<org.jf.dexlib2.iface.ClassDef>) classes) {
			if (aClass.equals("Lcom/safedk/android/internal/partials/FilesBridge;")
					|| aClass.equals("Lcom/safedk/android/internal/partials/VideoBridge;")) {
				mainDexClasses.remove(aClass);
			}
		}

	}

	public final void classifyClass(org.jf.dexlib2.iface.ClassDef clazz) {
		Iterator annotationIterator = clazz.getAnnotations().iterator();

		String enclosingClass;
		while (annotationIterator.hasNext() ) {
			org.jf.dexlib2.iface.Annotation annotation = (org.jf.dexlib2.iface.Annotation) annotationIterator.next();
			enclosingClass = null;
			// For EnclosingMethod the enclosing class is the method's defining class; for
			// EnclosingClass it is the value type itself.
			if (annotation.getType().equals("Ldalvik/annotation/EnclosingMethod;")) {

				for (org.jf.dexlib2.iface.AnnotationElement element : (Set<org.jf.dexlib2.iface.AnnotationElement>) annotation.getElements()) {
					if (element.getName().equals("value")) {
						enclosingClass = ((org.jf.dexlib2.iface.value.MethodEncodedValue) element.getValue()).getValue().getDefiningClass();
					}
				}
			} else if (annotation.getType().equals("Ldalvik/annotation/EnclosingClass;")) {
				for (org.jf.dexlib2.iface.AnnotationElement element : (Set<org.jf.dexlib2.iface.AnnotationElement>) annotation.getElements()) {
					if (element.getName().equals("value")) {
						enclosingClass = ((org.jf.dexlib2.iface.value.TypeEncodedValue) element.getValue()).getValue();
					}
				}
			}

			if (enclosingClass != null) {
				Set enclosedClassesForParents = (Set) enclosedClasses.get(enclosingClass);
				if (enclosedClassesForParents == null) {
					enclosedClassesForParents = new HashSet();
				}

				((Set) enclosedClassesForParents).add(clazz.getType());
				// Records both directions: the parent gains this class as a child, and this
				// class's parent is set, with a later annotation overwriting an earlier one.
				enclosedClasses.put(enclosingClass, enclosedClassesForParents);
				enclosingClasses.put(clazz.getType(), enclosingClass);
			}
		}

		String className = clazz.getType();
		String lambdaHostClass = DescriptorUtils.lambdaHostClass(className);

		// Outside layout mode, a class stays in the main dex if any of these holds: it is a
		// multidex support class, it is listed, its lambda host is listed or passes isLambdaName, or it
		// is a com/safedk/android class while the manifest's minSdkVersion is below 24.
		if (dexLayoutOptimized && mainDexNames.contains(className)) {
			mainDexClasses.add(clazz);
			AppWrapperRunner.getLogger().debug("dex layout optimization added : " + clazz);
		}
		else if (dexLayoutOptimized || ((!className.startsWith("Lcom/safedk/android/") || ManifestEditor.getInstance().getMinSdkVersion() >= 24)
				&& !className.startsWith("Landroid/support/multidex/")
				&& !mainDexNames.contains(className)
				&& (lambdaHostClass == null || !DescriptorUtils.isLambdaName(lambdaHostClass))
				&& !mainDexNames.contains(lambdaHostClass))) {
			secondaryClasses.add(clazz);
		}
		else {
			// Example, outside layout mode with minSdkVersion 21: "Lcom/safedk/android/X;" fails
			// the first clause, so the whole condition is false and the class goes to the main
			// dex.
			mainDexClasses.add(clazz);
		}
	}

	public final List buildDexLists(int apiLevel) {
		IWrapperLoggable logger = AppWrapperRunner.getLogger();
		DexReferenceRegistry dexReferenceRegistry = DexReferenceRegistry.getInstance();
		List dexLists = new ArrayList();
		// Index 1 is the main dex; DexReferenceRegistry keeps reference counts per index.
		int currentDexFileIndex = 1;
		List currentDexFile = new ArrayList();
		dexLists.add(currentDexFile);
		Map enclosingClassMap = new HashMap();
		Set allClasses = new HashSet(mainDexClasses);
		allClasses.addAll(secondaryClasses);
		// Groups every added class, main or secondary, under its outermost enclosing type. An
		// outer class that encloses others resolves to itself and joins its own group; a class
		// with no enclosure links gets no group.
		Iterator mainDexListForEnclosed = allClasses.iterator();

		while (mainDexListForEnclosed.hasNext()) {
			org.jf.dexlib2.iface.ClassDef mainDexListForClass = (org.jf.dexlib2.iface.ClassDef) mainDexListForEnclosed.next();
			String iterator = resolveEnclosingClass(mainDexListForClass.getType());
			if (iterator != null) {
				if (enclosingClassMap.containsKey(iterator)) {
					((List) enclosingClassMap.get(iterator)).add(mainDexListForClass);
				} else {
					List rootClass = new ArrayList();
					rootClass.add(mainDexListForClass);
					enclosingClassMap.put(iterator, rootClass);
				}
			}
		}

		// names of classes already placed together with their enclosing class group
		Set handledClassNames = new HashSet();
		Iterator mainDexListForEnclosed2 = mainDexClasses.iterator();

		while (mainDexListForEnclosed2.hasNext()) {
			org.jf.dexlib2.iface.ClassDef mainDexListForClass = (org.jf.dexlib2.iface.ClassDef) mainDexListForEnclosed2.next();
			String rootClass = mainDexListForClass.getType();
			if (handledClassNames.contains(rootClass)) {
				continue;
			}
			String classDef = resolveEnclosingClass(rootClass);
			if (classDef == null) {
				classDef = mainDexListForClass.getType();
			}

			DexReferenceRegistry.References dexFileRefs = null;
			// A group can include secondary classes; they are placed in the main dex with the
			// root, and marking them handled keeps them out of the secondary pass.
			List mainDexListForRoot = (List) enclosingClassMap.get(classDef);
			if (mainDexListForRoot != null) {
				mainDexListForRoot = (List) enclosingClassMap.get(classDef);
				for (org.jf.dexlib2.iface.ClassDef groupedClass : (List<org.jf.dexlib2.iface.ClassDef>) mainDexListForRoot) {
					handledClassNames.add(groupedClass.getType());
				}
			}

			if (mainDexListForRoot == null) {
				mainDexListForRoot = new ArrayList();
				mainDexListForRoot.add(mainDexListForClass);
			}

			// References of the whole group are merged, so the limit check covers everything
			// placed together.
			for (org.jf.dexlib2.iface.ClassDef groupedClass : (List<org.jf.dexlib2.iface.ClassDef>) mainDexListForRoot) {
				if (dexFileRefs == null) {
					dexFileRefs = DexReferenceRegistry.referencesOf(groupedClass);
				} else {
					dexFileRefs.merge(DexReferenceRegistry.referencesOf(groupedClass));
				}
			}

			// Below 65500 the group joins the current file; otherwise only an exception is logged
			// and the group is placed in no list.
			if (dexReferenceRegistry.countWith(currentDexFileIndex, dexFileRefs) < 65500) {
				currentDexFile.addAll(mainDexListForRoot);
				dexReferenceRegistry.add(currentDexFileIndex, dexFileRefs);
			} else {
				AppWrapperRunner.logException(new Exception("Main Dex exceeded 65K methods or field references"));
			}
		}

		List mainDexListForRootClass;
		// Parsed as (multiDexEnabled && legacyMode) || dexLayoutOptimized. In those cases
		// secondary classes start in a new file at index 2; otherwise they keep filling the main
		// dex first.
		if (multiDexEnabled && legacyMode || dexLayoutOptimized) {
			mainDexListForRootClass = new ArrayList();
			dexLists.add(mainDexListForRootClass);
			++currentDexFileIndex;
			currentDexFile = mainDexListForRootClass;
		}

		mainDexListForEnclosed2 = secondaryClasses.iterator();

		while (mainDexListForEnclosed2.hasNext()) {
			org.jf.dexlib2.iface.ClassDef mainDexListForClass = (org.jf.dexlib2.iface.ClassDef) mainDexListForEnclosed2.next();
			String rootClass = mainDexListForClass.getType();
			// Classes already placed with a group, in either pass, are skipped.
			if (!handledClassNames.contains(rootClass)) {
				String classDef = resolveEnclosingClass(rootClass);
				if (classDef == null) {
					classDef = mainDexListForClass.getType();
				}

				List mainDexListForRoot = (List) enclosingClassMap.get(classDef);
				if (mainDexListForRoot != null) {
					for (org.jf.dexlib2.iface.ClassDef groupedClass : (List<org.jf.dexlib2.iface.ClassDef>) mainDexListForRoot) {
						handledClassNames.add(groupedClass.getType());
					}
				}
				if (mainDexListForRoot == null) {
					mainDexListForRoot = new ArrayList();
					mainDexListForRoot.add(mainDexListForClass);
				}

				DexReferenceRegistry.References dexFileRefs = null;

				for (org.jf.dexlib2.iface.ClassDef groupedClass : (List<org.jf.dexlib2.iface.ClassDef>) mainDexListForRoot) {
					if (dexFileRefs == null) {
						dexFileRefs = DexReferenceRegistry.referencesOf(groupedClass);
					} else {
						dexFileRefs.merge(DexReferenceRegistry.referencesOf(groupedClass));
					}
				}

				if (dexReferenceRegistry.countWith(currentDexFileIndex, dexFileRefs) < 65500) {
					currentDexFile.addAll(mainDexListForRoot);
					dexReferenceRegistry.add(currentDexFileIndex, dexFileRefs);
				} else {
					// When the current file would reach the limit, a new file is opened and the
					// group goes there without a further check, so a group is never split across
					// files.
					currentDexFile = new ArrayList();
					dexLists.add(currentDexFile);
					++currentDexFileIndex;
					currentDexFile.addAll(mainDexListForRoot);
					dexReferenceRegistry.add(currentDexFileIndex, dexFileRefs);
				}
			}
		}

		logger.debug(dexReferenceRegistry.toString());
		// More than one file without multidex is reported, but the lists are still built and
		// returned.
		if (dexLists.size() > 1 && !multiDexEnabled) {
			String mainDexListForClass1 = "Your method count exceeds 65K, therefore your project needs to be configured with multiDexEnabled set to true.";
			AppWrapperRunner.logException(new Exception(mainDexListForClass1));
		}

		mainDexListForRootClass = new ArrayList();

		for(List dexClasses : (List<List>) dexLists) {
			// Each class list becomes a dex file using the opcode set for apiLevel; the first one
			// is the main dex.
			mainDexListForRootClass.add(new org.jf.dexlib2.immutable.ImmutableDexFile(org.jf.dexlib2.Opcodes.forApi(apiLevel), dexClasses));
		}

		return mainDexListForRootClass;
	}

	/**
	 * Follows direct enclosing links to the outermost type, e.g. "LA$B$C;" to "LA$B;" to "LA;". A
	 * type that is not enclosed but encloses others maps to itself; any other type gives null.
	 */
	private String resolveEnclosingClass(String clazz) {
		if (enclosingClasses.containsKey(clazz)) {
			do {
				clazz = (String)enclosingClasses.get(clazz);
			} while(enclosingClasses.containsKey(clazz));

			return clazz;
		} else {
			return enclosedClasses.containsKey(clazz)?clazz:null;
		}
	}
}
