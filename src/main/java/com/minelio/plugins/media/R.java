package com.minelio.plugins.media;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230981;
        public static int ic_pause_24 = 2131231127;
        public static int ic_play_arrow_24 = 2131231128;
        public static int ic_skip_next_24 = 2131231130;
        public static int ic_skip_previous_24 = 2131231131;
        public static int ic_stat_name = 2131231132;
        public static int splash = 2131231287;
    }
}
