package org.acra.http;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130968793;
        public static final int fontProviderAuthority = 2130968795;
        public static final int fontProviderCerts = 2130968796;
        public static final int fontProviderFetchStrategy = 2130968797;
        public static final int fontProviderFetchTimeout = 2130968798;
        public static final int fontProviderPackage = 2130968799;
        public static final int fontProviderQuery = 2130968800;
        public static final int fontStyle = 2130968801;
        public static final int fontWeight = 2130968802;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099795;
        public static final int notification_icon_bg_color = 2131099796;
        public static final int ripple_material_light = 2131099818;
        public static final int secondary_text_default_material_light = 2131099821;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131166048;
        public static final int compat_button_inset_vertical_material = 2131166049;
        public static final int compat_button_padding_horizontal_material = 2131166050;
        public static final int compat_button_padding_vertical_material = 2131166051;
        public static final int compat_control_corner_material = 2131166052;
        public static final int notification_action_icon_size = 2131166165;
        public static final int notification_action_text_size = 2131166166;
        public static final int notification_big_circle_margin = 2131166167;
        public static final int notification_content_margin_start = 2131166168;
        public static final int notification_large_icon_height = 2131166169;
        public static final int notification_large_icon_width = 2131166170;
        public static final int notification_main_column_padding_top = 2131166171;
        public static final int notification_media_narrow_margin = 2131166172;
        public static final int notification_right_icon_size = 2131166173;
        public static final int notification_right_side_padding_top = 2131166174;
        public static final int notification_small_icon_background_padding = 2131166175;
        public static final int notification_small_icon_size_as_large = 2131166176;
        public static final int notification_subtext_size = 2131166177;
        public static final int notification_top_pad = 2131166178;
        public static final int notification_top_pad_large_text = 2131166179;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231149;
        public static final int notification_bg = 2131231150;
        public static final int notification_bg_low = 2131231151;
        public static final int notification_bg_low_normal = 2131231152;
        public static final int notification_bg_low_pressed = 2131231153;
        public static final int notification_bg_normal = 2131231154;
        public static final int notification_bg_normal_pressed = 2131231155;
        public static final int notification_icon_background = 2131231156;
        public static final int notification_template_icon_bg = 2131231157;
        public static final int notification_template_icon_low_bg = 2131231158;
        public static final int notification_tile_bg = 2131231159;
        public static final int notify_panel_notification_icon_bg = 2131231160;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296325;
        public static final int action_divider = 2131296332;
        public static final int action_image = 2131296341;
        public static final int action_text = 2131296363;
        public static final int actions = 2131296367;
        public static final int async = 2131296391;
        public static final int blocking = 2131296401;
        public static final int chronometer = 2131296494;
        public static final int forever = 2131296732;
        public static final int icon = 2131296769;
        public static final int icon_group = 2131296775;
        public static final int info = 2131296806;
        public static final int italic = 2131296822;
        public static final int line1 = 2131296946;
        public static final int line3 = 2131296947;
        public static final int normal = 2131297014;
        public static final int notification_background = 2131297018;
        public static final int notification_main_column = 2131297019;
        public static final int notification_main_column_container = 2131297020;
        public static final int right_icon = 2131297119;
        public static final int right_side = 2131297120;
        public static final int tag_transition_group = 2131297281;
        public static final int text = 2131297287;
        public static final int text2 = 2131297289;
        public static final int time = 2131297342;
        public static final int title = 2131297344;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361804;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427653;
        public static final int notification_action_tombstone = 2131427654;
        public static final int notification_template_custom_big = 2131427661;
        public static final int notification_template_icon_group = 2131427662;
        public static final int notification_template_part_chronometer = 2131427666;
        public static final int notification_template_part_time = 2131427667;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131756030;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820803;
        public static final int TextAppearance_Compat_Notification_Info = 2131820804;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820806;
        public static final int TextAppearance_Compat_Notification_Time = 2131820809;
        public static final int TextAppearance_Compat_Notification_Title = 2131820811;
        public static final int Widget_Compat_NotificationActionContainer = 2131820933;
        public static final int Widget_Compat_NotificationActionText = 2131820934;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = new int[]{2130968795, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968793, 2130968801, 2130968802};
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }
}
