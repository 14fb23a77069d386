package com.telradex.common;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int abblue = 2131099666;

    public static int abbluetoothforeground = 2131099667;

    public static int abbuttonbg = 2131099668;

    public static int abheaderbg = 2131099694;

    public static int ablistlabelforeground = 2131099695;

    public static int aborange = 2131099696;

    public static int abprimarybg = 2131099697;

    public static int abprimaryforeground = 2131099698;

    public static int absecondarybg = 2131099699;

    public static int absecondaryforeground = 2131099700;

    public static int absectionheaderbg = 2131099701;

    public static int abselectororangehighlight = 2131099702;

    public static int black = 2131099717;

    public static int colorTransparent = 2131099762;

    public static int eulaBackground = 2131099822;

    public static int eulaBodyBackground = 2131099823;

    public static int eulaBodyForeground = 2131099824;

    public static int eulaForeground = 2131099825;

    public static int eulaHeader = 2131099826;

    public static int purple_200 = 2131100383;

    public static int purple_500 = 2131100384;

    public static int purple_700 = 2131100385;

    public static int switch_thumb_color_off = 2131100393;

    public static int switch_thumb_color_on = 2131100394;

    public static int switch_track_color = 2131100401;

    public static int teal_200 = 2131100402;

    public static int teal_700 = 2131100403;

    public static int white = 2131100408;
  }

  public static final class dimen {
    private dimen() {}

    public static int ablistlabel = 2131165265;

    public static int ablistunit = 2131165266;

    public static int hudlabel = 2131165389;
  }

  public static final class drawable {
    private drawable() {}

    public static int ab_button = 2131230764;

    public static int ab_button_primary = 2131230765;

    public static int ab_button_primary_disabled = 2131230766;

    public static int ab_button_text_color = 2131230767;

    public static int ab_modal = 2131230776;

    public static int ab_solutionselector_active = 2131230785;

    public static int apple_signin = 2131230876;

    public static int applied_ballistics = 2131230877;

    public static int bg_cloudsync = 2131230883;

    public static int btn_signin = 2131230900;

    public static int btn_signin_apple = 2131230901;

    public static int btn_signin_google = 2131230902;

    public static int cloudsync = 2131230908;

    public static int cloudsync_text = 2131230909;

    public static int cloudsync_transparent = 2131230910;

    public static int coyote_centered_without_outlined = 2131230930;

    public static int custom_seekbar_background = 2131230932;

    public static int custom_seekbar_progress = 2131230933;

    public static int custom_seekbar_thumb = 2131230934;

    public static int custom_seekbar_tick = 2131230935;

    public static int deer_centered_without_outlined = 2131230936;

    public static int dialed_elevation_edittext = 2131230942;

    public static int elk_centered_without_outlined = 2131230944;

    public static int google_signin = 2131231058;

    public static int gradient_abbg_up = 2131231061;

    public static int gradient_bg_up = 2131231062;

    public static int icon_clock_1 = 2131231208;

    public static int icon_clock_10 = 2131231209;

    public static int icon_clock_11 = 2131231210;

    public static int icon_clock_12 = 2131231211;

    public static int icon_clock_2 = 2131231212;

    public static int icon_clock_3 = 2131231213;

    public static int icon_clock_4 = 2131231214;

    public static int icon_clock_5 = 2131231215;

    public static int icon_clock_6 = 2131231216;

    public static int icon_clock_7 = 2131231217;

    public static int icon_clock_8 = 2131231218;

    public static int icon_clock_9 = 2131231219;

    public static int ipsc_centered_without_outlined = 2131231228;

    public static int prairie_dog_centered_without_outlined = 2131231321;

    public static int tv_outline_gray = 2131231344;

    public static int tv_outline_red = 2131231345;
  }

  public static final class font {
    private font() {}

    public static int font_industry_book = 2131296256;

    public static int font_industry_demi = 2131296257;

    public static int font_industry_medium = 2131296258;

    public static int industry_book = 2131296259;

    public static int industry_demi = 2131296260;

    public static int industry_light = 2131296261;

    public static int industry_medium = 2131296262;

    public static int orbitron = 2131296267;

    public static int orbitron_black = 2131296268;

    public static int orbitron_bold = 2131296269;

    public static int orbitron_extrabold = 2131296270;

    public static int orbitron_medium = 2131296271;

    public static int orbitron_regular = 2131296272;

    public static int orbitron_semibold = 2131296273;

    public static int strat_black = 2131296278;

    public static int strat_bold = 2131296279;

    public static int strat_light = 2131296280;

    public static int strat_med = 2131296281;

    public static int strat_regular = 2131296282;

    public static int strat_thin = 2131296283;
  }

  public static final class id {
    private id() {}

    public static int ablogo = 2131361807;

    public static int amplitude_opt_in_switch = 2131361897;

    public static int b_accept = 2131361914;

    public static int b_decline = 2131361917;

    public static int bcEntry = 2131361923;

    public static int bcLbl = 2131361924;

    public static int bcText = 2131361925;

    public static int bcUnits = 2131361926;

    public static int bdEntry = 2131361927;

    public static int bdLbl = 2131361928;

    public static int bdUnits = 2131361929;

    public static int blEntry = 2131361933;

    public static int blLbl = 2131361934;

    public static int blUnits = 2131361935;

    public static int btn_cancel = 2131361950;

    public static int btn_continue = 2131361954;

    public static int btn_local = 2131361960;

    public static int btn_remote = 2131361964;

    public static int bulletName = 2131361971;

    public static int bwEntry = 2131361984;

    public static int bwLbl = 2131361985;

    public static int bwUnits = 2131361986;

    public static int cb_accept_agreement = 2131362004;

    public static int cl_logo = 2131362024;

    public static int cl_progress = 2131362025;

    public static int close_button = 2131362032;

    public static int cloudsynclogo = 2131362036;

    public static int dialog_button_1 = 2131362096;

    public static int dialog_button_2 = 2131362097;

    public static int dialog_title = 2131362098;

    public static int gl_width = 2131362348;

    public static int id01 = 2131362416;

    public static int id02 = 2131362417;

    public static int id03 = 2131362418;

    public static int idBulletDB = 2131362419;

    public static int idClicker = 2131362420;

    public static int idListClick = 2131362421;

    public static int idNum = 2131362422;

    public static int id_rel_layout = 2131362423;

    public static int iv_back = 2131362450;

    public static int iv_cal = 2131362451;

    public static int iv_checked = 2131362459;

    public static int iv_close = 2131362460;

    public static int iv_logo = 2131362499;

    public static int iv_new_pro = 2131362514;

    public static int iv_qr_display = 2131362543;

    public static int iv_reticle = 2131362564;

    public static int iv_save = 2131362566;

    public static int iv_scope = 2131362567;

    public static int iv_settings = 2131362570;

    public static int llInsert = 2131362642;

    public static int ll_breadcrumbs1 = 2131362657;

    public static int ll_breadcrumbs2 = 2131362658;

    public static int ll_breadcrumbs3 = 2131362659;

    public static int ll_confirmation = 2131362682;

    public static int ll_header = 2131362724;

    public static int ll_insertion = 2131362764;

    public static int loginapplebutton = 2131362929;

    public static int logingooglebutton = 2131362930;

    public static int mainView = 2131362934;

    public static int mv1 = 2131363005;

    public static int mv2 = 2131363006;

    public static int mv3 = 2131363007;

    public static int mv4 = 2131363008;

    public static int mv5 = 2131363009;

    public static int mv6 = 2131363010;

    public static int mvEntry = 2131363011;

    public static int mvLbl = 2131363012;

    public static int mvText = 2131363015;

    public static int mvUnits = 2131363017;

    public static int mvUnits2 = 2131363018;

    public static int nameEntry = 2131363022;

    public static int pb_spinner = 2131363078;

    public static int privacy = 2131363091;

    public static int profileName = 2131363092;

    public static int profileNum = 2131363093;

    public static int profileView = 2131363094;

    public static int profile_row_ll = 2131363096;

    public static int profile_row_main = 2131363097;

    public static int recyclerViewInsertionPoint = 2131363166;

    public static int scopeUnits = 2131363233;

    public static int scopeUnitsLbl = 2131363234;

    public static int scrollView2 = 2131363240;

    public static int scroll_view = 2131363241;

    public static int searchView = 2131363244;

    public static int settingsView = 2131363284;

    public static int shEntry = 2131363286;

    public static int shLbl = 2131363287;

    public static int shUnits = 2131363288;

    public static int signin_guest = 2131363303;

    public static int ssfHEntry = 2131363332;

    public static int ssfHLbl = 2131363333;

    public static int ssfHUnits = 2131363334;

    public static int ssfVEntry = 2131363335;

    public static int ssfVLbl = 2131363336;

    public static int ssfVUnits = 2131363337;

    public static int sv_eula_text = 2131363392;

    public static int sv_menu = 2131363394;

    public static int t1 = 2131363400;

    public static int t2 = 2131363401;

    public static int t3 = 2131363402;

    public static int t4 = 2131363403;

    public static int t5 = 2131363404;

    public static int t6 = 2131363405;

    public static int terms = 2131363432;

    public static int textView = 2131363441;

    public static int textView13 = 2131363442;

    public static int textView14 = 2131363443;

    public static int textView15 = 2131363444;

    public static int textView19 = 2131363445;

    public static int textView20 = 2131363446;

    public static int textView21 = 2131363447;

    public static int textView22 = 2131363448;

    public static int textView23 = 2131363449;

    public static int textView24 = 2131363450;

    public static int textView25 = 2131363451;

    public static int textView26 = 2131363452;

    public static int textView27 = 2131363453;

    public static int textView29 = 2131363454;

    public static int textView30 = 2131363455;

    public static int textView32 = 2131363456;

    public static int textView34 = 2131363457;

    public static int textView35 = 2131363458;

    public static int textView36 = 2131363459;

    public static int textViewBot = 2131363460;

    public static int textViewTop = 2131363461;

    public static int tpUnits = 2131363489;

    public static int tv_active = 2131363501;

    public static int tv_breadcrumbs1_brand = 2131363516;

    public static int tv_breadcrumbs1_scope = 2131363517;

    public static int tv_breadcrumbs2_brand = 2131363518;

    public static int tv_breadcrumbs2_caliber = 2131363519;

    public static int tv_breadcrumbs2_reticle = 2131363520;

    public static int tv_breadcrumbs2_scope = 2131363521;

    public static int tv_breadcrumbs3_brand = 2131363522;

    public static int tv_breadcrumbs3_bullet = 2131363523;

    public static int tv_breadcrumbs3_caliber = 2131363524;

    public static int tv_bullet_data = 2131363527;

    public static int tv_dsf_clear = 2131363587;

    public static int tv_dsf_title = 2131363589;

    public static int tv_eula_text = 2131363602;

    public static int tv_field = 2131363604;

    public static int tv_firmware_step = 2131363608;

    public static int tv_loadingText = 2131363645;

    public static int tv_localValue = 2131363646;

    public static int tv_must_accept = 2131363668;

    public static int tv_profile = 2131363689;

    public static int tv_profiles = 2131363713;

    public static int tv_remoteValue = 2131363726;

    public static int tv_selectOption = 2131363745;

    public static int tv_title = 2131363865;

    public static int twEntry = 2131363904;

    public static int twLbl = 2131363905;

    public static int twUnits = 2131363906;

    public static int v_navSpacer = 2131363926;

    public static int zhEntry = 2131364008;

    public static int zhLbl = 2131364009;

    public static int zhUnits = 2131364010;

    public static int zoEntry = 2131364011;

    public static int zoLbl = 2131364012;

    public static int zoUnits = 2131364013;

    public static int zrEntry = 2131364031;

    public static int zrLbl = 2131364032;

    public static int zrUnits = 2131364033;
  }

  public static final class layout {
    private layout() {}

    public static int activity_ammo_select_abx_bullet = 2131558428;

    public static int activity_bullet_library = 2131558429;

    public static int activity_firmware = 2131558433;

    public static int activity_opt_in = 2131558439;

    public static int activity_profile_diff = 2131558442;

    public static int activity_profile_editor = 2131558443;

    public static int activity_profile_list = 2131558444;

    public static int activity_profile_select = 2131558446;

    public static int activity_sign_on = 2131558448;

    public static int activity_sign_on_options = 2131558449;

    public static int dialog_eula_decline = 2131558517;

    public static int dialog_loading = 2131558519;

    public static int dialog_qr_code = 2131558523;

    public static int eula = 2131558541;

    public static int eula_loading = 2131558542;

    public static int list_abdiff_row = 2131558586;

    public static int list_abprofile_row = 2131558587;

    public static int list_bullet_library = 2131558588;

    public static int list_bullet_library_row = 2131558589;

    public static int list_profile_row = 2131558591;

    public static int list_reticle_library = 2131558592;

    public static int list_reticle_library_reticle_row = 2131558593;

    public static int list_reticle_library_row = 2131558594;

    public static int list_reticle_library_scope_row = 2131558595;

    public static int reticle_view = 2131558676;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_abcloudsync = 2131755022;

    public static int ic_back = 2131755023;

    public static int ic_back_arrow = 2131755024;

    public static int ic_cloudsync = 2131755025;

    public static int ic_notificationicon_small = 2131755031;

    public static int ic_signinwithapple = 2131755032;

    public static int ic_signinwithgoogle = 2131755033;

    public static int id_ab_logo_a = 2131755037;

    public static int id_back_arrow = 2131755040;

    public static int id_blank_icon = 2131755041;

    public static int id_cal_icon = 2131755042;

    public static int id_new_pro_icon = 2131755045;

    public static int id_ret_dz223 = 2131755046;

    public static int id_ret_g3 = 2131755047;

    public static int id_ret_mil_dot = 2131755048;

    public static int id_save_icon = 2131755049;

    public static int id_settings_button = 2131755050;

    public static int id_toggle_left = 2131755055;

    public static int id_toggle_right = 2131755056;

    public static int logo_company_bottom_right_compact = 2131755063;

    public static int profile_synced = 2131755064;

    public static int profile_unsynced = 2131755065;
  }

  public static final class raw {
    private raw() {}

    public static int bulletlibrary = 2131886080;
  }

  public static final class string {
    private string() {}

    public static int TAG_IDENT_PROFILEID = 2131951616;

    public static int amplitude_opt_in_screen__opt_in_body = 2131951670;

    public static int amplitude_opt_in_screen__opt_in_title = 2131951671;

    public static int amplitude_opt_in_screen_btn = 2131951672;

    public static int amplitude_opt_in_screen_title = 2131951673;

    public static int amplitude_screen_opt_in_screen = 2131951674;

    public static int app_build_version = 2131951680;

    public static int app_name = 2131951681;

    public static int battery_low = 2131951693;

    public static int bluetooth_dialog_invalid_text = 2131951697;

    public static int bluetooth_dialog_invalid_title = 2131951698;

    public static int bulletDataLabel = 2131951706;

    public static int calibration_calculate = 2131951713;

    public static int calibration_currentmv = 2131951714;

    public static int calibration_dsf = 2131951715;

    public static int calibration_header = 2131951717;

    public static int calibration_mv_current = 2131951718;

    public static int calibration_range = 2131951719;

    public static int calibration_range1_drop = 2131951720;

    public static int calibration_range1_header = 2131951721;

    public static int calibration_range1_range = 2131951722;

    public static int calibration_range2_drop = 2131951723;

    public static int calibration_range2_header = 2131951724;

    public static int calibration_range2_range = 2131951725;

    public static int calibration_range_dsf = 2131951726;

    public static int calibration_result = 2131951727;

    public static int calibration_result_drop = 2131951728;

    public static int calibration_result_range = 2131951729;

    public static int calibration_results_title = 2131951730;

    public static int calibration_setdsf = 2131951731;

    public static int calibration_setdsf_confirmation = 2131951732;

    public static int calibration_setdsf_norange = 2131951733;

    public static int calibration_setmv = 2131951734;

    public static int calibration_setmv_confirmation = 2131951735;

    public static int calibration_setmv_temptable = 2131951736;

    public static int calibration_title = 2131951737;

    public static int calibration_units = 2131951739;

    public static int calibration_unset = 2131951740;

    public static int channel_bulletlibrary = 2131951752;

    public static int channel_bulletlibrary_description = 2131951753;

    public static int ct_10MIL = 2131951810;

    public static int ct_10MIL_eu = 2131951811;

    public static int ct_20MIL = 2131951812;

    public static int ct_20MIL_eu = 2131951813;

    public static int ct_2MOA = 2131951814;

    public static int ct_3MOA = 2131951815;

    public static int ct_4MOA = 2131951816;

    public static int ct_8MOA = 2131951817;

    public static int ct_MILS = 2131951818;

    public static int ct_MILS_ELWD = 2131951819;

    public static int ct_MOA = 2131951820;

    public static int ct_MRAD = 2131951821;

    public static int ct_SMOA = 2131951822;

    public static int ct_bl_update_error_message = 2131951823;

    public static int ct_bl_update_error_ok = 2131951824;

    public static int ct_bl_update_error_title = 2131951825;

    public static int ct_bl_updateavailable_download = 2131951826;

    public static int ct_bl_updateavailable_message = 2131951827;

    public static int ct_bl_updateavailable_notnow = 2131951828;

    public static int ct_bl_updateavailable_title = 2131951829;

    public static int ct_bt_l = 2131951830;

    public static int ct_bt_pin_message = 2131951831;

    public static int ct_bt_pin_ok = 2131951832;

    public static int ct_bt_pin_title = 2131951833;

    public static int ct_bt_r = 2131951834;

    public static int ct_c = 2131951835;

    public static int ct_cm = 2131951837;

    public static int ct_deg = 2131951839;

    public static int ct_deg_full = 2131951840;

    public static int ct_dialog_cancel = 2131951841;

    public static int ct_dialog_ok = 2131951842;

    public static int ct_el_d = 2131951843;

    public static int ct_el_down = 2131951844;

    public static int ct_el_down_int = 2131951845;

    public static int ct_el_u = 2131951846;

    public static int ct_el_up = 2131951847;

    public static int ct_el_up_int = 2131951848;

    public static int ct_f = 2131951849;

    public static int ct_feet = 2131951850;

    public static int ct_fps = 2131951851;

    public static int ct_ftlb = 2131951852;

    public static int ct_gm = 2131951853;

    public static int ct_gr = 2131951854;

    public static int ct_hpa = 2131951855;

    public static int ct_in = 2131951856;

    public static int ct_inhg = 2131951858;

    public static int ct_j = 2131951859;

    public static int ct_kph = 2131951860;

    public static int ct_meters = 2131951861;

    public static int ct_mm = 2131951862;

    public static int ct_mph = 2131951864;

    public static int ct_mps = 2131951865;

    public static int ct_opensettings = 2131951867;

    public static int ct_profile_newprofile = 2131951868;

    public static int ct_signin_error_message = 2131951869;

    public static int ct_signin_error_ok = 2131951870;

    public static int ct_signin_error_title = 2131951871;

    public static int ct_skipsignin_cancel = 2131951872;

    public static int ct_skipsignin_continue = 2131951873;

    public static int ct_skipsignin_message = 2131951874;

    public static int ct_skipsignin_title = 2131951875;

    public static int ct_wd_l = 2131951877;

    public static int ct_wd_left = 2131951878;

    public static int ct_wd_left_int = 2131951879;

    public static int ct_wd_r = 2131951880;

    public static int ct_wd_right = 2131951881;

    public static int ct_wd_right_int = 2131951882;

    public static int ct_weather_altitude_error = 2131951883;

    public static int ct_weather_altitude_obtaining = 2131951884;

    public static int ct_weather_location_error = 2131951885;

    public static int ct_weather_server_error = 2131951886;

    public static int ct_wind_1 = 2131951887;

    public static int ct_wind_10 = 2131951889;

    public static int ct_wind_10_5 = 2131951890;

    public static int ct_wind_11 = 2131951891;

    public static int ct_wind_11_5 = 2131951892;

    public static int ct_wind_12 = 2131951893;

    public static int ct_wind_12_5 = 2131951894;

    public static int ct_wind_1_5 = 2131951888;

    public static int ct_wind_2 = 2131951895;

    public static int ct_wind_2_5 = 2131951896;

    public static int ct_wind_3 = 2131951897;

    public static int ct_wind_3_5 = 2131951898;

    public static int ct_wind_4 = 2131951899;

    public static int ct_wind_4_5 = 2131951900;

    public static int ct_wind_5 = 2131951901;

    public static int ct_wind_5_5 = 2131951902;

    public static int ct_wind_6 = 2131951903;

    public static int ct_wind_6_5 = 2131951904;

    public static int ct_wind_7 = 2131951905;

    public static int ct_wind_7_5 = 2131951906;

    public static int ct_wind_8 = 2131951907;

    public static int ct_wind_8_5 = 2131951908;

    public static int ct_wind_9 = 2131951909;

    public static int ct_wind_9_5 = 2131951910;

    public static int ct_yards = 2131951911;

    public static int dialog_ok = 2131951962;

    public static int display_abcomm = 2131951966;

    public static int display_abu = 2131951967;

    public static int display_checkinglicense = 2131951968;

    public static int display_elite = 2131951969;

    public static int display_order_value2required = 2131951970;

    public static int display_sport = 2131951971;

    public static int drag_CC = 2131951974;

    public static int drag_G1 = 2131951975;

    public static int drag_G7 = 2131951976;

    public static int drag_select_title = 2131951979;

    public static int editprofile_label = 2131951985;

    public static int environment_altitude_error = 2131951990;

    public static int environment_altitude_obtaining = 2131951991;

    public static int environment_max_string = 2131951992;

    public static int environment_min_string = 2131951993;

    public static int environment_obtaining_phone = 2131951994;

    public static int environment_target_speed_zero = 2131951995;

    public static int environment_temp_coord_error = 2131951996;

    public static int environment_temp_error = 2131951997;

    public static int environment_temp_obtaining = 2131951998;

    public static int environment_weather_error = 2131951999;

    public static int environment_weather_manual_warning = 2131952000;

    public static int environment_weather_refreshing = 2131952001;

    public static int error_ballisticcoefficient = 2131952003;

    public static int error_ballisticcoefficient_title = 2131952004;

    public static int error_bulletdiameter = 2131952005;

    public static int error_bulletdiameter_title = 2131952006;

    public static int error_bulletdrop = 2131952007;

    public static int error_bulletdrop_title = 2131952008;

    public static int error_bulletweight = 2131952009;

    public static int error_bulletweight_title = 2131952010;

    public static int error_generic = 2131952015;

    public static int error_generic_title = 2131952017;

    public static int error_invalidprofile = 2131952019;

    public static int error_invalidprofile_title = 2131952020;

    public static int error_limit = 2131952021;

    public static int error_muzzlevelocity = 2131952023;

    public static int error_muzzlevelocity_title = 2131952024;

    public static int error_noemail = 2131952025;

    public static int error_profilename = 2131952028;

    public static int error_profilename_title = 2131952029;

    public static int eula_accept = 2131952032;

    public static int eula_actionbarsubtitle = 2131952033;

    public static int eula_actionbartitle = 2131952034;

    public static int eula_cancelmessage = 2131952035;

    public static int eula_cancelmessage_ab = 2131952036;

    public static int eula_decline = 2131952037;

    public static int eula_dialogtitle = 2131952038;

    public static int eula_errortryagain = 2131952039;

    public static int eula_eulatitle = 2131952040;

    public static int eula_iacceptcheck = 2131952041;

    public static int eula_internetrequired = 2131952042;

    public static int eula_mustaccept = 2131952043;

    public static int eula_path = 2131952044;

    public static int eula_quit = 2131952045;

    public static int eula_subtitle = 2131952046;

    public static int eulaload_accepting = 2131952047;

    public static int eulaload_pleasewait = 2131952048;

    public static int field_bc = 2131952114;

    public static int field_bd = 2131952115;

    public static int field_bl = 2131952116;

    public static int field_bt = 2131952117;

    public static int field_bw = 2131952118;

    public static int field_mv = 2131952119;

    public static int field_mvtemp_mv = 2131952120;

    public static int field_mvtemp_temp = 2131952121;

    public static int field_pro = 2131952122;

    public static int field_shi = 2131952123;

    public static int field_ssfh = 2131952124;

    public static int field_ssfv = 2131952125;

    public static int field_zh = 2131952126;

    public static int field_zo = 2131952127;

    public static int field_zpress = 2131952128;

    public static int field_zr = 2131952129;

    public static int field_ztemp = 2131952130;

    public static int firmware_aborted = 2131952134;

    public static int firmware_complete_message = 2131952135;

    public static int firmware_complete_title = 2131952136;

    public static int firmware_failed_message = 2131952137;

    public static int firmware_failed_title = 2131952138;

    public static int firmware_failed_toast = 2131952139;

    public static int firmware_loading = 2131952140;

    public static int firmware_new_later = 2131952141;

    public static int firmware_new_message = 2131952142;

    public static int firmware_new_message_now = 2131952143;

    public static int firmware_new_now = 2131952144;

    public static int firmware_new_title = 2131952145;

    public static int firmware_retry = 2131952146;

    public static int firmware_step = 2131952147;

    public static int firmware_title = 2131952148;

    public static int global_licensechanged = 2131952249;

    public static int global_licensechangedtext = 2131952250;

    public static int global_licenseexpired = 2131952251;

    public static int global_upgrade = 2131952252;

    public static int global_upgraderequired = 2131952253;

    public static int global_upgraderequiredtitle = 2131952254;

    public static int gun_ballistic_coefficient = 2131952260;

    public static int gun_bc_abcustom = 2131952261;

    public static int gun_bd_cm = 2131952262;

    public static int gun_bd_in = 2131952263;

    public static int gun_bl_cm = 2131952264;

    public static int gun_bl_in = 2131952265;

    public static int gun_bullet_dragmodel = 2131952266;

    public static int gun_bullet_header = 2131952267;

    public static int gun_bullet_library = 2131952268;

    public static int gun_clearcalibration = 2131952269;

    public static int gun_diameter = 2131952270;

    public static int gun_editcustomcurve = 2131952271;

    public static int gun_fps = 2131952272;

    public static int gun_fps_col = 2131952273;

    public static int gun_g1 = 2131952274;

    public static int gun_g7 = 2131952275;

    public static int gun_gun_header = 2131952276;

    public static int gun_hightolow = 2131952277;

    public static int gun_length = 2131952278;

    public static int gun_mps = 2131952279;

    public static int gun_mv_fps = 2131952280;

    public static int gun_mv_mps = 2131952281;

    public static int gun_mvtemp_header = 2131952282;

    public static int gun_performcalibration = 2131952283;

    public static int gun_profile_name = 2131952284;

    public static int gun_scope_header = 2131952285;

    public static int gun_selectdragmodel = 2131952286;

    public static int gun_sh_cm = 2131952287;

    public static int gun_sh_in = 2131952288;

    public static int gun_sightheight = 2131952289;

    public static int gun_sightscalehorizontal = 2131952290;

    public static int gun_sightscalevertical = 2131952291;

    public static int gun_temp_c = 2131952292;

    public static int gun_temp_col = 2131952293;

    public static int gun_temp_f = 2131952294;

    public static int gun_twistrate = 2131952295;

    public static int gun_twistrate_cm_l = 2131952296;

    public static int gun_twistrate_cm_r = 2131952297;

    public static int gun_twistrate_in_l = 2131952298;

    public static int gun_twistrate_in_r = 2131952299;

    public static int gun_velocity = 2131952300;

    public static int gun_weight = 2131952301;

    public static int gun_weight_grains = 2131952302;

    public static int gun_weight_grams = 2131952303;

    public static int gun_zeroheight = 2131952304;

    public static int gun_zerooffset = 2131952305;

    public static int gun_zerorange = 2131952306;

    public static int gun_zh_cm = 2131952307;

    public static int gun_zh_in = 2131952308;

    public static int gun_zo_cm = 2131952309;

    public static int gun_zo_in = 2131952310;

    public static int gun_zr_m = 2131952311;

    public static int gun_zr_y = 2131952312;

    public static int hud_active_profile = 2131952316;

    public static int hud_bluetooth_datadump_warning = 2131952317;

    public static int hud_bluetooth_disconnected_message = 2131952318;

    public static int hud_bluetooth_disconnected_title = 2131952319;

    public static int hud_bt_required_dialog_title = 2131952320;

    public static int hud_bt_required_recommend = 2131952321;

    public static int hud_bt_required_restart = 2131952322;

    public static int hud_bullet_dialog_download = 2131952323;

    public static int hud_bullet_dialog_message = 2131952324;

    public static int hud_bullet_dialog_notnow = 2131952325;

    public static int hud_bullet_dialog_title = 2131952326;

    public static int hud_bulletlibrary_fallback = 2131952327;

    public static int hud_bulletlibrary_fallback_msg = 2131952328;

    public static int hud_bulletlibrary_fallback_title = 2131952329;

    public static int hud_bulletlibrary_unknownerror = 2131952330;

    public static int hud_bulletlibrary_update_title = 2131952331;

    public static int hud_create_profile = 2131952332;

    public static int hud_elevation = 2131952334;

    public static int hud_email_cancel = 2131952335;

    public static int hud_email_range_card = 2131952336;

    public static int hud_email_send = 2131952337;

    public static int hud_emailing = 2131952338;

    public static int hud_energy = 2131952340;

    public static int hud_enter_email = 2131952341;

    public static int hud_exit_dialog_exit = 2131952342;

    public static int hud_inclination = 2131952343;

    public static int hud_internet_error = 2131952344;

    public static int hud_internet_required = 2131952345;

    public static int hud_invalidemail = 2131952346;

    public static int hud_location_required_dialog_title = 2131952347;

    public static int hud_location_required_restart = 2131952348;

    public static int hud_maxwindspeed = 2131952349;

    public static int hud_metavalue = 2131952350;

    public static int hud_mode_dynamic = 2131952351;

    public static int hud_mode_ehr = 2131952352;

    public static int hud_mode_los = 2131952353;

    public static int hud_mv = 2131952354;

    public static int hud_pair_device = 2131952355;

    public static int hud_pair_device_message = 2131952356;

    public static int hud_phitinvalid = 2131952357;

    public static int hud_presbad_quick = 2131952358;

    public static int hud_pressure = 2131952359;

    public static int hud_range = 2131952360;

    public static int hud_range_btn = 2131952361;

    public static int hud_rangefindersettings_btn = 2131952362;

    public static int hud_temperature = 2131952363;

    public static int hud_tmp_quick = 2131952364;

    public static int hud_validpressure = 2131952365;

    public static int hud_validtemp = 2131952366;

    public static int hud_velocity = 2131952367;

    public static int hud_windage = 2131952368;

    public static int hud_windspeed = 2131952369;

    public static int invalid_qr_code = 2131952378;

    public static int language_Deutsch = 2131952383;

    public static int language_English = 2131952384;

    public static int language_French = 2131952385;

    public static int language_System = 2131952386;

    public static int library_selectbrand = 2131952391;

    public static int library_selectbullet = 2131952392;

    public static int library_selectcaliber = 2131952393;

    public static int library_selectcurve = 2131952394;

    public static int library_selectmanufacturer = 2131952395;

    public static int library_selectreticle = 2131952396;

    public static int library_selectscope = 2131952397;

    public static int loading_text = 2131952416;

    public static int max_string = 2131952463;

    public static int min_string = 2131952487;

    public static int pairing_connectfailed = 2131952574;

    public static int pairing_connectfailed_title = 2131952575;

    public static int pairing_connecting = 2131952576;

    public static int pairing_currentpaired = 2131952577;

    public static int pairing_deviceavailable = 2131952578;

    public static int pairing_invalidpin = 2131952579;

    public static int pairing_invalidpin_title = 2131952580;

    public static int pairing_nearby = 2131952581;

    public static int pairing_title = 2131952582;

    public static int profile_ab_title = 2131952595;

    public static int profile_abbulletlibrary_label = 2131952596;

    public static int profile_arrowdata_title = 2131952597;

    public static int profile_arrowspeed_label = 2131952598;

    public static int profile_arrowweight_label = 2131952599;

    public static int profile_ballisticcoefficient_label = 2131952601;

    public static int profile_bulletdata_title = 2131952602;

    public static int profile_bulletdiameter_label = 2131952603;

    public static int profile_bulletdrop_label = 2131952604;

    public static int profile_bulletlength_label = 2131952605;

    public static int profile_bulletweight_label = 2131952606;

    public static int profile_calibratemuzzlevelocity_btn = 2131952607;

    public static int profile_clearDSF = 2131952608;

    public static int profile_crossbow_title = 2131952609;

    public static int profile_curve_title = 2131952610;

    public static int profile_custom_bullet = 2131952611;

    public static int profile_custombulletname = 2131952612;

    public static int profile_edit_cdc_bullet = 2131952615;

    public static int profile_muzzlevelocity_label = 2131952617;

    public static int profile_mvtemp_label = 2131952618;

    public static int profile_mvtemptable_title = 2131952619;

    public static int profile_name_label = 2131952622;

    public static int profile_notes_title = 2131952624;

    public static int profile_scope_10MIL = 2131952625;

    public static int profile_scope_10MIL_eu = 2131952626;

    public static int profile_scope_20MIL = 2131952627;

    public static int profile_scope_20MIL_eu = 2131952628;

    public static int profile_scope_4MOA = 2131952629;

    public static int profile_scope_CM = 2131952630;

    public static int profile_scope_IN = 2131952631;

    public static int profile_scope_mils = 2131952632;

    public static int profile_scope_moa = 2131952633;

    public static int profile_scopeunits_label = 2131952634;

    public static int profile_scopeunitsselect_title = 2131952635;

    public static int profile_section_crossbow_title = 2131952636;

    public static int profile_section_firearm_title = 2131952637;

    public static int profile_selectcurve_label = 2131952638;

    public static int profile_sightheight_label = 2131952639;

    public static int profile_sightscalefactor_label = 2131952640;

    public static int profile_ssfhorizontal_label = 2131952641;

    public static int profile_ssfvertical_label = 2131952642;

    public static int profile_suggestcurve_btn = 2131952643;

    public static int profile_twistrate_label = 2131952644;

    public static int profile_upgrade = 2131952645;

    public static int profile_zeroheight_label = 2131952646;

    public static int profile_zerooffset_label = 2131952647;

    public static int profile_zerorange_label = 2131952648;

    public static int rangecard_altitude = 2131952664;

    public static int rangecard_elevationmoatitle = 2131952669;

    public static int rangecard_elevationtitle = 2131952670;

    public static int rangecard_email_12oclock = 2131952671;

    public static int rangecard_email_G1 = 2131952672;

    public static int rangecard_email_G7 = 2131952673;

    public static int rangecard_email_altitude = 2131952674;

    public static int rangecard_email_appliedballistics = 2131952675;

    public static int rangecard_email_ballisticcoefficient = 2131952676;

    public static int rangecard_email_bulletdiameter = 2131952677;

    public static int rangecard_email_bulletweight = 2131952678;

    public static int rangecard_email_c = 2131952679;

    public static int rangecard_email_cm = 2131952680;

    public static int rangecard_email_elevation = 2131952681;

    public static int rangecard_email_elevation_up = 2131952682;

    public static int rangecard_email_energy = 2131952683;

    public static int rangecard_email_f = 2131952684;

    public static int rangecard_email_failed = 2131952685;

    public static int rangecard_email_fps = 2131952686;

    public static int rangecard_email_ft = 2131952687;

    public static int rangecard_email_ftlb = 2131952688;

    public static int rangecard_email_gr = 2131952689;

    public static int rangecard_email_grm = 2131952690;

    public static int rangecard_email_in = 2131952691;

    public static int rangecard_email_j = 2131952692;

    public static int rangecard_email_kph = 2131952693;

    public static int rangecard_email_m = 2131952694;

    public static int rangecard_email_meters = 2131952695;

    public static int rangecard_email_mph = 2131952696;

    public static int rangecard_email_mps = 2131952697;

    public static int rangecard_email_muzzlevelocity = 2131952698;

    public static int rangecard_email_oclock = 2131952699;

    public static int rangecard_email_range = 2131952700;

    public static int rangecard_email_subject = 2131952701;

    public static int rangecard_email_temperature = 2131952703;

    public static int rangecard_email_tof = 2131952705;

    public static int rangecard_email_tof_unit = 2131952706;

    public static int rangecard_email_velocity = 2131952707;

    public static int rangecard_email_windage = 2131952708;

    public static int rangecard_email_windage_left = 2131952709;

    public static int rangecard_email_windage_right = 2131952710;

    public static int rangecard_email_winddirection = 2131952711;

    public static int rangecard_email_windspeed = 2131952712;

    public static int rangecard_email_yards = 2131952713;

    public static int rangecard_energytitle = 2131952714;

    public static int rangecard_export = 2131952715;

    public static int rangecard_header_elev = 2131952722;

    public static int rangecard_header_energy = 2131952723;

    public static int rangecard_header_range = 2131952724;

    public static int rangecard_header_vel = 2131952725;

    public static int rangecard_header_wind = 2131952726;

    public static int rangecard_rangetitle = 2131952733;

    public static int rangecard_settings = 2131952734;

    public static int rangecard_settings_increment = 2131952735;

    public static int rangecard_settings_maximum = 2131952736;

    public static int rangecard_settings_minimum = 2131952737;

    public static int rangecard_settings_title = 2131952738;

    public static int rangecard_temperature = 2131952739;

    public static int rangecard_title = 2131952740;

    public static int rangecard_toftitle = 2131952741;

    public static int rangecard_velocitytitle = 2131952742;

    public static int rangecard_windagemoatitle = 2131952743;

    public static int rangecard_windagetitle = 2131952744;

    public static int rangecard_windspeed = 2131952746;

    public static int rangefindersettings_bluetoothupdate_label = 2131952748;

    public static int rangefindersettings_compasscalibration_label = 2131952749;

    public static int rangefindersettings_devicetimeout_label = 2131952750;

    public static int rangefindersettings_displaybrightness_label = 2131952751;

    public static int rangefindersettings_firmware_dialog_message = 2131952752;

    public static int rangefindersettings_firmware_dialog_title = 2131952753;

    public static int rangefindersettings_firmware_label = 2131952754;

    public static int rangefindersettings_firmware_new = 2131952755;

    public static int rangefindersettings_firmware_restart_message = 2131952756;

    public static int rangefindersettings_firmware_restart_title = 2131952757;

    public static int rangefindersettings_firmware_uptodate_bmd_message = 2131952758;

    public static int rangefindersettings_firmware_uptodate_pic_message = 2131952759;

    public static int rangefindersettings_firmwarecurrent = 2131952760;

    public static int rangefindersettings_firmwarenack = 2131952761;

    public static int rangefindersettings_firmwarenew = 2131952762;

    public static int rangefindersettings_firmwarenotresponding = 2131952763;

    public static int rangefindersettings_firmwarepiccurrent = 2131952764;

    public static int rangefindersettings_firmwarepicnew = 2131952765;

    public static int rangefindersettings_firmwarepicupdate_label = 2131952766;

    public static int rangefindersettings_firmwareupdate_label = 2131952767;

    public static int rangefindersettings_rangefindermode_label = 2131952768;

    public static int rangefindersettings_rangefindersoftware_title = 2131952769;

    public static int rangefindersettings_syncing = 2131952770;

    public static int rangefindersettings_title = 2131952771;

    public static int settings_amplitude_optin = 2131952842;

    public static int settings_appunits_label = 2131952843;

    public static int settings_build = 2131952845;

    public static int settings_customersupport = 2131952846;

    public static int settings_databaseversion = 2131952847;

    public static int settings_faq_label = 2131952848;

    public static int settings_featurerequest = 2131952849;

    public static int settings_guidedtour = 2131952850;

    public static int settings_help_title = 2131952851;

    public static int settings_language_label = 2131952853;

    public static int settings_title = 2131952856;

    public static int settings_tutorial_label = 2131952860;

    public static int signin_apple = 2131952876;

    public static int signin_google = 2131952877;

    public static int signin_notice = 2131952879;

    public static int signin_privacypolicy = 2131952880;

    public static int signin_skip = 2131952881;

    public static int signin_terms = 2131952882;

    public static int targetcard_title = 2131952973;

    public static int the_scanned_qr_code_contains_no_usable_data = 2131952977;

    public static int toast_maxmvtemp = 2131953040;

    public static int units_EU = 2131953048;

    public static int units_US = 2131953049;

    public static int units_black = 2131953050;

    public static int units_cm = 2131953051;

    public static int units_dm_abexternal = 2131953052;

    public static int units_dm_abinside = 2131953053;

    public static int units_dm_bow = 2131953054;

    public static int units_dm_regular = 2131953055;

    public static int units_error = 2131953056;

    public static int units_feet = 2131953057;

    public static int units_fps = 2131953058;

    public static int units_fpsftlb = 2131953059;

    public static int units_ft = 2131953060;

    public static int units_gr = 2131953061;

    public static int units_grains = 2131953062;

    public static int units_grams = 2131953063;

    public static int units_grm = 2131953064;

    public static int units_inches = 2131953065;

    public static int units_inchessymbol = 2131953066;

    public static int units_inhg = 2131953067;

    public static int units_inhg_ou = 2131953068;

    public static int units_kph = 2131953069;

    public static int units_kph_ou = 2131953070;

    public static int units_m = 2131953071;

    public static int units_mbar = 2131953072;

    public static int units_mbar_ou = 2131953073;

    public static int units_meters = 2131953074;

    public static int units_mil = 2131953075;

    public static int units_moa = 2131953076;

    public static int units_mph = 2131953077;

    public static int units_mph_ou = 2131953078;

    public static int units_mpj = 2131953079;

    public static int units_mps = 2131953080;

    public static int units_mps_ou = 2131953081;

    public static int units_reticlemode_circle = 2131953082;

    public static int units_reticlemode_circledot = 2131953083;

    public static int units_reticlemode_dot = 2131953084;

    public static int units_rm_brush = 2131953085;

    public static int units_rm_normal = 2131953086;

    public static int units_rm_target = 2131953087;

    public static int units_temp_c = 2131953088;

    public static int units_temp_f = 2131953089;

    public static int units_y = 2131953090;

    public static int units_yards = 2131953091;

    public static int upgrade_elite_body = 2131953096;

    public static int upgrade_heading = 2131953097;

    public static int upgrade_purchase_btn = 2131953098;

    public static int upgrade_title = 2131953101;

    public static int wezsettings_confidencelevel_custom = 2131953117;

    public static int wezsettings_confidencelevel_high = 2131953118;

    public static int wezsettings_confidencelevel_label = 2131953119;

    public static int wezsettings_confidencelevel_low = 2131953120;

    public static int wezsettings_confidencelevel_medium = 2131953121;

    public static int wezsettings_crosswind_label = 2131953122;

    public static int wezsettings_customconfidence_title = 2131953123;

    public static int wezsettings_environment_title = 2131953124;

    public static int wezsettings_graph_settings_title = 2131953125;

    public static int wezsettings_graphtype_horizontal_uncertainty = 2131953126;

    public static int wezsettings_graphtype_label = 2131953127;

    public static int wezsettings_graphtype_label_data_bar_cm = 2131953128;

    public static int wezsettings_graphtype_label_data_bar_in = 2131953129;

    public static int wezsettings_graphtype_label_data_line = 2131953130;

    public static int wezsettings_graphtype_label_mv = 2131953131;

    public static int wezsettings_graphtype_label_range = 2131953132;

    public static int wezsettings_graphtype_label_rifle = 2131953133;

    public static int wezsettings_graphtype_label_wind = 2131953134;

    public static int wezsettings_graphtype_probability_of_hit = 2131953135;

    public static int wezsettings_graphtype_shot_simulation = 2131953136;

    public static int wezsettings_graphtype_vertical_uncertainty = 2131953137;

    public static int wezsettings_maxtargetsize = 2131953138;

    public static int wezsettings_muzzlevelocity_label = 2131953139;

    public static int wezsettings_open_error = 2131953141;

    public static int wezsettings_phit_graph_label = 2131953142;

    public static int wezsettings_radius = 2131953143;

    public static int wezsettings_range_graph_label = 2131953144;

    public static int wezsettings_range_label = 2131953145;

    public static int wezsettings_range_uncertainty_label = 2131953146;

    public static int wezsettings_rifleprecision_label = 2131953148;

    public static int wezsettings_target_title = 2131953149;

    public static int wezsettings_targetradius_label = 2131953150;

    public static int wezsettings_targetsize_label = 2131953151;

    public static int wezsettings_targetsizeby_symbol = 2131953152;

    public static int wezsettings_targettype_circle = 2131953153;

    public static int wezsettings_targettype_coyote = 2131953154;

    public static int wezsettings_targettype_deer = 2131953155;

    public static int wezsettings_targettype_elk = 2131953156;

    public static int wezsettings_targettype_ipsc = 2131953157;

    public static int wezsettings_targettype_label = 2131953158;

    public static int wezsettings_targettype_prairiedog = 2131953159;

    public static int wezsettings_targettype_rectangle = 2131953160;

    public static int wezsettings_targettype_whitetaildeer = 2131953161;

    public static int wezsettings_title = 2131953162;
  }

  public static final class style {
    private style() {}

    public static int EulaTheme = 2132017438;

    public static int SignOnTheme = 2132017627;

    public static int Theme_FireBaseTest = 2132017782;

    public static int Theme_QRGallery_Transparent = 2132017858;

    public static int abeulaloading = 2132018350;

    public static int abgunlabel = 2132018351;

    public static int abgununit = 2132018352;

    public static int abhudheader = 2132018353;

    public static int abhudlabel = 2132018354;

    public static int abhudunit = 2132018355;

    public static int abhudunit2 = 2132018356;

    public static int abhudunit3 = 2132018357;

    public static int ablistlabel = 2132018358;

    public static int ablistlayout = 2132018359;

    public static int ablistunit = 2132018360;

    public static int ablistvalue = 2132018361;

    public static int ablistvalueedit = 2132018362;

    public static int reticle_dialed_elevation = 2132018437;

    public static int reticle_dialed_elevation_text = 2132018438;

    public static int winNoTitle = 2132018453;
  }

  public static final class xml {
    private xml() {}

    public static int provider_paths = 2132148227;

    public static int searchable = 2132148228;
  }
}
