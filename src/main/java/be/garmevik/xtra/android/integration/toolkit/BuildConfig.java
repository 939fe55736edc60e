package be.garmevik.xtra.android.integration.toolkit;

/**
 * The build constants of the toolkit library, written here as its build would generate them (a
 * release build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
