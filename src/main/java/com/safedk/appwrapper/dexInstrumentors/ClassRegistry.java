package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;

/**
 * Wrapper classes the instrumentation adds to the app: static methods that could not be put on the
 * calling class, grouped by the wrapper class that holds them.
 */
public class ClassRegistry {
    private static ClassRegistry instance;
    private final Map<String, List<Method>> methodsByClass = new LinkedHashMap<>();

    public static ClassRegistry getInstance() {
        if (instance == null) {
            instance = new ClassRegistry();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /** The wrapper class for an SDK in the package of the given class descriptor. */
    public static String mapSignature(String classDescriptor, String sdk) {
        String name = classDescriptor.substring(1, classDescriptor.length() - 1);
        String pkg = name.lastIndexOf('/') >= 0 ? name.substring(0, name.lastIndexOf('/') + 1) : "";
        return "L" + pkg + "SafeDKWrapper_" + sdk.replace('.', '_') + ";";
    }

    public void addMethod(String classDescriptor, Method method) {
        List<Method> methods = methodsByClass.computeIfAbsent(classDescriptor, k -> new ArrayList<>());
        for (Method m : methods) {
            if (m.getName().equals(method.getName()) && m.getParameterTypes().equals(method.getParameterTypes())) {
                return;
            }
        }
        methods.add(method);
    }

    public Set<ClassDef> getAllClasses() {
        Set<ClassDef> classes = new HashSet<>();
        for (Map.Entry<String, List<Method>> e : methodsByClass.entrySet()) {
            classes.add(new ImmutableClassDef(e.getKey(), AccessFlags.PUBLIC.getValue() | AccessFlags.FINAL.getValue(),
                    "Ljava/lang/Object;", null, null, null, null, e.getValue()));
        }
        return classes;
    }
}
