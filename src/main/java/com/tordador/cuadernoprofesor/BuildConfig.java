package com.tordador.cuadernoprofesor;

/**
 * Build constants that the code reads. The app is built in its store flavour.
 */
public final class BuildConfig {
    public static final String FLAVOR = "store";
}
