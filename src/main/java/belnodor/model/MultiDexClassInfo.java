package belnodor.model;

import java.util.HashSet;

import belnodor.R.ClassInfo;

/**
 * The ClassInfo of androidx.multidex.MultiDex, whose install method the Application hook calls.
 */
public class MultiDexClassInfo extends ClassInfo {
    public MultiDexClassInfo(int accessFlags) {
        super("androidx/multidex/MultiDex", "java/lang/Object", new HashSet(), false, accessFlags);
    }
}
