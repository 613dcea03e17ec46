package belnodor.R;

/**
 * The name of an app component (the resolved Application class).
 */
public class ComponentInfo {
    private final String name;

    public ComponentInfo(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
