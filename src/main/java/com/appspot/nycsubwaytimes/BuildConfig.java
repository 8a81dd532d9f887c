package com.appspot.nycsubwaytimes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
