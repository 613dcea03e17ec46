/*
 * Collects creative discovery classes while classes are scanned and answers later queries from two
 * static collections. registerDiscovery reads a class's AdNetworkDependency and
 * AdNetworkIdentifier annotations. It files each identifier of an active SDK under the class's
 * type in adNetworkDiscoveries, and otherwise marks the class in removedDiscoveries. isDiscovery
 * and isExcluded read that state, ClassMethodIterator turns adNetworkDiscoveries into generated
 * registration code, and withMethodIterable installs that iterator on a class. The state is static
 * and shared, so reset must run between separate processing runs.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.SdkRegistry;
import belnodor.R.ClassHierarchy;
import belnodor.descriptor.DescriptorUtils;

import com.safedk.appwrapper.AppWrapperRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public final class CreativeDiscoveryFilter {

	/**
	 * Maps a discovery class's type descriptor to the ArrayList of identifiers it was registered
	 * for; TreeMap keeps the keys sorted, which fixes the order of the generated code.
	 */
	static TreeMap adNetworkDiscoveries = new TreeMap();

	/**
	 * Type descriptors of discovery classes to drop, as checked by isExcluded.
	 */
	private static Set removedDiscoveries = new HashSet();

	public static boolean isCreativeInfoManager(org.jf.dexlib2.iface.ClassDef clazz) {
		return clazz.getType().equals("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;");
	}

	public static void registerDiscovery(org.jf.dexlib2.iface.ClassDef clazz) {
		if (clazz.getType().startsWith("Lcom/safedk/android/analytics/brandsafety/creatives/discoveries/")) {
			// Set if any className in AdNetworkDependency is missing from ClassHierarchy. It is
			// applied to every identifier after the loop, so one missing dependency removes the
			// class for all of them.
			boolean stripped = false;
			ArrayList identifiers = new ArrayList();
			ClassHierarchy classHierarchy = ClassHierarchy.getInstance();
			Iterator registry = clazz.getAnnotations().iterator();

			while (registry.hasNext()) {
				org.jf.dexlib2.iface.Annotation entry = (org.jf.dexlib2.iface.Annotation) registry.next();
				Iterator elements;
				org.jf.dexlib2.iface.AnnotationElement element;
				String name;
				if (entry.getType().equals("Lcom/safedk/android/utils/annotations/AdNetworkDependency;")) {
					elements = entry.getElements().iterator();

					while (elements.hasNext()) {
						element = (org.jf.dexlib2.iface.AnnotationElement) elements.next();
						if (element.getName().equals("className")) {
							name = ((org.jf.dexlib2.iface.value.StringEncodedValue) element.getValue()).getValue();
							if (classHierarchy.getClass(DescriptorUtils.toInternalName(name)) == null) {
								AppWrapperRunner.getLogger().debug("Dependency class was not found: " + name);
								stripped = true;
							}
						}
					}
				} else if (entry.getType().equals("Lcom/safedk/android/utils/annotations/AdNetworkIdentifier;")) {
					Iterator identifierElements = entry.getElements().iterator();

					while (identifierElements.hasNext()) {
						org.jf.dexlib2.iface.AnnotationElement element2 = (org.jf.dexlib2.iface.AnnotationElement) identifierElements.next();
						if (element2.getName().equals("packageName") || element2.getName().equals("corePackageName")) {
							String identifier = ((org.jf.dexlib2.iface.value.StringEncodedValue) element2.getValue()).getValue();
							identifiers.add(identifier);
						}
					}
				}
			}

			Iterator identifierIterator = identifiers.iterator();

			while (identifierIterator.hasNext()) {
				String identifier1 = (String) identifierIterator.next();
				belnodor.R.PackageEntry entry2 = SdkRegistry.getInstance().getSdkInfo(identifier1);
				// A class with no identifiers is neither recorded nor removed, even when stripped.
				// With identifiers "a" (active) and "b" (unknown), the class ends up both in
				// adNetworkDiscoveries under ["a"] and in removedDiscoveries.
				if (entry2 == null || !entry2.isActive() || stripped) {
					AppWrapperRunner.getLogger().debug("Removing discovery class for undetected SDK " + identifier1);
					removedDiscoveries.add(clazz.getType());
					continue;
				}

				ArrayList knownIdentifiers = (ArrayList) adNetworkDiscoveries.get(clazz.getType());
				if (knownIdentifiers == null) {
					knownIdentifiers = new ArrayList();
				}

				// Identifiers are appended, so a value given under both packageName and
				// corePackageName is stored twice.
				knownIdentifiers.add(identifier1);
				adNetworkDiscoveries.put(clazz.getType(), knownIdentifiers);
			}
		}

	}

	public static boolean isExcluded(org.jf.dexlib2.iface.ClassDef clazz) {
		String clazzName = clazz.getType();
		// 36 is '$'. For a nested class such as "Lx/Y$1;" the outer type "Lx/Y;" is looked up, so
		// nested classes follow their outer class's removal.
		int dollarIndex = clazzName.indexOf(36);
		if (dollarIndex >= 0) {
			if (removedDiscoveries.contains(clazzName.substring(0, dollarIndex) + ";")) {
				return true;
			}
		} else {
			if (removedDiscoveries.contains(clazzName)) {
				return true;
			}

			return false;
		}

		return false;
	}

	public static boolean isDiscovery(org.jf.dexlib2.iface.ClassDef clazz) {
		return adNetworkDiscoveries.containsKey(clazz.getType());
	}

	public static org.jf.dexlib2.iface.ClassDef withoutAnnotations(org.jf.dexlib2.iface.ClassDef clazz) {
		// Copies the class with its annotation set null and every other part unchanged.
		return new org.jf.dexlib2.immutable.ImmutableClassDef(clazz.getType(), clazz.getAccessFlags(), clazz.getSuperclass(), clazz.getInterfaces(), clazz.getSourceFile(), null, clazz.getStaticFields(), clazz.getInstanceFields(), clazz.getDirectMethods(), clazz.getVirtualMethods());
	}

	public static org.jf.dexlib2.iface.ClassDef withMethodIterable(org.jf.dexlib2.iface.ClassDef clazz) {
		// Same class with its direct methods served through ClassMethodIterable, which filters and
		// rewrites them as they are iterated.
		return new org.jf.dexlib2.immutable.ImmutableClassDef(clazz.getType(), clazz.getAccessFlags(), clazz.getSuperclass(), clazz.getInterfaces(), clazz.getSourceFile(), clazz.getAnnotations(), clazz.getStaticFields(), clazz.getInstanceFields(), new ClassMethodIterable(clazz), clazz.getVirtualMethods());
	}

	public static void reset() {
		adNetworkDiscoveries = new TreeMap();
		removedDiscoveries = new HashSet();
	}
}
