package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.safedk.appwrapper.AppWrapperRunner;
import belnodor.w.L;

/**
 * Weave an application class
 */

public class AppClassWeaver extends DexWrapperUtils {

	/**
	 * The class being woven. Every method built here is added to it, and every super call in this
	 * file is addressed to its b().
	 */
	private belnodor.o.c targetClass;

	/**
	 * Shared between instrument() and its helpers. buildProxyMethod() and weaveAttachBaseContext()
	 * read it instead of taking a parameter, so it must be set before they run, and calls to
	 * instrument() on one instance must not overlap.
	 */
	private belnodor.o.g currentMethod;
	/**
	 * Set before buildProxyMethod() runs. The proxy's declaration and the invoke that calls it
	 * both use it, so the two names always match.
	 */
	private String newMethodName;

	/**
	 * Recomputed on every instrument() call. When true, no multidex install is added, either to an
	 * existing attachBaseContext or as a new one.
	 */
	private boolean isMultiDexApplication;
	private boolean multiDexEnabled;

	public AppClassWeaver(belnodor.o.c targetClass, boolean multiDexEnabled) {
		this.targetClass = targetClass;
		this.multiDexEnabled = multiDexEnabled;
	}

	/**
	 * Perform the instrumentation
	 * @param methodsSignatures of the target class methods
	 * @return the new class
	 */
	public belnodor.o.c instrument(Set methodsSignatures) {

		// Despite the name, this acts as a request. When it is set and no class method matches in
		// the loop below, a new onCreate is generated.
		boolean onCreatePresent = methodsSignatures.contains("onCreate");
		boolean attachBaseContextPresent = methodsSignatures.contains("attachBaseContext");

		PackageRegistry packageRegistry = PackageRegistry.getInstance();

		// The super calls below are addressed to targetClass.b(). That same value decides whether
		// the class is treated as a MultiDexApplication.
		isMultiDexApplication = targetClass.b().equals("Landroidx/multidex/MultiDexApplication;") || targetClass.b().equals("Landroidx/multidex/MultiDexApplication;");

		List methods = new ArrayList<>();

		boolean newOnCreateProvided = false;
		boolean newAttachBaseContextProvided = false;

		for (belnodor.o.g method : targetClass.l()) {
			// Must be assigned before any helper that reads currentMethod is called for this
			// method.
			currentMethod = method;

			if (onCreatePresent && belnodor.R.c.a().a(method)) {
				String methodSignature = belnodor.N.e.c(method);
				// The generated name is derived from the owner, "onCreate" and the full signature,
				// so the proxy cannot clash with the method it replaces.
				newMethodName = buildSafedkName(null, method.a(), "onCreate", methodSignature);

				// The proxy keeps the original onCreate body. The method emitted below only calls
				// the hook and then the proxy.
				methods.add(buildProxyMethod());

				// Replace the original onCreate body with a call to the proxy holding the original code
				L instructionFactory = L.a;
				// Each woven or generated method gets its own CodeRewriter, so instructions never
				// leak between methods.
				CodeRewriter codeRewriter = new CodeRewriter(targetClass);

				codeRewriter.addLog("SafeDK", "App> " + belnodor.N.e.c(currentMethod));

				// Invoke appClassOnCreateBefore
				codeRewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 1, 1, 0, 0, 0, 0, new belnodor.x.e("Lcom/safedk/android/internal/DexBridge;", "appClassOnCreateBefore", Collections.singletonList("Landroid/app/Application;"), "V")));

				// Invoke the proxy method:
				codeRewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 1, 1, 0, 1, 2, 3, new belnodor.x.e(currentMethod.a(), newMethodName, Arrays.asList(currentMethod.a()), currentMethod.o_())));

				// Every path of the replacement body ends here. The original body's own returns
				// now live inside the proxy.
				addReturnInstruction(codeRewriter, instructionFactory, "V", 0);

				// Two registers: the receiver sits in v1, the last register, which is what both
				// invokes pass. Try blocks and debug info are null because the original body, with
				// its own, moved to the proxy.
				belnodor.u.n weavedImplementation =
					new belnodor.u.n(2,
							codeRewriter.getInstructions(),
							null, null);

				// Name, parameters, return type, access flags and the attributes from i() and j()
				// are copied unchanged, so callers and overriders still bind to the same method.
				// Only the body differs.
				methods.add(new belnodor.u.l(currentMethod.a(),
						currentMethod.n_(),
						currentMethod.e(),
						currentMethod.o_(),
						currentMethod.b(),
						currentMethod.i(),
						currentMethod.j(),
						weavedImplementation));

				// Only methods actually rewritten are registered here, tagged as an existing
				// method.
				packageRegistry.register(targetClass.a(), method, null, InstrumentationType.APPCLASS, "Weaved existing method");
				newOnCreateProvided = true;
			} else if (attachBaseContextPresent && belnodor.R.c.a().b(method)) {
				if (multiDexEnabled) {
					if (!isMultiDexApplication) {
						belnodor.o.g newMethod = weaveAttachBaseContext();
						methods.add(newMethod);

						// weaveAttachBaseContext() hands back currentMethod itself when it changes
						// nothing. The identity check keeps untouched methods out of the registry.
						if (newMethod != method) {
							packageRegistry.register(targetClass.a(), method, null, InstrumentationType.APPCLASS, "Weaved existing method");
						}

					} else {
						// A MultiDexApplication subclass keeps its attachBaseContext as is; the
						// multidex initialization is assumed to happen elsewhere.
						methods.add(method);
					}
				}
				// Set even when the method was left unchanged, so the generation block below never
				// adds a second attachBaseContext.
				newAttachBaseContextProvided = true;
			} else {
				// add the unchanged method:
				methods.add(method);
			}

		}

		// If there is no onCreate method, create it
		if (onCreatePresent && !newOnCreateProvided) {

			// This path runs only when the class itself declares no matching onCreate. The
			// generated body calls the hook and then the superclass onCreate.
			CodeRewriter codeRewriter = new CodeRewriter(targetClass);
			L instructionFactory = L.a;

			codeRewriter.addLog("SafeDK", "App> " + belnodor.N.e.a(targetClass.a(),"onCreate", new String[0], "V"));

			// Invoke appClassOnCreateBefore
			codeRewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 1, 1, 0, 0, 0, 0, new belnodor.x.e("Lcom/safedk/android/internal/DexBridge;", "appClassOnCreateBefore", Collections.singletonList("Landroid/app/Application;"), "V")));

			// Invoke original Super method:
			codeRewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 1, 1, 0, 0, 0, 0, new belnodor.x.e(targetClass.b(), "onCreate", null, "V")));

			// Clean up:
			codeRewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

			// Two registers with no parameters: the receiver is in v1, and both invokes pass v1.
			belnodor.u.n methodImplementation =
				new belnodor.u.n(2,
						codeRewriter.getInstructions(),
						null, null);

			// It has no parameters and returns void, so it overrides the inherited onCreate().
			belnodor.u.l newMethod = new belnodor.u.l(targetClass.a(),
					"onCreate",
					null,
					"V",
					belnodor.a.a_2.PROTECTED.a(),
					null,
					null,
					methodImplementation);

			methods.add(newMethod);
			// Tagged "Added method" so the registry can tell generated methods from woven ones.
			packageRegistry.register(targetClass.a(), newMethod,null, InstrumentationType.APPCLASS, "Added method");
		}

		// If there is no attachBaseContext method, create one with the multidex initialization
		if (attachBaseContextPresent && multiDexEnabled && !isMultiDexApplication && !newAttachBaseContextProvided) {
			belnodor.R.q multidexPackage = (belnodor.R.q) belnodor.R.f.a().a("androidx/multidex/MultiDex");

			belnodor.u.l newMethod = null;

			// A missing library or a null j() is only logged. newMethod stays null and the class
			// gets no attachBaseContext from this pass.
			if (multidexPackage == null) {
				AppWrapperRunner.getLogger().debug("Multidex support library not found in input path: aborting attachBaseContext generation.");
			 } else if (multidexPackage.j() == null) {
				AppWrapperRunner.getLogger().warn("The method install is not found in the multidex support library : aborting attachBaseContext generation.");
			} else {
				// The superclass attachBaseContext runs first, so the base context is attached
				// before the multidex call.
				CodeRewriter codeRewriter = new CodeRewriter(targetClass);
				L instructionFactory = L.a;

				// Invoke original Super method:
				codeRewriter.addInstruction(instructionFactory.a(belnodor.a.k.INVOKE_SUPER, 2, 0, 1, 0, 0, 0, new belnodor.x.e(targetClass.b(), "attachBaseContext", Collections.singletonList("Landroid/content/Context;"), "V")));

				// add the multidex initialization
				codeRewriter.addInstruction(instructionFactory.a(belnodor.a.k.INVOKE_STATIC, 1, 0, 0 , 0 , 0, 0, new belnodor.x.e("Landroidx/multidex/MultiDex;", multidexPackage.j().n_(), Collections.singletonList("Landroid/content/Context;"), "V")));

				// Clean up:
				codeRewriter.addInstruction(instructionFactory.a(belnodor.a.k.RETURN_VOID));

				List params = new ArrayList<>();
				params.add(new belnodor.u.o("Landroid/content/Context;", null, "base"));

				// Two registers for one instance method with one Context parameter: the receiver
				// is in v0 and base in v1.
				belnodor.u.n methodImplementation =
						new belnodor.u.n(2,
								codeRewriter.getInstructions(),
								null,
								null);

				newMethod = new belnodor.u.l(targetClass.a(),
						"attachBaseContext",
						params,
						"V",
						belnodor.a.a_2.PROTECTED.a(),
						null,
						null,
						methodImplementation);
			}

			// Adds and registers the method only when both library checks passed.
			if (newMethod != null){
				methods.add(newMethod);
				packageRegistry.register(targetClass.a(), newMethod,null, InstrumentationType.APPCLASS, "Added method");
			}
		}

		// The result takes every class attribute from targetClass. Only the method list comes from
		// this pass.
		return new belnodor.u.e(targetClass.a(),
				targetClass.c(),
				targetClass.b(),
				targetClass.e(),
				targetClass.d(),
				targetClass.f(),
				targetClass.i(),
				methods);

	}

	/**
	 * Builds the static proxy that carries the original onCreate body. The receiver becomes an
	 * explicit first parameter p0, typed as the owner, so it occupies the same input register the
	 * receiver had. The moved body therefore runs without renumbering. Example: onCreate() gives a
	 * proxy with the single parameter p0.
	 */
	private belnodor.o.g buildProxyMethod() {
		List params = new ArrayList<>();
		String typeSig = currentMethod.a();
		params.add(new belnodor.u.o(typeSig, null, "p"+0));
		// Declared parameters follow as p1, p2, and so on, in their original order.
		int i = 1;
		for (CharSequence param : currentMethod.h()) {
			typeSig = param.toString();
			params.add(new belnodor.u.o(typeSig, null, "p"+i++));
		}

		// Reuses currentMethod.k() as its body, with its register count, try blocks and debug
		// info. This only works because the parameter layout built above matches the original
		// frame.
		return new belnodor.u.l(currentMethod.a(), 
									newMethodName,
									params, 
									currentMethod.o_(), 
									belnodor.a.a_2.PUBLIC.a() | belnodor.a.a_2.STATIC.a(), 
									currentMethod.i(), 
									currentMethod.j(), 
									currentMethod.k());
    }

	/**
	 * Weave the attachBaseContext method and add the multidex initialization
	 * If the targetClass is a androidx multidex class (e.g. MultiDexApplication), we assume the initialization is done elsewhere.
	 */
	private belnodor.o.g weaveAttachBaseContext() {
		// This lookup is repeated on every call. If the library or j() is missing, currentMethod
		// is returned, which tells the caller nothing changed.
		belnodor.R.q multidexPackage = (belnodor.R.q) belnodor.R.f.a().a("androidx/multidex/MultiDex");
		if (multidexPackage == null) {
			AppWrapperRunner.getLogger().warn("Multidex support library not found in input path: aborting attachBaseContext instrumentation.");
			return currentMethod;
		}
		if (multidexPackage.j() == null) {
			AppWrapperRunner.getLogger().warn("The method install is not found in the multidex support library: aborting attachBaseContext instrumentation.");
			return currentMethod;
		}
		L instructionFactory = L.a;

		belnodor.o.h originalMethodCode = currentMethod.k();

		//creating a new code, to iterate over the method instruction
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		// Becomes true when any static invoke in the body already targets the same method as j().
		// In that case the body is left alone, so the call is never made twice.
		boolean instrumentationDone = false;

		// Every instruction is copied into the rewriter before the check. If the install call is
		// found, that copy is simply discarded.
		for (belnodor.q.f currentInstruction : originalMethodCode.e()) {

			rewriter.addInstruction(currentInstruction);

			//only look for static invocations
			switch(currentInstruction.l_()) {
				// Both the plain and the range form of a static invoke are checked, so a call in
				// either encoding is detected.
				case INVOKE_STATIC:
				case INVOKE_STATIC_RANGE: {
					belnodor.q.m directBranchInstruction = (belnodor.q.m) currentInstruction;
					belnodor.s.e methodData = (belnodor.s.e) directBranchInstruction.e();
					if (belnodor.N.e.a(multidexPackage.j(), methodData)) {
						instrumentationDone = true;
					}
				}
				default:break;
			}
		}
		// Returns the original object itself, not a copy. The caller's identity check depends on
		// that.
		if (instrumentationDone) {
			//the MultiDex.install is already called in the method, there is nothing to instrument.
			return currentMethod;
		}

		// In case the method ends with a return opcode, we remove it, since our instrumentation will be added before.
		if (rewriter.getLastInstruction().l_() == belnodor.a.k.RETURN_VOID){
			// Only the last instruction is examined. A RETURN_VOID at the very end is dropped so
			// the appended call is reached; returns anywhere else in the body are kept as they
			// are.
			rewriter.removeLastInstruction();
		}

		//Adding the multidex instrumentation
		rewriter.addInstruction(instructionFactory.a(belnodor.a.k.INVOKE_STATIC, 1, countLocalRegisters(currentMethod), 0, 0, 0, 0, new belnodor.x.e("Landroidx/multidex/MultiDex;", multidexPackage.j().n_(), Collections.singletonList("Landroid/content/Context;"), "V")));

		// Restores the return that was removed above.
		rewriter.addInstruction(instructionFactory.a(belnodor.a.k.RETURN_VOID));

		// The register count, try blocks and debug info of the original body are carried over
		// unchanged. The appended invoke must therefore fit inside the existing frame.
		belnodor.u.n newMethodImplementation =
				new belnodor.u.n(originalMethodCode.a(),
						rewriter.getInstructions(),
						originalMethodCode.c(),
						originalMethodCode.d());
		
		// Every attribute except the body is copied, so the method still overrides the one in the
		// superclass.
		belnodor.u.l newMethod = new belnodor.u.l(currentMethod.a(),
				  										currentMethod.n_(),
				  										currentMethod.e(),
				  										currentMethod.o_(),
				  										currentMethod.b(),
				  										currentMethod.i(),
				  										currentMethod.j(),
				  										newMethodImplementation);

		return newMethod;
	}

	/**
	 * Builds an onMeasure method to call the provided SDK
	 *
	 * @param targetClass   the class the new method will be added to
	 * @param sdkName 		the name of the SDK
	 */
	public static belnodor.u.l buildOnMeasure(belnodor.o.c targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Save parameters:
		rewriter.storeString(sdkName, 0);
		// The superclass onMeasure must run before the hook, so measurement is done by the time
		// the hook sees the view.
		rewriter.storeParameters(1);

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 3, 1, 2, 3, (short) 0, (short) 0, new belnodor.x.e(targetClass.b(), "onMeasure", Arrays.asList("I", "I"), "V")));

		// A null-safe comparison. For any other SDK name, including null, the method only
		// delegates to super.
		boolean isDTSSDK = (sdkName != null && sdkName.equals("com.bytedance.sdk"));
		// Invoke DTS call:
		if (isDTSSDK) {
			rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));

			// Passes v0..v3, which are sdkName, the view and both measure specs, matching (String,
			// View, int, int).
			rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 4,
					0,
					1,
					2,
					3,
					5,
					new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
							"viewOnMeasure",
							Arrays.asList("Ljava/lang/String;","Landroid/view/View;", "I","I"),
							"V")));
		}
		// Clean up:
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

		// Four registers for this plus two ints: the inputs sit in v1..v3, which leaves v0 free
		// for the SDK name.
		belnodor.u.n methodImplementation = new belnodor.u.n(4, rewriter.getInstructions(), null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("I", null, "widthMeasureSpec"));
		params.add(new belnodor.u.o("I", null, "heightMeasureSpec"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"onMeasure", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PROTECTED.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds a touch hook method to hook on to the dispatch method
	 */
	public static belnodor.o.g buildTouchHook(belnodor.o.c targetClass, String sdkName, String touchUtilsMethodName) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// The hook runs before the superclass dispatch, so it sees every event even when super
		// consumes it. It passes v0 (sdkName) and v2 (the event).
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 2,
				0,
				2,
				3,
				4,
				5,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
						touchUtilsMethodName,
						Arrays.asList("Ljava/lang/String;","Landroid/view/MotionEvent;"),
						"V")));

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 2, 1, 2, (byte) 2, 3, 4, new belnodor.x.e(targetClass.b(), "dispatchTouchEvent", Arrays.asList("Landroid/view/MotionEvent;"), "Z")));

		//store result in v0
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT, (byte) 0));

		//return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN, (byte) 0));

		// Three registers: this in v1 and the event in v2. After the hook, v0 is reused for the
		// boolean result.
		belnodor.u.n methodImplementation = new belnodor.u.n(3, rewriter.getInstructions(), null, null);
		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/view/MotionEvent;", null, "me"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"dispatchTouchEvent", // methodName
				params, // methodParameters
				"Z", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;

	}

	public static belnodor.o.g buildViewTouchHook(belnodor.o.c targetClass, String sdkName) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// Passes v0..v2, which are sdkName, this as the View and the event.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 3,
				0,
				1,
				2,
				3,
				4,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;",
						"viewOnTouch",
						Arrays.asList("Ljava/lang/String;","Landroid/view/View;", "Landroid/view/MotionEvent;"),
						"V")));

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 2, 1, 2, (byte) 2, 3, 4, new belnodor.x.e(targetClass.b(), "dispatchTouchEvent", Arrays.asList("Landroid/view/MotionEvent;"), "Z")));

		//store result in v0
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT, (byte) 0));
		//return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN, (byte) 0));

		belnodor.u.n methodImplementation = new belnodor.u.n(3, rewriter.getInstructions(), null, null);
		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/view/MotionEvent;", null, "me"));
		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"dispatchTouchEvent", // methodName
				params, // methodParameters
				"Z", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;

	}

	/**
	 * Dynamically build an onLoadResource method
	 */
	public static belnodor.o.g buildLoadResource(belnodor.o.c targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;
		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onLoadResource", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")));
		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// The hook runs after super and receives v0 (sdkName), v2 (view) and v3 (url). The
		// receiver in v1 is skipped.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 3,
				0,
				2,
				3,
				4,
				5,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
						"onResourceLoaded",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"),
						"V")));
		// Clean up:
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));
		// Four registers for this, view and url: the inputs sit in v1..v3, and v0 holds the SDK
		// name.
		belnodor.u.n methodImplementation = new belnodor.u.n(4, rewriter.getInstructions(), null, null);
		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/webkit/WebView;", null, "view"));
		params.add(new belnodor.u.o("Ljava/lang/String;", null, "url"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"onLoadResource", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}
	
	public static belnodor.o.g buildPageFinished(belnodor.o.c targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onPageFinished", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")));
		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 3,
				0,
				2,
				3,
				4,
				5,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onWebViewPageFinished",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"),
						"V")));

		// Clean up:
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(4,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/webkit/WebView;", null, "view"));
		params.add(new belnodor.u.o("Ljava/lang/String;", null, "url"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"onPageFinished", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	public static belnodor.o.g buildPageStarted(belnodor.o.c targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 4, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onPageStarted", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;","Landroid/graphics/Bitmap;"), "V")));

		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// Only view (v2) and url (v3) are forwarded with the SDK name. The favicon in v4 is not
		// passed to the hook.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 3,
				0,
				2,
				3,
				4,
				5,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onWebViewPageStarted",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"),
						"V")));

		// Clean up:
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

		// Five registers for this, view, url and favicon: the inputs sit in v1..v4.
		belnodor.u.n methodImplementation =
				new belnodor.u.n(5,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/webkit/WebView;", null, "view"));
		params.add(new belnodor.u.o("Ljava/lang/String;", null, "url"));
		params.add(new belnodor.u.o("Landroid/graphics/Bitmap;", null, "favicon"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"onPageStarted", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	public static belnodor.o.g buildReceivedError(belnodor.o.c targetClass, String sdkName){
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 5, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onReceivedError", Arrays.asList("Landroid/webkit/WebView;", "I", "Ljava/lang/String;", "Ljava/lang/String;"), "V")));

		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// Forwards every WebView argument, v2..v5, after the SDK name in v0.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 5,
				0,
				2,
				3,
				4,
				5,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onWebViewReceivedError",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "I", "Ljava/lang/String;", "Ljava/lang/String;"),
						"V")));

		// Clean up:
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

		// Six registers: the inputs this, view, errorCode, description and failingUrl sit in
		// v1..v5.
		belnodor.u.n methodImplementation =
				new belnodor.u.n(6,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/webkit/WebView;", null, "view"));
		params.add(new belnodor.u.o("I", null, "errorCode"));
		params.add(new belnodor.u.o("Ljava/lang/String;", null, "description"));
		params.add(new belnodor.u.o("Ljava/lang/String;", null, "failingUrl"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"onReceivedError", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds the instrumented method:
	 * public boolean shouldOverrideUrlLoading(WebView view, String url)
	 */
	public static belnodor.o.g buildShouldOverrideUrlLoading(belnodor.o.c targetClass, String sdkName){
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 3, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "shouldOverrideUrlLoading", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), "Z")));

		// store result in v1
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT, (byte) 1));

		// Invoke DTS call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// Argument order is v0, v2, v3, v1: the SDK name, view, url and then super's boolean
		// result. The result is stored in v1 only after the receiver is no longer needed.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 4,
				0,
				2,
				3,
				1,
				4,
				new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
						"onShouldOverrideUrlLoading",
						Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;", "Z"),
						"V")));

		// return v1
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN, (byte) 1));

		// Four registers: this, view and url sit in v1..v3. The super result then overwrites v1.
		belnodor.u.n methodImplementation =
				new belnodor.u.n(4,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/webkit/WebView;", null, "view"));
		params.add(new belnodor.u.o("Ljava/lang/String;", null, "url"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"shouldOverrideUrlLoading", // methodName
				params, // methodParameters
				"Z", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return weavedMethod;
	}

	/**
	 * Builds the instrumented method:
	 * public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest)
	 */
	public static belnodor.o.g buildShouldInterceptRequest(belnodor.o.c targetClass, String sdkName){
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, (byte) 3, (byte) 2, (byte) 3, (byte) 4, (byte) 4, (byte) 5, new belnodor.x.e(targetClass.b(), "shouldInterceptRequest", Arrays.asList("Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;"), "Landroid/webkit/WebResourceResponse;")));

		// Store the result in v1
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_OBJECT, (byte) 1));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));
		// The response returned by this hook replaces the one from super, so the hook decides what
		// the WebView receives.
		belnodor.x.e methodImpl = new belnodor.x.e(
				"Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onWebViewResponseWithHeaders",
				Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;", "Landroid/webkit/WebResourceResponse;"),
				"Landroid/webkit/WebResourceResponse;");
		// Passes v0 (sdkName), v3 (view), v4 (request) and v1 (super's response).
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, (byte) 4, (byte) 0, (byte) 3, (byte) 4, (byte)1, (byte)4, methodImpl));

		// Move result to v1
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_OBJECT, (byte) 1));

		// return v1
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, (byte) 1));

		// Five registers for this, view and request: the inputs sit in v2..v4, leaving v0 and v1
		// as scratch.
		belnodor.u.n methodImplementation =
				new belnodor.u.n((byte) 5,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/webkit/WebView;", null, "view"));
		params.add(new belnodor.u.o("Landroid/webkit/WebResourceRequest;", null, "webResourceRequest"));

		belnodor.u.l weavedMethod = new belnodor.u.l(targetClass.a(), // classType
				"shouldInterceptRequest", // methodName
				params, // methodParameters
				"Landroid/webkit/WebResourceResponse;", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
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
	public static belnodor.o.g buildDelegateMethod(belnodor.o.c targetClass, belnodor.R.m hookedMethod) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original method:
		rewriter.addInstruction(L.a(
				hookedMethod.e ? belnodor.a.k.INVOKE_DIRECT : belnodor.a.k.INVOKE_VIRTUAL,
				1, 1, 2, 3, 4, 5, // Invoke on "this", no params
				new belnodor.x.e(targetClass.a(), hookedMethod.c, null, belnodor.N.e.h(hookedMethod.b))));

		//Store result in v0
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_OBJECT, (byte) 0));

		//Return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, (byte) 0));

		// Two registers with no parameters: the receiver is in v1, the register that the invoke
		// passes.
		belnodor.u.n methodImplementation = new belnodor.u.n(2, rewriter.getInstructions(), null, null);

		// Declared under hookedMethod.a. It forwards to hookedMethod.c on the same class, with no
		// arguments.
		return new belnodor.u.l(targetClass.a(), hookedMethod.a,
				null,
				belnodor.N.e.h(hookedMethod.b),
				belnodor.a.a_2.PUBLIC.a(),
				null, null, methodImplementation);
	}

	/**
	 * Build onCompletion method instrumentation
	 */
	public static belnodor.o.g buildOnCompletion(belnodor.o.c targetClass, String sdkName) {

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 2, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onCompletion", Arrays.asList("Landroid/media/MediaPlayer;"), "V")));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));

		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 1, new belnodor.x.f("media-player")));

		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 3, 0, 2, 1, 4, 5, new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onVideoCompleted",
				Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
				"V")));

		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(4,
									rewriter.getInstructions(),
									null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/media/MediaPlayer;", null, "mediaPlayer"));

		return new belnodor.u.l(targetClass.a(), // classType
				"onCompletion", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}

	/**
	 * Build onClick method instrumentation
	 */
	public static belnodor.o.g buildOnClick(belnodor.o.c targetClass, String sdkName){

		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 2, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onClick", Arrays.asList("Landroid/view/View;"), "V")));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));

		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 2, 0, 2, 3, 4, 5, new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onViewClicked",
				Arrays.asList("Landroid/view/View;"),
				"V")));

		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_VOID));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(4,
						rewriter.getInstructions(),
						null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/view/View;", null, "view"));

		return new belnodor.u.l(targetClass.a(), // classType
				"onClick", // methodName
				params, // methodParameters
				"V", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}


	/**
	 * Build onTouch method instrumentation
	 */
	public static belnodor.o.g buildOnTouch(belnodor.o.c targetClass, String sdkName) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 2, 1, 2, 3, 4, 5, new belnodor.x.e(targetClass.b(), "onTouch", Arrays.asList("Landroid/view/View;", "Landroid/view/MotionEvent;"), "Z")));

		// Invoke SafeDK creative service call:
		rewriter.addInstruction(L.a(belnodor.a.k.CONST_STRING, (byte) 0, new belnodor.x.f(sdkName)));

		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_STATIC, 3, 0, 2, 3, 4, 5, new belnodor.x.e("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;",
				"onViewTouched",
				Arrays.asList("Ljava/lang/String;","Landroid/view/View;", "Landroid/view/MotionEvent;"),
				"Z")));

		// store result in v0
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT, (byte) 0));

		//return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN, (byte) 0));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(4,
									rewriter.getInstructions(),
									null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/view/View;", null, "view"));
		params.add(new belnodor.u.o("Landroid/view/MotionEvent;", null, "motionEvent"));

		return new belnodor.u.l(targetClass.a(), // classType
				"onTouch", // methodName
				params, // methodParameters
				"Z", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}

	/**
	 * Build onInterceptTouchEvent method instrumentation
	 */
	public static belnodor.o.g buildOnInterceptTouchEvent(belnodor.o.c targetClass, String sdkName) {
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;

		// Save parameters:
		rewriter.storeString(sdkName, 0);
		rewriter.storeParameters(1);

		// Invoke original Super method:
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_SUPER, 3, 1, 2, 3, (short) 0, (short) 0, new belnodor.x.e(targetClass.b(), "onInterceptTouchEvent", Arrays.asList("Landroid/view/MotionEvent;"), "Z")));

		// store result in v0
		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT, (byte) 0));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(4,
									rewriter.getInstructions(),
									null, null);

		List params = new ArrayList<>();
		params.add(new belnodor.u.o("Landroid/view/MotionEvent;", null, "motionEvent"));

		belnodor.u.l javaMethodDefinition = new belnodor.u.l(targetClass.a(), // classType
				"onInterceptTouchEvent", // methodName
				params, // methodParameters
				"Z", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation

		return javaMethodDefinition;
	}
	
	/**
	 * Builds a getter returning the ad unit id read from the ad view's MaxAdViewImpl field.
	 */
	public static belnodor.o.g buildAdUnitIdGetter(belnodor.o.c targetClass) {
		
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;
		
		String adFormatClass = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";

		belnodor.o.f adFormatField = null;
		// The first field whose type is the impl class is used. Any later fields of that type are
		// ignored.
		for (belnodor.o.f field : targetClass.h()) {
			if (field.b().equals(adFormatClass)) {
				adFormatField = field;
				AppWrapperRunner.getLogger().warn("You are using an outdated version of AppLovin SDK. Ad Review may not function properly.");
				break;
			}
		}

		if (adFormatField == null) {
			AppWrapperRunner.logException(new Exception("Could not find mandatory field of type com.applovin.impl.mediation.ads.MaxAdViewImpl in class com.applovin.mediation.ads.MaxAdView"));
		} 

		// v0 <- field
		rewriter.addInstruction(L.a(belnodor.a.k.IGET_OBJECT, (byte)0, (byte)1, new belnodor.x.b(targetClass.a(), adFormatField.a(), adFormatClass)));

		//invoke the getAdUnitId method of the v0 object, saving the result to v0.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_VIRTUAL,
				1,
				0,
				0,
				0,
				0,
				0,
				new belnodor.x.e(adFormatClass,
						"getAdUnitId",
						null,
						"Ljava/lang/String;")));

		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_OBJECT, (byte) 0));

		//return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, (byte) 0));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(2, rewriter.getInstructions(), null, null);

		// Public and parameterless. The returned value is whatever the impl object's getAdUnitId()
		// gives.
		return new belnodor.u.l(targetClass.a(), // classType
				"getAdFormat", // methodName
				null, // methodParameters
				"Ljava/lang/String;", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}

	/**
	 * Builds a getAdFormat method returning the ad format obtained from the ad view's MaxAdViewImpl field.
	 */
	public static belnodor.o.g buildAdFormatGetter(belnodor.o.c targetClass) {
		
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;
		
		String adFormatClass = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";

		belnodor.o.f adFormatField = null;
		for (belnodor.o.f field : targetClass.h()) {
			// The first field whose type is the impl class is used.
			if (field.b().equals(adFormatClass)) {
				adFormatField = field;
				AppWrapperRunner.getLogger().warn("You are using an outdated version of AppLovin SDK. Ad Review may not function properly.");
				break;
			}
		}

		if (adFormatField == null) {
			AppWrapperRunner.logException(new Exception("Could not find mandatory field of type com.applovin.impl.mediation.ads.MaxAdViewImpl in class com.applovin.mediation.ads.MaxAdView"));
		} 

		// v0 <- field
		rewriter.addInstruction(L.a(belnodor.a.k.IGET_OBJECT, (byte)0, (byte)1, new belnodor.x.b(targetClass.a(), adFormatField.a(), adFormatClass)));

		//invoke the getAdFormat method of the v0 object, saving the result to v0.
		rewriter.addInstruction(L.a(belnodor.a.k.INVOKE_VIRTUAL,
				1,
				0,
				0,
				0,
				0,
				0,
				new belnodor.x.e(adFormatClass,
						"getAdFormat",
						null,
						"Lcom/applovin/mediation/MaxAdFormat;")));

		rewriter.addInstruction(L.a(belnodor.a.k.MOVE_RESULT_OBJECT, (byte) 0));

		//return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, (byte) 0));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(2, rewriter.getInstructions(), null, null);

		// The returned value is whatever the impl object's getAdFormat() gives.
		return new belnodor.u.l(targetClass.a(), // classType
				"getAdFormat", // methodName
				null, // methodParameters
				"Lcom/applovin/mediation/MaxAdFormat;", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}
	
	
	/**
	 * Example: 	public MaxAdFormat getAdFormat() {
	 * 					return adFormat;
	 * 				}
	 */
	public static belnodor.o.g buildAdFormatFieldGetter(belnodor.o.c targetClass) {
		
		CodeRewriter rewriter = new CodeRewriter(targetClass);
		L factory = L.a;
		
		String adFormatClass = "Lcom/applovin/impl/mediation/ads/MaxAdViewImpl;";
		String adFormatObjDesc = "Lcom/applovin/mediation/MaxAdFormat;";

		// v0 <- field
		rewriter.addInstruction(L.a(belnodor.a.k.IGET_OBJECT, (byte)0, (byte)1, new belnodor.x.b(adFormatClass, "adFormat", adFormatObjDesc)));

		//return v0
		rewriter.addInstruction(L.a(belnodor.a.k.RETURN_OBJECT, (byte) 0));

		belnodor.u.n methodImplementation =
				new belnodor.u.n(2, rewriter.getInstructions(), null, null);

		return new belnodor.u.l(targetClass.a(), // classType
				"getAdFormat", // methodName
				null, // methodParameters
				"Lcom/applovin/mediation/MaxAdFormat;", // returnType
				belnodor.a.a_2.PUBLIC.a(), // accessFlags
				null, // annotations
				null, // debugInfo
				methodImplementation); // methodImplementation
	}
}
