package com.safedk.appwrapper;

import java.io.IOException;
import java.io.PrintWriter;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;

/**
 * Command entry of the wrapper. NativePlugin calls it in-process with one of its flags.
 */
public class AppWrapper {

    public static void main(String[] args) throws Exception {
        // "--list-main <dexPath> <outFile>": every class of the dex, one per line, in slash form.
        if (args.length == 3 && args[0].equals("--list-main")) {
            listMainDexClasses(args[1], args[2]);
            return;
        }

        // "--dex-no-manifest <propsPath>" (AppWrapperRunner) goes here.

        throw new IllegalArgumentException("usage: --list-main <dex> <outFile> | --dex-no-manifest <properties>");
    }

    /**
     * Writes the class names of the dex at dexPath to outFile, for example "Lcom/x/Foo;" as
     * "com/x/Foo".
     */
    static void listMainDexClasses(String dexPath, String outFile) throws IOException {
        PrintWriter pw = new PrintWriter(outFile);
        try {
            for (ClassDef classDef : DexFileFactory.loadDexFile(dexPath, null).getClasses()) {
                String type = classDef.getType();
                pw.println(type.substring(1, type.length() - 1));
            }
        } finally {
            pw.close();
        }
    }
}
