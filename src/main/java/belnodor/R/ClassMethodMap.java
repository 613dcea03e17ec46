package belnodor.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;

/**
 * The runtime's bridge classes, each with its methods grouped by the SDK key that calls them. Each
 * group later becomes the bridge class's copy for that SDK.
 */
public class ClassMethodMap {
    private final Map<ClassDef, Map> methodsByClass = new HashMap<>();
    private final Map<String, ClassDef> classesByType = new HashMap<>();

    public void put(ClassDef classDef, Map methods) {
        methodsByClass.put(classDef, methods);
        classesByType.put(classDef.getType(), classDef);
    }

    public Map get(ClassDef classDef) {
        return methodsByClass.get(classDef);
    }

    /** The bridge class declaring the method; the method is recorded under the SDK key. */
    public ClassDef lookupClass(String sdk, Method method) {
        ClassDef classDef = classesByType.get(method.getDefiningClass());
        if (classDef != null) {
            ((Set) methodsByClass.get(classDef).computeIfAbsent(sdk, k -> new HashSet())).add(method);
        }
        return classDef;
    }

    public void addMethod(String sdk, Method method) {
        lookupClass(sdk, method);
    }
}
