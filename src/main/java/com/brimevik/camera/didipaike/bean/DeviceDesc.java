/*
 * Carries a camera's self-description as three plain properties with getters and setters and no
 * checks; only netMode has a starting value, so a description whose mode was never set reads as
 * the unknown case.
 */
package com.brimevik.camera.didipaike.bean;

/**
 * The camera's description text: firmware version, product type and the net mode of its live stream (0: the app
 * connects to the camera, 1: the camera sends to the app's local port; below 0 unknown, no preview).
 */
public class DeviceDesc {
	private String firmware_version;
	private String product_type;
	private int netMode = -1;

	public String getFirmware_version() {
		return firmware_version;
	}

	public void setFirmware_version(String firmware_version) {
		this.firmware_version = firmware_version;
	}

	public String getProduct_type() {
		return product_type;
	}

	public void setProduct_type(String product_type) {
		this.product_type = product_type;
	}

	public int getNetMode() {
		return netMode;
	}

	public void setNetMode(int netMode) {
		this.netMode = netMode;
	}
}
