package com.ralrevia.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int adventure_islands = 0x7f010000;
        public static int adventure_worlds = 0x7f010001;
        public static int fox_explorer = 0x7f010002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        public static int AppThemeBase = 0x7f040001;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;

        private xml() {}
    }
}
