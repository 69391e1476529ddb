package com.mivovo.stairlights;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f020005;
        public static int bg    = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_StairLights        = 0x7f0a0012;
        public static int Theme_StairLights_Splash = 0x7f0a0013;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg   = 0x7f040009;
        public static int ic_launcher_fg   = 0x7f04000a;
        public static int ic_launcher_mono = 0x7f04000b;
        public static int ic_splash        = 0x7f04000c;
        public static int ic_stairs        = 0x7f04000d;
    }
}
