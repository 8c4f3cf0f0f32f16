package com.velsatia.gg3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
