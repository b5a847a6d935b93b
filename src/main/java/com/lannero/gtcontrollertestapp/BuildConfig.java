package com.lannero.gtcontrollertestapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
