package com.alvarex.sudoku;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static  int ic_launcher_background = 0x7f040008;
        public static  int ic_launcher_foreground = 0x7f040009;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static  int ic_launcher = 0x7f080000;
        public static  int ic_launcher_background = 0x7f080001;
        public static  int ic_launcher_foreground = 0x7f080002;
        public static  int ic_launcher_monochrome = 0x7f080003;
        public static  int ic_launcher_round = 0x7f080004;

        private mipmap() {
        }
    }

    public static final class string {
        public static  int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static  int GdxTheme = 0x7f0a0000;

        private style() {
        }
    }
}
