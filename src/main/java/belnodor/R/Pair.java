package belnodor.R;

/**
 * An original bridge signature and the override signature it was renamed to.
 */
public class Pair {
    public final String original;
    public final String wrapper;

    public Pair(PartialRegistry registry, String original, String wrapper) {
        this.original = original;
        this.wrapper = wrapper;
    }
}
