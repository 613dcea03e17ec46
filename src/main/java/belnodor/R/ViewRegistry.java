/*
 * Process-wide set of view class names. getInstance creates it lazily, and clear empties it in
 * place, creating the instance first if none exists yet, so the same object is kept.
 */
package belnodor.R;

import java.util.HashSet;
import java.util.Set;

/**
 * View and fragment classes named by the component list.
 */
public class ViewRegistry {
    private static ViewRegistry instance;
    private final Set viewClasses = new HashSet();

    public static ViewRegistry getInstance() {
        if (instance == null) {
            instance = new ViewRegistry();
        }
        return instance;
    }

    public static void clear() {
        getInstance().viewClasses.clear();
    }

    public void addViewClass(String name) {
        viewClasses.add(name);
    }
}
