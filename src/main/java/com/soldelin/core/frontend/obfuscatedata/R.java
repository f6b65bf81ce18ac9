package com.soldelin.core.frontend.obfuscatedata;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f130022;
        public static int file_name = 0x7f1300b3;
        public static int inno_key = 0x7f1300ca;
        public static int obfuscator = 0x7f13016e;
        private string() {}
    }
}
