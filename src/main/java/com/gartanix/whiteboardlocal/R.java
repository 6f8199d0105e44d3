package com.gartanix.whiteboardlocal;

public final class R {
    public static final class color {
        public static final int black = 2131034158;
        public static final int black_10 = 2131034159;
        public static final int black_80 = 2131034160;
        public static final int blue1 = 2131034161;
        public static final int blue4 = 2131034162;
        public static final int purple_200 = 2131034422;
        public static final int purple_500 = 2131034423;
        public static final int purple_700 = 2131034424;
        public static final int teal_200 = 2131034439;
        public static final int teal_700 = 2131034440;
        public static final int viiboard_splash_background_center = 2131034449;
        public static final int white = 2131034450;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_blue_round = 2131165332;
        public static final int common_white_bg_corners_20 = 2131165369;
        public static final int ic_launcher_background = 2131165440;
        public static final int ic_launcher_foreground = 2131165441;
        public static final int ic_upgrade = 2131165459;
        public static final int splash_pic = 2131165587;
        public static final int upgrade_progressbar = 2131165605;
        public static final int viiboard_splash_background = 2131165606;
        public static final int viiboard_splash_icon = 2131165607;

        private drawable() {
        }
    }

    public static final class id {
        public static final int cancel_update = 2131296442;
        public static final int downloadSubTitle = 2131296569;
        public static final int downloadTitle = 2131296570;
        public static final int download_btn = 2131296571;
        public static final int fragment_container_local = 2131296630;
        public static final int percentNum = 2131296954;
        public static final int startingText = 2131297086;
        public static final int systemFileManagerTestButton = 2131297108;
        public static final int tv_upgrade_tip = 2131297213;
        public static final int update_progress = 2131297221;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131492909;
        public static final int activity_welcome = 2131492910;
        public static final int soft_download_apk = 2131493087;
        public static final int upgrde_force_upgrde = 2131493104;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher_01 = 2131623975;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int alter_dialog_title = 2131820579;
        public static final int app_name = 2131820586;
        public static final int external_image_import_failed = 2131820624;
        public static final int file_manager_operations_test = 2131820639;
        public static final int file_manager_safe_write_test = 2131820640;
        public static final int file_manager_save_failed = 2131820641;
        public static final int file_manager_saved = 2131820642;
        public static final int file_manager_simple_storage_test = 2131820643;
        public static final int file_manager_test_button = 2131820644;
        public static final int find_new_version = 2131820645;
        public static final int install_faild = 2131820648;
        public static final int install_faild_cert = 2131820649;
        public static final int install_faild_ver = 2131820650;
        public static final int install_invalid_apk = 2131820651;
        public static final int install_invalid_uri = 2131820652;
        public static final int install_ok = 2131820653;
        public static final int unknown_message_tips = 2131820927;
        public static final int upgrade_access_again = 2131820933;
        public static final int upgrade_access_cancel = 2131820934;
        public static final int upgrade_access_title = 2131820935;
        public static final int upgrade_foce_upgrade_tip = 2131820936;
        public static final int upgrade_install = 2131820937;
        public static final int upgrade_install_alert = 2131820938;
        public static final int upgrade_permission_no = 2131820939;
        public static final int upgrade_permission_yes = 2131820940;
        public static final int upgrade_upgrade_text = 2131820941;
        public static final int upgrade_version_name = 2131820942;
        public static final int viiboard_starting = 2131820944;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Whiteboard = 2131886591;
        public static final int Theme_Whiteboard_Splash = 2131886592;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2132082689;

        private xml() {
        }
    }

    private R() {
    }
}
