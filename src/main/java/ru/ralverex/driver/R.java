package ru.ralverex.driver;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int fortuna_black = 0x7f02000f;
        public static int fortuna_yellow = 0x7f020011;
        public static int fortuna_violet = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_taxi_fg = 0x7f040022;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class raw {
        private raw() {}
        public static int fortuna = 0x7f090001;
    }

    public static final class string {
        private string() {}
        public static int gcm_defaultSenderId = 0x7f0a0038;
        public static int google_api_key = 0x7f0a0039;
        public static int google_app_id = 0x7f0a003a;
        public static int google_crash_reporting_api_key = 0x7f0a003b;
        public static int google_storage_bucket = 0x7f0a003c;
        public static int project_id = 0x7f0a0045;
    }

    public static final class style {
        private style() {}
        public static int Fortuna = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
