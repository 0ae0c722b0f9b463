package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {

        public static final int coordinatorLayoutStyle = 2130968917;
        public static final int keylines = 2130969215;
        public static final int layout_anchor = 2130969230;
        public static final int layout_anchorGravity = 2130969231;
        public static final int layout_behavior = 2130969232;
        public static final int layout_dodgeInsetEdges = 2130969281;
        public static final int layout_insetEdge = 2130969291;
        public static final int layout_keyline = 2130969292;
        public static final int statusBarBackground = 2130969628;

        private attr() {
        }
    }

    public static final class id {

        public static final int bottom = 2131296503;
        public static final int end = 2131296675;
        public static final int left = 2131296941;
        public static final int none = 2131297054;
        public static final int right = 2131297137;
        public static final int start = 2131297237;
        public static final int top = 2131297326;

        private id() {
        }
    }

    public static final class style {

        public static final int Widget_Support_CoordinatorLayout = 2131887256;

        private style() {
        }
    }

    public static final class styleable {

        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static final int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
        public static final int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static final int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
        public static final int CoordinatorLayout_keylines = 0x00000000;
        public static final int CoordinatorLayout_statusBarBackground = 0x00000001;
        public static final int[] CoordinatorLayout = {
            2130969215, 2130969628
        };
        public static final int[] CoordinatorLayout_Layout = {
            0x010100b3, 2130969230, 2130969231, 2130969232, 2130969281,
            2130969291, 2130969292
        };

        private styleable() {
        }
    }
}
