/*
 * Builds a trie of package paths from slash-separated class names and reports them back as dotted
 * package names. `addPath` splits a name into components and inserts all but the last, which is
 * the class name. It counts a leaf on the node for the enclosing package. `getAllPaths` walks down
 * from the root and stops at the first node that ends a path, so a package that directly holds a
 * class hides any deeper packages under it. Example: adding "a/b/C" and "a/b/c/D" yields only
 * "a.b".
 */
package belnodor.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tree data structure for storing and retrieving package paths
 */
public final class PackageTree
{
    private static PackageTree instance;
    private PathNode root;

    private PackageTree() {
        this.root = new PathNode();
    }

    public static PackageTree getInstance() {
        if (instance == null) {
            instance = new PackageTree();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    // add a given string path into the tree
    public final void addPath(final String s) {
        // A name without a slash sits in no package, so it adds nothing.
        if (!s.contains("/")) {
            return;
        }
        if (s.startsWith("com/safedk")) {
            return;
        }
        this.insert(this.root, s.split("\\/"), 0);
    }

    public final void addMediationAdapterPath(final String s) {
        // Only names under the mediation package qualify, minus two sub-packages, and only with at
        // least six components.
        if (s.startsWith("com/google/ads/mediation") && !s.startsWith("com/google/ads/mediation/admob") && !s.startsWith("com/google/ads/mediation/customevent") && s.split("\\/").length > 5) {
            this.addPath(s);
        }
    }
    
    public final Set getAllPaths() {
        final HashSet<String> set = new HashSet<String>();
        this.collect("", this.root, "", set);
        return set;
    }

    // check whether a given top-level path component exists in the tree
    public final boolean hasPath(final String s) {
        // Tests the first path component only, e.g. "a" for a stored "a/b/C"; deeper components
        // are not checked.
        return this.root != null && this.root.children.containsKey(s);
    }

    // collect all the string paths in the tree
    private void collect(final String name, final PathNode pathNode, final String prefix, final Set set) {
        String s = prefix;
        // A dot is added only when the prefix and the new component are both non-empty. The root
        // is visited with "" for both, so its children start without a leading dot: "a", then
        // "a.b".
        if (!name.isEmpty() && !s.isEmpty()) {
            s = prefix + ".";
        }
        // A node that ends a path is reported and its children are not visited.
        if (pathNode.leafCount > 0) {
            set.add(s + name);
            return;
        }
        final Iterator<String> iterator = pathNode.children.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            this.collect(key, (PathNode) pathNode.children.get(key), s + name, set);
        }
    }

    // insert path string array into the tree
    private PathNode insert(final PathNode original, final String[] array, int n) {
        // The last array element is the class name, so the node reached at the second-to-last
        // component gets the leaf count. For ["a","b","C"], that is node b, reached at n = 2.
        if (n >= array.length - 1) {
            ++original.leafCount;
            return original;
        }
        PathNode q = (PathNode) original.children.get(array[n]);
        if (q == null) {
            q = new PathNode();
        }
        // Puts the child back even when it already existed; `insert` always returns the node it
        // was given, so the entry is unchanged.
        original.children.put(array[n], this.insert(q, array, n + 1));
        return original;
    }

}
