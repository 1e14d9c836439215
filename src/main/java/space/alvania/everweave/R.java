package space.alvania.everweave;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int launcher_source = 0x7f020000;
        public static int splash_background = 0x7f020001;
        public static int splash_portal = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f040000;
    }

    public static final class color {
        private color() { }
        public static int everweave_bg = 0x7f010000;
    }

    public static final class style {
        private style() { }
        public static int Theme_Everweave = 0x7f050000;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 0x7f060000;
        public static int data_extraction_rules = 0x7f060001;
        public static int network_security_config = 0x7f060002;
    }
}
