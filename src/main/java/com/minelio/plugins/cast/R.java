package com.minelio.plugins.cast;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int cast_app_id = 2131755052;
        public static int cast_title = 2131755089;
    }
}
