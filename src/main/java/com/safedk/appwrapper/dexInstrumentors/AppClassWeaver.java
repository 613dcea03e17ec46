/*
 * Rewrites Android application classes held as dexlib2 class definitions, and builds replacement
 * methods for other classes. An AppClassWeaver is made for one class. Its instrument method walks
 * that class's methods and moves the body of onCreate into a new public static proxy. It then
 * replaces onCreate with a body that calls DexBridge.appClassOnCreateBefore and then the proxy,
 * and, when multidex is enabled, appends the multidex install call to attachBaseContext; a
 * requested method the class lacks is synthesized instead. The private helpers read currentMethod
 * and newMethodName, which the instrument loop sets just before calling them. The static build
 * methods stand alone: each assembles Dalvik instructions through a CodeRewriter and returns an
 * ImmutableMethod for the caller to place in a class, mostly calling the superclass version plus a
 * static reporting method that receives sdkName.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.R.ClassHierarchy;
import belnodor.R.LifecycleMethodResolver;
import belnodor.descriptor.DescriptorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.safedk.appwrapper.AppWrapperRunner;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

/**
 * Weave an application class
 */

public class AppClassWeaver extends DexWrapperUtils {

	/**
	 * The class being woven. Every method built here is added to it, and every super call in this
	 * file is addressed to its superclass.
	 */
	private org.jf.dexlib2.iface.ClassDef targetClass;

	/**
	 * The method the instrument loop is handling. buildProxyMethod and weaveAttachBaseContext read
	 * it instead of taking a parameter, so it must be assigned before either is called.
	 * weaveAttachBaseContext also returns this very object to signal that it wove nothing.
	 */
	private org.jf.dexlib2.iface.Method currentMethod;
	/**
	 * Name of the static proxy that receives the original onCreate body. It is set in the loop
	 * just before buildProxyMethod, and the replacement onCreate invokes the proxy by this same
	 * name, so both must see one value.
	 */
	private String newMethodName;

	/**
	 * True when the superclass descriptor matches the androidx MultiDexApplication type. Such a
	 * class keeps its attachBaseContext untouched and never gets a synthesized one. It is
	 * reassigned at the start of every instrument call.
	 */
	private boolean isMultiDexApplication;
	/**
	 * Whether multidex installation is woven at all. When false, attachBaseContext is copied as it
	 * is and none is generated.
	 */
	private boolean multiDexEnabled;

	/**
	 * Only stores the inputs; all rewriting happens in instrument, which reads both fields.
	 */
	public AppClassWeaver(org.jf.dexlib2.iface.ClassDef targetClass, boolean multiDexEnabled) {
		this.targetClass = targetClass;
		this.multiDexEnabled = multiDexEnabled;
	}

	/**
	 * Perform the instrumentation
	 * @param methodsSignatures of the target class methods
	 * @return the new class
	 */
	public org.jf.dexlib2.iface.ClassDef instrument(Set methodsSignatures) {

		// The set is tested for bare method names: "onCreate" or "attachBaseContext" being present
		// requests that hook. With neither present, every method is copied unchanged into the
		// rebuilt class.
		boolean onCreatePresent = methodsSignatures.contains("onCreate");
		boolean attachBaseContextPresent = methodsSignatures.contains("attachBaseContext");

		// Shared registry that notes, per class, each method this pass changes or adds, tagged
		// with the APPCLASS stage.
		PackageRegistry packageRegistry = PackageRegistry.getInstance();

		// The super calls below are addressed to targetClass.getSuperclass(). That same value decides whether
		// the class is treated as a MultiDexApplication.
		isMultiDexApplication = targetClass.getSuperclass().equals("Landroidx/multidex/MultiDexApplication;") || targetClass.getSuperclass().equals("Landroidx/multidex/MultiDexApplication;");

		// Output method list. Each source method contributes one entry, either unchanged or as its
		// woven copy. The exception is a woven onCreate, which contributes the proxy and the
		// replacement. Synthesized methods are appended after the loop.
		List methods = new ArrayList<>();

		// These two flags are set when the loop meets the lifecycle method, so the blocks after
		// the loop synthesize a method only when the class has none.
		boolean newOnCreateProvided = false;
		boolean newAttachBaseContextProvided = false;

		// Methods are added in the order getMethods yields them, so the output keeps the source
		// order.
		for (org.jf.dexlib2.iface.Method method : targetClass.getMethods()) {
			// Must come before the helper calls in this iteration. The field is the only way
			// buildProxyMethod and weaveAttachBaseContext learn which method to rewrite.
			currentMethod = method;

			// The resolver decides which methods count as onCreate. Because this is an if/else
			// chain, a method matching the onCreate test is never also handled as
			// attachBaseContext.
			if (onCreatePresent && LifecycleMethodResolver.getInstance().isOnCreate(method)) {
				String methodSignature = DescriptorUtils.methodSignatureString(method);
				// buildSafedkName derives the proxy name from the defining class, "onCreate" and
				// the full signature string. It is kept in newMethodName for both the proxy
				// declaration and the call to it.
				newMethodName = buildSafedkName(null, method.getDefiningClass(), "onCreate", methodSignature);

				// The proxy takes over the original body and is listed before the replacement
				// onCreate, which only calls it.
				methods.add(buildProxyMethod());

				// Replace the original onCreate body with a call to the proxy holding the original code
				ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;
				// Fresh instruction buffer for the replacement body, bound to targetClass.
				CodeRewriter codeRewriter = new CodeRewriter(targetClass);

				// The log step goes in first, ahead of both invokes below.
				codeRewriter.addLog("SafeDK", "App> " + DescriptorUtils.methodSignatureString(currentMethod));

				// Invoke appClassOnCreateBefore
				codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 1, 1, 0, 0, 0, 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/internal/DexBridge;", "appClassOnCreateBefore", Collections.singletonList("Landroid/app/Application;"), "V")));

				// Invoke the proxy method:
				codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 1, 1, 0, 1, 2, 3, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(currentMethod.getDefiningClass(), newMethodName, Arrays.asList(currentMethod.getDefiningClass()), currentMethod.getReturnType())));

				// Register layout for the two invokes above: the body has 2 registers, and
				// onCreate's only incoming argument is this, so this sits in the last register,
				// v1. Both invoke-static calls pass v1, which serves as the Application for the
				// bridge and as the first parameter of the proxy. addReturnInstruction then closes
				// the body with a void return.
				addReturnInstruction(codeRewriter, instructionFactory, "V", 0);

				// No try blocks or debug info are needed, since the new body is straight-line
				// calls; those of the original code travel with the proxy.
				org.jf.dexlib2.immutable.ImmutableMethodImplementation weavedImplementation =
					new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2,
							codeRewriter.getInstructions(),
							null, null);

				// Name, parameters, return type, access flags and the annotations and hidden API restrictions
				// are copied unchanged, so callers and overriders still bind to the same method.
				// Only the body differs.
				methods.add(new org.jf.dexlib2.immutable.ImmutableMethod(currentMethod.getDefiningClass(),
						currentMethod.getName(),
						currentMethod.getParameters(),
						currentMethod.getReturnType(),
						currentMethod.getAccessFlags(),
						currentMethod.getAnnotations(),
						currentMethod.getHiddenApiRestrictions(),
						weavedImplementation));

				// The record names the original method object, because the woven copy keeps its
				// signature.
				packageRegistry.record(targetClass.getType(), method, null, Stage.APPCLASS, "Weaved existing method");
				// Prevents the synthesized onCreate after the loop.
				newOnCreateProvided = true;
			} else if (attachBaseContextPresent && LifecycleMethodResolver.getInstance().isAttachBaseContext(method)) {
				// attachBaseContext is rewritten only when multidex is enabled and the superclass
				// is not MultiDexApplication. In every other case the original is kept.
				if (multiDexEnabled) {
					if (!isMultiDexApplication) {
						// When the library or its install method is missing, or install is already
						// called, weaveAttachBaseContext returns currentMethod itself. The list
						// therefore still gets exactly one attachBaseContext.
						org.jf.dexlib2.iface.Method newMethod = weaveAttachBaseContext();
						methods.add(newMethod);

						// Reference comparison: only a newly built method counts as woven and gets
						// recorded.
						if (newMethod != method) {
							packageRegistry.record(targetClass.getType(), method, null, Stage.APPCLASS, "Weaved existing method");
						}

					} else {
						// A MultiDexApplication subclass keeps its method unchanged.
						methods.add(method);
					}
				} else {
					// Without multidex the method is kept as it is.
					methods.add(method);
				}
				// Set on every branch, so even an untouched attachBaseContext prevents the one
				// synthesized after the loop, which would otherwise declare the method twice.
				newAttachBaseContextProvided = true;
			} else {
				// add the unchanged method:
				methods.add(method);
			}

		}

		// If there is no onCreate method, create it
		if (onCreatePresent && !newOnCreateProvided) {

			// Synthesizes a no-argument void onCreate that logs, calls the bridge and then
			// super.onCreate(). With 2 registers and only this incoming, this lands in v1, the
			// register both invokes pass.
			CodeRewriter codeRewriter = new CodeRewriter(targetClass);
			ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;

			// The log text is formatted from parts, the class type, name, empty parameter array
			// and void return, because there is no existing method to read it from.
			codeRewriter.addLog("SafeDK", "App> " + DescriptorUtils.formatMethodSignature(targetClass.getType(),"onCreate", new String[0], "V"));

			// Invoke appClassOnCreateBefore
			codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 1, 1, 0, 0, 0, 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/internal/DexBridge;", "appClassOnCreateBefore", Collections.singletonList("Landroid/app/Application;"), "V")));

			// Invoke original Super method:
			codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 1, 1, 0, 0, 0, 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onCreate", null, "V")));

			// Clean up:
			codeRewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

			// 2 registers: v0 spare and v1 holding this, which matches what the invokes use.
			org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2,
						codeRewriter.getInstructions(),
						null, null);

			// A null parameter list, null annotations and null hidden API restrictions mean none.
			// The method is declared PROTECTED.
			org.jf.dexlib2.immutable.ImmutableMethod newMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(),
					"onCreate",
					null,
					"V",
					org.jf.dexlib2.AccessFlags.PROTECTED.getValue(),
					null,
					null,
					methodImplementation);

			// Appended after all copied methods; the registry logs it as added rather than woven.
			methods.add(newMethod);
			packageRegistry.record(targetClass.getType(), newMethod, null, Stage.APPCLASS, "Added method");
		}

		// If there is no attachBaseContext method, create one with the multidex initialization
		if (attachBaseContextPresent && multiDexEnabled && !isMultiDexApplication && !newAttachBaseContextProvided) {
			// The lookup key is the internal name without the leading L and trailing semicolon,
			// unlike the descriptors used in the instructions.
			belnodor.model.MultiDexClassInfo multidexPackage = (belnodor.model.MultiDexClassInfo) ClassHierarchy.getInstance().getClass("androidx/multidex/MultiDex");

			// Stays null on both failure paths below, and the final check relies on that.
			org.jf.dexlib2.immutable.ImmutableMethod newMethod = null;

			// A missing library or a null getInstallMethod() is only logged. newMethod stays null and the class
			// gets no attachBaseContext from this pass.
			if (multidexPackage == null) {
				// A missing library is logged at debug level here, while a missing install method
				// is logged as a warning.
				AppWrapperRunner.getLogger().debug("Multidex support library not found in input path: aborting attachBaseContext generation.");
			 } else if (multidexPackage.getInstallMethod() == null) {
				AppWrapperRunner.getLogger().warn("The method install is not found in the multidex support library : aborting attachBaseContext generation.");
			} else {
				// Builds super.attachBaseContext(base), then the library's install method found by
				// getInstallMethod, called with base, then return-void. With 2 registers and two
				// incoming words, this is v0 and base is v1. The super call passes v0 and v1, and
				// the static call passes v1 alone.
				CodeRewriter codeRewriter = new CodeRewriter(targetClass);
				ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;

				// Invoke original Super method:
				codeRewriter.addInstruction(instructionFactory.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 2, 0, 1, 0, 0, 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "attachBaseContext", Collections.singletonList("Landroid/content/Context;"), "V")));

				// add the multidex initialization
				codeRewriter.addInstruction(instructionFactory.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 1, 0, 0 , 0 , 0, 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Landroidx/multidex/MultiDex;", multidexPackage.getInstallMethod().getName(), Collections.singletonList("Landroid/content/Context;"), "V")));

				// Clean up:
				codeRewriter.addInstruction(instructionFactory.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

				// The single parameter is a Context named base, matching the Context argument of
				// both invokes.
				List params = new ArrayList<>();
				params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/content/Context;", null, "base"));

				// 2 registers and no locals: every register holds an incoming argument.
				org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
						new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2,
								codeRewriter.getInstructions(),
								null,
								null);

				// Declared PROTECTED, with no annotations or hidden API restrictions.
				newMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(),
						"attachBaseContext",
						params,
						"V",
						org.jf.dexlib2.AccessFlags.PROTECTED.getValue(),
						null,
						null,
						methodImplementation);
			}

			// Only a method that was actually built is added and recorded.
			if (newMethod != null){
				methods.add(newMethod);
				packageRegistry.record(targetClass.getType(), newMethod, null, Stage.APPCLASS, "Added method");
			}
		}

		// The rebuilt class copies the type, flags, superclass, interfaces, source file,
		// annotations and fields from targetClass; only the method list is new.
		return new org.jf.dexlib2.immutable.ImmutableClassDef(targetClass.getType(),
				targetClass.getAccessFlags(),
				targetClass.getSuperclass(),
				targetClass.getInterfaces(),
				targetClass.getSourceFile(),
				targetClass.getAnnotations(),
				targetClass.getFields(),
				methods);

	}

	/**
	 * Builds a public static method named newMethodName that reuses the original body. Parameter
	 * p0 has the defining class type and stands where this stood, and p1 onward repeat the
	 * original parameter types in order; for onCreate() the list is just p0. In Dalvik the
	 * incoming arguments fill the last registers in order, so a static method's first parameter
	 * takes the register an instance method's this used. The reused body therefore addresses the
	 * same values.
	 */
	private org.jf.dexlib2.iface.Method buildProxyMethod() {
		List params = new ArrayList<>();
		String typeSig = currentMethod.getDefiningClass();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter(typeSig, null, "p"+0));
		// p0 is taken by the receiver, so the remaining names continue from p1.
		int i = 1;
		for (CharSequence param : currentMethod.getParameterTypes()) {
			typeSig = param.toString();
			params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter(typeSig, null, "p"+i++));
		}

		// Reuses currentMethod.getImplementation() as its body, with its register count, try blocks and debug
		// info. This only works because the parameter layout built above matches the original
		// frame.
		return new org.jf.dexlib2.immutable.ImmutableMethod(currentMethod.getDefiningClass(), 
									newMethodName,
									params, 
									currentMethod.getReturnType(), 
									org.jf.dexlib2.AccessFlags.PUBLIC.getValue() | org.jf.dexlib2.AccessFlags.STATIC.getValue(), 
									currentMethod.getAnnotations(), 
									currentMethod.getHiddenApiRestrictions(), 
									currentMethod.getImplementation());
    }

	/**
	 * Weave the attachBaseContext method and add the multidex initialization
	 * If the targetClass is a androidx multidex class (e.g. MultiDexApplication), we assume the initialization is done elsewhere.
	 */
	private org.jf.dexlib2.iface.Method weaveAttachBaseContext() {
		// This lookup is repeated on every call. If the library or its install method is missing, currentMethod
		// is returned, which tells the caller nothing changed.
		belnodor.model.MultiDexClassInfo multidexPackage = (belnodor.model.MultiDexClassInfo) ClassHierarchy.getInstance().getClass("androidx/multidex/MultiDex");
		if (multidexPackage == null) {
			AppWrapperRunner.getLogger().warn("Multidex support library not found in input path: aborting attachBaseContext instrumentation.");
			return currentMethod;
		}
		if (multidexPackage.getInstallMethod() == null) {
			AppWrapperRunner.getLogger().warn("The method install is not found in the multidex support library: aborting attachBaseContext instrumentation.");
			return currentMethod;
		}
		ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;

		// This implementation supplies both the instructions scanned below and the register count,
		// try blocks and debug items reused at the end.
		org.jf.dexlib2.iface.MethodImplementation originalMethodCode = currentMethod.getImplementation();

		//creating a new code, to iterate over the method instruction
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		// Becomes true when any static invoke in the body already targets the same method as getInstallMethod().
		// In that case the body is left alone, so the call is never made twice.
		boolean instrumentationDone = false;

		// Every original instruction is copied into the rewriter during the scan. If no install
		// call turns up, the new body therefore starts as an exact copy.
		for (org.jf.dexlib2.iface.instruction.Instruction currentInstruction : originalMethodCode.getInstructions()) {

			rewriter.addInstruction(currentInstruction);

			//only look for static invocations
			switch(currentInstruction.getOpcode()) {
				case INVOKE_STATIC:
				case INVOKE_STATIC_RANGE: {
					// Both static invoke forms carry a method reference, which is what makes these
					// casts hold.
					org.jf.dexlib2.iface.instruction.ReferenceInstruction directBranchInstruction = (org.jf.dexlib2.iface.instruction.ReferenceInstruction) currentInstruction;
					org.jf.dexlib2.iface.reference.MethodReference methodData = (org.jf.dexlib2.iface.reference.MethodReference) directBranchInstruction.getReference();
					// Compares the install method the library declares with the target of this
					// call.
					if (DescriptorUtils.isSameMethod(multidexPackage.getInstallMethod(), methodData)) {
						instrumentationDone = true;
					}
				}
				default:break;
			}
		}
		if (instrumentationDone) {
			//the MultiDex.install is already called in the method, there is nothing to instrument.
			return currentMethod;
		}

		// In case the method ends with a return opcode, we remove it, since our instrumentation will be added before.
		if (rewriter.getLastInstruction().getOpcode() == org.jf.dexlib2.Opcode.RETURN_VOID){
			// Removing the trailing return-void and appending the install call and a new
			// return-void leaves every earlier instruction at its offset. The reused try blocks
			// and debug items therefore still point at the same code. A body ending in any other
			// opcode keeps its last instruction and gets the call after it.
			rewriter.removeLastInstruction();
		}

		//Adding the multidex instrumentation
		rewriter.addInstruction(instructionFactory.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 1, countLocalRegisters(currentMethod), 0, 0, 0, 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Landroidx/multidex/MultiDex;", multidexPackage.getInstallMethod().getName(), Collections.singletonList("Landroid/content/Context;"), "V")));

		// Closes the body after the install call. That call passes a single register, whose number
		// is countLocalRegisters(currentMethod).
		rewriter.addInstruction(instructionFactory.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		// The register count stays the same because the added call only reads an existing
		// register.
		org.jf.dexlib2.immutable.ImmutableMethodImplementation newMethodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(originalMethodCode.getRegisterCount(),
						rewriter.getInstructions(),
						originalMethodCode.getTryBlocks(),
						originalMethodCode.getDebugItems());
		
		// Same name, parameters, return type, flags, annotations and restrictions as the original;
		// only the body differs.
		org.jf.dexlib2.immutable.ImmutableMethod newMethod = new org.jf.dexlib2.immutable.ImmutableMethod(currentMethod.getDefiningClass(),
				  										currentMethod.getName(),
				  										currentMethod.getParameters(),
				  										currentMethod.getReturnType(),
				  										currentMethod.getAccessFlags(),
				  										currentMethod.getAnnotations(),
				  										currentMethod.getHiddenApiRestrictions(),
				  										newMethodImplementation);

		return newMethod;
	}

	/**
	 * Builds an onMeasure method to call the provided SDK
	 *
	 * @param targetClass   the class the new method will be added to
	 * @param sdkName 		the name of the SDK
	 */
	public static org.jf.dexlib2.immutable.ImmutableMethod buildOnMeasure(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {

		// Frame of 4 registers: v0 is a local for sdkName, and the three incoming words this,
		// widthMeasureSpec and heightMeasureSpec sit in v1, v2 and v3. Those are the registers
		// passed to super.onMeasure.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Save parameters:
		rewriter.storeString(sdkName, 0);
		rewriter.storeParameters(1);

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 3, 1, 2, 3, (short) 0, (short) 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onMeasure", Arrays.asList("I", "I"), "V")));

		// Exact, case-sensitive match on the sdkName string. A null or different name skips the
		// report, leaving only the super call.
		boolean isDTSSDK = (sdkName != null && sdkName.equals("com.bytedance.sdk"));
		// Invoke DTS call:
		if (isDTSSDK) {
			// v0 is loaded with sdkName again right before the report.
			rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));

			// The four registers v0, v1, v2 and v3 map onto (String, View, int, int): sdkName,
			// this as the View, and the two measure specs. The sixth register argument lies beyond
			// the count of four and is not used.
			rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 4,
					0,
					1,
					2,
					3,
					5,
					new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
							"viewOnMeasure",
							Arrays.asList("Ljava/lang/String;","Landroid/view/View;", "I","I"),
							"V")));
		}
		// Clean up:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(4, rewriter.getInstructions(), null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("I", null, "widthMeasureSpec"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("I", null, "heightMeasureSpec"));

		// Declared protected void with two int parameters, the shape of View.onMeasure.
		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onMeasure", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PROTECTED.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds a touch hook method to hook on to the dispatch method
	 */
	public static org.jf.dexlib2.iface.Method buildTouchHook(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName, String touchUtilsMethodName) {
		// Frame of 3 registers: v0 local, v1 this, v2 the MotionEvent. The report runs before
		// super.dispatchTouchEvent, and the super result is returned unchanged.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		// Passes two registers, v0 and v2: sdkName and the event. touchUtilsMethodName picks which
		// static method of DetectTouchUtils receives them, so that method must accept (String,
		// MotionEvent) and return void.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 2,
				0,
				2,
				3,
				4,
				5,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
						touchUtilsMethodName,
						Arrays.asList("Ljava/lang/String;","Landroid/view/MotionEvent;"),
						"V")));

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 2, 1, 2, (byte) 2, 3, 4, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "dispatchTouchEvent", Arrays.asList("Landroid/view/MotionEvent;"), "Z")));

		//store result in v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT, (byte) 0));

		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN, (byte) 0));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(3, rewriter.getInstructions(), null, null);
		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/view/MotionEvent;", null, "me"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"dispatchTouchEvent", // methodName
				params, // methodParameters
				"Z", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;

	}

	/**
	 * Like buildTouchHook, but the static method is fixed to viewOnTouch and it also receives this
	 * as the View. The invoke passes v0, v1 and v2 from a 3-register frame in which v1 is this and
	 * v2 is the event.
	 */
	public static org.jf.dexlib2.iface.Method buildViewTouchHook(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3,
				0,
				1,
				2,
				3,
				4,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
						"viewOnTouch",
						Arrays.asList("Ljava/lang/String;","Landroid/view/View;", "Landroid/view/MotionEvent;"),
						"V")));

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 2, 1, 2, (byte) 2, 3, 4, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "dispatchTouchEvent", Arrays.asList("Landroid/view/MotionEvent;"), "Z")));

		//store result in v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT, (byte) 0));
		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN, (byte) 0));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(3, rewriter.getInstructions(), null, null);
		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/view/MotionEvent;", null, "me"));
		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"dispatchTouchEvent", // methodName
				params, // methodParameters
				"Z", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;

	}

	/**
	 * Dynamically build an onLoadResource method
	 */
	public static org.jf.dexlib2.iface.Method buildLoadResource(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {

		// Frame of 4 registers: v0 local, then this, view and url in v1, v2 and v3.
		// super.onLoadResource runs first and receives v1 to v3.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;
		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onLoadResource", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")));
		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		// The report gets v0, v2 and v3, which are sdkName, view and url; this is not passed.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3,
				0,
				2,
				3,
				4,
				5,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
						"onResourceLoaded",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"),
						"V")));
		// Clean up:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));
		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(4, rewriter.getInstructions(), null, null);
		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebView;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Ljava/lang/String;", null, "url"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onLoadResource", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}
	
	/**
	 * Uses the same register layout and order as buildLoadResource: super first with v1 to v3,
	 * then the static report with sdkName, view and url.
	 */
	public static org.jf.dexlib2.iface.Method buildPageFinished(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onPageFinished", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")));
		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3,
				0,
				2,
				3,
				4,
				5,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onWebViewPageFinished",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"),
						"V")));

		// Clean up:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(4,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebView;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Ljava/lang/String;", null, "url"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onPageFinished", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Frame of 5 registers: v0 local, then this, view, url and favicon in v1 to v4.
	 * super.onPageStarted receives all four.
	 */
	public static org.jf.dexlib2.iface.Method buildPageStarted(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 4, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onPageStarted", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;","Landroid/graphics/Bitmap;"), "V")));

		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		// The report takes only (sdkName, view, url) from v0, v2 and v3; favicon in v4 is not
		// passed.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3,
				0,
				2,
				3,
				4,
				5,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onWebViewPageStarted",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"),
						"V")));

		// Clean up:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(5,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebView;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Ljava/lang/String;", null, "url"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/graphics/Bitmap;", null, "favicon"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onPageStarted", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Frame of 6 registers: v0 local, then this, view, errorCode, description and failingUrl in v1
	 * to v5. errorCode is a single-word int, so each argument takes exactly one register, and
	 * super receives v1 to v5.
	 */
	public static org.jf.dexlib2.iface.Method buildReceivedError(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName){
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 5, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onReceivedError", Arrays.asList("Landroid/webkit/WebView;", "I", "Ljava/lang/String;", "Ljava/lang/String;"), "V")));

		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		// Five registers, v0, v2, v3, v4 and v5: sdkName followed by every argument except this.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 5,
				0,
				2,
				3,
				4,
				5,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onWebViewReceivedError",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "I", "Ljava/lang/String;", "Ljava/lang/String;"),
						"V")));

		// Clean up:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(6,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebView;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("I", null, "errorCode"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Ljava/lang/String;", null, "description"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Ljava/lang/String;", null, "failingUrl"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onReceivedError", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds the instrumented method:
	 * public boolean shouldOverrideUrlLoading(WebView view, String url)
	 */
	public static org.jf.dexlib2.iface.Method buildShouldOverrideUrlLoading(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName){
		// Frame of 4 registers: v0 local, this in v1, view in v2 and url in v3; the super call
		// passes v1 to v3.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "shouldOverrideUrlLoading", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), "Z")));

		// store result in v1
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT, (byte) 1));

		// Invoke DTS call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		// Registers v0, v2, v3 and v1 supply (sdkName, view, url, super result). v1 held this,
		// which is no longer needed after the super call, so the boolean result reuses it. If
		// super returns true, v1 holds 1, the report sees true and the method returns true, since
		// the report's void call cannot change v1.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 4,
				0,
				2,
				3,
				1,
				4,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onShouldOverrideUrlLoading",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;", "Z"),
						"V")));

		// return v1
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN, (byte) 1));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(4,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebView;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Ljava/lang/String;", null, "url"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"shouldOverrideUrlLoading", // methodName
				params, // methodParameters
				"Z", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds the instrumented method:
	 * public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest)
	 */
	public static org.jf.dexlib2.iface.Method buildShouldInterceptRequest(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName){
		// Frame of 5 registers with three incoming words, so v0 and v1 are locals and this, view
		// and request sit in v2, v3 and v4. The super call passes those three.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, (byte) 3, (byte) 2, (byte) 3, (byte) 4, (byte) 4, (byte) 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "shouldInterceptRequest", Arrays.asList("Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;"), "Landroid/webkit/WebResourceResponse;")));

		// Store the result in v1
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_OBJECT, (byte) 1));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));
		// The static method takes the super response as its last argument and returns a response.
		// That returned response becomes the method's result in place of the super result.
		org.jf.dexlib2.immutable.reference.ImmutableMethodReference methodImpl = new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(
				"Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onWebViewResponseWithHeaders",
				Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;", "Landroid/webkit/WebResourceResponse;"),
				"Landroid/webkit/WebResourceResponse;");
		// Registers v0, v3, v4 and v1: sdkName, view, request, and the response from super.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, (byte) 4, (byte) 0, (byte) 3, (byte) 4, (byte)1, (byte)4, methodImpl));

		// Move result to v1
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_OBJECT, (byte) 1));

		// return v1
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, (byte) 1));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation((byte) 5,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebView;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/webkit/WebResourceRequest;", null, "webResourceRequest"));

		org.jf.dexlib2.immutable.ImmutableMethod weavedMethod = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"shouldInterceptRequest", // methodName
				params, // methodParameters
				"Landroid/webkit/WebResourceResponse;", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds a method that calls its hooked method and returns the result
	 * @param targetClass   the class the new method will be added to
	 * @param hookedMethod  method to clone and add in the target class
	 */
	public static org.jf.dexlib2.iface.Method buildDelegateMethod(org.jf.dexlib2.iface.ClassDef targetClass, belnodor.R.MethodWriter hookedMethod) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		// Frame of 2 registers: v0 receives the result and v1 is this. invoke-direct is chosen for
		// a private callee and invoke-virtual otherwise, because Dalvik calls private instance
		// methods directly.
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(
				org.jf.dexlib2.AccessFlags.PRIVATE.isSet(hookedMethod.access) ? org.jf.dexlib2.Opcode.INVOKE_DIRECT : org.jf.dexlib2.Opcode.INVOKE_VIRTUAL,
				1, 1, 2, 3, 4, 5, // Invoke on "this", no params
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getType(), hookedMethod.callMethod, null, DescriptorUtils.javaTypeToDescriptor(hookedMethod.returnType))));

		//Store result in v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_OBJECT, (byte) 0));

		//Return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, (byte) 0));

		// move-result-object and return-object carry a reference, so hookedMethod.returnType must
		// be an object or array type for this body to verify.
		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation = new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2, rewriter.getInstructions(), null, null);

		// Declared under hookedMethod.methodName. It forwards to hookedMethod.callMethod on the same class, with no
		// arguments.
		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), hookedMethod.methodName,
				null,
				DescriptorUtils.javaTypeToDescriptor(hookedMethod.returnType),
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(),
				null, null, methodImplementation);
	}

	/**
	 * Build onCompletion method instrumentation
	 */
	public static org.jf.dexlib2.iface.Method buildOnCompletion(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {

		// Frame of 3 registers: v0 local, this in v1, mediaPlayer in v2. super.onCompletion runs
		// first with v1 and v2.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 2, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onCompletion", Arrays.asList("Landroid/media/MediaPlayer;"), "V")));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));

		// After the super call v1 no longer needs this, so it takes the constant "media-player".
		// The report then gets v0, v2 and v1: sdkName, the player as an Object, and that label.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 1, new org.jf.dexlib2.immutable.reference.ImmutableStringReference("media-player")));

		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3, 0, 2, 1, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onVideoCompleted",
				Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
				"V")));

		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		// Three registers: this in v1 and the player in v2, the ones the calls above pass.
		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(3,
									rewriter.getInstructions(),
									null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/media/MediaPlayer;", null, "mediaPlayer"));

		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onCompletion", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}

	/**
	 * Build onClick method instrumentation
	 */
	public static org.jf.dexlib2.iface.Method buildOnClick(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName){

		// Uses the same 3-register frame as buildOnCompletion. super.onClick gets this and the
		// view, then the report gets sdkName in v0 and the clicked view in v2, not this.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 2, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onClick", Arrays.asList("Landroid/view/View;"), "V")));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));

		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 2, 0, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onViewClicked",
				Arrays.asList("Ljava/lang/String;", "Landroid/view/View;"),
				"V")));

		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(org.jf.dexlib2.Opcode.RETURN_VOID));

		// Three registers: this in v1 and the view in v2, the ones the calls above pass.
		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(3,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/view/View;", null, "view"));

		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onClick", // methodName
				params, // methodParameters
				"V", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}


	/**
	 * Build onTouch method instrumentation
	 */
	public static org.jf.dexlib2.iface.Method buildOnTouch(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {
		// Frame of 4 registers: v0 local, this in v1, view in v2, motionEvent in v3. The super
		// call passes v1 to v3.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onTouch", Arrays.asList("Landroid/view/View;", "Landroid/view/MotionEvent;"), "Z")));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(org.jf.dexlib2.Opcode.CONST_STRING, (byte) 0, new org.jf.dexlib2.immutable.reference.ImmutableStringReference(sdkName)));

		// The super call's boolean is never moved out, so it is dropped. The value returned is the
		// one onViewTouched gives for (sdkName, view, motionEvent) taken from v0, v2 and v3.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3, 0, 2, 3, 4, 5, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onViewTouched",
				Arrays.asList("Ljava/lang/String;","Landroid/view/View;", "Landroid/view/MotionEvent;"),
				"Z")));

		// store result in v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT, (byte) 0));

		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN, (byte) 0));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(4,
									rewriter.getInstructions(),
									null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/view/View;", null, "view"));
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/view/MotionEvent;", null, "motionEvent"));

		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onTouch", // methodName
				params, // methodParameters
				"Z", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}

	/**
	 * Build onInterceptTouchEvent method instrumentation
	 */
	public static org.jf.dexlib2.iface.Method buildOnInterceptTouchEvent(org.jf.dexlib2.iface.ClassDef targetClass, String sdkName) {
		// Frame of 3 registers: v0 for sdkName, this in v1, motionEvent in v2. The report runs
		// before super.onInterceptTouchEvent, and the super result is what gets returned.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;

		// Save parameters:
		rewriter.storeString(sdkName, 0);
		rewriter.storeParameters(1);

		// Invoke DTS call: passes v0..v2, which are sdkName, this as the View and the event.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_STATIC, 3, 0, 1, 2, 3, 4,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
						"viewOnTouch",
						Arrays.asList("Ljava/lang/String;", "Landroid/view/View;", "Landroid/view/MotionEvent;"),
						"V")));

		// Invoke original Super method:
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_SUPER, 2, 1, 2, 3, (short) 0, (short) 0, new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(targetClass.getSuperclass(), "onInterceptTouchEvent", Arrays.asList("Landroid/view/MotionEvent;"), "Z")));

		// store result in v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT, (byte) 0));

		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN, (byte) 0));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(3,
									rewriter.getInstructions(),
									null, null);

		List params = new ArrayList<>();
		params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter("Landroid/view/MotionEvent;", null, "motionEvent"));

		org.jf.dexlib2.immutable.ImmutableMethod javaMethodDefinition = new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"onInterceptTouchEvent", // methodName
				params, // methodParameters
				"Z", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return javaMethodDefinition;
	}
	
	/**
	 * Builds a getter returning the ad unit id read from the ad view's MaxAdViewImpl field.
	 */
	public static org.jf.dexlib2.iface.Method buildAdUnitIdGetter(org.jf.dexlib2.iface.ClassDef targetClass) {
		
		// Frame of 2 registers: v0 local and this in v1. The body reads the field into v0, calls
		// getAdUnitId on it and returns the String.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;
		
		String adFormatClass = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";

		org.jf.dexlib2.iface.Field adFormatField = null;
		// Takes the first instance field whose declared type is exactly adFormatClass; a field of
		// a subclass or superclass type does not match. Finding one logs a warning.
		for (org.jf.dexlib2.iface.Field field : targetClass.getInstanceFields()) {
			if (field.getType().equals(adFormatClass)) {
				adFormatField = field;
				AppWrapperRunner.getLogger().warn("You are using an outdated version of AppLovin SDK. Ad Review may not function properly.");
				break;
			}
		}

		// The exception is only passed to logException, never thrown.
		if (adFormatField == null) {
			AppWrapperRunner.logException(new Exception("Could not find mandatory field of type com.applovin.impl.mediation.ads.MaxAdViewImpl in class com.applovin.mediation.ads.MaxAdView"));
			// Without the field there is nothing to read: the caller adds no getter.
			return null;
		} 

		// v0 <- field
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction22c(org.jf.dexlib2.Opcode.IGET_OBJECT, (byte)0, (byte)1, new org.jf.dexlib2.immutable.reference.ImmutableFieldReference(targetClass.getType(), adFormatField.getName(), adFormatClass)));

		//invoke the getAdUnitId method of the v0 object, saving the result to v0.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_VIRTUAL,
				1,
				0,
				0,
				0,
				0,
				0,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(adFormatClass,
						"getAdUnitId",
						null,
						"Ljava/lang/String;")));

		// The invoke above passes v0 as its receiver, and its String result then overwrites v0.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_OBJECT, (byte) 0));

		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, (byte) 0));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2, rewriter.getInstructions(), null, null);

		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"getAdUnitId", // methodName
				null, // methodParameters
				"Ljava/lang/String;", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}

	/**
	 * Builds a getAdFormat method returning the ad format obtained from the ad view's MaxAdViewImpl field.
	 */
	public static org.jf.dexlib2.iface.Method buildAdFormatGetter(org.jf.dexlib2.iface.ClassDef targetClass) {
		
		// Same shape as buildAdUnitIdGetter: read the field into v0 from this in v1, call
		// getAdFormat on it and return the result.
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;
		
		String adFormatClass = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";

		org.jf.dexlib2.iface.Field adFormatField = null;
		// Uses the same exact-type search as the unit id getter, including the warning on a match.
		for (org.jf.dexlib2.iface.Field field : targetClass.getInstanceFields()) {
			if (field.getType().equals(adFormatClass)) {
				adFormatField = field;
				AppWrapperRunner.getLogger().warn("You are using an outdated version of AppLovin SDK. Ad Review may not function properly.");
				break;
			}
		}

		if (adFormatField == null) {
			AppWrapperRunner.logException(new Exception("Could not find mandatory field of type com.applovin.impl.mediation.ads.MaxAdViewImpl in class com.applovin.mediation.ads.MaxAdView"));
			// Without the field there is nothing to read: the caller adds no getter.
			return null;
		} 

		// v0 <- field
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction22c(org.jf.dexlib2.Opcode.IGET_OBJECT, (byte)0, (byte)1, new org.jf.dexlib2.immutable.reference.ImmutableFieldReference(targetClass.getType(), adFormatField.getName(), adFormatClass)));

		//invoke the getAdFormat method of the v0 object, saving the result to v0.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(org.jf.dexlib2.Opcode.INVOKE_VIRTUAL,
				1,
				0,
				0,
				0,
				0,
				0,
				new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(adFormatClass,
						"getAdFormat",
						null,
						"Lcom/applovin/mediation/MaxAdFormat;")));

		// The result of getAdFormat replaces the receiver in v0.
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.MOVE_RESULT_OBJECT, (byte) 0));

		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, (byte) 0));

		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2, rewriter.getInstructions(), null, null);

		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"getAdFormat", // methodName
				null, // methodParameters
				"Lcom/applovin/mediation/MaxAdFormat;", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}
	
	
	/**
	 * Example: 	public MaxAdFormat getAdFormat() {
	 * 					return adFormat;
	 * 				}
	 */
	public static org.jf.dexlib2.iface.Method buildAdFormatFieldGetter(org.jf.dexlib2.iface.ClassDef targetClass) {
		
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		ImmutableInstructionFactory factory = ImmutableInstructionFactory.INSTANCE;
		
		String adFormatClass = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";
		// No field search happens here. The field reference's owner is adFormatClass, not
		// targetClass, so the receiver this in v1 must be an instance of adFormatClass for the
		// read of adFormat to verify.
		String adFormatObjDesc = "Lcom/applovin/mediation/MaxAdFormat;";

		// v0 <- field
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction22c(org.jf.dexlib2.Opcode.IGET_OBJECT, (byte)0, (byte)1, new org.jf.dexlib2.immutable.reference.ImmutableFieldReference(adFormatClass, "adFormat", adFormatObjDesc)));

		//return v0
		rewriter.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(org.jf.dexlib2.Opcode.RETURN_OBJECT, (byte) 0));

		// Frame of 2 registers: v0 receives the field value and this is in v1.
		org.jf.dexlib2.immutable.ImmutableMethodImplementation methodImplementation =
				new org.jf.dexlib2.immutable.ImmutableMethodImplementation(2, rewriter.getInstructions(), null, null);

		return new org.jf.dexlib2.immutable.ImmutableMethod(targetClass.getType(), // classType
				"getAdFormat", // methodName
				null, // methodParameters
				"Lcom/applovin/mediation/MaxAdFormat;", // returnType
				org.jf.dexlib2.AccessFlags.PUBLIC.getValue(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}
}
