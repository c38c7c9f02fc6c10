package com.minelio.plugins.updater;

public final class R {
    private R() {
    }
}
