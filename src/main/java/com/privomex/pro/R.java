package com.privomex.pro;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black_absolute = 2131034145;
        public static int lux_brass = 2131034209;
        public static int lux_dark_background = 2131034210;
        public static int lux_ink = 2131034211;
        public static int lux_tagline_text = 2131034212;

        private color() {
        }
    }

    public static final class drawable {
        public static int lux_mobile_icon_art = 2131165303;
        public static int lux_tv_banner = 2131165304;
        public static int lux_wordmark = 2131165305;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689501;
        public static int black_box_service_name = 2131689503;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LuxPro = 2131755428;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int network_security_config = 2131886082;

        private xml() {
        }
    }
}
