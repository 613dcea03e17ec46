package com.meldelix.resources;

/**
 * Helper class used to hold resource fields for the current app
 */
public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static final int app_icon = 2131755008;
    public static final int app_icon_round = 2131755011;
    public static final int app_icon_foreground = 2131755010;
    public static final int app_icon_background = 2131755009;
  }

  public static final class bool {
    private bool() {}

    public static final int ga_autoActivityTracking = 2131034118;
  }

  public static final class drawable {
    private drawable() {}

    public static final int app_icon = 2131230853;
    public static final int btn_close_on = 2131230915;
    public static final int btn_close_off = 2131230914;
    public static final int timer_circle = 2131231414;
    public static final int round_shape_button = 2131231410;
    public static final int notification_icon = 2131231372;
    public static final int unity_notification_icon = 2131231427;
    public static final int progress_color = 2131231409;
    public static final int android_icon = 2131230852;
  }

  public static final class string {
    private string() {}

    public static final int PaymentStoreBuildType = 2131951635;
    public static final int S3AssetURL = 2131951636;
    public static final int app_id = 2131951667;
    public static final int app_name_custom = 2131951669;
    public static final int fb_app_id = 2131951838;
    public static final int ga_trackingId = 2131951841;
    public static final int txt_confirmation_message = 2131952101;
    public static final int txt_dialog_no = 2131952102;
    public static final int txt_dialog_remember = 2131952103;
    public static final int txt_dialog_title = 2131952104;
    public static final int txt_dialog_yes = 2131952105;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 2132148227;
    public static final int network_security_config = 2132148231;
  }

  public static final class raw {
    private raw() {}

    public static final int custom_notification_sound_01 = 2131886083;
    public static final int custom_notification_sound_02 = 2131886084;
    public static final int custom_notification_sound_03 = 2131886085;
  }

  public static final class id {
    private id() {}

    public static final int notification_icon = 2131362529;
    public static final int notification_expanded_100 = 2131362525;
    public static final int notification_expanded_200 = 2131362526;
    public static final int dialog_no = 2131362015;
    public static final int dialog_remember_preference = 2131362016;
    public static final int dialog_text = 2131362017;
    public static final int dialog_yes = 2131362018;
    public static final int notification = 2131362523;
    public static final int notification_image = 2131362530;
    public static final int notification_expanded_image_100 = 2131362527;
    public static final int notification_expanded_image_200 = 2131362528;
    public static final int notification_linear_parent_noscale = 2131362531;
    public static final int notification_linear_parent_scale = 2131362533;
    public static final int notification_linear_parent_noscale_image = 2131362532;
    public static final int notification_linear_parent_scale_image = 2131362534;
    public static final int notification_linear_wrap_noscale = 2131362535;
    public static final int notification_linear_wrap_scale = 2131362537;
    public static final int notification_linear_wrap_noscale_image = 2131362536;
    public static final int notification_linear_wrap_scale_image = 2131362538;
    public static final int notification_relative_parent_noscale = 2131362541;
    public static final int notification_relative_parent_scale = 2131362543;
    public static final int notification_relative_parent_noscale_image = 2131362542;
    public static final int notification_relative_parent_scale_image = 2131362544;
    public static final int notification_relative_wrap_noscale = 2131362545;
    public static final int notification_relative_wrap_scale = 2131362547;
    public static final int notification_relative_wrap_noscale_image = 2131362546;
    public static final int notification_relative_wrap_scale_image = 2131362548;
    public static final int redirectButton = 2131362639;
    public static final int timerAnimationLayout = 2131362764;
    public static final int timerLabel = 2131362766;
    public static final int timerAnimationView = 2131362765;
    public static final int powerBar = 2131362626;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_expanded_100 = 2131558633;
    public static final int notification_expanded_200 = 2131558634;
    public static final int reporter_dialog = 2131558682;
    public static final int redirect = 2131558681;
    public static final int notification = 2131558630;
    public static final int notification_relative_parent_noscale = 2131558641;
    public static final int notification_relative_parent_scale = 2131558642;
    public static final int notification_relative_wrap_noscale = 2131558643;
    public static final int notification_relative_wrap_scale = 2131558644;
    public static final int notification_linear_wrap_noscale = 2131558637;
    public static final int notification_linear_wrap_scale = 2131558638;
    public static final int notification_linear_parent_noscale = 2131558635;
    public static final int notification_linear_parent_scale = 2131558636;
    public static final int timer = 2131558687;
    public static final int power_bar = 2131558664;
  }
}
