package com.dorderia;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int buttonSize = 2130968701;
    public static final int circleCrop = 2130968752;
    public static final int close_button_style = 2130968761;
    public static final int close_button_tint = 2130968762;
    public static final int colorScheme = 2130968785;
    public static final int font = 2130968913;
    public static final int fontProviderAuthority = 2130968916;
    public static final int fontProviderCerts = 2130968917;
    public static final int fontProviderFetchStrategy = 2130968918;
    public static final int fontProviderFetchTimeout = 2130968919;
    public static final int fontProviderPackage = 2130968920;
    public static final int fontProviderQuery = 2130968921;
    public static final int fontStyle = 2130968922;
    public static final int fontWeight = 2130968924;
    public static final int imageAspectRatio = 2130968958;
    public static final int imageAspectRatioAdjust = 2130968959;
    public static final int layoutWidthPercent = 2130969001;
    public static final int layoutWidthProportion = 2130969002;
    public static final int ratio = 2130969164;
    public static final int scale = 2130969169;
    public static final int scopeUris = 2130969170;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 2131034112;
  }

  public static final class color {
    private color() {}

    public static final int background_overlay = 2131099681;
    public static final int common_google_signin_btn_text_dark = 2131099768;
    public static final int common_google_signin_btn_text_dark_default = 2131099769;
    public static final int common_google_signin_btn_text_dark_disabled = 2131099770;
    public static final int common_google_signin_btn_text_dark_focused = 2131099771;
    public static final int common_google_signin_btn_text_dark_pressed = 2131099772;
    public static final int common_google_signin_btn_text_light = 2131099773;
    public static final int common_google_signin_btn_text_light_default = 2131099774;
    public static final int common_google_signin_btn_text_light_disabled = 2131099775;
    public static final int common_google_signin_btn_text_light_focused = 2131099776;
    public static final int common_google_signin_btn_text_light_pressed = 2131099777;
    public static final int common_google_signin_btn_tint = 2131099778;
    public static final int gradient_end = 2131099840;
    public static final int gradient_start = 2131099841;
    public static final int notification_action_color_filter = 2131099933;
    public static final int notification_icon_bg_color = 2131099934;
    public static final int notification_material_background_media_default_color = 2131099935;
    public static final int primary_text_default_material_dark = 2131099944;
    public static final int ripple_material_light = 2131099956;
    public static final int secondary_text_default_material_dark = 2131099961;
    public static final int secondary_text_default_material_light = 2131099962;
  }

  public static final class dimen {
    private dimen() {}

    public static final int action_button_height = 2131165263;
    public static final int action_button_min_width = 2131165264;
    public static final int close_button_padding = 2131165276;
    public static final int close_button_size = 2131165277;
    public static final int compat_button_inset_horizontal_material = 2131165294;
    public static final int compat_button_inset_vertical_material = 2131165295;
    public static final int compat_button_padding_horizontal_material = 2131165296;
    public static final int compat_button_padding_vertical_material = 2131165297;
    public static final int compat_control_corner_material = 2131165298;
    public static final int fullscreen_layout_action_button_weight = 2131165370;
    public static final int fullscreen_layout_text_margin_end = 2131165371;
    public static final int fullscreen_layout_text_margin_start = 2131165372;
    public static final int fullscreen_layout_width_percent = 2131165373;
    public static final int layout1_primary_button_margin_bottom = 2131165389;
    public static final int layout1_primary_button_margin_top = 2131165390;
    public static final int layout1_primary_text_margin_top = 2131165391;
    public static final int layout1_secondary_text_margin_top = 2131165392;
    public static final int layout2_primary_button_margin_bottom = 2131165393;
    public static final int layout2_primary_button_margin_top = 2131165394;
    public static final int layout3_primary_button_margin_top = 2131165395;
    public static final int layout3_primary_text_margin_top = 2131165396;
    public static final int layout3_secondary_button_margin_bottom = 2131165397;
    public static final int layout3_secondary_button_margin_top = 2131165398;
    public static final int layout3_secondary_text_margin_top = 2131165399;
    public static final int layout5_margin_top = 2131165400;
    public static final int layout5_primary_button_margin_bottom = 2131165401;
    public static final int layout5_secondary_text_margin_bottom = 2131165402;
    public static final int layout5_secondary_text_margin_top = 2131165403;
    public static final int layout6_margin_top = 2131165404;
    public static final int layout6_secondary_button_margin_bottom = 2131165405;
    public static final int layout6_secondary_button_margin_top = 2131165406;
    public static final int layout6_secondary_text_margin_bottom = 2131165407;
    public static final int layout6_secondary_text_margin_top = 2131165408;
    public static final int notification_action_icon_size = 2131165588;
    public static final int notification_action_text_size = 2131165589;
    public static final int notification_big_circle_margin = 2131165590;
    public static final int notification_content_margin_start = 2131165591;
    public static final int notification_large_icon_height = 2131165592;
    public static final int notification_large_icon_width = 2131165593;
    public static final int notification_main_column_padding_top = 2131165594;
    public static final int notification_media_narrow_margin = 2131165595;
    public static final int notification_right_icon_size = 2131165596;
    public static final int notification_right_side_padding_top = 2131165597;
    public static final int notification_small_icon_background_padding = 2131165598;
    public static final int notification_small_icon_size_as_large = 2131165599;
    public static final int notification_subtext_size = 2131165600;
    public static final int notification_top_pad = 2131165601;
    public static final int notification_top_pad_large_text = 2131165602;
    public static final int popup_layout_action_button_weight = 2131165603;
    public static final int popup_layout_close_button_margin_end = 2131165604;
    public static final int popup_layout_close_button_margin_top = 2131165605;
    public static final int popup_layout_margin_bottom = 2131165606;
    public static final int popup_layout_margin_end = 2131165607;
    public static final int popup_layout_margin_start = 2131165608;
    public static final int popup_layout_margin_top = 2131165609;
    public static final int popup_layout_text_margin_end = 2131165610;
    public static final int popup_layout_text_margin_start = 2131165611;
    public static final int popup_layout_width_percent = 2131165612;
    public static final int popup_layout_width_proportion = 2131165613;
  }

  public static final class drawable {
    private drawable() {}

    public static final int common_full_open_on_phone = 2131230908;
    public static final int common_google_signin_btn_icon_dark = 2131230909;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230910;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230911;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230912;
    public static final int common_google_signin_btn_icon_disabled = 2131230913;
    public static final int common_google_signin_btn_icon_light = 2131230914;
    public static final int common_google_signin_btn_icon_light_focused = 2131230915;
    public static final int common_google_signin_btn_icon_light_normal = 2131230916;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230917;
    public static final int common_google_signin_btn_text_dark = 2131230918;
    public static final int common_google_signin_btn_text_dark_focused = 2131230919;
    public static final int common_google_signin_btn_text_dark_normal = 2131230920;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230921;
    public static final int common_google_signin_btn_text_disabled = 2131230922;
    public static final int common_google_signin_btn_text_light = 2131230923;
    public static final int common_google_signin_btn_text_light_focused = 2131230924;
    public static final int common_google_signin_btn_text_light_normal = 2131230925;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230926;
    public static final int googleg_disabled_color_18 = 2131230953;
    public static final int googleg_standard_color_18 = 2131230954;
    public static final int notification_action_background = 2131231113;
    public static final int notification_bg = 2131231114;
    public static final int notification_bg_low = 2131231115;
    public static final int notification_bg_low_normal = 2131231116;
    public static final int notification_bg_low_pressed = 2131231117;
    public static final int notification_bg_normal = 2131231118;
    public static final int notification_bg_normal_pressed = 2131231119;
    public static final int notification_icon_background = 2131231120;
    public static final int notification_template_icon_bg = 2131231121;
    public static final int notification_template_icon_low_bg = 2131231122;
    public static final int notification_tile_bg = 2131231123;
    public static final int notify_panel_notification_icon_bg = 2131231124;
  }

  public static final class id {
    private id() {}

    public static final int action0 = 2131296313;
    public static final int action_container = 2131296321;
    public static final int action_divider = 2131296323;
    public static final int action_image = 2131296324;
    public static final int action_text = 2131296332;
    public static final int actions = 2131296333;
    public static final int adjust_height = 2131296343;
    public static final int adjust_width = 2131296344;
    public static final int async = 2131296368;
    public static final int auto = 2131296372;
    public static final int blocking = 2131296380;
    public static final int both = 2131296382;
    public static final int cancel_action = 2131296458;
    public static final int chronometer = 2131296481;
    public static final int dark = 2131296533;
    public static final int end_padder = 2131296574;
    public static final int forever = 2131296607;
    public static final int height = 2131296659;
    public static final int icon = 2131296677;
    public static final int icon_group = 2131296678;
    public static final int icon_only = 2131296679;
    public static final int info = 2131296700;
    public static final int italic = 2131296706;
    public static final int layout = 2131296714;
    public static final int layout_background = 2131296715;
    public static final int layout_close_button = 2131296716;
    public static final int layout_content = 2131296717;
    public static final int layout_image = 2131296718;
    public static final int layout_primary_button = 2131296719;
    public static final int layout_primary_text = 2131296720;
    public static final int layout_secondary_button = 2131296721;
    public static final int layout_secondary_text = 2131296722;
    public static final int light = 2131296752;
    public static final int line1 = 2131296758;
    public static final int line3 = 2131296759;
    public static final int media_actions = 2131296775;
    public static final int none = 2131296830;
    public static final int normal = 2131296831;
    public static final int notification_background = 2131296833;
    public static final int notification_main_column = 2131296834;
    public static final int notification_main_column_container = 2131296835;
    public static final int right_icon = 2131296918;
    public static final int right_side = 2131296919;
    public static final int standard = 2131297002;
    public static final int status_bar_latest_event_content = 2131297011;
    public static final int style1 = 2131297018;
    public static final int style2 = 2131297019;
    public static final int style3 = 2131297020;
    public static final int style4 = 2131297021;
    public static final int style5 = 2131297022;
    public static final int text = 2131297054;
    public static final int text2 = 2131297056;
    public static final int time = 2131297078;
    public static final int title = 2131297085;
    public static final int wide = 2131297240;
    public static final int width = 2131297241;
  }

  public static final class integer {
    private integer() {}

    public static final int cancel_button_image_alpha = 2131361796;
    public static final int google_play_services_version = 2131361801;
    public static final int status_bar_notification_info_maxnum = 2131361816;
  }

  public static final class layout {
    private layout() {}

    public static final int layout1 = 2131493024;
    public static final int layout2 = 2131493025;
    public static final int layout3 = 2131493026;
    public static final int layout4 = 2131493027;
    public static final int layout5 = 2131493028;
    public static final int layout6 = 2131493029;
    public static final int notification_action = 2131493088;
    public static final int notification_action_tombstone = 2131493089;
    public static final int notification_media_action = 2131493090;
    public static final int notification_media_cancel_action = 2131493091;
    public static final int notification_template_big_media = 2131493092;
    public static final int notification_template_big_media_custom = 2131493093;
    public static final int notification_template_big_media_narrow = 2131493094;
    public static final int notification_template_big_media_narrow_custom = 2131493095;
    public static final int notification_template_custom_big = 2131493096;
    public static final int notification_template_icon_group = 2131493097;
    public static final int notification_template_lines_media = 2131493098;
    public static final int notification_template_media = 2131493099;
    public static final int notification_template_media_custom = 2131493100;
    public static final int notification_template_part_chronometer = 2131493101;
    public static final int notification_template_part_time = 2131493102;
  }

  public static final class string {
    private string() {}

    public static final int common_google_play_services_enable_button = 2131820686;
    public static final int common_google_play_services_enable_text = 2131820687;
    public static final int common_google_play_services_enable_title = 2131820688;
    public static final int common_google_play_services_install_button = 2131820689;
    public static final int common_google_play_services_install_text = 2131820690;
    public static final int common_google_play_services_install_title = 2131820691;
    public static final int common_google_play_services_notification_channel_name = 2131820692;
    public static final int common_google_play_services_notification_ticker = 2131820693;
    public static final int common_google_play_services_unknown_issue = 2131820694;
    public static final int common_google_play_services_unsupported_text = 2131820695;
    public static final int common_google_play_services_update_button = 2131820696;
    public static final int common_google_play_services_update_text = 2131820697;
    public static final int common_google_play_services_update_title = 2131820698;
    public static final int common_google_play_services_updating_text = 2131820699;
    public static final int common_google_play_services_wear_update_text = 2131820700;
    public static final int common_open_on_phone = 2131820701;
    public static final int common_signin_button_text = 2131820702;
    public static final int common_signin_button_text_long = 2131820703;
    public static final int content_image = 2131820708;
    public static final int default_web_client_id = 2131820725;
    public static final int fcm_fallback_notification_channel_label = 2131820761;
    public static final int firebase_database_url = 2131820772;
    public static final int gcm_defaultSenderId = 2131820886;
    public static final int google_api_key = 2131820895;
    public static final int google_app_id = 2131820896;
    public static final int google_crash_reporting_api_key = 2131820897;
    public static final int google_storage_bucket = 2131820898;
    public static final int project_id = 2131821161;
    public static final int status_bar_notification_info_overflow = 2131821253;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 2131886089;
    public static final int InAppTheme = 2131886382;
    public static final int TextAppearance_Compat_Notification = 2131886520;
    public static final int TextAppearance_Compat_Notification_Info = 2131886521;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131886522;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131886523;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131886524;
    public static final int TextAppearance_Compat_Notification_Media = 2131886525;
    public static final int TextAppearance_Compat_Notification_Time = 2131886526;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131886527;
    public static final int TextAppearance_Compat_Notification_Title = 2131886528;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131886529;
    public static final int Widget_Compat_NotificationActionContainer = 2131886760;
    public static final int Widget_Compat_NotificationActionText = 2131886761;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] CloseButton = { 2130968761, 2130968762 };
    public static final int CloseButton_close_button_style = 0;
    public static final int CloseButton_close_button_tint = 1;
    public static final int[] FontFamily = {
      2130968916, 2130968917, 2130968918, 2130968919,
      2130968920, 2130968921
    };
    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143,
      16844144, 2130968913, 2130968922, 2130968923,
      2130968924, 2130969333
    };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontVariationSettings = 4;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_android_ttcIndex = 3;
    public static final int FontFamilyFont_font = 5;
    public static final int FontFamilyFont_fontStyle = 6;
    public static final int FontFamilyFont_fontVariationSettings = 7;
    public static final int FontFamilyFont_fontWeight = 8;
    public static final int FontFamilyFont_ttcIndex = 9;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] InAppScrollView = { 2130969001, 2130969002 };
    public static final int InAppScrollView_layoutWidthPercent = 0;
    public static final int InAppScrollView_layoutWidthProportion = 1;
    public static final int[] LoadingImageView = { 2130968752, 2130968958, 2130968959 };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] ScalableImageView = { 2130969164, 2130969169 };
    public static final int ScalableImageView_ratio = 0;
    public static final int ScalableImageView_scale = 1;
    public static final int[] SignInButton = { 2130968701, 2130968785, 2130969170 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
