/*
 * Checks two small pieces of the wrapper: --list-main writes each class of a dex as a slash-form
 * name, one per line, and clearing an output folder that does not exist leaves the temporary root
 * empty.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listMainWritesEveryClassOfTheDexInSlashForm() throws Exception {
        File dex = DexFixtures.writeDex(new File(tmp.getRoot(), "classes.dex"),
                DexFixtures.starter("Lcom/adobe/air/Foo;"), DexFixtures.starter("Lcom/x/Bar;"));
        File out = new File(tmp.getRoot(), "main.txt");

        AppWrapper.main(new String[] {"--list-main", dex.getPath(), out.getPath()});

        // Descriptors lose their leading L and trailing semicolon, so Lcom/x/Bar; becomes
        // com/x/Bar, in the order read from the dex.
        assertEquals(Arrays.asList("com/adobe/air/Foo", "com/x/Bar"), Files.readAllLines(out.toPath()));
    }

    @Test
    public void clearingAMissingOutputFolderDeletesNothing() {
        AppWrapperRunner.clearDirectory(new File(tmp.getRoot(), "Output").getPath(), "classes[0-9]*.dex");
        // No file or folder appears, so clearing does not create the folder it is asked to clear.
        assertEquals(0, tmp.getRoot().list().length);
    }
}
