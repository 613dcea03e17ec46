package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.AppWrapperRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import belnodor.w.L;

/**
 * Wraps the class's method iterator. It regenerates the method named "init" and drops methods
 * whose partial class or dependency is absent.
 */
final class ClassMethodIterator implements Iterator {

	private ClassMethodIterable owner;
	private Iterator methods;

	ClassMethodIterator(ClassMethodIterable ownerArg) {
		this.owner = ownerArg;
		methods = this.owner.classDef.j().iterator();
	}

	@Override
	public final boolean hasNext() {
		return methods.hasNext();
	}

	@Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Object next() {
		belnodor.o.g nextMethod = (belnodor.o.g) methods.next();
		// The body is built from adNetworkDiscoveries as it stands at iteration time, so every
		// registerDiscovery call must come first. Each discovery is created in v2, then put into
		// the static TreeMap in v0 once per identifier, with the identifier in v1 as the key.
		if (nextMethod.n_().equals("init")) {
			CodeRewriter cr = new CodeRewriter(null);
			belnodor.s.b field = new belnodor.x.b("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "adNetworkDiscoveries", "Ljava/util/TreeMap;");
			Set keySet = CreativeDiscoveryFilter.adNetworkDiscoveries.keySet();

			for (String discoveryClass : (Set<String>) keySet) {
				ArrayList identifiers = (ArrayList) CreativeDiscoveryFilter.adNetworkDiscoveries.get(discoveryClass);
				cr.addInstruction(L.a(belnodor.a.k.NEW_INSTANCE, 2, new belnodor.x.g(discoveryClass)));
				cr.addInstruction(L.a(belnodor.a.k.INVOKE_DIRECT, 1, 2, 1, 2, 3, 4, new belnodor.x.e(discoveryClass, "<init>", null, "V")));

				for (String identifier : (ArrayList<String>) identifiers) {
					cr.addInstruction(L.a(belnodor.a.k.SGET_OBJECT, 0, field));
					cr.addInstruction(L.a(belnodor.a.k.CONST_STRING, 1, new belnodor.x.f(identifier)));
					cr.addInstruction(L.a(belnodor.a.k.INVOKE_VIRTUAL, 3, 0, 1, 2, 3, 4, new belnodor.x.e(field.b(), "put", Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"), "Ljava/lang/Object;")));
				}
			}

			cr.addReturn("V", null);
			// Register count 3 covers v0 to v2 used above.
			belnodor.o.h newCode = new belnodor.u.n(3, cr.getInstructions(), null, null);
			return new belnodor.u.l(this.owner.classDef.a(), nextMethod.n_(), nextMethod.e(), nextMethod.o_(), nextMethod.b(), belnodor.R.s.b(nextMethod), nextMethod.j(), newCode);
		} else {
			boolean shouldInclude = true;
			String partialClassName = belnodor.R.s.e(nextMethod);
			// A method tied to a partial class is kept only when R.w.a().d() accepts that class
			// name.
			if (partialClassName != null && !belnodor.R.w.a().d(partialClassName)) {
				shouldInclude = false;
			}

			if (shouldInclude) {
				String forName = belnodor.R.s.f(nextMethod);
				if (forName != null) {
					belnodor.R.f classHierarchy = belnodor.R.f.a();
					if (classHierarchy.a(belnodor.N.e.e(forName)) == null) {
						AppWrapperRunner.getLogger().debug("Dependency class was not found: " + forName);
						shouldInclude = false;
					}
				}
			}

			return shouldInclude ? nextMethod : (belnodor.o.g)methods.next();
		}
	}
}
