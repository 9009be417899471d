package com.fenvaren.diskutils;

/**
 * Auto generated file
 */
public final class R {

    private R() {
    }
}
