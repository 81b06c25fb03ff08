package com.jieli.lib.dv.control.model;

/** Stand-in (stubs/) for the camera SDK's cover info: the file's path on the camera and the picture's size. */
public class PictureInfo {
	private final String path;
	private final int width, height;

	public PictureInfo(String path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "PictureInfo{path=" + path + ", " + width + "x" + height + "}";
	}
}
