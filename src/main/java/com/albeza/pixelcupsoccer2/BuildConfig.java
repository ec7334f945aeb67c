package com.albeza.pixelcupsoccer2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
