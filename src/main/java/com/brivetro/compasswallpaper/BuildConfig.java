package com.brivetro.compasswallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
