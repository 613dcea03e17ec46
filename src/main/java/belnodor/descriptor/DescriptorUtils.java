package belnodor.descriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.safedk.appwrapper.AppWrapperRunner;
import belnodor.debug.Debugger;
import belnodor.R.ClassHierarchy;
import belnodor.R.ClassInfo;
import belnodor.R.ComponentRegistry;
import belnodor.R.PartialRegistry;
import belnodor.R.SdkRegistry;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import belnodor.manifest.ManifestEditor;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction22c;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.TypeReference;

/**
 * Convenience methods used for handling parameter and class descriptors
 */
public final class DescriptorUtils {

    // Dex bytecode library level
    private static int dexLevel = 19;

    /**
     * Set the dex library version for the resolved minimum SDK
     */
    public static void initDexLevel() {
        AppWrapperRunner.getLogger().debug("Min SDK version: " + ManifestEditor.getInstance().getMinSdkVersion());
        // Only raises the level; the default of 19 stays for lower minimum SDKs. The manifest must
        // be read before this runs.
        if (ManifestEditor.getInstance().getMinSdkVersion() >= 24) {
            dexLevel = 24;
        }
        AppWrapperRunner.getLogger().debug("Using DEX lib: " + dexLevel);
    }

    /**
     * Returns 19 until initDexLevel has raised it.
     */
    public static int getDexLevel() {
        return dexLevel;
    }

    /**
     * Remove the descriptor-related text from a type name
     * @param typeName Input type name
     * @return The unqualified type name
     */
    public static String stripDescriptor(String typeName) {
        // Example: "Lcom/a/B;" becomes "com/a/B". Array descriptors such as "[Lcom/a/B;" and
        // primitives like "I" come back unchanged.
        if (typeName.startsWith("L") && typeName.endsWith(";")) {
            return typeName.substring(1, typeName.length() - 1);
        }
        return typeName;
    }

    /**
     * Return dotted class name for the given class
     * @param className Name of the class in descriptor syntax
     * @return Corresponding fully-qualified dotted class name
     */
    public static String toDottedClassName(String className) {
        // Input not in "L...;" form is returned as-is, so a slash-separated name without the
        // wrapper keeps its slashes.
        if (className.startsWith("L") && className.endsWith(";")) {
            String inner = className.substring(1, className.length()-1);
            return inner.replaceAll("/", ".");
        }
        return className;
    }

    /**
     * Get the descriptor-syntax path for the given class name
     * @param className Fully-qualified class name
     * @return Valid descriptor-syntax class path
     */
    public static String toDescriptor(String className) {
        return "L" + className + ";";
    }

    /**
     * Get the dotted name for the given internal class name
     * @param internalName Internal class name (e.g. "this/is/my/class")
     * @return Dotted class name (e.g. "this.is.my.class")
     */
    public static String toDottedDescriptor(String internalName) {
        return toDottedClassName(toDescriptor(internalName));
    }

    /**
     * Convert the given java class name to a fully-qualified internal path name
     * @param param Java class (e.g. "com.this.is.my.class")
     * @return Internal class name (e.g. "com/this/is/my/class")
     */
    public static String toInternalName(String param) {
        // Accepts dotted or slash names: "com.a.B" and "com/a/B" both yield "com/a/B". Primitive
        // keywords map to their letter ("int" gives "I"). Arrays keep their descriptor, so
        // "java.lang.String[]" gives "[Ljava/lang/String;".
        param = javaTypeToDescriptor(param);
        param = param.replace('.', '/');

        if (param.startsWith("L") && param.endsWith(";")) {
            param = param.substring(1, param.length() - 1);
        }
        return param;
    }

    /**
     * Return whether the given class name represents a lambda body
     * @param className Name of the class to test
     * @return true if it is a lambda class
     */
    public static boolean isLambdaName(String className) {
        return className.contains("-$$Lambda$");
    }


    /**
     * Get the host class for a lambda class
     * @param className Name of the the lambda class (e.g. "Lcom/example/-$$Lambda$ExampleActivity$abc;")
     * @return Name of the host class (e.g. "Lcom/example/ExampleActivity;")
     */
    public static String lambdaHostClass(String className) {
        // Returns null for non-lambda names.
        if (!className.contains("-$$Lambda$")) {
            return null;
        }
        String result;
        String prefix = null;
        int lastSlash = className.lastIndexOf('/');
        // No package separator. From min SDK 21 there is no host to derive; below that the name is
        // processed further.
        if (lastSlash <= 0) {
            if (ManifestEditor.getInstance().getMinSdkVersion() >= 21) {
                return null;
            }
            AppWrapperRunner.getLogger().debug("Package-less Lambda class detected for pre-Lollipop build: " + className);
        }
        if (lastSlash >= 0) {
            prefix = className.substring(0, lastSlash);
        }
        // Skip the "-$$Lambda$" marker that follows the package
        int bodyStart = Math.max(lastSlash, 0) + 1 + 10;
        int bodyEnd = className.lastIndexOf('$');
        if (bodyStart < bodyEnd) {
            String body = className.substring(bodyStart, bodyEnd);
            if (prefix == null) {
                result = "L" + body + ";";
            } else {
                result = prefix + "/" + body + ";";
            }
        } else {
            // When no host name lies between the marker and the last '$', the input is returned
            // unchanged.
            result = className;
        }

        return result;
    }

    /**
     * Get the descriptor-syntax name for the given Java type
     * @param javaType Java type of format "java.util.List" or "java.lang.String[]"
     * @return Corresponding descriptor-syntax type name (format "Ljava/util/List;" or "[Ljava/lang/String;")
     */
    public static String javaTypeToDescriptor(String javaType) {
            // Each trailing "[]" adds one "[": "int[][]" becomes "[[I".
            if (javaType.endsWith("[]")) {
                return "[" + javaTypeToDescriptor(javaType.substring(0, javaType.length() - 2));
            }
            else {
                switch (javaType) {
                    case "boolean":
                        return "Z";
                    case "byte":
                        return "B";
                    case "short":
                        return "S";
                    case "char":
                        return "C";
                    case "int":
                        return "I";
                    case "long":
                        return "J";
                    case "float":
                        return "F";
                    case "double":
                        return "D";
                    case "void":
                        return "V";
                    default:
                        // Anything not a primitive keyword is treated as a class, so input already
                        // in descriptor form such as "I" becomes "LI;".
                        return "L" + javaType.replace('.','/') + ";";
                }
            }
    }

    /**
     * Return a fully qualified method reference for a given class and method
     * @param classRef Class in which the method resides
     * @param method Method for which to return a fully-qualified reference
     * @return Returns a fully-qualified internal method reference for the given class and method
     *         (for example, "Lcom/example/FirstActivity;->onCreate(Landroid/os/Bundle;)V"
     */
    public static String qualifiedMethodRef(ClassDef classRef, Method method) {
        return classRef.getType() + "->" + method.getName() +
                signatureFromParams(method.getParameterTypes(), method.getReturnType());
    }

    public static String qualifiedMethodRefOfReference(MethodReference method) {
        return method.getDefiningClass() + "->" + methodNameAndSignature(method);
    }

    public static String methodNameAndSignature(MethodReference method) {
        return method.getName() + signatureFromParams(method.getParameterTypes(), method.getReturnType());
    }

    /**
     * Obtain a method name and full descriptor for a method
     * @param method Method to describe
     * @return The method name and descriptor-syntax parameter list and return type as a string
     */
    public static String methodNameAndParams(Method method) {
        return method.getName() + signatureFromParams(method.getParameterTypes(), method.getReturnType());
    }

    /**
     * Obtain a method name and parameter list for a method reference
     * @param ref Method reference to describe
     * @return The method name and descriptor-syntax parameter list as a string
     */
    public static String methodNameAndShortParams(MethodReference ref) {
        return ref.getName() + parameterListOfReference(ref);
    }

    /**
     * Obtain a method name and parameter list for a method
     * @param method Method to describe
     * @return The method name and descriptor-syntax parameter list as a string
     */
    public static String methodNameAndDescriptor(Method method) {
        return method.getName() + parameterListOf(method);
    }

    public static String trimToSignature(String fullMethodSignature) {
        String result = fullMethodSignature;
        // Example: "Lcom/a/B;->run(I)V" becomes "run(I)". A string lacking "->" or ")" is trimmed
        // only at the parts present.
        int endClass = fullMethodSignature.lastIndexOf("->");
        if (endClass >= 0) {
            result = result.substring(endClass + 2);
        }
        int endParams = result.lastIndexOf(")");
        if (endParams >= 0) {
            result = result.substring(0, endParams + 1);
        }
        return result;
    }

    public static String methodSignatureString(Method method) {
        int paramCount = 0;
        // The array is sized from getParameters but filled from getParameterTypes, so both must
        // have the same count.
        String[] paramArray = new String[method.getParameters().size()];
        for (CharSequence p : method.getParameterTypes()) {
            paramArray[paramCount++] = p.toString();
        }
        return formatMethodSignature(method.getDefiningClass(), method.getName(), paramArray, method.getReturnType());
    }

    public static String formatMethodSignature(String className, String methodName, String[] paramTypes, String returnType) {
        StringBuilder builder = new StringBuilder();
        builder.append(className);
        builder.append("->");
        builder.append(methodName);
        builder.append("(");
        for (String type:paramTypes) {
            builder.append(type);
        }
        builder.append(")");
        builder.append(returnType);
        return builder.toString();
    }

    public static String[] parseParamTypes(String methodSignature) {
        ArrayList paramList = new ArrayList();
        // Takes the text between the first "(" and the following ")". "(I[Ljava/lang/String;J)V"
        // yields "I", "[Ljava/lang/String;" and "J", and "()V" yields an empty array. The
        // signature must contain "(".
        String paramBlock = methodSignature.split("\\(")[1].split("\\)")[0];
        while (paramBlock.length() > 0) {
            String paramType = "";
            while (paramBlock.startsWith("[")) {
                paramType = paramType + "[";
                paramBlock = paramBlock.substring(1);
            }
            // Object types run through their ';'; every other type letter is one character.
            if (paramBlock.startsWith("L")) {
                int endParam = paramBlock.indexOf(';');
                paramType = paramType + paramBlock.substring(0, endParam + 1);
                paramBlock = paramBlock.substring(endParam + 1);
            } else {
                paramType = paramType + paramBlock.substring(0, 1);
                paramBlock = paramBlock.substring(1);
            }
            paramList.add(paramType);
        }

        return (String[])paramList.toArray(new String[0]);
    }

    /**
     * Get the return type qualifier of a method signature
     * @param methodSignature Input method signature
     * @return Trimmed return type string
     */
    public static String returnTypeOf(String methodSignature) {
        // "(I)V" gives "V"; the signature must have text after its ")".
        return methodSignature.split("\\)")[1];
    }

    /**
     * Maps a given type name to new type name if it is present in the map
     * @param typeName  the type name
     * @param typeNameMap  the type name map
     * @return the mapped new type name if it is present in the map. If not just the original type.
     */
    public static String mapTypeName(String typeName, Map typeNameMap) {
        String newTypeName = "";
        // The array marker is set aside so the element type can be looked up. With "Lcom/a/B;"
        // mapped to "Lx/Y;", "[Lcom/a/B;" becomes "[Lx/Y;". Map keys must use the same descriptor
        // form; unmapped types come back unchanged.
        while (typeName.startsWith("[")) {
            newTypeName = newTypeName + "[";
            typeName = typeName.substring(1);
        }
        String newParamTypeStr = (String)typeNameMap.get(typeName);
        newTypeName = newTypeName + (newParamTypeStr != null ? newParamTypeStr : typeName);
        return newTypeName;
    }

    public static boolean isSameMethod(Method method1, MethodReference method2) {
        // Cheap checks run first. Parameter types are compared position by position only when
        // counts and return type agree.
        if (method1.getDefiningClass().equals(method2.getDefiningClass()) && method1.getName().equals(method2.getName()) &&
                method1.getParameterTypes().size() == method2.getParameterTypes().size() &&
                method1.getReturnType().equals(method2.getReturnType())) {
            int limit = method1.getParameterTypes().size();
            for (int i = 0; i < limit; i++) {
                if (!method1.getParameterTypes().get(i).equals(method2.getParameterTypes().get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a method display name of a given method, consisting of{@code <defining-class>-><method-name>(<param-types>)}
     * where param-types does not include a return type.
     * For instance {@code Lcom/foo/Bar$SomeClass;-><init>(Ljava/lang/String;)}
     * @param method  the method
     * @return the created method name
     */
    public static String methodDisplayName(Method method) {
        String className = method.getDefiningClass();
        String mname = method.getName();
        String[] paramTypes = toStringArray(method.getParameterTypes());
        StringBuilder uniqueName = new StringBuilder();
        uniqueName.append(className);
        uniqueName.append("->");
        uniqueName.append(mname);
        uniqueName.append("(");
        for (String type:paramTypes) {
            uniqueName.append(type);
        }
        uniqueName.append(")");
        return uniqueName.toString();
    }

    public static String paramsWithParens(String methodSignature) {
        // Keeps everything up to the first ")": "(I)V" gives "(I)".
        return methodSignature.split("\\)")[0] + ")";
    }

    public static String[] toStringArray(List typeRefList) {
        String[] stringArray;
        // Never returns null; a null or empty list gives an empty array. Elements must be
        // CharSequence.
        if (typeRefList == null || typeRefList.size() == 0) {
            stringArray = new String[0];
        } else {
            stringArray = new String[typeRefList.size()];

            for(int lt = 0; lt < typeRefList.size(); ++lt) {
                stringArray[lt] = ((CharSequence)typeRefList.get(lt)).toString();
            }
        }

        return stringArray;
    }


    /**
     * Get the full qualified field name in format {@code <defining-class>-><field-name>:<field-type>}
     * e.g: java.lang.System's out must be represented as Ljava/lang/System;->out:Ljava/io/PrintStream;
     * @param fieldRef field reference
     * @return full qualified field name
     */
    public static String fieldRefToString(FieldReference fieldRef) {
        String className = fieldRef.getDefiningClass();
        String fieldName = fieldRef.getName() + ":" + fieldRef.getType();
        return className + "->" + fieldName;
    }

    /**
     * Get the method descriptor in format {@code <param-types><return-type>}.
     * e.g. "(java.lang.String, int)boolean" is represented as "(Ljava/lang/String;I)Z"
     * @param method Method reference
     * @return  method descriptor
     */
    public static String methodDescriptorWithReturn(Method method) {
        String paramList = parameterListOf(method);
        return paramList + method.getReturnType();
    }

    /**
     * Get the method descriptor in format {@code <param-types>}.
     * e.g. "(java.lang.String, int)" is represented as "(Ljava/lang/String;I)"
     * @param method Method reference
     * @return  method descriptor
     */
    public static String parameterListOf(Method method) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (CharSequence param : method.getParameterTypes()) {
            builder.append(param);
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Get the method descriptor in format {@code <param-types>}.
     * e.g. "(java.lang.String, int)" is represented as "(Ljava/lang/String;I)"
     * @param method Method reference
     * @return  method descriptor
     */
    private static String parameterListOfReference(MethodReference method) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (CharSequence param : toStringArray(method.getParameterTypes())) {
            builder.append(param);
        }
        builder.append(")");
        return builder.toString();
    }

    public static String trimAfterParams(String fullMethodName) {
        String result = fullMethodName;
        // Drops the return type: "Lcom/a/B;->run(I)V" becomes "Lcom/a/B;->run(I)".
        int endParams = fullMethodName.lastIndexOf(")");
        if (endParams >= 0) {
            result = result.substring(0, endParams + 1);
        }
        return result;
    }

    /**
     * Get the method descriptor in format {@code <param-types><return-type>}.
     * e.g. "(java.lang.String, int)boolean" is represented as "(Ljava/lang/String;I)Z"
     * @param method Method reference
     * @return  method descriptor
     */
    public static String descriptorOfReference(MethodReference method) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (CharSequence param : method.getParameterTypes()) {
            builder.append(param);
        }
        builder.append(")");
        builder.append(method.getReturnType());
        return builder.toString();
    }


    /**
     * Construct a method signature string from the given parameters
     * @param paramList List of method parameters
     * @param returnType Descriptor string of the method return type
     * @return The constructed method signature
     */
    public static String signatureFromParams(List paramList, String returnType) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        // Elements are cast to CharSequence, so any other element type fails with
        // ClassCastException during iteration. An empty list gives "()" followed by the return
        // type.
        for (CharSequence param : (List<CharSequence>)paramList) {
            builder.append(param);
        }
        builder.append(")");
        builder.append(returnType);
        return builder.toString();
    }

    /**
     * Return the method reference called by the given instruction
     * @param instruction Instruction that calls a method
     * @return MethodReference object for that method, null if the instruction does not reference a method
     */
    public static MethodReference asMethodRef(Instruction instruction) {
        // Null when the instruction carries no reference, or a reference other than a method.
        if (!(instruction instanceof ReferenceInstruction)) {
            return null;
        }
        Reference reference = ((ReferenceInstruction)instruction).getReference();
        if (!(reference instanceof MethodReference)) {
            return null;
        }
        return (MethodReference)reference;
    }

    /**
     * Return whether the given method is static or not
     * @param method Method to test
     * @return true if the method is static
     */
    public static boolean isStaticMethod(Method method) {
        return AccessFlags.STATIC.isSet(method.getAccessFlags());
    }

    /**
     * Return whether the given instruction invokes a type of method
     * @param instruction Instruction to test
     * @return true if the instruction invokes a method
     */
    public static boolean isInvokeInstruction(Instruction instruction) {
        // Only the five invoke kinds and their range forms count; every other opcode returns
        // false.
        return (instruction.getOpcode() == Opcode.INVOKE_DIRECT ||
                instruction.getOpcode() == Opcode.INVOKE_DIRECT_RANGE ||
                instruction.getOpcode() == Opcode.INVOKE_STATIC ||
                instruction.getOpcode() == Opcode.INVOKE_STATIC_RANGE ||
                instruction.getOpcode() == Opcode.INVOKE_INTERFACE ||
                instruction.getOpcode() == Opcode.INVOKE_INTERFACE_RANGE ||
                instruction.getOpcode() == Opcode.INVOKE_SUPER ||
                instruction.getOpcode() == Opcode.INVOKE_SUPER_RANGE ||
                instruction.getOpcode() == Opcode.INVOKE_VIRTUAL ||
                instruction.getOpcode() == Opcode.INVOKE_VIRTUAL_RANGE);
    }

    public static boolean isFieldAccessInstruction(Instruction instruction) {
        // Both the instruction class and one of the listed get/put opcodes must match. Any other
        // opcode returns false.
        if (instruction instanceof Instruction22c ||
                instruction instanceof Instruction21c ||
                instruction instanceof ReferenceInstruction) {
            switch (instruction.getOpcode()) {
                case IGET:
                case IGET_WIDE:
                case IGET_OBJECT:
                case IGET_BOOLEAN:
                case IGET_BYTE:
                case IGET_CHAR:
                case IGET_SHORT:
                case IPUT:
                case IPUT_WIDE:
                case IPUT_OBJECT:
                case IPUT_BOOLEAN:
                case IPUT_BYTE:
                case IPUT_CHAR:
                case IPUT_SHORT:
                case SGET:
                case SGET_WIDE:
                case SGET_OBJECT:
                case SGET_BOOLEAN:
                case SGET_BYTE:
                case SGET_CHAR:
                case SGET_SHORT:
                case SPUT:
                case SPUT_WIDE:
                case SPUT_OBJECT:
                case SPUT_BOOLEAN:
                case SPUT_BYTE:
                case SPUT_CHAR:
                case SPUT_SHORT:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns true if the instruction invokes a constructor
     * @param instruction The given instruction
     * @return Whether it is a constructor invocation
     */
    public static boolean isConstructorCall(Instruction instruction) {
        MethodReference methodRef = asMethodRef(instruction);
        if (methodRef == null) {
            return false;
        }
        // Only direct invokes of a method named "<init>" count; a static call to a method of that
        // name does not.
        return (instruction.getOpcode() == Opcode.INVOKE_DIRECT || instruction.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) &&
                methodRef.getName().equals("<init>");
    }

    /**
     * Returns true if an instruction invokes a method that passes in an {@code Intent} type argument
     * @param instruction The given instruction
     * @return Whether it is a method invocation that passes an Intent type parameter
     */
    public static boolean passesIntentArg(Instruction instruction) {
        if (DescriptorUtils.isInvokeInstruction(instruction)) {
            // The cast relies on every opcode accepted by isInvokeInstruction carrying a method
            // reference.
            MethodReference methodRef = (MethodReference)((ReferenceInstruction)instruction).getReference();
            if (ComponentRegistry.getInstance().isIntentMethod(methodRef.getName())) {
                for (CharSequence s : methodRef.getParameterTypes()) {
                    // Exact descriptor match only; parameters typed as a subclass or as Object do
                    // not count.
                    if (s.equals("Landroid/content/Intent;")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if an instruction invokes a method that passes in an {@code Uri} type argument
     * @param instruction The given instruction
     * @return Whether it is a method invocation that passes an Uri type parameter
     */
    public static boolean passesUriArg(Instruction instruction) {
        if (DescriptorUtils.isInvokeInstruction(instruction)) {
            MethodReference methodRef = (MethodReference)((ReferenceInstruction)instruction).getReference();
            if (ComponentRegistry.getInstance().isUriMethod(methodRef.getName())) {
                for (CharSequence s : methodRef.getParameterTypes()) {
                    if (s.equals("Landroid/net/Uri;")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get the name of the class referenced by the given instruction, if such exists
     * @param instruction The given instruction
     * @return The name of the referenced class
     */
    public static String referencedClassName(Instruction instruction) {
        // Stays empty for opcodes other than new-instance, invoke or field access. Otherwise it
        // holds the slash-separated class name without "L" and ";".
        String result = "";

        if (instruction.getOpcode() == Opcode.NEW_INSTANCE) {
            result = stripDescriptor(((TypeReference) ((ReferenceInstruction) instruction).getReference()).getType());
        } else if (DescriptorUtils.isInvokeInstruction(instruction)) {
            result = stripDescriptor(((MethodReference)((ReferenceInstruction)instruction).getReference()).getDefiningClass());
        } else if (DescriptorUtils.isFieldAccessInstruction(instruction)) {
            result = stripDescriptor(((FieldReference)((ReferenceInstruction)instruction).getReference()).getDefiningClass());
        }
        return result;
    }

    /**
     * get the class path part of a qualified method reference
     * @param methodSignature A fully-qualified method signature (e.g. "Lcom/example/sample/ExampleActivity;->onCreate(Landroid/os/Bundle;)V")
     * @return the class path part
     */
    public static String classPartOf(String methodSignature) {
        String result = methodSignature;
        // Cuts at the first "->" and keeps the descriptor wrapper: "Lcom/a/B;->run()V" gives
        // "Lcom/a/B;". Without "->" the input is returned whole.
        int endOfClassName = methodSignature.indexOf("->");
        if (endOfClassName >= 0) {
            result = result.substring(0, endOfClassName);
        }
        return result;
    }

    /**
     * Prefix the simple class name of a class path with a segment derived from the given package
     * @param originalPath The original class path
     * @param packageName The package name from which the prefix is derived
     * @return The new class path
     */
    public static String insertPackageSegment(String originalPath, String packageName) {
        String result = originalPath;
        // Special names and paths without a slash are returned unchanged. Otherwise the segment
        // goes directly before the simple name: if it is "FooSdk", "com/a/Widget" becomes
        // "com/a/FooSdkWidget".
        if (!PartialRegistry.isSpecialName(originalPath)) {
            int lastSlash = originalPath.lastIndexOf('/');
            if (lastSlash >= 0) {
                String subPackage = toPackageSegment(packageName);
                result = result.substring(0, lastSlash + 1) + subPackage +
                result.substring(lastSlash + 1);
            }
        }
        return result;
    }

    public static String toPackageSegment(String packageName) {
        // An empty package name maps to "Special" without consulting the registry. Otherwise
        // spaces are removed from the adapter class name.
        if (packageName.isEmpty()) {
            return "Special";
        }
        return SdkRegistry.getInstance().getAdapterClass(packageName).replace(" ", "");
    }

    /**
     * Count the number of frame slots required for the parameters of the given method, where wide types count as two slots
     * @param method Method whose parameters to count
     * @return The total slot count for the parameter list
     */
    public static int parameterSlotCount(MethodReference method) {
        // Example: parameters J, I, Ljava/lang/String; and D count 2+1+1+2 = 6. The implicit
        // receiver of an instance method is not included.
        int result = 0;
        for (CharSequence type:method.getParameterTypes()) {
            result += Debugger.isWideType(type.toString()) ? 2:1;
        }
        return result;
    }

    public static int parameterSlotCountOfMethod(Method method) {
        int result = 0;
        for (CharSequence type:method.getParameterTypes()) {
            result += Debugger.isWideType(type.toString()) ? 2:1;
        }
        return result;
    }

    public static boolean isSubclassOf(String subClassName, Class parentClass) {
        // Walk up to the topmost class known to the class hierarchy, then check it against the runtime classes
        String currentClassName = subClassName;
        // Starting from the class itself means a name unknown to the hierarchy is checked directly
        // by reflection.
        String parentClassName = subClassName;
        ClassInfo classInfo;
        // Only the first ancestor missing from the hierarchy is checked at runtime. A match
        // against a class inside the hierarchy is not seen.
        while ((classInfo = ClassHierarchy.getInstance().getClass(currentClassName)) != null) {
            parentClassName = classInfo.getSuperName();
            if (parentClassName.isEmpty()) {
                parentClassName = null;
                break;
            }
            currentClassName = parentClassName;
        }
        // An empty super name, or reaching Object, leaves no runtime ancestor to check.
        if (parentClassName == null || parentClassName.isEmpty() || parentClassName.equals("java/lang/Object")) {
            return false;
        }
        String javaParentClass = parentClassName.replace('/','.');
        try {
            // The class is loaded in the running JVM, and any load failure lands in the catch and
            // yields false. Only superclasses are walked, so an interface parentClass is never
            // matched. Object itself is never matched either, since the loop stops there.
            Class sysParentClass = Class.forName(javaParentClass);
            Class instance = sysParentClass;
            while (!instance.equals(Object.class)) {
                if (instance.equals(parentClass)) {
                    return true;
                }
                instance = instance.getSuperclass();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static String packageOf(String qualifiedClassName) {
        // "Lcom/a/B;" and "com/a/B" both give "com/a"; a name without a slash gives "".
        qualifiedClassName = stripDescriptor(qualifiedClassName);
        int lastSlash = qualifiedClassName.lastIndexOf('/');
        if (lastSlash < 0) {
            return "";
        }
        return qualifiedClassName.substring(0, lastSlash);
    }
}
