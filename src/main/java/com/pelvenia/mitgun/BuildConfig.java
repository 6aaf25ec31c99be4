package com.pelvenia.mitgun;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
