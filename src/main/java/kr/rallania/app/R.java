package kr.rallania.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_bg = 2131034165;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_fg = 2131165277;
        public static int widget_acrostic_bg = 2131165294;
        public static int widget_bg = 2131165295;
        public static int widget_btn = 2131165296;
        public static int widget_btn_primary = 2131165297;
        public static int widget_btn_secondary = 2131165298;
        public static int widget_btn_success = 2131165299;
        public static int widget_chip = 2131165300;
    }
    public static final class id {
        private id() {}
        public static int w_acrostic = 2131230898;
        public static int w_body = 2131230899;
        public static int w_brand = 2131230900;
        public static int w_domain = 2131230901;
        public static int w_items = 2131230902;
        public static int w_main = 2131230903;
        public static int w_no = 2131230904;
        public static int w_root = 2131230905;
        public static int w_title = 2131230906;
    }
    public static final class layout {
        private layout() {}
        public static int widget_memo = 2131427369;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class string {
        private string() {}
        public static int widget_desc = 2131558437;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
    }
    public static final class xml {
        private xml() {}
        public static int memo_widget_info = 2131755008;
    }
}
