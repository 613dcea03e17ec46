package belnodor.R;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.ConfigurationOverrides;
import com.safedk.appwrapper.dexInstrumentors.ClassInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.ClassRegistry;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.CreativeDiscoveryFilter;
import com.safedk.appwrapper.dexInstrumentors.InvokeSite;
import com.safedk.appwrapper.dexInstrumentors.MethodRemapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import belnodor.g.C;
import belnodor.manifest.PackageMappings;
import belnodor.r.z;
import belnodor.descriptor.DescriptorUtils;

public final class PartialRegistry {
	private static PartialRegistry instance;

	/* maps an original class name to a map of its bridged method signatures and their rules */
	private Map methodsByClass;
	/* maps a class-qualified method signature to an ExecutionPair */
	private Map executionRules;
	/* maps bridged field reference patterns to their static analysis category */
	private Map bridgeFieldPatterns;
	/* maps a bridge method signature to the specials method depending on it */
	private Map specialsTargets;
	/* partial constructor rules keyed by the bridged class descriptor */
	private Map partialCtors;
	private Set partialCtorKeys;
	/* maps offspring classes extending a partial class to that partial class */
	private Map offspringBridges;
	/* bridge classes mapped to their bridged methods */
	private ClassMethodMap bridgeMethods;
	/* classes carrying the 'PartialClassExtension' annotation */
	private Set partialClasses;
	/* map built from SafeDKMethodWriter annotations */
	private Map methodWriters;

	public static PartialRegistry getInstance() {
		if (instance == null) {
			instance = new PartialRegistry();
		}
		return instance;
	}

	/** Resets the singleton so that a fresh registry will be created on the next call to getInstance(). */
	public static void reset() {
		// Everything collected so far goes with the instance; the next getInstance starts empty.
		instance = null;
	}

	public final Set getPartialCtorKeys() {
		return partialCtorKeys;
	}

	/**
     * Collects the bridge methods and fields of the partial classes in the given dex file,
     * then links the application classes extending partial classes.
     */
    public final void buildMappings(belnodor.o.d dex) {
    	long start = System.currentTimeMillis();
    	for(Iterator it = dex.f().iterator(); it.hasNext();) {
    		belnodor.o.c cd = (belnodor.o.c) it.next();
    		if (isPartialClass(cd)) {
    			String packageName = getSdkDependencyPackage(cd);
    			boolean add = false;
    			// A partial class with an SDKDependancy packageName is collected only if that name
    			// equals an active SDK name, ignoring case. Without the annotation it is always
    			// collected; classes not collected go to CreativeDiscoveryFilter.
    			if (packageName != null) {
    				for (Iterator iterator = SdkRegistry.getInstance().getActiveSdks().iterator(); iterator.hasNext();) {
						String sdkName = (String) iterator.next();
    					if (packageName.equalsIgnoreCase(sdkName)) {
    						add = true;
    						break;
    					}
					}
    			} else {
    				add = true;
    			}
    			if (add == true) {
    				// The entry is created before the methods are collected, so it exists even
    				// when the class has no bridge method.
    				bridgeMethods.put(cd, new HashMap());
    				collectBridgeMethods(cd);
    				collectBridgeFields(cd);
    			} else {
    				CreativeDiscoveryFilter.registerDiscovery(cd);
    			}
    		} else {
    			CreativeDiscoveryFilter.registerDiscovery(cd);
    		}
    		
    		
    		// Checked apart from the branch above, so an extension class whose SDK is not active
    		// still lands in partialClasses.
    		if (hasPartialExtension(cd)) {
    			partialClasses.add(cd);
    		}
    	}
    	AppWrapperRunner.getLogger().debug("buildPartialsMapping took " + (System.currentTimeMillis() - start) + " ms");
    	long secondStart = System.currentTimeMillis();
    	// Offspring linking runs only after the loop because it reads partialCtors filled from
    	// every class of the dex.
    	linkPartialOwners();
    	AppWrapperRunner.getLogger().debug("findPartialCtorOffsprings took " + (System.currentTimeMillis() - secondStart) + " ms");
    }

	/** Looks up a BridgeMethod from the original name of the bridged method */
	public final BridgeRule findMethod(String originalSignature){
		String originalClassName = DescriptorUtils.trimToSignature(originalSignature);
		Map map = (Map) methodsByClass.get(originalClassName);
		if (map == null) {
			return null;
		}
		return (BridgeRule) map.get(originalSignature);
	}

	/** Looks up the execution rule for a bridge method */
	public final ExecutionPair findRule(belnodor.o.g originalMethod) {
		ExecutionPair r = (ExecutionPair) executionRules.get(DescriptorUtils.methodDisplayName(originalMethod));
		return r != null ? r : null;
	}

	/** Looks up the execution rule for a bridge method by its full signature */
	public final ExecutionPair findRuleByName(String fullName) {
		ExecutionPair r = (ExecutionPair) executionRules.get(fullName);
		return r != null ? r : null;
	}

	/** Adds a bridge method */
	public final void addMethod(String key, BridgeRule pm) {
		String originalClassName = DescriptorUtils.trimToSignature(key);
		Map map = (Map)methodsByClass.get(originalClassName);
		if (map == null) {
			map = new HashMap();
		}
		// The first rule stored for a key wins; later rules for the same key are dropped without
		// notice.
		if (!map.containsKey(key)) {
			map.put(key, pm);
			methodsByClass.put(originalClassName, map);
		}
	}

	/**
	 * Each signature holds one ExecutionPair with at most one before and one after method; a
	 * second before or a second after for the same signature throws.
	 */
	private void mergeRule(String key, BridgeRule pm, boolean after) {
		String signature = DescriptorUtils.paramsWithParens(key);
		if (executionRules.containsKey(signature)) {
			ExecutionPair pair = (ExecutionPair) executionRules.get(signature);
			String typeName;
			if (pair.hasCategory()  || pm.hasCategory()) {
				// A category already on the pair wins over the new rule's, while the sdks always
				// come from the rule merged last.
				typeName = pair.hasCategory() ? pair.getCategory() : pm.getCategory();
				if (after) {
					if(pair.getAfterMethod() != null) {
						throw new RuntimeException("Duplicate @Execution(after) annotation for the same method signature: " + signature);
					}
					pair = new ExecutionPair(pair.getBeforeMethod(), pm.getMethod(), typeName, pm.getSdks());
				} else {
					if(pair.getBeforeMethod() != null) {
						throw new RuntimeException("Duplicate @Execution annotation for the same method signature: " + signature);
					}
					pair = new ExecutionPair(pm.getMethod(), pair.getAfterMethod(), typeName, pm.getSdks());
				}
			} else {
				if (after) {
					if(pair.getAfterMethod() != null) {
						throw new RuntimeException("Duplicate @Execution(after) annotation for the same method signature: " + signature);
					}
					pair = new ExecutionPair(pair.getBeforeMethod(), pm.getMethod(), pm.getSdks());
				} else {
					if(pair.getBeforeMethod() != null) {
						throw new RuntimeException("Duplicate @Execution annotation for the same method signature: " + signature);
					}
					pair = new ExecutionPair(pm.getMethod(), pair.getAfterMethod(), pm.getSdks());
				}
			}
			executionRules.put(signature, pair);
		} else {
			if (after) {
				if (pm.hasCategory()) {
					executionRules.put(signature, new ExecutionPair(null, pm.getMethod(), pm.getCategory(), pm.getSdks()));
				} else {
					executionRules.put(signature, new ExecutionPair(null, pm.getMethod(), pm.getSdks()));
				}
			} else {
				if (pm.hasCategory()) {
					executionRules.put(signature, new ExecutionPair(pm.getMethod(), null, pm.getCategory(), pm.getSdks()));
				} else {
					executionRules.put(signature, new ExecutionPair(pm.getMethod(), null, pm.getSdks()));
				}
			}
		}
	}

	/** Return true if a reference to the given class is a partial constructor call, except for the super call of an offspring constructor */
	public final boolean isPartialCtorCall(InvokeSite invokeSite, String originalName) {
		// A call counts when the callee class has a partial constructor rule or is itself an
		// offspring class.
		boolean result = partialCtors.containsKey(DescriptorUtils.toDescriptor(originalName));
		if (offspringBridges.containsKey(DescriptorUtils.toDescriptor(originalName)) == true) {
			result = true;
		}
		String calleeClassDescriptor = DescriptorUtils.toDescriptor(originalName);
		// The exception is a call from an offspring class method whose n_() contains "<init>" to a
		// class with its own partial constructor rule. isPartialRef tests the same caller
		// conditions against the referenced class.
		if (result &&
			offspringBridges.containsKey(invokeSite.descriptor) &&
			invokeSite.method.n_().contains("<init>") &&
			partialCtors.containsKey(calleeClassDescriptor)) {
			result = false;
		}
		return result;
	}
	/** Return true if the given method reference is a partial constructor call made from an offspring constructor */
	public final boolean isPartialRef(InvokeSite invokeSite, belnodor.s.e methodRef) {
		return
			offspringBridges.containsKey(invokeSite.descriptor) &&
			invokeSite.method.n_().contains("<init>") &&
			partialCtors.containsKey(methodRef.a());
	}
	/**
	 * Returns true if the given name is in a mapped package and the referenced class is not the Thread bridge
	 */
	public static boolean isPartialTarget(String originalName, belnodor.s.e originalRef) {
		return (PackageMappings.isFabricPackage(originalName) &&
				!getBridgeSimpleName(originalRef.a()).equalsIgnoreCase("Thread"));
	}

	public static Set getNonSafeDKAnnotations(belnodor.o.g originalMethod) {
		Set result = new HashSet();
		for (Iterator it = originalMethod.i().iterator(); it.hasNext();) {
			belnodor.o.a_2 annotationDef = (belnodor.o.a_2) it.next();
			// The annotations kept here are the ones copied onto the method built in
			// resolveOffspringCtor.
			if (!annotationDef.b().startsWith("Lcom/safedk/android/utils/annotations/")) {
				result.add(annotationDef);
			}
		}
		return result;
	}

	public static String getPartialPackage(belnodor.o.g originalMethod) {
		return getBridgeSimpleName(originalMethod.a());
	}

	/** Returns the partialName of a partial class extension, or else the bridge name of the class */
	public static String getPartialName(belnodor.o.c cd) {
		String fullClassName = cd.a();
		belnodor.o.a_2 ad = findAnnotation(cd.f(), "Lcom/safedk/android/utils/annotations/PartialClassExtension;");
		if (ad != null) {
			Map map = readAnnotationValues(ad);
			return (String) map.get("partialName");
		} else {
			return getBridgeSimpleName(fullClassName);
		}
	}

	/** Returns a list of method keys for a given MethodReference */
	public final Set getMethodKeys(belnodor.s.e originalMethod) {
		String originalClassName = DescriptorUtils.methodNameAndShortParams(originalMethod);
		if (!methodsByClass.containsKey(originalClassName)) {
			return new HashSet();
		}
		return ((Map) methodsByClass.get(originalClassName)).keySet();
	}

	public final Set getSignaturesOfClass(belnodor.o.g def) {
		Set result = new HashSet();
		String pattern = DescriptorUtils.methodNameAndDescriptor(def);
		// Linear scan over every execution rule key.
		for(Iterator it = executionRules.keySet().iterator(); it.hasNext();) {
			String signature = (String) it.next();
			if (DescriptorUtils.trimToSignature(signature).equals(pattern)){ 
				result.add(signature);
			}
		}
		return result;
	}

	/** Return true if the given class def is a provider of partial methods */
	public static boolean isPartialClass(belnodor.o.c cd) {
		if (cd == null) {
			return false;
		}
		// The package prefixes or the PartialClassExtension annotation each suffice; a null class
		// is never partial.
		boolean result = (cd != null ? (cd.a().startsWith("Lcom/safedk/android/internal/partials/") ||
				cd.a().startsWith("Lcom/safedk/android/internal/special/")) : false);
		return (result || hasPartialExtension(cd));
	}

	/** Return true if the given class is a package extension of partial classes */
	public static boolean hasPartialExtension(belnodor.o.c cd) {
		return hasAnnotation(cd.f(), "Lcom/safedk/android/utils/annotations/PartialClassExtension;");
	}

	/** Return true if the given class def is a provider of special partial methods */
	public static boolean isSpecialClass(belnodor.o.c cd) {
		return cd.a().startsWith("Lcom/safedk/android/internal/special/");
	}

	public static boolean isSpecialName(String className) {
		return className.startsWith("Lcom/safedk/android/internal/special/");
	}
	
	/** Return true if the given class def is in the Lcom/safedk/android/utils/annotations/* package */
	public static boolean isAnnotationClass(belnodor.o.c cd) {
		return cd.a().startsWith("Lcom/safedk/android/utils/annotations/");
	}

	/** Returns the packageName of the class' SDKDependancy annotation, if any */
	public static String getSdkDependencyPackage(belnodor.o.c cd) {
		belnodor.o.a_2 ad = findAnnotation(cd.f(), "Lcom/safedk/android/utils/annotations/SDKDependancy;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("packageName");
	}

	public static String getSdkDependencyPackageOfMethod(belnodor.o.g md) {
		belnodor.o.a_2 ad = findAnnotation(md.i(), "Lcom/safedk/android/utils/annotations/SDKDependancy;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("packageName");
	}

	/** Returns the className of the class' AdNetworkDependency annotation, if any */
	public static String getAdNetworkClass(belnodor.o.c cd) {
		belnodor.o.a_2 ad = findAnnotation(cd.f(), "Lcom/safedk/android/utils/annotations/AdNetworkDependency;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("className");
	}

	public static String getAdNetworkClassOfMethod(belnodor.o.g md) {
		belnodor.o.a_2 ad = findAnnotation(md.i(), "Lcom/safedk/android/utils/annotations/AdNetworkDependency;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("className");
	}

	/**
     * Given an iterable set of methods, filter out all of those with the
     * Lcom/safedk/android/utils/annotations/SafeDKBridge; annotation, returning
     * the resulting set.
     */
	public static Set filterUnbridged(Iterable originalMethods) {
		Set result = new HashSet();
		for (Iterator it = originalMethods.iterator(); it.hasNext();) {
			belnodor.o.g m = (belnodor.o.g) it.next();
			if (getSafeDKBridgeAnnotation(m) == null) {
				result.add(m);
			}
		}
		return result;
	}

	/**
     * Returns the bridge class that declares the given rule's method. For rules with a
     * category invoked from application classes, the OS interface use is recorded as well.
     */
	public final belnodor.o.c resolveTarget(InvokeSite invokeSite, belnodor.s.e methodRef, BridgeRule pm) {
		String classKey = invokeSite.sdkName;
		// Methods in the special package are looked up with an empty key instead of the caller's
		// SDK name.
		if (pm.getMethod().a().startsWith("Lcom/safedk/android/internal/special/")){
            classKey = "";
        }
		belnodor.o.c bridgeClass = bridgeMethods.lookupClass(classKey, pm.getMethod());
		// An OS interface use is recorded only for category rules called from an application
		// class; a null category falls back to the bridge class's partial name.
		if (pm.hasCategory() &&
			ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(invokeSite.method.a())).isApplicationClass()) {
			String category = pm.getCategory();
			if (category == null) {
				category = getPartialName(bridgeClass);
			}
			SdkRegistry.getInstance().setOsInterface(invokeSite.sdkName, new MethodRef(DescriptorUtils.stripDescriptor(methodRef.a()), methodRef.n_(), DescriptorUtils.descriptorOfReference(methodRef), invokeSite.sdkName, category));
		}
		return bridgeClass;
	}
	
	/** Register a given method in order to identify its bridge class */
	public final void registerMethod(InvokeSite invokeSite, belnodor.o.g methodDef) {
		// Only the effect of lookupClass is used; the returned class is discarded.
		bridgeMethods.lookupClass(invokeSite.sdkName, methodDef);
	}

	/** Returns the map of method signatures to bridge methods for a given class */
	public final Map getBridgeMethods(belnodor.o.c cd) {
		Map result = (Map) bridgeMethods.get(cd);
		if (cd.a().equals("Lcom/safedk/android/internal/special/SpecialsBridge;")) {
			if (result.size() > 0) {
				// For SpecialsBridge each set is replaced by a copy that adds the specials methods
				// depending on its members. A put on an existing key during keySet iteration is
				// not a structural change, so the iteration goes on undisturbed.
				for (Iterator it = result.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					Set set = new HashSet();
					Set methods = (Set) result.get(key);
					for (Iterator it2 = methods.iterator(); it2.hasNext();) {
						belnodor.o.g methodDef = (belnodor.o.g) it2.next();
						belnodor.o.g specialsTarget = (belnodor.o.g) specialsTargets.get(DescriptorUtils.methodSignatureString(methodDef));
						if (specialsTarget != null) {
							set.add(specialsTarget);
						}
					}
					Set newSet = new HashSet((Set) result.get(key));
					newSet.addAll(set);
					result.put(key, newSet);
				}
			}
		} else if (cd.a().equals("Lcom/safedk/android/internal/partials/NetworkBridge;")) {
			// The Network, Files and Video bridges get a filtered new map, leaving the stored map
			// as it was.
			return keepNetworkEntries(result); 
		} else if (cd.a().equals("Lcom/safedk/android/internal/partials/FilesBridge;") ||
				   cd.a().equals("Lcom/safedk/android/internal/partials/VideoBridge;")) {
			return keepFileEntries(result);
		}
		return result;
	}

	/**
	 * For the NetworkBridge partial, only keep methods whose SDK entry is a network entry
	 */
	private static Map keepNetworkEntries(Map methods) {
		Map result = new HashMap();
		for (Iterator it = methods.keySet().iterator(); it.hasNext();) {
			String signature = (String) it.next();
			SdkRegistry.getInstance();
			String mapped = SdkRegistry.remapPackageName(signature);
			PackageEntry entry = SdkRegistry.getInstance().getSdkInfo(mapped);
			if (entry != null && entry.isNetworkEntry()) {
				result.put(signature, methods.get(signature));
			}
		}
		return result;
	}


	/**
	 * For the FilesBridge and VideoBridge partials, only keep methods whose SDK entry is a file entry
	 */
	private static Map keepFileEntries(Map methods) {
		Map result = new HashMap();
		for (Iterator it = methods.keySet().iterator(); it.hasNext();) {
			String signature = (String) it.next();
			SdkRegistry.getInstance();
			String mapped = SdkRegistry.remapPackageName(signature);
			PackageEntry entry = SdkRegistry.getInstance().getSdkInfo(mapped);
			if (entry != null && entry.isFileEntry()) {
				result.put(signature, methods.get(signature));
			}
		}
		return result;
	}

	/** Returns true if the given class descriptor is a partial offspring class */
	public final boolean hasHandler(String bridgeClass) {
		return offspringBridges.containsKey(bridgeClass);
	}

	/**
	 * Builds a bridge rule for the constructor of a partial offspring class: the body of the
	 * bridge method its super constructor call resolves to is copied, with the new-instance
	 * and the constructor call retargeted to the offspring class.
	 */
	public final BridgeRule resolveOffspringCtor(belnodor.s.e offspringCtorRef) {
		String superClassName = (String) offspringBridges.get(offspringCtorRef.a());
		if (superClassName == null) {
			return null;
		}
		if (!offspringCtorRef.n_().equals("<init>")) {
			return null;
		}
		ClassInfo ci = ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(offspringCtorRef.a()));
		if (ci == null) {
			return null;
		}
		ClassRef cr = ci.getMethodByDescriptor(DescriptorUtils.qualifiedMethodRefOfReference(offspringCtorRef));
		if (cr == null || cr.getMethod() == null) {
			return null;
		}
		belnodor.q.f lastInstruction = CodeRewriter.resolveInstruction(ci.getName(), ci.getSuperName(), cr.getMethod().k());
		if (lastInstruction == null){
			return null;
		}
		if (lastInstruction instanceof belnodor.q.m) {
			belnodor.q.m reference = (belnodor.q.m)lastInstruction;
			// The super call must resolve straight to a registered bridge method; any other target
			// yields null with a warning.
			BridgeRule superInvocationTarget = findMethod(DescriptorUtils.qualifiedMethodRefOfReference((belnodor.s.e) reference.e()));
			if (superInvocationTarget == null) {
				AppWrapperRunner.getLogger().warn("partial offspring class constructor does not directly call a partial bridge method :( ");
				return null;
			}
			List parameterTypes = new ArrayList();
			// Parameters are named p0, p1, ... by position in h(), one per entry whatever its slot
			// width.
			int p = 0;
			for (Iterator it = offspringCtorRef.h().iterator(); it.hasNext();) {
				CharSequence cs = (CharSequence) it.next();
				belnodor.u.o parameter = new belnodor.u.o(cs.toString(), null, "p" + p);
				parameterTypes.add(parameter);
				p++;
			}
			
			belnodor.o.g target = superInvocationTarget.getMethod();
			/* Generate a wrapper method for the super constructor and invoke it from <init> */
			belnodor.o.h superCodeItem = target.k();
			int numberOfInstructionsToRemove = 0;
			int indexOfInstructionCallingTheSuperConstructor = -1;
			int registerBoundToTheDummyInstance = -1;
			// t is superCodeItem.a() minus the target's parameter slot count, but never below 1,
			// so thisReg below is never negative. Example: 5 and 2 give t = 3 and thisReg = 2, and
			// an offspring constructor of 3 slots then gives regCount = 6.
			int t = Math.max(1, superCodeItem.a() - DescriptorUtils.parameterSlotCountOfMethod(target));
			int paramterSlotCount = DescriptorUtils.parameterSlotCount(offspringCtorRef);
			int regCount = t + paramterSlotCount;

			belnodor.e.q co = new belnodor.e.q(superCodeItem);
			// thisReg sits directly below the appended parameter slots. The range calls below span
			// thisReg plus the paramterSlotCount registers after it, e.g. registers 2 to 5 for
			// thisReg 2 and 3 slots, which ends at regCount - 1.
			int thisReg = t - 1;
			int counter = 0;
			for (Iterator it = co.b().iterator(); it.hasNext(); counter++) {
				belnodor.q.f instruction = (belnodor.q.f) it.next();
				// Once the super constructor call has been replaced, every later instruction
				// except RETURN_OBJECT is only counted for removal. A RETURN_OBJECT still reaches
				// the checks below, so the return of the dummy register survives.
				if (indexOfInstructionCallingTheSuperConstructor >= 0 && instruction.l_() != belnodor.a.k.RETURN_OBJECT){
					numberOfInstructionsToRemove++;
					continue;
				}
				// A NEW_INSTANCE of the target's o_() type becomes a NEW_INSTANCE of the offspring
				// class into thisReg. The register it used is remembered so the matching return
				// can be redirected.
				if (instruction.l_() == belnodor.a.k.NEW_INSTANCE &&
					((belnodor.s.h) ((belnodor.r.g) instruction).e()).a().equals(target.o_())) {
						belnodor.r.g sfi = (belnodor.r.g)instruction;
						registerBoundToTheDummyInstance = sfi.d_();

						belnodor.g.i newInstr = new belnodor.g.i(belnodor.a.k.NEW_INSTANCE, thisReg, new belnodor.x.g(offspringCtorRef.a()));
						co.b(counter, newInstr);
				} else if (instruction.l_() == belnodor.a.k.INVOKE_DIRECT &&
							((belnodor.s.e) ((belnodor.r.w)
								(instruction)).e()).n_().equals("<init>") &&
								((belnodor.s.e) ((belnodor.r.w)
									(instruction)).e()).a().equals(target.o_())) {
				    // Both invoke forms of the target's constructor become the same range call on
				    // the offspring <init>, with count paramterSlotCount + 1 so thisReg is
				    // included. The stored index is the position just after the call.
				    co.b(counter, new C(belnodor.a.k.INVOKE_DIRECT_RANGE, thisReg, paramterSlotCount + 1, new belnodor.x.e(offspringCtorRef.a(), "<init>", parameterTypes, "V")));
					/* the instructions after the super constructor call are removed below */
					indexOfInstructionCallingTheSuperConstructor = counter + 1;
				} else if (instruction.l_() == belnodor.a.k.INVOKE_DIRECT_RANGE &&
						((belnodor.s.e) ((z) (instruction)).e()).n_()
						  .equals("<init>") &&
						  ((belnodor.s.e) ((z) (instruction)).e()).a()
							.equals(target.o_())) {
					C newInstr = new C(belnodor.a.k.INVOKE_DIRECT_RANGE,
							thisReg, paramterSlotCount + 1, new belnodor.x.e(offspringCtorRef.a(), "<init>", parameterTypes, "V"));
					co.b(counter, newInstr);
					/* the instructions after the super constructor call are removed below */
    				indexOfInstructionCallingTheSuperConstructor = counter + 1;
				} else if (instruction.l_() == belnodor.a.k.RETURN_OBJECT && ((belnodor.r.d) instruction).d_() == registerBoundToTheDummyInstance) {
					// Only the return of the register that held the original new instance is
					// redirected to thisReg. The scan stops here, so instructions after it are
					// neither counted nor removed.
					belnodor.g.e newInstr = new belnodor.g.e(belnodor.a.k.RETURN_OBJECT, thisReg);
					co.b(counter, newInstr);
					break;
				}
			}
			Iterable tries = co.d();
			boolean truncation = false;
			if (indexOfInstructionCallingTheSuperConstructor >= 0) {
				// Removal always happens at the same index because each removal shifts the
				// following instructions down. This deletes the counted run right after the
				// replaced call.
				for (int i = 0; i < numberOfInstructionsToRemove; i++) {
					co.a(indexOfInstructionCallingTheSuperConstructor);
				}
				// Try entries are rebuilt only when a super call was found; otherwise the list
				// from co.d() is used as it is. An entry is dropped when its f() and c() equal
				// those of the entry kept just before it, so only adjacent repeats collapse.
				List result = new ArrayList();
				belnodor.p.a_2 last = null;
				for (Iterator it = co.d().iterator(); it.hasNext();) {
					belnodor.p.a_2 ie = (belnodor.p.a_2) it.next();
					if ((last == null ||
						last.f() != ie.f() ||
						last.c() != ie.c())) {
						result.add(ie);
						last = ie;
					}
				}
				belnodor.p.a_2[] array = (belnodor.p.a_2[]) result.toArray(new belnodor.p.a_2[0]);
				tries = Arrays.asList(array);
			}
			belnodor.o.h finalCodeFlow;
			if (ci.isPublic() &&
				belnodor.a.a_2.PUBLIC.a(cr.getMethod().b())) {
				/* public constructor of a public class: the method is added to the SDK's bridge class */
				truncation = true;
			}
			String sdkName = SdkRegistry.getInstance().resolveSdkForClass(DescriptorUtils.stripDescriptor(offspringCtorRef.a()));
			String methodSignature = target.a();
			// For any constructor that is not public in a public class, the method gets a
			// signature from ClassRegistry.mapSignature and is registered there instead of in the
			// bridge class.
			if (!truncation) {
				ClassRegistry.getInstance();
				methodSignature = ClassRegistry.mapSignature(offspringCtorRef.a(), sdkName);
			}
			// Slashes of the stripped class name become underscores, then '_' and the target's
			// name follow; com/foo/Bar with a target named x gives com_foo_Bar_x.
			String methodName = DescriptorUtils.stripDescriptor(offspringCtorRef.a()).replace('/', '_') +
							"_" + target.n_();
			belnodor.u.n codeSpec = new belnodor.u.n(regCount, co.b(), co.c(), tries);
			// Only that case passes the copied body through ClassInstrumenter.rewriteBody; the
			// public case uses codeSpec unchanged.
			finalCodeFlow = !truncation ?
					ClassInstrumenter.rewriteBody(
							codeSpec, target, false,
							sdkName,
							getPartialPackage(target),
							DescriptorUtils.qualifiedSignature(methodSignature, methodName,
								DescriptorUtils.toStringArray(parameterTypes), offspringCtorRef.a())) : codeSpec;
			belnodor.u.l methodSpec = new belnodor.u.l(methodSignature, methodName,
					parameterTypes, offspringCtorRef.a(), 
					belnodor.a.a_2.STATIC.a() | belnodor.a.a_2.PUBLIC.a(), getNonSafeDKAnnotations(target), null, finalCodeFlow);
			if (truncation) {
				bridgeMethods.addMethod(sdkName, methodSpec);
			} else {
				ClassRegistry.getInstance().register(methodSignature, methodSpec);
			}
			// The returned rule carries the category and sdks of the bridge method the super call
			// targets, not values of its own.
			return superInvocationTarget.hasCategory() ? new BridgeRule(methodSpec, superInvocationTarget.getCategory(), superInvocationTarget.getSdks()) : new BridgeRule(methodSpec, superInvocationTarget.getSdks());
		} else {
			AppWrapperRunner.getLogger().warn("invoke to super instruction of partial offspring " + DescriptorUtils.qualifiedMethodRefOfReference(offspringCtorRef) + " not reference instruction, aborting.");
			return null;
		}
	}

	public final Set getPartialClasses() {
		return partialClasses;
	}

	public final void registerPattern(InvokeSite invokeSite, belnodor.s.b fieldRef) {
		String pattern = DescriptorUtils.fieldRefToString(fieldRef);
		for (Iterator it = bridgeFieldPatterns.keySet().iterator(); it.hasNext();) {
			Pattern p = (Pattern) it.next();
			// find() accepts a match anywhere in the string. The first matching pattern wins, and
			// when several match, HashMap iteration order decides which one that is.
			if(p.matcher(pattern).find()) {
				String category = (String) bridgeFieldPatterns.get(p);
				// Field uses are recorded with an empty descriptor.
				SdkRegistry.getInstance().setOsInterface(invokeSite.sdkName, new MethodRef(DescriptorUtils.stripDescriptor(fieldRef.m_()), fieldRef.a(), "", invokeSite.sdkName, category));
				break;
			}
		}
	}

	/** Gets the method writer for a given class name */
	public final MethodWriter getMethodWriter(String className) {
		return (MethodWriter) methodWriters.get(className);
	}

	/** Returns true if a field is annotated by Lcom/safedk/android/utils/annotations/StaticAnalysis; */
	public static boolean hasStaticAnalysis(belnodor.o.f fieldDef) {
		return hasAnnotation(fieldDef.f(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
	}

	/** Returns true if a method is annotated by Lcom/safedk/android/utils/annotations/SpecialBridgeMethod; */
	public static boolean isSpecialsBridgeMethod(belnodor.o.g methodDef) {
		return hasAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/SpecialBridgeMethod;");
	}

	/** Returns true if a method is annotated by Landroid/webkit/JavascriptInterface; */
	public static boolean isJavascriptInterface(belnodor.o.g methodDef) {
		return hasAnnotation(methodDef.i(), "Landroid/webkit/JavascriptInterface;");
	}
	
	/** Returns true if a class is annotated by Lcom/safedk/android/utils/annotations/ExcludeFromWrapping; */
	public static boolean isExcludedFromWrapping(belnodor.o.c classDef) {
		return hasAnnotation(classDef.f(), "Lcom/safedk/android/utils/annotations/ExcludeFromWrapping;");
	}

	/** Build a methodWriter for a given method */
	public static MethodWriter buildMethodWriter(belnodor.o.g methodDef) {
		belnodor.o.a_2 methodWriter = findAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/SafeDKMethodWriter;");
		if (methodWriter != null) {
			Map values = readAnnotationValues(methodWriter);
			MethodWriter mw = new MethodWriter();
			mw.methodName = (String) values.get("methodName");
			mw.returnType = (String) values.get("returnType");
			mw.callMethod = (String) values.get("callMethod");
			mw.className = (String) values.get("className");
			return mw;
		}
		return null;
	}

	/**
	 * Generate bridge method mappings from the given class definition
	 */
	private void collectBridgeMethods(belnodor.o.c cd) {
		Map specialsDependants = null;
		Map allMethods = null;
		boolean handleSpecials = false;
		// Only SpecialsBridge collects dependents, and only from its methods without a
		// SafeDKBridge annotation.
		if (cd.a().equals("Lcom/safedk/android/internal/special/SpecialsBridge;")) {
			handleSpecials = true;
			specialsDependants = new HashMap();
			allMethods = new HashMap();
		}
		Map pendingBridgeRenames = new HashMap();

		for (Iterator it = cd.l().iterator(); it.hasNext();) {
			belnodor.o.g methodDef = (belnodor.o.g) it.next();
			belnodor.o.a_2 bridgeAnnotation = getSafeDKBridgeAnnotation(methodDef);
			if (bridgeAnnotation == null) {
				if (handleSpecials) {
					belnodor.o.a_2 dependentAnnotation = findAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/SpecialsDependent;");
					belnodor.o.a_2 dependentsAnnotation = findAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/SpecialsDependents;");
					if (dependentAnnotation != null) {
						// Dependents are keyed by a name(descriptors) string built from the
						// annotation. The lookup below uses allMethods, keyed by
						// methodNameAndDescriptor, so both must produce the same form.
						specialsDependants.put(buildSignature(dependentAnnotation), methodDef);
					} else if (dependentsAnnotation != null) {
						Map dependents = readAnnotationValues(dependentsAnnotation);
						String values[] = (String[]) dependents.get("value");
						for (int i = 0, va = values.length; i < va; i++) {
							specialsDependants.put(parseSignature(values[i]), methodDef);
						}

					}
				}
				continue;
			}
			Map methodMap = (Map)readAnnotationValues(bridgeAnnotation);
			if (!hasClassAndMethodNames(methodMap)) {
				AppWrapperRunner.getLogger().debug("illegal Lcom/safedk/android/utils/annotations/SafeDKBridge; at " + DescriptorUtils.toDottedClassName(cd.a()) + "." + methodDef.n_() + "; skipping method");
				continue;
			}
			MethodWriter mw = buildMethodWriter(methodDef);
			if (mw != null) {
				// A later writer for the same className replaces an earlier one.
				methodWriters.put(mw.className, mw);
			}
			boolean isExecution = hasAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/Execution;");
			boolean isAfter = false;
			if (isExecution) {
				belnodor.o.a_2 executionAnnotation = findAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/Execution;");
				Map values = readAnnotationValues(executionAnnotation);
				// A missing "after" element means a before rule.
				isAfter = values.containsKey("after") ? ((Boolean) values.get("after")).booleanValue() : false;
			}
			belnodor.o.a_2 staticAnalysisAnnotation = findAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
			boolean isStaticAnalysis = staticAnalysisAnnotation != null ? true : false;
			String category = isStaticAnalysis ? getCategory(staticAnalysisAnnotation) : null;
			boolean addThisInstance = hasAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/AddThisInstanceAsParameter;");
			String qualifiedSignature = buildSignatureFromAnnotation(methodMap, methodDef);
			String override = ConfigurationOverrides.getInstance().findOverride(qualifiedSignature);
			// With a configured override, the rule is stored under the override signature and the
			// renamed method. The rename is kept so specials methods depending on it get wrapped
			// with MethodRemapper.buildWrapperMethod.
			if (override != null) {
				belnodor.o.g mappedMethod = MethodRemapper.renameMethodReference(qualifiedSignature, override, methodDef);
				pendingBridgeRenames.put(DescriptorUtils.methodSignatureString(mappedMethod), new Pair(this, qualifiedSignature, override));
				qualifiedSignature = override;
				methodDef = mappedMethod;
			}
			String[] sdks = (String[]) methodMap.get("sdks");
			List sdkList = null;
			if (sdks != null) sdkList = Arrays.asList(sdks);

			// Execution methods go only into executionRules, never into methodsByClass, allMethods
			// or partialCtors.
			if (isExecution) {
				if (isStaticAnalysis){
					mergeRule(qualifiedSignature, new BridgeRule(methodDef, category, sdkList, addThisInstance), isAfter);
				} else {
					mergeRule(qualifiedSignature, new BridgeRule(methodDef, sdkList, addThisInstance), isAfter);
				}
			} else {
				if (isStaticAnalysis) {
					addMethod(qualifiedSignature, new BridgeRule(methodDef, category, sdkList, addThisInstance));
				} else {
					addMethod(qualifiedSignature, new BridgeRule(methodDef, sdkList, addThisInstance));
				}
				if (allMethods != null) {
					allMethods.put(DescriptorUtils.methodNameAndDescriptor(methodDef), methodDef);
				}
				// partialCtors holds one rule per class descriptor, so a later constructor bridge
				// of the same class replaces an earlier one.
				if (qualifiedSignature.contains("<init>")) {
					if (isStaticAnalysis) {
						partialCtors.put(DescriptorUtils.javaTypeToDescriptor((String) methodMap.get("className")), new BridgeRule(methodDef, category, sdkList, addThisInstance));
					} else {
						partialCtors.put(DescriptorUtils.javaTypeToDescriptor((String) methodMap.get("className")), new BridgeRule(methodDef, sdkList, addThisInstance));
					}
					partialCtorKeys.add(DescriptorUtils.classPartOf(qualifiedSignature));
				}
			}
		}
		if (handleSpecials) {
			for (Iterator it = specialsDependants.keySet().iterator(); it.hasNext();) {
				String partialName = (String) it.next();
				try {
					String methodSignature = DescriptorUtils.methodSignatureString((belnodor.o.g) allMethods.get(partialName));
					belnodor.o.g specialsMethod = (belnodor.o.g) specialsDependants.get(partialName);
					if (pendingBridgeRenames.containsKey(methodSignature)) {
						Pair pair = (Pair) pendingBridgeRenames.get(methodSignature);
						specialsMethod = MethodRemapper.buildWrapperMethod(pair.original, pair.wrapper, specialsMethod);
					}
					specialsTargets.put(methodSignature, specialsMethod);
				} catch (Exception e) {
					/* dependents without a matching bridge method are skipped */
				}
			}
		}
	}

	/** Process a given class' fields */
	private void collectBridgeFields(belnodor.o.c cd) {
		for (Iterator it = cd.i().iterator(); it.hasNext();) {
			belnodor.o.f fieldDef = (belnodor.o.f) it.next();
			belnodor.o.a_2 bridgeAnnotation = findAnnotation(fieldDef.f(), "Lcom/safedk/android/utils/annotations/SafeDKBridge;");
			if (bridgeAnnotation == null) {
				continue;
			}
			Map methodMap = (Map)readAnnotationValues(bridgeAnnotation);
			if (!hasClassAndMethodNames(methodMap)) {
				AppWrapperRunner.getLogger().debug("illegal Lcom/safedk/android/utils/annotations/SafeDKBridge; at " + DescriptorUtils.toDottedClassName(cd.a()) + "." + fieldDef.a() + "; skipping field");
				continue;
			}
			// In the class part '*' becomes '.*' and '$' is escaped. In the name part only '*' is
			// replaced, so other regex characters such as '.' keep their regex meaning.
			String signatureWithWildcards = DescriptorUtils.javaTypeToDescriptor((String) methodMap.get("className")).replace("*", ".*").replace("$", "\\$");
			String methodWithWildcards = (String) methodMap.get("methodName");
			signatureWithWildcards = signatureWithWildcards + "->" +
				methodWithWildcards.replace("*", ".*") +
				":" + fieldDef.b();
			belnodor.o.a_2 staticAnalysisAnnotation = findAnnotation(fieldDef.f(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
			if (staticAnalysisAnnotation == null) {
				AppWrapperRunner.getLogger().warn("illegal field " + DescriptorUtils.toDottedClassName(cd.a()) + "." + fieldDef.a() + " ; cannot have Lcom/safedk/android/utils/annotations/SafeDKBridge; annotation without Lcom/safedk/android/utils/annotations/StaticAnalysis; annotation on fields");
				continue;
			}
			String category = getCategory(staticAnalysisAnnotation);
			// Without a category the bridge class's partial name is used.
			bridgeFieldPatterns.put(Pattern.compile(signatureWithWildcards), category != null ? category : getPartialName(cd));
		}
	}

	/** Returns a SafeDKBridge annotation def if the given method has one */
	private static belnodor.o.a_2 getSafeDKBridgeAnnotation(belnodor.o.g methodDef) {
		return findAnnotation(methodDef.i(), "Lcom/safedk/android/utils/annotations/SafeDKBridge;");
	}

	/** Finds an annotation in a set of annotations */
	private static belnodor.o.a_2 findAnnotation(Set annotations, String annotationName) {
		for (Iterator annIterator = annotations.iterator(); annIterator.hasNext();) {
			belnodor.o.a_2 annotation = (belnodor.o.a_2) annIterator.next();
			if (annotation.b().equals(annotationName)) {
				return annotation;
			}
		}
		return null;
	}

	/** Return a flag if an annotation exists in a set of annotations */
	private static boolean hasAnnotation(Set annotations, String annotationName) {
		return findAnnotation(annotations, annotationName) != null ? true : false;
	}

	/**
	 * Given an annotation, return a map of its element names to their string, string array or boolean values
	 */
	private static Map readAnnotationValues(belnodor.o.a_2 annotation) {
		Map valuesMap = new HashMap();
		for (Iterator valuesIterator = annotation.c().iterator(); valuesIterator.hasNext();) {
			belnodor.o.b element = (belnodor.o.b) valuesIterator.next();
			String name = element.a();
			belnodor.t.g value = element.b();
			Object trimmedValue = null;
			if (value instanceof belnodor.t.r) {
				trimmedValue = getStringValue(value);
			} else if (value instanceof belnodor.t.b) {
				trimmedValue = getStringArrayValue(value);			
			} else if (value instanceof belnodor.t.c) {
				belnodor.t.c bv = (belnodor.t.c) value;
				trimmedValue = Boolean.valueOf(bv.b());
			}
			// Elements of any other value type stay in the map with a null value, so containsKey
			// still reports them.
			valuesMap.put(name, trimmedValue);
		}
		return valuesMap;
	}

	private static String getStringValue(belnodor.t.g value) {
		belnodor.t.r stringValue = (belnodor.t.r) value;
		return stringValue.b();
	}

	private static String[] getStringArrayValue(belnodor.t.g value) {
		LinkedList stringList = new LinkedList();
		List l = ((belnodor.t.b) (value)).b();
		for (Iterator it2 = l.iterator(); it2.hasNext();) {
			belnodor.t.g val = (belnodor.t.g) it2.next();
			// Non-string array elements are dropped.
			if (val instanceof belnodor.t.r) {
				stringList.add(getStringValue(val));
			}
		}
		return (String[]) stringList.toArray(new String[0]);
	}

	private static String getCategory(belnodor.o.a_2 staticAnalysisAnnotation) {
		Map staticElements = readAnnotationValues(staticAnalysisAnnotation);
		return (String) staticElements.get("category");
	}

	/**
	 * Generate a signature of the form methodName(paramTypes) from the methodName and
	 * paramTypes of an annotation
	 */
	private static String buildSignature(belnodor.o.a_2 annotation) {
		Map map = readAnnotationValues(annotation);
		String methodName = (String) map.get("methodName");
		String[] types = (String[]) map.get("paramTypes");
		// The mapped types are joined without separators between the parentheses.
		String signature = methodName + "(";
		for (String typeName: types) {
			typeName = DescriptorUtils.javaTypeToDescriptor(typeName);
			signature += MethodRemapper.mapTypeName(typeName);
		}
		signature += ")";
		return signature;
	}
	
	/** Converts a "methodName(type1, type2)" string to a methodName(paramTypes) signature */
	private static String parseSignature(String toMap) {
	    // Expects exactly one '(' and a trailing ')'; parameters are split on commas and trimmed,
	    // so "foo(int, java.lang.String)" gives foo with two types.
	    String[] split = toMap.split("\\(");
	    String methodName = split[0];
	    String paramsParsedList = split[1].substring(0, split[1].length() - 1);
	    String[] types = paramsParsedList.split("\\,");
	    String signature = methodName + "(";
	    for (String typeName : types) {
	        typeName = DescriptorUtils.javaTypeToDescriptor(typeName.trim());
	        signature += MethodRemapper.mapTypeName(typeName);
	    }
	    signature += ")";
	    return signature;
	}
	/** Verifies that a SafeDKBridge annotation has class and method names defined */
	private static boolean hasClassAndMethodNames(Map vals) {
		return (vals.containsKey("className") && vals.containsKey("methodName"));
	}
	
	/** Returns the part of a class name between its last '/' and its last "Bridge", or null */
	public static String getBridgeSimpleName(String fullClassName) {
		int slashIndex = fullClassName.lastIndexOf('/');
		int utilsIndex = fullClassName.lastIndexOf("Bridge");

		// "Lcom/safedk/android/internal/partials/NetworkBridge;" gives "Network". Null is returned
		// with no slash, no "Bridge", or "Bridge" before the last slash.
		if (slashIndex < 0 || utilsIndex < 0 || slashIndex >= utilsIndex) {
			return null;
		}
		return fullClassName.substring(slashIndex + 1, utilsIndex);
	}
	
	private void linkPartialOwners() {
		for (Iterator it = ClassHierarchy.getInstance().classes.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String owner = SdkRegistry.getInstance().resolveSdkForClass(key);
			// A null owner would throw here; an empty owner skips the class.
			if (!owner.isEmpty()) {
				linkOffspring(key, owner);
			}
		}
	}
	
	/** Walks up the class hierarchy to a partial constructor class usable by the owner SDK, recording the offspring classes on the way */
	private String linkOffspring(String className, String owner) {
		ClassInfo classInfo = ClassHierarchy.getInstance().getClass(className);
		// The walk ends with null at a class missing from the hierarchy or without a superclass.
		if (classInfo != null && classInfo.getSuperName() != null) {
			String found = DescriptorUtils.javaTypeToDescriptor(classInfo.getSuperName());
			BridgeRule pm = (BridgeRule) partialCtors.get(found);
			// A null sdks list accepts every owner. Each class on the path is mapped to its direct
			// superclass descriptor, while the partial class found is returned. For C extends B
			// extends P with a matching rule on P, C maps to B, B maps to P, and both calls return
			// P.
			if (pm != null && (pm.getSdks() == null || pm.getSdks().contains(owner))){
					offspringBridges.put(DescriptorUtils.javaTypeToDescriptor(classInfo.getName()), found);
					return found;
			} else {
				String result = linkOffspring(classInfo.getSuperName(), owner);
				if (result != null) {
					offspringBridges.put(DescriptorUtils.javaTypeToDescriptor(classInfo.getName()), found);
				}
				return result;
			}
		} else {
			return null;
		}
	}

	public PartialRegistry() {
		methodsByClass = new HashMap();
		executionRules = new HashMap();
		bridgeFieldPatterns = new HashMap();
		specialsTargets = new HashMap();
		partialCtors = new HashMap();
		partialCtorKeys = new HashSet();
		offspringBridges = new HashMap();
		bridgeMethods = new ClassMethodMap();
		partialClasses = new HashSet();
		methodWriters = new HashMap();
	}

	private static String buildSignatureFromAnnotation(Map methodMap, belnodor.o.g toReplace) {
		String className = DescriptorUtils.javaTypeToDescriptor((String) methodMap.get("className"));
		String methodName = (String) methodMap.get("methodName");
		String returnType = (String) methodMap.get("returnType");
		// An absent returnType takes toReplace.o_(), "*" means Object, and <init> is forced to
		// void whatever the annotation says.
		String javaReturnType = returnType == null ? toReplace.o_() : returnType.equals("*") ? "Ljava/lang/Object;" : DescriptorUtils.javaTypeToDescriptor(returnType);
		if (methodName.equals("<init>")) {
			javaReturnType = DescriptorUtils.javaTypeToDescriptor("void");
		}
		String[] paramTypes = (String[]) methodMap.get("paramTypes");
		if (paramTypes == null) {
			List parameters = toReplace.h();
			paramTypes = (String[]) parameters.toArray(new String[0]);
			// Without paramTypes the bridge method's own parameters are used, minus a leading one
			// equal to the bridged class descriptor. A bridge that takes the instance first thus
			// yields the key of a call on that class.
			if (paramTypes.length > 0 && paramTypes[0].equals(className)) {
				if (paramTypes.length == 1) {
					paramTypes = new String[] {};
				} else {
					paramTypes = Arrays.copyOfRange(paramTypes, 1, paramTypes.length);
				}
			}
		} else {
			for (int i = 0; i < paramTypes.length; i++) {
				// The annotation's types are converted in place; the array comes from a map built
				// just for this call.
				paramTypes[i] = DescriptorUtils.javaTypeToDescriptor(paramTypes[i]);
			}
		}
		return DescriptorUtils.qualifiedSignature(className, methodName, paramTypes, javaReturnType);
	}

}
