/*
 * Checks the shared-file calls of patronusplugin against a Robolectric package manager that has a
 * package named com.meldelix.patronus installed, with its data directory in a fresh temporary
 * folder for each test. The calls answer with strings: "true" or "false" for existence and
 * removal, the file text for a read, and an empty string when the file is missing.
 */
package com.meldelix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class patronuspluginTest {

    @Rule
    public TemporaryFolder dataDirs = new TemporaryFolder();

    private Application app;

    /**
     * Runs before each test. The temporary folder rule deletes the data directory afterwards, so
     * no file carries over from one test to the next.
     */
    @Before
    public void installTheSiblingPackage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PackageInfo patronus = new PackageInfo();
        patronus.packageName = "com.meldelix.patronus";
        patronus.applicationInfo = new ApplicationInfo();
        patronus.applicationInfo.packageName = patronus.packageName;
        patronus.applicationInfo.dataDir = dataDirs.newFolder(patronus.packageName).getPath();
        shadowOf(app.getPackageManager()).installPackage(patronus);
    }

    @Test
    public void aFileWrittenIsReadExistsAndIsRemoved() {
        patronusplugin.WriteFileToSharedContext(app, "save.json", "{\"level\":12}");

        assertEquals("true", patronusplugin.DoesSharedFileExist(app, "save.json"));
        assertEquals("{\"level\":12}", patronusplugin.ReadFileFromSharedContext(app, "save.json"));
        // a longer file (past 1024 bytes, with characters of several bytes) comes back whole
        String longSave = "{\"name\":\"" + "Zauberstab-\u00e9\u00e8\u2603".repeat(100) + "\"}";
        // Writing again under the same name replaces the text, since the read below must give
        // longSave alone. Each repeat is 18 UTF-8 bytes (11 ASCII, two 2-byte letters, one 3-byte
        // character), so 100 repeats make 1800 bytes.
        patronusplugin.WriteFileToSharedContext(app, "save.json", longSave);
        assertEquals(longSave, patronusplugin.ReadFileFromSharedContext(app, "save.json"));
        assertEquals("true", patronusplugin.RemoveSharedFile(app, "save.json"));
        assertEquals("false", patronusplugin.DoesSharedFileExist(app, "save.json"));
    }

    @Test
    public void aMissingFileGivesTheCodesAnswers() {
        assertEquals("false", patronusplugin.DoesSharedFileExist(app, "none.json"));
        assertEquals("", patronusplugin.ReadFileFromSharedContext(app, "none.json"));
        assertEquals("false", patronusplugin.RemoveSharedFile(app, "none.json"));
    }
}
