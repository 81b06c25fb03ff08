/*
 * Holds one snapshot of the camera's settings as plain fields that callers fill through the
 * setters and read through the getters. Nothing here parses, checks ranges or notifies anyone, so
 * whatever number or flag a setter receives is what a later getter returns. Front and rear values
 * sit in parallel fields, one set for each camera, and cameraType is the only field that starts at
 * a value other than the type's default.
 */
package com.brimevik.camera.didipaike.bean;

/**
 * The camera's settings and state as its notifications report them. cameraType: 1 front, 2 rear; recordState: 1
 * recording, 2 idle; videoLoop in minutes; rates in frames per second, sample rates in Hz.
 */
public class DeviceSettingInfo {
	/**
	 * Starts at 1, so before any report the front camera counts as the one in use.
	 */
	private int cameraType = 1;
	/**
	 * Starts at 0, which is neither the recording nor the idle value, until a report sets it.
	 */
	private int recordState;
	/**
	 * Storage figures are stored exactly as reported; nothing here checks that leftStorage stays
	 * within totalStorage.
	 */
	private int leftStorage;
	private int totalStorage;
	/**
	 * Every front field has a rear twin, so reading the value of the camera in use means choosing
	 * the front or rear field, for example by cameraType.
	 */
	private int frontFormat;
	private int rearFormat;
	private int frontRate;
	private int rearRate;
	private int frontSampleRate;
	private int rearSampleRate;
	/**
	 * The record level and the level are separate values for each camera; setting one leaves the
	 * other unchanged.
	 */
	private int frontRecordLevel;
	private int frontLevel;
	private int rearRecordLevel;
	private int rearLevel;
	private int gravitySensor;
	private int photoQualityIndex;
	private int batStatus;
	private int lightFrequece;
	private int autoShutdown;
	private int screenOn;
	private int tvMode;
	private int videoLoop;
	private int videoExp;
	private int videoInv;
	private int photoReso;
	private int selfTime;
	private int photoSharpness;
	private int photoIso;
	private int photoExp;
	/**
	 * Every flag starts false and keeps that value until a report sets it.
	 */
	private boolean videoDate;
	private boolean videoParCar;
	private boolean videoMic;
	private boolean keyVoice;
	private boolean doubleVideo;
	private boolean videoWdr;
	private boolean moveCheck;
	private boolean burstShot;
	private boolean antiTremor;
	private boolean photoDate;
	private boolean openBootSound;
	private boolean existRearView;
	private boolean RTVoice;

	public int getCameraType() {
		return cameraType;
	}

	/**
	 * Any int is stored, not only 1 or 2, so a later getCameraType returns whatever was passed
	 * here.
	 */
	public void setCameraType(int cameraType) {
		this.cameraType = cameraType;
	}

	public int getRecordState() {
		return recordState;
	}

	/**
	 * Stored without a check, so a value other than 1 or 2 is kept as it is.
	 */
	public void setRecordState(int recordState) {
		this.recordState = recordState;
	}

	public void setLeftStorage(int leftStorage) {
		this.leftStorage = leftStorage;
	}

	public void setTotalStorage(int totalStorage) {
		this.totalStorage = totalStorage;
	}

	public int getFrontFormat() {
		return frontFormat;
	}

	public void setFrontFormat(int frontFormat) {
		this.frontFormat = frontFormat;
	}

	public int getRearFormat() {
		return rearFormat;
	}

	public void setRearFormat(int rearFormat) {
		this.rearFormat = rearFormat;
	}

	public int getFrontRate() {
		return frontRate;
	}

	public void setFrontRate(int frontRate) {
		this.frontRate = frontRate;
	}

	public int getRearRate() {
		return rearRate;
	}

	public void setRearRate(int rearRate) {
		this.rearRate = rearRate;
	}

	public int getFrontSampleRate() {
		return frontSampleRate;
	}

	public void setFrontSampleRate(int frontSampleRate) {
		this.frontSampleRate = frontSampleRate;
	}

	public int getRearSampleRate() {
		return rearSampleRate;
	}

	public void setRearSampleRate(int rearSampleRate) {
		this.rearSampleRate = rearSampleRate;
	}

	public void setFrontRecordLevel(int frontRecordLevel) {
		this.frontRecordLevel = frontRecordLevel;
	}

	public int getFrontLevel() {
		return frontLevel;
	}

	public void setFrontLevel(int frontLevel) {
		this.frontLevel = frontLevel;
	}

	public void setRearRecordLevel(int rearRecordLevel) {
		this.rearRecordLevel = rearRecordLevel;
	}

	public int getRearLevel() {
		return rearLevel;
	}

	public void setRearLevel(int rearLevel) {
		this.rearLevel = rearLevel;
	}

	public void setGravitySensor(int gravitySensor) {
		this.gravitySensor = gravitySensor;
	}

	public void setPhotoQualityIndex(int photoQualityIndex) {
		this.photoQualityIndex = photoQualityIndex;
	}

	public void setBatStatus(int batStatus) {
		this.batStatus = batStatus;
	}

	public void setLightFrequece(int lightFrequece) {
		this.lightFrequece = lightFrequece;
	}

	public void setAutoShutdown(int autoShutdown) {
		this.autoShutdown = autoShutdown;
	}

	public void setScreenOn(int screenOn) {
		this.screenOn = screenOn;
	}

	public void setTvMode(int tvMode) {
		this.tvMode = tvMode;
	}

	public int getVideoLoop() {
		return videoLoop;
	}

	/**
	 * Kept in minutes as given, and 0, the default, is kept as well.
	 */
	public void setVideoLoop(int videoLoop) {
		this.videoLoop = videoLoop;
	}

	public void setVideoExp(int videoExp) {
		this.videoExp = videoExp;
	}

	public void setVideoInv(int videoInv) {
		this.videoInv = videoInv;
	}

	public void setPhotoReso(int photoReso) {
		this.photoReso = photoReso;
	}

	public void setSelfTime(int selfTime) {
		this.selfTime = selfTime;
	}

	public void setPhotoSharpness(int photoSharpness) {
		this.photoSharpness = photoSharpness;
	}

	public void setPhotoIso(int photoIso) {
		this.photoIso = photoIso;
	}

	public void setPhotoExp(int photoExp) {
		this.photoExp = photoExp;
	}

	public boolean isVideoDate() {
		return videoDate;
	}

	public void setVideoDate(boolean videoDate) {
		this.videoDate = videoDate;
	}

	public boolean isVideoParCar() {
		return videoParCar;
	}

	public void setVideoParCar(boolean videoParCar) {
		this.videoParCar = videoParCar;
	}

	public boolean isVideoMic() {
		return videoMic;
	}

	public void setVideoMic(boolean videoMic) {
		this.videoMic = videoMic;
	}

	public void setKeyVoice(boolean keyVoice) {
		this.keyVoice = keyVoice;
	}

	public void setDoubleVideo(boolean doubleVideo) {
		this.doubleVideo = doubleVideo;
	}

	public void setVideoWdr(boolean videoWdr) {
		this.videoWdr = videoWdr;
	}

	public void setMoveCheck(boolean moveCheck) {
		this.moveCheck = moveCheck;
	}

	public void setBurstShot(boolean burstShot) {
		this.burstShot = burstShot;
	}

	public void setAntiTremor(boolean antiTremor) {
		this.antiTremor = antiTremor;
	}

	public void setPhotoDate(boolean photoDate) {
		this.photoDate = photoDate;
	}

	public boolean isOpenBootSound() {
		return openBootSound;
	}

	public void setOpenBootSound(boolean openBootSound) {
		this.openBootSound = openBootSound;
	}

	public void setExistRearView(boolean existRearView) {
		this.existRearView = existRearView;
	}

	public void setRTVoice(boolean RTVoice) {
		this.RTVoice = RTVoice;
	}
}
