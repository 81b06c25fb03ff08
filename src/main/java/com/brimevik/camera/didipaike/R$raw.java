package com.brimevik.camera.didipaike;

public final class R$raw {
  /**
   * Raw resources use type byte 0x0d, and entries count up from zero in name order.
   */
  public static final int camera_click = 0x7f0d0000;

  public static final int version = 0x7f0d0001;
}
