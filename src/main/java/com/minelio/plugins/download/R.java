package com.minelio.plugins.download;

public final class R {
    private R() {}
}
