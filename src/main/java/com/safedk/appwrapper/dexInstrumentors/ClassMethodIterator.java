/*
 * Yields the direct methods of the class held by a ClassMethodIterable, rewriting or dropping some
 * along the way. A direct method named "init" gets a generated body. For each discovery class
 * recorded in CreativeDiscoveryFilter.adNetworkDiscoveries, that body creates an instance and puts
 * it into CreativeInfoManager's static adNetworkDiscoveries TreeMap once per identifier. Other
 * methods pass through unless PartialRegistry links them to an inactive SDK package or to an
 * ad-network class that ClassHierarchy cannot find. The generated body reflects the map at the
 * moment next() reaches that method, so registerDiscovery calls must come first.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.PartialRegistry;
import belnodor.R.SdkRegistry;
import belnodor.R.ClassHierarchy;
import belnodor.descriptor.DescriptorUtils;

import com.safedk.appwrapper.AppWrapperRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

final class ClassMethodIterator implements Iterator {

	private ClassMethodIterable owner;
	private Iterator methods;

	ClassMethodIterator(ClassMethodIterable ownerArg) {
		this.owner = ownerArg;
		// Iteration covers direct methods only; virtual methods never pass through here.
		methods = this.owner.classDef.getDirectMethods().iterator();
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
		org.jf.dexlib2.iface.Method nextMethod = (org.jf.dexlib2.iface.Method) methods.next();
		if (nextMethod.getName().equals("init")) {
			CodeRewriter cr = new CodeRewriter(null);
			org.jf.dexlib2.iface.reference.FieldReference field = new org.jf.dexlib2.immutable.reference.ImmutableFieldReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "adNetworkDiscoveries", "Ljava/util/TreeMap;");
			Set keySet = CreativeDiscoveryFilter.adNetworkDiscoveries.keySet();

			for (String discoveryClass : (Set<String>) keySet) {
				ArrayList identifiers = (ArrayList) CreativeDiscoveryFilter.adNetworkDiscoveries.get(discoveryClass);
				// Register use: v2 holds the new discovery instance, v0 the map read from the
				// static field, and v1 the identifier string, which is why the body declares 3
				// registers.
				cr.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.NEW_INSTANCE, 2, new org.jf.dexlib2.immutable.reference.ImmutableTypeReference(discoveryClass)));
				// With a register count of 1 only v2 is passed, so this calls the no-argument
				// constructor on the new instance; the other register slots are ignored.
				cr.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_DIRECT, 1, 2, 1, 2, 3, 4, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(discoveryClass, "<init>", null, "V")));

				for (String identifier : (ArrayList<String>) identifiers) {
					cr.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.SGET_OBJECT, 0, field));
					cr.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, 1, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(identifier)));
					// Calls map.put(identifier, instance) with v0, v1 and v2, discarding the
					// returned previous value. Example: one class with identifiers "a" and "b"
					// emits new-instance and invoke-direct, then two sget/const-string/invoke
					// triples.
					cr.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_VIRTUAL, 3, 0, 1, 2, 3, 4, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(field.getType(), "put", Arrays.asList("Ljava/lang/Object;", "Ljava/lang/Object;"), "Ljava/lang/Object;")));
				}
			}

			cr.addReturn("V", null);
			org.jf.dexlib2.iface.MethodImplementation newCode = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(3, cr.getInstructions(), null, null);
			// Keeps the original name, parameters, return type and flags, but filters the
			// annotations through PartialRegistry.getNonSafeDKAnnotations.
			return new org.jf.dexlib2.immutable.ImmutableMethod(this.owner.classDef.getType(), nextMethod.getName(), nextMethod.getParameters(), nextMethod.getReturnType(), nextMethod.getAccessFlags(), PartialRegistry.getNonSafeDKAnnotations(nextMethod), nextMethod.getHiddenApiRestrictions(), newCode);
		} else {
			boolean shouldInclude = true;
			String partialClassName = PartialRegistry.getSdkDependencyPackageOfMethod(nextMethod);
			// A method tied to a partial class is kept only when SdkRegistry.isActiveSdkPackage accepts that class
			// name.
			if (partialClassName != null && !SdkRegistry.getInstance().isActiveSdkPackage(partialClassName)) {
				shouldInclude = false;
			}

			if (shouldInclude) {
				String forName = PartialRegistry.getAdNetworkClassOfMethod(nextMethod);
				if (forName != null) {
					ClassHierarchy classHierarchy = ClassHierarchy.getInstance();
					if (classHierarchy.getClass(DescriptorUtils.toInternalName(forName)) == null) {
						AppWrapperRunner.getLogger().debug("Dependency class was not found: " + forName);
						shouldInclude = false;
					}
				}
			}

			// An excluded method is replaced by the following direct method, which is returned
			// without going through these checks.
			return shouldInclude ? nextMethod : (org.jf.dexlib2.iface.Method)methods.next();
		}
	}
}
