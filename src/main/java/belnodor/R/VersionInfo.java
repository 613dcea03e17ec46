/*
 * Immutable pair of version code and version name. Equality compares both fields, and
 * Objects.equals lets a null name match only another null name. hashCode mixes the same two
 * fields, so equal infos hash alike.
 */
package belnodor.R;

/**
 * A version code and name of the app.
 */
public class VersionInfo {
    private final int versionCode;
    private final String versionName;

    public VersionInfo(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }

    public boolean equals(Object o) {
        return o instanceof VersionInfo && ((VersionInfo) o).versionCode == versionCode
                && java.util.Objects.equals(((VersionInfo) o).versionName, versionName);
    }

    public int hashCode() { return versionCode * 31 + java.util.Objects.hashCode(versionName); }
}
