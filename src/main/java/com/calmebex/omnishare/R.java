package com.calmebex.omnishare;

public final class R {
    private R() {

    }
}
