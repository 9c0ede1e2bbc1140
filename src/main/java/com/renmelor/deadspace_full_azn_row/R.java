package com.renmelor.deadspace_full_azn_row;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int deadspace=0x7f020000;
        public static final int deadspaceround=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class layout {
        public static final int download_fail=0x7f030000;
        public static final int download_ok=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int download_fail=0x7f050003;
        public static final int download_ok=0x7f050002;
        public static final int xperiaplayoptimized_content=0x7f050001;
    }
    public static final class style {
        public static final int Theme_NoBackgroundFullscreen=0x7f040000; // 2130968576
    }
}
