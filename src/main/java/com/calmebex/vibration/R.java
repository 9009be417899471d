package com.calmebex.vibration;

/**
 * Auto generated file
 */
public final class R {

    private R() {
    }
}
