package com.example.lordfilm;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 2131165277;

        private drawable() {
        }
    }

    public static final class id {
        public static int logo_image = 2131230820;
        public static int progress_bar = 2131230833;
        public static int webview = 2131230899;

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
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    private R() {
    }
}
