package com.brimevik.camera.didipaike;

public final class R$xml {
  /**
   * XML resources use type byte 0x11, and entries are numbered from zero in name order, so
   * network_security_config is entry 0.
   */
  public static final int network_security_config = 0x7f110000;

  public static final int web_files_public = 0x7f110001;
}
