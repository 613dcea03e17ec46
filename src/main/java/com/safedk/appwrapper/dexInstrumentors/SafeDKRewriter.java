/*
 * Produces a new immutable class definition in which chosen static fields get new initial values,
 * while the rest of the class is carried over. rewrite maps the two run flags to boolean encoded
 * values keyed by field name and hands them to withStaticValues, which SdksMappingRewriter also
 * uses.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.value.EncodedValue;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.value.ImmutableBooleanEncodedValue;

/**
 * Writes the run's settings into the runtime's main class (com.safedk.android.SafeDK): the static
 * fields forceInstrumentation and multidex get the values of this run.
 */
public class SafeDKRewriter {
    private final ClassDef classDef;

    public SafeDKRewriter(ClassDef classDef) {
        this.classDef = classDef;
    }

    public ClassDef rewrite(boolean force, boolean multidex) {
        Map<String, EncodedValue> values = new HashMap<>();
        values.put("forceInstrumentation", ImmutableBooleanEncodedValue.forBoolean(force));
        values.put("multidex", ImmutableBooleanEncodedValue.forBoolean(multidex));
        return withStaticValues(classDef, values);
    }

    /** A copy of the class whose named static fields start with the given values. */
    static ClassDef withStaticValues(ClassDef classDef, Map<String, EncodedValue> values) {
        List<Field> fields = new ArrayList<>();
        for (Field f : classDef.getStaticFields()) {
            // Fields are matched by name only. A map name with no such static field has no effect,
            // and fields that don't match keep their original initial value.
            EncodedValue value = values.containsKey(f.getName()) ? values.get(f.getName()) : f.getInitialValue();
            fields.add(new ImmutableField(f.getDefiningClass(), f.getName(), f.getType(), f.getAccessFlags(), value, f.getAnnotations(), f.getHiddenApiRestrictions()));
        }
        // Instance fields and both method lists are passed through unchanged.
        return new ImmutableClassDef(classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(), classDef.getInterfaces(),
                classDef.getSourceFile(), classDef.getAnnotations(), fields, classDef.getInstanceFields(),
                classDef.getDirectMethods(), classDef.getVirtualMethods());
    }
}
