/*
 * A serializable holder with one getter and setter per field and no logic of its own. Other code
 * reads it to name thumbnail files from the path, to build SDK requests from the name bytes and
 * type, and to serialize file lists. startTime and endTime have setters only.
 */
package com.brimevik.camera.didipaike.bean;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One file, on the camera or in the local album. Types: 0 normal video, 1 event (locked) video, 2 photo on the camera;
 * 4 photo, 5 video, 6 locked video in the album. Dates are "yyyyMMddHHmmss" text.
 */
public class DPFileInfo implements Serializable {
	private boolean video;
	/**
	 * One of the type codes listed above. getIFrame copies it into the GKFileInfo it sends to the
	 * camera.
	 */
	private int type;
	private int duration;
	private int height;
	private int width;
	private int rate;
	private String name;
	/**
	 * The camera-side path. getCachePath turns it into the thumbnail's file name, so two files
	 * with the same path share one thumbnail.
	 */
	private String path;
	private String createTime;
	private String fileEndTime;
	private long size;
	private String cameraType;
	/**
	 * Calendar is Serializable, so both times are serialized with the rest of the object.
	 */
	private Calendar startTime;
	private Calendar endTime;
	private String cachePath;
	private String createDate;
	private int timeOffset;
	private long endTimeL;
	/**
	 * Raw name bytes for the camera SDK. getIFrame passes them on unchanged, and the getters and
	 * setters neither copy nor check them.
	 */
	private byte[] nameBytes;
	private byte[] thumbNameBytes;
	/**
	 * Not transient, so a serialized DPFileInfo carries the thumbnail's image bytes as well.
	 */
	private byte[] thumbBytes;

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFileEndTime() {
		return fileEndTime;
	}

	public void setFileEndTime(String fileEndTime) {
		this.fileEndTime = fileEndTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getCameraType() {
		return cameraType;
	}

	public void setCameraType(String cameraType) {
		this.cameraType = cameraType;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public int getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}

	public long getEndTimeL() {
		return endTimeL;
	}

	public void setEndTimeL(long endTimeL) {
		this.endTimeL = endTimeL;
	}

	public byte[] getNameBytes() {
		return nameBytes;
	}

	public void setNameBytes(byte[] nameBytes) {
		this.nameBytes = nameBytes;
	}

	public byte[] getThumbNameBytes() {
		return thumbNameBytes;
	}

	public void setThumbNameBytes(byte[] thumbNameBytes) {
		this.thumbNameBytes = thumbNameBytes;
	}

	public byte[] getThumbBytes() {
		return thumbBytes;
	}

	public void setThumbBytes(byte[] thumbBytes) {
		this.thumbBytes = thumbBytes;
	}
}
