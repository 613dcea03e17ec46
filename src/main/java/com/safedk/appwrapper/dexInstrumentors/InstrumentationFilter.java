package com.safedk.appwrapper.dexInstrumentors;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.safedk.appwrapper.AppWrapperRunner;

/**
 * Class hierarchy of the Android framework, read from the boot class path jar (android.jar): for
 * each framework class its superclass and interfaces, so the wrapper can tell whether an app class
 * is, say, an Activity when its chain leaves the app's own classes.
 */
public class InstrumentationFilter {
    private static InstrumentationFilter instance;
    /** dotted class name to its dotted superclass and interfaces (superclass first) */
    private final Map<String, List<String>> supertypes = new HashMap<>();

    public static InstrumentationFilter getInstance() {
        if (instance == null) {
            instance = new InstrumentationFilter();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public void loadFilters(String jarPath) {
        try (ZipFile jar = new ZipFile(jarPath)) {
            Enumeration<? extends ZipEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        readClass(new DataInputStream(in));
                    }
                }
            }
        } catch (IOException e) {
            AppWrapperRunner.logException(e);
        }
    }

    /** Reads this_class, super_class and the interfaces of a class file. */
    private void readClass(DataInputStream in) throws IOException {
        in.readInt();
        in.readInt();
        int count = in.readUnsignedShort();
        String[] utf8 = new String[count];
        int[] classNameIndex = new int[count];
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: utf8[i] = in.readUTF(); break;
                case 7: classNameIndex[i] = in.readUnsignedShort(); break;
                case 8: case 16: case 19: case 20: in.readUnsignedShort(); break;
                case 15: in.readUnsignedByte(); in.readUnsignedShort(); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: in.readInt(); break;
                case 5: case 6: in.readLong(); i++; break;
                default: throw new IOException("bad constant pool tag " + tag);
            }
        }
        in.readUnsignedShort();
        String name = utf8[classNameIndex[in.readUnsignedShort()]].replace('/', '.');
        int superIndex = in.readUnsignedShort();
        List<String> parents = new ArrayList<>();
        parents.add(superIndex == 0 ? null : utf8[classNameIndex[superIndex]].replace('/', '.'));
        int interfaces = in.readUnsignedShort();
        for (int i = 0; i < interfaces; i++) {
            parents.add(utf8[classNameIndex[in.readUnsignedShort()]].replace('/', '.'));
        }
        supertypes.put(name, parents);
    }

    /** True when child (dotted, '$' for nested) extends or implements parent among framework classes. */
    public boolean isSubclassOf(String parent, String child) {
        if (child == null) {
            return false;
        }
        if (child.equals(parent)) {
            return true;
        }
        List<String> parents = supertypes.get(child);
        if (parents == null) {
            return false;
        }
        for (String p : parents) {
            if (isSubclassOf(parent, p)) {
                return true;
            }
        }
        return false;
    }

    /** True when type derived (descriptor or dotted name) extends or implements type base. */
    public boolean isAssignable(String base, String derived) {
        return isSubclassOf(toDotted(base), toDotted(derived));
    }

    private static String toDotted(String descriptor) {
        String name = descriptor.startsWith("L") && descriptor.endsWith(";") ? descriptor.substring(1, descriptor.length() - 1) : descriptor;
        return name.replace('/', '.');
    }
}
