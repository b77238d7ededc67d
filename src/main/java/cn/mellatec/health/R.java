package cn.mellatec.health;

// Android 资源常量
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_stat_tg = 2130968585;
        public static int brand_logo = 2130968577;
        public static int ic_launcher_full = 2130968584;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        private xml() {}
    }

    public static final class style {
        public static int Theme_MellaTec = 2131361802;
        private style() {}
    }

    @SuppressWarnings("unused")
    public static final class color {
        public static int cream = 2130837508;
        public static int sage = 2130837511;
        private color() {}
    }
}
