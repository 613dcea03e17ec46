package belnodor.manifest;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Orders icon file paths from the highest screen density folder to the lowest, so the first is
 * the best variant.
 */
public class IconPathComparator implements Comparator {
    private static final List<String> DENSITIES = Arrays.asList("xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi", "ldpi");

    public IconPathComparator(ManifestEditor editor) {
    }

    public int compare(Object a, Object b) {
        return rank((String) a) - rank((String) b);
    }

    private static int rank(String path) {
        for (int i = 0; i < DENSITIES.size(); i++) {
            if (path.contains("-" + DENSITIES.get(i))) {
                return i;
            }
        }
        return DENSITIES.size();
    }
}
