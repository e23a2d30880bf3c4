package com.peldevex.housetransfer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
