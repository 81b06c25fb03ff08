package com.brimevik.camera.didipaike;

/**
 * Each int is a resource ID of the form 0xPPTTEEEE. The top byte 0x7f marks the app's own package,
 * 0x0c is the mipmap type, and the low 16 bits are the entry index. For example, splash is
 * 0x7f0c0029, which is entry 41. Indexes are reassigned whenever a mipmap is added or removed, so
 * never persist these numbers between builds.
 */
public final class R$mipmap {
  public static final int arrow_right = 0x7f0c0000;

  public static final int btn_back = 0x7f0c0001;

  public static final int default_video_bg = 0x7f0c0002;

  public static final int dot_recording = 0x7f0c0003;

  public static final int ic_about = 0x7f0c0004;

  public static final int ic_audio_switch = 0x7f0c0005;

  public static final int ic_close = 0x7f0c0006;

  public static final int ic_factory_reset = 0x7f0c0007;

  public static final int ic_firmware_version = 0x7f0c0008;

  public static final int ic_launcher = 0x7f0c0009;

  public static final int ic_mirror = 0x7f0c000a;

  public static final int ic_pause = 0x7f0c000b;

  public static final int ic_play = 0x7f0c000c;

  public static final int ic_record_duration = 0x7f0c000d;

  public static final int ic_record_mode = 0x7f0c000e;

  public static final int ic_resolution = 0x7f0c000f;

  public static final int ic_sd_format = 0x7f0c0010;

  public static final int ic_sd_info = 0x7f0c0011;

  public static final int ic_sensitivity = 0x7f0c0012;

  public static final int ic_setting_device = 0x7f0c0013;

  public static final int ic_setting_record = 0x7f0c0014;

  public static final int ic_setting_terms = 0x7f0c0015;

  public static final int icon_video_play = 0x7f0c0016;

  public static final int img_take_photo = 0x7f0c0017;

  public static final int img_zoom_in = 0x7f0c0018;

  public static final int load_failed = 0x7f0c0019;

  /**
   * A string resource is also named load_succeed. The type byte keeps the two IDs apart
   * (0x7f0c001a here, 0x7f0e007c among strings), so the class a caller reads from decides which
   * resource it gets.
   */
  public static final int load_succeed = 0x7f0c001a;

  public static final int loading = 0x7f0c001b;

  public static final int logo_about = 0x7f0c001c;

  public static final int main_full_screen = 0x7f0c001d;

  public static final int main_record_n = 0x7f0c001e;

  public static final int main_record_s = 0x7f0c001f;

  public static final int main_remote_file = 0x7f0c0020;

  public static final int main_start_preview = 0x7f0c0021;

  public static final int main_take_photo = 0x7f0c0022;

  public static final int no_file = 0x7f0c0023;

  public static final int pull_icon_big = 0x7f0c0024;

  public static final int pullup_icon_big = 0x7f0c0025;

  public static final int refresh_failed = 0x7f0c0026;

  public static final int refresh_succeed = 0x7f0c0027;

  public static final int refreshing = 0x7f0c0028;

  public static final int splash = 0x7f0c0029;

  public static final int tab_album_n = 0x7f0c002a;

  public static final int tab_album_s = 0x7f0c002b;

  public static final int tab_camera_n = 0x7f0c002c;

  public static final int tab_camera_s = 0x7f0c002d;

  public static final int tab_setting_n = 0x7f0c002e;

  public static final int tab_setting_s = 0x7f0c002f;

  public static final int toolbar_bg = 0x7f0c0030;

  public static final int wifi_refresh = 0x7f0c0031;
}
