package androidx.coordinatorlayout;

public final class R {

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903140;
        public static int keylines = 2130903197;
        public static int layout_anchor = 2130903201;
        public static int layout_anchorGravity = 2130903202;
        public static int layout_behavior = 2130903203;
        public static int layout_dodgeInsetEdges = 2130903204;
        public static int layout_insetEdge = 2130903205;
        public static int layout_keyline = 2130903206;
        public static int statusBarBackground = 2130903276;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131230785;
        public static int end = 2131230812;
        public static int left = 2131230831;
        public static int none = 2131230840;
        public static int right = 2131230853;
        public static int start = 2131230886;
        public static int top = 2131230912;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131624299;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130903197, 2130903276};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903201, 2130903202, 2130903203, 2130903204, 2130903205, 2130903206};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }

    private R() {
    }
}
