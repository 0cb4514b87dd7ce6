package se.zalravia.sonos.pro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
