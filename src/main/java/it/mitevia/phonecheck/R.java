package it.mitevia.phonecheck;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnAnalyze = 2131230821;
        public static int btnEnroll = 2131230822;
        public static int btnPaste = 2131230823;
        public static int btnReport = 2131230824;
        public static int btnReset = 2131230825;
        public static int btnScan = 2131230826;
        public static int btnShizuku = 2131230827;
        public static int inputToken = 2131230956;
        public static int progress = 2131231086;
        public static int txtDevice = 2131231210;
        public static int txtShizuku = 2131231211;
        public static int txtStatus = 2131231212;
        public static int verdict = 2131231218;
    }

    public static final class layout {
        private layout() {}

        public static int activity_enroll = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165328;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034207;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int analyze = 2131755035;
        public static int app_name = 2131755037;
        public static int clipboard_empty = 2131755057;
        public static int enroll_bad = 2131755059;
        public static int enroll_button = 2131755060;
        public static int enroll_camera_denied = 2131755061;
        public static int enroll_field = 2131755062;
        public static int enroll_hint = 2131755063;
        public static int enroll_ok = 2131755064;
        public static int enroll_or = 2131755065;
        public static int enroll_paste = 2131755066;
        public static int enroll_scan = 2131755067;
        public static int enroll_scan_prompt = 2131755068;
        public static int enroll_title = 2131755069;
        public static int honest_note = 2131755076;
        public static int mode_base_ready = 2131755126;
        public static int mode_deep_ready = 2131755127;
        public static int open_report = 2131755190;
        public static int reset_enroll = 2131755196;
        public static int shizuku_grant = 2131755201;
        public static int shizuku_install_btn = 2131755202;
        public static int shizuku_not_installed = 2131755203;
        public static int shizuku_not_running = 2131755204;
        public static int shizuku_old = 2131755205;
        public static int shizuku_open_btn = 2131755206;
        public static int shizuku_permission = 2131755207;
        public static int status_analyzing = 2131755210;
        public static int status_collecting = 2131755212;
        public static int status_failed = 2131755213;
        public static int status_perm_denied = 2131755214;
        public static int status_server_error = 2131755215;
        public static int status_starting_shell = 2131755216;
        public static int status_uploading = 2131755217;
        public static int verdict_green = 2131755218;
        public static int verdict_green_word = 2131755219;
        public static int verdict_prefix = 2131755220;
        public static int verdict_red = 2131755221;
        public static int verdict_red_word = 2131755222;
        public static int verdict_yellow = 2131755223;
        public static int verdict_yellow_word = 2131755224;
    }

    public static final class style {
        private style() {}

        public static int Theme_Phonecheck = 2131821172;
    }
}
