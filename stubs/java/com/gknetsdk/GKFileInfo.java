package com.gknetsdk;

/**
 * Stand-in (stubs/) for the GK camera SDK's file entry; names are the camera's file names ("yyyyMMddHHmmss.AVI" or
 * ".JPG") as bytes.
 */
public class GKFileInfo {
	public byte[] __name;
	public byte[] __thum_name;
	/** 0 normal video, 1 event (locked) video, 2 photo. */
	public int __type;
	/** Length in ms (videos). */
	public int __total_time;
	/** Size in bytes. */
	public long __size;
}
