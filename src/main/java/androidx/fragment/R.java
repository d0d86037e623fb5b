package androidx.fragment;

public final class R {
  private R() {}

  public static final class anim {

    private anim() {}

    public static int fragment_fast_out_extra_slow_in = 0x7f010018;
  }

  public static final class animator {

    private animator() {}

    public static int fragment_close_enter = 0x7f020000;

    public static int fragment_close_exit = 0x7f020001;

    public static int fragment_fade_enter = 0x7f020002;

    public static int fragment_fade_exit = 0x7f020003;

    public static int fragment_open_enter = 0x7f020004;

    public static int fragment_open_exit = 0x7f020005;
  }

  public static final class attr {

    private attr() {}

    public static int alpha = 0x7f030029;

    public static int font = 0x7f030081;

    public static int fontProviderAuthority = 0x7f030083;

    public static int fontProviderCerts = 0x7f030084;

    public static int fontProviderFetchStrategy = 0x7f030085;

    public static int fontProviderFetchTimeout = 0x7f030086;

    public static int fontProviderPackage = 0x7f030087;

    public static int fontProviderQuery = 0x7f030088;

    public static int fontStyle = 0x7f03008a;

    public static int fontVariationSettings = 0x7f03008b;

    public static int fontWeight = 0x7f03008c;

    public static int ttcIndex = 0x7f030114;
  }

  public static final class color {

    private color() {}

    public static int notification_action_color_filter = 0x7f050043;

    public static int notification_icon_bg_color = 0x7f050044;

    public static int ripple_material_light = 0x7f05004e;

    public static int secondary_text_default_material_light = 0x7f050050;
  }

  public static final class dimen {

    private dimen() {}

    public static int compat_button_inset_horizontal_material = 0x7f060051;

    public static int compat_button_inset_vertical_material = 0x7f060052;

    public static int compat_button_padding_horizontal_material = 0x7f060053;

    public static int compat_button_padding_vertical_material = 0x7f060054;

    public static int compat_control_corner_material = 0x7f060055;

    public static int compat_notification_large_icon_max_height = 0x7f060056;

    public static int compat_notification_large_icon_max_width = 0x7f060057;

    public static int notification_action_icon_size = 0x7f060061;

    public static int notification_action_text_size = 0x7f060062;

    public static int notification_big_circle_margin = 0x7f060063;

    public static int notification_content_margin_start = 0x7f060064;

    public static int notification_large_icon_height = 0x7f060065;

    public static int notification_large_icon_width = 0x7f060066;

    public static int notification_main_column_padding_top = 0x7f060067;

    public static int notification_media_narrow_margin = 0x7f060068;

    public static int notification_right_icon_size = 0x7f060069;

    public static int notification_right_side_padding_top = 0x7f06006a;

    public static int notification_small_icon_background_padding = 0x7f06006b;

    public static int notification_small_icon_size_as_large = 0x7f06006c;

    public static int notification_subtext_size = 0x7f06006d;

    public static int notification_top_pad = 0x7f06006e;

    public static int notification_top_pad_large_text = 0x7f06006f;
  }

  public static final class drawable {

    private drawable() {}

    public static int notification_action_background = 0x7f070058;

    public static int notification_bg = 0x7f070059;

    public static int notification_bg_low = 0x7f07005a;

    public static int notification_bg_low_normal = 0x7f07005b;

    public static int notification_bg_low_pressed = 0x7f07005c;

    public static int notification_bg_normal = 0x7f07005d;

    public static int notification_bg_normal_pressed = 0x7f07005e;

    public static int notification_icon_background = 0x7f07005f;

    public static int notification_template_icon_bg = 0x7f070060;

    public static int notification_template_icon_low_bg = 0x7f070061;

    public static int notification_tile_bg = 0x7f070062;

    public static int notify_panel_notification_icon_bg = 0x7f070063;
  }

  public static final class id {

    private id() {}

    public static int accessibility_action_clickable_span = 0x7f080009;

    public static int accessibility_custom_action_0 = 0x7f08000a;

    public static int accessibility_custom_action_1 = 0x7f08000b;

    public static int accessibility_custom_action_10 = 0x7f08000c;

    public static int accessibility_custom_action_11 = 0x7f08000d;

    public static int accessibility_custom_action_12 = 0x7f08000e;

    public static int accessibility_custom_action_13 = 0x7f08000f;

    public static int accessibility_custom_action_14 = 0x7f080010;

    public static int accessibility_custom_action_15 = 0x7f080011;

    public static int accessibility_custom_action_16 = 0x7f080012;

    public static int accessibility_custom_action_17 = 0x7f080013;

    public static int accessibility_custom_action_18 = 0x7f080014;

    public static int accessibility_custom_action_19 = 0x7f080015;

    public static int accessibility_custom_action_2 = 0x7f080016;

    public static int accessibility_custom_action_20 = 0x7f080017;

    public static int accessibility_custom_action_21 = 0x7f080018;

    public static int accessibility_custom_action_22 = 0x7f080019;

    public static int accessibility_custom_action_23 = 0x7f08001a;

    public static int accessibility_custom_action_24 = 0x7f08001b;

    public static int accessibility_custom_action_25 = 0x7f08001c;

    public static int accessibility_custom_action_26 = 0x7f08001d;

    public static int accessibility_custom_action_27 = 0x7f08001e;

    public static int accessibility_custom_action_28 = 0x7f08001f;

    public static int accessibility_custom_action_29 = 0x7f080020;

    public static int accessibility_custom_action_3 = 0x7f080021;

    public static int accessibility_custom_action_30 = 0x7f080022;

    public static int accessibility_custom_action_31 = 0x7f080023;

    public static int accessibility_custom_action_4 = 0x7f080024;

    public static int accessibility_custom_action_5 = 0x7f080025;

    public static int accessibility_custom_action_6 = 0x7f080026;

    public static int accessibility_custom_action_7 = 0x7f080027;

    public static int accessibility_custom_action_8 = 0x7f080028;

    public static int accessibility_custom_action_9 = 0x7f080029;

    public static int action_container = 0x7f080031;

    public static int action_divider = 0x7f080033;

    public static int action_image = 0x7f080034;

    public static int action_text = 0x7f08003a;

    public static int actions = 0x7f08003b;

    public static int async = 0x7f080046;

    public static int blocking = 0x7f080048;

    public static int chronometer = 0x7f080071;

    public static int dialog_button = 0x7f080080;

    public static int forever = 0x7f080086;

    public static int fragment_container_view_tag = 0x7f080088;

    public static int icon = 0x7f08008c;

    public static int icon_group = 0x7f08008d;

    public static int info = 0x7f080090;

    public static int italic = 0x7f080091;

    public static int line1 = 0x7f080092;

    public static int line3 = 0x7f080093;

    public static int normal = 0x7f08009b;

    public static int notification_background = 0x7f08009c;

    public static int notification_main_column = 0x7f08009d;

    public static int notification_main_column_container = 0x7f08009e;

    public static int right_icon = 0x7f0800af;

    public static int right_side = 0x7f0800b0;

    public static int special_effects_controller_view_tag = 0x7f0800c9;

    public static int tag_accessibility_actions = 0x7f0800d6;

    public static int tag_accessibility_clickable_spans = 0x7f0800d7;

    public static int tag_accessibility_heading = 0x7f0800d8;

    public static int tag_accessibility_pane_title = 0x7f0800d9;

    public static int tag_screen_reader_focusable = 0x7f0800dd;

    public static int tag_transition_group = 0x7f0800df;

    public static int tag_unhandled_key_event_manager = 0x7f0800e0;

    public static int tag_unhandled_key_listeners = 0x7f0800e1;

    public static int text = 0x7f0800e3;

    public static int text2 = 0x7f0800e4;

    public static int time = 0x7f0800e7;

    public static int title = 0x7f0800e8;

    public static int view_tree_lifecycle_owner = 0x7f0800f1;

    public static int view_tree_saved_state_registry_owner = 0x7f0800f3;

    public static int view_tree_view_model_store_owner = 0x7f0800f4;

    public static int visible_removing_fragment_view_tag = 0x7f0800f5;
  }

  public static final class integer {

    private integer() {}

    public static int status_bar_notification_info_maxnum = 0x7f090004;
  }

  public static final class layout {

    private layout() {}

    public static int custom_dialog = 0x7f0b001e;

    public static int notification_action = 0x7f0b0025;

    public static int notification_action_tombstone = 0x7f0b0026;

    public static int notification_template_custom_big = 0x7f0b0027;

    public static int notification_template_icon_group = 0x7f0b0028;

    public static int notification_template_part_chronometer = 0x7f0b0029;

    public static int notification_template_part_time = 0x7f0b002a;
  }

  public static final class string {

    private string() {}

    public static int status_bar_notification_info_overflow = 0x7f0e0094;
  }

  public static final class style {

    private style() {}

    public static int TextAppearance_Compat_Notification = 0x7f0f00ec;

    public static int TextAppearance_Compat_Notification_Info = 0x7f0f00ed;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f0f00ee;

    public static int TextAppearance_Compat_Notification_Time = 0x7f0f00ef;

    public static int TextAppearance_Compat_Notification_Title = 0x7f0f00f0;

    public static int Widget_Compat_NotificationActionContainer = 0x7f0f015d;

    public static int Widget_Compat_NotificationActionText = 0x7f0f015e;
  }

  public static final class styleable {

    private styleable() {}

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int FontFamily_fontProviderSystemFontFamily = 6;

    public static int FragmentContainerView_android_name;

    public static int FragmentContainerView_android_tag = 1;

    public static int Fragment_android_id = 1;

    public static int Fragment_android_name;

    public static int Fragment_android_tag = 2;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = {
      0x010101a5, 0x0101031f, 0x01010647, 0x7f030029, 0x7f03009c
    };

    public static int[] FontFamily = {
      0x7f030083,
      0x7f030084,
      0x7f030085,
      0x7f030086,
      0x7f030087,
      0x7f030088,
      0x7f030089
    };

    public static int[] FontFamilyFont = {
      0x01010532,
      0x01010533,
      0x0101053f,
      0x0101056f,
      0x01010570,
      0x7f030081,
      0x7f03008a,
      0x7f03008b,
      0x7f03008c,
      0x7f030114
    };

    public static int[] Fragment = {0x01010003, 0x010100d0, 0x010100d1};

    public static int[] FragmentContainerView = {0x01010003, 0x010100d1};

    public static int[] GradientColor = {
      0x0101019d,
      0x0101019e,
      0x010101a1,
      0x010101a2,
      0x010101a3,
      0x010101a4,
      0x01010201,
      0x0101020b,
      0x01010510,
      0x01010511,
      0x01010512,
      0x01010513
    };

    public static int[] GradientColorItem = {0x010101a5, 0x01010514};
  }
}
