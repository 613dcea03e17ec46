package belnodor.R;

import com.safedk.appwrapper.AppWrapperRunner;
import com.safedk.appwrapper.Bootstrap;
import com.safedk.appwrapper.dexInstrumentors.ClassInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.ClassRegistry;
import com.safedk.appwrapper.dexInstrumentors.CodeRewriter;
import com.safedk.appwrapper.dexInstrumentors.CreativeDiscoveryFilter;
import com.safedk.appwrapper.dexInstrumentors.RewriteContext;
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

import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import belnodor.manifest.PackageMappings;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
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
    public final void buildMappings(org.jf.dexlib2.iface.DexFile dex) {
    	long start = System.currentTimeMillis();
    	for(Iterator it = dex.getClasses().iterator(); it.hasNext();) {
    		org.jf.dexlib2.iface.ClassDef cd = (org.jf.dexlib2.iface.ClassDef) it.next();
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

	/** Looks up a BridgeRule from the original name of the bridged method */
	public final BridgeRule findMethod(String originalSignature){
		String originalClassName = DescriptorUtils.trimToSignature(originalSignature);
		Map map = (Map) methodsByClass.get(originalClassName);
		if (map == null) {
			return null;
		}
		return (BridgeRule) map.get(originalSignature);
	}

	/** Looks up the execution rule for a bridge method */
	public final ExecutionPair findRule(org.jf.dexlib2.iface.Method originalMethod) {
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
	public final boolean isPartialCtorCall(RewriteContext invokeSite, String originalName) {
		// A call counts when the callee class has a partial constructor rule or is itself an
		// offspring class.
		boolean result = partialCtors.containsKey(DescriptorUtils.toDescriptor(originalName));
		if (offspringBridges.containsKey(DescriptorUtils.toDescriptor(originalName)) == true) {
			result = true;
		}
		String calleeClassDescriptor = DescriptorUtils.toDescriptor(originalName);
		// The exception is a call from an offspring class method whose name contains "<init>" to a
		// class with its own partial constructor rule. isPartialRef tests the same caller
		// conditions against the referenced class.
		if (result &&
			offspringBridges.containsKey(invokeSite.classDef.getType()) &&
			invokeSite.method.getName().contains("<init>") &&
			partialCtors.containsKey(calleeClassDescriptor)) {
			result = false;
		}
		return result;
	}
	/** Return true if the given method reference is a partial constructor call made from an offspring constructor */
	public final boolean isPartialRef(RewriteContext invokeSite, String className) {
		return
			offspringBridges.containsKey(invokeSite.classDef.getType()) &&
			invokeSite.method.getName().contains("<init>") &&
			partialCtors.containsKey(DescriptorUtils.toDescriptor(className));
	}
	/**
	 * Returns true if the given name is in a mapped package and the referenced class is not the Thread bridge
	 */
	public static boolean isPartialTarget(String originalName, org.jf.dexlib2.iface.reference.MethodReference originalRef) {
		return (PackageMappings.isFabricPackage(originalName) &&
				!getBridgeSimpleName(originalRef.getDefiningClass()).equalsIgnoreCase("Thread"));
	}

	public static Set getNonSafeDKAnnotations(org.jf.dexlib2.iface.Method originalMethod) {
		Set result = new HashSet();
		for (Iterator it = originalMethod.getAnnotations().iterator(); it.hasNext();) {
			org.jf.dexlib2.iface.Annotation annotationDef = (org.jf.dexlib2.iface.Annotation) it.next();
			// The annotations kept here are the ones copied onto the method built in
			// resolveOffspringCtor.
			if (!annotationDef.getType().startsWith("Lcom/safedk/android/utils/annotations/")) {
				result.add(annotationDef);
			}
		}
		return result;
	}

	public static String getPartialPackage(org.jf.dexlib2.iface.Method originalMethod) {
		return getBridgeSimpleName(originalMethod.getDefiningClass());
	}

	/** Returns the partialName of a partial class extension, or else the bridge name of the class */
	public static String getPartialName(org.jf.dexlib2.iface.ClassDef cd) {
		String fullClassName = cd.getType();
		org.jf.dexlib2.iface.Annotation ad = findAnnotation(cd.getAnnotations(), "Lcom/safedk/android/utils/annotations/PartialClassExtension;");
		if (ad != null) {
			Map map = readAnnotationValues(ad);
			return (String) map.get("partialName");
		} else {
			return getBridgeSimpleName(fullClassName);
		}
	}

	/** Returns a list of method keys for a given MethodReference */
	public final Set getMethodKeys(org.jf.dexlib2.iface.reference.MethodReference originalMethod) {
		String originalClassName = DescriptorUtils.methodNameAndShortParams(originalMethod);
		if (!methodsByClass.containsKey(originalClassName)) {
			return new HashSet();
		}
		return ((Map) methodsByClass.get(originalClassName)).keySet();
	}

	public final Set getSignaturesOfClass(org.jf.dexlib2.iface.Method def) {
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
	public static boolean isPartialClass(org.jf.dexlib2.iface.ClassDef cd) {
		if (cd == null) {
			return false;
		}
		// The package prefixes or the PartialClassExtension annotation each suffice; a null class
		// is never partial.
		boolean result = (cd != null ? (cd.getType().startsWith("Lcom/safedk/android/internal/partials/") ||
				cd.getType().startsWith("Lcom/safedk/android/internal/special/")) : false);
		return (result || hasPartialExtension(cd));
	}

	/** Return true if the given class is a package extension of partial classes */
	public static boolean hasPartialExtension(org.jf.dexlib2.iface.ClassDef cd) {
		return hasAnnotation(cd.getAnnotations(), "Lcom/safedk/android/utils/annotations/PartialClassExtension;");
	}

	/** Return true if the given class def is a provider of special partial methods */
	public static boolean isSpecialClass(org.jf.dexlib2.iface.ClassDef cd) {
		return cd.getType().startsWith("Lcom/safedk/android/internal/special/");
	}

	public static boolean isSpecialName(String className) {
		return className.startsWith("Lcom/safedk/android/internal/special/");
	}
	
	/** Return true if the given class def is in the Lcom/safedk/android/utils/annotations/* package */
	public static boolean isAnnotationClass(org.jf.dexlib2.iface.ClassDef cd) {
		return cd.getType().startsWith("Lcom/safedk/android/utils/annotations/");
	}

	/** Returns the packageName of the class' SDKDependancy annotation, if any */
	public static String getSdkDependencyPackage(org.jf.dexlib2.iface.ClassDef cd) {
		org.jf.dexlib2.iface.Annotation ad = findAnnotation(cd.getAnnotations(), "Lcom/safedk/android/utils/annotations/SDKDependancy;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("packageName");
	}

	public static String getSdkDependencyPackageOfMethod(org.jf.dexlib2.iface.Method md) {
		org.jf.dexlib2.iface.Annotation ad = findAnnotation(md.getAnnotations(), "Lcom/safedk/android/utils/annotations/SDKDependancy;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("packageName");
	}

	/** Returns the className of the class' AdNetworkDependency annotation, if any */
	public static String getAdNetworkClass(org.jf.dexlib2.iface.ClassDef cd) {
		org.jf.dexlib2.iface.Annotation ad = findAnnotation(cd.getAnnotations(), "Lcom/safedk/android/utils/annotations/AdNetworkDependency;");
		if (ad == null) {
			return null;
		}
		Map map = readAnnotationValues(ad);
		return (String) map.get("className");
	}

	public static String getAdNetworkClassOfMethod(org.jf.dexlib2.iface.Method md) {
		org.jf.dexlib2.iface.Annotation ad = findAnnotation(md.getAnnotations(), "Lcom/safedk/android/utils/annotations/AdNetworkDependency;");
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
			org.jf.dexlib2.iface.Method m = (org.jf.dexlib2.iface.Method) it.next();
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
	public final org.jf.dexlib2.iface.ClassDef resolveTarget(RewriteContext invokeSite, org.jf.dexlib2.iface.reference.MethodReference methodRef, BridgeRule pm) {
		String classKey = invokeSite.sdkPackage;
		// Methods in the special package are looked up with an empty key instead of the caller's
		// SDK name.
		if (pm.getMethod().getDefiningClass().startsWith("Lcom/safedk/android/internal/special/")){
            classKey = "";
        }
		org.jf.dexlib2.iface.ClassDef bridgeClass = bridgeMethods.lookupClass(classKey, pm.getMethod());
		// An OS interface use is recorded only for category rules called from an application
		// class; a null category falls back to the bridge class's partial name.
		if (pm.hasCategory() &&
			ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(invokeSite.method.getDefiningClass())).isApplicationClass()) {
			String category = pm.getCategory();
			if (category == null) {
				category = getPartialName(bridgeClass);
			}
			SdkRegistry.getInstance().setOsInterface(invokeSite.sdkPackage, new MethodRef(DescriptorUtils.stripDescriptor(methodRef.getDefiningClass()), methodRef.getName(), DescriptorUtils.descriptorOfReference(methodRef), invokeSite.sdkPackage, category));
		}
		return bridgeClass;
	}
	
	/** Register a given method in order to identify its bridge class */
	public final void registerMethod(RewriteContext invokeSite, org.jf.dexlib2.iface.Method methodDef) {
		// Only the effect of lookupClass is used; the returned class is discarded.
		bridgeMethods.lookupClass(invokeSite.sdkPackage, methodDef);
	}

	/** Returns the map of method signatures to bridge methods for a given class */
	public final Map getBridgeMethods(org.jf.dexlib2.iface.ClassDef cd) {
		Map result = (Map) bridgeMethods.get(cd);
		if (cd.getType().equals("Lcom/safedk/android/internal/special/SpecialsBridge;")) {
			if (result.size() > 0) {
				// For SpecialsBridge each set is replaced by a copy that adds the specials methods
				// depending on its members. A put on an existing key during keySet iteration is
				// not a structural change, so the iteration goes on undisturbed.
				for (Iterator it = result.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					Set set = new HashSet();
					Set methods = (Set) result.get(key);
					for (Iterator it2 = methods.iterator(); it2.hasNext();) {
						org.jf.dexlib2.iface.Method methodDef = (org.jf.dexlib2.iface.Method) it2.next();
						org.jf.dexlib2.iface.Method specialsTarget = (org.jf.dexlib2.iface.Method) specialsTargets.get(DescriptorUtils.methodSignatureString(methodDef));
						if (specialsTarget != null) {
							set.add(specialsTarget);
						}
					}
					Set newSet = new HashSet((Set) result.get(key));
					newSet.addAll(set);
					result.put(key, newSet);
				}
			}
		} else if (cd.getType().equals("Lcom/safedk/android/internal/partials/NetworkBridge;")) {
			// The Network, Files and Video bridges get a filtered new map, leaving the stored map
			// as it was.
			return keepNetworkEntries(result); 
		} else if (cd.getType().equals("Lcom/safedk/android/internal/partials/FilesBridge;") ||
				   cd.getType().equals("Lcom/safedk/android/internal/partials/VideoBridge;")) {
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
	public final BridgeRule resolveOffspringCtor(org.jf.dexlib2.iface.reference.MethodReference offspringCtorRef) {
		String superClassName = (String) offspringBridges.get(offspringCtorRef.getDefiningClass());
		if (superClassName == null) {
			return null;
		}
		if (!offspringCtorRef.getName().equals("<init>")) {
			return null;
		}
		ClassInfo ci = ClassHierarchy.getInstance().getClass(DescriptorUtils.stripDescriptor(offspringCtorRef.getDefiningClass()));
		if (ci == null) {
			return null;
		}
		ClassRef cr = ci.getMethodByDescriptor(DescriptorUtils.qualifiedMethodRefOfReference(offspringCtorRef));
		if (cr == null || cr.getMethod() == null) {
			return null;
		}
		org.jf.dexlib2.iface.instruction.Instruction lastInstruction = CodeRewriter.resolveInstruction(ci.getName(), ci.getSuperName(), cr.getMethod().getImplementation());
		if (lastInstruction == null){
			return null;
		}
		if (lastInstruction instanceof org.jf.dexlib2.iface.instruction.ReferenceInstruction) {
			org.jf.dexlib2.iface.instruction.ReferenceInstruction reference = (org.jf.dexlib2.iface.instruction.ReferenceInstruction)lastInstruction;
			// The super call must resolve straight to a registered bridge method; any other target
			// yields null with a warning.
			BridgeRule superInvocationTarget = findMethod(DescriptorUtils.qualifiedMethodRefOfReference((org.jf.dexlib2.iface.reference.MethodReference) reference.getReference()));
			if (superInvocationTarget == null) {
				AppWrapperRunner.getLogger().warn("partial offspring class constructor does not directly call a partial bridge method :( ");
				return null;
			}
			List parameterTypes = new ArrayList();
			// Parameters are named p0, p1, ... by position in the parameter types, one per entry whatever its slot
			// width.
			int p = 0;
			for (Iterator it = offspringCtorRef.getParameterTypes().iterator(); it.hasNext();) {
				CharSequence cs = (CharSequence) it.next();
				org.jf.dexlib2.immutable.ImmutableMethodParameter parameter = new org.jf.dexlib2.immutable.ImmutableMethodParameter(cs.toString(), null, "p" + p);
				parameterTypes.add(parameter);
				p++;
			}
			
			org.jf.dexlib2.iface.Method target = superInvocationTarget.getMethod();
			/* Generate a wrapper method for the super constructor and invoke it from <init> */
			org.jf.dexlib2.iface.MethodImplementation superCodeItem = target.getImplementation();
			int numberOfInstructionsToRemove = 0;
			int indexOfInstructionCallingTheSuperConstructor = -1;
			int registerBoundToTheDummyInstance = -1;
			// t is the register count of superCodeItem minus the target's parameter slot count, but never below 1,
			// so thisReg below is never negative. Example: 5 and 2 give t = 3 and thisReg = 2, and
			// an offspring constructor of 3 slots then gives regCount = 6.
			int t = Math.max(1, superCodeItem.getRegisterCount() - DescriptorUtils.parameterSlotCountOfMethod(target));
			int parameterSlotCount = DescriptorUtils.parameterSlotCount(offspringCtorRef);
			int regCount = t + parameterSlotCount;

			org.jf.dexlib2.builder.MutableMethodImplementation co = new org.jf.dexlib2.builder.MutableMethodImplementation(superCodeItem);
			// thisReg sits directly below the appended parameter slots. The range calls below span
			// thisReg plus the parameterSlotCount registers after it, e.g. registers 2 to 5 for
			// thisReg 2 and 3 slots, which ends at regCount - 1.
			int thisReg = t - 1;
			int counter = 0;
			for (Iterator it = co.getInstructions().iterator(); it.hasNext(); counter++) {
				org.jf.dexlib2.iface.instruction.Instruction instruction = (org.jf.dexlib2.iface.instruction.Instruction) it.next();
				// Once the super constructor call has been replaced, every later instruction
				// except RETURN_OBJECT is only counted for removal. A RETURN_OBJECT still reaches
				// the checks below, so the return of the dummy register survives.
				if (indexOfInstructionCallingTheSuperConstructor >= 0 && instruction.getOpcode() != org.jf.dexlib2.Opcode.RETURN_OBJECT){
					numberOfInstructionsToRemove++;
					continue;
				}
				// A NEW_INSTANCE of the target's return type becomes a NEW_INSTANCE of the offspring
				// class into thisReg. The register it used is remembered so the matching return
				// can be redirected.
				if (instruction.getOpcode() == org.jf.dexlib2.Opcode.NEW_INSTANCE &&
					((org.jf.dexlib2.iface.reference.TypeReference) ((org.jf.dexlib2.iface.instruction.formats.Instruction21c) instruction).getReference()).getType().equals(target.getReturnType())) {
						org.jf.dexlib2.iface.instruction.formats.Instruction21c sfi = (org.jf.dexlib2.iface.instruction.formats.Instruction21c)instruction;
						registerBoundToTheDummyInstance = sfi.getRegisterA();

						org.jf.dexlib2.builder.instruction.BuilderInstruction21c newInstr = new org.jf.dexlib2.builder.instruction.BuilderInstruction21c(org.jf.dexlib2.Opcode.NEW_INSTANCE, thisReg, new org.jf.dexlib2.immutable.reference.ImmutableTypeReference(offspringCtorRef.getDefiningClass()));
						co.replaceInstruction(counter, newInstr);
				} else if (instruction.getOpcode() == org.jf.dexlib2.Opcode.INVOKE_DIRECT &&
							((org.jf.dexlib2.iface.reference.MethodReference) ((org.jf.dexlib2.iface.instruction.formats.Instruction35c)
								(instruction)).getReference()).getName().equals("<init>") &&
								((org.jf.dexlib2.iface.reference.MethodReference) ((org.jf.dexlib2.iface.instruction.formats.Instruction35c)
									(instruction)).getReference()).getDefiningClass().equals(target.getReturnType())) {
				    // Both invoke forms of the target's constructor become the same range call on
				    // the offspring <init>, with count parameterSlotCount + 1 so thisReg is
				    // included. The stored index is the position just after the call.
				    co.replaceInstruction(counter, new BuilderInstruction3rc(org.jf.dexlib2.Opcode.INVOKE_DIRECT_RANGE, thisReg, parameterSlotCount + 1, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(offspringCtorRef.getDefiningClass(), "<init>", parameterTypes, "V")));
					/* the instructions after the super constructor call are removed below */
					indexOfInstructionCallingTheSuperConstructor = counter + 1;
				} else if (instruction.getOpcode() == org.jf.dexlib2.Opcode.INVOKE_DIRECT_RANGE &&
						((org.jf.dexlib2.iface.reference.MethodReference) ((Instruction3rc) (instruction)).getReference()).getName()
						  .equals("<init>") &&
						  ((org.jf.dexlib2.iface.reference.MethodReference) ((Instruction3rc) (instruction)).getReference()).getDefiningClass()
							.equals(target.getReturnType())) {
					BuilderInstruction3rc newInstr = new BuilderInstruction3rc(org.jf.dexlib2.Opcode.INVOKE_DIRECT_RANGE,
							thisReg, parameterSlotCount + 1, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(offspringCtorRef.getDefiningClass(), "<init>", parameterTypes, "V"));
					co.replaceInstruction(counter, newInstr);
					/* the instructions after the super constructor call are removed below */
    				indexOfInstructionCallingTheSuperConstructor = counter + 1;
				} else if (instruction.getOpcode() == org.jf.dexlib2.Opcode.RETURN_OBJECT && ((org.jf.dexlib2.iface.instruction.formats.Instruction11x) instruction).getRegisterA() == registerBoundToTheDummyInstance) {
					// Only the return of the register that held the original new instance is
					// redirected to thisReg. The scan stops here, so instructions after it are
					// neither counted nor removed.
					org.jf.dexlib2.builder.instruction.BuilderInstruction11x newInstr = new org.jf.dexlib2.builder.instruction.BuilderInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, thisReg);
					co.replaceInstruction(counter, newInstr);
					break;
				}
			}
			Iterable debugItems = co.getDebugItems();
			boolean truncation = false;
			if (indexOfInstructionCallingTheSuperConstructor >= 0) {
				// Removal always happens at the same index because each removal shifts the
				// following instructions down. This deletes the counted run right after the
				// replaced call.
				for (int i = 0; i < numberOfInstructionsToRemove; i++) {
					co.removeInstruction(indexOfInstructionCallingTheSuperConstructor);
				}
				// Debug items are rebuilt only when a super call was found; otherwise the list
				// from co.getDebugItems() is used as it is. An entry is dropped when its type and address equal
				// those of the entry kept just before it, so only adjacent repeats collapse.
				List result = new ArrayList();
				org.jf.dexlib2.iface.debug.DebugItem last = null;
				for (Iterator it = co.getDebugItems().iterator(); it.hasNext();) {
					org.jf.dexlib2.iface.debug.DebugItem ie = (org.jf.dexlib2.iface.debug.DebugItem) it.next();
					if ((last == null ||
						last.getDebugItemType() != ie.getDebugItemType() ||
						last.getCodeAddress() != ie.getCodeAddress())) {
						result.add(ie);
						last = ie;
					}
				}
				org.jf.dexlib2.iface.debug.DebugItem[] array = (org.jf.dexlib2.iface.debug.DebugItem[]) result.toArray(new org.jf.dexlib2.iface.debug.DebugItem[0]);
				debugItems = Arrays.asList(array);
			}
			org.jf.dexlib2.iface.MethodImplementation finalCodeFlow;
			if (ci.isPublic() &&
				org.jf.dexlib2.AccessFlags.PUBLIC.isSet(cr.getMethod().getAccessFlags())) {
				/* public constructor of a public class: the method is added to the SDK's bridge class */
				truncation = true;
			}
			String sdkName = SdkRegistry.getInstance().resolveSdkForClass(DescriptorUtils.stripDescriptor(offspringCtorRef.getDefiningClass()));
			String methodSignature = target.getDefiningClass();
			// For any constructor that is not public in a public class, the method gets a
			// signature from ClassRegistry.mapSignature and is registered there instead of in the
			// bridge class.
			if (!truncation) {
				ClassRegistry.getInstance();
				methodSignature = ClassRegistry.mapSignature(offspringCtorRef.getDefiningClass(), sdkName);
			}
			// Slashes of the stripped class name become underscores, then '_' and the target's
			// name follow; com/foo/Bar with a target named x gives com_foo_Bar_x.
			String methodName = DescriptorUtils.stripDescriptor(offspringCtorRef.getDefiningClass()).replace('/', '_') +
							"_" + target.getName();
			org.jf.dexlib2.immutable.ImmutableMethodImplementation codeSpec = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(regCount, co.getInstructions(), co.getTryBlocks(), debugItems);
			// Only that case passes the copied body through ClassInstrumenter.rewriteBody; the
			// public case uses codeSpec unchanged.
			finalCodeFlow = !truncation ?
					ClassInstrumenter.rewriteBody(
							codeSpec, target, false,
							sdkName,
							getPartialPackage(target),
							DescriptorUtils.formatMethodSignature(methodSignature, methodName,
								DescriptorUtils.toStringArray(parameterTypes), offspringCtorRef.getDefiningClass())) : codeSpec;
			org.jf.dexlib2.immutable.ImmutableMethod methodSpec = new org.jf.dexlib2.immutable.ImmutableMethod(methodSignature, methodName,
					parameterTypes, offspringCtorRef.getDefiningClass(), 
					org.jf.dexlib2.AccessFlags.STATIC.getValue() | org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), getNonSafeDKAnnotations(target), null, finalCodeFlow);
			if (truncation) {
				bridgeMethods.addMethod(sdkName, methodSpec);
			} else {
				ClassRegistry.getInstance().addMethod(methodSignature, methodSpec);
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

	public final void registerPattern(RewriteContext invokeSite, org.jf.dexlib2.iface.reference.FieldReference fieldRef) {
		String pattern = DescriptorUtils.fieldRefToString(fieldRef);
		for (Iterator it = bridgeFieldPatterns.keySet().iterator(); it.hasNext();) {
			Pattern p = (Pattern) it.next();
			// find() accepts a match anywhere in the string. The first matching pattern wins, and
			// when several match, HashMap iteration order decides which one that is.
			if(p.matcher(pattern).find()) {
				String category = (String) bridgeFieldPatterns.get(p);
				// Field uses are recorded with an empty descriptor.
				SdkRegistry.getInstance().setOsInterface(invokeSite.sdkPackage, new MethodRef(DescriptorUtils.stripDescriptor(fieldRef.getDefiningClass()), fieldRef.getName(), "", invokeSite.sdkPackage, category));
				break;
			}
		}
	}

	/** Gets the method writer for a given class name */
	public final MethodWriter getMethodWriter(String className) {
		return (MethodWriter) methodWriters.get(className);
	}

	/** Returns true if a field is annotated by Lcom/safedk/android/utils/annotations/StaticAnalysis; */
	public static boolean hasStaticAnalysis(org.jf.dexlib2.iface.Field fieldDef) {
		return hasAnnotation(fieldDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
	}

	/** Returns true if a method is annotated by Lcom/safedk/android/utils/annotations/SpecialBridgeMethod; */
	public static boolean isSpecialsBridgeMethod(org.jf.dexlib2.iface.Method methodDef) {
		return hasAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/SpecialBridgeMethod;");
	}

	/** Returns true if a method is annotated by Landroid/webkit/JavascriptInterface; */
	public static boolean isJavascriptInterface(org.jf.dexlib2.iface.Method methodDef) {
		return hasAnnotation(methodDef.getAnnotations(), "Landroid/webkit/JavascriptInterface;");
	}
	
	/** Returns true if a class is annotated by Lcom/safedk/android/utils/annotations/ExcludeFromWrapping; */
	public static boolean isExcludedFromWrapping(org.jf.dexlib2.iface.ClassDef classDef) {
		return hasAnnotation(classDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/ExcludeFromWrapping;");
	}

	/** Build a methodWriter for a given method */
	public static MethodWriter buildMethodWriter(org.jf.dexlib2.iface.Method methodDef) {
		org.jf.dexlib2.iface.Annotation methodWriter = findAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/SafeDKMethodWriter;");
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
	private void collectBridgeMethods(org.jf.dexlib2.iface.ClassDef cd) {
		Map specialsDependants = null;
		Map allMethods = null;
		boolean handleSpecials = false;
		// Only SpecialsBridge collects dependents, and only from its methods without a
		// SafeDKBridge annotation.
		if (cd.getType().equals("Lcom/safedk/android/internal/special/SpecialsBridge;")) {
			handleSpecials = true;
			specialsDependants = new HashMap();
			allMethods = new HashMap();
		}
		Map pendingBridgeRenames = new HashMap();

		for (Iterator it = cd.getMethods().iterator(); it.hasNext();) {
			org.jf.dexlib2.iface.Method methodDef = (org.jf.dexlib2.iface.Method) it.next();
			org.jf.dexlib2.iface.Annotation bridgeAnnotation = getSafeDKBridgeAnnotation(methodDef);
			if (bridgeAnnotation == null) {
				if (handleSpecials) {
					org.jf.dexlib2.iface.Annotation dependentAnnotation = findAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/SpecialsDependent;");
					org.jf.dexlib2.iface.Annotation dependentsAnnotation = findAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/SpecialsDependents;");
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
				AppWrapperRunner.getLogger().debug("illegal Lcom/safedk/android/utils/annotations/SafeDKBridge; at " + DescriptorUtils.toDottedClassName(cd.getType()) + "." + methodDef.getName() + "; skipping method");
				continue;
			}
			MethodWriter mw = buildMethodWriter(methodDef);
			if (mw != null) {
				// A later writer for the same className replaces an earlier one.
				methodWriters.put(mw.className, mw);
			}
			boolean isExecution = hasAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/Execution;");
			boolean isAfter = false;
			if (isExecution) {
				org.jf.dexlib2.iface.Annotation executionAnnotation = findAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/Execution;");
				Map values = readAnnotationValues(executionAnnotation);
				// A missing "after" element means a before rule.
				isAfter = values.containsKey("after") ? ((Boolean) values.get("after")).booleanValue() : false;
			}
			org.jf.dexlib2.iface.Annotation staticAnalysisAnnotation = findAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
			boolean isStaticAnalysis = staticAnalysisAnnotation != null ? true : false;
			String category = isStaticAnalysis ? getCategory(staticAnalysisAnnotation) : null;
			boolean addThisInstance = hasAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/AddThisInstanceAsParameter;");
			String qualifiedSignature = buildSignatureFromAnnotation(methodMap, methodDef);
			String override = Bootstrap.getInstance().findOverride(qualifiedSignature);
			// With a configured override, the rule is stored under the override signature and the
			// renamed method. The rename is kept so specials methods depending on it get wrapped
			// with MethodRemapper.buildWrapperMethod.
			if (override != null) {
				org.jf.dexlib2.iface.Method mappedMethod = MethodRemapper.renameMethodReference(qualifiedSignature, override, methodDef);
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
					String methodSignature = DescriptorUtils.methodSignatureString((org.jf.dexlib2.iface.Method) allMethods.get(partialName));
					org.jf.dexlib2.iface.Method specialsMethod = (org.jf.dexlib2.iface.Method) specialsDependants.get(partialName);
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
	private void collectBridgeFields(org.jf.dexlib2.iface.ClassDef cd) {
		for (Iterator it = cd.getFields().iterator(); it.hasNext();) {
			org.jf.dexlib2.iface.Field fieldDef = (org.jf.dexlib2.iface.Field) it.next();
			org.jf.dexlib2.iface.Annotation bridgeAnnotation = findAnnotation(fieldDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/SafeDKBridge;");
			if (bridgeAnnotation == null) {
				continue;
			}
			Map methodMap = (Map)readAnnotationValues(bridgeAnnotation);
			if (!hasClassAndMethodNames(methodMap)) {
				AppWrapperRunner.getLogger().debug("illegal Lcom/safedk/android/utils/annotations/SafeDKBridge; at " + DescriptorUtils.toDottedClassName(cd.getType()) + "." + fieldDef.getName() + "; skipping field");
				continue;
			}
			// In the class part '*' becomes '.*' and '$' is escaped. In the name part only '*' is
			// replaced, so other regex characters such as '.' keep their regex meaning.
			String signatureWithWildcards = DescriptorUtils.javaTypeToDescriptor((String) methodMap.get("className")).replace("*", ".*").replace("$", "\\$");
			String methodWithWildcards = (String) methodMap.get("methodName");
			signatureWithWildcards = signatureWithWildcards + "->" +
				methodWithWildcards.replace("*", ".*") +
				":" + fieldDef.getType();
			org.jf.dexlib2.iface.Annotation staticAnalysisAnnotation = findAnnotation(fieldDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/StaticAnalysis;");
			if (staticAnalysisAnnotation == null) {
				AppWrapperRunner.getLogger().warn("illegal field " + DescriptorUtils.toDottedClassName(cd.getType()) + "." + fieldDef.getName() + " ; cannot have Lcom/safedk/android/utils/annotations/SafeDKBridge; annotation without Lcom/safedk/android/utils/annotations/StaticAnalysis; annotation on fields");
				continue;
			}
			String category = getCategory(staticAnalysisAnnotation);
			// Without a category the bridge class's partial name is used.
			bridgeFieldPatterns.put(Pattern.compile(signatureWithWildcards), category != null ? category : getPartialName(cd));
		}
	}

	/** Returns a SafeDKBridge annotation def if the given method has one */
	private static org.jf.dexlib2.iface.Annotation getSafeDKBridgeAnnotation(org.jf.dexlib2.iface.Method methodDef) {
		return findAnnotation(methodDef.getAnnotations(), "Lcom/safedk/android/utils/annotations/SafeDKBridge;");
	}

	/** Finds an annotation in a set of annotations */
	private static org.jf.dexlib2.iface.Annotation findAnnotation(Set annotations, String annotationName) {
		for (Iterator annIterator = annotations.iterator(); annIterator.hasNext();) {
			org.jf.dexlib2.iface.Annotation annotation = (org.jf.dexlib2.iface.Annotation) annIterator.next();
			if (annotation.getType().equals(annotationName)) {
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
	private static Map readAnnotationValues(org.jf.dexlib2.iface.Annotation annotation) {
		Map valuesMap = new HashMap();
		for (Iterator valuesIterator = annotation.getElements().iterator(); valuesIterator.hasNext();) {
			org.jf.dexlib2.iface.AnnotationElement element = (org.jf.dexlib2.iface.AnnotationElement) valuesIterator.next();
			String name = element.getName();
			org.jf.dexlib2.iface.value.EncodedValue value = element.getValue();
			Object trimmedValue = null;
			if (value instanceof org.jf.dexlib2.iface.value.StringEncodedValue) {
				trimmedValue = getStringValue(value);
			} else if (value instanceof org.jf.dexlib2.iface.value.ArrayEncodedValue) {
				trimmedValue = getStringArrayValue(value);			
			} else if (value instanceof org.jf.dexlib2.iface.value.BooleanEncodedValue) {
				org.jf.dexlib2.iface.value.BooleanEncodedValue bv = (org.jf.dexlib2.iface.value.BooleanEncodedValue) value;
				trimmedValue = Boolean.valueOf(bv.getValue());
			}
			// Elements of any other value type stay in the map with a null value, so containsKey
			// still reports them.
			valuesMap.put(name, trimmedValue);
		}
		return valuesMap;
	}

	private static String getStringValue(org.jf.dexlib2.iface.value.EncodedValue value) {
		org.jf.dexlib2.iface.value.StringEncodedValue stringValue = (org.jf.dexlib2.iface.value.StringEncodedValue) value;
		return stringValue.getValue();
	}

	private static String[] getStringArrayValue(org.jf.dexlib2.iface.value.EncodedValue value) {
		LinkedList stringList = new LinkedList();
		List l = ((org.jf.dexlib2.iface.value.ArrayEncodedValue) (value)).getValue();
		for (Iterator it2 = l.iterator(); it2.hasNext();) {
			org.jf.dexlib2.iface.value.EncodedValue val = (org.jf.dexlib2.iface.value.EncodedValue) it2.next();
			// Non-string array elements are dropped.
			if (val instanceof org.jf.dexlib2.iface.value.StringEncodedValue) {
				stringList.add(getStringValue(val));
			}
		}
		return (String[]) stringList.toArray(new String[0]);
	}

	private static String getCategory(org.jf.dexlib2.iface.Annotation staticAnalysisAnnotation) {
		Map staticElements = readAnnotationValues(staticAnalysisAnnotation);
		return (String) staticElements.get("category");
	}

	/**
	 * Generate a signature of the form methodName(paramTypes) from the methodName and
	 * paramTypes of an annotation
	 */
	private static String buildSignature(org.jf.dexlib2.iface.Annotation annotation) {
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

	private static String buildSignatureFromAnnotation(Map methodMap, org.jf.dexlib2.iface.Method toReplace) {
		String className = DescriptorUtils.javaTypeToDescriptor((String) methodMap.get("className"));
		String methodName = (String) methodMap.get("methodName");
		String returnType = (String) methodMap.get("returnType");
		// An absent returnType takes toReplace.getReturnType(), "*" means Object, and <init> is forced to
		// void whatever the annotation says.
		String javaReturnType = returnType == null ? toReplace.getReturnType() : returnType.equals("*") ? "Ljava/lang/Object;" : DescriptorUtils.javaTypeToDescriptor(returnType);
		if (methodName.equals("<init>")) {
			javaReturnType = DescriptorUtils.javaTypeToDescriptor("void");
		}
		String[] paramTypes = (String[]) methodMap.get("paramTypes");
		if (paramTypes == null) {
			List parameters = toReplace.getParameterTypes();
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
		return DescriptorUtils.formatMethodSignature(className, methodName, paramTypes, javaReturnType);
	}

}
