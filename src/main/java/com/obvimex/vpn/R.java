package com.obvimex.vpn;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f040000;
    }

    public static final class id {
        private id() {
        }

        public static int appsContainer = 0x7f030000;
        public static int connectButton = 0x7f030001;
        public static int countrySpinner = 0x7f030002;
        public static int disconnectButton = 0x7f030003;
        public static int importProfileButton = 0x7f030004;
        public static int logText = 0x7f030005;
        public static int profileSpinner = 0x7f030006;
        public static int refreshAppsButton = 0x7f030007;
        public static int selectedProfileText = 0x7f030008;
        public static int selfHostedButton = 0x7f030009;
        public static int splitModeSpinner = 0x7f03000a;
        public static int statusBannerText = 0x7f03000b;
        public static int statusSummaryText = 0x7f03000c;
    }

    public static final class string {
        private string() {
        }

        public static int activity_title = 0x7f050000;
        public static int app_name = 0x7f050001;
        public static int brand_name = 0x7f050002;
        public static int connect_vpn = 0x7f050003;
        public static int control_title = 0x7f050004;
        public static int country_label = 0x7f050005;
        public static int disconnect_vpn = 0x7f050006;
        public static int header_subtitle = 0x7f050007;
        public static int import_profile = 0x7f050008;
        public static int profile_hint = 0x7f050009;
        public static int profile_label = 0x7f05000a;
        public static int profile_title = 0x7f05000b;
        public static int refresh_apps = 0x7f05000c;
        public static int self_hosted_note = 0x7f05000d;
        public static int split_hint = 0x7f05000e;
        public static int split_title = 0x7f05000f;
        public static int status_title = 0x7f050010;
        public static int website_url = 0x7f050011;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_card = 0x7f020000;
        public static int bg_primary_button = 0x7f020001;
        public static int bg_screen = 0x7f020002;
        public static int bg_secondary_button = 0x7f020003;
        public static int bg_status = 0x7f020004;
        public static int ic_obvimex_logo = 0x7f020005;
        public static int ic_launcher = 0x7f020006;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Obvimex = 0x7f060000;
    }

    public static final class color {
        private color() {
        }

        public static int brand_blue = 0x7f080000;
        public static int brand_cyan = 0x7f080001;
        public static int card = 0x7f080002;
        public static int ink = 0x7f080003;
        public static int ink_soft = 0x7f080004;
        public static int sand = 0x7f080005;
        public static int signal_error = 0x7f080006;
        public static int signal_ready = 0x7f080007;
        public static int signal_warn = 0x7f080008;
        public static int status_bg = 0x7f080009;
        public static int stroke = 0x7f08000a;
        public static int terracotta = 0x7f08000b;
        public static int terracotta_dark = 0x7f08000c;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f070000;
    }
}
