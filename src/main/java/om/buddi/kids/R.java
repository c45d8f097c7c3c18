package om.buddi.kids;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;

    public static int colorPrimary = 0x7f060032;

    public static int iconBackground = 0x7f06009d;

    public static int notification_icon_color = 0x7f0603d9;

    public static int splashscreen_background = 0x7f0603e9;
  }

  public static final class drawable {
    private drawable() {}

    public static int __node_modules_exporouter_assets_arrow_down = 0x7f08002a;

    public static int __node_modules_exporouter_assets_arrow_right = 0x7f08002b;

    public static int __node_modules_exporouter_assets_checkmark = 0x7f08002c;

    public static int __node_modules_exporouter_assets_error = 0x7f08002d;

    public static int __node_modules_exporouter_assets_file = 0x7f08002e;

    public static int __node_modules_exporouter_assets_forward = 0x7f08002f;

    public static int __node_modules_exporouter_assets_pkg = 0x7f080030;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f080031;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080032;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080033;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080034;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080035;

    public static int __node_modules_exporouter_assets_sitemap = 0x7f080036;

    public static int __node_modules_exporouter_assets_unmatched = 0x7f080037;

    public static int __node_modules_reactnativeaudioapi_src_audio_controls_icons_pause = 0x7f080038;

    public static int __node_modules_reactnativeaudioapi_src_audio_controls_icons_play = 0x7f080039;

    public static int __node_modules_reactnativeaudioapi_src_audio_controls_icons_speaker = 0x7f08003a;

    public static int __node_modules_reactnativeaudioapi_src_audio_controls_icons_speakerx = 0x7f08003b;

    public static int assets_buddiposterbody = 0x7f08008b;

    public static int assets_buddiposterbodynight = 0x7f08008c;

    public static int assets_buddiposterhappy = 0x7f08008d;

    public static int assets_buddiposteridle = 0x7f08008e;

    public static int assets_buddiposterlisten = 0x7f08008f;

    public static int assets_buddiposterolderidle = 0x7f080090;

    public static int assets_buddiposterolderthink = 0x7f080091;

    public static int assets_buddiposterthink = 0x7f080092;

    public static int assets_character_buddiface = 0x7f080093;

    public static int assets_character_buddiposethumbsup = 0x7f080094;

    public static int assets_character_buddiposewaving = 0x7f080095;

    public static int assets_charhappy = 0x7f080096;

    public static int assets_charhappytalk = 0x7f080097;

    public static int assets_charlisten = 0x7f080098;

    public static int assets_charlistentalk = 0x7f080099;

    public static int assets_charthink = 0x7f08009a;

    public static int assets_charwave = 0x7f08009b;

    public static int assets_charwavetalk = 0x7f08009c;

    public static int assets_games_bowling = 0x7f08009d;

    public static int assets_games_breathe = 0x7f08009e;

    public static int assets_games_colour = 0x7f08009f;

    public static int assets_games_compare = 0x7f0800a0;

    public static int assets_games_connectfour = 0x7f0800a1;

    public static int assets_games_gomoku = 0x7f0800a2;

    public static int assets_games_hoops = 0x7f0800a3;

    public static int assets_games_keepie = 0x7f0800a4;

    public static int assets_games_letters = 0x7f0800a5;

    public static int assets_games_math = 0x7f0800a6;

    public static int assets_games_memory = 0x7f0800a7;

    public static int assets_games_oddoneout = 0x7f0800a8;

    public static int assets_games_opposites = 0x7f0800a9;

    public static int assets_games_penalty = 0x7f0800aa;

    public static int assets_games_quicktap = 0x7f0800ab;

    public static int assets_games_sayit = 0x7f0800ac;

    public static int assets_games_sequence = 0x7f0800ad;

    public static int assets_games_storyorder = 0x7f0800ae;

    public static int assets_games_tabletennis = 0x7f0800af;

    public static int assets_games_tictactoe = 0x7f0800b0;

    public static int assets_games_wordbuild = 0x7f0800b1;

    public static int assets_splashbuddi = 0x7f0800b2;

    public static int assets_stories_desert = 0x7f0800b3;

    public static int assets_stories_mountain = 0x7f0800b4;

    public static int assets_stories_sea = 0x7f0800b5;

    public static int assets_stories_space = 0x7f0800b6;

    public static int assets_stories_village = 0x7f0800b7;

    public static int ic_launcher_background = 0x7f08015b;

    public static int notification_icon = 0x7f0801f9;

    public static int rn_edit_text_material = 0x7f080207;

    public static int splashscreen_logo = 0x7f08020f;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_monochrome = 0x7f0f0003;

    public static int ic_launcher_round = 0x7f0f0004;
  }

  public static final class raw {
    private raw() {}

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110000;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110001;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110002;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110003;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110004;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110005;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110006;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110007;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f110008;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f110009;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000a;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000b;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000c;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11000d;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f11000e;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f11000f;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110010;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110011;

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110012;

    public static int __node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f110013;

    public static int assets_buddihero = 0x7f110014;

    public static int assets_fonts_baloobhaijaan2500 = 0x7f110015;

    public static int assets_fonts_baloobhaijaan2600 = 0x7f110016;

    public static int assets_fonts_baloobhaijaan2700 = 0x7f110017;

    public static int assets_fonts_baloobhaijaan2800 = 0x7f110018;

    public static int assets_fonts_ibmplexsansarabic500 = 0x7f110019;

    public static int assets_fonts_ibmplexsansarabic600 = 0x7f11001a;

    public static int assets_fonts_ibmplexsansarabic700 = 0x7f11001b;

    public static int assets_fonts_zain800 = 0x7f11001c;

    public static int assets_fonts_zainbold = 0x7f11001d;

    public static int assets_fonts_zainregular = 0x7f11001e;

    public static int assets_sfxboing = 0x7f11001f;

    public static int assets_sfxgiggle = 0x7f110020;

    public static int assets_sfxpop = 0x7f110021;

    public static int assets_sfxsparkle = 0x7f110022;

    public static int keep = 0x7f110026;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001f;

    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120058;

    public static int com_google_firebase_crashlytics_version_control_info = 0x7f120059;

    public static int expo_runtime_version = 0x7f1200b9;

    public static int expo_splash_screen_resize_mode = 0x7f1200ba;

    public static int expo_system_ui_user_interface_style = 0x7f1200bb;

    public static int gcm_defaultSenderId = 0x7f1200c0;

    public static int google_api_key = 0x7f1200c4;

    public static int google_app_id = 0x7f1200c5;

    public static int google_crash_reporting_api_key = 0x7f1200c6;

    public static int google_storage_bucket = 0x7f1200c7;

    public static int project_id = 0x7f120194;

    public static int react_native_dev_server_ip = 0x7f120198;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f1302aa;
  }
}
