package com.obbero.GameGhost;

/**
 * Auto-generated BuildConfig class.
 *
 * <p>
 * This class provides constants defined in the build.gradle or build system,
 * used to control build behavior and include information such as package name,
 * version code, etc.
 * </p>
 */
public final class BuildConfig {

    /**
     * Enables or disables debugging features.
     */
    public static final boolean DEBUG = false;

    /**
     * The application's unique ID.
     */
    public static final String APPLICATION_ID = "com.obbero.GameGhost";

    /**
     * The app's build type (e.g. release, debug).
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The app's version code.
     */
    public static final int VERSION_CODE = 2;

    /**
     * The app's full version string.
     */
    public static final String VERSION_NAME = "1.1";

    /**
     * URL of the Vue web interface.
     */
    public static final String VUE_URL = "https://obbero.com";
}
