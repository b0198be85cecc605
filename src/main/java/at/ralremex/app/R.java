package at.ralremex.app;

public final class R {

    public static final class raw {

        private raw() {
        }

        public static int isrg_root_x1 = 2131230720;
        public static int isrg_root_x2 = 2131230721;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_RalreMex = 2131361800;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 2131492864;
    }

    private R() {
    }
}
