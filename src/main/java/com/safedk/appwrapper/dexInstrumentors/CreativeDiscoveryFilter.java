package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapperRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tracks which discovery classes are kept and the identifiers each is registered under. The state
 * is static and lasts until reset().
 */
public final class CreativeDiscoveryFilter {

	static TreeMap adNetworkDiscoveries = new TreeMap();

	private static Set removedDiscoveries = new HashSet();

	public static boolean isCreativeInfoManager(belnodor.o.c clazz) {
		return clazz.a().equals("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;");
	}

	public static void registerDiscovery(belnodor.o.c clazz) {
		// Classes outside the discoveries package leave both collections unchanged.
		if (clazz.a().startsWith("Lcom/safedk/android/analytics/brandsafety/creatives/discoveries/")) {
			boolean stripped = false;
			ArrayList identifiers = new ArrayList();
			belnodor.R.f classHierarchy = belnodor.R.f.a();
			Iterator registry = clazz.f().iterator();

			while (registry.hasNext()) {
				belnodor.o.a_2 entry = (belnodor.o.a_2) registry.next();
				Iterator elements;
				belnodor.o.b element;
				String name;
				if (entry.b().equals("Lcom/safedk/android/utils/annotations/AdNetworkDependency;")) {
					elements = entry.c().iterator();

					while (elements.hasNext()) {
						element = (belnodor.o.b) elements.next();
						if (element.a().equals("className")) {
							name = ((belnodor.t.r) element.b()).b();
							if (classHierarchy.a(belnodor.N.e.e(name)) == null) {
								AppWrapperRunner.getLogger().debug("Dependency class was not found: " + name);
								// A missing dependency marks the class stripped, which removes it
								// for every identifier collected below.
								stripped = true;
							}
						}
					}
				} else if (entry.b().equals("Lcom/safedk/android/utils/annotations/AdNetworkIdentifier;")) {
					Iterator identifierElements = entry.c().iterator();

					while (identifierElements.hasNext()) {
						belnodor.o.b element2 = (belnodor.o.b) identifierElements.next();
						if (element2.a().equals("packageName") || element2.a().equals("corePackageName")) {
							String identifier = ((belnodor.t.r) element2.b()).b();
							identifiers.add(identifier);
						}
					}
				}
			}

			Iterator identifierIterator = identifiers.iterator();

			while (identifierIterator.hasNext()) {
				String identifier1 = (String) identifierIterator.next();
				belnodor.R.v entry2 = belnodor.R.w.a().e(identifier1);
				// One undetected identifier adds the class to removedDiscoveries, but detected
				// ones still add it to adNetworkDiscoveries, so a class can be in both. A class
				// with no identifiers is in neither.
				if (entry2 == null || !entry2.f() || stripped) {
					AppWrapperRunner.getLogger().debug("Removing discovery class for undetected SDK " + identifier1);
					removedDiscoveries.add(clazz.a());
					continue;
				}

				ArrayList knownIdentifiers = (ArrayList) adNetworkDiscoveries.get(clazz.a());
				if (knownIdentifiers == null) {
					knownIdentifiers = new ArrayList();
				}

				knownIdentifiers.add(identifier1);
				adNetworkDiscoveries.put(clazz.a(), knownIdentifiers);
			}
		}

	}

	public static boolean isExcluded(belnodor.o.c clazz) {
		String clazzName = clazz.a();
		// 36 is '$'. Nested classes share their outer class's fate: "La/B$1;" is checked as
		// "La/B;".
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

	public static boolean isDiscovery(belnodor.o.c clazz) {
		return adNetworkDiscoveries.containsKey(clazz.a());
	}

	public static belnodor.o.c withoutAnnotations(belnodor.o.c clazz) {
		return new belnodor.u.e(clazz.a(), clazz.c(), clazz.b(), clazz.e(), clazz.d(), null, clazz.g(), clazz.h(), clazz.j(), clazz.k());
	}

	public static belnodor.o.c withMethodIterable(belnodor.o.c clazz) {
		return new belnodor.u.e(clazz.a(), clazz.c(), clazz.b(), clazz.e(), clazz.d(), clazz.f(), clazz.g(), clazz.h(), new ClassMethodIterable(clazz), clazz.k());
	}

	public static void reset() {
		// New collections, so nothing carries over between runs.
		adNetworkDiscoveries = new TreeMap();
		removedDiscoveries = new HashSet();
	}
}
