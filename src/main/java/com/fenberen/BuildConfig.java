package com.fenberen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
