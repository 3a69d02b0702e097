package nl.velderen.citylegends;

public final class BuildConfig {
    /** Equal to the manifest's versionName */
    public static final String VERSION_NAME = "1.0";
}
