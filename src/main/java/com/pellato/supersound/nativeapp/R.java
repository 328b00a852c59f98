package com.pellato.supersound.nativeapp;

public final class R {
    private R() { }
    public static final class color { private color() { }
        public static int supersound_launcher_background = 0x7F020006;
    }
    public static final class drawable { private drawable() { }
        public static int supersound_launch_background = 0x7F040013;
        public static int supersound_launcher_logo = 0x7F040014;
        public static int supersound_splash_icon = 0x7F040015;
        public static int supersound_wave_logo = 0x7F040016;
    }
    public static final class mipmap { private mipmap() { }
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }
    public static final class style { private style() { }
        public static int Theme_SuperSound = 0x7F0A000A;
    }
    public static final class xml { private xml() { }
        public static int preview_update_paths = 0x7F0C0000;
    }
}
