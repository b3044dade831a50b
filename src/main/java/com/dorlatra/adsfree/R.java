package com.dorlatra.adsfree;

public final class R {

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034701;
        public static final int purple_500 = 2131034702;
        public static final int purple_700 = 2131034703;
        public static final int teal_200 = 2131034717;
        public static final int teal_700 = 2131034718;
        public static final int white = 2131034724;

        private color() {
        }
    }

    public static final class id {
        public static final int webview = 2131231201;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_AdsFree = 2131755512;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886082;
        public static final int network = 2131886083;

        private xml() {
        }
    }

    private R() {
    }
}
