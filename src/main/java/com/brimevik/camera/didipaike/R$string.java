package com.brimevik.camera.didipaike;

/**
 * String IDs use type byte 0x0e, and entries are numbered in sorted name order with uppercase
 * before lowercase. That is why N_A, TrackType_* and VideoView_* take indexes 0 to 22, ahead of
 * a_cache at 0x17. For example, app_name is 0x7f0e0049, entry 73. The last entry, version_check at
 * 0x011b, makes 284 strings in all. Adding or removing one string shifts every later index, so
 * compare and store names or texts, never these ints.
 */
public final class R$string {
  public static final int N_A = 0x7f0e0000;

  public static final int TrackType_audio = 0x7f0e0001;

  public static final int TrackType_metadata = 0x7f0e0002;

  public static final int TrackType_subtitle = 0x7f0e0003;

  public static final int TrackType_timedtext = 0x7f0e0004;

  public static final int TrackType_unknown = 0x7f0e0005;

  public static final int TrackType_video = 0x7f0e0006;

  public static final int VideoView_ar_16_9_fit_parent = 0x7f0e0007;

  public static final int VideoView_ar_4_3_fit_parent = 0x7f0e0008;

  public static final int VideoView_ar_aspect_fill_parent = 0x7f0e0009;

  public static final int VideoView_ar_aspect_fit_parent = 0x7f0e000a;

  public static final int VideoView_ar_aspect_wrap_content = 0x7f0e000b;

  public static final int VideoView_ar_match_parent = 0x7f0e000c;

  public static final int VideoView_error_button = 0x7f0e000d;

  public static final int VideoView_error_text_invalid_progressive_playback = 0x7f0e000e;

  public static final int VideoView_error_text_unknown = 0x7f0e000f;

  public static final int VideoView_player_AndroidMediaPlayer = 0x7f0e0010;

  public static final int VideoView_player_IjkExoMediaPlayer = 0x7f0e0011;

  public static final int VideoView_player_IjkMediaPlayer = 0x7f0e0012;

  public static final int VideoView_player_none = 0x7f0e0013;

  public static final int VideoView_render_none = 0x7f0e0014;

  public static final int VideoView_render_surface_view = 0x7f0e0015;

  public static final int VideoView_render_texture_view = 0x7f0e0016;

  public static final int a_cache = 0x7f0e0017;

  /**
   * The abc_ entries come from the AppCompat library. They share the 0x7f0e range with the app's
   * own strings and are renumbered along with them.
   */
  public static final int abc_action_bar_home_description = 0x7f0e0018;

  public static final int abc_action_bar_up_description = 0x7f0e0019;

  public static final int abc_action_menu_overflow_description = 0x7f0e001a;

  public static final int abc_action_mode_done = 0x7f0e001b;

  public static final int abc_activity_chooser_view_see_all = 0x7f0e001c;

  public static final int abc_activitychooserview_choose_application = 0x7f0e001d;

  public static final int abc_capital_off = 0x7f0e001e;

  public static final int abc_capital_on = 0x7f0e001f;

  public static final int abc_menu_alt_shortcut_label = 0x7f0e0020;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f0e0021;

  public static final int abc_menu_delete_shortcut_label = 0x7f0e0022;

  public static final int abc_menu_enter_shortcut_label = 0x7f0e0023;

  public static final int abc_menu_function_shortcut_label = 0x7f0e0024;

  public static final int abc_menu_meta_shortcut_label = 0x7f0e0025;

  public static final int abc_menu_shift_shortcut_label = 0x7f0e0026;

  public static final int abc_menu_space_shortcut_label = 0x7f0e0027;

  public static final int abc_menu_sym_shortcut_label = 0x7f0e0028;

  public static final int abc_prepend_shortcut_label = 0x7f0e0029;

  public static final int abc_search_hint = 0x7f0e002a;

  public static final int abc_searchview_description_clear = 0x7f0e002b;

  public static final int abc_searchview_description_query = 0x7f0e002c;

  public static final int abc_searchview_description_search = 0x7f0e002d;

  public static final int abc_searchview_description_submit = 0x7f0e002e;

  public static final int abc_searchview_description_voice = 0x7f0e002f;

  public static final int abc_shareactionprovider_share_with = 0x7f0e0030;

  public static final int abc_shareactionprovider_share_with_application = 0x7f0e0031;

  public static final int abc_toolbar_collapse_description = 0x7f0e0032;

  public static final int about = 0x7f0e0033;

  public static final int agentweb_camera = 0x7f0e0034;

  public static final int agentweb_cancel = 0x7f0e0035;

  public static final int agentweb_click_open = 0x7f0e0036;

  public static final int agentweb_coming_soon_download = 0x7f0e0037;

  public static final int agentweb_current_downloaded_length = 0x7f0e0038;

  public static final int agentweb_current_downloading_progress = 0x7f0e0039;

  public static final int agentweb_default_page_error = 0x7f0e003a;

  public static final int agentweb_download = 0x7f0e003b;

  public static final int agentweb_download_fail = 0x7f0e003c;

  public static final int agentweb_download_task_has_been_exist = 0x7f0e003d;

  public static final int agentweb_file_chooser = 0x7f0e003e;

  public static final int agentweb_file_download = 0x7f0e003f;

  public static final int agentweb_honeycomblow = 0x7f0e0040;

  public static final int agentweb_leave = 0x7f0e0041;

  public static final int agentweb_leave_app_and_go_other_page = 0x7f0e0042;

  public static final int agentweb_loading = 0x7f0e0043;

  public static final int agentweb_max_file_length_limit = 0x7f0e0044;

  public static final int agentweb_tips = 0x7f0e0045;

  public static final int agentweb_trickter = 0x7f0e0046;

  public static final int agree = 0x7f0e0047;

  public static final int all_terms = 0x7f0e0048;

  public static final int app_name = 0x7f0e0049;

  public static final int audio_switch = 0x7f0e004a;

  public static final int bit_rate = 0x7f0e004b;

  public static final int boot_prompt = 0x7f0e004c;

  public static final int camera = 0x7f0e004d;

  public static final int can_read_all = 0x7f0e004e;

  public static final int cancel = 0x7f0e004f;

  public static final int capture_failed = 0x7f0e0050;

  public static final int capture_success = 0x7f0e0051;

  public static final int close = 0x7f0e0052;

  /**
   * close_1 is an entry separate from close (0x53 versus 0x52). Editing the text of one leaves the
   * other unchanged.
   */
  public static final int close_1 = 0x7f0e0053;

  public static final int company = 0x7f0e0054;

  public static final int confirm = 0x7f0e0055;

  public static final int confirm_exit_app = 0x7f0e0056;

  public static final int confirm_format_sd = 0x7f0e0057;

  public static final int confirm_reset_device = 0x7f0e0058;

  public static final int connect_device_first = 0x7f0e0059;

  public static final int connect_failed = 0x7f0e005a;

  public static final int connect_success = 0x7f0e005b;

  public static final int connecting = 0x7f0e005c;

  public static final int connection_timeout = 0x7f0e005d;

  public static final int delete_failed = 0x7f0e005e;

  public static final int delete_file = 0x7f0e005f;

  public static final int delete_success = 0x7f0e0060;

  public static final int dev_refused_access = 0x7f0e0061;

  public static final int device = 0x7f0e0062;

  public static final int device_disconnected = 0x7f0e0063;

  public static final int device_no_media_files = 0x7f0e0064;

  public static final int device_unsupported = 0x7f0e0065;

  public static final int dialog_camera_type = 0x7f0e0066;

  public static final int dialog_choose_wifi = 0x7f0e0067;

  public static final int dialog_tip = 0x7f0e0068;

  public static final int disagree = 0x7f0e0069;

  public static final int download_file = 0x7f0e006a;

  public static final int encode_complete = 0x7f0e006b;

  public static final int exit = 0x7f0e006c;

  public static final int file_lock = 0x7f0e006d;

  public static final int file_photo = 0x7f0e006e;

  public static final int file_video = 0x7f0e006f;

  public static final int firmware_version = 0x7f0e0070;

  public static final int format = 0x7f0e0071;

  public static final int format_failed = 0x7f0e0072;

  public static final int format_success = 0x7f0e0073;

  public static final int formatting = 0x7f0e0074;

  public static final int formatting_str = 0x7f0e0075;

  public static final int fps = 0x7f0e0076;

  public static final int go_to_wifi_settings = 0x7f0e0077;

  public static final int high = 0x7f0e0078;

  public static final int ijkplayer_dummy = 0x7f0e0079;

  public static final int load_cost = 0x7f0e007a;

  public static final int load_fail = 0x7f0e007b;

  /**
   * This has the same name as the mipmap load_succeed but a different ID. R$string.load_succeed
   * passed where a drawable is expected refers to a different resource, not to the image.
   */
  public static final int load_succeed = 0x7f0e007c;

  public static final int loading = 0x7f0e007d;

  public static final int local_album = 0x7f0e007e;

  public static final int lock_file = 0x7f0e007f;

  public static final int low = 0x7f0e0080;

  public static final int media_information = 0x7f0e0081;

  public static final int message_command_failed = 0x7f0e0082;

  public static final int message_command_succeed = 0x7f0e0083;

  public static final int message_fail_get_info = 0x7f0e0084;

  public static final int mi__selected_audio_track = 0x7f0e0085;

  public static final int mi__selected_subtitle_track = 0x7f0e0086;

  public static final int mi__selected_video_track = 0x7f0e0087;

  public static final int mi_bit_rate = 0x7f0e0088;

  public static final int mi_channels = 0x7f0e0089;

  public static final int mi_codec = 0x7f0e008a;

  public static final int mi_frame_rate = 0x7f0e008b;

  public static final int mi_language = 0x7f0e008c;

  public static final int mi_length = 0x7f0e008d;

  public static final int mi_media = 0x7f0e008e;

  public static final int mi_pixel_format = 0x7f0e008f;

  public static final int mi_player = 0x7f0e0090;

  public static final int mi_profile_level = 0x7f0e0091;

  public static final int mi_resolution = 0x7f0e0092;

  public static final int mi_sample_rate = 0x7f0e0093;

  public static final int mi_stream_fmt1 = 0x7f0e0094;

  public static final int mi_type = 0x7f0e0095;

  public static final int middle = 0x7f0e0096;

  public static final int min_five = 0x7f0e0097;

  public static final int min_one = 0x7f0e0098;

  public static final int min_three = 0x7f0e0099;

  public static final int min_two = 0x7f0e009a;

  public static final int mirror = 0x7f0e009b;

  public static final int mirror_all = 0x7f0e009c;

  public static final int mirror_close = 0x7f0e009d;

  public static final int mirror_horizontal = 0x7f0e009e;

  public static final int mirror_normal = 0x7f0e009f;

  public static final int mirror_upside_down = 0x7f0e00a0;

  public static final int mirror_vertical = 0x7f0e00a1;

  public static final int mode_auto = 0x7f0e00a2;

  public static final int mode_manual = 0x7f0e00a3;

  public static final int no_camera_device = 0x7f0e00a4;

  public static final int no_photo = 0x7f0e00a5;

  public static final int no_video = 0x7f0e00a6;

  public static final int not_supported_in_rtsp_mode = 0x7f0e00a7;

  public static final int open_file = 0x7f0e00a8;

  public static final int open_gps_first = 0x7f0e00a9;

  public static final int open_rts_tip = 0x7f0e00aa;

  public static final int open_video_tip = 0x7f0e00ab;

  public static final int open_wifi_tip = 0x7f0e00ac;

  public static final int operate_failed = 0x7f0e00ad;

  public static final int operate_success = 0x7f0e00ae;

  public static final int parking_monitoring = 0x7f0e00af;

  public static final int phone_no_sd = 0x7f0e00b0;

  public static final int play_complete = 0x7f0e00b1;

  public static final int please_wait = 0x7f0e00b2;

  public static final int please_waite_encoding = 0x7f0e00b3;

  /**
   * If a preference is keyed by one of these strings, resolve the key text through the resource
   * first. The int itself moves between builds, so stored preferences must not be keyed by it.
   */
  public static final int pref_key_enable_background_play = 0x7f0e00b4;

  public static final int pref_key_enable_detached_surface_texture = 0x7f0e00b5;

  public static final int pref_key_enable_no_view = 0x7f0e00b6;

  public static final int pref_key_enable_surface_view = 0x7f0e00b7;

  public static final int pref_key_enable_texture_view = 0x7f0e00b8;

  public static final int pref_key_last_directory = 0x7f0e00b9;

  public static final int pref_key_media_codec_handle_resolution_change = 0x7f0e00ba;

  public static final int pref_key_pixel_format = 0x7f0e00bb;

  public static final int pref_key_player = 0x7f0e00bc;

  public static final int pref_key_using_android_player = 0x7f0e00bd;

  public static final int pref_key_using_media_codec = 0x7f0e00be;

  public static final int pref_key_using_media_codec_auto_rotate = 0x7f0e00bf;

  public static final int pref_key_using_mediadatasource = 0x7f0e00c0;

  public static final int pref_key_using_opensl_es = 0x7f0e00c1;

  /**
   * The pref_summary_ and pref_title_ entries line up with pref_key_ entries by suffix. Renaming
   * one member of a set does not rename the others, so the three groups must be kept in step by
   * hand.
   */
  public static final int pref_summary_enable_background_play = 0x7f0e00c2;

  public static final int pref_summary_enable_detached_surface_texture = 0x7f0e00c3;

  public static final int pref_summary_enable_no_view = 0x7f0e00c4;

  public static final int pref_summary_enable_surface_view = 0x7f0e00c5;

  public static final int pref_summary_enable_texture_view = 0x7f0e00c6;

  public static final int pref_summary_media_codec_handle_resolution_change = 0x7f0e00c7;

  public static final int pref_summary_using_android_player = 0x7f0e00c8;

  public static final int pref_summary_using_media_codec = 0x7f0e00c9;

  public static final int pref_summary_using_media_codec_auto_rotate = 0x7f0e00ca;

  public static final int pref_summary_using_mediadatasource = 0x7f0e00cb;

  public static final int pref_summary_using_opensl_es = 0x7f0e00cc;

  public static final int pref_title_enable_background_play = 0x7f0e00cd;

  public static final int pref_title_enable_detached_surface_texture = 0x7f0e00ce;

  public static final int pref_title_enable_no_view = 0x7f0e00cf;

  public static final int pref_title_enable_surface_view = 0x7f0e00d0;

  public static final int pref_title_enable_texture_view = 0x7f0e00d1;

  public static final int pref_title_general = 0x7f0e00d2;

  public static final int pref_title_ijkplayer_audio = 0x7f0e00d3;

  public static final int pref_title_ijkplayer_video = 0x7f0e00d4;

  public static final int pref_title_media_codec_handle_resolution_change = 0x7f0e00d5;

  public static final int pref_title_misc = 0x7f0e00d6;

  public static final int pref_title_pixel_format = 0x7f0e00d7;

  public static final int pref_title_player = 0x7f0e00d8;

  public static final int pref_title_render_view = 0x7f0e00d9;

  public static final int pref_title_using_android_player = 0x7f0e00da;

  public static final int pref_title_using_media_codec = 0x7f0e00db;

  public static final int pref_title_using_media_codec_auto_rotate = 0x7f0e00dc;

  public static final int pref_title_using_mediadatasource = 0x7f0e00dd;

  public static final int pref_title_using_opensl_es = 0x7f0e00de;

  public static final int pull_to_refresh = 0x7f0e00df;

  public static final int pullup_to_load = 0x7f0e00e0;

  public static final int rationale_location_permission = 0x7f0e00e1;

  public static final int rationale_permission_denied = 0x7f0e00e2;

  public static final int rationale_storage_permission = 0x7f0e00e3;

  public static final int recent = 0x7f0e00e4;

  public static final int record = 0x7f0e00e5;

  public static final int record_duration = 0x7f0e00e6;

  public static final int record_format = 0x7f0e00e7;

  public static final int record_mode = 0x7f0e00e8;

  public static final int refresh_fail = 0x7f0e00e9;

  public static final int refresh_succeed = 0x7f0e00ea;

  public static final int refreshing = 0x7f0e00eb;

  public static final int release_to_load = 0x7f0e00ec;

  public static final int release_to_refresh = 0x7f0e00ed;

  public static final int remote_files = 0x7f0e00ee;

  public static final int reset = 0x7f0e00ef;

  public static final int reset_failed = 0x7f0e00f0;

  public static final int reset_success = 0x7f0e00f1;

  public static final int resetting = 0x7f0e00f2;

  public static final int resolution = 0x7f0e00f3;

  public static final int resolution_1080 = 0x7f0e00f4;

  public static final int resolution_720 = 0x7f0e00f5;

  public static final int resolution_hd = 0x7f0e00f6;

  public static final int resolution_vga = 0x7f0e00f7;

  public static final int restarting = 0x7f0e00f8;

  public static final int sample = 0x7f0e00f9;

  /**
   * sd_card_offline (0xfa) and sdcard_offline (0xfb) are two distinct entries despite the
   * near-identical names. Referencing the wrong one still compiles and shows whatever text that
   * entry holds.
   */
  public static final int sd_card_offline = 0x7f0e00fa;

  public static final int sdcard_offline = 0x7f0e00fb;

  public static final int sdcard_online = 0x7f0e00fc;

  public static final int search_menu_title = 0x7f0e00fd;

  public static final int seek_cost = 0x7f0e00fe;

  public static final int seek_load_cost = 0x7f0e00ff;

  public static final int sensitivity = 0x7f0e0100;

  public static final int sensor_level_1 = 0x7f0e0101;

  public static final int sensor_level_2 = 0x7f0e0102;

  public static final int sensor_level_3 = 0x7f0e0103;

  public static final int sensor_level_4 = 0x7f0e0104;

  public static final int sensor_off = 0x7f0e0105;

  public static final int setting = 0x7f0e0106;

  public static final int settings = 0x7f0e0107;

  public static final int show_info = 0x7f0e0108;

  public static final int start_record = 0x7f0e0109;

  public static final int status_bar_notification_info_overflow = 0x7f0e010a;

  public static final int stop_record = 0x7f0e010b;

  public static final int stop_record_first = 0x7f0e010c;

  public static final int tcp_speed = 0x7f0e010d;

  public static final int time_default_value = 0x7f0e010e;

  public static final int time_the_watermark = 0x7f0e010f;

  public static final int tips_format_sd = 0x7f0e0110;

  public static final int toggle_player = 0x7f0e0111;

  public static final int toggle_ratio = 0x7f0e0112;

  public static final int toggle_render = 0x7f0e0113;

  public static final int tracks = 0x7f0e0114;

  public static final int unlock_file = 0x7f0e0115;

  public static final int use_prompts = 0x7f0e0116;

  public static final int use_tips = 0x7f0e0117;

  public static final int user_terms = 0x7f0e0118;

  public static final int v_cache = 0x7f0e0119;

  public static final int vdec = 0x7f0e011a;

  public static final int version_check = 0x7f0e011b;
}
