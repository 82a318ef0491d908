package com.example.iptvspeedtest;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent_red = 0x7f05001b;
        public static int bg_black = 0x7f050022;
        public static int black = 0x7f050023;
        public static int dark_red = 0x7f050030;
        public static int panel_dark = 0x7f0502ee;
        public static int primary_red = 0x7f0502f3;
        public static int purple_200 = 0x7f0502f8;
        public static int purple_500 = 0x7f0502f9;
        public static int purple_700 = 0x7f0502fa;
        public static int teal_200 = 0x7f050307;
        public static int teal_700 = 0x7f050308;
        public static int white = 0x7f05030b;
    }
    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f070079;
        public static int button_selector = 0x7f070082;
        public static int circle_button = 0x7f070083;
        public static int speedometer_bg = 0x7f0700dc;
    }
    public static final class id {
        private id() {}
        public static int btnBack = 0x7f080062;
        public static int btnDialogClose = 0x7f080063;
        public static int btnFastTest = 0x7f080064;
        public static int btnStartTest = 0x7f080065;
        public static int btnStopVpn = 0x7f080066;
        public static int btnVpnCloudflare = 0x7f080067;
        public static int btnVpnGoogle = 0x7f080068;
        public static int left_panel_container = 0x7f0800ef;
        public static int pbSpeed = 0x7f080161;
        public static int resAdvice = 0x7f08016e;
        public static int resDownload = 0x7f08016f;
        public static int resPing = 0x7f080170;
        public static int resUpload = 0x7f080171;
        public static int right_panel = 0x7f080176;
        public static int tvDnsIptvStatus = 0x7f0801e5;
        public static int tvDownload = 0x7f0801e6;
        public static int tvIP = 0x7f0801e7;
        public static int tvISP = 0x7f0801e8;
        public static int tvJitter = 0x7f0801e9;
        public static int tvPing = 0x7f0801ea;
        public static int tvSpeedValue = 0x7f0801eb;
        public static int tvTestType = 0x7f0801ec;
        public static int tvTimer = 0x7f0801ed;
        public static int tvUpload = 0x7f0801ee;
        public static int tvVpnStatus = 0x7f0801ef;
        public static int webViewFast = 0x7f0801fe;
    }
    public static final class layout {
        private layout() {}
        public static int activity_fast_test = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int dialog_result = 0x7f0b002e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }
    public static final class style {
        private style() {}
        public static int FullScreenDialog = 0x7f100122;
        public static int Theme_IPTVProject = 0x7f100228;
    }
}
