package config;

import android.os.Environment;

/**
 * The local album's folders: each page mode keeps its photos, normal videos and locked (event) videos in its own three
 * folders under the app's storage root. Several names stand for one folder, as the screens name them.
 */
public interface StatusListener {
	String STORAGE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DidiPaiKe";

	String PICTURE_PATH = STORAGE_ROOT + "/mode0/photo";
	String LOOP_VIDEO_PATH = STORAGE_ROOT + "/mode0/video";
	String STOP_VIDEO_PATH = STORAGE_ROOT + "/mode0/lock";
	String PHOTO_DIR_0 = PICTURE_PATH;
	String VIDEO_DIR_0 = LOOP_VIDEO_PATH;
	String LOCK_VIDEO_DIR_0 = STOP_VIDEO_PATH;
	String MODE0_PHOTO_PATH = PICTURE_PATH;
	String MODE0_NORMAL_PATH = LOOP_VIDEO_PATH;
	String MODE0_EVENT_PATH = STOP_VIDEO_PATH;
	/** Mode 0 downloads: normal videos, and every other type. */
	String NORMAL_DOWNLOAD_DIR = LOOP_VIDEO_PATH;
	String OTHER_DOWNLOAD_DIR = STOP_VIDEO_PATH;

	String EIGHT_DVR_PHOTO_PATH = STORAGE_ROOT + "/mode1/photo";
	String EIGHT_DVR_LOOP_VIDEO_PATH = STORAGE_ROOT + "/mode1/video";
	String EIGHT_DVR_EMERGENCY_VIDEO_PATH = STORAGE_ROOT + "/mode1/lock";
	String PHOTO_DIR_1 = EIGHT_DVR_PHOTO_PATH;
	String VIDEO_DIR_1 = EIGHT_DVR_LOOP_VIDEO_PATH;
	String LOCK_VIDEO_DIR_1 = EIGHT_DVR_EMERGENCY_VIDEO_PATH;
	String MODE1_PHOTO_PATH = EIGHT_DVR_PHOTO_PATH;
	String MODE1_NORMAL_PATH = EIGHT_DVR_LOOP_VIDEO_PATH;
	String MODE1_EVENT_PATH = EIGHT_DVR_EMERGENCY_VIDEO_PATH;

	String MSTAR_PHOTO_PATH = STORAGE_ROOT + "/mode2/photo";
	String MSTAR_LOOP_VIDEO_PATH = STORAGE_ROOT + "/mode2/video";
	String MSTAR_EMERGENCY_VIDEO_PATH = STORAGE_ROOT + "/mode2/lock";
	String PHOTO_DIR_2 = MSTAR_PHOTO_PATH;
	String VIDEO_DIR_2 = MSTAR_LOOP_VIDEO_PATH;
	String LOCK_VIDEO_DIR_2 = MSTAR_EMERGENCY_VIDEO_PATH;
	String HTTP_PHOTO_PATH = MSTAR_PHOTO_PATH;
	String HTTP_NORMAL_PATH = MSTAR_LOOP_VIDEO_PATH;
	String HTTP_EVENT_PATH = MSTAR_EMERGENCY_VIDEO_PATH;

	String MSTAR_168PLUS_PHOTO_PATH = STORAGE_ROOT + "/mode3/photo";
	String MSTAR_168PLUS_LOOP_VIDEO_PATH = STORAGE_ROOT + "/mode3/video";
	String MSTAR_168PLUS_EMERGENCY_VIDEO_PATH = STORAGE_ROOT + "/mode3/lock";
	String PHOTO_DIR_3 = MSTAR_168PLUS_PHOTO_PATH;
	String VIDEO_DIR_3 = MSTAR_168PLUS_LOOP_VIDEO_PATH;
	String LOCK_VIDEO_DIR_3 = MSTAR_168PLUS_EMERGENCY_VIDEO_PATH;
	String PHOTO_PATH = MSTAR_168PLUS_PHOTO_PATH;
	String NORMAL_VIDEO_PATH = MSTAR_168PLUS_LOOP_VIDEO_PATH;
	String EVENT_VIDEO_PATH = MSTAR_168PLUS_EMERGENCY_VIDEO_PATH;
}
