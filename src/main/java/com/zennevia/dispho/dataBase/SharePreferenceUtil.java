/*
 * Wraps one private SharedPreferences file with a typed getter and setter per key; each setter
 * writes through apply(), so later reads see the change at once while the disk write runs in the
 * background.
 */
package com.zennevia.dispho.dataBase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The camera's settings: the last capture's path, the picture and video sizes as "WxH(label)"
 * (null until chosen) and the camera id (0, the back camera, by default).
 */
public class SharePreferenceUtil {
	private static final String THUMB_PATH = "thumb_path";
	private static final String PIC_SIZE = "pic_size";
	private static final String VIDEO_SIZE = "video_size";
	private static final String CAMERA_ID = "camera_id";
	private final SharedPreferences mPreferences;

	public SharePreferenceUtil(Context context) {
		// Every instance opens the same named file, so a SharePreferenceUtil made anywhere in the
		// app reads what another instance wrote.
		mPreferences = context.getSharedPreferences("camera_setting",
				Context.MODE_PRIVATE);
	}

	public String getThumbPath() {
		// Null until a photo or video has been saved.
		return mPreferences.getString(THUMB_PATH, null);
	}

	public void setThumbPath(String path) {
		mPreferences.edit().putString(THUMB_PATH, path).apply();
	}

	public String getPicSize() {
		return mPreferences.getString(PIC_SIZE, null);
	}

	public void setPicSize(String size) {
		mPreferences.edit().putString(PIC_SIZE, size).apply();
	}

	public String getVideoSize() {
		return mPreferences.getString(VIDEO_SIZE, null);
	}

	public void setVideoSize(String size) {
		mPreferences.edit().putString(VIDEO_SIZE, size).apply();
	}

	public int getCameraId() {
		return mPreferences.getInt(CAMERA_ID, 0);
	}

	public void setCameraId(int id) {
		mPreferences.edit().putInt(CAMERA_ID, id).apply();
	}
}
