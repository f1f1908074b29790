package trak.spotem.location;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
