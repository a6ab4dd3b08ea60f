package androidx.drawerlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int drawerLayoutStyle;
        public static int elevation;

        static {
            drawerLayoutStyle = 2130903475;
            elevation = 2130903484;
        }

        private attr() {
        }
    }

    public static final class dimen {
        public static int def_drawer_elevation;

        static {
            def_drawer_elevation = 2131099761;
        }

        private dimen() {
        }
    }

    public static final class styleable {
        public static int DrawerLayout_elevation = 0;
        public static int[] DrawerLayout;

        static {
            int n = 2130903484;
            DrawerLayout = new int[] { n };
        }

        private styleable() {
        }
    }
}
