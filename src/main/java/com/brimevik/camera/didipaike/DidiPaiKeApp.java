/*
 * Serves as the process-wide singleton holding shared camera-session state: page mode, busy,
 * syncing and paused flags, session token, device name, storage path, settings and description
 * beans, and SD card state. Other components read and write this state through plain getters and
 * setters. onCreate registers the instance, then runs bootstrap, logger, storage-path, toast and
 * analytics setup in sequence. Only getInstance is synchronized; the fields themselves are read
 * and written without locking.
 */
package com.brimevik.camera.didipaike;

import android.app.Application;

import app.camera.DeviceClientHolder;
import app.camera2.CameraUtil;
import app.camera2.ToastUtil;

import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.DeviceDesc;
import com.brimevik.camera.didipaike.bean.DeviceSettingInfo;
import com.jieli.lib.stream.util.Dbug;
import com.umeng.commonsdk.UMConfigure;

import logging.AbstractLogger;
import logging.Logger;
import logging.LoggerConfig;

import startup.Bootstrap;

import java.util.ArrayList;
import java.util.List;

public class DidiPaiKeApp extends Application {
	/**
	 * Null until onCreate runs.
	 */
	public static DidiPaiKeApp instance;
	public int pageMode;
	public boolean enabled = true;
	public boolean busy = false;
	public boolean syncing;
	public boolean paused;
	/**
	 * Static, so every caller shares this one list, unlike the per-instance fields.
	 */
	public static List<DPFileInfo> dpFileList = new ArrayList<>();
	public String sessionToken;
	public String deviceName;
	public String storagePath;
	public DeviceSettingInfo deviceSettingInfo;
	public DeviceDesc deviceDesc;
	/**
	 * The camera's SD card state as its status reply gives it; "0" means no card.
	 */
	public String sdCardState;

	public static synchronized DidiPaiKeApp getInstance() {
		return instance;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public DeviceSettingInfo getDeviceSettingInfo() {
		return deviceSettingInfo;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public final void initStoragePath() {
		storagePath = CameraUtil.getStoragePath(this);
	}

	public final void initLogger() {
		LoggerConfig.Builder builder = LoggerConfig.builder();
		builder.setShowThreadInfo(false);
		builder.setMethodCount(3);
		builder.setTag("DIDIPAIKE_LOGGER");
		// isLoggable returns false for every priority and tag, so the installed logger drops all
		// messages.
		Logger.init(new AbstractLogger(builder.build()) {
			@Override
			public boolean isLoggable(int priority, String tag) {
				return false;
			}
		});
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSyncing() {
		return syncing;
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the remaining setup steps, so getInstance is non-null from this point
		// on.
		instance = this;
		Bootstrap.init();
		//封装的日志类
		initLogger();
		//存储路径
		initStoragePath();
		ToastUtil.init(this);
		// Both beans start as fresh defaults, so their getters return non-null after onCreate.
		deviceSettingInfo = new DeviceSettingInfo();
		deviceDesc = new DeviceDesc();
		UMConfigure.init(this,
			1,
			null);
		//调试的时候打开
		Dbug.openOrCloseDebug(false);
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public int getPageMode() {
		return pageMode;
	}

	public void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	public void setPageMode(int pageMode) {
		this.pageMode = pageMode;
	}

	public void setStoragePath(String storagePath) {
		// no-op: the storage path is not changed here
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Holds whatever string setSdCardState last stored, or null if it was never set.
	 */
	public String getSdCardState() {
		return sdCardState;
	}

	public void setSdCardState(String sdCardState) {
		this.sdCardState = sdCardState;
	}

	/**
	 * Whether the page-mode-3 session with the camera is up.
	 */
	public boolean isClientConnected() {
		// Reads the live state from the shared client on each call rather than caching a flag.
		return DeviceClientHolder.getClient().isConnected();
	}

	public DeviceDesc getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(DeviceDesc deviceDesc) {
		// A null argument keeps the previous description, so the field stays non-null once
		// onCreate has set it.
		if (deviceDesc != null) {
			this.deviceDesc = deviceDesc;
		}
	}
}
