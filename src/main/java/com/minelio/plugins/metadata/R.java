package com.minelio.plugins.metadata;

public final class R {
    private R() {}
}
