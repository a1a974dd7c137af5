package com.norremex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_green_deep = 0x7f060022;
        public static int brand_green_soft = 0x7f060023;
        public static int brand_orange = 0x7f060024;
        public static int cream_bg = 0x7f06003a;
        public static int dark_green = 0x7f06003b;
        public static int white = 0x7f06006c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_add_doc = 0x7f08006e;
        public static int ic_avatar_user = 0x7f08006f;
        public static int ic_bell = 0x7f080070;
        public static int ic_camera = 0x7f080077;
        public static int ic_check_in_box = 0x7f080078;
        public static int ic_check_out_box = 0x7f080079;
        public static int ic_circle_check = 0x7f08007a;
        public static int ic_clock_line = 0x7f08007b;
        public static int ic_leave_private = 0x7f08007c;
        public static int ic_leave_sick = 0x7f08007d;
        public static int ic_logo_kartini = 0x7f08007e;
        public static int ic_logo_kartini_white = 0x7f08007f;
        public static int ic_logout = 0x7f080080;
        public static int ic_pin_line = 0x7f080081;
        public static int ic_tab_absen = 0x7f080082;
        public static int ic_tab_izin = 0x7f080083;
        public static int ic_tab_jadwal = 0x7f080084;
        public static int ic_tab_lembur = 0x7f080085;
        public static int ic_tab_more = 0x7f080086;
        public static int ic_tab_operasional = 0x7f080087;
        public static int ic_tab_profile = 0x7f080088;
        public static int ic_tab_riwayat = 0x7f080089;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int app_tagline = 0x7f0e001d;

        private string() {}
    }

    public static final class style {
        public static int Theme_NorreMex = 0x7f0f00f8;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;

        private xml() {}
    }
}
