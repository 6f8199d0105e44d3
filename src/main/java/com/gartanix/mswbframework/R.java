package com.gartanix.mswbframework;

public final class R {
    private R() {
    }
}
