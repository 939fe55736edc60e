package com.talbemex.dms.helpers.camerahelper;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        /**
         * Alternate font resource.
         *
         * <p>This is the default value: @null.
         * @attr name android:font
         */
        public static final int font = 2130903451;
        /**
         * Name of the font provider's authority, specified in the xml <font-family> tag.
         *
         * <p>This is the default value: @null.
         * @attr name android:fontProviderAuthority
         */
        public static final int fontProviderAuthority = 2130903453;
        /**
         * The set of signatures that the fontProvider must match.
         *
         * <p>This is the default value: @null.
         * @attr name android:fontProviderCerts
         */
        public static final int fontProviderCerts = 2130903454;
        /**
         * Expected fetch strategy for the provider.
         *
         * @attr name android:fontProviderFetchStrategy
         */
        public static final int fontProviderFetchStrategy = 2130903455;
        /**
         * Expected timeout value for the fetching.
         *
         * @attr name android:fontProviderFetchTimeout
         */
        public static final int fontProviderFetchTimeout = 2130903456;
        /**
         * Name of the package to be verified against the provider's signatures.
         *
         * <p>This is the default value: @null.
         * @attr name android:fontProviderPackage
         */
        public static final int fontProviderPackage = 2130903457;
        /**
         * Specifies the query to be sent to the provider, to resolve the font.
         *
         * <p>This is the default value: @null.
         * @attr name android:fontProviderQuery
         */
        public static final int fontProviderQuery = 2130903458;
        /**
         * The style (italic, oblique) of the desired font, regular is used otherwise.
         *
         * @attr name android:fontStyle
         */
        public static final int fontStyle = 2130903459;
        /**
         * The desired weight of the desired font
         *
         * @attr name android:fontWeight
         */
        public static final int fontWeight = 2130903461;
    }
    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }
    public static final class color {
        private color() {}

        /**
         * Custom color for notification action button text.
         */
        public static final int notification_action_color_filter = 2131034339;
        /**
         * Default color of notification background.
         */
        public static final int notification_icon_bg_color = 2131034341;
        public static final int ripple_material_light = 2131034363;
        public static final int secondary_text_default_material_light = 2131034366;
    }
    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131099740;
        public static final int compat_button_inset_vertical_material = 2131099741;
        public static final int compat_button_padding_horizontal_material = 2131099742;
        public static final int compat_button_padding_vertical_material = 2131099743;
        public static final int compat_control_corner_material = 2131099744;
        /**
         * Size of the inline action PendingIntents
         */
        public static final int notification_action_icon_size = 2131099981;
        public static final int notification_action_text_size = 2131099982;
        public static final int notification_big_circle_margin = 2131099983;
        public static final int notification_content_margin_start = 2131099984;
        public static final int notification_large_icon_height = 2131099985;
        public static final int notification_large_icon_width = 2131099986;
        public static final int notification_main_column_padding_top = 2131099987;
        public static final int notification_media_narrow_margin = 2131099988;
        public static final int notification_right_icon_size = 2131099989;
        public static final int notification_right_side_padding_top = 2131099990;
        public static final int notification_small_icon_background_padding = 2131099991;
        public static final int notification_small_icon_size_as_large = 2131099992;
        /**
         * Default size of the notification subtext.
         */
        public static final int notification_subtext_size = 2131099993;
        public static final int notification_top_pad = 2131099994;
        public static final int notification_top_pad_large_text = 2131099995;
    }
    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131165360;
        /**
         * Default notification background
         */
        public static final int notification_bg = 2131165361;
        public static final int notification_bg_low = 2131165362;
        public static final int notification_bg_low_normal = 2131165363;
        public static final int notification_bg_low_pressed = 2131165364;
        public static final int notification_bg_normal = 2131165365;
        public static final int notification_bg_normal_pressed = 2131165366;
        /**
         * Background behind a low priority icon
         */
        public static final int notification_icon_background = 2131165367;
        /**
         * Default notification icon background
         */
        public static final int notification_template_icon_bg = 2131165368;
        public static final int notification_template_icon_low_bg = 2131165369;
        public static final int notification_tile_bg = 2131165370;
        public static final int notify_panel_notification_icon_bg = 2131165371;
    }
    public static final class id {
        private id() {}

        public static final int action_container = 2131230783;
        public static final int action_divider = 2131230785;
        public static final int action_image = 2131230786;
        public static final int action_text = 2131230792;
        public static final int actions = 2131230793;
        public static final int async = 2131230809;
        public static final int blocking = 2131230819;
        public static final int chronometer = 2131230846;
        public static final int forever = 2131230927;
        public static final int icon = 2131230947;
        public static final int icon_group = 2131230949;
        public static final int info = 2131230955;
        public static final int italic = 2131230957;
        public static final int line1 = 2131230974;
        public static final int line3 = 2131230975;
        public static final int normal = 2131231028;
        public static final int notification_background = 2131231029;
        public static final int notification_main_column = 2131231030;
        public static final int notification_main_column_container = 2131231031;
        public static final int right_icon = 2131231070;
        public static final int right_side = 2131231071;
        public static final int tag_transition_group = 2131231178;
        public static final int text = 2131231183;
        public static final int text2 = 2131231184;
        public static final int time = 2131231196;
        public static final int title = 2131231197;
    }
    public static final class integer {
        private integer() {}

        /**
         * The number of icon views displayed individually in the expanded notification layout.
         */
        public static final int status_bar_notification_info_maxnum = 2131296277;
    }
    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131427425;
        public static final int notification_action_tombstone = 2131427426;
        public static final int notification_template_custom_big = 2131427433;
        public static final int notification_template_icon_group = 2131427434;
        public static final int notification_template_part_chronometer = 2131427438;
        public static final int notification_template_part_time = 2131427439;
    }
    public static final class string {
        private string() {}

        public static final int error_camera_text_already_open = 2131689546;
        public static final int error_camera_text_configuration_failed = 2131689547;
        public static final int error_camera_text_disconnected = 2131689548;
        public static final int error_camera_text_io_error = 2131689549;
        public static final int error_camera_text_no_camera = 2131689550;
        public static final int error_camera_text_no_full_support = 2131689551;
        public static final int error_camera_text_permission_error = 2131689552;
        public static final int error_camera_text_unknown = 2131689553;
        public static final int error_camera_title_already_open = 2131689554;
        public static final int error_camera_title_configuration_failed = 2131689555;
        public static final int error_camera_title_disconnected = 2131689556;
        public static final int error_camera_title_io_error = 2131689557;
        public static final int error_camera_title_no_camera = 2131689558;
        public static final int error_camera_title_no_full_support = 2131689559;
        public static final int error_camera_title_permission_error = 2131689560;
        public static final int error_camera_title_unknown = 2131689561;
        /**
         * Content description for the notification message overflow indicator.
         */
        public static final int status_bar_notification_info_overflow = 2131689693;
    }
    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131755388;
        public static final int TextAppearance_Compat_Notification_Info = 2131755389;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755391;
        public static final int TextAppearance_Compat_Notification_Time = 2131755394;
        public static final int TextAppearance_Compat_Notification_Title = 2131755396;
        public static final int Widget_Compat_NotificationActionContainer = 2131755624;
        public static final int Widget_Compat_NotificationActionText = 2131755625;
    }
    public static final class styleable {
        private styleable() {}

        /**
         * Attributes that can be used with a FontFamilyFont.
         *
         * @see #FontFamilyFont_android_font
         * @see #FontFamilyFont_android_fontStyle
         * @see #FontFamilyFont_android_fontVariationSettings
         * @see #FontFamilyFont_android_fontWeight
         * @see #FontFamilyFont_android_ttcIndex
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontVariationSettings
         * @see #FontFamilyFont_fontWeight
         * @see #FontFamilyFont_ttcIndex
         */
        public static final int[] FontFamilyFont = {
            16844082, 16844083, 16844095, 16844143,
            16844144, 2130903451, 2130903459, 2130903460,
            2130903461, 2130903932
        };
        /**
         * Offset of android:font in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * Offset of android:fontStyle in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * Offset of android:fontVariationSettings in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * Offset of android:fontWeight in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * Offset of android:ttcIndex in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * Offset of {@link R.attr#font} in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * Offset of {@link R.attr#fontStyle} in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * Offset of the fontVariationSettings attribute in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * Offset of {@link R.attr#fontWeight} in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * Offset of the ttcIndex attribute in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * Attributes that can be used with a FontFamily.
         *
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            2130903453, 2130903454, 2130903455, 2130903456,
            2130903457, 2130903458
        };
        /**
         * Offset of {@link R.attr#fontProviderAuthority} in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * Offset of {@link R.attr#fontProviderCerts} in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * Offset of {@link R.attr#fontProviderFetchStrategy} in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * Offset of {@link R.attr#fontProviderFetchTimeout} in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * Offset of {@link R.attr#fontProviderPackage} in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * Offset of {@link R.attr#fontProviderQuery} in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
