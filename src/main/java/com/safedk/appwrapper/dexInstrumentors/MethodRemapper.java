package com.safedk.appwrapper.dexInstrumentors;

import com.safedk.appwrapper.Debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rewrites methods so type, method and field references follow a shared type map.
 */
public final class MethodRemapper {
    /**
     * Static and shared by all calls: entries accumulate, are never removed, and a later put for a
     * key overwrites the earlier value.
     */
    private static Map<String, String> typeNameMap = new HashMap<>();

    static {
        // Seeded once when the class loads; every later mapping is added on top.
        typeNameMap.putAll(belnodor.M.i.b());
    }

    /**
     * Records the original-to-replacement pairs first, so the parameter and instruction rewriting
     * below already see them.
     */
    public static belnodor.o.g renameMethodReference(String qMethodRefOriginal, String qMethodRefReplacement,
                                                          belnodor.o.g methodToRename) {
        typeNameMap.put(getTargetName(qMethodRefOriginal), getTargetName(qMethodRefReplacement));
        typeNameMap.put(belnodor.N.e.k(qMethodRefOriginal), belnodor.N.e.k(qMethodRefReplacement));

        String[] originalParams = belnodor.N.e.j(qMethodRefOriginal);
        String[] replacementParams = belnodor.N.e.j(qMethodRefReplacement);
        // The replacement must have at least as many parameters as the original, else an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < originalParams.length; i++) {
            if (originalParams[i].startsWith("[")) {
                // Strips one leading "[" so the element type is mapped, e.g. "[Lcom/a/B;" adds
                // "Lcom/a/B;"; "[[X" adds "[X".
                typeNameMap.put(originalParams[i].substring(1), replacementParams[i].substring(1)); // take care of arrays
            } else {
                typeNameMap.put(originalParams[i], replacementParams[i]);
            }
        }
        String methodSigString = belnodor.N.e.c(methodToRename);
        List<belnodor.u.o> params = new ArrayList<>();
        String[] renameParams = belnodor.N.e.j(methodSigString);

        for (int i = 0; i < renameParams.length; i++) {
            // Parameter names are p0, p1, ... in order.
            params.add(new belnodor.u.o(belnodor.N.e.a(renameParams[i], typeNameMap), null, "p" + i));
        }

        // methodSigString must contain "->", else getSourceSignature throws. The return type comes
        // from the replacement reference.
        return new belnodor.u.l(
                getTargetName(methodSigString),
                getSourceSignature(methodSigString),
                params,
                belnodor.N.e.k(qMethodRefReplacement),
                methodToRename.b(),
                methodToRename.i(),
                methodToRename.j(),
                rewriteInstructions(qMethodRefOriginal, qMethodRefReplacement, methodToRename));
    }

    /**
     * Keeps the method's class and name, maps parameter and return types through the current map,
     * and adds no entries.
     */
    public static belnodor.o.g buildWrapperMethod(String qMethodRefOriginal, String qMethodRefReplacement,
                                                       belnodor.o.g methodToRename) {
        String methodSigString = belnodor.N.e.c(methodToRename);

        List<belnodor.u.o> params = new ArrayList<>();
        String[] renameParams = belnodor.N.e.j(methodSigString);

        for (int i = 0; i < renameParams.length; i++) {
            params.add(new belnodor.u.o(belnodor.N.e.a(renameParams[i], typeNameMap), null, "p" + i));
        }

        return new belnodor.u.l(
                methodToRename.a(),
                methodToRename.n_(),
                params,
                belnodor.N.e.a(methodToRename.o_(), typeNameMap),
                methodToRename.b(),
                methodToRename.i(),
                methodToRename.j(),
                rewriteInstructions(qMethodRefOriginal, qMethodRefReplacement, methodToRename));
    }

    /**
     * Results depend on every mapping recorded so far.
     */
    public static String mapTypeName(String type) {
        return belnodor.N.e.a(type, typeNameMap);
    }

    /**
     * "Lcom/a/B;->foo(I)V" gives "Lcom/a/B;".
     */
    private static String getTargetName(String fullMethod) {
        return fullMethod.split("->")[0];
    }
    /**
     * "Lcom/a/B;->foo(I)V" gives "foo"; without "->" this throws ArrayIndexOutOfBoundsException.
     */
    private static String getSourceSignature(String fullMethod) {
        return fullMethod.split("->")[1].split("\\(")[0];
    }

    /**
     * Replaces referencing instructions in place; index must move once per instruction to stay
     * aligned with the list being walked.
     */
    private static belnodor.o.h rewriteInstructions(String qualifiedMethodRef, String supercallWrapper,
                                                         belnodor.o.g rewrittenmethod) {
        belnodor.e.q codeRewriter = new belnodor.e.q(rewrittenmethod.k());

        int index = 0;
        for (belnodor.q.f instruction : (List<belnodor.q.f>) codeRewriter.b()) {
            if (!(instruction instanceof belnodor.q.m)) {
                index++;
                continue;
            }

            belnodor.s.f sourceWrapper = ((belnodor.q.m) instruction).e();
            belnodor.s.f targetWrapper = null;

            // Kept as is.
            if (sourceWrapper instanceof belnodor.s.g) {
                // kept unchanged
                targetWrapper = sourceWrapper;
            } else if (sourceWrapper instanceof belnodor.s.h) {
                targetWrapper = new belnodor.x.g(
                        belnodor.N.e.a(((belnodor.s.h) sourceWrapper).a(), typeNameMap));
            } else if (sourceWrapper instanceof belnodor.s.e) {
                belnodor.s.e MMethod = (belnodor.s.e) sourceWrapper;
                String declaringClass = belnodor.N.e.a(MMethod.a(), typeNameMap);
                String returnType = belnodor.N.e.a(MMethod.o_(), typeNameMap);
                String methodName = MMethod.n_();
                // The name changes only when the whole reference equals qualifiedMethodRef; other
                // calls keep their name with mapped types.
                if (belnodor.N.e.a(MMethod).equals(qualifiedMethodRef)) {
                    methodName = getSourceSignature(supercallWrapper);
                }

                List oldParams = MMethod.h();
                List<belnodor.u.o> newParams = new ArrayList<>();

                for (int j = 0; j < oldParams.size(); j++) {
                    newParams.add(new belnodor.u.o(
                            belnodor.N.e.a(((CharSequence) oldParams.get(j)).toString(), typeNameMap),
                            null, "p" + j));
                }

                targetWrapper = new belnodor.x.e(declaringClass, methodName, (Iterable) newParams, returnType);

            } else if (sourceWrapper instanceof belnodor.s.b) {
                belnodor.s.b fieldInvoke = (belnodor.s.b) sourceWrapper;
                String declaringClass = belnodor.N.e.a(fieldInvoke.m_(), typeNameMap);
                String fieldType = belnodor.N.e.a(fieldInvoke.b(), typeNameMap);
                String fieldName = fieldInvoke.a();

                targetWrapper = new belnodor.x.b(declaringClass, fieldName, fieldType);
            }
            // Reference kinds not handled above leave targetWrapper null and the instruction
            // unchanged.
            if (targetWrapper != null) {

                if (instruction instanceof belnodor.r.w) {
                    belnodor.r.w invInstruction = (belnodor.r.w) instruction;
                    // Post-increment: replaces at the current index, then advances.
                    codeRewriter.b(index++, new belnodor.g.z(instruction.l_(), invInstruction.d(),
                            invInstruction.g(), invInstruction.h(), invInstruction.i(), invInstruction.j(),
                            invInstruction.k(), targetWrapper));
                } else if (instruction instanceof belnodor.r.z) {
                    belnodor.r.z natInstruction = (belnodor.r.z) instruction;
                    codeRewriter.b(index, new belnodor.g.C(
                            instruction.l_(),
                            natInstruction.f_(),
                            natInstruction.d(),
                            targetWrapper));
                    index += 2; // also steps over the following instruction
                } else if (instruction instanceof belnodor.r.g) {
                    belnodor.r.g insn21c = (belnodor.r.g) instruction;
                    codeRewriter.b(index, new belnodor.g.i(
                            instruction.l_(),
                            insn21c.d_(),
                            targetWrapper));
                    index++;
                } else if (instruction instanceof belnodor.r.m) {
                    belnodor.r.m twoRegisterInstruction = (belnodor.r.m) instruction;
                    codeRewriter.b(index, new belnodor.g.o(
                            instruction.l_(),
                            twoRegisterInstruction.d_(),
                            twoRegisterInstruction.e_(),
                            targetWrapper));
                    index++;
                } else {
                    Debugger.getLogger().debug("Unhandle instruction type at instruction index " + index + " of " +
                            qualifiedMethodRef);
                    index ++;
                }
            } else {
                Debugger.getLogger().debug("Unhandle reference type at instruction index " + index + " of " +
                        qualifiedMethodRef);
                index ++;
            }
        }
        return codeRewriter;
    }
}
