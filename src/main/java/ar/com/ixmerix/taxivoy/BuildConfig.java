package ar.com.ixmerix.taxivoy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
