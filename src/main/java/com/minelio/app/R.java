package com.minelio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131099716;
        public static int colorPrimary = 2131099717;
        public static int colorPrimaryDark = 2131099718;
        public static int ic_launcher_background = 2131099778;
        public static int splash_background_color = 2131100467;
        public static int window_background = 2131100476;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230981;
        public static int ic_launcher_foreground = 2131230982;
        public static int ic_pause_24 = 2131231127;
        public static int ic_play_arrow_24 = 2131231128;
        public static int ic_skip_next_24 = 2131231130;
        public static int ic_skip_previous_24 = 2131231131;
        public static int ic_stat_name = 2131231132;
        public static int splash = 2131231287;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755120;
        public static int package_name = 2131755266;
        public static int title_activity_main = 2131755279;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;
    }
}
