/*
 * Keeps a process-wide map from output dex index to the method and field descriptors already
 * placed in that dex. A caller computes a class's references with referencesOf, asks countWith
 * what the dex's count would become, and commits with add. Because both collections are sets, a
 * descriptor the class shares with classes already in the dex is counted once. reset drops the
 * singleton so a new run starts empty, and toJson reports the totals for each dex.
 */
package belnodor.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.util.ReferenceUtil;

/**
 * Counts the method and field references of each output dex, so that no dex passes the 64K limit.
 */
public class DexReferenceRegistry {
    private static DexReferenceRegistry instance;
    /**
     * TreeMap keeps the dex indexes ascending, so toJson lists the dex files in order.
     */
    private final Map<Integer, References> dexRefs = new TreeMap<>();

    /** The method and field references one class (or a group of classes) brings into a dex. */
    public static class References {
        final Set<String> methods = new HashSet<>();
        final Set<String> fields = new HashSet<>();

        public void merge(References other) {
            methods.addAll(other.methods);
            fields.addAll(other.fields);
        }
    }

    public static DexReferenceRegistry getInstance() {
        if (instance == null) {
            instance = new DexReferenceRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /** The methods and fields a class defines and the ones its code references. */
    public static References referencesOf(ClassDef classDef) {
        References refs = new References();
        for (Field field : classDef.getFields()) {
            refs.fields.add(ReferenceUtil.getFieldDescriptor(field));
        }
        for (Method method : classDef.getMethods()) {
            refs.methods.add(ReferenceUtil.getMethodDescriptor(method));
            // Abstract and native methods have no code to scan, but their own descriptor was still
            // counted just above.
            if (method.getImplementation() == null) {
                continue;
            }
            for (Instruction insn : method.getImplementation().getInstructions()) {
                if (insn instanceof ReferenceInstruction) {
                    Object ref = ((ReferenceInstruction) insn).getReference();
                    if (ref instanceof MethodReference) {
                        refs.methods.add(ReferenceUtil.getMethodDescriptor((MethodReference) ref));
                    } else if (ref instanceof FieldReference) {
                        refs.fields.add(ReferenceUtil.getFieldDescriptor((FieldReference) ref));
                    }
                }
            }
        }
        return refs;
    }

    /** The larger of the method and field counts the dex would have with refs added. */
    public int countWith(int dexIndex, References refs) {
        // Works on a fresh merged copy, so the set recorded for the dex stays unchanged; only add
        // commits references.
        References all = new References();
        References current = dexRefs.get(dexIndex);
        if (current != null) {
            all.merge(current);
        }
        all.merge(refs);
        // Example: a dex holding 100 method and 40 field descriptors, plus a class bringing 10
        // methods (3 already there) and no fields, gives max(107, 40) = 107.
        return Math.max(all.methods.size(), all.fields.size());
    }

    public void add(int dexIndex, References refs) {
        dexRefs.computeIfAbsent(dexIndex, k -> new References()).merge(refs);
    }

    public String toJson() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<Integer, References> e : dexRefs.entrySet()) {
            // A length above 1 means an entry already follows the opening brace, so a comma
            // separator is needed.
            if (sb.length() > 1) {
                sb.append(',');
            }
            // Index 1 is named classes.dex and any other index n is named classesn.dex, so index 2
            // gives classes2.dex.
            String name = e.getKey() == 1 ? "classes.dex" : "classes" + e.getKey() + ".dex";
            sb.append('"').append(name).append("\":{\"methods\":").append(e.getValue().methods.size())
                    .append(",\"fields\":").append(e.getValue().fields.size()).append('}');
        }
        return sb.append('}').toString();
    }

    public String toString() {
        return "dex references: " + toJson();
    }
}
