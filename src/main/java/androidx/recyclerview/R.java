package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;

        static {
            recyclerViewStyle = 2130904056;
            fastScrollEnabled = 2130903556;
            fastScrollVerticalThumbDrawable = 2130903559;
            fastScrollVerticalTrackDrawable = 2130903560;
            fastScrollHorizontalThumbDrawable = 2130903557;
            fastScrollHorizontalTrackDrawable = 2130903558;
            layoutManager = 2130903740;
            reverseLayout = 2130904062;
            spanCount = 2130904131;
            stackFromEnd = 2130904142;
        }

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131099823;
        public static int fastscroll_margin = 2131099824;
        public static int fastscroll_minimum_range = 2131099825;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131099849;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131099850;
        public static int item_touch_helper_swipe_escape_velocity = 2131099851;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131231032;

        private id() {
        }
    }

    public static final class styleable {
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        public static int[] RecyclerView;

        static {
            int[] n = new int[12];
            n[0] = 16842948;
            n[1] = 16842987;
            n[2] = 16842993;
            n[3] = 2130903556;
            n[4] = 2130903557;
            n[5] = 2130903558;
            n[6] = 2130903559;
            n[7] = 2130903560;
            n[8] = 2130903740;
            n[9] = 2130904062;
            n[10] = 2130904131;
            n[11] = 2130904142;
            RecyclerView = n;
        }

        private styleable() {
        }
    }
}
