/*
 * Collects the dex files one pass reads. Iteration follows insertion order, and release swaps in
 * an empty list, so any later iteration sees no files.
 */
package belnodor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The input dex files of one analysis pass.
 */
public class SdkBuildResult implements Iterable<File> {
    private List<File> files = new ArrayList<>();

    public void add(File file) {
        files.add(file);
    }

    public Iterator<File> iterator() {
        return files.iterator();
    }

    public void release() {
        files = new ArrayList<>();
    }
}
