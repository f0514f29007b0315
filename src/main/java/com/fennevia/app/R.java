package com.fennevia.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099762;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230890;
        public static int ic_launcher_foreground = 2131230891;
        public static int splash = 2131230975;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820573;
        public static int custom_url_scheme = 2131820612;
        public static int gcm_defaultSenderId = 2131820630;
        public static int google_api_key = 2131820634;
        public static int google_app_id = 2131820635;
        public static int google_crash_reporting_api_key = 2131820636;
        public static int google_storage_bucket = 2131820637;
        public static int package_name = 2131820743;
        public static int project_id = 2131820749;
        public static int title_activity_main = 2131820757;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;

        private style() {}
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int file_paths = 2132017153;
        public static int usb_device_filter = 2132017155;

        private xml() {}
    }
}
