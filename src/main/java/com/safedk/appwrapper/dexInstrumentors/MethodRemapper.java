/*
 * Renames and retypes dex methods through one static map from old type descriptors to new ones.
 * The map starts from PackageMappings.getPathMap(), and each renameMethodReference call adds the
 * class, return type and parameter types of an original-to-replacement pair. buildWrapperMethod
 * and mapTypeName only read the map, so entries added by earlier renames change their results and
 * stay for the life of the class. Both builders copy the method with mapped parameter types and
 * pass its body through rewriteInstructions, which rewrites type, method and field references by
 * index.
 */
package com.safedk.appwrapper.dexInstrumentors;

import belnodor.manifest.PackageMappings;
import belnodor.descriptor.DescriptorUtils;

import com.safedk.appwrapper.AppWrapperRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MethodRemapper {
    /**
     * Shared by all calls and never cleared. A later put for the same key overwrites the earlier
     * mapping.
     */
    private static Map<String, String> typeNameMap = new HashMap<>();

    static {
        typeNameMap.putAll(PackageMappings.getPathMap());
    }

    /**
     * Both qualified references have the form class->name(params)return. The class, return type
     * and each parameter of the pair are recorded in typeNameMap before the body is rewritten, so
     * the rewrite already sees them. The new method takes its class and name from methodToRename's
     * own signature string, its parameter types mapped through the map, the replacement's return
     * type as is, and the original flags, annotations and hidden-API restrictions.
     */
    public static org.jf.dexlib2.iface.Method renameMethodReference(String qMethodRefOriginal, String qMethodRefReplacement,
                                                          org.jf.dexlib2.iface.Method methodToRename) {
        typeNameMap.put(getTargetName(qMethodRefOriginal), getTargetName(qMethodRefReplacement));
        typeNameMap.put(DescriptorUtils.returnTypeOf(qMethodRefOriginal), DescriptorUtils.returnTypeOf(qMethodRefReplacement));

        String[] originalParams = DescriptorUtils.parseParamTypes(qMethodRefOriginal);
        String[] replacementParams = DescriptorUtils.parseParamTypes(qMethodRefReplacement);
        // Parameters are paired by position, so the replacement needs at least as many as the
        // original, or indexing throws ArrayIndexOutOfBoundsException. For an array parameter, one
        // leading '[' is cut from both sides: "[La/B;" paired with "[Lc/D;" stores "La/B;" to
        // "Lc/D;".
        for (int i = 0; i < originalParams.length; i++) {
            if (originalParams[i].startsWith("[")) {
                typeNameMap.put(originalParams[i].substring(1), replacementParams[i].substring(1)); // take care of arrays
            } else {
                typeNameMap.put(originalParams[i], replacementParams[i]);
            }
        }
        String methodSigString = DescriptorUtils.methodSignatureString(methodToRename);
        List<org.jf.dexlib2.immutable.ImmutableMethodParameter> params = new ArrayList<>();
        String[] renameParams = DescriptorUtils.parseParamTypes(methodSigString);

        for (int i = 0; i < renameParams.length; i++) {
            // Parameters are named p0, p1 and so on in order, and each type goes through the
            // shared map.
            params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter(DescriptorUtils.mapTypeName(renameParams[i], typeNameMap), null, "p" + i));
        }

        return new org.jf.dexlib2.immutable.ImmutableMethod(
                getTargetName(methodSigString),
                getSourceSignature(methodSigString),
                params,
                DescriptorUtils.returnTypeOf(qMethodRefReplacement),
                methodToRename.getAccessFlags(),
                methodToRename.getAnnotations(),
                methodToRename.getHiddenApiRestrictions(),
                rewriteInstructions(qMethodRefOriginal, qMethodRefReplacement, methodToRename));
    }

    /**
     * Unlike renameMethodReference, adds nothing to typeNameMap and keeps the method's defining
     * class and name, mapping only parameter and return types through mappings recorded earlier.
     * The body is rewritten the same way, so a call matching qMethodRefOriginal inside it takes
     * the replacement's method name.
     */
    public static org.jf.dexlib2.iface.Method buildWrapperMethod(String qMethodRefOriginal, String qMethodRefReplacement,
                                                       org.jf.dexlib2.iface.Method methodToRename) {
        String methodSigString = DescriptorUtils.methodSignatureString(methodToRename);

        List<org.jf.dexlib2.immutable.ImmutableMethodParameter> params = new ArrayList<>();
        String[] renameParams = DescriptorUtils.parseParamTypes(methodSigString);

        for (int i = 0; i < renameParams.length; i++) {
            params.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter(DescriptorUtils.mapTypeName(renameParams[i], typeNameMap), null, "p" + i));
        }

        return new org.jf.dexlib2.immutable.ImmutableMethod(
                methodToRename.getDefiningClass(),
                methodToRename.getName(),
                params,
                DescriptorUtils.mapTypeName(methodToRename.getReturnType(), typeNameMap),
                methodToRename.getAccessFlags(),
                methodToRename.getAnnotations(),
                methodToRename.getHiddenApiRestrictions(),
                rewriteInstructions(qMethodRefOriginal, qMethodRefReplacement, methodToRename));
    }

    /**
     * Maps one type through the shared map, so the result reflects every rename done so far.
     */
    public static String mapTypeName(String type) {
        return DescriptorUtils.mapTypeName(type, typeNameMap);
    }

    /**
     * Part before "->", for example "La/B;" for "La/B;->foo(I)V".
     */
    private static String getTargetName(String fullMethod) {
        return fullMethod.split("->")[0];
    }
    /**
     * Method name between "->" and "(", for example "foo" for "La/B;->foo(I)V". A string without
     * "->" throws ArrayIndexOutOfBoundsException.
     */
    private static String getSourceSignature(String fullMethod) {
        return fullMethod.split("->")[1].split("\\(")[0];
    }

    /**
     * Walks a mutable copy of the body. For each instruction carrying a reference, it builds a new
     * reference with types mapped through typeNameMap and swaps in an instruction of the same
     * format, opcode and registers. A method reference equal to qualifiedMethodRef also takes its
     * method name from supercallWrapper. index must follow the current instruction's position,
     * since replaceInstruction works by index, and every branch below advances it.
     */
    private static org.jf.dexlib2.iface.MethodImplementation rewriteInstructions(String qualifiedMethodRef, String supercallWrapper,
                                                         org.jf.dexlib2.iface.Method rewrittenmethod) {
        org.jf.dexlib2.builder.MutableMethodImplementation codeRewriter = new org.jf.dexlib2.builder.MutableMethodImplementation(rewrittenmethod.getImplementation());

        int index = 0;
        for (org.jf.dexlib2.iface.instruction.Instruction instruction : (List<? extends org.jf.dexlib2.iface.instruction.Instruction>) codeRewriter.getInstructions()) {
            if (!(instruction instanceof org.jf.dexlib2.iface.instruction.ReferenceInstruction)) {
                index++;
                continue;
            }

            org.jf.dexlib2.iface.reference.Reference sourceWrapper = ((org.jf.dexlib2.iface.instruction.ReferenceInstruction) instruction).getReference();
            org.jf.dexlib2.iface.reference.Reference targetWrapper = null;

            if (sourceWrapper instanceof org.jf.dexlib2.iface.reference.StringReference) {
                // kept unchanged
                targetWrapper = sourceWrapper;
            } else if (sourceWrapper instanceof org.jf.dexlib2.iface.reference.TypeReference) {
                targetWrapper = new org.jf.dexlib2.immutable.reference.ImmutableTypeReference(
                        DescriptorUtils.mapTypeName(((org.jf.dexlib2.iface.reference.TypeReference) sourceWrapper).getType(), typeNameMap));
            } else if (sourceWrapper instanceof org.jf.dexlib2.iface.reference.MethodReference) {
                org.jf.dexlib2.iface.reference.MethodReference MMethod = (org.jf.dexlib2.iface.reference.MethodReference) sourceWrapper;
                String declaringClass = DescriptorUtils.mapTypeName(MMethod.getDefiningClass(), typeNameMap);
                String returnType = DescriptorUtils.mapTypeName(MMethod.getReturnType(), typeNameMap);
                String methodName = MMethod.getName();
                // Only the name changes for the matching call; class, return and parameter types
                // are mapped like any other method reference. For example, a call matching
                // "La/B;->foo(I)V", with supercallWrapper "La/C;->bar(I)V", becomes a call named
                // bar on the mapped class.
                if (DescriptorUtils.qualifiedMethodRefOfReference(MMethod).equals(qualifiedMethodRef)) {
                    methodName = getSourceSignature(supercallWrapper);
                }

                List oldParams = MMethod.getParameterTypes();
                List<org.jf.dexlib2.immutable.ImmutableMethodParameter> newParams = new ArrayList<>();

                for (int j = 0; j < oldParams.size(); j++) {
                    newParams.add(new org.jf.dexlib2.immutable.ImmutableMethodParameter(
                            DescriptorUtils.mapTypeName(((CharSequence) oldParams.get(j)).toString(), typeNameMap),
                            null, "p" + j));
                }

                targetWrapper = new org.jf.dexlib2.immutable.reference.ImmutableMethodReference(declaringClass, methodName, (Iterable) newParams, returnType);

            } else if (sourceWrapper instanceof org.jf.dexlib2.iface.reference.FieldReference) {
                org.jf.dexlib2.iface.reference.FieldReference fieldInvoke = (org.jf.dexlib2.iface.reference.FieldReference) sourceWrapper;
                String declaringClass = DescriptorUtils.mapTypeName(fieldInvoke.getDefiningClass(), typeNameMap);
                String fieldType = DescriptorUtils.mapTypeName(fieldInvoke.getType(), typeNameMap);
                String fieldName = fieldInvoke.getName();

                targetWrapper = new org.jf.dexlib2.immutable.reference.ImmutableFieldReference(declaringClass, fieldName, fieldType);
            }
            if (targetWrapper != null) {

                // The replacement keeps the original's format, so only 35c, 3rc, 21c and 22c
                // instructions get the new reference. Any other format with a reference is logged
                // and left as it was.
                if (instruction instanceof org.jf.dexlib2.iface.instruction.formats.Instruction35c) {
                    org.jf.dexlib2.iface.instruction.formats.Instruction35c invInstruction = (org.jf.dexlib2.iface.instruction.formats.Instruction35c) instruction;
                    codeRewriter.replaceInstruction(index++, new org.jf.dexlib2.builder.instruction.BuilderInstruction35c(instruction.getOpcode(), invInstruction.getRegisterCount(),
                            invInstruction.getRegisterC(), invInstruction.getRegisterD(), invInstruction.getRegisterE(), invInstruction.getRegisterF(),
                            invInstruction.getRegisterG(), targetWrapper));
                } else if (instruction instanceof org.jf.dexlib2.iface.instruction.formats.Instruction3rc) {
                    org.jf.dexlib2.iface.instruction.formats.Instruction3rc natInstruction = (org.jf.dexlib2.iface.instruction.formats.Instruction3rc) instruction;
                    codeRewriter.replaceInstruction(index, new org.jf.dexlib2.builder.instruction.BuilderInstruction3rc(
                            instruction.getOpcode(),
                            natInstruction.getStartRegister(),
                            natInstruction.getRegisterCount(),
                            targetWrapper));
                    index += 2; // also steps over the following instruction
                } else if (instruction instanceof org.jf.dexlib2.iface.instruction.formats.Instruction21c) {
                    org.jf.dexlib2.iface.instruction.formats.Instruction21c insn21c = (org.jf.dexlib2.iface.instruction.formats.Instruction21c) instruction;
                    codeRewriter.replaceInstruction(index, new org.jf.dexlib2.builder.instruction.BuilderInstruction21c(
                            instruction.getOpcode(),
                            insn21c.getRegisterA(),
                            targetWrapper));
                    index++;
                } else if (instruction instanceof org.jf.dexlib2.iface.instruction.formats.Instruction22c) {
                    org.jf.dexlib2.iface.instruction.formats.Instruction22c twoRegisterInstruction = (org.jf.dexlib2.iface.instruction.formats.Instruction22c) instruction;
                    codeRewriter.replaceInstruction(index, new org.jf.dexlib2.builder.instruction.BuilderInstruction22c(
                            instruction.getOpcode(),
                            twoRegisterInstruction.getRegisterA(),
                            twoRegisterInstruction.getRegisterB(),
                            targetWrapper));
                    index++;
                } else {
                    AppWrapperRunner.getLogger().debug("Unhandle instruction type at instruction index " + index + " of " +
                            qualifiedMethodRef);
                    index ++;
                }
            } else {
                // References of any kind not handled above leave targetWrapper null; the
                // instruction stays unchanged and is only logged.
                AppWrapperRunner.getLogger().debug("Unhandle reference type at instruction index " + index + " of " +
                        qualifiedMethodRef);
                index ++;
            }
        }
        return codeRewriter;
    }
}
