package com.weldevel.dialog;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int error_x_in = 0x7f010016;
        public static final int modal_in = 0x7f010019;
        public static final int modal_out = 0x7f01001a;

        private anim() {
        }
    }

    public static final class array {
        public static final int colors = 0x7f030000;

        private array() {
        }
    }

    public static final class attr {
        public static final int cardBackgroundColor = 0x7f04003d;
        public static final int cardCornerRadius = 0x7f04003e;
        public static final int cardElevation = 0x7f04003f;
        public static final int cardMaxElevation = 0x7f040040;
        public static final int cardPreventCornerOverlap = 0x7f040041;
        public static final int cardUseCompatPadding = 0x7f040042;
        public static final int contentPadding = 0x7f040064;
        public static final int contentPaddingBottom = 0x7f040065;
        public static final int contentPaddingLeft = 0x7f040066;
        public static final int contentPaddingRight = 0x7f040067;
        public static final int contentPaddingTop = 0x7f040068;
        public static final int cpbStyle = 0x7f04006c;
        public static final int cpb_color = 0x7f04006d;
        public static final int cpb_colors = 0x7f04006e;
        public static final int cpb_max_sweep_angle = 0x7f04006f;
        public static final int cpb_min_sweep_angle = 0x7f040070;
        public static final int cpb_rotation_speed = 0x7f040071;
        public static final int cpb_stroke_width = 0x7f040072;
        public static final int cpb_sweep_speed = 0x7f040073;

        private attr() {
        }
    }

    public static final class color {
        public static final int blue_btn_bg_color = 0x7f06001e;
        public static final int blue_btn_bg_pressed_color = 0x7f06001f;
        public static final int button_text_color = 0x7f060029;
        public static final int cardview_dark_background = 0x7f06002b;
        public static final int cardview_light_background = 0x7f06002c;
        public static final int cardview_shadow_end_color = 0x7f06002d;
        public static final int cardview_shadow_start_color = 0x7f06002e;
        public static final int cpb_default_color = 0x7f060064;
        public static final int error_stroke_color = 0x7f06006f;
        public static final int float_transparent = 0x7f060073;
        public static final int gray_btn_bg_color = 0x7f060078;
        public static final int gray_btn_bg_pressed_color = 0x7f060079;
        public static final int material_blue_grey_80 = 0x7f060098;
        public static final int material_blue_grey_90 = 0x7f06009a;
        public static final int material_blue_grey_95 = 0x7f06009c;
        public static final int material_deep_teal_20 = 0x7f06009e;
        public static final int material_deep_teal_50 = 0x7f0600a0;
        public static final int pocket_color_1 = 0x7f0600a4;
        public static final int pocket_color_2 = 0x7f0600a5;
        public static final int pocket_color_3 = 0x7f0600a6;
        public static final int pocket_color_4 = 0x7f0600a7;
        public static final int red_btn_bg_color = 0x7f0600b5;
        public static final int red_btn_bg_pressed_color = 0x7f0600b6;
        public static final int success_stroke_color = 0x7f0600bf;
        public static final int sweet_dialog_bg_color = 0x7f0600c0;
        public static final int text_color = 0x7f0600cb;
        public static final int trans_success_stroke_color = 0x7f0600d6;
        public static final int warning_stroke_color = 0x7f0600da;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 0x7f070040;
        public static final int cardview_default_elevation = 0x7f070041;
        public static final int cardview_default_radius = 0x7f070042;
        public static final int cpb_default_stroke_width = 0x7f070046;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_btn_blue = 0x7f08004b;
        public static final int bg_btn_gray = 0x7f08004d;
        public static final int bg_circle_green = 0x7f08005f;
        public static final int error_center_x = 0x7f080197;
        public static final int error_circle = 0x7f080198;

        private drawable() {
        }
    }

    public static final class id {
        public static final int cancel_button = 0x7f090047;
        public static final int confirm_button = 0x7f0900b5;
        public static final int dialog_buttons = 0x7f0900cb;
        public static final int dialog_content = 0x7f0900cc;
        public static final int dialog_error = 0x7f0900cd;
        public static final int dialog_progress = 0x7f0900ce;
        public static final int dialog_success = 0x7f0900cf;
        public static final int dialog_title = 0x7f0900d0;

        private id() {
        }
    }

    public static final class integer {
        public static final int cpb_default_max_sweep_angle = 0x7f0a0004;
        public static final int cpb_default_min_sweep_angle = 0x7f0a0005;

        private integer() {
        }
    }

    public static final class layout {
        public static final int view_easy_dialog = 0x7f0b0147;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0f001a;
        public static final int cpb_default_rotation_speed = 0x7f0f0033;
        public static final int cpb_default_sweep_speed = 0x7f0f0034;

        private string() {
        }
    }

    public static final class style {
        public static final int CPB = 0x7f10008d;
        public static final int CardView = 0x7f10008e;
        public static final int CardView_Dark = 0x7f10008f;
        public static final int CardView_Light = 0x7f100090;
        public static final int CircularProgressBar = 0x7f100091;
        public static final int Theme_SmoothProgressBarDefaults = 0x7f1000ec;
        public static final int alert_dialog = 0x7f100136;
        public static final int dialog_blue_button = 0x7f100137;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView = {0x7f04003d, 0x7f04003e, 0x7f04003f, 0x7f040040, 0x7f040041, 0x7f040042, 0x7f040064, 0x7f040065, 0x7f040066, 0x7f040067, 0x7f040068};
        public static final int CardView_cardBackgroundColor = 0;
        public static final int CardView_cardCornerRadius = 1;
        public static final int CardView_cardElevation = 2;
        public static final int CardView_cardMaxElevation = 3;
        public static final int CardView_cardPreventCornerOverlap = 4;
        public static final int CardView_cardUseCompatPadding = 5;
        public static final int CardView_contentPadding = 6;
        public static final int CardView_contentPaddingBottom = 7;
        public static final int CardView_contentPaddingLeft = 8;
        public static final int CardView_contentPaddingRight = 9;
        public static final int CardView_contentPaddingTop = 10;
        public static final int[] CircularProgressBar = {0x7f04006c, 0x7f04006d, 0x7f04006e, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073};
        public static final int CircularProgressBar_cpbStyle = 0;
        public static final int CircularProgressBar_cpb_color = 1;
        public static final int CircularProgressBar_cpb_colors = 2;
        public static final int CircularProgressBar_cpb_max_sweep_angle = 3;
        public static final int CircularProgressBar_cpb_min_sweep_angle = 4;
        public static final int CircularProgressBar_cpb_rotation_speed = 5;
        public static final int CircularProgressBar_cpb_stroke_width = 6;
        public static final int CircularProgressBar_cpb_sweep_speed = 7;

        private styleable() {
        }
    }
}
