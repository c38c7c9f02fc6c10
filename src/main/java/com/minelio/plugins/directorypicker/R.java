package com.minelio.plugins.directorypicker;

public final class R {
    private R() {}
}
