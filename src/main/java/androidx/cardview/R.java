package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {

        public static final int cardBackgroundColor = 2130968740;
        public static final int cardCornerRadius = 2130968741;
        public static final int cardElevation = 2130968742;
        public static final int cardMaxElevation = 2130968744;
        public static final int cardPreventCornerOverlap = 2130968745;
        public static final int cardUseCompatPadding = 2130968746;
        public static final int cardViewStyle = 2130968747;
        public static final int contentPadding = 2130968907;
        public static final int contentPaddingBottom = 2130968908;
        public static final int contentPaddingLeft = 2130968910;
        public static final int contentPaddingRight = 2130968911;
        public static final int contentPaddingTop = 2130968913;

        private attr() {
        }
    }

    public static final class color {

        public static final int cardview_dark_background = 2131099837;
        public static final int cardview_light_background = 2131099838;
        public static final int cardview_shadow_end_color = 2131099839;
        public static final int cardview_shadow_start_color = 2131099840;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165298;
        public static final int cardview_default_elevation = 2131165299;
        public static final int cardview_default_radius = 2131165300;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131886125;
        public static final int CardView = 2131886393;
        public static final int CardView_Dark = 2131886394;
        public static final int CardView_Light = 2131886395;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 0x00000001;
        public static final int CardView_android_minWidth = 0x00000000;
        public static final int CardView_cardBackgroundColor = 0x00000002;
        public static final int CardView_cardCornerRadius = 0x00000003;
        public static final int CardView_cardElevation = 0x00000004;
        public static final int CardView_cardMaxElevation = 0x00000005;
        public static final int CardView_cardPreventCornerOverlap = 0x00000006;
        public static final int CardView_cardUseCompatPadding = 0x00000007;
        public static final int CardView_contentPadding = 0x00000008;
        public static final int CardView_contentPaddingBottom = 0x00000009;
        public static final int CardView_contentPaddingLeft = 0x0000000a;
        public static final int CardView_contentPaddingRight = 0x0000000b;
        public static final int CardView_contentPaddingTop = 0x0000000c;
        public static final int[] CardView = {
            16843071, 16843072, 2130968740, 2130968741, 2130968742,
            2130968744, 2130968745, 2130968746, 2130968907, 2130968908,
            2130968910, 2130968911, 2130968913
        };

        private styleable() {
        }
    }
}
