package com.velraria.manager.sdk;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034192;
        public static int purple_500 = 2131034193;
        public static int purple_700 = 2131034194;
        public static int teal_200 = 2131034207;
        public static int teal_700 = 2131034208;
        public static int white = 2131034211;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;

        private drawable() {
        }
    }

    public static final class id {
        public static int canceAuto = 2131230787;
        public static int canceBaping = 2131230788;
        public static int canceBapingPwd = 2131230789;
        public static int canceUninstall = 2131230790;
        public static int canceUsbPersion = 2131230791;
        public static int edit = 2131230809;
        public static int getDeviceInfo = 2131230820;
        public static int info = 2131230829;
        public static int openCash = 2131230847;
        public static int setAuto = 2131230871;
        public static int setBaping = 2131230872;
        public static int setUninstall = 2131230873;
        public static int setUsbPersion = 2131230874;
        public static int tv_info = 2131230914;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755010;

        private xml() {
        }
    }

    private R() {
    }
}
