package com.obtenor.android;

public final class R {
  private R() {}

  public static final class color {
    public static int avatar_launcher_bg = 0x7f05001d;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f07008c;
    public static int ic_launcher_background = 0x7f07008d;
    public static int ic_launcher_foreground = 0x7f07008e;
    public static int ic_lucide_arrow_left = 0x7f07008f;
    public static int ic_lucide_bell = 0x7f070090;
    public static int ic_lucide_circle_arrow_down = 0x7f070091;
    public static int ic_lucide_circle_arrow_up = 0x7f070092;
    public static int ic_lucide_clipboard_clock = 0x7f070093;
    public static int ic_lucide_coins = 0x7f070094;
    public static int ic_lucide_copy = 0x7f070095;
    public static int ic_lucide_crown = 0x7f070096;
    public static int ic_lucide_database = 0x7f070097;
    public static int ic_lucide_download = 0x7f070098;
    public static int ic_lucide_file_text = 0x7f070099;
    public static int ic_lucide_globe_2 = 0x7f07009a;
    public static int ic_lucide_history = 0x7f07009b;
    public static int ic_lucide_home = 0x7f07009c;
    public static int ic_lucide_image_plus = 0x7f07009d;
    public static int ic_lucide_languages = 0x7f07009e;
    public static int ic_lucide_laugh = 0x7f07009f;
    public static int ic_lucide_link = 0x7f0700a0;
    public static int ic_lucide_message_circle = 0x7f0700a1;
    public static int ic_lucide_mic = 0x7f0700a2;
    public static int ic_lucide_monitor_smartphone = 0x7f0700a3;
    public static int ic_lucide_pen_line = 0x7f0700a4;
    public static int ic_lucide_pin = 0x7f0700a5;
    public static int ic_lucide_pin_off = 0x7f0700a6;
    public static int ic_lucide_plus = 0x7f0700a7;
    public static int ic_lucide_qr_code = 0x7f0700a8;
    public static int ic_lucide_refresh_cw = 0x7f0700a9;
    public static int ic_lucide_scan_heart = 0x7f0700aa;
    public static int ic_lucide_scan_line = 0x7f0700ab;
    public static int ic_lucide_search = 0x7f0700ac;
    public static int ic_lucide_send_horizontal = 0x7f0700ad;
    public static int ic_lucide_server = 0x7f0700ae;
    public static int ic_lucide_settings = 0x7f0700af;
    public static int ic_lucide_share_2 = 0x7f0700b0;
    public static int ic_lucide_shield_check = 0x7f0700b1;
    public static int ic_lucide_sliders_horizontal = 0x7f0700b2;
    public static int ic_lucide_square_check = 0x7f0700b3;
    public static int ic_lucide_star = 0x7f0700b4;
    public static int ic_lucide_star_outline = 0x7f0700b5;
    public static int ic_lucide_swatch_book = 0x7f0700b6;
    public static int ic_lucide_target = 0x7f0700b7;
    public static int ic_lucide_trash_2 = 0x7f0700b8;
    public static int ic_lucide_user_round = 0x7f0700b9;
    public static int ic_lucide_user_round_cog = 0x7f0700ba;
    public static int ic_nav_account = 0x7f0700bb;
    public static int ic_nav_account_selected = 0x7f0700bc;
    public static int ic_nav_chat = 0x7f0700bd;
    public static int ic_nav_chat_selected = 0x7f0700be;
    public static int ic_nav_goal = 0x7f0700bf;
    public static int ic_nav_goal_selected = 0x7f0700c0;
    public static int ic_nav_memory = 0x7f0700c1;
    public static int ic_nav_memory_selected = 0x7f0700c2;
    public static int ic_notification = 0x7f0700c3;
    public static int ic_weather_fog = 0x7f0700c4;
    public static int ic_weather_overcast = 0x7f0700c5;
    public static int ic_weather_partly_cloudy = 0x7f0700c6;
    public static int ic_weather_rain = 0x7f0700c7;
    public static int ic_weather_snow = 0x7f0700c8;
    public static int ic_weather_sunny = 0x7f0700c9;
    public static int ic_weather_thunderstorm = 0x7f0700ca;
    public static int avatar_preset_afanti = 0x7f07004f;
    public static int avatar_preset_bajie = 0x7f070050;
    public static int avatar_preset_boy = 0x7f070051;
    public static int avatar_preset_capybara = 0x7f070052;
    public static int avatar_preset_cat = 0x7f070053;
    public static int avatar_preset_dog = 0x7f070054;
    public static int avatar_preset_girl = 0x7f070055;
    public static int avatar_preset_monkey = 0x7f070056;
    public static int avatar_preset_mulan = 0x7f070057;
    public static int avatar_preset_rabbit = 0x7f070058;
    public static int banivi_avatar_waterdrop_round_512 = 0x7f070059;
    public static int banivi_avatar_waterdrop_square_512 = 0x7f07005a;
    public static int banivi_heart_512 = 0x7f07005b;
    public static int banivi_laugh_512 = 0x7f07005c;
    public static int banivi_ok_512 = 0x7f07005d;
    public static int banivi_shy_512 = 0x7f07005e;
    public static int banivi_sleep_512 = 0x7f07005f;
    public static int banivi_smile_512 = 0x7f070060;
    public static int banivi_stk_b_wink = 0x7f070061;
    public static int banivi_stk_blocked_rage = 0x7f070062;
    public static int banivi_stk_doge_cry = 0x7f070063;
    public static int banivi_stk_doge_fa_feng = 0x7f070064;
    public static int banivi_stk_doge_wuyu = 0x7f070065;
    public static int banivi_stk_user_thanks = 0x7f070066;
    public static int banivi_think_512 = 0x7f070067;
    public static int banivi_wave_512 = 0x7f070068;
    public static int onboarding_brand_round = 0x7f0700d7;
    public static int onboarding_brand_square = 0x7f0700d8;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    private string() {}
  }

  public static final class style {
    public static int Theme_ObteNor = 0x7f0e010d;
    private style() {}
  }
}
